package anz.smasa.ujian.security;

import android.view.View;
import android.view.WindowManager;

import anz.smasa.ujian.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * AntiCheatManager - Penjaga Keamanan Jendela Ujian
 *
 * Mengunci jendela ujian (FLAG_SECURE, lock task, immersive mode) dan mengirim laporan
 * pelanggaran ke server ujian agar terlihat oleh proktor.
 */
public class AntiCheatManager {

    private final MainActivity mActivity;
    private final OkHttpClient mClient = new OkHttpClient();
    private String mServerUrl = "";
    private String mSessionId = "";

    public AntiCheatManager(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Layar ujian tidak boleh ditangkap (screenshot) atau direkam.
     */
    public void applySecurityFlags() {
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    public void startLockTaskMode() {
        // A device that refuses screen pinning must not end the exam.
        try {
            mActivity.startLockTask();
        } catch (Exception ignored) {}
    }

    public void stopLockTaskMode() {
        try {
            mActivity.stopLockTask();
        } catch (Exception ignored) {}
    }

    /**
     * Sembunyikan status bar dan navigation bar.
     */
    public void enableImmersiveMode() {
        mActivity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    /**
     * Kirim laporan pelanggaran ke server ujian di background. A failed send leaves the exam as
     * it is.
     */
    public void reportViolation(String type, String description) {
        HttpUrl server = HttpUrl.parse(mServerUrl);
        if (server == null) {
            return;
        }
        Request request = new Request.Builder()
                .url(server.newBuilder().addPathSegments("api/violation").build())
                .post(new FormBody.Builder()
                        .add("type", type)
                        .add("description", description)
                        .add("session_id", mSessionId)
                        .add("timestamp", String.valueOf(System.currentTimeMillis()))
                        .build())
                .build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
