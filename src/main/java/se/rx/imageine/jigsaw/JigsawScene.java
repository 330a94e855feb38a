/*
 * Runs one round of a rotation puzzle built on a photo. A connected shape of cellCount cells is
 * grown at random on a 3x3 grid from a seeded Random, and each cell becomes a circular piece.
 * Lens-shaped edge tiles cut from the photo sit on the piece borders, and each inner border is one
 * tile held by both neighbouring pieces. onEnter lays out the frame, buttons and mini preview,
 * builds pieces and tiles, then either restores a saved arrangement through onBackPressed or
 * shuffles by random rotations. Touches select and rotate pieces; onLeave writes tile order,
 * rotations and selection to a save slot in the same order onBackPressed reads them.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

import se.rx.scenegl.InterpolatorCache;
import se.rx.gl.animation.TranslateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.api.Timeline;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.R;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.PuzzleBoard;
import se.rx.imageine.effects.RotatingTile;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.codec.SaveGame;

public class JigsawScene extends BaseScreen
{
	/**
	 * Side of the square grid on which the piece shape is grown; pieceGrid is sized only to the
	 * shape's extent inside it.
	 */
	private static final int GRID_SIZE = 3;
	
	/**
	 * Fraction of pieceSize used for the smaller button icons; with pieceSize 90 they are drawn
	 * (int)(0.49 * 90) = 44 pixels square.
	 */
	private static final float SMALL_PREVIEW = 0.49f;

	// save slot of the jigsaw puzzle state
	private static final int JIGSAW_PUZZLE_STATE = 6;

	private final Timeline clock;
	private final BitmapCache buttonImages;
	private final BitmapUtils bitmapLoader;
	private final TweenPool animator;
	
	private final int world;
	private final int image;
	private int cellCount;
	
	/**
	 * Eight density-independent pixels converted to pixels in the constructor; used as the gap
	 * around the side panels and in the pieceSize formula.
	 */
	private final int margin;
	private int pieceSize;
	private boolean showPreview;
	
	/**
	 * ready becomes true only when the fade-in finishes and false again in setPaused; touches and
	 * onLeave's save do nothing while it is false. paused is set when the lose dialog shows,
	 * solved when every piece reports solved.
	 */
	private boolean ready;
	private boolean paused;
	private boolean solved;
	
	private SceneNode root;
	private SceneNode previewNode;
	private PuzzleScreen controls;
	
	private SceneNode piecesNode;
	private Bitmap glowBitmap;
	private Bitmap glowBitmapSelected;
	private BitmapSprite photoSprite;
	private PuzzleBoard[][] pieceGrid;
	/**
	 * Pieces in creation order, x outer and y inner; a piece's position in this list is the index
	 * onLeave writes for the selection.
	 */
	private ArrayList<PuzzleBoard> pieces = new ArrayList<PuzzleBoard>();
	/**
	 * Every tile built by buildEdge, in build order; a tile shared by two pieces appears once, and
	 * its index here is what the save stores.
	 */
	private ArrayList<RotatingTile> edges = new ArrayList<RotatingTile>();
	private PuzzleBoard selectedPiece = null;
	
	/**
	 * Lens-shaped alpha mask and ring outline for side tiles, plus 90-degree rotated copies for
	 * top and bottom tiles; built in onEnter and read by buildEdge.
	 */
	private Bitmap edgeMask;
	private Bitmap edgeMaskRotated;
	private Bitmap edgeImage;
	private Bitmap edgeImageRotated;
	/**
	 * Uses SRC_IN, so the photo drawn with it keeps only the pixels where the mask already drawn
	 * on the canvas is opaque.
	 */
	private Paint maskPaint;
	
	private SceneNode leftPanel;
	private SceneNode rightPanel;
	private GlassPreview previewButton;
	private GlassPreview pressedButton;
	private GlassPreview rotateCwButton;
	private GlassPreview rotateCcwButton;
	private BitmapSprite miniPreviewSprite;

	private Random random;

	/**
	 * Number of distinct first-index (x) and second-index (y) values in the shape; because the
	 * shape is connected these equal its extent, so they size pieceGrid and bound
	 * refreshNeighbours.
	 */
	private int rowCount = 0;
	private int columnCount = 0;

	/**
	 * Writes the round's level, difficulty, image, world, seed and play style into the shared
	 * preferences object and seeds random with seed, so the same seed reproduces the same shape
	 * and shuffle. The scene graph is built later, in onEnter.
	 */
	public JigsawScene(ImagineGameView gameView, long seed, int cellCount, int world, int image, boolean preview)
	{
		super(gameView);

		GameConfig config = GameSettings.getPreferences();
		config.level = GameSettings.getSelectedLevel();
		config.difficulty = cellCount;
		config.imageIndex = image;
		config.worldId = world;
		config.seed = seed;
		config.playStyle = GameSettings.getPlayStyle();
		config.mode = -1;

		Resources resources = gameView.getContext().getResources();
		
		clock = scene.getTimeSource();
		buttonImages = scene.getBitmapCache();
		bitmapLoader = BitmapUtils.getInstance(resources);
		animator = TweenPool.getInstance();

		random = new Random(seed);
		this.world = world;
		this.image = image;
		this.cellCount = cellCount;
		margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());
		
		showPreview = preview;
	}
	
	@Override
	public void onLeave()
	{
		// Only a running, undecided round is saved; before the fade-in completes, after setPaused,
		// or once the round is won or lost, the slot is left as it was.
		if (!ready || paused || solved)
			return;
		
		controls.saveState();
		
		// init puzzle state
		final SaveGame puzzleState = new SaveGame(host.getContext());
		puzzleState.begin(JIGSAW_PUZZLE_STATE);
		
		// store edge order and rotation of every piece
		for (PuzzleBoard piece : pieces)
		{
			// Four slots per piece in tile-index order, each written as the tile's index in edges
			// and its rotation, so a shared tile is written once for each piece holding it.
			for (int i = 0; i < 4; i++)
			{
				RotatingTile edge = piece.getTile(i);
				puzzleState.writeInt(edges.indexOf(edge));
				puzzleState.writeInt(edge.getRotation());
			}
		}
		
		// store selected piece
		puzzleState.writeInt(pieces.indexOf(selectedPiece));
		
		puzzleState.commit();
	}
	
	/**
	 * Restores an arrangement saved by onLeave and returns true, or returns false when the slot
	 * doesn't load for the current configHash. Values are read in exactly the order onLeave wrote
	 * them, so pieces and edges must have been rebuilt in the same order; onEnter calls this as
	 * its restore step.
	 */
	@Override
	public boolean onBackPressed()
	{
		// init and load puzzle state
		final SaveGame puzzleState = new SaveGame(host.getContext());
		if (puzzleState.load(JIGSAW_PUZZLE_STATE, GameSettings.getPreferences().configHash))
		{
			for (PuzzleBoard piece : pieces)
			{
				for (int i = 0; i < 4; i++) 
				{
					RotatingTile edge = edges.get(puzzleState.readInt());
					// The rotation is applied to the tile before it goes into slot i; the same
					// tile object can be placed twice, once by each piece that shares it.
					edge.setRotation2(puzzleState.readInt());
					piece.setTile(i, edge);
				}
				piece.updateTileRotations();
				piece.updateSolvedState();
			}
			
			int selectedIndex = puzzleState.readInt();
			if (selectedIndex < 0)
			{
				selectedIndex = 0;
			}
			selectPiece(pieces.get(selectedIndex));
			puzzleState.reset();
			return true;
		}
		return false;
	}

	@Override
	public void onEnter()
	{
		root = new SceneNode(scene, scene.getWidth(), scene.getHeight());
		root.setVisible(false);
		root.alignTo(0, 0, scene, 0, 0);

		// Height rounded down to a multiple of four; the width left beside that square is split
		// into two side boxes. Example: on a 1280x720 scene squaredHeight is 720 and boxSize is
		// (1280 - 720) / 2 = 280.
		final int squaredHeight = scene.getHeight() / 4 * 4;
		final int boxSize = (scene.getWidth() - squaredHeight) / 2;
		// The smaller of a quarter of the side space less margin and an eighth of the height; with
		// the numbers above and a 16-pixel margin this is min(140 - 16, 90) = 90.
		pieceSize = Math.min((scene.getWidth() - squaredHeight) / 4 - margin, scene.getHeight() / 8);
		
		int innersize = (int) (SMALL_PREVIEW * pieceSize);
		
		buttonImages.putDrawable(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, innersize, innersize);
		buttonImages.putDrawable(R.id.JIGSAW_PREVIEW_SMALL_BUTTON, R.drawable.button_push_preview_small, innersize, innersize);
		buttonImages.putDrawable(R.id.JIGSAW_PREVIEW_OFF_BUTTON, R.drawable.button_push_preview_off, innersize, innersize);

		buttonImages.putDrawable(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, pieceSize, pieceSize);
		buttonImages.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, pieceSize, pieceSize);
		buttonImages.putDrawable(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, pieceSize, pieceSize);

		buttonImages.putDrawable(R.id.JIGSAW_MINI_PREVIEW, R.drawable.frame, boxSize, boxSize);
		buttonImages.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, innersize, innersize);
		buttonImages.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, innersize, innersize);
		buttonImages.putDrawable(R.id.DISCS_ROTATE_CCW_HOLO, R.drawable.rotate_ccw_holo, pieceSize, pieceSize);
		buttonImages.putDrawable(R.id.DISCS_ROTATE_CW_HOLO, R.drawable.rotate_cw_holo, pieceSize, pieceSize);

		final int squaredSize = scene.getHeight() / 4 * 4;
		// The value returned by drawFrame is the size the thumbnail is loaded at, and later sets
		// the mini preview offset and circleSize.
		final int border = PhotoFrame.drawFrame(buttonImages, squaredSize, 4);
		
		buttonImages.put
		(
			R.id.SOURCE_PHOTO, 
			Worlds.loadThumbnail
			(
				host.getContext(), 
				bitmapLoader, 
				world, 
				image, 
				border
			)
		);

		final PhotoFrame.PhotoFrameGroup frame = PhotoFrame.createFrame(buttonImages, scene);
		frame.alignTo(0.5f, 0.5f, scene, 0.5f, 0.5f, true);
		root.addChild(frame);
		
		// button group
		controls = new PuzzleScreen(scene, root, pieceSize, new Runnable()
		{
			@Override
			public void run()
			{
				if (!solved)
				{
					animatePanels();
					controls.showLoseDialog();
					paused = true;
				}
			}
		}, showPreview);
		previewNode = controls.getRoot();
		
		previewNode.setPivotPosition(frame.getLeft() / 2.0f, margin, 0.5f, 0f);

		// Create left side panel
		leftPanel = new SceneNode(scene, boxSize - margin * 2, pieceSize * 2);
		leftPanel.alignTo(0, 1, scene, 0, 1);
		leftPanel.translate(margin * 2, -margin);
		final Bitmap normal = bitmapLoader.loadResource(R.drawable.glass_preview_white, pieceSize * 2, pieceSize * 2);
		// One bitmap serves as both the normal and glow image of the rotate buttons.
		final Bitmap glow = normal;
		rotateCwButton = new GlassPreview(scene, false, normal, glow, R.id.DISCS_ROTATE_CW_HOLO);
		rotateCwButton.alignTo(0.5f, 0.5f, leftPanel, 0.5f, 0.5f);
		rotateCwButton.snapPositionToPixels();
		leftPanel.addChild(rotateCwButton);

		// Create right side panel
		rightPanel = new SceneNode(scene, boxSize - margin * 2, pieceSize * 2);
		rightPanel.alignTo(1, 1, scene, 1, 1);
		rightPanel.translate(-margin * 2, -margin);
		rotateCcwButton = new GlassPreview(scene, false, normal, glow, R.id.DISCS_ROTATE_CCW_HOLO);
		previewButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);

		// layout changes depending on settings
		if (GameSettings.getControlScheme() == 0)
		{
			rotateCcwButton.alignTo(0.5f, 0.5f, rightPanel, 0.5f, 0.5f);
			rotateCcwButton.snapPositionToPixels();
			rightPanel.addChild(rotateCcwButton);
			
			previewButton.alignTo(0.5f, 1f, rotateCcwButton, 0.5f, 0f);
			previewButton.snapPositionToPixels();
		}
		else
		{
			rotateCcwButton.alignTo(0.5f, 1f, leftPanel, 0.5f, 0f);
			rotateCcwButton.snapPositionToPixels();
			leftPanel.addChild(rotateCcwButton);
			
			previewButton.alignTo(0.5f, 1f, rightPanel, 0.5f, 1f);
			previewButton.snapPositionToPixels();
		}
		rightPanel.addChild(previewButton);
		rightPanel.fitBoundsToAllChildren();

		// mini preview sprite
		miniPreviewSprite = new BitmapSprite(scene, buttonImages.get(R.id.JIGSAW_MINI_PREVIEW));
		// Centres the mini preview in the right side box: with width 1280 and squaredHeight 720
		// its x is 1280 - 140 = 1140.
		miniPreviewSprite.setPivotPosition(scene.getWidth() - (scene.getWidth() - squaredHeight) / 4, 0, 0.5f, 0);
		miniPreviewSprite.setVisible(false);
		
		root.addChild(leftPanel);
		root.addChild(rightPanel);
		root.addChild(miniPreviewSprite);
		
		// Draws the photo, centred in its square, into the mini preview scaled by boxSize /
		// squaredHeight. Example: squaredHeight 720, boxSize 280 and border 600 give offset 60,
		// ratio about 0.389, and a photo square from about 23 to 257 pixels.
		final int offset = (squaredHeight - border) / 2;
		final Canvas mini = new Canvas(buttonImages.get(R.id.JIGSAW_MINI_PREVIEW));
		final float ratio = (float) boxSize / (float) squaredHeight;
		mini.drawBitmap
		(
			buttonImages.get(R.id.SOURCE_PHOTO), 
			null, 
			new RectF
			(
				(offset) * ratio, 
				(offset) * ratio, 
				(offset + border) * ratio, 
				(offset + border) * ratio
			), 
			null
		);

		root.addChild(previewNode);
		
		// fetch photo
		final Bitmap source = buttonImages.get(R.id.SOURCE_PHOTO);
		
		photoSprite = new BitmapSprite(scene, source);
		photoSprite.alignTo(0, 0, frame.getTopEdge(), 0, 1, true);
		root.addChild(photoSprite);
		
		// 1 marks a cell in the shape; one random cell starts it and the loop below grows the
		// rest.
		int takenCells[][] = new int[GRID_SIZE][GRID_SIZE];
		takenCells[random.nextInt(GRID_SIZE)][random.nextInt(GRID_SIZE)] = 1;

		// Each pass takes one more free cell that touches a taken one. This keeps the taken cells
		// connected, and they end up cellCount in number (at least one). The inner loop only
		// ends once such a cell is found.
		for (int i = 1; i < cellCount; i++)
		{
			while (true)
			{
				// Pick a random location, skip taken ones
				int x = random.nextInt(GRID_SIZE);
				int y = random.nextInt(GRID_SIZE);
				if (takenCells[x][y] == 1)
					continue;

				// check for neighbours
				if (x - 1 >= 0 && takenCells[x - 1][y] == 1 || x + 1 < GRID_SIZE && takenCells[x + 1][y] == 1 || y - 1 >= 0 && takenCells[x][y - 1] == 1 || y + 1 < GRID_SIZE && takenCells[x][y + 1] == 1)
				{
					takenCells[x][y] = 1;
					break;
				}
			}
		}
		
		// calculate top left in pieces
		int minX = GRID_SIZE;
		// Counts the x indices holding at least one taken cell and finds the smallest; the break
		// makes each x count once. Example: cells (0,1), (1,1), (1,2) give rowCount 2 with minX 0,
		// and the next loop gives columnCount 2 with minY 1.
		for (int x = 0; x < GRID_SIZE; x++)
		{
			for (int y = 0; y < GRID_SIZE; y++)
			{
				if (takenCells[x][y] == 1)
				{
					rowCount++;
					if (x < minX)
						minX = x;
					break;
				}
			}
		}
		int minY = GRID_SIZE;
		for (int y = 0; y < GRID_SIZE; y++)
		{
			for (int x = 0; x < GRID_SIZE; x++)
			{
				if (takenCells[x][y] == 1)
				{
					columnCount++;
					if (y < minY)
						minY = y;
					break;
				}
			}
		}
		
		// Radius of one piece circle, scaled by the larger of rowCount and columnCount. Example:
		// border 600 and a widest side of 3 give (int)(600 / 0.9 / 6) = 111.
		final int circleSize = (int) (border / 0.9f / (Math.max(rowCount, columnCount) * 2));
		final int skirtBorder = 6;
		
		// inCircleSize is half the side of the square inscribed in the circle and dy the gap from
		// that square to the circle; dx works out to twice inCircleSize. With radius 111:
		// inCircleSize 78, dy 33, dx 156.
		final int inCircleSize = (int) (Math.cos(Math.toRadians(45)) * circleSize);
		final int dy = circleSize - inCircleSize;
		final int dx = (circleSize + inCircleSize) - dy;

		// create glow bitmaps
		createGlowBitmaps(circleSize, skirtBorder);

		// create puzzle pieces using sprites
		piecesNode = new SceneNode(scene);
		// Indexed as [x - minX][y - minY]; cells outside the shape stay null.
		pieceGrid = new PuzzleBoard[rowCount][columnCount];
		for (int x = 0; x < rowCount; x++)
		{
			for (int y = 0; y < columnCount; y++)
			{
				if (takenCells[x + minX][y + minY] == 0)
					continue;

				// Pieces sit dx + skirtBorder apart, 162 pixels with the numbers above, so
				// neighbouring circles of radius 111 overlap.
				PuzzleBoard puzzlePiece = new PuzzleBoard(scene, glowBitmap, x, y, pieceCallback);
				pieceGrid[x][y] = puzzlePiece;
				pieces.add(puzzlePiece);
				final int px = (dx + skirtBorder) * x;
				final int py = (dx + skirtBorder) * y;
				puzzlePiece.translate(px, py);
				piecesNode.addChild(puzzlePiece);
			}
		}
		
		piecesNode.fitBoundsToAllChildren();
		piecesNode.alignTo(0.5f, 0.5f, photoSprite, 0.5f, 0.5f, true);

		// create skirts
		Bitmap skirtPattern = Bitmap.createBitmap(circleSize * 2 + skirtBorder * 2, circleSize * 2 + skirtBorder * 2, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(skirtPattern);
		Paint skirtPaint = new Paint();
		final Paint eraser = new Paint();
		skirtPaint.setColor(0xff000000);
		skirtPaint.setStyle(Paint.Style.FILL);
		skirtPaint.setAntiAlias(true);

		Bitmap tileSkirtPattern = Bitmap.createBitmap(circleSize * 2 + skirtBorder * 2, circleSize * 2 + skirtBorder * 2, Bitmap.Config.ARGB_8888);
		Canvas tc = new Canvas(tileSkirtPattern);

		c.drawCircle(circleSize + skirtBorder, circleSize + skirtBorder, circleSize, skirtPaint);
		tc.drawCircle(-dx - skirtBorder + circleSize + skirtBorder, circleSize + skirtBorder, circleSize, skirtPaint);
		eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		c.drawBitmap(tileSkirtPattern, 0, 0, eraser);
		maskPaint = new Paint();
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// create matrix for rotation
		final Matrix matrix = new Matrix();
		matrix.setRotate(90);
		
		// Crops the lens with a skirtBorder margin, 72 by 168 pixels with the numbers above; the
		// rotated copy is 168 by 72 for top and bottom tiles.
		final int lensWidth = dy * 2 + skirtBorder;
		final int lensHeight = inCircleSize * 2 + skirtBorder * 2;
		edgeMask = Bitmap.createBitmap(skirtPattern, 0, dy, lensWidth, lensHeight);
		edgeMaskRotated = Bitmap.createBitmap(skirtPattern, 0, dy, lensWidth, lensHeight, matrix, false);

		// The ring from glowBitmap is drawn left-aligned and right-aligned, and DST_IN with
		// edgeMask keeps only the arcs inside the lens, giving the outline a tile shows over the
		// photo.
		edgeImage = Bitmap.createBitmap(edgeMask.getWidth(), edgeMask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas edgeCanvas = new Canvas(edgeImage);
		edgeCanvas.drawBitmap(glowBitmap, 0, -dy, null);
		edgeCanvas.drawBitmap(glowBitmap, -glowBitmap.getWidth() + edgeImage.getWidth(), -dy, null);
		edgeCanvas.drawBitmap(edgeMask, 0, 0, eraser);
		edgeImageRotated = Bitmap.createBitmap(edgeImage, 0, 0, edgeImage.getWidth(), edgeImage.getHeight(), matrix, false);

		// connect edges
		for (int x = 0; x < rowCount; x++)
		{
			for (int y = 0; y < columnCount; y++)
			{
				final PuzzleBoard piece = pieceGrid[x][y];
				if (piece == null)
					continue;

				// LEFT
				if (x > 0)
				{
					if (pieceGrid[x - 1][y] != null)
					{
						// connect pieces
						piece.setTile(3, pieceGrid[x - 1][y].getTile(1));
					}
					else
					{
						// generate new shape and insert
						buildEdge(3, piece);
					}
				}
				else
				{
					// generate new shape and insert
					buildEdge(3, piece);
				}

				// TOP
				if (y > 0)
				{
					if (pieceGrid[x][y - 1] != null)
					{
						// connect pieces
						piece.setTile(0, pieceGrid[x][y - 1].getTile(2));
					}
					else
					{
						// generate new shape and insert
						buildEdge(0, piece);
					}
				}
				else
				{
					// generate new shape and insert
					buildEdge(0, piece);
				}
				
				// RIGHT
				buildEdge(1, piece);

				// BOTTOM
				buildEdge(2, piece);
			}
		}
		
		root.addChild(piecesNode);
		
		// Without preview, or when no saved arrangement loads, the pieces are shuffled and the
		// first one selected; otherwise onBackPressed has already restored both.
		if (!showPreview || !onBackPressed())
		{
			shuffle();
			selectPiece(pieces.get(0));
		}
	}

	/**
	 * Scrambles by rotations alone: 128 rounds turn every piece a quarter turn either way, then
	 * 32768 quarter turns go to random pieces, and the pass repeats while every piece still
	 * reports solved. Since random was seeded from seed, the same seed gives the same scramble.
	 */
	private void shuffle()
	{
		// rotate all squares
		do
		{
			for (int i = 0; i < 128; i++)
				for (PuzzleBoard p : pieces)
					if (random.nextBoolean())
						rotatePieceCw(p);
					else
						rotatePieceCcw(p);
	
			// also rotate pieces at random
			int pieceCount = pieces.size();
			for (int i = 0; i < 32768; i++)
				if (random.nextBoolean())
					rotatePieceCw(pieces.get(random.nextInt(pieceCount)));
				else
					rotatePieceCcw(pieces.get(random.nextInt(pieceCount)));
			
			for (PuzzleBoard p : pieces)
			{
				p.updateTileRotations();
				p.updateSolvedState();
			}
		}
		while (isSolved());
	}

	private void rotatePieceCw(final PuzzleBoard p)
	{
		p.rotateInstantly(90);
		refreshNeighbours(p);
	}
	

	private void rotatePieceCcw(final PuzzleBoard p)
	{
		p.rotateInstantly(-90);
		refreshNeighbours(p);
	}

	/**
	 * Copies the tile p holds on each side into the facing slot of the neighbour there (p's 3 into
	 * the left one's 1, 1 into the right one's 3, 0 into the upper one's 2, 2 into the lower one's
	 * 0) and recomputes that neighbour's solved state. getColumns serves as the first grid index
	 * and getRows as the second.
	 */
	private void refreshNeighbours(final PuzzleBoard p)
	{
		final int left = p.getColumns();
		final int top = p.getRows();
		
		if (left > 0 && pieceGrid[left - 1][top] != null)
		{
			pieceGrid[left - 1][top].setTile(1, p.getTile(3));
			pieceGrid[left - 1][top].updateSolvedState();
		}
		
		if (left + 1 < rowCount && pieceGrid[left + 1][top] != null)
		{
			pieceGrid[left + 1][top].setTile(3, p.getTile(1));
			pieceGrid[left + 1][top].updateSolvedState();
		}
		
		if (top > 0 && pieceGrid[left][top - 1] != null)
		{
			pieceGrid[left][top - 1].setTile(2, p.getTile(0));
			pieceGrid[left][top - 1].updateSolvedState();
		}
		
		if (top + 1 < columnCount && pieceGrid[left][top + 1] != null)
		{
			pieceGrid[left][top + 1].setTile(0, p.getTile(2));
			pieceGrid[left][top + 1].updateSolvedState();
		}
	}
	
	/**
	 * Builds two ring bitmaps of side 2 * (radius + borderSize) with the ring at radius -
	 * borderSize / 2. The normal one draws a thin translucent white ring, then a wider dark ring
	 * over it; the selected one draws the dark ring first and a nearly opaque white ring on top.
	 * Example: radius 111, border 6 give 234 pixels with the ring at 108.
	 */
	private void createGlowBitmaps(final int radius, final int borderSize)
	{
		// create glowing bitmap
		final float cx = radius + borderSize;
		final float cy = radius + borderSize;
		Paint glowPaint = new Paint();
		glowPaint.setAntiAlias(true);
		glowPaint.setStyle(Paint.Style.STROKE);

		int side = (radius + borderSize) * 2;
		int ringRadius = radius - borderSize / 2;
		glowBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		glowBitmapSelected = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas glow = new Canvas(glowBitmap);
		glowPaint.setColor(0x70ffffff);
		glowPaint.setStrokeWidth(borderSize - 2);
		glow.drawCircle(cx, cy, ringRadius, glowPaint);
		glowPaint.setColor(0x60000000);
		glowPaint.setStrokeWidth(borderSize);
		glow.drawCircle(cx, cy, ringRadius, glowPaint);
		glow.setBitmap(glowBitmapSelected);
		glow.drawCircle(cx, cy, ringRadius, glowPaint);
		glowPaint.setColor(0xDDFFFFFF);
		glowPaint.setStrokeWidth(borderSize - 2);
		glow.drawCircle(cx, cy, ringRadius, glowPaint);
	}

	/**
	 * Creates the tile for slot tileId, then paints the lens mask, the photo area under the tile
	 * through maskPaint, and the ring outline on top. Slots 0 and 2 fall through to the rotated
	 * bitmaps and swap w and h. The tile's place relative to photoSprite picks the photo pixels,
	 * so both must be positioned before this runs.
	 */
	private void buildEdge(int tileId, PuzzleBoard piece)
	{
		int w = edgeMask.getWidth();
		int h = edgeMask.getHeight();
		final RotatingTile edge = piece.createTile(tileId, w, h);

		Bitmap mask = edgeMask;
		Bitmap image = edgeImage;
		switch (tileId)
		{
			case 0:
			case 2:
				mask = edgeMaskRotated;
				image = edgeImageRotated;

				int wx = w;
				w = h;
				h = wx;
		}

		Bitmap tileBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tileBitmap);
		int x = (int) (edge.getLeft() - photoSprite.getLeft());
		int y = (int) (edge.getTop() - photoSprite.getTop());
		canvas.drawBitmap(mask, 0, 0, null);
		canvas.drawBitmap(photoSprite.getBitmap(), new Rect(x, y, x + w, y + h), new Rect(0, 0, w, h), maskPaint);
		canvas.drawBitmap(image, 0, 0, null);

		edge.setBitmap(BitmapUtils.scaleBitmap(tileBitmap, w, h, true));
		// Appended to edges, whose order the save indices refer to, and inserted as piecesNode's
		// first child, ahead of every piece.
		edges.add(edge);
		piecesNode.insertChildFirst(edge);
	}

	@Override
	public void onExit()
	{
		buttonImages.recycleUnused();
	}

	/**
	 * Adds root as a scene layer and fades it in; touches stay ignored until onFadeInDone sets
	 * ready.
	 */
	@Override
	public void onFocusChanged(boolean gainedFocus)
	{
		scene.addLayer(root);
		fadeIn(root, clock.getTime(), onFadeInDone);
	}
	
	/**
	 * Clearing ready blocks touches and makes onLeave skip its save.
	 */
	@Override
	public void setPaused(boolean pause)
	{
		ready = false;
		fadeOut(root, true, clock.getTime());
	}
	
	private boolean isSolved()
	{
		for (PuzzleBoard p : pieces)
		{
			if (!p.isSolved())
				return false;
		}
		return true;
	}
	
	/**
	 * Removing and re-adding the piece moves it to the end of piecesNode's children, after every
	 * tile that buildEdge inserted first. The previous selection goes back to the plain ring.
	 */
	private void selectPiece(final PuzzleBoard piece)
	{
		// restore glow of the previous piece
		if (selectedPiece != null)
			selectedPiece.setBitmap(glowBitmap);

		selectedPiece = piece;
		piecesNode.removeChild(piece);
		piecesNode.addChild(piece);
		piece.setBitmap(glowBitmapSelected);
		piece.updateTileRotations();
	}
	
	/**
	 * Passed to every PuzzleBoard at construction. It copies the selected piece's tiles into its
	 * neighbours and ticks the controls; on a win it hides the pieces, stops the timer, slides the
	 * panels away and shows the win dialog. With a piece selected it ends with stopBlocking,
	 * releasing the block a rotate button started.
	 */
	private Runnable pieceCallback = new Runnable()
	{
		
		@Override
		public void run()
		{
			if (selectedPiece == null)
				return;
			
			refreshNeighbours(selectedPiece);
			controls.tick();

			if (isSolved())
			{
				solved = true;
				piecesNode.setVisible(false);
				controls.stopTimer();
				animatePanels();
				controls.showWinDialog();
			}
			stopBlocking();
		}
	};

	private Runnable onFadeInDone = new Runnable()
	{
		@Override
		public void run()
		{
			controls.startTimer();
			ready = true;
		}
	};

	/**
	 * Slides the preview panel up until its bottom is one pixel above the scene and both side
	 * panels down until their top is one pixel below it, each over a duration of 400 with an
	 * accelerating curve, hidden at the end.
	 */
	private void animatePanels()
	{
		TranslateTween tween = animator.obtainTranslateBounds
		(
			previewNode, 
			previewNode.getLeft(), 
			previewNode.getTop(),
			previewNode.getLeft(), 
			-previewNode.getHeight() - 1.0f,
			400,
			InterpolatorCache.accelerate()
		);
		tween.setEndVisible(false);
		scene.addAnimation(tween);
		
		tween = animator.obtainTranslateBounds
		(
			leftPanel, 
			leftPanel.getLeft(), 
			leftPanel.getTop(),
			leftPanel.getLeft(), 
			scene.getHeight() + 1,
			400,
			InterpolatorCache.accelerate()
		);
		tween.setEndVisible(false);
		scene.addAnimation(tween);
		
		tween = animator.obtainTranslateBounds
		(
			rightPanel, 
			rightPanel.getLeft(), 
			rightPanel.getTop(),
			rightPanel.getLeft(), 
			scene.getHeight() + 1,
			400,
			InterpolatorCache.accelerate()
		);
		tween.setEndVisible(false);
		scene.addAnimation(tween);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every event is consumed, and all are ignored before the fade-in finishes or while a
		// rotation blocks input.
		if (!ready || isBlocking())
			return true;
		
		float fx = event.getX();
		float fy = event.getY();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				// Releasing the preview button cycles three views: pieces alone, then pieces plus
				// mini preview, then the photo alone with pieces and mini hidden, then pieces
				// again, with the icon updated to match.
				if (pressedButton == previewButton)
				{
					if (miniPreviewSprite.isVisible())
					{
						miniPreviewSprite.setVisible(false);
						piecesNode.setVisible(false);
						pressedButton.fadeToImage(buttonImages.get(R.id.JIGSAW_PREVIEW_BUTTON));
					}
					else if (!piecesNode.isVisible())
					{
						piecesNode.setVisible(true);
						pressedButton.fadeToImage(buttonImages.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
					}
					else
					{
						miniPreviewSprite.setVisible(true);
						pressedButton.fadeToImage(buttonImages.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
					}
				}
				pressedButton = null;
				break;
			
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// A paused round answers only the play button: score scene when paid, otherwise
				// image select.
				if (paused)
				{
					if (controls.getPlayButton().containsPoint(fx, fy))
					{
						if (GameSettings.isPaid())
							host.enterScoreScene();
						else if (GameSettings.isTutorialEnabled())
							host.enterImageSelectScene(true);
						else
							host.enterImageSelectScene(true);
					}
					return true;
				}
				// After a win, the first tap reopens a hidden result panel; later taps reach the
				// play button, or the preview button, which hides the panel.
				if (solved)
				{
					if (!controls.getResultPanel().isVisible())
					{
						controls.getResultPanel().setVisible(true);
						return true;
					}
					if (controls.getPlayButton().containsPoint(fx, fy))
					{
						if (GameSettings.isPaid())
							host.enterScoreScene();
						else if (GameSettings.isTutorialEnabled())
							host.enterImageSelectScene(true);
						else
							host.enterImageSelectScene(true);
					}
					else if (controls.getPreviewButton().containsPoint(fx, fy))
						controls.getResultPanel().setVisible(false);
					return true;
				}
				
				// check for main menu button
				if (controls.getBackButton().containsPoint(fx, fy))
				{
					host.requestReturn();
				}
				// else check for preview button
				else if (previewButton.containsPoint(fx, fy))
				{
					// pressedButton is set only when fadeInIfIdle returns true, so the release
					// branch acts only on presses it accepted.
					if (previewButton.fadeInIfIdle())
						pressedButton = previewButton;
				}
				// else check for rotate CW button
				else if (rotateCwButton.containsPoint(fx, fy))
				{
					if (selectedPiece != null)
					{
						// enable jigsaw pieces
						if (!piecesNode.isVisible())
						{
							piecesNode.setVisible(true);
							previewButton.fadeToImage(buttonImages.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
						}
						// Input stays blocked until pieceCallback calls stopBlocking; hidden
						// pieces are shown first so the turn is visible.
						startBlocking();
						rotateCwButton.spinBy(1); 
						selectedPiece.rotateBy(90);
					}
				}
				// else check for rotate CCW button
				else if (rotateCcwButton.containsPoint(fx, fy))
				{
					if (selectedPiece != null)
					{
						// enable jigsaw pieces
						if (!piecesNode.isVisible())
						{
							piecesNode.setVisible(true);
							previewButton.fadeToImage(buttonImages.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
						}
						startBlocking();
						rotateCcwButton.spinBy(-1); 
						selectedPiece.rotateBy(-90);
					}
				}

				// select the first other piece under the touch point
				for (PuzzleBoard piece : pieces)
				{
					if (piece.containsPoint(fx, fy) && piece != selectedPiece)
					{
						selectPiece(piece);
						break;
					}
				}
				break;
		}
		return true;
	}
}
