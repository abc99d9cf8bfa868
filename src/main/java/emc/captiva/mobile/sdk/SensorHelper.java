package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Handles the accelerometer and light sensor. This is a helper class used by TakePictureFragment
 *
 */
@SuppressWarnings("deprecation")
class SensorHelper implements SensorEventListener
{
	private static final String TAG = "SensorHelper";

	private static final float THRESHOLD_LIGHTWEIGHT = 0.2f; // weight of a new light reading in the low pass filter
	private static final float THRESHOLD_ORIENTATION = 0.08726646f; // 5 degrees in radians

	private final TakePictureParameters _pictureParameters;
	private final SensorManager _sensorManager;
	/**
	 * Last gravity reading, shared by the motion and level checks. It stays all zero until the
	 * first TYPE_GRAVITY event, so early motion deltas equal the raw acceleration, about 9.81 on
	 * the vertical axis.
	 */
	private float[] _acceleration;
	private SensorCallback _sensorCallback;

	/**
	 * Set by calibrateLevel and consumed by the next magnetic-field event whose rotation matrix
	 * succeeds.
	 */
	private boolean calibrationRequested;

	/**
	 * Initialised from CaptureImage rather than the constructor argument because field
	 * initialisers run before the constructor body, while _pictureParameters is still null.
	 * Starting at the threshold lets the first reading decide: threshold 100, reading 50 gives
	 * 0.8*100 + 0.2*50 = 90, which is below.
	 */
	private float _lightLevel = CaptureImage.getPictureParameters().getLightSensitivity();
	/**
	 * Null means uncalibrated. Once set, only a later calibration replaces it; nothing clears it.
	 */
	private float[] _levelBase;

	interface SensorCallback
	{
		/**
		 * Gets called when a sensor value changes
		 * 
		 * @param type The type of sensor data that changed
		 * @param result True if the value is in an acceptable range
		 * @param event The sensor event that was fired. This can be null.
		 */
		public void onSensorChanged(int type, boolean result, SensorEvent event);
	}

	public SensorHelper(SensorManager sensorManager, SensorCallback sensorCallback, TakePictureParameters pictureParameters)
	{
		_sensorManager = sensorManager;
		_sensorCallback = sensorCallback;
		_pictureParameters = pictureParameters;

		// no gravity reading yet
		_acceleration = new float[3];
		_acceleration[2] = 0;
		_acceleration[1] = 0;
		_acceleration[0] = 0;

		calibrationRequested = false;
		_levelBase = null;

	}

