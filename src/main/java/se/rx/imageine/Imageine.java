/*
 * Sets up the window: sensor landscape, screen kept on and system bars hidden. It then builds
 * ImagineGameView, with a font chosen by locale, and attaches it to the rendering view from the
 * layout. Each lifecycle step is forwarded to the game view: resume, pause with a background save
 * of state, and release on destroy. Activity results, permission grants and back presses also go
 * to the game view, and only request code 19 is handled here. Registration with PreloadManager
 * lasts from each resume until the load finishes or the activity pauses.
 */
package se.rx.imageine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

import se.rx.scenegl.XHardwareAcceleratedRenderingView;
import se.rx.imageine.codec.LoadListener;
import se.rx.imageine.codec.PreloadManager;

/**
 * Landscape, screen-on activity that hosts the game view and listens once for PreloadManager to
 * finish loading.
 */
public class Imageine extends Activity implements LoadListener {

	private ImagineGameView gameView;
	/**
	 * Turns on sticky immersive mode on KitKat and later, where a swipe shows the bars only
	 * briefly. Older versions get no change.
	 */
	private Runnable hideSystemUiRunnable = new Runnable() {
		@Override
		public void run() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				                                                 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				                                                 | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
	};

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Runs once straight away so the bars are already hidden when the content first appears.
		// Later focus changes repost it.
		hideSystemUiRunnable.run();

		

		setContentView(R.layout.activity_imageine_view);

		MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id_live));

		 AdView adView = findViewById(R.id.adView);

		XHardwareAcceleratedRenderingView hardwareRenderingView = findViewById(R.id.hardwareRenderingView);
		// A device language of Russian gets the built-in bold typeface. Every other language gets
		// two typefaces loaded from the font assets and passed together as an array.
		if (Locale.getDefault().getLanguage().equals("ru")) {
			gameView = new ImagineGameView(this, Typeface.DEFAULT_BOLD, adView);
		} else {
			gameView = new ImagineGameView(this,
				new Typeface[] { Typeface.createFromAsset(getAssets(), "fonts/agreloy.otf"), Typeface.createFromAsset(getAssets(), "fonts/agreloy.front.otf") }, adView);
		}
		// The same rendering view is passed as both arguments.
		gameView.attach(hardwareRenderingView, hardwareRenderingView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
			// Request 19 is handled here. A cancelled result is ignored, and an OK result without
			// data only shows a toast. Every other request code goes to the game view.
			case 19:
				if (resultCode == RESULT_OK) {
					if (imageReturnedIntent != null) {
						gameView.enterCropScene(false, imageReturnedIntent);
					} else {
						Toast.makeText(this, "Invalid image returned by image picker... try again or use different image picker...", Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				gameView.forwardActivityResult(requestCode, resultCode, imageReturnedIntent);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Each time focus returns, the bars are hidden again after 300 ms. Losing focus
			// cancels a hide that is still pending.
			handler.postDelayed(hideSystemUiRunnable, 300);
		} else {
			handler.removeCallbacks(hideSystemUiRunnable);
		}
	}

	@Override
	public void onLoaded() {
		// Unregisters before reloading, so one registration leads to a single reload.
		PreloadManager.getInstance().unregister(this);
		gameView.reloadScene();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume, as onPause unregisters; unregistered in onLoaded and onPause,
		// so at most one reload follows a registration.
		PreloadManager.getInstance().load(this, this);
		gameView.resumeGame();
		// Called with false on each resume, after the game has resumed.
		gameView.onSceneEnabled(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// The game is paused before its state is saved.
		gameView.pauseGame();
		// Leaving writes the state file, so a new process finds the resume pointer and the settings.
		PreloadManager.getInstance().saveInBackground(this);
		PreloadManager.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		gameView.release();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// super is never called, so back does not finish the activity. The game view decides what
		// happens.
		gameView.requestReturn();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, and the request code is passed on so the game view can
		// tell which request was granted. An empty result, such as a cancelled request, is
		// dropped.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			gameView.onPermissionGranted(requestCode);
		}
	}
}
