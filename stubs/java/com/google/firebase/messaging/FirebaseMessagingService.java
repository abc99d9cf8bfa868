// Stand-in for Firebase's FirebaseMessagingService, written for this project: pushes come from
// Google's servers, which cannot be reached here. The app's service is the one its manifest
// declares for action com.google.firebase.MESSAGING_EVENT; deliver(...) plays the push service's
// part: it creates that service with the app's context and hands it the message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** For the host: delivers one push with these data fields, on the calling thread. */
    public static void deliver(Context context, Map<String, String> data) {
        FirebaseMessagingService service = create(context);
        try {
            service.onMessageReceived(new RemoteMessage(data));
        } finally {
            service.onDestroy();
        }
    }

    /** Hands a new token to the app's service on the main looper. */
    public static void postNewToken(final Context context, final String token) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FirebaseMessagingService service = create(context);
                try {
                    service.onNewToken(token);
                } finally {
                    service.onDestroy();
                }
            }
        });
    }

    private static FirebaseMessagingService create(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty()) {
            throw new IllegalStateException("No service for " + ACTION + " in " + app.getPackageName());
        }
        String name = found.get(0).serviceInfo.name;
        try {
            FirebaseMessagingService service = (FirebaseMessagingService)
                    Class.forName(name, true, app.getClassLoader()).newInstance();
            service.attachBaseContext(app);
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + name, e);
        }
    }
}
