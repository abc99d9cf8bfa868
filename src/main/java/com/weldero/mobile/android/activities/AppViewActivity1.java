/*
 * Passes each activity result unchanged to the inherited activityResult, adding nothing of its
 * own.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;

public class AppViewActivity1 extends AppViewActivity {

    /* ++++++++++ Overridable Method Implementations ++++++++++ */

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        super.activityResult(requestCode, resultCode, data);
    }
}
