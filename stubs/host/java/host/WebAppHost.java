package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Host side of the web apps: the library steps a user takes to install and open an app, and the
 * page's part of the Cordova bridge. exec calls PluginManager.exec as cordova.exec does (the
 * service's config.xml name, the action, a fresh callback id, the arguments as JSON text); what
 * the plugin sends back is read from the web view's native-to-JS queue, put in the polling mode
 * (NoOpBridgeMode, 0) that a page's cordova.js may choose when no page runs to choose one.
 */
public class WebAppHost {
    private static int nextCallbackId = 1;
    private static final Map<String, Call> pending = new HashMap<>();

    /** One plugin result as the page would receive it. */
    public static class Result {
        public final PluginResult result;

        Result(PluginResult result) {
            this.result = result;
        }

        public boolean ok() {
            return result.getStatus() == PluginResult.Status.OK.ordinal();
        }

        public int status() {
            return result.getStatus();
        }

        public boolean keepCallback() {
            return result.getKeepCallback();
        }

        /** The message as the page's script sees it: String, Number, Boolean, JSONObject, JSONArray, JSONObject.NULL. */
        public Object value() {
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING) {
                return result.getStrMessage();
            }
            try {
                return new JSONTokener(result.getMessage()).nextValue();
            } catch (JSONException e) {
                return result.getMessage();
            }
        }

        @Override
        public String toString() {
            return PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()
                    + (keepCallback() ? " (keep)" : "");
        }
    }

    /** One cordova.exec call and every result sent back to its callback id. */
    public static class Call {
        public final String callbackId;
        public final List<Result> results = new ArrayList<>();
        private final NativeToJsMessageQueue queue;

        Call(String callbackId, NativeToJsMessageQueue queue) {
            this.callbackId = callbackId;
            this.queue = queue;
        }

        /** The results so far, after collecting what the queue holds. */
        public List<Result> results() {
            drain(queue);
            return results;
        }

        /** Steps the host until the call has at least count results; returns the last. */
        public Result await(AppHost host, int count, long timeoutMs) {
            host.waitFor(callbackId + " result " + count, timeoutMs, () -> results().size() >= count);
            return results.get(count - 1);
        }

        public Result await(AppHost host, long timeoutMs) {
            return await(host, 1, timeoutMs);
        }
    }

    /** Calls a plugin as cordova.exec (in an app view or a modal app view)(success, fail, service, action, args) does. */
    public static Call exec(Activity activity, String service, String action, JSONArray args) {
        NativeToJsMessageQueue queue = queue(activity);
        if (!queue.isBridgeEnabled()) {
            queue.setBridgeMode(0);
        }
        Call call = new Call(service + nextCallbackId++, queue);
        pending.put(call.callbackId, call);
        ((CordovaWebView) field(activity, "mCordovaWebView")).getPluginManager()
                .exec(service, action, call.callbackId, args.toString());
        drain(queue);
        return call;
    }

    /** Moves the plugin results of the queue to their calls; script messages (events) are dropped. */
    private static void drain(NativeToJsMessageQueue queue) {
        synchronized (queue) {
            List<?> messages = (List<?>) field(queue, "queue");
            for (Iterator<?> it = messages.iterator(); it.hasNext(); ) {
                Object message = it.next();
                PluginResult r = (PluginResult) field(message, "pluginResult");
                Call call = r == null ? null : pending.get((String) field(message, "jsPayloadOrCallbackId"));
                if (call != null) {
                    call.results.add(new Result(r));
                }
                it.remove();
            }
        }
    }

    private static NativeToJsMessageQueue queue(Activity activity) {
        CordovaWebView webView = (CordovaWebView) field(activity, "mCordovaWebView");
        return (NativeToJsMessageQueue) field(webView, "nativeToJsMessageQueue");
    }

    private static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name + " in " + o.getClass());
    }

    /**
     * Draws the activity's window once, as the screen's next frame would: view animations that
     * advance while drawing (the side menu sliding in) move on. Returns true.
     */
    public static boolean frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (frameBitmap == null) {
            frameBitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        }
        // The frame's time, which view animations read, as the system's draw sets it.
        Object attachInfo = field(root, "mAttachInfo");
        try {
            Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, android.os.SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        root.draw(new Canvas(frameBitmap));
        return true;
    }

    private static Bitmap frameBitmap;

    /**
     * Pulls a list down as a user refreshes it: the finger's drag on the SwipeRefreshLayout, then
     * what the layout does once its spinner has settled, which the host's frames do not reach
     * (the spinner's view animation): it calls its OnRefreshListener.
     */
    public static void pull(AppHost host, SwipeRefreshLayout swipe) {
        int[] at = new int[2];
        swipe.getLocationInWindow(at);
        float x = at[0] + swipe.getWidth() / 2f;
        float y = at[1] + 10;
        long t = android.os.SystemClock.uptimeMillis();
        View root = swipe.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 600, 0));
        if (!swipe.isRefreshing()) {
            throw new AssertionError("the pull did not start a refresh");
        }
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        host.step();
    }

    /**
     * The end of a drag in a DragSortListView: the row dragged from position from is let go at
     * position to, and the list tells its DropListener, as it does when the finger lifts.
     */
    public static void drop(DragSortListView list, int from, int to) {
        ((DragSortListView.DropListener) field(list, "mDropListener")).drop(from, to);
    }

    /** The library row of an app, as the user sees it. */
    public static View row(LibraryActivity library, String appName) {
        ListView list = library.findViewById(R.id.library_list);
        return list.findViewWithTag(appName);
    }

    /** On the library: taps the app's + and waits until it is installed. */
    public static void install(AppHost host, String appName) {
        LibraryActivity library = host.waitForScreen(LibraryActivity.class, 10000);
        host.waitFor(appName + " in the library", 10000, () -> row(library, appName) != null);
        row(library, appName).findViewById(R.id.lib_item_command).performClick();
        host.waitFor(appName + " installed", 20000,
                () -> "installed".equals(AWContainerApp.mAppsListData.get(appName).installStatus));
    }

    /** On the library: installs the app if needed, taps its row, and returns the app's view. */
    public static AppViewActivity open(AppHost host, String appName) {
        LibraryActivity library = host.waitForScreen(LibraryActivity.class, 10000);
        host.waitFor(appName + " in the library", 10000, () -> row(library, appName) != null);
        if (!"installed".equals(AWContainerApp.mAppsListData.get(appName).installStatus)) {
            install(host, appName);
        }
        host.step();
        row(library, appName).performClick();
        return host.waitForScreen(AppViewActivity.class, 10000);
    }
}
