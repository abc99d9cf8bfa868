package com.wellaza.BarcodeXpress.BXAPI;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Entry point to the native barcode recognition engine.
 */
public class BXAPI {

	static {
		// The native methods below only link once these libraries are loaded. crypto is loaded
		// before the engine library; keep that order if the engine library needs its symbols.
		try {
			System.loadLibrary("crypto");
			System.loadLibrary("Wellaza.BarcodeXpress");
		} catch (UnsatisfiedLinkError err) {
			// The error is logged and rethrown unchanged, so class initialization fails. Any later
			// use of BXAPI in the same process then throws NoClassDefFoundError instead of
			// retrying the load.
			Log.e("CaptureImage.Barcode", "Loading barcode engine failed", err);
			throw err;
		}
	}

	/**
	 * Returns the version string of the Barcode Engine Worker library.
	 * @return The Worker Library version string.
	 *
	 */
	public static String getWorkerLibraryVersion() {
		return JNIWorkerLibraryVersion();
	}

	/**
	 * Converts YUV frame data to 16-bit RGB (5-6-5) frame data.
	 * @param frameData The YUV frame image data.
	 * @param frameWidth The width of the frame data.
	 * @param frameHeight The height of the frame data.
	 * @return An array of bytes containing the 16-bit RGB frame data.
	 *
	 */
	public static byte[] YUVtoRGB565(byte[] frameData, int frameWidth, int frameHeight)
	{
		return JNIYUVtoRGB565(frameData, frameWidth, frameHeight);
	}

	private static final String TAG = "CaptureImage.Barcode";
	/**
	 * Defaults to true. Every recognize and recognizeImage overload reads it, except the
	 * native-buffer recognize, which takes its own checkBlur flag.
	 */
	private boolean m_doBlurDetection = true;

	/**
	 * Main constructor for the BXAPI class. Sets the license information used by the engine.
	 * @param license The BXLicense (oemKey,applicationContext,solutionKey)
	 * @throws NullPointerException If the license could not be set.
	 *
	 */
	public BXAPI(BXLicense license) {
		// The key array must hold at least four elements, and only indices 0 to 3 reach the
		// engine. A null license or null key array throws NullPointerException here.
		long[] solutionKey = license.getSolutionKey();

		// A rejected license is reported as NullPointerException, so callers must catch that type
		// to detect a failed license.
		if (!this.JNISetLicense(license.getOEMKey(),
				        						  license.getApplication(), 
				        						  solutionKey[0], 
				        						  solutionKey[1], 
				        						  solutionKey[2], 
				        						  solutionKey[3])) {
			throw new NullPointerException("BXAPI failed to set BXLicense during construction.");
		}
	}

	/**
	 * Performs binarization on a provided image.
	 * @param frameData The frame image data.
	 * @param frameWidth The width of the frame data.
	 * @param frameHeight The height of the frame data.
	 * @param frameRowBytes The width (in bytes) of each row of data.
	 * @param bitsPerPixel The number of bits per pixel of the image.
	 * @return An array of bytes containing the binarized frame data.
	 *
	 */
	public byte[] binarizeImage(byte[] frameData, int frameWidth, int frameHeight, int frameRowBytes, int bitsPerPixel)
	{
		return JNIBinarizeImage(frameData, frameWidth, frameHeight, frameRowBytes, bitsPerPixel);
	}

	/**
	 * @return True if the blur detection feature is enabled, false otherwise.
	 * 
	 */
	public boolean getBlurDetection()
	{
		return m_doBlurDetection;
	}

	/**
	 * Attempts to recognize the input image and returns the first result.
	 * @param bitmap The image to be recognized.
	 * @param barcodeTypes The barcode types to be considered.
	 * @return The result from the image.
	 *
	 */
	@Deprecated
	public BXResult recognizeImage(Bitmap bitmap, 
								   long barcodeTypes) {
		// Asks for at most one result and returns element 0. An empty result array from the engine
		// throws ArrayIndexOutOfBoundsException here.
		return recognize(bitmap, barcodeTypes, 1)[0];
	}	
	
