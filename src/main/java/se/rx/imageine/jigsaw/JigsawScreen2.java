package se.rx.imageine.jigsaw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Random;

import se.rx.scenegl.InterpolatorCache;
import se.rx.gl.animation.TranslateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.gl.api.Timeline;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.R;
import se.rx.imageine.codec.SaveGame;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.SwapTile;

/**
 * Jigsaw screen where elongated arrow-shaped pieces cut from one photo are swapped pairwise until
 * every piece is back at its start row and column. Adjacent pieces in a row overlap by half their
 * width.
 */
public class JigsawScreen2 extends BaseScreen {

	/** "Preview" button */
	private GlassPreview previewToggle; 
	private GlassPreview pressedToggle; // Keep track of which toggle button was pushed
	private BitmapSprite miniPreview;
	private boolean lost;

	private SceneNode previewPanel;
	
	private final Timeline clock;
	private final BitmapCache textures;
	private final BitmapUtils resourceLoader;
	private final TweenPool animator;

	private int rows;
	private int columns;
	private int pieceWidth;
	private int pieceHeight;
	private int offsetX;
	private int offsetY;

	private boolean ready;
	private SwapTile[][] pieces; 
	private SwapTile selectedPiece;
	private BitmapSprite swapUpSprite;
	private BitmapSprite swapDownSprite;

	// Various groups for easier visibility/animation control
	private SceneNode rootGroup;
	private SceneNode piecesGroup;
	private PuzzleScreen overlay;
	private SceneNode overlayGroup;
	private boolean solved;
	/**
	 * Runs when the fade-in ends. Touch input is ignored until ready is true, so the timer and the
	 * input start together.
	 */
	private Runnable readyAction = new Runnable() {
		public void run() {
			overlay.startTimer();
			ready = true;
		}
	};

	private Random random;

	private final int gridSize;

	private final int world;

	private final int image;

	private boolean restoreSaved;

	/**
	 * The shared GameConfig fields are overwritten with this game's parameters before anything
	 * else reads them.
	 */
	public JigsawScreen2(ImagineGameView host, long seed, int gridSize,
			int world, int image, boolean restoreSaved) {
		super(host);
		// Set these parameters fresh
		GameConfig config = GameSettings.getPreferences();
		config.level = GameSettings.getSelectedLevel();
		config.difficulty = gridSize;
		config.imageIndex = image;
		config.worldId = world;
		config.seed = seed;
		config.playStyle = GameSettings.getPlayStyle();
		config.mode = -1;

		this.clock = this.scene.getTimeSource();
		this.textures = this.scene.getBitmapCache();
		this.resourceLoader = BitmapUtils.getInstance(this.scene.getContext().getResources());
		this.animator = TweenPool.getInstance();
		// Seeded from the game seed, so the same seed always produces the same shuffle.
		this.random = new Random(seed);
		this.gridSize = gridSize;
		this.world = world;
		this.image = image;
		this.restoreSaved = restoreSaved;
	}

	/**
	 * State is written only for a game in progress. A lost or a solved game
	 * leaves the earlier save untouched.
	 */
	@Override
	public void onLeave() {
		// Save the state only while the puzzle is still being played
		if (this.ready && !this.lost && !this.solved) {
			this.overlay.saveState();
			SaveGame save = new SaveGame(this.host.getContext());
			save.begin(5); // Jigsaw state slot
			for (int r = 0; r < this.rows; ++r) {
				for (int c = 0; c < this.columns; ++c) {
					// Write out information about the piece, for example
					// position, row/column and whether it is solved or not
					SwapTile piece = this.pieces[r][c];
					// Each piece takes three values, column, row and finished, in row-major order
					// of the pieces array. onBackPressed reads them back in exactly this order, so
					// both loops must stay in step.
					save.writeInt(piece.column);
					save.writeInt(piece.row);
					save.writeBoolean(piece.isFinished());
				}
			}
			save.commit();
		}
	}

