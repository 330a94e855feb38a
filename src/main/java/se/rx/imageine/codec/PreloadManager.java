/*
 * Lazily created singleton that loads stored state, and sounds when enabled, once in the
 * background, then notifies the listeners queued while it ran. Every task goes to one
 * single-thread executor, so a save submitted after the load runs only when the load has finished.
 * Listeners are notified from onPostExecute, which AsyncTask runs on the main thread. After that
 * the list is cleared and the loaded flag makes later load calls return at once.
 */
package se.rx.imageine.codec;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.MusicPlayer;

public class PreloadManager {

	private static PreloadManager instance;

	private boolean loaded = false;


	public boolean isLoaded() {
		return loaded;
	}

	private ArrayList<LoadListener> listeners = new ArrayList<LoadListener>();
	private final Executor executor = Executors.newSingleThreadExecutor();
	private final AtomicBoolean running = new AtomicBoolean(false);


	private PreloadManager() {}

	public static PreloadManager getInstance() {
		if(instance == null)
			instance = new PreloadManager();

		return instance;
	}

	public void load(final LoadListener listener, final Context context) {
		if(loaded)
			return;

		listeners.add(listener);
		// running is never reset, so at most one load task starts per instance. Callers arriving
		// while it runs only add their listener to the queue.
		if(running.compareAndSet(false, true)) {
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override protected Void doInBackground(Void... pParams) {
					StateStore store = new StateStore();
					store.load(context);

					if(GameSettings.isSoundEnabled())
						MusicPlayer.loadSounds(context);

					return null;
				}

				@Override protected void onPostExecute(Void result) {
					// Set before notifying, so a listener that calls load or unregister from
					// inside onLoaded hits the early returns instead of changing the list during
					// iteration.
					loaded = true;
					for(LoadListener c : listeners)
						c.onLoaded();
					listeners.clear();
				}
			};

			task.executeOnExecutor(executor);
		}
	}

	/**
	 * Drops a queued listener. Once loaded the list has been cleared, so this does nothing then,
	 * which lets a listener unregister from inside its own onLoaded.
	 */
	public void unregister(LoadListener listener) {
		if(!loaded)
			listeners.remove(listener);
	}

	public void saveInBackground(final Context context) {
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... pParams) {
				StateStore store = new StateStore();
				store.save(context);
				return null;
			}
		};
		task.executeOnExecutor(executor);
	}
}
