/*
 * Cordova plugin that starts a QR code or barcode scanner activity and returns its decoded result
 * to the web layer. execute stores the latest callback in mCallbackContext and launches the
 * matching scanner with its own request code. Results come back to onActivityResult, either
 * because the modal activity's startActivityForResult receives the plugin or because the main
 * activity first gets a callback that forwards to it. onActivityResult then answers the stored
 * callback once per result, with the decoded string, a JSON array of barcodes, or an error. Since
 * only one callback is stored, starting a second scan before the first finishes replaces the first
 * callback.
 */
package com.weldero.mobile.android.plugins.awqrcodereader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.BarcodeScannerActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.QRCodeScannerActivity;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class regarding barcode scanner, scan/barcode and processing
 */
public class AWQRCodeReader extends CordovaPlugin {

    private static final String ACTION_SCAN = "scan";
    private static final String ACTION_BARCODE = "barcode";

    /**
     * Intent extra keys under which onActivityResult reads the decoded QR text and the list of
     * barcodes.
     */
    public static final String kQRCodeResult = "qr_code_result";
    public static final String kBarcodeResult = "barcode_result";

    /**
     * Request codes that let onActivityResult tell which scanner produced a result; any other code
     * ends in the error branch.
     */
    private int QR_CODE_SCAN_REQUEST = 501;
    private int BARCODE_SCAN_REQUEST = 502;

    // Callback that receives the scanner result
    private CallbackContext mCallbackContext = null;

    @Override
    public boolean execute(final String action, final CordovaArgs args,final CallbackContext callbackContext) throws JSONException {
        final Activity activity = cordova.getActivity();
        // The callback is stored before the action is matched, so even an unknown action replaces
        // the one a pending scan would answer.
        mCallbackContext = callbackContext;
        if (ACTION_SCAN.equals(action)) {
            launchQRScanner(activity);
            return true;

        } else if (ACTION_BARCODE.equals(action)) {
            // Each option keeps its default (single result, timeout 30, null titles) when its
            // argument is missing or null.
            boolean isMultipleRes = false;
            int timeout = 30;
            String finishTitle = null, cancelTitle = null;
            if (!args.isNull(0)){
                isMultipleRes = args.getBoolean(0);
            }
            if (!args.isNull(1)){
                timeout = args.getInt(1);
            }
            if (!args.isNull(2)){
                finishTitle = args.getString(2);
            }
            if (!args.isNull(3)){
                cancelTitle = args.getString(3);
            }
            launchBarcodeScanner(activity, isMultipleRes, timeout, finishTitle, cancelTitle);
            return true;
        }

        return false;
    }

    // only for QRCode Reader.
    private void launchQRScanner(Activity activity) {
        final Intent i = new Intent(activity, QRCodeScannerActivity.class);

        // Exact class comparison: only ModalAppWebviewActivity itself takes this branch, and every
        // other activity is cast to AppViewActivity.
        if (activity.getClass().equals(ModalAppWebviewActivity.class)) {
            ((ModalAppWebviewActivity) activity).startActivityForResult(this, i, QR_CODE_SCAN_REQUEST);
        } else {
            final AppViewActivity appActivity = (AppViewActivity) activity;
            // The forwarding callback is set before the scanner starts so the main activity can
            // hand the result back to this plugin.
            appActivity.setAppWorksActivityResultCallback(new AppViewActivity.ActivityResultCallback() {
                @Override
                public void onComplete(int requestCode, int resultCode, Intent data) {
                    AWQRCodeReader.this.onActivityResult(requestCode, resultCode, data);
                }
            });
            appActivity.startActivityForResult(this, i, QR_CODE_SCAN_REQUEST);
        }

    }

    private void launchBarcodeScanner(Activity activity, boolean isMultipleRes, int timeout, String finishTitle, String cancelTitle){
        // The barcode intent is built from the application context and carries all four options as
        // extras, including null titles.
        Context context = AWContainerApp.Application.getApplicationContext();
        Intent i = new Intent(context, BarcodeScannerActivity.class);
        i.putExtra("is_multiple", isMultipleRes);
        i.putExtra("timeout", timeout);
        i.putExtra("finish_title", finishTitle);
        i.putExtra("cancel_title", cancelTitle);

        if (activity.getClass().equals(ModalAppWebviewActivity.class)) {
            ((ModalAppWebviewActivity) activity).startActivityForResult(this, i, BARCODE_SCAN_REQUEST);
        } else  {
            final AppViewActivity appActivity = (AppViewActivity) activity;
            // The method reference forwards results exactly as the anonymous class does for the QR
            // scanner.
            appActivity.setAppWorksActivityResultCallback(this::onActivityResult);
            appActivity.startActivityForResult(this, i, BARCODE_SCAN_REQUEST);
        }
    }

    // Handles results of both the QR code and the barcode scanner.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean success = false;
        if (requestCode == QR_CODE_SCAN_REQUEST) {
            // A QR scan succeeds only with RESULT_OK and a non-null string under kQRCodeResult.
            if (resultCode == Activity.RESULT_OK) {
                String decodedText = intent.getStringExtra(kQRCodeResult);
                if (decodedText != null) {
                    mCallbackContext.success(decodedText);
                    success = true;
                }
            }
        } else if (requestCode == BARCODE_SCAN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> barcodes =  intent.getStringArrayListExtra(kBarcodeResult);
                if (barcodes != null) {
                    // The string list is wrapped in a JSON array, so scanned codes "A1" and "B2"
                    // reach JavaScript as ["A1","B2"].
                    JSONArray results = new JSONArray(barcodes);
                    mCallbackContext.success(results);
                    success = true;
                }
            }
        }
        // A cancelled scan, a missing extra or an unknown request code all produce this same
        // error, including for barcode scans.
        if (!success){
            mCallbackContext.error("Unable to read QR Code");
        }
    }
}
