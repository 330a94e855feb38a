/*
 * Plays the circles puzzle through the Player harness and reads the screen's private fields by
 * reflection to check piece lists, move counts and node visibility. open() starts a game, and
 * ready() waits for the screen's ready flag before it caches the screen in game. Every helper
 * reads from that cached screen, so ready() must run again after any resume. The drop helpers aim
 * a drag from a piece's target place, and until() polls a condition between 100 ms settles. The
 * tests cover a full win with its record, leaving and resuming a half-played game, and the tint a
 * piece shows by its distance from home.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.rx.imageine.Player.field;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.imageine.Player;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.effects.WanderingBubble;

/**
 * Circles (mode 4, jigsaw.PuzzleScreen, state 7) on its smallest level, 5 pieces: pieces wait in
 * three slots and are dragged home onto the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CirclesScreenTest {

	private Player player;
	/**
	 * Only ready() sets this. After a resume it holds a new screen whose pieces are new objects,
	 * so pieces taken from the old screen are looked up again by their index in allPieces.
	 */
	private PuzzleScreen game;

	/** Opens circles on pack 0's image by touches and waits until it takes touches. */
	private void open(int image) {
		player = Player.start();
		// The first start of a run may take longer than start() settles.
		player.waitFor(1);
		// Pack 0, the given image, mode 4.
		player.openGame(0, image, 4);
		ready();
	}

	private void ready() {
		until(() -> field(player.screen(), "ready"));
		game = (PuzzleScreen) player.screen();
	}

	/** Settles until done; the game's clock is the wall clock, so this waits up to 10 s of it. */
	private void until(BooleanSupplier done) {
		// The condition is checked before each settle, so a condition that already holds costs no
		// settling. The deadline is checked only while it still fails.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); player.settle(100)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private LinkedList<WanderingBubble> staged() {
		return field(game, "stagedPieces");
	}

	private ArrayList<WanderingBubble> free() {
		return field(game, "freePieces");
	}

	private int moves() {
		return field(field(game, "menu"), "moveCount");
	}

	/** Drags piece by its centre so that it is let go with its centre (dx, dy) from its place. */
	private void drop(WanderingBubble piece, float dx, float dy) {
		// Bounds are read only at full scale, so the drag starts at the piece's true centre.
		until(() -> piece.getScale() == 1f);
		RectF b = piece.getBounds();
		int x = field(piece, "targetX");
		int y = field(piece, "targetY");
		int lift = field(game, "liftOffset");
		// The grabbed piece is lifted to lift px above the finger.
		player.drag(b.centerX(), b.centerY(), x + dx, y + dy + b.height() / 2 + lift);
	}

	/** Drops piece distance px from its place, towards the photo corner farthest from it. */
	private void dropAway(WanderingBubble piece, float distance) {
		RectF photo = ((SceneNode) field(game, "photoOverlay")).getBounds();
		float half = piece.getWidth() / 2;
		int x = field(piece, "targetX");
		int y = field(piece, "targetY");
		// The corner is taken on the far side of the photo's centre, pulled in by half a piece so
		// the whole piece stays on the photo.
		float cx = x < photo.centerX() ? photo.right - half : photo.left + half;
		float cy = y < photo.centerY() ? photo.bottom - half : photo.top + half;
		// The offset is the unit vector toward that corner times distance. A target at (100, 100)
		// and a corner at (400, 500) give length 500, so distance 150 becomes (90, 120).
		float length = (float) Math.hypot(cx - x, cy - y);
		drop(piece, (cx - x) * distance / length, (cy - y) * distance / length);
	}

	/**
	 * A staged piece is still on its way while its scale is not 1, so its position can't be
	 * compared yet.
	 */
	private boolean settled() {
		for (WanderingBubble piece : staged()) {
			if (piece.getScale() != 1f) {
				return false;
			}
		}
		return true;
	}

	/** Per piece in allPieces order: its slot and place while it waits, free, or home. */
	private String layout() {
		StringBuilder layout = new StringBuilder();
		for (WanderingBubble piece : (ArrayList<WanderingBubble>) field(game, "allPieces")) {
			if (staged().contains(piece)) {
				// The slot is found by the identity of the piece's target node against the three
				// slot fields.
				String slot = piece.getTarget() == field(game, "topSlot") ? "top"
						: piece.getTarget() == field(game, "middleSlot") ? "middle"
						: piece.getTarget() == field(game, "bottomSlot") ? "bottom" : "none";
				layout.append(slot + " at " + piece.getLeft() + "," + piece.getTop() + "; ");
			} else {
				// A piece that is neither staged nor free is taken to be home.
				layout.append(free().contains(piece) ? "free; " : "home; ");
			}
		}
		return layout.toString();
	}

	private static Bitmap face(WanderingBubble piece) {
		// This is the bitmap the piece's sprite shows now, which tells which tint or plain circle
		// is on it.
		return ((BitmapSprite) field(piece, "photo")).getBitmap();
	}

	@Test
	public void playsASmallLevelToTheWin() throws Exception {
		open(5);
		// Five pieces split into three waiting in slots and two not yet dealt.
		assertEquals(3, staged().size());
		assertEquals(2, free().size());
		player.screenshot("circles-start");

		// Let go far from its place, a piece stays on the photo and waits again; the grab counts.
		WanderingBubble missed = staged().getFirst();
		dropAway(missed, 150);
		// The missed piece goes to the back of the queue, and no free piece is used.
		assertSame(missed, staged().getLast());
		assertEquals(2, free().size());
		assertEquals(1, moves());
		player.screenshot("circles-missed");

		// Each home drop refills the emptied slot from the free pieces, so the queue drains only
		// after all five are home.
		while (!staged().isEmpty()) {
			drop(staged().getFirst(), 0, 0);
		}
		assertTrue((Boolean) field(game, "solved"));
		// 6 moves are the one missed drop plus five home drops.
		assertEquals(6, moves());
		// The whole photo shows.
		assertTrue(((SceneNode) field(game, "photoOverlay")).isVisible());
		assertFalse(((SceneNode) field(game, "photoImage")).isVisible());
		player.settle(1000);
		player.screenshot("circles-won");
		se.rx.imageine.PuzzleScreen hud = field(game, "menu");
		String dialog = "";
		for (String label : Player.resultTexts(hud)) {
			dialog += label + "\n";
		}
		assertTrue(dialog, dialog.contains("New record: 6 moves"));
		// A mode of -1 leaves nothing to resume.
		assertEquals(-1, GameSettings.getPreferences().mode);

		// Play goes to the image strip; the same image's game select shows the record.
		player.playOnToGameSelect(hud, 5);
		player.screenshot("circles-record");
		assertEquals("6", field(player.node("movesValueLabel"), "text"));
	}

	@Test
	public void resumesAHalfPlayedGameWhereItWasLeft() throws Exception {
		open(6);
		// One piece lies missed on the photo, one is home, one is still free.
		WanderingBubble missed = staged().getFirst();
		dropAway(missed, 150);
		// This home drop pulls one free piece into the queue, which leaves the one free piece
		// checked below.
		drop(staged().getFirst(), 0, 0);
		ArrayList<WanderingBubble> pieces = field(game, "allPieces");
		until(this::settled);
		player.screenshot("circles-left");
		String before = layout();
		int moves = moves();
		int time = field(field(game, "menu"), "elapsedSeconds");
		assertEquals(1, free().size());

		// The HUD's back button leaves the game.
		player.tap(((se.rx.imageine.PuzzleScreen) field(game, "menu")).getBackButton());
		player.waitFor(11);
		// Leaving saved the game under mode 4.
		assertEquals(4, GameSettings.getPreferences().mode);
		// The game is resumed into the circles state, 7.
		player.leaveToMainMenuAndResume(7);
		ready();
		assertEquals(time, (int) (Integer) field(field(game, "menu"), "elapsedSeconds"));
		assertEquals(moves, moves());
		until(this::settled);
		player.screenshot("circles-resumed");
		// The layout includes the pixel positions of waiting pieces, so this also checks that each
		// piece is put back where it stood.
		assertEquals(before, layout());

		// The missed piece, dropped home, refills its own slot from the free piece.
		missed = ((ArrayList<WanderingBubble>) field(game, "allPieces")).get(pieces.indexOf(missed));
		SceneNode slot = missed.getTarget();
		drop(missed, 0, 0);
		assertTrue(free().isEmpty());
		// The free piece takes the missed piece's slot and joins the back of the queue.
		assertSame(slot, staged().getLast().getTarget());
		assertEquals(3, staged().size());
	}

	@Test
	public void aLetGoPieceIsTintedByItsDistanceHome() throws Exception {
		open(7);
		WanderingBubble piece = staged().getFirst();
		int hit = field(game, "minCircleSize");
		int low = field(game, "tierLow");
		int mid = field(game, "tierMid");
		int high = field(game, "tierHigh");
		String[] tints = { "bitmapGreen", "bitmapYellow", "bitmapOrange", "bitmapRed" };
		// Each distance lies midway between two tier bounds, so that it falls inside one tier. The
		// last is 10 px past the highest bound.
		float[] distances = { (hit + low) / 2f, (low + mid) / 2f, (mid + high) / 2f, high + 10 };
		for (int i = 0; i < tints.length; i++) {
			dropAway(piece, distances[i]);
			// The measured distance may differ from the aimed one by up to 2 px.
			assertEquals(distances[i], piece.distanceToTarget(), 2);
			// The tint's name is the failure message, and the check is by identity with the
			// screen's bitmap field.
			assertSame(tints[i], field(game, tints[i]), face(piece));
		}
		player.screenshot("circles-red");
		// Off the photo it shows the plain circle.
		RectF b = piece.getBounds();
		player.drag(b.centerX(), b.centerY(), 740, 300);
		assertSame(field(game, "circleBitmap"), face(piece));
		// None of these drops was home: nothing is used up, each grab counted.
		assertEquals(3, staged().size());
		assertEquals(2, free().size());
		// The 5 moves are the four tinted drops and the off-photo drag.
		assertEquals(5, moves());

		// The eye button cycles: mini preview, whole photo, then the painted photo again.
		SceneNode eye = field(game, "offButton");
		SceneNode mini = field(game, "smallPreview");
		SceneNode whole = field(game, "photoOverlay");
		SceneNode painted = field(game, "photoImage");
		// Each row gives the expected visibility of the mini preview, the whole photo and the
		// painted photo after one tap.
		boolean[][] cycle = { { true, false, true }, { false, true, false }, { false, false, true } };
		for (boolean[] shown : cycle) {
			// Each tap waits until the eye button has no fade in or fade out set pending.
			until(() -> field(eye, "fadeInSet") == null && field(eye, "fadeOutSet") == null);
			player.tap(eye);
			assertEquals(shown[0], mini.isVisible());
			assertEquals(shown[1], whole.isVisible());
			assertEquals(shown[2], painted.isVisible());
		}
	}
}
