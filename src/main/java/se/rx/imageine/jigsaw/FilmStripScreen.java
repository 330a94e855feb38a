/*
 * Shows the worlds as swipeable pages of 15 thumbnail frames in a 5-by-3 grid and turns touches
 * into page flips or frame selections. Three Strip nodes rotate roles: currentStrip sits at
 * stripX, leftStrip holds the next world one root width to its right, and rightStrip holds the
 * previous world one width to its left. Side strips reload on a single-thread executor through
 * LoadFramesTask. onTouchEvent records a press, drags through dragTo once past the touch slop, and
 * on release runs a SlideAnimation ending in a strip rotation, snaps back, or acts on the pressed
 * frame. onEnter builds the nodes the other methods use, and touches are ignored until
 * onFocusChanged sets visible.
 */
package se.rx.imageine.jigsaw;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Scene;
import se.rx.gl.animation.AlphaTween;
import se.rx.gl.animation.Tween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.gl.api.Timeline;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.imageine.Imageine;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.R;
import se.rx.imageine.codec.PreloadManager;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.effects.GlassPreview;

public class FilmStripScreen extends BaseScreen {
	/**
	 * Loads one world's thumbnails into a strip off the UI thread, then on the UI thread either
	 * shows the strip as the current page or parks it beside the current page through onDone.
	 */
	private class LoadFramesTask extends AsyncTask<Void, Void, Boolean> {
		private final Strip strip;
		private final Runnable onDone;
		private final int world;
		
		/**
		 * Clears the cancel flag first, so only loads queued after this one can stop it. An
		 * IllegalArgumentException during loading is reported as false, which onLoaded ignores.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			strip.resetCancel();
			try {
				return loadInBackground(params);
			} catch(IllegalArgumentException e) {
				return Boolean.valueOf(false);
			}
		}
		
		public LoadFramesTask(Strip strip, Runnable onDone, int world) {
			this.strip = strip;
			this.onDone = onDone;
			this.world = world;
		}
		
		protected Boolean loadInBackground(Void... params) {
			return Boolean.valueOf(strip.loadFrameSet(world));
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			this.onLoaded(result);
		}
		
		/**
		 * A false result, from a cancelled or failed load, does nothing. If a rotation made this
		 * strip current while it loaded, it is placed at the page position, faded in, and
		 * applyState re-parks the side strips; otherwise it is set at stripX and onDone moves it
		 * to its side.
		 */
		protected void onLoaded(Boolean result) {
			if(result.booleanValue()) {
				if(FilmStripScreen.this.currentStrip == this.strip) {
					FilmStripScreen.this.currentStrip.setPosition(FilmStripScreen.this.stripX, FilmStripScreen.this.stripY);
					FilmStripScreen.this.currentStrip.startFadeAnimation();
					FilmStripScreen.this.applyState(GameSettings.getWorldId());
				} else {
					this.strip.setPosition(FilmStripScreen.this.stripX, FilmStripScreen.this.stripY);
					this.onDone.run();
				}
			}
		}
	}
	
	/**
	 * One page of 15 frames plus a title. The loaded and cancelled flags are atomic because
	 * loadFrameSet runs on the executor thread while the UI thread reads them.
	 */
	private class Strip extends SceneNode {
		private PhotoFrame.PhotoFrameGroup[] frames;
		private BitmapSprite titleSprite;
		private TextSprite titleText;
		private AtomicBoolean loaded, cancelled;
		private int loadedWorld;
		
		public Strip(Scene scene) {
			super(scene);
			this.frames = new PhotoFrame.PhotoFrameGroup[15];
			this.loaded = new AtomicBoolean(false);
			this.cancelled = new AtomicBoolean(false);
			this.buildFrames();
		}
		
		/**
		 * setStartVisible makes the node visible when the fade starts, which is how dragTo reveals
		 * a strip that finished loading mid-drag.
		 */
		private void startFadeAnimation() {
			AlphaTween tween = FilmStripScreen.this.animator.obtainAlpha(this, 0, 255, 200, InterpolatorCache.accelerate());
			tween.setStartVisible(true);
			this.renderer.addAnimation(tween);
		}
		
