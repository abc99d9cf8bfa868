package host;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Host side: a finger on a view, as the system's input dispatch would deliver it. */
public final class Touch {
    private Touch() {
    }

    /** Down and up at one point of the view. */
    public static void tap(View v) {
        gesture(v, 20, 20);
    }

    /** A drag from the right towards the left edge, then release. */
    public static void swipeLeft(View v) {
        gesture(v, 300, 200, 100);
    }

    private static void gesture(View v, float... xs) {
        long t = SystemClock.uptimeMillis();
        send(v, t, MotionEvent.ACTION_DOWN, xs[0]);
        for (int i = 1; i < xs.length - 1; i++) {
            send(v, t, MotionEvent.ACTION_MOVE, xs[i]);
        }
        send(v, t, MotionEvent.ACTION_UP, xs[xs.length - 1]);
    }

    private static void send(View v, long down, int action, float x) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
