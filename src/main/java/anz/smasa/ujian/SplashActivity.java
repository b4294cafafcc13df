package anz.smasa.ujian;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import anz.smasa.ujian.network.ExamVpnService;
import anz.smasa.ujian.network.UpdateChecker;
import anz.smasa.ujian.security.EmulatorDetector;
import anz.smasa.ujian.security.RootDetector;

/**
 * Layar pertama yang dijalankan saat aplikasi dibuka.
 *
 * Urutan pemeriksaan:
 *  1. EmulatorDetector  → blokir jika emulator
 *  2. RootDetector      → peringatan (tidak blokir, hanya Toast)
 *  3. UpdateChecker     → jika ada versi baru, arahkan ke UpdateActivity dan blokir ujian
 *  4. ExamVpnService    → aktifkan sandbox isolasi jaringan (Semi-VPN)
 *  5. MainActivity      → layar utama
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Request code that ties the system VPN consent result back to onActivityResult.
     */
    private static final int REQ_VPN_PERMISSION = 2001;

    private ProgressBar mProgressBar;
    private TextView    mTvStatus;
    private Button      mBtnRetry;

    private SharedPreferences mPrefs;
    private String mServerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mProgressBar = findViewById(R.id.progressBar);
        mTvStatus    = findViewById(R.id.tvStatus);
        mBtnRetry    = findViewById(R.id.btnRetry);

        mPrefs     = getSharedPreferences("exambro_prefs", MODE_PRIVATE);
        mServerUrl = mPrefs.getString("server_url", getString(R.string.default_server_url));

        // Retry reruns the whole sequence from the emulator check, not only the step that failed.
        mBtnRetry.setOnClickListener(v -> runStartupChecks());

        findViewById(R.id.tvServerConfig).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        runStartupChecks();
    }

    /**
     * mServerUrl is read only when runStartupChecks starts, so a URL saved in settings applies on
     * the next retry, not to a check already in progress.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refresh server URL jika disimpan dari SettingsActivity
        mServerUrl = mPrefs.getString("server_url", getString(R.string.default_server_url));
    }

    // ── Pemeriksaan urutan startup ────────────────────────────────────────────

    private void runStartupChecks() {
        // Each run either stops with a visible message and the retry button, or hands off to the
        // next step. Only the update redirect and the VPN step finish this activity.
        mProgressBar.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.GONE);
        mTvStatus.setText("Memeriksa integritas perangkat...");

        // 1. Deteksi emulator — BLOKIR
        if (EmulatorDetector.isEmulator()) {
            // An emulator ends the sequence here, so the update and VPN steps never run on it.
            mProgressBar.setVisibility(View.GONE);
            showEmulatorBlockedDialog();
            return;
        }

        // 2. Peringatan root (tidak blokir)
        if (RootDetector.isRooted()) {
            Toast.makeText(this, "Peringatan: Perangkat terindikasi ROOT!", Toast.LENGTH_LONG).show();
        }

        // 3. Periksa update dari server (kode versi aplikasi saat ini: 2)
        mTvStatus.setText("Memeriksa pembaruan versi server...");
        // The installed version code 2 is passed here and also compared below. Both values must
        // change together, or a server reporting the current build could look newer.
        new UpdateChecker().checkUpdate(this, mServerUrl, 2, new UpdateChecker.OnUpdateCheckListener() {
            @Override
            public void onUpdateResult(UpdateChecker.AppVersionInfo info) {
                // A forced update redirects even when the reported code is not higher. An optional
                // update redirects only when it exceeds 2.
                if (info.isForceUpdate || (info.isUpdateAvailable && info.latestVersionCode > 2)) {
                    // Arahkan ke layar Pembaruan Wajib
                    Intent intent = new Intent(SplashActivity.this, UpdateActivity.class);
                    intent.putExtra("latestVersionCode", info.latestVersionCode);
                    intent.putExtra("latestVersionName", info.latestVersionName);
                    intent.putExtra("downloadUrl", info.downloadUrl);
                    intent.putExtra("releaseNotes", info.releaseNotes);
                    startActivity(intent);
                    // Finishing here means leaving the update screen never returns to the splash
                    // checks.
                    finish();
                } else {
                    // 4. Mulai isolasi jaringan VPN
                    prepareVpnSandbox();
                }
            }

            // Any update-check error blocks progress. The user can only retry, never skip to the
            // exam.
            @Override
            public void onError(String errorMessage) {
                // Tampilkan tombol retry — tidak boleh ujian tanpa koneksi server
                mProgressBar.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.VISIBLE);
                mTvStatus.setText("Koneksi Server Gagal: " + errorMessage);
            }
        });
    }

    // ── Dialog emulator ───────────────────────────────────────────────────────

    private void showEmulatorBlockedDialog() {
        // Not cancelable, so the only way out is the button. finishAffinity closes every activity
        // in this task.
        new AlertDialog.Builder(this)
                .setTitle(R.string.emulator_detected_title)
                .setMessage(R.string.emulator_detected_msg)
                .setCancelable(false)
                .setPositiveButton("Tutup Aplikasi", (d, w) -> finishAffinity())
                .create()
                .show();
    }

    // ── Aktivasi Semi-VPN ─────────────────────────────────────────────────────

    private void prepareVpnSandbox() {
        mTvStatus.setText("Mengaktifkan Semi-VPN Isolasi Jaringan...");

        // VPN permission — tampilkan dialog hanya jika belum diberikan
        Intent vpnIntent = VpnService.prepare(this);
        // VpnService.prepare returns null when consent is already in place, otherwise the system
        // consent intent to show.
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, REQ_VPN_PERMISSION);
        } else {
            // Izin sudah diberikan sebelumnya, langsung jalankan VPN
            startVpnAndProceed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN_PERMISSION) {
            // Any result other than RESULT_OK, including backing out of the system dialog, counts
            // as refusal.
            if (resultCode == RESULT_OK) {
                startVpnAndProceed();
            } else {
                // Pengguna menolak izin VPN — sandbox tidak bisa aktif
                mProgressBar.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.VISIBLE);
                mTvStatus.setText("Izin VPN wajib disetujui untuk mengisolasi jaringan ujian!");
                Toast.makeText(this, "Izin VPN wajib diaktifkan untuk ujian!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The service is started before MainActivity opens, and finish drops the splash from the back
     * stack.
     */
    private void startVpnAndProceed() {
        // Jalankan service VPN secara background
        startService(new Intent(this, ExamVpnService.class));
        // Lanjut ke MainActivity
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
