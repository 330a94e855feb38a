/*
 * Holds everything one rendered scene needs: its fixed bounds, resources, a bitmap cache, a Matrix
 * and Camera that nodes share, a list of layer nodes and a list of running tweens. draw() runs
 * each frame. It runs any queued tasks, reads the time from the Timeline, resets the matrix,
 * advances every tween and then paints background, layers and foreground. Finished tweens are
 * removed during that pass and returned to the shared TweenPool. Both lists are SafeLists, so
 * single entries can be added or removed while draw() walks them.
 */
package se.rx.scenegl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;

import java.util.Iterator;
import java.util.LinkedList;

import se.rx.gl.animation.Tween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.ShadowText;
import se.rx.gl.api.Bounded;
import se.rx.gl.api.Timeline;
import se.rx.gl.texture.BitmapCache;

public class Scene implements Bounded {

    private final SafeList<SceneNode> layers = new SafeList<SceneNode>();
    private final SafeList<Tween> animations = new SafeList<Tween>();

    private final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();

    private final RectF bounds;
    private final Resources resources;
    private final BitmapCache bitmapCache;
    private final Context context;

    private final TweenPool animationManager;
    private Matrix matrix;

    private Camera camera;
    private float zOffset;

    // drawn after the layers
    private SceneNode foreground;

    // drawn before the layers
    private SceneNode background;


    private final Timeline timeSource;

    private long startTime = -1;
    private long tickCount = 0;
    private long lastTime = 0;
    private long frameDelta = 0;
    private long minTime = Long.MAX_VALUE;
    private long maxTime = Long.MIN_VALUE;

    private Typeface[] typefaces;

    private ShadowText component = new ShadowText(this);

    public Scene(int realWidth, int realHeight, Timeline timeSource, Context context, Typeface[] typefaces) {
        this.context = context;
        resources = context.getResources();
        bitmapCache = new BitmapCache(resources);
        this.timeSource = timeSource;
        bounds = new RectF(0, 0, realWidth, realHeight);
        animationManager = TweenPool.getInstance();
        matrix = new Matrix();
        camera = new Camera();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The camera's starting Z is kept so that restoreZ() can return to it. Below API 16
            // the Z methods are not used, and zOffset stays 0.
            zOffset = camera.getLocationZ();
        }
        this.typefaces = typefaces;
    }

    public float getDimension(int id) {
        TypedValue typedValue = new TypedValue();
        // References are resolved, and the data is read as float bits with no display scaling, so
        // the resource should be a plain float item.
        resources.getValue(id, typedValue, true);
        return typedValue.getFloat();
    }

    public String getString(int id) {
        return resources.getString(id);
    }

    public String getFormattedString(int id, Object... args) {
        return resources.getString(id, args);
    }

    /**
     * toUpperCase() here uses the default locale.
     */
    public String getUpperString(int id) {
        return resources.getString(id).toUpperCase();
    }

    public String getUpperFormattedString(int id, Object... args) {
        return resources.getString(id, args).toUpperCase();
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    public Typeface[] getTypefaces() {
        return typefaces;
    }

    public Context getContext() {
        return context;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setZ(float offset) {
        // On devices below API 16 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            camera.setLocation(camera.getLocationX(), camera.getLocationY(), offset);
        }
    }

    public void restoreZ() {
        setZ(zOffset);
    }

    public void setForeground(SceneNode layer) {
        this.foreground = layer;
    }

    public void setBackground(SceneNode layer) {
        this.background = layer;
    }

    public SceneNode getForeground() {
        return foreground;
    }

    /**
     * The result is truncated to int. getBounds() returns the same RectF, so changing it changes
     * these sizes.
     */
    public int getWidth() {
        return (int) bounds.width();
    }

    public int getHeight() {
        return (int) bounds.height();
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    public void addLayer(SceneNode layer) {
        layers.add(layer);
    }

    /**
     * The attached mark stops one tween from entering the list twice, which would advance it twice
     * per frame.
     */
    public void addAnimation(Tween animation) {
        if (animation.isAttached()) {
            throw new IllegalArgumentException("Animation already added!");
        }
        animation.markAttached();
        animations.add(animation);
    }

    public void draw(Canvas canvas) {
        // run pending tasks before drawing, most recently queued first
        while (!pendingTasks.isEmpty()) {
            Runnable task = pendingTasks.getLast();
            task.run();
            pendingTasks.removeLast();
        }


        long currentTime = timeSource.getTime();

        // Resetting each frame means transforms that nodes apply to getMatrix() do not carry over
        // between frames.
        matrix.reset();

        Iterator<Tween> animationIterator = animations.iterator();
        while (animationIterator.hasNext()) {
            Tween animation = animationIterator.next();
            // A true result ends the tween. It is removed through the iterator before fireRepeat
            // and recycling, so the pooled object is no longer in the list.
            if (animation.update(currentTime)) {
                animationIterator.remove();
                animation.fireRepeat();
                animationManager.recycle(animation);
            }
        }

        // Painted in this order: background, then the layers, then foreground. Whatever is painted
        // later covers what came before.
        if (background != null) {
            background.draw(canvas);
        }

        for (SceneNode layer : layers) {
            layer.draw(canvas);
        }

        if (foreground != null) {
            foreground.draw(canvas);
        }
    }

    /**
     * The tween is recycled even if it was not in the list. Null does no harm, because
     * addAnimation dereferences its argument and so never adds null, and recycleAnimation ignores
     * it.
     */
    public void removeAnimation(Tween animation) {
        animations.remove(animation);
        recycleAnimation(animation);
    }

    private void recycleAnimation(Tween animation) {
        if (animation == null) {
            return;
        }
        animationManager.recycle(animation);
    }

    public void clearLayers() {
        // Removes one entry at a time through remove(int) so SafeList's cursor stays consistent.
        // Unlike removeAnimation, clearAnimations below does not recycle the tweens.
        for (int i = layers.size() - 1; i >= 0; i--) {
            layers.remove(i);
        }
    }

    public void clearAnimations() {
        for (int i = animations.size() - 1; i >= 0; i--) {
            animations.remove(i);
        }
    }

    public Timeline getTimeSource() {
        return timeSource;
    }
}