		/**
		 * Builds a 5-column, 3-row grid: each frame's top-left goes to the previous frame's
		 * top-right, except every fifth frame, which goes below the frame five back. Example:
		 * frame 5 sits under frame 0, and frame 6 sits right of frame 5. Bounds are fitted before
		 * hiding, so later alignment uses the full grid size.
		 */
		private void buildFrames() {
			for(int i = 0; i < this.frames.length; i++) {
				this.frames[i] = PhotoFrame.createFrame(FilmStripScreen.this.textures, this.renderer, new BitmapSprite(this.renderer));
				if(i != 0) {
					if(i % 5 == 0) {
						this.frames[i].alignTo(0, 0, this.frames[i - 5], 0, 1);
					} else {
						this.frames[i].alignTo(0, 0, this.frames[i - 1], 1, 0);
					}
				}
				this.addChild(this.frames[i]);
			}
			this.fitBoundsToAllChildren();
			this.setVisible(false);
		}
		
		/**
		 * Records the first frame under the point in pressedSlot and pressedIndex; on release,
		 * onTouchEvent checks that the finger is still over that frame.
		 */
		public boolean hitFrame(float x, float y) {
			for(int i = 0; i < this.frames.length; i++) {
				if(this.frames[i].containsPoint(x, y)) {
					FilmStripScreen.this.pressedSlot = this.frames[i];
					FilmStripScreen.this.pressedIndex = i;
					return true;
				}
			}
			return false;
		}
		
		public PhotoFrame.PhotoFrameGroup[] getFrames() {
			return this.frames;
		}
		
		public boolean isLoaded() {
			return this.loaded.get();
		}
		
		public int getLoadedWorld() {
			return this.loadedWorld;
		}
		
		public void resetCancel() {
			this.cancelled.set(false);
		}
		
		/**
		 * getAndSet clears loaded before anything else, so a loaded strip always reloads and an
		 * unloaded one reloads only when forced. A negative frameSet means there is no world in
		 * that direction and stops here with loaded already false, which keeps the strip hidden
		 * during drags.
		 */
		public void startLoad(boolean force, int frameSet, Runnable onDone) {
			if(this.loaded.getAndSet(false) || force) {
				if(frameSet < 0) return;
				// Stops a load still running on this strip; the new task clears the flag when it runs, after that load
				this.cancelled.set(true);
				new LoadFramesTask(this, onDone, frameSet).executeOnExecutor(FilmStripScreen.this.executor);
			}
		}
		
		public boolean loadFrameSet(int frameSet) {
			this.setVisible(false);
			// -1 never equals a world number, so the drag checks refuse this strip until all 15
			// thumbnails are in. loadedWorld and loaded are set only at the end.
			this.loadedWorld = -1;
			// Cancellation is checked before each thumbnail, so a superseded load stops within one
			// thumbnail.
			for(int i = 0; i < 15; i++) {
				if(this.cancelled.get()) return false;
				Bitmap bmp = Worlds.loadThumbnail(FilmStripScreen.this.host.getContext(), FilmStripScreen.this.bitmapLoader, frameSet, i, FilmStripScreen.this.thumbnailSize);
				if(Worlds.isLocked(frameSet, i)) {
					this.frames[i].setEdgeBitmaps(FilmStripScreen.this.textures, PhotoFrame.framePremiumIds);
				} else {
					this.frames[i].setEdgeBitmaps(FilmStripScreen.this.textures, PhotoFrame.frameIds);
				}
				this.frames[i].setBitmap(bmp);
			}
			this.setTitle(Worlds.getWorldTitle(this.renderer, frameSet));
			this.loadedWorld = frameSet;
			this.loaded.set(true);
			return true;
		}
		
