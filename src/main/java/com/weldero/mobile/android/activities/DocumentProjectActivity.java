/*
 * Runs a multi-page document capture and returns the pages as one PDF. onCreate writes fixed
 * capture defaults to the shared preferences and clears the app-wide page list,
 * AWContainerApp.mDocumentPageModels. The first onResume opens the camera. Each captured image is
 * saved to the gallery and sent to EnhanceImageActivity, and a file path it returns becomes a new
 * page in the list shown by the ListView adapter. Completing builds a PDF from that list and hands
 * it back as a path, as base64 text or through a share chooser, chosen by the RESULT_TYPE extra. A
 * blocked action is stored as a Runnable and runs again once the needed permission is granted.
 */
package com.weldero.mobile.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PdfController;
import com.weldero.mobile.android.captiva.CoreHelper;
import com.weldero.mobile.android.captiva.CustomWindow;
import com.weldero.mobile.android.captiva.EnhanceImageActivity;
import com.weldero.mobile.android.models.DocumentPageModel;

import emc.captiva.mobile.sdk.CaptureException;
import emc.captiva.mobile.sdk.CaptureImage;
import emc.captiva.mobile.sdk.PictureCallback2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DocumentProjectActivity extends Activity implements PictureCallback2
{
    public static final int PERMISSION_REQUEST_ID = 123;
    public static final int DOCUMENT_CAPTURE = 600;
    public static final String DOCUMENT_CAPTURE_FILEPATH = "filepath";

    public static final String RESULT_TYPE = "RESULT_TYPE"; //0 for filepath, 1 for base64 encode string as result, 2 for call share app to send pdf file
    private static final String TAG = DocumentProjectActivity.class.getSimpleName();
    public static final int DOCUMENT_EDIT = 601;
    public static final int RESULT_DOCUMENT_COMPLETE = 609;
    /**
     * Set to true each time a capture is handed to EnhanceImageActivity; it is static, so it is
     * shared by every instance and outlives this activity.
     */
    public static boolean _newLoad = true;

    private DocumentPageListAdapter mAdapter = null;
    private ListView mListView;
    /**
     * Makes only the first onResume open the camera; later resumes, such as returning from the
     * enhance or edit screens, just refresh the list.
     */
    private boolean firstLaunch = true;

    private final DocumentProjectActivity mActivity = this;
    /**
     * Filled in setupInterface and used by the adapter to scale page thumbnails to the screen
     * width.
     */
    private Point mScreenSize;
    /**
     * Stays 0 (return a file path) when the launching intent has no RESULT_TYPE extra.
     */
    private int mResultType = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null && getIntent().getExtras().get(RESULT_TYPE) != null) {
            // The extra is unboxed from Object, so it has to be stored as an Integer or this cast
            // throws.
            mResultType = (int) getIntent().getExtras().get(RESULT_TYPE);
        }

        //Initialize the Captiva Activity
        this.setCaptivaPreferences(this);
        CoreHelper.license(this);

        // Each project starts with no pages.
        AWContainerApp.mDocumentPageModels = null;
        // The page list was just set to null, so setListAdapter inside this call creates no
        // adapter yet.
        setupInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstLaunch) {
            onTakePicture();
            firstLaunch = false;
        }
        else {
            setListAdapter();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Writes the same fixed values each time the activity is created, so any earlier values under
     * these keys are overwritten.
     */
    protected void setCaptivaPreferences(Context ctx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();

        //Capture defaults
        editor.putString(CoreHelper.getStringResource(ctx, R.string.GPREF_LICENSE), CoreHelper.getStringResource(ctx, R.string.CAPTIVA_LICENSE));

        editor.putString(CoreHelper.getStringResource(ctx, R.string.GPREF_APPLICATIONID), CoreHelper.getStringResource(ctx, R.string.CAPTIVA_APPLICATION_LICENSE));
        editor.putBoolean(CoreHelper.getStringResource(ctx, R.string.GPREF_SENSOR_LIGHT), false);
        editor.putBoolean(CoreHelper.getStringResource(ctx, R.string.GPREF_SENSOR_MOTION), true);
        editor.putBoolean(CoreHelper.getStringResource(ctx, R.string.GPREF_SENSOR_FOCUS), true);
        editor.putBoolean(CoreHelper.getStringResource(ctx, R.string.GPREF_SENSOR_QUALITY), true);
        editor.putBoolean(CoreHelper.getStringResource(ctx, R.string.GPREF_GUIDELINES), true);
        editor.putBoolean(CoreHelper.getStringResource(ctx, R.string.GPREF_PICTURE_CROP), true);
        editor.putBoolean(CoreHelper.getStringResource(ctx, R.string.GPREF_OPTIMALCONDREQ), true);
        editor.putBoolean(CoreHelper.getStringResource(ctx, R.string.GPREF_AUTOCAPTURE), true);
        editor.putString(CoreHelper.getStringResource(ctx, R.string.GPREF_CAPTUREDELAY), "500");
        editor.putString(CoreHelper.getStringResource(ctx, R.string.GPREF_CAPTURETIMEOUT), "60000");
        editor.putString(CoreHelper.getStringResource(ctx, R.string.GPREF_SENSOR_QUALITY_QUADRILATERAL_VALUE), "50");

        // apply updates the in-memory preferences at once and writes to disk later, so
        // createCaptureParameters, called from the first onResume, already reads these values.
        editor.apply();
    }

    /**************************************************
     * Initialize the Activity
     */
    private void setupInterface() {
        setContentView(R.layout.document_project);

        Display display = getWindowManager().getDefaultDisplay();
        mScreenSize = new Point();
        // Fills mScreenSize with the display size in pixels; only its x is used, for thumbnail
        // scaling.
        display.getSize(mScreenSize);

        //instantiate views
        mListView = (ListView) findViewById(R.id.document_page_listView);
        setListAdapter();

        ImageButton takeAnother = (ImageButton) findViewById(R.id.document_toolbar_take_another);
        ImageButton cancel = (ImageButton) findViewById(R.id.document_toolbar_cancel);
        ImageButton complete = (ImageButton) findViewById(R.id.document_toolbar_complete);

        final DocumentProjectActivity activity = this;

        takeAnother.setOnClickListener(v -> {
            activity.onTakePicture();
        });

        cancel.setOnClickListener(v -> {
            activity.cancelProject();
        });

        complete.setOnClickListener(v -> {
            activity.completeProject();
        });
    }

    /**
     * Creates the adapter the first time the page list exists and only notifies it after that;
     * while the list is null nothing happens, so the adapter never reads a null list.
     */
    private void setListAdapter() {
        if (AWContainerApp.mDocumentPageModels != null) {
            if (mAdapter == null) {
                mAdapter = new DocumentPageListAdapter();
                mListView.setAdapter(mAdapter);
            }
            else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**************************************************
     * Take picture
     */
    public void onTakePicture() {
        int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkSelfPermission returns PERMISSION_DENIED (-1) when the permission is missing and
        // PERMISSION_GRANTED (0) when held, so a negative value means it is not yet granted.
        if (hasWriteStoragePermission < 0) {
            requestPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, this::onTakePicture);
            return;
        }
        // The outcome arrives through this class's PictureCallback2 methods: onPictureTaken2 on
        // success or onPictureCanceled otherwise.
        CaptureImage.takePicture(this, createCaptureParameters());
    }

    @Override
    public void onPictureTaken2(byte[] data, Map<String, Object> metadata) {
        if(data != null) {
            // Null when saving failed; gotoEnhanceImage then does nothing, though the page list
            // below is still created.
            Uri imageUri = trySaveImageData(data);

            // The list is created here, before the enhance screen opens, so onActivityResult can
            // add the new page to it.
            if (AWContainerApp.mDocumentPageModels == null) {
                AWContainerApp.mDocumentPageModels = new ArrayList<>();
            }

            gotoEnhanceImage(imageUri);

        } else {
            CaptureException lastError = CaptureImage.getLastError();

            if (lastError != null) {
                // Looks two causes deep for a FileNotFoundException, which gets a storage hint in
                // place of the raw message; with no recorded error, nothing is shown.
                if (lastError.getCause() != null && lastError.getCause().getCause() != null &&
                        lastError.getCause().getCause() instanceof FileNotFoundException) {
                    CoreHelper.displayError(this, "Please check that path is correct and " +
                            "application has permission for External storage");

                } else {
                    CoreHelper.displayError(this, lastError.getMessage());
                }
            }
        }
    }

    @Override
    public void onPictureCanceled(int reason) {
        // Passes onTakePicture as the retry action, so a missing permission granted later reopens
        // the camera.
        captureCanceled(reason, this::onTakePicture);
    }


    /**************************************************
     * Load EnhanceImageActivity
     */
    private void gotoEnhanceImage(Uri imageUri) {
        // Loads the saved image into CaptureImage by its path, then opens EnhanceImageActivity
        // with the same file; its result comes back to onActivityResult under DOCUMENT_CAPTURE.
        if (imageUri != null && imageUri.getPath() != null) {
            CaptureImage.load(imageUri.getPath());
            String filePath = CoreHelper.getFilePathFromContentUri(this, imageUri);

            Intent intent = new Intent(this, EnhanceImageActivity.class);
            intent.putExtra("Filename", filePath);
            DocumentProjectActivity._newLoad = true;
            startActivityForResult(intent, DOCUMENT_CAPTURE);
        }
    }

    /**
     * Holds one pending action; a new request replaces an earlier one, and it runs only after a
     * grant.
     */
    Runnable _continuePermissionRequest;
    private void requestPermission(String [] permissions, Runnable action) {
        _continuePermissionRequest = action;
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_ID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once allowed, the action that needed the permission runs again.
        if (requestCode == PERMISSION_REQUEST_ID && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && _continuePermissionRequest != null) {
            _continuePermissionRequest.run();
        }
    }

    /**************************************************
     * "Standard" picture saving methods
     */
    private Uri trySaveImageData(byte[] data) {
        // Returns null after logging and showing an error if the write fails, so callers must
        // handle a null Uri.
        Uri imageUri = null;
        try {
            // save the file in the gallery
            imageUri = saveImageData(data);
        } catch(IOException e) {
            Log.e(TAG, e.getMessage(), e);
            CoreHelper.displayError(this, "Could not save the image to the gallery.");
        }
        return imageUri;
    }

    private Uri saveImageData(byte[] data) throws IOException {
        // Each capture gets a new unique name with the "Img" prefix and ".JPG" suffix in the
        // gallery folder, so earlier pages are not overwritten.
        File savePath = new File(CoreHelper.getImageGalleryPath(), CoreHelper.getUniqueFilename("Img", ".JPG"));
        Log.d(TAG, "save to path: " + savePath);
        InputStream picture = new ByteArrayInputStream(data);
        CoreHelper.saveFile(picture, savePath); //save the file to the path

        // A file Uri, so getPath in gotoEnhanceImage yields the plain file-system path.
        Uri imageUri = Uri.fromFile(savePath);
        // Broadcasts a media-scan request so the gallery indexes the new file.
        Intent mediaScan = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", imageUri);
        sendBroadcast(mediaScan);

        return imageUri;
    }

    //****************************************************
    //Capturing & camera
    //****************************************************

    private void captureCanceled(int reason, Runnable action) {
        // A cancel only logs, unmet optimal conditions show a message, a missing camera or storage
        // permission is requested with the retry action, and every other code shows the last
        // capture error.
        switch(reason) {
            case REASON_CANCEL:
                Log.i(TAG, "Capture was explicitly canceled by the user.");
                break;

            case REASON_OPTIMAL_CONDITIONS:
                CoreHelper.displayError(this, "The optimal conditions were not met and the picture was canceled.");
                break;

            case REASON_NO_EXTERNAL_STORAGE_PERMISSION:
                requestPermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
                break;

            case REASON_NO_CAMERA_PERMISSION:
                requestPermission(new String[] {Manifest.permission.CAMERA}, action);
                break;

            default:
                StringBuilder stringBuilder = new StringBuilder();
                CaptureException captureException = CaptureImage.getLastError();
                if(captureException != null) {
                    // The stack trace is appended only when CaptureImage has a recorded error;
                    // otherwise only the generic message shows.
                    stringBuilder.append("\n\n************ Stack Trace ************\n\n");
                    stringBuilder.append(android.util.Log.getStackTraceString(captureException));
                }

                CoreHelper.displayError(this, "An error occurred while accessing the camera." + stringBuilder);
                break;
        }
    }

    /**
     * Builds set of capture parameters to pass to CaptureImage API. Reads default values prepared in the preferences.
     *
     * @return The configured set of capture parameters.
     */
    private HashMap<String, Object> createCaptureParameters() {
        // Passed in empty and expected to be filled by the call below; USE_QUADVIEW is read from
        // it later.
        HashMap<String, Object> sensorProperties = new HashMap<>();
        HashMap<String, Object> parameters = CoreHelper.getTakePictureParametersFromPrefs(this, sensorProperties);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strNone = CoreHelper.getStringResource(this, R.string.GPREF_CAPTURE_CUSTOM_OPTIONS_NONE);
        String customCaptureChoice = prefs.getString(CoreHelper.getStringResource(this,
                R.string.GPREF_CAPTURE_CUSTOM_OPTIONS), strNone);
        // A custom capture choice other than the "none" value (compared ignoring case) always gets
        // a CustomWindow; with "none", one is added only when the quad view flag is true.
        if (strNone.compareToIgnoreCase(customCaptureChoice) != 0) {
            _customWindow = new CustomWindow(this, customCaptureChoice, sensorProperties);
            parameters.put(CaptureImage.PICTURE_CAPTUREWINDOW, _customWindow);
        }
        else {
            // Unboxing requires the USE_QUADVIEW entry to be present in sensorProperties.
            boolean hasQuadview = (boolean) sensorProperties.get(CoreHelper.USE_QUADVIEW);
            if (hasQuadview) {
                _customWindow = new CustomWindow(this, customCaptureChoice, sensorProperties);
                parameters.put(CaptureImage.PICTURE_CAPTUREWINDOW, _customWindow);
            }
        }

        return parameters;
    }

    /**
     * Holds the window from the latest capture setup; each call that needs one replaces it.
     */
    CustomWindow _customWindow;


    /*
        Cancel and return no results
     */
    private void cancelProject() {
        // A null file makes returnResults set RESULT_CANCELED and finish.
        returnResults(null);
    }

    /*
        Create a PDF file from AWContainerApp.mDocumentPageModels and return it.
     */
    private void completeProject() {
        // With no page list, meaning no picture was ever taken, the button does nothing and the
        // activity stays open.
        if (AWContainerApp.mDocumentPageModels != null) {
            File pdfFile = PdfController.createPDFDocument(AWContainerApp.mDocumentPageModels);
            if (pdfFile == null) {
                Toast.makeText(this, "PDF creation failed", Toast.LENGTH_SHORT).show();
            }
            else {
                returnResults(pdfFile);
            }
        }
    }

    /**
     * A null or missing file cancels and finishes. Type 0 returns the absolute path, and type 1
     * returns base64 text, or cancels if the file can't be read. Type 2 opens a share chooser and
     * neither sets a result nor finishes. Any other type does nothing.
     */
    private void returnResults(File pdf) {
        if (pdf == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (!pdf.exists()) {
            //file not found.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (mResultType == 0) { //default to 0 resultType which is file path of pdf
            // The result is put on the intent that launched this activity, so the returned intent
            // also carries the caller's own extras, such as RESULT_TYPE.
            getIntent().putExtra("document_scanner_result", pdf.getAbsolutePath());
            setResult(RESULT_OK, getIntent());
            finish();
        }
        else if (mResultType == 1) { //base64 encoded string of the pdf
            byte [] fileBytes = fileToBytes(pdf);
            if (fileBytes != null) {
                // Base64.DEFAULT breaks the output into lines of 76 characters, so the returned
                // text contains newlines.
                byte [] base64EncodedString = Base64.encode(fileBytes, Base64.DEFAULT);
                String content = new String(base64EncodedString);

                getIntent().putExtra("document_scanner_result", content);
                setResult(RESULT_OK, getIntent());
            }
            else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
        else if (mResultType == 2) { //share pdf with another app
            //FileProvider Uri
            //List installed apps available to order and allow user to choose one to handle the provided URI

            Uri contentUri = FileProvider.getUriForFile(mActivity, AWContainerApp.appConfig.getApplicationId() + ".fileprovider", pdf);

            // Derives the MIME type from the file extension, for example ".../doc.pdf" gives "pdf"
            // and then "application/pdf".
            String ext = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setDataAndType(contentUri, "application/pdf");
            // setType replaces the type and clears the data Uri set just above, so the file
            // reaches the receiving app through EXTRA_STREAM.
            shareIntent.setType(mimetype);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            PackageManager pm = mActivity.getPackageManager();
            List <ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
            // The chooser opens only when at least one installed app accepts the intent; otherwise
            // nothing visible happens.
            if (activities.size() > 0) {
                mActivity.startActivity(Intent.createChooser(shareIntent, "Share file to app"));
            }

            //Nothing to do here, no results required to be returned from activity load
        }
    }

    private byte [] fileToBytes(File file) {
        // The buffer is sized from file.length() cast to int, and a single read call is used to
        // fill it.
        byte [] data = new byte[(int) file.length()];
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            in.read(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    /*
        Launch the document project full screen edit view
     */
    private void launchEdit(int index) {
        // DocumentPageActivity gets the page position under "index"; its result comes back under
        // DOCUMENT_EDIT.
        Intent intent = new Intent(this, DocumentPageActivity.class);
        intent.putExtra("index", index);
        this.startActivityForResult(intent, DOCUMENT_EDIT);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A page is added only for a successful capture result that carries a file path; new pages
        // start with rotation 0 and A4 size.
        if (resultCode == RESULT_OK && requestCode == DOCUMENT_CAPTURE) {
            if (data.getStringExtra(DOCUMENT_CAPTURE_FILEPATH) != null) {
                String path = data.getStringExtra(DOCUMENT_CAPTURE_FILEPATH);

                try {
                    DocumentPageModel model = new DocumentPageModel(new File(path), 0, DocumentPageModel.PAPER_SIZE_A4);
                    AWContainerApp.mDocumentPageModels.add(model);
                }
                catch (Exception e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }

            }
        }

        // Checked for any request code, so a RESULT_DOCUMENT_COMPLETE from the edit screen also
        // finishes the project.
        if (resultCode == RESULT_DOCUMENT_COMPLETE) {
            //return completed pdf document, no return data required
            completeProject();
        }

        //update list either way
        setListAdapter();
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * Reads the static page list directly, so changes made by other screens show up after
     * notifyDataSetChanged.
     */
    private class DocumentPageListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return AWContainerApp.mDocumentPageModels.size();
        }

        @Override
        public Object getItem(int position) {
            return AWContainerApp.mDocumentPageModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id comes from the page model's hashCode.
            return AWContainerApp.mDocumentPageModels.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocumentPageModel item = (DocumentPageModel) getItem(position);

            // Reuses a recycled row when the ListView supplies one and inflates a new row only
            // otherwise.
            if (convertView == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.document_project_item, parent, false);
            }

            configureItemView(item, convertView, position);


            return convertView;
        }

        private void configureItemView(DocumentPageModel item, View view, int position) {
            view.setTag(item.getImageLocation().getAbsolutePath());

            //ImageView
            ImageView imageView = (ImageView) view.findViewById(R.id.document_project_item_imageview);

            //Image
            File fileLocation = item.getImageLocation();
            // Decodes the full image file each time a row is bound.
            Bitmap bitmap = BitmapFactory.decodeFile(fileLocation.getAbsolutePath());
            imageView.setImageBitmap(bitmap);

            //Calculations
            double size;
            // A4 pages are drawn at half of the scaled page size and any other size at a quarter.
            if (item.getSize() == DocumentPageModel.PAPER_SIZE_A4) {
                size = 2;
            }
            else {
                size = 4;
            }

            // Scales the PDF page so its width equals the screen width, with the height keeping
            // the page's aspect ratio; on a 1080-pixel-wide screen an A4 thumbnail is about 540
            // pixels wide and other sizes about 270.
            double ratio = ((double) mScreenSize.x / (double) PdfController.PDF_PAGE_WIDTH);
            int pageHeight = (int) (PdfController.PDF_PAGE_HEIGHT * ratio);
            int pageWidth = (int) (PdfController.PDF_PAGE_WIDTH * ratio);

            //Dimensions
            float angle = (float)item.getAngle();
            imageView.setRotation(angle);
            imageView.getLayoutParams().width = (int)((double)pageWidth/size);
            imageView.getLayoutParams().height = (int) ((double)pageHeight/size);
            imageView.requestLayout();

            //Listener
            imageView.setOnClickListener(v -> {
                // Captures this row's position, so tapping a thumbnail opens the editor for that
                // page.
                launchEdit(position);
            });
        }
    }
}
