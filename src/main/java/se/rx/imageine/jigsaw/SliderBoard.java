/*
 * Runs a sliding-line picture puzzle. Some rows and columns of the photo are movable, and the
 * player drags one of them to rotate its tiles cyclically. The puzzle is solved when every tile is
 * back in its home cell. The constructor records the configuration and splits the movable-line
 * count between rows and columns. onEnter then builds the tiles and either restores a saved layout
 * through onBackPressed or shuffles, and fading in later enables input. Touch events drive a
 * clipped strip of tile copies that follows the finger; endDrag writes the strip back into grid,
 * checks for a win, and onLeave saves grid in the format onBackPressed reads.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

import se.rx.scenegl.InterpolatorCache;
import se.rx.gl.animation.TranslateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.gl.api.Timeline;
import se.rx.imageine.R;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.codec.SaveGame;
import se.rx.imageine.effects.PuzzleTile;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.PhotoFrame.PhotoFrameGroup;
import se.rx.imageine.cache.Worlds;

public class SliderBoard extends BaseScreen {

    private final Timeline clock;

    private final BitmapCache textures;

    private final BitmapUtils bitmapLoader;

    private final TweenPool animator;

    /**
     * Eight density-independent pixels converted to screen pixels; used to size the controls and
     * to offset the preview panel.
     */
    private final int margin;

    private final int gridSize;

    private final int boardSize;

    private Random random;

    private int tileSize;

    private ArrayList<PuzzleTile> tiles;

    /**
     * True for each row the player may slide; createTiles marks exactly firstSplit distinct rows,
     * and colMovable likewise marks secondSplit columns.
     */
    private boolean[] rowMovable;

    private boolean[] colMovable;

    /**
     * Current layout indexed [row][column]. A cell holds null when it lies on no movable line;
     * such cells never change and show the photo beneath.
     */
    private PuzzleTile[][] grid;

    private PhotoFrameGroup header;

    /**
     * Set when a press lands on a tile; non-null means a drag gesture is in progress and endDrag
     * must run.
     */
    private PuzzleTile pressedTile;

    /**
     * Clips to the dragged line's bounds, so strip tiles pushed past either end are hidden while
     * slideGroup moves with the finger.
     */
    private SceneNode slideNode;

    private SceneNode slideGroup;

    /**
     * Counts of movable rows and columns; the two always sum to minTile.
     */
    private final int firstSplit;

    private final int secondSplit;

    /**
     * gridSize + 1 strip tiles. The last one mirrors the first and sits just past the end, so a
     * wrapping line never shows a gap.
     */
    private PuzzleTile[] slideTiles;

    private float slideStartX;

    private float slideStartY;

    /**
     * Net whole-tile steps the strip has been rotated during the current drag.
     */
    private int slideIndex;

    private float touchStartX;

    private float touchStartY;

    private int dragRow;

    private int dragCol;

    /**
     * 0 while the drag direction is undecided, 1 for a row drag, 2 for a column drag.
     */
    private int dragAxis;

    private SceneNode root;

    private PuzzleScreen controls;

    /**
     * False until the fade-in finishes; setPaused clears it, and onLeave saves only while it is
     * true.
     */
    private boolean interactive;

    private boolean lost;

    private boolean solved;

    private SceneNode previewNode;

    private final int world;

    private final int image;

    private boolean restoreSaved;

    /**
     * Handed to fadeIn, so the timer starts and input is accepted only after the screen is fully
     * shown.
     */
    private Runnable onSlideDone = new Runnable() {
        @Override
        public void run() {
            controls.startTimer();
            interactive = true;
        }
    };

    public SliderBoard(ImagineGameView host, long seed, int gridSize, int world,
                       int image, int minTile, boolean restoreSaved) {
        super(host);

        GameConfig conf = GameSettings.getPreferences();
        conf.level = GameSettings.getSelectedLevel();
        conf.difficulty = gridSize;
        conf.variant = minTile;
        conf.imageIndex = image;
        conf.worldId = world;
        conf.seed = seed;
        conf.playStyle = GameSettings.getPlayStyle();
        conf.mode = -1;

        clock = scene.getTimeSource();

        Resources r = scene.getContext().getResources();
        textures = scene.getBitmapCache();
        bitmapLoader = BitmapUtils.getInstance(r);
        animator = TweenPool.getInstance();
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, r.getDisplayMetrics());

        // The larger half of minTile must fit in gridSize, because createTiles needs that many
        // distinct rows or columns and would otherwise loop forever. For example, minTile 5 with
        // gridSize 2 fails because 5 - 2 = 3 > 2.
        if (gridSize < 2 || minTile - minTile/2 > gridSize || minTile < 2) {
            throw new IllegalArgumentException();
        }

        random = new Random(seed);
        this.gridSize = gridSize;
        this.boardSize = minTile;

        // A coin decides which axis gets the larger half: minTile 5 yields either 2 rows and 3
        // columns or 3 rows and 2 columns. The seeded Random makes this choice, createTiles and
        // shuffleTiles repeat exactly for the same seed.
        if (random.nextBoolean()) {
            firstSplit = minTile/2;
            secondSplit = minTile - firstSplit;
        }
        else {
            secondSplit = minTile/2;
            firstSplit = minTile - secondSplit;
        }

        this.world = world;
        this.image = image;
        this.restoreSaved = restoreSaved;
    }

    @Override
    public void onEnter() {
        // Kept hidden until fadeIn reveals it.
        root = new SceneNode(scene, scene.getWidth(), scene.getHeight());
        root.setVisible(false);
        root.alignTo(0, 0, scene, 0, 0);

        // d is the screen height rounded down to a multiple of gridSize; height 1000 with gridSize
        // 3 gives 999. The frame returns the photo size sz, and tileSize divides it evenly among
        // the cells.
        int h = scene.getHeight();
        int s = h / gridSize;
        int d = s * gridSize;

        int sz = PhotoFrame.drawFrame(textures, d, gridSize);

        Bitmap srcImg = Worlds.loadThumbnail(host.getContext(), bitmapLoader,
                world, image, sz);
        textures.put(R.id.SOURCE_PHOTO, srcImg);
        tileSize = sz / gridSize;

        textures.putDrawable(R.id.SLIDER_HIGHLIGHT, R.drawable.slider_highlight,
                tileSize, tileSize);

        // createTiles needs SOURCE_PHOTO, SLIDER_HIGHLIGHT and tileSize set first. onBackPressed
        // reorders the fresh grid from a save, and shuffling happens only when restoring is off or
        // no matching save loads.
        createTiles();
        if (!restoreSaved || !onBackPressed()) {
            shuffleTiles();
        }

        header = PhotoFrame.createFrame(textures, scene);
        header.alignTo(0.5f, 0.5f, scene, 0.5f, 0.5f, true);

        // Control size is a quarter of the width left beside the header, minus the margin, capped
        // at an eighth of the height. Icons are drawn at 49% of that size.
        int size = (int) Math.min((scene.getWidth() - header.getWidth()) / 4f - margin,
                scene.getHeight() / 8);
        int iconSize = (int) (size * 0.49f);
        textures.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo,
                iconSize, iconSize);
        textures.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo,
                iconSize, iconSize);
        textures.putDrawable(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview,
                iconSize, iconSize);
        textures.putDrawable(R.id.GLASS_PREVIEW_WHITE, R.drawable.glass_preview_white,
                size, size);
        textures.putDrawable(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green,
                size, size);
        textures.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white,
                size, size);
        textures.putDrawable(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow,
                size, size);

        controls = new PuzzleScreen(scene, root, size, new Runnable() {
            @Override
            public void run() {
                // endDrag may complete the puzzle, so solved is checked again before showing the
                // lose dialog. Setting lost afterwards limits input to the play button and
                // stops onLeave from saving.
                if (solved == false) {
                    PuzzleTile draggedTile = pressedTile;
                    pressedTile = null;
                    if (draggedTile != null) {
                        endDrag();
                    }

                    if (solved == false) {
                        slidePreviewOut();
                        controls.showLoseDialog();
                        lost = true;
                    }
                }
            }
        }, restoreSaved);
        previewNode = controls.getRoot();
        // Centres the preview horizontally in the space left of the header, one margin below the
        // top.
        previewNode.setPivotPosition(header.getLeft()/2f, margin, 0.5f, 0f);

        root.addChild(header);

        // The full photo is drawn under the tiles. Cells without a tile show it directly, and
        // after a win the tiles are hidden so the whole image shows.
        BitmapSprite slider = new BitmapSprite(scene, textures.get(R.id.SOURCE_PHOTO));
        slider.alignTo(0, 0, header.getTopEdge(), 0, 1, true);
        root.addChild(slider);

        // Tiles are positioned from the already shuffled or restored grid, so what is on screen
        // matches grid.
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                PuzzleTile t = grid[i][j];
                if (t != null) {
                    t.setPosition(slider.getLeft() + tileSize*j, slider.getTop() + tileSize*i);
                    root.addChild(t);
                }
            }
        }

        slideNode = new SceneNode(scene);
        slideNode.setClipChildren(true);
        slideGroup = new SceneNode(scene);

        slideNode.addChild(slideGroup);
        // One spare tile beyond gridSize fills the gap a dragged line leaves at one end.
        slideTiles = new PuzzleTile[gridSize+1];
        for (int i=0;i <= gridSize; i++) {
            slideTiles[i] = new PuzzleTile(scene);
            slideGroup.addChild(slideTiles[i]);
        }
        root.addChild(slideNode);
        root.addChild(previewNode);
    }

    @Override
    public void onExit() {
        textures.recycleUnused();
    }

    @Override
    public void setPaused(boolean paused) {
        // Input stops before the fade-out begins, so no touch acts on a screen that is
        // disappearing.
        interactive = false;
        fadeOut(root, true, clock.getTime());
    }

    @Override
    public void onFocusChanged(boolean focus) {
        // The layer is added and faded in; onSlideDone then re-enables input and the timer.
        scene.addLayer(root);
        fadeIn(root, clock.getTime(), onSlideDone);
    }

    @Override
    public boolean onBackPressed() {
        // Restores save slot 1 only when it was stored under the current config hash; otherwise
        // returns false and leaves grid as createTiles built it.
        SaveGame sg = new SaveGame(host.getContext());
        if (!sg.load(1, GameSettings.getPreferences().configHash)) {
            return false;
        }
        // Reads (row, column) pairs in the same row-major order onLeave writes them. grid still
        // holds each tile at home here, so grid[y][x] is the tile whose home is (y, x). If cell
        // (0,1) reads (0,2), it receives the tile from home (0,2); a pair of -1 values marks an
        // empty cell.
        PuzzleTile[][] oldGrid = new PuzzleTile[gridSize][gridSize];
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                int y = sg.readInt();
                int x = sg.readInt();
                if (y >= 0) {
                    oldGrid[i][j] = grid[y][x];
                    if (y == i && x == j) {
                        grid[y][x].setBitmap(grid[y][x].overlay);
                    }
                }
                else {
                    oldGrid[i][j] = null;
                }
            }
        }
        grid = oldGrid;
        sg.reset();
        return true;
    }

    @Override
    public void onLeave() {
        // Saves only a game in progress: not lost, not solved and accepting input.
        if (interactive && !lost && !solved) {
            // Writes each cell's tile as its home row and column, or -1, -1 for an empty cell;
            // onBackPressed reads this format back.
            controls.saveState();

            SaveGame sg = new SaveGame(host.getContext());
            sg.begin(1);
            for (int i = 0; i < gridSize; i++) {
                for (int j = 0; j < gridSize; j++) {
                    PuzzleTile t = grid[i][j];
                    if (t != null) {
                        sg.writeInt(t.row);
                        sg.writeInt(t.column);
                    }
                    else {
                        sg.writeInt(-1);
                        sg.writeInt(-1);
                    }
                }
            }
            sg.commit();
        }
    }

    private void createTiles() {
        // Rejection sampling picks distinct rows; it ends because the constructor guarantees
        // firstSplit and secondSplit do not exceed gridSize.
        rowMovable = new boolean[gridSize];
        colMovable = new boolean[gridSize];
        for (int i = 0, j; i < firstSplit; i++) {
            do {
                j = random.nextInt(gridSize);
            } while (rowMovable[j] == true);
            rowMovable[j] = true;
        }
        for (int i = 0, j; i < secondSplit; i++) {
            do {
                j = random.nextInt(gridSize);
            } while (colMovable[j] == true);
            colMovable[j] = true;
        }

        Bitmap src = textures.get(R.id.SOURCE_PHOTO);
        // Each tile gets two renders, one from a scaled copy and one from src. The copy is
        // recycled once all tiles are built.
        Bitmap scaledSrc = BitmapUtils.scaleBitmap(src, src.getWidth(), src.getHeight(), true);
        Rect rect = new Rect(0, 0, tileSize, tileSize);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x88000000);
        p.setStrokeWidth(4);
        p.setStyle(Paint.Style.STROKE);

        // The capacity counts crossing cells twice, so it is only an upper bound.
        tiles = new ArrayList<PuzzleTile>(firstSplit * gridSize + secondSplit * gridSize);
        grid = new PuzzleTile[gridSize][gridSize];

        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                // Tiles exist only on movable lines, and every movable line is therefore fully
                // populated. shiftTile and the drag code rotate whole lines without meeting null.
                if (rowMovable[i] || colMovable[j]) {
                    grid[i][j] = new PuzzleTile(scene,
                            renderTile(scaledSrc, rect, j, i, p),
                            renderTile(src, rect, j, i, p),
                            j, i);
                    tiles.add(grid[i][j]);
                }
            }
        }
        scaledSrc.recycle();
    }

    private void shuffleTiles() {
        // Two rounds of random rotations, one per tile per round.
        for (PuzzleTile t : tiles) {
            shiftTile(t);
        }
        for (PuzzleTile t : tiles) {
            shiftTile(t);
        }

        // keep shifting tiles that sit in their home cell until few enough remain
        int n = tiles.size();
        // max is a quarter of the tiles, at least 1, and n becomes a budget of ten shifts per
        // tile. The condition parses as (hasChanged && n > 0) || i > max. Looping continues while
        // the last pass moved a home tile and budget remains, and beyond the budget while more
        // than max tiles sit at home. With 12 tiles, max is 3 and the budget is 120.
        int max = Math.max(1, n/4);
        int i = 0;
        boolean hasChanged = true;
        n *= 10;
        while (hasChanged && n > 0 || i > max) {
            hasChanged = false;
            for (PuzzleTile t : tiles) {
                if (grid[t.row][t.column] == t) {
                    shiftTile(t);
                    n--;
                    hasChanged = true;
                }
            }
            i = 0;
            for (PuzzleTile t : tiles) {
                if (grid[t.row][t.column] == t) {
                    i++;
                }
            }
        }

        // Tiles still at home get their overlay bitmap, as restore and endDrag do.
        if (i > 0) {
            for (PuzzleTile t : tiles) {
                if (grid[t.row][t.column] == t) {
                    grid[t.row][t.column].setBitmap(grid[t.row][t.column].overlay);
                }
            }
        }
    }

    /**
     * Only tiles are checked, since empty cells never move.
     */
    private boolean isSolved() {
        for (PuzzleTile t : tiles) {
            if (grid[t.row][t.column] != t) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rotates the whole row or column through t by one cell. The row is used when the coin says
     * row and the row is movable, or when the column is not movable; the row must then be movable
     * because every tile lies on a movable line. With wrap, one in four, [A,B,C] becomes [B,C,A];
     * otherwise it becomes [C,A,B]. A rotation is undone by rotating the same line the other way.
     */
    private void shiftTile(PuzzleTile t) {
        boolean useRow = random.nextBoolean();
        boolean wrap = random.nextInt(4) == 0;
        if ((useRow && rowMovable[t.row]) || !colMovable[t.column]) {
            if (wrap) {
                PuzzleTile tmp = grid[t.row][0];
                for (int j = 0; j < gridSize - 1; j++) {
                    grid[t.row][j] = grid[t.row][j+1];
                }
                grid[t.row][gridSize-1] = tmp;
            }
            else {
                PuzzleTile tmp = grid[t.row][gridSize-1];
                for (int j = gridSize-1; j > 0; j--) {
                    grid[t.row][j] = grid[t.row][j-1];
                }
                grid[t.row][0] = tmp;
            }
        }
        else {
            if (wrap) {
                PuzzleTile tmp = grid[0][t.column];
                for (int i = 0; i < gridSize - 1; i++) {
                    grid[i][t.column] = grid[i+1][t.column];
                }
                grid[gridSize-1][t.column] = tmp;
            }
            else {
                PuzzleTile tmp = grid[gridSize-1][t.column];
                for (int i = gridSize-1; i > 0; i--) {
                    grid[i][t.column] = grid[i-1][t.column];
                }
                grid[0][t.column] = tmp;
            }
        }
    }

    /**
     * Copies the tile-sized square at column j, row i of src into a new bitmap, then draws the
     * highlight over it. With tileSize 100, j=2 and i=1, the source rect is (200,100)-(300,200).
     */
    private Bitmap renderTile(Bitmap src, Rect rect, int j, int i, Paint p) {
        Bitmap bmp = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(bmp);
        int offs = j * tileSize;
        int offsy = i * tileSize;

        cnv.drawBitmap(src, new Rect(offs, offsy, tileSize + offs, tileSize + offsy),
                rect, null);
        Bitmap h = textures.get(R.id.SLIDER_HIGHLIGHT);
        cnv.drawBitmap(h, 0, 0, null);
        return bmp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until input is enabled and nothing blocks, yet the event is always
        // consumed.
        if (interactive && !isBlocking()) {
            float eX = event.getX();
            float eY = event.getY();
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // After a loss only the play button responds, and it leaves the screen.
                if (lost) {
                    if (controls.getPlayButton().containsPoint(eX, eY)) {
                        if (GameSettings.isPaid()) {
                            host.enterScoreScene();
                        }
                        else {
                            if (GameSettings.isTutorialEnabled()) {
                                host.enterImageSelectScene(true);
                            }
                            else {
                                host.enterImageSelectScene(true);
                            }
                        }
                    }
                }
                else if (solved) {
                    // After a win, a press first reopens a hidden result panel. While the panel
                    // shows, play leaves the screen and preview hides the panel to reveal the
                    // image.
                    if (!controls.getResultPanel().isVisible()) {
                        controls.getResultPanel().setVisible(true);
                    }
                    else {
                        if (controls.getPlayButton().containsPoint(eX, eY)) {
                            if (GameSettings.isPaid()) {
                                host.enterScoreScene();
                            }
                            else {
                                if (GameSettings.isTutorialEnabled()) {
                                    host.enterImageSelectScene(true);
                                }
                                else {
                                    host.enterImageSelectScene(true);
                                }
                            }
                        }
                        else if (controls.getPreviewButton().containsPoint(eX, eY)) {
                            controls.getResultPanel().setVisible(false);
                        }
                    }
                }
                else if (controls.getBackButton().containsPoint(eX, eY)) {
                    host.requestReturn();
                }
                else {
                    // Scans every cell; if tiles overlap the point, the last one in row-major
                    // order wins. The cell is recorded because the drag moves the whole line.
                    for (int i = 0; i < gridSize; i++) {
                        for (int j = 0; j < gridSize; j++) {
                            PuzzleTile t = grid[i][j];
                            if (t != null && t.containsPoint(eX, eY)) {
                                pressedTile = t;
                                touchStartX = eX;
                                touchStartY = eY;
                                dragRow = i;
                                dragCol = j;
                                dragAxis = 0;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedTile != null) {
                    endDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedTile != null) {
                    // The axis locks once the finger has moved 10 pixels: horizontal if dx exceeds
                    // dy and the row is movable, otherwise vertical if dy reaches 10 and the
                    // column is movable. If neither holds, the next move tries again. The grid
                    // tiles switch to their image bitmap while the strip shows the moving copies.
                    if (dragAxis == 0) {
                        float dx = Math.abs(touchStartX - eX);
                        float dy = Math.abs(touchStartY - eY);
                        if (dx > dy && dx >= 10f && rowMovable[dragRow]) {
                            for (int j = 0; j < gridSize; j++) {
                                slideTiles[j].copyFrom(grid[dragRow][j], true);
                                grid[dragRow][j].setBitmap(grid[dragRow][j].image);
                            }
                            dragAxis = 1;
                        }
                        else if (dy >= 10f && colMovable[dragCol]) {
                            for (int i = 0; i < gridSize; i++) {
                                slideTiles[i].copyFrom(grid[i][dragCol], true);
                                grid[i][dragCol].setBitmap(grid[i][dragCol].image);
                            }
                            dragAxis = 2;
                        }
                        if (dragAxis != 0) {
                            // Bounds span the whole line, so clipping hides anything outside it.
                            // The spare tile copies the first and is aligned just past the last,
                            // ready for a leftward or upward drag.
                            slideNode.getBounds().set(slideTiles[0].getBounds().left,
                                    slideTiles[0].getBounds().top,
                                    slideTiles[gridSize-1].getBounds().right,
                                    slideTiles[gridSize-1].getBounds().bottom);
                            slideGroup.getBounds().set(slideNode.getBounds());
                            slideStartX = slideTiles[0].getLeft();
                            slideStartY = slideTiles[0].getTop();
                            slideIndex = 0;
                            slideTiles[gridSize].copyFrom(slideTiles[0], true);
                            if (dragAxis == 1) {
                                slideTiles[gridSize].alignTo(0, 0, slideTiles[gridSize-1], 1, 0);
                            }
                            else {
                                slideTiles[gridSize].alignTo(0, 0, slideTiles[gridSize-1], 0, 1);
                            }
                            slideNode.setVisible(true);
                        }
                    }
                    else {
                        // Once locked, only the offset along the chosen axis is applied.
                        if (dragAxis == 1) {
                            dragBy(eX - touchStartX, 0);
                        }
                        else {
                            dragBy(0, eY - touchStartY);
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    private void slidePreviewOut() {
        // Slides the panel up until it ends one pixel above its own height, over 400 with
        // accelerating easing, and hides it at the end.
        TranslateTween tt = animator.obtainTranslateBounds(
                previewNode,
                previewNode.getLeft(),
                previewNode.getTop(),
                previewNode.getLeft(),
                -previewNode.getHeight() - 1,
                400,
                InterpolatorCache.accelerate());
        tt.setEndVisible(false);
        scene.addAnimation(tt);
    }

    private void endDrag() {
        // A press that never became a drag, with dragAxis 0, changes no tile but still reaches
        // tick below.
        slideNode.setVisible(false);
        // The grid array is not reordered. Each cell of the dragged line takes its state from
        // strip slot j + offset, and the home test then reads that tile's row and column; tiles
        // back home get their overlay bitmap.
        if (dragAxis == 1) {
            // snap to the nearer slot when dragged more than half a tile
            int offset = ((grid[dragRow][0].getLeft() - slideTiles[0].getLeft() > tileSize/2) ? 1 : 0);
            for (int j = 0; j < gridSize; j++) {
                PuzzleTile t = grid[dragRow][j];
                t.copyFrom(slideTiles[j+offset], false);
                if (t.row == dragRow && t.column == j) {
                    t.setBitmap(t.overlay);
                }
            }
        }
        else if (dragAxis == 2) {
            // Same as the row case, comparing tops instead of lefts.
            int offset = ((grid[0][dragCol].getTop() - slideTiles[0].getTop() > tileSize/2) ? 1 : 0);
            for (int i = 0; i < gridSize; i++) {
                PuzzleTile t = grid[i][dragCol];
                t.copyFrom(slideTiles[i+offset], false);
                if (t.row == i && t.column == dragCol) {
                    t.setBitmap(t.overlay);
                }
            }
        }
        dragAxis = 0;
        pressedTile = null;

        // A lost game cannot be won afterwards.
        if (!lost && isSolved()) {
            // On a win the last tick is counted before the timer stops. Hiding the tiles reveals
            // the photo beneath before the win dialog shows.
            solved = true;
            controls.tick();
            controls.stopTimer();
            for (PuzzleTile t : tiles) {
                t.setVisible(false);
            }
            slidePreviewOut();
            controls.showWinDialog();
        }
        else {
            controls.tick();
        }
    }

    /**
     * Converts the finger offset into strip steps by truncating toward zero and adding one when
     * positive. With tileSize 100: 30 gives 1, 130 gives 2, -30 gives 0 and -130 gives -1. A
     * positive drag needs a tile at the front at once, while the spare tile past the end covers a
     * negative drag until a full tile is passed.
     */
    private void dragBy(float dx, float dy) {
        int i;
        if (dragAxis == 1) {
            i = (int) (dx / tileSize);
            if (dx > 0) i++;
        }
        else {
            i = (int) (dy / tileSize);
            if (dy > 0) i++;
        }
        if (i != slideIndex) {
            shiftSlideTiles(i - slideIndex);
            slideIndex = i;
        }

        // The group follows the raw offset, while the stepped rotations keep tiles filling the
        // clipped line.
        slideGroup.setPosition(slideStartX + dx, slideStartY + dy);
    }

    /**
     * Rotates the strip by di steps, recycling the tile that leaves one end. For negative steps
     * the head becomes a copy of the new head, placed after the tail; for positive steps the tail
     * becomes a copy of slot gridSize - 1, placed before the head. Either way slot gridSize keeps
     * mirroring slot 0, as set when the axis locked.
     */
    private void shiftSlideTiles(int di) {
        while (di != 0) {
            if (di < 0) {
                PuzzleTile t = slideTiles[0];
                t.copyFrom(slideTiles[1], true);
                if (dragAxis == 1) {
                    t.alignTo(0, 0, slideTiles[gridSize], 1, 0);
                }
                else {
                    t.alignTo(0, 0, slideTiles[gridSize], 0, 1);
                }
                for (int i = 0; i < gridSize; i++) {
                    slideTiles[i] = slideTiles[i+1];
                }
                slideTiles[gridSize] = t;
                di++;
            }
            else if (di > 0) {
                PuzzleTile t = slideTiles[gridSize];
                t.copyFrom(slideTiles[gridSize-1], true);
                if (dragAxis == 1) {
                    t.alignTo(1, 0, slideTiles[0], 0, 0);
                }
                else {
                    t.alignTo(0, 1, slideTiles[0], 0, 0);
                }
                for (int i = gridSize; i > 0; i--) {
                    slideTiles[i] = slideTiles[i-1];
                }
                slideTiles[0] = t;
                di--;
            }
        }
    }

}
