/*
 * Shows one image file through the Captiva CaptureImage SDK, which holds the working image
 * globally. The user can crop it with a quadrilateral tool and apply filters from a popup menu,
 * and the activity then saves the result to the gallery and returns its path to the caller. The
 * image is loaded into the SDK only while DocumentProjectActivity._newLoad is set. Each redraw
 * asks the SDK for a bitmap sized to the view. The static _imgEdited flag decides whether the undo
 * buttons show and whether leaving the screen saves a file. Filters run on a background task while
 * gestures and buttons are disabled.
 */
package com.weldero.mobile.android.captiva;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.DocumentProjectActivity;

import emc.captiva.mobile.sdk.CaptureException;
import emc.captiva.mobile.sdk.CaptureImage;
import emc.captiva.mobile.sdk.QuadrilateralCropCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives crop results through QuadrilateralCropCallback and popup menu clicks through
 * OnMenuItemClickListener, both routed to the same edit state.
 */
public class EnhanceImageActivity extends Activity implements QuadrilateralCropCallback, PopupMenu.OnMenuItemClickListener {

    /**
     * Intent extra key that carries the path of the image file to edit.
     */
    public final static String FILENAME_INTENT_PROPERTY = "Filename";

    private PZImageView _imageView = null;
    /**
     * Set after the first window focus gain has loaded the image, so later focus gains only
     * re-render the SDK's current image.
     */
    private boolean _displayed = false;
    private String _filename = null;
    /**
     * Static, so the value outlives a single instance; onCreate keeps it only when the same image
     * is shown again.
     */
    private static boolean _imgEdited = false;
    private static String TAG = "EnhanceImageActivity";
    private Button _undoButton = null;
    private Button _undoAllButton = null;
    private ProgressBar _progressBar = null;
    private LinearLayout _enhanceLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enhance_image);
        Bundle extras = getIntent().getExtras();
        // Without extras, no filename or views are set up and the rest of setup is skipped.
        if(extras == null) return;
        _filename = extras.getString(FILENAME_INTENT_PROPERTY);
        _imageView = (PZImageView) findViewById(R.id.ImageView);
        Activity self = EnhanceImageActivity.this;
        _progressBar = (ProgressBar) findViewById(R.id.ProgressStatusBar);
        _undoButton = findViewById(R.id.UndoButton);
        _undoAllButton = findViewById(R.id.UndoAllButton);
        _enhanceLayout = findViewById(R.id.EnhanceLayout);
        // The edited state is kept only when no new image is pending and the previous session had
        // edits; otherwise it is reset.
        if (!DocumentProjectActivity._newLoad && _imgEdited)
            startEdit();
        else
            _imgEdited = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The SDK's undo history follows a preference and is off by default.
        CaptureImage.enableUndoImage(sharedPreferences.getBoolean(
            CoreHelper.getStringResource(this, R.string.GPREF_FILTER_ENABLE_UNDO), false));
        Runnable r = () -> startQuadCrop();
        // The crop screen opens automatically half a second after creation.
        new Handler().postDelayed(r, 500);
        ImageButton enhanceOptionsButton = findViewById(R.id.enhance_options_button);
        enhanceOptionsButton.setOnClickListener(view -> showMenu(self, view));
        ImageButton enhanceSaveButton = findViewById(R.id.enhance_save_button);
        enhanceSaveButton.setOnClickListener(view -> doComplete());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for the ABQuadCrop request code counts as an edit.
        if (requestCode == R.id.ABQuadCrop && resultCode == Activity.RESULT_OK) startEdit();
    }

    private void showMenu(Context context, View overflow) {
        PopupMenu menu = new PopupMenu(context, overflow);
        menu.setOnMenuItemClickListener(this);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.activity_enhance_image, menu.getMenu());
        menu.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss is ignored; only a focus gain reloads or redraws.
        if (!hasFocus) return;
        // The first focus gain loads from the file, or reuses the SDK image. Later gains, such as
        // returning from the crop screen, redraw whatever the SDK currently holds.
        if (!_displayed && _filename != null) {
            loadImage();
            _displayed = true;
        }
        else
            _imageView.setImageBitmap(getImage());
        // Keeps the undo buttons' visibility in step with the flag after every focus gain.
        if(_imgEdited)
            startEdit();
        else
            cancelEdit();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.v(TAG, "Enhance Image Operation - " +  item.getTitle());
        boolean retVal = true;
        try {
            int itemId = item.getItemId();
            // Each menu item maps to one SDK filter. Brightness moves by 16 and contrast by 64 per
            // tap, and the sign depends on which item was picked, e.g. ABDarker gives -16.
            if (itemId == R.id.ABBlackWhite)
                applyFilter(CaptureImage.FILTER_ADAPTIVE_BINARY, getAdaptiveThresholdParameters());
            else if (itemId == R.id.ABGray)
                applyFilter(CaptureImage.FILTER_GRAYSCALE, null);
            else if (itemId == R.id.ABDarker || itemId == R.id.ABBrighter) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put(CaptureImage.FILTER_PARAM_BRIGHTNESS_SCALE, (itemId == R.id.ABDarker) ? -16 : 16);
                applyFilter(CaptureImage.FILTER_BRIGHTNESS, params);
            }
            else if (itemId == R.id.ABIncreaseContrast || itemId == R.id.ABDecreaseContrast) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put(CaptureImage.FILTER_PARAM_CONTRAST_SCALE, (itemId == R.id.ABDecreaseContrast) ? -64 : 64);
                applyFilter(CaptureImage.FILTER_CONTRAST, params);
            }
            else if (itemId == R.id.ABRemoveNoise)
                applyFilter(CaptureImage.FILTER_REMOVE_NOISE, getRemoveNoiseSize());
            else if (itemId == R.id.ABQuadCrop)
                startQuadCrop();
            else if (itemId == R.id.ABDiscard)
                completeAndReturn(Activity.RESULT_CANCELED, null);
            else
                retVal = super.onOptionsItemSelected(item);
        } catch (Exception e) {
            // The error is logged and shown to the user, yet the click is still reported as
            // handled.
            Log.e(TAG, e.getMessage(), e);
            CoreHelper.displayError(this, e);
        }
        return retVal;
    }

    @Override
    public void cropComplete(boolean success) {
        if (success)
            startEdit();
    }

    private void startQuadCrop() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Numeric crop settings are stored as strings and parsed with CoreHelper.getInteger. A
        // fallback is used when parsing fails, e.g. line width 4 and circle radius 24.
        String lineColor = sharedPreferences.getString(
            CoreHelper.getStringResource(this, R.string.GPREF_QUAD_CROP_COLOR), "blue");
        Integer lineWidth = CoreHelper.getInteger(sharedPreferences.getString(
                CoreHelper.getStringResource(this, R.string.GPREF_QUAD_CROP_LINE_WIDTH), "4"), 4);
        Integer circleRadius = CoreHelper.getInteger(sharedPreferences.getString(
                CoreHelper.getStringResource(this, R.string.GPREF_QUAD_CROP_CIRCLE_RADIUS), "24"), 24);
        Boolean shadeBackground = sharedPreferences.getBoolean(
                CoreHelper.getStringResource(this, R.string.GPREF_QUAD_CROP_SHADE_BACKGROUND), true);
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The map hands the SDK this activity as context, plus the look of the crop lines, handles
        // and background.
        map.put(CaptureImage.CROP_CONTEXT, this);
        map.put(CaptureImage.CROP_COLOR, lineColor);
        map.put(CaptureImage.CROP_LINE_WIDTH, lineWidth);
        map.put(CaptureImage.CROP_CIRCLE_RADIUS, circleRadius);
        map.put(CaptureImage.CROP_SHADE_BACKGROUND, shadeBackground);
        CaptureImage.showQuadrilateralCrop(this, map);
    }

    public void onUndoAll(View sender) {
        undoAll();
    }

    public void onUndo(View sender) {
        // undoImageChanges returns false on failure. The SDK's last error is then shown and the
        // view keeps its current bitmap.
        if (!CaptureImage.undoImageChanges()) {
            CoreHelper.displayError(this, CaptureImage.getLastError());
            return;
        }
        _imageView.setImageBitmap(getImage());
    }

    private void doComplete() {
        // When nothing was edited, the activity finishes without setting a result, so the caller
        // sees RESULT_CANCELED.
        if (!_imgEdited)
            finish();
        else
            try {
                String filePath = saveCurrentImage();
                if (filePath != null) {
                    // Broadcasting a media scan lets the gallery index the newly written file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                             Uri.fromFile(new File(filePath))));
                    completeAndReturn(Activity.RESULT_OK, Uri.fromFile(new File(filePath)).getPath());
                }
                else
                    completeAndReturn(Activity.RESULT_CANCELED, null);
            } catch (CaptureException e) {
                final EnhanceImageActivity self = EnhanceImageActivity.this;
                // When saving fails, dismissing the error dialog returns RESULT_CANCELED to the
                // caller.
                CoreHelper.displayError(this, e, (dialog, which) -> {
                    dialog.dismiss();
                    self.completeAndReturn(Activity.RESULT_CANCELED, null);
                });
            }
    }

    @Override
    public void onBackPressed() {
        // Back is treated the same as the save button, so edits are saved rather than dropped.
        doComplete();
    }

    /**
     * Setting _newLoad forces loadImage to reload the original file into the SDK, which discards
     * every filter and crop applied since.
     */
    private void undoAll() {
        cancelEdit();
        DocumentProjectActivity._newLoad = true;
        loadImage();
        _imageView.invalidate();
    }

    //Notify the parent activity about modifications done, and return result
    private void completeAndReturn(int resultCode, String filePath) {
        Intent returnIntent = new Intent();
        if (filePath != null)
            returnIntent.putExtra("filepath",filePath);
        setResult(resultCode, returnIntent);
        finish();
    }

    private void setProgressBar(boolean value) {
        // Guarded because the view is only looked up when the intent had extras.
        if (_progressBar != null) _progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private void startEdit() {
        _imgEdited = true;
        _undoAllButton.setVisibility(View.VISIBLE);
        _undoButton.setVisibility(View.VISIBLE);
    }

    private void cancelEdit() {
        _imgEdited = false;
        _undoAllButton.setVisibility(View.INVISIBLE);
        _undoButton.setVisibility(View.INVISIBLE);
    }

    private void loadImage() {
        // A missing file is skipped silently and leaves the view as it was.
        File imgFile = new File(_filename);
        if (imgFile.exists()) {
            Log.v(TAG, "Loading File = " + _filename);
            try {
                if(DocumentProjectActivity._newLoad) { //Load the image only when a new one is pending
                    CaptureImage.load(imgFile.getAbsolutePath());
                    // Clearing the flag makes later calls reuse the SDK's in-memory image, keeping
                    // edits across focus changes.
                    DocumentProjectActivity._newLoad = false;
                }
                _imageView.setImageBitmap(getImage());
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                CoreHelper.displayError(this, e);
            }
        }
    }

    private Bitmap getImage() {
        // The bitmap is requested at the view's pixel size. Before layout, a zero width or height
        // yields null instead of calling the SDK.
        Rect rect = CoreHelper.calcImageSizePx(_imageView, 0);
        return (rect.width() > 0 && rect.height() > 0)
            ? CaptureImage.getImageForDisplay(rect.width(), rect.height(), null) : null;
    }

    //Filters can be applied using applyFilter() to the last loaded image.
    private void applyFilter(final String op, final Map<String, Object> param) {
        // applyFilters runs off the main thread. Its exceptions are only logged, so onPostExecute
        // still runs and marks the image as edited.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    CaptureImage.applyFilters(new String[]{op}, param);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, so it can redraw, unlock the controls and
                // restore gestures here.
                _imageView.setImageBitmap(getImage());
                setProgressBar(false);
                _enhanceLayout.setEnabled(true);
                _undoAllButton.setEnabled(true);
                _undoButton.setEnabled(true);
                _imageView._preventGesture = false;
                startEdit();
            }
        };
        // The controls are locked before execute so no second filter or undo can start while one
        // is running.
        _imageView._preventGesture = true;
        _enhanceLayout.setEnabled(false);
        _undoAllButton.setEnabled(false);
        _undoButton.setEnabled(false);
        setProgressBar(true);
        asyncTask.execute((Void) null);
    }

    private String saveCurrentImage() throws CaptureException {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The format comes from a preference and defaults to the SDK's JPG constant.
            String imageFormat = sharedPreferences.getString(
                    CoreHelper.getStringResource(this, R.string.GPREF_IMAGEFORMAT), CaptureImage.SAVE_JPG);
            Integer jpgQuality = CoreHelper.getInteger(sharedPreferences.getString(
                    CoreHelper.getStringResource(this, R.string.GPREF_JPGQUALITY), "95"), 95);
            Integer dpiX = CoreHelper.getInteger(sharedPreferences.getString(
                    CoreHelper.getStringResource(this, R.string.GPREF_DPIX), "0"), 0);
            Integer dpiY = CoreHelper.getInteger(sharedPreferences.getString(
                    CoreHelper.getStringResource(this, R.string.GPREF_DPIY), "0"), 0);
            // The file gets a unique "Img"-prefixed name in the gallery folder, with the chosen
            // format as its extension.
            File imagePath = new File(CoreHelper.getImageGalleryPath(),
                    CoreHelper.getUniqueFilename("Img", "." + imageFormat));
            // Save current loaded image with options to file.
            String filePath = imagePath.toString();

            // A missing or unrecognised format falls back to JPG; the comparison ignores case, so
            // "PNG" and "png" both match.
            if (imageFormat == null
                || (imageFormat.compareToIgnoreCase(CaptureImage.SAVE_JPG) != 0
                    && imageFormat.compareToIgnoreCase(CaptureImage.SAVE_PNG) != 0
                    && imageFormat.compareToIgnoreCase(CaptureImage.SAVE_TIF) != 0))
                    imageFormat = CaptureImage.SAVE_JPG;

            Map<String, Object> saveOptions = new HashMap<String, Object>();
            // A DPI of 0, the default, leaves the option out of the map.
            if (dpiX > 0)
                saveOptions.put(CaptureImage.SAVE_DPIX, dpiX);
            if (dpiY > 0)
                saveOptions.put(CaptureImage.SAVE_DPIY, dpiY);
            // Quality applies only to JPG output and defaults to 95.
            if (imageFormat.compareToIgnoreCase(CaptureImage.SAVE_JPG) == 0)
                saveOptions.put(CaptureImage.SAVE_JPG_QUALITY, jpgQuality);
            CaptureImage.saveToFile(filePath, imageFormat, saveOptions);

            return filePath;
        } catch (CaptureException e) {
            Log.e(TAG, e.getMessage(), e);
            // Logged here and rethrown so that doComplete can show the error dialog.
            throw e;
        }
    }

    private Map<String, Object> getRemoveNoiseSize() {
        Map<String, Object> params = new HashMap<String, Object>();
        String size = PreferenceManager.getDefaultSharedPreferences(this).getString(
                CoreHelper.getStringResource(this, R.string.GPREF_FILTER_REMOVE_NOISE), "7");
        // Noise size falls back to 7 when the stored string cannot be parsed.
        int noiseSize = CoreHelper.getInteger(size, 7);
        params.put(CaptureImage.FILTER_PARAM_NOISE_SIZE, noiseSize);
        return params;
    }

    private Map<String, Object> getAdaptiveThresholdParameters() {
        Map<String, Object> params = new HashMap<String, Object>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The force flag defaults to true and the blackness value to 6, both read from
        // preferences.
        boolean useLuminosity = sharedPreferences.getBoolean(
                CoreHelper.getStringResource(this, R.string.GPREF_FILTER_ADAPTIVE_BINARY_FORCE), true);
        params.put(CaptureImage.FILTER_PARAM_ADAPTIVE_BINARY_FORCE, useLuminosity);
        int thickness = CoreHelper.getInteger(sharedPreferences.getString(
                CoreHelper.getStringResource(this, R.string.GPREF_FILTER_ADAPTIVE_BINARY_BLACKNESS), "6"), 6);
        params.put(CaptureImage.FILTER_PARAM_ADAPTIVE_BINARY_BLACKNESS, thickness);
        return params;
    }
}
