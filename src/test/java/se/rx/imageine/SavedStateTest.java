/*
 * Round-trips each section of StateStore through save, a reset of every static the game keeps, and
 * load. It also checks the fallback on damaged files, and drives the app through Player for music,
 * pause, loading and restart behaviour. forgetProcessState sets GameSettings, CounterRegistry,
 * Worlds and MusicPlayer back to their declared defaults, so whatever survives must have come from
 * the files in the application's files directory. The screen tests depend on the game clock being
 * the wall clock, so they sleep or settle in real time.
 */
package se.rx.imageine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import se.rx.imageine.cache.CounterRegistry;
import se.rx.imageine.cache.CounterSet;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.codec.PreloadManager;
import se.rx.imageine.codec.StateStore;
import se.rx.imageine.jigsaw.MainMenuScreen;
import se.rx.imageine.jigsaw.SliderGameTest;

/**
 * Issue 7: what StateStore saves comes back after a restart, a damaged default.rxs falls back to
 * backup.rxs, and MusicPlayer plays the track of the screen and pauses with the activity, as the
 * game clock does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedStateTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Every track "exists" for the host's MediaPlayer, so MusicPlayer gets real players.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Runs before and after each test, so no state, including a playing MusicPlayer, reaches
		// the next test.
		forgetProcessState();
	}

	@After
	public void tearDown() {
		forgetProcessState();
	}

	/** The static state of a fresh process, as the fields are declared. */
	private static void forgetProcessState() {
		MusicPlayer.stopMusic();
		GameSettings.setSoundEnabled(true);
		GameSettings.setMusicEnabled(true);
		GameSettings.setTutorialEnabled(false);
		GameSettings.paid = false;
		// New arrays and a new GameConfig each time, so a test that changed the old ones in place
		// cannot leak into the next.
		GameSettings.worldFlags = new int[] {1, 2, 2, 0, 0, 0, 0, 0};
		ReflectionHelpers.setStaticField(GameSettings.class, "selectedLevels", new int[8]);
		ReflectionHelpers.setStaticField(GameSettings.class, "preferences", new GameConfig());
		GameSettings.setGameMode(-1);
		GameSettings.setPlayStyle(4);
		GameSettings.setSelectedImage(0, 0);
		GameSettings.setSoundOn(false);
		GameSettings.setVibrationOn(false);
		GameSettings.setMoveCount(0);
		GameSettings.setControlScheme(0);
		CounterRegistry.getNormalCaches().clear();
		CounterRegistry.getCustomCaches().clear();
		Worlds.getCustomIds().clear();
		Worlds.restoreState(0, 0);
		// worldOrder is cleared by reflection so no order computed in an earlier test remains.
		ReflectionHelpers.setStaticField(Worlds.class, "worldOrder", null);
	}

	private void saveForgetLoad() {
		// A new StateStore for save and another for load: only the files written in between link
		// them.
		new StateStore().save(context);
		forgetProcessState();
		new StateStore().load(context);
	}

	// ---- StateStore, one test per section ----

	@Test
	public void settingsSectionRoundTrip() {
		// Each flag differs from its default in one of the two rounds, so a dropped or swapped
		// field shows.
		for (boolean b : new boolean[] {true, false}) {
			GameSettings.setSoundEnabled(b);
			GameSettings.setMusicEnabled(!b);
			GameSettings.setSoundOn(b);
			GameSettings.setVibrationOn(!b);
			// getSelectedLevels returns the live array, so filling it in place sets the levels to
			// 7, 6, ... 0.
			int[] levels = GameSettings.getSelectedLevels();
			for (int i = 0; i < levels.length; i++)
				levels[i] = 7 - i;
			GameSettings.setSelectedImage(10001, 14);
			GameSettings.setControlScheme(1);
			// More than 4 bytes: the long is written and read 8 bytes wide.
			GameSettings.setMoveCount(0x123456789AL);

			saveForgetLoad();

			assertEquals(b, GameSettings.isSoundEnabled());
			assertEquals(!b, GameSettings.isMusicEnabled());
			assertEquals(b, GameSettings.isSoundOn());
			assertEquals(!b, GameSettings.isVibrationOn());
			assertArrayEquals(new int[] {7, 6, 5, 4, 3, 2, 1, 0}, GameSettings.getSelectedLevels());
			assertEquals(10001, GameSettings.getWorldId());
			assertEquals(14, GameSettings.getImageIndex());
			assertEquals(1, GameSettings.getControlScheme());
			assertEquals(0x123456789AL, GameSettings.getMoveCount());
		}
	}

	@Test
	public void customIdsSectionRoundTrip() {
		Worlds.getCustomIds().addAll(Arrays.asList(3, 7, 9));

		saveForgetLoad();

		assertEquals(Arrays.asList(3, 7, 9), Worlds.getCustomIds());
		// The next image file gets the id after the last one, and the three images fill the
		// first custom world.
		assertEquals(10, (int) ReflectionHelpers.getStaticField(Worlds.class, "nextFileId"));
		assertEquals(3, (int) ReflectionHelpers.getStaticField(Worlds.class, "customLevelsInCurrentWorld"));
		assertEquals(0, (int) ReflectionHelpers.getStaticField(Worlds.class, "customWorldCount"));
	}

	@Test
	public void resumePointerSectionRoundTrip() {
		GameConfig c = GameSettings.getPreferences();
		// Every field gets a value unlike its default and unlike the others, and both longs use
		// all 64 bits, so a swapped or narrowed field fails.
		c.mode = 5;
		c.seed = 0x0123456789ABCDEFL;
		c.difficulty = 6;
		c.worldId = 10000;
		c.imageIndex = 14;
		c.level = 3;
		c.playStyle = 1;
		c.variant = 7;
		c.configHash = 0xFEDCBA9876543210L;
		c.time = 95;
		c.moves = 33;

		saveForgetLoad();

		GameConfig r = GameSettings.getPreferences();
		assertEquals(5, r.mode);
		assertEquals(0x0123456789ABCDEFL, r.seed);
		assertEquals(6, r.difficulty);
		assertEquals(10000, r.worldId);
		assertEquals(14, r.imageIndex);
		assertEquals(3, r.level);
		assertEquals(1, r.playStyle);
		assertEquals(7, r.variant);
		assertEquals(0xFEDCBA9876543210L, r.configHash);
		assertEquals(95, r.time);
		assertEquals(33, r.moves);
	}

	@Test
	public void unlockFlagsSectionRoundTrip_paidIsNotRestored() {
		// A pattern unlike the defaults {1, 2, 2, 0, ...}, so a load that kept the defaults would
		// fail.
		GameSettings.worldFlags = new int[] {5, 4, 3, 2, 1, 0, 7, 6};
		GameSettings.paid = true;

		saveForgetLoad();

		assertArrayEquals(new int[] {5, 4, 3, 2, 1, 0, 7, 6}, GameSettings.getWorldFlags());
		// Premium is a separate app: no saved file turns it on.
		assertFalse(GameSettings.isPaid());
	}

	@Test
	public void recordsSectionRoundTrip() {
		// Built-in world 0, image 1: play count, then best moves (3) and time (2) as the HUD
		// records them.
		CounterRegistry.recordCount(0, 0, 1, 2, 4);
		// tryRecord returns true when it stores a new record, which each first value here does.
		assertTrue(CounterRegistry.tryRecord(0, 0, 1, 4, 3, 20));
		assertTrue(CounterRegistry.tryRecord(0, 0, 1, 4, 2, 75));
		// A custom image has its own registry, keyed by its image id.
		Worlds.getCustomIds().add(42);
		assertTrue(CounterRegistry.tryRecord(5, 10000, 0, 60, 2, 50));

		saveForgetLoad();

		assertEquals(20, CounterRegistry.getRecord(0, 0, 1, 4, 3));
		assertEquals(75, CounterRegistry.getRecord(0, 0, 1, 4, 2));
		assertEquals(50, CounterRegistry.getRecord(5, 10000, 0, 60, 2));
		// The normal registry now holds one set for world 0, image 1, with one play counted and
		// each recorded kind used once.
		CounterSet normal = CounterRegistry.findCache(0, 1);
		assertEquals(1, normal.getCount(0, 2, 4));
		assertEquals(1, normal.getUsage(0, 4, 3));
		assertEquals(1, normal.getUsage(0, 4, 2));
		assertEquals(1, CounterRegistry.getNormalCaches().size());
		assertEquals(1, CounterRegistry.getCustomCaches().size());
		// The custom registry is keyed by 42, the id added to the custom ids.
		assertEquals(42, CounterRegistry.getCustomCaches().iterator().next().getId());
		// A worse time is no record after the reload.
		assertFalse(CounterRegistry.tryRecord(0, 0, 1, 4, 2, 80));
	}

	@Test
	public void damagedDefaultFallsBackToBackup() throws IOException {
		// First save: music off. Second save: music on; the first becomes backup.rxs.
		GameSettings.setMusicEnabled(false);
		new StateStore().save(context);
		GameSettings.setMusicEnabled(true);
		// Control scheme 1 is in the second save only, so reading 0 after the load proves
		// backup.rxs was read.
		GameSettings.setControlScheme(1);
		new StateStore().save(context);

		// One changed byte in the middle of default.rxs must make the load reject it and fall
		// back.
		damage("default.rxs");
		forgetProcessState();
		new StateStore().load(context);
		assertFalse("backup.rxs is loaded", GameSettings.isMusicEnabled());
		assertEquals(0, GameSettings.getControlScheme());

		// Too short for a header, and a damaged backup: nothing is applied.
		writeFile("default.rxs", new byte[] {1, 2, 3});
		damage("backup.rxs");
		forgetProcessState();
		new StateStore().load(context);
		assertTrue(GameSettings.isMusicEnabled());

		// No files at all: the defaults stay.
		context.deleteFile("default.rxs");
		context.deleteFile("backup.rxs");
		new StateStore().load(context);
		assertTrue(GameSettings.isMusicEnabled());
		assertEquals(-1, GameSettings.getPreferences().mode);
	}

	private void damage(String name) throws IOException {
		File file = context.getFileStreamPath(name);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// XOR changes some bits of the middle byte, so the file keeps its length but its content
		// no longer matches what was saved.
		bytes[bytes.length / 2] ^= 0x5a;
		writeFile(name, bytes);
	}

	private void writeFile(String name, byte[] bytes) throws IOException {
		// Mode 0 is MODE_PRIVATE, which replaces the file's content.
		try (FileOutputStream out = context.openFileOutput(name, 0)) {
			out.write(bytes);
		}
	}

	// ---- through the screens ----

	private static Object field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/** The Animals pack, its second image, the jigsaw preview; lets its panel slide in. */
	private static void openGameSelect(Player p) throws InterruptedException {
		p.openGameSelect(0, 1);
		p.tap(p.node("jigsawPreview"));
		// The panel's slide runs on the game clock, which is the wall clock.
		Thread.sleep(400);
		p.settle(50);
	}

	private static MediaPlayer track(String name) {
		// Reads MusicPlayer's static player fields by name.
		return ReflectionHelpers.getStaticField(MusicPlayer.class, name);
	}

	/** The raw resources of MusicPlayer's two players, 0 for none. */
	private static void assertTracks(int calm, int stressMax) {
		// A missing player reads as 0, so assertTracks(0, 0) means no music at all.
		MediaPlayer a = track("baseTrack"), b = track("stressMaxTrack");
		assertEquals(calm, a == null ? 0 : shadowOf(a).getSourceResId());
		assertEquals(stressMax, b == null ? 0 : shadowOf(b).getSourceResId());
		if (a != null)
			assertTrue(a.isPlaying());
		if (b != null)
			assertTrue(b.isPlaying());
	}

	@Test
	public void musicFollowsScreenAndPlayStyle_pausedWithTheGameClock() throws Exception {
		Player p = Player.start();
		// The main menu plays the first calm track alone.
		assertTracks(R.raw.music_1_calm, 0);
		MediaPlayer menuTrack = track("baseTrack");
		openGameSelect(p);
		// Another menu screen keeps the same track playing.
		assertSame(menuTrack, track("baseTrack"));

		// Each row holds a play style and the two tracks its game should play; styles 0 and 1
		// bring a stress pair, style 4 a calm track with no second one.
		int[][] expected = {
			{0, R.raw.music_1_stress, R.raw.music_1_stress_max},
			{1, R.raw.music_2_stress, R.raw.music_2_stress_max},
			{4, R.raw.music_2_calm, 0},
		};
		for (int[] e : expected) {
			// The play style is set on GameSettings between games, and the next Start uses it.
			GameSettings.setPlayStyle(e[0]);
			p.tap(p.node("startButton"));
			// Each Start goes to state 3, the jigsaw game, because openGameSelect chose the jigsaw
			// preview.
			p.waitFor(3);
			assertTracks(e[1], e[2]);
			if (e[2] != 0) {
				// Time or moves running low brings in the stress track; a stopped timer calms.
				MusicPlayer.setStressMix();
				// The stress mix silences the base track and raises the stress track to 0.1; the
				// calm mix swaps them back.
				assertEquals(0f, shadowOf(track("baseTrack")).getLeftVolume(), 0f);
				assertEquals(0.1f, shadowOf(track("stressMaxTrack")).getLeftVolume(), 1e-6f);
				MusicPlayer.setCalmMix();
				assertEquals(0.1f, shadowOf(track("baseTrack")).getLeftVolume(), 1e-6f);
				assertEquals(0f, shadowOf(track("stressMaxTrack")).getLeftVolume(), 0f);
			}
			// Style 4 is the last row, and its game stays open for the pause checks below.
			if (e[0] == 4)
				break;
			// Back from the game returns to the game select (11) and its calm menu track.
			p.back();
			p.waitFor(11);
			assertTracks(R.raw.music_1_calm, 0);
		}

		// Paused activity: music paused, the clock and the HUD's elapsed seconds stand still.
		Object hud = field(p.screen(), "controls");
		// 1.2 s of play lets the HUD count some seconds before the pause.
		p.settle(1200);
		p.controller.pause();
		// The pause adds the time since the last frame; a frame lets the timer catch up with it.
		p.settle(16);
		// Both values are read after the catch-up frame, so frames while paused must not move
		// either of them.
		long time = p.view.getTime();
		int seconds = (Integer) field(hud, "elapsedSeconds");
		assertFalse(track("baseTrack").isPlaying());
		p.settle(1500);
		assertEquals(time, p.view.getTime());
		assertEquals(seconds, (int) (Integer) field(hud, "elapsedSeconds"));

		p.controller.resume();
		assertTrue(track("baseTrack").isPlaying());
		p.settle(1500);
		// 1.5 s of settling after resume must add more than 1 s of game time and at least one
		// elapsed second.
		assertTrue(p.view.getTime() > time + 1000);
		assertTrue((Integer) field(hud, "elapsedSeconds") > seconds);

		// Released with the activity.
		p.controller.pause().stop().destroy();
		// Destroying the activity releases the players and clears the static field.
		assertNull(track("baseTrack"));
	}

	/** Issue 23: left while the saved state still loads (held back here), the app opens on the main menu when back. */
	@Test
	public void leftWhileLoadingOpensOnTheMainMenuWhenBack() throws Exception {
		// A fresh PreloadManager, so the blocking task below is first on its executor and holds
		// back the state load queued after it.
		ReflectionHelpers.setStaticField(PreloadManager.class, "instance", null);
		CountDownLatch loading = new CountDownLatch(1);
		((Executor) ReflectionHelpers.getField(PreloadManager.getInstance(), "executor")).execute(() -> {
			try {
				loading.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		ActivityController<Imageine> controller = Robolectric.buildActivity(Imageine.class).setup();
		Player p = new Player(controller);
		// Paused before the load can finish; the loop below allows up to 1000 frames for
		// sceneReady, meaning the menu is built and waiting.
		controller.pause();
		// The menu is made meanwhile and waits for the load.
		for (int i = 0; i < 1000 && !(Boolean) field(p.gameView(), "sceneReady"); i++) {
			p.settle(16);
		}
		controller.resume();
		// Resumed first, then the load is released, so the app is in front again when the load
		// completes.
		loading.countDown();
		p.waitFor(1);
		p.screenshot("left-while-loading");
		assertTrue(p.screen() instanceof MainMenuScreen);
	}

	/** Issue 23: a game left while the disk is full is not offered for Resume, since its save was never written. */
	@Test
	public void aGameLeftOnAFullDiskIsNotOfferedForResume() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 1);
		// savegame.rxs becomes a link to /dev/full, where every write fails for lack of space, so
		// the save made on leaving the game cannot be written.
		Files.createSymbolicLink(new File(context.getFilesDir(), "savegame.rxs").toPath(), Paths.get("/dev/full"));
		p.tap(SliderGameTest.hud(p).getBackButton());
		p.waitFor(11);
		p.leaveGameSelectToMainMenu();
		// The field reads null when the main menu has no resume button.
		assertNull(p.node("resumeButton"));
	}

	/**
	 * Issue 18: a record, a half-played game and music off come back in a new process, through
	 * nothing but the state file that leaving the app writes.
	 */
	@Test
	public void restartKeepsResumeRecordAndMusicOff() throws Exception {
		Player p = Player.start();
		// The slider on Animals 1, won by touch for the record, then started again and left after
		// one move by the HUD's back button.
		p.openGame(0, 0, 1);
		// The winning moves for the current board, each replayed as a drag with m[2] scaled by
		// 0.9.
		List<int[]> path = SliderGameTest.solve(p);
		for (int[] m : path) {
			SliderGameTest.drag(p, m[0], m[1], m[2] * 0.9f);
		}
		p.playOnToGameSelect(SliderGameTest.hud(p), 0);
		p.tap(p.node("startButton"));
		p.waitFor(4);
		// Against the first step of the solution, so the move cannot win.
		int[] move = SliderGameTest.solve(p).get(0);
		// The negative factor drags opposite to the solution's first step.
		SliderGameTest.drag(p, move[0], move[1], move[2] * -0.9f);
		// Two seconds let the move finish before the board and the move count are read.
		p.settle(2000);
		String board = SliderGameTest.board(p);
		assertEquals(1, SliderGameTest.moves(p));
		p.tap(SliderGameTest.hud(p).getBackButton());
		p.waitFor(11);
		p.leaveGameSelectToMainMenu();
		// Music off after the win's save.
		p.tap(p.node("musicButton"));
		assertFalse(GameSettings.isMusicEnabled());
		// Back on the main menu finishes the activity.
		p.back();
		assertTrue(p.activity.isFinishing());
		// close waits for the save made on leaving, so the files are complete before the reset
		// below.
		p.close();

		// A new process: nothing but the saved files.
		forgetProcessState();
		Player q = Player.start();
		q.screenshot("restart-menu");
		assertFalse(GameSettings.isMusicEnabled());
		assertFalse((Boolean) field(field(q.screen(), "musicButton"), "active"));
		// Music off means the new main menu has no players at all.
		assertTracks(0, 0);

		q.tap(q.node("resumeButton"));
		q.waitFor(4);
		q.screenshot("restart-resumed");
		// The resumed board must equal the one captured before leaving, together with its one
		// move.
		assertEquals(board, SliderGameTest.board(q));
		assertEquals(1, SliderGameTest.moves(q));
		q.tap(SliderGameTest.hud(q).getBackButton());
		q.waitFor(11);
		q.screenshot("restart-record");
		// The game select shows the win's record, the length of the solution path.
		assertEquals("" + path.size(), field(q.node("movesValueLabel"), "text"));
		assertTracks(0, 0);
	}
}
