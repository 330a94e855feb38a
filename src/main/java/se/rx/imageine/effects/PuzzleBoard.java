/*
 * Board sprite with four RotatingTile slots, one per edge (0 top, 1 right, 2 bottom, 3 left), that
 * turn together around the board's centre. rotateBy animates a turn with a TweenSet, and when the
 * set repeats, finishRotation calls reorderTiles and then onComplete; rotateInstantly applies the
 * same turn without animation. reorderTiles snaps each tile to its quarter-turn rotation, hides
 * tiles that meet the solved conditions, recomputes solved, and shifts the slot array by the
 * number of quarter turns. All four slots must be filled, through createTile or setTile, before
 * any method that loops over tiles.
 */
package se.rx.imageine.effects;

import android.graphics.Bitmap;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.animation.RotateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.animation.TweenSet;

public class PuzzleBoard extends BitmapSprite {
	/**
	 * Starts true. Each rotation sets it to false, and reorderTiles or updateSolvedState
	 * recomputes it.
	 */
	private boolean solved = true;
	private final int columns, rows;
	private float rotationAngle;
	private final TweenPool animator;
	private final Runnable onComplete;
	private final RotatingTile[] tiles = new RotatingTile[4];
	/**
	 * Scratch array for reorderTiles, so the shuffle reads from tiles without overwriting slots it
	 * has not read yet.
	 */
	private final RotatingTile[] rotatedTiles = new RotatingTile[4];
	private Runnable finishRotation = new Runnable() {
		@Override
		public void run() {
			reorderTiles();
			onComplete.run();
		}
	};
	
	public PuzzleBoard(Scene scene, Bitmap bitmap, int columns, int rows, Runnable onComplete) {
		super(scene, bitmap);
		this.columns = columns;
		this.rows = rows;
		this.animator = TweenPool.getInstance();
		this.onComplete = onComplete;
	}

	/**
	 * edge picks the pivot edge: 0 top, 1 right, 2 bottom, 3 left. Width and height swap for 0
	 * and 2. A value outside 0-3 throws ArrayIndexOutOfBoundsException at the return.
	 */
	public RotatingTile createTile(int edge, int width, int height) {
		switch(edge) {
		case 0:
			// Each tile receives the board's column and row counts as its own column and row,
			// which is why the solved checks compare tile cells with columns and rows.
			tiles[edge] = new RotatingTile(renderer, height, width, columns, rows, 0.5f, 0, this);
			break;
		case 1:
			tiles[edge] = new RotatingTile(renderer, width, height, columns, rows, 1, 0.5f, this);
			break;
		case 2:
			tiles[edge] = new RotatingTile(renderer, height, width, columns, rows, 0.5f, 1, this);
			break;
		case 3:
			tiles[edge] = new RotatingTile(renderer, width, height, columns, rows, 0, 0.5f, this);
			break;
		}
		
		return tiles[edge];
	}

	public void setTile(int edge, RotatingTile tile) {
		tiles[edge] = tile;
	}

