package anz.smasa.ujian.webview;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import anz.smasa.ujian.MainActivity;

/**
 * Menjaga siswa tetap di server ujian: halaman dari host lain tidak dibuka dan dilaporkan.
 */
public class ExamWebViewClient extends WebViewClient {

    private final MainActivity mActivity;
    private final String mServerHost;

    public ExamWebViewClient(MainActivity activity, String serverUrl) {
        mActivity = activity;
        mServerHost = Uri.parse(serverUrl).getHost();
    }

    /**
     * The String form is the one every API level calls; from API 24 the default request form
     * hands on to it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String host = Uri.parse(url).getHost();
        if (mServerHost != null && mServerHost.equalsIgnoreCase(host)) {
            return false;
        }
        mActivity.getAntiCheatManager().reportViolation("EXTERNAL_NAVIGATION", "Mencoba membuka situs di luar server ujian: " + url);
        return true;
    }
}
