/*
 * Plays the swap puzzle by touches. The pieces are SwapTile arrows in the screen's pieces grid;
 * each knows its start cell, which is its home, and its current cell. A tap selects a piece and a
 * tap on another piece swaps the two. The helpers flatten the grid, find pieces away from home or
 * in a given cell, and send taps only at points that pieceAt maps to the intended piece, so a bad
 * point fails inside the helper instead of turning into a wrong move. layout() writes out every
 * observable piece property, so a game before saving and after resuming can be compared as one
 * string.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import se.rx.imageine.Player;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.cache.CounterRegistry;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.effects.SwapTile;

/**
 * Issue 13, swap (mode 5, JigsawScreen2), played by touches from the main menu. The first level
 * has 2 rows of 3 arrow pieces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JigsawScreen2Test {

	/**
	 * Each pass swaps an away piece straight into its home. Every swap brings at least one piece
	 * home and the last brings two, so six pieces need at most five swaps.
	 */
	@Test
	public void playsALevelToTheWinAndRecordsIt() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 5);
		JigsawScreen2 screen = (JigsawScreen2) p.screen();
		PuzzleScreen hud = ReflectionHelpers.getField(screen, "overlay");
		List<SwapTile> pieces = pieces(p);
		assertEquals(6, pieces.size());
		// the shuffle leaves no piece at home
		for (SwapTile piece : pieces) {
			assertFalse(piece.column == piece.startColumn && piece.row == piece.startRow);
		}
		p.screenshot("swap-start");

		// Wrong moves: a tap beside the board selects nothing, and a second tap on the selected
		// piece swaps nothing.
		p.tap(p.view.getWidth() / 2, 5);
		assertNull(ReflectionHelpers.getField(screen, "selectedPiece"));
		SwapTile first = awayFromHome(p);
		int column = first.column, row = first.row;
		tap(p, first);
		tap(p, first);
		// A second tap on the selected piece keeps it selected and moves nothing.
		assertSame(first, ReflectionHelpers.getField(screen, "selectedPiece"));
		assertEquals(column, first.column);
		assertEquals(row, first.row);
		assertEquals(0, moves(hud));

		// each swap sends the first piece away from home to its home
		int swaps = 0;
		// The loop ends when awayFromHome finds no piece, that is, when every piece is home.
		for (SwapTile piece = first; piece != null; piece = awayFromHome(p)) {
			assertFalse(ReflectionHelpers.<Boolean>getField(screen, "solved"));
			// first is still selected from the taps above, so only later pieces need a selecting
			// tap.
			if (piece != first) {
				tap(p, piece);
			}
			SwapTile home = occupant(p, piece.startColumn, piece.startRow);
			// If the piece in the home cell is the only other piece still away, this swap brings
			// both home and wins.
			if (home == lastAway(p, piece)) {
				// a pause before the last swap, so the time is at least a second
				p.waitGameTime(1100);
			}
			tap(p, home);
			swaps++;
			// The piece just swapped is now at its start cell.
			assertTrue(piece.isFinished());
		}
		assertTrue(ReflectionHelpers.<Boolean>getField(screen, "solved"));
		assertEquals(swaps, moves(hud));
		assertTrue(hud.getResultPanel().isVisible());
		// the record: best moves (3) and best time (2) for mode 5, pack 0, image 0, grid 2; the
		// time is taken at the win (this screen leaves the HUD's clock running after it)
		assertEquals(swaps, CounterRegistry.getRecord(5, 0, 0, 2, 3));
		int seconds = CounterRegistry.getRecord(5, 0, 0, 2, 2);
		assertTrue(seconds > 0);
		assertTrue(seconds <= (Integer) ReflectionHelpers.getField(hud, "elapsedSeconds"));
		p.waitGameTime(1000);
		p.screenshot("swap-won");
		// a solved game is not offered for resume
		assertEquals(-1, GameSettings.getPreferences().mode);

		// Play goes to the image strip; the image leads back to the game select, which shows the record.
		p.playOnToGameSelect(hud, 0);
		p.screenshot("swap-record");
		assertEquals("" + swaps, ReflectionHelpers.getField(p.node("movesValueLabel"), "text"));
		assertEquals(PuzzleScreen.formatTime(seconds), ReflectionHelpers.getField(p.node("timeValueLabel"), "text"));
	}

	@Test
	public void leavesAHalfPlayedGameAndResumesIt() throws Exception {
		Player p = Player.start();
		p.openGame(0, 1, 5);
		// one piece home, and one swap more
		swapHome(p, awayFromHome(p));
		swapHome(p, awayFromHome(p));
		// Gives pieces that reached home time to finish and leave, so the captured layout is
		// settled.
		p.waitGameTime(1500);
		String before = layout(p);
		int moves = moves(ReflectionHelpers.getField(p.screen(), "overlay"));
		assertEquals(2, moves);

		p.back();
		p.waitFor(11);
		// Mode 5 kept in the preferences marks the game as resumable.
		assertEquals(5, GameSettings.getPreferences().mode);
		p.leaveToMainMenuAndResume(8);
		p.screenshot("swap-resumed");
		// The layout comparison covers cells, whole-pixel positions, arrow directions and turns,
		// and finished and gone flags.
		assertEquals(before, layout(p));
		assertEquals(moves, moves(ReflectionHelpers.getField(p.screen(), "overlay")));
	}

	@Test
	public void aSwapTurnsMovedArrowsAndAPieceHomeLeavesTheBoard() throws Exception {
		Player p = Player.start();
		p.openGame(0, 2, 5);
		PuzzleScreen hud = ReflectionHelpers.getField(p.screen(), "overlay");
		SwapTile piece = awayFromHome(p);
		SwapTile home = occupant(p, piece.startColumn, piece.startRow);
		int column = piece.column, row = piece.row;
		// The two pieces' places are kept so the test can check that they traded positions within
		// half a pixel.
		float left = home.getLeft(), top = home.getTop(), oldLeft = piece.getLeft(), oldTop = piece.getTop();
		tap(p, piece);
		tap(p, home);
		assertEquals(1, moves(hud));
		// the two traded places
		assertEquals(left, piece.getLeft(), 0.5f);
		assertEquals(top, piece.getTop(), 0.5f);
		assertEquals(oldLeft, home.getLeft(), 0.5f);
		assertEquals(oldTop, home.getTop(), 0.5f);
		assertEquals(column, home.column);
		assertEquals(row, home.row);
		// an arrow points as its cell does (up where row + column is even), turned while away from its start
		for (SwapTile tile : new SwapTile[] { piece, home }) {
			// Direction depends only on the parity of the cell. The arrow shows a 180-degree turn
			// exactly when its direction differs from its start direction.
			assertEquals((tile.row + tile.column) % 2 == 0 ? SwapTile.DIRECTION_UP : SwapTile.DIRECTION_DOWN, tile.direction);
			assertEquals(tile.direction == tile.startDirection ? 0 : 180, Math.abs(tile.arrow.getRotationZ()), 0);
		}
		// the piece at home finishes, drops and leaves; a tap on its place then selects nothing
		assertTrue(piece.isFinished());
		// The other piece finishes only if this swap also put it at its own start cell.
		assertEquals(home.column == home.startColumn && home.row == home.startRow, home.isFinished());
		p.waitGameTime(1500);
		// After 1.5 s of game time the finished piece has left the scene graph.
		assertNull(piece.getParent());
		float[] at = tapPoint(piece);
		p.tap(at[0], at[1]);
		// A tap at the spot the piece left selects nothing and adds no move.
		assertNull(ReflectionHelpers.getField(p.screen(), "selectedPiece"));
		assertEquals(1, moves(hud));
	}

	private static List<SwapTile> pieces(Player p) {
		List<SwapTile> list = new ArrayList<SwapTile>();
		for (SwapTile[] row : (SwapTile[][]) ReflectionHelpers.getField(p.screen(), "pieces")) {
			for (SwapTile piece : row) {
				list.add(piece);
			}
		}
		return list;
	}

	private static SwapTile awayFromHome(Player p) {
		for (SwapTile piece : pieces(p)) {
			if (piece.column != piece.startColumn || piece.row != piece.startRow) {
				return piece;
			}
		}
		return null;
	}

	/** The other piece away from home when piece is one of the last two. */
	private static SwapTile lastAway(Player p, SwapTile piece) {
		SwapTile other = null;
		for (SwapTile tile : pieces(p)) {
			// Returns null if another away piece has already been seen, and also if no other piece
			// is away.
			if (tile != piece && (tile.column != tile.startColumn || tile.row != tile.startRow)) {
				if (other != null) {
					return null;
				}
				other = tile;
			}
		}
		return other;
	}

	private static SwapTile occupant(Player p, int column, int row) {
		for (SwapTile piece : pieces(p)) {
			// Returns null when no piece sits in the cell.
			if (piece.column == column && piece.row == row) {
				return piece;
			}
		}
		return null;
	}

	private static void swapHome(Player p, SwapTile piece) {
		SwapTile home = occupant(p, piece.startColumn, piece.startRow);
		tap(p, piece);
		tap(p, home);
		// The helper expects the piece to land home with this swap.
		assertTrue(piece.isFinished());
	}

	/** Inside the arrow: its middle, a third up from the wide side. */
	private static float[] tapPoint(SwapTile piece) {
		boolean up = piece.direction == SwapTile.DIRECTION_UP;
		// For an up arrow the point is 0.66 of the height down from the top, otherwise 0.33.
		// Example: top 100 and height 90 give y = 159.4 for an up arrow.
		return new float[] { piece.arrow.getBounds().centerX(), piece.arrow.getTop() + piece.arrow.getHeight() * (up ? 0.66f : 0.33f) };
	}

	private static void tap(Player p, SwapTile piece) {
		float[] at = tapPoint(piece);
		// Fails here if the computed point does not belong to the piece, before any touch is sent.
		assertSame(piece, ReflectionHelpers.callInstanceMethod(p.screen(), "pieceAt", ClassParameter.from(float.class, at[0]), ClassParameter.from(float.class, at[1])));
		p.tap(at[0], at[1]);
	}

	private static int moves(PuzzleScreen hud) {
		return ReflectionHelpers.getField(hud, "moveCount");
	}

	/** Pieces' cells, places to the pixel, arrows and finished flags. */
	private static String layout(Player p) {
		StringBuilder text = new StringBuilder();
		for (SwapTile piece : pieces(p)) {
			// Positions are rounded to whole pixels so that float differences below a pixel after
			// a resume do not break the comparison.
			text.append(piece.startColumn).append(',').append(piece.startRow).append(" at ").append(piece.column).append(',')
					.append(piece.row).append(' ').append(Math.round(piece.getLeft())).append(',').append(Math.round(piece.getTop()))
					.append(" dir ").append(piece.direction).append(" turned ").append(Math.abs(piece.arrow.getRotationZ()))
					.append(piece.isFinished() ? " home" : "").append(piece.getParent() == null ? " gone" : "").append('\n');
		}
		return text.toString();
	}
}
