/*
 * Runs the game's screens as a numbered state machine, with one BaseScreen shown at a time. A
 * start or enter method builds the next screen into pendingScene and sets targetState.
 * onSceneEnabled then commits the new state, and refreshScene queues a chain of tasks on a
 * one-thread executor. The load task tears down the old screen and toggles the ad banner, the
 * prepare task runs the new screen's onEnter off the UI thread, and the swap task installs it as
 * currentScene and starts its music. Back presses that arrive mid-transition wait until the swap
 * finishes, and a scene reset rebuilds from the last committed state.
 */
package se.rx.imageine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import se.rx.scenegl.BaseSceneLoader;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.codec.PreloadManager;
import se.rx.imageine.jigsaw.BaseScreen;
import se.rx.imageine.jigsaw.CropScreen;
import se.rx.imageine.jigsaw.FilmStripScreen;
import se.rx.imageine.jigsaw.GameSelectScreen;
import se.rx.imageine.jigsaw.JigsawScene;
import se.rx.imageine.jigsaw.JigsawScene2;
import se.rx.imageine.jigsaw.JigsawScreen;
import se.rx.imageine.jigsaw.JigsawScreen2;
import se.rx.imageine.jigsaw.MainMenuScreen;
import se.rx.imageine.jigsaw.MemoryScreen;
import se.rx.imageine.jigsaw.PuzzleScreen;
import se.rx.imageine.jigsaw.PuzzleScreen2;
import se.rx.imageine.jigsaw.ScoreScreen;
import se.rx.imageine.jigsaw.SelectPackScreen;
import se.rx.imageine.jigsaw.SharePremiumScreen;
import se.rx.imageine.jigsaw.SliderBoard;
import se.rx.imageine.jigsaw.UpgradeScene;

public class ImagineGameView extends BaseSceneLoader {

	// 0 means no state has been entered yet
	private int previousState = 0;	
	/**
	 * Number of the committed screen. It is also 0 again after a reset, until onSceneEnabled
	 * re-enters the remembered target.
	 */
	private int state = 0;

	/**
	 * State 1 is the main menu: onSceneEnabled builds a MainMenuScreen for it, and a reset that
	 * finds no committed state falls back to it.
	 */
	private final int defaultState = 1;
	/**
	 * Requested screen number; it differs from state only between a start or enter call and the
	 * onSceneEnabled that commits it.
	 */
	private int targetState = defaultState;
	
	private AdView adView;
	private int adHeight;
	
	/**
	 * Set after the first loadAd so the request is built and sent once; later showAdView calls
	 * only unhide the banner.
	 */
	private boolean adRequested;
	/**
	 * What the load task last decided for the banner, so it shows or hides the view only when the
	 * decision changes.
	 */
	private boolean adShown;
	
	private volatile boolean menuLoadInProgress = false;
	private volatile boolean sceneLoadInProgress = false;
	/**
	 * Set by the prepare task only when the prepared screen belongs to the live scene; the swap
	 * task does nothing while it is false.
	 */
	private volatile boolean sceneReady = false;
	
