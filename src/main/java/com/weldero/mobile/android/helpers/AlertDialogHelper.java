/*
 * Creates AlertDialog builders, using the light Material alert-dialog theme on Android 5.0 (API
 * 21) and later and the context's default dialog theme on older devices.
 */
package com.weldero.mobile.android.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

/**
 * A helper class for AlertDialog
 */
public class AlertDialogHelper {
    public static AlertDialog.Builder create(final Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(context);
    }
}
