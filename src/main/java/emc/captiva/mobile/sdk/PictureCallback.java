package emc.captiva.mobile.sdk;

/**
 * Callback definition to return the picture taken from the device camera.
 */
public interface PictureCallback extends PictureCallbackBase {
	/**
	 * Callback method called by the capture SDK when the picture is ready.
	 * @param imageData  The bytes of the encoded image just captured
	 */
	void onPictureTaken(byte[] imageData);
}
