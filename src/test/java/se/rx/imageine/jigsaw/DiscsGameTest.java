/*
 * Plays the discs game by touches and checks winning, the record, resuming and the left-handed
 * button layout. freshProcess resets the static settings, so each test starts as a new process
 * would. solve() copies the board into a model of its turn rules and searches it breadth first for
 * the shortest list of turns. turn() replays that list by tapping a piece and a rotate button.
 * board() writes the board as a string, so it can be compared before and after leaving or turning.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.rx.imageine.Player.field;

import android.graphics.RectF;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.rx.gl.scene.SceneNode;
import se.rx.imageine.Player;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.cache.CounterRegistry;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.effects.PuzzleBoard;
import se.rx.imageine.effects.RotatingTile;

/** Issue 14: discs (mode 6, JigsawScene, state 16), played by touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscsGameTest {

	/** Settings are statics that outlive a test here; a new process starts with these. */
	@Before
	public void freshProcess() {
		// Each reset undoes what an earlier test in this JVM left behind: the selected image, the
		// game mode, the control scheme, the saved mode, the selected levels and the registered
		// counters.
		GameSettings.setSelectedImage(0, 0);
		GameSettings.setGameMode(-1);
		GameSettings.setControlScheme(0);
		GameSettings.getPreferences().mode = -1;
		Arrays.fill(GameSettings.getSelectedLevels(), 0);
		CounterRegistry.getNormalCaches().clear();
	}

	private static List<PuzzleBoard> pieces(Player p) {
		return field(p.screen(), "pieces");
	}

	/** Each piece's four sides as edge index and quarter turns, and the selected piece. */
	private static String board(Player p) {
		List<RotatingTile> edges = field(p.screen(), "edges");
		StringBuilder b = new StringBuilder();
		for (PuzzleBoard piece : pieces(p))
			for (int n = 0; n < 4; n++)
				b.append(edges.indexOf(piece.getTile(n))).append('/').append((piece.getTile(n).getRotation() % 360 + 360) % 360).append(' ');
		// With no piece selected, the index is -1.
		return b.append("selected ").append(pieces(p).indexOf(field(p.screen(), "selectedPiece"))).toString();
	}

	private static int moves(Player p) {
		return field(field(p.screen(), "controls"), "moveCount");
	}

	/** Selects the piece (when it is not the selected one) and turns it by a touch on a button. */
	private static void turn(Player p, int piece, boolean clockwise) {
		// The piece is tapped only when it isn't already selected, and the assert checks that the
		// tap selected it.
		if (field(p.screen(), "selectedPiece") != pieces(p).get(piece)) {
			p.tap(pieces(p).get(piece));
			assertSame(pieces(p).get(piece), field(p.screen(), "selectedPiece"));
		}
		p.tap(p.node(clockwise ? "rotateCwButton" : "rotateCcwButton"));
		// The test waits until the turn is done and the screen is back in state 16.
		p.waitFor(16);
	}

	/**
	 * The shortest list of turns (piece * 2, + 1 for clockwise) that solves the board, found on a
	 * model of its rules: a turn moves each tile one side on (clockwise: top to right) and adds a
	 * quarter turn to it; a piece is solved when each of its tiles is unturned and one of its own.
	 */
	private static List<Integer> solve(Player p) {
		List<PuzzleBoard> pieces = pieces(p);
		List<RotatingTile> edges = field(p.screen(), "edges");
		// A place is a tile's place now; two pieces share the place of a shared tile.
		IdentityHashMap<RotatingTile, Integer> places = new IdentityHashMap<RotatingTile, Integer>();
		int[][] sides = new int[pieces.size()][4];
		ArrayList<Integer> start = new ArrayList<Integer>();
		for (int i = 0; i < pieces.size(); i++)
			for (int n = 0; n < 4; n++) {
				RotatingTile tile = pieces.get(i).getTile(n);
				if (!places.containsKey(tile)) {
					places.put(tile, places.size());
					// A tile is coded as edge index times 4 plus quarter turns. Adding 4 keeps
					// negative rotations in range: edge 5 at -90 gives (-1 + 4) % 4 = 3, so 23.
					start.add(edges.indexOf(tile) * 4 + (tile.getRotation() / 90 + 4) % 4);
				}
				sides[i][n] = places.get(tile);
			}
		HashMap<List<Integer>, List<Integer>> from = new HashMap<List<Integer>, List<Integer>>();
		HashMap<List<Integer>, Integer> by = new HashMap<List<Integer>, Integer>();
		ArrayDeque<List<Integer>> queue = new ArrayDeque<List<Integer>>();
		// from doubles as the visited set and the way back. Only the start maps to null, which
		// ends the walk back below.
		from.put(start, null);
		queue.add(start);
		while (!queue.isEmpty()) {
			List<Integer> state = queue.poll();
			if (solved(state, sides, pieces, edges)) {
				LinkedList<Integer> turns = new LinkedList<Integer>();
				// The walk goes from the solved state back to the start and puts each move in
				// front, so the list runs from first turn to last.
				for (List<Integer> s = state; from.get(s) != null; s = from.get(s))
					turns.addFirst(by.get(s));
				return turns;
			}
			for (int move = 0; move < pieces.size() * 2; move++) {
				// Odd moves turn clockwise (d = 1) and even moves turn counter-clockwise (d = -1).
				int d = move % 2 == 1 ? 1 : -1;
				int[] side = sides[move / 2];
				ArrayList<Integer> next = new ArrayList<Integer>(state);
				for (int n = 0; n < 4; n++) {
					// Side n takes the tile that was one side back. Clockwise, side 1 gets side
					// 0's tile: top goes to right.
					int tile = state.get(side[(n - d + 4) % 4]);
					// The edge stays, and the quarter turns change by d modulo 4. Tile 23 turned
					// clockwise becomes 20: edge 5, no turn.
					next.set(side[n], tile / 4 * 4 + (tile + d + 4) % 4);
				}
				// A state is queued only the first time it is reached. Breadth-first order
				// therefore makes the first solved state a shortest one.
				if (!from.containsKey(next)) {
					from.put(next, state);
					by.put(next, move);
					queue.add(next);
				}
			}
		}
		throw new AssertionError("no solution");
	}

	private static boolean solved(List<Integer> state, int[][] sides, List<PuzzleBoard> pieces, List<RotatingTile> edges) {
		for (int i = 0; i < sides.length; i++)
			for (int n = 0; n < 4; n++) {
				int tile = state.get(sides[i][n]);
				RotatingTile t = edges.get(tile / 4);
				PuzzleBoard piece = pieces.get(i);
				// A tile is a piece's own when its column and row equal the piece's getColumns()
				// and getRows(). With pivot Y 1 its row may be one less, and with pivot X 1 its
				// column may be one less.
				boolean own = t.getColumn() == piece.getColumns() && t.getRow() == piece.getRows()
						|| t.getPivotY() == 1 && t.getColumn() == piece.getColumns() && t.getRow() == piece.getRows() - 1
						|| t.getPivotX() == 1 && t.getColumn() == piece.getColumns() - 1 && t.getRow() == piece.getRows();
				// Any turned tile, or any tile not the piece's own, leaves the board unsolved.
				if (tile % 4 != 0 || !own)
					return false;
			}
		return true;
	}

	@Test
	public void playsTheSmallestLevelToTheWinAndShowsTheRecord() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 6);
		// The smallest level has two pieces.
		assertEquals(2, pieces(p).size());
		p.screenshot("discs-start");

		List<Integer> turns = solve(p);
		for (int move : turns)
			turn(p, move / 2, move % 2 == 1);
		p.settleGame(1000);
		p.screenshot("discs-won");

		assertTrue((Boolean) field(p.screen(), "solved"));
		// A won board hides the pieces node.
		assertFalse(((SceneNode) field(p.screen(), "piecesNode")).isVisible());
		PuzzleScreen controls = field(p.screen(), "controls");
		// Each replayed turn counts one move, so the count equals the shortest solution's length.
		assertEquals(turns.size(), moves(p));
		List<String> labels = Player.resultTexts(controls);
		assertTrue(labels.toString(), labels.contains("New record: " + turns.size() + " moves"));
		// Nothing left to resume.
		assertEquals(-1, GameSettings.getPreferences().mode);

		// Play goes to the image strip; the same image shows the record in the game select.
		p.playOnToGameSelect(controls, 0);
		p.screenshot("discs-record");
		assertEquals("" + turns.size(), field(p.node("movesValueLabel"), "text"));
		// A recorded time is shown instead of "-".
		assertFalse("-".equals(field(p.node("timeValueLabel"), "text")));
	}

	@Test
	public void leftHalfPlayedResumesWhereItWas() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 6);
		turn(p, 1, true);
		turn(p, 0, false);
		String board = board(p);

		// A tap outside the board and the buttons changes nothing and counts no move.
		p.tap(p.view.getWidth() / 2, 2);
		assertEquals(board, board(p));
		assertEquals(2, moves(p));

		// The HUD's back button leaves to the game select and saves the game in slot 6.
		p.settleGame(1500);
		p.tap(((PuzzleScreen) field(p.screen(), "controls")).getBackButton());
		p.waitFor(11);
		// Leaving saved the game under mode 6.
		assertEquals(6, GameSettings.getPreferences().mode);
		int time = GameSettings.getPreferences().time;
		assertTrue(time >= 1);
		p.leaveToMainMenuAndResume(16);
		p.screenshot("discs-resumed");
		assertEquals(board, board(p));
		assertEquals(2, moves(p));
		// The clock resumes from the saved time and keeps running, so it can only be equal or
		// later.
		assertTrue((Integer) field(field(p.screen(), "controls"), "elapsedSeconds") >= time);
	}

	@Test
	public void theControlsSettingPutsBothTurnButtonsOnTheLeft() throws Exception {
		Player p = Player.start();
		p.openGameSelect(0, 0);
		p.tap(p.node("discsPreview"));
		p.waitFor(11);
		// The right half of the controls button steps the setting up, to the left-hand layout.
		RectF controls = ((SceneNode) p.node("controlsButton")).getScaledBounds();
		// A tap 4 px inside the right edge hits the right half of the button.
		p.tap(controls.right - 4, controls.centerY());
		assertEquals(1, GameSettings.getControlScheme());
		p.tap(p.node("startButton"));
		p.waitFor(16);
		p.screenshot("discs-left-handed");

		float middle = p.view.getWidth() / 2f;
		RectF cw = ((SceneNode) p.node("rotateCwButton")).getScaledBounds();
		RectF ccw = ((SceneNode) p.node("rotateCcwButton")).getScaledBounds();
		// Both turn buttons sit left of the middle, counter-clockwise above clockwise, and the
		// preview button sits to the right.
		assertTrue(cw.right < middle && ccw.right < middle);
		assertTrue(ccw.bottom <= cw.top);
		assertTrue(((SceneNode) p.node("previewButton")).getScaledBounds().left > middle);

		// The buttons work where they are: a clockwise turn (a second press while it runs is not
		// taken), then a counter-clockwise one.
		String board = board(p);
		p.press(p.node("rotateCwButton"));
		// This second press comes while the first turn is still running, so it is not taken and
		// only one move is counted.
		p.press(p.node("rotateCwButton"));
		p.waitFor(16);
		assertEquals(1, moves(p));
		assertFalse(board.equals(board(p)));
		turn(p, 0, false);
		// One counter-clockwise turn of piece 0 restores the board, so the clockwise press also
		// turned piece 0.
		assertEquals(board, board(p));
		assertEquals(2, moves(p));
	}
}
