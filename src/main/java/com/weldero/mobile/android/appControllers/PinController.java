/*
 * Stores a PIN string in preferences under one key and checks entered PINs against it. isPinSetup
 * only tests whether that key exists.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;

public class PinController {
    private PrefsController mPrefsController = null;
    private static final String PIN_PREFERENCE = "encryptedPIN";
    private static final String PIN_DEFAULT = "not_set";

    public PinController(){
        mPrefsController = AWContainerApp.mPrefsController;
    }

    public boolean isPinSetup(){
        return mPrefsController.hasPref(PIN_PREFERENCE);
    }

    public void setPin(String pin){
        mPrefsController.setPrefString(PIN_PREFERENCE, pin);
    }

    private String getPin(){
        return mPrefsController.getPrefString(PIN_PREFERENCE, PIN_DEFAULT);
    }

    /**
     * Uses exact string equality, so case and whitespace must match.
     */
    public boolean testPin(String pin){
        String localPin = getPin();
        return localPin != null && localPin.equals(pin);
    }
}
