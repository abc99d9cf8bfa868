package emc.captiva.mobile.sdk;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

/**
 * Thin wrapper around the C++ rawImage class. This is not intended to be called directly.
 */
class RawImage
{
    private final static String TAG = "RawImage";
    /**
     * Native pointer to the C++ image; 0 means none or already freed.
     */
    private long _rawImage;

    /**
     * Creates a new RawImage from nothing.
     */
    RawImage(
    )
    {
        this._rawImage = invokeConstructor();
    }

    /**
     * Creates a new RawImage from a byte array with the given width and height
     *
     * @param width   Width of image.
     * @param height  Height of image.
     * @param data    Array of bytes containing the image data.
     */
    RawImage(
            int width,
            int height,
            byte[] data
    )
    {
        // Builds the native image from NV21 camera data of the given width and height.
        this._rawImage = invokeNV21Contructor(
                width,
                height,
                data
        );
    }

    /**
     * Copy C++ RawImage object.
     * The object will reference the same C++ RawImage.
     * No C++ RawImage will be created.
     *
     * @param rawImage  C++ RawImage object to copy.
     */
    RawImage(
            long rawImage
    )
    {
        // Both wrappers then refer to one native image. After free() on either, the other still
        // holds the old address.
        this._rawImage = rawImage;
    }

    /**
     * Creates a new copy of the RawImage.
     *
     * @param source  Original RawImage object.
     */
    RawImage(
            RawImage source
    )
    {
        // Creates a separate native image that must be freed on its own.
        this._rawImage = invokeCopyConstructor(source._rawImage);
    }

    /**
     * Explicitly frees the memory used by the image.
     */
    void free()
    {
        Log.d(TAG, String.format("Freeing %s - %d", this, this._rawImage));
        // The address is reset to 0, so a second free() does nothing.
        if (this._rawImage != 0) {
            invokeFree();
            this._rawImage = 0;
        }
    }

    /**
     * The address in memory of the underlying C++ rawImage.
     *
     * @return The address of the rawImage in native memory
     */
    long getAddress()
    {
        return this._rawImage;
    }

    /**
     * Crops the image in place.
     *
     * @param rect  Rectangle to crop to.
     */
    void crop(
            Rect rect
    )
    {
        // The rectangle's right and bottom edges are passed as they are.
        this.invokeCrop(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom
        );
    }

    /**
     * Returns a bitmap of the rawImage.
     *
     * @return The Bitmap instance.
     */
    Bitmap getBitmap()
    {
        // Create an ARGB_8888 bitmap the same size as the image
        Bitmap bitmap = Bitmap.createBitmap(
                getWidth(),
                getHeight(),
                Bitmap.Config.ARGB_8888);

        try {
            this.invokeGetBitmap(bitmap);
        }

        // Cleanup in case of error
        catch (RuntimeException err)
        {
            // Releases the bitmap's pixels at once before rethrowing, instead of leaving a
            // full-size ARGB_8888 buffer to the garbage collector.
            bitmap.recycle();
            throw err;
        }

        return bitmap;
    }

    static native byte[] toBytes(
    		byte[] pixels
    		);

    static native boolean addLicenseKey(String component, String key);

    native void dump(
            String path
    );

    native double compareTo(
            RawImage image
    );

    native long getData();

    int getHeight() { return CaptureImage.rawBitmap(_rawImage).getHeight(); }

    int getWidth() { return CaptureImage.rawBitmap(_rawImage).getWidth(); }

    native int getStep();

    native void grayscale();

    native boolean isColor();

    native boolean isGray();

    native boolean isBinary();

    native void perspective();

    native void adaptiveThreshold(
            boolean invert,
            int diameter
    );

    native void resize(
            int width,
            int height
    );

    native void cropToQuadrilateral(
            int[] points
    );

    native boolean checkProcessingConstraints();

    void decimateToGray(
            int factor,
            RawImage grayImage
    ) { CaptureImage.setRawBitmap(grayImage._rawImage, CaptureImage.decimateToGray(CaptureImage.rawBitmap(_rawImage), factor)); }

    native void autoCrop(
            double thresholdRate
    );

    native int[] getAutoCropRect(
            double leftRightRate,
            double rightLeftRate
    );

    void rotate(
            int angle
    ) { CaptureImage.setRawBitmap(_rawImage, CaptureImage.rotate(CaptureImage.rawBitmap(_rawImage), angle)); }

    int testQuality(
    		int[] backgroundPolys,
    		int[] donotcarePolys,
    		int[] threholds
    ) { return CaptureImage.testQuality(CaptureImage.rawBitmap(_rawImage), backgroundPolys, donotcarePolys, threholds); }

    native int measureQuality(
    		int[] donotcarePolys,
    		int[] outparams
    		);

    native void removeNoise(
    		int size,
    		int skip
    		);

    native int[] findQuadrilateral();

    private static long invokeConstructor() { return CaptureImage.newRawImage(null); }

    private static long invokeNV21Contructor(
            int width,
            int height,
            byte[] data
    ) { return CaptureImage.newRawImage(CaptureImage.fromNV21(width, height, data)); }

    private static native long invokeCopyConstructor(
            long source
    );

    native void contrastBrightness(
            int contrast,
            int brightness
    );

    // Free data
    private void invokeFree() { CaptureImage.freeRawImage(_rawImage); }

    // Get Bitmap
    private native void invokeGetBitmap(
            Bitmap bitmap
    );

    // Crop
    private void invokeCrop(
            int left,
            int top,
            int right,
            int bottom
    ) { CaptureImage.setRawBitmap(_rawImage, CaptureImage.crop(CaptureImage.rawBitmap(_rawImage), left, top, right, bottom)); }
}
