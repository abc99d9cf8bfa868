// Stand-in for the RootShell library's root check, written for this project: the library is not
// served by any registry reachable here. Root is taken to be available when an "su" binary is
// found in one of the usual places or on the PATH.
package com.stericson.RootShell;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public final class RootShell {
    private static final String[] USUAL_DIRS = {
            "/sbin", "/su/bin", "/system/bin", "/system/xbin", "/system/sd/xbin",
            "/system/bin/failsafe", "/data/local", "/data/local/bin", "/data/local/xbin"
    };

    private RootShell() {
    }

    public static boolean isRootAvailable() {
        Set<String> dirs = new LinkedHashSet<String>();
        for (String dir : USUAL_DIRS) {
            dirs.add(dir);
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty()) {
                    dirs.add(dir);
                }
            }
        }
        for (String dir : dirs) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
