package host;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Host side: plays a web app's script calling cordova.exec inside a running app view. The plugin
 * comes from the activity's own plugin manager (made and initialised as Cordova makes it), and
 * the results it sends back are recorded instead of going to the page.
 */
public class PluginHost {
    /** A callback that records each result the plugin sends. */
    public static class Call extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Call(String id, CordovaWebView webView) {
            super(id, webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public synchronized PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    private static int ids = 0;

    /** Calls service.action(args) on the app view activity's plugin, as cordova.exec would. */
    public static Call exec(Activity appView, String service, String action, JSONArray args) throws JSONException {
        CordovaWebView webView = ReflectionHelpers.getField(appView, "mCordovaWebView");
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        Call call = new Call(service + (++ids), webView);
        if (!plugin.execute(action, args, call)) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return call;
    }
}
