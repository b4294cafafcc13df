/*
 * Treats the device as rooted when the build tags contain test-keys or when any of a fixed list of
 * su paths exists on disk.
 */
package anz.smasa.ujian.security;

import android.os.Build;

import java.io.File;

/**
 * Mendeteksi perangkat ROOT: binary su di path sistem atau build bertanda test-keys.
 */
public final class RootDetector {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };

    private RootDetector() {}

    public static boolean isRooted() {
        // test-keys anywhere in TAGS is enough, as in "release-keys,test-keys". The null check
        // keeps contains from running on a missing TAGS.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Only file existence is checked, and the first path found ends the loop.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
