/*
 * Contract for a drawing surface that takes a Scene and Screen, reports visible size and notifies
 * a size listener.
 */
package se.rx.gl.api;

import se.rx.scenegl.Scene;
import se.rx.scenegl.Screen;

public interface Viewport {

    void setOnSizeChangedListener(SizeListener listener);

    void setScene(Scene scene);

    void setScreen(Screen screen);

    void setAutoInvalidate(boolean autoInvalidate);

    int getVisibleWidth();
    int getVisibleHeight();
}
