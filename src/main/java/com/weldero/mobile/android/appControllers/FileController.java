package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.weldero.mobile.android.models.FileModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * General helper for common file system operations
 */
public class FileController {
    // The directory from the fileprovider root directory to data files
    public static final String DATA_FILES_FOLDER = "appworks/app_data";
    public static final String FILE_IMPORT_DIRECTORY = "imports";

    /**
     * Check if a directory (file) exists
     *
     * @param file
     * @return boolean
     */
    public static boolean exists(File file) {
        // Stateless static helpers for file operations.
        return file.exists();
    }
    /**
     * Remove a directory (file)
     *
     * @param file
     * @return boolean
     */
    public static boolean remove(File file) {
        if (exists(file)) {
            // delete() fails on a non-empty directory, so this returns false in that case.
            return file.delete();
        }
        return false;
    }

    public static boolean removeDirectory(File file) {
        if (exists(file)) {
            if (file.isDirectory()) {
                // Children are deleted first, because a directory is only removed once it is
                // empty. Failures on children are not reported, except that they make the final
                // delete return false.
                for (File child : file.listFiles()) {
                    removeDirectory(child);
                }
            }
            return file.delete();
        }
        return false;
    }
    /**
     * Copy a directory (file) to another directory (file) if exists removes the target first
     *
     * @param source
     * @param target
     * @throws IOException
     */

    public static void copy(File source, File target) throws IOException {
        // Ensure source exists
        if (!exists(source)) {
            throw new IOException();
        }
        if (exists(target)) {
            // The result is not checked. If the target is a non-empty directory, it stays, and
            // opening it for writing below throws.
            remove(target);
        }
        // The target must have a parent path. A bare relative name gives null here, which then
        // reaches exists().
        File parent = target.getParentFile();
        if (!exists(parent)) {
            create(parent);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int read;
            byte[] buffer = new byte[1024];
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
    /**
     * Move a directory (file) to another directory (file) if exists removes the target first
     *
     * @param source
     * @param target
     * @return boolean
     */
    public static boolean move(File source, File target) {
        try {
            // Move file by copying and then removing the original
            copy(source, target);
            // The result of remove is ignored, so true can be returned while the source still
            // exists.
            remove(source);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    /**
     * Rename a directory (file) if target exists removes the target first
     *
     * @param source
     * @param target
     * @return boolean
     */
    public static boolean rename(File source, File target) {
        if (exists(target)) {
            remove(target);
        }
        return source.renameTo(target);
    }

    /**
     * Read the target file (UTF-8)
     *
     * @param target
     * @return String (file contents)
     */
    public static String read(File target) throws IOException {
        if (!exists(target)) {
            throw new IOException();
        }
        try (FileInputStream inputStream = new FileInputStream(target);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            char[] inputBuffer = new char[8192];
            int charRead;
            StringBuilder result = new StringBuilder();
            while ((charRead = inputStreamReader.read(inputBuffer)) >= 0) {
                result.append(inputBuffer, 0, charRead);
            }
            return result.toString();
        } catch (IOException e) {
            // The original exception is kept as the cause.
            throw new IOException(e);
        }
    }

    /**
     * Create a directory
     *
     * @param file
     * @return boolean
     */
    public static boolean create(File file) {
        // If already exists return true;
        if (exists(file)) {
            // True is returned even when the existing path is a plain file.
            return true;
        }
        // Make folder returns success flag
        return file.mkdirs();
    }

    /**
     * Create FileModel list containing directory contents
     *
     * @param file
     * @return List<FileModel>
     */
    public static List<FileModel> list(File file) {
        List<FileModel> listFiles = new ArrayList<>();
        // Ensure dir exists
        if (!exists(file)) {
            return listFiles;
        }
        // The argument must be a directory. For a plain file, listFiles returns null.
        File files[] = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            listFiles.add(new FileModel(files[i]));
        }
        return listFiles;
    }

    /**
     * Return total directory objects
     *
     * @param files
     * @return int - number of directories found from the list of existing files
     */
    public static int countDirectories(List<FileModel> files) {
        int count = 0;
        for (FileModel fileModel : files) {
            // Objects of any other type are counted by neither method.
            count += (fileModel.getType() == FileModel.ObjectType.Directory ? 1 : 0);
        }
        return count;
    }

    /**
     * Return total file objects
     *
     * @param files
     * @return int - number of file objects found from the list of existing files
     */
    public static int countFiles(List<FileModel> files) {
        int count = 0;
        for (FileModel fileModel : files) {
            count += (fileModel.getType() == FileModel.ObjectType.File ? 1 : 0);
        }
        return count;
    }

    /**
     * Retrieve file provider root
     *
     * @param context
     * @param folder  Inside file provider to construct root object on
     * @return File
     */
    public static File getFileProviderRoot(Context context, String folder) {
        return new File(context.getFilesDir(), folder);
    }

    /**
     * Retrieve TouchDown documents directory
     *
     * @return File
     */
    public static File getDocumentsDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Gets the Fileprovider root scoped with a request key unique chec
     *
     * @param useDefaultLocation whether to return default TouchDown location or not
     * @param key                unique request id
     * @param context            app context
     * @return File
     */
    public static File getRequestDirectory(Boolean useDefaultLocation, String key, Context context) {
        // A null Boolean throws on unboxing. The default location ignores the key.
        if (useDefaultLocation) {
            return FileController.getDocumentsDirectory();
        }
        // Get root
        File root = FileController.getFileProviderRoot(context, DATA_FILES_FOLDER);
        // Gets request folder
        return new File(root, key);
    }

    public static boolean writeBitmap(Bitmap bitmap, File file) {
        boolean success = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file.getPath());
            // PNG is lossless, so the quality value of 100 does not affect the output. The boolean
            // returned by compress is not checked, so success means only that no exception was
            // thrown.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            success = true;
        } catch (IOException e) {
            Log.e(FileController.class.getSimpleName(), e.getLocalizedMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close turns an otherwise successful write into false.
                    success = false;
                    Log.e(FileController.class.getSimpleName(), e.getLocalizedMessage());
                }
            }
        }
        return success;
    }
}
