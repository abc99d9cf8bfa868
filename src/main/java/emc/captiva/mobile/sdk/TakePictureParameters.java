package emc.captiva.mobile.sdk;

import android.graphics.Color;

/**
 * Parameters for capturing a single image.
 *
 */
class TakePictureParameters
{
	private PictureCallbackBase _pictureCallback;
	private ContinuousCaptureCallback _continuousCaptureCallback;
	private String _captureLabel;
	private String _centerLabel;
	private String _edgeLabel;

	/**
	 * Per-axis limit in accelerometer units, which SensorHelper compares against each axis's
	 * difference from gravity.
	 */
	private float _motionSensitivity;

	/**
	 * SensorHelper compares this with the filtered light reading; at or above it passes. It also
	 * seeds that filter.
	 */
	private int _lightSensitivity;

	/**
	 * Bit set. It stays 0 until setReturnMode is called, so isReturnCallback is false by default.
	 */
	private int _returnMode = 0;

	/**
	 * 0 until setPreviewAspectRatio is called.
	 */
	private float _previewAspectRatio;

	/**
	 * The light, motion and level flags decide which listeners SensorHelper registers;
	 * SensorHelper does not read the focus or quality flags.
	 */
	private boolean _useLightSensor;
	private boolean _useFocusSensor;
	private boolean _useMotionSensor;
	private boolean _useLevelSensor;
	private boolean _useQualitySensor;
	private boolean _captureImmediately;

	private int _captureDelay;
	private int _captureTimeout;
	private int _continuousCaptureFrameDelay;
	private boolean _continuousManual;
	private String _saveTo;

	private int[] _qualityMeasures;
	private int[] _qualityThresholds;

	private boolean _useGuidelines;
	private boolean _usePictureCrop;
	private boolean _requireOptimalConditions;
	private boolean _useCancelButton;
	private boolean _useTorchButton;
	private boolean _useTorch;
	private String _pictureCropColor;
	private String _pictureCropWarningColor;
	private String _pictureCropProcessingColor;
	
	private float _pictureCropAspectWidth;
	private float _pictureCropAspectHeight;
	
	private CaptureWindow _captureWindow;

	public PictureCallbackBase getPictureCallback()
	{
		return _pictureCallback;
	}

	public void setPictureCallback(PictureCallbackBase pictureCallback)
	{
		// The two callbacks exclude each other. Setting one clears the other, so the last setter
		// wins and at most one is non-null.
		_pictureCallback = pictureCallback;
		_continuousCaptureCallback = null;
	}

	public ContinuousCaptureCallback getContinuousCaptureCallback()
	{
		return _continuousCaptureCallback;
	}

	public void setContinuousCaptureCallback(ContinuousCaptureCallback continuousCaptureCallback)
	{
		// Clears the single-picture callback, as setPictureCallback does in reverse.
		_continuousCaptureCallback = continuousCaptureCallback;
		_pictureCallback = null;
	}


	public String getEdgeLabel()
	{
		return _edgeLabel;
	}

	public void setEdgeLabel(String edgeLabel)
	{
		this._edgeLabel = edgeLabel;
	}

	public String getCaptureLabel()
	{
		return _captureLabel;
	}

	public void setCaptureLabel(String captureLabel)
	{
		this._captureLabel = captureLabel;
	}

	public String getCenterLabel()
	{
		return _centerLabel;
	}

	public void setCenterLabel(String centerLabel)
	{
		this._centerLabel = centerLabel;
	}

	public boolean useLightSensor()
	{
		return _useLightSensor;
	}

	public void setLightSensor(boolean useLightSensor)
	{
		this._useLightSensor = useLightSensor;
	}

	public boolean useFocusSensor()
	{
		return _useFocusSensor;
	}

	public void setFocusSensor(boolean useFocusSensor)
	{
		this._useFocusSensor = useFocusSensor;
	}

	public boolean useMotionSensor()
	{
		return _useMotionSensor;
	}

	public void setMotionSensor(boolean useMotionSensor)
	{
		this._useMotionSensor = useMotionSensor;
	}
	
	public boolean useLevelSensor()
	{
		return _useLevelSensor;
	}

	public void setLevelSensor(boolean useLevelSensor)
	{
		this._useLevelSensor = useLevelSensor;
	}
	
