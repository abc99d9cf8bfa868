package host;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host side: other apps on the device as the system knows them: a viewer whose activity takes
 * an action on a MIME type, and a files app whose content provider hands out files of a folder
 * (content://host.files/<name>) with their display names, as a document or mail app would.
 */
public final class OtherApps {
    public static final String FILES = "host.files";
    static File filesFolder;
    private static Object providedFor;

    private OtherApps() {
    }

    /** Installs an activity of another app that handles the action on the MIME type. */
    public static void handles(String action, String mimeType) throws Exception {
        ComponentName c = new ComponentName("com.example.viewer", "com.example.viewer.Main");
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType(mimeType);
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** Installs the files app serving the folder; returns the content URI of a file in it. */
    public static Uri share(File file) {
        if (providedFor != AppHost.app()) {
            Robolectric.setupContentProvider(Files.class, FILES);
            providedFor = AppHost.app();
        }
        filesFolder = file.getParentFile();
        return Uri.parse("content://" + FILES + "/" + Uri.encode(file.getName()));
    }

    public static class Files extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        private static File file(Uri uri) {
            return new File(filesFolder, uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            String name = file(uri).getName();
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