	public void register()
	{
		if (_pictureParameters.useMotionSensor())
		{
			// We should measure gravity and linear acceleration because they operate on different scales.
			_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (_pictureParameters.useLightSensor())
			_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
		if (_pictureParameters.useLevelSensor())
			_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unregister()
	{
		// Removes every sensor that register added, in one call.
		_sensorManager.unregisterListener(this);
	}

	public void calibrateLevel()
	{
		Log.d(TAG, "calibrate level");
		calibrationRequested = true;
	}

	@Override
	public void onSensorChanged(final SensorEvent event)
	{
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_LIGHT:
			{
				processLightLevel(event);
				break;
			}
			case Sensor.TYPE_MAGNETIC_FIELD:
			{ // the orientation is computed from the magnetic field together with the last gravity reading
				processOrientation(event);
				break;
			}
			case Sensor.TYPE_ACCELEROMETER:
			{
				processMovement(event);
				break;
			}
			case Sensor.TYPE_GRAVITY:
			{
				processGravity(event);
				break;
			}
			default:
			{
				// do nothing
			}
		}
	}

	@SuppressLint("NewApi")
	Camera.AutoFocusMoveCallback getAutoFocusMoveCallback()
	{
		// Returns the same instance on every call.
		return _autoFocusMoveCallback;
	}

	/**
	 * The focus state reuses Sensor.TYPE_GYROSCOPE as its type code; no gyroscope listener is
	 * registered.
	 */
	void onAutoFocusMoving(boolean start)
	{
		// The result is only acceptable once focusing has stopped.
		_sensorCallback.onSensorChanged(Sensor.TYPE_GYROSCOPE, !start, null);
	}
	
	/**
	 * This allows us to check for focus prior to taking a picture.
	 */
	@SuppressLint("NewApi")
	private Camera.AutoFocusMoveCallback _autoFocusMoveCallback = new Camera.AutoFocusMoveCallback()
	{
		@Override
		public void onAutoFocusMoving(boolean start, Camera camera)
		{
			SensorHelper.this.onAutoFocusMoving(start);
		}
	};

	private void processLightLevel(SensorEvent event)
	{
		final float currentSensorValue = event.values[0];

		// run the sensor through a low pass filter. This is roughly equivalent to performing a moving average
		_lightLevel = (1 - THRESHOLD_LIGHTWEIGHT) * _lightLevel + THRESHOLD_LIGHTWEIGHT * currentSensorValue;

		// A level equal to the threshold counts as enough light.
		if (_lightLevel >= CaptureImage.getPictureParameters().getLightSensitivity())
			_sensorCallback.onSensorChanged(1, true, event);
		else
			_sensorCallback.onSensorChanged(1, false, event);
	}

	private void processOrientation(SensorEvent event)
	{
		final float[] MAGNOrientation = event.values;

		float[] inR = new float[9];
		// Without a usable gravity reading this returns false, and no level result is reported for
		// the event.
		if (SensorManager.getRotationMatrix(inR, null, _acceleration, MAGNOrientation))
		{

			final float[] orientation = new float[3];
			SensorManager.getOrientation(inR, orientation);
			// orientation holds azimuth, pitch and roll in radians
			Log.v(TAG, String.format("LEVELS: (%.2f,%.2f,%.2f)", orientation[0], orientation[1], orientation[2]));
			if (calibrationRequested)
			{
				Log.d(TAG, "level calibrated");
				calibrationRequested = false;
				// Each event builds a new orientation array, so keeping the reference is enough.
				_levelBase = orientation;
			}
			
			//Check Levels
			if (_levelBase != null)
			{
				Log.v(TAG, String.format("base (%.2f,%.2f,%.2f) current (%.2f,%.2f,%.2f) ", _levelBase[1], _levelBase[2], _levelBase[0],
					orientation[1], orientation[2], orientation[0]));
				// Like the uncalibrated check below, the calibrated check looks only at pitch and
				// roll.
				if ((Math.abs(orientation[1] - _levelBase[1]) > THRESHOLD_ORIENTATION)
					|| (Math.abs(orientation[2] - _levelBase[2]) > THRESHOLD_ORIENTATION))
					_sensorCallback.onSensorChanged(3, false, event);
				else
					_sensorCallback.onSensorChanged(3, true, event);
			}
			else
			{
				// Without calibration, pitch and roll must both be close to zero.
				if ((Math.abs(orientation[1]) > THRESHOLD_ORIENTATION) || (Math.abs(orientation[2]) > THRESHOLD_ORIENTATION)) // 5 degrees in radians
					_sensorCallback.onSensorChanged(3, false, event);
				else
					_sensorCallback.onSensorChanged(3, true, event);
			}
		}
	}

	// magnitude of the vector in units of g
	private double mag(float[] v)
	{
		// Example: (0, 0, 9.81) gives 1.0.
		return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) / 9.81;
	}

	private void processMovement(SensorEvent event)
	{
		final float[] accelerationReading = event.values;

		// difference between the accelerometer reading and the last gravity reading
		final float[] position = new float[3];
		final float motionSensitivity = CaptureImage.getPictureParameters().getMotionSensitivity();

		Log.v(TAG, String.format("ACCEL: (%.2f,%.2f,%.2f)", accelerationReading[0], accelerationReading[1], accelerationReading[2]));
		position[0] = Math.abs(accelerationReading[0] - _acceleration[0]);
		position[1] = Math.abs(accelerationReading[1] - _acceleration[1]);
		position[2] = Math.abs(accelerationReading[2] - _acceleration[2]);

		// Diagnostic only: a delta above 3 g is logged but does not change the result.
		if (mag(position) > 3.0)
		{
			Log.v(TAG, String.format("motion (%.2f,%.2f,%.2f) gravity (%.2f,%.2f,%.2f) ", accelerationReading[0], accelerationReading[1], accelerationReading[2],
				_acceleration[0], _acceleration[1], _acceleration[2]));
			Log.v(TAG, String.format("motion %.2f    gravity %.2f    delta %.2f ", mag(accelerationReading), mag(_acceleration), mag(position)));
		}
		// Each axis is tested on its own with a strict comparison. With sensitivity 0.5 and delta
		// (0.3, 0.6, 0.1), motion is reported.
		if ((position[0] > motionSensitivity) || (position[1] > motionSensitivity) || (position[2] > motionSensitivity))
		{
			Log.v(TAG, String.format("motion (%.2f,%.2f,%.2f) gravity (%.2f,%.2f,%.2f) ", accelerationReading[0], accelerationReading[1], accelerationReading[2],
				_acceleration[0], _acceleration[1], _acceleration[2]));
			Log.v(TAG, String.format("    delta (%.2f,%.2f,%.2f) ", position[0], position[1], position[2]));

			_sensorCallback.onSensorChanged(2, false, event);
		}
		else
			_sensorCallback.onSensorChanged(2, true, event);
	}

	private void processGravity(SensorEvent event)
	{
		final float[] gravityReading = event.values;
		// Copied element by element so _acceleration keeps its own array.
		_acceleration[0] = gravityReading[0];
		_acceleration[1] = gravityReading[1];
		_acceleration[2] = gravityReading[2];
		// Gravity readings are always reported as acceptable.
		_sensorCallback.onSensorChanged(6, true, event);
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy)
	{
		return;
	}
}
