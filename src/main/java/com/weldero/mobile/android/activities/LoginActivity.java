/*
 * Shows the login page and reports the outcome to the activity that started it through result
 * codes. On each resume the login page is rebuilt after a 50 ms delay and bound to the app
 * controllers. A finished login returns RESULT_OK. Leaving through the settings page, when that
 * page returns RESULT_OK, ends this activity with RESULT_CANCELED.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.viewControllers.LoginViewController;

public class LoginActivity extends AWActivity {

	public static final int APP_WIPE_REQUEST = 3;
	private static final String TAG = "LoginActivity";

	private LoginViewController mViewController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		clearTrayNotifications();
		// The Handler is bound to the main looper here, so startLogin runs on the UI thread 50 ms
		// after each resume. Each run replaces the content view and the view controller.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startLogin();
			}
		}, 50);

	}

	private void startLogin() {
		showLoginPage();
	}

	private void showLoginPage() {
		setContentView(R.layout.login);
		View contentView = findViewById(R.id.login_page);
		AWContainerApp.setBackgroundGradient(contentView);

		mViewController = new LoginViewController(this, (ViewGroup) contentView);
		// This binds the fresh view controller so the controllers update the newly built page.
		bindViewsToAppControllers();
	}

	public void goToSettingsPage() {
		Intent i = new Intent(this, SettingsActivity.class);
		// activityResult below matches the answer by this SETTINGS_REQUEST code.
		startActivityForResult(i, SessionController.SETTINGS_REQUEST);
	}


	@Override
	public void activityResult(int requestCode, int resultCode, Intent data) {
		//Call comes when we get back from the settings page
		if(requestCode == SessionController.SETTINGS_REQUEST){
			if(resultCode == RESULT_OK){
				// An OK from settings makes this login end as cancelled, so the caller does not
				// treat it as a login.
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	public void onLoginComplete(){
		// RESULT_OK tells the caller that login finished.
		setResult(RESULT_OK);
		finish();
	}


	@Override
	public void finish() {
		super.finish();
	}
}
