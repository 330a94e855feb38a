/*
 * Lets the user pick a square region of an image, given by the intent's URI, and saves that region
 * as a custom image. onEnter builds the scene graph and loads the bitmap: a photo sprite carries
 * the crop box, its border, a corner handle and the accept button as children. setBitmap fits the
 * photo into the root area and centres a square box whose side is half the photo's shorter side.
 * onTouchEvent moves or resizes the box, and a press on the accept button copies the matching
 * pixels into a new square bitmap. Touches take effect only after onFocusChanged, which adds the
 * root layer and sets shown.
 */
package se.rx.imageine.jigsaw;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.api.Timeline;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.R;
import se.rx.imageine.cache.Worlds;

public class CropScreen extends BaseScreen {
	private final BitmapUtils bitmapFactory;
	private BitmapCache textures;
	
	private BitmapSprite photo;
	private BitmapSprite acceptButton;
	
	private SceneNode cropBox;
	private SceneNode cropBorder;
	/**
	 * Side of the corner-resize touch area and also the smallest side the crop box may shrink to;
	 * the handle node itself is drawn at half this.
	 */
	private int handleSize;
	private SceneNode cropHandle;
	
	/**
	 * Pointer and box state captured on ACTION_DOWN; each move recomputes the box from these start
	 * values plus the total finger delta, so errors do not accumulate.
	 */
	private float dragStartX;
	private float dragStartY;
	private float boxStartX;
	private float boxStartY;
	private float boxStartSize;
	private static final int DRAG_TOP_LEFT = 0;
	private static final int DRAG_MOVE = 4;
	private static final int DRAG_NONE = 5;
	private int dragMode = DRAG_NONE;
	
	/**
	 * Set on the first accept press so later presses neither save again nor re-enter the select
	 * scene.
	 */
	private boolean saved = false;
	
	private Timeline clock;
	private SceneNode root;
	private boolean shown;
	final Uri imageUri;

	public CropScreen(ImagineGameView host, Intent data) {
		super(host);
		Resources resources = host.getContext().getResources();
		// The scene may not exist yet at construction; onEnter fetches it and the clock and cache
		// if they are still missing.
		if (scene != null) {				
			clock = scene.getTimeSource();
			textures = scene.getBitmapCache();
		}
		bitmapFactory = BitmapUtils.getInstance(resources);
		imageUri = data.getData();
	}

	@Override
	public void onEnter() {
		if(clock == null ||  scene == null) {
			scene = host.getScene();
			clock = scene.getTimeSource();
			textures = scene.getBitmapCache();		
		}
		// Root covers the scene minus the ad strip, so every layout below is relative to the
		// usable area.
		root = new SceneNode(scene, scene.getWidth(), scene.getHeight() - host.getAdHeight());
		root.alignTo(0, 1, scene, 0, 1);
		
		int width = (int)(root.getWidth() / 4 - host.getPadding() * 2);
		// Keeps the button texture at a 740:240 ratio, e.g. width 370 gives height 120.
		int height = width * 240 / 740;
		textures.putDrawable(R.id.GLASS_BUTTON_WHITE,R.drawable.glass_button_white, width, height);
		textures.putDrawable(R.id.GLASS_BUTTON_GREEN,R.drawable.glass_button_green , width, height);
		
		photo = new BitmapSprite(scene);
		
		cropBox = new SceneNode(scene);
		cropBox.setStroke(3,Color.WHITE);
		
		cropBorder = new SceneNode(scene);
		cropBorder.setStroke(1,Color.BLACK);
		cropBox.addChild(cropBorder);
		
		photo.addChild(cropBox);
		
		// With a root height of 800, handleSize is 200, the handle is 100 square, its icon 66 and
		// the accept icon 150.
		handleSize = (int)(root.getHeight() * .25f);
		int handleSide = handleSize / 2;
		cropHandle = new SceneNode(scene,handleSide,handleSide);
		cropHandle.setBackgroundColor(0x55FFFFFF);
		photo.addChild(cropHandle);
		
		BitmapSprite handleEdge = new BitmapSprite(scene, bitmapFactory.loadResource(R.drawable.resize_handle_tl_br,handleSide * 2 / 3,handleSide * 2 / 3));

		handleEdge.alignTo(0.5f, 0.5f, cropHandle, 0.5f, 0.5f, true);
		cropHandle.addChild(handleEdge);
		
		
		acceptButton = new BitmapSprite(scene,bitmapFactory.loadResource(R.drawable.accept,handleSide * 3 / 2,handleSide * 3 / 2));
		photo.addChild(acceptButton);
		root.addChild(photo);
				
		// The bitmap is decoded at up to 1.5 times the larger root side; if loading fails,
		// setBitmap is skipped and the photo keeps no bitmap.
		Bitmap bmp = bitmapFactory.loadBitmap(scene.getContext(), imageUri, (int)Math.max(root.getHeight() * 1.5f,root.getWidth() * 1.5f));
		if(bmp != null)
			setBitmap(bmp);
	}
	
