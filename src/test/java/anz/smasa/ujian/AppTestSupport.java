/*
 * Test helpers. waitFor polls a condition while draining the Robolectric main looper, so callbacks
 * that background threads post there actually run. find searches a view tree depth-first for the
 * first view of a given class.
 */
package anz.smasa.ujian;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

/**
 * Runs the main thread's queue while OkHttp's threads post to it, and finds views that have no id.
 */
final class AppTestSupport {
    private AppTestSupport() {}

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle() runs the main-looper tasks queued so far, and the condition is checked after
            // each drain. The 10-second deadline turns a hang into an AssertionError.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * The search is pre-order, so the root itself wins over its children. null means nothing in
     * the whole subtree matched.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
