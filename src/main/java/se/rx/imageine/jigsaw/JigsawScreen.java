/*
 * Runs a jigsaw puzzle on a framed photo. onEnter sizes the frame and pieces from the scene,
 * renders each piece bitmap by cutting a square of the source photo to tab-and-slot edge shapes,
 * and scatters loose pieces in strips on both sides of the frame. On touch, the topmost piece
 * under the finger (or its whole group) moves into dragGroup. On release it either snaps into its
 * slot in placedGroup, merges with a nearby matching piece into a shared container node, or
 * returns to trayGroup. orderCounter timestamps rank pieces for hit testing and set the save
 * order. The puzzle counts as solved once trayGroup is empty, and a callback from controls marks
 * it lost; onLeave saves the piece state and onBackPressed reads it back.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.SafeList;
import se.rx.gl.animation.FloatTween;
import se.rx.gl.animation.Tween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.gl.api.Timeline;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.R;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.codec.SaveGame;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.JigsawPiece;

/**
 * Extends BaseScreen, which supplies the scene, host, fadeIn, fadeOut and isBlocking members used
 * throughout.
 */
public class JigsawScreen extends BaseScreen {
	
	/**
	 * world and image select the photo for Worlds.loadThumbnail; gridSize is the number of pieces
	 * per side.
	 */
	private final int world, image;
	private final int gridSize;
	/**
	 * Seeded in the constructor, so one seed yields the same edge shapes, tray order and scatter
	 * spots as long as the same calls draw from it in the same order.
	 */
	private Random random;
	
	private final Timeline clock;
	private final BitmapCache images;
	private final BitmapUtils bitmapUtils;
	private final TweenPool animator;
	
	// layout sizes
	private final int padding;
	private int buttonSize;
	/**
	 * Starts at gridSize * 4 - 4, the size of the outer ring (5 gives 16). releasePiece lowers it
	 * for each snapped piece whose flipped flag is set, and the release that takes it from
	 * positive to zero runs the border-complete animation.
	 */
	private int borderCount;
	private boolean solved;
	
	// scene graph 
	private SceneNode rootGroup;
	/**
	 * placedGroup holds nodes snapped into the photo, trayGroup holds loose pieces and their
	 * containers, and dragGroup holds the node under the finger.
	 */
	private SceneNode photoGroup, placedGroup, trayGroup, dragGroup;
	private BitmapSprite frameLeft, frameTop, frameRight, frameBottom;
	private PuzzleScreen controls;
	private SceneNode controlsGroup, previewGroup;
	private GlassPreview showAllButton;
	
	/**
	 * Filled as pieces[row loop][column loop] in createPieces.
	 */
	private JigsawPiece pieces[][];
	
	/**
	 * The full photo, placed inside the frame border and hidden at start. Its top-left is the
	 * reference point for every slot position and for the first piece's anchor.
	 */
	private BitmapSprite sourcePhoto;
	private BitmapSprite miniPreview;
	
	/**
	 * Set by onRevealDone once the fade-in ends, and cleared by setPaused. Touch handling and
	 * onLeave do nothing while it is false.
	 */
	private boolean ready;
	
	/**
	 * Records the puzzle parameters into the shared GameConfig and computes the fixed values; no
	 * scene nodes are built until onEnter.
	 */
	public JigsawScreen(ImagineGameView host, long seed, int size, int world, int image, boolean restore)
	{
		super(host);
		GameConfig config = GameSettings.getPreferences();
		config.level = GameSettings.getSelectedLevel();
		config.difficulty = size;
		config.imageIndex = image;
		config.worldId = world;
		config.seed = seed;
		config.playStyle = GameSettings.getPlayStyle();
		config.mode = -1;
		this.world = world;
		this.image = image;
		gridSize = size;
		Resources resources = host.getContext().getResources();
		clock = scene.getTimeSource();
		images = scene.getBitmapCache();
		bitmapUtils = BitmapUtils.getInstance(resources);
		animator = TweenPool.getInstance();
		random = new Random(seed);
		// Converts 8 dp to whole pixels, so at density 2.0 padding is 16.
		padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, resources.getDisplayMetrics());
		borderCount = gridSize * 4 - 4;
		solved = false;
		
