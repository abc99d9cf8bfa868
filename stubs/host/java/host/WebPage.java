package host;

import android.app.Activity;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONArray;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Host side: plays a running web app's script against its Cordova bridge, as cordova.js would:
 * the gap_init prompt for the bridge secret (polling mode), cordova.exec, and the poll for
 * results the plugins send later. Each result is "S|F", keep-callback 0|1, status, callback id
 * and the encoded payload, as the bridge encodes it.
 */
public final class WebPage {
    private final CordovaBridge bridge;
    private final int secret;
    private int nextId = 1;

    public WebPage(Activity appView) {
        CordovaWebViewImpl webView = ReflectionHelpers.getField(appView, "mCordovaWebView");
        bridge = ReflectionHelpers.getField(webView.getEngine(), "bridge");
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///index.html", "", "gap_init:0"));
    }

    /** cordova.exec(service, action, args): returns the callback id the results name. */
    public String exec(String service, String action, JSONArray args) {
        String id = service + nextId++;
        try {
            received.addAll(decode(bridge.jsExec(secret, service, action, id, args.toString())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    private final List<String> received = new ArrayList<>();

    /** Every result received so far for this callback id (the script's poll included). */
    public List<String> results(String callbackId) {
        try {
            received.addAll(decode(bridge.jsRetrieveJsMessages(secret, false)));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        List<String> mine = new ArrayList<>();
        for (String m : received) {
            String[] parts = m.split(" ", 3);
            if (parts.length > 1 && parts[1].equals(callbackId)) {
                mine.add(parts[0] + " " + (parts.length > 2 ? parts[2] : ""));
            }
        }
        return mine;
    }

    private static List<String> decode(String packed) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            int len = Integer.parseInt(packed.substring(i, space));
            out.add(packed.substring(space + 1, space + 1 + len));
            i = space + 1 + len;
        }
        return out;
    }
}
