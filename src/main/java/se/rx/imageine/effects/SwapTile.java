/*
 * A tile for a grid where each cell points up or down in a checkerboard pattern and tiles trade
 * places. A tile keeps its start cell and its current cell. moveTo() shifts it by whole cells and
 * switches the highlight art and the arrow rotation when the cell's direction changes. startDrop()
 * or detachAndFinish() end its use; startDrop() first plays an overlay animation.
 */
package se.rx.imageine.effects;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Scene;
import se.rx.gl.animation.AlphaTween;
import se.rx.gl.animation.FloatTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapCache;
import se.rx.imageine.R;

public class SwapTile extends SceneNode {

	public static int DIRECTION_UP = 1;
	public static int DIRECTION_DOWN = 2;
	
	public int startDirection;
	public int direction;

	public int startRow;
	public int startColumn;
	
	public int row;
	public int column;
	
	public BitmapSprite highlight;
	public BitmapSprite arrow;
	
	private BitmapCache resources;

	private BitmapSprite dropOverlay;

	private boolean finished = false;

	public SwapTile(Scene renderer, BitmapCache resources, int column, int row) {
		super(renderer);
		this.resources =  resources;
		this.startColumn = column;
		this.startRow = row;
		this.column = column;
		this.row = row;
		this.startDirection = computeDirection();
		this.direction = this.startDirection;
		// The arrow starts with no bitmap and grows the bounds before highlight does; dropOverlay
		// is centred only after both have grown the bounds.
		this.arrow = new BitmapSprite(this.renderer);

		this.dropOverlay = new BitmapSprite(this.renderer, resources.get(
				direction == DIRECTION_UP ? R.id.SWAP_HIGHLIGHT_UP_DROP : R.id.SWAP_HIGHLIGHT_DOWN_DROP));
		// The hidden overlay is added with plain addChild, so it does not widen the tile's bounds.
		this.dropOverlay.setVisible(false);
		addChild(dropOverlay);

		addChildAndGrowBounds(arrow);
		this.highlight = new BitmapSprite(renderer, resources.get(
				direction == DIRECTION_UP ? R.id.SWAP_HIGHLIGHT_UP : R.id.SWAP_HIGHLIGHT_DOWN));
		addChildAndGrowBounds(highlight);
		this.dropOverlay.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public void detachAndFinish() {
		getParent().removeChild(this);
		finished = true;
		highlight.setVisible(false);
	}
	
	public void startDrop() {
		// Re-add to the parent so the tile is drawn on top
		SceneNode parent = getParent();
		parent.removeChild(this);
		parent.addChild(this);
		finished = true;
		highlight.setVisible(false);
		TweenPool animator = TweenPool.getInstance();
		// The overlay's float runs from 0.5 to 0.9 while its alpha fades from 0xFF to 0x50; the
		// repeat callback removes the tile from its parent.
		FloatTween grow = animator.obtainFloat(dropOverlay, 0.5f, 0.9f, 400, InterpolatorCache.decelerate());
		grow.setYoyo(0.3f, true);
		grow.setStartVisible(true);
		grow.setEndVisible(false);
		grow.setOnRepeat(onDropDone);
		renderer.addAnimation(grow);
		AlphaTween fade = animator.obtainAlpha(dropOverlay, 0xFF, 0x50, 400, InterpolatorCache.linear());
		renderer.addAnimation(fade);
	}
	
	private Runnable onDropDone = new Runnable() {
		@Override public void run() {
			getParent().removeChild(SwapTile.this);
		}
	};
	
	public void swapWith(SwapTile other) {
		if (this != other) {
			// Swapping with itself does nothing.
			int otherRow = other.row;
			int otherColumn = other.column;
			other.moveTo(this.column, this.row);
			this.moveTo(otherColumn, otherRow);
		}
	}
	
	public void setPressed(boolean pressed) {
		if (pressed) {
			highlight.setBitmap(resources.get(
					direction == DIRECTION_UP ? R.id.SWAP_HIGHLIGHT_UP_CLICK :R.id.SWAP_HIGHLIGHT_DOWN_CLICK));
		} else {
			highlight.setBitmap(resources.get(
					direction == DIRECTION_UP ? R.id.SWAP_HIGHLIGHT_UP : R.id.SWAP_HIGHLIGHT_DOWN));
		}
	}
	
	public void moveTo(int column, int row) {
		// One cell equals the tile height on both axes; for example, with height 64, moving from
		// column 1 to 3 shifts the tile 128 pixels right.
		translate((column - this.column) * getHeight(), (row - this.row) * getHeight());
		this.column = column;
		this.row = row;
		updateDirection();
	}
	
	private void updateDirection() {
		int dir = computeDirection();
		if (dir != direction) {
			direction = dir;
			highlight.setBitmap(resources.get(
					direction == DIRECTION_UP ? R.id.SWAP_HIGHLIGHT_UP : R.id.SWAP_HIGHLIGHT_DOWN));
			// The arrow keeps its start rotation when the direction matches startDirection, and is
			// turned 180 degrees otherwise.
			if (direction == startDirection) {
				arrow.setRotation(0);
			} else {
				arrow.setRotation(180);
			}
		}
	}
	
	// Direction alternates like a checkerboard
	private int computeDirection() {
		// An even row plus column gives DIRECTION_UP: (0,0) is up while (0,1) and (1,0) are down,
		// so any one-cell move changes the direction.
		if (row % 2 == 0) {
			if (column % 2 == 0)
				return DIRECTION_UP;
			else
				return DIRECTION_DOWN;
		} else {
			if (column % 2 == 0)
				return DIRECTION_DOWN;
			else
				return DIRECTION_UP;
		}
	}
}
