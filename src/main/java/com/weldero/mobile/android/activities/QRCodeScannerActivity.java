/*
 * Shows a camera preview that decodes only QR codes and returns the first decoded text to the
 * caller as the "qr_code_result" extra with RESULT_OK. The camera runs only between onResume and
 * onPause, and it is stopped as soon as a result arrives. onResume starts the camera directly when
 * the camera permission is held; otherwise it requests the permission and starts the camera from
 * the grant callback. A scan with no text, a denied permission or the cancel button each ends with
 * RESULT_CANCELED.
 */
package com.weldero.mobile.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Activity for displaying, and handling events for the QR Scanner page.
 */
@SuppressWarnings("deprecation")
public class QRCodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler {
    private static final String TAG = QRCodeScannerActivity.class.getSimpleName();
    private ZXingScannerView mScannerView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qr_scanner);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.qr_scanner_container);

        // The scanner view is built in code and placed inside the layout's container; limiting its
        // formats to QR_CODE means other barcode types are not reported.
        mScannerView = new ZXingScannerView(this);
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(formats);
        mScannerView.setAutoFocus(true);
        contentFrame.addView(mScannerView);

        View cancelButton = findViewById(R.id.qr_scanner_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelScan();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume, before the camera starts, so decoded frames reach
        // handleResult.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        if (hasPermissions(PERMISSIONS, this)) {
            mScannerView.startCamera(); // Start camera on resume
        } else {
            // The camera is not started on this path; the success callback starts it once the
            // permission is granted.
            requestPermissions(PERMISSIONS, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera(); // Stop camera on pause
    }

    // ZXingScannerView.ResultHandler implementation.
    @Override
    public void handleResult(final Result rawResult) {
        // Stopped first so that no further frames are decoded while the activity finishes.
        mScannerView.stopCamera();

        if (rawResult != null) {
            final String scannedResult = rawResult.getText();
            if (scannedResult != null) {
                DebugLog.d(TAG, "QRCode received in format: " + rawResult.getBarcodeFormat().toString());

                Intent resultIntent = new Intent();
                resultIntent.putExtra("qr_code_result", scannedResult);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                return;
            }
        }

        // Reached only when the scan produced no text.
        setResult(Activity.RESULT_CANCELED);
        DebugLog.d(TAG, "Bar code scan failure.");
        finish();
    }

    private void cancelScan() {
        setResult(Activity.RESULT_CANCELED);
        DebugLog.d(TAG, "Bar code scan cancelled by user.");
        finish();
    }

    // =========================== runtime permission handling =============================== //

    /**
     * List of permissions required.
     */
    public final static String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Checks if permission was granted.
     *
     * @return Returns true if permission is granted; otherwise false.
     */
    public boolean hasPermissions(String[] permissions, Activity activity) {
        // Before Android 6.0 (API 23), permissions are granted at install time, so no runtime
        // check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PermissionsActivity permissionsActivity = new PermissionsActivity();
        return permissionsActivity.hasPermission(permissions, activity);
    }

    /**
     * Requests the given permissions and starts the camera once they are granted.
     */
    public void requestPermissions(String[] permissions, final Activity activity) {
        PermissionsActivity permissionsActivity = new PermissionsActivity();
        permissionsActivity.requestPermission(permissions, activity, new PermissionsActivity.PermissionCallback() {
            @Override
            public void success() {
                mScannerView.startCamera();
            }

            @Override
            public void error() {
                // After the toast, a denial ends the scan the same way the cancel button does.
                Toast.makeText(activity, "Permission Denied", Toast.LENGTH_SHORT).show();
                cancelScan();
            }
        });
    }
}
