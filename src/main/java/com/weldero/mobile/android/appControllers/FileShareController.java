/*
 * Opens a local file in another app through a FileProvider content URI. openFileWithAction builds
 * a view, edit or send intent for the file, checks that at least one activity can handle it, and
 * starts it, showing a chooser for edit and send. getMimeTypeFromExtension supplies the MIME type
 * from the file extension.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.weldero.mobile.android.models.FileModel;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class FileShareController {

    /**
     * A file that is missing or unreadable makes the call return without doing anything. The
     * authority must match a FileProvider the app declares, and any intentAction other than edit
     * or send falls back to view.
     */
    public static void openFileWithAction(Activity activity, String intentAction, String mimeType, FileModel file, String authority, String title) throws Exception {
        File data = new File(file.getPath());
        if (data.exists() && data.canRead()) {
            Uri fileUri = FileProvider.getUriForFile(activity, authority, data);
            Intent open_intent;
            if (Intent.ACTION_EDIT.equals(intentAction)) {
                open_intent = new Intent(Intent.ACTION_EDIT);
                open_intent.setDataAndType(fileUri, mimeType);
                // Edit grants the receiving app both read and write access to the URI, while view
                // grants read only.
                open_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if (Intent.ACTION_SEND.equals(intentAction)) {
                open_intent = new Intent(Intent.ACTION_SEND);
                open_intent.setType(mimeType);
                open_intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            } else {
                open_intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                open_intent.setDataAndType(fileUri, mimeType);
            }

            // Check if any applications can open this content type
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(open_intent, PackageManager.MATCH_DEFAULT_ONLY);
            // The check uses the intent before it is wrapped in a chooser; when nothing matches,
            // the caller gets an Exception instead of an empty chooser.
            if (list.size() > 0) {
                if (Intent.ACTION_SEND.equals(intentAction) || Intent.ACTION_EDIT.equals(intentAction)) {
                    activity.startActivity(Intent.createChooser(open_intent, title));
                } else {
                    activity.startActivity(open_intent);
                }
            } else {
                throw new Exception("No apps available for this file type");
            }
        }
    }

    // Android's MimeTypeMap doesn't do well with some files
    public static String getMimeTypeFromExtension(String fileExtension) {
        // MimeTypeMap is queried with the lowercased extension, given without a leading dot. When
        // it returns null for msg files, the Outlook message type is used.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase(Locale.US));
        if (mimeType == null) {
            if ("msg".equals(fileExtension.toLowerCase())) {
                mimeType = "application/vnd.ms-outlook";
            }
        }
        return mimeType;
    }

}
