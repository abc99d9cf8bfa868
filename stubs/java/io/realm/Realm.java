// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import android.content.Context;

import java.io.File;

public final class Realm {
    /** Where database files go: the app's files directory, set by init. */
    static File filesDir;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        filesDir = context.getFilesDir();
    }
}
