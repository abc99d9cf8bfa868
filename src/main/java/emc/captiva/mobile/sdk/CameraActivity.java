package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each cancellation path (back button, sensor timeout, camera error) ends in cancelPicture, which
 * finishes the activity and resets the capturing mode; successful captures finish through
 * onPostExecute of the continuous capture task.
 */
public final class CameraActivity extends Activity {

    private static final String TAG = "CameraActivity";

    // region Static
    private static final String[] _sensorNames = {"Light", "Movement", "Level", "Focus", "Quality", "Gravity"};
    // endregion

	// region Private members
	private final String TORCH_KEY = "CameraActivityTorch";
	/**
	 * Milliseconds slept before each sensor check in beginTakePicture, so three passing checks
	 * take at least 150 ms.
	 */
	private final int PICTURE_DELAY = 50;
	/**
	 * Root content view; the camera surface is added to it filling the parent, and the capture
	 * window adds its own views through setActivity.
	 */
	RelativeLayout _rootLayout;
	private CameraSurface _cameraSurface;
    private CaptureWindow _window;
	private SensorHelper _sensorHelper;
	/**
	 * Non-null only while a capture is in progress; isCapturing reads it, so preview frames are
	 * ignored while it is null.
	 */
	private AsyncTask<Void, Void, Void> _pictureTask;
    /**
     * One flag per entry of _sensorNames; SensorHelper ids are one-based, so id 3 writes index 2.
     * Index 4 (quality) is written from preview tasks and the capture task, index 1 and 3 from the
     * sensor callback, and the polling loop reads them all.
     */
    private boolean[] _sensorStatus = new boolean[6];
	/**
	 * Set by cancelPicture and cleared when a new picture arrives; it suppresses return-mode
	 * processing and deletes a file saved after cancellation.
	 */
	private boolean _cancelCalled;
    /**
     * Half-size gray copy of the last accepted continuous frame, used as the baseline for the
     * similarity score; owned here and freed through freePreviousImage.
     */
    private RawImage _previousContinuousCaptureImage = null;
    /**
     * Decoded image kept for return mode 4 until processReturnModeLoad hands it to
     * CaptureImage.setImage; every read and replacement goes through _loadReturnImageLock.
     */
    private RawImage _loadReturnImage = null;
    private final Object _loadReturnImageLock = new Object();
	// endregion

	// region Package private members
	static DimensionMapper _dimensionMapper;
	// endregion

    // region Overriden methods
    @Override
    public void onBackPressed() {
        // Background tasks are stopped before the manual cancellation so no sensor loop or image
        // task can start a new shutter or call a user callback after the activity is finishing.
        Log.d(TAG, "The back button was pressed.  Proceeding with capture cancellation by calling CameraActivity.cancelPicture().");
        cancelPictureTask();
        cancelContinuousCaptureTask();
        cancelPreviewTask();
        //Manually perform cancellation.
        cancelPicture(PictureCallbackBase.REASON_CANCEL);
    }

	@Override
	protected void onPause() {
		// Tasks are cancelled and sensors unregistered on pause; onResume re-registers the sensors
		// and, in immediate mode, starts a fresh capture.
		cancelPictureTask();
        cancelPreviewTask();
        cancelContinuousCaptureTask();
		_sensorHelper.unregister();
		_window.onPause();
		super.onPause();
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Capture window mode 1 is shown when capturing starts on its own, 0 when it waits for the
		// user.
		boolean captureImmediately = CaptureImage.getPictureParameters().getCaptureImmediately();
        _window.onShowCaptureMode(captureImmediately ? 1 : 0);

		// Cleared so preview frames are not scored until beginTakePicture creates a new task.
		_pictureTask = null;

		// Resets every status flag to true before registering, so sensors that have not yet
		// reported do not block capture.
		startSensor();
		_window.onResume();
	
		// Proceed to take picture immediately if set
		if (captureImmediately) {
			// Posted to the main looper so the capture starts after onResume and the window's
			// resume have returned.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
                    CaptureImage.captureTimeoutEndTime = -1; //Ensure the timeout countdown starts again.
					beginTakePicture();
				}
			}, 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The mapper is static and may hold a crop rectangle from an earlier activity; while it is
		// null, loadCropImage does no crop and preview scoring uses an empty rectangle.
		_dimensionMapper = null;

        // Must precede setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		_pictureTask = null;
        _rootLayout = new RelativeLayout(this);
		setContentView(_rootLayout);
		
		// The same capture window object from the parameters is reused, so it is bound to this
		// activity before any of its lifecycle methods run.
		_window = CaptureImage.getPictureParameters().getCaptureWindow();
		_window.setActivity(this);
		
