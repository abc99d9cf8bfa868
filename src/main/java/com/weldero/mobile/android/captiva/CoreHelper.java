package com.weldero.mobile.android.captiva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.weldero.mobile.android.R;

import emc.captiva.mobile.sdk.CaptureException;
import emc.captiva.mobile.sdk.CaptureImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the document capture screens: preferences to capture parameters, the capture
 * licence, files in the picture gallery and error dialogs.
 */
public class CoreHelper {
    private static final String TAG = "CoreHelper";

    /**
     * Key in the sensor properties of getTakePictureParametersFromPrefs: a Boolean, true when the
     * quadrilateral quality check runs, so the page it finds can be outlined while capturing.
     */
    public static final String USE_QUADVIEW = "UseQuadView";

    private static int _fileCounter = 0;

    public static String getStringResource(Context context, int id) {
        return context.getString(id);
    }

    /**
     * The integer in value, or defaultValue when it holds none.
     */
    public static Integer getInteger(String value, int defaultValue) {
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * Passes the licence from the preferences to the capture SDK. A refusal is logged; capturing
     * goes on.
     */
    public static void license(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = prefs.getString(getStringResource(context, R.string.GPREF_LICENSE), "");
        String applicationId = prefs.getString(getStringResource(context, R.string.GPREF_APPLICATIONID), "");
        if (!CaptureImage.addLicenseKey(applicationId, key)) {
            CaptureException error = CaptureImage.getLastError();
            Log.w(TAG, "Capture licence refused: " + (error != null ? error.getMessage() : ""));
        }
    }

    /**
     * Capture parameters from the preferences. sensorProperties gets USE_QUADVIEW and
     * CaptureImage.PICTURE_CROP, which the capture window needs.
     */
    public static HashMap<String, Object> getTakePictureParametersFromPrefs(Context context, HashMap<String, Object> sensorProperties) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap<String, Object> parameters = new HashMap<>();
        boolean quality = prefs.getBoolean(getStringResource(context, R.string.GPREF_SENSOR_QUALITY), false);
        boolean pictureCrop = prefs.getBoolean(getStringResource(context, R.string.GPREF_PICTURE_CROP), false);
        parameters.put(CaptureImage.PICTURE_CONTEXT, context);
        parameters.put(CaptureImage.PICTURE_SENSOR_LIGHT, prefs.getBoolean(getStringResource(context, R.string.GPREF_SENSOR_LIGHT), false));
        parameters.put(CaptureImage.PICTURE_SENSOR_MOTION, prefs.getBoolean(getStringResource(context, R.string.GPREF_SENSOR_MOTION), false));
        parameters.put(CaptureImage.PICTURE_SENSOR_FOCUS, prefs.getBoolean(getStringResource(context, R.string.GPREF_SENSOR_FOCUS), false));
        parameters.put(CaptureImage.PICTURE_SENSOR_QUALITY, quality);
        parameters.put(CaptureImage.PICTURE_GUIDELINES, prefs.getBoolean(getStringResource(context, R.string.GPREF_GUIDELINES), false));
        parameters.put(CaptureImage.PICTURE_CROP, pictureCrop);
        parameters.put(CaptureImage.PICTURE_OPTIMAL_CONDITIONS, prefs.getBoolean(getStringResource(context, R.string.GPREF_OPTIMALCONDREQ), false));
        parameters.put(CaptureImage.PICTURE_CAPTURE_IMMEDIATELY, prefs.getBoolean(getStringResource(context, R.string.GPREF_AUTOCAPTURE), false));
        parameters.put(CaptureImage.PICTURE_CAPTURE_DELAY, getInteger(prefs.getString(getStringResource(context, R.string.GPREF_CAPTUREDELAY), "0"), 0));
        parameters.put(CaptureImage.PICTURE_CAPTURE_TIMEOUT, getInteger(prefs.getString(getStringResource(context, R.string.GPREF_CAPTURETIMEOUT), "10000"), 10000));
        int quadrilateral = getInteger(prefs.getString(getStringResource(context, R.string.GPREF_SENSOR_QUALITY_QUADRILATERAL_VALUE), "0"), 0);
        if (quadrilateral > 0) {
            parameters.put(CaptureImage.PICTURE_QUALITY_MEASURES, new int[] { CaptureImage.MEASURE_QUALITY_KINDS.MeasureQuadrilateral.ordinal() });
            parameters.put(CaptureImage.PICTURE_QUALITY_THRESHOLDS, new int[] { quadrilateral });
        }
        sensorProperties.put(USE_QUADVIEW, quality && quadrilateral > 0);
        sensorProperties.put(CaptureImage.PICTURE_CROP, pictureCrop);
        return parameters;
    }

    public static void displayError(Context context, String message) {
        displayError(context, message, null);
    }

    public static void displayError(Context context, Throwable error) {
        displayError(context, error, null);
    }

    public static void displayError(Context context, Throwable error, DialogInterface.OnClickListener onOk) {
        String message = error == null ? "Unknown error" : (error.getMessage() != null ? error.getMessage() : error.toString());
        displayError(context, message, onOk);
    }

    private static void displayError(Context context, String message, DialogInterface.OnClickListener onOk) {
        Log.e(TAG, message);
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /**
     * The public Pictures folder, created if missing.
     */
    public static File getImageGalleryPath() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        path.mkdirs();
        return path;
    }

    /**
     * prefix + "_yyyyMMdd_HHmmss" + a four-digit counter + suffix.
     */
    public static String getUniqueFilename(String prefix, String suffix) {
        String date = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US).format(new Date());
        _fileCounter = (_fileCounter + 1) % 10000;
        return prefix + date + String.format(Locale.US, "%04d", _fileCounter) + suffix;
    }

    /**
     * Writes input to file (replacing it, creating its folder) and closes input.
     */
    public static void saveFile(InputStream input, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        }
    }

    /**
     * The file path behind a file or media content Uri.
     */
    public static String getFilePathFromContentUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(0);
            }
        }
        return uri.getPath();
    }

    /**
     * The size of the current capture image fitted, keeping its aspect ratio, into the view less
     * reducedBy pixels of height. Empty when no image is loaded or the view has no size yet.
     */
    public static Rect calcImageSizePx(View view, int reducedBy) {
        Map<String, Object> properties = CaptureImage.getImageProperties();
        Object width = properties.get(CaptureImage.IMAGE_PROPERTY_WIDTH);
        Object height = properties.get(CaptureImage.IMAGE_PROPERTY_HEIGHT);
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight() - reducedBy;
        if (!(width instanceof Integer) || !(height instanceof Integer) || viewWidth <= 0 || viewHeight <= 0)
            return new Rect();
        float scale = Math.min(viewWidth / (Integer) width, viewHeight / (Integer) height);
        return new Rect(0, 0, (int) ((Integer) width * scale), (int) ((Integer) height * scale));
    }
}
