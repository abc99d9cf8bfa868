/*
 * Declares a nested enum with two constants, APP and LINK, naming kinds of app info.
 */
package com.weldero.mobile.android.appControllers;

public class AppInfoController {
    public enum AppInfoType {
        APP,
        LINK,
    }
}
