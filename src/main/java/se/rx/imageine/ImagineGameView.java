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
	private int state = 0;

	private final int defaultState = 1;
	private int targetState = defaultState;
	
	private AdView adView;
	private int adHeight;
	
	private boolean adRequested;
	private boolean overlayActive;
	
	private volatile boolean menuLoadInProgress = false;
	private volatile boolean sceneLoadInProgress = false;
	private volatile boolean sceneReady = false;
	
	private boolean transitioning = false;
	private boolean restartPending = false;

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshScene();
		}
	};

	private BaseScreen pendingScene;
	private BaseScreen currentScene;
	
	private final ThreadPoolExecutor executor;
	private final PreloadManager resourceManager;

	/**
	 * Written on the UI thread and read when a screen gains focus or is paused.
	 */
	private volatile boolean keepSceneState = false;
	
	public ImagineGameView(Context context, Typeface typeface, AdView adView) {
		this(context, new Typeface[] { typeface }, adView);
	}

	public ImagineGameView(Context context, Typeface[] typefaces, AdView adView) {
		super(context, typefaces);

		this.adView = adView;
		// adView must not be null here. The ad height is taken only once, at construction.
		this.adHeight = this.adView.getAdSize().a(context);

		// The single worker thread with an unbounded queue runs the load, prepare and swap tasks
		// strictly one after another, in the order they were queued. Their onPreExecute and
		// onPostExecute callbacks run on the UI thread.
		this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		this.resourceManager = PreloadManager.getInstance();
	}
	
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
			this.adView.c();
			// Nulling adView makes the later pause, resume and show calls skip the ad.
			this.adView = null;
		}
		
		MusicPlayer.stopMusic();
	}
	
	public void pauseGame() {
		timeSource.stop();
		
		// Only a visible ad is paused or resumed; a hidden ad was already paused by hideAdView.
		if (this.adView != null && this.adView.getVisibility() == View.VISIBLE) {
			this.adView.b();
		}
		
		if (this.currentScene != null) {
			this.currentScene.onLeave();
		}
		
		MusicPlayer.pauseMusic();
	}
	
	public void resumeGame() {
		timeSource.start();
		
		if (this.adView != null && this.adView.getVisibility() == View.VISIBLE) {
			this.adView.a();
		}
		
		MusicPlayer.resumeMusic();
	}
	
	private void hideAdView() {
		if (this.adView != null && this.adView.getVisibility() == View.VISIBLE) {
			this.adView.setVisibility(View.GONE);
			this.adView.b();
		}
	}
	
	private void showAdView() {
		if (this.adView != null) {
			// The ad is requested only once per view; later calls only make it visible again.
			if (!this.adRequested) {
				AdRequest request = new AdRequest.Builder()
					.b("4EED2A3C5F701F2F075A13B9E8CA0850")
					.b("32578915E7894E0060B87216676E481E")
					.b("FCD2B8319A775381E873CCB13A5D6715")
					.a();

				this.adView.a(request);
				this.adView.setBackgroundColor(Color.TRANSPARENT);
				this.adRequested = true;
			}
			
			if (this.adView.getVisibility() == View.GONE) {
				this.adView.setVisibility(View.VISIBLE);
				this.adView.a();
			}
		}
	}
	
	public boolean applyPendingCommand() {
		GameConfig pending = GameSettings.getPreferences();
		
		// Each playable mode first copies the stored settings into GameSettings and then starts
		// its screen as resumed. Mode 8 and unknown modes start nothing and return false.
		switch (pending.mode) {
			case 0:
			{
				applyLevelSettings();
				startPlayScene(pending.imageId, pending.difficulty, pending.width, pending.height, false, true);
				return true;
			}
			case 4:
			{
				applyLevelSettings();
				startTimedScene(pending.imageId, pending.variant, pending.difficulty, pending.width, pending.height, false, true);
				return true;
			}
			case 3:
			{
				applyLevelSettings();
				startReplayScene(pending.imageId, pending.difficulty, pending.width, pending.height, false, true);
				return true;
			}
			case 1:
			{
				applyLevelSettings();
				startBonusScene(pending.imageId, pending.difficulty, pending.variant, pending.width, pending.height, false, true);
				return true;
			}
			case 2:
			{
				applyLevelSettings();
				startOverScene(pending.imageId, pending.difficulty, pending.width, pending.height, false, true);
				return true;
			}
			case 5:
			{
				applyLevelSettings();
				startPauseScene(pending.imageId, pending.difficulty, pending.width, pending.height, false, true);
				return true;
			}
			case 6:
			{
				applyLevelSettings();
				startWinScene(pending.imageId, pending.difficulty, pending.width, pending.height, false, true);
				return true;
			}
			case 7:
			{
				applyLevelSettings();
				startLevelScene(pending.imageId, pending.difficulty, pending.width, pending.height, false, true);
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
	
	private void applyLevelSettings() {
		GameConfig config = GameSettings.getPreferences();
		GameSettings.setDisplaySize(config.width, config.height);
		GameSettings.setGameMode(config.mode);
		GameSettings.setSelectedLevel(config.level);
		GameSettings.setGridSize(config.gridSize);
	}
	
	public void startPlayScene(long imageId, int difficulty, int width, int height, boolean keepState, boolean resumed) {
		// Each start method is ignored when its state is already current, so the pending screen is
		// not rebuilt.
		if (state == 3) return;			
		pendingScene = new JigsawScreen(this, imageId, difficulty, width, height, resumed);
		
		keepSceneState = keepState;
		setTargetState(3);
	}

	public void startReplayScene(long imageId, int difficulty, int width, int height, boolean keepState, boolean resumed) {
		if (state == 6) return;		
		pendingScene = new PuzzleScreen2(this, imageId, difficulty, width, height, resumed);
		
		keepSceneState = keepState;
		setTargetState(6);
	}

	public void startTimedScene(long imageId, int variant, int difficulty, int width, int height, boolean keepState, boolean resumed) {
		if (state == 7) return;
		pendingScene = new PuzzleScreen(this, imageId, difficulty, width, height, variant, resumed);
		
		keepSceneState = keepState;
		setTargetState(7);
	}
	
	public void startBonusScene(long imageId, int difficulty, int variant, int width, int height, boolean keepState, boolean resumed) {
		if (state == 4) return;		
		pendingScene = new SliderBoard(this, imageId, difficulty, width, height, variant, resumed);
		
		keepSceneState = keepState;
		setTargetState(4);
	}
	
	public void startPauseScene(long imageId, int difficulty, int width, int height, boolean keepState, boolean resumed) {
		if (state == 8) return;		
		pendingScene = new JigsawScreen2(this, imageId, difficulty, width, height, resumed);
		
		keepSceneState = keepState;
		setTargetState(8);
	}
	
	public void startOverScene(long imageId, int difficulty, int width, int height, boolean keepState, boolean resumed) {
		if (state == 5) return;		
		pendingScene = new MemoryScreen(this, imageId, difficulty, width, height, resumed);
		
		keepSceneState = keepState;
		setTargetState(5);
	}
	
	public void startWinScene(long imageId, int difficulty, int width, int height, boolean keepState, boolean resumed) {
		if (state == 16) return;		
		pendingScene = new JigsawScene(this, imageId, difficulty, width, height, resumed);
		
		keepSceneState = keepState;
		setTargetState(16);
	}

	public void startLevelScene(long imageId, int difficulty, int width, int height, boolean keepState, boolean resumed) {
		if (state == 18) return;		
		pendingScene = new JigsawScene2(this, imageId, difficulty, width, height, resumed);
		
		keepSceneState = keepState;
		setTargetState(18);
	}

	public void enterIdleScene(boolean fromMenu) {
		if (state == 1) return;		
		keepSceneState = fromMenu;
		
		setTargetState(1);
	}
	
	public void enterSettingsScene(boolean fromRestart) {
		if (state == 11) return;		
		pendingScene = new GameSelectScreen(this);
		
		keepSceneState = fromRestart;
		setTargetState(11);
	}

	public void enterLeaderboardScene(boolean fromRestart) {
		if (state == 12) return;		
		pendingScene = new FilmStripScreen(this);
		
		keepSceneState = fromRestart;
		setTargetState(12);
	}

	public void enterHelpScene(boolean fromRestart) {
		if (state == 13) return;		
		pendingScene = new SelectPackScreen(this);
		
		keepSceneState = fromRestart;
		setTargetState(13);
	}
	
	public void enterResultScene(boolean fromRestart, Intent data) {
		if (state == 14) return;		
		pendingScene = new CropScreen(this, data);
		
		keepSceneState = fromRestart;
		setTargetState(14);
	}

	public void enterShopScene(boolean fromRestart, int primary, int secondary, boolean option) {
		if (state == 15) return;		
		pendingScene = new UpgradeScene(this, primary, secondary, option);
		
		keepSceneState = fromRestart;
		setTargetState(15);
	}
	
	public void enterStoreScene(boolean fromRestart, int primary, int secondary, int tertiary) {
		if (state == 19) return;		
		pendingScene = new SharePremiumScreen(this, primary, secondary, tertiary);
		
		keepSceneState = fromRestart;
		setTargetState(19);
	}
	
	public void enterMainMenu() {
		if (state == 10) return;		
		pendingScene = new ScoreScreen(this);
		
		// The main menu is always entered without keeping state.
		keepSceneState = false;
		setTargetState(10);
	}
	
	private void setTargetState(int target) {
		this.targetState = target;
		
		if (this.state != this.targetState) {
			onSceneEnabled(false);
		}
	}
	
	private void clearSceneReady() {
		this.sceneReady = false;
	}
	
	private void reportLaunchStatus() {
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
			// Gameplay screens use track 2 in the tutorial. Otherwise the track follows the grid
			// size: 0 uses track 3, 4 uses track 2, and any other size uses track 4.
			default: {
				if (GameSettings.isTutorialEnabled()) {
					MusicPlayer.playMusic(context, 2);
				} else {
					switch (GameSettings.getGridSize()) {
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
	
	final AsyncTask<Void, Void, Void> createSwapTask() {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void ignored) {
				// The swap only happens once resources are loaded and the prepare task has set
				// sceneReady. Otherwise pendingScene stays queued and a later reloadScene can
				// retry it.
				if (!resourceManager.isLoaded()) return;
				if (!sceneReady) return;
				
				if (pendingScene != null) {
					SceneNode level = scene.getForeground();
					if (level != null) {
						level.setVisible(false);
					}
	
					currentScene = pendingScene;
					pendingScene = null;
					
					currentScene.onFocusChanged(keepSceneState);
					surface.setScreen(currentScene);
					surface.setAutoInvalidate(true);
					
					transitioning = false;
					// A back press that arrived during the transition was deferred by
					// requestReturn. It is replayed here, now that the new screen is current, and
					// the start music is skipped.
					if (restartPending) {
						handleBackPress();
					} else {
						reportLaunchStatus();
					}
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
	}
	
	private void refreshScene() {
		// Only loads when no screen is current. Otherwise the current screen is just paused or
		// resumed according to keepSceneState.
		if (currentScene == null) {
			beginSceneLoad();
		} else {
			currentScene.setPaused(keepSceneState);
		}
	}

	public void requestReturn() {
		// While a transition is running, the back press is only recorded. Acting on it now would
		// pick its target from a state whose screen is not shown yet.
		if (transitioning) {
			restartPending = true;
		} else {
			handleBackPress();
		}
	}
	
	private void handleBackPress() {
		if (currentScene != null) {
			currentScene.onLeave();
		}
		
		restartPending = false;
		// Screens reached by back press are entered with their state kept.
		keepSceneState = true;
		
		// the current screen handled the back press itself
		if (currentScene != null && currentScene.isTransparent()) return;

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
					enterSettingsScene(true);
				} else {
					enterSettingsScene(true);
				}
				
				break;
			}				
			case 11:
			case 14:
			case 15:
			case 19:
			{
				enterLeaderboardScene(true);
				break;
			}
			case 12:
			{
				enterHelpScene(true);
				break;
			}
			// Back from the idle screen finishes the activity. Target 0 matches no entered state.
			case 1:
			{
				targetState = 0;
				((Imageine) context).finish();
				
				break;
			}
			default: {
				enterIdleScene(true);
				break;
			}
		}
	}
	
	@Override
	protected void onSceneEnabled(boolean enabled) {
		if (surface == null || scene == null) return;
		
		// This does nothing when the target equals the current state, and nothing before surface
		// and scene exist. So setTargetState only starts a transition on a real change.
		if (state != targetState) {
			clearSceneReady();
			
			transitioning = true;
			previousState = state;
			state = targetState;
			
			// State 1 always shows a MainMenuScreen, whatever screen was pending.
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
					int crop = (int)((float)background.getWidth() / sceneAspect);
					int y = (background.getHeight() - crop) / 2;
					src = new Rect(0, y, background.getWidth(), y + crop);
				} else {
					int crop = (int)(background.getHeight() * sceneAspect);
					int x = (background.getWidth() - crop) / 2;
					src = new Rect(x, 0, x + crop, background.getHeight());
				}
					
				Rect dst = new Rect(0, 0, scene.getWidth(), scene.getHeight());
				canvas.drawBitmap(background, src, dst, null);
				
				BitmapSprite onScreenBg = new BitmapSprite(scene, bitmap);
				scene.setBackground(onScreenBg);	
				
				// The pixels are already drawn into bitmap, so the decoded source can be recycled.
				background.recycle();
				background = null;
				
				scene.setForeground(backgroundNode);
				
			}
			
		}.executeOnExecutor(executor);
	}
	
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
				if (currentScene != null) {
					scene.clearLayers();
					scene.clearAnimations();
					
					currentScene.onExit();
				}
				
				SceneNode level = scene.getForeground();
				if (level != null) {
					level.setVisible(true);
				}				
				boolean wasInMenu = false;
				
				// the ad is only shown on menu screens
				switch (targetState) {
					case 14:
					case 12:
					case 13:
					case 10:
					case 11:
					{
						wasInMenu = true;
						break;
					}
				}
				
				// The ad is toggled only when the menu or non-menu kind of the target changes.
				// Moving between two menu screens leaves it alone.
				if (wasInMenu != overlayActive) {
					if (overlayActive) {
						hideAdView();
					} else {
						showAdView();
					}
					
					overlayActive = wasInMenu;
				}
				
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
				// Cleared before onEnter runs so that a swap queued earlier cannot show a
				// half-entered screen.
				sceneReady = false;
			}

			@Override
			protected BaseScreen doInBackground(Void... params) {
				// onEnter runs on the worker thread, not the UI thread.
				BaseScreen target = pendingScene;
				if (target != null) target.onEnter();
				
				return target;
			}

			protected void applyEnter(BaseScreen result) {
				// A screen prepared for a scene that has since been replaced by a reset is dropped
				// without swapping.
				if (result == null || result.getScene() != scene) return;
				
				int lastState = previousState;
				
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
				if (state == 0) {
					targetState = defaultState;
					previousState = 0;
				} else {				
					// The state being shown becomes the target and state drops to 0, so the
					// recreated scene re-enters the same screen instead of seeing no change. From
					// a fresh start (state 0) the default state 1 is used.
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
				// purge only removes queued tasks that were cancelled. Tasks that are still live
				// stay queued and run before this reset's onPostExecute.
				executor.purge();
			}
		};
	}

	public Executor getExecutor() {
		return this.executor;
	}
	
	public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		if (currentScene!= null) {
			currentScene.onActivityResult(requestCode, resultCode, data);
		}
	}	
}