		/**
		 * Creates the text and its nine-patch background on the first call and reuses them
		 * afterwards. The background is re-rendered each time to the text width plus 1.5 title
		 * sizes, pageHeight tall. Its bottom center is pinned to the strip's top center and lifted
		 * by the padding.
		 */
		public void setTitle(String text) {
			if(this.titleText == null) {
				this.titleText = new TextSprite(this.renderer, FilmStripScreen.this.titleSize, text, 0xff000000);
			} else {
				this.titleText.setText(text);
			}
			if(this.titleSprite == null) {
				this.titleSprite = new BitmapSprite(this.renderer, FilmStripScreen.this.bitmapLoader.renderNinePatch(R.drawable.title_white, (int)(this.titleText.getWidth() + FilmStripScreen.this.titleSize * 1.5f), FilmStripScreen.this.pageHeight));
				this.addChild(this.titleSprite);
				this.titleSprite.addChild(this.titleText);
			} else {
				this.titleSprite.setBitmap(FilmStripScreen.this.bitmapLoader.renderNinePatch(R.drawable.title_white, (int)(this.titleText.getWidth() + FilmStripScreen.this.titleSize * 1.5f), FilmStripScreen.this.pageHeight));
			}
			this.titleSprite.alignTo(0.5f, 1, this, 0.5f, 0);
			this.titleSprite.translate(0, -FilmStripScreen.this.host.getPadding());
			this.titleText.alignTo(0.5f, 0.5f, this.titleSprite, 0.5f, 0.5f);
		}
	}
	
	/**
	 * Animates a finger x position rather than a node, feeding each value to dragTo so the strips
	 * move as in a drag. Duration is the share of root width travelled times 300, with a minimum
	 * of 16: sliding 200 px on a 1080 px root gives 55.
	 */
	private class SlideAnimation extends Tween {
		private final float startX;
		private final float deltaX;
		
		public SlideAnimation(float startX, float stopX) {
			super(null, Math.max(16, (long)(Math.abs(startX - stopX) / FilmStripScreen.this.root.getWidth() * 300)), InterpolatorCache.decelerate());
			this.startX = startX;
			this.deltaX = stopX - startX;
		}
		
		@Override
		protected void applyProgress(float statePosition) {
			dragTo(this.startX + this.deltaX * statePosition);
		}
		
		@Override
		public void fireRepeat() {
			// stopBlocking runs after the tween's own repeat handling.
			super.fireRepeat();
			stopBlocking();
		}
	}
	
	private SceneNode root;
	private GlassPreview backButton;
	private GlassPreview deleteButton;
	private Strip currentStrip;
	private Strip leftStrip;
	private Strip rightStrip;
	private PhotoFrame.PhotoFrameGroup pressedSlot;
	private int pressedIndex;
	private final ThreadPoolExecutor executor;
	private int pageHeight, thumbnailSize, titleSize;
	private int stripX, stripY;
	private final BitmapCache textures;
	private final TweenPool animator;
	private final Timeline clock;
	private final BitmapUtils bitmapLoader;
	private boolean visible;
	private boolean touching;
	private boolean dragging;
	private int touchStartX;
	private long touchDownTime;
	private final int touchSlop;
	private final int minFlingVelocity;
	private int maxFlingVelocity;
	private boolean leftAllowed;
	private boolean rightAllowed;
	private boolean selectMode = false;
	/**
	 * settleLeftTask and settleRightTask run after a side strip has loaded at stripX. They move it
	 * one root width right or left, into its parked place.
	 */
	private Runnable settleLeftTask = new Runnable() {
		@Override
		public void run() {
			FilmStripScreen.this.leftStrip.translate(FilmStripScreen.this.root.getWidth(), 0);
		}
	};
	private Runnable settleRightTask = new Runnable() {
		@Override
		public void run() {
			FilmStripScreen.this.rightStrip.translate(-FilmStripScreen.this.root.getWidth(), 0);
		}
	};
	/**
	 * After a leftward fling, the next-world strip becomes current, the old current becomes the
	 * previous-world strip, and the old previous-world strip is reused for the new next world.
	 * refreshLeft runs after applyState, so the world id it reads follows applyState's
	 * setSelectedImage call.
	 */
	private Runnable shiftForwardTask = new Runnable() {
		@Override
		public void run() {
			Strip temp = FilmStripScreen.this.rightStrip;
			FilmStripScreen.this.rightStrip = FilmStripScreen.this.currentStrip;
			FilmStripScreen.this.currentStrip = FilmStripScreen.this.leftStrip;
			FilmStripScreen.this.leftStrip = temp;
			FilmStripScreen.this.applyState(Worlds.getNextWorld(GameSettings.getWorldId()));
			FilmStripScreen.this.refreshLeft(true);
		}
	};
	/**
	 * Mirror of shiftForwardTask for a rightward fling: the previous-world strip becomes current
	 * and the freed strip reloads the new previous world.
	 */
	private Runnable shiftBackTask = new Runnable() {
		@Override
		public void run() {
			Strip temp = FilmStripScreen.this.leftStrip;
			FilmStripScreen.this.leftStrip = FilmStripScreen.this.currentStrip;
			FilmStripScreen.this.currentStrip = FilmStripScreen.this.rightStrip;
			FilmStripScreen.this.rightStrip = temp;
			FilmStripScreen.this.applyState(Worlds.getPreviousWorld(GameSettings.getWorldId()));
			FilmStripScreen.this.refreshRight(true);
		}
	};
	
