/*
 * Shows a mandatory update screen filled from intent extras, downloads the APK with OkHttp on a
 * background thread, and posts every view change back through a main-looper handler. After the
 * file is written, installApk compares the archive's package name and signing certificates with
 * the installed app before handing it to the system installer. On Android 8+ without install
 * permission it opens the unknown-sources settings and retries from onActivityResult using the
 * remembered file. mIsDownloading keeps the button from starting a second download while one is
 * running.
 */
package anz.smasa.ujian;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Layar Pembaruan Aplikasi Wajib.
 * Menampilkan info versi baru, catatan rilis,
 * dan mengunduh APK secara asinkron dengan progress bar dinamis & instalasi otomatis.
 */
public class UpdateActivity extends AppCompatActivity {

    private static final String TAG = "UpdateActivity";
    /**
     * Matched in onActivityResult to recognise the return from the unknown-app-sources settings
     * screen.
     */
    private static final int REQ_INSTALL_PERMISSION = 3001;

    private TextView mTvVersionInfo;
    private TextView mTvReleaseNotes;
    private TextView mTvProgressText;
    private ProgressBar mPbDownload;
    private Button    mBtnDownloadInstall;

    private String mDownloadUrl;
    /**
     * Remembered by installApk so onActivityResult can retry the install after permission is
     * granted; cleared when the signature check fails.
     */
    private File   mDownloadedApkFile;
    /**
     * OkHttp callbacks run on a worker thread, so every view update and the install step are
     * posted through this handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when a download starts and reset on the main thread after success or failure; read by
     * the click listener.
     */
    private boolean mIsDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        mTvVersionInfo       = findViewById(R.id.tvVersionInfo);
        mTvReleaseNotes      = findViewById(R.id.tvReleaseNotes);
        mTvProgressText      = findViewById(R.id.tvProgressText);
        mPbDownload          = findViewById(R.id.pbDownload);
        mBtnDownloadInstall  = findViewById(R.id.btnDownloadInstall);

        // Ambil data pembaruan dari intent
        String versionName  = getIntent().getStringExtra("latestVersionName");
        // May be null; startDownloadAndInstall checks it before building any request.
        mDownloadUrl        = getIntent().getStringExtra("downloadUrl");
        String releaseNotes = getIntent().getStringExtra("releaseNotes");

        // When an extra is missing, the layout's default text stays.
        if (versionName != null) {
            mTvVersionInfo.setText("Versi Baru: " + versionName + " (Wajib diperbarui)");
        }
        if (releaseNotes != null && !releaseNotes.isEmpty()) {
            mTvReleaseNotes.setText(releaseNotes);
        }

