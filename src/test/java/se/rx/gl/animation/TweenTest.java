/*
 * Tests the tween classes from TweenPool by calling update with chosen times, or by drawing a
 * Scene whose Timeline returns the test's now field. Each test builds tweens through the shared
 * pool and sets start time, repeat, yoyo or visibility. It then checks node position, alpha,
 * visibility and callback counts at picked instants, including late frames that jump across period
 * boundaries. update returns false while a tween runs and true once it has finished.
 */
package se.rx.gl.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.animation.Interpolator;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.rx.gl.api.Timeline;
import se.rx.gl.scene.SceneNode;
import se.rx.scenegl.Scene;

/**
 * Tween timing as update(now) drives it. A node's x shows the progress: the tweens slide it from
 * x 0 to x 100 with a linear interpolator, so x is 100 * progress.
 */
@RunWith(RobolectricTestRunner.class)
public class TweenTest {

	/**
	 * Identity easing, so a sliding node's left edge is exactly 100 times the progress; halfway
	 * through gives x 50.
	 */
	private static final Interpolator LINEAR = t -> t;
	/**
	 * Tolerance for float positions; alpha values are ints and are compared exactly.
	 */
	private static final float EPS = 0.01f;

	/**
	 * The pool is a singleton, so every test obtains its tweens from the same instance.
	 */
	private final TweenPool pool = TweenPool.getInstance();
	/**
	 * Time the scene's clock reports; only the scene-driven test sets it, and the others pass
	 * times to update directly.
	 */
	private long now;
	private Scene scene;
	private SceneNode node;
	private SceneNode other;

	@Before
	public void setUp() {
		// A clock that never advances by itself: Scene reads its time from now, so draws happen at
		// exactly the times the test sets.
		Timeline clock = new Timeline() {
			@Override public void start() {}
			@Override public void stop() {}
			@Override public long getTime() { return now; }
		};
		scene = new Scene(800, 480, clock, RuntimeEnvironment.getApplication(), new Typeface[0]);
		// Both nodes start at x -50, outside the slide's 0..100 range, so a node the tween has not
		// touched yet is told apart from one at progress 0.
		node = new SceneNode(scene, -50, 0, 10, 10);
		other = new SceneNode(scene, -50, 0, 10, 10);
	}

	/**
	 * Slides target's bounds from left 0 to left 100 over duration ms with the linear easing.
	 */
	private TranslateTween slide(SceneNode target, long duration) {
		return pool.obtainTranslateBounds(target, 0, 0, 100, 0, duration, LINEAR);
	}

	@Test
	public void scheduledTweenRunsFromStartToEndAndFinishesOnlyAfterEndTime() {
		TranslateTween tween = slide(node, 1000);
		// The scheduled run is 500..1500; at 750 the progress is 250/1000, which gives x 25.
		tween.setStartTime(500);
		tween.setEndVisible(false);

		assertFalse(tween.update(400));
		assertEquals("untouched before its start", -50, node.getLeft(), EPS);
		assertFalse(tween.update(750));
		assertEquals(25, node.getLeft(), EPS);
		assertFalse("the frame at endTime still runs", tween.update(1500));
		assertEquals(100, node.getLeft(), EPS);
		assertTrue(node.isVisible());
		// The first update past endTime reports the finish, and only then is endVisible applied.
		assertTrue(tween.update(1501));
		assertEquals(100, node.getLeft(), EPS);
		assertFalse("endVisible applied at the finish", node.isVisible());
		assertTrue("stays finished", tween.update(1600));
	}

	@Test
	public void repeatCountAddsWholePeriodsEachStartingAtThePreviousEnd() {
		TranslateTween tween = slide(node, 100);
		// Repeat count 2 means three 100 ms periods: 1000..1100, 1100..1200 and 1200..1300.
		tween.setRepeatCount(2);
		AtomicInteger starts = new AtomicInteger(), repeats = new AtomicInteger();
		tween.setOnStart(starts::incrementAndGet);
		tween.setOnRepeat(repeats::incrementAndGet);

		assertFalse(tween.update(1000)); // unscheduled: starts at its first update
		assertEquals(0, node.getLeft(), EPS);
		assertFalse(tween.update(1150)); // second period is 1100..1200, not 1150..1250
		assertEquals(50, node.getLeft(), EPS);
		// Entering the second period fires onRepeat once and onStart again, so starts counts the
		// periods begun.
		assertEquals(1, repeats.get());
		assertEquals(2, starts.get());
		// One late frame crosses the third period (1200..1300) and the finish.
		assertTrue(tween.update(1350));
		assertEquals(100, node.getLeft(), EPS);
		assertEquals(2, repeats.get());
		assertEquals(3, starts.get());
	}