	/**
	 * True from the moment onSceneEnabled commits a state until the swap task installs the new
	 * screen.
	 */
	private boolean transitioning = false;
	/**
	 * Records a back press that came during a transition, so the swap task can replay it instead
	 * of starting music.
	 */
	private boolean backPressPending = false;

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshScene();
		}
	};

	private BaseScreen pendingScene;
	private BaseScreen currentScene;
	
	/**
	 * One core and one maximum thread with an unbounded queue, so queued tasks run one at a time
	 * in submission order.
	 */
	private final ThreadPoolExecutor executor;
	private final PreloadManager resourceManager;

	/**
	 * Passed to the incoming screen's onFocusChanged and to setPaused; back navigation sets it
	 * true and the score screen sets it false.
	 */
	private volatile boolean keepSceneState = false;
	
	public ImagineGameView(Context context, Typeface typeface, AdView adView) {
		this(context, new Typeface[] { typeface }, adView);
	}

	public ImagineGameView(Context context, Typeface[] typefaces, AdView adView) {
		super(context, typefaces);

		this.adView = adView;
		// The banner height is read once from the ad size, converted to pixels for this context.
		this.adHeight = this.adView.getAdSize().getHeightInPixels(context);

		this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		this.resourceManager = PreloadManager.getInstance();
	}
	
	/**
	 * Forwards a granted permission to the installed screen only; a screen still pending never
	 * receives it.
	 */
	@Override
	protected void onPermissionGranted(int requestCode) {
		if (currentScene != null) {
			currentScene.onPermissionGranted(requestCode);
		}
	}
	
	public int getAdHeight() {
		return adHeight;
	}
	
	public void release() {
		if (this.adView != null) {
			this.adView.destroy();
			this.adView = null;
		}
		
		MusicPlayer.stopMusic();
	}
	
	/**
	 * Pauses the banner only when it is visible, matching hideAdView, which pauses it as it hides
	 * it. The screen gets onLeave, but resumeGame calls nothing back on the screen.
	 */
	public void pauseGame() {
		timeSource.stop();
		
		if (this.adView != null && this.adView.getVisibility() == View.VISIBLE) {
			this.adView.pause();
		}
		
		if (this.currentScene != null) {
			this.currentScene.onLeave();
		}
		
		MusicPlayer.pauseMusic();
	}
	
	public void resumeGame() {
		timeSource.start();
		
		if (this.adView != null && this.adView.getVisibility() == View.VISIBLE) {
			this.adView.resume();
		}
		
		MusicPlayer.resumeMusic();
	}
	
	private void hideAdView() {
		if (this.adView != null && this.adView.getVisibility() == View.VISIBLE) {
			this.adView.setVisibility(View.GONE);
			this.adView.pause();
		}
	}
	
	/**
	 * Loads the ad on first use and makes the banner visible and resumed only when it is currently
	 * GONE, so repeated calls don't resume it twice.
	 */
	private void showAdView() {
		if (this.adView != null) {
			if (!this.adRequested) {
				AdRequest request = new AdRequest.Builder()
					.addTestDevice("4ED23ED8EFAE03919458386B33AB2BD4")
					.addTestDevice("32B5C05F6E8257F78F54A94E809B5987")
					.addTestDevice("FCAF2E5D6BA8DF184576EDADC0138C7D")
					.build();

				this.adView.loadAd(request);
				this.adView.setBackgroundColor(Color.TRANSPARENT);
				this.adRequested = true;
			}
			
			if (this.adView.getVisibility() == View.GONE) {
				this.adView.setVisibility(View.VISIBLE);
				this.adView.resume();
			}
		}
	}
	
	/**
	 * Restarts the saved game from its stored mode. For example, mode 1 starts the slider with the
	 * saved variant, and mode 4 starts PuzzleScreen with its variant. Mode 8 and unknown modes
	 * return false and change nothing; each restart passes keepState false and resumed true.
	 */
	public boolean resumeSavedGame() {
		GameConfig saved = GameSettings.getPreferences();
		
		switch (saved.mode) {
			case 0:
			{
				applyLevelSettings();
				startJigsawGame(saved.seed, saved.difficulty, saved.worldId, saved.imageIndex, false, true);
				return true;
			}
			case 4:
			{
				applyLevelSettings();
				startCirclesGame(saved.seed, saved.variant, saved.difficulty, saved.worldId, saved.imageIndex, false, true);
				return true;
			}
			case 3:
			{
				applyLevelSettings();
				startFifteenGame(saved.seed, saved.difficulty, saved.worldId, saved.imageIndex, false, true);
				return true;
			}
			case 1:
			{
				applyLevelSettings();
				startSliderGame(saved.seed, saved.difficulty, saved.variant, saved.worldId, saved.imageIndex, false, true);
				return true;
			}
			case 2:
			{
				applyLevelSettings();
				startMemoryGame(saved.seed, saved.difficulty, saved.worldId, saved.imageIndex, false, true);
				return true;
			}
			case 5:
			{
				applyLevelSettings();
				startSwapGame(saved.seed, saved.difficulty, saved.worldId, saved.imageIndex, false, true);
				return true;
			}
			case 6:
			{
				applyLevelSettings();
				startDiscsGame(saved.seed, saved.difficulty, saved.worldId, saved.imageIndex, false, true);
				return true;
			}
			case 7:
			{
				applyLevelSettings();
				startSegtorGame(saved.seed, saved.difficulty, saved.worldId, saved.imageIndex, false, true);
				return true;
			}
			case 8:
			{
				return false;
			}
			default: {
				return false;
			}
		}
	}
	
	/**
	 * Copies the saved image, mode, level and play style into the current selection before the
	 * saved game is rebuilt.
	 */
	private void applyLevelSettings() {
		GameConfig config = GameSettings.getPreferences();
		GameSettings.setSelectedImage(config.worldId, config.imageIndex);
		GameSettings.setGameMode(config.mode);
		GameSettings.setSelectedLevel(config.level);
		GameSettings.setPlayStyle(config.playStyle);
	}
	
	/**
	 * The guard keeps a repeat call for the state already shown from replacing pendingScene. The
	 * screen is built on the calling thread, and its onEnter runs later in the prepare task.
	 */
	public void startJigsawGame(long seed, int difficulty, int worldId, int imageIndex, boolean keepState, boolean resumed) {
		if (state == 3) return;			
		pendingScene = new JigsawScreen(this, seed, difficulty, worldId, imageIndex, resumed);
		
		keepSceneState = keepState;
		setTargetState(3);
	}

	public void startFifteenGame(long seed, int difficulty, int worldId, int imageIndex, boolean keepState, boolean resumed) {
		if (state == 6) return;		
		pendingScene = new PuzzleScreen2(this, seed, difficulty, worldId, imageIndex, resumed);
		
		keepSceneState = keepState;
		setTargetState(6);
	}

	public void startCirclesGame(long seed, int variant, int difficulty, int worldId, int imageIndex, boolean keepState, boolean resumed) {
		if (state == 7) return;
		pendingScene = new PuzzleScreen(this, seed, difficulty, worldId, imageIndex, variant, resumed);
		
		keepSceneState = keepState;
		setTargetState(7);
	}
	
	public void startSliderGame(long seed, int difficulty, int variant, int worldId, int imageIndex, boolean keepState, boolean resumed) {
		if (state == 4) return;		
		pendingScene = new SliderBoard(this, seed, difficulty, worldId, imageIndex, variant, resumed);
		
		keepSceneState = keepState;
		setTargetState(4);
	}
	
	public void startSwapGame(long seed, int difficulty, int worldId, int imageIndex, boolean keepState, boolean resumed) {
		if (state == 8) return;		
		pendingScene = new JigsawScreen2(this, seed, difficulty, worldId, imageIndex, resumed);
		
		keepSceneState = keepState;
		setTargetState(8);
	}
	
	public void startMemoryGame(long seed, int difficulty, int worldId, int imageIndex, boolean keepState, boolean resumed) {
		if (state == 5) return;		
		pendingScene = new MemoryScreen(this, seed, difficulty, worldId, imageIndex, resumed);
		
		keepSceneState = keepState;
		setTargetState(5);
	}
	
	public void startDiscsGame(long seed, int difficulty, int worldId, int imageIndex, boolean keepState, boolean resumed) {
		if (state == 16) return;		
		pendingScene = new JigsawScene(this, seed, difficulty, worldId, imageIndex, resumed);
		
		keepSceneState = keepState;
		setTargetState(16);
	}

	public void startSegtorGame(long seed, int difficulty, int worldId, int imageIndex, boolean keepState, boolean resumed) {
		if (state == 18) return;		
		pendingScene = new JigsawScene2(this, seed, difficulty, worldId, imageIndex, resumed);
		
		keepSceneState = keepState;
		setTargetState(18);
	}

	/**
	 * No screen is built here; onSceneEnabled creates the MainMenuScreen when the target is 1.
	 */
	public void enterMainMenuScene(boolean keepState) {
		if (state == 1) return;		
		keepSceneState = keepState;
		
		setTargetState(1);
	}
	
	public void enterGameSelectScene(boolean keepState) {
		if (state == 11) return;		
		pendingScene = new GameSelectScreen(this);
		
		keepSceneState = keepState;
		setTargetState(11);
	}

	public void enterImageSelectScene(boolean keepState) {
		if (state == 12) return;		
		pendingScene = new FilmStripScreen(this);
		
		keepSceneState = keepState;
		setTargetState(12);
	}

	public void enterPackSelectScene(boolean keepState) {
		if (state == 13) return;		
		pendingScene = new SelectPackScreen(this);
		
		keepSceneState = keepState;
		setTargetState(13);
	}
	
	public void enterCropScene(boolean keepState, Intent data) {
		if (state == 14) return;		
		pendingScene = new CropScreen(this, data);
		
		keepSceneState = keepState;
		setTargetState(14);
	}

	public void enterUpgradeScene(boolean keepState, int worldId, int imageIndex, boolean onlyOneCustomImage) {
		if (state == 15) return;		
		pendingScene = new UpgradeScene(this, worldId, imageIndex, onlyOneCustomImage);
		
		keepSceneState = keepState;
		setTargetState(15);
	}
	
	public void enterShareScene(boolean keepState, int worldId, int imageIndex, int variantId) {
		if (state == 19) return;		
		pendingScene = new SharePremiumScreen(this, worldId, imageIndex, variantId);
		
		keepSceneState = keepState;
		setTargetState(19);
	}
	
	public void enterScoreScene() {
		if (state == 10) return;		
		pendingScene = new ScoreScreen(this);
		
		// The score screen always enters with keepSceneState false, whatever the caller's state.
		keepSceneState = false;
		setTargetState(10);
	}
	
	/**
	 * onSceneEnabled is called only when the target differs, and its override ignores the boolean
	 * and compares state with targetState itself.
	 */
	private void setTargetState(int target) {
		this.targetState = target;
		
		if (this.state != this.targetState) {
			onSceneEnabled(false);
		}
	}
	
	private void clearSceneReady() {
		this.sceneReady = false;
	}
	
	private void playStateMusic() {
		// Runs from the swap task, so state is already the committed screen whose music should
		// start.
		switch (state) {
			// menu screens use the first track
			case 1:
			case 19:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			{
				MusicPlayer.playMusic(context, 1);
				break;
			}
			// Gameplay screens use track 2 in the tutorial. Otherwise the track follows the play
			// style: 0 uses track 3, 4 uses track 2, and any other style uses track 4.
			default: {
				if (GameSettings.isTutorialEnabled()) {
					MusicPlayer.playMusic(context, 2);
				} else {
					switch (GameSettings.getPlayStyle()) {
						case 0: {
							MusicPlayer.playMusic(context, 3);
							break;
						}
						case 4: {
							MusicPlayer.playMusic(context, 2);
							break;
						}
						default: {
							MusicPlayer.playMusic(context, 4);
							break;
						}
					}
				}
			}	
		}
		
	}
	
	private void startSwapTask() {
		createSwapTask().executeOnExecutor(this.executor);
	}
	
	/**
	 * doInBackground is empty; the task exists so that onPostExecute runs on the UI thread after
	 * all earlier work queued on the executor has finished.
	 */
	final AsyncTask<Void, Void, Void> createSwapTask() {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void ignored) {
				// If resources are not loaded or the screen is not ready, the screen stays in
				// pendingScene until reloadScene queues another swap.
				if (!resourceManager.isLoaded()) return;
				if (!sceneReady) return;
				
				if (pendingScene != null) {
					SceneNode level = scene.getForeground();
					if (level != null) {
						// The foreground is hidden during the hand-over; the next load task makes
						// it visible again.
						level.setVisible(false);
					}
	
					currentScene = pendingScene;
					pendingScene = null;
					
					// The new screen gets its focus change with keepSceneState before it is set on
					// the surface.
					currentScene.onFocusChanged(keepSceneState);
					surface.setScreen(currentScene);
					surface.setAutoInvalidate(true);
					
					transitioning = false;
					// A back press recorded during the transition is handled now, instead of
					// starting music for a screen that is about to be left.
					if (backPressPending) {
						handleBackPress();
					} else {
						playStateMusic();
					}
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
	}
	
	/**
	 * The load chain starts only when no screen is installed; otherwise only the current screen's
	 * setPaused receives keepSceneState.
	 */
	private void refreshScene() {
		if (currentScene == null) {
			beginSceneLoad();
		} else {
			currentScene.setPaused(keepSceneState);
		}
	}

	public void requestReturn() {
		if (transitioning) {
			backPressPending = true;
		} else {
			handleBackPress();
		}
	}
	
	/**
	 * onLeave runs and the pending flag clears before the transparency check, so a transparent
	 * screen that handles the back press itself still gets them.
	 */
	private void handleBackPress() {
		if (currentScene != null) {
			currentScene.onLeave();
		}
		
		backPressPending = false;
		keepSceneState = true;
		
		// the current screen handled the back press itself
		if (currentScene != null && currentScene.isTransparent()) return;

		// Game screens go back to game select; game select, crop, upgrade and share go back to
		// image select; image select goes to pack select. Pack select, score and any other state
		// go to the main menu.
		switch (state) {
			case 8:
			case 3:
			case 4:
			case 5:
			case 7:
			case 6:
			case 16:
			case 17:
			case 18:
			{
				if (GameSettings.isTutorialEnabled()) {
					enterGameSelectScene(true);
				} else {
					enterGameSelectScene(true);
				}
				
				break;
			}				
			case 11:
			case 14:
			case 15:
			case 19:
			{
				enterImageSelectScene(true);
				break;
			}
			case 12:
			{
				enterPackSelectScene(true);
				break;
			}
			// Back from the main menu finishes the activity. Target 0 matches no entered state.
			case 1:
			{
				targetState = 0;
				((Imageine) context).finish();
				
				break;
			}
			default: {
				enterMainMenuScene(true);
				break;
			}
		}
	}
	
	@Override
	protected void onSceneEnabled(boolean enabled) {
		// Before the surface and scene exist nothing is committed; targetState stays set and is
		// compared again on the next call.
		if (surface == null || scene == null) return;
		
		// For example, state 11 with target 3 gives previousState 11 and state 3, marks the view
		// as transitioning and refreshes.
		if (state != targetState) {
			clearSceneReady();
			
			transitioning = true;
			previousState = state;
			state = targetState;
			
			// The instanceof check keeps a MainMenuScreen that is already pending instead of
			// replacing it.
			if (targetState == 1 && !(pendingScene instanceof MainMenuScreen)) {
				pendingScene = new MainMenuScreen(this);
			}
			
			refreshScene();
		}
	}
	
	@Override
	protected void onCreateScene() {
		new AsyncTask<Void, Void, Void>() {
			
			SceneNode backgroundNode;
			Bitmap background;
			
			@Override
			protected Void doInBackground(Void... params) {
				
				// Decoding runs on the executor thread; drawing and installing the sprite happen
				// in onPostExecute on the UI thread.
				background = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_1);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void ignored) {
						
				Bitmap bitmap = Bitmap.createBitmap(scene.getWidth(), scene.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				
				Rect src;
				
				float sceneAspect = (float)scene.getWidth() / (float)scene.getHeight();
				float bmpAspect = (float)background.getWidth() / (float)background.getHeight();
				
				// crop the background to the scene's aspect ratio, centred
				if (bmpAspect < sceneAspect) {
					// The bitmap is narrower than the scene, so its full width is kept and a
					// centred band of height width / sceneAspect is cut.
					int crop = (int)((float)background.getWidth() / sceneAspect);
					int y = (background.getHeight() - crop) / 2;
					src = new Rect(0, y, background.getWidth(), y + crop);
				} else {
					// Example: a 1000x1000 bitmap on a 1080x1920 scene has aspect 1 against
					// 0.5625, so crop = 562, x = 219 and the source spans 219 to 781 at full
					// height.
					int crop = (int)(background.getHeight() * sceneAspect);
					int x = (background.getWidth() - crop) / 2;
					src = new Rect(x, 0, x + crop, background.getHeight());
				}
					
				Rect dst = new Rect(0, 0, scene.getWidth(), scene.getHeight());
				canvas.drawBitmap(background, src, dst, null);
				
				BitmapSprite onScreenBg = new BitmapSprite(scene, bitmap);
				scene.setBackground(onScreenBg);	
				
				// The decoded source is recycled once drawn, because the composed bitmap now holds
				// the pixels shown on screen.
				background.recycle();
				background = null;
				
				scene.setForeground(backgroundNode);
				
			}
			
		}.executeOnExecutor(executor);
	}
	
	/**
	 * Reruns only the swap step, for a screen already prepared but not yet installed.
	 */
	public void reloadScene() {
		startSwapTask();
	}
	
	public void beginSceneLoad() {
		createLoadSceneTask().executeOnExecutor(executor);
	}
	
	final AsyncTask<Void, Void, Void> createLoadSceneTask() {
		
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void ignored) {
				// The old screen's layers and animations are cleared and it gets onExit before the
				// next one is prepared. currentScene keeps pointing to it until the swap replaces
				// it.
				if (currentScene != null) {
					scene.clearLayers();
					scene.clearAnimations();
					
					currentScene.onExit();
				}
				
				SceneNode level = scene.getForeground();
				if (level != null) {
					level.setVisible(true);
				}				
				boolean showAd = false;
				
				// the ad is only shown on menu screens
				switch (targetState) {
					case 14:
					case 12:
					case 13:
					case 10:
					case 11:
					{
						showAd = true;
						break;
					}
				}
				
				if (showAd != adShown) {
					if (adShown) {
						hideAdView();
					} else {
						showAdView();
					}
					
					adShown = showAd;
				}
				
				// The prepare task is queued from here, so it always follows the teardown above.
				createPrepareTask().executeOnExecutor(executor);
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
	}
	
	final AsyncTask<Void, Void, BaseScreen> createPrepareTask() {
		return new AsyncTask<Void, Void, BaseScreen>() {

			@Override
			protected void onPostExecute(BaseScreen result) {
				applyEnter(result);				
			}
			
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before onEnter, so a swap queued earlier cannot install a
				// screen that is only half prepared.
				sceneReady = false;
			}

			@Override
			protected BaseScreen doInBackground(Void... params) {
				// pendingScene is read on the executor thread, so this prepares whichever screen
				// is pending when the task runs, not when it was queued.
				BaseScreen target = pendingScene;
				if (target != null) target.onEnter();
				
				return target;
			}

			protected void applyEnter(BaseScreen result) {
				// A null result, or a screen built for a scene object that has since been
				// replaced, is dropped without marking the screen ready.
				if (result == null || result.getScene() != scene) return;
				
				sceneReady = true;
				startSwapTask();
			}
		};
	}

	@Override
	protected void onSceneReset() {
		createResetTask().executeOnExecutor(executor);
	}
	
	final AsyncTask<Void, Void, Void> createResetTask() {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void ignored) {
				// With nothing entered, the menu becomes the target. Otherwise the committed state
				// becomes the target and state drops to 0, so the next onSceneEnabled sees a
				// difference. For example, state 5 becomes target 5 and state 0.
				if (state == 0) {
					targetState = defaultState;
					previousState = 0;
				} else {				
					targetState = state;
					state = 0;
					previousState = 0;
				}
				
				pendingScene = null;
	
				if (currentScene != null) {
					currentScene.onExit();
				}
				currentScene = null;
				
				clearSceneReady();
				recreateScene();
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPreExecute() {
				// Removes tasks on the executor queue that have been cancelled before the reset is
				// applied.
				executor.purge();
			}
		};
	}

	/**
	 * Exposes the single executor so other code can queue work in the same order as the scene
	 * tasks.
	 */
	public Executor getExecutor() {
		return this.executor;
	}
	
	/**
	 * Activity results reach only the installed screen; a pending screen never sees them.
	 */
	public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		if (currentScene!= null) {
			currentScene.onActivityResult(requestCode, resultCode, data);
		}
	}	
}
