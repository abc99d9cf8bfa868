package host;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldero.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Host side: the WebView's part on the sign-in page. The page redirects to the app's custom
 * scheme; a URL the app does not take over is loaded and fails, the scheme being unknown to the
 * WebView.
 */
public final class SignInPage {
    /** The redirect target, to which the method ("otds", "oauth2&code=...") is appended. */
    public static final String REDIRECT = "weldero-activeorders://?action=auth&method=";

    private SignInPage() {
    }

    public static void redirect(Activity page, String url) {
        WebView view = page.findViewById(R.id.webview);
        WebViewClient client = view.getWebViewClient();
        if (!client.shouldOverrideUrlLoading(view, url) && !page.isFinishing()) {
            client.onReceivedError(view, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return true; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            }, new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_UNSUPPORTED_SCHEME; }
                public CharSequence getDescription() { return "net::ERR_UNKNOWN_URL_SCHEME"; }
            });
        }
    }
}