	/**
	 * Reverse of {@link #onLeave()}. Restore state if previously saved.
	 */
	@Override
	public boolean onBackPressed() {
		SaveGame save = new SaveGame(this.host.getContext());
		if (save.load(5, GameSettings.getPreferences().configHash)) {
			for (int r = 0; r < this.rows; ++r) {
				for (int c = 0; c < this.columns; ++c) {
					SwapTile piece = this.pieces[r][c];
					// Java evaluates arguments left to right, so the first read (the column)
					// becomes the first argument and the second read (the row) the second.
					piece.moveTo(save.readInt(), save.readInt());
					if (save.readBoolean()) {
						piece.detachAndFinish(); // We want this piece to finish
					}
				}
			}
			save.reset();
			return true;
		}
		return false; // No data
	}

	/**
	 * Builds one piece bitmap of pieceWidth x pieceHeight. The arrow drawable is drawn first, then
	 * the matching region of the source is drawn with the caller's paint. With SRC_IN, only the
	 * arrow's opaque pixels keep photo content.
	 */
	private Bitmap renderPiece(Bitmap source, Bitmap swap, Rect clip,
			int column, int row, Paint paint) {
		Bitmap piece = Bitmap.createBitmap(this.pieceWidth, this.pieceHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(piece);
		// Pieces in a row are spaced by half a piece width. Because pieceWidth is twice
		// pieceHeight, the column step equals pieceHeight.
		int left = column * this.pieceHeight + this.offsetX;
		int top = row * this.pieceHeight + this.offsetY;
		canvas.drawBitmap(swap, 0.0f, 0.0f, null);
		// Mask the arrow-drawable with the clipped part of source image
		canvas.drawBitmap(source, new Rect(left, top, this.pieceWidth + left,
				this.pieceHeight + top), clip, paint);
		return piece;
	}

	@Override
	public void onEnter() {
		this.rootGroup = new SceneNode(this.scene, this.scene.getWidth(),
				this.scene.getHeight());
		this.rootGroup.setVisible(false); // Will be made visible later
		this.rootGroup.alignTo(0, 0, this.scene, 0, 0); // Align to top left
														// corner of scene

		this.rows = this.gridSize;
		// Example: gridSize 4 gives 4 rows of 3 pieces.
		this.columns = this.gridSize - 1; // Jigsaw pieces are elongated
		// Special case where 2x2 pieces is not possible
		if (this.gridSize == 2) {
			this.columns = 3; // Instead we put 3 pieces in a row
		}

		// Frame is square, sized from the height of the scene
		int area = (this.scene.getHeight() / this.gridSize) * this.gridSize; // Exact
																		// multiple
		int frameSize = PhotoFrame.drawFrame(this.textures, area,
				this.gridSize);
		Bitmap image = Worlds.loadThumbnail(this.host.getContext(),
				this.resourceLoader, this.world, this.image,
				frameSize);
		this.textures.put(R.id.SOURCE_PHOTO, image);
		
		
		
		// Halving twice and doubling keeps pieceWidth even, so pieceHeight is exactly half of it.
		// Example: frameSize 400 gives (int)(94.0) * 2 = 188 wide and 94 high.
		if (gridSize == 2) {
			this.pieceWidth = 
					(int)(frameSize * 0.94f 
							/ 2.0f / 2.0f) * 2;
			this.pieceHeight = this.pieceWidth / 2;
		}
		else {
			// Example: frameSize 400 and gridSize 4 give pieceHeight (int)(376 / 4) = 94 and
			// pieceWidth 188.
			this.pieceHeight = (int) (frameSize * 0.94f / this.gridSize);
			this.pieceWidth = this.pieceHeight * 2;
		}

		// Compute offset of first piece relative to frame
		this.offsetX = (frameSize - this.pieceWidth * (this.columns + 1) / 2) / 2;
		// A row of n half-overlapping pieces spans pieceWidth * (n + 1) / 2. Example: frameSize
		// 400, 3 columns of width 188 span 376, so offsetX = 12. Four rows of height 94 also give
		// offsetY = 12.
		this.offsetY = (frameSize - this.pieceHeight * this.rows) / 2;

		PhotoFrame.PhotoFrameGroup frame = PhotoFrame.createFrame(
				this.textures, this.scene);
		frame.alignTo(0.5f, 0.5f, this.scene, 0.5f, 0.5f, true);
		this.rootGroup.addChild(frame);
		int frameWidth = (int)frame.getWidth();
		// Half of the horizontal space beside the frame. It is also the side length of the mini
		// preview bitmap.
		int miniPreviewSize = (this.scene.getWidth() - frameWidth)/2;

		// Load the textures of the pieces and the buttons
		this.textures.putDrawable(R.id.JIGSAW_MINI_PREVIEW,
				R.drawable.frame, miniPreviewSize, miniPreviewSize);
		this.textures.putDrawable(R.id.SWAP_UP, R.drawable.swap_up, this.pieceWidth,
				this.pieceHeight);
		this.textures.putDrawable(R.id.SWAP_DOWN, R.drawable.swap_down,
				this.pieceWidth, this.pieceHeight);
		this.textures.putDrawable(R.id.SWAP_HIGHLIGHT_UP,
				R.drawable.swap_up_highlight_normal, this.pieceWidth,
				this.pieceHeight);
		this.textures.putDrawable(R.id.SWAP_HIGHLIGHT_UP_DROP,
				R.drawable.swap_up_drop, this.pieceWidth * 2,
				this.pieceHeight * 2);
		this.textures.putDrawable(R.id.SWAP_HIGHLIGHT_UP_CLICK,
				R.drawable.swap_up_highlight_click_blue, this.pieceWidth,
				this.pieceHeight);
		this.textures.putDrawable(R.id.SWAP_HIGHLIGHT_DOWN,
				R.drawable.swap_down_highlight_normal, this.pieceWidth,
				this.pieceHeight);
		this.textures.putDrawable(R.id.SWAP_HIGHLIGHT_DOWN_DROP,
				R.drawable.swap_down_drop, this.pieceWidth * 2,
				this.pieceHeight * 2);
		this.textures.putDrawable(R.id.SWAP_HIGHLIGHT_DOWN_CLICK,
				R.drawable.swap_down_highlight_click_blue, this.pieceWidth,
				this.pieceHeight);

		// Compute the size of the preview buttons in relation to the frame
		int buttonSize = (int)Math.min((this.scene.getWidth() - frame.getWidth())/4.0f - this.host.getPadding(),
				this.scene.getHeight() / 8);
		// buttonSize is capped by a quarter of the side margin minus padding and by an eighth of
		// the scene height. Small icons are half that size.
		int playSize = (int) (buttonSize * 0.5f);

		this.textures.putDrawable(R.id.JIGSAW_PREVIEW_BUTTON,
				R.drawable.button_push_preview, playSize, playSize);
		this.textures.putDrawable(R.id.JIGSAW_PREVIEW_SMALL_BUTTON,
				R.drawable.button_push_preview_small, playSize, playSize);
		this.textures.putDrawable(R.id.JIGSAW_PREVIEW_OFF_BUTTON,
				R.drawable.button_push_preview_off, playSize, playSize);
		this.textures.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo,
				playSize, playSize);
		this.textures.putDrawable(R.id.MAIN_MENU_BACK_HOLO,
				R.drawable.back_holo, playSize, playSize);
		this.textures
				.putDrawable(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green,
						buttonSize, buttonSize);
		this.textures.putDrawable(R.id.GLASS_PREVIEW_OFF,
				R.drawable.glass_preview_white, buttonSize, buttonSize);
		this.textures.putDrawable(R.id.GLASS_PREVIEW_GLOW,
				R.drawable.glass_preview_white_glow, buttonSize, buttonSize);

		this.overlay = new PuzzleScreen(this.scene, this.rootGroup, buttonSize,
				new Runnable() {
					public void run() {
						// When losing, automatically turn on preview
						if (!JigsawScreen2.this.solved) {
							JigsawScreen2.this.slidePreviews();
							JigsawScreen2.this.overlay.showLoseDialog();
							JigsawScreen2.this.lost = true;
						}
					}
				}, restoreSaved);
		this.overlayGroup = this.overlay.getRoot();
		// Center the overlay in the area left of the frame
		this.overlayGroup.setPivotPosition(frame.getLeft() / 2.0f, this.host
				.getPadding(), 0.5f, 0.0f);
		this.rootGroup.addChild(this.overlayGroup);

		// Fills one side margin, minus padding on both sides.
		int previewWidth = (this.scene.getWidth() - frameWidth) / 2 - this.host.getPadding() * 2;
		this.previewPanel = new SceneNode(this.scene, previewWidth, buttonSize);
		// Place the preview panel in the bottom right corner
		this.previewPanel.alignTo(1.0f, 1.0f, this.scene, 1.0f, 1.0f);
		this.previewPanel.translate(-this.host.getPadding() * 2, -this.host.getPadding());

		this.previewToggle = new GlassPreview(this.scene, false,
				R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);
		this.previewToggle.alignTo(0.5f, 0.5f, this.previewPanel, 0.5f, 0.5f);
		this.previewToggle.snapPositionToPixels();
		this.previewPanel.addChild(this.previewToggle);

		this.miniPreview = new BitmapSprite(this.scene, this.textures.get(R.id.JIGSAW_MINI_PREVIEW));
		this.miniPreview.setPivotPosition(
				this.scene.getWidth() - (this.scene.getWidth() - frameWidth)/4, 0f, 0.5f, 0f);
		this.miniPreview.setVisible(false);

		// Frame only, photo has to be added separately later below
		this.rootGroup.addChild(this.previewPanel);
		this.rootGroup.addChild(this.miniPreview);

		// Finally add all the jigsaw pieces
		Bitmap source = this.textures.get(R.id.SOURCE_PHOTO);
		Rect clip = new Rect(0, 0, this.pieceWidth, this.pieceHeight); // Piece
																		// Size
		int left = (frameWidth - frameSize)/2;
		// Draws the photo straight into the cached mini preview bitmap. It is scaled by miniPreviewSize
		// / frameWidth and inset by the frame border, so it lines up inside the frame drawable.
		Canvas miniCanvas = new Canvas(this.textures.get(R.id.JIGSAW_MINI_PREVIEW));
		float scale = (float)miniPreviewSize / frameWidth; // Get scale factor
		miniCanvas.drawBitmap(source, null, new RectF(left*scale, left*scale, 
				(frameSize+left)*scale, (frameSize+left)*scale), null);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC_IN keeps source pixels only where the arrow drawn before them is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Bitmap swapUp = this.textures.get(R.id.SWAP_UP);
		Bitmap swapDown = this.textures.get(R.id.SWAP_DOWN);

		// Indexed as [row][column]. onLeave, onBackPressed, shufflePieces and pieceAt all walk
		// this array in the same row-major order.
		this.pieces = new SwapTile[this.rows][this.columns];
		for (int r = 0; r < this.rows; ++r) {
			for (int c = 0; c < this.columns; ++c) {
				SwapTile piece = new SwapTile(this.scene, this.textures, c, r);
				piece.arrow.setBitmap(renderPiece(source,
						piece.startDirection == SwapTile.DIRECTION_UP ? swapUp
								: swapDown, clip, c, r, paint));
				this.pieces[r][c] = piece;
			}
		}
		this.swapUpSprite = new BitmapSprite(this.scene, swapUp);
		this.swapDownSprite = new BitmapSprite(this.scene, swapDown);

		BitmapSprite photo = new BitmapSprite(this.scene, this.textures
				.get(R.id.SOURCE_PHOTO));
		photo.alignTo(0.0f, 0.0f, frame.getTopEdge(), 0.0f, 1.0f, true);
		this.rootGroup.addChild(photo);

		// The last row is low(est) on the screen
		this.piecesGroup = new SceneNode(this.scene);
		for (int r = 0; r < this.rows; ++r) {
			for (int c = 0; c < this.columns; ++c) {
				SwapTile piece = this.pieces[r][c];
				// The first piece is anchored to the photo plus the centering offset. Each later
				// row hangs below the first piece of the previous row, and each piece in a row
				// starts at the horizontal middle of its left neighbour.
				if (c == 0) {
					if (r == 0) {
						piece.alignTo(0.0f, 0.0f, photo, 0.0f, 0.0f);
						piece.translate(this.offsetX, this.offsetY);
					} else {
						piece.alignTo(0.0f, 0.0f, this.pieces[r - 1][0], 0.0f,
								1.0f);
					}
				} else {
					piece.alignTo(0.0f, 0.0f, this.pieces[r][c - 1], 0.5f, 0);
				}
				this.piecesGroup.addChild(piece);
			}
		}
		this.rootGroup.addChild(this.piecesGroup);
		
		// A restore is attempted only when restoreSaved is set. Shuffling happens when no saved
		// data loads. This must run after the pieces exist and are laid out.
		if (!restoreSaved || !onBackPressed()) {
			// If we cannot restore previous, shuffle randomly
			shufflePieces();
		}
	}

