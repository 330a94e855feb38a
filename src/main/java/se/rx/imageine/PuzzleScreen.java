/*
 * Builds and drives the puzzle screen's counter display and result dialogs. The constructor picks
 * the mode (4 in tutorial, 0 for a time countdown, any other value for a move countdown), sets the
 * counters from settings or from the saved GameConfig, and builds either a back button or a glass
 * panel showing the counter. startTimer and stopTimer add and remove timing animations on the
 * Scene, and tick counts one move; when time or moves run out, onFinished runs. showWinDialog and
 * showLoseDialog slide a result panel in from the right and attach the play button there.
 * saveState writes the counters back so a later construction with restore set can resume.
 */
package se.rx.imageine;

import android.graphics.Color;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Scene;
import se.rx.gl.animation.Tween;
import se.rx.gl.animation.TranslateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.gl.texture.BitmapUtils;
import se.rx.imageine.cache.CounterRegistry;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.codec.PreloadManager;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.TitledPanel;

/**
 * Helper class to handle all the display and UI elements of the actual puzzle screen.
 */
public class PuzzleScreen {

	public static int unsetValue = -1;
	public static int unsetIndex = -1;

	/**
	 * Endless one-second tween used only in mode 4; each repeat adds one to elapsedSeconds.
	 */
	private Tween elapsedTimer;
	/**
	 * Time-source reading at countdown start; remaining seconds are computed from it rather than
	 * from tween progress.
	 */
	private long timerStartMillis;
	private CountdownTimer countdownTimer;
	
	private TextSprite counterText;
	private BitmapSprite glassSprite;
	private TitledPanel resultPanel;
	
	private GlassPreview playButton;
	
	private GlassPreview previewButton; 
	
	// Back button, only created in mode 4.
	private GlassPreview backButton;
	
	/**
	 * Seconds last shown on the counter; the text is only rebuilt when the whole-second value
	 * changes.
	 */
	private int remainingSeconds;

	private int timeLimit;

	private int remainingMoves;

	private int moveLimit;
	
	/**
	 * Makes the stress mix and red text happen only once per screen when time runs low.
	 */
	private boolean lowTimeWarned = false;
	
	private SceneNode parent;

	/**
	 * Called when remainingMoves reaches 0 in tick or when the countdown finishes.
	 */
	private final Runnable onFinished;
	
	private final Scene view;

	private int size;

	private final BitmapUtils textureLoader;

	private SceneNode root;

	private int mode;

	/**
	 * elapsedSeconds and moveCount count up and are only shown and saved in mode 4.
	 */
	private int elapsedSeconds;

	private int moveCount;

