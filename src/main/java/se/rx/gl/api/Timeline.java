/*
 * Contract for a clock that can be started and stopped and reports its time as a long.
 */
package se.rx.gl.api;

public interface Timeline {

    public void start();

    public void stop();

    public long getTime();
}
