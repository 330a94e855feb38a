/*
 * Slices one frame drawable into four edge bitmaps stored in a bitmap cache, then builds them,
 * with an optional picture, into a scene group. drawFrame must run first, since createFrame and
 * setEdgeBitmaps read the edges from the cache by id. Every id array here is ordered left, right,
 * top, bottom, and all three methods index it that way.
 */
package se.rx.imageine.cache;

import android.graphics.Bitmap;
import android.graphics.Rect;

import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapCache;
import se.rx.imageine.R;

public class PhotoFrame {

	public static final int digitIds[] = {
			R.id.NUM_0,
			R.id.NUM_1,
			R.id.NUM_2,
			R.id.NUM_3,
			R.id.NUM_4,
			R.id.NUM_5,
			R.id.NUM_6,
			R.id.NUM_7,
			R.id.NUM_8,
			R.id.NUM_9,
	};

	public static final int digit2Ids[] = {
			R.id.NUM2_0,
			R.id.NUM2_1,
			R.id.NUM2_2,
			R.id.NUM2_3,
			R.id.NUM2_4,
			R.id.NUM2_5,
			R.id.NUM2_6,
			R.id.NUM2_7,
			R.id.NUM2_8,
			R.id.NUM2_9,
	};

	/**
	 * The premium and tall arrays below can be passed in place of this one to draw or swap to
	 * another frame style.
	 */
	public static final int frameIds[] = {
			R.id.PHOTO_FRAME_LEFT,
			R.id.PHOTO_FRAME_RIGHT,
			R.id.PHOTO_FRAME_TOP,
			R.id.PHOTO_FRAME_BOTTOM
	};

	public static final int framePremiumIds[] = {
			R.id.PHOTO_FRAME_PREMIUM_LEFT,
			R.id.PHOTO_FRAME_PREMIUM_RIGHT,
			R.id.PHOTO_FRAME_PREMIUM_TOP,
			R.id.PHOTO_FRAME_PREMIUM_BOTTOM
	};

	public static final int frameTallIds[] = {
			R.id.PHOTO_FRAME_TALL_LEFT,
			R.id.PHOTO_FRAME_TALL_RIGHT,
			R.id.PHOTO_FRAME_TALL_TOP,
			R.id.PHOTO_FRAME_TALL_BOTTOM
	};

	public static final int frameTallPremiumIds[] = {
			R.id.PHOTO_FRAME_TALL_PREMIUM_LEFT,
			R.id.PHOTO_FRAME_TALL_PREMIUM_RIGHT,
			R.id.PHOTO_FRAME_TALL_PREMIUM_TOP,
			R.id.PHOTO_FRAME_TALL_PREMIUM_BOTTOM
	};

	public static int drawFrame(BitmapCache cache, int size, int gridSize) {
		return drawFrame(cache, R.drawable.frame, size, size, gridSize, frameIds);
	}

	public static int drawFrame(BitmapCache cache, int frameId, int width, int height, int gridSize) {
		return drawFrame(cache, frameId, width, height, gridSize, frameIds);
	}

	/**
	 * Returns the inner span between the side strips; gridSize must not be 0, or the rounding
	 * below divides by zero.
	 */
	public static int drawFrame(BitmapCache cache, int frameId, int width, int height, int gridSize, int frameIds[]) {

		cache.putDrawable(R.id.PHOTO_FRAME, frameId, width, height);

		// Width 275 with gridSize 8 gives 250, rounded down to 248, so side is 13 and rightSide
		// 14; the span stays a whole multiple of gridSize and any odd leftover pixel goes to the
		// right and bottom.
		int thickness = width * 250/275;
		thickness = thickness / gridSize * gridSize;

		int side = (width - thickness) / 2;
		int rightSide = (width - thickness) - side;
		int bottom = (height - thickness) - side;

		Bitmap frame = cache.get(R.id.PHOTO_FRAME);

		// Each strip is cut from the full bitmap and scaled to its own size; top and bottom cover
		// only the inner span between the side strips.
		cache.putScaled(frameIds[0], frame, new Rect(0, 0, side, height), side, height);
		cache.putScaled(frameIds[1], frame, new Rect(width-rightSide, 0, width, height), rightSide, height);
		cache.putScaled(frameIds[2], frame, new Rect(side, 0, height-bottom, side), thickness, side);
		cache.putScaled(frameIds[3], frame, new Rect(side, height-bottom, width-rightSide, height), thickness, bottom);

		cache.remove(R.id.PHOTO_FRAME);

        return thickness;
	}

