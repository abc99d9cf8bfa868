/*
 * Wraps a java.io.File in a snapshot of its name, path, file URL, extension, size, modification
 * time in seconds and whether it is a file or a directory, then turns that snapshot into a JSON
 * object keyed by the public constants. All values are read once, in the constructor, so later
 * changes on disk are not seen unless the setters are called. Anything that is not a regular file,
 * including a path that does not exist, is recorded as a directory with an empty extension and
 * zero size and time.
 */
package com.weldero.mobile.android.models;

import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileModel {
    
    public enum ObjectType {
        Directory,
        File
    };
    
    private static final String TAG = "FileModel";
    
    private String mName;
    private String mExtension = "";
    private String mPath;
    private String mAbsoluteUrl;
    private long mSize = 0;
    private long mLastModified = 0;
    private ObjectType mType;
    
    /**
     * Keys and type values written by toJSON; code reading that JSON must use the same names.
     */
    public static final String NAME = "filename";
    public static final String EXTENSION = "extension";
    public static final String PATH = "path";
    public static final String ABSOLUTE_URL = "absoluteurl";
    public static final String SIZE = "filesize";
    public static final String TYPE = "type";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_DIRECTORY = "directory";
    public static final String LAST_MODIFIED = "lastmodified";
    
    public FileModel(File aFile) {
        setModelPropertiesWithFile(aFile);
    }
    
    private void setModelPropertiesWithFile(File file) {
        
        setName(file.getName());
        setPath(file.getPath());
        
        try {
            // If building the URL fails, the error is only logged and mAbsoluteUrl stays null.
            setAbsoluteUrl(file.toURI().toURL().toString());
        } catch (MalformedURLException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        
        // Only regular files get an extension, a size and a time; directories keep the defaults ""
        // and 0.
        if(file.isFile()) {
            setExtension(getFileExtension(file));
            setSize(file.length());
            setLastModified(file.lastModified());
            setType(ObjectType.File);
        } else {
            setType(ObjectType.Directory);
        }
        
    }
    
    public void setName(String aName) {
        this.mName = aName;
    }
    
    private void setExtension(String aExtension) {
        this.mExtension = aExtension;
    }
    
    public void setPath(String aPath) {
        this.mPath = aPath;
    }
    
    public void setAbsoluteUrl(String aAbsoluteUrl) {
        this.mAbsoluteUrl = aAbsoluteUrl;
    }
    
    public void setSize(long aSize) {
        this.mSize = aSize;
    }
    
    // Stored in seconds
    private void setLastModified(long aLastModified) {
        // Zero or less is kept as 0, since File.lastModified returns 0 when it has no value;
        // otherwise milliseconds are cut to whole seconds, e.g. 1500 ms becomes 1.
        if(aLastModified > 0) {
            this.mLastModified = aLastModified / 1000;
        } else {
            this.mLastModified = 0;
        }
    }
    
    public void setType(ObjectType aType) {
        this.mType = aType;
    }
    
    public String getName() {
        return this.mName;
    }

    public String getExtension() {
        return this.mExtension;
    }
    
    public String getPath() {
        return this.mPath;
    }

    public String getAbsoluteUrl() {
        return this.mAbsoluteUrl;
    }
    
    public long getSize() {
        return this.mSize;
    }

    public long getLastModified() {
        return this.mLastModified;
    }

    public ObjectType getType() {
        return this.mType;
    }
    
    public JSONObject toJSON() throws JSONException {
        
        JSONObject obj = new JSONObject();
        obj.put(NAME, getName());
        obj.put(EXTENSION, getExtension());
        obj.put(PATH, getPath());
        obj.put(ABSOLUTE_URL, getAbsoluteUrl());
        obj.put(SIZE, getSize());
        obj.put(LAST_MODIFIED, getLastModified());
        
        // Any type other than Directory, including null set through setType, is written as "file".
        if(getType() == ObjectType.Directory) {
            obj.put(TYPE, TYPE_DIRECTORY);
        } else {
            obj.put(TYPE, TYPE_FILE);
        }
        
        return obj;
    }
    
    /**
     * Returns the file extension of the given file. Returns an empty string if the file contains no extension.
     * 
     * @param aFile The file to return the extension from
     * @return The file extension
     */
    private static String getFileExtension(File aFile) {
        String extension = "";
        
        String fileName = aFile.getName();

        // A dot at index 0, as in ".profile", counts as no extension; "a.tar.gz" gives "gz"
        // because the last dot is used, and "name." gives "".
        if(fileName.lastIndexOf(".") == -1 || fileName.lastIndexOf(".") == 0) {
            // no extension found
            extension = "";
        } else {
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        
        return extension;
    }
    
}
