/*
 * Reports an emulator when any one of the Build fields matches a listed prefix or substring. The
 * checks are ORed, so a single hit is enough. A generic brand only counts when the device name is
 * generic too.
 */
package anz.smasa.ujian.security;

import android.os.Build;

/**
 * Mendeteksi emulator dari tanda-tanda umum pada android.os.Build.
 */
public final class EmulatorDetector {
    private EmulatorDetector() {}

    public static boolean isEmulator() {
        // Matching is case-sensitive, so "Emulator" in MODEL matches but "emulator" does not.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
