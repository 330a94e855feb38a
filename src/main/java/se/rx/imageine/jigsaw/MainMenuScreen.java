/*
 * Builds and runs the main menu: a column of glass toggle buttons, a tilted group of three framed
 * sample photos under a logo, and a separate credits layer that swaps with the menu. onEnter sizes
 * textures from the screen and registers them in the shared bitmap cache, then lays out both
 * layers hidden. onFocusChanged adds both layers and fades the menu in. onTouchEvent sends a press
 * to whichever button is hit on the visible layer. Music state is read from and written to
 * GameSettings, and whether a saved game exists decides whether a resume button is built.
 */
package se.rx.imageine.jigsaw;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.MotionEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.gl.api.Timeline;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.MusicPlayer;
import se.rx.imageine.R;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.GlassToggleButton;
import se.rx.imageine.effects.TitledPanel;

public class MainMenuScreen extends BaseScreen {
	private boolean shown;
	
	private GlassToggleButton playButton;
	private GlassToggleButton resumeButton;
	private GlassToggleButton aboutButton;
	private GlassToggleButton upgradeButton;
	private GlassToggleButton musicButton;
	
	private GlassPreview backButton;
	private TextSprite privacyButton;

	/**
	 * Framed sample photos shown beside the buttons; only used during layout.
	 */
	private PhotoFrame.PhotoFrameGroup carouselItem1;
	private PhotoFrame.PhotoFrameGroup carouselItem2;
	private PhotoFrame.PhotoFrameGroup carouselItem3;
	private BitmapSprite logo;

	/**
	 * Full-screen credits layer, hidden until the about button swaps it with menuRoot.
	 */
	private SceneNode creditsRoot;

	/**
	 * Starts hidden; fadeIn in onFocusChanged brings it up.
	 */
	private SceneNode menuRoot;
	
	private final BitmapUtils bitmapFactory;
	private final TweenPool animator;
	private final Timeline clock;
	private final BitmapCache textures;
	
	public MainMenuScreen(ImagineGameView host) {
		super(host);
		Resources resources = host.getContext().getResources();
		// Unlike CropScreen, the scene is read directly here, so it must already be set when this
		// is constructed.
		clock = scene.getTimeSource();
		textures = scene.getBitmapCache();
		bitmapFactory = BitmapUtils.getInstance(resources);
		animator = TweenPool.getInstance();
	}
	
