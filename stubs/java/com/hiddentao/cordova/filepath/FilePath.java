// Stand-in for cordova-plugin-filepath's FilePath, written for this project: the served plugin
// keeps getPath private, and the app calls it as a public static method. Resolves file: URIs and
// content: URIs (documents of the external storage, downloads and media providers, the app's own
// FileProvider, and any provider with a MediaStore "_data" column) to file system paths.
package com.hiddentao.cordova.filepath;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

/**
 * getPath returns a file URI's path directly and handles content URIs in three steps. Documents of
 * the external storage, downloads and media providers are mapped from their document id. A
 * provider in this package that has FileProvider path metadata is mapped through that XML by
 * fileProviderPath, which gives null for any file that resolves outside the matched root. Any
 * other URI is queried for its "_data" column by dataColumn, which turns a failed or empty query
 * into null.
 */
public final class FilePath {
    private static final String FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    private FilePath() {
    }

    /** The path the URI names, or null when it names none. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String authority = uri.getAuthority();
        List<String> segments = uri.getPathSegments();
        if (segments.contains("document")) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.externalstorage.documents".equals(authority)) {
                String[] split = docId.split(":", 2);
                return "primary".equalsIgnoreCase(split[0]) && split.length == 2
                        ? new File(Environment.getExternalStorageDirectory(), split[1]).getPath() : null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    return dataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":", 2);
                Uri table = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
                return table == null || split.length < 2 ? null
                        : dataColumn(context, table, "_id=?", new String[] {split[1]});
            }
        }
        ProviderInfo provider = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (provider != null && context.getPackageName().equals(provider.packageName)
                && provider.metaData != null && provider.metaData.containsKey(FILE_PROVIDER_PATHS)) {
            return fileProviderPath(context, provider, uri);
        }
        return dataColumn(context, uri, null, null);
    }

    /** Maps content://authority/name/rest through the provider's paths XML, as FileProvider does. */
    private static String fileProviderPath(Context context, ProviderInfo provider, Uri uri) {
        String encoded = uri.getEncodedPath();
        int slash = encoded.indexOf('/', 1);
        if (slash < 0) {
            return null;
        }
        String name = Uri.decode(encoded.substring(1, slash));
        String rest = Uri.decode(encoded.substring(slash + 1));
        try {
            XmlResourceParser xml = provider.loadXmlMetaData(context.getPackageManager(), FILE_PROVIDER_PATHS);
            try {
                for (int type = xml.next(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
                    if (type != XmlResourceParser.START_TAG || !name.equals(xml.getAttributeValue(null, "name"))) {
                        continue;
                    }
                    File base = root(context, xml.getName());
                    if (base == null) {
                        return null;
                    }
                    String sub = xml.getAttributeValue(null, "path");
                    File root = (sub != null ? new File(base, sub) : base).getCanonicalFile();
                    File file = new File(root, rest).getCanonicalFile();
                    String prefix = root.getPath().endsWith(File.separator) ? root.getPath() : root.getPath() + File.separator;
                    return file.equals(root) || file.getPath().startsWith(prefix) ? file.getPath() : null;
                }
            } finally {
                xml.close();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static File root(Context context, String tag) {
        if ("root-path".equals(tag)) return new File("/");
        if ("files-path".equals(tag)) return context.getFilesDir();
        if ("cache-path".equals(tag)) return context.getCacheDir();
        if ("external-path".equals(tag)) return Environment.getExternalStorageDirectory();
        if ("external-files-path".equals(tag)) return context.getExternalFilesDir(null);
        if ("external-cache-path".equals(tag)) return context.getExternalCacheDir();
        if ("external-media-path".equals(tag)) {
            File[] dirs = context.getExternalMediaDirs();
            return dirs.length > 0 ? dirs[0] : null;
        }
        return null;
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {"_data"}, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("_data");
                return column >= 0 ? cursor.getString(column) : null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
