/*
 * Starts the Cordova activity and loads its configured launch URL into the web view.
 */
package com.weldero.mobile.android;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.loadUrl(launchUrl);
    }
}