	@Override
	public void onEnter() {
		menuRoot = new SceneNode(scene, scene.getWidth(), scene.getHeight());
		menuRoot.setVisible(false);	
		
		// Button width is a quarter of the menu minus double padding; gold buttons use a 960:240
		// ratio and the large play button 740:240. Example: width 240 gives heights 60 and 77, and
		// icon sizes 30 and 38.
		int width = (int)(menuRoot.getWidth() / 4 - host.getPadding() * 2);
		int gold_button_height = width *  240 / 960;
		int playbutton_height =  width * 240 / 740;
		int small_button_texture_size = (int)(gold_button_height * 0.5f);
		int large_button_texture_size = (int)(0.5f * playbutton_height);
		int small_button_text_size = (int)(gold_button_height * scene.getDimension(R.dimen.main_menu_small_button_text_multiplier));
		int large_button_text_size = (int)(playbutton_height * scene.getDimension(R.dimen.main_menu_large_button_text_multiplier));
		
		// Each screen puts its own drawables under these shared ids in onEnter; CropScreen uses
		// GLASS_BUTTON_WHITE and GLASS_BUTTON_GREEN with other images and sizes.
		textures.putDrawable(R.id.GLASS_BUTTON_WHITE,R.drawable.glass_text_window_white, width, gold_button_height);
		textures.putDrawable(R.id.GLASS_BUTTON_GREEN_LARGE,R.drawable.glass_button_green, width, playbutton_height);
		textures.putDrawable(R.id.GLASS_BUTTON_GREEN,R.drawable.glass_text_window_green, width, gold_button_height);
		textures.putDrawable(R.id.GLASS_BUTTON_GOLD,R.drawable.glass_text_window_gold, width, gold_button_height);
		textures.putDrawable(R.id.GLASS_BUTTON_OFF,R.drawable.glass_text_window_off, width, gold_button_height);
		textures.putDrawable(R.id.GLASS_PREVIEW_OFF,R.drawable.glass_preview_white, playbutton_height, playbutton_height);
		textures.putDrawable(R.id.SETUP_PLAY_HOLO,R.drawable.play_holo, large_button_texture_size, large_button_texture_size);
		textures.putDrawable(R.id.MAIN_MENU_UPGRADE_HOLO,R.drawable.upgrade_holo, small_button_texture_size, small_button_texture_size);		
		textures.putDrawable(R.id.MAIN_MENU_ABOUT_HOLO,R.drawable.about_holo, small_button_texture_size, small_button_texture_size);	
		textures.putDrawable(R.id.MAIN_MENU_MUSIC_HOLO,R.drawable.music_holo, small_button_texture_size, small_button_texture_size);
		textures.putDrawable(R.id.MAIN_MENU_BACK_HOLO,R.drawable.back_holo, large_button_texture_size, large_button_texture_size);		

		
		SceneNode buttons = new SceneNode(scene);
		upgradeButton = new GlassToggleButton(scene, scene.getString(R.string.button_upgrade),small_button_text_size, true, false, R.id.GLASS_BUTTON_GOLD, R.id.MAIN_MENU_UPGRADE_HOLO);
		// Each button's top-left is aligned to the group's current bottom-left, and
		// addChildAndGrowBounds then extends the group, so buttons stack downward in the order
		// they are added.
		upgradeButton.alignTo(0, 0, buttons, 0, 1);
		buttons.addChildAndGrowBounds(upgradeButton);
		
		musicButton = new GlassToggleButton(scene, scene.getString(R.string.button_music), small_button_text_size, GameSettings.isMusicEnabled(), false,  R.id.GLASS_BUTTON_WHITE, R.id.MAIN_MENU_MUSIC_HOLO);
		musicButton.alignTo(0, 0, buttons, 0, 1);
		// The double-padding shift leaves a gap above the music button.
		musicButton.translate(0, host.getPadding() * 2);
		buttons.addChildAndGrowBounds(musicButton);
		
		aboutButton = new GlassToggleButton(scene, scene.getString(R.string.button_about), small_button_text_size, true, false, R.id.GLASS_BUTTON_WHITE, R.id.MAIN_MENU_ABOUT_HOLO);
		aboutButton.alignTo(0, 0, buttons, 0, 1);
		buttons.addChildAndGrowBounds(aboutButton);
		
		// A mode of -1 means there is no saved game. With a save, play shrinks and resume
		// gets the large green style. Without one, resumeButton stays null and the touch handler
		// checks for that.
		boolean hasSaveGame = GameSettings.getPreferences().mode != -1;
		if(hasSaveGame) {
			playButton = new GlassToggleButton(scene, scene.getString(R.string.button_play), small_button_text_size, true, false, R.id.GLASS_BUTTON_GREEN, R.id.SETUP_PLAY_HOLO);
			playButton.alignTo(0, 0, buttons, 0, 1);
			resumeButton = new GlassToggleButton(scene, scene.getString(R.string.button_resume), large_button_text_size, true, false, R.id.GLASS_BUTTON_GREEN_LARGE, R.id.SETUP_PLAY_HOLO);
		} else {
			playButton = new GlassToggleButton(scene, scene.getString(R.string.button_play), large_button_text_size, true, false, R.id.GLASS_BUTTON_GREEN_LARGE, R.id.SETUP_PLAY_HOLO);
			playButton.alignTo(0, 0, buttons, 0, 1);
			playButton.translate(0, host.getPadding() * 2);
			resumeButton = null;
		}
		
		buttons.addChildAndGrowBounds(playButton);
		if(resumeButton != null) {
			resumeButton.alignTo(0, 0, buttons, 0, 1);
			resumeButton.translate(0, host.getPadding() * 2);	
			buttons.addChildAndGrowBounds(resumeButton);
		}

		// Centres the button column at about five sixths of the menu width.
		buttons.alignTo(0.5f, 0.5f, menuRoot,0.83333f, 0.5f, true);
		menuRoot.addChild(buttons);
		
		SceneNode carousel = new SceneNode(scene);
		// Photo size is the smaller of a third of the width and 55% of the height; the value
		// drawFrame returns is the size each sample photo is loaded at.
		int MAX_PHOTO_SIZE = Math.min((int)(menuRoot.getWidth() * .33f), (int)(menuRoot.getHeight() * 0.55f));
		int frameThickness = PhotoFrame.drawFrame(textures, MAX_PHOTO_SIZE, 1);

		carouselItem1 = PhotoFrame.createFrame(textures, scene, new BitmapSprite(scene, bitmapFactory.loadResource(R.drawable._nature_7, frameThickness, frameThickness)));
		// The first and third photos are rotated in opposite directions, and each later photo is
		// placed relative to the one before, so they overlap.
		carouselItem1.setRotationRelativePivot(15, 0, 0);
		carousel.addChild(carouselItem1);
		
		carouselItem2 = PhotoFrame.createFrame(textures, scene, new BitmapSprite(scene, bitmapFactory.loadResource(R.drawable._nature_8, frameThickness, frameThickness)));
		carouselItem2.alignTo(1, 0, carouselItem1, 0.62f, 0.05f);
		carousel.addChild(carouselItem2);
		
		carouselItem3 = PhotoFrame.createFrame(textures, scene, new BitmapSprite(scene, bitmapFactory.loadResource(R.drawable._food_5, frameThickness, frameThickness)));
		carouselItem3.alignTo(1, 0, carouselItem2, 0.60f, 0.25f);
		carouselItem3.setRotationRelativePivot(-20, 0, 0);	
		carousel.addChild(carouselItem3);
		
		// Bounds are fitted before adding the logo so its width is 80% of the three photos' span,
		// e.g. 500 gives a height of 85, then fitted again to include it.
		carousel.fitBoundsToAllChildren();

		int w = (int)(carousel.getWidth() * 0.80f);
		int h = w * 149 / 868;
		logo = new BitmapSprite(scene, bitmapFactory.loadResource(R.drawable.imageine, w, h));
		logo.alignTo(0.5f, -0.15f, carousel,0.5f, 1f);
		carousel.addChild(logo);
		
		carousel.fitBoundsToAllChildren();
		// Puts the carousel's right edge at two thirds of the menu width, left of the buttons.
		carousel.alignTo(1, 0.5f, menuRoot, 0.667f, 0.5f);
		menuRoot.addChild(carousel);
		
		creditsRoot = new SceneNode(scene,scene.getWidth(), scene.getHeight());
		creditsRoot.alignTo(0,0,menuRoot,0,0);
		creditsRoot.setVisible(false);
		
		// Row height is a 26th of the screen height, with titles 1.1 rows; 1040 gives rows of 40
		// and titles of 44.
		int row = (int)(creditsRoot.getHeight() / 26);
		TitledPanel credits = new TitledPanel(scene, (int)(row * 1.1f), row, (int)creditsRoot.getWidth(), true);
		credits.addTitle(scene.getString(R.string.header_game_by));
		credits.addLabel("JOHN \"JDOE\" DOE");
		
		credits.addTitle(scene.getString(R.string.header_music));
		credits.addLabel("\u00a9 2017 JANE ROE");
		
		credits.addTitle(scene.getString(R.string.header_translators));
		credits.addLabel("ITALIAN - MARIO ROSSI");
		credits.addLabel("RUSSIAN - IVAN PETROV");
		
		credits.addTitle(scene.getString(R.string.header_special_thanks_to));
		credits.addLabel(scene.getString(R.string.text_special_thanks_to));
		
		credits.alignTo(.5f, .5f, creditsRoot,.5f,.5f);
		creditsRoot.addChild(credits);
		backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
		// Places the back button at the left padding, vertically centred in the space above the
		// credits panel.
		backButton.translate(host.getPadding(), credits.getTop() / 2 - backButton.getHeight() / 2);
		creditsRoot.addChild(backButton);
		
		// Previews are a quarter of the smaller screen side; the loading text keeps a 395:145
		// ratio, so a 720x1280 screen gives 180 previews and a 245x90 loading texture.
		final int MAX_PREVIEW_SIZE = Math.min(scene.getHeight() / 4, scene.getWidth() / 4);
		textures.putDrawable(R.id.SETUP_GAME_JIGSAW_PREVIEW,R.drawable.preview_jigsaw, MAX_PREVIEW_SIZE, MAX_PREVIEW_SIZE);
		textures.putDrawable(R.id.SETUP_GAME_MEMORY_PREVIEW,R.drawable.preview_memory, MAX_PREVIEW_SIZE, MAX_PREVIEW_SIZE);
		textures.putDrawable(R.id.SETUP_GAME_FIFTEEN_PREVIEW,R.drawable.preview_fifteen, MAX_PREVIEW_SIZE, MAX_PREVIEW_SIZE);
		textures.putDrawable(R.id.SETUP_GAME_SLIDE_PREVIEW,R.drawable.preview_slider, MAX_PREVIEW_SIZE, MAX_PREVIEW_SIZE);
		textures.putDrawable(R.id.LOADING_TEXT,R.drawable.loading, MAX_PREVIEW_SIZE / 2 * 395 / 145,  MAX_PREVIEW_SIZE / 2);
		
		
		String discount_start = "2018-03-12 00:00:00 GMT";
		String discount_end = "2018-03-19 23:59:00 GMT";
		// The discount badge is attached beside the upgrade button only while the current time
		// falls in the fixed range.
		boolean isDiscount = isInDateRange(discount_start, discount_end);
		if(isDiscount) {
			BitmapSprite discount = new BitmapSprite(scene, bitmapFactory.loadResource(R.drawable.discount, width, width / 2));
			discount.alignTo(0.8f, .4f, upgradeButton, 0, 0.5f);
			menuRoot.addChild(discount);	
		}

	}
	
