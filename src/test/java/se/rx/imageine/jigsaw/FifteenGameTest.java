/*
 * Plays the sliding-tile game through Player with real taps, and reads the screen's private fields
 * by reflection to check the board, move count, timer and records. board() flattens the screen's
 * tiles grid into home-cell numbers. slide() replays one tap on such an array, and solve() runs a
 * breadth-first search over slide() to find the shortest tap list, which the first test then
 * plays. tapCell() turns a cell number into screen coordinates taken from one tile's drawn
 * position. Each test starts its own Player and shares no state with the others.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import se.rx.gl.scene.SceneNode;
import se.rx.imageine.Player;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.effects.ImageTile;

/**
 * Issue 11, fifteen (mode 3, PuzzleScreen2): photo tiles with one gap; a tap on a tile in the
 * gap's row or column slides the line up to it into the gap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The engine clock reads System.currentTimeMillis: instrumented, it follows Robolectric's clock,
// so the game time is the time Player.settle runs.
public class FifteenGameTest {

	/** Plays level 0 (3x3) from the game select to the win, then sees the record. */
	@Test
	public void playsToTheWinByTouch() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 3);
		p.screenshot("fifteen-start");

		// A tap beside the board is no move.
		int[] start = board(p);
		p.tap(20, 300);
		assertArrayEquals(start, board(p));
		assertEquals(0, moves(p));

		// The search walks every arrangement it can reach, and a 3x3 board has at most 9! = 362880
		// of them, so this only suits small grids.
		List<Integer> path = solve(board(p), 3);
		assertFalse(path.isEmpty());
		for (int cell : path) {
			// The solved flag must stay false until the last tap, so no earlier tap may end the
			// game.
			assertFalse(ReflectionHelpers.<Boolean>getField(p.screen(), "solved"));
			tapCell(p, cell);
		}
		assertTrue(ReflectionHelpers.<Boolean>getField(p.screen(), "solved"));
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, -1 }, board(p));
		// The timer stopped at the win.
		int time = ReflectionHelpers.getField(hud(p), "elapsedSeconds");
		// Another second of settled time must leave elapsedSeconds unchanged, which shows the
		// clock has stopped.
		p.settle(1000);
		assertEquals(time, (int) ReflectionHelpers.getField(hud(p), "elapsedSeconds"));
		p.screenshot("fifteen-win");

		// The whole photo shows over the hidden tiles, and the dialog gives the moves as a record.
		assertTrue(p.node("photoSprite").isVisible());
		for (ImageTile[] line : tiles(p)) {
			for (ImageTile t : line) {
				assertTrue(t == null || !t.isVisible());
			}
		}
		PuzzleScreen hud = hud(p);
		List<String> texts = Player.resultTexts(hud);
		// Each tap counts as one move however many tiles it slides, so the record equals the
		// number of taps in the path.
		assertTrue(texts.toString(), texts.contains("New record: " + path.size() + " moves"));

		// Play goes to the image strip; the image opens the game select with the record.
		p.playOnToGameSelect(hud, 0);
		p.screenshot("fifteen-record");
		assertEquals("" + path.size(), ReflectionHelpers.getField(p.node("movesValueLabel"), "text"));
	}

	/** A half-played game left by the back key comes back by Resume on the main menu. */
	@Test
	public void savesAndResumes() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 3);
		// The gap starts bottom right: the tile left of it slides.
		tapCell(p, 7);
		p.settle(2000);
		int[] board = board(p);
		assertEquals(-1, board[7]);
		int time = ReflectionHelpers.getField(hud(p), "elapsedSeconds");

		p.back();
		p.waitFor(11);
		// Mode 3 kept in the preferences is what makes the game resumable.
		assertEquals(3, GameSettings.getPreferences().mode);
		p.leaveToMainMenuAndResume(6);
		p.screenshot("fifteen-resumed");

		assertArrayEquals(board, board(p));
		assertEquals(1, moves(p));
		int resumedTime = ReflectionHelpers.getField(hud(p), "elapsedSeconds");
		// The resumed clock may be one second ahead of the value read before leaving, but it must
		// never be behind.
		assertTrue(time + " " + resumedTime, resumedTime >= time && resumedTime <= time + 1);
		// The gap is where it was: the tile above it slides down into it.
		tapCell(p, 4);
		assertEquals(-1, board(p)[4]);
		// board[4] was the tile above the gap and now sits in cell 7.
		assertEquals(board[4], board(p)[7]);
	}

	/** Taps slide whole lines into the gap; other taps and the preview move no tile. */
	@Test
	public void tapsSlideLinesIntoTheGap() throws Exception {
		Player p = Player.start();
		// As the game select starts level 1: 4x4.
		GameSettings.setSelectedImage(0, 0);
		GameSettings.setGameMode(3);
		// Starts a 4x4 game directly, with the image and mode the game select would have stored.
		p.gameView().startFifteenGame(7L, 4, 0, 0, false, false);
		p.waitFor(6);
		int gap = gap(p);
		assertEquals(15, gap);

		// A tap on the first tile of the gap's row slides the three tiles between.
		int[] b = board(p);
		// The gap is at 15 and the tap is at 12, so the tiles at 12, 13 and 14 shift to 13, 14 and
		// 15, and the gap ends at 12.
		tapCell(p, 12);
		assertArrayEquals(new int[] { b[12], b[13], b[14] }, Arrays.copyOfRange(board(p), 13, 16));
		assertEquals(12, gap(p));
		// And the first of its column, the column.
		b = board(p);
		// The gap is at 12 and the tap is at 0, so the step is -4 and the tiles at 0, 4 and 8 move
		// down to 4, 8 and 12.
		tapCell(p, 0);
		assertArrayEquals(new int[] { b[0], b[4], b[8] }, new int[] { board(p)[4], board(p)[8], board(p)[12] });
		assertEquals(0, gap(p));

		// A tile off the gap's row and column does not move, nor one pressed and released elsewhere.
		b = board(p);
		// Cell 5 is row 1, column 1, and the gap at 0 is row 0, column 0, so the tap shares
		// neither line with the gap.
		tapCell(p, 5);
		assertArrayEquals(b, board(p));
		RectF r = tiles(p)[0][1].getBounds();
		// The press starts on tile (0,1) and is released two tile widths to the right, so it is
		// not a tap.
		p.drag(r.centerX(), r.centerY(), r.centerX() + 2 * r.width(), r.centerY());
		assertArrayEquals(b, board(p));

		// The preview button steps through the mini preview and the whole photo; a tap on the
		// photo hides it and moves nothing.
		SceneNode preview = p.node("previewButton");
		p.tap(preview);
		p.settle(600);
		assertTrue(p.node("miniPreview").isVisible());
		p.tap(preview);
		p.settle(600);
		assertFalse(p.node("miniPreview").isVisible());
		assertTrue(p.node("photoSprite").isVisible());
		p.screenshot("fifteen-photo");
		// Cell 1 is in the gap's row, so this tap would slide a tile if it reached the board; here
		// it only hides the photo.
		tapCell(p, 1);
		assertFalse(p.node("photoSprite").isVisible());
		assertArrayEquals(b, board(p));
	}

	private static PuzzleScreen hud(Player p) {
		return ReflectionHelpers.getField(p.screen(), "puzzle");
	}

	private static int moves(Player p) {
		return ReflectionHelpers.getField(hud(p), "moveCount");
	}

	private static ImageTile[][] tiles(Player p) {
		return ReflectionHelpers.getField(p.screen(), "tiles");
	}

	/** The home cell (row * size + column) of the tile in each cell, -1 for the gap. */
	private static int[] board(Player p) {
		ImageTile[][] tiles = tiles(p);
		int g = tiles.length;
		int[] cells = new int[g * g];
		for (int i = 0; i < g; i++) {
			for (int j = 0; j < g; j++) {
				ImageTile t = tiles[i][j];
				// A null tile marks the gap. In the solved 3x3 board this gives 0 to 7 followed by
				// -1.
				cells[i * g + j] = t == null ? -1 : t.homeRow * g + t.homeColumn;
			}
		}
		return cells;
	}

	private static int gap(Player p) {
		// The cell index is blankRow * size + blankCol, matching board()'s numbering.
		return tiles(p).length * ReflectionHelpers.<Integer>getField(p.screen(), "blankRow")
				+ ReflectionHelpers.<Integer>getField(p.screen(), "blankCol");
	}

	private static void tapCell(Player p, int cell) {
		ImageTile[][] tiles = tiles(p);
		int g = tiles.length;
		// Only one cell is empty, so if (0,0) is the gap then (0,1) holds a tile.
		ImageTile any = tiles[0][0] != null ? tiles[0][0] : tiles[0][1];
		// Works from the reference tile's own cell. For g = 3, cell 7 is column 1, row 2; with the
		// tile at (0,0) this gives x = left + 1.5 width and y = top + 2.5 width. The width is used
		// for y too, which assumes square cells with no spacing.
		float x = any.getLeft() + (cell % g - any.column + 0.5f) * any.getWidth();
		float y = any.getTop() + (cell / g - any.row + 0.5f) * any.getWidth();
		p.tap(x, y);
	}

	/** The board after a tap on cell, or null when the cell is not in the gap's row or column. */
	private static int[] slide(int[] c, int g, int cell) {
		int gap = 0;
		while (c[gap] != -1) gap++;
		// Same row gives a step of ±1, same column ±g, and anything else 0. A tap on the gap
		// itself gets -1 and returns an unchanged copy rather than null, which solve skips as
		// already seen.
		int d = cell / g == gap / g ? (cell > gap ? 1 : -1) : cell % g == gap % g ? (cell > gap ? g : -g) : 0;
		if (d == 0) {
			return null;
		}
		int[] n = c.clone();
		// Example with g = 3, gap 8 and cell 6: d = -1, so n[8] = n[7], n[7] = n[6], and n[6]
		// becomes the gap.
		for (int i = gap; i != cell; i += d) {
			n[i] = n[i + d];
		}
		n[cell] = -1;
		return n;
	}

	/** Shortest list of cells to tap from the board to the solved one. */
	private static List<Integer> solve(int[] start, int g) {
		int[] goal = new int[g * g];
		for (int i = 0; i < g * g; i++) {
			goal[i] = i;
		}
		goal[g * g - 1] = -1;
		// States are keyed by Arrays.toString because an int[] hashes by identity.
		String goalKey = Arrays.toString(goal);
		// prev maps each state key to its parent key and the cell tapped. The start maps to null,
		// which ends the walk back.
		Map<String, Object[]> prev = new HashMap<>();
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		prev.put(Arrays.toString(start), null);
		queue.add(start);
		// Stops as soon as the goal is found. If the start is already the goal, or the goal cannot
		// be reached, the path comes back empty.
		while (!queue.isEmpty() && !prev.containsKey(goalKey)) {
			int[] s = queue.poll();
			for (int cell = 0; cell < g * g; cell++) {
				int[] n = slide(s, g, cell);
				if (n != null && !prev.containsKey(Arrays.toString(n))) {
					prev.put(Arrays.toString(n), new Object[] { Arrays.toString(s), cell });
					queue.add(n);
				}
			}
		}
		LinkedList<Integer> path = new LinkedList<>();
		// Follows parent links from the goal back to the start, prepending each tapped cell so the
		// list runs in play order.
		for (String k = goalKey; prev.get(k) != null; k = (String) prev.get(k)[0]) {
			path.addFirst((Integer) prev.get(k)[1]);
		}
		return path;
	}
}
