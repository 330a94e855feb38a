/*
 * Builds a Scene once the attached Viewport first reports a non-zero size, and lets subclasses
 * fill it and react to later resizes. attach() must come first, because onSizeChanged reads
 * surface, timeSource and context. On the first size it creates the scene, calls onCreateScene,
 * hands the scene to the surface and calls onSceneEnabled(true). A later, different size detaches
 * scene and screen from the surface and calls onSceneReset; recreateScene builds a fresh scene at
 * the surface's visible size.
 */
package se.rx.scenegl;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import se.rx.gl.api.SizeListener;
import se.rx.gl.api.Timeline;
import se.rx.gl.api.Viewport;

public abstract class BaseSceneLoader implements SizeListener {

    protected final Context context;

    protected Timeline timeSource;
    protected Viewport surface;

    protected Scene scene;

    protected final Typeface[] typefaces;

    protected int width;
    protected int height;

    protected int padding;

    public BaseSceneLoader(Context context, Typeface[] typefaces) {
        this.context = context;
        this.typefaces = typefaces;
    }

    public Context getContext() {
        return context;
    }

    public Scene getScene() {
        return scene;
    }

    public int getPadding() {
        return padding;
    }

    /**
     * The old surface is unregistered first so it stops calling this loader. timeSource and
     * surface are set before registering, because the view replays a known size straight into
     * onSizeChanged during registration.
     */
    public void attach(Timeline timeSource, Viewport surface) {
        if (this.surface != null) {
            this.surface.setOnSizeChangedListener(null);
        }

        this.timeSource = timeSource;
        this.surface = surface;

        this.surface.setOnSizeChangedListener(this);
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {

        if (newWidth == 0 || newHeight == 0) {
            return;
        }

        // 8 dp converted to pixels, e.g. 16 at a display density of 2.0.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());

        if (scene == null) {
            scene = new Scene(newWidth, newHeight, timeSource, context, typefaces);
            // The scene is filled by the subclass before it is handed to the surface.
            onCreateScene();
            surface.setScene(scene);
            width = newWidth;
            height = newHeight;

            onSceneEnabled(true);
        } else if (width != newWidth || height != newHeight) {
            width = newWidth;
            height = newHeight;

            // The scene field stays non-null here, so every later size change also takes this
            // branch.
            surface.setAutoInvalidate(false);
            surface.setScene(null);
            surface.setScreen(null);

            onSceneReset();
        }
    }

    protected void recreateScene() {
        scene = new Scene(surface.getVisibleWidth(), surface.getVisibleHeight(), timeSource, context, typefaces);
        onCreateScene();
        surface.setScene(scene);
        onSceneEnabled(true);
    }

    protected abstract void onPermissionGranted(int requestCode);

    protected abstract void onSceneEnabled(boolean forInitialization);

    protected abstract void onCreateScene();

    protected abstract void onSceneReset();
}
