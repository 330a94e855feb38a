/*
 * Runs a ring-rotation photo puzzle on the scene graph. The constructor splits the tile count into
 * concentric rings whose sizes are multiples of 4. onEnter renders striped, bordered ring pieces,
 * cuts them from the photo and places them around the board centre. Touch input selects a tile by
 * its radius and angle and triggers rotate or flip moves that turn many tiles at once, animated by
 * tweens; when a set finishes, a callback permutes the rings arrays to match, refreshes frames,
 * ticks the controller and checks for a win. rings holds the current arrangement while tiles keeps
 * construction order, so saving in onLeave and restoring in onBackPressed map slots to stable tile
 * indices. onEnter must run before the touch, move and save methods, since it creates the
 * controller, the tiles and the geometry they use.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

import se.rx.scenegl.InterpolatorCache;
import se.rx.gl.animation.Tween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.animation.TweenSet;
import se.rx.gl.animation.TranslateTween;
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
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.codec.SaveGame;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.RotatingTile2;

/**
 * Ring puzzle scene: the photo is split into ring segments that are
 * rotated and flipped back into place.
 */
public class JigsawScene2 extends BaseScreen
{
    /**
     * Added to each ring's size per step outward; the constructor starts the inner ring at 4, so
     * ring i asks for 4 * i + 4 tiles before the cap on remaining tiles.
     */
    private static final int RING_GROWTH = 4;

    /**
     * Three colour triples for the tile borders. The renderers pass light, middle and dark as the
     * thin edge line, the thick stripe and the thin inner line, producing frames 0 (green), 1
     * (red) and 2 (grey) of every tile's frame array.
     */
    private static final int COLOR_GREEN_LIGHT = 0xfff0ffdd;
    private static final int COLOR_GREEN       = 0xffb6ff00;
    private static final int COLOR_GREEN_DARK  = 0xff176500;

    private static final int COLOR_RED_LIGHT   = 0xffff9999;
    private static final int COLOR_RED         = 0xffff0000;
    private static final int COLOR_RED_DARK    = 0xff590000;

    private static final int COLOR_WHITE       = 0xffffffff;
    private static final int COLOR_GRAY_LIGHT  = 0xffdddddd;
    private static final int COLOR_GRAY_DARK   = 0xff444444;

    // Split the grid into rings and (parts) of each ring
    private int ringCount;
    /**
     * Current arrangement: rings[r][s] is the tile now in slot s of ring r, and every move
     * permutes these arrays. Each quarter of a ring holds ringSizes[r] / 4 consecutive slots, in
     * the angular order onTouchEvent uses to pick a slot.
     */
    private RotatingTile2[][] rings;
    /**
     * Tile count per ring; flipRings, spinRings and rotateSelectedRing divide these by 2 and 4 to
     * find halves, quarters and the step angle.
     */
    private int[] ringSizes;
    /**
     * Every tile in construction order, which is also the solved arrangement. Its indices are the
     * stable ids written by onLeave and read by onBackPressed, so this order must stay the same
     * between saving and restoring.
     */
    private ArrayList<RotatingTile2> tiles = new ArrayList<RotatingTile2>();

    // Current selected ring
    private RotatingTile2 selectedTile = null;
    /**
     * Ring of the selected tile, or -1 before any selection. rotateSelectedRing and
     * updateSelectionFlags index ringSizes with it, so they must not run while it is -1.
     */
    private int selectedRing = -1;
    /**
     * Where the selected tile sits in its ring, set by updateSelectionFlags. upperHalf picks which
     * half spinRings turns, and outerQuarter picks first-and-last versus middle quarters for
     * flipRings. Both are saved and restored with the board.
     */
    private boolean upperHalf = false, outerQuarter = false;

    /**
     * Created in onEnter; supplies the timer, state saving, dialogs and the back, play and preview
     * buttons this scene tests touches against.
     */
    private PuzzleScreen controller;
    /**
     * Seeded in the constructor and used only by randomMove, so the shuffle depends on the seed
     * alone.
     */
    private Random random;
    private int previewSize;
    /**
     * 8 dp in pixels, used as padding around the side button groups and the preview group.
     */
    private final int margin;
    /**
     * ringStep is the radial width in pixels of each ring, so ring r covers radii from r *
     * ringStep to (r + 1) * ringStep around the board centre (centerX, centerY); onTouchEvent maps
     * touches through these.
     */
    private int ringStep, centerX, centerY;
    /**
     * active turns on after the fade-in and off on pause, gating both touch input and saving in
     * onLeave; solved and lost end play and change what a touch does.
     */
    private boolean active, solved, lost;

    private GlassPreview previewButton, pressedButton;
    private GlassPreview rotateCwButton, rotateCcwButton;
    private GlassPreview flipHorizontalButton, flipVerticalButton;
    /**
     * Photo the tiles are cut from; tile offsets for rendering are measured from its top-left
     * corner.
     */
    private BitmapSprite photoSprite;
    private SceneNode rootGroup, leftGroup, rightGroup, previewGroup, boardGroup;

    /**
     * Paint with the CLEAR transfer mode, used to punch fully transparent rectangles into border
     * bitmaps.
     */
    private final Paint clearPaint;
    private final Timeline clock;
    private final BitmapCache textureCache;
    private final BitmapUtils bitmapTransformer;
    private final TweenPool animations;
    private final int world, image;
    /**
     * Copied from the constructor argument; onEnter uses it to decide whether a saved board is
     * tried before shuffling.
     */
    private boolean shuffleOnStart;