	/**
	 * Used on both win and loss. Each panel ends one pixel past the scene edge and is hidden when
	 * done.
	 */
	private void slidePreviews() {
		// Slide the overlay up and the preview panel down out of view
		TranslateTween t1 = this.animator.obtainTranslateBounds(this.overlayGroup,
				this.overlayGroup.getLeft(), this.overlayGroup.getTop(),
				this.overlayGroup.getLeft(),
				-this.overlayGroup.getHeight() - 1, 400, InterpolatorCache
						.accelerate());
		t1.setEndVisible(false);
		this.scene.addAnimation(t1);
		TranslateTween t2 = this.animator.obtainTranslateBounds(this.previewPanel,
				this.previewPanel.getLeft(), this.previewPanel.getTop(),
				this.previewPanel.getLeft(), this.scene.getHeight() + 1, 400, InterpolatorCache
						.accelerate());
		t2.setEndVisible(false);
		this.scene.addAnimation(t2);
	}

	/**
	 * Five passes, each swapping every slot with a random slot.
	 */
	private void shufflePieces() {
		for (int i = 0; i < 5; ++i) {
			for (int r = 0; r < this.rows; ++r) {
				for (int c = 0; c < this.columns; ++c) {
					this.pieces[r][c].swapWith(this.pieces[this.random.nextInt(this.rows)][this.random
							.nextInt(this.columns)]);
				}
			}
		}
		// Make sure no piece starts in its final place
		for (int r = 0; r < this.rows; ++r) {
			for (int c = 0; c < this.columns; ++c) {
				SwapTile piece = this.pieces[r][c];
				// A piece sitting at its start position is swapped with some other random piece.
				// The do/while needs at least two pieces to end; the smallest grid (gridSize 2)
				// gives 2 x 3.
				if (piece.startRow == piece.row
						&& piece.startColumn == piece.column) {
					SwapTile dest = null;
					do {
						dest = this.pieces[this.random.nextInt(this.rows)][this.random
								.nextInt(this.columns)];
					} while (dest == this.pieces[r][c]);
					this.pieces[r][c].swapWith(dest);
				}
			}
		}
	}

