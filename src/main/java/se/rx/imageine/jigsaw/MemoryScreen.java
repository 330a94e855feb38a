/*
 * Runs a memory pair-matching game on a square grid of flip tiles, each pair showing the world
 * image thumbnail masked into one shape. The constructor derives cell, tile and photo sizes from
 * the scene height. onEnter then builds the tile bitmaps, shuffles them with a seeded Random, lays
 * out the grid and the HUD, and when resuming calls onBackPressed to restore saved flags. Input is
 * ignored until the fade-in callback sets ready. Touches then drive a first/second selection that
 * flips, matches and removes tiles until remaining reaches zero. onLeave writes remaining plus two
 * flags per tile in tiles order, which reads back correctly only because the same seed rebuilds
 * the same shuffled order.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import se.rx.scenegl.InterpolatorCache;
import se.rx.gl.animation.TranslateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.api.Timeline;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.imageine.R;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.PuzzleScreen;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.codec.SaveGame;
import se.rx.imageine.effects.FlipTile;

public class MemoryScreen
  extends BaseScreen
{
  private final Timeline clock;
  private final BitmapCache textures;
  private final TweenPool animator;
  /**
   * Seeded in the constructor and consumed in order by the shape shuffle, the background colours
   * and the tile shuffle, so a given seed and size rebuild the same board.
   */
  private Random random;
  private final int size;
  private int cellSize;
  private int tileSize;
  private int photoSize;
  /**
   * Inset of the tile, and below of the photo, inside its cell; both are integer halves computed
   * before widening to float.
   */
  private float tileOffset;
  private float photoOffset;
  private ArrayList<FlipTile> tiles;
  /**
   * Row-major view of the shuffled tiles, used only for layout; touch handling and saving iterate
   * tiles instead.
   */
  private FlipTile[][] board;
  private final int world;
  private final int image;
  private final int margin;
  /**
   * False until the fade-in finishes and again once paused; while false every touch is consumed
   * and ignored, and onLeave saves nothing.
   */
  private boolean ready;
  private boolean resume;
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private PuzzleScreen hud;
  private SceneNode hudRoot;
  private SceneNode root;
  private SceneNode boardNode;
  private boolean lost;
  private boolean won;
  /**
   * Tiles not yet matched; drops by 2 per matched pair, and the game is won when it reaches 0.
   */
  private int remaining;
  /**
   * First face-up tile of the current attempt; second is the non-matching tile turned with it and
   * is only set while first is set.
   */
  private FlipTile first;
  private FlipTile second;
  private final BitmapUtils bitmapUtils;
  // Shape and outline drawables for each pair of tiles
  private ArrayList<int[]> tileShapes = new ArrayList<int[]>()
  {
    {
      add(new int[] { R.drawable.memory_1, R.drawable.memory_1_highlight });
      add(new int[] { R.drawable.memory_2, R.drawable.memory_2_highlight });
      add(new int[] { R.drawable.memory_3, R.drawable.memory_3_highlight });
      add(new int[] { R.drawable.memory_4, R.drawable.memory_4_highlight });
      add(new int[] { R.drawable.memory_5, R.drawable.memory_5_highlight });
      add(new int[] { R.drawable.memory_6, R.drawable.memory_6_highlight });
      add(new int[] { R.drawable.memory_7, R.drawable.memory_7_highlight });
      add(new int[] { R.drawable.memory_8, R.drawable.memory_8_highlight });
      add(new int[] { R.drawable.memory_9, R.drawable.memory_9_highlight });
      add(new int[] { R.drawable.memory_10, R.drawable.memory_10_highlight });
      add(new int[] { R.drawable.memory_11, R.drawable.memory_11_highlight });
      add(new int[] { R.drawable.memory_12, R.drawable.memory_12_highlight });
      add(new int[] { R.drawable.memory_13, R.drawable.memory_13_highlight });
      add(new int[] { R.drawable.memory_14, R.drawable.memory_14_highlight });
      add(new int[] { R.drawable.memory_15, R.drawable.memory_15_highlight });
      add(new int[] { R.drawable.memory_16, R.drawable.memory_16_highlight });
      add(new int[] { R.drawable.memory_17, R.drawable.memory_17_highlight });
      add(new int[] { R.drawable.memory_18, R.drawable.memory_18_highlight });
      add(new int[] { R.drawable.memory_19, R.drawable.memory_19_highlight });
      add(new int[] { R.drawable.memory_20, R.drawable.memory_20_highlight });
      add(new int[] { R.drawable.memory_21, R.drawable.memory_21_highlight });
      add(new int[] { R.drawable.memory_22, R.drawable.memory_22_highlight });
      add(new int[] { R.drawable.memory_23, R.drawable.memory_23_highlight });
      add(new int[] { R.drawable.memory_24, R.drawable.memory_24_highlight });
      add(new int[] { R.drawable.memory_25, R.drawable.memory_25_highlight });
      add(new int[] { R.drawable.memory_26, R.drawable.memory_26_highlight });
      add(new int[] { R.drawable.memory_27, R.drawable.memory_27_highlight });
      add(new int[] { R.drawable.memory_28, R.drawable.memory_28_highlight });
      add(new int[] { R.drawable.memory_29, R.drawable.memory_29_highlight });
      add(new int[] { R.drawable.memory_30, R.drawable.memory_30_highlight });
      add(new int[] { R.drawable.memory_31, R.drawable.memory_31_highlight });
      add(new int[] { R.drawable.memory_32, R.drawable.memory_32_highlight });
      add(new int[] { R.drawable.memory_33, R.drawable.memory_33_highlight });
      add(new int[] { R.drawable.memory_34, R.drawable.memory_34_highlight });
      add(new int[] { R.drawable.memory_35, R.drawable.memory_35_highlight });
      add(new int[] { R.drawable.memory_36, R.drawable.memory_36_highlight });
      add(new int[] { R.drawable.memory_37, R.drawable.memory_37_highlight });
      add(new int[] { R.drawable.memory_38, R.drawable.memory_38_highlight });
      add(new int[] { R.drawable.memory_39, R.drawable.memory_39_highlight });
      add(new int[] { R.drawable.memory_40, R.drawable.memory_40_highlight });
    }
  };
  // Runs once the screen has faded in: starts the timer and enables input
  private Runnable onShown = new Runnable()
  {
    @Override
    public void run()
    {
      MemoryScreen.this.hud.startTimer();
      MemoryScreen.this.ready = true;
    }
  };
  
  public MemoryScreen(ImagineGameView gameView, long seed, int size, int world, int image, boolean resume)
  {
    super(gameView);
    // Records this game's size, image, world and seed in the shared config object returned by
    // GameSettings.
    GameConfig config = GameSettings.getPreferences();
    config.level = GameSettings.getSelectedLevel();
    config.difficulty = size;
    config.imageIndex = image;
    config.worldId = world;
    config.seed = seed;
    config.playStyle = GameSettings.getPlayStyle();
    config.mode = -1;
    this.clock = this.scene.getTimeSource();
    Resources resources = this.scene.getContext().getResources();
    this.textures = this.scene.getBitmapCache();
    this.bitmapUtils = BitmapUtils.getInstance(resources);
    this.animator = TweenPool.getInstance();
    this.random = new Random(seed);
    this.size = size;
    // Example: height 1080 and size 4 give cellSize 270, tileSize 270*1040/1080 = 260 and
    // photoSize 260*250/275 = 236, so tileOffset is 5 and photoOffset is 17.
    this.cellSize = (this.scene.getHeight() / this.size);
    this.tileSize = (this.cellSize * 1040 / 1080);
    this.photoSize = (this.tileSize * 250 / 275);
    this.tiles = new ArrayList<FlipTile>(this.size * this.size);
    this.board = new FlipTile[this.size][this.size];
    this.tileOffset = ((this.cellSize - this.tileSize) / 2);
    this.photoOffset = ((this.cellSize - this.photoSize) / 2);
    this.world = world;
    this.image = image;
    // 8dp converted to pixels.
    this.margin = ((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, resources.getDisplayMetrics()));
    this.remaining = (this.size * this.size);
    this.resume = resume;
  }
  
  @Override
  public void onLeave()
  {
    // No state is written before input is enabled or for a game that has ended.
    if ((this.ready) && (!this.lost) && (!this.won))
    {
      this.hud.saveState();
      SaveGame saveGame = new SaveGame(this.host.getContext());
      // Slot 2 is read back by onBackPressed; the record is remaining followed by two booleans per
      // tile in the current tiles order.
      saveGame.begin(2);
      saveGame.writeInt(this.remaining);
      for (FlipTile tile : this.tiles)
      {
        saveGame.writeBoolean(tile.animating);
        saveGame.writeBoolean(tile.showingBack);
      }
      saveGame.commit();
    }
  }
  
  @Override
  public boolean onBackPressed()
  {
    SaveGame saveGame = new SaveGame(this.host.getContext());
    // Loads only when the save matches the current config's configHash; the flags are then read in
    // the same tiles order they were written in.
    if (saveGame.load(2, GameSettings.getPreferences().configHash))
    {
      this.remaining = saveGame.readInt();
      for (FlipTile tile : this.tiles)
      {
        tile.animating = saveGame.readBoolean();
        boolean flipped = saveGame.readBoolean();
        // Tiles saved as animating are hidden and keep the flag so touches skip them; tiles saved
        // with the second flag set are flipped and become first, then second, in list order.
        if (tile.animating)
        {
          tile.setVisible(false);
        }
        else if (flipped)
        {
          if (this.first == null) {
            this.first = tile;
          } else if (this.second == null) {
            this.second = tile;
          }
          tile.flip();
        }
      }
      saveGame.reset();
      // Returns true when a save was applied; onEnter ignores the result.
      return true;
    }
    return false;
  }
  
  /**
   * Builds one cell-sized bitmap, stored as MEMORY_TILE_BACK: a white tile-sized square, the
   * highlight overlay, and the photo on top, each offset so it sits centred in the cell.
   */
  private Bitmap createBackBitmap()
  {
    Bitmap bitmap = Bitmap.createBitmap(this.cellSize, this.cellSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    this.paint.setColor(Color.WHITE);
    canvas.drawRect(this.tileOffset, this.tileOffset, this.tileOffset + this.tileSize, this.tileOffset + this.tileSize, this.paint);
    canvas.drawBitmap(this.textures.get(R.id.MEMORY_TILE_HIGHLIGHT), this.tileOffset, this.tileOffset, null);
    canvas.drawBitmap(this.textures.get(R.id.MEMORY_TILE_HIGHLIGHT), this.tileOffset, this.tileOffset, null);
    canvas.drawBitmap(this.textures.get(R.id.MEMORY_TILE_PHOTO), this.photoOffset, this.photoOffset, null);
    return bitmap;
  }
  
  /**
   * Composites one pair's face in two passes. First, onto a transparent bitmap, it draws the
   * shape, then the photo through the SRC_IN mask paint so the photo is kept only where the shape
   * has coverage, then the outline and highlight. Second, it draws that result over a random solid
   * square on a new bitmap. The shape and outline textures must already hold the current pair's
   * drawables.
   */
  private Bitmap createTileBitmap(Paint maskPaint)
  {
    Bitmap shapeBitmap = Bitmap.createBitmap(this.cellSize, this.cellSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(shapeBitmap);
    canvas.drawBitmap(this.textures.get(R.id.MEMORY_TILE_SHAPE), this.tileOffset, this.tileOffset, null);
    canvas.drawBitmap(this.textures.get(R.id.MEMORY_TILE_PHOTO), this.photoOffset, this.photoOffset, maskPaint);
    canvas.drawBitmap(this.textures.get(R.id.MEMORY_TILE_OUTLINE), this.tileOffset, this.tileOffset, null);
    canvas.drawBitmap(this.textures.get(R.id.MEMORY_TILE_HIGHLIGHT), this.tileOffset, this.tileOffset, null);
    canvas.drawBitmap(this.textures.get(R.id.MEMORY_TILE_HIGHLIGHT), this.tileOffset, this.tileOffset, null);
    canvas.drawBitmap(this.textures.get(R.id.MEMORY_TILE_HIGHLIGHT), this.tileOffset, this.tileOffset, null);
    Bitmap tileBitmap = Bitmap.createBitmap(this.cellSize, this.cellSize, Bitmap.Config.ARGB_8888);
    canvas.setBitmap(tileBitmap);
    // Random opaque background colour behind the shape
    this.paint.setColor(0xFF000000 | this.random.nextInt(16777215));
    canvas.drawRect(this.tileOffset, this.tileOffset, this.tileOffset + this.tileSize, this.tileOffset + this.tileSize, this.paint);
    canvas.drawBitmap(shapeBitmap, 0.0F, 0.0F, null);
    return tileBitmap;
  }
  
  // Slides the HUD up out of the screen
  private void slideOutHud()
  {
    // Moves from the current position to y = -height - 1, just above the top edge, over 400 ms,
    // then hides the HUD.
    TranslateTween tween = this.animator.obtainTranslateBounds(this.hudRoot, this.hudRoot.getLeft(), this.hudRoot.getTop(), this.hudRoot.getLeft(), -this.hudRoot.getHeight() - 1.0F, 400L, InterpolatorCache.accelerate());
    tween.setEndVisible(false);
    this.scene.addAnimation(tween);
  }
  
  @Override
  public void onEnter()
  {
    // Root starts hidden and is only added to the scene in onFocusChanged, where fadeIn reveals
    // it.
    this.root = new SceneNode(this.scene, this.scene.getWidth(), this.scene.getHeight());
    this.root.setVisible(false);
    this.root.alignTo(0.0F, 0.0F, this.scene, 0.0F, 0.0F);
    // Photo, highlight and back textures must exist before createBackBitmap and createTileBitmap
    // read them by id.
    this.textures.put(R.id.MEMORY_TILE_PHOTO, Worlds.loadThumbnail(this.host.getContext(), this.bitmapUtils, this.world, this.image, this.photoSize));
    this.textures.putDrawable(R.id.MEMORY_TILE_HIGHLIGHT, R.drawable.memory_front, this.tileSize, this.tileSize);
    this.textures.putScaled(R.id.MEMORY_TILE_BACK, createBackBitmap(), null, this.cellSize, this.cellSize);
    Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    // The shuffle picks which of the 40 shapes appear; pairIndex takes the first size*size/2 of
    // them, so size*size/2 must not exceed 40.
    Collections.shuffle(this.tileShapes, this.random);
    int inset = (this.tileSize - this.photoSize) / 2;
    int pairIndex = 0;
    // With an even size, size/2 rows of size columns give size*size/2 pairs of two tiles, exactly
    // filling the grid; size 4 gives 8 pairs and 16 tiles.
    for (int row = 0; row < this.size / 2; row++) {
      for (int col = 0; col < this.size; col++)
      {
        // The shape and outline slots are reused for every pair, so the previous pair's bitmaps
        // are removed before the next shapes load.
        this.textures.remove(R.id.MEMORY_TILE_SHAPE);
        this.textures.remove(R.id.MEMORY_TILE_OUTLINE);
        this.textures.putDrawable(R.id.MEMORY_TILE_SHAPE, this.tileShapes.get(pairIndex)[0], this.tileSize, this.tileSize);
        this.textures.putDrawable(R.id.MEMORY_TILE_OUTLINE, this.tileShapes.get(pairIndex)[1], this.tileSize, this.tileSize);
        Bitmap tileBitmap = createTileBitmap(maskPaint);
        // Both tiles of a pair share one bitmap and the same pairIndex.
        FlipTile firstTile = new FlipTile(this.scene, this.textures, tileBitmap, pairIndex, this.cellSize);
        FlipTile secondTile = new FlipTile(this.scene, this.textures, tileBitmap, pairIndex, this.cellSize);
        this.tiles.add(firstTile);
        this.tiles.add(secondTile);
        pairIndex++;
      }
    }
    // This second shuffle scatters the pairs; board is filled row-major, so tile k lands at row
    // k/size, column k%size.
    Collections.shuffle(this.tiles, this.random);
    for (int row = 0; row < this.size; row++) {
      for (int col = 0; col < this.size; col++) {
        this.board[row][col] = this.tiles.get(this.size * row + col);
      }
    }
    this.textures.remove(R.id.MEMORY_TILE_SHAPE);
    this.textures.remove(R.id.MEMORY_TILE_OUTLINE);
    this.boardNode = new SceneNode(this.scene);
    // Each tile is chained to its left neighbour, or in column 0 to the tile above; board[0][0]
    // keeps its default position and anchors the grid.
    for (int row = 0; row < this.size; row++) {
      for (int col = 0; col < this.size; col++)
      {
        if (col == 0)
        {
          if (row != 0) {
            this.board[row][col].alignTo(0.0F, 0.0F, this.board[(row - 1)][col], 0.0F, 1.0F);
          }
        }
        else {
          this.board[row][col].alignTo(0.0F, 0.0F, this.board[row][(col - 1)], 1.0F, 0.0F);
        }
        this.boardNode.addChild(this.board[row][col]);
      }
    }
    // Bounds are fitted to the chained tiles before centring, so the board's left edge then gives
    // the width of the side gap.
    this.boardNode.fitBoundsToAllChildren();
    this.boardNode.alignTo(0.5F, 0.5F, this.scene, 0.5F, 0.5F);
    // A quarter of one side gap minus the margin, capped at an eighth of the height. Example:
    // width 1920, board 1080 and margin 16 give 840/4 - 16 = 194, capped at 1080/8 = 135; icons
    // are 49% of that, 66.
    int buttonSize = (int)Math.min((this.scene.getWidth() - this.boardNode.getWidth()) / 4.0F - this.margin, this.scene.getHeight() / 8);
    int iconSize = (int)(buttonSize * 0.49F);
    this.textures.putDrawable(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, iconSize, iconSize);
    this.textures.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, iconSize, iconSize);
    this.textures.putDrawable(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, iconSize, iconSize);
    this.textures.putDrawable(R.id.GLASS_PREVIEW_WHITE, R.drawable.glass_preview_white, buttonSize, buttonSize);
    this.textures.putDrawable(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, buttonSize, buttonSize);
    this.textures.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, buttonSize, buttonSize);
    this.textures.putDrawable(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, buttonSize, buttonSize);
    this.hud = new PuzzleScreen(this.scene, this.root, buttonSize, new Runnable()
    {
      // Ends the game as lost unless it has already been won
      @Override
      public void run()
      {
        // Checking won keeps this callback from overriding a game already won.
        if (!MemoryScreen.this.won)
        {
          MemoryScreen.this.lost = true;
          MemoryScreen.this.slideOutHud();
          MemoryScreen.this.hud.showLoseDialog();
        }
      }
    }, this.resume);
    this.hudRoot = this.hud.getRoot();
    // Centres the HUD horizontally in the gap left of the board, one margin below the top.
    this.hudRoot.setPivotPosition(this.boardNode.getLeft() / 2.0F, this.margin, 0.5F, 0.0F);
    this.root.addChild(this.boardNode);
    this.root.addChild(this.hudRoot);
    // Restore runs last because it needs the tiles list built and shuffled above.
    if (this.resume) {
      onBackPressed();
    }
  }
  
  @Override
  public void onExit()
  {
    this.textures.recycleUnused();
  }
  
  @Override
  public void onFocusChanged(boolean hasFocus)
  {
    // Runs on every focus change, whatever hasFocus is.
    this.scene.addLayer(this.root);
    fadeIn(this.root, this.clock.getTime(), this.onShown);
  }
  
  @Override
  public void setPaused(boolean paused)
  {
    // Input is disabled before the fade-out, so touches during and after it are ignored.
    this.ready = false;
    fadeOut(this.root, true, this.clock.getTime());
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (!this.ready) {
      return true;
    }
    if (isBlocking()) {
      return true;
    }
    float x = event.getX();
    float y = event.getY();
    int action = event.getAction();
    // Only ACTION_DOWN and ACTION_POINTER_DOWN reach the game logic; every other action just
    // returns true.
    if ((action == MotionEvent.ACTION_DOWN) || ((action != MotionEvent.ACTION_MOVE) && (action == MotionEvent.ACTION_POINTER_DOWN)))
    {
      if ((!this.lost) && (!this.won)) {
        if (this.hud.getBackButton().containsPoint(x, y))
        {
          this.host.requestReturn();
        }
        else
        {
          // Every tile under the touch point is checked; matched tiles have animating set and are
          // skipped.
          for (FlipTile tile : this.tiles)
          {
            if ((!tile.animating) && (tile.containsPoint(x, y)))
            {
              // A mismatched pair is still face-up. Touching a third tile turns both back and
              // starts a new attempt with it; touching either of the two only turns them back.
              if (this.second != null)
              {
                // Two unmatched tiles are showing: turn them back
                if ((this.first != tile) && (this.second != tile))
                {
                  this.first.flip();
                  this.second.flip();
                  tile.flip();
                  this.first = tile;
                  this.second = null;
                }
                else
                {
                  this.first.flip();
                  this.second.flip();
                  this.first = null;
                  this.second = null;
                }
              }
              else if ((this.first != null) && (this.first != tile))
              {
                // The value flip returns is passed to fadeOut for both tiles of a match.
                long flipTime = tile.flip();
                if (this.first.tileIndex == tile.tileIndex)
                {
                  // Marking both as animating removes them from further taps and makes onLeave
                  // save them in that state.
                  this.first.animating = true;
                  tile.animating = true;
                  this.first.fadeOut(flipTime);
                  tile.fadeOut(flipTime);
                  this.remaining -= 2;
                  if (this.remaining == 0)
                  {
                    this.won = true;
                    this.hud.tick();
                    this.hud.stopTimer();
                    slideOutHud();
                    this.hud.showWinDialog();
                  }
                  else
                  {
                    this.hud.tick();
                  }
                  this.first = null;
                  this.second = null;
                }
                else
                {
                  // A mismatch stays face-up until the next touch; the HUD ticks once per
                  // completed attempt, matched or not.
                  this.second = tile;
                  this.hud.tick();
                }
              }
              else if (this.first == null)
              {
                // Reached only with no face-up tile; touching the lone first tile again matches no
                // branch and does nothing.
                tile.flip();
                this.first = tile;
              }
            }
          }
        }
      } else if (this.hud.getPlayButton().containsPoint(x, y))
      {
        if (GameSettings.isPaid()) {
          this.host.enterScoreScene();
        } else if (GameSettings.isTutorialEnabled()) {
          this.host.enterImageSelectScene(true);
        } else {
          this.host.enterImageSelectScene(true);
        }
      }
    }
    return true;
  }
}