	public RotatingTile getTile(int edge) {
		return tiles[edge];
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	/**
	 * For each tile, the row parity is compared with the board's row parity and the column parity
	 * with the board's column parity. For example, with rows 3 and a tile in row 1, both parities
	 * are 1, so clockWise is false; with columns 4 and a tile in column 2, both parities are 0, so
	 * reverse is true. The two flags differ, so the pivot is kept. When the flags match, the pivot
	 * moves to the opposite edge. The tile is then realigned and rotated about the board centre by
	 * its stored quarter-turn rotation.
	 */
	public void updateTileRotations() {
		final float pivotX = getScaledBounds().centerX();
		final float pivotY = getScaledBounds().centerY();

		for (int n = 0; n < 4; ++n) {
			final int rowParity =  tiles[n].getRow() % 2;
			final int boardRowParity = rows % 2;
			final boolean clockWise = rowParity != boardRowParity;
			
			final int columnParity = tiles[n].getColumn() % 2;
			final int boardColumnParity = columns % 2;
			final boolean reverse = columnParity == boardColumnParity;

			float newX = tiles[n].getPivotX();
			float newY = tiles[n].getPivotY();
			
			if(clockWise != reverse) {
				newX = tiles[n].getPivotX();
				newY = tiles[n].getPivotY();
			} else {
				// Move the pivot to the opposite edge
				if(newX == 0) {
					newX = 1;
					newY = tiles[n].getPivotY();
				} else if(newX == 1) {
					newX = 0;
					newY = tiles[n].getPivotY();
				} else if(newY == 0) {
					newX = tiles[n].getPivotX();
					newY = 1;
				} else if(newY == 1) {
					newX = tiles[n].getPivotX();
					newY = 0;
				} else {
					newX = tiles[n].getPivotX();
					newY = tiles[n].getPivotY();
				}
			}
			
			tiles[n].alignTo(newX, newY, this, newX, newY);
			tiles[n].setRotationAbsolutePivot(tiles[n].getRotation(), pivotX, pivotY);
			}
	}

	public boolean isSolved() {
		return solved;
	}

	public void rotateBy(float rotation) {
		final float pivotX = getScaledBounds().centerX();
		final float pivotY = getScaledBounds().centerY();
		RotateTween animation;
		float from, to;
		final TweenSet set = animator.obtainSet();

		// The angle is remembered so that reorderTiles can shift the slots once the animation
		// finishes.
		rotationAngle = rotation;
		solved = false;

		for (int n = 0; n < 4; ++n) {
			// The target is from + rotation, wrapped once into the range between -360 and 360. For
			// example, 270 + 90 = 360 becomes 0.
			from = tiles[n].getRotationZ();
			if ((to = from + rotation) >= 360.0f)
				to -= 360.0f;
			else if (to <= -360.0f)
				to += 360.0f;

			// The snapped target is stored before the tween plays, so getRotation already reports
			// the final quarter turn while the tiles are still moving.
			tiles[n].setRotation2(to);
			animation = animator.obtainRotate(tiles[n], pivotX, pivotY, 232L,
					InterpolatorCache.accelerateDecelerate());
			// The sign of rotation sets the tween's direction: -1 for negative angles, 1
			// otherwise.
			animation.setRotation(from, to, rotation < 0 ? -1 : 1);
			animation.setRotationOnly(true);
			animation.setStartVisible(true);
			set.addTween(animation);
		}

		set.setOnRepeat(finishRotation);
		renderer.addAnimation(set);
	}

	public void rotateInstantly(float rotation) {
		float from, to;
		
		rotationAngle = rotation;
		solved = false;

		for (int n = 0; n < 4; ++n) {
			from = tiles[n].getRotationZ();
			if ((to = from + rotation) >= 360.0f)
				to -= 360.0f;
			else if (to <= -360.0f)
				to += 360.0f;

			tiles[n].setRotation2(to);
		}

		reorderTiles();
	}
	
	/**
	 * A tile is hidden, and counts as in place, when its rotation is 0 and either its cell equals
	 * (columns, rows), or its pivot is on the bottom edge with row rows-1, or its pivot is on the
	 * right edge with column columns-1. Because && binds tighter than ||, each alternative is its
	 * own conjunction. Any other tile is made visible and clears solved.
	 */
	public void updateSolvedState() {
		solved = true;
		
		for (int n = 0; n < 4; ++n) {
			if (tiles[n].getRotation() == 0
					&& (tiles[n].getColumn() == columns
							&& tiles[n].getRow() == rows
							|| tiles[n].getPivotY() == 1
							&& tiles[n].getColumn() == columns
							&& tiles[n].getRow() == rows - 1 || tiles[n]
							.getPivotX() == 1
							&& tiles[n].getColumn() == columns - 1
							&& tiles[n].getRow() == rows)) {
				tiles[n].setVisible(false);
			} else {
				tiles[n].setVisible(true);
				solved = false;
			}
		}
	}
	
	private void reorderTiles() {
		final float pivotX = getScaledBounds().centerX();
		final float pivotY = getScaledBounds().centerY();
		int n, rotation, from, to, offset;

		solved = true;

		for (n = 0; n < 4; ++n) {
			rotation = tiles[n].getRotation();
			// Applies the snapped integer rotation about the board centre, which discards any
			// fractional angle left over from the tween.
			tiles[n].setRotationAbsolutePivot(rotation, pivotX, pivotY);

			if (rotation == 0
					&& (tiles[n].getColumn() == columns
							&& tiles[n].getRow() == rows
							|| tiles[n].getPivotY() == 1
							&& tiles[n].getColumn() == columns
							&& tiles[n].getRow() == rows - 1 || tiles[n]
							.getPivotX() == 1
							&& tiles[n].getColumn() == columns - 1
							&& tiles[n].getRow() == rows)) {
				tiles[n].setVisible(false);
			} else {
				tiles[n].setVisible(true);
				solved = false;
			}
		}

		// Shift the tile slots by the number of quarter turns made
		offset = (int)Math.abs(rotationAngle / 90) % 4;
		// For example, rotationAngle -90 gives offset -1, 270 gives 3, and 360 gives 0.
		if(rotationAngle < 0) {
			offset *= -1;
		}
		// t holds the tile that was in slot 0, and the branches below pick it whenever from is 0.
		final RotatingTile t = tiles[0];
		for (n = 0; n < 4; ++n) {
			// With a negative offset, slot n takes the tile from n + |offset|, wrapped, so offset
			// -1 moves slot 1 to 0 and slot 0 to 3.
			if (offset < 0) {
				from = n + offset * -1;
				if (from > 3) {
					from -= 4;
				}

				if (from == 0)
					rotatedTiles[n] = t;
				else
					rotatedTiles[n] = tiles[from];
			} else {
				// With a positive offset, slot n takes the tile from n - offset with wrap, so
				// offset 1 moves slot 3 to 0 and slot 0 to 1. Offset 0 keeps every slot.
				from = n - offset;
				if (from < 0) {
					from += 4;
				}

				if (from == 0) {
					rotatedTiles[n] = t;
				} else {
					rotatedTiles[n] = tiles[from];
				}
			}
		}

		// The tiles are copied back only after all four have been read, so no tile is overwritten
		// mid-shuffle.
		System.arraycopy(rotatedTiles, 0, tiles, 0, 4);
	}
}
