/*
 * Builds and runs the game-selection screen: a two-row grid of eight framed game previews, plus a
 * leather side panel that starts off-screen to the right and holds high scores, a piece-count
 * chooser, a controls chooser and a start button. onEnter sizes and caches every bitmap in the
 * shared BitmapCache and assembles the scene graph under screenRoot. onFocusChanged must come
 * after it, because it adds that root as a layer, selects the preview for GameSettings' game mode
 * and fades the screen in. On ACTION_DOWN, touches write the chosen mode, level or control scheme
 * into GameSettings and then call selectPreview, updateLevelInfo or updateControls, which read
 * those settings back to refresh labels, icons and arrows. A second tap on the selected preview,
 * or a tap on the start button, launches the chosen game through the host.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

import se.rx.scenegl.InterpolatorCache;
import se.rx.gl.animation.FloatTween;
import se.rx.gl.animation.TranslateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.gl.api.Timeline;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.R;
import se.rx.imageine.cache.CounterRegistry;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.PhotoFrame.PhotoFrameGroup;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.GlassToggleButton;

/**
 * Relies on BaseScreen for scene, host, isBlocking and the fadeIn/fadeOut helpers used below.
 */
public class GameSelectScreen extends BaseScreen {

	private final Timeline clock;
	private final BitmapCache textures;
	private final BitmapUtils	bitmapLoader;
	private final TweenPool animator;
	/**
	 * Holds all eight frames in build order: memory, jigsaw, fifteen, discs, circles, swap,
	 * slider, segtor. selectPreview walks it to grow the chosen frame and shrink the rest; the
	 * capacity of 5 is only the starting size.
	 */
	private ArrayList<PhotoFrameGroup> previews = new ArrayList<PhotoFrameGroup>(5);
	private SceneNode screenRoot;
	private GlassPreview backButton;
	private PhotoFrameGroup jigsawPreview;
	private PhotoFrameGroup memoryPreview;
	private PhotoFrameGroup fifteenPreview;
	private PhotoFrameGroup circlesPreview;
	private PhotoFrameGroup swapPreview;
	private PhotoFrameGroup discsPreview;
	private PhotoFrameGroup sliderPreview;
	private PhotoFrameGroup segtorPreview;
	/**
	 * Null until the first selectPreview call, so that first call always takes the change branch
	 * and lays out the panel.
	 */
	private PhotoFrameGroup selectedPreview;
	private SceneNode previewRow;
	/**
	 * True only between a completed onFocusChanged and the next setPaused; onTouchEvent ignores
	 * input while it is false.
	 */
	private boolean active;
	private BitmapSprite background;
	private GlassToggleButton startButton;
	private BitmapSprite timeButton;
	private TextSprite timeValueLabel;
	private BitmapSprite controlsButton;
	private TextSprite movesValueLabel;
	private BitmapSprite piecesNextArrow;
	private BitmapSprite piecesPrevArrow;
	private BitmapSprite controlsNextArrow;
	private BitmapSprite controlsPrevArrow;
	private BitmapSprite piecesButton;
	private TextSprite piecesCountLabel;
	private BitmapSprite gameIcon;
	/**
	 * Index into levelSizes. selectPreview copies it from GameSettings' selected level, and each
	 * pieces-arrow tap writes it back.
	 */
	private int levelIndex;
	/**
	 * Row of GameSettings.difficultyLevels for the current game mode; updateLevelInfo turns each
	 * entry into a piece count.
	 */
	private int[] levelSizes;
	private BitmapSprite movesButton;
	private BitmapSprite controlsLeftRightIcon;
	/**
	 * Controls header and button; updateControls shows it only in game mode 6.
	 */
	private SceneNode controlsSection;

	/**
	 * Only caches shared services; no bitmaps or nodes exist until onEnter runs.
	 */
	public GameSelectScreen(ImagineGameView host) {
		super(host);
		Resources res = host.getContext().getResources();
		clock = scene.getTimeSource();
		textures = scene.getBitmapCache();
		bitmapLoader = BitmapUtils.getInstance(res);
		animator = TweenPool.getInstance();
	}

