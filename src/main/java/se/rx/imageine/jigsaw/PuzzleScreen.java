/*
 * Runs one round of a puzzle where circular pieces are dragged onto a photo. onEnter builds the
 * scene: a framed photo, a visible image that dropped pieces are painted into, a hidden full-photo
 * overlay, three slots, and pieceCount WanderingBubble pieces, each given a cell from nextCell.
 * onTouchEvent lifts a staged piece on down and moves it through dragPiece. On release the piece
 * is either painted in and its slot refilled by takePiece, or tinted by distance and staged again.
 * onLeave writes piece state through SaveGame and onBackPressed reads it back in the same
 * allPieces order, and ready, set only when the fade-in ends, gates every touch.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;
import java.util.TreeMap;

import se.rx.scenegl.InterpolatorCache;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.api.Timeline;
import se.rx.gl.animation.TranslateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.R;
import se.rx.imageine.codec.SaveGame;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.WanderingBubble;

public class PuzzleScreen extends BaseScreen {

	private final Timeline clock;
	private final BitmapCache bitmaps;
	private final BitmapUtils bitmapLoader;
	private final TweenPool animations;

	/**
	 * Seeded from seed in the constructor, so the cell shuffles in nextCell repeat for the same
	 * seed and call order.
	 */
	private Random random;

	private final int pieceCount;
	private final int difficulty;
	private final int world;
	private final int puzzleLevel;

	/**
	 * Starts at 20 dp and grows by (1 - difficulty * 0.25) of itself when that is positive; each
	 * piece receives it at construction.
	 */
	private int minCircleSize;
	/**
	 * Starts at 60 dp and is capped in onEnter by the photo overlay's top; a grabbed piece is held
	 * this far above the finger.
	 */
	private int liftOffset;

	private SceneNode board;

	private se.rx.imageine.PuzzleScreen menu;

	/**
	 * Candidate cells over the photo, built in onEnter as a 3x3 grid (9) plus five 2x2 groups
	 * offset by fractions of a cell (20), 29 in all.
	 */
	private SceneNode[] gridCells = new SceneNode[29];
	/**
	 * Refilled from gridCells and reshuffled only when empty, so no cell is handed out twice until
	 * all 29 have been used.
	 */
	private ArrayList<SceneNode> cellPool = new ArrayList<SceneNode>(
			gridCells.length);

	/**
	 * Pieces a finger can grab, at most one per slot plus returned pieces; when a successful drop
	 * leaves it empty, the round is solved.
	 */
	private LinkedList<WanderingBubble> stagedPieces = new LinkedList<WanderingBubble>();

	private BitmapSprite photoOverlay;
	private BitmapSprite photoImage;

	/**
	 * Pieces not yet staged; takePiece pops from the end.
	 */
	private ArrayList<WanderingBubble> freePieces;
	/**
	 * Every piece in creation order; this order fixes the layout of the saved record.
	 */
	private ArrayList<WanderingBubble> allPieces;

	/**
	 * Non-null only between a down on a staged piece and the following up or cancel.
	 */
	private WanderingBubble draggedPiece;

	private float touchDownX, touchDownY;
	/**
	 * Finger offset from the dragged piece's top-left; the Y part includes the lift, so the piece
	 * rides above the finger.
	 */
	private float grabOffsetX, grabOffsetY;

	private SceneNode puzzleArea;
	private BitmapSprite topSlot;
	private BitmapSprite middleSlot;
	private BitmapSprite bottomSlot;

	/**
	 * Passed to fadeIn; only once the board has fully faded in does the menu timer start and
	 * touches get through.
	 */
	private Runnable onSlideInDone = new Runnable() {
		@Override
		public void run() {
			menu.startTimer();
			ready = true;
		}
	};

	private BitmapSprite smallPreview;
	private Canvas previewCanvas;
	/**
	 * Neutral ring shown while a piece is held or lies outside the photo; the colored rings and
	 * glows below are chosen by tintBubble per distance tier.
	 */
	private Bitmap circleBitmap;
	private Bitmap bitmapGreen;
	private Bitmap bitmapYellow;
	private Bitmap bitmapOrange;
	private Bitmap bitmapRed;
	private Bitmap glowGreen;
	private Bitmap glowYellow;
	private Bitmap glowOrange;
	private Bitmap glowRed;

	private boolean solved;
	private boolean lost;
	private boolean ready;
	private boolean resumeSaved;

	private SceneNode boardArea;
	/**
	 * Set on a down over offButton when fadeInIfIdle accepts it, read on the next up to cycle the
	 * preview mode, then cleared.
	 */
	private GlassPreview pressedButton;
	private GlassPreview offButton;

	private int pieceSize;
	/**
	 * Distance thresholds for tintBubble. The values used in play are set in onEnter scaled to
	 * frameSize; frameSize 652 gives 80, 170 and 280 px.
	 */
	private int tierLow;
	private int tierMid;
	private int tierHigh;

	private final int margin;
	private SceneNode titleNode;

	/**
	 * Copies the round's parameters into the shared GameConfig before anything else, then converts
	 * the dp sizes with the display metrics.
	 */
	public PuzzleScreen(ImagineGameView host, long seed, int pieceCount,
			int world, int puzzleLevel, int difficulty, boolean resumeSaved) {
		super(host);

		GameConfig prefs = GameSettings.getPreferences();
		prefs.level = GameSettings.getSelectedLevel();
		prefs.difficulty = pieceCount;
		prefs.variant = difficulty;
		prefs.imageIndex = puzzleLevel;
		prefs.worldId = world;

		prefs.seed = seed;
		prefs.playStyle = GameSettings.getPlayStyle();
		prefs.mode = -1;

		Resources resources = host.getContext().getResources();

		this.clock = scene.getTimeSource();
		this.bitmaps = scene.getBitmapCache();
		this.bitmapLoader = BitmapUtils.getInstance(resources);
		this.animations = TweenPool.getInstance();

		this.random = new Random(seed);
		this.pieceCount = pieceCount;
		this.difficulty = difficulty;
		this.world = world;
		this.puzzleLevel = puzzleLevel;
		this.margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());

		this.minCircleSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
		// Example at density 2: 20 dp is 40 px; difficulty 1 adds (int)(0.75 * 40) = 30, giving
		// 70. Difficulty 4 or more yields zero or less, so the size stays at 40.
		int additional = (int) ((1 - difficulty * 0.25f) * minCircleSize);
		if (additional > 0) {
			minCircleSize += additional;
		}
		this.liftOffset = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60, resources.getDisplayMetrics());
		this.tierLow = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics());
		this.tierMid = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 85, resources.getDisplayMetrics());
		this.tierHigh = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 140, resources.getDisplayMetrics());
		this.resumeSaved = resumeSaved;

	}

	@Override
	public void onLeave() {
		if (ready && !lost && !solved) {
			menu.saveState();

			SaveGame saveGame = new SaveGame(host.getContext());
			saveGame.begin(4);
			// Writes five values per piece, in allPieces order: slot code (1 top, 2 middle, 3 any
			// other, 0 not staged), layer index in board, dropped flag, left, top. The loader
			// reads them back in the same order. A free piece still sits at its target, so it is
			// written as not dropped.
			for (WanderingBubble pixel : allPieces) {
				if (stagedPieces.contains(pixel)) {
					SceneNode target = pixel.getTarget();
					if (target == topSlot) {
						saveGame.writeInt(1);
					} else if (target == middleSlot) {
						saveGame.writeInt(2);
					} else {
						saveGame.writeInt(3);
					}
					// The layer index lets the loader re-add staged pieces in the same stacking
					// order.
					saveGame.writeInt(board.getChildren().indexOf(pixel));
				} else {
					saveGame.writeInt(0);
					saveGame.writeInt(0);
				}

				saveGame.writeBoolean(pixel.isWithinRadius() && !freePieces.contains(pixel));
				saveGame.writeFloat(pixel.getLeft());
				saveGame.writeFloat(pixel.getTop());
			}

			saveGame.commit();
		}
	}

	@Override
	public boolean onBackPressed() {
		SaveGame saveGame = new SaveGame(host.getContext());
		if (!saveGame
				.load(4, GameSettings.getPreferences().configHash)) {
			return false;
		}

		// Keyed by saved layer index; iterating values() in key order re-adds pieces bottom to
		// top, matching how later addChild calls draw over earlier ones.
		TreeMap<Integer, WanderingBubble> sortedByLayer = new TreeMap<Integer, WanderingBubble>();

		for (WanderingBubble pixel : allPieces) {

			int target = saveGame.readInt();
			int index = saveGame.readInt();
			boolean isDropped = saveGame.readBoolean();
			float left = saveGame.readFloat();
			float top = saveGame.readFloat();

			if (isDropped) {
				// A dropped piece is painted straight into the preview image and never rejoins the
				// board.
				pixel.draw(previewCanvas, false);
			} else if (target != 0) {
				// The slot code gives the piece its slot back, so a drop refills it.
				pixel.attachTo(target == 1 ? topSlot : target == 2 ? middleSlot : bottomSlot);
				pixel.setPosition(left, top);
				stagedPieces.add(pixel);
				tintBubble(pixel);
				sortedByLayer.put(index, pixel);
			} else {
				freePieces.add(pixel);
			}
		}

		for (WanderingBubble pixel : sortedByLayer.values()) {
			board.addChild(pixel);
		}

		saveGame.reset();

		return true;
	}

	@Override
	public void onEnter() {
		// Builds the whole layout. Example: 1920x1080 with margin 16 px gives smallestDimension
		// 1080, spaceOnEachSide 420 and pieceSize min(420/2 - 16, 135) = 135.
		board = new SceneNode(scene, scene.getWidth(), scene.getHeight());
		board.setVisible(false);
		// take up entire screen:
		board.alignTo(0, 0, scene, 0, 0);

		int smallestDimension = scene.getHeight() / 4 * 4;
		int spaceOnEachSide = (scene.getWidth() - smallestDimension) / 2;
		pieceSize = Math.min((scene.getWidth() - smallestDimension) / 4
				- margin, scene.getHeight() / 8);

		// Button art is a little under half a piece, e.g. 135 * 0.49 = 66 px.
		int baseSize = (int) (pieceSize * 0.49f);
		bitmaps.putDrawable(R.id.JIGSAW_PREVIEW_BUTTON,
				R.drawable.button_push_preview, baseSize, baseSize);

		bitmaps.putDrawable(R.id.JIGSAW_PREVIEW_SMALL_BUTTON,
				R.drawable.button_push_preview_small, baseSize, baseSize);

		bitmaps.putDrawable(R.id.JIGSAW_PREVIEW_OFF_BUTTON,
				R.drawable.button_push_preview_off, baseSize, baseSize);

		bitmaps.putDrawable(R.id.GLASS_PREVIEW_GREEN,
				R.drawable.glass_preview_green, pieceSize, pieceSize);

		bitmaps.putDrawable(R.id.GLASS_PREVIEW_OFF,
				R.drawable.glass_preview_white, pieceSize, pieceSize);

		bitmaps.putDrawable(R.id.GLASS_PREVIEW_GLOW,
				R.drawable.glass_preview_white_glow, pieceSize, pieceSize);

		bitmaps.putDrawable(R.id.JIGSAW_MINI_PREVIEW, R.drawable.frame,
				spaceOnEachSide, spaceOnEachSide);

		bitmaps.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo,
				baseSize, baseSize);

		bitmaps.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo,
				baseSize, baseSize);

		int cropSize = scene.getHeight() / 4 * 4;
		// drawFrame returns the inner photo size; padding below centers that photo inside
		// cropSize.
		int frameSize = PhotoFrame.drawFrame(bitmaps, cropSize, 4);

		bitmaps.put(
				R.id.SOURCE_PHOTO,
				Worlds.loadThumbnail(host.getContext(), bitmapLoader, world,
						puzzleLevel, frameSize));

		PhotoFrame.PhotoFrameGroup photoFrame = PhotoFrame
				.createFrame(bitmaps, scene);

		photoFrame.alignTo(0.5f, 0.5f, scene, 0.5f, 0.5f, true);
		board.addChild(photoFrame);

		// The Runnable handed to the menu, whenever the menu runs it, ends the round as lost
		// unless it is already solved: the panels slide out and the lose dialog shows.
		menu = new se.rx.imageine.PuzzleScreen(scene, board, pieceSize,
				new Runnable() {
					@Override
					public void run() {
						if (!solved) {
							PuzzleScreen.this
									.animateLayoutOut();
							menu.showLoseDialog();
							lost = true;
						}
					}
				}, resumeSaved);

		titleNode = menu.getRoot();
		// Centers the title horizontally over the strip left of the photo frame, one margin from
		// the top.
		titleNode.setPivotPosition(photoFrame.getLeft() / 2, margin, 0.5f, 0);

		int infoRegionWidth = ((scene.getWidth() - smallestDimension) / 2) - 2
				* margin;

		// Info area in the bottom-right corner, as wide as the right strip less two margins, and
		// pulled in by the margins.
		boardArea = new SceneNode(scene, infoRegionWidth, pieceSize);
		boardArea.alignTo(1, 1, scene, 1, 1);
		boardArea.translate(-2 * margin, -margin);

		offButton = new GlassPreview(scene, false,
				R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);
		offButton.alignTo(0.5f, 0.5f, boardArea, 0.5f, 0.5f);
		offButton.snapPositionToPixels();
		boardArea.addChild(offButton);

		smallPreview = new BitmapSprite(scene,
				bitmaps.get(R.id.JIGSAW_MINI_PREVIEW));
		smallPreview.setPivotPosition(
				scene.getWidth()
						- ((scene.getWidth() - smallestDimension) / 4), 0,
				0.5f, 0);
		smallPreview.setVisible(false);

		board.addChild(boardArea);
		board.addChild(smallPreview);

		int padding = (cropSize - frameSize) / 2;

		Canvas canvas = new Canvas(bitmaps.get(R.id.JIGSAW_MINI_PREVIEW));
		// Maps cropSize into the mini preview; with 420 and 1080 the scale is about 0.389, so the
		// padded photo lands in the same relative place.
		float scale = (float) spaceOnEachSide / (float) cropSize;

		canvas.drawBitmap(bitmaps.get(R.id.SOURCE_PHOTO),
				null,
				new RectF(padding * scale, padding * scale,
						(padding + frameSize) * scale,
						(padding + frameSize) * scale), null);

		board.addChild(titleNode);

		Bitmap photo = bitmaps.get(R.id.SOURCE_PHOTO);

		photoImage = new BitmapSprite(scene,
				BitmapUtils.scaleBitmap(photo, frameSize, frameSize, true));
		photoImage.alignTo(0, 0, photoFrame.getTopEdge(), 0, 1, true);

		board.addChild(photoImage);

		// Draws into photoImage's bitmap, so pieces painted on a drop appear on the image the
		// player sees.
		previewCanvas = new Canvas(photoImage.getBitmap());

		// Cells span 90% of the frame in thirds; frameSize 1000 gives cellSize 300 and pad 50.
		int cellSize = (int) (frameSize * 0.9f / 3);
		int pad = (frameSize - (cellSize * 3)) / 2;
		int basePosX = (int) (photoImage.getLeft() + pad);
		int basePosY = (int) (photoImage.getTop() + pad);

		// Indices 0-8 fill the 3x3 grid. 9-12 are a 2x2 group shifted half a cell both ways, 13-16
		// a quarter across and half down, 17-20 three quarters across and half down, 21-24 half
		// across and a quarter down, 25-28 half across and three quarters down. The largest shift,
		// 0.75 + 2 cells, still ends inside the 3 cells.
		for (int i = 0; i < gridCells.length; i++) {
			if (i < 9) {
				gridCells[i] = new SceneNode(scene, basePosX + (i % 3)
						* cellSize, basePosY + (i / 3) * cellSize, cellSize,
						cellSize);
			} else if (i < 13) {
				int offset = cellSize / 2;
				int j = i - 9;
				gridCells[i] = new SceneNode(scene, basePosX + (j % 2)
						* cellSize + offset, basePosY + (j / 2) * cellSize
						+ offset, cellSize, cellSize);
			} else if (i < 17) {
				int j = i - 13;
				gridCells[i] = new SceneNode(scene, basePosX + (j % 2)
						* cellSize + cellSize / 4, basePosY + (j / 2)
						* cellSize + cellSize / 2, cellSize, cellSize);
			} else if (i < 21) {
				int j = i - 17;
				gridCells[i] = new SceneNode(scene, basePosX + (j % 2)
						* cellSize + cellSize / 4 * 3, basePosY + (j / 2)
						* cellSize + cellSize / 2, cellSize, cellSize);
			} else if (i < 25) {
				int j = i - 21;
				gridCells[i] = new SceneNode(scene, basePosX + (j % 2)
						* cellSize + cellSize / 2, basePosY + (j / 2) * cellSize
						+ cellSize / 4, cellSize, cellSize);
			} else {
				int j = i - 25;
				gridCells[i] = new SceneNode(scene, basePosX + (j % 2)
						* cellSize + cellSize / 2, basePosY + (j / 2) * cellSize
						+ cellSize / 4 * 3, cellSize, cellSize);
			}
		}

		photoOverlay = new BitmapSprite(scene, photo);
		photoOverlay.setVisible(false);
		photoOverlay.alignTo(0, 0, photoFrame.getTopEdge(), 0, 1, true);

		liftOffset = (int) Math.min(photoOverlay.getTop(), liftOffset);

		double quarterSize = frameSize * 0.25;
		// Rounded down to an even value: frameSize 1000 and difficulty 1 give (int)(0.9 * 250) =
		// 225, then 225 / 2 * 2 = 224.
		int radius = (int) ((1 - difficulty * 0.1f) * quarterSize) / 2 * 2;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// makeSlotBitmap relies on this STROKE style being set on the shared paint, so these calls
		// must come before makeCircleBitmap changes it.
		paint.setStyle(Paint.Style.STROKE);

		circleBitmap = makeSlotBitmap(radius, 0xffffffff, paint);

		bitmapGreen = makeSlotBitmap(radius, 0xff86ff00, paint);
		bitmapYellow = makeSlotBitmap(radius, 0xffffd800, paint);
		bitmapOrange = makeSlotBitmap(radius, 0xffff6a00, paint);
		bitmapRed = makeSlotBitmap(radius, 0xffff0000, paint);

		// Slot marker size, also made even; frameSize 1000 gives (int)(250 * 0.2) = 50.
		int slotSize = (int) (quarterSize * 0.2f) / 2 * 2;
		Bitmap slotBitmap = makeCircleBitmap(slotSize, paint);

		// Left column below the title, from x 0 to the photo frame's left edge; the slots sit at
		// 20%, 50% and 80% of its height.
		puzzleArea = new SceneNode(scene, 0, titleNode.getHeight(),
				(int) photoFrame.getLeft(), (int) (board.getHeight() - titleNode
						.getHeight()));

		board.addChild(puzzleArea);

		topSlot = new BitmapSprite(scene, slotBitmap);
		topSlot.alignTo(0.5f, 0.5f, puzzleArea, 0.5f, 0.2f);
		puzzleArea.addChild(topSlot);

		middleSlot = new BitmapSprite(scene, slotBitmap);
		middleSlot.alignTo(0.5f, 0.5f, puzzleArea, 0.5f, 0.5f);
		puzzleArea.addChild(middleSlot);

		bottomSlot = new BitmapSprite(scene, slotBitmap);
		bottomSlot.alignTo(0.5f, 0.5f, puzzleArea, 0.5f, 0.8f);
		puzzleArea.addChild(bottomSlot);

		freePieces = new ArrayList<WanderingBubble>(pieceCount);
		allPieces = new ArrayList<WanderingBubble>(pieceCount);
		Bitmap drop = bitmapLoader.loadResource(R.drawable.circles_drop,
				radius * 2, radius * 2);
		// Each piece takes its own cell from nextCell; after 29 pieces the pool refills and cells
		// repeat in a new shuffled order.
		for (int n = 0; n < pieceCount; n++) {
			WanderingBubble pixel = new WanderingBubble(scene, circleBitmap,
					drop, photoOverlay, nextCell(), radius, minCircleSize,
					random);
			allPieces.add(pixel);
		}
		glowGreen = bitmapLoader.loadResource(R.drawable.circles_glow_green,
				radius, radius);
		glowYellow = bitmapLoader.loadResource(R.drawable.circles_glow_yelow,
				radius, radius);
		glowOrange = bitmapLoader.loadResource(
				R.drawable.circles_glow_orange, radius, radius);
		glowRed = bitmapLoader.loadResource(R.drawable.circles_glow_red,
				radius, radius);

		board.addChild(photoOverlay);
		tierLow = 80 * frameSize / 652;
		tierMid = 170 * frameSize / 652;
		tierHigh = 280 * frameSize / 652;

		// Short-circuit: a restore is tried only when resumeSaved is set. A fresh deal frees every
		// piece and stages the last three created, one per slot.
		if (!resumeSaved || !onBackPressed()) {
			freePieces.addAll(allPieces);
			stagedPieces.addLast(takePiece(topSlot));
			stagedPieces.addLast(takePiece(middleSlot));
			stagedPieces.addLast(takePiece(bottomSlot));
		}
	}

	/**
	 * Returns null once no free piece is left. Otherwise the piece is tied to the given slot and
	 * added on top of the board.
	 */
	private WanderingBubble takePiece(SceneNode parent) {
		if (freePieces.isEmpty()) {
			return null;
		}
		WanderingBubble pixel = freePieces.remove(freePieces.size() - 1);
		pixel.attachTo(parent);
		board.addChild(pixel);
		return pixel;
	}

	/**
	 * The radius argument is the bitmap side; circles are centered at radius / 2. It draws a
	 * translucent dark disc, then a 6 px black ring under a 2 px blue ring, and leaves the paint
	 * as a 2 px stroke.
	 */
	private Bitmap makeCircleBitmap(int radius, Paint paint) {
		Bitmap bitmap = Bitmap
				.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		paint.setColor(0x66000000);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(2);
		canvas.drawCircle(radius / 2, radius / 2, radius / 2 - 2, paint);

		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		canvas.drawCircle(radius / 2, radius / 2, radius / 2 - 4, paint);
		paint.setColor(0xff35a2ff);
		paint.setStrokeWidth(2);
		canvas.drawCircle(radius / 2, radius / 2, radius / 2 - 4, paint);
		return bitmap;
	}

	/**
	 * Draws a 4 px black stroke under a 2 px stroke of the given color on the same circle, giving
	 * an outlined ring; the paint's style comes from the caller.
	 */
	private Bitmap makeSlotBitmap(int radius, int color, Paint paint) {
		Bitmap bitmap = Bitmap
				.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		paint.setColor(0xff000000);
		paint.setStrokeWidth(4);
		canvas.drawCircle(radius / 2, radius / 2, radius / 2 - 2, paint);
		paint.setColor(color);
		paint.setStrokeWidth(2);
		canvas.drawCircle(radius / 2, radius / 2, radius / 2 - 2, paint);
		return bitmap;
	}

	private SceneNode nextCell() {
		if (cellPool.isEmpty()) {
			Collections.addAll(cellPool, gridCells);
			Collections.shuffle(cellPool, random);
		}
		return cellPool.remove(cellPool.size() - 1);
	}

	/**
	 * Slides the title off the top, the info area below the bottom and the puzzle area off the
	 * left over 400 ms, hiding each when it arrives; used on both win and loss.
	 */
	private void animateLayoutOut() {
		TranslateTween tween = animations.obtainTranslateBounds(titleNode,
				titleNode.getLeft(), titleNode.getTop(), titleNode.getLeft(),
				-titleNode.getHeight() - 1, 400,
				InterpolatorCache.accelerate());
		tween.setEndVisible(false);
		scene.addAnimation(tween);

		tween = animations.obtainTranslateBounds(boardArea,
				boardArea.getLeft(), boardArea.getTop(), boardArea.getLeft(),
				scene.getHeight() + 1, 400, InterpolatorCache.accelerate());
		tween.setEndVisible(false);
		scene.addAnimation(tween);

		tween = animations.obtainTranslateBounds(puzzleArea,
				puzzleArea.getLeft(), puzzleArea.getTop(),
				-puzzleArea.getWidth() - 1, puzzleArea.getTop(), 400,
				InterpolatorCache.accelerate());
		tween.setEndVisible(false);
		scene.addAnimation(tween);
	}

	@Override
	public void onExit() {
		bitmaps.recycleUnused();
	}

	@Override
	public void onFocusChanged(boolean gainedFocus) {
		scene.addLayer(board);
		fadeIn(board, clock.getTime(), onSlideInDone);
	}

	@Override
	public void setPaused(boolean paused) {
		// Clearing ready first makes touches during the fade-out return early.
		ready = false;
		fadeOut(board, true, clock.getTime());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event is still reported as consumed while input is blocked.
		if (!ready || isBlocking()) {
			return true;
		}

		final float x = event.getX();
		final float y = event.getY();
		boolean pixelPushed = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// After a loss only the play button reacts.
			if (lost) {
				if (menu.getPlayButton().containsPoint(x, y)) {
					if (GameSettings.isPaid()) {
						host.enterScoreScene();
					} else if (GameSettings.isTutorialEnabled()) {
						host.enterImageSelectScene(true);
					} else {
						host.enterImageSelectScene(true);
					}
				}
				break;
			}
			// The first tap after a win shows the result panel if hidden; the preview button hides
			// it again so the photo can be seen.
			if (solved) {
				if (!menu.getResultPanel().isVisible()) {
					menu.getResultPanel().setVisible(true);
				} else {
					if (menu.getPlayButton().containsPoint(x, y)) {
						if (GameSettings.isPaid()) {
							host.enterScoreScene();
						} else if (GameSettings
								.isTutorialEnabled()) {
							host.enterImageSelectScene(true);
						} else {
							host.enterImageSelectScene(true);
						}
					} else if (menu.getPreviewButton().containsPoint(x, y)) {
						menu.getResultPanel().setVisible(false);
					}
				}
				break;
			}
			// Example lift: piece height 100, grabbed 30 px from its top, liftOffset 120. push is
			// 100 - 30 + 120 = 190 and grabOffsetY becomes 220, so the piece's bottom rides 120 px
			// above the finger. The break right after remove stops the for-each from walking the
			// list it just changed.
			if (!stagedPieces.isEmpty()) {
				for (WanderingBubble pixel : stagedPieces) {
					if (!pixel.containsPoint(x, y)) {
						continue;
					}
					pixelPushed = true;
					if (photoOverlay.isVisible()) {
						photoImage.setVisible(true);
						photoOverlay.setVisible(false);
						offButton
								.fadeToImage(bitmaps
										.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
					}
					pixel.setPhoto(circleBitmap, true);

					// Removing and re-adding puts the grabbed piece above all others.
					board.removeChild(pixel);
					board.addChild(pixel);

					draggedPiece = pixel;
					touchDownX = x;
					touchDownY = y;
					grabOffsetX = x - draggedPiece.getLeft();
					grabOffsetY = y - draggedPiece.getTop();

					int push = (int) (draggedPiece.getHeight() - grabOffsetY + liftOffset);
					grabOffsetY += push;
					stagedPieces.remove(pixel);
					menu.tick();
					dragPiece(draggedPiece.getLeft(),
							draggedPiece.getTop() - push);
					break;
				}
			}
			if (!pixelPushed) {
				if (menu.getBackButton().containsPoint(x, y)) {
					host.requestReturn();
				} else if (offButton.containsPoint(x, y)) {
					if (offButton.fadeInIfIdle()) {
						pressedButton = offButton;
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			if (draggedPiece != null) {
				// A piece within range is painted into the preview and its slot is refilled from
				// the free pieces. A piece wholly over the photo is tinted and staged again where
				// it lies. Otherwise it gets the neutral ring and is staged again.
				if (draggedPiece.isWithinRadius()) {
					draggedPiece.draw(previewCanvas, true);
					WanderingBubble pixel = takePiece(draggedPiece
							.getTarget());
					if (pixel != null) {
						stagedPieces.addLast(pixel);
					}
					// Empty only when takePiece found no free piece and no other piece was staged.
					if (stagedPieces.size() == 0) {
						solved = true;
						photoImage.setVisible(false);
						photoOverlay.setVisible(true);
						animateLayoutOut();
						menu.showWinDialog();
					}
				} else if (photoOverlay.getBounds().contains(
						draggedPiece.getBounds())) {
					tintBubble(draggedPiece);
					stagedPieces.addLast(draggedPiece);
				} else {
					draggedPiece.setPhoto(circleBitmap, false);
					stagedPieces.addLast(draggedPiece);
				}

				draggedPiece = null;
			} else if (pressedButton == offButton) {
				if (smallPreview.isVisible()) {
					smallPreview.setVisible(false);
					photoOverlay.setVisible(true);
					photoImage.setVisible(false);
					pressedButton
							.fadeToImage(bitmaps
									.get(R.id.JIGSAW_PREVIEW_BUTTON));
				} else if (photoOverlay.isVisible()) {
					photoImage.setVisible(true);
					photoOverlay.setVisible(false);
					pressedButton
							.fadeToImage(bitmaps
									.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
				} else {
					smallPreview.setVisible(true);
					pressedButton
							.fadeToImage(bitmaps
									.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
				}
			}
			pressedButton = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (draggedPiece != null) {
				// Keeps the finger-to-piece offset set on the down, lift included.
				dragPiece(x - grabOffsetX, y - grabOffsetY);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Only a piece wholly inside the photo is tinted. With frameSize 652, a distance of 100 px
	 * falls between 80 and 170 and gets yellow.
	 */
	private void tintBubble(WanderingBubble pixel) {
		if (photoOverlay.getBounds().contains(pixel.getBounds())) {
			float distance = pixel.distanceToTarget();
			if (distance < tierLow) {
				pixel.startFlight(bitmapGreen, glowGreen);
			} else if (distance < tierMid) {
				pixel.startFlight(bitmapYellow, glowYellow);
			} else if (distance < tierHigh) {
				pixel.startFlight(bitmapOrange, glowOrange);
			} else {
				pixel.startFlight(bitmapRed, glowRed);
			}
		} else {
			pixel.setPhoto(circleBitmap, false);
		}
	}

	/**
	 * Clamps the piece inside the board. Example: board width 1920, piece 100, posX 1850 becomes
	 * 1820; a negative value becomes 0.
	 */
	private void dragPiece(float posX, float posY) {
		if (posX < 0) {
			posX = 0;
		} else {
			if (posX + draggedPiece.getWidth() >= board.getWidth()) {
				posX = board.getWidth() - draggedPiece.getWidth();
			}
		}
		if (posY < 0) {
			posY = 0;
		} else {
			if (posY + draggedPiece.getHeight() >= board.getHeight()) {
				posY = board.getHeight() - draggedPiece.getHeight();
			}
		}
		draggedPiece.setPosition(posX, posY);
	}
}
