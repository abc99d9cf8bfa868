/*
 * Runs a full-screen camera scanner for every ZXing barcode format except QR codes and returns the
 * decoded texts to the caller as a list. Launch extras choose single or multiple mode, an idle
 * timeout in seconds and optional button captions. Each decoded result stops the camera.
 * processBarcode then either records the text and plays a green flash that restarts capture when
 * it ends, or restarts at once on a duplicate. Every restartCapture re-arms the Handler timeout,
 * and when it fires finishScan returns what was collected. The timeout therefore counts from the
 * last restart, not from launch.
 */
package com.weldero.mobile.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    /**
     * Intent extra keys read in onCreate. A missing timeout falls back to 30 seconds, and missing
     * titles leave the layout's own captions.
     */
    public static final String BARCODE_IS_MULTIPLE = "is_multiple";
    public static final String BARCODE_TIMEOUT     = "timeout";
    public static final String BARCODE_FINISH_TITLE = "finish_title";
    public static final String BARCODE_CANCEL_TITLE = "cancel_title";
    private static final String TAG = QRCodeScannerActivity.class.getSimpleName();
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA
    };
    private ZXingScannerView mScannerView;
    private boolean          mIsMultiple   = false;
    private int              mTimeoutSeconds = 30;
    private String           mFinishTitle = null;
    private String           mCancelTitle = null;
    /**
     * Handler and Runnable of the pending timeout, replaced on each startTimer; stopTimer cancels
     * through this pair.
     */
    private Handler          mHandler = null;
    private Runnable         mRunnable = null;
    /**
     * Distinct decoded texts in scan order. This same list instance is put into the result intent.
     */
    ArrayList<String>        mBarcodes = new ArrayList<String>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Intent intent = getIntent();
        setIsMultiple(intent.getBooleanExtra(this.BARCODE_IS_MULTIPLE, false));
        setTimeout(intent.getIntExtra(this.BARCODE_TIMEOUT, 30));
        setFinishTitle(intent.getStringExtra(this.BARCODE_FINISH_TITLE));
        setCancelTitle(intent.getStringExtra(this.BARCODE_CANCEL_TITLE));

        setContentView(R.layout.barcode_scanning_activity);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.barcode_scanner_container);
        mScannerView = new ZXingScannerView(this);
        // The library's list is copied before QR_CODE is removed, because addAll leaves
        // ALL_FORMATS itself unchanged.
        List<BarcodeFormat> allFormats = new ArrayList();
        allFormats.addAll(ZXingScannerView.ALL_FORMATS);
        allFormats.remove(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(allFormats);
        mScannerView.setAutoFocus(true);
        contentFrame.addView(mScannerView);

        TextView cancelButton = (TextView)findViewById(R.id.barcode_scanner_cancel);
        cancelButton.setOnClickListener((view) -> {
            cancelScan();
        });
        if (getCancelTitle() != null) {
            cancelButton.setText(getCancelTitle());
        }

        TextView completeButton = (TextView)findViewById(R.id.barcode_scanner_complete);
        completeButton.setOnClickListener((view) -> {
            finishScan();
        });
        // The finish button is shown only in multiple mode. In single mode the first result ends
        // the activity on its own.
        completeButton.setVisibility(getIsMultiple() ? View.VISIBLE : View.GONE);
        if (getFinishTitle() != null) {
            completeButton.setText(getFinishTitle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera starts only once permission is held. If the request is denied, the scan is
        // cancelled.
        if (hasPermissions(PERMISSIONS, this)) {
            restartCapture();
        } else {
            requestPermissions(PERMISSIONS, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer keeps a pending timeout from finishing the scan while paused;
        // onResume re-arms it through restartCapture.
        stopTimer();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The scanner stops after each decode and must be restarted to read another code. Each
        // branch of processBarcode either restarts it or finishes.
        mScannerView.stopCamera();
        if (rawResult != null) {
            final String barcode = rawResult.getText();
            DebugLog.d(TAG, "Barcode received in format: " + rawResult.getBarcodeFormat().toString());
            if (barcode != null) {
                processBarcode(barcode);
            }
        }
    }
    
    /**
     * Example in multiple mode: scanning A, B, then A again leaves [A, B]. The second A only
     * restarts capture, with no flash. In single mode finishScan follows either branch, so the
     * first decode is returned at once.
     */
    public void processBarcode(final String barcode) {
        if (getBarcodes().contains(barcode)) {
            restartCapture();
        } else {
            getBarcodes().add(barcode);
            this.flash();
        }

        if (!getIsMultiple()) {
            finishScan();
        }
    }

    public void setIsMultiple(boolean isMultiple) {
        mIsMultiple = isMultiple;
    }

    public boolean getIsMultiple () {
        return mIsMultiple;
    }

    public void setTimeout(int timeoutSeconds) {
        mTimeoutSeconds = timeoutSeconds;
    }

    public int getTimeout() {
        return mTimeoutSeconds;
    }

    /**
     * A null title is ignored and the previous value is kept, so an absent extra leaves the field
     * null and the layout text unchanged.
     */
    public void setFinishTitle(String title) {
        if (title != null) {
            mFinishTitle = title;
        }
    }

    public String getFinishTitle() {
        return mFinishTitle;
    }

    public void setCancelTitle(String title) {
        if (title != null) {
            mCancelTitle = title;
        }
    }

    public String getCancelTitle() {
        return mCancelTitle;
    }

    public ArrayList<String> getBarcodes() {
        return mBarcodes;
    }

    /**
     * Re-registers this activity as the result handler, starts the camera and re-arms the timeout.
     * It is called from onResume, after a duplicate, at the end of the flash and after permission
     * is granted.
     */
    public void restartCapture() {
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        startTimer();
    }

    private void cancelScan() {
        stopTimer();
        this.setResult(Activity.RESULT_CANCELED);
        DebugLog.d(TAG, "Bar code scan cancelled by user.");
        finish();
    }

    /**
     * finishScan is also the timeout action. A timeout therefore returns RESULT_OK with the
     * barcodes collected so far under "barcode_result", possibly an empty list.
     */
    private void finishScan() {
        stopTimer();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("barcode_result",this.getBarcodes());
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Overlays a full-size green view and fades it from opaque to 0.1 alpha over 250 ms. The
     * overlay is removed and capture restarts only when the fade ends.
     */
    void flash() {
        final View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.GREEN);
        mScannerView.addView(view);

        AlphaAnimation flashAnimation = new AlphaAnimation(1, 0.1F);
        flashAnimation.setDuration(250L);
        flashAnimation.setStartOffset(0L);
        flashAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                mScannerView.removeView(view);
                restartCapture();
            }
        });
        view.startAnimation(flashAnimation);
    }
    
    /**
     * Cancelling first keeps a single timeout pending. The default of 30 seconds becomes 30 * 1000
     * = 30000 ms.
     */
    private void startTimer() {
        stopTimer();
        mHandler = new Handler();
        mRunnable = () -> {
                finishScan();
        };
        mHandler.postDelayed(mRunnable, getTimeout() * 1000);
    }

    private void stopTimer() {
        if ((mHandler != null) && (mRunnable != null)) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Below API 23 this returns true without asking; from API 23 the check goes to a new
     * PermissionsActivity instance.
     */
    public boolean hasPermissions(String[] permissions, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Permissions are automatically granted on API < 23 (Android 6.0)
            return true;
        } else {
            PermissionsActivity permissionActivity = new PermissionsActivity();
            return permissionActivity.hasPermission(permissions, activity);
        }
    }

    /**
     * Granting starts capture. Denial shows a toast and cancels the scan with RESULT_CANCELED.
     */
    public void requestPermissions(String[] permissions, Activity activity) {
        PermissionsActivity permissionActivity = new PermissionsActivity();
        permissionActivity.requestPermission(permissions, activity,
                new PermissionsActivity.PermissionCallback() {
                    @Override
                    public void success() {
                        restartCapture();
                    }

                    @Override
                    public void error() {
                        Toast.makeText(activity, "Permission Denied", Toast.LENGTH_SHORT).show();
                        cancelScan();
                    }
                });
    }
}