	/**
	 * Determines whether or not the image should be analyzed for quality aspects in the background.
	 * 
	 * @return True if the image will be analyzed. Default is false.
	 */
	public boolean useQualitySensor()
	{
		return _useQualitySensor;
	}

	/**
	 * Determines whether or not the image should be analyzed for quality aspects in the background.
	 * 
	 * @param useQualitySensor Set to true in order to analyze the image for quality aspects in the background.
	 */
	public void setQualitySensor(boolean useQualitySensor)
	{
		this._useQualitySensor = useQualitySensor;
	}

	public int getCaptureDelay()
	{
		return _captureDelay;
	}

	public void setCaptureDelay(int captureDelay)
	{
		this._captureDelay = captureDelay;
	}

	public int getContinuousCaptureFrameDelay()
	{
		return _continuousCaptureFrameDelay;
	}

	/**
	 * Time in milliseconds to delay between taking each continuous capture shot.
	 * @param continuousFrameCaptureDelay
	 */
	public void setContinuousCaptureFrameDelay(int continuousFrameCaptureDelay)
	{
		this._continuousCaptureFrameDelay = continuousFrameCaptureDelay;
	}	
	
	public boolean getContinuousManual(){ return _continuousManual; }
	
	public void setContinuousManual(boolean useContinuousManual){ _continuousManual = useContinuousManual; }

	public int getCaptureTimeout()
	{
		return _captureTimeout;
	}

	public void setCaptureTimeout(int captureTimeout)
	{
		this._captureTimeout = captureTimeout;
	}

	public boolean getCaptureImmediately()
	{
		return _captureImmediately;
	}

	public void setCaptureImmediately(boolean captureImmediately)
	{
		this._captureImmediately = captureImmediately;
	}

	public boolean useGuidelines()
	{
		return _useGuidelines;
	}
	
	public boolean usePictureCrop()
	{
		return _usePictureCrop;
	}
	
	public void setPreviewAspectRatio(float ratio)
	{
		_previewAspectRatio = ratio;
	}
	
	public float getPreviewAspectRatio()
	{
		return _previewAspectRatio;
	}

	public void setGuidelines(boolean useGuidelines)
	{
		this._useGuidelines = useGuidelines;
	}
	
	public void setPictureCrop(boolean usePictureCrop)
	{
		this._usePictureCrop = usePictureCrop;
	}

	public String getPictureCropColor()
	{
		return _pictureCropColor;
	}

	public void setPictureCropColor(String pictureCropColor)
	{
		try
		{
			// Parsed only to validate. An invalid string keeps the previous value, which starts as
			// null.
			Color.parseColor(pictureCropColor);
			_pictureCropColor = pictureCropColor;
		}
		catch (IllegalArgumentException ex)
		{
			// invalid colors are ignored
		}
	}
	
	public String getPictureCropWarningColor()
	{
		return _pictureCropWarningColor;
	}

	public void setPictureCropWarningColor(String pictureCropWarningColor)
	{
		try
		{
			Color.parseColor(pictureCropWarningColor);
			_pictureCropWarningColor = pictureCropWarningColor;
		}
		catch (IllegalArgumentException ex)
		{
			// invalid colors are ignored
		}
	}

	public String getPictureCropProcessingColor()
	{
		return _pictureCropProcessingColor;
	}

	public void setPictureCropProcessingColor(String pictureCropProcessingColor)
	{
		try
		{
			Color.parseColor(pictureCropProcessingColor);
			_pictureCropProcessingColor = pictureCropProcessingColor;
		}
		catch (IllegalArgumentException ex)
		{
			// invalid colors are ignored
		}
	}

	public float getPictureCropAspectWidth()
	{
		return _pictureCropAspectWidth;
	}
	public void setPictureCropAspectWidth(float aspectWidth)
	{
		this._pictureCropAspectWidth = aspectWidth;
	}
	
	public float getPictureCropAspectHeight()
	{
		return _pictureCropAspectHeight;
	}
	public void setPictureCropAspectHeight(float aspectHeight)
	{
		this._pictureCropAspectHeight = aspectHeight;
	}	
	
	public void setCancelButton(boolean useCancelButton)
	{
		this._useCancelButton = useCancelButton;
	}

	public boolean useCancelButton()
	{
		return _useCancelButton;
	}
	
	public void setTorchButton(boolean useTorchButton)
	{
		this._useTorchButton = useTorchButton;
	}

	public boolean useTorchButton()
	{
		return _useTorchButton;
	}