	 /**
	  * True only if both strings parse and now lies within the inclusive range; a ParseException
	  * leaves the result false.
	  */
	 private boolean isInDateRange(String startDate,String endDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-M-dd hh:mm:ss z" );
		boolean inRange = false;
		try {
		  long now = System.currentTimeMillis();
		  inRange = (dateFormat.parse(startDate).getTime() <= now) &&  (dateFormat.parse(endDate).getTime() >= now);
		} catch (ParseException e) {}

		return inRange;
	 }
	
	@Override
	public boolean isTransparent() {
		// When the credits are showing, this slides them out, slides the menu in 400 clock units
		// later and returns true; otherwise it returns false and changes nothing.
		if(creditsRoot.isVisible()) {
			slideOut(creditsRoot,false,false,clock.getTime());
			slideIn(menuRoot,false,clock.getTime() + 400);
			return true;
		}
		return false;
	}

	@Override
	public void onExit() {
		textures.recycleUnused();
	}
	
	@Override
	public void onFocusChanged(boolean focused){		
		// Both layers are added, but only the menu fades in; the credits stay hidden until
		// requested.
		scene.addLayer(menuRoot);
		scene.addLayer(creditsRoot);
		fadeIn(menuRoot, clock.getTime());
		shown = true;

	}	
	