	public static PhotoFrameGroup createFrame(BitmapCache cache, Scene scene) {
		return createFrame(cache, scene, null, frameIds);
	}

	public static PhotoFrameGroup createFrame(BitmapCache cache, Scene scene, BitmapSprite image) {
		return createFrame(cache, scene, image, frameIds);
	}

	/**
	 * Each sprite is placed relative to one made before it, top against left, right against top
	 * and bottom against left, so this creation order must stay.
	 */
	public static PhotoFrameGroup createFrame(BitmapCache cache, Scene scene, BitmapSprite image, int frameIds[]) {
		
		PhotoFrameGroup frame = new PhotoFrameGroup(scene, image);
		
		BitmapSprite left = new BitmapSprite(scene, cache.get(frameIds[0]));
		frame.addChild(left);
		
		BitmapSprite top = new BitmapSprite(scene, cache.get(frameIds[2]));
		top.alignTo(0, 0, left, 1, 0);
		frame.addChild(top);
		
		BitmapSprite right = new BitmapSprite(scene, cache.get(frameIds[1]));
		right.alignTo(0, 0, top, 1, 0);
		frame.addChild(right);
		
		BitmapSprite bottom = new BitmapSprite(scene, cache.get(frameIds[3]));
		bottom.alignTo(0, 1, left, 1, 1);
		frame.addChild(bottom);

		// setBitmap and setEdgeBitmaps use these stored edges, so they must be set before either
		// is called.
		frame.setEdges(left, right, top, bottom);

		if (image != null) {
			image.alignTo(0, 0, top, 0, 1);
			frame.addChild(image);
		}
		
		// Runs last so the group bounds take in the picture as well as the edges.
		frame.fitBoundsToAllChildren();
		
		return frame;
	}

	public static class PhotoFrameGroup extends SceneNode {
		
		private BitmapSprite left, top, right, bottom;
		private BitmapSprite image;

		public PhotoFrameGroup(Scene scene, BitmapSprite image) {
			super(scene);
			this.image = image;
		}

		/**
		 * Set the image bitmap, creating a new BitmapSprite if
		 * a current image is absent.
		 * 
		 * @param bitmap Image content
		 */
		public void setBitmap(Bitmap bitmap) {
			// A null bitmap with no picture yet adds nothing; a new picture is placed against the
			// top edge the same way createFrame does it.
			if (image == null) {
				if (bitmap != null) {
					image = new BitmapSprite(renderer, bitmap);
					image.alignTo(0, 0, top, 0, 1);
					addChild(image);
				}
			} else {
				image.setBitmap(bitmap);
			}
		}
		
		public Bitmap getBitmap() {
			if (image != null) {
				return image.getBitmap();
			} else {
				return null;
			}
		}

		public void setEdges(BitmapSprite left, BitmapSprite right, BitmapSprite top, BitmapSprite bottom) {
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
		}

		/**
		 * Swaps the edge bitmaps in place, for example to the premium ids, without moving the
		 * sprites; those ids must already be in the cache from drawFrame.
		 */
		public void setEdgeBitmaps(BitmapCache cache, int edgeIds[]) {
			left.setBitmap(cache.get(edgeIds[0]));
			right.setBitmap(cache.get(edgeIds[1]));
			top.setBitmap(cache.get(edgeIds[2]));
			bottom.setBitmap(cache.get(edgeIds[3]));
		}

		public BitmapSprite getBottom() {
			return bottom;
		}

		public BitmapSprite getTopEdge() {
			return top;
		}
	}

}
