/*
 * Shows one premium world's thumbnail in a tilted gold frame beside a dark panel, under a title,
 * with a gold share button and a back button. The pack and level ids from the constructor choose
 * the thumbnail. onEnter sizes every texture from the scene width and padding and builds the tree
 * under pageRoot. onFocusChanged adds it as a layer and fades it in. Touch handling is live only
 * between that and setPaused. A press on the share button sends a plain-text share through the
 * system chooser.
 */
package se.rx.imageine.jigsaw;

import android.content.Intent;
import android.content.res.Resources;
import android.view.MotionEvent;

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
import se.rx.imageine.codec.PreloadManager;
import se.rx.imageine.effects.GlassPreview;
import se.rx.imageine.effects.GlassToggleButton;

public class SharePremiumScreen extends BaseScreen {

	private final int packId;

	private final int levelId;

	private final int variantId;

	private boolean shown;

	private SceneNode pageRoot;

	private GlassPreview backButton;

	private GlassToggleButton shareButton;

	private final Timeline clock;

	private final BitmapCache textures;

	private final BitmapUtils bitmapLoader;

	private final TweenPool animator;

	public SharePremiumScreen(ImagineGameView host, int packId, int levelId, int variantId) {
		super(host);

		Resources res = host.getContext().getResources();

		clock = scene.getTimeSource();
		textures = scene.getBitmapCache();
		bitmapLoader = BitmapUtils.getInstance(res);
		animator = TweenPool.getInstance();
		this.packId = packId;
		this.levelId = levelId;
		this.variantId = variantId;
	}

