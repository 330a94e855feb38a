/*
 * A View that is both the Viewport that draws a Scene and the Timeline that supplies its time. The
 * clock adds the milliseconds since the previous tick on each draw while running. stop() freezes
 * the clock and start() resumes it without counting the pause. Touches go to the current Screen,
 * and landscape size changes go to a SizeListener. With auto-invalidate on, each draw requests the
 * next one, which gives continuous frames.
 */
package se.rx.scenegl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import se.rx.gl.api.SizeListener;
import se.rx.gl.api.Timeline;
import se.rx.gl.api.Viewport;

public class XHardwareAcceleratedRenderingView extends View implements Timeline, Viewport, OnTouchListener {

    private Scene scene;
    private Screen screen;

    private int visibleWidth;
    private int visibleHeight;
    private SizeListener sizeListener;

    private long elapsedTime = 0;
    private long lastTickTime = 0;
    private long currentTickTime = 0;

    /**
     * When false, onDraw no longer advances elapsedTime, so the time the scene sees stays fixed.
     */
    private boolean running = true;

    private boolean autoInvalidate = false;

    public XHardwareAcceleratedRenderingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (running) {
            // The clock is advanced before scene.draw, so the scene reads this frame's time
            // through getTime().
            lastTickTime = currentTickTime;
            currentTickTime = System.currentTimeMillis();
            elapsedTime += (currentTickTime - lastTickTime);
        }
        if (scene != null) {
            scene.draw(canvas);
            if (autoInvalidate) {
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no screen the event is not consumed.
        return (screen != null) && screen.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used as they are, whatever the spec mode.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSize > 0 && heightSize > 0) {
            // Only a changed, non-empty landscape size is reported to the listener.
            if (widthSize >= heightSize && (visibleWidth != widthSize || visibleHeight != heightSize)) {
                // A portrait measure leaves these values alone. E.g. after 1920 x 1080, a 1080 x
                // 1920 measure still reports a visible size of 1920 x 1080.
                visibleWidth = widthSize;
                visibleHeight = heightSize;
                if (sizeListener != null) {
                    sizeListener.onSizeChanged(visibleWidth, visibleHeight);
                }
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void setAutoInvalidate(boolean autoInvalidate) {
        // Turning this on invalidates once to start the redraw chain. Turning it off lets the
        // chain end after the next draw.
        if (autoInvalidate == this.autoInvalidate) {
            return;
        }
        this.autoInvalidate = autoInvalidate;
        if (autoInvalidate) {
            invalidate();
        }
    }

    @Override
    public void stop() {
        if (running) {
            running = false;
            lastTickTime = currentTickTime;
            currentTickTime = System.currentTimeMillis();
            elapsedTime += (currentTickTime - lastTickTime);
        }
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            // Both ticks restart at now, so the paused interval is not added. E.g. 5 seconds
            // stopped adds nothing.
            lastTickTime = System.currentTimeMillis();
            currentTickTime = System.currentTimeMillis();
        }
    }

    @Override
    public long getTime() {
        return elapsedTime;
    }

    @Override
    public void setScene(Scene scene) {
        this.scene = scene;
        lastTickTime = currentTickTime;
        currentTickTime = System.currentTimeMillis();
        elapsedTime += (currentTickTime - lastTickTime);
        // Touches reach the screen only after a scene has been set, because this is where the view
        // registers itself as touch listener.
        setOnTouchListener(this);
    }

    @Override
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    @Override
    public int getVisibleWidth() {
        return visibleWidth;
    }

    @Override
    public int getVisibleHeight() {
        return visibleHeight;
    }

    @Override
    public void setOnSizeChangedListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
        // A size that is already known is replayed straight away, so a listener registered after
        // layout still gets onSizeChanged.
        if (visibleWidth != 0 && visibleHeight != 0 && this.sizeListener != null) {
            this.sizeListener.onSizeChanged(visibleWidth, visibleHeight);
        }
    }
}
