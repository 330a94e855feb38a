/*
 * Between rounds of a multi-player game, this screen shows either the next player's turn with a
 * PLAY button or, once the scoreboard is full, the ranking with a CONTINUE button. onEnter sizes
 * the buttons from the scene height and registers their textures. onFocusChanged then builds the
 * panel and button layers from those sizes and sets ready. onTouchEvent does nothing until ready
 * is set, then starts the next round with the seed read at construction or returns to image
 * selection. onExit releases textures no longer in use.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.gl.api.Timeline;
import se.rx.gl.animation.TweenPool;
import se.rx.imageine.R;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.Scoreboard;
import se.rx.imageine.effects.SpinningGlassButton;
import se.rx.imageine.effects.TitledPanel;

public class ScoreScreen extends BaseScreen {
	
	private final Timeline clock;
	private final BitmapCache textures;
	private final BitmapUtils bitmapLoader;
	private final TweenPool animator;
	private Random random;
	
	private int textSize;
	private int lineHeight;
	private int iconSize;
	
	private int panelHeight;
	private int buttonHeight;
	private final int margin;
	private final long gameSeed;

	private SpinningGlassButton continueButton;
	private SpinningGlassButton playButton;
	
	private boolean ready;



	public ScoreScreen(ImagineGameView host) {
		super(host);
		
		Resources res = host.getContext().getResources();
		clock = this.scene.getTimeSource();
		textures = this.scene.getBitmapCache();
		bitmapLoader = BitmapUtils.getInstance(res);
		animator = TweenPool.getInstance();
		random = new Random(System.currentTimeMillis());
		
		// 8 dp converted to pixels for the current display density.
		margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
		
		// Read once, when the screen is built; 0 when there is no scoreboard. Every round started
		// from this screen gets this same seed.
		gameSeed = GameSettings.getScoreboard() != null ? GameSettings.getScoreboard().getSeed() : 0;
	}
	
	

	@Override
	public void onEnter() {
		// Example: scene height 1920 with a margin of 24 px gives panelHeight 432, buttonHeight
		// 108, textSize 37, lineHeight 40, iconSize 54 and width 333.
		panelHeight = scene.getHeight() / 4 - margin * 2;
		buttonHeight = panelHeight * 120 / 480;
		textSize = (int)(buttonHeight * 0.35f);
		lineHeight = (int)(textSize * 1.1f);
		iconSize = (int)(buttonHeight * 0.5f);
		int width = panelHeight * 370 / 480;
		// The buttons made in onFocusChanged look up these textures by id, so onEnter has to run
		// before that.
		textures.putDrawable(R.id.GLASS_BUTTON_GREEN, R.drawable.glass_button_green, width, buttonHeight);
		textures.putDrawable(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, buttonHeight, buttonHeight);
		textures.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, iconSize, iconSize);
	}

	@Override
	public void onExit() {
		textures.recycleUnused();
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
		Scoreboard scoreboard = GameSettings.getScoreboard();
		if(scoreboard != null) {
			if(scoreboard.isFull()) {
				// The ranking panel uses width/15 where the single-player panel uses width/10.
				TitledPanel panel = new TitledPanel(scene, scene.getWidth()/15, textSize, scene.getHeight(), true);
				
				ArrayList<Scoreboard.PlayerScore> ranking = scoreboard.getRanking();
				panel.addTitle("TOP PLAYERS");
				for(int i = 0; i < ranking.size(); i++) {
					Scoreboard.PlayerScore player = ranking.get(i);
					// A score of 0 marks a failed round. Other scores show as a time when the play
					// style is 0 and as a move count otherwise.
					if(player.getScore() == 0) {
						panel.addLabel(player.getName()+" - failed");
					} else {
						panel.addLabel(player.getName()+" - "+(GameSettings.getPlayStyle() == 0 ? "Time: "+PuzzleScreen.formatTime(player.getScore()) : "Moves: "+player.getScore()));
					}
				}
				panel.alignTo(0.5f, 0.5f, scene, 0.5f, 0.5f);
				
				scene.addLayer(panel);
				
				continueButton = new SpinningGlassButton(scene, "CONTINUE", textSize, true, false, R.id.GLASS_BUTTON_GREEN, R.id.GLASS_PREVIEW_GREEN, R.id.SETUP_PLAY_HOLO);
				// Puts the button's top centre on the panel's bottom centre.
				continueButton.alignTo(0.5f, 0f, panel, 0.5f, 1f);
				scene.addLayer(continueButton);
			} else {
				TitledPanel panel = new TitledPanel(scene, scene.getWidth()/10, textSize, scene.getHeight(), true);
				// The next player is one past those already scored, so two recorded scores give
				// "Player 3".
				panel.addTitle("Player "+(scoreboard.getPlayerCount()+1));
				panel.alignTo(0.5f, 0.5f, scene, 0.5f, 0.5f);
				
				scene.addLayer(panel);
				
				playButton = new SpinningGlassButton(scene, "PLAY", textSize, true, false, R.id.GLASS_BUTTON_GREEN, R.id.GLASS_PREVIEW_GREEN, R.id.SETUP_PLAY_HOLO);
				playButton.alignTo(0.5f, 0f, panel, 0.5f, 1f);
				scene.addLayer(playButton);
			}
		}
		// Set even when there is no scoreboard, in which case neither button exists and touches
		// have no effect.
		ready = true;
	}

	@Override
	public void setPaused(boolean paused) {
		// Ignores the flag and starts a scene load on both pause and resume.
		host.beginSceneLoad();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(ready) {
			float x = event.getX();
			float y = event.getY();
			final int action = event.getAction();
			// Only a primary or secondary finger press is handled; moves and releases are ignored.
			if(action == MotionEvent.ACTION_DOWN || (action != MotionEvent.ACTION_MOVE && action == MotionEvent.ACTION_POINTER_DOWN)) {
				if(playButton != null && playButton.containsPoint(x, y)) {
					// Start the next player's round in the selected game mode
					switch(GameSettings.getGameMode()) {
						case 0:
							// Each mode derives its size arguments from the selected level. For
							// level 3, this call gets 7, memory and swap get 6, the slider gets 5
							// and 4, fifteen gets 4, and circles gets 3 and 7.
							host.startJigsawGame(gameSeed, 5 + (GameSettings.getSelectedLevel() - 2) * 2, GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
						break;
							
						case 1:
							host.startSliderGame(gameSeed, GameSettings.getSelectedLevel() + 2, GameSettings.getSelectedLevel() + 1, GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
						break;
							
						case 2:
							host.startMemoryGame(gameSeed, 4 + (GameSettings.getSelectedLevel() - 2) * 2, GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
						break;
							
						case 3:
							host.startFifteenGame(gameSeed, GameSettings.getSelectedLevel() + 1, GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
						break;
							
						case 4:
							host.startCirclesGame(gameSeed, GameSettings.getSelectedLevel(), 5 + (GameSettings.getSelectedLevel() - 2) * 2, GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
						break;
							
						case 5:
							host.startSwapGame(gameSeed, 4 + (GameSettings.getSelectedLevel() - 2) * 2, GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
						break;
						
						// An unknown game mode ignores the press.
						default:
						break;
					}
				} else if(continueButton != null && continueButton.containsPoint(x, y)) {
					host.enterImageSelectScene(true);
				}
			}
		}
		// Returns true in every case, so every touch is consumed, including those that arrive
		// before ready is set.
		return true;
	}
	
}
