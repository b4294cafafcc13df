/*
 * Fetches api/version under the given server URL with OkHttp and turns the JSON reply into an
 * AppVersionInfo. checkUpdate returns at once and the request runs on OkHttp's threads. Each
 * handled outcome is posted through a Handler on the context's main looper. The one exception is
 * an unparsable server URL, which is reported synchronously on the calling thread.
 */
package anz.smasa.ujian.network;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Menanyakan versi aplikasi terbaru ke server ujian. Both callbacks run on the main thread.
 */
public class UpdateChecker {

    public interface OnUpdateCheckListener {
        void onUpdateResult(AppVersionInfo info);

        void onError(String errorMessage);
    }

    public static class AppVersionInfo {
        public int latestVersionCode;
        public String latestVersionName;
        public String downloadUrl;
        public String releaseNotes;
        public boolean isForceUpdate;
        public boolean isUpdateAvailable;
    }

    public void checkUpdate(Context context, String serverUrl, int currentVersionCode, OnUpdateCheckListener listener) {
        Handler mainHandler = new Handler(context.getMainLooper());
        // HttpUrl.parse returns null for anything that is not an http or https URL, and that error
        // skips mainHandler.
        HttpUrl server = HttpUrl.parse(serverUrl);
        if (server == null) {
            listener.onError("URL server tidak valid: " + serverUrl);
            return;
        }
        Request request = new Request.Builder()
                .url(server.newBuilder().addPathSegments("api/version").build())
                .build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> listener.onError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early HTTP
                // error return.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        mainHandler.post(() -> listener.onError("HTTP " + r.code()));
                        return;
                    }
                    JSONObject json = new JSONObject(r.body().string());
                    AppVersionInfo info = new AppVersionInfo();
                    // version_code is the one required field. getInt throws JSONException when it
                    // is missing, which ends in onError. The other fields fall back to an empty
                    // string or false.
                    info.latestVersionCode = json.getInt("version_code");
                    info.latestVersionName = json.optString("version_name");
                    info.downloadUrl = json.optString("download_url");
                    info.releaseNotes = json.optString("release_notes");
                    info.isForceUpdate = json.optBoolean("force_update");
                    // For example, latest 2 against current 1 counts as an update, while 2 against
                    // 2 does not.
                    info.isUpdateAvailable = info.latestVersionCode > currentVersionCode;
                    mainHandler.post(() -> listener.onUpdateResult(info));
                } catch (IOException | JSONException e) {
                    mainHandler.post(() -> listener.onError("Data versi tidak terbaca: " + e.getMessage()));
                }
            }
        });
    }
}
