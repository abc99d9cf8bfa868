/*
 * Cordova web view engine built on AWWebView: the context-and-preferences constructor creates a
 * fresh AWWebView, while the other two hand a caller-supplied SystemWebView straight to
 * SystemWebViewEngine.
 */
package com.weldero.mobile.android.views;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class AWWebViewEngine extends SystemWebViewEngine {
 
    public AWWebViewEngine(Context context, CordovaPreferences preferences) {
            this(new AWWebView(context), preferences);
    }
 
    public AWWebViewEngine(SystemWebView webView) {
            super(webView);
    }
 
    public AWWebViewEngine(SystemWebView webView, CordovaPreferences preferences) {
            super(webView, preferences);
    }
}
