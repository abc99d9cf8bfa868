/*
 * Shows the live camera preview in a SurfaceView and drives the first back-facing camera through
 * the SurfaceHolder callbacks. The constructor and surfaceCreated open the camera, surfaceChanged
 * picks sizes, focus, white balance and flash and then starts the preview, and surfaceDestroyed
 * stops and releases it. The open Camera in _camera is the shared state, and every method checks
 * it for null, so calls made with no open camera do nothing or return defaults. takePicture runs
 * an autofocus sequence suited to the current focus mode before shooting, and setFocused reports
 * focus progress to a SensorHelper on the UI thread.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

@SuppressLint({ "InlinedApi", "ViewConstructor" })
class CameraSurface extends SurfaceView implements SurfaceHolder.Callback
{
	  private static final String TAG = "CameraSurface";
	  // The open camera; null before opening, after a failed open, or after surfaceDestroyed
	  // released it.
	  private Camera _camera;
	  // Torch state the user asked for; it is kept even when the camera has no torch mode, and
	  // surfaceChanged applies it again each time it runs.
	  private boolean _torch = false;
	  // Last rotation passed to the camera, in degrees; -1 means none applied yet, which forces
	  // setCameraDisplayOrientation to apply the next one.
	  private int _previousOrientation;
	  private SensorHelper _sensorHelper = null;
	  private Camera.PreviewCallback _previewCallback;
	  // Id of the first back-facing camera, or -1 when none is found.
	  private int _rearFacingCameraId;
	  
	  // Registers itself as the holder callback and tries to open the camera at once. A
	  // RuntimeException from opening is recorded as the last error instead of thrown, and
	  // surfaceCreated tries to open again later.
	  CameraSurface(Context context, Camera.PreviewCallback previewCallback)
	  {
	    super(context);
	    this._previewCallback = previewCallback;
	    getHolder().addCallback(this);
	    this._rearFacingCameraId = findRearFacingCamera();
	    try
	    {
	      tryOpenCamera();
	    }
	    catch (RuntimeException ex)
	    {
	      Log.e("CameraSurface", "Failed to initialize camera.", ex);
	      CaptureImage.setLastError(1, ex);
	    }
	  }	  
	  // Scans camera ids in order and stops at the first back-facing one; with camera 0
	  // front-facing and camera 1 back-facing it returns 1.
	  private int findRearFacingCamera() {
		    int cameraId = -1;
		    int numberOfCameras = Camera.getNumberOfCameras();
		    for (int i = 0; i < numberOfCameras; i++) {
		        Camera.CameraInfo info = new Camera.CameraInfo();
		        Camera.getCameraInfo(i, info);
		        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
		        	Log.d(TAG, String.format("Camera found at id %d.",i));
		            cameraId = i;
		            break;
		        }
		    }
		    return cameraId;
	  }	  
	  // Returns 0 without work when a camera is already open. Otherwise it returns the permission
	  // check result, which is PERMISSION_GRANTED (0) when granted and negative when denied, and
	  // opens the camera only when permission is granted; Camera.open may throw RuntimeException,
	  // which the callers catch.
	  private int tryOpenCamera()
	  {
	    if (this._camera != null) {
	      return 0;
	    }
	    int cameraAccess = getContext().checkPermission("android.permission.CAMERA", 
	      android.os.Process.myPid(), android.os.Process.myUid());
	    if (cameraAccess >= 0) {
	      this._camera = Camera.open(this._rearFacingCameraId);
	    } else {
	      Log.w("CameraSurface", "There is no permission to use camera");
	      CaptureImage.setLastError(1, new Exception("No camera permission"));
	    }
	    return cameraAccess;
	  }
	  
	  // Clears the last error and resets _previousOrientation so the first surfaceChanged always
	  // applies a rotation. Missing permission cancels with REASON_NO_CAMERA_PERMISSION and
	  // returns early, and a RuntimeException cancels with REASON_CAMERA_ERROR. A camera without a
	  // torch turns the torch button setting off.
	  @SuppressLint("NewApi")
	  public void surfaceCreated(SurfaceHolder holder)
	  {
	    CaptureImage.clearLastError();
	    
	    this._previousOrientation = -1;
	    try
	    {
	      int cameraAccess = tryOpenCamera();
	      if (cameraAccess < 0)
	      {
	        ((CameraActivity)getContext()).cancelPicture(PictureCallbackBase.REASON_NO_CAMERA_PERMISSION);
	        return;
	      }
	      if (!supportsTorch()) {
	        CaptureImage.getPictureParameters().setTorchButton(false);
	      }
	    }
	    catch (RuntimeException ex)
	    {
	      Log.e("CameraSurface", "Failed to initialize camera!", ex);
	      CaptureImage.setLastError(1, ex);
	      ((CameraActivity)getContext()).cancelPicture(PictureCallbackBase.REASON_CAMERA_ERROR);
	    }
	    // The focus-move callback is attached only when the camera opened and
	    // setAutoFocusMoveCallback supplied a helper before the surface was created.
	    if ((this._camera != null) && (this._sensorHelper != null)) {
	      this._camera.setAutoFocusMoveCallback(this._sensorHelper.getAutoFocusMoveCallback());
	    }
	  }
	  
	  // Detaches the preview callback before stopping so no more frames reach it; the camera stays
	  // open.
	  public void stopPreview()
	  {
	    if (this._camera != null)
	    {
	      this._camera.setPreviewCallback(null);
	      this._camera.stopPreview();
	    }
	  }
	  
	  // Releases the camera and clears the field, so the next surfaceCreated must open it again.
	  public void surfaceDestroyed(SurfaceHolder holder)
	  {
	    if (this._camera != null)
	    {
	      Log.d("CameraSurface", "In CameraSurface.surfaceDestroyed(), stopping preview and releasing Camera...");
	      this._camera.setPreviewCallback(null);
	      this._camera.stopPreview();
	      this._camera.release();
	      this._camera = null;
	      Log.d("CameraSurface", "Done stopping preview and releasing Camera.");
	    }
	  }
	  
	  // Configures the open camera for the new surface size and starts the preview; it does
	  // nothing when no camera is open. Only an IOException is caught here and turned into a
	  // REASON_CAMERA_ERROR cancel.
	  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	  {
	    Log.d("CameraSurface", 
	      String.format("Entering CameraSurface.surfaceChanged(). input parameters, width = %d, height = %d, ratio = %.2f", 
	      new Object[] { Integer.valueOf(width), Integer.valueOf(height), 
	      Float.valueOf((float) width / height) }));
	    CaptureImage.clearLastError();
	    int targetHeight;
	    int targetWidth;
	    if (this._camera != null) {
	      try
	      {
	        Camera.Parameters parameters = this._camera.getParameters();
	        
	        ViewGroup.LayoutParams layoutParam = getLayoutParams();
	        // -1 is MATCH_PARENT. When the view does not fill its parent in both directions, the
	        // target size follows the view; otherwise 0 x 0 is passed.
	        if ((layoutParam.width != -1) || (layoutParam.height != -1))
	        {
	          // Camera sizes are given in the sensor's landscape orientation, so width and height
	          // are exchanged at 90 or 270 degrees; a 1080 x 1920 surface at rotation 90 gives a
	          // target of 1920 x 1080.
	          boolean swapDimensions = false;
	          int orientationAngle = getCameraRotation();
	          if ((orientationAngle == 0) || (orientationAngle == 180)) {
	            swapDimensions = true;
	          }
	          targetWidth = swapDimensions ? width : height;
	          targetHeight = swapDimensions ? height : width;
	        }
	        else
	        {
	          targetWidth = 0;
	          targetHeight = 0;
	        }
	        // If no size could be set from the target, falls back to the largest picture size and
	        // a preview size matched to its ratio; with no picture size at all the defaults stay.
	        if (!CoreHelper.trySetPictureAndPreviewSizeFromAspectRatio(parameters, targetWidth, targetHeight))
	        {
	          Camera.Size pictureSize = CoreHelper.getMaxPictureSize(parameters);
	          if (pictureSize != null)
	          {
	            Log.d("CameraSurface", 
	              String.format("DebugAspect: surfaceChanged, set picture size, width: %d, height: %d, ratio: %.2f", new Object[] { Integer.valueOf(pictureSize.width), 
	              Integer.valueOf(pictureSize.height), Float.valueOf((float) pictureSize.width / pictureSize.height) }));
	            
	            parameters.setPictureSize(pictureSize.width, pictureSize.height);
	            CoreHelper.setBestPreviewSize(parameters, (float) pictureSize.width / pictureSize.height);
	          }
	        }
	        // Later assignments win: continuous-picture if supported, else auto, else the first
	        // listed mode.
	        List<String> focusModes = parameters.getSupportedFocusModes();
	        if ((focusModes != null) && (!focusModes.isEmpty()))
	        {
	          parameters.setFocusMode(focusModes.get(0));
	          if (focusModes.contains("auto")) {
	            parameters.setFocusMode("auto");
	          }
	          Log.d("CameraSurface", "Manufacturer: " + Build.MANUFACTURER + ", model: " + Build.MODEL);
	          if (focusModes.contains("continuous-picture")) {
	            parameters.setFocusMode("continuous-picture");
	          }
	        }
	        List<String> whiteBalanceModes = parameters.getSupportedWhiteBalance();
	        if ((whiteBalanceModes != null) && (whiteBalanceModes.contains("auto"))) {
	          parameters.setWhiteBalance("auto");
	        }
	        // The flash mode is set only on cameras that list torch, applying the stored _torch
	        // flag.
	        if (supportsTorch())
	        {
	          if (this._torch) {
	            parameters.setFlashMode("torch");
	          } else {
	            parameters.setFlashMode("off");
	          }
	        }
	        // Parameters are committed and the holder attached before the orientation is set and
	        // the preview started.
	        this._camera.setPreviewCallback(this._previewCallback);
	        this._camera.setParameters(parameters);
	        this._camera.setPreviewDisplay(holder);
	        
	        setCameraDisplayOrientation();
	        this._camera.startPreview();
	      }
	      catch (IOException exp)
	      {
	        Log.e("CameraSurface", "Failed to initialize camera.", exp);
	        CaptureImage.setLastError(1, exp);
	        ((CameraActivity)getContext()).cancelPicture(PictureCallbackBase.REASON_CAMERA_ERROR);
	      }
	    }
	  }
	  
	  // Takes a picture and hands it to callback; with no open camera the callback is called at
	  // once with nulls. In continuous-picture mode one autofocus runs; on failure the mode
	  // switches to auto for a full cycle and is restored before the shot. In auto mode it shoots
	  // after one autofocus whatever its result; any other mode shoots at once.
	  void takePicture(final Camera.PictureCallback callback)
	  {
	    if (this._camera == null)
	    {
	      Log.d("CameraSurface", 
	        "CameraSurface.takePicture() ERROR STATE - _camera is null, calling camera's picture callback with null args.");
	      
	      callback.onPictureTaken(null, null);
	    }
	    else
	    {
	      // The callbacks below capture this Parameters object and reuse it to switch the focus
	      // mode and switch it back.
	      final Camera.Parameters parameters = this._camera.getParameters();
	      String focusMode = parameters.getFocusMode();
	      
	      Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
	      {
	        public void onAutoFocus(boolean focused, Camera camera)
	        {
	          CameraSurface.this.setFocused(focused);
	          Log.d("CameraSurface", "Step 3: Executing Camera.takePicture() onAutoFocus ...");
	          camera.takePicture(null, null, callback);
	        }
	      };
	      // Marks focus as moving before any autofocus starts; each path below reports focus as
	      // done, or the auto result, just before the shot.
	      setFocused(false);
	      Log.d("CameraSurface", "Step 2: Preparing Camera.takePicture() ...");
	      switch (focusMode)
	      {
	      case "continuous-picture": 
	        this._camera.autoFocus(new Camera.AutoFocusCallback()
	        {
	          public void onAutoFocus(boolean success, Camera camera)
	          {
	            // The running focus scan is cancelled before either shooting or switching to a
	            // full autofocus cycle.
	            CameraSurface.this._camera.cancelAutoFocus();
	            Camera.AutoFocusCallback newCallback = new Camera.AutoFocusCallback()
	            {
	              public void onAutoFocus(boolean refocused, Camera refocusCamera)
	              {
	                CameraSurface.this._camera.cancelAutoFocus();
	                // Restores continuous-picture so the mode chosen in surfaceChanged stays in
	                // effect after the shot.
	                parameters.setFocusMode("continuous-picture");
	                refocusCamera.setParameters(parameters);
	                CameraSurface.this.setFocused(true);
	                CameraSurface.this._camera.takePicture(null, null, callback);
	              }
	            };
	            if (success)
	            {
	              Log.d("CameraSurface", 
	                "Step 3: FOCUS_MODE_CONTINUOUS_PICTURE, focus = true...");
	              
	              CameraSurface.this.setFocused(true);
	              CameraSurface.this._camera.takePicture(null, null, callback);
	            }
	            else
	            {
	              Log.d("CameraSurface", 
	                "Step 3: FOCUS_MODE_CONTINUOUS_PICTURE, focus = false, kicking off a full cycle autoFocus ...");
	              
	              parameters.setFocusMode("auto");
	              camera.setParameters(parameters);
	              camera.autoFocus(newCallback);
	            }
	          }
	        });
	        break;
	      case "auto": 
	        Log.d("CameraSurface", "Step 3: FOCUS_MODE_AUTO, kicking off autofocus ...");
	        this._camera.autoFocus(autoFocusCallback);
	        break;
	      default: 
	        Log.d("CameraSurface", "Step 3: Executing Camera.takePicture() ...");
	        setFocused(true);
	        this._camera.takePicture(null, null, callback);
	      }
	    }
	  }
	  
	  // Only stores the helper; surfaceCreated attaches it to the camera, so it must be set before
	  // the surface is created to take effect there.
	  @SuppressLint("NewApi")
	  void setAutoFocusMoveCallback(SensorHelper sensorHelper)
	  {
	    this._sensorHelper = sensorHelper;
	  }
	  
	  // False when no camera is open or when the supported flash modes lack torch.
	  boolean supportsTorch()
	  {
	    if (this._camera == null) {
	      return false;
	    }
	    List<String> flashModes = this._camera.getParameters().getSupportedFlashModes();
	    if ((flashModes != null) && (flashModes.contains("torch"))) {
	  	  return true;
	    }
	    else
	  	  return false;
	  }
	  boolean getTorch()
	  {
	    return this._torch;
	  }
	  
	  Camera.Parameters getCameraParameters()
	  {
	    return this._camera == null ? null : this._camera.getParameters();
	  }
	  
	  // Stores the flag first so it survives a missing or torchless camera and is applied by the
	  // next surfaceChanged; with torch support it takes effect at once.
	  void setTorch(boolean value)
	  {
	    this._torch = value;
	    if (!supportsTorch()) {
	      return;
	    }
	    Camera.Parameters parameters = this._camera.getParameters();
	    if (this._torch) {
	      parameters.setFlashMode("torch");
	    } else {
	      parameters.setFlashMode("off");
	    }
	    this._camera.setParameters(parameters);
	  }
	  
	  // Rotation last applied by setCameraDisplayOrientation, or -1 until one has been applied
	  // after surfaceCreated.
	  int getCameraOrientation()
	  {
	    return this._previousOrientation;
	  }
	  
	  // Reports progress only when the focus sensor is enabled. The helper is told whether focus
	  // is moving, hence the inverted flag, and the call is posted to the activity's UI thread.
	  private void setFocused(final boolean focus)
	  {
	    if (CaptureImage.getPictureParameters().useFocusSensor())
	    {
	      final boolean start = !focus;
	      ((Activity)getContext()).runOnUiThread(new Runnable()
	      {
	        public void run()
	        {
	          if (CameraSurface.this._sensorHelper != null) {
	            CameraSurface.this._sensorHelper.onAutoFocusMoving(start);
	          }
	        }
	      });
	    }
	  }
	  
    // Rotation the camera image needs for the current display rotation: sensor orientation minus
    // display degrees, kept in 0..359. A sensor at 90 gives 90 at ROTATION_0 and 0 at ROTATION_90;
    // adding 360 keeps 90 - 270 from going negative, giving 180.
    @SuppressLint("NewApi")
    int getCameraRotation(){
	    int camera_degree = 0;
	    Camera.CameraInfo camera_info = new Camera.CameraInfo();
	    Camera.getCameraInfo(_rearFacingCameraId, camera_info);	    
	    WindowManager mgr = ((Activity) getContext()).getWindowManager();
	    int rotation = mgr.getDefaultDisplay().getRotation();
	    switch( rotation ){    
	      case Surface.ROTATION_0:
	    	camera_degree = 0;
	        break;
	      case Surface.ROTATION_90:
	    	camera_degree = 90;
	        break;
	      case Surface.ROTATION_180:
	    	camera_degree = 180;
	        break;
	      case Surface.ROTATION_270:
	    	camera_degree = 270;
	        break;
	      default:
	        break;
		  }
	    return ( camera_info.orientation - camera_degree + 360) % 360;
  }
  
    // Applies the rotation to both the preview and the saved picture, but only when it differs
    // from the last one applied. Skipped when the context is not an Activity or no camera is open.
    @SuppressLint("NewApi")
	void setCameraDisplayOrientation() {

	    if (!(getContext() instanceof Activity) || this._camera == null ) {
	      return;
	    }	   	    
	    int camera_degree = getCameraRotation();
	    if (this._previousOrientation != camera_degree) {
	        this._previousOrientation = camera_degree;
	        this._camera.setDisplayOrientation(camera_degree);
	        Camera.Parameters parameters = this._camera.getParameters();
	        parameters.setRotation(camera_degree);
	        this._camera.setParameters(parameters);	        
	    }
    }	  
  }