	/**
	 * Constructs the Scene that makes up this "puzzle" screen, including the main elements that can be
	 * shown or hidden as the game progresses.
	 */
	public PuzzleScreen(Scene view, SceneNode parent, int size, Runnable onFinished, boolean restore) {
		
		this.parent = parent;
		this.onFinished = onFinished;
		this.view = view;
		this.size = size;
		this.textureLoader = BitmapUtils.getInstance(view.getContext().getResources());
		
		this.root = new SceneNode(view);
		
		int screenSize = size;
		// The icon is just under half the screen size, for example 98 pixels when size is 200.
		int iconSize = (int) (0.49f * screenSize);

		// Tutorial play always runs as mode 4; otherwise the mode comes from the play style
		// setting. Mode 0 counts down time and any other mode counts down moves.
		mode = GameSettings.isTutorialEnabled() ? 4 : GameSettings.getPlayStyle();

		// Counts are recorded only outside the tutorial.
		if (!GameSettings.isTutorialEnabled()) {
			CounterRegistry.recordCount(GameSettings.getGameMode(), GameSettings.getWorldId(),
					GameSettings.getImageIndex(), GameSettings.getSelectedLevel(), GameSettings.getPlayStyle());
		}
		
		GameConfig preferences = GameSettings.getPreferences();
		
		// No counter is shown in mode 4, only a back button.
		if (mode == 4) {

			if (restore) {
				elapsedSeconds = preferences.time;
				moveCount = preferences.moves;
			} else {
				elapsedSeconds = moveCount = 0;
			}
			backButton = new GlassPreview(this.view, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
			this.root.addChild(backButton);
		} else {

			/*
			 * Time left, or moves left to complete the puzzle. The sprite is the container with the glass
			 * texture and timer.
			 */
			glassSprite = new BitmapSprite(view,
					textureLoader.loadResource(R.drawable.glass_text_white_small, screenSize * 2, screenSize));

			BitmapSprite statsTimeOrMoves = new BitmapSprite(view, textureLoader.loadResource(mode == 0 ? R.drawable.time_holo
					: R.drawable.moves_holo, iconSize, iconSize));
			statsTimeOrMoves.alignTo(-0.5f, -0.5f, glassSprite, 0, 0);
			glassSprite.addChild(statsTimeOrMoves);

			// On restore, timeLimit is taken from preferences.time, which saveState wrote as the
			// seconds left, so the countdown and the win time start from what remained.
			if (mode == 0) {
				if (restore) {
					timeLimit = preferences.time;
				} else {
					timeLimit = GameSettings.getTimeLimit();
				}
				remainingSeconds = timeLimit;
			} else {
				// moveLimit always comes from settings while remainingMoves may be restored, so
				// moveLimit - remainingMoves still counts moves made before the save.
				moveLimit = GameSettings.getMoveLimit(); 
				if (restore) {
					remainingMoves = preferences.moves;
				} else {
					remainingMoves = moveLimit;
				}
			}

			
			// Mode 0 shows m:ss, for example 125 seconds as "2:05"; other modes show the plain
			// move count.
			String text = mode == 0 ? formatTime(remainingSeconds) : ""
					+ remainingMoves;
			
			counterText = new TextSprite(view, (int) (screenSize * 0.35f), text, Color.BLACK);
			counterText.alignTo(0.5f, 0.5f, glassSprite, 0.6f, 0.5f, true);
			glassSprite.addChild(counterText);

			this.root.addChild(glassSprite);
		}
		this.root.fitBoundsToAllChildren();
		
		// Created here but only attached to the result panel by the dialog methods.
		playButton = new GlassPreview(this.view, true, R.id.GLASS_PREVIEW_GREEN, R.id.SETUP_PLAY_HOLO);
		
		// Shown next to the play button unless the game mode is 2.
		previewButton = new GlassPreview(this.view, false, R.id.GLASS_PREVIEW_GREEN, R.id.JIGSAW_PREVIEW_BUTTON);
	}

	/**
	 * Mode 1 writes moves, mode 0 writes seconds left, and mode 4 writes both elapsed counters;
	 * any other mode writes nothing.
	 */
	public void saveState() {
		GameConfig preferences = GameSettings.getPreferences();
		switch (mode) {
		case 1:
			preferences.moves = remainingMoves;
			break;
		case 0:
			preferences.time = remainingSeconds;
			break;
		case 4:
			preferences.time = elapsedSeconds;
			preferences.moves = moveCount;
			break;
		}
	}
	
	/**
	 * Seconds under 10 get a leading zero, so 65 becomes "1:05" and 600 becomes "10:00".
	 */
	public static String formatTime(long remainingSeconds) {
		long minutes = remainingSeconds / 60;
		long seconds = remainingSeconds % 60;
		return "" + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds);
	}


	public SceneNode getRoot() {
		return root;
	}

	public GlassPreview getPlayButton() {
		return playButton;
	}


	public GlassPreview getPreviewButton() {
		return previewButton;
	}


	public GlassPreview getBackButton() {
		return backButton;
	}

	public SceneNode getResultPanel() {
		return resultPanel;
	}

