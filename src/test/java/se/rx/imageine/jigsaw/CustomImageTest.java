/*
 * Tests custom images end to end on Robolectric: the storage permission request, the picker
 * result, cropping, the stored file, the strip thumbnail and playing on the image. It also covers
 * deleting images, the one-image limit of the free game and failed saves. The Pictures provider
 * answers MediaStore DATA queries with paths in the cache directory. picture() writes a
 * four-quadrant bitmap there and registers its stream with the shadow content resolver. The Worlds
 * statics are reset before and after every test, so no test sees another's images. The last test
 * checks BitmapUtils.loadBitmap directly for subsampling, EXIF rotation, missing pictures and
 * download Uris.
 */
package se.rx.imageine.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapUtils;
import se.rx.imageine.Player;
import se.rx.imageine.R;
import se.rx.imageine.cache.PhotoFrame;
import se.rx.imageine.cache.Worlds;
import se.rx.imageine.codec.StateStore;

/**
 * Custom images (issue 5): the add slot asks for the storage permission, sends the image picker,
 * CropScreen cuts the square that Worlds.saveCustomImage stores, the strip shows it and a game
 * plays on it; the strip's delete mode removes it; one free custom image at most.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomImageTest {

	/**
	 * The host's gallery: answers the MediaStore DATA path of the pictures a run makes. Their
	 * streams are registered with the resolver (a provider's ParcelFileDescriptor cannot be closed
	 * on this JVM); any other Uri has no picture.
	 */
	public static class Pictures extends ContentProvider {
		/**
		 * setUp registers the provider under this authority, and every picture Uri is built on it.
		 */
		static final String AUTHORITY = "se.rx.imageine.test.pictures";

		@Override public boolean onCreate() { return true; }

		/**
		 * Every query answers exactly one row, whatever the projection. The path is the cache file
		 * named by the Uri's last segment, even if no such file exists.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath() });
			return cursor;
		}

		/**
		 * Streams come only from the suppliers registered with the shadow resolver, never from
		 * this method.
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			throw new FileNotFoundException(uri.toString());
		}

		@Override public String getType(Uri uri) { return "image/*"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The provider must be registered before any picture Uri is resolved.
		Robolectric.setupContentProvider(Pictures.class, Pictures.AUTHORITY);
		// The same reset runs as the @After, so a test starts and ends with no custom images.
		noCustomImages();
	}

	@After
	public void noCustomImages() {
		// Worlds keeps its catalogue in statics, which outlive an Imageine in this JVM.
		Worlds.getCustomIds().clear();
		// Besides the id list, the level state and the world order kept in statics are reset.
		Worlds.restoreState(0, 0);
		ReflectionHelpers.setStaticField(Worlds.class, "worldOrder", null);
	}

	/** A picture of four coloured quadrants (red, green / blue, yellow) in the cache, served by content Uri. */
	private Uri picture(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		for (int i = 0; i < 4; i++) {
			paint.setColor(colors[i]);
			// Column is i % 2 and row is i / 2. For a 600 x 400 picture, red fills 0..300 x 0..200
			// and yellow fills 300..600 x 200..400.
			canvas.drawRect(i % 2 * w / 2, i / 2 * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2, paint);
		}
		File file = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG ignores the quality value. JPEG is lossy, which is why colours are compared with
			// near() and not exactly.
			bmp.compress(format, 95, out);
		}
		Uri uri = Uri.parse("content://" + Pictures.AUTHORITY + "/" + name);
		// The supplier opens a new stream on each call, so the same Uri can be read more than
		// once, for instance for EXIF and then for pixels.
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		return uri;
	}

	private static boolean near(int color, int expected) {
		// Each channel may differ by up to 39, to allow for compression and scaling.
		return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
	}

	private static SceneNode frame(Player p, int i) {
		// getFrames is called by reflection on the current strip node.
		return ((PhotoFrame.PhotoFrameGroup[]) ReflectionHelpers.callInstanceMethod(p.node("currentStrip"), "getFrames"))[i];
	}

	/** The picker covers the game, and answers the request the game sent. */
	private static void answerPicker(Player p, int resultCode, Intent data) {
		ShadowActivity.IntentForResult pick = shadowOf(p.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// The game's picker request uses code 19, which differs from the 42 of the permission
		// request.
		assertEquals(19, pick.requestCode);
		// The activity is paused and stopped before the result arrives and resumed after it, as
		// when a real picker covers it.
		p.controller.pause().stop();
		shadowOf(p.activity).receiveResult(pick.intent, resultCode, data);
		p.controller.start().resume();
		p.settle(300);
	}

	@Test
	public void addCropSaveAndPlay() throws Exception {
		Player p = Player.start();
		// Image 0 of pack 10000 is the custom pack's add slot while no custom image exists.
		p.openGameSelect(10000, 0); // the custom pack's add slot
		assertEquals(12, p.state());
		// The permission request, and no picker yet.
		assertEquals(42, shadowOf(p.activity).getNextStartedActivityForResult().requestCode);
		assertEquals(STORAGE, shadowOf(p.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(shadowOf(p.activity).getNextStartedActivityForResult());
		// A refusal sends no picker; a grant does.
		p.activity.onRequestPermissionsResult(42, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(p.activity).getNextStartedActivityForResult());
		// The shadow application must hold the permission as well. Otherwise the game may check it
		// and still find it missing.
		shadowOf(p.activity.getApplication()).grantPermissions(STORAGE);
		p.activity.onRequestPermissionsResult(42, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		answerPicker(p, Activity.RESULT_OK, new Intent().setData(picture("pick.png", 600, 400, Bitmap.CompressFormat.PNG)));
		p.waitFor(14);
		assertTrue(p.screen() instanceof CropScreen);
		p.screenshot("custom-crop");

		// Grow the square by its handle, then drag it into the bottom right corner.
		SceneNode box = p.node("cropBox");
		SceneNode handle = p.node("cropHandle");
		RectF h = new RectF(handle.getBounds());
		// Dragging the handle 55 px up and left grows the 215 px square to 270.
		p.drag(h.centerX(), h.centerY(), h.centerX() - 55, h.centerY() - 55);
		assertEquals(215 + 55, box.getWidth(), 0.5f);
		assertEquals(box.getWidth(), box.getHeight(), 0.5f);
		// The drag aims past the photo's corner, and the square stops at the photo's right and
		// bottom edges.
		p.drag(box.getBounds().centerX(), box.getBounds().centerY(), 790, 470);
		SceneNode photo = p.node("photo");
		assertEquals(photo.getBounds().right, box.getBounds().right, 0.5f);
		assertEquals(photo.getBounds().bottom, box.getBounds().bottom, 0.5f);
		// The handle moves with the square and keeps its left edge.
		assertEquals(box.getLeft(), handle.getLeft(), 0.5f);
		p.screenshot("custom-crop-moved");
		p.tap(p.node("acceptButton"));
		p.waitFor(12);
		p.screenshot("custom-strip");

		// The 270 px square of the 645 px wide photo is 251 of the picture's 600 pixels: green
		// above the picture's middle, yellow below.
		Bitmap saved;
		try (FileInputStream in = context.openFileInput("custom0.jpg")) {
			saved = BitmapFactory.decodeStream(in);
		}
		// A tolerance of 1 allows for rounding 251.16 either way.
		assertEquals(251, saved.getWidth(), 1);
		assertEquals(saved.getWidth(), saved.getHeight());
		// The 251 px square ends at the picture's bottom, so it starts near y 149. Saved y 20 is
		// picture y 169, above the middle at 200, so green. Saved y 200 is picture y 349, so
		// yellow.
		assertTrue(near(saved.getPixel(125, 20), Color.GREEN));
		assertTrue(near(saved.getPixel(125, 200), Color.YELLOW));
		// A saved image gives level state 0 here. After deletion the same slot reads 1.
		assertEquals(0, Worlds.getCustomLevelState(10000, 0));
		Bitmap thumb = ((PhotoFrame.PhotoFrameGroup) frame(p, 0)).getBitmap();
		// The thumbnail's lower middle shows the yellow of the cropped square.
		assertTrue(near(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() * 3 / 4), Color.YELLOW));

		// Played like any other image: the slider cuts its tiles from it.
		p.tap(frame(p, 0));
		p.waitFor(11);
		p.tap(p.node("sliderPreview"));
		p.waitFor(11);
		p.tap(p.node("startButton"));
		p.waitFor(4);
		p.screenshot("custom-slider");
		// The slider's source photo is the custom image, cached under R.id.SOURCE_PHOTO.
		Bitmap source = p.gameView().getScene().getBitmapCache().get(R.id.SOURCE_PHOTO);
		assertTrue(near(source.getPixel(source.getWidth() / 2, source.getHeight() * 3 / 4), Color.YELLOW));

		// Issue 23: a damaged picture file leaves its thumbnail empty, and the strip still opens.
		try (FileOutputStream out = context.openFileOutput("custom0.jpg", 0)) {
			// Three bytes are no image, so decoding the stored file fails.
			out.write(new byte[] { 1, 2, 3 });
		}
		// Going back twice reaches the strip again, which loads its thumbnails anew from the
		// damaged file.
		p.back();
		p.waitFor(11);
		p.back();
		p.waitFor(12);
		p.screenshot("custom-damaged");
		assertNull(((PhotoFrame.PhotoFrameGroup) frame(p, 0)).getBitmap());
	}

	@Test
	public void deleteFromTheStrip() throws Exception {
		Bitmap blue = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		Worlds.saveCustomImage(context, blue);
		// This stores the state with one custom id, so a new Player starts with it.
		new StateStore().save(context); // as a game with one custom image left it
		// With the permission already granted, the add slot would go straight to the picker if the
		// limit allowed it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		Player p = Player.start();
		p.openGameSelect(10000, 1); // the add slot: one custom image is all the free game holds
		p.waitFor(15);
		// The limit sends the add slot to the upgrade scene and starts no picker.
		assertTrue(p.screen() instanceof UpgradeScene);
		assertNull(shadowOf(p.activity).getNextStartedActivityForResult());
		p.back();
		p.waitFor(12);

		p.tap(p.node("deleteButton"));
		p.screenshot("custom-delete-mode");
		// In delete mode, a tap on a frame removes that image instead of opening it.
		p.tap(frame(p, 0));
		p.screenshot("custom-deleted");
		assertEquals(12, p.state());
		assertFalse(new File(context.getFilesDir(), "custom0.jpg").exists());
		assertTrue(Worlds.getCustomIds().isEmpty());
		assertEquals(1, Worlds.getCustomLevelState(10000, 0));
		// The state is saved without the image (the save runs on PreloadManager's executor).
		Player.waitForSave();
		ArrayList<Integer> ids = Worlds.getCustomIds();
		// ids is the list object Worlds hands out. A stray 7 is put in, and the load must leave
		// that same list empty, which shows the saved state has no ids.
		ids.add(7);
		new StateStore().load(context);
		assertTrue(ids.isEmpty());

		// The slot asks the picker again. An OK without a picture only says so, a cancel does nothing.
		p.tap(frame(p, 0));
		answerPicker(p, Activity.RESULT_OK, null);
		// An OK result with no data shows one toast and stays on the strip.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(12, p.state());
		p.tap(frame(p, 0));
		answerPicker(p, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://" + Pictures.AUTHORITY + "/none.png")));
		// A cancel is ignored even though it carries a Uri, so the toast count stays at 1.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(12, p.state());
		// Back from the crop stores nothing.
		p.tap(frame(p, 0));
		answerPicker(p, Activity.RESULT_OK, new Intent().setData(picture("pick.png", 300, 500, Bitmap.CompressFormat.JPEG)));
		p.waitFor(14);
		// Back from the crop returns to the strip without saving.
		p.back();
		p.waitFor(12);
		assertTrue(Worlds.getCustomIds().isEmpty());
		assertEquals(1, Worlds.getCustomLevelState(10000, 0));
		// Nor does a crop that the full disk cannot take.
		Files.createSymbolicLink(new File(context.getFilesDir(), "custom1.jpg").toPath(), Paths.get("/dev/full"));
		p.tap(frame(p, 0));
		answerPicker(p, Activity.RESULT_OK, new Intent().setData(picture("pick.png", 300, 500, Bitmap.CompressFormat.JPEG)));
		p.waitFor(14);
		p.tap(p.node("acceptButton"));
		p.waitFor(12);
		assertTrue(Worlds.getCustomIds().isEmpty());
		// The failed write adds no id and leaves the level state as it was.
		assertEquals(1, Worlds.getCustomLevelState(10000, 0));
	}

	@Test
	public void deleteModeDeletesTheTappedImage() throws Exception {
		// Two custom images, blue (custom0.jpg) and red (custom1.jpg); the red one is opened first.
		for (int color : new int[] { Color.BLUE, Color.RED }) {
			Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(color);
			// Saves in this order make custom0.jpg blue and custom1.jpg red.
			Worlds.saveCustomImage(context, bmp);
		}
		new StateStore().save(context);
		Player p = Player.start();
		// Index 1 opens the second image, the red one, whose back goes to the strip.
		p.openGameSelect(10000, 1);
		p.back();
		p.waitFor(12);

		p.tap(p.node("deleteButton"));
		// Frame 0 holds the blue image, so the tap deletes custom0.jpg and leaves custom1.jpg.
		p.tap(frame(p, 0));
		assertFalse(new File(context.getFilesDir(), "custom0.jpg").exists());
		assertTrue(new File(context.getFilesDir(), "custom1.jpg").exists());
		assertEquals(1, Worlds.getCustomIds().size());
		assertEquals(1, (int) Worlds.getCustomIds().get(0));
		Bitmap thumb = ((PhotoFrame.PhotoFrameGroup) frame(p, 0)).getBitmap();
		// The strip now shows the red image in frame 0.
		assertTrue(near(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2), Color.RED));
	}

	@Test
	public void loadBitmapSubsamplesAndTurnsByExif() throws Exception {
		BitmapUtils utils = BitmapUtils.getInstance(context.getResources());
		Uri png = picture("big.png", 1000, 500, Bitmap.CompressFormat.PNG);
		// A size of 0 decodes at full size.
		Bitmap full = utils.loadBitmap(context, png, 0);
		assertEquals(1000, full.getWidth());
		// The longer side over size, rounded down: 1000 / 400 = 2.
		Bitmap half = utils.loadBitmap(context, png, 400);
		assertEquals(500, half.getWidth());
		assertEquals(250, half.getHeight());

		// A camera picture taken sideways: turned a quarter clockwise, its left half (red and
		// blue) comes on top.
		Uri jpeg = picture("camera.jpg", 400, 200, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(new File(context.getCacheDir(), "camera.jpg").getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// A size of 1000 is above the longer side, so the picture is not subsampled and only the
		// turn applies.
		Bitmap turned = utils.loadBitmap(context, jpeg, 1000);
		assertEquals(200, turned.getWidth());
		assertEquals(400, turned.getHeight());
		// Turning clockwise puts the old bottom-left (blue) at the top left. Here (150, 50) is old
		// (50, 49), red, and (150, 350) is old (350, 49), green.
		assertTrue(near(turned.getPixel(50, 50), Color.BLUE));
		assertTrue(near(turned.getPixel(150, 50), Color.RED));
		assertTrue(near(turned.getPixel(150, 350), Color.GREEN));

		// The query gives a path, but no stream is registered for this Uri, so loading answers
		// null.
		assertNull(utils.loadBitmap(context, Uri.parse("content://" + Pictures.AUTHORITY + "/missing.png"), 400));

		// A picture from the downloads provider, whose document id is a plain number.
		Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/42");
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(download, () -> {
			try {
				return new FileInputStream(new File(context.getCacheDir(), "big.png"));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		// The download is read from big.png's stream and subsampled by 2, like the content Uri.
		assertEquals(500, utils.loadBitmap(context, download, 400).getWidth());
	}
}
