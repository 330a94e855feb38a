/*
 * Puzzle tile sprite that tracks its current cell and its home cell. It shows the solved bitmap
 * only while it sits in its home cell and shows the scrambled bitmap everywhere else. Tiles are
 * treated as square: tileWidth, read from the scrambled bitmap's width, is used as the step on
 * both axes.
 */
package se.rx.imageine.effects;

import android.graphics.Bitmap;

import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;

public class ImageTile extends BitmapSprite {

	public int column, row, tileWidth, homeColumn, homeRow;
	public Bitmap scrambledBitmap, solvedBitmap;
	
	public ImageTile(Scene scene) {
		super(scene);
	}
	
	public ImageTile(Scene scene, Bitmap scrambled, Bitmap solved, int column, int row) {
		super(scene, scrambled);
		
		homeColumn = this.column = column;
		homeRow = this.row = row;
		
		scrambledBitmap = scrambled;
		solvedBitmap = solved;
		
		tileWidth = scrambledBitmap.getWidth();
	}
	
	/**
	 * Compares the new cell with the home cell to choose between the solved and scrambled bitmaps;
	 * the sprite's position is not changed here.
	 */
	public void moveTo(int column, int row) {
		this.column = column;
		this.row = row;
		if(this.column == homeColumn && this.row == homeRow) {
			this.bitmap = solvedBitmap;
		} else {
			this.bitmap = scrambledBitmap;
		}
	}
	
	/**
	 * Updates the cell and then positions the tile at the parent's top-left corner plus the cell
	 * times tileWidth. For example, tileWidth 80 with column 2 and row 1 puts the tile at (left +
	 * 160, top + 80).
	 */
	public void placeAt(SceneNode parent, int column, int row) {
		moveTo(column, row);
		setPosition(parent.getLeft() + column * tileWidth, parent.getTop() + row * tileWidth);
	}
	
	/**
	 * Copies the cell and both bitmaps but not the home cell, and always shows the scrambled
	 * bitmap, even if the copied cell is the home cell. Bounds are copied only when
	 * positionAndSize is true.
	 */
	public void copyFrom(ImageTile other, boolean positionAndSize) {
		this.column = other.column;
		this.row = other.row;
		this.scrambledBitmap = other.scrambledBitmap;
		this.solvedBitmap = other.solvedBitmap;
		this.bitmap = this.scrambledBitmap;
		
		if(positionAndSize) {
			this.bounds.set(other.getBounds());
		}
	}
}
