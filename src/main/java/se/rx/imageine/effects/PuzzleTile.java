/*
 * A sprite that records its grid column and row plus an image and an overlay bitmap; copyFrom()
 * lets one tile take over another tile's cell and picture.
 */
package se.rx.imageine.effects;

import android.graphics.Bitmap;

import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;

public class PuzzleTile extends BitmapSprite {

	public int column;
	public int row;

	public Bitmap image;
	public Bitmap overlay;
	
	public PuzzleTile(Scene renderer) {
		super(renderer);
	}
	
	public PuzzleTile(Scene renderer, Bitmap image, Bitmap overlay, int column, int row) {
		super(renderer, image);
		this.column = column;
		this.row = row;
		this.image = image;
		this.overlay = overlay;
	}

	public void copyFrom(PuzzleTile other, boolean bounds) {
		this.column = other.column;
		this.row = other.row;
		this.image = other.image;
		this.overlay = other.overlay;
		// Displays the copied image; bounds are copied only when asked, so the tile can keep its
		// own position.
		this.bitmap = image;
		if (bounds) {
			this.bounds.set(other.getBounds());
		}
	}

	
}
