/*
 * Builds and runs a full-screen upgrade offer: two tilted, gold-framed thumbnails, a message
 * panel, side-by-side free and premium feature columns, an upgrade button and a titled header.
 * onEnter creates the whole node tree and registers the bitmaps it needs, with every size derived
 * from a quarter of the scene width. onFocusChanged then adds the tree as a layer and fades it in,
 * and setPaused fades it out. Touches are ignored until the screen is active; after that, the
 * close button asks the host to return and the upgrade button opens the premium store listing.
 */
package se.rx.imageine.jigsaw;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.gl.animation.TweenPool;
import se.rx.imageine.R;
import se.rx.imageine.ImagineGameView;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.GlassToggleButton;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.texture.BitmapUtils;
import se.rx.gl.api.Timeline;

public class UpgradeScene extends BaseScreen {

	private final Timeline clock;
	private final BitmapCache sprites;
	private final BitmapUtils bitmaps;
	private final TweenPool animator;

	/**
	 * Gates touch handling. It is set in onFocusChanged and cleared in setPaused, so taps before
	 * the fade-in or during the fade-out do nothing.
	 */
	private boolean active;

	private SceneNode root;
	private GlassToggleButton upgradeButton;
	private GlassPreview closeButton;

	/**
	 * Chooses both which two thumbnails are shown and which message text appears above the
	 * columns.
	 */
	private final boolean onlyOneCustomImage;
	private final int world;
	private final int image;

	public UpgradeScene(ImagineGameView host, int world, int image, boolean onlyOneCustomImage) {
		super(host);

		final Resources resources = host.getContext().getResources();

		this.clock = this.scene.getTimeSource();
		this.sprites = this.scene.getBitmapCache();
		this.bitmaps = BitmapUtils.getInstance(resources);
		this.animator = TweenPool.getInstance();

		this.world = world;
		this.image = image;
		this.onlyOneCustomImage = onlyOneCustomImage;
	}

