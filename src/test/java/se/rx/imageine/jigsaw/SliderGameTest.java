/*
 * Drives the slider puzzle under Robolectric through the Player helper, which opens games, sends
 * taps and drags at cell positions and lets the clock run, while the screen's private state (grid,
 * rowMovable, colMovable, tiles, solved and the controls HUD) is read by reflection. The board is
 * flattened by board into two characters per cell, so rotate can predict the result of a line turn
 * and tests compare plain strings. solve runs a breadth-first search over such strings using only
 * the movable lines, and the tests replay its turns as drags. Each test calls Player.start, then
 * opens or starts a game, before any field is read.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import se.rx.imageine.Player;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.effects.PuzzleTile;

/**
 * Issue 9, the slider (mode 1, SliderBoard): movable rows and columns of photo tiles, dragged a
 * line at a time; the line wraps round and snaps to the nearest cell.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The engine clock reads System.currentTimeMillis: instrumented, it follows Robolectric's clock,
// so the game time is the time Player.settle runs.
public class SliderGameTest {

	/** Plays level 0 (3x3, one movable row and column) from the game select to the win, then sees the record. */
	@Test
	public void playsToTheWinByTouch() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 1);
		p.screenshot("slider-start");

		// A tap beside the board is no move.
		String start = board(p);
		p.tap(750, 240);
		assertEquals(start, board(p));
		assertEquals(0, moves(p));

		// An empty path would mean the board started at home or that home could not be reached, so
		// it is rejected up front.
		List<int[]> path = solve(p);
		assertFalse(path.isEmpty());
		for (int[] m : path) {
			// Breadth-first search gives a shortest path, so no board before the last turn equals
			// home, and solved must stay false until then.
			assertFalse(ReflectionHelpers.<Boolean>getField(p.screen(), "solved"));
			// m is {axis, line, dir}; dragging 0.9 tile widths is past half a tile but short of a
			// full one, so the line snaps one cell in dir. For example, dir -1 drags 0.9 widths
			// left or up.
			drag(p, m[0], m[1], m[2] * 0.9f);
		}
		assertTrue(ReflectionHelpers.<Boolean>getField(p.screen(), "solved"));
		// home writes each cell's own coordinates, so it equals board only when every tile sits in
		// its home cell.
		assertEquals(home(p), board(p));
		// The timer stopped at the win.
		int time = ReflectionHelpers.getField(hud(p), "elapsedSeconds");
		// A second of clock passes after the win and elapsedSeconds must not change.
		p.settle(1000);
		assertEquals(time, (int) ReflectionHelpers.getField(hud(p), "elapsedSeconds"));
		p.screenshot("slider-win");

		// The whole photo shows, and the dialog gives the moves as a new record.
		for (PuzzleTile t : ReflectionHelpers.<ArrayList<PuzzleTile>>getField(p.screen(), "tiles")) {
			assertFalse(t.isVisible());
		}
		PuzzleScreen hud = hud(p);
		// Each replayed drag counts as one move, so the record equals the path length.
		assertTrue(Player.resultTexts(hud).contains("New record: " + path.size() + " moves"));

		// Play goes to the image strip; the image opens the game select with the record.
		p.playOnToGameSelect(hud, 0);
		p.screenshot("slider-record");
		assertEquals("" + path.size(), ReflectionHelpers.getField(p.node("movesValueLabel"), "text"));
	}

	/** A half-played game left by the HUD's back button comes back by Resume on the main menu. */
	@Test
	public void savesAndResumes() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 1);
		boolean[] rows = ReflectionHelpers.getField(p.screen(), "rowMovable");
		int r = 0;
		while (!rows[r]) r++;
		// Grabs row r at column 1 and drags it 0.9 tiles right, which is one move.
		drag(p, 1, r, 0.9f);
		p.settle(2000);
		String board = board(p);
		int moves = moves(p);
		int time = ReflectionHelpers.getField(hud(p), "elapsedSeconds");
		assertEquals(1, moves);

		p.tap(hud(p).getBackButton());
		p.waitFor(11);
		assertEquals(1, GameSettings.getPreferences().mode);
		p.leaveToMainMenuAndResume(4);
		p.screenshot("slider-resumed");

		assertEquals(board, board(p));
		assertEquals(moves, moves(p));
		int resumedTime = ReflectionHelpers.getField(hud(p), "elapsedSeconds");
		// Saving and resuming may add up to one second, so the resumed time must lie within [time,
		// time + 1].
		assertTrue(time + " " + resumedTime, resumedTime >= time && resumedTime <= time + 1);
		// Tiles at home show their overlay, the others their plain image.
		PuzzleTile[][] grid = ReflectionHelpers.getField(p.screen(), "grid");
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				PuzzleTile t = grid[i][j];
				if (t != null) {
					// A tile in its home cell (t.row, t.column) shows its overlay and every other
					// tile shows its image.
					assertEquals(t.row == i && t.column == j ? t.overlay : t.image, t.getBitmap());
				}
			}
		}
	}

	/** Drags: the axis, the lines that may move, wrapping and snapping to the nearest cell. */
	@Test
	public void dragsMoveWholeLinesAndSnap() throws Exception {
		Player p = Player.start();
		// As the game select starts level 2: a 5x5 grid with two movable rows and two columns.
		GameSettings.setSelectedImage(0, 0);
		GameSettings.setGameMode(1);
		p.gameView().startSliderGame(7L, 5, 4, 0, 0, false, false);
		p.waitFor(4);
		boolean[] rows = ReflectionHelpers.getField(p.screen(), "rowMovable");
		boolean[] cols = ReflectionHelpers.getField(p.screen(), "colMovable");
		// These scans assume at least one movable row, one movable column and one fixed column;
		// otherwise they run past the array.
		int r = 0, c = 0, fixedCol = 0;
		while (!rows[r]) r++;
		while (!cols[c]) c++;
		while (cols[fixedCol]) fixedCol++;

		// Past one and a half tiles, a row moves two cells, wrapping round.
		String b = board(p);
		// Row r is movable, so cell (r, fixedCol) holds a tile; 1.6 widths rounds to two cells,
		// predicted as two single turns right.
		drag(p, r, fixedCol, 1.6f, 0);
		assertEquals(rotate(rotate(b, true, r, 1), true, r, 1), board(p));
		// Less than half a tile springs back.
		b = board(p);
		// -0.4 widths rounds to zero cells.
		drag(p, r, fixedCol, -0.4f, 0);
		assertEquals(b, board(p));
		// Up by more than a tile moves the column one cell.
		drag(p, r, c, 0, -1.3f);
		// b still holds the board from before the springback, which the springback left unchanged.
		assertEquals(rotate(b, false, c, -1), board(p));
		// The same tile's column is fixed: a vertical drag moves nothing.
		b = board(p);
		drag(p, r, fixedCol, 0, 1.6f);
		assertEquals(b, board(p));
		// A tile in a fixed row and column is not there at all: a drag on that cell is no move.
		int fixedRow = 0;
		while (rows[fixedRow]) fixedRow++;
		assertEquals(null, ReflectionHelpers.<PuzzleTile[][]>getField(p.screen(), "grid")[fixedRow][fixedCol]);
		int moves = moves(p);
		// The cell is empty, so cellBounds places it from another tile's bounds.
		RectF cell = cellBounds(p, fixedRow, fixedCol);
		p.drag(cell.centerX(), cell.centerY(), cell.centerX() + cell.width(), cell.centerY());
		assertEquals(b, board(p));
		assertEquals(moves, moves(p));
		// The drags so far did not happen to bring the board home.
		assertNotEquals(home(p), board(p));

		// While a column is dragged its tiles show their plain image, as a dragged row's do, also one at home.
		PuzzleTile[][] grid = ReflectionHelpers.getField(p.screen(), "grid");
		cell = cellBounds(p, r, c);
		p.touch(MotionEvent.ACTION_DOWN, cell.centerX(), cell.centerY());
		p.settle(16);
		// A move of 0.3 widths is under half a tile, and the release at the same point below
		// leaves the column where it was.
		p.touch(MotionEvent.ACTION_MOVE, cell.centerX(), cell.centerY() + cell.width() * 0.3f);
		boolean home = false;
		for (int i = 0; i < grid.length; i++) {
			// home records whether some tile of column c is at its home cell, so the image check
			// also covers a tile that would otherwise show its overlay.
			home |= grid[i][c].row == i && grid[i][c].column == c;
			assertEquals(grid[i][c].image, grid[i][c].getBitmap());
		}
		assertTrue(home);
		p.touch(MotionEvent.ACTION_UP, cell.centerX(), cell.centerY() + cell.width() * 0.3f);
	}


	public static PuzzleScreen hud(Player p) {
		// The controls HUD holds the move count and the timer that the tests read.
		return ReflectionHelpers.getField(p.screen(), "controls");
	}

	public static int moves(Player p) {
		return ReflectionHelpers.getField(hud(p), "moveCount");
	}

	/** The home cell of the tile in each cell, row-major, ".." for an empty cell. */
	public static String board(Player p) {
		StringBuilder sb = new StringBuilder();
		for (PuzzleTile[] line : ReflectionHelpers.<PuzzleTile[][]>getField(p.screen(), "grid")) {
			for (PuzzleTile t : line) {
				// A tile from home (1, 2) writes "12"; two characters per cell hold only while
				// rows and columns stay below 10, and rotate and solve rely on that width.
				sb.append(t == null ? ".." : "" + t.row + t.column);
			}
		}
		return sb.toString();
	}

	/**
	 * Same layout as board but with each cell's own coordinates; cells that are empty in the grid
	 * stay ".." since no tile ever enters them. The grid is taken to be square.
	 */
	private static String home(Player p) {
		PuzzleTile[][] grid = ReflectionHelpers.getField(p.screen(), "grid");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				sb.append(grid[i][j] == null ? ".." : "" + i + j);
			}
		}
		return sb.toString();
	}

	/** The board after line k (a row or a column) turns by dir cells, right or down when positive. */
	private static String rotate(String b, boolean row, int k, int dir) {
		// Two characters per cell, so a 5x5 board of 50 characters gives g = 5.
		int g = (int) Math.sqrt(b.length() / 2);
		char[] c = b.toCharArray();
		for (int m = 0; m < g; m++) {
			// Cell m takes the entry dir cells behind it; with g = 3 and dir = 1, m = 0 reads from
			// 2, so the last cell wraps to the front. Adding g keeps the index non-negative for
			// dir = -1.
			int from = (m - dir + g) % g;
			int fi = row ? k * g + from : from * g + k;
			int ti = row ? k * g + m : m * g + k;
			// Reads come from b, never from c, so cells already written do not feed later ones.
			c[2 * ti] = b.charAt(2 * fi);
			c[2 * ti + 1] = b.charAt(2 * fi + 1);
		}
		return new String(c);
	}

	/** Shortest list of {row 1 or column 0, line, dir} turns from the board to home. */
	public static List<int[]> solve(Player p) {
		boolean[] rows = ReflectionHelpers.getField(p.screen(), "rowMovable");
		boolean[] cols = ReflectionHelpers.getField(p.screen(), "colMovable");
		String goal = home(p);
		Map<String, Object[]> prev = new HashMap<>();
		ArrayDeque<String> queue = new ArrayDeque<>();
		// The start board maps to null, which marks the root when the path is walked back.
		prev.put(board(p), null);
		queue.add(board(p));
		// The search stops once home is reached; if the queue runs dry first, prev has no goal and
		// the path below comes out empty.
		while (!queue.isEmpty() && !prev.containsKey(goal)) {
			String s = queue.poll();
			// rows.length bounds both rows and columns, so the grid is taken to be square.
			for (int k = 0; k < rows.length; k++) {
				for (int axis = 0; axis < 2; axis++) {
					for (int dir = -1; dir <= 1; dir += 2) {
						if (axis == 1 ? rows[k] : cols[k]) {
							String n = rotate(s, axis == 1, k, dir);
							if (!prev.containsKey(n)) {
								// Each new board records its parent board and the {axis, line,
								// dir} turn that produced it.
								prev.put(n, new Object[] { s, new int[] { axis, k, dir } });
								queue.add(n);
							}
						}
					}
				}
			}
		}
		LinkedList<int[]> path = new LinkedList<>();
		// Walks back from the goal to the root, adding each turn at the front so the list runs
		// from the start board to home.
		for (String s = goal; prev.get(s) != null; s = (String) prev.get(s)[0]) {
			path.addFirst((int[]) prev.get(s)[1]);
		}
		return path;
	}

	private static RectF cellBounds(Player p, int i, int j) {
		PuzzleTile[][] grid = ReflectionHelpers.getField(p.screen(), "grid");
		// Any tile serves as the reference: cells are one tile width apart, so offsetting its
		// bounds by whole widths gives cell (i, j), even an empty one.
		PuzzleTile any = ReflectionHelpers.<ArrayList<PuzzleTile>>getField(p.screen(), "tiles").get(0);
		float size = any.getWidth();
		// The cell's place from any tile's current cell.
		for (int a = 0; a < grid.length; a++) {
			for (int b = 0; b < grid.length; b++) {
				if (grid[a][b] == any) {
					RectF r = new RectF(any.getBounds());
					r.offset((j - b) * size, (i - a) * size);
					return r;
				}
			}
		}
		// Reached only if the reference tile is in no grid cell.
		throw new AssertionError();
	}

	/** Drags line k of the axis (1 row, 0 column) by tiles tile widths. */
	public static void drag(Player p, int axis, int k, float tiles) {
		if (axis == 1) {
			// Row k is grabbed at column 1 and column k at row 1, so the grabbed cell lies in the
			// dragged line.
			drag(p, k, 1, tiles, 0);
		} else {
			drag(p, 1, k, 0, tiles);
		}
	}

	/** Drags the tile in cell (i, j) by (dx, dy) tile widths. */
	private static void drag(Player p, int i, int j, float dx, float dy) {
		RectF b = cellBounds(p, i, j);
		// dy is scaled by the width as well, since cells are square.
		p.drag(b.centerX(), b.centerY(), b.centerX() + dx * b.width(), b.centerY() + dy * b.width());
	}
}
