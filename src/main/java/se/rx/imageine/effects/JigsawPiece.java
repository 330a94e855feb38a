/*
 * Builds a jigsaw piece sprite with a child sprite laid over its image, drawn once in the
 * constructor from four border bitmaps chosen by the edge types. The overlay is square, with a
 * side equal to the image width, and is pinned to the piece's top-left corner.
 */
package se.rx.imageine.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapCache;
import se.rx.imageine.R;

public class JigsawPiece extends BitmapSprite {

	public int row;
	public int column;

	public int leftType;
	public int topType;
	public int rightType;
	public int bottomType;

	public SceneNode container = null;
	public boolean selected = false;
	public long timestamp = 0;
	public int lastState = 0;
	public final boolean flipped;
	
	private Canvas canvas;
	private BitmapSprite pieceSprite;
	private BitmapCache resources;
	
	public JigsawPiece(Scene renderer, BitmapCache resources, Bitmap image,
			int row, int column, int left, int top, int right, int bottom, boolean flipped) {
		super(renderer, image);
		this.container = null;
		this.resources = resources;
		this.flipped = flipped;
		
		this.row = row;
		this.column = column;
		
		this.leftType = left;
		this.topType = top;
		this.rightType = right;
		this.bottomType = bottom;

		// Borders are drawn into a fresh ARGB_8888 bitmap, so image itself is not changed.
		Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getWidth(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		pieceSprite = new BitmapSprite(renderer, bitmap);
		pieceSprite.alignTo(0, 0, this, 0, 0);

		drawBorders();
		
		addChild(pieceSprite);
	}
	
	// Border types: 0 = in, 1 = out, anything else = flat
	private void drawBorders() {
		// Each edge type maps 0 to the in border, 1 to out and any other value to flat; for
		// example, leftType 2 picks JIGSAW_LEFT_FLAT_BORDER.
		int id = 0;
		
		switch(leftType) {
		case 0: id = R.id.JIGSAW_LEFT_IN_BORDER; break;
		case 1: id = R.id.JIGSAW_LEFT_OUT_BORDER; break;
		default: id = R.id.JIGSAW_LEFT_FLAT_BORDER;
		}
		canvas.drawBitmap(resources.get(id), 0, 0, null);
		
		switch(topType) {
		case 0: id = R.id.JIGSAW_TOP_IN_BORDER; break;
		case 1: id = R.id.JIGSAW_TOP_OUT_BORDER; break;
		default: id = R.id.JIGSAW_TOP_FLAT_BORDER;
		}
		canvas.drawBitmap(resources.get(id), 0, 0, null);
		
		switch(rightType) {
		case 0: id = R.id.JIGSAW_RIGHT_IN_BORDER; break;
		case 1: id = R.id.JIGSAW_RIGHT_OUT_BORDER; break;
		default: id = R.id.JIGSAW_RIGHT_FLAT_BORDER;
		}
		// Right and bottom borders are offset by half the width of the sprite's own bitmap; left
		// and top start at the origin.
		canvas.drawBitmap(resources.get(id), bitmap.getWidth() / 2, 0, null);
		
		switch(bottomType) {
		case 0: id = R.id.JIGSAW_BOTTOM_IN_BORDER; break;
		case 1: id = R.id.JIGSAW_BOTTOM_OUT_BORDER; break;
		default: id = R.id.JIGSAW_BOTTOM_FLAT_BORDER;
		}
		canvas.drawBitmap(resources.get(id), 0, bitmap.getWidth() / 2, null);		
		
		// With the canvas dropped, drawBorders can do its drawing only once, which the constructor
		// does.
		canvas = null;
	}
	
}