	@Override
	public void onExit() {
		this.textures.recycleUnused();
	}

	@Override
	public void onFocusChanged(boolean newFocus) {
		// The screen becomes ready only when the fade-in finishes and readyAction runs.
		this.scene.addLayer(this.rootGroup);
		// Mark the screen ready once the fade in is done
		fadeIn(this.rootGroup, this.clock.getTime(), this.readyAction);
	}

	@Override
	public void setPaused(boolean paused) {
		// Clears ready first so touches are ignored during the fade-out. The finishing fade then
		// starts the next scene load.
		this.ready = false;
		fadeOut(this.rootGroup, true, this.clock.getTime());
	}

	/** Returns the SwapTile piece that was touched or null. */
	private SwapTile pieceAt(float x, float y) {
		for (int r = 0; r < this.rows; ++r) {
			for (int c = 0; c < this.columns; ++c) {
				// Only check against pieces which are NOT finished
				if (!this.pieces[r][c].isFinished()
						&& this.pieces[r][c].containsPoint(x, y)) {
					SwapTile piece = this.pieces[r][c];
					// Clamped so the pixel lookup below stays inside the bitmap even at the
					// piece's edge.
					int sx = Math.min(Math.max(0, (int) (x - piece.getLeft())),
							piece.arrow.getBitmap().getWidth() - 1);
					int sy = Math.min(Math.max(0, (int) (y - piece.getTop())),
							piece.arrow.getBitmap().getHeight() - 1);
					// Because pieces overlap, the bounds test alone is ambiguous. A hit counts
					// only on a non-transparent pixel of the arrow shape for the piece's current
					// direction. Finished pieces are skipped, and the first match in row-major
					// order wins.
					if ((((piece.direction == SwapTile.DIRECTION_UP ? this.swapUpSprite
							: this.swapDownSprite).getBitmap()
							.getPixel(sx, sy) & 0xff000000) != 0)) {
						return piece; // Got a hit
					}
				}
			}
		}
		return null; // No piece touched
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No input is taken before the fade-in completes or while a show/hide animation blocks.
		if (this.ready && !isBlocking()) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
			case MotionEvent.ACTION_POINTER_DOWN:
				if (this.lost) {
					// Only the play button reacts now
					if (this.overlay.getPlayButton().containsPoint(x, y)) {
						if (GameSettings.isPaid()) {
							this.host.enterScoreScene();
						} else {
							if (GameSettings.isTutorialEnabled()) {
								this.host.enterImageSelectScene(true);
							} else {
								this.host.enterImageSelectScene(true);
							}
						}
					}
					// Otherwise just do nothing
				} else if (this.solved) {
					// After a win, the first tap only brings back a hidden result panel.
					if (!this.overlay.getResultPanel().isVisible()) {
						// If panel is not visible, get it visible after tap, a
						// single hit is discarded
						this.overlay.getResultPanel().setVisible(true);
					} else if (this.overlay.getPlayButton().containsPoint(x, y)) {
						if (GameSettings.isPaid()) {
							this.host.enterScoreScene();
						} else {
							if (GameSettings.isTutorialEnabled()) {
								this.host.enterImageSelectScene(true);
							} else {
								this.host.enterImageSelectScene(true);
							}
						}
					} else if (this.overlay.getPreviewButton().containsPoint(x, y)) {
						this.overlay.getResultPanel().setVisible(false);
					}
				} else if (this.overlay.getBackButton().containsPoint(x, y)) {
					this.host.requestReturn();
				} else if (this.previewToggle.containsPoint(x, y)) {
					if (this.previewToggle.fadeInIfIdle()) {
						this.pressedToggle = this.previewToggle;
					}
				} else if (this.selectedPiece == null) {
					// The first tap selects a piece. A second tap on a different piece swaps the
					// two.
					this.selectedPiece = pieceAt(x, y);
					if (this.selectedPiece != null) {
						this.selectedPiece.setPressed(true);
					}
				} else { // There is a piece actively selected right now
					SwapTile piece = pieceAt(x, y);
					// Only different pieces can be swapped
					if (piece != this.selectedPiece && piece != null) {
						// Swap method adjusts row/column of the pieces
						this.selectedPiece.swapWith(piece);
						// Let the piece "drop" if it is back where it started
						if (this.selectedPiece.startColumn == this.selectedPiece.column
								&& this.selectedPiece.startRow == this.selectedPiece.row) {
							this.selectedPiece.startDrop();
						}
						// The other piece may have reached its place as well
						if (piece.startColumn == piece.column
								&& piece.startRow == piece.row) {
							piece.startDrop();
						}
						this.selectedPiece.setPressed(false);
						this.selectedPiece = null;

						this.overlay.tick();

						// Check for a solved puzzle
						boolean solved = true;
						// The puzzle is solved only when every piece is back at its start row and
						// column.
						for (int r = 0; r < this.rows; ++r) {
							for (int c = 0; c < this.columns; ++c) {
								piece = this.pieces[r][c];
								if (piece.startRow != piece.row
										|| piece.startColumn != piece.column) {
									solved = false;
									break;
								}
							}
							if (!solved) {
								break;
							}
						}
						if (solved) {
							this.solved = solved;
							// Automatically slide out and fade in the dialog
							slidePreviews();
							this.overlay.showWinDialog();
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				// Each release cycles the preview: pieces only, then pieces plus mini preview,
				// then the bare photo, then back to pieces only.
				if (this.pressedToggle == this.previewToggle) {
					// Just toggle the state of the preview
					if (this.miniPreview.isVisible()) {
						this.miniPreview.setVisible(false);
						this.piecesGroup.setVisible(false);
						this.pressedToggle.fadeToImage(this.textures.get(R.id.JIGSAW_PREVIEW_BUTTON));
					}
					else if (!this.piecesGroup.isVisible()) {
						this.piecesGroup.setVisible(true);
						this.pressedToggle.fadeToImage(this.textures.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
					}
					else {
						this.miniPreview.setVisible(true);
						this.pressedToggle.fadeToImage(this.textures.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
					}
				}
				// Cleared on every release, so a toggle fires only after a press that started on
				// it.
				this.pressedToggle = null;
				break;
			}
		}
		return true; // Consume all touch
	}
}
