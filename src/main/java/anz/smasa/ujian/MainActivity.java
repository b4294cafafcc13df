/*
 * Runs the exam in a fullscreen WebView and turns window, lifecycle, key and VPN events into
 * violation reports and a covering shield. onCreate closes at once if EmulatorDetector flags an
 * emulator. Otherwise it applies the AntiCheatManager settings, builds the WebView, starts lock
 * task mode, registers a receiver for VPN state broadcasts, and loads the login page with
 * handshake cookies and headers. Focus loss, pause, back presses and a VPN-down broadcast feed
 * reportViolation, and focus loss and VPN loss also raise the shield, which only a correct PIN
 * hides. mIsExitingWithPin silences these reports once a PIN exit or a forced exit has begun.
 */
package anz.smasa.ujian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import anz.smasa.ujian.network.ExamVpnService;
import anz.smasa.ujian.security.AntiCheatManager;
import anz.smasa.ujian.security.EmulatorDetector;
import anz.smasa.ujian.security.SecurityUtils;
import anz.smasa.ujian.webview.ExamWebChromeClient;
import anz.smasa.ujian.webview.ExamWebViewClient;
import anz.smasa.ujian.webview.WebAppInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * MainActivity - Aktivitas Utama Ujian Kiosk
 * 
 * Menjalankan WebView ujian berbasis CBT secara fullscreen kiosk,
 * meregistrasi listener keamanan kiosk/exambro, pemantau status VPN tunnel,
 * serta pelindung fokus jendela ujian.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private WebView mWebView;
    private SwipeRefreshLayout mSwipeRefresh;
    private RelativeLayout mLayoutCheatShield;
    private TextView mTvCheatMessage;
    private Button mBtnDismissCheatShield;

    private AntiCheatManager mAntiCheatManager;
    private SharedPreferences mPrefs;
    private String mServerUrl;
    /**
     * Set only through setSessionId, which also forwards it to the anti-cheat manager once that
     * exists.
     */
    private String mSessionId = "";

    /**
     * Set true only just before a PIN exit or a forced exit, and never reset. Once it is set,
     * onPause, focus loss and the VPN receiver stop reporting, because the teardown itself pauses
     * the activity and drops the VPN.
     */
    private boolean mIsExitingWithPin = false;
    /**
     * Time in ms of the last back press that did not open the exit dialog. Its starting value of 0
     * puts the first press outside the 2500 ms window.
     */
    private long mLastBackPressTime = 0;
    /**
     * The proctor PIN dialog last opened; while it shows, the focus it takes is not a violation.
     */
    private AlertDialog mProctorDialog;

    /**
     * A broadcast without the isRunning extra reads as false, so it is handled as a disconnect. It
     * is ignored during a PIN or forced exit.
     */
    private final BroadcastReceiver mVpnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isRunning = intent.getBooleanExtra("isRunning", false);
            if (!isRunning && !mIsExitingWithPin) {
                // VPN terputus di luar proses keluar dengan PIN
                showCheatShield("Koneksi Semi-VPN Terputus!\nJaringan ujian tidak aman.");
                mAntiCheatManager.reportViolation("VPN_DISCONNECTED", "Siswa memutus koneksi VPN Sandbox");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── Keamanan Emulator Kill-Switch ──
        if (EmulatorDetector.isEmulator()) {
            Toast.makeText(this, "Aplikasi ujian dilarang berjalan di Emulator!", Toast.LENGTH_LONG).show();
            // finishAffinity closes this activity and the ones beneath it in the task. The return
            // skips all setup, so the manager, prefs, views and receiver stay unset.
            finishAffinity();
            return;
        }

        mAntiCheatManager = new AntiCheatManager(this);
        mAntiCheatManager.applySecurityFlags();

        // Sembunyikan overlay window aplikasi lain (Android 12 / S+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Any exception from this request is swallowed, so setup continues without hidden
                // overlays.
                getWindow().setHideOverlayWindows(true);
            } catch (Exception ignored) {}
        }

        setContentView(R.layout.activity_main);

        mPrefs = getSharedPreferences("exambro_prefs", MODE_PRIVATE);
        // Reads the same preference file and key that SettingsActivity writes, falling back to the
        // bundled default. The value feeds the anti-cheat manager, the WebViewClient and
        // loadExamUrl.
        mServerUrl = mPrefs.getString("server_url", getString(R.string.default_server_url));
        mAntiCheatManager.setServerUrl(mServerUrl);

        mWebView = findViewById(R.id.webView);
        mSwipeRefresh = findViewById(R.id.swipeRefresh);
        mLayoutCheatShield = findViewById(R.id.layoutCheatShield);
        mTvCheatMessage = findViewById(R.id.tvCheatMessage);
        mBtnDismissCheatShield = findViewById(R.id.btnDismissCheatShield);

        // Must run after mServerUrl is read, because the WebViewClient is built with it, and
        // before loadExamUrl loads anything.
        setupWebView();
        setupEvents();

        // Masuk ke dalam tahap isolasi kiosk
        mAntiCheatManager.startLockTaskMode();

        // Daftarkan pemantau lokal VPN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+ requires RECEIVER_NOT_EXPORTED or RECEIVER_EXPORTED for runtime receivers;
            // the call goes through the helper so older builds never resolve that overload.
            ApiCompatHelper.registerReceiverCompat(this, mVpnReceiver, new IntentFilter("anz.smasa.ujian.VPN_STATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The pre-API 33 overload takes no export flag.
            registerReceiver(mVpnReceiver, new IntentFilter("anz.smasa.ujian.VPN_STATE_CHANGED"));
        }

        // Muat URL ujian dengan header kiosk dan cookie CBT
        loadExamUrl();
    }

    /**
     * Konfigurasi pengaturan WebView secara hardening (Hardened WebView Settings).
     */
    private void setupWebView() {
        WebSettings s = mWebView.getSettings();

        // Keamanan Hardened Settings
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // File and content URI access are off, so pages cannot reach local files or content
        // providers through this WebView.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setLoadsImagesAutomatically(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true); // Pinch zoom
        s.setDisplayZoomControls(false); // Sembunyikan tombol +/- (hanya pinch)
        s.setTextZoom(100);
        s.setDefaultTextEncodingName("utf-8");

        // Penanda User-Agent kiosk CBT
        String originalUa = s.getUserAgentString();
        // Appends a fixed marker to the stock user agent, so every request from this WebView
        // carries it.
        s.setUserAgentString(originalUa + " AnzExam/1.0.0 (CBT-Exambro; Mobile; anz.smasa.ujian)");

        // Disable mixed content
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Manajemen Cookie Persistensi
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView in addition to the first-party kiosk
        // cookies set in loadExamUrl.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        // Clients & Chrome views
        mWebView.setWebViewClient(new ExamWebViewClient(this, mServerUrl));
        mWebView.setWebChromeClient(new ExamWebChromeClient(this));

        // Bridge JS dashboard CBT
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Exambro");

        // Pull-to-refresh dilumpuhkan sepenuhnya dengan menetapkan callback scroll naik statis
        mSwipeRefresh.setEnabled(false);
        // The callback always claims the child can still scroll up, so no pull gesture starts.
        // Together with setEnabled(false), the refresh listener below stays attached but no pull
        // can reach it.
        mSwipeRefresh.setOnChildScrollUpCallback((parent, child) -> true);
        mSwipeRefresh.setOnRefreshListener(() -> mWebView.reload());
    }

    private void setupEvents() {
        findViewById(R.id.btnProctorExit).setOnClickListener(v -> {
            showProctorExitDialog();
        });

        mBtnDismissCheatShield.setOnClickListener(v -> {
            showProctorUnlockShieldDialog();
        });
    }

    private void loadExamUrl() {
        // Example: a saved URL ending in "/exam/" loses only its final slash, and the page loaded
        // ends in "/exam/login".
        String baseUrl = mServerUrl;
        // Buang slash di akhir URL sebelum menambahkan path login
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String fullUrl = baseUrl + "/login";

        // Handshake CBT & Domain cookie injection
        String hash = SecurityUtils.getHandshakeHash("YOUR_HANDSHAKE_SECRET");
        long timestamp = System.currentTimeMillis();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(baseUrl, "kiosk_token=" + hash + "; Path=/; SameSite=Lax");
        cookieManager.setCookie(baseUrl, "kiosk_time=" + timestamp + "; Path=/; SameSite=Lax");
        cookieManager.flush();

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Handshake-Token", hash);
        headers.put("X-Handshake-Time", String.valueOf(timestamp));

        mWebView.loadUrl(fullUrl, headers);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The activity's own PIN dialogs also take window focus, so a loss while one is showing
        // raises no shield and no report.
        if (hasFocus) {
            mAntiCheatManager.enableImmersiveMode();
        } else {
            // Kehilangan fokus jendela (misal: overlay / tarikan notifikasi)
            if (!mIsExitingWithPin && (mProctorDialog == null || !mProctorDialog.isShowing())) {
                showCheatShield(getString(R.string.floating_app_warning));
                mAntiCheatManager.reportViolation("FLOATING_WINDOW", "Fokus jendela ujian hilang (kemungkinan floating window/overlay)");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports every pause except those during a PIN or forced exit; finishAffinity in those
        // paths also pauses the activity.
        if (!mIsExitingWithPin) {
            mAntiCheatManager.reportViolation("APP_SWITCH", "Aplikasi ujian dipindahkan ke background");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAntiCheatManager.enableImmersiveMode();
        // The emulator check repeats on each resume. Here it closes the app without the toast
        // shown in onCreate.
        if (EmulatorDetector.isEmulator()) {
            finishAffinity();
        }
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Example: presses at 10000 and 12000 ms are 2000 apart, under 2500, so the second opens
        // the exit dialog. Presses at 10000 and 13000 are 3000 apart, so the later one only
        // restarts the window. Because the dialog branch leaves the timestamp unchanged, a third
        // quick press opens another dialog.
        if (now - mLastBackPressTime < 2500) {
            // Penekanan tombol back 2 kali cepat, keluar aplikasi dengan PIN proktor
            showProctorExitDialog();
        } else {
            mLastBackPressTime = now;
            Toast.makeText(this, "Tekan sekali lagi atau klik tombol KELUAR di pojok kanan atas untuk keluar.", Toast.LENGTH_SHORT).show();
            // Only the press that starts a pair is reported; the press that opens the dialog is
            // not.
            mAntiCheatManager.reportViolation("BACK_BUTTON_PRESSED", "Siswa menekan tombol navigasi Kembali");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackPressed and consumed, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Toast.makeText(this, "Navigasi tombol Recent dinonaktifkan!", Toast.LENGTH_SHORT).show();
            return true; // Blok event tombol Recent
        }
        return super.onKeyDown(keyCode, event);
    }

    // ── Anti-Cheat UI ──────────────────────────────────────────────────────

    public void showCheatShield(String message) {
        // Only shows the shield; a repeat call just replaces the message. The shield goes back to
        // GONE only after a correct PIN in showProctorUnlockShieldDialog.
        mTvCheatMessage.setText(message);
        mLayoutCheatShield.setVisibility(View.VISIBLE);
    }

    public void showProctorExitDialog() {
        // The proctor PIN is read once, when the dialog is built, while master_pin is read at each
        // confirm. With no master_pin stored the lookup gives null, and equals(null) is false.
        String savedPin = mPrefs.getString("proctor_pin", "123456");

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit, null);
        EditText etPin = dialogView.findViewById(R.id.etDialogPin);
        Button btnCancel = dialogView.findViewById(R.id.btnCancelExit);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirmExit);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            String inputPin = etPin.getText().toString().trim();
            if (savedPin.equals(inputPin) || inputPin.equals(mPrefs.getString("master_pin", null))) { // PIN master proktor, bila diatur
                dialog.dismiss();
                // The flag is set before teardown so that the pause, focus loss and VPN-down
                // broadcast that follow raise no report or shield.
                mIsExitingWithPin = true;
                exitExamSession();
            } else {
                Toast.makeText(this, "PIN Proktor salah!", Toast.LENGTH_SHORT).show();
                // A wrong PIN clears the field and leaves the dialog open for another try.
                etPin.setText("");
            }
        });

        // Stored before show, so the focus loss caused by showing the dialog is already recognised
        // in onWindowFocusChanged.
        mProctorDialog = dialog;
        dialog.show();
    }

    /**
     * Callers set mIsExitingWithPin first. Lock task is stopped and the disconnect action is sent
     * to ExamVpnService before the activities are finished.
     */
    private void exitExamSession() {
        // 1. Releases Screen Pinning
        mAntiCheatManager.stopLockTaskMode();

        // 2. Stop VPN Service tunnel
        Intent vpnStopIntent = new Intent(this, ExamVpnService.class);
        vpnStopIntent.setAction("anz.smasa.ujian.VPN_DISCONNECT");
        startService(vpnStopIntent);

        // 3. Tutup semua activity
        finishAffinity();
    }

    /**
     * Penutupan aplikasi paksa oleh pengawas/admin.
     */
    public void forceExitApplication(String reason) {
        // Sets the flag itself, so no PIN is needed and the teardown raises no violations. The
        // teardown matches exitExamSession, plus a long toast with the reason.
        mIsExitingWithPin = true;
        mAntiCheatManager.stopLockTaskMode();

        // Hentikan tunnel servis VPN
        Intent vpnStopIntent = new Intent(this, ExamVpnService.class);
        vpnStopIntent.setAction("anz.smasa.ujian.VPN_DISCONNECT");
        startService(vpnStopIntent);

        Toast.makeText(this, "Aplikasi ditutup oleh Pengawas/Admin: " + reason, Toast.LENGTH_LONG).show();
        finishAffinity();
    }

    /**
     * Dialog Otorisasi Proktor untuk membuka shield peringatan cheat.
     */
    public void showProctorUnlockShieldDialog() {
        String savedPin = mPrefs.getString("proctor_pin", "123456");

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit, null);
        EditText etPin = dialogView.findViewById(R.id.etDialogPin);
        Button btnCancel = dialogView.findViewById(R.id.btnCancelExit);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirmExit);
        // Reuses the exit dialog layout with a new confirm label. A correct PIN hides the shield
        // instead of exiting, with the same proctor-or-master PIN rule.
        btnConfirm.setText("Buka Layar");

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Otorisasi Proktor")
                .setMessage("Peringatan ini dipicu karena aplikasi mengambang / fokus hilang.\nMasukkan PIN Proktor untuk membuka kembali:")
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            String inputPin = etPin.getText().toString().trim();
            if (savedPin.equals(inputPin) || inputPin.equals(mPrefs.getString("master_pin", null))) {
                dialog.dismiss();
                // mIsExitingWithPin stays false here, so monitoring continues after the shield is
                // hidden.
                mLayoutCheatShield.setVisibility(View.GONE);
                mAntiCheatManager.enableImmersiveMode();
                Toast.makeText(this, "Layar ujian dibuka oleh Proktor.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "PIN Proktor salah!", Toast.LENGTH_SHORT).show();
                etPin.setText("");
            }
        });

        mProctorDialog = dialog;
        dialog.show();
    }

    /**
     * The null check covers the emulator path, where onCreate returned before the views were
     * bound.
     */
    public void setRefreshing(boolean enabled) {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(enabled);
        }
    }

    /**
     * The id is stored even when the manager is still null, and in that case it is not forwarded.
     */
    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
        if (mAntiCheatManager != null) {
            mAntiCheatManager.setSessionId(sessionId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On the emulator path the receiver was never registered. unregisterReceiver then throws
        // IllegalArgumentException, which this catch absorbs.
        try {
            unregisterReceiver(mVpnReceiver);
        } catch (Exception ignored) {}
    }

    /**
     * Null if onCreate took the emulator early return.
     */
    public AntiCheatManager getAntiCheatManager() {
        return mAntiCheatManager;
    }
}
