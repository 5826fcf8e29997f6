package net.dravonia.app;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Pans the MicroBrowser view on scroll and moves it on with an animation after a fling, both only
 * while the view can be panned.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    public static boolean verbose = false;
    private static final String TAG = "GestureListener";
    /**
     * Duration of the fling animation; the distance is the velocity over this time.
     */
    static final long FLING_DURATION_MS = 400;

    private final MicroBrowser view;

    public GestureListener(MicroBrowser view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!view.isPanEnabled())
            return false;
        if (verbose) Log.d(TAG, "onScroll(" + distanceX + ", " + distanceY + ")");
        view.onViewScroll(e2, distanceX, distanceY);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!view.isPanEnabled())
            return false;
        // velocity is in pixels per second
        float dx = velocityX * FLING_DURATION_MS / 2000f;
        float dy = velocityY * FLING_DURATION_MS / 2000f;
        if (verbose) Log.d(TAG, "onFling(" + dx + ", " + dy + ")");
        view.isFling = true;
        view.onAnimateMoveFromFling(dx, dy, FLING_DURATION_MS);
        return true;
    }
}
