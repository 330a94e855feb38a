/*
 * Callback that PreloadManager invokes after its background load has finished.
 */
package se.rx.imageine.codec;

public interface LoadListener {
	void onLoaded();
}