	/**
	 * Creates a dialog telling the player that the puzzle was solved. 
	 */
	public void showWinDialog() {
		
		String text = null;
		boolean gameCompletedUnderRecordTime = false;
		
		// The panel is 0.35 of size high and 1.1 times that wide, for example 70 by 77 when size
		// is 200.
		int width = (int) (size * 0.35f);

		resultPanel = new TitledPanel(view, (int) (width * 1.1f), width, view.getWidth(),
				true);
		resultPanel.addTitle(view.getString(R.string.header_congratulations));
			
		switch (mode) {
		case 4:
			// Tutorial results are checked as records for both moves and time.
			int usedTime = elapsedSeconds;
			int usedMoves = moveCount;
			// Tutorial records pass 3 for moves and 2 for time where the other modes pass the play
			// style.
			boolean movesRecord = CounterRegistry.tryRecord(GameSettings.getGameMode(),
					GameSettings.getWorldId(), GameSettings.getImageIndex(),
					GameSettings.getDifficultyValue(), 3, usedMoves);
			
			boolean timeRecord = CounterRegistry.tryRecord(GameSettings.getGameMode(),
					GameSettings.getWorldId(), GameSettings.getImageIndex(),
					GameSettings.getDifficultyValue(), 2, usedTime);

			resultPanel.addLabel(view.getFormattedString(
					timeRecord ? R.string.text_level_solved_time_record: R.string.text_level_solved_time,
							formatTime(usedTime)));
			resultPanel.addLabel(view.getFormattedString(
					movesRecord ? R.string.text_level_solved_moves_record: R.string.text_level_solved_moves,
							Integer.valueOf(usedMoves)));
			
			break;
		case 0:
			
			// Time used is the limit minus what was left, for example 180 - 45 = 135, shown as
			// "2:15".
			int timeSpent = timeLimit - remainingSeconds;
			// Paid games add the result to the scoreboard; others try to set a per-level record,
			// which adds the "new record" label.
			if (GameSettings.isPaid()) {
				GameSettings.getScoreboard().addPlayer(timeSpent);
			} else {
				gameCompletedUnderRecordTime = CounterRegistry.tryRecord(GameSettings.getGameMode(),
						GameSettings.getWorldId(), GameSettings.getImageIndex(),
						GameSettings.getDifficultyValue(), GameSettings.getPlayStyle(), timeSpent);
			}
			text = "You solved the puzzle in "
					+ formatTime(timeSpent)
					+ " (" + formatTime(remainingSeconds)
					+ " remaining).";
			break;
		case 1:
			if (GameSettings.isPaid()) {
				GameSettings.getScoreboard().addPlayer(moveLimit - remainingMoves);
			} else {
				gameCompletedUnderRecordTime = CounterRegistry.tryRecord(GameSettings.getGameMode(),
						GameSettings.getWorldId(), GameSettings.getImageIndex(),
						GameSettings.getDifficultyValue(), GameSettings.getPlayStyle(), moveLimit - remainingMoves);
			}
			text = "You solved the puzzle in "
				+ (moveLimit - remainingMoves) + " moves"
				+ " (" + remainingMoves + " moves remaining).";
			break;
		}
			
		if (text != null) {
			resultPanel.addLabel(text);
		}
		if (gameCompletedUnderRecordTime) {
			resultPanel.addLabel("Your new record!");
		}
		// Places the panel's left edge on the view's right edge; the tween below moves it left by
		// the view width so it slides into view.
		resultPanel.alignTo(0, 0.5f, view, 1.0f, 0.5f);
		parent.addChild(resultPanel);

		// Game mode 2 gets a centred play button and no preview button.
		if (GameSettings.getGameMode() == 2) {
			playButton.alignTo(0.5f, 0, resultPanel, 0.5f, 1, true);
			resultPanel.addChild(playButton);
		} else {
			playButton.alignTo(0f, 0, resultPanel, 0.5f, 1, true);
			resultPanel.addChild(playButton);
			previewButton.alignTo(1f, 0, resultPanel, 0.5f, 1, true);
			resultPanel.addChild(previewButton);
		}
		
		TranslateTween animation = TweenPool.getInstance().obtainTranslate(resultPanel,
				-view.getWidth(), 0, 500, InterpolatorCache.overshoot());
		
		view.addAnimation(animation);
		
		// Game data is saved in the background once the win panel is built.
		PreloadManager.getInstance().saveInBackground(view.getContext());
	}

	/**
	 * Creates a dialog telling the player that the puzzle wasn't solved in time or within the moves.
	 */
	public void showLoseDialog() {

		int width = (int) (size * 0.35f);
		resultPanel = new TitledPanel(view, (int) (width * 1.1f), width, view.getWidth(),
				true);
		switch (mode) {
		case 4:
			resultPanel.addLabel("You failed to solve the puzzle. Please try again...");
			break;

		case 0:
			resultPanel.addTitle("Out of time!");
			if (GameSettings.isPaid()) {
				GameSettings.getScoreboard().addPlayer(0);
				resultPanel.addLabel("The time has run out.");
			} else {
				resultPanel.addLabel("The time has run out. Please try again...");
			}
			break;
		case 1:
			resultPanel.addTitle("Out of moves!");
			if (GameSettings.isPaid()) {
				GameSettings.getScoreboard().addPlayer(0);
				resultPanel.addLabel("You used up all moves.");
			} else {
				resultPanel.addLabel("You used up all moves. Please try again...");
			}
			break;
		}
		resultPanel.alignTo(0, 0.5f, view, 1.0f, 0.5f);
		parent.addChild(resultPanel);
		
		playButton.alignTo(0.5f, 0, resultPanel, 0.5f, 1, true);
		resultPanel.addChild(playButton);
		
		TranslateTween animation = TweenPool.getInstance().obtainTranslate(resultPanel,
				-view.getWidth(), 0, 500, InterpolatorCache.overshoot());
		view.addAnimation(animation);
	}

	
	/**
	 * moveCount always goes up, but remainingMoves only changes while positive; in modes 0 and 4
	 * it stays 0, so counterText, which mode 4 lacks, is never touched.
	 */
	public void tick() {
		moveCount++;
		if (remainingMoves > 0) {
			remainingMoves--;
			// With 10 moves left the music switches to the stress layer and the counter turns red.
			if (remainingMoves == 10) {
				MusicPlayer.setStressMix();
				counterText.setTextColor(Color.RED, false);
			}
			// onFinished runs before the counter text is updated to 0.
			if (remainingMoves == 0) {
				onFinished.run();
			}
			counterText.setText("" + remainingMoves);
			counterText.alignTo(0.5f, 0.5f, glassSprite, 0.6f, 0.5f, true);
		}
	}
	