    /**
     * Writes this game's level, tile count, image, world, seed and play style into the shared
     * GameConfig, sets up the caches and a Random seeded with seed, and lays out the ring sizes.
     * Only the tile counts 8, 12, 24, 40 and 60 are accepted; any other throws
     * IllegalArgumentException before the rings are built.
     */
    public JigsawScene2(ImagineGameView host, long seed, int tileCount, int world,
            int image, boolean shuffle)
    {
        super(host);

        final GameConfig config = GameSettings.getPreferences();
        config.level = GameSettings.getSelectedLevel();
        config.difficulty = tileCount;
        config.imageIndex = image;
        config.worldId = world;
        config.seed = seed;
        config.playStyle = GameSettings.getPlayStyle();
        config.mode = -1;

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        final Resources res = host.getContext().getResources();
        clock = scene.getTimeSource();
        textureCache = scene.getBitmapCache();
        bitmapTransformer = BitmapUtils.getInstance(res);
        animations = TweenPool.getInstance();

        random = new Random(seed);
        this.world = world;
        this.image = image;

        // With the size rule below these ring counts give 4+4, 4+8, 4+8+12, 4+8+12+16 and
        // 4+8+12+16+20, so every accepted tile count is used up exactly and no tile is left over.
        switch(tileCount)
        {
        case 8:
            ringCount = 2;
            break;
        case 12:
            ringCount = 2;
            break;
        case 24:
            ringCount = 3;
            break;
        case 40:
            ringCount = 4;
            break;
        case 60:
            ringCount = 5;
            break;
        default:
            throw new IllegalArgumentException("Wrong number of tiles! " + tileCount);
        }

        // Generate the ring structure
        int tilesLeft = tileCount;
        // One array per ring, each sized to its tile count; the slots stay empty until onEnter
        // fills them.
        rings = new RotatingTile2[ringCount][];
        ringSizes = new int[ringCount];
        for (int i = 0; i < ringCount; i++)
        {
            // Rings grow by RING_GROWTH tiles outward, capped by what is left. With 60 tiles the
            // sizes are 4, 8, 12, 16, 20. With 8 tiles they are 4 and 4, because the second ring
            // is capped at the 4 remaining. Every size is therefore a multiple of 4, which the
            // quarter and half arithmetic below relies on.
            int ringSize = (i * RING_GROWTH) + 4; // Inner ring is composed of quarters
            if (tilesLeft < ringSize)
            {
                ringSize = tilesLeft;
            }

            tilesLeft -= ringSize;
            ringSizes[i] = ringSize;
            rings[i] = new RotatingTile2[ringSize];
        }

        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                res.getDisplayMetrics());
        shuffleOnStart = shuffle;
    }

    /**
     * Serialises the board. For each ring slot in order it writes the tile's index in tiles, its
     * frame, flip state and three rotation angles, then the selected tile's index (indexOf gives
     * -1 for null), the selected ring and both selection flags. The controller saves its own state
     * first. onBackPressed reads the same fields in the same order, so any change here must be
     * mirrored there.
     */
    @Override
    public void onLeave()
    {
        // A finished, lost or not yet started game is not saved.
        if (!active || lost || solved)
        {
            return;
        }

        controller.saveState();
        final SaveGame saver = new SaveGame(host.getContext());
        // Version 7 tags this layout; onBackPressed loads only saves with this version and the
        // current configHash.
        saver.begin(7);
        for (int ring = 0; ring < ringCount; ring++)
        {
            for (int i = 0; i < ringSizes[ring]; i++)
            {
                final RotatingTile2 tile = rings[ring][i];
                // Tiles are stored by their construction-order index, so restoring only needs to
                // look them up in tiles again.
                saver.writeInt(tiles.indexOf(tile));
                saver.writeInt(tile.getFrame());
                saver.writeBoolean(tile.isFlipped());
                saver.writeFloat(tile.getRotationX2());
                saver.writeFloat(tile.getRotationY2());
                saver.writeFloat(tile.getRotationZ2());
            }
        }

        saver.writeInt(tiles.indexOf(selectedTile));
        saver.writeInt(selectedRing);
        saver.writeBoolean(upperHalf);
        saver.writeBoolean(outerQuarter);
        saver.commit();
    }

    /**
     * Restores the board written by onLeave and returns true, or returns false without touching
     * any state when no save for version 7 and the current configHash can be loaded. It relies on
     * onEnter having filled tiles, since the saved indices are looked up there and placed back
     * into the ring slots in saved order.
     */
    @Override
    public boolean onBackPressed()
    {
        final SaveGame saver = new SaveGame(host.getContext());
        if (!saver.load(7, GameSettings.getPreferences().configHash))
        {
            return false;
        }

        for (int ring = 0; ring < ringCount; ring++)
        {
            for (int i = 0; i < ringSizes[ring]; i++)
            {
                final RotatingTile2 tile = tiles.get(saver.readInt());
                final int frame = saver.readInt();
                final boolean flipped = saver.readBoolean();

                // Java evaluates the three float reads left to right, matching the X, Y, Z order
                // in which onLeave wrote the rotations.
                tile.setState(frame, flipped, saver.readFloat(), saver.readFloat(), saver.readFloat());
                rings[ring][i] = tile;
            }
        }

        final int selectedIndex = saver.readInt();
        // The -1 written for an empty selection maps back to null here.
        selectedTile = selectedIndex < 0 ? null : tiles.get(selectedIndex);
        selectedRing = saver.readInt();
        upperHalf = saver.readBoolean();
        outerQuarter = saver.readBoolean();
        saver.reset();
        return true;
    }

    @Override
    public void onEnter()
    {
        // Builds the whole scene on entry: caches the button and icon textures sized from the
        // screen, loads the photo, lays out the side button groups, cuts the photo into ring
        // tiles, and finally either restores a saved board or shuffles a new one.
        rootGroup = new SceneNode(scene, scene.getWidth(), scene.getHeight());
        rootGroup.setVisible(false);
        rootGroup.alignTo(0f, 0f, scene, 0f, 0f);

        // Scene height rounded down to a multiple of 4; a height of 1078 gives 1076.
        final int PANEL_SIZE = (scene.getHeight() / 4) * 4;

        // previewSize is the smaller of a quarter of the width beside the panel less one margin
        // and an eighth of the height; the push buttons are drawn at 49% of it.
        previewSize = Math.min((scene.getWidth() - PANEL_SIZE) / 4 - margin, scene.getHeight() / 8);
        final int BUTTON_SIZE = (int) (0.49f * previewSize);

        textureCache.putDrawable(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, BUTTON_SIZE, BUTTON_SIZE);
        textureCache.putDrawable(R.id.JIGSAW_PREVIEW_OFF_BUTTON, R.drawable.button_push_preview_off, BUTTON_SIZE, BUTTON_SIZE);

        textureCache.putDrawable(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, previewSize, previewSize);
        textureCache.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, previewSize, previewSize);
        textureCache.putDrawable(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, previewSize, previewSize);

        textureCache.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, BUTTON_SIZE, BUTTON_SIZE);
        textureCache.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, BUTTON_SIZE, BUTTON_SIZE);
        textureCache.putDrawable(R.id.DISCS_ROTATE_CCW_HOLO, R.drawable.rotate_ccw_holo, previewSize, previewSize);
        textureCache.putDrawable(R.id.DISCS_ROTATE_CW_HOLO, R.drawable.rotate_cw_holo, previewSize, previewSize);
        textureCache.putDrawable(R.id.SEGTOR_ROTATE_HORIZONTALLY_HOLO, R.drawable.rotate_horizontally_holo, previewSize, previewSize);
        textureCache.putDrawable(R.id.SEGTOR_ROTATE_VERTICALLY_HOLO, R.drawable.rotate_vertically_holo, previewSize, previewSize);

        // The size drawFrame returns is the size the thumbnail is loaded at and the size the ring
        // geometry is scaled from below.
        final int photoSize = PhotoFrame.drawFrame(textureCache, PANEL_SIZE, 4);
        textureCache.put(R.id.SOURCE_PHOTO, Worlds.loadThumbnail(host.getContext(),
                bitmapTransformer, world, image, photoSize));

        final PhotoFrame.PhotoFrameGroup photoView = PhotoFrame.createFrame(textureCache, scene);
        photoView.alignTo(0.5f, 0.5f, scene, 0.5f, 0.5f, true);

        rootGroup.addChild(photoView);

        // The Runnable is a callback handed to the controller; if the game is not already solved
        // it slides the panels out, shows the lose dialog and sets lost, after which touches only
        // react to the play button.
        controller = new PuzzleScreen(scene, rootGroup, previewSize, new Runnable()
        {
                @Override
                public void run()
                {
                    if (!solved)
                    {
                        animateGroupsOut();

                        controller.showLoseDialog();
                        lost = true;
                    }
                }
            }, shuffleOnStart);

        previewGroup = controller.getRoot();
        previewGroup.setPivotPosition(photoView.getLeft() / 2f, margin, 0.5f, 0f);

        // Width of each side column: half the space beside the panel, less two margins.
        final int SIDE_WIDTH = ((scene.getWidth() - PANEL_SIZE) / 2 - (margin * 2));

        leftGroup = new SceneNode(scene, SIDE_WIDTH, previewSize * 2);
        leftGroup.alignTo(0f, 1f, scene, 0f, 1f);
        leftGroup.translate(margin * 2, -margin);

        // One glass background at twice previewSize, shared by all four move buttons for both
        // their enabled and pressed images.
        final Bitmap rotateBackgroundEnabled = bitmapTransformer.loadResource(
                R.drawable.glass_preview_white, previewSize * 2, previewSize * 2);
        rotateCwButton = new GlassPreview(scene, false, rotateBackgroundEnabled,
                rotateBackgroundEnabled, R.id.DISCS_ROTATE_CW_HOLO);
        rotateCwButton.alignTo(0.5f, 0.5f, leftGroup, 0.5f, 0.5f);
        rotateCwButton.snapPositionToPixels();
        leftGroup.addChild(rotateCwButton);

        flipHorizontalButton = new GlassPreview(scene, false, rotateBackgroundEnabled,
                rotateBackgroundEnabled, R.id.SEGTOR_ROTATE_HORIZONTALLY_HOLO);
        flipHorizontalButton.alignTo(0f, 1f, rotateCwButton, 0f, 0f);
        flipHorizontalButton.enlargeAt(-60f, 0f, 0f);
        flipHorizontalButton.snapPositionToPixels();

        // Dash icon overlaid on the button; with false, createGridBitmap draws the dashes down the
        // middle column.
        final BitmapSprite horizontalIcon = new BitmapSprite(scene, createGridBitmap(
                (int) (previewSize * 1.35f), false));
        horizontalIcon.alignTo(0.5f, 0.5f, flipHorizontalButton, 0.5f, 0.5f);
        flipHorizontalButton.addChild(horizontalIcon);

        leftGroup.addChild(flipHorizontalButton);

        rightGroup = new SceneNode(scene, SIDE_WIDTH, previewSize * 2);
        rightGroup.alignTo(1f, 1f, scene, 1f, 1f);
        rightGroup.translate(-margin * 2, -margin);

        rotateCcwButton = new GlassPreview(scene, false, rotateBackgroundEnabled,
                rotateBackgroundEnabled, R.id.DISCS_ROTATE_CCW_HOLO);
        previewButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);

        rotateCcwButton.alignTo(0.5f, 0.5f, rightGroup, 0.5f, 0.5f);
        rotateCcwButton.snapPositionToPixels();
        rightGroup.addChild(rotateCcwButton);

        flipVerticalButton = new GlassPreview(scene, false, rotateBackgroundEnabled,
                rotateBackgroundEnabled, R.id.SEGTOR_ROTATE_VERTICALLY_HOLO);
        flipVerticalButton.alignTo(0f, 1f, rotateCcwButton, 0f, 0f);
        flipVerticalButton.enlargeAt(0f, -60f, 0f);
        flipVerticalButton.snapPositionToPixels();
        leftGroup.addChild(flipVerticalButton);

        // With true the dashes run along the middle row instead.
        final BitmapSprite verticalIcon = new BitmapSprite(scene, createGridBitmap(
                (int) (previewSize * 1.35f), true));
        verticalIcon.alignTo(0.5f, 0.5f, flipVerticalButton, 0.5f, 0.5f);
        flipVerticalButton.addChild(verticalIcon);

        previewButton.alignTo(0.5f, 1f, flipVerticalButton, 0.5f, 0f);
        previewButton.snapPositionToPixels();
        rightGroup.addChild(previewButton);
        rightGroup.fitBoundsToAllChildren();

        rootGroup.addChild(leftGroup);
        rootGroup.addChild(rightGroup);
        rootGroup.addChild(previewGroup);

        // The sprite's top-left is the origin for each tile's photo offset computed below.
        final Bitmap photo = textureCache.get(R.id.SOURCE_PHOTO);
        photoSprite = new BitmapSprite(scene, photo);
        photoSprite.alignTo(0f, 0f, photoView.getTopEdge(), 0f, 1f, true);
        rootGroup.addChild(photoSprite);

        // Ring width: 90% of the photo shared among the rings, halved because rings extend on both
        // sides of the centre, and made even by / 2 * 2. For photoSize 500 and 5 rings: 450 / 5 =
        // 90, / 2 = 45, even 44, so the board is 44 * 5 * 2 = 440 px square.
        ringStep = (int) (((photoSize * 0.9f) / ringCount) / 2f) / 2 * 2;
        final int gridSize = ringStep * ringCount * 2;
        boardGroup = new SceneNode(scene, gridSize, gridSize);
        boardGroup.alignTo(0.5f, 0.5f, photoSprite, 0.5f, 0.5f, true);

        // Board centre in scene pixels; onTouchEvent measures every touch's radius and angle from
        // here.
        centerX = (int) boardGroup.getBounds().centerX();
        centerY = (int) boardGroup.getBounds().centerY();
        // Tiles are built from the outer ring inward. Each piece's frames are made once and copies
        // rotated by 90, 180 and 270 degrees serve the other three quarters: with q =
        // ringSizes[ring] / 4, the unrotated copy fills slots 0 to q-1, the 90-degree copy q to
        // 2q-1, the 180-degree copy 2q to 3q-1 and the 270-degree copy 3q to 4q-1.
        for(int ring = ringCount - 1; ring >= 0; ring--)
        {
            // A ring of exactly 4 is made of whole quarter rings, one tile per quarter.
            if(ringSizes[ring] == 4)
            {
                final Bitmap[] frames = renderRingFrames(ring, ringStep);
                final RotatingTile2 tile0 = new RotatingTile2(scene,
                        bitmapTransformer.rotateAll(frames, 90), ring, 0f, 1f);
                tile0.alignTo(0f, 1f, boardGroup, 0.5f, 0.5f);
                // The tile's offset from the photo sprite's top-left is passed along with the
                // photo to renderFrames.
                tile0.renderFrames(photo, (int) (tile0.getLeft() - photoSprite.getLeft()),
                        (int) (tile0.getTop() - photoSprite.getTop()));
                boardGroup.addChild(tile0);
                rings[ring][1] = tile0;

                final RotatingTile2 tile2 = new RotatingTile2(scene,
                        bitmapTransformer.rotateAll(frames, 180), ring, 0f, 0f);
                tile2.alignTo(0f, 0f, boardGroup, 0.5f, 0.5f);
                tile2.renderFrames(photo, (int) (tile2.getLeft() - photoSprite.getLeft()),
                        (int) (tile2.getTop() - photoSprite.getTop()));
                boardGroup.addChild(tile2);
                rings[ring][2] = tile2;

                final RotatingTile2 tile3 = new RotatingTile2(scene,
                        bitmapTransformer.rotateAll(frames, 270), ring, 1f, 0f);
                tile3.alignTo(1f, 0f, boardGroup, 0.5f, 0.5f);
                tile3.renderFrames(photo, (int) (tile3.getLeft() - photoSprite.getLeft()),
                        (int) (tile3.getTop() - photoSprite.getTop()));
                boardGroup.addChild(tile3);
                rings[ring][3] = tile3;

                final RotatingTile2 tile0b = new RotatingTile2(scene, frames, ring, 1f, 1f);
                tile0b.alignTo(1f, 1f, boardGroup, 0.5f, 0.5f);
                tile0b.renderFrames(photo, (int) (tile0b.getLeft() - photoSprite.getLeft()),
                        (int) (tile0b.getTop() - photoSprite.getTop()));
                boardGroup.addChild(tile0b);
                rings[ring][0] = tile0b;
            }
            else
            {
                // Larger rings split each quarter into ringSizes[ring] / 4 wedges of 90 / segments
                // degrees; a ring of 12 gives three 30-degree wedges starting at 0, 30 and 60.
                final int segments = ringSizes[ring] / 4;
                final float angle = 90f / segments;
                for(int segtor = 0; segtor < segments; segtor++)
                {
                    final Bitmap[] segment = renderSegmentFrames(ring, ringStep, angle, angle * segtor, segtor);
                    final RotatingTile2 tile0 = new RotatingTile2(scene,
                            bitmapTransformer.rotateAll(segment, 90), ring, 0f, 1f);
                    tile0.alignTo(0f, 1f, boardGroup, 0.5f, 0.5f);
                    tile0.renderFrames(photo, (int) (tile0.getLeft() - photoSprite.getLeft()),
                            (int) (tile0.getTop() - photoSprite.getTop()));
                    boardGroup.addChild(tile0);
                    rings[ring][segtor + segments] = tile0;

                    final RotatingTile2 tile2 = new RotatingTile2(scene,
                            bitmapTransformer.rotateAll(segment, 180), ring, 0f, 0f);
                    tile2.alignTo(0f, 0f, boardGroup, 0.5f, 0.5f);
                    tile2.renderFrames(photo, (int) (tile2.getLeft() - photoSprite.getLeft()),
                            (int) (tile2.getTop() - photoSprite.getTop()));
                    boardGroup.addChild(tile2);
                    rings[ring][segtor + segments * 2] = tile2;

                    final RotatingTile2 tile3 = new RotatingTile2(scene,
                            bitmapTransformer.rotateAll(segment, 270), ring, 1f, 0f);
                    tile3.alignTo(1f, 0f, boardGroup, 0.5f, 0.5f);
                    tile3.renderFrames(photo, (int) (tile3.getLeft() - photoSprite.getLeft()),
                            (int) (tile3.getTop() - photoSprite.getTop()));
                    boardGroup.addChild(tile3);
                    rings[ring][segtor + segments * 3] = tile3;

                    final RotatingTile2 tile0b = new RotatingTile2(scene, segment, ring, 1f, 1f);
                    tile0b.alignTo(1f, 1f, boardGroup, 0.5f, 0.5f);
                    tile0b.renderFrames(photo, (int) (tile0b.getLeft() - photoSprite.getLeft()),
                            (int) (tile0b.getTop() - photoSprite.getTop()));
                    boardGroup.addChild(tile0b);
                    rings[ring][segtor] = tile0b;
                }
            }
        }

        // Collect all tiles in ring order
        for(int ring = 0; ring < ringCount; ring++)
        {
            for(int i = 0; i < ringSizes[ring]; i++)
            {
                // This is the solved order: in a 12-tile game indices 0 to 3 are ring 0 and index
                // 4 is slot 0 of ring 1.
                tiles.add(rings[ring][i]);
            }
        }

        rootGroup.addChild(boardGroup);

        // With shuffleOnStart set a saved board is tried first through onBackPressed; otherwise,
        // or when no save loads, a new shuffle is made and slot 0 of the inner ring selected.
        if (!shuffleOnStart || !onBackPressed())
        {
            shuffle();
            selectTile(rings[0][0]);
        }
    }

    /**
     * Moves the selection highlight: the old tile returns to its rest frame, the new one shows its
     * idle frame, and selectedRing takes the tile's getIndex value, which every move then uses to
     * index rings. tile must not be null.
     */
    private void selectTile(final RotatingTile2 tile)
    {
        if (selectedTile != null)
        {
            selectedTile.selectRestFrame();
        }

        selectedTile = tile;
        selectedRing = tile.getIndex();
        selectedTile.selectIdleFrame();
    }

    /**
     * Render the frame bitmaps of a ring segment covering {@code spread} degrees.
     *
     * @return Array of the rendered frames.
     */
    private Bitmap[] renderSegmentFrames(final int ringIndex, final int radius,
            final float spread, final float initialAngle, final int order)
    {
        // The bitmaps are RING_RADIUS square with the ring centre at their bottom-right corner, so
        // each holds one quarter of the disc; with radius 44 and ring 2 the inner radius is 88 and
        // the bitmaps 132 px.
        final int INNER_RADIUS = radius * ringIndex;
        final int RING_RADIUS = radius + INNER_RADIUS;

        final Bitmap block = Bitmap.createBitmap(RING_RADIUS, RING_RADIUS, Bitmap.Config.ARGB_8888);
        final Bitmap border = Bitmap.createBitmap(RING_RADIUS, RING_RADIUS, Bitmap.Config.ARGB_8888);
        final Bitmap endLarge = Bitmap.createBitmap(RING_RADIUS, RING_RADIUS, Bitmap.Config.ARGB_8888);
        final Bitmap leftLarge = Bitmap.createBitmap(RING_RADIUS, RING_RADIUS, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(block);
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Cut slightly too big to avoid gaps due to subpixel rounding errors
        final double tanAlpha = Math.tan(Math.toRadians(90f - spread));
        final Path clipOuter = new Path();
        clipOuter.moveTo(RING_RADIUS, 0f); // Right top
        clipOuter.lineTo(RING_RADIUS, RING_RADIUS + 3); // Right bottom
        // cutX is where the wedge's far edge meets the top row. With spread 45, tan 45 = 1 gives
        // cutX = 0, the diagonal; with spread 30, tan 60 is about 1.732, cutX is negative and the
        // edge leaves through the left side at 30 degrees from the horizontal.
        final int cutX = RING_RADIUS - (int) (tanAlpha * RING_RADIUS);
        clipOuter.lineTo(cutX - 3, 0f); // Top left
        clipOuter.close();

        // clipInner is the exact triangle beyond that edge; removing it from the quarter disc
        // leaves a wedge of spread degrees starting at the horizontal edge that runs left from the
        // centre.
        final Path clipInner = new Path();
        clipInner.moveTo(RING_RADIUS, 0f); // Right top
        clipInner.lineTo(RING_RADIUS, RING_RADIUS); // Right bottom
        clipInner.lineTo(cutX, 0f); // Top left
        clipInner.close();

        final Path clipRounded = new Path();
        clipRounded.addCircle(RING_RADIUS, RING_RADIUS, INNER_RADIUS - 2, Path.Direction.CW);

        // Clip the bitmap to get the ring segment
        canvas.setBitmap(block);
        canvas.save();
        // The DIFFERENCE clips remove the inner disc, drawn 2 px smaller than INNER_RADIUS so
        // neighbouring rings overlap, and the triangle, so the filled circle only lands on the
        // ring wedge.
        canvas.clipPath(clipRounded, Region.Op.DIFFERENCE); // Restricted to ring
        canvas.clipPath(clipInner, Region.Op.DIFFERENCE);
        canvas.drawCircle(RING_RADIUS, RING_RADIUS, RING_RADIUS, paint);
        canvas.restore();

        // The wedge mask turned to its start angle about the ring centre becomes frame 5.
        final Bitmap rotatedBlock = bitmapTransformer.rotateAround(block, initialAngle,
                RING_RADIUS, RING_RADIUS);

        // Second pass draws the black silhouette for frame 6: the inner hole grows by 2 px around
        // a centre shifted by 2, the disc shrinks by 4 around a centre shifted by 4, the bottom
        // two rows are clipped off, and clipOuter, 3 px wider than the wedge edge, removes the far
        // side. It is then rotated to the start angle and drawn 3 px up and left.
        clipRounded.reset();
        final float BORDER_CENTER = RING_RADIUS + 2;
        clipRounded.addCircle(BORDER_CENTER, BORDER_CENTER, INNER_RADIUS + 2,
                Path.Direction.CW);

        block.eraseColor(Color.TRANSPARENT);
        canvas.setBitmap(block);
        canvas.save();
        canvas.clipRect(0, 0, RING_RADIUS, RING_RADIUS - 2);
        canvas.clipPath(clipRounded, Region.Op.DIFFERENCE);
        canvas.clipPath(clipOuter, Region.Op.DIFFERENCE);
        paint.setColor(Color.BLACK);
        final float SHADOW_CENTER = RING_RADIUS + 4;
        canvas.drawCircle(SHADOW_CENTER, SHADOW_CENTER, RING_RADIUS - 4, paint);
        canvas.restore();

        canvas.setBitmap(border);
        canvas.save();
        canvas.drawBitmap(bitmapTransformer.rotateAround(block, initialAngle, RING_RADIUS, RING_RADIUS), -3f, -3f, null);
        canvas.restore();

        // Stripe layers start as solid black squares so the white lines over them form the
        // pattern.
        block.eraseColor(Color.BLACK);

        canvas.setBitmap(block);
        paint.setColor(Color.WHITE);

        // Draw white diagonal stripes
        final int lineWidth = radius / 7;
        paint.setStrokeWidth(lineWidth);

        final float start = -lineWidth;
        final float end = RING_RADIUS + lineWidth;
        canvas.drawLine(start, end, end, start, paint);
        // loopCount divides by lineWidth, so radius must be at least 7. Each loop step adds two
        // parallel 45-degree lines, one on each side of the main diagonal, 3 * lineWidth further
        // out each step; with radius 44 and ring 2, lineWidth is 6, loopCount 132 / 6 / 2 = 11 and
        // the offsets are 18, 36, 54 px and so on.
        final int loopCount = RING_RADIUS / lineWidth / 2;
        for(int i = 0; i < loopCount; i++)
        {
            final int LINE_30 = (i * 3 + 3) * lineWidth;
            final int LINE_30_S = LINE_30 - lineWidth;
            final int LINE_30_E = LINE_30 + lineWidth;
            canvas.drawLine(LINE_30_S, end, RING_RADIUS + LINE_30_E, start, paint);
            canvas.drawLine(start, RING_RADIUS - LINE_30_S, end, -LINE_30_E, paint);
        }

        // The single-direction stripes are copied out as frame 3 before block is reused.
        canvas.setBitmap(endLarge);
        canvas.drawBitmap(block, 0f, 0f, null);

        block.eraseColor(Color.BLACK);

        canvas.setBitmap(block);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(lineWidth);
        // This pattern crosses both diagonals into a lattice, copied out as frame 4.
        canvas.drawLine(start, start, end, end, paint);
        canvas.drawLine(start, end, end, start, paint);
        for (int i = 0; i < loopCount; i++)
        {
            final int LINE_30 = (i * 3 + 3) * lineWidth;
            final int LINE_30_S = LINE_30 - lineWidth;
            final int LINE_30_E = LINE_30 + lineWidth;
            final float lineStart = LINE_30_S;
            final float lineEnd = RING_RADIUS + LINE_30_E;
            canvas.drawLine(lineStart, start, lineEnd, end, paint);
            canvas.drawLine(start, lineStart, end, lineEnd, paint);
            canvas.drawLine(lineStart, end, lineEnd, start, paint);
            canvas.drawLine(start, RING_RADIUS - LINE_30_S, end, -LINE_30_E, paint);
        }
        canvas.setBitmap(leftLarge);
        canvas.drawBitmap(block, 0f, 0f, null);

        // Frame layout: 0 to 2 are the bordered outlines in green, red and grey, 3 and 4 the
        // stripe patterns, 5 the rotated wedge mask and 6 the silhouette.
        final Bitmap[] bitmaps = new Bitmap[7];
        final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        // endAngle is where this wedge ends within its quarter. Wedges after the first get their
        // start-edge cut, and wedges ending below 88 degrees get their end-edge cut; 88 rather
        // than 90 tolerates float rounding. Three 30-degree wedges end at 30, 60 and 90, so orders
        // 0 and 1 get the end cut and order 2 does not.
        final float endAngle = (order + 1) * spread;

        bitmaps[0] = drawSegmentFrame(block, canvas, paint, bitmapPaint, RING_RADIUS,
                INNER_RADIUS, spread, initialAngle,
                COLOR_GREEN_LIGHT, COLOR_GREEN, COLOR_GREEN_DARK,
                order > 0, endAngle < 88f);

        bitmaps[1] = drawSegmentFrame(block, canvas, paint, bitmapPaint, RING_RADIUS,
                INNER_RADIUS, spread, initialAngle,
                COLOR_RED_LIGHT, COLOR_RED, COLOR_RED_DARK,
                order > 0, endAngle < 88f);

        bitmaps[2] = drawSegmentFrame(block, canvas, paint, bitmapPaint, RING_RADIUS,
                INNER_RADIUS, spread, initialAngle,
                COLOR_WHITE, COLOR_GRAY_LIGHT, COLOR_GRAY_DARK,
                order > 0, endAngle < 88f);

        bitmaps[3] = endLarge;
        bitmaps[4] = leftLarge;
        bitmaps[5] = rotatedBlock;
        bitmaps[6] = border;

        return bitmaps;
    }

    /**
     * Render the colored border of a ring segment.
     *
     * @param block The reusable block bitmap.
     * @param canvas The canvas used for drawing.
     * @param paint The paint to draw the stripes with.
     * @param bitmapPaint Not used.
     * @param ringWidth The size of the segment bitmap.
     * @param ringRadius The inner radius of the ring.
     * @param spread The angle covered by the segment.
     * @param initialAngle The start angle of the segment.
     * @param stripeColorInner Color of the thin stripe on the edge.
     * @param stripeColorMiddle Color of the thick stripe.
     * @param stripeColorOuter Color of the thin stripe inside the thick one.
     * @param ignoreInnerBorder Cut away the bottom edge of the border.
     * @param ignoreOuterBorder Cut away the right edge of the border.
     * @return The segment border in the given colors.
     */
    private Bitmap drawSegmentFrame(final Bitmap block, final Canvas canvas,
            final Paint paint, final Paint bitmapPaint, final int ringWidth, final int ringRadius,
            final float spread, final float initialAngle,
            final int stripeColorInner, final int stripeColorMiddle, final int stripeColorOuter,
            final boolean ignoreInnerBorder, final boolean ignoreOuterBorder)
    {
        final Bitmap result = Bitmap.createBitmap(ringWidth, ringWidth, Bitmap.Config.ARGB_8888);

        // beta is the quarter turn minus the wedge's spread; with spread 30 it is 60.
        final float beta = (90f - spread);

        // Erase the previous paths
        block.eraseColor(Color.TRANSPARENT);

        canvas.setBitmap(block);

        // Draw the round edges
        paint.setColor(stripeColorMiddle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        // All arcs are centred on the bitmap's bottom-right corner, the ring centre. The thick 4
        // px stripe sits one pixel inside the outer radius ringWidth - 5 and one pixel outside
        // ringRadius + 2; the 1 px inner-colour lines overlay its ring-edge side and the
        // outer-colour lines its side toward the ring's middle.
        final float center = ringWidth;
        final int outerRadius = ringWidth - 4 - 1;
        canvas.drawCircle(center, center, outerRadius - 1, paint);

        final int innerBorder = ringRadius + 1 + 1;
        canvas.drawCircle(center, center, innerBorder + 1, paint);

        paint.setColor(stripeColorInner);
        paint.setStrokeWidth(1f);
        canvas.drawCircle(center, center, outerRadius, paint);
        canvas.drawCircle(center, center, innerBorder, paint);

        paint.setColor(stripeColorOuter);
        paint.setStrokeWidth(1f);
        canvas.drawCircle(center, center, outerRadius - 2, paint);
        canvas.drawCircle(center, center, innerBorder + 2, paint);

        // Cut away the bottom edge for all but the first segment
        final int bottomGap = ignoreInnerBorder ? 2 : 0;
        if (bottomGap > 0)
        {
            // Clears the bottom two pixel rows from the left edge to the ring centre; the straight
            // edge below is then drawn two pixels higher through bottomGap.
            canvas.drawRect(0f, ringWidth - bottomGap, center, center, clearPaint);
        }

        // Draw the straight bottom edge
        paint.setColor(stripeColorMiddle);
        paint.setStrokeWidth(4f);
        final int edge = ringWidth - 1;
        final float thickY = edge - 1 - bottomGap;
        // Straight edges run from x = 5 to the inner circle at ringWidth - ringRadius - 1, and the
        // outer-colour shade line is inset by 2 px at both ends.
        final int lineEnd = ringWidth - ringRadius - 1;
        canvas.drawLine(5f, thickY, lineEnd, thickY, paint);

        paint.setColor(stripeColorInner);
        paint.setStrokeWidth(1f);
        final float thinY = edge - bottomGap;
        canvas.drawLine(5f, thinY, lineEnd, thinY, paint);

        paint.setColor(stripeColorOuter);
        paint.setStrokeWidth(1f);
        final float shadeY = edge - 2 - bottomGap;
        final float shadeEnd = lineEnd - 2;
        canvas.drawLine(7f, shadeY, shadeEnd, shadeY, paint);

        // Rotate so the other straight edge becomes vertical
        final Bitmap rotatedBlock = bitmapTransformer.rotateAround(block, beta,
                ringWidth, ringWidth);
        canvas.setBitmap(rotatedBlock);

        // Cut away the right edge for all but the last segment
        final int sideGap = ignoreOuterBorder ? 2 : 0;
        if (sideGap > 0)
        {
            // Same two-row cut as for the bottom edge, here a two-pixel column at the right,
            // before the vertical edge is drawn shifted left by sideGap.
            canvas.drawRect(ringWidth - sideGap, 0f, center, center, clearPaint);
        }

        paint.setColor(stripeColorMiddle);
        paint.setStrokeWidth(4f);
        final float thickX = edge - 1 - sideGap;
        canvas.drawLine(thickX, 5f, thickX, lineEnd, paint);

        paint.setColor(stripeColorInner);
        paint.setStrokeWidth(1f);
        final float thinX = edge - sideGap;
        canvas.drawLine(thinX, 5f, thinX, lineEnd, paint);

        paint.setColor(stripeColorOuter);
        paint.setStrokeWidth(1f);
        final float shadeX = edge - 2 - sideGap;
        canvas.drawLine(shadeX, 7f, shadeX, shadeEnd, paint);

        canvas.setBitmap(result);
        // block and canvas are the caller's scratch objects reused for the next colour, which is
        // why each call starts by erasing block; the result is a fresh bitmap drawn 2 px up and
        // left.
        canvas.drawBitmap(bitmapTransformer.rotateAround(rotatedBlock, -beta + initialAngle,
                ringWidth, ringWidth), -2f, -2f, null);
        return result;
    }

    /**
     * Render the frame bitmaps of a ring split in quarters.
     *
     * @return Array of the rendered frames.
     */
    private Bitmap[] renderRingFrames(final int ringIndex, final int radius)
    {
        // Same layering as renderSegmentFrames but for a whole quarter ring, so no wedge clip or
        // rotation is needed.
        final int INNER_RADIUS = radius * ringIndex;
        final int RING_RADIUS = radius + INNER_RADIUS;

        final Bitmap block = Bitmap.createBitmap(RING_RADIUS, RING_RADIUS, Bitmap.Config.ARGB_8888);
        final Bitmap border = Bitmap.createBitmap(RING_RADIUS, RING_RADIUS, Bitmap.Config.ARGB_8888);
        final Bitmap endLarge = Bitmap.createBitmap(RING_RADIUS, RING_RADIUS, Bitmap.Config.ARGB_8888);
        final Bitmap leftLarge = Bitmap.createBitmap(RING_RADIUS, RING_RADIUS, Bitmap.Config.ARGB_8888);
        final Bitmap rightLarge = Bitmap.createBitmap(RING_RADIUS, RING_RADIUS, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(block);
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        final Path clipRounded = new Path();
        clipRounded.addCircle(RING_RADIUS, RING_RADIUS, INNER_RADIUS - 2, Path.Direction.CW);

        // Clip the bitmap to get the ring quarter
        canvas.setBitmap(block);
        canvas.save();
        canvas.clipPath(clipRounded, Region.Op.DIFFERENCE); // Restricted to ring
        canvas.drawCircle(RING_RADIUS, RING_RADIUS, RING_RADIUS, paint);
        canvas.restore();

        // rightLarge keeps the plain quarter-ring mask as frame 5.
        canvas.setBitmap(rightLarge);
        canvas.drawBitmap(block, 0, 0, null);

        clipRounded.reset();
        final float BORDER_CENTER = RING_RADIUS + 2;
        clipRounded.addCircle(BORDER_CENTER, BORDER_CENTER, INNER_RADIUS + 2,
                Path.Direction.CW);

        block.eraseColor(Color.TRANSPARENT);
        canvas.setBitmap(block);
        canvas.save();
        canvas.clipPath(clipRounded, Region.Op.DIFFERENCE);
        paint.setColor(Color.BLACK);
        final float SHADOW_CENTER = RING_RADIUS + 4;
        canvas.drawCircle(SHADOW_CENTER, SHADOW_CENTER, RING_RADIUS - 4, paint);
        canvas.restore();

        // Silhouette for frame 6 as in the segment version but without the wedge clips, drawn 3 px
        // up and left.
        canvas.setBitmap(border);
        canvas.drawBitmap(block, -3f, -3f, null);

        block.eraseColor(Color.BLACK);

        canvas.setBitmap(block);
        paint.setColor(Color.WHITE);

        // Draw white diagonal stripes
        final int lineWidth = radius / 7;
        paint.setStrokeWidth(lineWidth);

        final float start = -lineWidth;
        final float end = RING_RADIUS + lineWidth;
        canvas.drawLine(start, end, end, start, paint);
        final int loopCount = RING_RADIUS / lineWidth / 2;
        for(int i = 0; i < loopCount; i++)
        {
            final int LINE_30 = lineWidth * (i * 3 + 3);
            final int LINE_30_S = LINE_30 - lineWidth;
            final int LINE_30_E = LINE_30 + lineWidth;
            canvas.drawLine(LINE_30_S, end, RING_RADIUS + LINE_30_E, start, paint);
            canvas.drawLine(start, RING_RADIUS - LINE_30_S, end, -LINE_30_E, paint);
        }

        canvas.setBitmap(endLarge);
        canvas.drawBitmap(block, 0, 0, null);

        block.eraseColor(Color.BLACK);

        canvas.setBitmap(block);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(start, start, end, end, paint);
        canvas.drawLine(start, end, end, start, paint);
        for (int i = 0; i < loopCount; i++)
        {
            final int LINE_30 = lineWidth * (i * 3 + 3);
            final int LINE_30_S = LINE_30 - lineWidth;
            final int LINE_30_E = LINE_30 + lineWidth;
            final float lineStart = LINE_30_S;
            final float lineEnd = RING_RADIUS + LINE_30_E;
            canvas.drawLine(lineStart, start, lineEnd, end, paint);
            canvas.drawLine(start, lineStart, end, lineEnd, paint);
            canvas.drawLine(lineStart, end, lineEnd, start, paint);
            canvas.drawLine(start, RING_RADIUS - LINE_30_S, end, -LINE_30_E, paint);
        }
        canvas.setBitmap(leftLarge);
        canvas.drawBitmap(block, 0f, 0f, null);

        // Same frame order as the segment version, which RotatingTile2 receives: outlines 0 to 2,
        // stripes 3 and 4, mask 5, silhouette 6.
        final Bitmap[] bitmaps = new Bitmap[7];
        bitmaps[0] = drawRingEdgeFrame(block, canvas, paint, RING_RADIUS, INNER_RADIUS,
                COLOR_GREEN_LIGHT, COLOR_GREEN, COLOR_GREEN_DARK);

        bitmaps[1] = drawRingEdgeFrame(block, canvas, paint, RING_RADIUS, INNER_RADIUS,
                COLOR_RED_LIGHT, COLOR_RED, COLOR_RED_DARK);

        bitmaps[2] = drawRingEdgeFrame(block, canvas, paint, RING_RADIUS, INNER_RADIUS,
                COLOR_WHITE, COLOR_GRAY_LIGHT, COLOR_GRAY_DARK);

        bitmaps[3] = endLarge;
        bitmaps[4] = leftLarge;
        bitmaps[5] = rightLarge;
        bitmaps[6] = border;

        return bitmaps;
    }

    /**
     * Draws the dash icon overlaid on the two flip buttons: horizontal true draws the dashes along
     * the middle row, false down the middle column.
     */
    private Bitmap createGridBitmap(final int itemWidth, final boolean horizontal)
    {
        // Split the icon into 9 slots and draw a dash in a subset of them
        final Bitmap result = Bitmap.createBitmap(itemWidth, itemWidth, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        // The icon has 18 half-slots, and dashes go in slots 0, 1, 4, 7 and 8. For 135 px:
        // dashLength = 7, startX = 8, and the dashes run from 14i + 8 to 14i + 15, the last
        // ending at 127.
        final int dashLength = itemWidth / 9 / 2;
        final int middle = itemWidth / 2;
        final int startX = (itemWidth - dashLength * 8 * 2 - dashLength) / 2;
        // Stroke is at least 3 px, or a fifth of the dash length on larger icons.
        linePaint.setStrokeWidth(Math.max(3, dashLength / 5));

        for (int i = 0; i < 9; i++)
        {
            if((i < 2) || (i == 4) || (i > 6))
            {
                if(horizontal)
                {
                    final int dashStart = dashLength * i * 2 + startX;
                    canvas.drawLine(dashStart, middle, dashStart + dashLength, middle, linePaint);
                }
                else
                {
                    final int dashStart = dashLength * i * 2 + startX;
                    canvas.drawLine(middle, dashStart, middle, dashStart + dashLength, linePaint);
                }
            }
        }

        return result;
    }

    /**
     * Quarter-ring counterpart of drawSegmentFrame: arcs centred 2 px beyond the bottom-right
     * corner, both straight edges drawn in one pass with no cuts, then copied 2 px up and left
     * into a new bitmap. Unlike the segment version, the inner circle's outer-colour line sits
     * nearest the ring edge and its inner-colour line further in.
     */
    private Bitmap drawRingEdgeFrame(final Bitmap block, final Canvas canvas,
            final Paint paint, final int ringWidth, final int ringRadius,
            final int stripeColorInner, final int stripeColorMiddle,
            final int stripeColorOuter)
    {
        final Bitmap result = Bitmap.createBitmap(ringWidth, ringWidth, Bitmap.Config.ARGB_8888);

        block.eraseColor(Color.TRANSPARENT);

        canvas.setBitmap(block);

        // Draw the round edges
        paint.setColor(stripeColorMiddle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        final float center = ringWidth + 2;
        final int outerRadius = ringWidth - 2 - 1;
        canvas.drawCircle(center, center, outerRadius - 1, paint);

        final int innerBorder = ringRadius + 2 + 1;
        canvas.drawCircle(center, center, innerBorder + 1, paint);

        paint.setColor(stripeColorInner);
        paint.setStrokeWidth(1f);
        canvas.drawCircle(center, center, outerRadius, paint);
        canvas.drawCircle(center, center, innerBorder + 2, paint);

        paint.setColor(stripeColorOuter);
        paint.setStrokeWidth(1f);
        canvas.drawCircle(center, center, outerRadius - 2, paint);
        canvas.drawCircle(center, center, innerBorder, paint);

        // Draw the straight edges
        paint.setColor(stripeColorMiddle);
        paint.setStrokeWidth(4f);
        final int edge = ringWidth - 1;
        final float thickPos = edge - 1;
        final float lineEnd = ringWidth - ringRadius - 1;
        canvas.drawLine(5f, thickPos, lineEnd, thickPos, paint);
        canvas.drawLine(thickPos, 5f, thickPos, lineEnd, paint);

        paint.setColor(stripeColorInner);
        paint.setStrokeWidth(1f);
        final float thinPos = edge;
        canvas.drawLine(5f, thinPos, lineEnd, thinPos, paint);
        canvas.drawLine(thinPos, 5f, thinPos, lineEnd, paint);

        paint.setColor(stripeColorOuter);
        paint.setStrokeWidth(1f);
        final float shadePos = edge - 2;
        final float shadeEnd = lineEnd - 2;
        canvas.drawLine(7f, shadePos, shadeEnd, shadePos, paint);
        canvas.drawLine(shadePos, 7f, shadePos, shadeEnd, paint);

        canvas.setBitmap(result);
        canvas.drawBitmap(block, -2f, -2f, null);
        return result;
    }

    /**
     * Scrambles the board with 32768 instant random moves, then refreshes every tile's transform,
     * repeating the whole batch while the result is solved or all tiles share one flip state.
     * Since random is seeded from the constructor's seed, the same seed replays the same sequence
     * of moves.
     */
    private void shuffle()
    {
        do {
            for (int i = 0; i < 32 * 1024; i++)
            {
                randomMove();
            }

            for (RotatingTile2 tile : tiles)
            {
                tile.refreshTransform();
            }
        } while (isSolved() || !hasMixedFlags());
    }

    /**
     * Selects a random tile and then applies one of six move types to its ring, half or quarters:
     * 0 spins halves, 1 flips quarters, 2 is the counter-clockwise button's move and 3 to 5 are
     * all the clockwise one, so clockwise turns make up half of all moves. updateSelectionFlags
     * must follow the selection so the half and quarter choices match the new tile.
     */
    private void randomMove()
    {
        final int moveType = random.nextInt(6);
        selectTile(tiles.get(random.nextInt(tiles.size())));
        updateSelectionFlags();
        switch (moveType)
        {
        case 0:
            spinRings(false);
            break;
        case 1:
            flipRings(false);
            break;
        case 2:
            rotateSelectedRing(-1, false);
            break;
        default:
            rotateSelectedRing(1, false);
            break;
        }
    }

    /**
     * Completion callback of the flip animation; passes false so the reorder also refreshes frames
     * and runs the win check.
     */
    private Runnable onReverseDone = new Runnable()
    {
        @Override
        public void run()
        {
            reverseRings(false);
        }
    };

    /**
     * Run by the 230 ms timing tween in each flip or spin set; resets every tile's transform.
     */
    private Runnable onResetDone = new Runnable()
    {
        @Override
        public void run()
        {
            resetRotations();
        }
    };

    /**
     * Flips the first and last quarters of every ring when outerQuarter is set, otherwise the
     * middle two, each by 180 degrees about X. Animated, the tweens run with input blocked and
     * reverseRings(false) finishes the move; instant, the spins are applied, transforms reset and
     * reverseRings(true) only reorders the slots. For a ring of 8: outer selects slots 0, 1, 6, 7
     * and middle slots 2 to 5.
     */
    private void flipRings(final boolean animated)
    {
        if (animated)
        {
            final TweenSet tweens = animations.obtainSet();
            // Target-less 230 ms linear tween whose repeat callback resets the tile transforms.
            final Tween reset = new Tween(null, 230, InterpolatorCache.linear());
            reset.setOnRepeat(onResetDone);
            tweens.addTween(reset);
            tweens.setOnRepeat(onReverseDone); // When this is done

            for(int i = 0; i < ringCount; i++)
            {
                // One quarter of this ring; the flags choose quarters by comparing slots against
                // partSize and 3 * partSize.
                int partSize = ringSizes[i] / 4;
                for(int ii = 0; ii < ringSizes[i]; ii++)
                {
                    if((outerQuarter && (ii < partSize || ii >= (partSize * 3)))
                            || (!outerQuarter && (ii >= partSize && ii < (partSize * 3))))
                    {
                        // flipX
                        tweens.addTween(rings[i][ii].spinX(180f, true));
                    }
                }
            }

            // startBlocking makes onTouchEvent ignore input until the completion callback reaches
            // stopBlocking.
            startBlocking();
            scene.addAnimation(tweens);
        }
        else
        {
            for(int i = 0; i < ringCount; i++)
            {
                int partSize = ringSizes[i] / 4;
                for(int ii = 0; ii < ringSizes[i]; ii++)
                {
                    if((outerQuarter && (ii < partSize || ii >= (partSize * 3)))
                            || (!outerQuarter && (ii >= partSize && ii < (partSize * 3))))
                    {
                        // flipX
                        rings[i][ii].spinX(180f, false);
                    }
                }
            }

            resetRotations();
            reverseRings(true);
        }
    }

    /**
     * Mirrors the order of the tiles just flipped in each ring: outer quarters swap slot k with
     * size-1-k, middle quarters swap within slots q to 3q-1. For a ring of 8, outer gives 0 and 7,
     * 1 and 6, while middle gives 2 and 5, 3 and 4. The argument is true on the instant path and
     * skips the frame refresh, controller tick, win check and unblocking; the animation callback
     * passes false and gets all four. Nothing happens when no tile is selected.
     */
    private void reverseRings(final boolean animated)
    {
        if(selectedTile != null)
        {
            for(int i = 0; i < ringCount; i++)
            {
                int half = ringSizes[i] / 2;
                int partSize = ringSizes[i] / 4;
                int offset = outerQuarter ? 0 : partSize;
                int flipTo = (outerQuarter ? ringSizes[i] : half + offset) - 1;
                for(int ii = 0; ii < partSize; ii++)
                {
                    final RotatingTile2 other = rings[i][offset + ii];
                    rings[i][offset + ii] = rings[i][flipTo - ii];
                    rings[i][flipTo - ii] = other;

                    if (!animated)
                    {
                        rings[i][offset + ii].refreshFrame();
                        rings[i][flipTo - ii].refreshFrame();
                    }
                }
            }

            if (!animated)
            {
                controller.tick();
                // When every tile is at rest the game ends: the board is hidden, the timer
                // stopped, the panels slid out and the win dialog shown.
                if (isSolved())
                {
                    solved = true;
                    boardGroup.setVisible(false);
                    controller.stopTimer();
                    animateGroupsOut();
                    controller.showWinDialog();
                }
                stopBlocking();
            }
        }
    }

    /**
     * Turns the upper half of every ring (slots 0 to size/2 - 1) when upperHalf is set, otherwise
     * the lower half, by 180 degrees about Y, then reverses that half's slot order through
     * swapRingHalves. Animation, blocking and the instant path work as in flipRings.
     */
    private void spinRings(final boolean animated)
    {
        if (animated)
        {
            final TweenSet tweens = animations.obtainSet();
            final Tween reset = new Tween(null, 230, InterpolatorCache.linear());
            reset.setOnRepeat(onResetDone);
            tweens.addTween(reset);
            tweens.setOnRepeat(onSwapDone); // When this is done

            for(int i = 0; i < ringCount; i++)
            {
                int half = ringSizes[i] / 2;
                int offset = upperHalf ? 0 : half; // Start at 0 or half
                for(int ii = offset; ii < (offset + half); ii++)
                {
                    // spin one axis 180 degrees
                    tweens.addTween(rings[i][ii].spinY(180f, true));
                }
            }

            startBlocking();
            scene.addAnimation(tweens);
        }
        else
        {
            for (int i = 0; i < ringCount; i++)
            {
                int half = ringSizes[i] / 2;
                int offset = upperHalf ? 0 : half; // Start at 0 or half
                for (int ii = offset; ii < (offset + half); ii++)
                {
                    // spin one axis 180 degrees
                    rings[i][ii].spinY(180f, false);
                }
            }

            resetRotations();
            swapRingHalves(true);
        }
    }

    /**
     * Completion callback of the spin animation; passes false so the reorder also refreshes frames
     * and runs the win check.
     */
    private Runnable onSwapDone = new Runnable()
    {
        @Override
        public void run()
        {
            swapRingHalves(false);
        }
    };

    /**
     * Calls refreshTransform on every tile in rings, skipped while no tile is selected.
     */
    private void resetRotations()
    {
        if(selectedTile != null)
        {
            for(int i = 0; i < ringCount; i++)
            {
                for(int ii = 0; ii < ringSizes[i]; ii++)
                {
                    rings[i][ii].refreshTransform();
                }
            }
        }
    }

    /**
     * Reverses the chosen half of each ring by swapping slot offset+k with offset+half-1-k for k
     * below a quarter. A ring of 12, lower half: offset 6, swaps 6 and 11, 7 and 10, 8 and 9. The
     * argument works as in reverseRings.
     */
    private void swapRingHalves(final boolean animated)
    {
        if(selectedTile != null)
        {
            for(int i = 0; i < ringCount; i++)
            {
                int half = ringSizes[i] / 2;
                int partSize = ringSizes[i] / 4;
                int offset = upperHalf ? 0 : half;
                for(int ii = 0; ii < partSize; ii++)
                {
                    final RotatingTile2 other = rings[i][offset + ii];
                    rings[i][offset + ii] = rings[i][(offset + half - 1) - ii];
                    rings[i][(offset + half - 1) - ii] = other;

                    if (!animated)
                    {
                        rings[i][offset + ii].refreshFrame();
                        rings[i][(offset + half - 1) - ii].refreshFrame();
                    }
                }
            }

            if (!animated)
            {
                controller.tick();
                if (isSolved())
                {
                    solved = true;
                    boardGroup.setVisible(false);
                    controller.stopTimer();
                    animateGroupsOut();
                    controller.showWinDialog();
                }
                stopBlocking();
            }
        }
    }

    /**
     * Completion callbacks of the ring rotation animation, shifting the selected ring one slot in
     * the turn's direction with the full refresh and win check.
     */
    private Runnable onRotateRightDone = new Runnable()
    {
        @Override
        public void run()
        {
            shiftSelectedRing(true, false);
        }
    };

    private Runnable onRotateLeftDone = new Runnable()
    {
        @Override
        public void run()
        {
            shiftSelectedRing(false, false);
        }
    };

    /**
     * Turns every tile of the selected ring by one slot's angle, 360 / ringSizes[selectedRing]
     * degrees (90 for a ring of 4, 22.5 for 16), negated for direction -1, then shifts the ring
     * array one slot to match. A ring must be selected; every caller checks selectedTile or has
     * just selected one.
     */
    private void rotateSelectedRing(final int direction, final boolean animated)
    {
        float rotateAngle = 90f / (ringSizes[selectedRing] / 4);
        if (direction == -1)
        {
            rotateAngle *= -1f;
        }

        if (animated)
        {
            final TweenSet set = animations.obtainSet();
            if (direction == 1)
            {
                set.setOnRepeat(onRotateRightDone);
            }
            else
            {
                set.setOnRepeat(onRotateLeftDone);
            }

            for (int i = 0; i < ringSizes[selectedRing]; i++)
            {
                // spinZ gets the direction as well as the already signed angle.
                set.addTween(rings[selectedRing][i].spinZ(rotateAngle, direction, true));
            }

            startBlocking();
            scene.addAnimation(set);
        }
        else
        {
            for (int i = 0; i < ringSizes[selectedRing]; i++)
            {
                rings[selectedRing][i].spinZ(rotateAngle, direction, false);
            }

            if (direction == 1)
            {
                shiftSelectedRing(true, true);
            }
            else
            {
                shiftSelectedRing(false, true);
            }
        }
    }

    /**
     * Rotates the selected ring's array one step: right moves each tile up one slot and the last
     * into slot 0, so [a, b, c, d] becomes [d, a, b, c]; left gives [b, c, d, a]. instant true
     * only reorders; false also refreshes the moved frames, resets transforms, ticks the
     * controller, checks for a win and unblocks input.
     */
    private void shiftSelectedRing(final boolean right, final boolean instant)
    {
        if (selectedTile != null)
        {
            if (right)
            {
                final RotatingTile2 partBefore = rings[selectedRing][ringSizes[selectedRing] - 1];
                for (int i = ringSizes[selectedRing] - 1; i > 0; i--)
                {
                    rings[selectedRing][i] = rings[selectedRing][i - 1];
                    if (!instant)
                    {
                        rings[selectedRing][i].refreshFrame();
                    }
                }
                rings[selectedRing][0] = partBefore;

                if (!instant)
                {
                    rings[selectedRing][0].refreshFrame();
                }
            }
            else
            {
                final RotatingTile2 partAfter = rings[selectedRing][0];
                for (int i = 0; i < ringSizes[selectedRing] - 1; i++)
                {
                    rings[selectedRing][i] = rings[selectedRing][i + 1];
                    if (!instant)
                    {
                        rings[selectedRing][i].refreshFrame();
                    }
                }

                rings[selectedRing][ringSizes[selectedRing] - 1] = partAfter;
                if (!instant)
                {
                    rings[selectedRing][ringSizes[selectedRing] - 1].refreshFrame();
                }
            }

            if (!instant)
            {
                resetRotations();
                controller.tick();
                if (isSolved())
                {
                    solved = true;
                    boardGroup.setVisible(false);
                    controller.stopTimer();
                    animateGroupsOut();
                    controller.showWinDialog();
                }
                stopBlocking();
            }
        }
    }

    /**
     * Slides the preview group above the top edge and both side button groups below the bottom
     * over 400 ms with acceleration, hiding each at the end; runs on both win and loss.
     */
    private void animateGroupsOut()
    {
        final TranslateTween animation = animations.obtainTranslateBounds(
                previewGroup, previewGroup.getLeft(), previewGroup.getTop(),
                previewGroup.getLeft(), -previewGroup.getHeight() - 1, 400,
                InterpolatorCache.accelerate());
        animation.setEndVisible(false);
        scene.addAnimation(animation);

        final TranslateTween animation2 = animations.obtainTranslateBounds(
                leftGroup, leftGroup.getLeft(), leftGroup.getTop(),
                leftGroup.getLeft(), scene.getHeight() + 1, 400,
                InterpolatorCache.accelerate());
        animation2.setEndVisible(false);
        scene.addAnimation(animation2);
        final TranslateTween animation3 = animations.obtainTranslateBounds(
                rightGroup, rightGroup.getLeft(), rightGroup.getTop(),
                rightGroup.getLeft(), scene.getHeight() + 1, 400,
                InterpolatorCache.accelerate());
        animation3.setEndVisible(false);
        scene.addAnimation(animation3);
    }

    /**
     * Frees cached bitmaps no longer in use on leaving the scene.
     */
    @Override
    public void onExit()
    {
        textureCache.recycleUnused();
    }

    /**
     * For either focus value, pushes the scene back in Z, adds the root layer and fades it in;
     * onFadeInDone then starts the timer and enables input.
     */
    @Override
    public void onFocusChanged(final boolean hasFocus)
    {
        scene.setZ(-20f);
        scene.addLayer(rootGroup);
        fadeIn(rootGroup, clock.getTime(), onFadeInDone);
    }

    /**
     * The game becomes active only once fully faded in, so touches and saving in onLeave wait
     * until then.
     */
    private Runnable onFadeInDone = new Runnable()
    {
       @Override
       public void run()
       {
           controller.startTimer();
           active = true;
       }
    };

    private Runnable onFadeOutDone = new Runnable()
    {
        @Override
        public void run()
        {
            scene.restoreZ();
        }
    };

    /**
     * Whatever the argument, disables input and fades the root out; onFadeOutDone restores the
     * scene's Z afterwards.
     */
    @Override
    public void setPaused(final boolean paused)
    {
        active = false;
        fadeOut(rootGroup, true, clock.getTime(), onFadeOutDone);
    }

    /**
     * True when every tile reports being at rest; the list holds at least 8 tiles after onEnter,
     * so the loop is never empty then.
     */
    private boolean isSolved()
    {
        for(RotatingTile2 tile : tiles)
        {
            if(!tile.isAtRest())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True as soon as one tile's flip state differs from the first tile's; shuffle rejects boards
     * where all agree. tiles must not be empty.
     */
    private boolean hasMixedFlags()
    {
        final boolean initial = tiles.get(0).isFlipped();
        for(RotatingTile2 tile : tiles)
        {
            if(tile.isFlipped() != initial)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the selected tile's current slot in its ring and derives the flags from it. Ring of
     * 12, slot 10: upperHalf is false since 10 >= 6, outerQuarter true since 10 >= 9. If the tile
     * is not in the ring the flags keep their old values. Moves reorder rings, so this must run
     * before each move.
     */
    public void updateSelectionFlags()
    {
        // Update selection modes
        for(int i = 0; i < ringSizes[selectedRing]; i++)
        {
            if(rings[selectedRing][i] == selectedTile)
            {
                upperHalf = i < ringSizes[selectedRing] / 2;
                outerQuarter = i < ringSizes[selectedRing] / 4
                        || i >= ((ringSizes[selectedRing] / 4) * 3);
                break;
            }
        }
    }

    /**
     * Consumes every event. Presses on buttons start moves and presses on the board pick a tile,
     * unless the scene is inactive or blocked; after the game ends only the result-panel buttons
     * react. Releases complete the preview toggle.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        if (!active)
        {
            return true;
        }

        if(isBlocking())
        {
            return true;
        }

        final float touchX = event.getX();
        final float touchY = event.getY();

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // After a loss only the play button reacts, leaving for another scene.
            if (lost)
            {
                if (controller.getPlayButton().containsPoint(touchX, touchY))
                {
                    if (GameSettings.isPaid())
                    {
                        host.enterScoreScene();
                    }
                    else if (GameSettings.isTutorialEnabled())
                    {
                        host.enterImageSelectScene(true);
                    }
                    else
                    {
                        host.enterImageSelectScene(true);
                    }
                }
                break;
            }

            // After a win the first tap shows the result panel again; while it is showing, play
            // leaves the scene and the preview button hides the panel.
            if (solved)
            {
                if (!controller.getResultPanel().isVisible())
                {
                    controller.getResultPanel().setVisible(true);
                }
                else if (controller.getPlayButton().containsPoint(touchX, touchY))
                {
                    if (GameSettings.isPaid())
                    {
                        host.enterScoreScene();
                    }
                    else if (GameSettings.isTutorialEnabled())
                    {
                        host.enterImageSelectScene(true);
                    }
                    else
                    {
                        host.enterImageSelectScene(true);
                    }
                }
                else if (controller.getPreviewButton().containsPoint(touchX, touchY))
                {
                    controller.getResultPanel().setVisible(false);
                }
                break;
            }

            if( controller.getBackButton().containsPoint(touchX, touchY))
            {
                host.requestReturn();
            }
            else if (previewButton.containsPoint(touchX, touchY))
            {
                if (previewButton.fadeInIfIdle())
                {
                    pressedButton = previewButton;
                }
            }
            else if (rotateCwButton.containsPoint(touchX, touchY))
            {
                if (selectedTile != null)
                {
                    // A move while the board is hidden for preview first shows it again and resets
                    // the preview button image.
                    if (!boardGroup.isVisible())
                    {
                        boardGroup.setVisible(true);
                        previewButton.fadeToImage(textureCache.get(
                                R.id.JIGSAW_PREVIEW_OFF_BUTTON));
                    }

                    // Flags are recomputed from the selected tile's current slot before each move.
                    updateSelectionFlags();
                    rotateCwButton.spinBy(1);
                    rotateSelectedRing(1, true);
                }
            }
            else if (rotateCcwButton.containsPoint(touchX, touchY))
            {
                if (selectedTile != null)
                {
                    if (!boardGroup.isVisible())
                    {
                        boardGroup.setVisible(true);
                        previewButton.fadeToImage(textureCache.get(
                                R.id.JIGSAW_PREVIEW_OFF_BUTTON));
                    }

                    updateSelectionFlags();
                    rotateCcwButton.spinBy(-1);
                    rotateSelectedRing(-1, true);
                }
            }
            else if (flipHorizontalButton.containsPoint(touchX, touchY))
            {
                if (selectedTile != null)
                {
                    if (!boardGroup.isVisible())
                    {
                        boardGroup.setVisible(true);
                        previewButton.fadeToImage(textureCache.get(
                                R.id.JIGSAW_PREVIEW_OFF_BUTTON));
                    }

                    updateSelectionFlags();
                    flipHorizontalButton.spinBy(-1);
                    spinRings(true);
                }
            }
            else if (flipVerticalButton.containsPoint(touchX, touchY))
            {
                if (selectedTile != null)
                {
                    if (!boardGroup.isVisible())
                    {
                        boardGroup.setVisible(true);
                        previewButton.fadeToImage(textureCache.get(
                                R.id.JIGSAW_PREVIEW_OFF_BUTTON));
                    }

                    updateSelectionFlags();
                    flipVerticalButton.spinBy(1);
                    flipRings(true);
                }
            }

            // Find angle from center
            final float dx = Math.abs(centerX - touchX);
            final float dy = Math.abs(centerY - touchY);
            // Radius from the board centre, taken directly when the touch lies on an axis. This
            // also runs after any button branch; ring is r / ringStep, so with ringStep 44 a touch
            // 100 px out lands in ring 2, and touches beyond the outer ring return here without
            // changing the selection.
            final int r = (dx == 0) ? (int) dy : (dy == 0) ? (int) dx : (int) Math.hypot(dx, dy);
            int ring = r / ringStep;
            if (ring >= ringCount)
            {
                return true;
            }

            // Angle of the vector from the touch to the centre: 0 degrees when the touch is
            // directly left of the centre and 90 when directly above, since screen y grows
            // downward, then folded into 0 to 360. In a ring of 8 a touch straight above gives 90
            // / 45 = slot 2.
            double angle = Math.atan2(centerY - touchY, centerX - touchX);
            angle *= 180.0 / Math.PI;
            angle = (angle < 0) ? angle + 360.0 : angle;

            // Each of the ring's tiles spans 360 / ringSizes[ring] degrees, 22.5 for a ring of 16,
            // so a touch at 355° gives 355 / 22.5 = 15.8, tile 15. The clamp to
            // ringSizes[ring] - 1 keeps the index inside the ring.
            int slot = Math.min((int) (angle / (360f / ringSizes[ring])), ringSizes[ring] - 1);

            selectTile(rings[ring][slot]);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_UP:
            // Releasing after a preview press hides or shows the board and swaps the preview
            // button image to match.
            if (pressedButton == previewButton)
            {
                if (!boardGroup.isVisible())
                {
                    boardGroup.setVisible(true);
                    pressedButton.fadeToImage(textureCache.get(
                            R.id.JIGSAW_PREVIEW_OFF_BUTTON));
                }
                else
                {
                    boardGroup.setVisible(false);
                    pressedButton.fadeToImage(textureCache.get(
                            R.id.JIGSAW_PREVIEW_BUTTON));
                }
            }

            // Cleared on every release, so a later release without a fresh press does nothing.
            pressedButton = null;
            break;
        }

        return true;
    }
}
