/*
 * Base for the capture screen's overlay. It owns a RelativeLayout placed in the activity's root
 * layout and shows one view in it, by default a CameraLayout with capture, cancel and torch
 * buttons, forwarding actions to CameraActivity and CameraSurface. setActivity, setCameraSurface
 * and create must run before onCreate, since onCreate and setView use those references. Several
 * public hooks are empty or act only while the default CameraLayout is shown, so a subclass can
 * override them. Crop guides are mapped through DimensionMapper instances held in static fields of
 * CameraActivity and CaptureImage.
 */
package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class CaptureWindow
{
	private static final String TAG;
	/**
	 * Sensor ids passed to onSensorChange; LAST_SENSOR and GRAVITY share the value 6.
	 */
	public static final int FOCUS = 4;
	static final int LAST_SENSOR = 6;
	static final int LEVEL = 3;
	public static final int LIGHT = 1;
	public static final int MOVEMENT = 2;
	public static final int QUALITY = 5;
	static final int GRAVITY = 6;
	/**
	 * Capture modes passed to onShowCaptureMode and onShowContinuousMode.
	 */
	public static final int CAPTURE_MODE_IDLE = 0;
	public static final int CAPTURE_MODE_CAPTURING = 1;
	public static final int CAPTURE_MODE_CONTINUOUS_CALLBACK = 2;
	public static final int CAPTURE_MODE_CONTINUOUS_CAPTURED = 3;
	private CameraActivity _activity;
	private CameraSurface _cameraSurface;
	private RelativeLayout _rootLayout;
	private View _view;
	private CameraLayout _cameraLayout;
	
	static {
		 TAG = "CaptureWindow";
	}
	
	public final Activity getActivity()
	{
		return _activity;
	}	
	public final Camera.Parameters getCameraParameters()
	{
		return _cameraSurface.getCameraParameters();
	}	
	public final View getView()
	{
		return _view;
	}	
	/**
	 * Replaces the shown view: the old one is removed first, a null view leaves the overlay empty,
	 * and null params use the layout's defaults. create must already have built _rootLayout.
	 */
	public final void setView(View view, ViewGroup.LayoutParams params)
	{
		if (_view != null)
		  {
		     _rootLayout.removeView(this._view);
		      this._view = null;
		  }
		  if (view != null)
		  {
		      this._view = view;
		      if (params == null) {
		    	  _rootLayout.addView(this._view);
		      } else {
		    	  _rootLayout.addView(this._view, params);
		      }
		  }
	}
	
	/**
	 * The mapper is cached in the static CameraActivity._dimensionMapper only when one could be
	 * built. Otherwise an empty rectangle is returned.
	 */
	public final Rect getCropGuidelineForPreview()
	{
	    if (CameraActivity._dimensionMapper != null) {
	      return CameraActivity._dimensionMapper.getViewGuideRectangle();
	    }
	    DimensionMapper mapper = getDimensionMapperForWindow();
	    if (mapper != null)
	    {
	    	CameraActivity._dimensionMapper = mapper;
	      return CameraActivity._dimensionMapper.getViewGuideRectangle();
	    }
	    return new Rect(0, 0, 0, 0);
	}
	  
	/**
	 * A null or empty zone returns the preview surface bounds and leaves the mapper untouched.
	 * Otherwise the shared mapper is created on first use, then updated with the zone, the view
	 * size, the picture size turned to the screen orientation and the crop aspect. The returned
	 * guide rectangle is in view coordinates. An open camera is needed to read the picture size.
	 */
	public final Rect setCropZoneForPreview(Rect cropZone)
	{
	    if ((cropZone == null) || (cropZone.isEmpty())) {
	      return new Rect(this._cameraSurface.getLeft(), this._cameraSurface.getTop(), this._cameraSurface.getRight(), this._cameraSurface
	        .getBottom());
	    }
	    int orientation = this._activity.getResources().getConfiguration().orientation;
	    // 1 is Configuration.ORIENTATION_PORTRAIT; in portrait the picture size is swapped, so
	    // 4000 x 3000 becomes 3000 x 4000.
	    boolean isPortrait = orientation == 1;
	    
	    Camera.Parameters parameters = this._cameraSurface.getCameraParameters();
	    Camera.Size cameraSize = parameters.getPictureSize();
	    TakePictureParameters _pictureParameters = CaptureImage.getPictureParameters();
	    float _cropRatioWidth = _pictureParameters.getPictureCropAspectWidth();
	    float _cropRatioHeight = _pictureParameters.getPictureCropAspectHeight();
	    if (CameraActivity._dimensionMapper == null) {
	    	CameraActivity._dimensionMapper = new DimensionMapper(new SizeFloat(cropZone
	        .width(), cropZone.height()), new SizeFloat(this._cameraSurface
	        .getWidth(), this._cameraSurface.getHeight()), new SizeFloat(
	        isPortrait ? cameraSize.height : cameraSize.width, isPortrait ? cameraSize.width : cameraSize.height), new SizeFloat(_cropRatioWidth, _cropRatioHeight));
	    }
	    CameraActivity._dimensionMapper.setCropZone(cropZone, new SizeFloat(this._cameraSurface.getWidth(), this._cameraSurface.getHeight()), 
	      new SizeFloat(isPortrait ? cameraSize.height : cameraSize.width, isPortrait ? cameraSize.width : cameraSize.height), new SizeFloat(_cropRatioWidth, _cropRatioHeight));
	    
	    return CameraActivity._dimensionMapper.getViewGuideRectangle();
	}
	  
	public final void cancelPicture(int reason)
	{
	    this._activity.cancelPicture(reason);
	}
	
	/**
	 * Begins the process of taking a picture.
	 */
	public final void beginTakePicture()
	{
	    CoreHelper.verifyNotCapturing(
	    		CaptureImage.getPictureParameters().getContinuousManual());
	    // The mapper can stay null here, for example when picture crop is off.
	    if (CameraActivity._dimensionMapper == null) {
	    	CameraActivity._dimensionMapper = getDimensionMapperForWindow();
	    }
	    onShowCaptureMode(CAPTURE_MODE_CAPTURING);
	    CaptureImage.captureTimeoutEndTime = -1L;
	    this._activity.beginTakePicture();
	}
	  
	public final void setTorch(boolean torchOn)
	{
	    this._cameraSurface.setTorch(torchOn);
	}
	  
	public final boolean areAllSensorsValid()
	{
		return this._activity.areAllSensorsValid();
	}
	
	public void onCancelPicture(int reasonCode) {}
	  
	public void onPause() {}
	  
	public void onResume() {}
	  
	public void onSaveInstanceState(Bundle savedInstanceState) {}
	  
	/**
	 * Only the default CameraLayout is updated; a custom view set through setView sees the mode
	 * only if a subclass overrides this.
	 */
	public void onShowCaptureMode(int captureMode)
	{
	    if (this._view == this._cameraLayout) {
	    	  this._cameraLayout.showCaptureMode(captureMode);
	    }
	}
	  
	/**
	 * While the default CameraLayout is shown, updates that sensor's indicator and then the
	 * guidelines from the combined validity of all sensors.
	 */
	public void onSensorChange(int sensorId, boolean isValid, SensorEvent event, Object sensorSpecificData)
	{
	    if (this._view == this._cameraLayout)
	    {
	    	this._cameraLayout.setSensor(sensorId, isValid);
	    	this._cameraLayout.setGuidelines(areAllSensorsValid());
	    }
	}
	  
	public void onStart(boolean firstStart) {}
	  
	public void onStop(boolean finishing) {}
	  
	/**
	 * Installs the default CameraLayout and wires its buttons; a button the layout does not
	 * provide is skipped. Turns the torch button setting off when the camera has no torch.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
	    this._cameraLayout = new CameraLayout(this._activity, null);
	    setView(this._cameraLayout, null);
	    
	    Button button = this._cameraLayout.getButtonCapture();
	    if (button != null) {
	      button.setOnClickListener(new View.OnClickListener()
	      {
	        public void onClick(View v)
	        {
	          Activity activity = CaptureWindow.this.getActivity();
	          int rotation = activity.getWindowManager().getDefaultDisplay()
	            .getRotation();
	          int orientation = activity.getResources().getConfiguration().orientation;
	          // Locks the current screen orientation before capture. Rotation 0..3 means
	          // Surface.ROTATION_0..270, and the result uses ActivityInfo values 0 landscape, 1
	          // portrait, 8 reverse landscape and 9 reverse portrait; rotation 3 in landscape
	          // gives 8, and an unknown rotation keeps 1.
	          int screenOrientation = 1;
	          switch (rotation)
	          {
	          case 1: 
	            screenOrientation = orientation == 1 ? 
	              9 : 0;
	            break;
	          case 2: 
	            screenOrientation = orientation == 1 ? 
	              9 : 8;
	            break;
	          case 3: 
	            screenOrientation = orientation == 1 ? 
	              1 : 8;
	            break;
	          case 0: 
	            screenOrientation = orientation == 1 ? 
	              1 : 0;
	          }
	          Log.d(TAG, 
	            "rotation:" + rotation + " orientation:" + orientation + " screenOrientation:" + screenOrientation);
	          
	          activity.setRequestedOrientation(screenOrientation);
	          CaptureWindow.this.beginTakePicture();
	        }
	      });
	    }
	    button = this._cameraLayout.getButtonCancel();
	    if (button != null) {
	    	button.setOnClickListener(new View.OnClickListener()
	      {
	        public void onClick(View v)
	        {
	          CaptureWindow.this.cancelPicture(PictureCallbackBase.REASON_CANCEL);
	        }
	      });
	    }
	    button = this._cameraLayout.getButtonTorch();
	    if (button != null) {
	    	button.setOnClickListener(new View.OnClickListener()
	      {
	        public void onClick(View v)
	        {
	          // Toggles the surface's stored flag, so taps alternate the flag even when the camera
	          // lacks a torch.
	          CaptureWindow.this.setTorch(!CaptureWindow.this._cameraSurface.getTorch());
	        }
	      });
	    }
	    if (!this._cameraSurface.supportsTorch()) {
	      CaptureImage.getPictureParameters().setTorchButton(false);
	    }
	 }
	  
	 public void onConfigurationChanged(Configuration newConfig)
	 {
		 Log.d(TAG,
	      String.format("onConfigurationChanged():  New orientation is %d.", 
	      new Object[] { Integer.valueOf(newConfig.orientation) }));
	    
		 // Uses the layout built in onCreate; it is moved even while a custom view is shown.
		 this._cameraLayout.moveViewsToNewOrientation();
	 }
	  
	final void setActivity(CameraActivity activity)
	{
	    this._activity = activity;
	}
	  
	final void setCameraSurface(CameraSurface surface)
	{
	    this._cameraSurface = surface;
	}
	
	/**
	 * Adds a RelativeLayout that fills the activity's root layout (-1 is MATCH_PARENT); it must
	 * run before setView, which adds views into it.
	 */
	final void create()
	{
	    this._rootLayout = new RelativeLayout(this._activity, null);
	    this._activity._rootLayout.addView(this._rootLayout, new RelativeLayout.LayoutParams(
	      -1, -1));
	}
	  
	/**
	 * Resizes and moves the preview only when a custom view replaces the default CameraLayout. A
	 * null or empty rectangle makes the preview fill its parent with zero margins; otherwise
	 * Rect(10, 20, 410, 320) gives margins 10 and 20 and a 400 x 300 size. Margins apply only to
	 * RelativeLayout parameters, and display orientation is reapplied after the layout change.
	 */
	protected final void setCameraPreview(Rect newRect)
	{
	    if (this._view != this._cameraLayout)
	    {
	    	// 1 here means the rectangle is null or empty.
	    	int topPictureCrop = (newRect == null) || (newRect.isEmpty()) ? 1 : 0;
		    //Layout parameters of the view you want to move
		    ViewGroup.LayoutParams layoutParams  = this._cameraSurface.getLayoutParams();
		      if ((layoutParams instanceof RelativeLayout.LayoutParams)) {
		        if (topPictureCrop != 0)
		        {
		          ((RelativeLayout.LayoutParams)layoutParams).leftMargin = 0;
		          ((RelativeLayout.LayoutParams)layoutParams).topMargin = 0;
		        }
		        else
		        {
		          ((RelativeLayout.LayoutParams)layoutParams).leftMargin = newRect.left;
		          ((RelativeLayout.LayoutParams)layoutParams).topMargin = newRect.top;
		        }
		      }
		    if (topPictureCrop != 0)
		    {
		      layoutParams.width = -1;
		      layoutParams.height = -1;
		    }
		    else
		    {
		      layoutParams.width = newRect.width();
		      layoutParams.height = newRect.height();
		    }
		    this._cameraSurface.setLayoutParams(layoutParams);
		    this._cameraSurface.setCameraDisplayOrientation();
	    }
	}
	  
	/**
	 * Current bounds of the preview surface in its parent's coordinates.
	 */
	protected final Rect getCameraPreview()
	{
	   return new Rect(this._cameraSurface.getLeft(), this._cameraSurface.getTop(), this._cameraSurface.getRight(), this._cameraSurface
	     .getBottom());
	}
	  
	final void onShowContinuousMode(int mode)
	{
	    if (this._view == this._cameraLayout) {
	      this._cameraLayout.showCaptureMode(mode);
	    }
	}
	  
	/**
	 * Builds a mapper from the view size, the largest picture size matching the view's aspect
	 * ratio (turned to the screen orientation), the crop aspect and the space reserved for the
	 * capture button, and stores it in CaptureImage._pointMapper. It is returned only when picture
	 * crop is enabled; otherwise it is marked full-screen and null is returned. Any exception is
	 * logged and also yields null.
	 */
	private DimensionMapper getDimensionMapperForWindow()
	{
	    try
	    {
	      TakePictureParameters param = CaptureImage.getPictureParameters();
	      int viewWidth = this._cameraSurface.getWidth();
	      int viewHeight = this._cameraSurface.getHeight();
	      float cropRatioWidth = param.getPictureCropAspectWidth();
	      float cropRatioHeight = param.getPictureCropAspectHeight();
	      int screenOrientation = this._activity.getResources().getConfiguration().orientation;
	      boolean isPortrait = screenOrientation == 1;
	      SizeFloat buttonSize = new SizeFloat(0.0F, 0.0F);
	      // Space reserved for the capture button: its padded height in portrait, its padded width
	      // in landscape, and none while a custom view is shown.
	      if (this._view == this._cameraLayout) {
	        buttonSize = isPortrait ? new SizeFloat(0.0F, 
	          CameraLayout.CaptureButtonSizeWithPadding.y) : new SizeFloat(
	          CameraLayout.CaptureButtonSizeWithPadding.x, 0.0F);
	      }
	      Camera.Parameters cameraParameters = this._cameraSurface.getCameraParameters();
	      if (cameraParameters != null)
	      {
	        // The same swap as in surfaceChanged: camera sizes follow the sensor, so view width
	        // and height are exchanged at 90 or 270 degrees.
	        boolean swapDimensions = false;
	        int orientationAngle = this._cameraSurface.getCameraRotation();
	        if ((orientationAngle == 0) || (orientationAngle == 180)) {
	          swapDimensions = true;
	        }
	        Camera.Size maxPictureSize = CoreHelper.getMaxPictureSizeByAspectRatio(cameraParameters, 
	          swapDimensions ? this._cameraSurface.getWidth() : this._cameraSurface.getHeight(), 
	          swapDimensions ? this._cameraSurface.getHeight() : this._cameraSurface.getWidth());
	        
	        CaptureImage._pointMapper = new DimensionMapper(
	          new SizeFloat(viewWidth, viewHeight), 
	          new SizeFloat(isPortrait ? 
	          maxPictureSize.height : maxPictureSize.width, isPortrait ? 
	          maxPictureSize.width : maxPictureSize.height), 
	          new SizeFloat(cropRatioWidth, cropRatioHeight), 
	          buttonSize);
	      }
	      if (param.usePictureCrop()) {
	        return CaptureImage._pointMapper;
	      }
	      CaptureImage._pointMapper.setFullScreen(true);
	    }
	    catch (Exception ex)
	    {
	      Log.e(TAG, "Error in getDimensionMapperForWindow. Exception: " + ex.getMessage());
	    }
	    return null;
	}
	  
}