	@Override
	public void setPaused(boolean paused) {
		shown = false;
		fadeOut(menuRoot, true, clock.getTime());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!shown || isBlocking())
			return true;
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			if(menuRoot.isVisible()) {
				// Flips the stored music setting, updates the button to match, and starts or stops
				// playback accordingly.
				if(musicButton.containsPoint(x, y)) {
					boolean newState = !GameSettings.isMusicEnabled();
					musicButton.setActive(newState);
					GameSettings.setMusicEnabled(newState);
					if(newState)
						MusicPlayer.playMusic(host.getContext(), 1);
					else
						MusicPlayer.stopMusic();
				} else if(aboutButton.containsPoint(x, y)) {
					// The about and back buttons swap the layers instantly; only isTransparent
					// animates the swap.
					menuRoot.setVisible(false);	
					creditsRoot.setVisible(true);	

				} else if(resumeButton != null && resumeButton.containsPoint(x, y)) {
					// Resume first tries to resume the saved game and falls back to the pack
					// select scene, as Play does.
					boolean handled = host.resumeSavedGame();
					if(!handled)
						host.enterPackSelectScene(false);
				} else if (playButton.containsPoint(x, y)) {
					host.enterPackSelectScene(false);
				} else if(upgradeButton != null && upgradeButton.containsPoint(x, y)) {
					try {
						// Opens the store page through the market scheme; if no activity handles
						// it, the same page is opened as a web URL.
						scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
				                Uri.parse("market://details?id="+"se.rx.imageine.premium")));
					} catch (ActivityNotFoundException anfe) {
						scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
		                Uri.parse("https://play.google.com/store/apps/details?id="+"se.rx.imageine.premium")));
					}
				} 
			} else if(creditsRoot.isVisible()) {
				if(backButton.containsPoint(x, y)) {
					creditsRoot.setVisible(false);	
					menuRoot.setVisible(true);	
				} else if(privacyButton != null && privacyButton.containsPoint(x, y)) {
					String url = "http://developer.example/privacy_policy_imageine_premium.html";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					host.getContext().startActivity(i);
				}
			}
		}
		}
		return true;
	}



}
