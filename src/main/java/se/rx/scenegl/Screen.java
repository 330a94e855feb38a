/*
 * An abstract base for a screen shown over a Scene. Subclasses implement enter, exit, focus and
 * pause, and may override the other hooks, whose defaults consume touches and leave back presses
 * unhandled. A counter records nested blocking requests.
 */
package se.rx.scenegl;

import android.content.Intent;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Screen {

    /**
     * startBlocking and stopBlocking are meant to be paired, and isBlocking() is true while more
     * starts than stops have happened. An extra stop prints a warning and leaves the count
     * negative, so later starts first have to bring it back above zero.
     */
    private AtomicInteger blockingCount = new AtomicInteger();

    protected Scene scene;

    public Screen(Scene scene) {
        this.scene = scene;
    }

    protected void startBlocking() {
        blockingCount.incrementAndGet();
    }

    protected void stopBlocking() {
        if (blockingCount.decrementAndGet() < 0) {
            System.out.println("rxd XScreen stopBlockingAnimation - WARNING!!! Current count too low: " + blockingCount.get());
        }
    }

    protected boolean isBlocking() {
        return blockingCount.get() > 0;
    }

    public Scene getScene() {
        return scene;
    }

    public abstract void onEnter();

    public void onPermissionGranted(int requestCode) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public abstract void onFocusChanged(boolean focused);

    /**
     * By default every touch is reported as consumed.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return true;
    }

    public abstract void onExit();

    public abstract void setPaused(boolean paused);

    public void onLeave() {

    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean isTransparent() {
        return false;
    }
}
