/*
 * Shows the world packs as a paged gallery of six thumbnail stacks in two rows of three, with a
 * back button, a title and two arrow stacks that preview the neighbouring pages. onEnter builds
 * the scene tree and frame textures once, then loadPage fills the six slots from
 * Worlds.getWorldOrder() for the current pageIndex. Tapping an arrow runs turnPage, which blocks
 * touch, fades the arrows out and slides the pages pane away. The slide's end callback reloads the
 * page on the host executor and slides the pane back in from the same side. A press and release
 * inside the same thumbnail stores the chosen world and opens the image selection scene.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.MotionEvent;

import java.util.ArrayList;

import se.rx.scenegl.InterpolatorCache;
import se.rx.gl.animation.AlphaTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.gl.api.Timeline;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.R;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.PhotoFrame.PhotoFrameGroup;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.effects.GlassPreview;

public class SelectPackScreen extends BaseScreen {

	private SceneNode rootPane;

	private SceneNode pagesPane;

	private boolean shown;

	private GlassPreview backButton;

	/**
	 * Thumbnail hit by the last down event, with its slot 0..5 below; the up, pointer-up or cancel
	 * handler reads them and then clears this.
	 */
	private SceneNode pressedThumb;

	private int pressedIndex;

	/**
	 * Zero-based page in the world order: page p covers order positions 6p to 6p+5.
	 */
	private int pageIndex;

	/**
	 * Photo size returned when the plain square frame is drawn; every thumbnail load on this
	 * screen uses it.
	 */
	private int thumbSize;

	private SceneNode prevPageGroup;

	private PhotoFrameGroup prevArrow;

	private SceneNode nextPageGroup;

	private PhotoFrameGroup nextArrow;

	/**
	 * Set by loadPage on the first and last page so touches on the arrow groups cannot turn past
	 * either end.
	 */
	private boolean prevDisabled;

	private boolean nextDisabled;

	/**
	 * Per slot, index 0 is the tall front frame and 1 and 2 are the tilted frames behind it,
	 * filled with thumbnail variants 0, 1 and 2 of one world.
	 */
	private PhotoFrameGroup thumbFrames[][] = new PhotoFrameGroup[6][3];

	private SceneNode thumbs[] = new SceneNode[6];

	private TextSprite thumbLabels[] = new TextSprite[6];

	private final Timeline clock;

	private final BitmapCache textures;

	private final BitmapUtils bitmapLoader;

	private final TweenPool animator;

	public SelectPackScreen(ImagineGameView host) {
		super(host);

		Resources res = host.getContext().getResources();

		clock = scene.getTimeSource();
		textures = scene.getBitmapCache();
		bitmapLoader = BitmapUtils.getInstance(res);
		animator = TweenPool.getInstance();
	}

	@Override
	public void onEnter() {
		// Spans the scene minus the ad strip and sits on the scene's bottom edge; it stays hidden
		// until the fade in.
		rootPane = new SceneNode(scene, scene.getWidth(), scene.getHeight() - host.getAdHeight());
		rootPane.setVisible(false);
		rootPane.alignTo(0f, 1f, scene, 0f, 1f);

		pagesPane = new SceneNode(scene, rootPane.getLeft(), rootPane.getTop(),
				(int)rootPane.getWidth(), (int)rootPane.getHeight());

		// Example: width 1280 and padding 10 give (320 - 20) * 240 / 740 = 97 for glassSide, then
		// 48 for the back icon and 58 for the title text.
		int glassSide = (int)(rootPane.getWidth() / 4f - 2 * host.getPadding()) * 240 / 740;
		int backSide = (int)(glassSide * 0.5f);
		int backHolosSide = (int)(glassSide * 0.6f);

		textures.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, glassSide, glassSide);
		textures.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, backSide, backSide);

		backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
		backButton.translate(host.getPadding(), host.getPadding() + host.getAdHeight());
		rootPane.addChild(backButton);

		// Cell side is the smaller of the width limit and half the height left under the back
		// button. Frames are 1000/1366 wide and 1150/1366 tall of a cell, so cellSide 273 gives
		// 199 by 229.
		int maxCellSide = (int)((rootPane.getWidth() - 4 * host.getPadding()) / 4.4700003f);
		int cellSide = Math.min((int)((rootPane.getHeight() - backButton.getHeight() - 3 * host.getPadding()) / 2f), maxCellSide);
		int frameWidth = cellSide * 1000 / 1366;
		int frameHeight = cellSide * 1150 / 1366;

		thumbSize = PhotoFrame.drawFrame(textures, frameWidth, 1);
		int thumbLabelSize = (int)(frameWidth * scene.getDimension(R.dimen.select_level_pack_label_text_multiplier));
		PhotoFrame.drawFrame(textures, R.drawable.frame_tall, frameWidth, frameHeight, 1, PhotoFrame.frameTallIds);
		PhotoFrame.drawFrame(textures, R.drawable.frame_gold, frameWidth, frameWidth, 1, PhotoFrame.framePremiumIds);
		PhotoFrame.drawFrame(textures, R.drawable.frame_tall_gold, frameWidth, frameHeight, 1, PhotoFrame.frameTallPremiumIds);

		TextSprite titleLabel = new TextSprite(scene, backHolosSide, scene.getString(R.string.header_select_image_pack), 0xFF000000);
		BitmapSprite titleBack = new BitmapSprite(scene, bitmapLoader.renderNinePatch(R.drawable.title_white, (int)(titleLabel.getWidth() + 1.5f * backHolosSide), glassSide));
		titleBack.alignTo(0.5f, 0f, rootPane, 0.5f, 0f);
		titleBack.translate(0, host.getPadding());
		titleLabel.alignTo(0.5f, 0.5f, titleBack, 0.5f, 0.5f);
		titleBack.addChild(titleLabel);
		rootPane.addChild(titleBack);

		SceneNode galleryRoot = new SceneNode(scene, 3 * cellSide, 2 * cellSide);
		galleryRoot.alignTo(0.5f, 1f, pagesPane, 0.5f, 1f);

		// Center the gallery vertically in the space below the title
		galleryRoot.translate(0f, -(pagesPane.getBounds().bottom - titleBack.getBounds().bottom - galleryRoot.getHeight()) / 2f);

		// Slot i = y * 3 + x; the first cell of row 1 hangs under thumbs[0], and every other cell
		// sits right of the previous one.
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 3; x++) {
				int i = y * 3 + x;

				thumbs[i] = new SceneNode(scene, cellSide, cellSide);

				if (x == 0) {
					if (y == 0)
						thumbs[i].alignTo(0f, 0f, galleryRoot, 0f, 0f);
					else
						thumbs[i].alignTo(0f, 0f, thumbs[0], 0f, 1f);
				}
				else
					thumbs[i].alignTo(0f, 0f, thumbs[i - 1], 1f, 0f);

				// The front frame uses the tall edge set, while the two back frames take the
				// default edges.
				thumbFrames[i][2] = PhotoFrame.createFrame(textures, scene);
				thumbFrames[i][1] = PhotoFrame.createFrame(textures, scene);
				thumbFrames[i][0] = PhotoFrame.createFrame(textures, scene, null, PhotoFrame.frameTallIds);

				thumbLabels[i] = new TextSprite(scene, thumbLabelSize, "", 0xFF000000);

				attachThumb(thumbs[i], thumbFrames[i][2], thumbFrames[i][1], thumbFrames[i][0], thumbLabels[i]);

				galleryRoot.addChild(thumbs[i]);
			}
		}

		// Half of the room left of the gallery after one cell; each arrow group is pushed outward
		// by it from the gallery edge.
		int sideRoom = (int)((galleryRoot.getLeft() - cellSide) / 2f);

		prevPageGroup = new SceneNode(scene, cellSide, cellSide);
		prevPageGroup.alignTo(1f, 0.5f, galleryRoot, 0f, 0.5f);
		prevPageGroup.translate(-sideRoom, 0f);
		prevPageGroup.setVisible(false);
		prevArrow = PhotoFrame.createFrame(textures, scene, null, PhotoFrame.frameTallIds);

		attachThumb(prevPageGroup, null, null, prevArrow, new TextSprite(scene, thumbLabelSize, scene.getString(R.string.label_more_previous), 0xFF000000));
		rootPane.addChild(prevPageGroup);

		nextPageGroup = new SceneNode(scene, cellSide, cellSide);
		nextPageGroup.alignTo(0f, 0.5f, galleryRoot, 1f, 0.5f);
		nextPageGroup.translate(sideRoom, 0f);
		nextPageGroup.setVisible(false);
		nextArrow = PhotoFrame.createFrame(textures, scene, null, PhotoFrame.frameTallIds);

		attachThumb(nextPageGroup, null, null, nextArrow, new TextSprite(scene, thumbLabelSize, scene.getString(R.string.label_more_next), 0xFF000000));
		rootPane.addChild(nextPageGroup);

		pagesPane.addChild(galleryRoot);

		// Six worlds per page
		pageIndex = Worlds.getWorldOrder().indexOf(GameSettings.getWorldId()) / 6;

		// Starts on the page holding the saved world, e.g. order position 8 gives page 1. A world
		// absent from the order gives -1 / 6, which Java truncates to page 0.
		loadPage();

		rootPane.addChild(pagesPane);
	}

	/**
	 * Either back frame may be null, as for the arrows. The back frames turn 15 and 30 degrees
	 * about their centres, and the label is centred at 45% down the face's bottom part.
	 */
	private void attachThumb(SceneNode node, SceneNode backLeft, SceneNode backRight, PhotoFrameGroup face, TextSprite label) {
		if (backLeft != null) {
			backLeft.alignTo(0.5f, 0f, node, 0.5f, 0.093704246f, true);
			backLeft.setRotationRelativePivot(30f, 0.5f, 0.5f);
			node.addChild(backLeft);
		}

		if (backRight != null) {
			backRight.alignTo(0.5f, 0f, node, 0.5f, 0.093704246f, true);
			backRight.setRotationRelativePivot(15f, 0.5f, 0.5f);
			node.addChild(backRight);
		}

		face.alignTo(0.5f, 0f, node, 0.5f, 0.093704246f, true);
		node.addChild(face);

		label.alignTo(0.5f, 0.5f, face.getBottom(), 0.5f, 0.45f);
		node.addChild(label);
	}

	/**
	 * Example with 14 worlds: page 2 shows order positions 12 and 13 and hides slots 2 to 5, and
	 * the next arrow stays off because (14 - 1) / 6 = 2.
	 */
	private void loadPage() {
		ArrayList<Integer> worldOrder = Worlds.getWorldOrder();
		int worlds = worldOrder.size();

		// For a page index above worlds / 6 the slots keep their old content and only the arrow
		// checks below run.
		if (pageIndex <= worlds / 6) {
			int i;

			for (i = 0; i < 6; i++) {
				if (pageIndex * 6 + i < worlds) {
					int worldId = worldOrder.get(pageIndex * 6 + i);

					thumbFrames[i][0].setBitmap(Worlds.loadThumbnail(host.getContext(), bitmapLoader, worldId, 0, thumbSize));
					thumbFrames[i][1].setBitmap(Worlds.loadThumbnail(host.getContext(), bitmapLoader, worldId, 1, thumbSize));
					thumbFrames[i][2].setBitmap(Worlds.loadThumbnail(host.getContext(), bitmapLoader, worldId, 2, thumbSize));

					// Locked worlds get gold back frames. The front frame is also gold unless the
					// lock type is 1.
					if (Worlds.isLocked(worldId, 1)) {
						if (Worlds.getWorldLockType(worldId) != 1) {
							thumbFrames[i][0].setEdgeBitmaps(textures, PhotoFrame.frameTallPremiumIds);
						}
						else {
							thumbFrames[i][0].setEdgeBitmaps(textures, PhotoFrame.frameTallIds);
						}

						thumbFrames[i][1].setEdgeBitmaps(textures, PhotoFrame.framePremiumIds);
						thumbFrames[i][2].setEdgeBitmaps(textures, PhotoFrame.framePremiumIds);
					}
					else {
						thumbFrames[i][0].setEdgeBitmaps(textures, PhotoFrame.frameTallIds);
						thumbFrames[i][1].setEdgeBitmaps(textures, PhotoFrame.frameIds);
						thumbFrames[i][2].setEdgeBitmaps(textures, PhotoFrame.frameIds);
					}

					thumbLabels[i].setText(Worlds.getWorldTitle(scene, worldId));
					// Realigned after setText, because the label's size follows its new text.
					thumbLabels[i].alignTo(0.5f, 0.5f, thumbFrames[i][0].getBottom(), 0.5f, 0.45f);

					thumbs[i].setVisible(true);
				}
				else
					thumbs[i].setVisible(false);
			}
		}

		// The previous arrow shows the last world of the page before, e.g. order position 5 for
		// page 1.
		if (pageIndex != 0) {
			int prevWorld = worldOrder.get(pageIndex * 6 - 1);
			prevArrow.setBitmap(Worlds.loadThumbnail(host.getContext(), bitmapLoader, prevWorld, 0, thumbSize));
			fadeArrowIn(prevPageGroup, clock.getTime());
			prevDisabled = false;
		}
		else
			prevDisabled = true;

		// The next arrow shows the first world of the following page, e.g. position 12 for page 1.
		if (pageIndex != (worlds - 1) / 6) {
			int nextWorld = worldOrder.get((pageIndex + 1) * 6);
			nextArrow.setBitmap(Worlds.loadThumbnail(host.getContext(), bitmapLoader, nextWorld, 0, thumbSize));
			fadeArrowIn(nextPageGroup, clock.getTime());
			nextDisabled = false;
		}
		else
			nextDisabled = true;
	}

	/**
	 * Fade tweens call this on repeat to end the blocking that fadeArrowIn and fadeArrowOut start.
	 */
	private final Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			stopBlocking();
		}
	};

	protected void fadeArrowIn(SceneNode node, long time) {
		// Fades linearly from the current alpha to 255 over 200 clock units, starting at the given
		// time, and blocks touch until the repeat callback.
		AlphaTween tween = TweenPool.getInstance().obtainAlpha(node, node.getAlpha(), 255, 200, InterpolatorCache.linear());

		tween.setStartTime(time);
		tween.setStartVisible(true);
		tween.setOnRepeat(refreshRunnable);
		startBlocking();

		scene.addAnimation(tween);
	}

	protected void fadeArrowOut(SceneNode node, long time) {
		// Same as fadeArrowIn but toward alpha 0 and without marking the node visible at start.
		AlphaTween tween = TweenPool.getInstance().obtainAlpha(node, node.getAlpha(), 0, 200, InterpolatorCache.linear());

		tween.setStartTime(time);
		tween.setOnRepeat(refreshRunnable);
		startBlocking();

		scene.addAnimation(tween);
	}

	@Override
	public void onExit() {
		// Cached bitmaps no longer in use are recycled when the screen closes.
		textures.recycleUnused();
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
		// Adds the layer and fades it in whatever hasFocus is; touches are accepted only from here
		// on.
		scene.addLayer(rootPane);

		fadeIn(rootPane, clock.getTime());
		shown = true;
	}

	@Override
	public void setPaused(boolean pause) {
		// Touch is cut off first, then the root fades out, for any value of pause.
		shown = false;

		fadeOut(rootPane, true, clock.getTime());
	}

	private boolean turningForward = false;

	/**
	 * Moves pageIndex first, so the later loadPage reads the new page. The direction is saved for
	 * the slide in, and blocking lasts until refreshTask runs after it.
	 */
	private void turnPage(boolean next) {
		if (next)
			pageIndex++;
		else
			pageIndex--;

		turningForward = next;

		startBlocking();

		long time = clock.getTime();

		if (prevPageGroup.isVisible())
			fadeArrowOut(prevPageGroup, time);
		if (nextPageGroup.isVisible())
			fadeArrowOut(nextPageGroup, time);

		slideOut(pagesPane, next, false, time, loadPageRunnable);
	}

	final Runnable loadPageRunnable = new Runnable() {

		@Override
		public void run() {
			// Each turn builds a new task, since an AsyncTask runs only once.
			createPageTask().executeOnExecutor(host.getExecutor());
		}
	};

	final AsyncTask<Void, Void, Void> createPageTask() {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {}

			@Override
			protected Void doInBackground(Void... params) {
				// The page loads off the UI thread; onPostExecute then slides the filled pane back
				// in on the same side it left.
				loadPage();

				System.gc();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				slideIn(pagesPane, turningForward, clock.getTime(), refreshTask);
			}
		};
	}

	final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			stopBlocking();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while hidden or while a page turn or arrow fade holds the block.
		if (!shown || isBlocking())
			return true;

		float pX = event.getX();
		float pY = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (backButton.containsPoint(pX, pY))
					host.requestReturn();
				else if (!prevDisabled && prevPageGroup.containsPoint(pX, pY))
					turnPage(false);
				else if (!nextDisabled && nextPageGroup.containsPoint(pX, pY))
					turnPage(true);
				else {
					// The first visible thumb under the pointer is recorded; the world is chosen
					// only on release.
					for (int i = 0; i < 6; i++) {
						if (thumbs[i].isVisible() && thumbs[i].containsPoint(pX, pY)) {
							pressedThumb = thumbs[i];
							pressedIndex = i;

							return true;
						}
					}
				}

				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (pressedThumb != null) {
					if (pressedThumb.containsPoint(pX, pY)) {
						// Cancel is handled like a release: selection happens only if the pointer
						// is still inside the pressed thumb, using order position pageIndex * 6 +
						// slot with variant 0.
						GameSettings.setSelectedImage(Worlds.getWorldOrder().get(pageIndex * 6 + pressedIndex), 0);
						host.enterImageSelectScene(false);
					}
					pressedThumb = null;
				}

				break;

		}

		return true;
	}
}
