// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";

        public Builder() {
            if (Realm.filesDir == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = Realm.filesDir;
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name));
        }
    }
}
