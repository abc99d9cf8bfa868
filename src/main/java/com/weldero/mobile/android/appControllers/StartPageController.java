/*
 * Stores which screen the app opens on, under the "startScreen" preference key, as the text
 * "library" or "activity".
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;

public class StartPageController {
	private String START_PAGE_KEY = "startScreen";
	private PrefsController mPrefsController = AWContainerApp.mPrefsController;

	public enum StartScreenOptions {
		LIBRARY, ACTIVITY
	}

	public String getStartPage() {
		// Falls back to "library" when nothing has been stored.
		return mPrefsController.getPrefString(START_PAGE_KEY, "library");
	}

	public void setStartScreen(StartScreenOptions screen) {
		mPrefsController.setPrefString(START_PAGE_KEY, enumToString(screen));
	}

	private String enumToString(StartScreenOptions screen) {
		String startScreen = "library";
		switch (screen) {
			case LIBRARY:
				startScreen = PrefsController.kPrefStartScreenLibrary;
				break;
			case ACTIVITY:
				startScreen = PrefsController.kPrefStartScreenActivity;
				break;
		}
		return startScreen;
	}
}