	@Override
	public void onEnter() {
		
    	// The root is the scene minus the ad height, anchored at the scene's bottom-left, so a
    	// strip of host.getAdHeight() pixels stays outside it.
    	screenRoot = new SceneNode(scene, scene.getWidth(), scene.getHeight() - host.getAdHeight());
		screenRoot.setVisible(false);
		screenRoot.alignTo(0.0f, 1.0f, scene, 0.0f, 1.0f);
    	
		// Glass button sizes come from a quarter of the root width. For a 1280-wide root with
		// padding 10: (320 - 20) * 240 = 72000, so height = 75 and subHeading = 97.
		int scaledWidth = (int)((screenRoot.getWidth() / 4.0f) - host.getPadding()*2) * 240;
		int height = scaledWidth/960;
		int subHeading = scaledWidth/740;
		int backIconSize = (int) (subHeading*0.5f);
		int heading = (int) (subHeading*scene.getDimension(R.dimen.select_game_page_title_text_multiplier));
		int margins = subHeading*2/3;
		int panelWidth = (int) (screenRoot.getWidth() / 4.0f);
		int panelHeight = (int) screenRoot.getHeight();
		// buttonHeight is also capped at a ninth of the panel height, and buttonWidth keeps a
		// 960:240 (4:1) ratio. With buttonHeight 75: width 300, arrows 37, icons 48.
		int buttonHeight = Math.min(height, panelHeight / 9);
		int buttonWidth = buttonHeight*960/240;
		int menuHeaderTextSize = (int) (buttonHeight*scene.getDimension(R.dimen.select_game_menu_header_text_multiplier));
		int menuButtonTextSize = (int) (buttonHeight*scene.getDimension(R.dimen.select_game_button_text_multiplier));
		int arrowSize = (int) (buttonHeight*0.5f);
		int buttonIconSize = (int) (buttonHeight*0.65f);
		// The leather image keeps a 600:1080 aspect while covering the panel. For a 720-high,
		// 320-wide panel, bgWidth = 400 fits, so height stays 720. A panel wider than 400 instead
		// grows the height to panelWidth*1080/600.
		int bgWidth = panelHeight*600/1080, bgHeight;
		if (panelWidth > bgWidth) {
			bgHeight = panelWidth*1080/600;
			bgWidth = panelWidth;
		} else {
			bgHeight = panelHeight;
		}
		Bitmap leatherBg = bitmapLoader.loadResource(R.drawable.leather_background, bgWidth, bgHeight);
		// Only the right-most panelWidth x panelHeight area of the loaded image is kept. The source
		// bitmap is recycled only when putScaled returns true.
		if (textures.putScaled(
				R.id.LEATHER_BACKGROUND,
				leatherBg,
				new Rect(leatherBg.getWidth() - panelWidth, 0, leatherBg.getWidth(), panelHeight),
				panelWidth,
				panelHeight)) {
			leatherBg.recycle();
		}
		// The faded border is drawn into the cached bitmap itself, so it must follow putScaled,
		// and every sprite built from LEATHER_BACKGROUND shows it.
		Canvas bgCanvas = new Canvas(textures.get(R.id.LEATHER_BACKGROUND));
		bitmapLoader.drawNinePatch(R.drawable.border_fadeout, bgCanvas, panelWidth, panelHeight, 128);
		
		// Each texture is stored under an R.id key; sprites below and
		// updateLevelInfo/updateControls fetch them by that key, so every key used later must be
		// cached here.
		textures.putDrawable(R.id.GLASS_BUTTON_GREEN, R.drawable.glass_text_window_green, buttonWidth, buttonHeight);
		textures.putDrawable(R.id.GLASS_BUTTON_WHITE, R.drawable.glass_text_window_white, buttonWidth, buttonHeight);
		textures.putDrawable(R.id.GLASS_BUTTON_OFF, R.drawable.glass_text_window_off, buttonWidth, buttonHeight);
		textures.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, subHeading, subHeading);
		textures.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, backIconSize, backIconSize);
		textures.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, arrowSize, arrowSize);
		textures.putDrawable(R.id.SETUP_MODE_TIME_HOLO, R.drawable.time_holo, arrowSize, arrowSize);
		textures.putDrawable(R.id.SETUP_MODE_MOVES_HOLO, R.drawable.moves_holo, arrowSize, arrowSize);
		textures.putDrawable(R.id.SETUP_GAME_MEMORY_HOLO, R.drawable.memory_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.SETUP_GAME_JIGSAW_HOLO, R.drawable.jigsaw_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.SETUP_GAME_FIFTEEN_HOLO, R.drawable.fifteen_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.SETUP_GAME_SLIDE_HOLO, R.drawable.slide_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.SETUP_GAME_CIRCLES_HOLO, R.drawable.circles_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.SETUP_GAME_SWAP_HOLO, R.drawable.swap_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.SETUP_GAME_DISCS_HOLO, R.drawable.discs_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.SETUP_GAME_SEGTOR_HOLO, R.drawable.segtor_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.SETUP_CONTROLS_LEFT_HOLO, R.drawable.controls_left_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.SETUP_CONTROLS_LEFT_RIGHT_HOLO, R.drawable.controls_left_right_holo, buttonIconSize, buttonIconSize);
		textures.putDrawable(R.id.NEXT_ARROW, R.drawable.next_floating, arrowSize, arrowSize);
		textures.putDrawable(R.id.PREV_ARROW, R.drawable.prev_floating, arrowSize, arrowSize);
		
		// The back button sits one padding in from the left and one padding plus the ad height
		// from the top.
		backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
		backButton.translate(host.getPadding(), host.getPadding() + host.getAdHeight());
		screenRoot.addChild(backButton);
		
		// Each frame gets half the height left under the back button and a quarter of the left
		// three-quarters of the width, then shrinks to a 1000:1150 aspect. For imgHeight 300 and
		// imgWidth 235: 300*1000/1150 = 260 is not below 235, so imgHeight becomes 235*1150/1000 =
		// 270.
		int imgHeight = (int) ((screenRoot.getHeight() - backButton.getHeight() - host.getPadding()*3) / 2);
		int imgWidth = (int) ((screenRoot.getWidth()*3/4.0f - host.getPadding()*2) / 4.0f);
		if (imgHeight*1000/1150 < imgWidth) {
			imgWidth = imgHeight*1000/1150;
		} else {
			imgHeight = imgWidth*1150/1000;
		}
		// drawFrame caches the frame texture for imgWidth x imgHeight. Its return value is the
		// size of every square preview image loaded below and also scales the label text.
		int previewSize = PhotoFrame.drawFrame(textures, R.drawable.frame_tall, imgWidth, imgHeight, 1);
		int previewNameTextSize = (int) (previewSize*scene.getDimension(R.dimen.select_game_game_name_text_multiplier));
		
		float offset;
		previewRow = new SceneNode(scene);

		BitmapSprite previewImg;
		TextSprite previewLabel;
		
		// First row: memory, then jigsaw, fifteen and discs, each aligned to the right edge of the
		// one before. Each name label is centred on a point near the lower part of its frame's
		// bottom node.
		previewImg = new BitmapSprite(scene, bitmapLoader.loadResource(R.drawable.game_preview_memory, previewSize, previewSize));
		memoryPreview = PhotoFrame.createFrame(textures, scene, previewImg);
		previewLabel = new TextSprite(scene, previewNameTextSize, scene.getString(R.string.label_memory), Color.BLACK);
		previewLabel.alignTo(0.5f, 0.5f, memoryPreview.getBottom(), 0.5f, 0.45f);
		memoryPreview.addChild(previewLabel);
		previewRow.addChild(memoryPreview);
		previews.add(memoryPreview);
		
		previewImg = new BitmapSprite(scene, bitmapLoader.loadResource(R.drawable.game_preview_jigsaw, previewSize, previewSize));
		jigsawPreview = PhotoFrame.createFrame(textures, scene, previewImg);
		jigsawPreview.alignTo(0.0f, 0.0f, memoryPreview, 1.0f, 0.0f);
		previewLabel = new TextSprite(scene, previewNameTextSize, scene.getString(R.string.label_jigsaw), Color.BLACK);
		previewLabel.alignTo(0.5f, 0.5f, jigsawPreview.getBottom(), 0.5f, 0.45f);
		jigsawPreview.addChild(previewLabel);
		previewRow.addChild(jigsawPreview);
		previews.add(jigsawPreview);

		previewImg = new BitmapSprite(scene, bitmapLoader.loadResource(R.drawable.game_preview_fifteen, previewSize, previewSize));
		fifteenPreview = PhotoFrame.createFrame(textures, scene, previewImg);
		fifteenPreview.alignTo(0.0f, 0.0f, jigsawPreview, 1.0f, 0.0f);
		previewLabel = new TextSprite(scene, previewNameTextSize, scene.getString(R.string.label_fifteen), Color.BLACK);
		previewLabel.alignTo(0.5f, 0.5f, fifteenPreview.getBottom(), 0.5f, 0.45f);
		fifteenPreview.addChild(previewLabel);
		previewRow.addChild(fifteenPreview);
		previews.add(fifteenPreview);

		previewImg = new BitmapSprite(scene, bitmapLoader.loadResource(R.drawable.game_preview_discs, previewSize, previewSize));
		discsPreview = PhotoFrame.createFrame(textures, scene, previewImg);
		discsPreview.alignTo(0.0f, 0.0f, fifteenPreview, 1.0f, 0.0f);
		previewLabel = new TextSprite(scene, previewNameTextSize, scene.getString(R.string.label_discs), Color.BLACK);
		previewLabel.alignTo(0.5f, 0.5f, discsPreview.getBottom(), 0.5f, 0.45f);
		discsPreview.addChild(previewLabel);
		previewRow.addChild(discsPreview);
		previews.add(discsPreview);

		// The second row starts under memory (anchor y 1.0) and continues with swap, slider and
		// segtor to the right.
		previewImg = new BitmapSprite(scene, bitmapLoader.loadResource(R.drawable.game_preview_circles, previewSize, previewSize));
		circlesPreview = PhotoFrame.createFrame(textures, scene, previewImg);
		circlesPreview.alignTo(0.0f, 0.0f, memoryPreview, 0.0f, 1.0f);
		previewLabel = new TextSprite(scene, previewNameTextSize, scene.getString(R.string.label_circles), Color.BLACK);
		previewLabel.alignTo(0.5f, 0.5f, circlesPreview.getBottom(), 0.5f, 0.45f);
		circlesPreview.addChild(previewLabel);
		previewRow.addChild(circlesPreview);
		previews.add(circlesPreview);

		previewImg = new BitmapSprite(scene, bitmapLoader.loadResource(R.drawable.game_preview_swap, previewSize, previewSize));
		swapPreview = PhotoFrame.createFrame(textures, scene, previewImg);
		swapPreview.alignTo(0.0f, 0.0f, circlesPreview, 1.0f, 0.0f);
		previewLabel = new TextSprite(scene, previewNameTextSize, scene.getString(R.string.label_swap), Color.BLACK);
		previewLabel.alignTo(0.5f, 0.5f, swapPreview.getBottom(), 0.5f, 0.45f);
		swapPreview.addChild(previewLabel);
		previewRow.addChild(swapPreview);
		previews.add(swapPreview);

		previewImg = new BitmapSprite(scene, bitmapLoader.loadResource(R.drawable.game_preview_slider, previewSize, previewSize));
		sliderPreview = PhotoFrame.createFrame(textures, scene, previewImg);
		sliderPreview.alignTo(0.0f, 0.0f, swapPreview, 1.0f, 0.0f);
		previewLabel = new TextSprite(scene, previewNameTextSize, scene.getString(R.string.label_slider), Color.BLACK);
		previewLabel.alignTo(0.5f, 0.5f, sliderPreview.getBottom(), 0.5f, 0.45f);
		sliderPreview.addChild(previewLabel);
		previewRow.addChild(sliderPreview);
		previews.add(sliderPreview);

		previewImg = new BitmapSprite(scene, bitmapLoader.loadResource(R.drawable.game_preview_segtor, previewSize, previewSize));
		segtorPreview = PhotoFrame.createFrame(textures, scene, previewImg);
		segtorPreview.alignTo(0.0f, 0.0f, sliderPreview, 1.0f, 0.0f);
		previewLabel = new TextSprite(scene, previewNameTextSize, scene.getString(R.string.label_segtor), Color.BLACK);
		previewLabel.alignTo(0.5f, 0.5f, segtorPreview.getBottom(), 0.5f, 0.45f);
		segtorPreview.addChild(previewLabel);
		previewRow.addChild(segtorPreview);
		previews.add(segtorPreview);

		// The bounds must cover all eight frames before the title is centred over the whole grid.
		previewRow.fitBoundsToAllChildren();
		
		TextSprite pageTitleText = new TextSprite(scene, heading, scene.getString(R.string.header_select_a_game), Color.BLACK);
		
		// offset adds one and a half heading sizes of width around the title text in the
		// nine-patch.
		offset = heading*1.5f;
		BitmapSprite pageTitle = new BitmapSprite(
				scene,
				bitmapLoader.renderNinePatch(R.drawable.title_white, (int) (pageTitleText.getWidth() + offset), subHeading));
		// The title's bottom is set at the row's top and lifted one more padding. The row is
		// refitted so that its later centring and width include the title.
		pageTitle.alignTo(0.5f, 1.0f, previewRow, 0.5f, 0.0f);
		pageTitle.translate(0.0f, -host.getPadding());
		previewRow.addChild(pageTitle);
		previewRow.fitBoundsToAllChildren();
		
		pageTitleText.alignTo(0.5f, 0.5f, pageTitle, 0.5f, 0.5f);
		pageTitle.addChild(pageTitleText);
		
		// This centres the row across the full root. selectPreview later moves it left to make
		// room for the panel.
		previewRow.alignTo(0.5f, 0.0f, screenRoot, 0.5f, 0.0f);
		previewRow.translate(0.0f, host.getPadding());
		previewRow.snapPositionToPixels();
		screenRoot.addChild(previewRow);
		
		// The panel's left edge starts at the root's right edge, fully off-screen and hidden until
		// selectPreview brings it in.
		background = new BitmapSprite(scene, textures.get(R.id.LEATHER_BACKGROUND));
		background.alignTo(0.0f, 1.0f, screenRoot, 1.0f, 1.0f);
		background.setVisible(false);
		
		startButton = new GlassToggleButton(scene, 
				scene.getString(R.string.button_start_game), 
				menuButtonTextSize,
				true,
				false,
				R.id.GLASS_BUTTON_GREEN, 
				R.id.SETUP_PLAY_HOLO);
		// The start button sits bottom-centred in the panel, one padding above its lower edge.
		startButton.alignTo(0.5f, 1.0f, background, 0.5f, 1.0f);
		startButton.translate(0.0f, -host.getPadding());
		background.addChild(startButton);
		
		SceneNode scoreColumn = new SceneNode(scene);
		
		// offset is reused here as the height of each white header container.
		offset = buttonHeight * 0.9f;

		TextSprite menuItemsText = new TextSprite(scene, menuHeaderTextSize, scene.getString(R.string.header_high_scores), Color.WHITE);
		SceneNode menuTextContainer = new SceneNode(scene, (int) (menuItemsText.getWidth() + margins), (int) offset);
		
		menuItemsText.alignTo(0.5f, 0.5f, menuTextContainer, 0.5f, 0.5f);
		menuTextContainer.addChild(menuItemsText);

		scoreColumn.addChild(menuTextContainer);
		
		// Each score row places its label at 0.3, its icon at 0.56 and its value at 0.77 of the
		// button width; updateLevelInfo re-aligns the value at 0.77 after each text change.
		timeButton = new BitmapSprite(scene, textures.get(R.id.GLASS_BUTTON_WHITE));
		timeButton.alignTo(0.5f, 0.0f, menuTextContainer, 0.5f, 1.0f);
		scoreColumn.addChild(timeButton);

		BitmapSprite timeHoloIcon = new BitmapSprite(scene, textures.get(R.id.SETUP_MODE_TIME_HOLO));
		timeHoloIcon.alignTo(0.5f, 0.5f, timeButton, 0.56f, 0.5f);
		timeButton.addChild(timeHoloIcon);

		TextSprite timeText = new TextSprite(scene, menuButtonTextSize, scene.getString(R.string.label_high_score_time), Color.BLACK);
		timeText.alignTo(0.5f, 0.5f, timeButton, 0.3f, 0.5f);
		timeButton.addChild(timeText);

		timeValueLabel = new TextSprite(scene, menuButtonTextSize, "91:42", Color.BLACK);
		timeValueLabel.alignTo(0.5f, 0.5f, timeButton, 0.77f, 0.5f);
		timeButton.addChild(timeValueLabel);
		
		movesButton = new BitmapSprite(scene, textures.get(R.id.GLASS_BUTTON_WHITE));
		movesButton.alignTo(0.5f, 0.0f, timeButton, 0.5f, 1.0f);
		scoreColumn.addChild(movesButton);

		BitmapSprite movesHoloIcon = new BitmapSprite(scene, textures.get(R.id.SETUP_MODE_MOVES_HOLO));
		movesHoloIcon.alignTo(0.5f, 0.5f, movesButton, 0.56f, 0.5f);
		movesButton.addChild(movesHoloIcon);

		TextSprite movesText = new TextSprite(scene, menuButtonTextSize, scene.getString(R.string.label_high_score_moves), Color.BLACK);
		movesText.alignTo(0.5f, 0.5f, movesButton, 0.3f, 0.5f);
		movesButton.addChild(movesText);

		movesValueLabel = new TextSprite(scene, menuButtonTextSize, "42", Color.BLACK);
		movesValueLabel.alignTo(0.5f, 0.5f, movesButton, 0.77f, 0.5f);
		movesButton.addChild(movesValueLabel);
		
		// The column is fitted first so that it can be centred at the panel's top, one padding
		// down, and so that controlRefColumn can be placed under its bounds.
		scoreColumn.fitBoundsToAllChildren();
		scoreColumn.alignTo(0.5f, 0.0f, background, 0.5f, 0.0f);
		scoreColumn.translate(0.0f, host.getPadding());
		scoreColumn.snapPositionToPixels();
		background.addChild(scoreColumn);
		
		SceneNode controlRefColumn = new SceneNode(scene);
		
		menuItemsText = new TextSprite(scene, menuHeaderTextSize, scene.getString(R.string.header_puzzle_pieces), Color.WHITE);
		menuTextContainer = new SceneNode(scene, (int) (menuItemsText.getWidth() + margins), (int) offset);
		
		menuItemsText.alignTo(0.5f, 0.5f, menuTextContainer, 0.5f, 0.5f);
		menuTextContainer.addChild(menuItemsText);

		controlRefColumn.addChild(menuTextContainer);
		
		piecesButton = new BitmapSprite(scene, textures.get(R.id.GLASS_BUTTON_WHITE));
		piecesButton.alignTo(0.5f, 0.0f, menuTextContainer, 0.5f, 1.0f);
		controlRefColumn.addChild(piecesButton);

		// updateLevelInfo swaps this icon per game mode, and onFocusChanged pulses its scale.
		gameIcon = new BitmapSprite(scene, textures.get(R.id.SETUP_GAME_JIGSAW_HOLO));
		gameIcon.alignTo(0.5f, 0.5f, piecesButton, 0.4f, 0.5f);
		piecesButton.addChild(gameIcon);

		piecesCountLabel = new TextSprite(scene, menuButtonTextSize, "256", Color.BLACK);
		piecesCountLabel.alignTo(0.5f, 0.5f, piecesButton, 0.6f, 0.5f);
		piecesButton.addChild(piecesCountLabel);
		
		// The arrows sit at 0.15 and 0.85 of the button width. Taps are not tested against them;
		// onTouchEvent splits the whole button at its centre.
		piecesPrevArrow = new BitmapSprite(scene, textures.get(R.id.PREV_ARROW));
		piecesPrevArrow.alignTo(0.5f, 0.5f, piecesButton, 0.15f, 0.5f);
		piecesButton.addChild(piecesPrevArrow);

		piecesNextArrow = new BitmapSprite(scene, textures.get(R.id.NEXT_ARROW));
		piecesNextArrow.alignTo(0.5f, 0.5f, piecesButton, 0.85f, 0.5f);
		piecesButton.addChild(piecesNextArrow);

		// Fitted before the controls header aligns to it, because alignTo reads this column's
		// current bounds, which then cover only the pieces part.
		controlRefColumn.fitBoundsToAllChildren();
		
		controlsSection = new SceneNode(scene);
		
		menuItemsText = new TextSprite(scene, menuHeaderTextSize, scene.getString(R.string.header_controls), Color.WHITE);
		menuTextContainer = new SceneNode(scene, (int) (menuItemsText.getWidth() + margins), (int) offset);
		
		menuItemsText.alignTo(0.5f, 0.5f, menuTextContainer, 0.5f, 0.5f);
		menuTextContainer.addChild(menuItemsText);
		menuTextContainer.alignTo(0.5f, 0.0f, controlRefColumn, 0.5f, 1.0f);

		controlsSection.addChild(menuTextContainer);
		
		controlsButton = new BitmapSprite(scene, textures.get(R.id.GLASS_BUTTON_WHITE));
		controlsButton.alignTo(0.5f, 0.0f, menuTextContainer, 0.5f, 1.0f);
		controlsSection.addChild(controlsButton);

		controlsLeftRightIcon = new BitmapSprite(scene, textures.get(R.id.SETUP_CONTROLS_LEFT_RIGHT_HOLO));
		controlsLeftRightIcon.alignTo(0.5f, 0.5f, controlsButton, 0.5f, 0.5f);
		controlsButton.addChild(controlsLeftRightIcon);
		
		controlsPrevArrow = new BitmapSprite(scene, textures.get(R.id.PREV_ARROW));
		controlsPrevArrow.alignTo(0.5f, 0.5f, controlsButton, 0.15f, 0.5f);
		controlsButton.addChild(controlsPrevArrow);

		controlsNextArrow = new BitmapSprite(scene, textures.get(R.id.NEXT_ARROW));
		controlsNextArrow.alignTo(0.5f, 0.5f, controlsButton, 0.85f, 0.5f);
		controlsButton.addChild(controlsNextArrow);

		controlsSection.fitBoundsToAllChildren();
		
		controlRefColumn.addChild(controlsSection);
		
		controlRefColumn.fitBoundsToAllChildren();
		controlRefColumn.alignTo(0.5f, 0.0f, scoreColumn, 0.5f, 1.0f);
		// This centres the column in the gap between the score column and the start button. For
		// startTop 600, scoreTop 10, scoreHeight 200 and a column height of 150: (600 - 10 - 200 -
		// 150)/2 = 120 pixels down.
		controlRefColumn.translate(0.0f, (startButton.getTop() - scoreColumn.getTop() - scoreColumn.getHeight() - controlRefColumn.getHeight())/2);
		controlRefColumn.snapPositionToPixels();
		background.addChild(controlRefColumn);
		screenRoot.addChild(background);
	}
	
	@Override
	public void onExit() {
		// Frees cached bitmaps that BitmapCache considers unused once the screen is left.
		textures.recycleUnused();
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
		// The layer is added on each focus change, whatever the value of hasFocus.
		scene.addLayer(screenRoot);
		
		// Game-mode numbers do not follow the grid order; this mapping must match the setGameMode
		// values in onTouchEvent. A mode outside 0..7 selects nothing, which leaves the panel
		// hidden.
		switch(GameSettings.getGameMode()) {
		case 0:
			selectPreview(jigsawPreview, false);
			break;
		case 1:
			selectPreview(sliderPreview, false);
			break;
		case 2:
			selectPreview(memoryPreview, false);
			break;
		case 3:
			selectPreview(fifteenPreview, false);
			break;
		case 4:
			selectPreview(circlesPreview, false);
			break;
		case 5:
			selectPreview(swapPreview, false);
			break;
		case 6:
			selectPreview(discsPreview, false);
			break;
		case 7:
			selectPreview(segtorPreview, false);
			break;
		}

		// Pulses the game icon's scale between 1.0 and 0.8 over 800 ms, repeating without end
		// (-1), with yoyo.
		FloatTween tween = animator.obtainFloat(gameIcon, 1.0f, 0.8f, 800, InterpolatorCache.accelerate());
		tween.setRepeatCount(-1);
		tween.setYoyo(0.5f, true);
		scene.addAnimation(tween);
		fadeIn(screenRoot, clock.getTime());
		// Touches are accepted only after this point, so a tap cannot reach nodes before a preview
		// has been selected.
		active = true;
	}
	
	@Override
	public void setPaused(boolean paused) {
		// Deactivates touch handling first, then fades the root out from the current clock time.
		active = false;
		fadeOut(screenRoot, true, clock.getTime());
	}
	
	private void animateTo(SceneNode node, float scale, long now, long duration) {
		// Tweens from the node's current scale, so an interrupted tween continues from where it
		// stopped; the overshoot interpolator briefly passes the target.
		FloatTween tween = animator.obtainFloat(node, node.getScale(), scale, duration, InterpolatorCache.overshoot());
		tween.setStartTime(now);
		scene.addAnimation(tween);
	}
	
	private void slideTo(SceneNode node, float newLeft, long now, long duration) {
		// Moves only horizontally: the start and end top are both node.getTop().
		TranslateTween tween = animator.obtainTranslateBounds(
				node,
				node.getLeft(),
				node.getTop(),
				newLeft,
				node.getTop(),
				duration,
				InterpolatorCache.accelerateDecelerate());
		tween.setStartTime(now);
		// The animated branch of selectPreview never calls setVisible(true) on the hidden panel,
		// so its appearance depends on this start-visible flag.
		tween.setStartVisible(true);
		scene.addAnimation(tween);
	}
	
	private void selectPreview(final PhotoFrameGroup preview, boolean animated) {
		// A new selection scales the chosen frame to 1.0 and every other frame to 0.7, over 300 ms
		// when animated. Callers must set GameSettings' game mode first, because levelSizes and
		// the labels are read from it.
		if (selectedPreview != preview) {
			long now = clock.getTime();
			selectedPreview = preview;
			for (SceneNode n : previews) {
				if (n == selectedPreview) {
					// The chosen frame is skipped if already at 1.0, but the others are always set
					// to 0.7, which may start redundant tweens.
					if (selectedPreview.getScale() != 1.0f) {
						if (animated) {
							animateTo(selectedPreview, 1.0f, now, 300);
						} else {
							selectedPreview.setScale(1.0f);
						}
					}
				} else {
					if (animated) {
						animateTo(n, 0.7f, now, 300);
					} else {
						n.setScale(0.7f);
					}
				}
			}
			// Reloads the saved level for the new mode so that the pieces arrows and count match
			// the settings before the labels refresh.
			levelIndex = GameSettings.getSelectedLevel();
			levelSizes = GameSettings.difficultyLevels[GameSettings.getGameMode()];
			updateLevelInfo();
			updateControls();
			// The first selection opens the layout: the panel slides to the root's right edge, and
			// the grid moves to the centre of the space left of it.
			if (!background.isVisible()) {
				if (animated) {
					slideTo(
							previewRow, 
							(screenRoot.getWidth()-background.getWidth()-previewRow.getWidth())/2.0f, 
							now, 
							300);
					slideTo(background, screenRoot.getWidth()-background.getWidth(), now, 300);
				} else {
					previewRow.setPosition(
							(screenRoot.getWidth()-background.getWidth()-previewRow.getWidth())/2.0f, 
							previewRow.getTop());
					background.setPosition(screenRoot.getWidth()-background.getWidth(), background.getTop());
					background.setVisible(true);
				}
			}
		} else if (animated) {
			startGame();
		}
	}
	
	private void updateLevelInfo() {
		// Stays 0 for a mode outside 0..7, and the icon is then left unchanged.
		int pieces = 0;
		switch (GameSettings.getGameMode()) {
		case 1:
			// Slider count for size n: (n+1)*n minus rows*cols, where rows = n/2 and cols = n -
			// rows. For n = 4: 5*4 - 2*2 = 16; for n = 3: 4*3 - 1*2 = 10.
			int rows = levelSizes[levelIndex] / 2;
			int cols = levelSizes[levelIndex] - rows;
			pieces = ((levelSizes[levelIndex] + 1) * levelSizes[levelIndex]) - (rows * cols);
			gameIcon.setBitmap(textures.get(R.id.SETUP_GAME_SLIDE_HOLO));
			break;
		case 2:
			pieces = levelSizes[levelIndex]*levelSizes[levelIndex];
			gameIcon.setBitmap(textures.get(R.id.SETUP_GAME_MEMORY_HOLO));
			break;
		case 0:
			pieces = levelSizes[levelIndex]*levelSizes[levelIndex];
			gameIcon.setBitmap(textures.get(R.id.SETUP_GAME_JIGSAW_HOLO));
			break;
		case 3:
			// One cell of the n x n grid is left out, so n = 4 gives 15.
			pieces = (levelSizes[levelIndex]*levelSizes[levelIndex]) - 1;
			gameIcon.setBitmap(textures.get(R.id.SETUP_GAME_FIFTEEN_HOLO));
			break;
		case 5:
			// n*(n-1) except for n = 2, which shows 6; for example, n = 4 gives 12.
			pieces = levelSizes[levelIndex] == 2 ? 6 : levelSizes[levelIndex]*(levelSizes[levelIndex]-1);
			gameIcon.setBitmap(textures.get(R.id.SETUP_GAME_SWAP_HOLO));
			break;
		case 4:
			// For circles, discs and segtor, the level value itself is shown as the count.
			pieces = levelSizes[levelIndex];
			gameIcon.setBitmap(textures.get(R.id.SETUP_GAME_CIRCLES_HOLO));
			break;
		case 6:
			pieces = levelSizes[levelIndex];
			gameIcon.setBitmap(textures.get(R.id.SETUP_GAME_DISCS_HOLO));
			break;
		case 7:
			pieces = levelSizes[levelIndex];
			gameIcon.setBitmap(textures.get(R.id.SETUP_GAME_SEGTOR_HOLO));
			break;
		}
		
		// Arrows dim to alpha 0x39 at the ends of levelSizes, matching the clamping in
		// onTouchEvent.
		if (levelIndex == 0) {
			piecesPrevArrow.setAlpha(0x39);
		} else {
			piecesPrevArrow.setAlpha(0xff);
		}

		if (levelIndex == (levelSizes.length-1)) {
			piecesNextArrow.setAlpha(0x39);
		} else {
			piecesNextArrow.setAlpha(0xff);
		}
		piecesCountLabel.setText(""+pieces);
		// Re-aligned because the text width changes with the count, and the label must stay
		// centred at 0.6 of the button.
		piecesCountLabel.alignTo(0.5f, 0.5f, piecesButton, 0.6f, 0.5f);
		
		// best time (2) and best move count (3) recorded for the current settings
		int timeInSeconds = CounterRegistry.getRecord(
				GameSettings.getGameMode(),
				GameSettings.getWorldId(),
				GameSettings.getImageIndex(),
				GameSettings.getDifficultyValue(),
				2);
		int moves = CounterRegistry.getRecord(
				GameSettings.getGameMode(), 
				GameSettings.getWorldId(), 
				GameSettings.getImageIndex(), 
				GameSettings.getDifficultyValue(), 
				3);
		// A zero time is treated as no record for these settings: both rows switch to the off
		// glass and show "-", whatever the moves record holds.
		if (timeInSeconds == 0) {
			timeButton.setBitmap(textures.get(R.id.GLASS_BUTTON_OFF));
			movesButton.setBitmap(textures.get(R.id.GLASS_BUTTON_OFF));
			timeValueLabel.setText("-");
			movesValueLabel.setText("-");
		} else {
			timeButton.setBitmap(textures.get(R.id.GLASS_BUTTON_WHITE));
			movesButton.setBitmap(textures.get(R.id.GLASS_BUTTON_WHITE));
			timeValueLabel.setText(PuzzleScreen.formatTime(timeInSeconds));
			movesValueLabel.setText(""+moves);
		}
		timeValueLabel.alignTo(0.5f, 0.5f, timeButton, 0.77f, 0.5f);
		movesValueLabel.alignTo(0.5f, 0.5f, movesButton, 0.77f, 0.5f);
	}
	
	/**
	 * GameSettings' control scheme is the discs control choice and is kept in 0..1. 0 shows
	 * the left-right icon; any other value shows the left icon.
	 */
	private void updateControls() {
		// only the discs game has a choice of controls
		if (GameSettings.getGameMode() == 6) {
			// The arrow at the end the scheme cannot move past is dimmed: at 0 the left arrow,
			// otherwise the right one, matching the 0..1 clamping in onTouchEvent.
			if (GameSettings.getControlScheme() == 0) {
				controlsPrevArrow.setAlpha(0x39);
				controlsNextArrow.setAlpha(0xff);
				controlsLeftRightIcon.setBitmap(textures.get(R.id.SETUP_CONTROLS_LEFT_RIGHT_HOLO));
			} else {
				controlsPrevArrow.setAlpha(0xff);
				controlsNextArrow.setAlpha(0x39);
				controlsLeftRightIcon.setBitmap(textures.get(R.id.SETUP_CONTROLS_LEFT_HOLO));
			}
			controlsSection.setVisible(true);
		} else {
			controlsSection.setVisible(false);
		}
	}
	
	private void startGame() {
		// Each branch passes the current wall-clock time and GameSettings' difficulty, world and
		// image. Values outside 0..7 start nothing.
		switch (GameSettings.getGameMode()) {
			case 0:
				host.startJigsawGame(System.currentTimeMillis(), GameSettings.getDifficultyValue(), GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
				break;
			case 1:
				// The slider receives the difficulty value twice, once plus one.
				host.startSliderGame(System.currentTimeMillis(), GameSettings.getDifficultyValue()+1, GameSettings.getDifficultyValue(), GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
				break;
			case 2:
				host.startMemoryGame(System.currentTimeMillis(), GameSettings.getDifficultyValue(), GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
				break;
			case 3:
				host.startFifteenGame(System.currentTimeMillis(), GameSettings.getDifficultyValue(), GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
				break;
			case 4:
				// Circles is the only game that also receives the selected level index.
				host.startCirclesGame(System.currentTimeMillis(), GameSettings.getSelectedLevel(), GameSettings.getDifficultyValue(), GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
				break;
			case 5:
				host.startSwapGame(System.currentTimeMillis(), GameSettings.getDifficultyValue(), GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
				break;
			case 6:
				host.startDiscsGame(System.currentTimeMillis(), GameSettings.getDifficultyValue(), GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
				break;
			case 7:
				host.startSegtorGame(System.currentTimeMillis(), GameSettings.getDifficultyValue(), GameSettings.getWorldId(), GameSettings.getImageIndex(), false, false);
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Input is ignored while inactive or while BaseScreen reports blocking; only ACTION_DOWN
		// is handled.
		if (active && !isBlocking()) {
			float x = event.getX();
			float y = event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Hit tests run in this order, and only the first node containing the point
				// reacts.
				if (backButton.containsPoint(x, y)) {
					host.requestReturn();
				} else if (fifteenPreview.containsPoint(x, y)) {
					GameSettings.setGameMode(3);
					selectPreview(fifteenPreview, true);
				} else if (jigsawPreview.containsPoint(x, y)) {
					GameSettings.setGameMode(0);
					selectPreview(jigsawPreview, true);
				} else if (memoryPreview.containsPoint(x, y)) {
					GameSettings.setGameMode(2);
					selectPreview(memoryPreview, true);
				} else if (sliderPreview.containsPoint(x, y)) {
					GameSettings.setGameMode(1);
					selectPreview(sliderPreview, true);
				} else if (circlesPreview.containsPoint(x, y)) {
					GameSettings.setGameMode(4);
					selectPreview(circlesPreview, true);
				} else if (swapPreview.containsPoint(x, y)) {
					GameSettings.setGameMode(5);
					selectPreview(swapPreview, true);
				} else if (discsPreview.containsPoint(x, y)) {
					GameSettings.setGameMode(6);
					selectPreview(discsPreview, true);
				} else if (segtorPreview.containsPoint(x, y)) {
					GameSettings.setGameMode(7);
					selectPreview(segtorPreview, true);
				} else if (startButton.containsPoint(x, y)) {
					startGame();
				} else if (piecesButton.containsPoint(x, y)) {
					// The left half of the button steps down a level and the right half steps up,
					// each clamped to 0..levelSizes.length-1, so taps at an end change nothing.
					if (x < piecesButton.getBounds().centerX()) {
						if (levelIndex > 0) {
							GameSettings.setSelectedLevel(--levelIndex);
							updateLevelInfo();
						}
					} else {
						if (levelIndex < (levelSizes.length-1)) {
							GameSettings.setSelectedLevel(++levelIndex);
							updateLevelInfo();
						}
					}
				} else if (controlsSection.isVisible() && controlsButton.containsPoint(x, y)) {
					if (x < controlsButton.getBounds().centerX()) {
						if (GameSettings.getControlScheme() > 0) {
							GameSettings.setControlScheme(GameSettings.getControlScheme()-1);
							updateControls();
						}
					} else {
						if (GameSettings.getControlScheme() < 1) {
							GameSettings.setControlScheme(GameSettings.getControlScheme()+1);
							updateControls();
						}
					}
				}
			}
		}
		// Every event is reported as handled, including ignored ones and touches that hit nothing.
		return true;
	}
}
