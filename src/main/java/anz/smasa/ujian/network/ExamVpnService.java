/*
 * Routes every other app's IPv4 traffic into a tunnel descriptor that is held but never read,
 * while this package is left out of the tunnel and keeps its normal network. onStartCommand either
 * handles the disconnect action by closing the tunnel, or goes foreground, establishes the tunnel
 * and reports the outcome. Every path sends a VPN_STATE_CHANGED broadcast with isRunning. mTunnel
 * is the only state, and onStartCommand, closeTunnel, onRevoke and onDestroy share it. The
 * foreground notification goes up before establish is tried, so it is shown whichever way
 * establish goes.
 */
package anz.smasa.ujian.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import anz.smasa.ujian.ApiCompatHelper;
import anz.smasa.ujian.R;

import java.io.IOException;

/**
 * Semi-VPN sandbox: all other apps' traffic is routed into a tunnel that nobody reads, so it
 * goes nowhere; the exam app itself stays outside the tunnel and keeps its network.
 */
public class ExamVpnService extends VpnService {

    private static final String CHANNEL_ID = "exam_vpn";
    private static final int NOTIFICATION_ID = 1;

    private ParcelFileDescriptor mTunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The disconnect action is checked first, so a stop request never builds a tunnel. A null
        // intent, which a START_STICKY restart can deliver, falls through to a normal start.
        if (intent != null && "anz.smasa.ujian.VPN_DISCONNECT".equals(intent.getAction())) {
            closeTunnel();
            broadcastState(false);
            stopSelf();
            return START_NOT_STICKY;
        }

        startInForeground();
        try {
            mTunnel = new Builder()
                    .setSession(getString(R.string.vpn_service_title))
                    .addAddress("10.0.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .addDisallowedApplication(getPackageName())
                    .establish();
        } catch (Exception e) {
            // Any exception while building is treated like establish() returning null, so both
            // cases reach the same failure branch below.
            mTunnel = null;
        }

        if (mTunnel == null) {
            broadcastState(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        broadcastState(true);
        // START_STICKY asks the system to restart the service if it is killed. The restart
        // re-enters this method with a null intent and builds the tunnel again.
        return START_STICKY;
    }

    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    ApiCompatHelper.createNotificationChannel(CHANNEL_ID, getString(R.string.vpn_service_title), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.vpn_service_title))
                .setContentText(getString(R.string.vpn_service_desc))
                .setOngoing(true)
                .build();
        // From API 29 the foreground start goes through the compat helper with the system-exempted
        // service type. Older levels use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiCompatHelper.startForegroundCompat(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * MainActivity's receiver is not exported, so the broadcast names this package.
     */
    private void broadcastState(boolean isRunning) {
        sendBroadcast(new Intent("anz.smasa.ujian.VPN_STATE_CHANGED")
                .setPackage(getPackageName())
                .putExtra("isRunning", isRunning));
    }

    private void closeTunnel() {
        if (mTunnel != null) {
            try {
                mTunnel.close();
            } catch (IOException ignored) {}
            // Clearing the field means a second call does nothing, so onRevoke followed by
            // onDestroy closes the descriptor only once.
            mTunnel = null;
        }
    }

    @Override
    public void onRevoke() {
        closeTunnel();
        broadcastState(false);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        super.onDestroy();
    }
}
