/*
 * Receives files shared from other apps and copies them into the storage of one installed
 * container app that the user picks. onCreate gathers the URIs from the intent's data or clip data
 * and reads the semicolon-separated installed-app list from preferences. It finishes with
 * RESULT_CANCELED if there are no URIs, the action is not a view or send action, or no app is
 * installed. If the user is not signed in online, StartupActivity runs first and the flow resumes
 * in activityResult. With one app the copy starts at once; otherwise a list lets the user pick an
 * app and press Save, after which SharedFileSaveTask copies in the background, a dialog reports
 * the outcome and doComplete launches the chosen app.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.FileController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SharedFileReceiverActivity extends AWActivity {

    /**
     * Passed to StartupActivity as the value of the SENDER extra when sign-in must happen before
     * sharing.
     */
    public static final String FILERECEIVER = "fileReceiver";
    public static final String SENDER = "sender";
    private static final String TAG = AWActivity.class.getSimpleName();
    /**
     * Copies move data in chunks of 16 * 1024 = 16384 bytes.
     */
    private static final int READ_BUF_SIZE = 16 * 1024;
    private ListView mListView;
    private AppListAdapter mListAdapter;
    /**
     * Name of the app the files go to. It is null while nothing is picked, and in that state
     * doSave does nothing.
     */
    private String mSelectedApp;
    /**
     * Parsed from the installedApps preference; it also backs the list adapter.
     */
    private String[] mInstalledApps;
    /**
     * URIs to copy, filled in onCreate. Its size decides between single-file and multi-file
     * wording.
     */
    private ArrayList<Uri> mSharedFileUris;
    private SharedFileSaveTask mFileSaveTask = null;
    private Activity mActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        mSharedFileUris = new ArrayList<Uri>();

		Intent intent = this.getIntent();
        String action = intent.getAction();

        // Intent data takes precedence over clip data: a single data URI is used alone even if
        // clip data is also present.
        Uri data = intent.getData();
        if(data != null) {
            mSharedFileUris.add(intent.getData());
        } else if(intent.getClipData() != null) {
            ClipData clipData = intent.getClipData();
            for(int i=0; i<clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                // Clip items without a URI are skipped. If none remain, the list is empty and the
                // share is cancelled below.
                if(item != null && item.getUri() != null) {
                    mSharedFileUris.add(item.getUri());
                }
            }
        }
        else
        {
            doCancel();
            return;
        }

        boolean hasValidFiles = (mSharedFileUris.size() > 0);

        boolean hasInstalledApps = false;
        // Only view and send actions with at least one URI look up the apps. Anything else leaves
        // hasInstalledApps false and cancels.
        if((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && hasValidFiles) {
            String installedApps = AWContainerApp.mPrefsController.getPrefString("installedApps", "");
            if( !StringUtil.isNullOrEmpty(installedApps))
            {
                // The preference is one string of app names joined by ';', so "a;b" gives two
                // choices.
                mInstalledApps = installedApps.split(";");
                // Splitting a string made only of separators, such as ";;", yields no entries,
                // which this check treats as no installed apps.
                if(mInstalledApps.length > 0)
                {
                    hasInstalledApps = true;
                }
            }
        }

        if(hasInstalledApps) {
            // Without an online session, StartupActivity runs first with request code 100, and the
            // flow continues in activityResult.
            if(AWContainerApp.mSessionController.isSignedInOnline()){
                showPageOrSave(mInstalledApps);
            } else {
                Intent startupIntent = new Intent(this, StartupActivity.class);
                startupIntent.putExtra(SENDER, FILERECEIVER);
                startActivityForResult(startupIntent, 100);
            }
        } else {
            doCancel();
        }
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        showPageOrSave(mInstalledApps);
    }

    public void setSharedFileUris(ArrayList<Uri> uris) {
        mSharedFileUris = uris;
    }

    public boolean isSingleApp(String[] installedApps) {
        return (installedApps.length == 1);
    }

    private void showPageOrSave(String[] installedApps) {
        // A single installed app is selected automatically, and saving starts without showing the
        // picker.
        if(isSingleApp(installedApps))
        {
            mSelectedApp = installedApps[0];
            doSave();
        }
        else
        {
            showPage();
        }
    }

    private void showPage()
    {
        // Clears any selection, so Save does nothing until the user taps an app row.
        mSelectedApp = null;
        setContentView(R.layout.shared_file_receiver);

        mListView = (ListView) findViewById(R.id.share_app_list);
        mListAdapter = new AppListAdapter();
        mListView.setAdapter(mListAdapter);

        findViewById(R.id.share_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });

        findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });

        TextView fileName = (TextView) findViewById(R.id.share_file_name);
        if(isMultiFile())
        {
            String multiFileString = getResources().getString(R.string.file_copy_multiple_caption);
            // The caption's {FILECOUNT} placeholder is replaced with the number of URIs; for
            // example, three shared files give "3".
            fileName.setText(multiFileString.replace("{FILECOUNT}",  ""+mSharedFileUris.size()));
        }
        else // single file copy
        {
            fileName.setText(processFilename(mSharedFileUris.get(0)));
        }
    }

    /**
     * The name comes from the provider's display-name column when available. Otherwise the last
     * path segment is used and, if it has no dot, an extension is added from the MIME type, with
     * .txt as the fallback. For example, a URI ending in 1234 with type image/png yields 1234.png,
     * and one whose type has no known extension yields 1234.txt.
     */
    public String processFilename(Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null , null, null);
        String fileName = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(0);
            }
        } finally {
            // The cursor is closed in finally even if reading the name throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        if(fileName == null)
        {
            fileName = uri.getLastPathSegment();
            if(!fileName.contains("."))
            {
                String mimeType = contentResolver.getType(uri);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if(extension != null)
                {
                    fileName += "." + extension;
                }
                else
                {
                    fileName += ".txt";
                }
            }
        }
        return fileName;
    }

    private void doSave()
    {
        // Nothing happens when no app is selected, so a Save tap without a selection is ignored.
        if(mSelectedApp != null)
        {
            mFileSaveTask = new SharedFileSaveTask();
            mFileSaveTask.execute();
        }
    }

    private void doCancel()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void doComplete()
    {
        // Opens StartupActivity with launch_app_name set to the chosen app, then reports RESULT_OK
        // and closes this screen.
        Intent startupIntent = new Intent(this, StartupActivity.class);
        startupIntent.putExtra("launch_app_name", mSelectedApp);
        startActivityForResult(startupIntent, 100);
        setResult(RESULT_OK);
        finish();
    }

    private class SharedFileSaveTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Copies each URI first into the chosen app's request directory and then into its imports
         * subfolder. A file counts as a success only if both copies exist afterwards. Names that
         * are null or not a direct child of the app directory are skipped and count as failures,
         * so with 3 URIs and one skipped, the result is false (2 != 3).
         */
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            int successCount = 0;

            for(Uri uri : mSharedFileUris)
            {
                String fileName = processFilename(uri);
                File appDir = FileController.getRequestDirectory(false, mSelectedApp, mActivity);
                if (fileName == null || !isDirectChild(appDir, fileName)) {
                    Log.e(TAG, "Skipping shared file with invalid name");
                    continue;
                }
                File f = copyFileToAppContainer(mSelectedApp, fileName, uri, mActivity);
                File f2 = copyFileToAppImports(mSelectedApp, fileName, f, mActivity);
                // Both copy helpers delete their output on error, so exists() is false for a
                // failed copy.
                successCount += (f.exists() && f2.exists()) ? 1 : 0;
            }
            result = (successCount == mSharedFileUris.size());

            return result;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            final String sAppName = mSelectedApp;
            String message = null;
            if(isMultiFile())
            {
                message = (result) ? getResources().getString(R.string.file_copy_multiple_success) :
                        getResources().getString(R.string.file_copy_multiple_fail);
                // Fills the app name and the total URI count into the multi-file message, whether
                // it reports success or failure.
                message = message.replace("{APPNAME}", sAppName).replace("{FILECOUNT}",  ""+mSharedFileUris.size());
            }
            else
            {
                // On success, an app named edocs in any letter case gets its own message. A
                // failure switches on "fail", which falls to the default branch, and that branch
                // then picks the failure text.
                switch(result ? mSelectedApp.toLowerCase() : "fail")
                {
                    case "edocs":
                        message = getResources().getString(R.string.file_copy_success_edocs);
                        break;
                    default:
                        message = (result) ? getResources().getString(R.string.file_copy_success) :
                                getResources().getString(R.string.file_copy_fail);
                        break;
                }
                // processFilename runs again here, on the UI thread, to fill {FILENAME} with the
                // first file's name.
                message = message.replace("{APPNAME}", sAppName).replace("{FILENAME}", processFilename(mSharedFileUris.get(0)));
            }

            final String sMessage = message;
            // The positive button dismisses the dialog and continues to doComplete, which launches
            // the chosen app.
            final android.app.AlertDialog.Builder alertDialogHelper = AlertDialogHelper.create(SharedFileReceiverActivity.this);
            alertDialogHelper.setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.file_copy_result)
                    .setMessage(sMessage)
                    .setPositiveButton(R.string.remove_app_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doComplete();
                        }
                    })
                    .show();
        }

        /**
         * Resolves both paths canonically and checks that the file's parent is the directory
         * itself, so names containing separators or '..' are rejected. For example, "../x"
         * resolves one level above dir and fails. An IOException during resolution also counts as
         * not a child.
         */
        private boolean isDirectChild(File dir, String name) {
            try {
                File canonicalDir = dir.getCanonicalFile();
                return canonicalDir.equals(new File(canonicalDir, name).getCanonicalFile().getParentFile());
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Creates the request directory if needed and streams the URI's content into a file of the
         * given name there, overwriting any existing file. On any exception the partial file is
         * deleted and the error is logged. The File is returned either way, so callers check
         * exists().
         */
        private File copyFileToAppContainer(String sAppName, String sFilename, Uri fileUri, Context context) {
            File appDir = FileController.getRequestDirectory(false, sAppName, context);
            FileController.create(appDir);
            File outFile = new File(appDir, sFilename);
            try {
                try (InputStream input = getContentResolver().openInputStream(fileUri);
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    if(input != null) {
                        byte[] buf = new byte[READ_BUF_SIZE];
                        int len;
                        // The loop ends when read returns -1 at the end of the stream.
                        while ((len = input.read(buf)) >= 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                }
            }
            catch(Exception e) {
                outFile.delete();
                Log.e(TAG, e.getLocalizedMessage());
            }
            return outFile;
        }

        /**
         * Copies the file already written to the container into its imports subfolder. If that
         * source does not exist, nothing is written and the returned File does not exist.
         */
        private File copyFileToAppImports(String sAppName, String sFilename, File attachment, Context context) {
            File appDir = FileController.getRequestDirectory(false, sAppName, context);
            File importDir = new File(appDir, "imports");
            FileController.create(importDir);
            File outFile = new File(importDir, sFilename);
            if(attachment.exists()) {
                try {
                    try (InputStream input = new FileInputStream(attachment);
                         FileOutputStream out = new FileOutputStream(outFile)) {
                        byte[] buf = new byte[READ_BUF_SIZE];
                        int len;
                        while ((len = input.read(buf)) >= 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                }
                catch(Exception e) {
                    outFile.delete();
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
            return outFile;
        }
    }

    private void configureItemView(String item, ViewGroup itemView)
    {
        // Null item or view leaves the row untouched.
        if(item == null || itemView == null) {
            return;
        }

        final String appName = item;
        // Apps missing from mAppsListData return early, without setting name, icon, colors or
        // click handling.
        final AppDataModel dataModel = AWContainerApp.mAppsListData.get(appName);
        if(dataModel != null) {
            ImageView iconView = (ImageView) itemView.findViewById(R.id.share_item_icon);
            // Uses the app's thumbnail when one exists; otherwise the full icon file.
            File imageFile = AWContainerApp.mFileManager.hasAppIconThumbnail(dataModel.name) ?
                    AWContainerApp.mFileManager.getAppIconThumbnail(dataModel.name) :
                    AWContainerApp.mFileManager.getAppIconFile(dataModel.name);
            iconView.setImageURI(Uri.fromFile(imageFile));
        } else {
            return;
        }

        TextView textView = (TextView) itemView.findViewById(R.id.share_item_name);
        textView.setText(dataModel.displayName);

        View backgroundView = itemView.findViewById(R.id.share_item_base);
        // The selected row swaps the button colors so it stands out; other rows use the normal
        // scheme.
        boolean selected = appName.equals(mSelectedApp);
        if(selected) {
            backgroundView.setBackgroundResource(R.color.button_fg);
            textView.setTextColor(getResources().getColor(R.color.button_bg));
        } else {
            backgroundView.setBackgroundResource(R.color.button_bg);
            textView.setTextColor(getResources().getColor(R.color.text_edit_fg));
        }
        // The tag carries the app name, so the click listener knows which row was tapped.
        backgroundView.setTag(appName);

        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedApp = (String)v.getTag();
                // Redrawing all rows moves the highlight to the new selection and clears it from
                // the old one.
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Lists the entries of mInstalledApps in order, so that array must be set before showPage
     * attaches this adapter.
     */
    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mInstalledApps.length;
        }

        @Override
        public Object getItem(int position) {
            return mInstalledApps[position];
        }

        @Override
        public long getItemId(int position) {
            return mInstalledApps[position].hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String item = (String)getItem(position);
            // A row view is inflated only when there is none to reuse; configureItemView then
            // fills new and recycled rows alike.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.shared_file_item, parent, false);
            }
            ViewGroup itemView = (ViewGroup)convertView;
            configureItemView(item, itemView);

            return convertView;
        }
    }

    /**
     * More than one URI switches the caption and the result messages to the multi-file wording.
     */
    public boolean isMultiFile() {
        return mSharedFileUris.size() > 1;
    }

}
