// Stand-in for Firebase's FirebaseInstanceId, written for this project: real push tokens come
// from Google's servers, which cannot be reached here. The token is a random string made on the
// device; deleteInstanceId drops it, makes a new one and hands it to the app's messaging service
// (onNewToken), as Firebase does after a token is deleted.
package com.google.firebase.iid;

import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.security.SecureRandom;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseApp app;
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance());
        }
        return instance;
    }

    /** The current token, made on first use (null never). */
    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[48];
            RANDOM.nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return token;
    }

    /** Drops the token; a new one reaches the app's service through onNewToken (on the main looper). */
    public void deleteInstanceId() throws IOException {
        String newToken;
        synchronized (this) {
            token = null;
            newToken = getToken();
        }
        FirebaseMessagingService.postNewToken(app.getApplicationContext(), newToken);
    }
}