	@Test
	public void yoyoTurnsBackAtTheTurnFractionInEveryPeriodAndEndsAtItsStart() {
		TranslateTween forever = slide(node, 1000);
		// Turn fraction 0.25 of a 1000 ms period: forward over 0..250 and back over 250..1000, so
		// 125 is halfway out (x 50) and 625 halfway back (x 50).
		forever.setYoyo(0.25f, true);
		// -1 repeats without end, so 100_625 lands 100 periods later at the same phase as 625.
		forever.setRepeatCount(-1);
		long[] times = {0, 125, 250, 625, 1000, 1125, 100_625};
		float[] xs = {0, 50, 100, 50, 0, 50, 50};
		for (int i = 0; i < times.length; i++) {
			assertFalse("repeat -1 never finishes", forever.update(times[i]));
			assertEquals("x at " + times[i], xs[i], node.getLeft(), EPS);
		}

		TranslateTween once = slide(other, 1000);
		// Turning at 0.5, the slide peaks at 500 and is back at x 0 when it finishes after 1000.
		once.setYoyo(0.5f, true);
		once.update(0);
		once.update(500);
		assertEquals(100, other.getLeft(), EPS);
		assertTrue(once.update(1001));
		assertEquals(0, other.getLeft(), EPS);
	}

	@Test
	public void sceneDropsAFinishedTweenAndFiresItsOnRepeatOnce() {
		// Fades alpha from 0 to 200 over 100 ms, driven only through scene.draw with the clock at
		// now.
		AlphaTween fade = pool.obtainAlpha(node, 0, 200, 100, LINEAR);
		AtomicInteger done = new AtomicInteger();
		fade.setOnRepeat(done::incrementAndGet);
		fade.setStartVisible(true);
		node.setVisible(false);
		scene.addAnimation(fade);
		Canvas canvas = new Canvas();

		// The first draw, at now 0, starts the tween, and that start applies startVisible.
		scene.draw(canvas);
		assertTrue("startVisible shows the node at the start", node.isVisible());
		// At 50 alpha is halfway (100); at 100 the end value holds but the tween has not finished;
		// at 101 it finishes and is dropped; 500 shows no second callback.
		long[] times = {50, 100, 101, 500};
		int[] alphas = {100, 200, 200, 200};
		int[] doneCounts = {0, 0, 1, 1};
		for (int i = 0; i < times.length; i++) {
			now = times[i];
			scene.draw(canvas);
			assertEquals("alpha at " + now, alphas[i], node.getAlpha());
			assertEquals("end callbacks at " + now, doneCounts[i], done.get());
		}
	}

	@Test
	public void setMovesItsChildrenTogetherAndEndsWhenTheLastIsRemoved() {
		TweenSet set = pool.obtainSet();
		TranslateTween first = slide(node, 100);
		TranslateTween second = slide(other, 200);
		first.setStartTime(0);
		second.setStartTime(100);
		AtomicInteger firstDone = new AtomicInteger();
		first.setOnRepeat(firstDone::incrementAndGet);
		set.addTween(first);
		set.addTween(second);
		// The set's start time shifts the children's own start times (0 and 100) by 1000.
		set.setStartTime(1000); // first now runs 1000..1100, second 1100..1300

		assertFalse(set.update(1050));
		assertEquals(50, node.getLeft(), EPS);
		assertEquals("second not started yet", -50, other.getLeft(), EPS);
		// At 1101 the first child is past its end, so the set removes it and fires its onRepeat,
		// while the set keeps running for the second child.
		assertFalse(set.update(1101));
		assertEquals(100, node.getLeft(), EPS);
		assertEquals("a finished child's onRepeat fires as it is removed", 1, firstDone.get());
		assertFalse(set.update(1200));
		assertEquals(50, other.getLeft(), EPS);
		// 1300 is the second child's end frame; the set reports finished only at 1301, when its
		// last child goes.
		assertFalse(set.update(1300));
		assertTrue(set.update(1301));
		assertEquals(1, firstDone.get());
	}

	@Test
	public void repeatingSetKeepsFinishedChildrenAndReplaysThem() {
		TweenSet set = pool.obtainSet();
		set.addTween(pool.obtainAlpha(node, 0, 200, 100, LINEAR));
		set.addTween(pool.obtainAlpha(other, 0, 200, 200, LINEAR));
		set.addTween(slide(node, 100));
		// One repeat gives two periods as long as the longest child, 200 ms: 0..200 and 200..400.
		set.setRepeatCount(1);

		assertFalse(set.update(0));
		assertFalse(set.update(101)); // the short child ends first but stays in the set
		assertEquals(200, node.getAlpha());
		// 50 ms into the second period: the 100 ms fade is at 100, the 200 ms fade at 50, and the
		// slide at x 50.
		assertFalse(set.update(250)); // second period 200..400: both children replay
		assertEquals(100, node.getAlpha());
		assertEquals(50, other.getAlpha());
		assertEquals("a fixed slide replays from its start", 50, node.getLeft(), EPS);
		assertTrue(set.update(401));
	}
}
