package anz.smasa.ujian.webview;

import android.webkit.JavascriptInterface;

import anz.smasa.ujian.MainActivity;

/**
 * Bridge JavaScript "Exambro" untuk halaman ujian CBT. Bridge calls arrive on a WebView thread,
 * so the work runs on the UI thread.
 */
public class WebAppInterface {

    private final MainActivity mActivity;

    public WebAppInterface(MainActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void setSessionId(String sessionId) {
        mActivity.runOnUiThread(() -> mActivity.setSessionId(sessionId));
    }

    @JavascriptInterface
    public void forceExitApplication(String reason) {
        mActivity.runOnUiThread(() -> mActivity.forceExitApplication(reason));
    }
}
