/*
 * Plays the drag-and-drop jigsaw by touches and checks the screen's private state by reflection.
 * Loose pieces sit in trayGroup, placed pieces (selected true) sit in placedGroup, and joined
 * loose pieces share a container. slotLeft and slotTop derive a piece's slot from sourcePhoto's
 * position, pieceStride and pieceInset. grabPointOrNull probes the screen's pieceAt to find a
 * point that grabs only the intended piece, and dragBy sends a drag from there by a given offset.
 * topmost treats a higher timestamp as lying on top, and layout writes out everything the game
 * keeps, so a saved game and its resume can be compared.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import se.rx.gl.scene.SceneNode;
import se.rx.imageine.Player;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.cache.CounterRegistry;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.effects.JigsawPiece;

/**
 * Issue 8, jigsaw (mode 0, JigsawScreen), played by touches from the main menu. The pack 0 images
 * are free; the first level cuts 3 x 3 pieces. A piece's row field holds its column and its column
 * field its row, as JigsawScreen builds them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JigsawScreenTest {

	@Test
	public void playsALevelToTheWinAndRecordsIt() throws Exception {
		Player p = Player.start();
		// Dragging the topmost loose piece each time means no other piece covers the one being
		// grabbed.
		p.openGame(0, 0, 0);
		JigsawScreen screen = (JigsawScreen) p.screen();
		PuzzleScreen hud = ReflectionHelpers.getField(screen, "controls");
		List<JigsawPiece> pieces = pieces(p);
		assertEquals(9, pieces.size());

		// A wrong move: a tap on the empty board grabs nothing and counts nothing.
		SceneNode photo = p.node("sourcePhoto");
		// The middle of the source photo holds no loose piece at the start, so nothing is grabbed.
		p.tap(photo.getBounds().centerX(), photo.getBounds().centerY());
		assertNull(ReflectionHelpers.getField(screen, "draggedPiece"));
		assertEquals(0, moves(hud));

		for (int n = 0; n < pieces.size(); n++) {
			assertFalse(ReflectionHelpers.<Boolean>getField(screen, "solved"));
			if (n == pieces.size() - 1) {
				// a pause before the last piece, so the time is at least a second
				p.waitGameTime(1100);
			}
			JigsawPiece piece = topmost(p);
			dragHome(p, piece);
			// selected marks a piece dropped into its slot.
			assertTrue(piece.selected);
		}
		assertTrue(ReflectionHelpers.<Boolean>getField(screen, "solved"));
		assertEquals(9, moves(hud));
		// At the win the photo shows and placedGroup is hidden.
		assertTrue(photo.isVisible());
		assertFalse(p.node("placedGroup").isVisible());
		assertTrue(hud.getResultPanel().isVisible());
		int seconds = ReflectionHelpers.getField(hud, "elapsedSeconds");
		assertTrue(seconds > 0);
		// the record: best moves (3) and best time (2) for mode 0, pack 0, image 0, 3 pieces a side
		assertEquals(9, CounterRegistry.getRecord(0, 0, 0, 3, 3));
		assertEquals(seconds, CounterRegistry.getRecord(0, 0, 0, 3, 2));
		p.waitGameTime(1000);
		p.screenshot("jigsaw-won");
		// a solved game is not offered for resume
		assertEquals(-1, GameSettings.getPreferences().mode);

		// Play goes to the image strip; the image leads back to the game select, which shows the record.
		p.playOnToGameSelect(hud, 0);
		p.screenshot("jigsaw-record");
		assertEquals("9", ReflectionHelpers.getField(p.node("movesValueLabel"), "text"));
		assertEquals(PuzzleScreen.formatTime(seconds), ReflectionHelpers.getField(p.node("timeValueLabel"), "text"));
	}

	@Test
	public void leavesAHalfPlayedGameAndResumesIt() throws Exception {
		Player p = Player.start();
		p.openGame(0, 1, 0);
		// This list lets pair[0]'s grid index be found again among the pieces read after the
		// resume.
		List<JigsawPiece> pieces = pieces(p);
		// two pieces home, and two loose neighbours joined into a group in the tray
		dragHome(p, topmost(p));
		dragHome(p, topmost(p));
		JigsawPiece[] pair = grabbableNeighbours(p);
		join(p, pair, 5);
		String before = layout(p);
		int moves = moves(ReflectionHelpers.getField(p.screen(), "controls"));
		// Two drags home and one join make three moves, and grabbableNeighbours may add more by
		// placing pieces.
		assertTrue(moves >= 3);

		// Leaves by the HUD's back button, not the back key.
		p.tap(((PuzzleScreen) ReflectionHelpers.getField(p.screen(), "controls")).getBackButton());
		p.waitFor(11);
		assertEquals(0, GameSettings.getPreferences().mode);
		p.leaveToMainMenuAndResume(3);
		p.screenshot("jigsaw-resumed");
		assertEquals(before, layout(p));
		assertEquals(moves, moves(ReflectionHelpers.getField(p.screen(), "controls")));

		// A piece dropped over the group after the resume lies on top, and a touch there grabs it.
		JigsawPiece latest = pieces(p).get(pieces.indexOf(pair[0]));
		JigsawPiece other = null;
		for (JigsawPiece piece : pieces(p)) {
			// Takes the first loose, ungrouped piece that can be grabbed.
			if (other == null && !piece.selected && piece.container == null && grabPointOrNull(p, piece) != null) {
				other = piece;
			}
		}
		// half a stride off, towards the middle of the screen, so it lines up with no neighbour
		float cx = latest.getLeft() + latest.getWidth() / 2, cy = latest.getTop() + latest.getHeight() / 2;
		// Example: cx = 100 in a 720-wide view with a stride of 80 gives hx = +40, a move towards
		// the middle.
		float hx = (cx < p.view.getWidth() / 2 ? 0.5f : -0.5f) * stride(p), hy = (cy < p.view.getHeight() / 2 ? 0.5f : -0.5f) * stride(p);
		dragBy(p, other, latest.getLeft() + hx - other.getLeft(), latest.getTop() + hy - other.getTop());
		// The point lies 0.7 of the offset from latest's centre, so it falls inside both cells
		// where the two pieces overlap.
		float x = cx + hx * 0.7f, y = cy + hy * 0.7f;
		p.screenshot("jigsaw-dropped-over-group");
		float otherTop = other.getTop(), latestTop = latest.getTop();
		// Only the piece on top may follow this 20-pixel drag; the group beneath must stay put.
		p.drag(x, y, x, y - 20);
		assertEquals(otherTop - 20, other.getTop(), 1);
		assertEquals(latestTop, latest.getTop(), 0);
	}

	@Test
	public void aDropSnapsWithinTheToleranceJoinsNeighboursAndCountsAMove() throws Exception {
		Player p = Player.start();
		p.openGame(0, 2, 0);
		PuzzleScreen hud = ReflectionHelpers.getField(p.screen(), "controls");
		// snapDistance is the drop tolerance the screen uses, compared against each drop offset
		// below.
		float snap = ReflectionHelpers.getField(p.screen(), "snapDistance");

		// beyond 20% of a piece from its slot: rejected, back in the tray, still a move
		JigsawPiece far = topmost(p);
		// Dropped snap + 4 pixels right of the slot, which is too far to snap.
		dragBy(p, far, slotLeft(p, far) - far.getLeft() + snap + 4, slotTop(p, far) - far.getTop());
		assertFalse(far.selected);
		assertSame(p.node("trayGroup"), far.getParent());
		// A rejected drop still counts as a move.
		assertEquals(1, moves(hud));

		// within it: the piece lands exactly in its slot
		dragBy(p, far, slotLeft(p, far) - far.getLeft() + snap - 4, slotTop(p, far) - far.getTop() - snap + 4);
		assertTrue(far.selected);
		assertSame(p.node("placedGroup"), far.getParent());
		assertEquals(slotLeft(p, far), far.getLeft(), 0.5f);
		assertEquals(slotTop(p, far), far.getTop(), 0.5f);
		assertEquals(2, moves(hud));

		// a loose piece dropped near its loose neighbour's side joins it, and the group is placed whole
		JigsawPiece[] pair = grabbableNeighbours(p);
		// moves spent clearing a pair
		int extra = moves(hud) - 2;
		join(p, pair, -6);
		// After the join, pair[1] sits exactly one grid step times the stride from pair[0], not at
		// the jittered drop point.
		assertEquals(pair[0].getLeft() + (pair[1].row - pair[0].row) * stride(p), pair[1].getLeft(), 0.5f);
		assertEquals(pair[0].getTop() + (pair[1].column - pair[0].column) * stride(p), pair[1].getTop(), 0.5f);
		dragHome(p, pair[0]);
		assertTrue(pair[0].selected && pair[1].selected);
		assertEquals(slotLeft(p, pair[1]), pair[1].getLeft(), 0.5f);
		assertEquals(slotTop(p, pair[1]), pair[1].getTop(), 0.5f);
		// Two earlier moves, the extra ones, the join and the group's drop make 4 + extra.
		assertEquals(4 + extra, moves(hud));
		assertFalse(ReflectionHelpers.<Boolean>getField(p.screen(), "solved"));
	}

	/** The loose piece touched last, which nothing covers. */
	private static JigsawPiece topmost(Player p) {
		JigsawPiece top = null;
		for (JigsawPiece piece : pieces(p)) {
			// Returns null once every piece is placed.
			if (!piece.selected && (top == null || piece.timestamp > top.timestamp)) {
				top = piece;
			}
		}
		return top;
	}

	/**
	 * Two loose grid neighbours, the second right of or below the first, both free to grab. Places
	 * the top piece while no such pair lies open.
	 */
	private static JigsawPiece[] grabbableNeighbours(Player p) {
		// Tries up to six times, placing the topmost piece after each failed search to uncover
		// others, and then gives up.
		for (int tries = 0; tries < 6; tries++) {
			for (JigsawPiece a : pieces(p)) {
				for (JigsawPiece b : pieces(p)) {
					// Because row and column are swapped in these fields, row + 1 means one place
					// to the right.
					boolean right = b.row == a.row + 1 && b.column == a.column;
					boolean below = b.column == a.column + 1 && b.row == a.row;
					if ((right || below) && !a.selected && !b.selected && a.container == null && b.container == null
							&& grabPointOrNull(p, a) != null && grabPointOrNull(p, b) != null) {
						return new JigsawPiece[] { a, b };
					}
				}
			}
			dragHome(p, topmost(p));
		}
		throw new AssertionError("no open pair of neighbours");
	}

	/** Drops pair[1] by its side of pair[0], off by jitter pixels on both axes, and checks they joined. */
	private static void join(Player p, JigsawPiece[] pair, float jitter) {
		JigsawPiece a = pair[0], b = pair[1];
		// The target is a's position plus the grid offset times the stride, plus the jitter on
		// both axes.
		dragBy(p, b, a.getLeft() + (b.row - a.row) * stride(p) + jitter - b.getLeft(), a.getTop() + (b.column - a.column) * stride(p) + jitter - b.getTop());
		assertNotNull(b.container);
		assertSame(a.container, b.container);
		// Joined pieces stay loose until the group is dropped in its slot.
		assertFalse(b.selected);
	}

	private static List<JigsawPiece> pieces(Player p) {
		List<JigsawPiece> list = new ArrayList<JigsawPiece>();
		for (JigsawPiece[] row : (JigsawPiece[][]) ReflectionHelpers.getField(p.screen(), "pieces")) {
			for (JigsawPiece piece : row) {
				list.add(piece);
			}
		}
		return list;
	}

	private static int stride(Player p) {
		return ReflectionHelpers.getField(p.screen(), "pieceStride");
	}

	private static float slotLeft(Player p, JigsawPiece piece) {
		// Example: photo left 40, stride 100, inset 15 and row field 2 give a slot left of 225.
		return p.node("sourcePhoto").getLeft() + piece.row * stride(p) - (Integer) ReflectionHelpers.getField(p.screen(), "pieceInset");
	}

	private static float slotTop(Player p, JigsawPiece piece) {
		return p.node("sourcePhoto").getTop() + piece.column * stride(p) - (Integer) ReflectionHelpers.getField(p.screen(), "pieceInset");
	}

	private static int moves(PuzzleScreen hud) {
		return ReflectionHelpers.getField(hud, "moveCount");
	}

	private static float[] grabPoint(Player p, JigsawPiece piece) {
		float[] at = grabPointOrNull(p, piece);
		assertNotNull("piece " + piece.row + "," + piece.column + " cannot be grabbed", at);
		return at;
	}

	/** A point of the piece's cell where a touch grabs that piece and no other, or null. */
	private static float[] grabPointOrNull(Player p, JigsawPiece piece) {
		// Probes a grid of about 12 by 12 points, from 27% to 73% of the piece on each axis,
		// keeping away from the edges.
		for (float fy = 0.27f; fy < 0.74f; fy += 0.04f) {
			for (float fx = 0.27f; fx < 0.74f; fx += 0.04f) {
				float x = piece.getLeft() + piece.getWidth() * fx, y = piece.getTop() + piece.getHeight() * fy;
				// A point counts only if it is inside the view and pieceAt returns this exact
				// piece, not one lying over it.
				if (x > 0 && y > 0 && x < p.view.getWidth() && y < p.view.getHeight()
						&& ReflectionHelpers.callInstanceMethod(p.screen(), "pieceAt", ClassParameter.from(float.class, x), ClassParameter.from(float.class, y)) == piece) {
					return new float[] { x, y };
				}
			}
		}
		return null;
	}

	/** Drags the piece (with its group) by dx, dy through the screen's touch handling. */
	private static void dragBy(Player p, JigsawPiece piece, float dx, float dy) {
		float[] at = grabPoint(p, piece);
		p.drag(at[0], at[1], at[0] + dx, at[1] + dy);
	}

	private static void dragHome(Player p, JigsawPiece piece) {
		dragBy(p, piece, slotLeft(p, piece) - piece.getLeft(), slotTop(p, piece) - piece.getTop());
	}

	/** Piece places, flags, order and groups, positions to the pixel. */
	private static String layout(Player p) {
		StringBuilder text = new StringBuilder();
		List<JigsawPiece> pieces = pieces(p);
		for (JigsawPiece piece : pieces) {
			// Groups are named by the grid index of their first member, so containers rebuilt on
			// resume compare equal.
			text.append(piece.row).append(',').append(piece.column).append(' ').append(Math.round(piece.getLeft())).append(',')
					.append(Math.round(piece.getTop())).append(piece.selected ? " placed" : " loose").append(" order ")
					.append(piece.timestamp).append(" group ").append(piece.container == null ? -1 : firstOf(pieces, piece.container))
					.append(" in ").append(piece.getParent() == p.node("trayGroup") ? "tray" : piece.getParent() == p.node("placedGroup") ? "placed" : "group")
					.append('\n');
		}
		return text.toString();
	}

	/** A group is named by its first member in grid order. */
	private static int firstOf(List<JigsawPiece> pieces, SceneNode container) {
		for (int n = 0; n < pieces.size(); n++) {
			if (pieces.get(n).container == container) {
				return n;
			}
		}
		// Returns -1 when no listed piece belongs to the container.
		return -1;
	}
}
