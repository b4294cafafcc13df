/*
 * Static pass-throughs for three platform calls whose argument lists need newer API levels:
 * creating a notification channel, registering a receiver with flags, and starting a foreground
 * service with a type. MainActivity calls registerReceiverCompat only on API 33 and above, so that
 * flagged overload is only reached on that path.
 */
package anz.smasa.ujian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import anz.smasa.ujian.network.ExamVpnService;

public final class ApiCompatHelper {
    private ApiCompatHelper() {}

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Intent registerReceiverCompat(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static void startForegroundCompat(ExamVpnService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
