/*
 * Runs a sliding-tile puzzle. A photo is cut into a gridSize by gridSize grid with the
 * bottom-right cell left empty, and tapping a tile in the gap's row or column slides that run of
 * tiles into the gap. onEnter slices the photo, builds the scene, and then either restores a saved
 * layout through onBackPressed or shuffles. Touches are ignored until the fade-in started by
 * onFocusChanged runs readyRunnable. Shifting, solve checks, saving and restoring all share the
 * tiles array, indexed [row][column] with null marking the gap, and blankRow/blankCol.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.Random;

import se.rx.imageine.R;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.codec.SaveGame;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.ImageTile;
import se.rx.scenegl.InterpolatorCache;
import se.rx.gl.animation.TranslateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.api.Timeline;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;

public class PuzzleScreen2 extends BaseScreen {
	private final Timeline clock;
	private final BitmapCache textures;
	private final BitmapUtils bitmapLoader;
	private final TweenPool animator;
	/**
	 * Eight density-independent pixels converted to pixels, used as spacing around the panels.
	 */
	private final int margin;
	
	private PuzzleScreen puzzle;
	
	private final int gridSize;
	private final int world, image;
	private boolean resume;
	
	/**
	 * Side of one tile in pixels, set in onEnter as photoSize / gridSize; slicing and tile
	 * placement both depend on it.
	 */
	private int tileSize;
	private ImageTile tiles[][];
	private SceneNode tilesGroup;
	private SceneNode edgeGroup;
	/**
	 * gridSize + 1 tiles inside the clipped tilesGroup; finishDrag reads their offsets to decide
	 * where a dragged row or column settles.
	 */
	private ImageTile edgeTiles[];
	
	/**
	 * Set only by readyRunnable after the fade-in; while false, touches are swallowed and
	 * shiftTiles snaps tiles with moveTo.
	 */
	private boolean ready;
	private boolean lost;
	private boolean solved;
	
	private PhotoFrame.PhotoFrameGroup topBar;
	private SceneNode highlight;
	private SceneNode root;
	
	private SceneNode previewGroup;
	private GlassPreview previewButton;
	private BitmapSprite photoSprite;
	private BitmapSprite miniPreview;
	private GlassPreview pressedButton;
	
	private ImageTile selectedTile;
	private float touchX, touchY;
	/**
	 * Grid cell of the tile picked on touch-down, read by finishDrag as the dragged row or column.
	 */
	private int selRow, selCol;
	private int dragDirection;
	private int blankRow, blankCol;
	private Random random;
	
	/**
	 * gridSize below 2 throws IllegalArgumentException. The Random is seeded from seed, so the
	 * same seed and grid always produce the same shuffle.
	 */
	public PuzzleScreen2(ImagineGameView host, long seed, int gridSize, int world, int image, boolean resume) {
		super(host);
		
		GameConfig c = GameSettings.getPreferences();
		c.level = GameSettings.getSelectedLevel();
		c.difficulty = gridSize;
		c.imageIndex = image;
		c.worldId = world;
		c.seed = seed;
		c.playStyle = GameSettings.getPlayStyle();
		c.mode = -1;
		
		
		this.clock = scene.getTimeSource();
		
		Resources res = scene.getContext().getResources();
		this.textures = scene.getBitmapCache();
		this.bitmapLoader = BitmapUtils.getInstance(res);
		this.animator = TweenPool.getInstance();
		
		this.margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
		
		if( gridSize < 2 )
			throw new IllegalArgumentException();
		
		this.random = new Random(seed);
		this.gridSize = gridSize;
		this.world = world;
		this.image = image;
		blankCol = gridSize - 1;
		blankRow = gridSize - 1;
		this.resume = resume;
	}
	
	@Override
	public void onLeave() {
		// Only a running game is saved. Once lost or solved, any earlier save is left as it was.
		if( ready && !lost && !solved ) {
			puzzle.saveState();
			
			// Writes slot 3 in this order: gap row, gap column, then for each cell in row-major
			// order its tile's home row and column, or -1, -1 for the gap. onBackPressed reads the
			// values back in the same order.
			SaveGame save = new SaveGame(host.getContext());
			save.begin(3);
			save.writeInt(blankRow);
			save.writeInt(blankCol);
			for(int i=0; i<gridSize; i++) {
				for(int j=0; j<gridSize; j++) {
					ImageTile t = tiles[i][j];
					if( t != null ) {
						save.writeInt(t.homeRow);
						save.writeInt(t.homeColumn);
					} else {
						save.writeInt(-1);
						save.writeInt(-1);
					}
				}
			}
			
			save.commit();
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns true after restoring the layout stored by onLeave if slot 3 loads for the
		// current configHash; otherwise it returns false and leaves the board untouched.
		SaveGame save = new SaveGame(host.getContext());
		if( save.load(3, GameSettings.getPreferences().configHash) ) {
			ImageTile[][] savedTiles = new ImageTile[gridSize][gridSize];
			
			blankRow = save.readInt();
			blankCol = save.readInt();
			
			for(int i=0; i<gridSize; i++) {
				for(int j=0; j<gridSize; j++) {
					int row = save.readInt();
					int col = save.readInt();
					
					if( row >= 0 ) {
						// Finds the tile by its home cell. This matches only while tiles is still
						// in the home layout from buildTiles, as it is when onEnter calls this
						// method. The tile is then moved to column j, row i.
						ImageTile t = tiles[row][col];
						savedTiles[i][j] = t;
						t.moveTo(j, i);
					} else {
						savedTiles[i][j] = null;
					}
				}
			}
			
			tiles = savedTiles;
			save.reset();
			return true;
		}
		return false;
	}
	
	
	private void buildTiles() {
		Bitmap tmp = textures.get(R.id.SOURCE_PHOTO);
		// Each slice gets two bitmaps: the shadow is cut from this scaled copy and the image from
		// the cached original. The copy is recycled once every slice has been cut.
		Bitmap photo = BitmapUtils.scaleBitmap(tmp, tmp.getWidth(), tmp.getHeight(), true);
		Rect srcRect = new Rect(0, 0 , tileSize, tileSize);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0x88000000);
		paint.setStrokeWidth(4);
		paint.setStyle(Paint.Style.STROKE);
		
		// Each tile keeps two slices of the photo and its home column and row
		tiles = new ImageTile[gridSize][gridSize];
		for(int i=0; i<gridSize; i++) {
			for(int j=0; j<gridSize; j++) {
				// The bottom-right cell gets no tile and stays null as the starting gap, matching
				// blankRow/blankCol from the constructor.
				if( j >= gridSize-1 && i >= gridSize-1 ) {
					continue;
				} else {
					Bitmap shadow = sliceTile(photo, srcRect, j, i, paint);
					Bitmap image = sliceTile(tmp, srcRect, j, i, paint);
					tiles[i][j] = new ImageTile(scene, shadow, image, j, i);
				}
			}
		}
		photo.recycle();
	}
	
	private void shuffle() {
		// Repeats until the layout differs from solved. Every step is a legal slide, so any result
		// can be undone by play.
		while( isSolved() ) {
			// Shuffle with equal movements in both directions
			for(int i=0; i<100; i++) {
				// Even steps pick a random cell in the gap's row and odd steps one in its column.
				// Picking the gap itself yields a null tile, which moveTileToGap ignores.
				if( i % 2 == 0 )
					moveTileToGap( tiles[ blankRow ][ random.nextInt(gridSize) ]);
				else
					moveTileToGap( tiles[ random.nextInt(gridSize) ][ blankCol ]);
			}
			
			// Move the gap back to the bottom right corner
			moveTileToGap( tiles[ blankRow ][ gridSize-1 ]);
			// If the gap is already in the last column or row, these calls pick its own null cell
			// and do nothing.
			moveTileToGap( tiles[ gridSize-1 ][ blankCol ]);
		}
	}
	
	
	/**
	 * Scans row by row. The first null cell must be the bottom-right one, and every tile before it
	 * must sit at its home row and column. With gridSize 3, a null at row 1, column 2 returns
	 * false immediately.
	 */
	private boolean isSolved() {
		for(int i=0; i<gridSize; i++) {
			for(int j=0; j<gridSize; j++) {
				if( tiles[i][j] == null )
					return j == gridSize-1 && i == gridSize-1;
				
				if( tiles[i][j].homeRow != i || tiles[i][j].homeColumn != j ) {
					return false;
				}
			}
		}
		return true;
	}
	
	private Bitmap sliceTile(Bitmap photo, Rect srcRect, int col, int row, Paint paint) {
		Bitmap slice = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		Canvas gc = new Canvas(slice);
		int x = col * tileSize;
		int y = row * tileSize;
		// Copies the tile-sized square at (col, row) into a fresh bitmap, then draws the highlight
		// over it. With tileSize 100, col 2 and row 1, the source is (200,100)-(300,200).
		gc.drawBitmap(photo, new Rect(x, y , tileSize + x, tileSize + y), srcRect, null);
		gc.drawBitmap(textures.get(R.id.SLIDER_HIGHLIGHT), 0, 0, null);
		return slice;
	}


	@Override
	public void onEnter() {
		root = new SceneNode(scene, scene.getWidth(), scene.getHeight());
		root.setVisible(false);
		root.alignTo(0, 0, scene, 0, 0);

		// Rounds the screen height down to a multiple of gridSize; a height of 720 with grid 7
		// gives 102 * 7 = 714. drawFrame may then return a different size.
		int photoSize = scene.getHeight() / this.gridSize * this.gridSize;
		photoSize = PhotoFrame.drawFrame(textures, photoSize, gridSize);
		textures.put(R.id.SOURCE_PHOTO, Worlds.loadThumbnail(host.getContext(), bitmapLoader, world, image, photoSize));
		tileSize = photoSize / gridSize;
		// SOURCE_PHOTO and this tile-sized highlight must be cached before buildTiles, which reads
		// both.
		textures.putDrawable(R.id.SLIDER_HIGHLIGHT, R.drawable.slider_highlight, tileSize, tileSize);
		
		buildTiles();
		
		topBar = PhotoFrame.createFrame(textures, scene);
		topBar.alignTo(0.5f, 0.5f, scene, 0.5f, 0.5f, true);
		
		// ===== Get drawable sizes
		float w1 = (scene.getWidth() - topBar.getWidth()) / 4.0f;
		int h1 = scene.getHeight() / 8;
		// Button size is the smaller of a quarter of the side space minus margin and an eighth of
		// the height. With width 1280, top bar 720, height 720 and margin 16, this gives min(124,
		// 90) = 90, so minSize = 44.
		int playSize = (int)Math.min(w1 - margin , h1);
		int minSize = (int)(playSize * 0.49f);
		
		// ===== Resize and put all play/navigation buttons
		textures.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, minSize, minSize);
		textures.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, minSize, minSize);
		textures.putDrawable(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, minSize, minSize);
		
		textures.putDrawable(R.id.GLASS_PREVIEW_WHITE, R.drawable.glass_preview_white, playSize, playSize);
		textures.putDrawable(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, playSize, playSize);
		textures.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, playSize, playSize);
		textures.putDrawable(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, playSize, playSize);
		
		// Callback given to PuzzleScreen that ends the game as lost.
		puzzle = new PuzzleScreen(scene, root, playSize, new Runnable() {
			@Override
			public void run() {
				// A drag in progress is completed first. If that drag solves the board, finishDrag
				// sets solved, and the second check keeps the lose dialog from also showing.
				if( !solved ) {
					ImageTile tile = selectedTile;
					selectedTile = null;
					if( tile != null )
						finishDrag();
					if( !solved ) {
						slidePanelsOut();
						puzzle.showLoseDialog();
						lost = true;
					}
				}
			}
		}, resume);
		
		highlight = puzzle.getRoot();
		// Centres the puzzle panel horizontally in the strip left of the top bar, margin pixels
		// from the top.
		highlight.setPivotPosition(topBar.getLeft()/2.0f, margin, 0.5f, 0);
		
		photoSprite = new BitmapSprite(scene, textures.get(R.id.SOURCE_PHOTO));
		photoSprite.setVisible(false);
		
		// If resuming the Save file will give us the correct tile setup
		if( !resume || !onBackPressed() ) {
			shuffle();
		}
		
		
		// Height rounded down to a multiple of 4.
		int h = scene.getHeight() / 4 * 4;
		int offs = (scene.getWidth() - h) / 2; // Size of the mini preview
				
		textures.putDrawable(R.id.JIGSAW_PREVIEW_SMALL_BUTTON, R.drawable.button_push_preview_small, minSize, minSize);
		textures.putDrawable(R.id.JIGSAW_PREVIEW_OFF_BUTTON, R.drawable.button_push_preview_off, minSize, minSize);
		
		textures.putDrawable(R.id.JIGSAW_MINI_PREVIEW, R.drawable.frame, offs, offs);
		
		// Width of the preview panel
		int miniSize = (scene.getWidth() - h) / 2 - margin * 2;
		previewGroup = new SceneNode(scene, miniSize, playSize);
		previewGroup.alignTo(1, 1, scene, 1, 1);
		previewGroup.translate(-margin*2, -margin);
		
		
		previewButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);
		previewButton.alignTo(0.5f, 0.5f, previewGroup, 0.5f, 0.5f);
		previewButton.snapPositionToPixels();
		previewGroup.addChild(previewButton);
		
		miniPreview = new BitmapSprite(scene, textures.get(R.id.JIGSAW_MINI_PREVIEW));
		// Centres the mini preview in the right-hand strip. With width 1280 and h 720, the strip
		// is 280 wide and its centre is 1280 - 140 = 1140.
		miniPreview.setPivotPosition(scene.getWidth() - (scene.getWidth() - h)/4, 0, 0.5f, 0);
		miniPreview.setVisible(false);
		
		int x = (h - photoSize) / 2;
		
		Canvas previewCanvas = new Canvas( textures.get(R.id.JIGSAW_MINI_PREVIEW) );
		
		// Maps the photo, inset by x inside an h-sized square, into the offs-sized frame bitmap.
		// With h 720, photoSize 714 and offs 280, x is 3 and the scale is about 0.389.
		float scale = (float)offs/h;
		previewCanvas.drawBitmap(textures.get(R.id.SOURCE_PHOTO)
				, null
				, new RectF(x * scale, x * scale, (x + photoSize) * scale, (x + photoSize) * scale)
				, null);

		root.addChild(topBar);
		photoSprite.alignTo(0, 0, topBar.getTopEdge(), 0, 1, true);

		for(int i=0; i<gridSize; i++) {
			for(int j=0; j<gridSize; j++) {
				final ImageTile t = tiles[i][j];
				if( t != null ) {
					// Places each tile by its current cell, after any restore or shuffle, relative
					// to the photo's top-left corner.
					t.setPosition( photoSprite.getLeft() + tileSize * j, photoSprite.getTop() + tileSize * i);
					root.addChild(t);
				}
			}
		}

		tilesGroup = new SceneNode(scene);
		tilesGroup.setClipChildren(true);
		edgeGroup = new SceneNode(scene);
		tilesGroup.addChild(edgeGroup);
		edgeTiles = new ImageTile[gridSize + 1];
		for(int i=0; i<=gridSize; i++) {
			edgeTiles[i] = new ImageTile(scene);
			edgeGroup.addChild(edgeTiles[i]);
		}
		
		root.addChild(tilesGroup);
		root.addChild(highlight);
		root.addChild(photoSprite);
		root.addChild(previewGroup);
		root.addChild(miniPreview);
	}
	
	@Override
	public void onExit() {
		// Frees cached bitmaps that are no longer in use once the screen is left.
		textures.recycleUnused();
	}
	
	@Override
	public void onFocusChanged(boolean enter) {
		scene.addLayer(root);
		// Input stays blocked until this fade-in finishes and readyRunnable sets ready.
		fadeIn(root, clock.getTime(), readyRunnable);
	}
	@Override
	public void setPaused(boolean paused) {
		// Clearing ready blocks touches and makes onLeave skip its save until readyRunnable runs
		// again.
		ready = false;
		fadeOut(root, true, clock.getTime());
	}
	
	private final Runnable readyRunnable = new Runnable() {
		@Override
		public void run() {
			puzzle.startTimer();
			ready = true;
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed, including those dropped while the screen is not ready or
		// something is blocking.
		if( !ready || isBlocking() )
			return true;
		
		float x = event.getX();
		float y = event.getY();
		switch( event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if( lost ) {
				if( puzzle.getPlayButton().containsPoint(x, y) ) {
					if( GameSettings.isPaid() )
						host.enterScoreScene();
					else if( GameSettings.isTutorialEnabled() )
						host.enterImageSelectScene(true);
					else
						host.enterImageSelectScene(true);
				}
			} else if( solved ) {
				// After a win, the first tap brings back a hidden result panel; the preview button
				// hides it again so the full photo can be seen.
				if( !puzzle.getResultPanel().isVisible() ) {
					puzzle.getResultPanel().setVisible(true);
				} else if( puzzle.getPlayButton().containsPoint(x, y) ) {
					if( GameSettings.isPaid() )
						host.enterScoreScene();
					else if( GameSettings.isTutorialEnabled() )
						host.enterImageSelectScene(true);
					else
						host.enterImageSelectScene(true);
				} else if( puzzle.getPreviewButton().containsPoint(x, y) ) {
					puzzle.getResultPanel().setVisible(false);
				} 
			} else {
				if( puzzle.getBackButton().containsPoint(x, y) ) {
					host.requestReturn();
				} else if( previewButton.containsPoint(x, y)) {
					// The button counts as pressed only if fadeInIfIdle accepts, so the release
					// handler does not act on an ignored press.
					if( previewButton.fadeInIfIdle() )
						pressedButton = previewButton;
				} else if( photoSprite.isVisible() && photoSprite.containsPoint(x, y) ) {
					photoSprite.setVisible(false);
				} else {
					// Selects the tile under the finger and remembers the touch point and cell; if
					// more than one tile matches, the last one in scan order wins.
					for(int i=0; i<gridSize; i++) {
						for(int j=0; j<gridSize; j++) {
							final ImageTile t = tiles[i][j];
							if( t != null && t.containsPoint(x, y) ) {
								selectedTile = t;
								touchX = x;
								touchY = y;
								selRow = i;
								selCol = j;
								dragDirection = 0;
							}
						}
					}
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Each release of the preview button steps through three views: off, then mini
			// preview, then full photo, then off again, updating the button image to match.
			if( pressedButton == previewButton ) {
				if( miniPreview.isVisible() ) {
					miniPreview.setVisible(false);
					photoSprite.setVisible(true);
					pressedButton.fadeToImage( textures.get(R.id.JIGSAW_PREVIEW_BUTTON) );
				} else if( photoSprite.isVisible() ) {
					photoSprite.setVisible(false);
					pressedButton.fadeToImage( textures.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON) );
				} else {
					miniPreview.setVisible(true);
					pressedButton.fadeToImage( textures.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON) );
				}
			} else if( selectedTile != null ) {
				// A release inside the tile that was pressed counts as a tap and slides it toward
				// the gap; a release anywhere else finishes a drag.
				if( selectedTile.containsPoint(x, y) ) {
					moveTileToGap(selectedTile);
					dragDirection = 0;
					selectedTile = null;
					// Checking lost stops a move made after the loss from also counting as a win.
					if( !lost && isSolved() ) {
						solved = true;
						photoSprite.setVisible(true);
						puzzle.tick();
						puzzle.stopTimer();
						for(int i=0; i<gridSize; i++) {
							for(int j=0; j<gridSize; j++) {
								if( tiles[i][j] != null ) 
									tiles[i][j].setVisible( false );
							}
						}
						slidePanelsOut();
						puzzle.showWinDialog();
					} else {
						puzzle.tick();
					}
				} else {
					finishDrag();
				}
				selectedTile = null;
			}
			pressedButton = null;
			break;
		}
		
		return true;
	}
	
	private void slidePanelsOut() {
		// Moves the puzzle panel to just above the top edge and the preview panel to just below
		// the bottom, over a duration of 400 with acceleration, and hides each one when its
		// animation ends.
		TranslateTween translate = animator.obtainTranslateBounds(highlight, highlight.getLeft(), highlight.getTop(), highlight.getLeft(), -highlight.getHeight() - 1, 400, InterpolatorCache.accelerate());
		translate.setEndVisible(false);
		scene.addAnimation(translate);
		
		translate = animator.obtainTranslateBounds(previewGroup, previewGroup.getLeft(), previewGroup.getTop(), previewGroup.getLeft(), scene.getHeight() + 1, 400, InterpolatorCache.accelerate());
		translate.setEndVisible(false);
		scene.addAnimation(translate);
	}
	private void moveTileToGap(ImageTile tile) {
		if( tile == null )
			return;
		// Only tiles sharing the gap's row or column can move; a null tile, meaning the gap
		// itself, is ignored.
		if( tile.row == blankRow || tile.column == blankCol ) {
			shiftTiles( tile.row, tile.column, blankRow, blankCol );
		}
	}
	private void shiftTiles(int newRow, int newCol, int blankRow, int blankCol) {
		if( tiles[newRow][newCol] == null )
			return; // Impossible move
		
		// One of the two counts is always 0, because callers pass a cell in the gap's row or
		// column. Example: with the gap at (2,2) and a tap on (2,0), hdir is -1, so tiles[2][2]
		// takes [2][1], tiles[2][1] takes [2][0], and the gap moves to (2,0).
		int vcount = Math.abs(blankRow - newRow);
		int hcount = Math.abs(blankCol - newCol);
		int vdir = (blankRow < newRow) ? 1 : -1;
		int hdir = (blankCol < newCol) ? 1 : -1;
		
		for(int i=0; i<vcount; i++) {
			final int idx = blankRow + vdir * i;
			
			tiles[idx][newCol] = tiles[idx + vdir][newCol];
			
			// During play, tiles are placed relative to the photo sprite; during shuffle or
			// restore, before ready, they snap directly to their cell.
			if( ready )
				tiles[idx][newCol].placeAt(photoSprite, newCol, idx);
			else
				tiles[idx][newCol].moveTo(newCol, idx);
		}
		for(int i=0; i<hcount; i++) {
			final int idx = blankCol + hdir * i;
			
			tiles[newRow][idx] = tiles[newRow][idx + hdir];
			if( ready )
				tiles[newRow][idx].placeAt(photoSprite, idx, newRow);
			else
				tiles[newRow][idx].moveTo(idx, newRow);
		}

		// The tapped cell becomes the new gap. The parameters shadow the fields, so the fields are
		// updated explicitly.
		tiles[newRow][newCol] = null;
		this.blankRow = newRow;
		this.blankCol = newCol;
	}
	
	private void finishDrag() {
		tilesGroup.setVisible(false);
		if( dragDirection == 1 ) {
			// A row counts as advanced when it sits more than half a tile past the first edge
			// tile. With tileSize 100 and an offset of 60, tile j takes the position of
			// edgeTiles[j + 1].
			boolean forward = tiles[selRow][0].getLeft() - edgeTiles[0].getLeft() > tileSize/2;

			for(int j=0; j<gridSize; j++) {
				final ImageTile t = tiles[selRow][j];
				t.copyFrom(edgeTiles[j + (forward ? 1 : 0)], false);
				// A tile whose copied cell matches this index shows its solvedBitmap.
				if( t.row == selRow && t.column == j )
					t.setBitmap(t.solvedBitmap);
			}
		} else if( dragDirection == 2 ) {
			boolean forward = tiles[0][selCol].getTop() - edgeTiles[0].getTop() > tileSize/2;
			
			for(int i=0; i<gridSize; i++) {
				final ImageTile t = tiles[i][selCol];
				t.copyFrom(edgeTiles[i + (forward ? 1 : 0)], false);
				if( t.row == i && t.column == selCol )
					t.setBitmap(t.solvedBitmap);
			}
		}
		
		dragDirection = 0;
		selectedTile = null;
		
		// Same win and tick handling as the tap path, run after the dragged line has settled.
		if( !lost && isSolved() ) {
			solved = true;
			puzzle.tick();
			puzzle.stopTimer();
			for(int i=0; i<gridSize; i++) {
				for(int j=0; j<gridSize; j++) {
					if( tiles[i][j] != null )
						tiles[i][j].setVisible( false );
				}
			}
			slidePanelsOut();
			puzzle.showWinDialog();
		} else {
			puzzle.tick();
		}
	}
}