	public FilmStripScreen(ImagineGameView host) {
		super(host);
		Context context = host.getContext();
		Resources resources = context.getResources();
		// One worker thread with an unbounded queue runs strip loads one at a time in submission
		// order, which the cancel handshake in startLoad depends on.
		this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		this.clock = this.scene.getTimeSource();
		this.textures = this.scene.getBitmapCache();
		this.bitmapLoader = BitmapUtils.getInstance(resources);
		this.animator = TweenPool.getInstance();
		ViewConfiguration viewConfig = ViewConfiguration.get(context);
		this.touchSlop = viewConfig.getScaledTouchSlop();
		// A fling needs twice the system minimum velocity. If that reaches the system maximum, the
		// maximum becomes three times the minimum so the range is not empty. Example: minimum 50
		// and maximum 90 give the range 100 to 150.
		this.minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity() * 2;
		this.maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();
		if(this.minFlingVelocity >= this.maxFlingVelocity) {
			this.maxFlingVelocity = viewConfig.getScaledMinimumFlingVelocity() * 3;
		}
	}
	
	/**
	 * A negative neighbor id makes startLoad skip the load.
	 */
	private void refreshLeft(boolean force) {
		this.leftStrip.startLoad(force, Worlds.getNextWorld(GameSettings.getWorldId()), this.settleLeftTask);
	}
	
	private void refreshRight(boolean force) {
		this.rightStrip.startLoad(force, Worlds.getPreviousWorld(GameSettings.getWorldId()), this.settleRightTask);
	}
	
