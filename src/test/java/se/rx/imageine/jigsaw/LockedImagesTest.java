/*
 * Drives the game by touches through Player to check which pack images are locked and where a
 * locked one leads. Pack 12's images past the first open the upgrade screen (state 15), whose
 * button only sends a store intent. Pack 13's images open the share screen (state 19), whose Share
 * turns on the unlock flag and saves it to default.rxs. Worlds.isLocked is also checked directly,
 * and the custom-image limit is reached by saving one custom image first. Settings are static, so
 * freshProcess resets them before and after each test, and the last test clears the flag by hand
 * to mimic a restart.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.imageine.Player;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.Worlds;

/** Issue 6: locked images open the upgrade screen, or the share screen whose Share unlocks its pack for good. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockedImagesTest {

	/** Lock type 1 (Christmas): only the first image is free. Lock type 3 (the share pack): locked until shared. */
	private static final int CHRISTMAS = 12, SHARE_PACK = 13;

	/** Settings are statics that outlive a test here; a new process starts with these. */
	@Before
	@After
	public void freshProcess() {
		// lockDecisions shows the flag set by setSoundOn is what opens pack 13, so clearing it
		// here locks the share pack again for the next test.
		GameSettings.setSoundOn(false);
		GameSettings.setSelectedImage(0, 0);
		// -1 is the no-saved-game value; the other tests assert it after a win and the game's mode
		// after leaving mid-game.
		GameSettings.getPreferences().mode = -1;
	}

	/**
	 * Walks the scene tree depth first and reads each TextSprite's private text field by
	 * reflection, so texts come out in tree order; a TextSprite's own children are walked too.
	 */
	private static void texts(SceneNode node, List<String> out) {
		if (node instanceof TextSprite) {
			out.add((String) ReflectionHelpers.getField(node, "text"));
		}
		for (SceneNode child : node.getChildren()) {
			texts(child, out);
		}
	}

	/** The texts of the upgrade screen, after checking that each of its parts lies on the screen. */
	private static List<String> upgradeTexts(Player p) {
		SceneNode root = p.node("root");
		// The screen rectangle is widened by one pixel on each side, so a part whose float bounds
		// touch an edge still counts as on screen.
		RectF screen = new RectF(-1, -1, p.view.getWidth() + 1, p.view.getHeight() + 1);
		// Exactly four children must sit under root; a missing or extra part fails here, before
		// any text is read.
		assertEquals("close, two photos, texts", 4, root.getChildren().size());
		for (SceneNode part : root.getChildren()) {
			assertTrue("on screen: " + part.getBounds(), screen.contains(part.getBounds()));
		}
		List<String> texts = new ArrayList<String>();
		texts(root, texts);
		return texts;
	}

	@Test
	public void lockDecisions() {
		// Packs 0 to 4 are free in full: none of their 15 images is locked.
		for (int world = 0; world < 5; world++) {
			for (int image = 0; image < 15; image++) {
				assertFalse(Worlds.isLocked(world, image));
			}
		}
		// In packs 5, 11, 12 and 14 only image 0 is open; images 1 to 14 are all locked.
		for (int world : new int[] { 5, 11, CHRISTMAS, 14 }) {
			assertFalse("the first image is free", Worlds.isLocked(world, 0));
			for (int image = 1; image < 15; image++) {
				assertTrue(Worlds.isLocked(world, image));
			}
		}
		assertFalse("custom images are never locked", Worlds.isLocked(10000, 3));
		// Vibration on leaves pack 13 locked; only the sound flag opens it, and that flag leaves
		// pack 12's image 1 locked.
		GameSettings.setVibrationOn(true);
		assertTrue(Worlds.isLocked(SHARE_PACK, 0));
		GameSettings.setVibrationOn(false);
		GameSettings.setSoundOn(true);
		assertFalse("shared", Worlds.isLocked(SHARE_PACK, 0));
		assertTrue("sharing opens only the share pack", Worlds.isLocked(CHRISTMAS, 1));
	}

	@Test
	public void lockedImageOpensTheUpgradeScreenWhichOnlySendsTheStoreIntent() throws Exception {
		Player p = Player.start();
		// A locked image skips the game select (state 11, as the free frame 0 shows below) and
		// lands on state 15.
		p.openGameSelect(CHRISTMAS, 1);
		assertEquals(15, p.state());
		assertTrue(p.screen() instanceof UpgradeScene);
		p.screenshot("locked-upgrade");
		List<String> texts = upgradeTexts(p);
		assertTrue(texts.toString(), texts.contains("This image is one of 140 premium images"));
		assertFalse(texts.contains("The free version holds one custom image"));
		assertTrue(texts.contains("Free"));
		assertTrue(texts.contains("Premium"));

		// Activity checks are off at this point, so the store intent is recorded as started
		// without any handler.
		p.tap(p.node("upgradeButton"));
		Intent store = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=se.rx.imageine.premium", store.getDataString());
		// Without a store app, the web page.
		shadowOf(p.activity.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=se.rx.imageine.premium"));
		shadowOf(p.activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		p.tap(p.node("upgradeButton"));
		assertEquals(web.getDataString(), shadowOf(p.activity).getNextStartedActivity().getDataString());
		// The taps only leave the app: the paid flag and the lock stay as they were.
		assertFalse("premium is a separate app", GameSettings.isPaid());
		assertTrue(Worlds.isLocked(CHRISTMAS, 1));

		// Close returns to the strip (state 12) on the same pack, where locked frame 1 reopens the
		// upgrade screen and free frame 0 opens the game select.
		p.tap(p.node("closeButton"));
		p.waitFor(12);
		assertEquals(CHRISTMAS, GameSettings.getWorldId());
		p.tap(p.stripFrame(1));
		p.waitFor(15);
		p.back();
		p.waitFor(12);
		p.tap(p.stripFrame(0));
		p.waitFor(11);
	}

	@Test
	public void addSlotAtTheCustomLimitShowsTheOneCustomImageNote() throws Exception {
		Player p = Player.start();
		// One custom image saved, as the crop screen does: the next slot is past the free limit.
		Worlds.saveCustomImage(p.activity, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		try {
			// One saved image fills the free allowance, so slot 1 of pack 10000 reaches the
			// upgrade screen in its custom form, marked by onlyOneCustomImage.
			p.openGameSelect(10000, 1);
			assertEquals(15, p.state());
			assertTrue((Boolean) ReflectionHelpers.getField(p.screen(), "onlyOneCustomImage"));
			p.screenshot("locked-upgrade-custom");
			List<String> texts = upgradeTexts(p);
			assertTrue(texts.toString(), texts.contains("The free version holds one custom image"));
			assertFalse(texts.contains("This image is one of 140 premium images"));
			p.back();
			p.waitFor(12);
		} finally {
			// Runs even when an assertion fails, so the saved image is not left in place for later
			// tests.
			Worlds.deleteCustomLevel(p.activity, 10000, 0);
		}
	}

	@Test
	public void shareUnlocksTheSharePackAndTheUnlockSurvivesARestart() throws Exception {
		Player p = Player.start();
		// Image 2 of pack 13 is locked while the flag is off, so the share screen, state 19,
		// opens.
		p.openGameSelect(SHARE_PACK, 2);
		assertEquals(19, p.state());
		assertTrue(p.screen() instanceof SharePremiumScreen);
		p.screenshot("locked-share");

		// One tap starts a chooser around a plain-text send intent and sets the unlock flag at
		// once, as isSoundOn then shows.
		p.tap(p.node("shareButton"));
		Intent chooser = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://play.google.com/store/apps/details?id=se.rx.imageine", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(GameSettings.isSoundOn());
		File saved = new File(p.activity.getFilesDir(), "default.rxs");
		// The save can land after the tap, so the loop settles in 100 ms steps, at most 50 times
		// (about 5 s), until default.rxs exists.
		for (int i = 0; i < 50 && !saved.exists(); i++) {
			p.settle(100);
		}
		assertTrue("the state is saved", saved.exists());

		p.back();
		p.waitFor(12);
		// Frame 2, locked before the share, now opens the game select.
		p.tap(p.stripFrame(2));
		p.waitFor(11);

		// Restart: a new process has the unlock off until it reads default.rxs.
		p.close();
		// Clearing the flag after close stands for a new process; q can find pack 13 open only by
		// reading default.rxs back.
		GameSettings.setSoundOn(false);
		Player q = Player.start();
		q.openGameSelect(SHARE_PACK, 5);
		assertEquals("still unlocked", 11, q.state());
		// Back walks game select, strip (12), pack picker (13) and main menu (1), each awaited in
		// turn.
		q.back();
		q.waitFor(12);
		q.back();
		q.waitFor(13);
		q.back();
		q.waitFor(1);
		q.openGameSelect(CHRISTMAS, 1);
		assertEquals("another pack's locked image still asks for the upgrade", 15, q.state());
	}
}