	@Override
	public void onEnter() {
		pageRoot = new SceneNode(scene, scene.getWidth(), scene.getHeight());
		pageRoot.alignTo(0f, 1f, scene, 0f, 1f);

		// Example: width 1280 and padding 10 give cellWidth 300, glassSide 97, facebookSide 75, a
		// 37 pixel icon and a 48 pixel back icon.
		int cellWidth = (int)(pageRoot.getWidth() / 4f - 2 * host.getPadding());
		int glassSide = cellWidth * 240 / 740;
		int facebookSide = cellWidth * 240 / 960;
		int facebookIconSide = (int)(facebookSide * 0.5f);
		int backSide = (int)(glassSide * 0.5f);
		int buttonTextSize = (int)(facebookSide * scene.getDimension(R.dimen.upgrade_to_premium_small_button_text_multiplier));
		scene.getDimension(R.dimen.upgrade_to_premium_text_multiplier);
		int groupTextSize = (int)(glassSide * scene.getDimension(R.dimen.upgrade_to_premium_header_text_multiplier));
		int titleTextSize = (int)(glassSide * scene.getDimension(R.dimen.upgrade_to_premium_title_text_multiplier));

		textures.putDrawable(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, glassSide, glassSide);
		textures.putDrawable(R.id.SHARE_OR_LIKE_FACEBOOK_HOLO, R.drawable.facebook_holo, facebookIconSide, facebookIconSide);
		textures.putDrawable(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, backSide, backSide);

		backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
		backButton.translate(host.getPadding(), host.getPadding());
		pageRoot.addChild(backButton);

		// The frame side is the smaller of the width left after three paddings over 3.5 (357 at
		// width 1280) and 80% of the height under the back button.
		int maxFrameSize = (int)((pageRoot.getWidth() - 3 * host.getPadding()) / 3.5f);
		int frameSize = Math.min((int)((pageRoot.getHeight() - backButton.getHeight() - 3 * host.getPadding()) * 0.8f), maxFrameSize);

		PhotoFrame.drawFrame(textures, R.drawable.frame_gold, frameSize, frameSize, 1, PhotoFrame.framePremiumIds);
		// The gold button window is 1.2 times the cell width by 1.2 times facebookSide.
		textures.putDrawable(R.id.GLASS_BUTTON_GOLD, R.drawable.glass_text_window_gold, (int)(1.2f * cellWidth), (int)(1.2f * facebookSide));

		// The returned photo size is handed to the thumbnail load.
		int photoSize = PhotoFrame.drawFrame(textures, R.drawable.frame_gold, frameSize, frameSize, 1, PhotoFrame.framePremiumIds);
		// packId selects the world and levelId the thumbnail variant.
		BitmapSprite photo = new BitmapSprite(scene, Worlds.loadThumbnail(host.getContext(), bitmapLoader, packId, levelId, photoSize));
		PhotoFrameGroup frame = PhotoFrame.createFrame(textures, scene, photo, PhotoFrame.framePremiumIds);
		// Tilted in 3D and centred at a quarter of the width and 55% of the height.
		frame.setRotation3D(0f, -20f, -15f);
		frame.alignTo(0.5f, 0.5f, pageRoot, 0.25f, 0.55f, true);
		pageRoot.addChild(frame);

		SceneNode sharePane = new SceneNode(scene);

		TextSprite groupLabel = new TextSprite(scene, groupTextSize, scene.getString(R.string.header_share_unlock), 0xFFFFD700);
		TextSprite textLabel = new TextSprite(scene, groupTextSize, scene.getString(R.string.text_share_on_facebook), 0xFFFFFFFF, scene.getWidth() / 2 - host.getPadding());
		// The panel is half the scene wide plus one padding, while the body text wraps at half the
		// width minus one padding. Its height is both labels plus two paddings.
		SceneNode group = new SceneNode(scene, scene.getWidth() / 2 + host.getPadding(), (int)(textLabel.getHeight() + groupLabel.getHeight() + 2 * host.getPadding()));
		group.setBackgroundColor(0xBB000000);

		groupLabel.alignTo(0.5f, 0f, group, 0.5f, 0f);
		groupLabel.translate(0f, host.getPadding());
		group.addChild(groupLabel);

		textLabel.alignTo(0.5f, 0f, groupLabel, 0.5f, 1f);
		group.addChild(textLabel);

		sharePane.addChild(group);
		// Bounds are fitted to the panel first so the button can be aligned under it; adding the
		// button then grows them.
		sharePane.fitBoundsToAllChildren();

		shareButton = new GlassToggleButton(scene, scene.getString(R.string.button_share), buttonTextSize, true, false, R.id.GLASS_BUTTON_GOLD, R.id.SHARE_OR_LIKE_FACEBOOK_HOLO);
		shareButton.alignTo(0.5f, 0f, sharePane, 0.5f, 1f);
		shareButton.translate(0f, host.getPadding());
		sharePane.addChildAndGrowBounds(shareButton);

		TextSprite titleLabel = new TextSprite(scene, titleTextSize, scene.getString(R.string.header_share_on_facebook), 0xFF000000);
		BitmapSprite titleBack = new BitmapSprite(scene, bitmapLoader.renderNinePatch(R.drawable.title_white, (int)(titleLabel.getWidth() + 1.5f * titleTextSize), glassSide));
		titleBack.alignTo(0.5f, 0f, pageRoot, 0.5f, 0f);
		titleBack.translate(0f, host.getPadding());
		titleBack.snapPositionToPixels();
		titleLabel.alignTo(0.5f, 0.5f, titleBack, 0.5f, 0.5f);
		titleBack.addChild(titleLabel);
		pageRoot.addChild(titleBack);

		// The pane is centred at 67% of the width, lowered by half facebookSide and snapped to
		// whole pixels.
		sharePane.alignTo(0.5f, 0.5f, pageRoot, 0.67f, 0.5f);
		sharePane.translate(0f, facebookSide / 2);
		sharePane.snapPositionToPixels();
		pageRoot.addChild(sharePane);
	}
	
	@Override
	public void onExit() {
		// Cached bitmaps no longer in use are recycled when the screen closes.
		textures.recycleUnused();
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
		// Adds the layer and fades it in whatever hasFocus is.
		scene.addLayer(pageRoot);

		fadeIn(pageRoot, clock.getTime());
		shown = true;
	}

	@Override
	public void setPaused(boolean pause) {
		// Touch is cut off before the fade out, for any value of pause.
		shown = false;

		fadeOut(pageRoot, true, clock.getTime());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed, and nothing happens while hidden or blocked.
		if (!shown || isBlocking())
			return true;

		float pX = event.getX();
		float pY = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (backButton.containsPoint(pX, pY))
					host.requestReturn();
				else if (shareButton != null && shareButton.containsPoint(pX, pY)) {
					// A plain-text send intent carrying a subject and a body, opened through the
					// chooser so the user picks the target.
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

					String shareBody = "https://play.google.com/store/apps/details?id=se.rx.imageine";
					String subject = "Play IMAGEine";

					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

					// Sound is turned on and the state is saved before the chooser opens.
					GameSettings.setSoundOn(true);
					PreloadManager.getInstance().saveInBackground(host.getContext());

					try {
						scene.getContext().startActivity(Intent.createChooser(shareIntent, "Share IMAGEine"));
					}
					catch (Exception e) {}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Release events need no action on this screen.
				break;
		}

		return true;
	}
}
