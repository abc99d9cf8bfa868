package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.NotificationDataModel;

public class OpenFromNotification extends AWActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d("OpenFromNotification", "new intent");
        Intent incomingIntent = getIntent();
        String appName = incomingIntent.getStringExtra("launch_app_name");
        Bundle notifyBundle = incomingIntent.getBundleExtra("notify_bundle");
		/*
		if at this point we are not logged in, pass the launch info on to StartupActivity
		if at this point we're logged in, launch the requested app
		*/
        if (AWContainerApp.mSessionController.isSessionValid()) {
            DebugLog.d("OpenFromNotification", "Target: " + appName);
            launchRequestedApp(appName, notifyBundle);
        } else {
            Intent launchIntent = new Intent(this, StartupActivity.class);
            launchIntent.putExtra("launch_app_name", appName);
            launchIntent.putExtra("notify_bundle", notifyBundle);
            startActivity(launchIntent);
        }

        finish();
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        //not used
    }

    public void launchRequestedApp(String name, Bundle theNotification) {
        if (name != null) {
		/*
			Store the notification as read and remember its sequence number.
		*/
            NotificationDataModel userNotification = new NotificationDataModel(theNotification);
            userNotification.read = true;
            AWContainerApp.mNotificationsController.addEvent(userNotification, true);
            AWContainerApp.mNotificationsController.addGCMSeqNoToList(userNotification.seqNo);
		/*
			now launch the requested app
		*/
            AWContainerApp.mLauncher.launchApp(this, name, theNotification, null);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