		// Sensors are set up first: setupCameraSurface passes _sensorHelper as the autofocus move
		// callback and clears the quality flag after startSensor has set every flag to true.
		setupSensor();
		setupCameraSurface(savedInstanceState);
		// The window needs the surface before create and onCreate, which may add controls that act
		// on the camera.
		_window.setCameraSurface(_cameraSurface);
		_window.create();
		_window.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The torch state is restored in setupCameraSurface, taking precedence over the parameter
		// default after a recreation.
		outState.putBoolean(TORCH_KEY, _cameraSurface.getTorch());
		_window.onSaveInstanceState(outState);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		_window.onConfigurationChanged(newConfiguration);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases a load return image that was never handed to CaptureImage, for example when the
        // activity ends by cancellation.
        freeLoadReturnImage("onDestroy load return image being freed");
    }
    // endregion

	// region Picture capture
    /**
     * This is called when this activity has completed gathering the picture back from the camera callback
     * and from when it was done within its thread processing the callback and from
     * when it was canceled.
     */
    private void finishAndResetCapturingMode() {
        // Finish comes before the mode reset so the activity is already closing when the capturing
        // mode is reset.
        finish();
        CoreHelper.resetCapturingMode();
    }

    /**
     * Cancels with interruption, so a sleeping sensor loop throws InterruptedException and then
     * sees isCancelled, which keeps it from taking the picture.
     */
    private void cancelPictureTask() {
        if (_pictureTask != null) {
            _pictureTask.cancel(true);
            _pictureTask = null;
        }
    }

    /**
     * Preview is stopped first so no new frame starts another scoring task after the current one
     * is cancelled.
     */
    private void cancelPreviewTask() {
        Log.d(TAG, "cancelPreviewTask");
        _cameraSurface.stopPreview();
        if (_previewTask != null) {
            _previewTask.cancel(true);
            _previewTask = null;
        }
    }

    private void cancelContinuousCaptureTask() {
        if (_continuousCaptureTask != null) {
            // Not interrupted: a running image task finishes doInBackground, then onCancelled
            // frees the images instead of onPostExecute calling the user.
            _continuousCaptureTask.cancel(false);
            _continuousCaptureTask = null;
        }
    }

    /**
     * Chooses the callback by mode: a set continuous capture callback means continuous mode;
     * otherwise the single picture callback receives the reason unchanged.
     */
    private void GetCallbackAndCallOnCanceled(int cancelReason) {
        TakePictureParameters parameters = CaptureImage.getPictureParameters();
        ContinuousCaptureCallback continuousCaptureCallback = parameters.getContinuousCaptureCallback();
        if (continuousCaptureCallback == null) {
            Log.d(TAG, "Calling onPictureCanceled() (single mode) user callback.");
            parameters.getPictureCallback().onPictureCanceled(cancelReason);
        } else {
            Log.d(TAG, "Calling onContinuousCaptureCanceled() (continuous mode) user callback.");
            int cancelled_reason = 0;

            //Only reasons 1 to 3 are passed on; any other reason is reported as 0.
            if (cancelReason == 1)
                cancelled_reason = 1;
            else if (cancelReason == 2)
                cancelled_reason = 2;
            else if (cancelReason == 3)
                cancelled_reason = 3;

            continuousCaptureCallback.onContinuousCaptureCanceled(cancelled_reason);
        }
    }

	/**
	 * Cancels the capture: notifies the capture window, finishes this activity and then calls the
	 * user's cancellation callback on the UI thread.
     * @param cancelReason the reason passed to the cancellation callbacks
	 */
    void cancelPicture(int cancelReason) {
        // Cancels the capture: it resets the shared timeout, lets the window react, frees the
        // similarity baseline, finishes, and only then reports the reason to the user callback.
        Log.d(TAG, "Entering cancelPicture() and calling CaptureWindow.onCancelPicture().");
        _cancelCalled = true;
        CaptureImage.captureTimeoutEndTime = -1; //Declare the current/last timeout countdown period is canceled.
        // If the window throws, the activity is still finished and the mode reset before the
        // exception propagates.
        try {
            _window.onCancelPicture(cancelReason);
            freePreviousImage();
            Log.d(TAG, "Returned from CaptureWindow.onCancelPicture(). Finishing CameraActivity via finish().");
        } catch (Exception e) {
            finishAndResetCapturingMode();
            throw e;
        }
        finishAndResetCapturingMode();

        //The user callback is always called on the UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            GetCallbackAndCallOnCanceled(cancelReason);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GetCallbackAndCallOnCanceled(cancelReason);
                }
            });
        }
    }

	void beginTakePicture() {
		// Each call starts a new sensor-wait task and overwrites _pictureTask; it is called on
		// resume, from the window's shutter, and again after each continuous or bad-quality frame.
		_pictureTask = new AsyncTask<Void, Void, Void>() {

			@Override
            protected Void doInBackground(final Void[] params) {
                Log.d(TAG, "Step 1: Entering CameraActivity.beginTakePicture() background task.");
                TakePictureParameters parameters = CaptureImage.getPictureParameters();
                int cycles = 0;
                try {
                    // The capture delay is part of the timeout. For example, a 5000 ms timeout
                    // with a 1000 ms delay leaves 4000 ms of sensor polling. A delay longer than
                    // the timeout gives 0, and the value is converted to nanoseconds for
                    // System.nanoTime.
                    final long timeout = Math.max(parameters.getCaptureTimeout() - parameters.getCaptureDelay(), 0);
                    long timeoutEndTime = System.nanoTime() + timeout * 1000000;

                    // In single-capture quality mode, a bad frame restarts this task; reusing the
                    // stored end time keeps one countdown across retries instead of a new full
                    // timeout each time.
                    if (parameters.useQualitySensor() && parameters.getContinuousCaptureCallback() == null) {
                        //If this is not the first attempt, we'll keep the same timeout countdown period.
                        if (CaptureImage.captureTimeoutEndTime == -1) {
                            CaptureImage.captureTimeoutEndTime = timeoutEndTime;
                        } else {
                            timeoutEndTime = CaptureImage.captureTimeoutEndTime; //Reuse the last capture timeout countdown period.
                        }
                    }

                    // Give user some time to aim at capture area
                    Log.d(TAG, String.format("Capture Delay: %s ms", parameters.getCaptureDelay()));
                    // Interruption here from cancelPictureTask skips straight to the catch block
                    // with cycles still 0.
                    Thread.sleep(parameters.getCaptureDelay());

                    // Show that processing is starting
                    if (parameters.getContinuousCaptureCallback() != null || parameters.useQualitySensor()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "CC - Setting continuous capture state to WAITING.");
                                _window.onShowCaptureMode(1);
                            }
                        });
                    }

                    // Both the timestamp for throttled logging and the start of the duration that
                    // is logged.
                    Log.d(TAG, "CC - Checking sensors. Timeout = " + timeout + "ms");
                    long lastLog = System.currentTimeMillis();
                    long start = lastLog;
                    /*
                      Don't want to immediately go to taking the picture on the first time
                      the sensors are valid.  So we will loop several times
                      to ensure they remain valid.
                     */
                    while (true) {
                        //Count the successive checks in which all sensors are valid.
                        cycles = 0;
                        // Distinguishes an inner loop that stopped on a failed check from one that
                        // stopped for three passes, timeout or cancellation.
                        boolean sensorsInvalid = false;
                        // Example: after one passing check the timeout is reached, so the loop
                        // exits with cycles 1 and the picture is still taken.
                        while (cycles < 3 && System.nanoTime() < timeoutEndTime && !isCancelled()) {
                            Thread.sleep(PICTURE_DELAY);
                            // A single failure resets the count to zero through the outer loop, so
                            // three consecutive passes are needed. Once the timeout has passed,
                            // the inner loop no longer runs and the outer loop ends.
                            if (!areAllSensorsValid()) {
                                sensorsInvalid = true;
                                break;
                            }
                            cycles++;
                            Log.d(TAG, "CC - All sensors valid - cycle#" + cycles);
                        }
                        if (!sensorsInvalid) {
                            //Enough valid cycles, timeout reached or task canceled.
                            Log.d(TAG, "CC - Hardware sensor check: " + (System.currentTimeMillis() - start) + "ms");
                            break;
                        }
                        // Sensor states are logged at most about once per second while the checks
                        // keep failing.
                        if (System.currentTimeMillis() - lastLog > 1000) {
                            String msg = "";
                            for (int i = 0; i < _sensorStatus.length; i++) {
                                msg += String.format("%s:%b, ", _sensorNames[i], _sensorStatus[i]);
                            }
                            Log.d(TAG, String.format("CC - Sensor states: %s", msg));
                            lastLog = System.currentTimeMillis();
                        }
                    }
                } catch (InterruptedException ignored) {
                    //Interrupted while waiting; the cycles counted so far are used.
                }
                //The task may have been canceled waiting for valid sensor conditions.
                if (!isCancelled()) {
                    // cycles is 0 only when no check passed before the timeout, cancellation or
                    // interruption. With optimal conditions required, that cancels the capture;
                    // otherwise the picture is taken anyway.
                    if (!parameters.requireOptimalConditions() || cycles != 0) {
                        Log.d(TAG, "Calling CameraSurface.takePicture() from AsyncTask's NOT isCancelled() block.");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The shutter is called on the UI thread; its result arrives in
                                // _pictureCallback.
                                _cameraSurface.takePicture(_pictureCallback);
                            }
                        });
                    } else {
                        Log.d(TAG, "Calling user cancellation callback from AsyncTask's NOT isCancelled() block.");
                        // Called from the background thread; cancelPicture posts the user callback
                        // to the UI thread itself.
                        cancelPicture(PictureCallbackBase.REASON_OPTIMAL_CONDITIONS);
                    }
                }
                Log.d(TAG, "Exiting the CameraActivity.beginTakePicture() sensor background task.");
                return null;
            }

            @Override
            protected void onCancelled() {
                Log.d(TAG, "AsyncTask.onCancelled() for _pictureTask.");
            }
		}.execute((Void) null);
	}

	/**
	 * A sensor that is not enabled counts as valid; the indices follow _sensorNames: 0 light, 1
	 * movement, 2 level, 3 focus.
	 */
	boolean areHardwareSensorsValid() {
		TakePictureParameters parameters = CaptureImage.getPictureParameters();
		return (!parameters.useLightSensor() || _sensorStatus[0]) &&
				(!parameters.useFocusSensor() || _sensorStatus[3]) &&
				(!parameters.useLevelSensor() || _sensorStatus[2]) &&
				(!parameters.useMotionSensor() || _sensorStatus[1]);
	}

	/**
	 * Adds the quality flag, index 4, which preview scoring or notifyQualityResults sets.
	 */
	boolean areAllSensorsValid() {
		TakePictureParameters parameters = CaptureImage.getPictureParameters();
		return areHardwareSensorsValid() && (!parameters.useQualitySensor() || _sensorStatus[4]);
	}

	/**
	 * Receives the shutter result on the UI thread, restarts the preview and hands the bytes to
	 * processImage; null data or camera ends the capture as a camera error.
	 */
	private Camera.PictureCallback _pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, final Camera camera) {
            Log.d(TAG, "(UI) Step 4: Entered Camera.PictureCallback onPictureCallback() to process captured image.");

			// Sets the capturing mode again; every failure path below resets it before rethrowing.
			CoreHelper.setCaptureMode();

            TakePictureParameters parameters = CaptureImage.getPictureParameters();
            PictureCallbackBase pictureCallback = parameters.getPictureCallback();
            ContinuousCaptureCallback continuousCaptureCallback = parameters.getContinuousCaptureCallback();

            // Runs before the null check because it is what cancels the capture when the data or
            // camera is null.
            startPreview(pictureCallback, continuousCaptureCallback, camera, data);
            if (data == null || camera == null) {
                return;
            }

            // A new picture arrived, so an earlier cancellation no longer suppresses processing.
            _cancelCalled = false;

			processImage(parameters, pictureCallback, continuousCaptureCallback, data);
        }

        private void startPreview(PictureCallbackBase pictureCallback, ContinuousCaptureCallback continuousCaptureCallback, Camera camera, byte[] data) {
            try {
                // With both callbacks null the activity is finished, but the preview is still
                // restarted and processing continues.
                if (pictureCallback == null && continuousCaptureCallback == null) {
                    Log.e(TAG, "Both the picture callback and continuous capture callbacks are null in Camera.PictureCallback().");
                    finishAndResetCapturingMode();
                }
                Log.d(TAG, String.format("The Camera's onPictureCallback is in %s mode", pictureCallback != null ? "single picture " : "continuous capture"));

                if (data != null && camera != null) {
                    Log.d(TAG, "Step 5: Starting camera preview back up.");
                    camera.startPreview();
                } else {
                    cancelPicture(PictureCallbackBase.REASON_CAMERA_ERROR);
                    Log.d(TAG, "In continuous capture mode and the Camera.PictureCallback has null data or null camera.  Activity finished and exiting the callback.");
                    return;
                }
            } catch (Exception e) {
                // The capturing mode is reset so a camera error does not leave capture mode set;
                // the exception is then rethrown.
                CoreHelper.resetCapturingMode();
                throw e;
            }
        }

        private void processImage(TakePictureParameters parameters, PictureCallbackBase pictureCallback, ContinuousCaptureCallback continuousCaptureCallback, byte[] data) {
            // Extra results (file name, error, similarity) filled in the background and read again
            // in onPostExecute for PictureCallback2.
            final Map<String, Object> dataArgs = new HashMap<>();
            _continuousCaptureTask = new AsyncTask<byte[], Void, UserCaptureCallbackResult>() {

                // Stays true when the quality sensor is off, so every frame is accepted.
                boolean goodQuality = true;
                double similarity = 0f;

                @Override
                protected UserCaptureCallbackResult doInBackground(byte[]... params) {
                    Log.d(TAG, "Step 5.1: In Continuous capture task: " + _continuousCaptureTask);

                    UserCaptureCallbackResult result = new UserCaptureCallbackResult();
                    // Four corner points as x,y pairs, filled by RawImage.testQuality in the order
                    // logged by testQuality: top-left, top-right, bottom-right, bottom-left.
                    int[] qualityPoints = new int[8];
                    final byte[] rawData = params[0];
                    RawImage raw = null; //Decoded image owned by this task; the load return image is not freed here.
                    RawImage newImage = null;
                    try {
                        // Crops when a dimension mapper exists and, in return mode 4, also stores
                        // the decoded image.
                        result.imageData = loadCropImage(rawData, parameters);

                        if (parameters.useQualitySensor() || continuousCaptureCallback != null) { //similarity requires an image
                            RawImage source;
                            // In load return mode, loadCropImage has already decoded (and cropped)
                            // the image, so it is reused instead of decoding again.
                            if (parameters.isReturnMode(4)) {
                                source = _loadReturnImage;
                            } else {
                                raw = FileHelper.decode(result.imageData);
                                source = raw;
                            }
                            if (parameters.useQualitySensor())
                                goodQuality = testQuality(source, parameters, qualityPoints);

                            Log.d(TAG, "Step 6: Created background thread to process the continuously captured image and send it to the user callback.");

                            //Should be processed regardless of quality for continuous or single capture mode.
                            newImage = new RawImage();
                            // The similarity comparison uses a gray copy decimated by a factor of
                            // 2 rather than the full image.
                            source.decimateToGray(2, newImage);

                            // process
                            Log.d(TAG, String.format("CC - Similarity - previous image address: %d, current image address: %d, good quality: %b", _previousContinuousCaptureImage != null ? _previousContinuousCaptureImage.getAddress() : -1L, newImage.getAddress(), goodQuality));
                            // The first frame has no baseline and reports 0; otherwise the
                            // comparison result is scaled by 100, so 0.87 becomes 87.0.
                            similarity = 0f;
                            if (_previousContinuousCaptureImage != null) {
                                similarity = newImage.compareTo(_previousContinuousCaptureImage);
                            }
                            similarity *= 100;
                            Log.d(TAG, String.format("CC - Sending image and similarity data to the user callback newImage().  Similarity: %s", Double.toString(similarity)));
                        }
                        // The full decode is released before the user callback runs; nulling it
                        // keeps the finally block from freeing it twice.
                        freeRawImage(raw);
                        raw = null;

                        // The UI update and the quality flag are posted even for bad frames, so
                        // the overlay shows the failing corners.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (goodQuality) {
                                    Log.d(TAG, "CC - Setting continuous capture state to CALLBACK.");
                                    _window.onShowContinuousMode(2);
                                }
                                notifyQualityResults(goodQuality, parameters, qualityPoints);
                            }
                        });

                        // Return modes and the user callback are skipped for bad frames and after
                        // a cancellation; the result then carries the raw bytes and no continue
                        // operation.
                        if (goodQuality && !_cancelCalled) {
                            result.imageData = processReturnModes(result.imageData, parameters, dataArgs);
                            if (dataArgs.containsKey("error")) {
                                // A save failure is recorded as the last error but does not stop
                                // the callback.
                                CaptureImage.setLastError(0, (Throwable) dataArgs.get("error"));
                            }
                            if (continuousCaptureCallback != null) {
                                dataArgs.put("Similarity", similarity);
                                // The stored load return image is passed to CaptureImage before
                                // newImage so the user can reach it from inside the callback.
                                processReturnModeLoad(parameters);
                                ContinuousCaptureCallback.ContinuousCaptureOperation continueCapture = continuousCaptureCallback.newImage(result.imageData, dataArgs);
                                Log.d(TAG, String.format("CC - User callback newImage() returned: %s .  Exiting the background image capture thread.", continueCapture));
                                result.continueCapture = continueCapture;
                                if (continueCapture != ContinuousCaptureCallback.ContinuousCaptureOperation.ContinuousCaptureContinueWithPrevious) {
                                    freePreviousImage();
                                    _previousContinuousCaptureImage = newImage;
                                    newImage = null;
                                    Log.d(TAG, "CC - Similarity, replaced previous with current");
                                }
                            }
                        }
                        // Frees the gray copy when it was not kept as the baseline, including for
                        // bad or cancelled frames.
                        freeRawImage(newImage);
                        return result;
                    } catch (Exception e) {
                        CoreHelper.resetCapturingMode();
                        throw e;
                    } finally {
                        freeRawImage(raw);
                    }
                }

                @Override
                protected void onCancelled() {
                    Log.d(TAG, "CC - AsyncTask.onCancelled() for _continuousCaptureTask.");
                    freePreviousImage();
                    freeLoadReturnImage("CC - AsyncTask.onCancelled freeing load return image");
                }

                @Override
                protected void onPostExecute(UserCaptureCallbackResult result) {
                    try {
                        Log.d(TAG, "CC - onPostExecute, isCancelled: " + isCancelled());
                        // In single mode, continueCapture is never set, so this is false and a
                        // good frame ends the capture.
                        boolean contCapture = result.continueCapture == ContinuousCaptureCallback.ContinuousCaptureOperation.ContinuousCaptureContinue || result.continueCapture == ContinuousCaptureCallback.ContinuousCaptureOperation.ContinuousCaptureContinueWithPrevious;
                        //A bad quality image is always retaken.
                        if (!goodQuality || contCapture) {
                            if (goodQuality) {
                                Log.d(TAG, "(UI) CC - Setting continuous capture state to CAPTURED.");
                                _window.onShowContinuousMode(3);
                            }
                            // Wait for delay before starting next capture cycle
                            if (continuousCaptureCallback != null && !parameters.getContinuousManual()) {
                                Log.d(TAG, "CC - Continuous capture mode sets Capture Delay before beginTakePicture");
                                // Overwrites the capture delay in the shared parameters, so later
                                // cycles use the frame delay both for waiting and in the timeout
                                // computation.
                                parameters.setCaptureDelay(parameters.getContinuousCaptureFrameDelay());
                            }
                            // Begin next img grab
                            if (!parameters.getContinuousManual()) {
                                Log.d(TAG, "CC - Continuing capturing by calling CameraActivity.beginTakePicture().");
                                // Also the retry path for a bad-quality single capture, which
                                // reuses the stored timeout end time.
                                beginTakePicture();
                            } else {
                                // Manual continuous mode waits in mode 0 until the window starts
                                // the next capture.
                                _window.onShowCaptureMode(0);
                                Log.d(TAG, "CC - Entering idle mode awaiting CaptureWindow.beginTakePicture() (i.e. shutter press).");
                            }
                        } else {
                            /*
                              Exit the camera activity, pass the image to the picture callback
                              and also release the previous image.
                            */
                            Log.d(TAG, "CC - Exiting continuous capture by calling finish() on the CameraActivity.");
                            // Finishes before calling the user so the callback runs while the
                            // activity is closing.
                            finishAndResetCapturingMode();
                            if (pictureCallback != null) {
                                processReturnModeLoad(parameters);
                                // PictureCallback2 also receives dataArgs; any other callback type
                                // gets no image.
                                if (pictureCallback instanceof PictureCallback2) {
                                    ((PictureCallback2) pictureCallback).onPictureTaken2(result.imageData, dataArgs);
                                } else if (pictureCallback instanceof PictureCallback) {
                                    ((PictureCallback) pictureCallback).onPictureTaken(result.imageData);
                                }
                            }
                            freePreviousImage();
                        }
                    } catch (Exception e) {
                        CoreHelper.resetCapturingMode();
                        throw e;
                    }
                }
            }.execute(data);
        }
    };

    /**
     * Stays set after completion; it is nulled only by cancelContinuousCaptureTask.
     */
    private AsyncTask<byte[], Void, UserCaptureCallbackResult> _continuousCaptureTask;
    /**
     * Only one scoring task runs at a time; frames that arrive while it is pending or running are
     * dropped.
     */
    private AsyncTask<RawImage, Void, Void> _previewTask;

    private Camera.PreviewCallback _previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(final byte[] data, Camera camera) {
            RawImage rawImage = null;
            try {
                // Only want to evaluate one preview frame per callback
                if (_previewTask == null || (_previewTask.getStatus() != AsyncTask.Status.PENDING && _previewTask.getStatus() != AsyncTask.Status.RUNNING)) {
                    // As long as we're still inside the activity
                    if (isCapturing()) {
                        // Get parameters from camera
                        Camera.Parameters cameraParams = camera.getParameters();
                        // Needed twice: to rotate the preview image and to swap the picture size
                        // into the same orientation.
                        final int rotation = _cameraSurface.getCameraOrientation();
                        final Camera.Size pictureSize = cameraParams.getPictureSize();
                        final Camera.Size previewSize = cameraParams.getPreviewSize();

                        // Display size is read only for the log line.
                        Point displaySize = new Point();
                        getWindowManager().getDefaultDisplay().getSize(displaySize);
                        Log.d(TAG, String.format("onPreviewFrame rotation: %d, previewSize: (%d,%d), pictureSize: (%d, %d), displaySize: (%d, %d)", rotation, previewSize.width, previewSize.height, pictureSize.width, pictureSize.height, displaySize.x, displaySize.y));

                        // Start processing
                        rawImage = new RawImage(previewSize.width, previewSize.height, data);

                        // Use tasks
                        _previewTask = new AsyncTask<RawImage, Void, Void>() {
                            @Override
                            protected Void doInBackground(RawImage... params) {
                                // Defaults to false so an exception before scoring cannot be
                                // mistaken for a pass.
                                boolean goodQuality = false;
                                RawImage img = params[0];

                                TakePictureParameters parameters = CaptureImage.getPictureParameters();
                                int[] qualityPoints = new int[8];
                                try {
                                    // Rotate as needed
                                    img.rotate(rotation);

                                    // Possibly crop from dimension mapper
                                    normalize(pictureSize, rotation);
                                    // Scoring works on the preview image; the corners are then
                                    // mapped to crop or picture coordinates so the edge check and
                                    // overlay use the same space as the captured picture.
                                    if (parameters.usePictureCrop()) {
                                        // Without a mapper, an empty rectangle is used, giving a
                                        // zero-size crop and zero scale for the points.
                                        Rect orientedCropRect = _dimensionMapper != null ? _dimensionMapper.getImageCropRectangle() : new Rect(0, 0, 0, 0);
                                        cropPreviewImage(pictureSize, orientedCropRect, img);
                                        goodQuality = testQuality(img, parameters, qualityPoints);
                                        //Points are scaled to the size of the crop rectangle.
                                        scalePoints(img.getWidth(), img.getHeight(), orientedCropRect.width(), orientedCropRect.height(), qualityPoints);
                                        if (goodQuality) {
                                            // Edge margins are checked only when the quality
                                            // measures already passed.
                                            goodQuality = checkEdges(qualityPoints, orientedCropRect.width(), orientedCropRect.height());
                                        }
                                    } else {
                                        goodQuality = testQuality(img, parameters, qualityPoints);
                                        // Corners are mapped from the rotated preview size to the
                                        // normalized picture size.
                                        scalePoints(img.getWidth(), img.getHeight(), pictureSize.width, pictureSize.height, qualityPoints);
                                        if (goodQuality) {
                                            goodQuality = checkEdges(qualityPoints, pictureSize.width, pictureSize.height);
                                        }
                                    }

                                    // Notify
                                    notifyQualityResults(goodQuality, parameters, qualityPoints);
                                } finally {
                                    // The task owns the image it was given and always frees it,
                                    // even when scoring throws.
                                    freeRawImage(img);
                                }
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rawImage);
                        // Ownership moved to the task; nulling keeps the finally block from
                        // freeing an image the task is still using, while a failure to start the
                        // task still frees it.
                        rawImage = null;
                    }
                }
            } finally {
                // Frees the frame copy only if it was never handed to a task.
                freeRawImage(rawImage);
            }
        }
    };

    /**
     * Writes the quality flag on the calling thread so the sensor loop sees it at once, then posts
     * the overlay update to the UI thread.
     */
    private void notifyQualityResults(final boolean goodQuality, final TakePictureParameters parameters, final int[] qualityPoints) {
        _sensorStatus[4] = goodQuality;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<>();
                if (parameters.hasQualityCorners()) {
                    PointF[] corners = new PointF[4];
                    for (int i = 0; i < 4; i++) {
                        // Pairs x,y values into four corners; they are sent to the window only
                        // when the parameters ask for quality corners.
                        corners[i] = new PointF(qualityPoints[2 * i], qualityPoints[2 * i + 1]);
                    }
                    data.put("QualityCorners", corners);
                }
                // Sensor id 5 is the one-based id of the quality slot, index 4 of _sensorStatus.
                _window.onSensorChange(5, goodQuality, null, data);
            }
        });
    }

    private static boolean testQuality(RawImage rawImage, TakePictureParameters parameters, int[] qualityPoints) {
        Log.d(TAG, "testQuality: Measures: " + Arrays.toString(parameters.getQualityMeasures()) + ", thresholds: " + Arrays.toString(parameters.getQualityThresholds()));
        // The measures and thresholds come straight from the parameters; qualityPoints receives
        // the corner coordinates.
        int result = rawImage.testQuality(parameters.getQualityMeasures(), parameters.getQualityThresholds(), qualityPoints);
        boolean ok = (result == -1); //-1 means that all quality measures passed.
        Log.d(TAG, String.format("testQuality: %s (%d) quad points: tl (%d, %d), tr(%d, %d), br (%d, %d), bl(%d,%d)",
                ok ? "good" : "bad", result,
                qualityPoints[0], qualityPoints[1],
                qualityPoints[2], qualityPoints[3],
                qualityPoints[4], qualityPoints[5],
                qualityPoints[6], qualityPoints[7]
        ));
        return ok;
    }

    /**
     * Swaps width and height in place for 90 and 270 degree rotations, so a 4000x3000 picture at
     * 90 becomes 3000x4000; it mutates the Camera.Size object it is given.
     */
    private static void normalize(Camera.Size size, int rotation) {
        if (rotation % 180 != 0) {
            int temp = size.width;
            size.width = size.height;
            size.height = temp;
        }
    }

    /**
     * Maps a crop rectangle from picture coordinates to preview image coordinates. Example:
     * picture 3000x4000 and rotated preview 480x640 give a scale of 0.16, so a left edge of 300
     * becomes 48.
     */
    private static void cropPreviewImage(Camera.Size size, Rect clripRect, RawImage rawImage) {
        SizeFloat scale = getScaleFactor(size.width, size.height, rawImage.getWidth(), rawImage.getHeight());
        rawImage.crop(new Rect(
                Math.round(clripRect.left * scale.width),
                Math.round(clripRect.top * scale.height),
                Math.round(clripRect.right * scale.width),
                Math.round(clripRect.bottom * scale.height)));
    }

    /**
     * Per-axis ratio of output to input size; a zero input size divides by zero and yields
     * infinity or NaN.
     */
    private static SizeFloat getScaleFactor(float inWidth, float inHeight, float outWidth, float outHeight) {
        return new SizeFloat(
                outWidth / inWidth,
                outHeight / inHeight);
    }

    /**
     * Example: a point (240, 320) scaled from 480x640 to 3000x4000 becomes (1500, 2000).
     */
    private static void scalePoints(float inWidth, float inHeight, float outWidth, float outHeight, int[] points) {
        SizeFloat scale = getScaleFactor(inWidth, inHeight, outWidth, outHeight);
        for (int i = 0; i < points.length; i += 2) {
            points[i] = Math.round(points[i] * scale.width);
            points[i + 1] = Math.round(points[i + 1] * scale.height);
        }
    }

	/**
	 * Each corner must stay at least 2% from the edges it touches. With width 1000, left is 20 and
	 * right is 980, so a top-left x of 15 fails. Integer division means widths under 50 give a
	 * left margin of 0.
	 */
	private static boolean checkEdges(int[] points, int width, int height) {
		int left = width / 50;
		int right = 98 * width / 100;
		int top = height / 50;
		int bottom = 98 * height / 100;
		boolean ok = true;
        // Fewer than eight values cannot hold four corners, so the check fails.
        if (points.length < 8) {
            ok = false;
        } else if (points[0] < left || points[1] < top ||
                points[2] > right || points[3] < top ||
                points[4] > right || points[5] > bottom ||
                points[6] < left || points[7] > bottom) {
            Log.d(TAG, "Quality check failed on edges");
            ok = false;
        }
		return ok;
    }

    /**
     * Transfers ownership of the stored image to CaptureImage, then clears the field so it is not
     * freed here later.
     */
    private void processReturnModeLoad(TakePictureParameters parameters) {
        // If using the load return mode, prepare image
        if (parameters.isReturnMode(4)) {
            synchronized (_loadReturnImageLock) {
                CaptureImage.setImage(_loadReturnImage);
                _loadReturnImage = null;
            }
        }
    }

    /**
     * Applies the return modes to the encoded image: optional conversion, saving to the saveTo
     * location, loading into CaptureImage, and returning the bytes. Errors are reported through
     * dataArgs rather than thrown.
     */
    private byte[] processReturnModes(byte[] fileContents, TakePictureParameters parameters, Map<String, Object> dataArgs) {
        // Do not apply quality if already done for the load return mode
        if (!parameters.usePictureCrop() && !parameters.isReturnMode(4)) {
            fileContents = RawImage.toBytes(fileContents);
        }

        // Check for output path and file name
        Throwable error = null;
        if (parameters.hasReturnMode(2) && parameters.getSaveTo() != null) {
            FileOutputStream fos = null;
            try {
                // saveTo is parsed as a URI and may name a folder or a file; for an existing file,
                // its parent folder is used, and a unique IMG*.jpg name is always appended.
                URI file = URI.create(parameters.getSaveTo());
                File theFile = new File(file);
                // Allow the path to be specified by folder
                String filePath = theFile.getPath();
                if (theFile.isFile())
                    filePath = theFile.getParent();
                filePath = String.format("%s/%s", filePath, CoreHelper.getUniqueFilename("IMG", ".jpg"));
                // The name is recorded before writing, so it is present even when the write fails.
                dataArgs.put("FileName", filePath);

                fos = new FileOutputStream(filePath);
                fos.write(fileContents);

                // A cancellation during processing leaves no saved file behind; a failed delete is
                // only logged.
                if (_cancelCalled) {
                    if (!(new File(filePath).delete())) {
                        Log.d(TAG, "Clean up of generated file failed.");
                    }
                }
            } catch (Exception e) {
                // Any failure in parsing the URI, creating or writing the file is wrapped with the
                // argument name filePath.
                error = new IllegalArgumentException("filePath", e);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception closeError) {
                    // A failure to close replaces any earlier error.
                    error = closeError;
                }
            }
        }

        if (error != null) {
            dataArgs.put("error", error);
        }

        if (error == null) {
            // When mode 4 is among several return modes, the bytes are loaded here; when it is the
            // only mode, the decoded image from loadCropImage is used instead.
            if (parameters.hasReturnMode(4) && !parameters.isReturnMode(4))
                CaptureImage.load(fileContents);
        }
        // The bytes are returned only when mode 1 is requested; otherwise the user callback
        // receives null.
        return parameters.hasReturnMode(1) ? fileContents : null;
    }

    /**
     * Crops the picture to the mapper rectangle when a mapper is set and cropping is on; the bytes
     * are returned re-encoded unless load return mode is active, in which case the stored image is
     * cropped and the original bytes are returned.
     */
    private byte[] loadCropImage(byte[] fileContents, TakePictureParameters parameters) {
        boolean isReturnLoad = parameters.isReturnMode(4);
        if (_dimensionMapper != null && parameters.usePictureCrop()) {
            RawImage raw = null; //Freed here unless it is kept as the load return image.
            try {
                RawImage image;
                if (isReturnLoad) {
                    image = FileHelper.decode(fileContents);
                    // The stored image is not freed here: it is cropped in place and kept for
                    // processReturnModeLoad.
                    setLoadReturnImage(image);
                } else {
                    image = FileHelper.decode(fileContents);
                    raw = image;
                }

                image.crop(_dimensionMapper.getImageCropRectangle());

                if (!isReturnLoad)
                    fileContents = FileHelper.encodeJpg(image, 95, 72, 72);
                return fileContents;
            } finally {
                freeRawImage(raw);
            }
        }
        // Load return mode without a crop still stores a decoded copy for processReturnModeLoad.
        if (isReturnLoad) setLoadReturnImage(FileHelper.decode(fileContents));
        return fileContents;
    }

    /**
     * Replacing the image frees the earlier one under the same lock, so repeated captures do not
     * leak decoded images.
     */
    private void setLoadReturnImage(RawImage raw) {
        synchronized (_loadReturnImageLock) {
            freeLoadReturnImage("freeing load return image from setLoadReturnImage");
            _loadReturnImage = raw;
        }
    }

    /**
     * Exceptions from freeing are logged and swallowed, so the cancel and cleanup paths that call
     * this continue.
     */
    private void freePreviousImage() {
        try {
            if (_previousContinuousCaptureImage != null) {
                Log.d(TAG, String.format("CC - Freed previous image %d", _previousContinuousCaptureImage.getAddress()));
                _previousContinuousCaptureImage.free();
                _previousContinuousCaptureImage = null;
            }
        } catch (Exception ex) {
            Log.d(TAG, "CC - " + ex.getMessage());
        }
    }
	// endregion

	// region Sensor
	private void setupSensor() {
		// Sensor changes update _sensorStatus and are forwarded to the window; SensorHelper also
		// receives the picture parameters.
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		_sensorHelper = new SensorHelper(sensorManager, new SensorHelper.SensorCallback() {
			@Override
			public void onSensorChanged(int sensorId, boolean isValid, SensorEvent event) {
				//SensorHelper starts sensors from index 1 instead of zero,
				//so a value of 3 for example would be _sensorStatus[2].
				_sensorStatus[sensorId - 1] = isValid;
				//Movement and focus are reported together as the movement sensor.
				if (sensorId == 2 || sensorId == 4) {
					// Movement and focus are forwarded to the window as one movement sensor, valid
					// only when both flags are true, e.g. movement true and focus false reports
					// false.
					sensorId = 2;
					isValid = _sensorStatus[1] && _sensorStatus[3];
				}
				_window.onSensorChange(sensorId, isValid, event, null);
			}
		}, CaptureImage.getPictureParameters());

		// Registers now; onResume calls startSensor again after onPause has unregistered.
		startSensor();
	}

	private void startSensor() {
		// All flags start true, so only a sensor that reports invalid can block the capture.
		for (int i = 0; i < _sensorStatus.length; i++)
			_sensorStatus[i] = true;
		_sensorHelper.register();
	}
	// endregion Sensor

	// region Camera surface
	private void setupCameraSurface(Bundle savedInstanceState) {

		// A saved torch state wins over the parameter default; without a saved value the default
		// is used.
		boolean useTorch = savedInstanceState == null ? CaptureImage.getPictureParameters().useTorch() : savedInstanceState.getBoolean(TORCH_KEY, CaptureImage.getPictureParameters().useTorch());
		
		// The ratio is stored in a static field of CoreHelper for other code to read.
		CoreHelper.ScreenAspectRatio = getAspectRatioFromScreenSize();

		Camera.PreviewCallback previewCallback = null;
		// The preview callback is attached only with the quality sensor, whose flag starts false,
		// so capture waits for a good frame or the timeout.
		if (CaptureImage.getPictureParameters().useQualitySensor()) {
			previewCallback = _previewCallback;
			_sensorStatus[4] = false;
		}
		_cameraSurface = new CameraSurface(this, previewCallback);
		_cameraSurface.setTorch(useTorch);

		// Only with the focus sensor does SensorHelper receive autofocus movement events from the
		// camera.
		if (CaptureImage.getPictureParameters().useFocusSensor())
			_cameraSurface.setAutoFocusMoveCallback(_sensorHelper);
		RelativeLayout.LayoutParams surfaceLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_rootLayout.addView(_cameraSurface, surfaceLayout);
	}

	/**
	 * The long screen side is divided by the short side in both orientations. For example, a
	 * 1080x1920 portrait display gives width 1920 and height 1080, a ratio of about 1.7777778.
	 */
	private float getAspectRatioFromScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		Point pt = new Point();
        String methodName;

		// Use new method to get real screen dimensions
        // if available (API 17 and later)
		if (Build.VERSION.SDK_INT >= 17) {
			// getRealSize includes the system bars; earlier API levels only offer getSize.
			display.getRealSize(pt);
            methodName = "getRealSize";
		} else {
			display.getSize(pt);
            methodName = "getSize";
		}

		// Measure aspect ratio of display
		float aspectRatio;
		
		int width;
		int height;
		if (isPortrait()) {
			width = pt.y;
			height = pt.x;
		} else {
			width = pt.x;
			height = pt.y;
		}

		aspectRatio = (float) width / (float) height;
		Log.d(TAG, String.format(Locale.US, "getAspectRatioFromScreenSize: Display size obtained via 'display.%s': width = %d, height = %d, ratio = %.7f", methodName, width, height, aspectRatio));
		return aspectRatio;
	}

	private boolean isPortrait() {
		Resources r = getResources();
		boolean result = r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		return result;
	}
	// endregion

    // region Free Misc.
    private void freeRawImage(RawImage raw) {
        freeRawImage(raw, null);
    }

    /**
     * A null image is ignored, so callers can free optional images without checking first.
     */
    private void freeRawImage(RawImage raw, String message) {
        if (raw != null) {
            if (message != null)
                Log.d(TAG, message);
            raw.free();
        }
    }

    /**
     * Frees and clears under the lock so the image cannot be freed twice or handed to CaptureImage
     * after being freed.
     */
    private void freeLoadReturnImage(String message) {
        synchronized (_loadReturnImageLock) {
            freeRawImage(_loadReturnImage, message);
            _loadReturnImage = null;
        }
    }

    /**
     * Tied to the sensor-wait task, so preview scoring runs only after beginTakePicture and stops
     * once the task is cancelled.
     */
    private boolean isCapturing() {
        return _pictureTask != null;
    }
    // endregion

    class UserCaptureCallbackResult {
        /**
         * Set only when a continuous callback returns; it stays null in single-capture mode.
         */
        public ContinuousCaptureCallback.ContinuousCaptureOperation continueCapture;
        public byte[] imageData;
    }
}