	/**
	 * Keep track of elapsed time or a time limit depending on the game mode. 
	 */
	public void startTimer() {
		switch (mode) {
		case 4:
			elapsedTimer = new Tween(null, 1000, InterpolatorCache.linear()) {
				
			};
			// A repeat count of -1 keeps the tween repeating until stopTimer removes it.
			elapsedTimer.setRepeatCount(-1);
			// The first second starts 16 ms after the current time-source reading.
			elapsedTimer.setStartTime(view.getTimeSource().getTime() + 16);
			elapsedTimer.setOnRepeat(new Runnable() {
				
				@Override
				public void run() {
					elapsedSeconds++;
				}
			});
			view.addAnimation(elapsedTimer);
			break;
		case 0:
			// The tween lasts the whole limit in milliseconds, for example 90000 ms for a
			// 90-second limit.
			countdownTimer = new CountdownTimer(timeLimit * 1000);
			timerStartMillis = view.getTimeSource().getTime() + 16;
			countdownTimer.setStartTime(timerStartMillis);
			countdownTimer.setOnRepeat(new Runnable() {

				@Override
				public void run() {
					// Clearing the field makes stopTimer skip its recomputation once time has run
					// out.
					countdownTimer = null;
					onFinished.run();
				}

			});
			view.addAnimation(countdownTimer);
			break;
		}
	}

	/**
	 * Stop/Pause the timer. Updates the display to reflect the remaining time left.
	 */
	public void stopTimer() {
		switch (mode) {
		case 4:
			view.removeAnimation(elapsedTimer);
			elapsedTimer = null;
			break;
		case 0:
			if (countdownTimer != null) {
				view.removeAnimation(countdownTimer);
				countdownTimer = null;
				// Example: limit 90, start 1000 ms, now 31500 ms gives 30500 / 1000 = 30 seconds
				// used and 60 left; the result is clamped to 0.
				int remainingSeconds = (int) Math.max(timeLimit - ((view.getTimeSource().getTime() - timerStartMillis) / 1000L), 0L);
				if (remainingSeconds != this.remainingSeconds) {
					this.remainingSeconds = remainingSeconds;
					counterText.setText(formatTime(this.remainingSeconds));
					counterText.alignTo(0.5f, 0.5f, glassSprite, 0.6f, 0.5f, true);
				}
			}
			// Stopping the timer in modes 0 and 1 returns the music to the calm layer.
			MusicPlayer.setCalmMix();
			break;
		case 1:
			MusicPlayer.setCalmMix();
			break;
		}
	}

	/**
	 * Ignores the progress value and reads the time source instead, so the display follows wall
	 * time from timerStartMillis.
	 */
	private class CountdownTimer extends Tween {
		public CountdownTimer(long duration) {
			setup(null, duration, InterpolatorCache.linear());
		}

		@Override
		protected void applyProgress(float progress) {
			
			if (mode == 0) {
				
				int remainingSeconds = (int) Math.max(timeLimit - ((view.getTimeSource().getTime() - timerStartMillis) / 1000L), 0L);
			
				if (remainingSeconds != PuzzleScreen.this.remainingSeconds) {
					// Once 20 or fewer seconds remain, the stress mix and red text are applied a
					// single time.
					if (!lowTimeWarned && remainingSeconds <= 20) {
						MusicPlayer.setStressMix();
						lowTimeWarned = true;
						counterText.setTextColor(Color.RED, false);
					}
					PuzzleScreen.this.remainingSeconds = remainingSeconds;
					counterText.setText(formatTime(PuzzleScreen.this.remainingSeconds));
					counterText.alignTo(0.5f, 0.5f, glassSprite, 0.6f, 0.5f, true);
				}
			}
		}
	}
}
