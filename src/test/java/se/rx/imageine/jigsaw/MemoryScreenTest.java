/*
 * Plays the memory game on its 4x4 board through Player touches and reads its private state by
 * reflection: tiles, first, second, remaining, won and the HUD's counters. The tests cover the
 * picking rules, the win with its record, and save and resume. Each test starts with open, which
 * starts the app, opens pack 0's image in mode 2 and waits for the screen's ready flag. until
 * polls a condition while settling, because the game runs on wall-clock time. partner finds tiles
 * by comparing tileIndex, so a pair is two tiles with equal tileIndex, and an animating tile
 * counts as matched.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.rx.imageine.Player.field;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.rx.imageine.Player;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.effects.FlipTile;

/** Memory (mode 2, MemoryScreen, state 5) on its smallest level, 4x4: pick, match, win, leave and resume. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoryScreenTest {

	/**
	 * Set by open and read by every helper; each test starts its own Player.
	 */
	private Player player;

	/** Opens memory on pack 0's image by touches and waits until it takes touches. */
	private MemoryScreen open(int image) {
		player = Player.start();
		// The first start of a run may take longer than start() settles.
		player.waitFor(1);
		player.openGame(0, image, 2);
		return ready();
	}

	private MemoryScreen ready() {
		// Every test waits for ready before touching the board, since only then does the screen
		// take touches.
		until(() -> field(player.screen(), "ready"));
		return (MemoryScreen) player.screen();
	}

	/** Settles until done; the game's clock is the wall clock, so this waits up to 10 s of it. */
	private void until(BooleanSupplier done) {
		// done is checked before the deadline and before each 100 ms settle, so a condition
		// already true returns without settling.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); player.settle(100)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private static int moves(MemoryScreen game) {
		// The move count is kept on the HUD, not on the game screen.
		return field(field(game, "hud"), "moveCount");
	}

	/** The first unmatched tile other than tile whose pair is (same) or is not tile's. */
	private static FlipTile partner(ArrayList<FlipTile> tiles, FlipTile tile, boolean same) {
		for (FlipTile other : tiles) {
			// Animating tiles are skipped because a matched pair keeps animating while it fades;
			// with tile null the tileIndex test is bypassed, so the first unmatched tile is
			// returned.
			if (other != tile && !other.animating && (tile == null || (other.tileIndex == tile.tileIndex) == same)) {
				return other;
			}
		}
		return null;
	}

	/** Taps the first unmatched tile and its pair. */
	private void matchAPair(ArrayList<FlipTile> tiles) {
		// The null call picks the first unmatched tile and the second call its equal-tileIndex
		// partner, so each call is one matching move.
		FlipTile tile = partner(tiles, null, true);
		player.tap(tile);
		player.tap(partner(tiles, tile, true));
	}

	@Test
	public void playsASmallBoardToTheWin() throws Exception {
		MemoryScreen game = open(1);
		ArrayList<FlipTile> tiles = field(game, "tiles");
		assertEquals(16, tiles.size());
		player.screenshot("memory-start");

		// A tap beside the board flips nothing and counts no move.
		player.tap(790, 470);
		assertNull(field(game, "first"));
		assertEquals(0, moves(game));

		// 16 tiles make 8 pairs; each matched at first try gives exactly 8 moves, the count the
		// record then shows.
		for (int pair = 0; pair < 8; pair++) {
			matchAPair(tiles);
		}
		assertTrue((Boolean) field(game, "won"));
		assertEquals(0, (int) (Integer) field(game, "remaining"));
		assertEquals(8, moves(game));
		// Waits until every matched tile's alpha reaches 0, then half a second more, before the
		// result labels are read.
		until(() -> faded(tiles));
		player.settle(500);
		player.screenshot("memory-won");
		String dialog = labels(field(game, "hud"));
		assertTrue(dialog, dialog.contains("New record: 8 moves"));

		// Play goes to the image strip; the same image's game select shows the record.
		player.playOnToGameSelect(field(game, "hud"), 1);
		player.screenshot("memory-record");
		assertEquals("8", field(player.node("movesValueLabel"), "text"));
		// A won game clears the saved mode back to -1.
		assertEquals(-1, GameSettings.getPreferences().mode);
	}

	@Test
	public void resumesAHalfPlayedGameWhereItWasLeft() throws Exception {
		MemoryScreen game = open(2);
		ArrayList<FlipTile> left = field(game, "tiles");
		// Two pairs matched, then one more tap leaves a single face-up pick pending as first,
		// which the resume must bring back.
		matchAPair(left);
		matchAPair(left);
		int picked = left.indexOf(partner(left, null, true));
		player.tap(left.get(picked));
		until(() -> faded(left));
		player.screenshot("memory-left");
		boolean[][] before = faces(left);
		int moves = moves(game);
		int time = field(field(game, "hud"), "elapsedSeconds");

		player.back();
		player.waitFor(11);
		// Back saved the game under mode 2.
		assertEquals(2, GameSettings.getPreferences().mode);
		player.leaveToMainMenuAndResume(5);
		game = ready();
		assertEquals(time, (int) (Integer) field(field(game, "hud"), "elapsedSeconds"));
		assertEquals(moves, moves(game));
		player.settle(1000);
		player.screenshot("memory-resumed");

		// The same seed rebuilds the same tiles in the same order.
		ArrayList<FlipTile> tiles = field(game, "tiles");
		// 16 tiles less the two matched pairs leave 12; the pending pick does not lower the count.
		assertEquals(12, (int) (Integer) field(game, "remaining"));
		for (int i = 0; i < tiles.size(); i++) {
			assertEquals(left.get(i).tileIndex, tiles.get(i).tileIndex);
			// Matched tiles come back hidden, the others face down or up as they were.
			assertEquals("tile " + i + " matched", before[i][0], tiles.get(i).animating);
			assertEquals("tile " + i + " shown", !before[i][0], tiles.get(i).isVisible());
			// A tile comes back face up only if it was face up and unmatched; matched tiles return
			// hidden whatever their face.
			assertEquals("tile " + i + " face up", before[i][1] && !before[i][0], tiles.get(i).showingBack);
		}
		assertSame(tiles.get(picked), field(game, "first"));

		// The game goes on: the picked tile's pair matches.
		FlipTile first = field(game, "first");
		player.tap(partner(tiles, first, true));
		// Matching the pending tile's partner takes remaining from 12 to 10, so the restored first
		// takes part in play.
		assertEquals(10, (int) (Integer) field(game, "remaining"));
	}

	@Test
	public void picksFollowTheRules() throws Exception {
		MemoryScreen game = open(3);
		ArrayList<FlipTile> tiles = field(game, "tiles");
		FlipTile a = tiles.get(0);
		// b is the first unmatched tile with a different tileIndex from a; c ends as the last tile
		// matching neither, so a, b and c give two separate mismatches.
		FlipTile b = partner(tiles, a, false);
		FlipTile c = null;
		for (FlipTile tile : tiles) {
			if (tile.tileIndex != a.tileIndex && tile.tileIndex != b.tileIndex) {
				c = tile;
			}
		}

		// Tapping the one face-up tile again does nothing.
		player.tap(a);
		player.tap(a);
		assertSame(a, field(game, "first"));
		assertTrue(a.showingBack);
		assertEquals(0, moves(game));

		// A mismatch stays face up and counts a move.
		player.tap(b);
		assertSame(b, field(game, "second"));
		assertTrue(a.showingBack && b.showingBack);
		assertEquals(1, moves(game));

		// A third tile turns both back and starts a new pick.
		player.tap(c);
		assertFalse(a.showingBack || b.showingBack);
		assertSame(c, field(game, "first"));
		assertNull(field(game, "second"));

		// Mismatch again, then tapping a shown tile turns both back with no new pick.
		player.tap(a);
		player.tap(c);
		assertNull(field(game, "first"));
		assertFalse(a.showingBack || c.showingBack);
		assertEquals(2, moves(game));

		// A matched pair fades out and cannot be picked again.
		player.tap(a);
		FlipTile pair = partner(tiles, a, true);
		player.tap(pair);
		assertTrue(a.animating && pair.animating);
		assertEquals(14, (int) (Integer) field(game, "remaining"));
		until(() -> a.getAlpha() == 0);
		player.tap(a);
		assertNull(field(game, "first"));
		assertEquals(3, moves(game));
	}

	/**
	 * True when no animating tile is still visible; unmatched tiles are not animating and never
	 * hold this up.
	 */
	private static boolean faded(ArrayList<FlipTile> tiles) {
		for (FlipTile tile : tiles) {
			if (tile.animating && tile.getAlpha() > 0) {
				return false;
			}
		}
		return true;
	}

	/** Per tile: matched, face up. */
	private static boolean[][] faces(ArrayList<FlipTile> tiles) {
		// Recorded before leaving, so the resumed tiles can be compared index by index.
		boolean[][] faces = new boolean[tiles.size()][];
		for (int i = 0; i < faces.length; i++) {
			faces[i] = new boolean[] { tiles.get(i).animating, tiles.get(i).showingBack };
		}
		return faces;
	}

	/** The result panel's texts, a line each. */
	private static String labels(PuzzleScreen hud) {
		// One label per line, so contains can match a whole label and a failure message shows them
		// all.
		StringBuilder text = new StringBuilder();
		for (String label : Player.resultTexts(hud)) {
			text.append(label).append('\n');
		}
		return text.toString();
	}
}