	/**
	 * Scales the bitmap to fit root while keeping its aspect ratio. Example: root 1000x600, bitmap
	 * 2000x1000: height exceeds 600, so h=600 and w=1200; that exceeds 1000, so w=1000 and h=500,
	 * and the box side is 250.
	 */
	private void setBitmap(Bitmap bitmap) {		
		//adjust
		float h = 0;
		float w = 0;
		if(bitmap.getHeight() > root.getHeight()) {
			h = root.getHeight();
			w = bitmap.getWidth() * (h / bitmap.getHeight());
			if(w > root.getWidth()) {
				w = root.getWidth();
				h = bitmap.getHeight() * (w / bitmap.getWidth());
			}
		} else {
			w = root.getWidth();
			h = bitmap.getHeight() * (w / bitmap.getWidth());
			if(h > root.getHeight()) {
				h = root.getHeight();
				w = bitmap.getWidth() * (h / bitmap.getHeight());
			} 
		}
		float boxSize = Math.min(w, h) / 2;
		
		photo.setBitmap(bitmap);
		photo.getBounds().set(0, 0, w, h);
		// Centres the photo on root; root sits at the bottom of the scene, so its vertical centre
		// is scene height minus half the root height.
		photo.setPivotPosition(root.getBounds().centerX(), scene.getHeight() - root.getHeight() / 2, 0.5f, 0.5f);
		
		acceptButton.alignTo(1.5f, 1.5f, root, 1, 1);
		cropBox.getBounds().set(0, 0, boxSize, boxSize);
		cropBorder.getBounds().set(0, 0, boxSize, boxSize);
		cropBox.alignTo(0.5f, 0.5f, photo, 0.5f, 0.5f);
		
		alignHandle();
	}

	
	/**
	 * Pins the handle's top-left to the crop box's top-left; every change to the box must be
	 * followed by this call or the handle drifts.
	 */
	private void alignHandle() {
		cropHandle.alignTo(0, 0, cropBox, 0, 0);
	}

	@Override
	public void onExit() {
		// Releases cached textures no longer referenced once this screen is left.
		textures.recycleUnused();
	}

	@Override
	public void onFocusChanged(boolean focused) {
		scene.addLayer(root);
		fadeIn(root, clock.getTime());
		shown = true;
	}