		this.restore = restore;
	}
	
	/**
	 * Reads save slot 0, keyed by the current configHash, and replays the records onLeave wrote,
	 * moving each piece to its saved parent and position. Returns false when nothing loads and
	 * true after restoring; onEnter calls it when restore is set.
	 */
	@Override
	public boolean onBackPressed()
	{
		// Reads must follow the write order in onLeave exactly: borderCount, then for each piece
		// column, row, selected, left, top, timestamp and group index.
		SaveGame save = new SaveGame(host.getContext());
		if (!save.load(0, GameSettings.getPreferences().configHash)) {
			return false;
		} else {
			// Rebuilds groups from their saved indexes. The first record with an unseen index
			// creates and appends a container, and later records reuse it. This lines up because
			// onLeave assigns indexes 0, 1, 2 in order of first appearance.
			ArrayList<SceneNode> containers = new ArrayList<SceneNode>();
			borderCount = save.readInt();
			int count = gridSize * gridSize;
			for (int n = 0; n < count; ++n) {
				int c = save.readInt();
				int r = save.readInt();
				JigsawPiece piece = pieces[c][r];
				piece.selected = save.readBoolean();
				float x = save.readFloat();
				float y = save.readFloat();
				piece.setPosition(x, y);
				piece.timestamp = save.readLong();
				// Records come oldest first, so the counter ends at the newest restored value and
				// the next grab ranks above every restored piece.
				orderCounter = piece.timestamp;
				
				// -1 marks a loose piece; any other value is a group index.
				int index = save.readInt();
				if (index != -1) {
					trayGroup.removeChild(piece);
					SceneNode container = null;
					if (containers.size() > index) {
						container = containers.get(index);
					} else {
						container = new SceneNode(scene);
						containers.add(container);
						// The whole container goes to placedGroup or trayGroup according to the
						// selected flag of the first piece read for that index.
						if (piece.selected) {
							placedGroup.addChild(container);
						} else {
							trayGroup.addChild(container);
						}
					}
					container.addChild(piece);
					piece.container = container;
				} else {
					// Removing and re-adding moves the piece to the end of its parent's child
					// list, so child order follows the oldest-first record order.
					if (piece.selected) {
						trayGroup.removeChild(piece);
						placedGroup.addChild(piece);
					} else {
						trayGroup.removeChild(piece);
						trayGroup.addChild(piece);
					}
				}
			}
			// Bounds are refit only after all members are added, since their positions came from
			// the save.
			for (SceneNode container : containers) {
				container.fitBoundsToAllChildren();
			}
			save.reset();
			return true;
		}
	}
	
	/**
	 * Saves borderCount and one record per piece, after calling controls.saveState, into slot 0
	 * and commits it. The matching reader is onBackPressed.
	 */
	@Override
	public void onLeave()
	{
		// Saves only a live, unfinished game. Nothing is written while not ready, once lost,
		// or once solved.
		if (ready && !lost && !solved) {
			// save
			controls.saveState();
			SaveGame save = new SaveGame(host.getContext());
			save.begin(0);
			ArrayList<SceneNode> containers = new ArrayList<SceneNode>();
			// Every piece is flattened and sorted by ascending timestamp so records come oldest
			// first, which the restore's orderCounter update relies on.
			ArrayList<JigsawPiece> all = new ArrayList<JigsawPiece>(gridSize * gridSize);
			save.writeInt(borderCount);
			for (int r = 0; r < gridSize; ++r) {
				for (int c = 0; c < gridSize; ++c) {
					all.add(pieces[r][c]);
				}
			}
			Collections.sort(all, new Comparator<JigsawPiece>() {
				@Override
				public int compare(JigsawPiece p1, JigsawPiece p2) {
					Long l1 = p1.timestamp;
					Long l2 = p2.timestamp;
					return l1.compareTo(l2);
				}
			});
			for (JigsawPiece piece : all) {
				save.writeInt(piece.column);
				save.writeInt(piece.row);
				save.writeBoolean(piece.selected);
				save.writeFloat(piece.getLeft());
				save.writeFloat(piece.getTop());
				save.writeLong(piece.timestamp);
				// Pieces in one container share an index, numbered by first appearance in the
				// sorted list. If group A is met before group B, A is 0 and B is 1.
				if (piece.container == null) {
					// index -1
					save.writeInt(-1);
				} else {
					int index = containers.indexOf(piece.container);
					if (index == -1) {
						containers.add(piece.container);
						index = containers.indexOf(piece.container);
					}
					save.writeInt(index);
				}
			}
			save.commit();
		}
	}
	
	/**
	 * Ignores the focus flag. Adds rootGroup as a layer and fades it in; onRevealDone then starts
	 * the timer and sets ready.
	 */
	@Override
	public void onFocusChanged(boolean focus)
	{
		scene.addLayer(rootGroup);
		fadeIn(rootGroup, clock.getTime(), onRevealDone);
	}
	
	/**
	 * Builds the whole scene: sizes, cached bitmaps, buttons, frame, photo, preview, groups and
	 * pieces. It then scatters the pieces and, when restoring, applies the saved game over that
	 * layout.
	 */
	@Override
	public void onEnter()
	{
		// Stays hidden until fadeIn in onFocusChanged reveals it.
		rootGroup = new SceneNode(scene, scene.getWidth(), scene.getHeight());
		rootGroup.setVisible(false);
		rootGroup.alignTo(0, 0, scene, 0, 0);

		// compute size of frame
		frameSize = scene.getHeight();
		// The photo fills 250/275 of the frame height. Each grid cell is pieceStride wide, and a
		// piece bitmap is two cells wide so tabs can reach half a cell past every edge. With
		// height 1100 and gridSize 5: 1100*250/275 = 1000, /5 = 200, /2 = 100 inset, so stride
		// 200, piece 400 and photo 1000.
		pieceInset = frameSize * 250 / 275 / gridSize / 2;
		pieceStride = pieceInset * 2;
		pieceSize = pieceStride * 2;
		photoSize = pieceStride * gridSize;
		// If the photo plus one piece width on each side would not fit the width, sizes come from
		// the width instead. Width 1200 with gridSize 5 gives 1200/9 = 133, /2 = 66 inset, stride
		// 132, piece 264, photo 660 and frame 660*275/250 = 726.
		if (photoSize + pieceSize * 2 > scene.getWidth()) {
			pieceInset = scene.getWidth() / (gridSize + 4) / 2;
			pieceStride = pieceInset * 2;
			pieceSize = pieceStride * 2;
			photoSize = pieceStride * gridSize;
			frameSize = photoSize * 275 / 250;
		}
		if (GameSettings.isTutorialEnabled()) {
			// The snap radius scales with the piece size: with pieces of 400 it is 160 when the
			// tutorial setting is on, otherwise 80.
			snapDistance = pieceSize * 0.40f;
		} else {
			snapDistance = pieceSize * 0.20f;
		}
		
		// With SRC_IN, photo pixels survive only where the edge sprites already drew alpha, so
		// each piece bitmap is cut to its outline.
		clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		srcRect = new Rect();
		dstRect = new Rect(0, 0, pieceSize, pieceSize);
		images.putDrawable(R.id.PHOTO_FRAME, R.drawable.frame, frameSize, frameSize);
		
		// piece margins
		int left = (frameSize - photoSize) / 2;
		// right takes what remains after left, so an odd margin total still adds up: 101 splits
		// into 50 and 51.
		int right = frameSize - photoSize - left;
		
		// render preview image
		int miniPreviewSize = (scene.getWidth() - frameSize) / 2;
		Bitmap frameBitmap = images.get(R.id.PHOTO_FRAME);
		// The mini preview starts as a scaled copy of the whole frame; the photo is drawn into it
		// below.
		images.putScaled(R.id.JIGSAW_MINI_PREVIEW, frameBitmap, null, miniPreviewSize, miniPreviewSize);
		// The frame is cut into four strips around the photo area, and only the strips are kept,
		// so the frame interior is never drawn over the pieces.
		images.putScaled(R.id.PHOTO_FRAME_LEFT, frameBitmap, new Rect(0, 0, left, frameSize), left, frameSize);
		images.putScaled(R.id.PHOTO_FRAME_RIGHT, frameBitmap, new Rect(frameSize - right, 0, frameSize, frameSize), right, frameSize);
		images.putScaled(R.id.PHOTO_FRAME_TOP, frameBitmap, new Rect(left, 0, frameSize - right, left), photoSize, left);
		images.putScaled(R.id.PHOTO_FRAME_BOTTOM, frameBitmap, new Rect(left, frameSize - right, frameSize - right, frameSize), photoSize, right);
		images.remove(R.id.PHOTO_FRAME);
		
		// Loaded at photoSize so one photo pixel maps to one piece pixel in renderPiece.
		images.put(R.id.SOURCE_PHOTO, Worlds.loadThumbnail(host.getContext(), bitmapUtils, world, image, photoSize));
		Canvas miniCanvas = new Canvas(images.get(R.id.JIGSAW_MINI_PREVIEW));
		// Maps frame coordinates to mini-preview coordinates. With a 250 preview and a 1000 frame
		// the scale is 0.25, and a margin of 50 puts the photo at 12.5.
		float previewScale = (float) miniPreviewSize / frameSize;
		float photoOffset = left;
		RectF photoBounds = new RectF(photoOffset * previewScale, 
				photoOffset * previewScale, 
				(photoSize + left) * previewScale, 
				(photoSize + left) * previewScale);
		miniCanvas.drawBitmap(images.get(R.id.SOURCE_PHOTO), null, photoBounds, null);
		
		// buttons
		buttonSize = Math.min((scene.getWidth() - frameSize) / 4 - padding, scene.getHeight() / 8);
		// buttonSize, set just above, is the smaller of a quarter of the side space minus padding
		// and one eighth of the height. Icons are drawn at 49% of it inside the glass button
		// images.
		int spriteSize = (int)(buttonSize * 0.49f);
		images.putDrawable(R.id.JIGSAW_BUTTON_SHOW_BORDERS_ONLY, R.drawable.button_push_show_borders, spriteSize, spriteSize);
		images.putDrawable(R.id.JIGSAW_BUTTON_SHOW_ALL, R.drawable.button_push_show_all, spriteSize, spriteSize);
		images.putDrawable(R.id.JIGSAW_BUTTON_SPREAD, R.drawable.button_push_scatter, spriteSize, spriteSize);
		
		images.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, spriteSize, spriteSize);
		images.putDrawable(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, spriteSize, spriteSize);
		images.putDrawable(R.id.JIGSAW_PREVIEW_SMALL_BUTTON, R.drawable.button_push_preview_small, spriteSize, spriteSize);
		images.putDrawable(R.id.JIGSAW_PREVIEW_OFF_BUTTON, R.drawable.button_push_preview_off, spriteSize, spriteSize);
		images.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, spriteSize, spriteSize);
		
		images.putDrawable(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, buttonSize, buttonSize);
		images.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, buttonSize, buttonSize);
		images.putDrawable(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, buttonSize, buttonSize);
		
		// Top and bottom edge sprites are pieceSize by pieceStride, while left and right are
		// pieceStride by pieceSize. Each covers one half of a piece bitmap, matching the offsets
		// renderPiece draws them at.
		images.putDrawable(R.id.JIGSAW_TOP_FLAT, R.drawable.jigsaw_top_flat, pieceSize, pieceStride);
		images.putDrawable(R.id.JIGSAW_TOP_IN, R.drawable.jigsaw_top_in, pieceSize, pieceStride);
		images.putDrawable(R.id.JIGSAW_TOP_OUT, R.drawable.jigsaw_top_out, pieceSize, pieceStride);
		
		images.putDrawable(R.id.JIGSAW_BOTTOM_FLAT, R.drawable.jigsaw_bottom_flat, pieceSize, pieceStride);
		images.putDrawable(R.id.JIGSAW_BOTTOM_IN, R.drawable.jigsaw_bottom_in, pieceSize, pieceStride);
		images.putDrawable(R.id.JIGSAW_BOTTOM_OUT, R.drawable.jigsaw_bottom_out, pieceSize, pieceStride);
		
		images.putDrawable(R.id.JIGSAW_LEFT_FLAT, R.drawable.jigsaw_left_flat, pieceStride, pieceSize);
		images.putDrawable(R.id.JIGSAW_LEFT_IN, R.drawable.jigsaw_left_in, pieceStride, pieceSize);
		images.putDrawable(R.id.JIGSAW_LEFT_OUT, R.drawable.jigsaw_left_out, pieceStride, pieceSize);
		
		images.putDrawable(R.id.JIGSAW_RIGHT_FLAT, R.drawable.jigsaw_right_flat, pieceStride, pieceSize);
		images.putDrawable(R.id.JIGSAW_RIGHT_IN, R.drawable.jigsaw_right_in, pieceStride, pieceSize);
		images.putDrawable(R.id.JIGSAW_RIGHT_OUT, R.drawable.jigsaw_right_out, pieceStride, pieceSize);
		
		images.putDrawable(R.id.JIGSAW_TOP_FLAT_BORDER, R.drawable.jigsaw_top_flat_border, pieceSize, pieceStride);
		images.putDrawable(R.id.JIGSAW_TOP_IN_BORDER, R.drawable.jigsaw_top_in_border, pieceSize, pieceStride);
		images.putDrawable(R.id.JIGSAW_TOP_OUT_BORDER, R.drawable.jigsaw_top_out_border, pieceSize, pieceStride);
		
		images.putDrawable(R.id.JIGSAW_BOTTOM_FLAT_BORDER, R.drawable.jigsaw_bottom_flat_border, pieceSize, pieceStride);
		images.putDrawable(R.id.JIGSAW_BOTTOM_IN_BORDER, R.drawable.jigsaw_bottom_in_border, pieceSize, pieceStride);
		images.putDrawable(R.id.JIGSAW_BOTTOM_OUT_BORDER, R.drawable.jigsaw_bottom_out_border, pieceSize, pieceStride);
		
		images.putDrawable(R.id.JIGSAW_LEFT_FLAT_BORDER, R.drawable.jigsaw_left_flat_border, pieceStride, pieceSize);
		images.putDrawable(R.id.JIGSAW_LEFT_IN_BORDER, R.drawable.jigsaw_left_in_border, pieceStride, pieceSize);
		images.putDrawable(R.id.JIGSAW_LEFT_OUT_BORDER, R.drawable.jigsaw_left_out_border, pieceStride, pieceSize);
		
		images.putDrawable(R.id.JIGSAW_RIGHT_FLAT_BORDER, R.drawable.jigsaw_right_flat_border, pieceStride, pieceSize);
		images.putDrawable(R.id.JIGSAW_RIGHT_IN_BORDER, R.drawable.jigsaw_right_in_border, pieceStride, pieceSize);
		images.putDrawable(R.id.JIGSAW_RIGHT_OUT_BORDER, R.drawable.jigsaw_right_out_border, pieceStride, pieceSize);
		
		// Each bottom button group spans the side space minus two paddings.
		int groupWidth = (scene.getWidth() - frameSize) / 2 - padding * 2;
		
		// Bottom-left group: spreadButton at its 25% point and showAllButton at 75%.
		spreadGroup = new SceneNode(scene, groupWidth, buttonSize);
		spreadGroup.alignTo(0, 1, scene, 0, 1);
		spreadGroup.translate(padding * 2, -padding);
		spreadButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_BUTTON_SPREAD);
		spreadButton.alignTo(0.5f, 0.5f, spreadGroup, 0.25f, 0.5f);
		spreadButton.snapPositionToPixels();
		spreadGroup.addChild(spreadButton);
		
		showAllButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_BUTTON_SHOW_ALL);
		showAllButton.alignTo(0.5f, 0.5f, spreadGroup, 0.75f, 0.5f);
		showAllButton.snapPositionToPixels();
		spreadGroup.addChild(showAllButton);
		
		// Bottom-right group holding only previewButton, which starts in the preview-off image.
		previewGroup = new SceneNode(scene, groupWidth, buttonSize);
		previewGroup.alignTo(1, 1, scene, 1, 1);
		previewGroup.translate(-padding * 2, -padding);
		previewButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);
		previewButton.alignTo(0.5f, 0.5f, previewGroup, 0.5f, 0.5f);
		previewButton.snapPositionToPixels();
		previewGroup.addChild(previewButton);

		// Once this callback fires on an unsolved puzzle, the game is lost. Any
		// dragged piece is dropped, the buttons slide away and the lose dialog shows. lost is
		// set before releasePiece so the solve checks are skipped.
		controls = new PuzzleScreen(scene, rootGroup, buttonSize, new Runnable() {
			@Override
			public void run() {
				if (!solved) {
					lost = true;
					releasePiece();
					animateButtonsOut();
					controls.showLoseDialog();
				}
			}
		}, restore);
		
		controlsGroup = controls.getRoot();
		// Centres the controls horizontally over spreadGroup, with their top at padding.
		controlsGroup.setPivotPosition(spreadGroup.getBounds().centerX(), padding, 0.5f, 0f);

		// Assembles the frame clockwise from the left strip. The bottom strip aligns to the left
		// strip's bottom-right corner, so the four strips leave the photo area empty.
		photoGroup = new SceneNode(scene);
		frameLeft = new BitmapSprite(scene, images.get(R.id.PHOTO_FRAME_LEFT));
		photoGroup.addChild(frameLeft);
		frameTop = new BitmapSprite(scene, images.get(R.id.PHOTO_FRAME_TOP));
		frameTop.alignTo(0, 0, frameLeft, 1, 0);
		photoGroup.addChild(frameTop);
		frameRight = new BitmapSprite(scene, images.get(R.id.PHOTO_FRAME_RIGHT));
		frameRight.alignTo(0, 0, frameTop, 1, 0);
		photoGroup.addChild(frameRight);
		frameBottom = new BitmapSprite(scene, images.get(R.id.PHOTO_FRAME_BOTTOM));
		frameBottom.alignTo(0, 1, frameLeft, 1, 1);
		photoGroup.addChild(frameBottom);
		photoGroup.fitBoundsToAllChildren();
		photoGroup.alignTo(0.5f, 0.5f, scene, 0.5f, 0.5f);
		photoGroup.snapPositionToPixels();
		rootGroup.addChild(photoGroup);

		sourcePhoto = new BitmapSprite(scene, images.get(R.id.SOURCE_PHOTO));
		// Puts the photo inside the frame border at offset left on both axes.
		sourcePhoto.setPosition(photoGroup.getLeft() + photoOffset, photoGroup.getTop() + photoOffset);
		sourcePhoto.setVisible(false);
		rootGroup.addChild(sourcePhoto);
		miniPreview = new BitmapSprite(scene, images.get(R.id.JIGSAW_MINI_PREVIEW));
		// Centres the mini preview in the side space right of the frame, with its top at 0.
		miniPreview.setPivotPosition(scene.getWidth() - (scene.getWidth() - frameSize) / 4, 0, 0.5f, 0);
		
		miniPreview.setVisible(false);
		rootGroup.addChild(miniPreview);
		
		rootGroup.addChild(spreadGroup);
		rootGroup.addChild(previewGroup);
		rootGroup.addChild(controlsGroup);

		// The three piece layers are added after the buttons and controls, in placed, tray, drag
		// order.
		placedGroup = new SceneNode(scene);
		rootGroup.addChild(placedGroup);
		trayGroup = new SceneNode(scene);
		rootGroup.addChild(trayGroup);
		dragGroup = new SceneNode(scene);
		rootGroup.addChild(dragGroup);
		
		// pieces
		createPieces();

		// cleanup
		clipPaint = null;
		// srcRect, dstRect and clipPaint are used only by renderPiece while createPieces runs
		// above, so they are dropped afterwards.
		srcRect = null;
		dstRect = null;
		
		// Gives every loose piece a tray spot. A restore then overrides these positions from the
		// save.
		scatter(false);
		
		if (restore) {
			onBackPressed();
		}
	}
	
	/**
	 * Spreads loose pieces over random spots in vertical bands beside the photo: left of it, and
	 * right of it below the mini preview when that is shown. With filter set, only loose pieces
	 * that overlap the mini preview move. Pieces inside containers are never respread, only
	 * shifted back on screen.
	 */
	private void scatter(boolean filter)
	{
		// select distribution spots
		int solutionCount = gridSize * gridSize;
		// divisions is the ceiling of solutionCount / 4, so 25 pieces give 7.
		int divisions = solutionCount / 4;
		while (divisions * 4 < solutionCount) {
			divisions++;
		}
		// With the mini preview shown, the right side gets 3/5 of the bands, so 7 becomes 4.
		int rightDivisions;
		if (miniPreview.isVisible()) {
			rightDivisions = (int)(divisions / 5.0f * 3.0f);
		} else {
			rightDivisions = divisions;
		}
		// leftDivisions + rightDivisions = 2 * max(divisions, 2), and each band yields two spots.
		// That gives 4 * max(divisions, 2) spots, never fewer than the pieces; 25 pieces get 28
		// spots.
		int leftDivisions = Math.max(divisions, 2) * 2 - rightDivisions;
		spots = new ArrayList<Point>(leftDivisions * 4);
		int trayMargin = (int)(pieceSize * 0.4f);
		// left is half a piece left of the photo; corridor is the strip width between trayMargin
		// and that point, and nextInt needs it to be positive.
		int left = (int)(sourcePhoto.getLeft() - pieceSize * 0.5f);
		int corridor = left - trayMargin;
		// The vertical step for the left strip. It is kept at least 1
		// because Random.nextInt needs a positive bound.
		int leftStep = (scene.getHeight() - buttonSize * 2 - padding - trayMargin * 2) / leftDivisions;
		leftStep = Math.max(leftStep, 1);
		// The right strip loses the mini preview's height when it is shown, so its bands start
		// below it.
		int rightStep = (int)((scene.getHeight() - buttonSize - padding - trayMargin * 2 - (miniPreview.isVisible() ? miniPreview.getHeight() : 0.0f)) / rightDivisions);
		rightStep = Math.max(rightStep, 1);
		// spots left of the photo
		for (int n = 0; n < leftDivisions; ++n) {
			// Bands start below the button row and trayMargin, and each gets two random spots.
			int top = leftStep * n + trayMargin + buttonSize;
			spots.add(new Point(random.nextInt(corridor) + trayMargin, random.nextInt(leftStep) + top));
			spots.add(new Point(random.nextInt(corridor) + trayMargin, top + random.nextInt(leftStep)));
		}
		// spots right of the photo, below the mini preview when shown
		for (int n = 0; n < rightDivisions; ++n) {
			// The right strip mirrors the left: x runs from width - left across a corridor of the
			// same width.
			int top = (int)(rightStep * n + trayMargin + (miniPreview.isVisible() ? miniPreview.getHeight() : 0.0f));
			spots.add(new Point(scene.getWidth() - left + random.nextInt(corridor), random.nextInt(rightStep) + top));
			spots.add(new Point(scene.getWidth() - left + random.nextInt(corridor), top + random.nextInt(rightStep)));
		}
		// Shuffling keeps band order from matching the grid order the loop below uses.
		Collections.shuffle(spots, random);
		
		// place orphaned objects
		int index = 0;
		// Used only by the filter test: the mini preview's area that pieces are moved out of.
		RectF bounds = miniPreview.getBounds();
		for (int r = 0; r < gridSize; ++r) {
			for (int c = 0; c < gridSize; ++c) {
				JigsawPiece piece = pieces[r][c];
				if (!piece.selected) {
					// Unselected single pieces each take the next spot; placed pieces are left
					// alone.
					if (piece.container == null) {
						if (!filter || piece.getBounds().intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
							Point point = spots.get(index++);
							piece.setPivotPosition(point.x, point.y, 0.5f, 0.5f);
						}
					} else {
						// check if container is off-screen
						if (!scene.getBounds().contains(piece.container.getBounds())) {
							// Moves the container back by the smallest offset that brings it on
							// screen. A right edge at width + 30 gives dx = -30.
							RectF pieceBounds = piece.container.getBounds();
							float dx = 0;
							float dy = 0;
							if (pieceBounds.left < 0) {
								dx = -pieceBounds.left;
							} else if (pieceBounds.right > scene.getWidth()) {
								dx = scene.getWidth() - pieceBounds.right;
							}
							if (pieceBounds.top < 0) {
								dy = -pieceBounds.top;
							} else if (pieceBounds.bottom > scene.getHeight()) {
								dy = scene.getHeight() - pieceBounds.bottom;
							}
							piece.container.translate(dx, dy);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds the grid of pieces with matching edges, renders each bitmap, chains their anchors
	 * from the photo corner, and adds them to trayGroup in a shuffled order with rising
	 * timestamps.
	 */
	private void createPieces()
	{
		pieces = new JigsawPiece[gridSize][gridSize];
		// Edge codes: 0 is in, 1 is out, 2 is flat. Outer edges are always flat.
		dragging = false;
		
		// create jigsaw cells, edge types: 0 = in, 1 = out, 2 = flat
		ArrayList<JigsawPiece> randomPieces = new ArrayList<JigsawPiece>(gridSize * gridSize);
		for (int r = 0; r < gridSize; ++r) {
			for (int c = 0; c < gridSize; ++c) {
				boolean border = false;
				int top, bottom, left, right;
				if (r == 0) {
					border = true;
					top = 2;
				} else {
					// Top and left edges mirror the neighbour's bottom and right, so an out tab
					// always meets an in slot.
					top = oppositeEdge(pieces[r - 1][c].bottomType);
				}
				if (c == 0) {
					border = true;
					left = 2;
				} else {
					left = oppositeEdge(pieces[r][c - 1].rightType);
				}
				if (c == gridSize - 1) {
					border = true;
					right = 2;
				} else {
					// Inner right and bottom edges are drawn at random as in or out.
					right = random.nextInt(2);
				}
				if (r == gridSize - 1) {
					border = true;
					bottom = 2;
				} else {
					bottom = random.nextInt(2);
				}
				Bitmap render = renderPiece(c, r, left, top, right, bottom);
				pieces[r][c] = new JigsawPiece(scene, images, render, c, r, left, top, right, bottom, border);
				// add relative anchors to piece, start with leftmost column
				if (c == 0) {
					// The first piece's quarter point, which is pieceInset in, sits on the photo's
					// corner. Each other piece anchors half a piece along from the previous one in
					// its row, or from the piece above for the first column.
					if (r == 0) {
						pieces[r][c].alignTo(0.25f, 0.25f, sourcePhoto, 0, 0);
					} else {
						pieces[r][c].alignTo(0, 0.5f, pieces[r - 1][c], 0, 1);
					}
				} else {
					pieces[r][c].alignTo(0.5f, 0, pieces[r][c - 1], 1, 0);
				}
				randomPieces.add(pieces[r][c]);
			}
		}
		// Timestamps start at orderCounter's default of 0 and follow the shuffled order, so a
		// 3-by-3 grid gets 0 to 8 and orderCounter ends at 9.
		Collections.shuffle(randomPieces, random);
		for (int n = 0; n < randomPieces.size(); ++n) {
			JigsawPiece piece = randomPieces.get(n);
			piece.timestamp = orderCounter++;
			trayGroup.addChild(piece);
		}
	}
	
	/**
	 * Maps in to out and out to in; flat and any other code map to flat.
	 */
	private int oppositeEdge(int edge)
	{
		switch (edge) {
		case 0:
			return 1;
		case 1:
			return 0;
		default:
			return 2;
		}
	}
	
	/**
	 * Draws the four edge sprites as an alpha mask into a pieceSize square, then paints the photo
	 * through it with clipPaint. Only valid during onEnter, while srcRect, dstRect and clipPaint
	 * exist.
	 */
	private Bitmap renderPiece(int x, int y, int left, int top, int right, int bottom)
	{
		Bitmap bitmap = Bitmap.createBitmap(pieceSize, pieceSize, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		int resId;
		switch (left) {
		case 0:
			resId = R.id.JIGSAW_LEFT_IN;
			break;
		case 1:
			resId = R.id.JIGSAW_LEFT_OUT;
			break;
		default:
			resId = R.id.JIGSAW_LEFT_FLAT;
		}
		// Left and top sprites start at the origin; right starts at x = pieceStride and bottom at
		// y = pieceStride.
		canvas.drawBitmap(images.get(resId), 0, 0, null);
		switch (top) {
		case 0:
			resId = R.id.JIGSAW_TOP_IN;
			break;
		case 1:
			resId = R.id.JIGSAW_TOP_OUT;
			break;
		default:
			resId = R.id.JIGSAW_TOP_FLAT;
		}
		canvas.drawBitmap(images.get(resId), 0, 0, null);
		switch (right) {
		case 0:
			resId = R.id.JIGSAW_RIGHT_IN;
			break;
		case 1:
			resId = R.id.JIGSAW_RIGHT_OUT;
			break;
		default:
			resId = R.id.JIGSAW_RIGHT_FLAT;
		}
		canvas.drawBitmap(images.get(resId), pieceStride, 0, null);
		switch (bottom) {
		case 0:
			resId = R.id.JIGSAW_BOTTOM_IN;
			break;
		case 1:
			resId = R.id.JIGSAW_BOTTOM_OUT;
			break;
		default:
			resId = R.id.JIGSAW_BOTTOM_FLAT;
		}
		canvas.drawBitmap(images.get(resId), 0, pieceStride, null);	
		// The source square starts half a cell before the cell, so tabs show the photo beyond it.
		// With stride 200 and inset 100, cell x = 2 reads photo columns 300 to 700.
		srcRect.left = -pieceInset + x * pieceStride;
		srcRect.top = -pieceInset + y * pieceStride;
		srcRect.right = srcRect.left + pieceSize;
		srcRect.bottom = srcRect.top + pieceSize;
		canvas.drawBitmap(images.get(R.id.SOURCE_PHOTO), srcRect, dstRect, clipPaint);

		return bitmap;
	}
	
	/**
	 * Frees cached bitmaps that are no longer in use.
	 */
	@Override
	public void onExit()
	{
		images.recycleUnused();
	}
	
	/**
	 * Ignores value. Clearing ready blocks touches and makes onLeave skip saving before the
	 * fade-out starts.
	 */
	@Override
	public void setPaused(boolean value)
	{
		ready = false;
		fadeOut(rootGroup, true, clock.getTime());
	}
	
	/**
	 * Runs when the reveal fade ends: the timer starts and input opens.
	 */
	private Runnable onRevealDone = new Runnable() {
		@Override
		public void run()
		{
			controls.startTimer();
			ready = true;
		}
	};
	
	/**
	 * Cycles the preview through mini preview, full photo and none, updating the button image to
	 * match. Entering mini mode rescatters loose pieces that lie under it.
	 */
	private Runnable togglePreviewTask = new Runnable() {
		@Override
		public void run() {
			if (miniPreview.isVisible()) {
				miniPreview.setVisible(false);
				sourcePhoto.setVisible(true);
				previewButton.setImage(images.get(R.id.JIGSAW_PREVIEW_BUTTON));
			} else if (sourcePhoto.isVisible()) {
				sourcePhoto.setVisible(false);
				previewButton.setImage(images.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
			} else {
				miniPreview.setVisible(true);
				previewButton.setImage(images.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
				scatter(true);
			}
		}
	};
	
	/**
	 * Sets only inner pieces (rows and columns 1 to gridSize - 2) to the current showBorders
	 * value, then flips it. Starting from false, the first run hides them.
	 */
	private Runnable toggleBordersTask = new Runnable() {
		@Override
		public void run() {
			for (int r = 1; r < gridSize - 1; ++r) {
				for (int c = 1; c < gridSize - 1; ++c) {
					pieces[r][c].setVisible(showBorders);
				}
			}
			showBorders = !showBorders;
		}
	};
	
	/**
	 * Always reports the event as handled. Input is ignored until ready and while isBlocking is
	 * true. Otherwise it runs one of three modes: lost, solved or playing.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		if (ready && !isBlocking()) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// if lost, check buttons
				if (lost) {
					// When not paid, enterImageSelectScene is called with true in both tutorial
					// branches.
					if (controls.getPlayButton().containsPoint(x, y)) {
						if (GameSettings.isPaid()) {
							host.enterScoreScene();
						} else {
							if (GameSettings.isTutorialEnabled()) {
								host.enterImageSelectScene(true);
							} else {
								host.enterImageSelectScene(true);
							}
						}
					}
				} else if (solved) {
					// The first tap after solving shows the result panel again, and the preview
					// button hides it so the photo can be viewed.
					if (!controls.getResultPanel().isVisible()) {
						controls.getResultPanel().setVisible(true);
					} else {
						if (controls.getPlayButton().containsPoint(x, y)) {
							if (GameSettings.isPaid()) {
								host.enterScoreScene();
							} else {
								if (GameSettings.isTutorialEnabled()) {
									host.enterImageSelectScene(true);
								} else {
									host.enterImageSelectScene(true);
								}
							}
						} else if (controls.getPreviewButton().containsPoint(x, y)) {
							controls.getResultPanel().setVisible(false);
						}
					}
				} else {
					// Placed pieces are never returned by pieceAt, so only loose pieces and groups
					// can be dragged.
					draggedPiece = pieceAt(x, y);
					if (draggedPiece != null) {
						// Starting a drag hides the full photo and sets the preview button to off.
						if (sourcePhoto.isVisible()) {
							sourcePhoto.setVisible(false);
							previewButton.setImage(images.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
						}
						dragging = true;
						// A grouped piece drags its whole container.
						if (draggedPiece.container == null) {
							trayGroup.removeChild(draggedPiece);
							dragGroup.addChild(draggedPiece);
						} else {
							trayGroup.removeChild(draggedPiece.container);
							dragGroup.addChild(draggedPiece.container);
						}
						// Refitting makes dragGroup's top-left the dragged node's, so each move
						// sets it to that start plus the finger's offset.
						dragGroup.fitBoundsToAllChildren();
						touchDownX = x;
						touchDownY = y;
						groupStartX = dragGroup.getLeft();
						groupStartY = dragGroup.getTop();
						assignOrder(draggedPiece);
						// The piece's slot, widened by snapDistance on every side. With a photo
						// left of 50, index 2, stride 200, inset 100 and snap 80, the slot spans
						// 350 to 750 and dragBounds spans 270 to 830.
						dragBounds.left = sourcePhoto.getLeft() + draggedPiece.row * pieceStride - snapDistance - pieceInset;
						dragBounds.top = sourcePhoto.getTop() + draggedPiece.column * pieceStride - snapDistance - pieceInset;
						dragBounds.right = dragBounds.left + pieceSize + snapDistance * 2;
						dragBounds.bottom = dragBounds.top + pieceSize + snapDistance * 2;
					} else {
						// pushed empty space
						if (controls.getBackButton().containsPoint(x, y)) {
							host.requestReturn();
						} else if (showAllButton.containsPoint(x, y) && (showBorders || borderCount != 0)) {
							// Buttons act on release. Touch down only records which one was
							// pressed, and only when fadeInIfIdle allows it.
							if (showAllButton.fadeInIfIdle()) {
								pressedButton = showAllButton;
							}
						} else if (spreadButton.containsPoint(x, y)) {
							if (spreadButton.fadeInIfIdle()) {
								pressedButton = spreadButton;
							}
						} else if (previewButton.containsPoint(x, y)) {
							if (previewButton.fadeInIfIdle()) {
								pressedButton = previewButton;
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves by the finger's offset from touch down, so the grab point stays under the
				// finger.
				if (draggedPiece != null) {
					dragGroup.setPosition(groupStartX + (x - touchDownX), groupStartY + (y - touchDownY));
				} 
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				// Every up or cancel ends any drag before the pressed button, if any, acts.
				releasePiece();
				dragging = false;
				if (pressedButton == spreadButton) {
					// Spread respreads all loose pieces.
					refreshSpotsTask.run();
					pressedButton.fadeToImage(null);
				} else if (pressedButton == showAllButton) {
					// Same toggle as toggleBordersTask. The new image shows the action the next
					// press will take.
					for (int r = 1; r < gridSize - 1; ++r) {
						for (int c = 1; c < gridSize - 1; ++c) {
							pieces[r][c].setVisible(showBorders);
						}
					}
					showBorders = !showBorders;
					pressedButton.fadeToImage(images.get(showBorders ? R.id.JIGSAW_BUTTON_SHOW_BORDERS_ONLY : R.id.JIGSAW_BUTTON_SHOW_ALL));
				} else if (pressedButton == previewButton) {
					if (miniPreview.isVisible()) {
						miniPreview.setVisible(false);
						sourcePhoto.setVisible(true);
						pressedButton.fadeToImage(images.get(R.id.JIGSAW_PREVIEW_BUTTON));
					} else if (sourcePhoto.isVisible()) {
						sourcePhoto.setVisible(false);
						pressedButton.fadeToImage(images.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
					} else {
						miniPreview.setVisible(true);
						pressedButton.fadeToImage(images.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
						scatter(true);
					}
				}
				pressedButton = null;
				break;
			}
		}
		return true;
	}
	
	/**
	 * Slides the button groups off-screen: the two bottom groups below the
	 * bottom edge and controlsGroup above the top. Each is hidden when done, starting 16 ms from now
	 * and lasting 400 ms.
	 */
	private void animateButtonsOut()
	{
		long startTime = scene.getTimeSource().getTime() + 16;
			
		Tween tween = animator.obtainTranslateBounds(spreadGroup, spreadGroup.getLeft(), spreadGroup.getTop(), spreadGroup.getLeft(), scene.getHeight() + 1, 400, InterpolatorCache.accelerate());
		tween.setStartTime(startTime);
		tween.setEndVisible(false);
		scene.addAnimation(tween);
		
		tween = animator.obtainTranslateBounds(previewGroup, previewGroup.getLeft(), previewGroup.getTop(), previewGroup.getLeft(), scene.getHeight() + 1, 400, InterpolatorCache.accelerate());
		tween.setStartTime(startTime);
		tween.setEndVisible(false);
		scene.addAnimation(tween);
		
		tween = animator.obtainTranslateBounds(controlsGroup, controlsGroup.getLeft(), controlsGroup.getTop(), controlsGroup.getLeft(), -controlsGroup.getHeight() - 1.0f, 400, InterpolatorCache.accelerate());
		tween.setStartTime(startTime);
		tween.setEndVisible(false);
		scene.addAnimation(tween);
	}
	
	/**
	 * Ends a drag. The dragged node lands in its slot, joins a neighbouring piece or group, or
	 * returns to the tray. It then runs the solved and border-complete checks and ticks
	 * controls.
	 */
	private void releasePiece()
	{
		if (draggedPiece != null) {
			// test if piece should snap
			int oldBorderCount = borderCount;
			// Takes back the node added on touch down so it can be given a new parent below.
			dragGroup.getChildren().remove(0);
			// Snaps only if the piece lies wholly inside the widened slot, within snapDistance of
			// its place on each side.
			if (dragBounds.contains(draggedPiece.getBounds())) {
				// offset to the piece's place in the photo
				float dx = (sourcePhoto.getLeft() + draggedPiece.row * pieceStride - pieceInset) - draggedPiece.getLeft();
				float dy = (sourcePhoto.getTop() + draggedPiece.column * pieceStride - pieceInset) - draggedPiece.getTop();
				// dx and dy above move the piece's top-left onto its slot. A container moves by
				// the same offset, so its members keep their spacing and all land in place
				// together.
				if (draggedPiece.container == null) {
					// move single piece to static layer
					placedGroup.addChild(draggedPiece);
					draggedPiece.selected = true;
					draggedPiece.translate(dx, dy);
					// Each snapped flipped piece lowers borderCount by one.
					if (draggedPiece.flipped) {
						borderCount--;
					}
				} else {
					// move group of pieces to static layer
					SceneNode container = draggedPiece.container;
					placedGroup.addChild(container);
					SafeList<SceneNode> children = container.getChildren();
					for (int n = 0; n < children.size(); ++n) {
						JigsawPiece child = (JigsawPiece)children.get(n);
						child.selected = true;
						if (child.flipped) {
							borderCount--;
						}
					}
					container.translate(dx, dy);
				}
				pulsePiece(draggedPiece);
			} else {
				// not in place, check if group contains a matching piece
				if (draggedPiece.container != null) {
					// The first member with a matching neighbour merges; snapNeighbours then pulls
					// in other nearby pieces.
					SafeList<SceneNode> children = draggedPiece.container.getChildren();
					JigsawPiece focus = null;
					for (int n = 0; n < children.size(); ++n) {
						JigsawPiece piece = (JigsawPiece)children.get(n);
						focus = findNeighbour(piece);
						if (focus != null) {
							SceneNode newContainer = mergeGroups(piece, focus);
							if (newContainer != null) {
								snapNeighbours(newContainer);
							}
							pulsePiece(draggedPiece);
							break;
						}
					}
					// No member matched, so the group returns to the tray unchanged.
					if (focus == null) {
						// no matches, move not-in-place group to tray
						trayGroup.addChild(draggedPiece.container);
					}
				} else {
					// find matching neighbour pieces
					JigsawPiece focus = findNeighbour(draggedPiece);
					if (focus != null) {
						SceneNode newContainer = mergeGroups(draggedPiece, focus);
						if (newContainer != null) {
							snapNeighbours(newContainer);
						}
						pulsePiece(draggedPiece);
					} else {
						// not matched, move piece to tray
						trayGroup.addChild(draggedPiece);
					}
				}
			}
			// Bumping the order after release keeps the moved node ranked above every other piece.
			assignOrder(draggedPiece);
			draggedPiece = null;
			// Neither the solved nor the border logic runs once the game is lost.
			if (!lost) {
				// Solved once no loose piece or container is left in trayGroup. The solved branch
				// ticks the controls itself, so the tick at the end is skipped.
				if (!solved && trayGroup.getChildren().size() == 0) {
					solved = true;
					controls.stopTimer();
					placedGroup.setVisible(false);
					miniPreview.setVisible(false);
					sourcePhoto.setVisible(true);
					animateButtonsOut();
					controls.tick();
					controls.showWinDialog();
				} else if (oldBorderCount > 0 && borderCount == 0) {
					// border completed
					showBorders = false;
					long startTime = scene.getTimeSource().getTime() + 16;
					// Runs only on the release that takes borderCount from positive to zero. The
					// show-all button drops off-screen over 500 ms and, through its repeat
					// callback, makes every inner piece visible. The spread button then slides to
					// the centre of its group, starting when that tween ends.
					Tween tween = animator.obtainTranslateBounds(showAllButton, showAllButton.getLeft(), showAllButton.getTop(), showAllButton.getLeft(), scene.getHeight() + 1, 500, InterpolatorCache.accelerate());
					tween.setStartTime(startTime);
					tween.setEndVisible(false);
					tween.setOnRepeat(new Runnable() {
						@Override
						public void run() {
							for (int row = 1; row < gridSize - 1; ++row) {
								for (int col = 1; col < gridSize - 1; ++col) {
									pieces[row][col].setVisible(true);
								}
							}
						}
					});
					scene.addAnimation(tween);
					Tween tween2 = animator.obtainTranslate(spreadButton, spreadGroup.getBounds().centerX() - spreadButton.getBounds().centerX(), 0, 500, InterpolatorCache.overshoot());
					tween2.setStartTime(tween.getEndTime());
					scene.addAnimation(tween2);
				}
			}
			// Ticks once per release while unsolved, including releases that do nothing.
			if (!solved) {
				controls.tick();
			}
		}
	}

	/**
	 * After a merge, pulls every other unplaced grid neighbour within snapDistance into the group.
	 * Each neighbour leaves the tray first, as itself or as its container, before mergeGroups moves
	 * it onto the member it touches.
	 */
	private void snapNeighbours(SceneNode container)
	{
		SafeList<SceneNode> children = container.getChildren();
		// The size is read on every pass, and mergeGroups adds pieces to this container, so newly
		// joined members are also checked for their own neighbours.
		for (int n = 0; n < children.size(); ++n) {
			JigsawPiece piece = (JigsawPiece)children.get(n);	
			// test containers on all sides
			if (piece.column > 0 && !pieces[piece.column-1][piece.row].selected && canSnapBelow(piece, pieces[piece.column-1][piece.row])) {
				if (pieces[piece.column-1][piece.row].container == null) {
					trayGroup.removeChild(pieces[piece.column-1][piece.row]);
				} else {
					trayGroup.removeChild(pieces[piece.column-1][piece.row].container);
				}
				mergeGroups(pieces[piece.column-1][piece.row], piece);
			}
			if (piece.column < gridSize - 1 && !pieces[piece.column+1][piece.row].selected && canSnapBelow(pieces[piece.column+1][piece.row], piece)) {
				if (pieces[piece.column+1][piece.row].container == null) {
					trayGroup.removeChild(pieces[piece.column+1][piece.row]);
				} else {
					trayGroup.removeChild(pieces[piece.column+1][piece.row].container);
				}
				mergeGroups(pieces[piece.column+1][piece.row], piece);
			}
			if (piece.row > 0 && !pieces[piece.column][piece.row-1].selected && canSnapRight(piece, pieces[piece.column][piece.row-1])) {
				if (pieces[piece.column][piece.row-1].container == null) {
					trayGroup.removeChild(pieces[piece.column][piece.row-1]);
				} else {
					trayGroup.removeChild(pieces[piece.column][piece.row-1].container);
				}
				mergeGroups(pieces[piece.column][piece.row-1], piece);
			}

			if (piece.row < gridSize - 1 && !pieces[piece.column][piece.row+1].selected && canSnapRight(pieces[piece.column][piece.row+1], piece)) {
				if (pieces[piece.column][piece.row+1].container == null) {
					trayGroup.removeChild(pieces[piece.column][piece.row+1]);
				} else {
					trayGroup.removeChild(pieces[piece.column][piece.row+1].container);
				}
				mergeGroups(pieces[piece.column][piece.row+1], piece);
			}
		}
	}
	
	/**
	 * Moves pieceToMove, or its whole container, to one stride from focus along the grid and joins
	 * them. Returns the shared container, or null when focus is already placed, in which case the
	 * moved node goes to placedGroup.
	 */
	private SceneNode mergeGroups(JigsawPiece pieceToMove, JigsawPiece focus)
	{
		float dx = 0, dy = 0; 
		// Same index keeps the same offset; a lower index lands one stride before focus and a
		// higher one lands one stride after. With focus at 500 and stride 200, the lower piece
		// lands at 300.
		if (pieceToMove.row == focus.row) {
			dx = focus.getLeft() - pieceToMove.getLeft();
		} else if (pieceToMove.row < focus.row) {
			dx = focus.getLeft() - pieceStride - pieceToMove.getLeft();
		} else {
			dx = focus.getLeft() + pieceStride - pieceToMove.getLeft();
		}
		if (pieceToMove.column == focus.column) {
			dy = focus.getTop() - pieceToMove.getTop();
		} else if (pieceToMove.column < focus.column) {
			dy = focus.getTop() - pieceStride - pieceToMove.getTop();
		} else {
			dy = focus.getTop() + pieceStride - pieceToMove.getTop();
		}
		// if the focus piece is placed, move the piece to the placed group
		SceneNode container = null;
		boolean newContainer = false;
		// The moved node joins placedGroup directly; no container is made.
		if (focus.selected) {
			if (pieceToMove.container == null) {
				placedGroup.addChild(pieceToMove);
			} else {
				placedGroup.addChild(pieceToMove.container);
			}
		} else {
			// A lone focus gets a container, either a new one or pieceToMove's, and that container
			// takes focus's place in the tray. A grouped focus shares its container.
			if (focus.container == null) {
				if (pieceToMove.container == null) {
					container = new SceneNode(scene);
				} else {
					container = pieceToMove.container;
				}
				trayGroup.removeChild(focus);
				trayGroup.addChild(container);
				newContainer = true;
			} else {
				container = focus.container;
			}
		}
		// A single piece moves, then joins the container if there is one.
		if (pieceToMove.container == null) {
			pieceToMove.translate(dx, dy);
			pieceToMove.container = container;
			if (container != null) {
				container.addChild(pieceToMove);
			}
		} else {
			// A group moves as one, then each member is moved into the target container and its
			// container field is repointed.
			pieceToMove.container.translate(dx, dy);
			if (container != null) {
				SafeList<SceneNode> children = pieceToMove.container.getChildren();
				for (int i = 0; i < children.size(); ++i) {
					JigsawPiece piece = (JigsawPiece)children.get(i);
					if (piece.container != null) {
						piece.container.removeChild(piece);
					}
					piece.container = container;
					container.addChild(piece);
				}
			}
		}
		// Focus joins last, and only when its container was made or reused here.
		if (newContainer) {
			container.addChild(focus);
			focus.container = container;
		}
		// Refit so bounds tests and later drags see the merged extent.
		if (container != null) {
			container.fitBoundsToAllChildren();
		}
		return container;
	}
	
	/**
	 * Returns the first grid neighbour the piece could join, checking in order index-1 and index+1
	 * on the first field, then on the second. Returns null when the piece is placed or nothing is
	 * within snapDistance.
	 */
	private JigsawPiece findNeighbour(JigsawPiece piece)
	{
		if (!piece.selected) {
			if (piece.column > 0 && canSnapBelow(piece, pieces[piece.column-1][piece.row])) {
				return pieces[piece.column-1][piece.row];
			} else if (piece.column < gridSize - 1 && canSnapBelow(pieces[piece.column+1][piece.row], piece)) {
				return pieces[piece.column+1][piece.row];
			} else if (piece.row > 0 && canSnapRight(piece, pieces[piece.column][piece.row-1])) {
				return pieces[piece.column][piece.row-1];
			} else if (piece.row < gridSize - 1 && canSnapRight(pieces[piece.column][piece.row+1], piece)) {
				return pieces[piece.column][piece.row+1];
			}
		}
		return null;
	}
	
	/**
	 * True when p1 lies one stride past p2 on the vertical axis within snapDistance on both axes,
	 * and the two are not already in one container. With p2's top at 100, stride 200 and snap 80,
	 * p1's top must be 220 to 380.
	 */
	private boolean canSnapBelow(JigsawPiece p1, JigsawPiece p2)
	{
		return (p1.container == null || p1.container != p2.container)
				&& Math.abs(p1.getLeft() - p2.getLeft()) <= snapDistance
				&& Math.abs(p1.getTop() - (p2.getTop() + pieceStride)) <= snapDistance;
	}
	
	/**
	 * Same test as canSnapBelow with the axes swapped: p1 must lie one stride past p2
	 * horizontally.
	 */
	private boolean canSnapRight(JigsawPiece p1, JigsawPiece p2)
	{
		return (p1.container == null || p1.container != p2.container)
				&& Math.abs(p1.getTop() - p2.getTop()) <= snapDistance
				&& Math.abs(p1.getLeft() - (p2.getLeft() + pieceStride)) <= snapDistance;
	}
	
	/**
	 * Pre-increments, so the piece ranks above all earlier ones; counter 8 gives 9. Every member
	 * of a container gets the same value.
	 */
	private void assignOrder(JigsawPiece piece)
	{
		if (piece.container == null) {
			piece.timestamp = ++orderCounter;
		} else {
			++orderCounter;
			SafeList<SceneNode> children = piece.container.getChildren();
			for (int n = 0; n < children.size(); ++n) {
				((JigsawPiece)children.get(n)).timestamp = orderCounter;
			}
		}
	}
	
	/**
	 * Runs a 200 ms float tween from 1.0 to 1.1 with yoyo set on the piece, or on its container
	 * when it has one.
	 */
	private void pulsePiece(JigsawPiece piece)
	{
		if (piece != null) {
			SceneNode node = piece;
			if (piece.container != null) {
				node = piece.container;
			}
			FloatTween tween = animator.obtainFloat(node, 1.0f, 1.1f, 200, InterpolatorCache.decelerate());
			tween.setYoyo(0.5f, true);
			scene.addAnimation(tween);
		}
	}
	
	/**
	 * Picks the loose, visible piece under the point. A piece with an opaque pixel there wins,
	 * highest timestamp first. Otherwise the result is the highest-timestamp piece whose inner
	 * band holds the point, which lets tab gaps near the centre still grab it. Returns null if
	 * neither test matches.
	 */
	private JigsawPiece pieceAt(float x, float y)
	{
		// flatten and order by raw index
		ArrayList<JigsawPiece> pieceList = new ArrayList<JigsawPiece>();
		// Only pieces whose bounds contain the point are tested pixel by pixel.
		for (int r = 0; r < gridSize; ++r) {
			for (int c = 0; c < gridSize; ++c) {
				if (pieces[r][c].isVisible() && pieces[r][c].containsPoint(x, y)) {
					pieceList.add(pieces[r][c]);
				}
			}
		}

		JigsawPiece selected = null;
		JigsawPiece fallback = null;
		// scan list from top down, pick top-most solid pixel from matching piece, largest timestamp wins
		long maxTransparent = -1;
		long maxSolid = -1;
		for (int n = pieceList.size() - 1; n >= 0; --n) {
			JigsawPiece piece = pieceList.get(n);
			if (!piece.selected) {
				// Clamping keeps getPixel inside the bitmap when the point sits on a bounds edge.
				int bufferX = (int)(x - piece.getLeft());
				int bufferY = (int)(y - piece.getTop());
				bufferX = Math.max(0, bufferX);
				bufferX = Math.min(bufferX, piece.getBitmap().getWidth() - 1);
				bufferY = Math.max(0, bufferY);
				bufferY = Math.min(bufferY, piece.getBitmap().getHeight() - 1);
				// The inner band runs from 5% to 95% of getWidth() and applies to both axes; with
				// 400 that is 20 to 380.
				int startX = (int)(piece.getWidth() * 0.05f);
				int endX = (int)(piece.getWidth() * 0.95f);
				
				// A non-zero alpha byte means the touch hit the piece's visible shape.
				if ((piece.getBitmap().getPixel(bufferX, bufferY) & 0xff000000) != 0 && piece.timestamp > maxSolid) {
					maxSolid = piece.timestamp;
					selected = piece;
				} else if (selected == null && piece.timestamp > maxTransparent && bufferX > startX && bufferX < endX && bufferY > startX && bufferY < endX) {
					maxTransparent = piece.timestamp;
					fallback = piece;
				}
			}
		}
		// An opaque hit always beats a fallback found earlier in the scan.
		if (selected != null) {
			fallback = selected;
		}
		return fallback;
	}
	
	private SceneNode spreadGroup;
	private GlassPreview previewButton, spreadButton;
	
	// game logic
	private int pieceSize, pieceStride, pieceInset, photoSize, frameSize;
	
	/**
	 * Live only during onEnter, for renderPiece; nulled once the pieces are built.
	 */
	private Rect srcRect, dstRect;
	private Paint clipPaint;
	
	// boolean flags
	boolean showBorders;
	private boolean dragging;
	private boolean lost;
	/**
	 * When set, onEnter applies the saved game after scattering.
	 */
	private boolean restore;

	// dragging variables
	private float touchDownX, touchDownY, groupStartX, groupStartY;
	/**
	 * Null when no drag is in progress; set on touch down and cleared by releasePiece.
	 */
	private JigsawPiece draggedPiece;
	/**
	 * Used by the spread button on release to respread every loose piece.
	 */
	private Runnable refreshSpotsTask = new Runnable() {
		@Override
		public void run() {
			scatter(false);
		}
	};
	
	/**
	 * Set on touch down to the dragged piece's slot widened by snapDistance, and read by
	 * releasePiece.
	 */
	private final RectF dragBounds = new RectF();
	
	// piece layout variables
	private float snapDistance;
	
	// placement algorithm
	private ArrayList<Point> spots;
	/**
	 * Monotonic rank source for timestamps. A restore sets it to the newest saved value, so the
	 * next grab ranks above every restored piece.
	 */
	private long orderCounter;
	
	/**
	 * The button accepted on touch down, acted on and cleared at release.
	 */
	private GlassPreview pressedButton;
}
