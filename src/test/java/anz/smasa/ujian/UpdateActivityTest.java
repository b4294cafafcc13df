/*
 * Runs UpdateActivity under Robolectric, with a MockWebServer serving the download. Each test
 * queues one response. clickDownload then builds the activity from an intent whose downloadUrl
 * points at that server, presses the download button and waits until the button is enabled again,
 * which marks the end of the download. The test then checks the screen, the latest toast and the
 * files left behind.
 */
package anz.smasa.ujian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /**
     * The server is created with the test instance, so each test gets its own server, and tearDown
     * shuts it down after every test.
     */
    private final MockWebServer mServer = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private UpdateActivity clickDownload() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra("latestVersionName", "1.1.0")
                .putExtra("downloadUrl", mServer.url("/update.apk").toString())
                .putExtra("releaseNotes", "Perbaikan");
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        Button button = activity.findViewById(R.id.btnDownloadInstall);
        button.performClick();
        // The click disables the button at once. The wait below relies on the button being enabled
        // again when the download ends, whether it succeeded or failed.
        assertFalse(button.isEnabled());
        AppTestSupport.waitFor(button::isEnabled);
        return activity;
    }

    @Test
    public void downloadShowsProgressAndDeletesFileWithForeignSignature() throws Exception {
        // The body is 100,000 zero bytes, not an APK signed like the app. The activity is expected
        // to download all of it and then reject it.
        mServer.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100_000])));
        UpdateActivity activity = clickDownload();

        assertEquals("Versi Baru: 1.1.0 (Wajib diperbarui)", ((TextView) activity.findViewById(R.id.tvVersionInfo)).getText().toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pbDownload)).getProgress());
        assertEquals("Unduhan Selesai! Membuka Pemasang...", ((TextView) activity.findViewById(R.id.tvProgressText)).getText().toString());
        assertEquals("Berkas pembaruan tidak sesuai dengan tanda tangan aplikasi!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getExternalFilesDir(null), "updates/exambro_update.apk").exists());

        // Pressing back on this screen is expected to leave the activity running rather than
        // finish it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverErrorGivesTheButtonBack() throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(500));
        UpdateActivity activity = clickDownload();
        assertEquals("Server unduh galat: 500", ShadowToast.getTextOfLatestToast());
        // After the failed download, the button's label is expected to show the update-now text
        // again.
        assertEquals(activity.getString(R.string.btn_update_now), ((Button) activity.findViewById(R.id.btnDownloadInstall)).getText().toString());
    }
}
