// Stand-in for Firebase's FirebaseApp, written for this project: the real Firebase libraries talk
// to Google's servers, which cannot be reached here. Like the real one, the default app starts
// itself for the process's Application and takes its project id from the "project_id" string
// resource (the one a google-services build step generates), when the app has one.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            int id = app.getResources().getIdentifier("project_id", "string", app.getPackageName());
            defaultApp = new FirebaseApp(app, new FirebaseOptions(id != 0 ? app.getString(id) : null));
        }
        return defaultApp;
    }

    /** The default app; started for the process's Application if nobody started it yet. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            Context app = ActivityThread.currentApplication();
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            initializeApp(app);
        }
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
