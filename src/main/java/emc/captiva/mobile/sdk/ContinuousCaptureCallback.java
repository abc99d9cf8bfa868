package emc.captiva.mobile.sdk;

import java.util.Map;

/**
 * Callback definition to return a new captured image.
 */
public interface ContinuousCaptureCallback {
	/**
	 *  The reasons for which a capture can be canceled
	 */
	int REASON_CANCEL = 0;
	/**
	 *  Cancelled because we have target the optimal conditions to capture the image
	 */
	int REASON_OPTIMAL_CONDITIONS = 1;
	/**
	 *  Cancelled because of a camera error
	 */
	int REASON_CAMERA_ERROR = 2;

	/**
	 *  Cancelled because permission to access the camera was not granted by the user
	 */
	int REASON_NO_CAMERA_PERMISSION = 3;

	/**
	 * Key of the "image quality" metadata
	 */
	String CAPTURE_QUALITY_CORNERS = "QualityCorners";
	/**
	 * Key of the "similarity" metadata
	 */
	String CAPTURE_SIMILARITY = "Similarity";

	/**
	 * ContinuousCapture operation returned by the new image callback
	 */
	enum ContinuousCaptureOperation {
		/**
		 * Invalid operation value
		 */
		ContinuousCaptureInvalid,
		/**
		 * Stopping the continuous capture.
		 */
		ContinuousCaptureStop,
		/**
		 * Continuing the continuous capture with the new image.
		 */
		ContinuousCaptureContinue,
		/**
		 * Continuing the continuous capture with the previous image.
		 */
		ContinuousCaptureContinueWithPrevious
	}

	/**
	 * Callback method called by the capture SDK each time a new image must be processed.
	 * @param imageData  The bytes of the encoded image just captured
	 * @param metadata associated to the image just captured
	 * @return the operation with which to proceed.
	 */
	ContinuousCaptureOperation newImage(byte[] imageData, Map<String,Object> metadata);

	/**
	 * Callback method called by the capture SDK when the ContinuousCapture operation is canceled.
	 * @param reason  The reason why the capture is canceled
	 */
	void onContinuousCaptureCanceled(int reason);
}