	@Override
	public void onEnter() {
		// root spans the scene minus the ad height and is pinned to the scene's bottom-left
		// corner.
		this.root = new SceneNode(this.scene, this.scene.getWidth(), this.scene.getHeight() - this.host.getAdHeight());
		this.root.setVisible(false);
		this.root.alignTo(0, 1, this.scene, 0, 1);
		// The cast comes before the integer math: a 1080 px root with 10 px padding gives (270 -
		// 20) * 240 / 740 = 81, so icons are 40 and titles 48.
		this.pageHeight = (int)(this.root.getWidth() / 4 - this.host.getPadding() * 2) * 240 / 740;
		int iconSize = (int)(this.pageHeight * 0.5f);
		this.titleSize = (int)(this.pageHeight * 0.6f);
		this.textures.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, this.pageHeight, this.pageHeight);
		this.textures.putDrawable(R.id.GLASS_PREVIEW_GOLD, R.drawable.glass_preview_gold, this.pageHeight, this.pageHeight);
		this.textures.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, iconSize, iconSize);
		this.textures.putDrawable(R.id.MAIN_MENU_DELETE_HOLO, R.drawable.delete_holo, iconSize, iconSize);
		this.backButton = new GlassPreview(this.scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
		this.backButton.translate(this.host.getPadding(), this.host.getPadding() + this.host.getAdHeight());
		this.root.addChild(this.backButton);
		// Thumbnails are square, capped by a fifth of the padded width and by a third of the
		// height left under the back button.
		int thumbWidth = (int)((this.root.getWidth() - this.host.getPadding() * 2) / 5);
		int thumbHeight = (int)((this.root.getHeight() - this.backButton.getHeight() - this.host.getPadding() * 3) / 3);
		thumbHeight = Math.min(thumbHeight, thumbWidth);
		this.thumbnailSize = PhotoFrame.drawFrame(this.textures, thumbHeight, 0x01);
		PhotoFrame.drawFrame(this.textures, R.drawable.frame_gold, thumbHeight, thumbHeight, 0x01, PhotoFrame.framePremiumIds);
		int displayWidth = GameSettings.getWorldId();
		this.stripY = (int)(this.root.getTop() + this.pageHeight + this.host.getPadding() * 2);
		// Centers five thumbHeight frames: a 1080 root with 200 px thumbnails gives stripX 40.
		this.stripX = (int)(this.root.getWidth() - thumbHeight * 5) / 2;
		this.currentStrip = new Strip(this.scene);
		this.leftStrip = new Strip(this.scene);
		this.rightStrip = new Strip(this.scene);
		// The current page loads on the UI thread so it is ready at once, while the side strips
		// load on the executor.
		this.currentStrip.loadFrameSet(displayWidth);
		this.currentStrip.setPosition(this.stripX, this.stripY);
		this.currentStrip.setVisible(true);
		this.refreshLeft(true);
		this.refreshRight(true);
		this.deleteButton = new GlassPreview(this.scene, false, R.id.GLASS_PREVIEW_GOLD, R.id.MAIN_MENU_DELETE_HOLO);
		// Puts the delete button's top-right corner at the strip's right edge, level with the top
		// of the back button.
		this.deleteButton.setPivotPosition(this.currentStrip.getBounds().right, this.backButton.getTop(), 1, 0);
		this.root.addChild(this.deleteButton);
		// World ids from 10000 up take the custom-level path in onTouchEvent, and only they show
		// the delete button.
		if(displayWidth < 10000) {
			this.deleteButton.setVisible(false);
		}
		this.root.addChild(this.currentStrip);
		this.root.addChild(this.leftStrip);
		this.root.addChild(this.rightStrip);
	}
	
	@Override
	public void onExit() {
		this.textures.recycleUnused();
	}
	
	/**
	 * Shows the screen whatever hasFocus is, and visible turns on touch handling.
	 */
	@Override
	public void onFocusChanged(boolean hasFocus) {
		this.scene.addLayer(this.root);
		this.fadeIn(this.root, this.clock.getTime());
		this.visible = true;
	}
	
	/**
	 * Hides the screen whatever paused is; touches are ignored from here on.
	 */
	@Override
	public void setPaused(boolean paused) {
		this.visible = false;
		this.fadeOut(this.root, true, this.clock.getTime());
	}
	
	@Override
	public void onPermissionGranted(int requestCode) {
		// 42 is the request code used when asking for the storage permission
		if(requestCode == 42) {
			this.pickImage();
		}
	}
	/**
	 * The pick result returns to the host activity under request code 19.
	 */
	private void pickImage() {
	    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	    photoPickerIntent.setType("image/*");
	    Imageine ctx = (Imageine)this.host.getContext();
	    ctx.startActivityForResult(photoPickerIntent, 19);
	}
	/**
	 * On API 23 and up, when read permission is missing, requests it with code 42 and stops;
	 * onPermissionGranted resumes the pick. Older versions pick at once.
	 */
	private void requestPickImage() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context context = this.host.getContext();
			int result = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			if(result != PackageManager.PERMISSION_GRANTED) {
				((Imageine)context).requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
				return;
			}
		}
		this.pickImage();
	}
	
	/**
	 * deltaX is finger minus start, the opposite sign from onTouchEvent. With stripX 40, start
	 * 600, x 400 and a 1080 root, the current strip moves to -160 and the left strip to 920. A
	 * hidden neighbor that has since loaded the matching world is faded in.
	 */
	private void dragTo(float x) {
		float deltaX = x - this.touchStartX;
		float rx = this.stripX + deltaX;
		int displayWidth = GameSettings.getWorldId();
		if(deltaX < 0) {
			if(this.leftStrip.isVisible()) {
				this.leftStrip.setPosition(this.root.getWidth() + rx, this.stripY);
			} else if(this.leftAllowed && this.leftStrip.isLoaded() && Worlds.getNextWorld(displayWidth) == this.leftStrip.getLoadedWorld()) {
				this.leftStrip.startFadeAnimation();
			}
		} else {
			if(this.rightStrip.isVisible()) {
				this.rightStrip.setPosition(rx - this.root.getWidth(), this.stripY);
			} else if(this.rightAllowed && this.rightStrip.isLoaded() && Worlds.getPreviousWorld(displayWidth) == this.rightStrip.getLoadedWorld()) {
				this.rightStrip.startFadeAnimation();
			}
		}
		this.currentStrip.setPosition(rx, this.stripY);
	}
	
	/**
	 * Selects the world's first image and shows delete only for custom worlds. It allows swipes
	 * only toward existing neighbors and parks both side strips, hidden, one root width either
	 * side of stripX.
	 */
	private void applyState(int world) {
		GameSettings.setSelectedImage(world, 0);
		this.deleteButton.setVisible(world >= 10000);
		this.leftAllowed = Worlds.getNextWorld(world) >= 0;
		this.rightAllowed = Worlds.getPreviousWorld(world) >= 0;
		this.leftStrip.setPosition(this.stripX + this.root.getWidth(), this.stripY);
		this.rightStrip.setPosition(this.stripX - this.root.getWidth(), this.stripY);
		this.leftStrip.setVisible(false);
		this.rightStrip.setVisible(false);
	}
	
	/**
	 * Sliding back to touchStartX leaves the current strip at stripX. startBlocking comes before
	 * the tween is added, so no touch lands mid-slide.
	 */
	private void snapBack(float toX) {
		SlideAnimation animation = new SlideAnimation(toX, this.touchStartX);
		this.startBlocking();
		this.scene.addAnimation(animation);
	}
	
	/**
	 * The target lies one root width left of the start, so the next-world strip ends at stripX
	 * before shiftForwardTask rotates the strips.
	 */
	private void flingLeft(float toX) {
		SlideAnimation animation = new SlideAnimation(toX, this.touchStartX - this.root.getWidth());
		this.startBlocking();
		animation.setOnRepeat(this.shiftForwardTask);
		this.scene.addAnimation(animation);
	}
	
	private void flingRight(float toX) {
		SlideAnimation animation = new SlideAnimation(toX, this.touchStartX + this.root.getWidth());
		this.startBlocking();
		animation.setOnRepeat(this.shiftBackTask);
		this.scene.addAnimation(animation);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While hidden, or while a slide holds the block, touches are consumed but ignored.
		if(!this.visible) return true;
		if(this.isBlocking()) return true;
		float x = event.getX(), y = event.getY();
		int displayWidth = GameSettings.getWorldId();
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// The delete button toggles select mode, which blocks drags and flings and turns
				// taps on ready custom levels into deletes. A press elsewhere records the start
				// point and time and recomputes which swipe directions are allowed.
				if(this.deleteButton.isVisible() && this.deleteButton.containsPoint(x, y)) {
					this.selectMode = !this.selectMode;
					this.deleteButton.setActive(this.selectMode);
				} else if(this.backButton.containsPoint(x, y)) {
					this.host.requestReturn();
				} else {
					this.touchStartX = (int)x;
					this.touchDownTime = this.clock.getTime();
					this.dragging = false;
					this.touching = true;
					this.leftAllowed = Worlds.getNextWorld(displayWidth) >= 0;
					this.rightAllowed = Worlds.getPreviousWorld(displayWidth) >= 0;
					if(this.currentStrip.hitFrame(x, y)) {
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				// deltaX is positive when the finger moved left. Velocity is in pixels per second,
				// treating clock time as milliseconds: 300 px in 200 ms is 1500. With no elapsed
				// time the division gives infinity or NaN, and either cast falls outside the fling
				// range.
				float deltaX = this.touchStartX - x;
				long velocity = (long)(Math.abs(deltaX) / ((this.clock.getTime() - this.touchDownTime) / 1000f));
				boolean isFling = this.touching && !this.selectMode && velocity > this.minFlingVelocity && velocity < this.maxFlingVelocity;
				if(isFling && deltaX > 0 && this.leftAllowed) {
					this.flingLeft(x);
				} else if(isFling && deltaX < 0 && this.rightAllowed) {
					this.flingRight(x);
				} else if(!this.selectMode && this.dragging) {
					if(deltaX > 0 && deltaX > this.root.getWidth() / 4 && this.leftAllowed) {
						this.flingLeft(x);
					} else if(deltaX < 0 && deltaX < -this.root.getWidth() / 4 && this.rightAllowed) {
						this.flingRight(x);
					} else {
						this.snapBack(x);
					}
				} else if(this.pressedSlot != null && this.pressedSlot.containsPoint(x, y)) {
					if(displayWidth >= 10000) {
						// Custom-level state 0 opens the level, or deletes it in select mode.
						// State 1 picks a new image, state 3 opens the upgrade scene, and other
						// states do nothing.
						switch(Worlds.getCustomLevelState(displayWidth, this.pressedIndex)) {
							case 0:
								if(this.selectMode) {
									Worlds.deleteCustomLevel(this.scene.getContext(), GameSettings.getWorldId(), this.pressedIndex);
									// After a delete, the previous slot is selected if it is still
									// state 0; otherwise slot 0 is selected.
									if(Worlds.getCustomLevelState(displayWidth, this.pressedIndex > 0 ? this.pressedIndex - 1 : 0) == 0) {
										GameSettings.setSelectedImage(displayWidth, this.pressedIndex > 0 ? this.pressedIndex - 1 : 0);
									} else {
										GameSettings.setSelectedImage(displayWidth, 0);
									}
									// Shift the following thumbnails one step back and reload the last one
									PhotoFrame.PhotoFrameGroup[] frames = this.currentStrip.getFrames();
									// Example with pressedIndex 3: frames 3 to 13 take the bitmaps
									// of 4 to 14, and frame 14 reloads its thumbnail.
									for(int i = this.pressedIndex; i < 15; i++) {
										if(i < 14) {
											frames[i].setBitmap(frames[i + 1].getBitmap());
										} else {
											Bitmap bmp = Worlds.loadThumbnail(this.host.getContext(), this.bitmapLoader, displayWidth, i, this.thumbnailSize);
											frames[i].setBitmap(bmp);
										}
									}
									GameSettings.getPreferences().mode = -1;
									PreloadManager.getInstance().saveInBackground(this.host.getContext());
									this.selectMode = false;
									this.deleteButton.setActive(false);
									this.refreshLeft(true);
								} else {
									GameSettings.setSelectedImage(displayWidth, this.pressedIndex);
									this.host.enterGameSelectScene(false);
								}
								break;
							case 1:
								if(!this.selectMode) {
									this.requestPickImage();
								}
								break;
							case 3:
								if(!this.selectMode) {
									this.host.enterUpgradeScene(false, displayWidth, this.pressedIndex, true);
								}
								break;
						}
					} else {
						// Locked built-in levels open the share scene for lock type 3 and the
						// upgrade scene otherwise.
						if(Worlds.isLocked(displayWidth, this.pressedIndex)) {
							if(Worlds.getWorldLockType(displayWidth) == 3) {
								this.host.enterShareScene(false, displayWidth, this.pressedIndex, 0);
							} else {
								this.host.enterUpgradeScene(false, displayWidth, this.pressedIndex, false);
							}
						} else {
							GameSettings.setSelectedImage(displayWidth, this.pressedIndex);
							this.host.enterGameSelectScene(false);
						}
					}
				}
				// Every release or cancel clears the press and drag state.
				this.pressedSlot = null;
				this.dragging = false;
				this.touching = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(this.touching) {
					if(this.dragging) {
						this.dragTo(x);
					} else if(!this.selectMode && Math.abs(this.touchStartX - x) > this.touchSlop) {
						deltaX = this.touchStartX - x;
						this.dragging = true;
						if(deltaX > 0) {
							this.leftStrip.setVisible(this.leftAllowed && this.leftStrip.isLoaded() && Worlds.getNextWorld(displayWidth) == this.leftStrip.getLoadedWorld());
							this.rightStrip.setVisible(false);
						} else {
							this.leftStrip.setVisible(false);
							this.rightStrip.setVisible(this.rightAllowed && this.rightStrip.isLoaded() && Worlds.getPreviousWorld(displayWidth) == this.rightStrip.getLoadedWorld());
						}
						this.dragTo(x);
					}
				}
				break;
		}
		return true;
	}
}
