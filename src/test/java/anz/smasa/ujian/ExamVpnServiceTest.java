/*
 * Drives ExamVpnService through Robolectric's ServiceController. A start with no action must post
 * the foreground notification and broadcast isRunning true. A later VPN_DISCONNECT start on the
 * same instance must broadcast false and stop the service.
 */
package anz.smasa.ujian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import anz.smasa.ujian.network.ExamVpnService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ExamVpnServiceTest {

    /**
     * Takes the most recent broadcast and checks that it is the state action aimed at this
     * package, the form MainActivity's non-exported receiver can get.
     */
    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("anz.smasa.ujian.VPN_STATE_CHANGED", last.getAction());
        assertEquals("anz.smasa.ujian", last.getPackage());
        return last;
    }

    @Test
    public void startRunsInForegroundAndDisconnectStops() {
        // The assertion below expects true, so this start must reach the success branch.
        ServiceController<ExamVpnService> controller = Robolectric.buildService(ExamVpnService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Sandbox Ujian Aktif", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(lastBroadcast().getBooleanExtra("isRunning", false));

        // withIntent swaps the start intent, which delivers the disconnect action to the running
        // instance.
        controller.withIntent(new Intent("anz.smasa.ujian.VPN_DISCONNECT")).startCommand(0, 2);
        assertFalse(lastBroadcast().getBooleanExtra("isRunning", true));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
