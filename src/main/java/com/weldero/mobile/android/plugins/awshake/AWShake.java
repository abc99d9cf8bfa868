/*
 * Reports device shakes to JavaScript. "enableShake" registers a ShakeDetector on the default
 * accelerometer, and each detected shake sends an OK result on the stored callback. That result is
 * kept open so it can fire repeatedly. "disableShake", a plugin reset and destruction all
 * unregister the detector. The sensor fields are shared state across these methods, and enabling
 * always tears down any earlier registration first.
 */
package com.weldero.mobile.android.plugins.awshake;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.weldero.mobile.android.appControllers.ShakeDetector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class AWShake extends CordovaPlugin
{
    private static final String ACTION_ENABLE_SHAKE = "enableShake";
    private static final String ACTION_DISABLE_SHAKE = "disableShake";

    private CallbackContext mCallbackContext = null;
    private Activity mActivity;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;

    @Override
    public boolean execute( String action, CordovaArgs args, CallbackContext callbackContext ) throws JSONException
    {
        mActivity = cordova.getActivity();
        // Every call, even one with an unknown action, replaces the stored callback. The shake
        // listener reads this field at the moment of each shake, so later events go to the newest
        // callback.
        mCallbackContext = callbackContext;

        if ( ACTION_ENABLE_SHAKE.equals( action ) )
        {
            // No immediate result is sent; the call stays pending until the first shake.
            enableShake();
            return true;
        }
        else if ( ACTION_DISABLE_SHAKE.equals( action ) )
        {
            disableShake();
            callbackContext.success();
            return true;
        }
        return false;
    }

    private void enableShake()
    {
        // Clears any earlier registration first so that repeated enable calls don't stack
        // listeners.
        disableShake();

        mSensorManager = ( SensorManager ) mActivity.getSystemService( Context.SENSOR_SERVICE );
        // Without a sensor service or an accelerometer, nothing is registered and the callback
        // never receives a result.
        if ( mSensorManager != null )
        {
            mAccelerometer = mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );

            if ( mAccelerometer != null )
            {
                mShakeDetector = new ShakeDetector();
                mShakeDetector.setOnShakeListener( count -> {
                        PluginResult shaken = new PluginResult( PluginResult.Status.OK );
                        // Keeping the callback lets one enable call receive a result for every
                        // shake.
                        shaken.setKeepCallback( true );
                        mCallbackContext.sendPluginResult( shaken );
                        } );

                mSensorManager.registerListener( mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI );
            }
        }
    }

    private void disableShake()
    {
        if ( mSensorManager != null && mShakeDetector != null )
        {
            // The JavaScript link is detached, then sensor updates stop. mSensorManager is kept,
            // and the next enable fetches it again.
            mShakeDetector.setOnShakeListener( null );
            mSensorManager.unregisterListener( mShakeDetector );
        }

        mAccelerometer = null;
        mShakeDetector = null;
    }

    @Override
    public void onReset()
    {
        // Reset and destroy release the sensor listener so it does not outlive the page or the
        // plugin.
        disableShake();
        super.onReset();
    }

    @Override
    public void onDestroy()
    {
        disableShake();
        super.onDestroy();
    }
}
