/*
 * Bitmap-less sprite of a fixed size that records a column, a row and a pivot given as fractions
 * of its size. It keeps its own quarter-turn rotation value, separate from the rotation it is
 * drawn with.
 */
package se.rx.imageine.effects;

import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;

public class RotatingTile extends BitmapSprite {
	public RotatingTile(Scene scene, int width, int height, int column,
			int row, float pivotX, float pivotY, SceneNode parent) {
		super(scene, null, 0, 0, width, height);
		this.column = column;
		this.row = row;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		// The tile is placed so that its pivot point meets the same fractional point of the
		// parent.
		alignTo(pivotX, pivotY, parent, pivotX, pivotY);
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public float getPivotX() {
		return pivotX;
	}

	public float getPivotY() {
		return pivotY;
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * The int cast truncates toward zero, and the integer division then snaps to a multiple of 90
	 * toward zero. For example, 135.7 becomes 135 and then 90, and -100 becomes -90.
	 */
	public void setRotation2(float rotationZ) {
		rotation = (int)rotationZ / 90 * 90;
	}

	private int rotation = 0;
	private final int column, row;
	private final float pivotX, pivotY;
}
