package emc.captiva.mobile.sdk;

import java.util.Map;

/**
 * Callback definition to return the picture taken from the device camera.
 */
public interface PictureCallback2 extends PictureCallbackBase {
	/**
	 * Key of the "capture image file name" metadata
	 */
	public static final String CAPTURE_SAVED_FILENAME = "FileName";
	/**
	 * Key of the "image quality" metadata
	 */
	public static final String CAPTURE_QUALITY_CORNERS = "QualityCorners";
	/**
	 * Key of the "similarity" metadata
	 */
	public static final String CAPTURE_SIMILARITY = "Similarity";

	/**
	 * Callback method called by the capture SDK when the picture is ready.
	 * @param imageData  The bytes of the encoded image just captured
	 * @param metadata associated to the image just captured
	 */
	void onPictureTaken2(byte[] imageData, Map<String,Object> metadata);
}
