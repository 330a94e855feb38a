/*
 * Drives the menus by touches through Player, checking each step against settings, state numbers
 * and node fields read by reflection. It covers the main menu's music, about and upgrade buttons,
 * the upgrade's web fallback, and the pack picker's pages. It also covers the image strip's
 * swipes, the game select's level and control steppers, back from every game, and a back press
 * during a screen change. The states seen are 1 main menu, 13 pack picker, 12 image strip, 11 game
 * select, and each mode's game state in GAME_STATES. freshProcess resets the static settings and
 * records before each test, so no test inherits selections or records.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.rx.imageine.Player.field;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import se.rx.gl.scene.SceneNode;
import se.rx.imageine.MusicPlayer;
import se.rx.imageine.Player;
import se.rx.imageine.R;
import se.rx.imageine.cache.CounterRegistry;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.Worlds;

/** Issue 4: main menu, pack picker, image strip, game select and the back key, by touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusTest {

	/**
	 * PREVIEWS and GAME_STATES are parallel by game mode: index i is mode i's preview node and the
	 * state its game runs in, so mode 6, discs, runs in 16 and mode 7, segtor, in 18.
	 */
	private static final String[] PREVIEWS = { "jigsawPreview", "sliderPreview", "memoryPreview", "fifteenPreview",
			"circlesPreview", "swapPreview", "discsPreview", "segtorPreview" };
	private static final int[] GAME_STATES = { 3, 4, 5, 6, 7, 8, 16, 18 };

	/** Settings are statics that outlive a test here; a new process starts with these. */
	@Before
	public void freshProcess() {
		GameSettings.setSelectedImage(0, 0);
		GameSettings.setGameMode(-1);
		GameSettings.setControlScheme(0);
		GameSettings.setMusicEnabled(true);
		GameSettings.getPreferences().mode = -1;
		// Each mode's chosen level goes back to 0, so the steppers start at the first level.
		Arrays.fill(GameSettings.getSelectedLevels(), 0);
		// Drops stored records, so the time and move labels show only what a test records itself.
		CounterRegistry.getNormalCaches().clear();
	}

	private static String text(Player p, String name) {
		return field(p.node(name), "text");
	}


	/**
	 * A drag from x0 to x1 at mid height, 5 px per step and at least 100 ms of wall-clock time (the
	 * game clock) per step, so under 50 px/s: never a fling.
	 */
	private static void slowDrag(Player p, float x0, float x1) throws InterruptedException {
		p.touch(MotionEvent.ACTION_DOWN, x0, 300);
		// Steps stop once within 5 px of x1 and the up event lands exactly on x1; 500 to 440 moves
		// through 495, 490 and on to 445, then lifts at 440.
		float step = Math.signum(x1 - x0) * 5;
		for (float x = x0 + step; Math.abs(x1 - x) >= 5; x += step) {
			p.settle(32);
			Thread.sleep(100);
			p.touch(MotionEvent.ACTION_MOVE, x, 300);
		}
		Thread.sleep(100);
		p.touch(MotionEvent.ACTION_UP, x1, 300);
		// Waits for the strip state, so callers may assert straight after.
		p.waitFor(12);
	}

	@Test
	public void mainMenuMusicAboutUpgradeAndBack() throws Exception {
		Player p = Player.start();
		assertNull("no saved game, no Resume", p.node("resumeButton"));

		p.tap(p.node("musicButton"));
		assertFalse(GameSettings.isMusicEnabled());
		assertFalse((Boolean) field(p.node("musicButton"), "active"));
		// currentMusic is MusicPlayer's static track number: 0 once music is off, 1 once it is
		// back on.
		assertEquals("track stopped", 0, (int) ReflectionHelpers.getStaticField(MusicPlayer.class, "currentMusic"));
		p.tap(p.node("musicButton"));
		assertTrue(GameSettings.isMusicEnabled());
		assertTrue((Boolean) field(p.node("musicButton"), "active"));
		assertEquals("track 1 plays", 1, (int) ReflectionHelpers.getStaticField(MusicPlayer.class, "currentMusic"));

		p.tap(p.node("aboutButton"));
		p.screenshot("menus-about");
		assertTrue(p.node("creditsRoot").isVisible());
		assertFalse(p.node("menuRoot").isVisible());
		p.tap(p.node("backButton"));
		assertTrue(p.node("menuRoot").isVisible());
		assertFalse(p.node("creditsRoot").isVisible());
		p.tap(p.node("aboutButton"));
		// Back from the credits returns to the menu panel without leaving state 1.
		p.back();
		assertEquals(1, p.state());
		assertTrue(p.node("menuRoot").isVisible());
		assertFalse(p.node("creditsRoot").isVisible());

		p.tap(p.node("upgradeButton"));
		Intent store = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=se.rx.imageine.premium", store.getDataString());

		// Back on the main menu with no panel open finishes the activity.
		assertFalse(p.activity.isFinishing());
		p.back();
		assertTrue(p.activity.isFinishing());
	}

	@Test
	public void upgradeFallsBackToTheWebStoreWithoutAStoreApp() throws Exception {
		Player p = Player.start();
		// With activity checks on, the store intent has no handler; only the web intent is
		// registered, so it is the one started.
		shadowOf(p.activity.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=se.rx.imageine.premium"));
		shadowOf(p.activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
		p.tap(p.node("upgradeButton"));
		assertEquals(web.getDataString(), shadowOf(p.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void packPickerTurnsPagesWithinTheListAndOpensAPack() throws Exception {
		Player p = Player.start();
		p.tap(p.node("playButton"));
		p.waitFor(13);
		p.screenshot("menus-packs");
		assertTrue(p.screen() instanceof SelectPackScreen);
		assertEquals(0, (int) field(p.screen(), "pageIndex"));
		// No page before the first: the previous arrow is off.
		assertTrue((Boolean) field(p.screen(), "prevDisabled"));
		// Six packs fit a page, so n packs give a last page of (n - 1) / 6; 14 packs would give
		// pages 0 to 2.
		int lastPage = (Worlds.getWorldOrder().size() - 1) / 6;
		for (int page = 1; page <= lastPage; page++) {
			p.tap(p.node("nextPageGroup"));
			p.waitFor(13);
			assertEquals(page, (int) field(p.screen(), "pageIndex"));
		}
		assertTrue((Boolean) field(p.screen(), "nextDisabled"));
		// Next is disabled on the last page, so this tap leaves the page index unchanged.
		p.tap(p.node("nextPageGroup"));
		p.waitFor(13);
		assertEquals("no page after the last", lastPage, (int) field(p.screen(), "pageIndex"));
		p.tap(p.node("prevPageGroup"));
		p.waitFor(13);
		assertEquals(lastPage - 1, (int) field(p.screen(), "pageIndex"));

		// Thumb 2 on page lastPage - 1 is world-order entry (lastPage - 1) * 6 + 2, which the
		// strip opens at image 0.
		p.tap(((SceneNode[]) field(p.screen(), "thumbs"))[2]);
		p.waitFor(12);
		int world = Worlds.getWorldOrder().get((lastPage - 1) * 6 + 2);
		assertEquals(world, GameSettings.getWorldId());
		assertEquals(0, GameSettings.getImageIndex());
		p.back();
		p.waitFor(13);
		assertEquals("reopens on the pack's page", lastPage - 1, (int) field(p.screen(), "pageIndex"));
		p.back();
		p.waitFor(1);
	}

	@Test
	public void aThumbReleasedOffItPicksNothingOnALaterPage() throws Exception {
		Player p = Player.start();
		p.tap(p.node("playButton"));
		p.waitFor(13);
		int worlds = Worlds.getWorldOrder().size(), lastPage = (worlds - 1) / 6;
		// The first slot that the last page leaves empty, pressed here and released off it.
		SceneNode thumb = ((SceneNode[]) field(p.screen(), "thumbs"))[worlds - lastPage * 6];
		float x = thumb.getScaledBounds().centerX(), y = thumb.getScaledBounds().centerY();
		p.touch(MotionEvent.ACTION_DOWN, x, y);
		// Lifting at y 1 is off the thumb, so nothing opens and the picker stays in state 13.
		p.touch(MotionEvent.ACTION_UP, x, 1);
		p.settle(300);
		assertEquals(13, p.state());
		for (int page = field(p.screen(), "pageIndex"); page < lastPage; page++) {
			p.tap(p.node("nextPageGroup"));
			p.waitFor(13);
		}
		// On the last page that slot holds no pack and is hidden; a tap on its place must not open
		// one.
		assertFalse(thumb.isVisible());
		p.tap(x, y);
		assertEquals("a tap on the empty slot picks nothing", 13, p.state());
		assertEquals(lastPage, (int) field(p.screen(), "pageIndex"));
	}

	@Test
	public void filmStripSwipesBetweenPacksAndOpensAnImage() throws Exception {
		Player p = Player.start();
		p.openGameSelect(0, 0);
		p.back();
		p.waitFor(12);
		p.screenshot("menus-strip");
		// A drag to the left moves the strip to Worlds.getNextWorld(0), and the reverse drag
		// returns to pack 0.
		p.drag(600, 300, 100, 300);
		p.waitFor(12);
		assertEquals(Worlds.getNextWorld(0), GameSettings.getWorldId());
		p.drag(100, 300, 600, 300);
		p.waitFor(12);
		assertEquals(0, GameSettings.getWorldId());

		p.tap(p.stripFrame(4));
		p.waitFor(11);
		assertEquals(0, GameSettings.getWorldId());
		assertEquals(4, GameSettings.getImageIndex());
		p.back();
		p.waitFor(12);
		p.back();
		p.waitFor(13);
	}

	@Test
	public void filmStripMovesOnlyPastAQuarterAndNotBeyondTheEnds() throws Exception {
		Player p = Player.start();
		p.openGameSelect(0, 0);
		p.back();
		p.waitFor(12);
		// stripX is the strip's resting left edge; after a spring back, currentStrip must be there
		// again within 1 px.
		int stripX = field(p.screen(), "stripX");
		// 60 px stays under a quarter of the strip and springs back, while 220 px passes it; both
		// drags are slow, so neither counts as a fling.
		slowDrag(p, 500, 440);
		assertEquals("a short slow drag springs back", 0, GameSettings.getWorldId());
		assertEquals(stripX, p.node("currentStrip").getLeft(), 1);
		slowDrag(p, 500, 280);
		assertEquals("a slow drag past a quarter moves on", Worlds.getNextWorld(0), GameSettings.getWorldId());

		// The first pack in the order has no previous pack.
		p.back();
		p.waitFor(13);
		p.tap(((SceneNode[]) field(p.screen(), "thumbs"))[0]);
		p.waitFor(12);
		int first = Worlds.getWorldOrder().get(0);
		assertEquals(first, GameSettings.getWorldId());
		// A drag right on the first pack has no previous pack to go to, so the pack stays and the
		// strip returns to stripX.
		p.drag(100, 300, 600, 300);
		p.waitFor(12);
		assertEquals(first, GameSettings.getWorldId());
		assertEquals(stripX, p.node("currentStrip").getLeft(), 1);
	}

	@Test
	public void gameSelectShowsThePanelStepsLevelsAndStarts() throws Exception {
		// A best time of 75 s and 42 moves for jigsaw (mode 0) at its first level (3) on animals image 0.
		CounterRegistry.tryRecord(0, 0, 0, 3, 2, 75);
		CounterRegistry.tryRecord(0, 0, 0, 3, 3, 42);
		Player p = Player.start();
		p.openGameSelect(0, 0);
		assertFalse("nothing selected yet", p.node("background").isVisible());

		p.tap(p.node("jigsawPreview"));
		p.waitFor(11);
		p.screenshot("menus-game-select");
		assertEquals(0, GameSettings.getGameMode());
		assertTrue(p.node("background").isVisible());
		// Jigsaw's first level shows 9 pieces and its second 16.
		assertEquals("9", text(p, "piecesCountLabel"));
		// 75 s is shown as minutes and seconds, 1:15.
		assertEquals("1:15", text(p, "timeValueLabel"));
		assertEquals("42", text(p, "movesValueLabel"));
		assertFalse("controls are for discs only", p.node("controlsSection").isVisible());

		SceneNode pieces = p.node("piecesButton");
		// The pieces control is one button: a tap 5 px inside its left edge steps down and one
		// inside its right edge steps up, clamped to the range of difficultyLevels[0].
		float left = pieces.getBounds().left + 5, right = pieces.getBounds().right - 5, y = pieces.getBounds().centerY();
		p.tap(left, y);
		assertEquals("no level below the first", 0, GameSettings.getSelectedLevel());
		p.tap(right, y);
		assertEquals(1, GameSettings.getSelectedLevel());
		assertEquals("16", text(p, "piecesCountLabel"));
		assertEquals("no record at this level", "-", text(p, "timeValueLabel"));
		int last = GameSettings.difficultyLevels[0].length - 1;
		// From level 1, last taps would go one past the end; the clamp holds the level at last.
		for (int i = 1; i <= last; i++) {
			p.tap(right, y);
		}
		assertEquals("no level above the last", last, GameSettings.getSelectedLevel());
		p.tap(left, y);
		assertEquals(last - 1, GameSettings.getSelectedLevel());

		p.tap(p.node("discsPreview"));
		p.waitFor(11);
		assertEquals(6, GameSettings.getGameMode());
		assertTrue(p.node("controlsSection").isVisible());
		SceneNode controls = p.node("controlsButton");
		y = controls.getBounds().centerY();
		p.tap(controls.getBounds().left + 5, y);
		assertEquals(0, GameSettings.getControlScheme());
		p.tap(controls.getBounds().right - 5, y);
		p.tap(controls.getBounds().right - 5, y);
		assertEquals("controls stay within 0..1", 1, GameSettings.getControlScheme());

		// A second tap on the selected game starts it with the chosen settings.
		p.tap(p.node("discsPreview"));
		p.waitFor(16);
		assertTrue(p.screen() instanceof JigsawScene);
		assertEquals(6, GameSettings.getGameMode());
		// freshProcess puts this back before each test anyway; here it restores scheme 0 as soon
		// as the test ends.
		GameSettings.setControlScheme(0);
	}

	@Test
	public void backFromEveryGameReturnsToGameSelectAndTheSaveShowsResume() throws Exception {
		Player p = Player.start();
		// The ad view follows the screen: gone on the main menu and in games, visible on the menus
		// in between.
		View ad = p.activity.findViewById(R.id.adView);
		assertEquals("no ad on the main menu", View.GONE, ad.getVisibility());
		p.openGameSelect(0, 0);
		// Each mode is chosen by its preview, started by startButton, awaited in its own state and
		// left by back. Back saves it, so the last one, segtor, is what Resume reopens in state
		// 18.
		for (int mode = 0; mode < 8; mode++) {
			assertEquals("ad on the menus", View.VISIBLE, ad.getVisibility());
			p.tap(p.node(PREVIEWS[mode]));
			p.waitFor(11);
			p.tap(p.node("startButton"));
			p.waitFor(GAME_STATES[mode]);
			assertEquals("no ad in games", View.GONE, ad.getVisibility());
			p.back();
			p.waitFor(11);
			assertTrue(p.screen() instanceof GameSelectScreen);
		}
		p.leaveGameSelectToMainMenu();
		assertEquals(View.GONE, ad.getVisibility());
		assertNotNull("the last game is saved", p.node("resumeButton"));
		p.tap(p.node("resumeButton"));
		p.waitFor(18);
		assertTrue(p.screen() instanceof JigsawScene2);
	}

	@Test
	public void backDuringAScreenChangeIsReplayedAfterIt() throws Exception {
		Player p = Player.start();
		SceneNode play = p.node("playButton");
		// A touch down on Play alone starts the change to the pack picker, leaving transitioning
		// set.
		p.touch(MotionEvent.ACTION_DOWN, play.getBounds().centerX(), play.getBounds().centerY());
		assertTrue((Boolean) field(p.gameView(), "transitioning"));
		// Back during the change is held: the state still reaches 13, and only then does back run,
		// returning to the main menu instead of finishing the activity.
		p.activity.onBackPressed();
		assertEquals("the back press waits", 13, p.state());
		p.waitFor(1);
		assertTrue(p.screen() instanceof MainMenuScreen);
		assertFalse(p.activity.isFinishing());
	}
}