	public void setTorch(boolean useTorch)
	{
		this._useTorch = useTorch;
	}
	
	public boolean useTorch()
	{
		return _useTorch;
	}	

	public void setOptimalConditions(boolean requireOptimalConditions)
	{
		this._requireOptimalConditions = requireOptimalConditions;
	}
	public boolean requireOptimalConditions()
	{
		return _requireOptimalConditions;
	}

	public int getLightSensitivity()
	{
		return _lightSensitivity;
	}

	public void setLightSensitivity(int sensorLevel){ _lightSensitivity = sensorLevel; }

	public float getMotionSensitivity() { return _motionSensitivity; }

	public void setMotionSensitivity(float sensorLevel){ _motionSensitivity = sensorLevel; }

	public CaptureWindow getCaptureWindow()
	{
		return _captureWindow;
	}
	
	/**
	 * Area of the screen used when taking a picture.
	 * @param captureWindow
	 */
	public void setCaptureWindow(CaptureWindow captureWindow)
	{
		this._captureWindow = captureWindow;
	}

	public void setReturnMode(int returnMode)
	{
		// Only the low three bits count as modes. 8 becomes 1, while 9 is kept whole, bit 8
		// included.
		if ((returnMode & 7) == 0) // at least one valid mode should be chosen.
			returnMode = 1;

		_returnMode = returnMode;
	}

	public boolean hasReturnMode(int returnMode)
	{
		// True only if every bit of the argument is set. With mode 3, hasReturnMode(1) is true and
		// hasReturnMode(5) is false; hasReturnMode(0) is always true.
		return ((_returnMode & returnMode) == returnMode);
	}

	public boolean isReturnMode(int returnMode)
	{
		// Exact match, unlike hasReturnMode: with mode 3, isReturnMode(1) is false.
		return _returnMode == returnMode;
	}
	
	public boolean isReturnCallback()
	{
		return hasReturnMode(1);
	}

	public String getSaveTo()
	{
		return _saveTo;
	}

	public void setSaveTo(String saveTo)
	{
		this._saveTo = saveTo;
	}
	
	/**
	 * A list of quality measures, given as ordinals of CaptureImage.MEASURE_QUALITY_KINDS.
	 * </br>CaptureImage.MEASURE_QUALITY_KINDS.MeasurePerspective and CaptureImage.MEASURE_QUALITY_KINDS.MeasureQuadrilateral
	 * </br>require the image corners.
	 * 
	 * @param qualityMeasures An array of quality measures that is to be used to scan each image.
	 */
	public void setQualityMeasures(int[] qualityMeasures)
	{
		// The caller's array is stored, not copied, so later changes to it are seen here.
		this._qualityMeasures = qualityMeasures;
	}
	
	/**
	 * A list of quality measures to be used to analyze each image.
	 * @see setQualityMeasures 
	 * @return Int array of CaptureImage.MEASURE_QUALITY_KINDS ordinals
	 */
	public int[] getQualityMeasures()
	{
		return _qualityMeasures;
	}
	
	/**
	 * True if MeasureQuadrilateral or MeasurePerspective is specified in the quality measures
	 * @return True if any measure requires getting the image corners
	 */
	public boolean hasQualityCorners()
	{
		// No measures means no corners are needed.
		if(null == _qualityMeasures)
			return false;
		for(int val : _qualityMeasures)
		{
			// Measures are stored as enum ordinals, so reordering MEASURE_QUALITY_KINDS changes
			// what stored values mean.
			if(val == CaptureImage.MEASURE_QUALITY_KINDS.MeasurePerspective.ordinal() || val == CaptureImage.MEASURE_QUALITY_KINDS.MeasureQuadrilateral.ordinal())
				return true;
		}
		return false;
	}
	
	/**
	 * A list of quality thresholds to be used with the quality measures.
	 * @see setQualityMeasures
	 * @return Int array of thresholds
	 */
	public int[] getQualityThresholds()
	{
		return _qualityThresholds;
	}
	
	/**
	 *  A list of quality thresholds to be used with the quality measures. 
	 * @param qualityThresholds
	 * @see setQualityMeasures
	 */
	public void setQualityThresholds(int[] qualityThresholds)
	{
		// Not checked against the measures array; matching its length and order is up to the
		// caller.
		this._qualityThresholds = qualityThresholds;
	}
}
