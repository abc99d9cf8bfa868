/*
 * Resolves storage paths. One is a shared public Documents folder on external storage, created
 * when missing. The other is a per-bundle app data folder supplied by the container's shared file
 * manager.
 */
package com.weldero.mobile.android.helpers;

import android.os.Environment;

import com.weldero.mobile.android.AWContainerApp;

import java.io.File;

/**
 * A helper class for accessing file storage locations
 */
public class CommonAccess {
    public static String getSharedAccessLocation(){
        String storePath = null;
        // When external storage is not mounted this returns null, so callers must handle having no
        // shared location.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File directory =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

            if (!directory.exists()) {
                directory.mkdirs();
            }

            storePath = directory.getPath();
        }
        return storePath;
    }

    public static String getFileStorageLocationForApp(String bundleName){
        return AWContainerApp.mFileManager.getAppDataFolderPath(bundleName);
    }
}
