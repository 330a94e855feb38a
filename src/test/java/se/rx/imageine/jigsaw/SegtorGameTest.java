/*
 * Plays segtor by touches and checks the win, the record, sector hit-testing, and save and resume.
 * The board is a set of concentric rings of RotatingTile2 read by reflection. select turns a ring
 * and slot into a touch point from the screen's centre and ring step, and play turns a move number
 * into a select followed by a button tap. solve copies the board into an integer model of the
 * moves and runs a breadth-first search for the shortest winning sequence, which play then
 * replays, so the test also checks that the model and the game agree. board renders the whole
 * state as text, so two moments can be compared exactly.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.rx.imageine.Player.field;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import se.rx.imageine.effects.RotatingTile2;

/** Issue 15: segtor (mode 7, JigsawScene2, state 18), played by touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SegtorGameTest {

	/** Settings are statics that outlive a test here; a new process starts with these. */
	@Before
	public void freshProcess() {
		GameSettings.setSelectedImage(0, 0);
		GameSettings.setGameMode(-1);
		GameSettings.getPreferences().mode = -1;
		Arrays.fill(GameSettings.getSelectedLevels(), 0);
		CounterRegistry.getNormalCaches().clear();
	}

	private static RotatingTile2[][] rings(Player p) {
		return field(p.screen(), "rings");
	}

	private static int moves(Player p) {
		// The move count is kept on the controller, the PuzzleScreen that also holds the result
		// panel.
		return field(field(p.screen(), "controller"), "moveCount");
	}

	/**
	 * Ring by ring, each tile as id and flip flag + (X, Y, Z) + flags of the frame and rest, and
	 * the selected tile; the drawn rotation is asserted to be the one kept.
	 */
	private static String board(Player p) {
		List<RotatingTile2> tiles = field(p.screen(), "tiles");
		StringBuilder b = new StringBuilder();
		for (RotatingTile2[] ring : rings(p)) {
			for (RotatingTile2 t : ring) {
				// On each axis the drawn rotation must equal the kept one modulo 360, within 0.01
				// degrees, so no tile is caught mid-animation when the board is read.
				assertEquals(0, (t.getRotationX() - t.getRotationX2()) % 360, 0.01f);
				assertEquals(0, (t.getRotationY() - t.getRotationY2()) % 360, 0.01f);
				assertEquals(0, (t.getRotationZ() - t.getRotationZ2()) % 360, 0.01f);
				// One entry per tile: its index in tiles, F if flipped, R if at rest, then the
				// kept X, Y and Z and its frame, as in 3R(0.0,0.0,0.0)f0.
				b.append(tiles.indexOf(t)).append(t.isFlipped() ? "F" : "").append(t.isAtRest() ? "R" : "").append('(')
						.append(t.getRotationX2()).append(',').append(t.getRotationY2()).append(',').append(t.getRotationZ2())
						.append(")f").append(t.getFrame()).append(' ');
			}
			b.append("| ");
		}
		// indexOf gives -1 when no tile is selected.
		return b.append("selected ").append(tiles.indexOf(field(p.screen(), "selectedTile"))).toString();
	}

	private static void select(Player p, int ring, int slot) {
		select(p, ring, slot, 0.5);
	}

	/** Selects the tile in slot of ring by a touch at fraction at of its sector (0 degrees left of the centre, 90 above). */
	private static void select(Player p, int ring, int slot, double at) {
		int step = field(p.screen(), "ringStep");
		// Slot s spans s to s + 1 times 360 / ring size degrees, so at 0.5 is a sector's middle;
		// slot 3 of 16 at 0.9 is 3.9 * 22.5 = 87.75 degrees.
		double angle = Math.toRadians((slot + at) * 360.0 / rings(p)[ring].length);
		// A radius of (ring + 0.5) * ringStep is the middle of the ring's band; subtracting cos
		// and sin puts 0 degrees left of the centre and 90 above, since screen y grows downward.
		float x = (int) field(p.screen(), "centerX") - (float) (Math.cos(angle) * (ring + 0.5) * step);
		float y = (int) field(p.screen(), "centerY") - (float) (Math.sin(angle) * (ring + 0.5) * step);
		p.tap(x, y);
		// Fails at once if the touch selected any other tile.
		assertEquals(rings(p)[ring][slot], field(p.screen(), "selectedTile"));
	}

	/**
	 * Plays move by touches: 2r and 2r + 1 turn ring r clockwise and counter-clockwise; then come
	 * the horizontal flip of the upper and of the lower halves, and the vertical flip of the outer
	 * and of the middle quarters, each chosen by the slot of the selected tile.
	 */
	private static void play(Player p, int move) {
		int rings = rings(p).length;
		int size = rings(p)[0].length;
		String[] buttons = { "flipHorizontalButton", "flipHorizontalButton", "flipVerticalButton", "flipVerticalButton" };
		// The four flips select ring 0 at slot 0, half, 0 and a quarter of its size; on 8 slots
		// these are 0, 4, 0 and 2.
		int[] slots = { 0, size / 2, 0, size / 4 };
		// With two rings, moves 0 to 3 are ring turns and 4 to 7 are flips.
		if (move < rings * 2) {
			select(p, move / 2, 0);
			p.tap(p.node(move % 2 == 0 ? "rotateCwButton" : "rotateCcwButton"));
		} else {
			select(p, 0, slots[move - rings * 2]);
			p.tap(p.node(buttons[move - rings * 2]));
		}
		// Every move settles back to state 18 before the next one is played.
		p.waitFor(18);
	}

	/**
	 * The shortest list of moves that leaves every tile at rest and ends on a ring turn, found on a
	 * model of the rules. A tile is kept as id * 256 + flipped * 128 + X * 64 + Y * 32 + Z, X and Y
	 * 1 for a half turn and Z in steps of one slot. A turn moves each tile of the ring one slot on
	 * (clockwise: up) and adds a step, taken off when flipped; a horizontal flip turns one half of
	 * every ring about Y and mirrors its order; a vertical flip turns the outer or the middle
	 * quarters about X and mirrors them. Each flip toggles flipped.
	 */
	private static List<Integer> solve(Player p) {
		List<RotatingTile2> tiles = field(p.screen(), "tiles");
		RotatingTile2[][] rings = rings(p);
		ArrayList<Integer> start = new ArrayList<Integer>();
		for (RotatingTile2[] ring : rings)
			for (RotatingTile2 t : ring)
				start.add(tiles.indexOf(t) * 256 + (t.isFlipped() ? 128 : 0) + (t.getRotationX2() != 0 ? 64 : 0)
						+ (t.getRotationY2() != 0 ? 32 : 0) + Math.round(t.getRotationZ2() / (360f / ring.length) + ring.length) % ring.length);
		// from maps each reached state to the state before it (null for the start) and by maps it
		// to the move that reached it; from also serves as the visited set.
		HashMap<List<Integer>, List<Integer>> from = new HashMap<List<Integer>, List<Integer>>();
		HashMap<List<Integer>, Integer> by = new HashMap<List<Integer>, Integer>();
		ArrayDeque<List<Integer>> queue = new ArrayDeque<List<Integer>>();
		from.put(start, null);
		queue.add(start);
		while (!queue.isEmpty()) {
			List<Integer> state = queue.poll();
			// A goal needs at least one move, a last move below rings * 2 (a ring turn) and every
			// tile at rest; breadth-first order makes the first goal found the shortest.
			if (from.get(state) != null && by.get(state) < rings.length * 2 && atRest(state, rings)) {
				LinkedList<Integer> moves = new LinkedList<Integer>();
				// Walks back through from to the start, putting each move in front, so the list
				// plays forwards.
				for (List<Integer> s = state; from.get(s) != null; s = from.get(s))
					moves.addFirst(by.get(s));
				return moves;
			}
			for (int move = 0; move < rings.length * 2 + 4; move++) {
				List<Integer> next = move(state, rings, move);
				if (!from.containsKey(next)) {
					from.put(next, state);
					by.put(next, move);
					queue.add(next);
				}
			}
		}
		// Reached only when every reachable state has been tried without a goal.
		throw new AssertionError("no solution");
	}

	private static boolean atRest(List<Integer> state, RotatingTile2[][] rings) {
		int i = 0;
		for (RotatingTile2[] ring : rings)
			for (int n = 0; n < ring.length; n++) {
				// % 256 drops the id and keeps the flipped, X, Y and Z bits.
				int t = state.get(i++) % 256;
				// At rest means every bit clear, or half turns about X and Y with Z half a ring,
				// which is the same orientation; the flipped bit must be clear in both. On 8 slots
				// the second form is 64 + 32 + 4 = 100.
				if (t != 0 && t != 64 + 32 + ring.length / 2)
					return false;
			}
		return true;
	}

	private static List<Integer> move(List<Integer> state, RotatingTile2[][] rings, int move) {
		ArrayList<Integer> next = new ArrayList<Integer>(state);
		int base = 0;
		for (int r = 0; r < rings.length; r++) {
			int size = rings[r].length, half = size / 2, quarter = size / 4;
			// Each ring is a slice of the flat state starting at base; out starts as a copy, so
			// slots a move does not touch keep their values.
			Integer[] ring = state.subList(base, base + size).toArray(new Integer[size]);
			Integer[] out = ring.clone();
			if (move / 2 == r) {
				// d 1 is clockwise: slot i takes the tile from slot i - d.
				int d = move % 2 == 0 ? 1 : -1;
				for (int i = 0; i < size; i++) {
					int t = ring[(i - d + size) % size];
					// t % 32 is Z, which gains d, or loses it when flipped; the double modulo
					// keeps it in 0 to size - 1, so Z 0 less 1 on 8 slots gives 7.
					int z = ((t % 32 + ((t & 128) != 0 ? -d : d)) % size + size) % size;
					// t / 32 * 32 keeps the id, flipped, X and Y bits unchanged.
					out[i] = t / 32 * 32 + z;
				}
			} else if (move >= rings.length * 2) {
				int kind = move - rings.length * 2;
				for (int i = 0; i < size; i++) {
					// Kind 0 takes the first half, kind 1 the second, kind 2 the outer quarters at
					// both ends, and kind 3 the middle two quarters.
					boolean in = kind == 0 ? i < half : kind == 1 ? i >= half : kind == 2 ? i < quarter || i >= 3 * quarter
							: i >= quarter && i < 3 * quarter;
					// mirrored order: the half reversed, or the quarters pair-wise reversed
					int j = kind == 0 ? half - 1 - i : kind == 1 ? size + half - 1 - i : kind == 2 ? (size - 1 - i) : half + 2 * quarter - 1 - i;
					if (in)
						out[j] = ring[i] ^ 128 ^ (kind < 2 ? 32 : 64);
				}
			}
			for (int i = 0; i < size; i++)
				next.set(base + i, out[i]);
			// Every ring is copied for every move: a flip changes all rings, a turn only ring move
			// / 2.
			base += size;
		}
		return next;
	}

	@Test
	public void playsTheSmallestLevelToTheWinOnARingTurnAndShowsTheRecord() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 7);
		// The first level has two rings, so solve tries 8 moves from each state.
		assertEquals(2, rings(p).length);
		p.screenshot("segtor-start");
		// The board is drawn as it is kept from the start (board asserts it).
		board(p);

		List<Integer> moves = solve(p);
		for (int move : moves)
			play(p, move);
		p.settleGame(1000);
		p.screenshot("segtor-won");

		assertTrue((Boolean) field(p.screen(), "solved"));
		// A solved board is hidden.
		assertFalse(((SceneNode) field(p.screen(), "boardGroup")).isVisible());
		PuzzleScreen controller = field(p.screen(), "controller");
		// The game's count must equal the solver's move count, which also becomes the record.
		assertEquals(moves.size(), moves(p));
		List<String> labels = Player.resultTexts(controller);
		assertTrue(labels.toString(), labels.contains("New record: " + moves.size() + " moves"));
		assertEquals(-1, GameSettings.getPreferences().mode);

		// Play goes to the image strip; the same image shows the record in the game select.
		p.playOnToGameSelect(controller, 0);
		p.screenshot("segtor-record");
		assertEquals("" + moves.size(), field(p.node("movesValueLabel"), "text"));
		// A time is recorded alongside the moves.
		assertFalse("-".equals(field(p.node("timeValueLabel"), "text")));
	}

	@Test
	public void aTouchNearASectorsEndSelectsItsTileOnARingOfSixteen() throws Exception {
		Player p = Player.start();
		p.openGameSelect(0, 0);
		p.tap(p.node("segtorPreview"));
		p.waitFor(11);
		// Three levels up: 40 tiles, whose outer ring has 16.
		SceneNode pieces = p.node("piecesButton");
		// Three taps near the right edge step the pieces control from level 0 to level 3.
		for (int i = 0; i < 3; i++)
			p.tap(pieces.getBounds().right - 5, pieces.getBounds().centerY());
		p.tap(p.node("startButton"));
		p.waitFor(18);
		assertEquals(16, rings(p)[3].length);
		p.screenshot("segtor-forty");
		for (int slot = 0; slot < 16; slot++)
			select(p, 3, slot, 0.9);
	}

	@Test
	public void leftHalfPlayedResumesWhereItWas() throws Exception {
		Player p = Player.start();
		p.openGame(0, 0, 7);
		// Move 0 turns ring 0 clockwise.
		play(p, 0);
		// A second touch while a flip runs is not taken: one move only.
		select(p, 0, 0);
		p.press(p.node("flipVerticalButton"));
		p.press(p.node("flipVerticalButton"));
		p.waitFor(18);
		// The turn plus one counted flip make 2.
		assertEquals(2, moves(p));
		String board = board(p);

		// A touch off the rings and off the buttons changes nothing and counts no move.
		p.tap(p.view.getWidth() / 2, 2);
		assertEquals(board, board(p));
		assertEquals(2, moves(p));

		// The back key leaves to the game select and saves the game in slot 7.
		p.settleGame(1500);
		p.back();
		p.waitFor(11);
		assertEquals(7, GameSettings.getPreferences().mode);
		int time = GameSettings.getPreferences().time;
		assertTrue(time >= 1);
		p.leaveToMainMenuAndResume(18);
		p.screenshot("segtor-resumed");
		assertEquals(board, board(p));
		assertEquals(2, moves(p));
		// The resumed clock starts from the saved time and keeps running, so it can only be equal
		// or larger.
		assertTrue((Integer) field(field(p.screen(), "controller"), "elapsedSeconds") >= time);
	}
}
