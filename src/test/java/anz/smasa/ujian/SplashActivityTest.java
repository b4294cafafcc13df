/*
 * Drives SplashActivity's start-up checks against a MockWebServer whose root URL is saved as
 * server_url before each test. A reply without a forced update leads through VPN consent to
 * ExamVpnService and MainActivity. A forced update hands the reply's fields to UpdateActivity. An
 * HTTP error shows a retry button that repeats the check. An emulator stops everything before any
 * request is made, while a root hit only shows a toast.
 */
package anz.smasa.ujian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import anz.smasa.ujian.network.ExamVpnService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("exambro_prefs", 0).edit()
                .putString("server_url", mServer.url("/").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private static Intent nextActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the intent it polled.
        // getNextStartedActivity consumes intents, so each call sees the next one.
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void noNewerVersionStartsSandboxAndExamAfterRootWarning() throws Exception {
        // test-keys inside a comma-separated TAGS string is enough for RootDetector, and here it
        // only produces the ROOT toast.
        ShadowBuild.setTags("release-keys,test-keys");
        mServer.enqueue(new MockResponse().setBody("{\"version_code\":2,\"force_update\":false}"));
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("Peringatan: Perangkat terindikasi ROOT!", ShadowToast.getTextOfLatestToast());

        // The first started activity is the VPN consent screen. Returning RESULT_OK for it must
        // start ExamVpnService, then MainActivity, and finish the splash.
        Intent consent = nextActivity(splash);
        assertEquals("/api/version", mServer.takeRequest().getPath());
        shadowOf(splash).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(ExamVpnService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void forcedUpdateOpensUpdateScreenWithItsExtras() throws Exception {
        // Each JSON field arrives as an extra named after its AppVersionInfo field, for example
        // version_code becomes latestVersionCode and download_url becomes downloadUrl.
        mServer.enqueue(new MockResponse().setBody("{\"version_code\":2,\"version_name\":\"1.0.1\",\"force_update\":true,"
                + "\"download_url\":\"http://cbt/app.apk\",\"release_notes\":\"Wajib\"}"));
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent update = nextActivity(splash);
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(2, update.getIntExtra("latestVersionCode", 0));
        assertEquals("1.0.1", update.getStringExtra("latestVersionName"));
        assertEquals("http://cbt/app.apk", update.getStringExtra("downloadUrl"));
        assertEquals("Wajib", update.getStringExtra("releaseNotes"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void serverErrorShowsRetryThatRunsTheChecksAgain() throws Exception {
        // Responses are served in queue order: the 503 fails the first check and the 200 serves
        // the retry.
        mServer.enqueue(new MockResponse().setResponseCode(503));
        mServer.enqueue(new MockResponse().setBody("{\"version_code\":1}"));
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        View retry = splash.findViewById(R.id.btnRetry);
        AppTestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // The status shows the failure prefix followed by UpdateChecker's error text, here HTTP
        // 503.
        assertEquals("Koneksi Server Gagal: HTTP 503", ((TextView) splash.findViewById(R.id.tvStatus)).getText().toString());

        // The server-config link opens SettingsActivity without disturbing the retry path that
        // follows.
        splash.findViewById(R.id.tvServerConfig).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Retry hides its button at once and runs the checks again. A total of two requests
        // confirms that the server was reached a second time.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertNotNull(nextActivity(splash));
        assertEquals(2, mServer.getRequestCount());
    }

    @Test
    public void emulatorIsBlocked() {
        // "ranchu" in HARDWARE alone trips EmulatorDetector. The blocking dialog shows and no
        // request reaches the server.
        ShadowBuild.setHardware("ranchu");
        Robolectric.setupActivity(SplashActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, mServer.getRequestCount());
        // A real host skips onStart and onResume of an activity that finishes in onCreate.
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
    }
}
