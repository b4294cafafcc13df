/*
 * Mirrors WebView loading progress onto the activity's refresh indicator.
 */
package anz.smasa.ujian.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import anz.smasa.ujian.MainActivity;

/**
 * Menampilkan proses memuat halaman ujian lewat indikator SwipeRefreshLayout.
 */
public class ExamWebChromeClient extends WebChromeClient {

    private final MainActivity mActivity;

    public ExamWebChromeClient(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Any value below 100 keeps the indicator on. For example, 40 shows it and 100 hides it.
        mActivity.setRefreshing(newProgress < 100);
    }
}