	@Override
	public void setPaused(boolean paused) {
		shown = false;
		fadeOut(root, true, clock.getTime());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed but ignored while hidden or while a transition blocks input.
		if(!shown || isBlocking())
			return true;
		float x = event.getX();
		float y = event.getY();

				
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(acceptButton.containsPoint(x,y)) {
				if(saved == false) {
					Bitmap bitmap = photo.getBitmap();
					if(bitmap != null) {
						// cut the selected square out of the source bitmap
						float distToPix = bitmap.getWidth() / photo.getWidth();
						int dim =  Math.min(Math.min((int)(cropBox.getHeight() * distToPix), bitmap.getHeight()), Math.min((int)(cropBox.getWidth() * distToPix), bitmap.getWidth()));
						int offsetX = (int) ((cropBox.getLeft() - photo.getLeft()) * distToPix);
						if(offsetX < 0)
							offsetX = 0;
						else if(offsetX + dim > bitmap.getWidth())
							offsetX = bitmap.getWidth() - dim;
						int offsetY = (int) ((cropBox.getTop() - photo.getTop()) * distToPix);
						if(offsetY < 0)
							offsetY = 0;
						else if(offsetY + dim > bitmap.getHeight())
							offsetY = bitmap.getHeight() - dim;
						Bitmap dest = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);		
						Canvas canvas = new Canvas(dest);
						canvas.drawBitmap(bitmap, new Rect(offsetX, offsetY, offsetX + dim, offsetY + dim), new Rect(0, 0, dim, dim), null);
						Worlds.saveCustomImage(host.getContext(), dest);
					}		
					// Even when the photo has no bitmap, this is still marked saved and the
					// image select scene is entered.
					saved = true;
					host.enterImageSelectScene(true);
				}
			} else if(cropBox.containsPoint(x, y)) {
				dragStartX = x;
				dragStartY = y;
				boxStartX = cropBox.getLeft();
				boxStartY = cropBox.getTop();
				boxStartSize = cropBox.getWidth();
				// The handle lies inside the box at its top-left, so a press there starts a resize
				// instead of a move.
				if(cropHandle.containsPoint(x, y)) {
					dragMode = DRAG_TOP_LEFT;
				} else {
					dragMode = DRAG_MOVE;
				}
			} else {
				dragMode = DRAG_NONE;
			}
			break;
		
		case MotionEvent.ACTION_MOVE: {
			if(dragMode == DRAG_NONE)
				break;
			float offsetX = x - dragStartX;
			float offsetY = y - dragStartY;
			switch(dragMode) {
			case DRAG_MOVE:
				// Clamps the box so it stays within the photo, between the photo's left edge and
				// its right edge minus the box width, and likewise vertically.
				final float newPosX = Math.min(Math.max(boxStartX + offsetX, photo.getLeft()), photo.getLeft() + photo.getWidth() - cropBox.getWidth());
				final float newPosY = Math.min(Math.max(boxStartY + offsetY, photo.getTop()), photo.getTop() + photo.getHeight() - cropBox.getHeight());
				cropBox.setPosition(newPosX, newPosY);
				break;
			case DRAG_TOP_LEFT:
				// resize from the top-left corner using one delta so the box stays square
				if(Math.abs(offsetX) > Math.abs(offsetY)) {
					if(boxStartX + offsetX < photo.getLeft())
						 offsetX = photo.getLeft() - boxStartX;
					if(boxStartY + offsetX < photo.getTop())
						 offsetX = photo.getTop() - boxStartY;
				} else {
					if(boxStartY + offsetY < photo.getTop())
						 offsetY = photo.getTop() - boxStartY;
					offsetX = offsetY;
					if(boxStartX + offsetX < photo.getLeft())
						 offsetX = photo.getLeft() - boxStartX;
				}
				// Below handleSize the box snaps to a handleSize square kept at its fixed
				// bottom-right corner. Example: start size 300, handleSize 200, offsetX 150 gives
				// 150 < 200, so the box becomes 200 square.
				if(boxStartSize - offsetX < handleSize) { 
					 cropBox.getBounds().set(cropBox.getBounds().right - handleSize, cropBox.getBounds().bottom - handleSize, cropBox.getBounds().right, cropBox.getBounds().bottom);
					 cropBorder.getBounds().set(cropBox.getBounds());
				} else {
					// The same offsetX shifts both top and left while right and bottom stay, which
					// keeps the box square.
					cropBox.getBounds().set(boxStartX + offsetX, boxStartY + offsetX, cropBox.getBounds().right, cropBox.getBounds().bottom);
					cropBorder.getBounds().set(cropBox.getBounds());
				}			
				break;
			}
			// Runs after both move and resize so the handle follows the box.
			alignHandle();
			break; }
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// Any release or cancel ends the drag, so further moves do nothing until the next
			// press inside the box.
			if(dragMode != DRAG_NONE)
				dragMode = DRAG_NONE;
		}
		return true;
	}
}