        mBtnDownloadInstall.setOnClickListener(v -> {
            // Together with disabling the button at the start of the download, this stops a second
            // request from being enqueued while one is running.
            if (!mIsDownloading) {
                startDownloadAndInstall();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Memblokir tombol "Back" karena update bersifat wajib (force update)
        Toast.makeText(this, "Pembaruan wajib dipasang untuk melanjutkan!", Toast.LENGTH_SHORT).show();
    }

    private void startDownloadAndInstall() {
        // Only a toast is shown here; no state has changed yet, so the button stays usable.
        if (mDownloadUrl == null || mDownloadUrl.isEmpty()) {
            Toast.makeText(this, "URL unduhan pembaruan tidak valid!", Toast.LENGTH_LONG).show();
            return;
        }

        mIsDownloading = true;
        mBtnDownloadInstall.setEnabled(false);
        mBtnDownloadInstall.setText("Mengunduh Pembaruan...");
        mPbDownload.setVisibility(View.VISIBLE);
        mTvProgressText.setVisibility(View.VISIBLE);
        mPbDownload.setProgress(0);

        // A new client is built for each attempt.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(mDownloadUrl).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mMainHandler.post(() -> showDownloadFailed("Gagal mengunduh: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The response is closed before the failure is posted; the status code stays
                    // readable because only the body is released.
                    response.close();
                    mMainHandler.post(() -> showDownloadFailed("Server unduh galat: " + response.code()));
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) return;

                // contentLength is -1 when the server sends no length, in which case the progress
                // updates below are skipped.
                long totalBytes = body.contentLength();
                File downloadDir = new File(getExternalFilesDir(null), "updates");
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                // The file name is fixed, so each download overwrites the previous one.
                File outputApk = new File(downloadDir, "exambro_update.apk");

                try (InputStream is = body.byteStream();
                     FileOutputStream fos = new FileOutputStream(outputApk)) {

                    byte[] buffer = new byte[8192];
                    long bytesCopied = 0;
                    int read;

                    while ((read = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                        bytesCopied += read;

                        if (totalBytes > 0) {
                            // Multiplying before dividing keeps integer precision, and long
                            // arithmetic avoids overflow; for example, 3,000,000 of 12,000,000
                            // bytes gives 300,000,000 / 12,000,000 = 25.
                            int progress = (int) ((bytesCopied * 100) / totalBytes);
                            // One post per chunk of up to 8 KB; progress is a fresh local each
                            // iteration, so the lambda captures that iteration's value.
                            mMainHandler.post(() -> {
                                mPbDownload.setProgress(progress);
                                mTvProgressText.setText("Mengunduh: " + progress + "%");
                            });
                        }
                    }
                    fos.flush();

                    // installApk is posted to the main thread because it shows toasts and starts
                    // activities.
                    mMainHandler.post(() -> {
                        mIsDownloading = false;
                        mBtnDownloadInstall.setEnabled(true);
                        mBtnDownloadInstall.setText("Pasang Sekarang");
                        mTvProgressText.setText("Unduhan Selesai! Membuka Pemasang...");

                        installApk(outputApk);
                    });

                } catch (Exception e) {
                    Log.e(TAG, "File write error: " + e.getMessage());
                    // Posting the failure resets the button and hides the progress views so the
                    // user can try again.
                    mMainHandler.post(() -> showDownloadFailed("Gagal menulis berkas APK: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Runs on the main thread: puts the button and progress views back for another try.
     */
    private void showDownloadFailed(String message) {
        mIsDownloading = false;
        mBtnDownloadInstall.setEnabled(true);
        mBtnDownloadInstall.setText(R.string.btn_update_now);
        mPbDownload.setVisibility(View.GONE);
        mTvProgressText.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void installApk(File apkFile) {
        // Stored before the checks so that the permission-settings path can reuse the same file
        // later.
        mDownloadedApkFile = apkFile;
        try {
            // Pastikan APK berasal dari paket yang sama dan ditandatangani dengan sertifikat yang sama
            if (!matchesInstalledSignature(apkFile)) {
                // The rejected file is deleted and the field cleared, so onActivityResult cannot
                // pick it up again.
                apkFile.delete();
                mDownloadedApkFile = null;
                Toast.makeText(this, "Berkas pembaruan tidak sesuai dengan tanda tangan aplikasi!", Toast.LENGTH_LONG).show();
                return;
            }

            // Tangani izin "Install unknown apps" pada Android 8+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // canRequestPackageInstalls only exists from API 26, hence the version guard.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(this, "Harap izinkan instalasi aplikasi dari sumber ini untuk melanjutkan", Toast.LENGTH_LONG).show();
                    Intent settings = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse("package:" + getPackageName()));
                    // Returns without installing; the install is retried in onActivityResult once
                    // the user comes back.
                    startActivityForResult(settings, REQ_INSTALL_PERMISSION);
                    return;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(apkFile);
            }

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK lets the installer open as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Install intent error: " + e.getMessage());
            Toast.makeText(this, "Tidak dapat membuka pemasang APK: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when the archive parses, its package name equals this app's, both
     * signature arrays are non-null and non-empty, and the two sets are equal; any exception
     * yields false.
     */
    private boolean matchesInstalledSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] b = installed.signatures;
            if (a == null || b == null || a.length == 0 || b.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and duplicates: [A, B] against [B, A] passes, but
            // [A] against [A, B] fails.
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
        } catch (Exception e) {
            Log.e(TAG, "Signature check error: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_INSTALL_PERMISSION) {
            // Below Android 8 this request code is never used, because the settings screen is only
            // opened from the API 26+ branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    // The retry happens only if a file is still remembered and still exists on
                    // disk.
                    if (mDownloadedApkFile != null && mDownloadedApkFile.exists()) {
                        installApk(mDownloadedApkFile);
                    }
                } else {
                    Toast.makeText(this, "Izin instalasi tidak diberikan!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
