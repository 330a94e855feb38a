/*
 * A SurfaceView that ties a RenderThread's life to its drawing surface: each created surface gets
 * a new thread, which also receives this view's touch events, and surface destruction waits for
 * that thread to end before returning.
 */
package se.rx.imageine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RenderingView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Replaced on every surfaceCreated and stays null until the first one.
     */
    private RenderThread renderThread;
    
    public RenderingView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        
        SurfaceHolder surfaceHolder = this.getHolder();
        surfaceHolder.addCallback( this );
        surfaceHolder.setFormat( PixelFormat.RGBA_8888 );

        this.setFocusable( true );
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        System.out.println( "RenderingView surfaceChanged!" );
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        System.out.println( "RenderingView surfaceCreated!" );

        // A fresh thread each time, since a Java Thread can be started only once.
        renderThread = new RenderThread( this );
        renderThread.start();
        setOnTouchListener(renderThread);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        System.out.println( "RenderingView surfaceDestroyed!" );
        boolean retry = true;
        while (retry)
        {
            try
            {
                renderThread.setRunning( false );
                // join blocks until the thread ends; an interrupt leaves retry true, so setRunning
                // and join repeat.
                renderThread.join();
                retry = false;
                
                System.out.println( "RenderingView surfaceDestroyed successfully!" );
            }
            catch ( InterruptedException e )
            {
                // interrupted while waiting; try joining again
            }
        }
    }

}
