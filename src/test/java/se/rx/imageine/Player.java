/*
 * Drives the real Imageine activity under Robolectric. Time advances in 16 ms steps: each idles
 * the main looper, draws the render view and sleeps briefly so worker threads run too. Game state
 * is read by reflection from the activity's game view (current screen, state number, transition
 * flags), and screen nodes are looked up by field name. The navigation helpers chain taps and
 * waitFor calls through the menu states, 1 main menu, 13 pack picker, 12 image strip and 11 game
 * select, waiting for each before the next tap so it lands on a settled screen.
 */
package se.rx.imageine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.codec.PreloadManager;
import se.rx.imageine.jigsaw.BaseScreen;
import se.rx.scenegl.Screen;
import se.rx.scenegl.XHardwareAcceleratedRenderingView;

/**
 * The host's part of a run under Robolectric: starts Imageine, lets its tasks and the clock run,
 * touches the render view, presses back and takes screenshots. The game itself runs as the
 * program joins it.
 */
public class Player {

	public final ActivityController<Imageine> controller;
	public final Imageine activity;
	public final XHardwareAcceleratedRenderingView view;

	/**
	 * Takes an already set-up controller; callers may still pause or resume it themselves.
	 */
	Player(ActivityController<Imageine> controller) {
		this.controller = controller;
		this.activity = controller.get();
		this.view = activity.findViewById(R.id.hardwareRenderingView);
	}

	/** Starts a new Imageine, as after a process start, and waits for the main menu. */
	public static Player start() {
		// A new process starts with nothing loaded.
		ReflectionHelpers.setStaticField(PreloadManager.class, "instance", null);
		// setup() runs create, start and resume, then waitFor(1) lets the load end on the main
		// menu.
		Player player = new Player(Robolectric.buildActivity(Imageine.class).setup());
		player.waitFor(1);
		return player;
	}

	/** Waits until the state saves queued so far on PreloadManager's executor have run. */
	public static void waitForSave() throws InterruptedException {
		// A latch task queued behind the saves counts down when the executor reaches it; if that
		// takes more than 10 s the wait fails with an AssertionError instead of hanging.
		CountDownLatch saved = new CountDownLatch(1);
		((Executor) ReflectionHelpers.getField(PreloadManager.getInstance(), "executor")).execute(saved::countDown);
		if (!saved.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the state save did not finish");
		}
	}

	/** Closes the app as the system does (pause, stop, destroy) and waits for the save that leaving makes. */
	public void close() throws InterruptedException {
		// Leaving the app is what queues the state save, so the wait comes after the full pause,
		// stop, destroy sequence.
		controller.pause().stop().destroy();
		waitForSave();
	}

	public ImagineGameView gameView() {
		// Private fields are read by name, so renaming them in the game view breaks these helpers
		// at run time, not at compile time.
		return ReflectionHelpers.getField(activity, "gameView");
	}

	public BaseScreen screen() {
		return ReflectionHelpers.getField(gameView(), "currentScene");
	}

	public int state() {
		return ReflectionHelpers.getField(gameView(), "state");
	}

	/** Runs the main looper and the background tasks for about ms of game time. */
	public void settle(long ms) {
		// Each step idles the main looper by 16 ms and draws the view once into a 1x1 bitmap,
		// which runs a frame; the 1 ms sleep gives background threads a turn. For example, ms 100
		// makes 7 steps, at t 0, 16, ... 96.
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Sends one touch event of action at x, y to the render view. */
	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0; the event is recycled after
		// dispatch because MotionEvent.obtain takes it from a pool.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// 50 ms held down, then 600 ms after release so what the tap starts, such as a screen
		// change, gets under way.
		settle(50);
		touch(MotionEvent.ACTION_UP, x, y);
		settle(600);
	}

	public void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// Ten move events along the straight line, 16 ms apart; from x 0 to 100 they land at 10,
		// 20, ... 100.
		for (int i = 1; i <= 10; i++) {
			settle(16);
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
		settle(600);
	}

	public void back() {
		// 1.5 s lets the back transition run before the caller's waitFor.
		activity.onBackPressed();
		settle(1500);
	}

	/** Draws the render view into target/screens/NAME.png and returns the file. */
	public File screenshot(String name) throws IOException {
		// The bitmap has the view's own size so the file shows the whole frame; the folder is
		// created when missing.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file.getAbsolutePath());
		return file;
	}

	/** Settles until the screen for state s is current and not blocked; fails after 10 s of game time. */
	public void waitFor(int s) {
		// Also at least 20 s of wall time: the screens' onEnter runs on the game view's worker thread, in wall time.
		long wallEnd = System.currentTimeMillis() + 20000;
		// The loop goes on while either bound remains: 100 passes of about 100 ms of game time, or
		// 20 s of wall time, whichever ends later.
		for (int t = 0; t < 10000 || System.currentTimeMillis() < wallEnd; t += 100) {
			BaseScreen screen = screen();
			// Ready only when the state matches, no transition runs, a screen exists and its
			// isBlocking, called by reflection through Screen.class, returns false.
			if (state() == s && !(Boolean) ReflectionHelpers.getField(gameView(), "transitioning") && screen != null
					&& !(Boolean) ReflectionHelpers.callInstanceMethod(Screen.class, screen, "isBlocking")) {
				return;
			}
			settle(100);
		}
		throw new AssertionError("state " + s + " not reached, state " + state());
	}

