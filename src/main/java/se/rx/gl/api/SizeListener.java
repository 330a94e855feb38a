/*
 * Callback interface that receives a new width and height pair.
 */
package se.rx.gl.api;

public interface SizeListener {
    public void onSizeChanged(int w, int h);
}
