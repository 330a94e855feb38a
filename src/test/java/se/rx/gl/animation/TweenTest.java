package se.rx.gl.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.animation.Interpolator;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Ignore;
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

	private static final Interpolator LINEAR = t -> t;
	private static final float EPS = 0.01f;

	private final TweenPool pool = TweenPool.getInstance();
	private long now;
	private Scene scene;
	private SceneNode node;
	private SceneNode other;

	@Before
	public void setUp() {
		Timeline clock = new Timeline() {
			@Override public void start() {}
			@Override public void stop() {}
			@Override public long getTime() { return now; }
		};
		scene = new Scene(800, 480, clock, RuntimeEnvironment.getApplication(), new Typeface[0]);
		node = new SceneNode(scene, -50, 0, 10, 10);
		other = new SceneNode(scene, -50, 0, 10, 10);
	}

	private TranslateTween slide(SceneNode target, long duration) {
		return pool.obtainTranslateBounds(target, 0, 0, 100, 0, duration, LINEAR);
	}

	private static Runnable counter(AtomicInteger count) {
		return count::incrementAndGet;
	}

	@Test
	public void scheduledTweenRunsFromStartToEndAndFinishesOnlyAfterEndTime() {
		TranslateTween tween = slide(node, 1000);
		tween.setStartTime(500);
		tween.setEndVisible(false);

		assertFalse(tween.update(400));
		assertEquals("untouched before its start", -50, node.getLeft(), EPS);
		assertFalse(tween.update(750));
		assertEquals(25, node.getLeft(), EPS);
		assertFalse("the frame at endTime still runs", tween.update(1500));
		assertEquals(100, node.getLeft(), EPS);
		assertTrue(node.isVisible());
		assertTrue(tween.update(1501));
		assertEquals(100, node.getLeft(), EPS);
		assertFalse("endVisible applied at the finish", node.isVisible());
		assertTrue("stays finished", tween.update(1600));
	}

	@Test
	public void repeatCountAddsWholePeriodsEachStartingAtThePreviousEnd() {
		TranslateTween tween = slide(node, 100);
		tween.setRepeatCount(2);
		AtomicInteger starts = new AtomicInteger(), repeats = new AtomicInteger();
		tween.setOnStart(counter(starts));
		tween.setOnRepeat(counter(repeats));

		assertFalse(tween.update(1000)); // unscheduled: starts at its first update
		assertEquals(0, node.getLeft(), EPS);
		assertFalse(tween.update(1150)); // second period is 1100..1200, not 1150..1250
		assertEquals(50, node.getLeft(), EPS);
		assertEquals(1, repeats.get());
		assertEquals(2, starts.get());
		// One late frame crosses the third period (1200..1300) and the finish.
		assertTrue(tween.update(1350));
		assertEquals(100, node.getLeft(), EPS);
		assertEquals(2, repeats.get());
		assertEquals(3, starts.get());
	}

	@Test
	public void yoyoTurnsBackAtTheTimeScaleFractionInEveryPeriod() {
		TranslateTween tween = slide(node, 1000);
		tween.setSpeed(0.25f, true);
		tween.setRepeatCount(-1);

		long[] times = {0, 125, 250, 625, 1000, 1125, 100_625};
		float[] xs = {0, 50, 100, 50, 0, 50, 50};
		for (int i = 0; i < times.length; i++) {
			assertFalse("repeat -1 never finishes", tween.update(times[i]));
			assertEquals("x at " + times[i], xs[i], node.getLeft(), EPS);
		}
	}

	@Test
	public void sceneDropsAFinishedTweenAndFiresItsOnRepeatOnce() {
		AlphaTween fade = pool.obtainAlpha(node, 0, 200, 100, LINEAR);
		AtomicInteger done = new AtomicInteger();
		fade.setOnRepeat(counter(done));
		fade.setUpdateFlag(true);
		node.setVisible(false);
		scene.addAnimation(fade);
		Canvas canvas = new Canvas();

		long[] times = {0, 50, 100, 101, 500};
		int[] alphas = {0, 100, 200, 200, 200};
		int[] doneCounts = {0, 0, 0, 1, 1};
		for (int i = 0; i < times.length; i++) {
			now = times[i];
			scene.draw(canvas);
			assertEquals("alpha at " + now, alphas[i], node.getAlpha());
			assertEquals("end callbacks at " + now, doneCounts[i], done.get());
		}
		assertTrue("updateFlag shows the node at the start", node.isVisible());
	}

	@Test
	public void setStartsItsChildrenTogetherAndEndsWhenTheLastIsRemoved() {
		TweenSet set = pool.obtainSet();
		TranslateTween shortOne = slide(node, 100);
		TranslateTween longOne = slide(other, 200);
		AtomicInteger shortDone = new AtomicInteger();
		shortOne.setOnRepeat(counter(shortDone));
		set.addTween(shortOne);
		set.addTween(longOne);

		assertFalse(set.update(1000));
		assertFalse(set.update(1050));
		assertEquals(50, node.getLeft(), EPS);
		assertEquals(25, other.getLeft(), EPS);
		assertFalse(set.update(1101));
		assertEquals(100, node.getLeft(), EPS);
		assertEquals(1, shortDone.get());
		assertFalse(set.update(1200));
		assertTrue(set.update(1201));
		assertEquals(100, other.getLeft(), EPS);
		assertEquals("a removed child is not fired again", 1, shortDone.get());
	}

	@Ignore("Bug: rewind re-reads the start of a fixed-bounds TranslateTween, see report")
	@Test
	public void repeatingSetReplaysFixedBoundsChildFromItsOwnStart() {
		TweenSet set = pool.obtainSet();
		set.addTween(slide(node, 100));
		set.addTween(slide(other, 200));
		set.setRepeatCount(1);

		set.update(0);
		set.update(101); // the short child ends first, at x 100
		set.update(201); // the set repeats: both children rewound to 200
		set.update(250);
		assertEquals("fixed bounds 0..100 at half", 50, node.getLeft(), EPS);
	}
}
