/*
 * Passes every activity result unchanged to the inherited activityResult; nothing else is added.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;

public class AppViewActivity5 extends AppViewActivity {
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        super.activityResult(requestCode, resultCode, data);
    }
}