	/** The SceneNode in field name of the current screen. */
	public SceneNode node(String name) {
		return ReflectionHelpers.getField(screen(), name);
	}

	/** Taps the centre of a SceneNode's (scaled) bounds. */
	public void tap(SceneNode node) {
		RectF b = node.getScaledBounds();
		tap(b.centerX(), b.centerY());
	}

	/** From the main menu: Play, the pack (world id) on its page, then the image in the strip: game select (11), or 15/19 when locked. */
	public void openGameSelect(int pack, int image) {
		tap(node("playButton"));
		waitFor(13);
		// The picker opens on the page of the last chosen pack.
		int index = Worlds.getWorldOrder().indexOf(pack);
		// Steps one page at a time toward index / 6, tapping next or previous and waiting for the
		// picker after each tap.
		for (int page = ReflectionHelpers.getField(screen(), "pageIndex"); page != index / 6; page += page < index / 6 ? 1 : -1) {
			tap(node(page < index / 6 ? "nextPageGroup" : "prevPageGroup"));
			waitFor(13);
		}
		tap(((SceneNode[]) ReflectionHelpers.getField(screen(), "thumbs"))[index % 6]);
		waitFor(12);
		settle(500);
		tap(stripFrame(image));
		// 11, or 15/19 (upgrade/share screen) for a locked image.
		waitFor(state());
	}

	/** openGameSelect, then selects the game preview for mode (0 jigsaw .. 7 segtor) and taps Start. */
	public void openGame(int pack, int image, int mode) {
		openGameSelect(pack, image);
		waitFor(11);
		String[] previews = { "jigsawPreview", "sliderPreview", "memoryPreview", "fifteenPreview",
				"circlesPreview", "swapPreview", "discsPreview", "segtorPreview" };
		// The preview is tapped only when it is not already selected.
		if (ReflectionHelpers.getField(screen(), "selectedPreview") != node(previews[mode])) {
			tap(node(previews[mode]));
			waitFor(11);
		}
		tap(node("startButton"));
		// The game state for each mode in preview order; mode 1, the slider, waits for state 4.
		waitFor(new int[] { 3, 4, 5, 6, 7, 8, 16, 18 }[mode]);
	}

	/** Settles until the render view's clock, the game's time (wall time here), has run for ms. */
	public void settleGame(long ms) {
		// At most 2000 steps of 16 ms, so a clock that does not advance, as in a paused activity,
		// cannot keep this looping.
		long end = view.getTime() + ms;
		for (int i = 0; i < 2000 && view.getTime() < end; i++) {
			settle(16);
		}
	}

	/** Touches the centre of node down and up at once, without letting any time pass. */
	public void press(SceneNode node) {
		RectF b = node.getScaledBounds();
		// Nothing settles between down and up, so the game sees both at the same instant.
		touch(MotionEvent.ACTION_DOWN, b.centerX(), b.centerY());
		touch(MotionEvent.ACTION_UP, b.centerX(), b.centerY());
	}

	/** The value of field name of o, read by reflection. */
	public static <T> T field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/** The texts of the labels on the HUD's result panel, top down. */
	public static List<String> resultTexts(PuzzleScreen hud) {
		List<String> texts = new ArrayList<>();
		// Only TextSprite children count, in the order getChildren gives them.
		for (SceneNode child : hud.getResultPanel().getChildren()) {
			if (child instanceof TextSprite) {
				texts.add(field(child, "text"));
			}
		}
		return texts;
	}

	/** The frame of image in the image strip (state 12). */
	public SceneNode stripFrame(int image) {
		// getFrames is called by reflection on the current screen's strip node, and image indexes
		// that array directly.
		return ((SceneNode[]) ReflectionHelpers.callInstanceMethod(node("currentStrip"), "getFrames"))[image];
	}

	/** After a win: the HUD's Play button to the image strip (12), then image's frame to its game select (11). */
	public void playOnToGameSelect(PuzzleScreen hud, int image) {
		tap(hud.getPlayButton());
		waitFor(12);
		// The extra 500 ms lets the strip finish appearing before its frame is tapped.
		settle(500);
		tap(stripFrame(image));
		waitFor(11);
	}

	/** From the game select (11): back to the image strip (12), the pack picker (13) and the main menu (1). */
	public void leaveGameSelectToMainMenu() {
		// One back per screen, each awaited before the next back.
		for (int s : new int[] { 12, 13, 1 }) {
			back();
			waitFor(s);
		}
	}

	/** From the game select (11) to the main menu, then Resume, and waits for the game's state. */
	public void leaveToMainMenuAndResume(int state) {
		leaveGameSelectToMainMenu();
		tap(node("resumeButton"));
		waitFor(state);
	}

	/** Runs the game for at least ms of its own clock, the scene's time source. */
	public void waitGameTime(long ms) {
		// Measured on the scene's own time source rather than the render view's clock.
		long start = gameView().getScene().getTimeSource().getTime();
		while (gameView().getScene().getTimeSource().getTime() - start < ms) {
			settle(16);
		}
	}
}
