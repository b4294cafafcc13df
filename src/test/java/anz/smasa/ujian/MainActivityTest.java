/*
 * Exercises MainActivity under Robolectric, with a MockWebServer playing the exam server. setUp
 * saves the mock's root URL as server_url before the activity starts, so the login load, the
 * handshake cookies and every violation report target it. nextReport reads reports back from the
 * mock in arrival order, and assertNoReport waits briefly and expects nothing. The tests cover the
 * locked window, the JavaScript bridge, navigation limits, the cheat shield with its PIN dialog,
 * the proctor exit path and the reaction to a revoked VPN.
 */
package anz.smasa.ujian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import anz.smasa.ujian.network.ExamVpnService;
import anz.smasa.ujian.webview.WebAppInterface;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** SHA-256 of "YOUR_HANDSHAKE_SECRET", the secret that loadExamUrl hashes. */
    private static final String HANDSHAKE = "cd1ba6b67d48b0270586f3af5e58b46a9ebeacd2af99c796257ca85676a8615f";

    private final MockWebServer mServer = new MockWebServer();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private WebView mWebView;

    @Before
    public void setUp() {
        // commit() writes synchronously, so the URL is stored before setup() runs onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("exambro_prefs", 0).edit()
                .putString("server_url", mServer.url("/").toString()).commit();
        // setup() runs create, start, resume and visible, so the window flags, lock task and first
        // page load are done before each test body.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mWebView = mActivity.findViewById(R.id.webView);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    /**
     * Requests are taken in arrival order, so each call consumes the next report. The form body
     * comes back URL-encoded, which is why checks look for strings such as type=APP_SWITCH.
     */
    private String nextReport() throws InterruptedException {
        RecordedRequest request = mServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/violation", request.getPath());
        return request.getBody().readUtf8();
    }

    private void assertNoReport() throws InterruptedException {
        // A report would have to arrive within 300 ms to fail this check.
        assertNull(mServer.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    private void submitPin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDialogPin)).setText(pin);
        dialog.findViewById(R.id.btnConfirmExit).performClick();
    }

    private void assertVpnDisconnectSent() {
        // An exit must start ExamVpnService with the disconnect action and leave the activity
        // finishing.
        Intent stop = shadowOf(mActivity).getNextStartedService();
        assertEquals(ExamVpnService.class.getName(), stop.getComponent().getClassName());
        assertEquals("anz.smasa.ujian.VPN_DISCONNECT", stop.getAction());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void opensLockedSecureLoginWithHandshake() {
        // Both checks read state after setup(): the secure flag on the window and a locked
        // lock-task mode.
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
                mActivity.getSystemService(ActivityManager.class).getLockTaskModeState());

        String login = mServer.url("/login").toString();
        assertEquals(login, shadowOf(mWebView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(mWebView).getLastAdditionalHttpHeaders();
        // The same hex value must appear as the X-Handshake-Token header and as the kiosk_token
        // cookie. kiosk_time must equal the X-Handshake-Time header sent with the load.
        assertEquals(HANDSHAKE, headers.get("X-Handshake-Token"));
        String cookies = CookieManager.getInstance().getCookie(login);
        assertTrue(cookies, cookies.contains("kiosk_token=" + HANDSHAKE));
        assertTrue(cookies, cookies.contains("kiosk_time=" + headers.get("X-Handshake-Time")));
        // The app appends its marker to the WebView's own user agent, hence endsWith.
        assertTrue(mWebView.getSettings().getUserAgentString().endsWith(" AnzExam/1.0.0 (CBT-Exambro; Mobile; anz.smasa.ujian)"));
        assertTrue(mWebView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mWebView.getSettings().getMixedContentMode());
    }

    @Test
    public void bridgeSessionIdReachesTheNextViolationReport() throws Exception {
        ((WebAppInterface) shadowOf(mWebView).getJavascriptInterface("Exambro")).setSessionId("S-42");
        // waitFor(() -> true) drains the main looper once, so any work the bridge posted has run
        // before the pause.
        AppTestSupport.waitFor(() -> true);
        // Pausing produces the APP_SWITCH report, which must now carry the session id given
        // through the bridge.
        mController.pause();
        String report = nextReport();
        assertTrue(report, report.contains("type=APP_SWITCH"));
        assertTrue(report, report.contains("session_id=S-42"));
    }

    @Test
    public void webViewClientsKeepTheExamOnItsServer() throws Exception {
        // A URL on the mock server's host loads in place (false) and sends nothing. Another host
        // is blocked (true) and reported as EXTERNAL_NAVIGATION.
        assertFalse(shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, mServer.url("/soal/2").toString()));
        assertNoReport();
        assertTrue(shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, "https://www.example.org/jawaban"));
        assertTrue(nextReport().contains("type=EXTERNAL_NAVIGATION"));

        SwipeRefreshLayout swipe = mActivity.findViewById(R.id.swipeRefresh);
        // 40 turns the refresh spinner on and 100 turns it off.
        shadowOf(mWebView).getWebChromeClient().onProgressChanged(mWebView, 40);
        assertTrue(swipe.isRefreshing());
        shadowOf(mWebView).getWebChromeClient().onProgressChanged(mWebView, 100);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void focusLossRaisesShieldThatOnlyTheProctorPinHides() throws Exception {
        View shield = mActivity.findViewById(R.id.layoutCheatShield);
        assertEquals(View.GONE, shield.getVisibility());
        // Losing window focus shows the shield with the floating-app warning and reports
        // FLOATING_WINDOW.
        mActivity.onWindowFocusChanged(false);
        assertEquals(View.VISIBLE, shield.getVisibility());
        assertEquals(mActivity.getString(R.string.floating_app_warning), ((TextView) mActivity.findViewById(R.id.tvCheatMessage)).getText().toString());
        assertTrue(nextReport().contains("type=FLOATING_WINDOW"));

        mActivity.findViewById(R.id.btnDismissCheatShield).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A wrong PIN clears the field and leaves both the dialog and the shield in place. The
        // default PIN 123456 hides the shield and closes the dialog.
        submitPin("000000");
        assertEquals("", ((EditText) dialog.findViewById(R.id.etDialogPin)).getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, shield.getVisibility());
        submitPin("123456");
        assertEquals(View.GONE, shield.getVisibility());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void proctorPinExitsWithoutReportingTheExit() throws Exception {
        mActivity.findViewById(R.id.btnProctorExit).performClick();
        // While the proctor exit dialog is open, a focus loss leaves the shield hidden.
        mActivity.onWindowFocusChanged(false);
        assertEquals(View.GONE, mActivity.findViewById(R.id.layoutCheatShield).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A PIN other than the configured one shows the toast, clears the field and keeps the app
        // running.
        submitPin("YOUR_MASTER_PIN");
        assertEquals("PIN Proktor salah!", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) dialog.findViewById(R.id.etDialogPin)).getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(mActivity.isFinishing());

        // The right PIN sends the VPN disconnect, finishes the activity and leaves lock task mode.
        // After that, neither focus loss nor pause raises the shield or sends a report.
        submitPin("123456");
        assertVpnDisconnectSent();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
                mActivity.getSystemService(ActivityManager.class).getLockTaskModeState());
        mActivity.onWindowFocusChanged(false);
        mController.pause();
        assertEquals(View.GONE, mActivity.findViewById(R.id.layoutCheatShield).getVisibility());
        assertNoReport();
    }

    @Test
    public void bridgeForceExitClosesTheApp() throws Exception {
        ((WebAppInterface) shadowOf(mWebView).getJavascriptInterface("Exambro")).forceExitApplication("Waktu habis");
        // Bridge calls go through runOnUiThread, so the test polls until the activity is finishing
        // before it checks the disconnect intent.
        AppTestSupport.waitFor(mActivity::isFinishing);
        assertVpnDisconnectSent();
    }

    @Test
    public void revokedVpnRaisesShieldAndReports() throws Exception {
        // Revoking a started service broadcasts isRunning false. The test then waits for the
        // activity's receiver to raise the shield and expects a VPN_DISCONNECTED report.
        ServiceController<ExamVpnService> service = Robolectric.buildService(ExamVpnService.class).create().startCommand(0, 1);
        service.get().onRevoke();
        AppTestSupport.waitFor(() -> mActivity.findViewById(R.id.layoutCheatShield).getVisibility() == View.VISIBLE);
        assertTrue(nextReport().contains("type=VPN_DISCONNECTED"));
    }
}
