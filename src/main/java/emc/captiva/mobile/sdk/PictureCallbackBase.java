package emc.captiva.mobile.sdk;

/**
 * Codes 0 to 3 have the same values as the reasons in ContinuousCaptureCallback. Code 4, the
 * external storage permission reason, is defined only here.
 */
public interface PictureCallbackBase {
	/**
	 *  The reasons for which a capture can be canceled
	 */
	public static final int REASON_CANCEL = 0;
	/**
	 *  Cancelled because we have target the optimal conditions to capture the image
	 */
	public static final int REASON_OPTIMAL_CONDITIONS = 1;
	/**
	 *  Cancelled because of a camera error
	 */
	public static final int REASON_CAMERA_ERROR = 2;
	/**
	 *  Cancelled because permission to access the camera was not granted by the user
	 */
	public static final int REASON_NO_CAMERA_PERMISSION = 3;
	/**
	 *  Cancelled because permission to access the external storage (setting option autoSaveInGallery to true) was not granted by the user
	 */
	public static final int REASON_NO_EXTERNAL_STORAGE_PERMISSION = 4;

	/**
	 * The callback method called by the capture SDK when the picture capture is canceled.
	 * @param reason the operation with it was cancelled from the 'REASON_**' values
	 */
	void onPictureCanceled(int reason);
}
