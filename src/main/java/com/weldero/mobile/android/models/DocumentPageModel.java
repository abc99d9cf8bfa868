package com.weldero.mobile.android.models;

import java.io.File;

/**
 * This class is a model of an image presented in the form of a page in an UI.
 * Model contains a location of an image, image size (from predefined values - A4 or A5) and image 
 * rotation of 0, 90, 180 or 270 degrees.
 * 
 * This is a plain data model with no logic (except for simple validation done in constructor). 
 */
public class DocumentPageModel {
    
    private static String TAG = "DocumentPageModel";

    // Predefined values
    public static int PAPER_SIZE_A4 = 0;
    /**
     * Not final; the constructor compares against whatever these hold at call time.
     */
    public static int PAPER_SIZE_A5 = 1;

    // Variables
    private File mImageLocation;
    private int mAngle;
    private int mSize;

    /**
     * Empty constructor
     */
    public DocumentPageModel() {
    }

    /**
     * Parametrized constructor (use all parameters)
     */
    public DocumentPageModel(File file, int angle, int size) throws Exception {

        // Validate file
        if (file == null) {
            // All checks run before any field is set, so a rejected call assigns nothing.
            throw new Exception("File is null");
        }

        // Validate angle
        if (!(angle == 0 || angle == 90 || angle == 180 || angle == 270)) {
            throw new Exception("Angle must be one of 0, 90, 180 or 270");
        }

        // Validate size
        if (!(size == PAPER_SIZE_A4 || size == PAPER_SIZE_A5)) {
            throw new Exception(
                    "Size must be either A4 or A5. Use static values PAPER_SIZE_A4 r PAPER_SIZE_A5");
        }

        // The setters do no validation. Only this constructor enforces the angle and size rules.
        // The empty constructor leaves a null file, angle 0 and size 0, which equals
        // PAPER_SIZE_A4.
        setImageLocation(file);
        setAngle(angle);
        setSize(size);

    }

    public void setImageLocation(File aLocation) {
        this.mImageLocation = aLocation;
    }

    public File getImageLocation() {
        return this.mImageLocation;
    }

    public void setAngle(int aAngle) {

        this.mAngle = aAngle;
    }

    public int getAngle() {
        return this.mAngle;
    }

    public void setSize(int aSize) {
        this.mSize = aSize;
    }

    public int getSize() {
        return this.mSize;
    }

}