	/**
	 * Attempts to recognize the image provided as raw pixels and returns the first result.
	 * @param framePixels The pixels in the frame.
	 * @param frameWidth The width of the frame in pixels.
	 * @param frameHeight The height of the frame in pixels.
	 * @param frameRowBytes The width in bytes of the frame.
	 * @param frameBitsPerPixel The number of bits per pixel in the frame.
	 * @param barcodeTypes The barcode types to be considered.
	 * @return The BXResult from the possible decoded frame/image.
	 *
	 */
	@Deprecated
	public BXResult recognizeImage(byte[] framePixels, int frameWidth, int frameHeight, int frameRowBytes, int frameBitsPerPixel, long barcodeTypes) {
		// Same single-result rule as the Bitmap overload: element 0 must exist.
		return recognize(framePixels, frameWidth, frameHeight, frameRowBytes, frameBitsPerPixel, barcodeTypes, 1)[0];
	}	
	
	/**
	 * Attempts to recognize the image provided as compressed data and returns the first result.
	 * @param compressedData The compressed image data.
	 * @param barcodeTypes The barcode types to be considered.
	 * @return The BXResult from the possible decoded frame/image.
	 *
	 */
	@Deprecated
	public BXResult recognizeImageFromJPEGPixels(byte[] compressedData, long barcodeTypes) {
		return recognizeFromJPEGPixels(compressedData, barcodeTypes, 1)[0];
	}

	/** 
	 * Allows a user to decode an image from a bitmap.
	 * @param bitmap Internal bitmap representing current image.
	 * @param barcodeTypes The barcode types to be considered.
	 * @param maxResults Maximum number of barcode results to be returned.
	 * @return An array of BXResult for all the recognized barcodes in the passed bitmap.
	 *
	 */
	public BXResult[] recognize(Bitmap bitmap, long barcodeTypes, int maxResults) {
		// figure out some general information about the bitmapped image 
		// we are being passed in
		int frameWidth = bitmap.getWidth();
		int frameHeight = bitmap.getHeight();
		// This is the row stride in bytes, which can exceed width times bytes per pixel. It is
		// passed to the engine as the row width and also sizes the copy buffer.
		int linePad = bitmap.getRowBytes();
		int bitsPerPixel = 16;
		// Only ARGB_8888 is reported as 32 bits per pixel and ALPHA_8 as 8; every other config
		// is passed as 16. A null config from getConfig throws NullPointerException at this
		// switch.
		switch(bitmap.getConfig()) {
			case ARGB_8888:
				bitsPerPixel = 32;
				break;
			case ALPHA_8:
				bitsPerPixel = 8;
				break;
			case RGB_565:
			case ARGB_4444:
			default:
				bitsPerPixel = 16;
				break;
		}

		// now that we have the general information, a buffer must be created to
		// be passed to the binary data used by the decoding algorithm
		ByteBuffer byteBuffer = ByteBuffer.allocate(frameHeight * linePad);
		// The buffer is exactly height times row stride, the size copyPixelsToBuffer fills, and a
		// smaller buffer makes it throw. Example: a 640x480 RGB_565 bitmap with a 1280-byte stride
		// needs 614400 bytes. allocate gives an array-backed buffer, so array() below hands over
		// its storage without another copy.
		bitmap.copyPixelsToBuffer(byteBuffer);
		
		return JNIRecognize(byteBuffer.array(), frameWidth, frameHeight, linePad, bitsPerPixel, barcodeTypes, m_doBlurDetection, maxResults);
	}	

	/** 
	 * Allows a user to decode an image from a byte array.
	 * @param byteArray Byte array of image data.
	 * @param frameWidth The width of the image.
	 * @param frameHeight The height of the image.
	 * @param framePadding The width in bytes of each row of the image.
	 * @param bitsPerPixel Bits per pixel.
	 * @param barcodeTypes The barcode types to be considered.
	 * @param maxResults Maximum number of barcode results to be returned.
	 * @return An array of BXResult for all the recognized barcodes in the passed image.
	 *
	 */
	public BXResult[] recognize(byte[] byteArray, int frameWidth, int frameHeight, int framePadding, int bitsPerPixel, long barcodeTypes, int maxResults) {
		return JNIRecognize(byteArray, frameWidth, frameHeight, framePadding, bitsPerPixel, barcodeTypes, m_doBlurDetection, maxResults);
	}
	
