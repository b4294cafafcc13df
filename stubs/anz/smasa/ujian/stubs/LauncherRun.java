package anz.smasa.ujian.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import anz.smasa.ujian.MainActivity;
import anz.smasa.ujian.R;
import anz.smasa.ujian.UpdateActivity;
import anz.smasa.ujian.network.ExamVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The README's start command: not a test (surefire's default names leave it out). It starts
 * StubExamServer, points the server_url setting at it and starts the app under Robolectric from
 * the manifest's MAIN/LAUNCHER activity, as the launcher does. It plays the host's part and no
 * more: answers the system's VPN consent with OK, runs the service that the app starts, and, as
 * the WebView engine would, requests what the WebView loads from the server. It prints what the
 * screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> mController;
    private Activity mScreen;
    /** Held so that the running service, and its tunnel, are not collected during the run. */
    private ServiceController<ExamVpnService> mService;
    private String mShown = "";

    @Test
    public void run() throws Exception {
        String apk = System.getProperty("apk", "");
        StubExamServer server = new StubExamServer(Integer.getInteger("versionCode", 2),
                System.getProperty("versionName", "1.0.0"), Boolean.getBoolean("force"),
                System.getProperty("notes", ""), apk.isEmpty() ? null : new File(apk),
                System.getProperty("secret", "YOUR_HANDSHAKE_SECRET"));
        System.out.println("[host] stub exam server: " + server.url());
        mApp.getSharedPreferences("exambro_prefs", 0).edit().putString("server_url", server.url()).commit();

        Intent next = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        long deadline = System.currentTimeMillis() + 30_000;
        while (next != null && System.currentTimeMillis() < deadline) {
            if (next.getComponent() == null || !mApp.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("[host] system consent dialog: OK");
                // Any started activity outside the app's package is answered at once with
                // RESULT_OK and is never shown. On a device, the system would display that screen,
                // and the result would follow the user's choice.
                shadowOf(mScreen).receiveResult(next, Activity.RESULT_OK, null);
            } else {
                mController = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                mScreen = mController.get();
                System.out.println("== " + mScreen.getClass().getSimpleName());
            }
            next = null;
            while (next == null && System.currentTimeMillis() < deadline && !(mScreen.findViewById(R.id.btnRetry) != null
                    && mScreen.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE)) {
                show();
                Intent service = shadowOf(mApp).getNextStartedService();
                if (service != null) {
                    System.out.println("[host] service started: " + service.getComponent().getShortClassName());
                    mService = Robolectric.buildService(ExamVpnService.class, service).create().startCommand(0, 1);
                }
                next = shadowOf(mScreen).getNextStartedActivity();
            }
            show();
        }
        if (mScreen instanceof MainActivity) {
            WebView webView = mScreen.findViewById(R.id.webView);
            String url = shadowOf(webView).getLastLoadedUrl();
            Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
            System.out.println("[webview] load " + url + " headers " + headers + " user agent " + webView.getSettings().getUserAgentString());
            // Only the one URL the WebView last loaded is fetched, once, with its extra headers
            // and cookie. The page is not rendered, and nothing it links to is requested. The
            // WebView's user agent is printed but not sent, so the request carries
            // HttpURLConnection's default user agent.
            HttpURLConnection login = (HttpURLConnection) new URL(url).openConnection();
            headers.forEach(login::setRequestProperty);
            login.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            System.out.println("[server] /login answered " + login.getResponseCode());
            System.out.println("[host] app sent to the background");
            mController.pause().stop();
            waitFor(() -> !server.reports().isEmpty());
        } else if (mScreen instanceof UpdateActivity) {
            Button download = mScreen.findViewById(R.id.btnDownloadInstall);
            download.performClick();
            waitFor(download::isEnabled);
            File file = new File(mScreen.getExternalFilesDir(null), "updates/exambro_update.apk");
            System.out.println("[host] downloaded file kept: " + file.exists());
        }
        server.stop();
    }

    private void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            show();
        }
        show();
    }

    /**
     * Runs the main thread's queue and prints the screen's visible texts and the latest toast
     * when they change.
     */
    private void show() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(mScreen.getWindow().getDecorView(), texts);
        String toast = ShadowToast.getTextOfLatestToast();
        String now = texts + (toast == null ? "" : "\n  toast: " + toast);
        if (!now.equals(mShown)) {
            System.out.println("  screen:" + now);
            mShown = now;
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {}
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            texts.append(" [").append(((ProgressBar) view).getProgress()).append("%]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