	@Override public void onEnter() {
		root = new SceneNode(scene, scene.getWidth(), scene.getHeight());
		root.alignTo(0, 1, scene, 0, 1);

		final int panelColor = 0xbb000000;

		// Base unit for the sizes that follow: a quarter of the width minus two paddings. With
		// width 1280 and padding 16 this gives 320 - 32 = 288.
		final int maxThumb = (int) (root.getWidth() / 4.0f - 2 * host.getPadding());

		// Multiplying by 240 before the integer divisions keeps precision. With maxThumb 288 the
		// index is 69120, which gives smallButtonTextSize 72 and mediumTextSize 93 (69120 / 740 =
		// 93.4, truncated).
		final int textSizeIndex = maxThumb * 240;
		final int smallButtonTextSize = textSizeIndex / 960;
		final int mediumTextSize = textSizeIndex / 740;

		// Icons are half their text size. With the numbers above, the upgrade icon is 36 and the
		// close icon is 46.
		final int upgradeIconSize = (int) (smallButtonTextSize * 0.50f);
		final int closeIconSize = (int) (mediumTextSize * 0.50f);

		// Final text sizes scale the two base sizes by per-device multipliers held in dimension
		// resources.
		final int buttonTextSize = (int) (smallButtonTextSize * scene.getDimension(R.dimen.upgrade_to_premium_small_button_text_multiplier));
		final int smallTextSize = (int) (mediumTextSize * scene.getDimension(R.dimen.upgrade_to_premium_text_multiplier));
		final int messageTextSize = (int) (mediumTextSize * scene.getDimension(R.dimen.upgrade_to_premium_header_text_multiplier));
		final int titleTextSize = (int) (mediumTextSize * scene.getDimension(R.dimen.upgrade_to_premium_title_text_multiplier));

		// Registers the bitmaps under ids at the computed sizes. The glass preview and the close
		// button built next refer to them by id, so these calls must come first.
		sprites.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, mediumTextSize, mediumTextSize);
		sprites.putDrawable(R.id.MAIN_MENU_UPGRADE_HOLO, R.drawable.upgrade_holo, upgradeIconSize, upgradeIconSize);
		sprites.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, closeIconSize, closeIconSize);

		closeButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
		closeButton.translate(host.getPadding(), host.getPadding());
		root.addChild(closeButton);

		// The frame is the smaller of a 3.5th of the padded width and 80% of the height left under
		// the close button. With 1280 by 720, padding 16 and a 93-pixel button: min(352, (720 - 93
		// - 48) * 0.8 = 463) = 352.
		final int frameSize = (int) ((root.getWidth() - 3 * host.getPadding()) / 3.5f);
		final int windowFrameMinHeight = (int) ((root.getHeight() - closeButton.getHeight() - 3 * host.getPadding()) * 0.8f);
		final int frameHeight = Math.min(windowFrameMinHeight, frameSize);

		PhotoFrame.drawFrame(sprites, R.drawable.frame_gold, frameHeight, frameHeight, 1, PhotoFrame.framePremiumIds);

		// Gold background for the upgrade button, 1.2 times maxThumb wide by 1.2 times the button
		// text size tall. With the numbers above that is 345 by 86.
		sprites.putDrawable(R.id.GLASS_BUTTON_GOLD, R.drawable.glass_text_window_gold, (int) (maxThumb * 1.2f), (int) (smallButtonTextSize * 1.2f));

		final int world0, image0, world1, image1;

		// With onlyOneCustomImage, two fixed sample images are shown. Otherwise the current image
		// and a neighbour in the same world are shown.
		if(onlyOneCustomImage) {
			world0 = 8;
			image0 = 7;
			world1 = 7;
			image1 = 3;
		} else {
			world0 = world1 = this.world;
			image0 = image;
			// The neighbour is normally the next image, but at 14 it steps back instead. So image
			// 14 pairs with 13, and image 3 pairs with 4.
			image1 = (image == 14) ? image - 1 : image + 1;
		}

		// The returned photo size is passed to thumbnail loading for both photos.
		final int photoSize = PhotoFrame.drawFrame(sprites, R.drawable.frame_gold, frameHeight, frameHeight, 1, PhotoFrame.framePremiumIds);

		// Both thumbnails are loaded at the photo size returned by the frame drawing. They are
		// then placed at 25% and 75% of the width, 55% down, with mirrored rotations.
		PhotoFrame.PhotoFrameGroup group0 = PhotoFrame.createFrame(sprites, scene,
				new BitmapSprite(scene,
						Worlds.loadThumbnail(host.getContext(), bitmaps, world0, image0, photoSize)),
				PhotoFrame.framePremiumIds);
		group0.setRotation3D(0,  -20, -15);
		group0.alignTo(.5f, .5f, root, .25f, .55f, true);
		root.addChild(group0);

		PhotoFrame.PhotoFrameGroup group1 = PhotoFrame.createFrame(sprites, scene,
				new BitmapSprite(scene,
						Worlds.loadThumbnail(host.getContext(), bitmaps, world1, image1, photoSize)),
				PhotoFrame.framePremiumIds);
		group1.setRotation3D(0,  20, 15);
		group1.alignTo(.5f, .5f, root, .75f, .55f, true);
		root.addChild(group1);

		SceneNode stack = new SceneNode(scene);

		// Header and text colours distinguish the two columns: white for the free column and gold
		// for the premium one.
		final TextSprite freeHeader = new TextSprite(scene, titleTextSize, scene.getString(R.string.header_free), 0xffffffff);
		final TextSprite premiumHeader = new TextSprite(scene, titleTextSize, scene.getString(R.string.header_premium), 0xffffd700);

		final TextSprite freeImages = new TextSprite(scene, smallTextSize, scene.getFormattedString(R.string.text_images_free, Worlds.getWorldCount()), 0xffffffff);
		final TextSprite premiumImages = new TextSprite(scene, smallTextSize, scene.getFormattedString(R.string.text_images_free, Worlds.getLevelCount()), 0xffffd700);

		final TextSprite freeAds = new TextSprite(scene, smallTextSize, scene.getString(R.string.text_ads_free), 0xffffffff);
		final TextSprite premiumAds = new TextSprite(scene, smallTextSize, scene.getString(R.string.text_ads_premium), 0xffffd700);

		final TextSprite freeCustomImages = new TextSprite(scene, smallTextSize, scene.getString(R.string.text_custom_images_free), 0xffffffff);
		final TextSprite premiumCustomImages = new TextSprite(scene, smallTextSize, scene.getString(R.string.text_custom_images_premium), 0xffffd700);

		SceneNode freeStack = new SceneNode(scene);
		SceneNode premiumStack = new SceneNode(scene);

		freeStack.setBackgroundColor(panelColor);
		freeStack.addChild(freeHeader);
		// Each line is centred under the previous one. The 1.1 factor leaves a small gap below the
		// header, and fitBoundsToAllChildren then sizes each stack to its lines.
		freeAds.alignTo(.5f, 0, freeHeader, .5f, 1.1f);
		freeStack.addChild(freeAds);
		freeImages.alignTo(.5f, 0, freeAds, .5f, 1);
		freeStack.addChild(freeImages);
		freeCustomImages.alignTo(.5f, 0, freeImages, .5f, 1);
		freeStack.addChild(freeCustomImages);
		freeStack.fitBoundsToAllChildren();

		premiumStack.setBackgroundColor(panelColor);
		premiumStack.addChild(premiumHeader);
		premiumAds.alignTo(.5f, 0, premiumHeader, .5f, 1.1f);
		premiumStack.addChild(premiumAds);
		premiumImages.alignTo(.5f, 0, premiumAds, .5f, 1);
		premiumStack.addChild(premiumImages);
		premiumCustomImages.alignTo(.5f, 0, premiumImages, .5f, 1);
		premiumStack.addChild(premiumCustomImages);
		premiumStack.fitBoundsToAllChildren();

		final float columnCount = 2;
		// Both columns share the width of the wider stack plus two paddings. With a free width of
		// 300, a premium width of 340 and padding 16, columnWidth is 372, freePadx is (372 - 300)
		// / 2 = 36, and premiumPadx falls back to 16.
		final float columnWidth = Math.max(freeStack.getWidth(), premiumStack.getWidth()) + 2 * host.getPadding();

		// Center the narrower column inside the shared column width.
		final float freePadx = (freeStack.getWidth() < premiumStack.getWidth()) ? (columnWidth - freeStack.getWidth()) / 2 : host.getPadding();
		final float premiumPadx = (premiumStack.getWidth() < freeStack.getWidth()) ? (columnWidth - premiumStack.getWidth()) / 2 : host.getPadding();

		// Widens each stack's bounds to the full column width, starting its pad to the left of the
		// text, and adds one padding above and two below.
		final RectF freeRect = freeStack.getBounds();
		freeRect.left -= freePadx;
		freeRect.right = freeRect.left + columnWidth;
		freeRect.top -= host.getPadding();
		freeRect.bottom += 2 * host.getPadding();

		final RectF premiumRect = premiumStack.getBounds();
		premiumRect.left -= premiumPadx;
		premiumRect.right = premiumRect.left + columnWidth;
		premiumRect.top -= host.getPadding();
		premiumRect.bottom += 2 * host.getPadding();

		// The message wraps to two column widths minus one padding. Its text depends on
		// onlyOneCustomImage; the premium-only count is the level count minus the world count.
		TextSprite onlyOneBeingClickedText = onlyOneCustomImage
				? new TextSprite(scene, messageTextSize, scene.getFormattedString(R.string.text_upgrade_only_one_custom_image), 0xffffffff, (int) (columnWidth * columnCount - host.getPadding()))
				: new TextSprite(scene, messageTextSize, scene.getFormattedString(R.string.text_upgrade_premium_only_image_clicked, Worlds.getLevelCount() - Worlds.getWorldCount()), 0xffffffff, (int) (columnWidth * columnCount - host.getPadding()));

		// The panel is two columns plus one padding wide and the text height plus two paddings
		// tall. The text is top-aligned and moved down one padding, which leaves equal margins
		// above and below it.
		int padx = (int) (columnWidth * columnCount + host.getPadding());
		SceneNode freeMessageStack = new SceneNode(scene, padx, (int) (onlyOneBeingClickedText.getHeight() + host.getPadding() * 2));
		freeMessageStack.setBackgroundColor(panelColor);

		onlyOneBeingClickedText.alignTo(.5f, 0, freeMessageStack, .5f, 0f);
		onlyOneBeingClickedText.translate(0, host.getPadding());
		freeMessageStack.addChild(onlyOneBeingClickedText);

		stack.addChild(freeMessageStack);

		// The free column hangs from the panel's bottom-left corner and the premium column from
		// its bottom-right, each one padding lower.
		freeStack.alignTo(0f, 0f, freeMessageStack, 0f, 1);
		freeStack.translate(0, host.getPadding());
		stack.addChild(freeStack);

		premiumStack.alignTo(1f, 0f, freeMessageStack, 1f, 1f);
		premiumStack.translate(0, host.getPadding());
		stack.addChild(premiumStack);
		// Bounds are fitted before the button is placed, so the button aligns to the bottom of the
		// columns. The grow-bounds adds that follow keep the button and header inside the stack
		// for the final alignment.
		stack.fitBoundsToAllChildren();

		upgradeButton = new GlassToggleButton(scene, scene.getString(R.string.button_upgrade_now), buttonTextSize, true, false, R.id.GLASS_BUTTON_GOLD,R.id.MAIN_MENU_UPGRADE_HOLO);
		upgradeButton.alignTo(.5f, 0f, stack, .5f, 1);
		upgradeButton.translate(0, host.getPadding());
		stack.addChildAndGrowBounds(upgradeButton);

		final TextSprite infoHeaderText = new TextSprite(scene, titleTextSize,
				scene.getString(R.string.header_upgrade_information), 0xFF000000);

		// The nine-patch title bar is the header text width plus 1.5 title sizes wide and
		// mediumTextSize tall. It sits one padding above the stack, with the text centred on it.
		final BitmapSprite header = new BitmapSprite(scene,
				bitmaps.renderNinePatch(R.drawable.title_white, (int) (infoHeaderText.getWidth() + titleTextSize * 1.5f), mediumTextSize));
		header.alignTo(.5f, 1f, stack, .5f, 0f);
		header.translate(0, -host.getPadding());

		infoHeaderText.alignTo(.5f, .5f, header, .5f, .5f);

		header.addChild(infoHeaderText);

		stack.addChildAndGrowBounds(header);

		// Because the header has grown the stack's bounds, pinning the stack's top one padding
		// below the root's top keeps the header on screen.
		stack.alignTo(.5f, 0f, root, .5f, 0);
		stack.translate(0, host.getPadding());

		stack.snapPositionToPixels();
		root.addChild(stack);
	}

	@Override public void onExit() {
		// Releases cached bitmaps no longer in use, including those registered in onEnter.
		sprites.recycleUnused();
	}

	@Override public void onFocusChanged(boolean gameHasFocus) {
		// The focus flag is not consulted: any focus change adds the layer, fades it in and
		// activates touches.
		scene.addLayer(root);
		fadeIn(root, clock.getTime());

		active = true;
	}

	@Override public void setPaused(boolean paused) {
		this.active = false;
		fadeOut(root, true, clock.getTime());
	}

	/**
	 * Every event is consumed, even when inactive. Only down and pointer-down presses act, and the
	 * close button is tested first, so a point inside both only returns.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		if (!active) return true;
		if (isBlocking()) return true;

		final float x = event.getX(), y = event.getY();

		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (closeButton.containsPoint(x, y)) {
					host.requestReturn();
				} else if (upgradeButton != null && upgradeButton.containsPoint(x, y)) {
					try {
						// Opens the store app by its market URI. If no activity handles that
						// scheme, the same listing opens as a web URL instead.
						scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.rx.imageine.premium")));
					} catch(ActivityNotFoundException e) {
						scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=se.rx.imageine.premium")));
					}
				}
				break;
		}
		return true;
	}
}