	/** 
	 * Allows a user to decode an image from compressed image data.
	 * @param imageData Byte array of compressed image data.
	 * @param barcodeTypes The barcode types to be considered.
	 * @param maxResults Maximum number of barcode results to be returned.
	 * @return An array of BXResult for all the recognized barcodes in the passed image.
	 *
	 */
	@SuppressWarnings("deprecation")
	public BXResult[] recognizeFromJPEGPixels(byte[] imageData, long barcodeTypes, int maxResults) {
		// RGB_565 is requested so the decoded pixels match the 16 bits per pixel hard-coded in the
		// engine call below. inDither is deprecated, hence the suppressed warning.
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// decodeByteArray returns null for data it cannot decode, and the next line then throws
		// NullPointerException. A null imageData throws before any decoding.
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
		ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
		
		bitmap.copyPixelsToBuffer(byteBuffer);
		
		return JNIRecognize(byteBuffer.array(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), 16, barcodeTypes, m_doBlurDetection, maxResults);
	}

	/**
	 * Recognizes barcodes in a frame of data already loaded into native memory.
	 * @param frameData The addressed portion of memory which holds the frame data.
	 * @param frameWidth The width of the frame data.
	 * @param frameHeight The height of the frame data.
	 * @param framePadding The padding between frames of data.
	 * @param bitsPerPixel The bitsPerPixel of the image.
	 * @param bcTypes The barcode types to be considered.
	 * @param checkBlur True to detect blur in each image.
     * @param maxResults Maximum number of barcode results to be returned for each frame.
	 * @return The recognized barcode results.
	 */

	public BXResult[] recognize(long frameData,
            int frameWidth,
            int frameHeight,
            int framePadding,
            int bitsPerPixel,
            long bcTypes,
            boolean checkBlur,
            int maxResults) {
	// frameData is a native address passed through with no checks on the Java side, and it must
	// point to frame data that stays valid for the whole call. Blur detection follows checkBlur
	// here, not m_doBlurDetection.
	return JNIRecognizeNativeBuffer(frameData, frameWidth, frameHeight, framePadding, bitsPerPixel, bcTypes, checkBlur, maxResults);
	}

	/**
	 * Sets the blur detection feature.
	 * @param doBlurDetection Sets whether the blur detection feature should be enabled.
	 * 
	 */
	public void setBlurDetection(boolean doBlurDetection)
	{
		// Takes effect on the next recognize call that reads this flag. The native-buffer overload
		// ignores it.
		m_doBlurDetection = doBlurDetection;
	}
	
	/**
	 * Native method names, parameter types and this class's package must match what the engine
	 * library binds. Renaming any of them causes UnsatisfiedLinkError on the first call.
	 */
	private native byte[] JNIBinarizeImage(byte[] frameData, int frameWidth, int frameHeight, int frameRowBytes, int bitsPerPixel);
	
	@Deprecated
	private native BXResult JNIRecognizeImage(byte[] recogImage, int frameWidth, int frameHeight, int frameRowBytes, int frameBitsPerPixel, long barcodeTypes, boolean bDetectBlur);
	
	private native BXResult[] JNIRecognize(byte[] recogImage, int frameWidth, int frameHeight, int frameRowBytes, int frameBitsPerPixel, long barcodeType, boolean detectBlur, int maxResults);
	
	private native BXResult[] JNIRecognizeNativeBuffer(long frameData,
            int frameWidth,
            int frameHeight,
            int framePadding,
            int bitsPerPixel,
            long bcTypes,
            boolean checkBlur,
            int maxResults);

	/**
	 * The four solution key parts are passed as separate longs, in array order.
	 */
	private native boolean JNISetLicense(String OEMKey, Application application, long solutionKey1, long solutionKey2, long solutionKey3, long solutionKey4);

	private static native byte[] JNIYUVtoRGB565(byte[] yuvImagePixels, int frameWidth, int frameHeight);

	/**
	 * Returns the version string of the Barcode Engine Worker library.
	 * @return The Worker Library version string.
	 *
	 */
	private static native String JNIWorkerLibraryVersion();
}
