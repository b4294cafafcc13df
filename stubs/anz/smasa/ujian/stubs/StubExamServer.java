package anz.smasa.ujian.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the school's exam (CBT) server, which can't be had here. On a loopback port it
 * serves the newest-version JSON that UpdateChecker reads (from the values given at its start),
 * the APK file offered for UpdateActivity's download, and the /login page, which checks the
 * handshake token and time against the secret given at its start; it takes AntiCheatManager's
 * violation reports and prints each one with its session id.
 */
public class StubExamServer {

    private final HttpServer mServer;
    private final List<String> mReports = new ArrayList<>();

    public StubExamServer(int versionCode, String versionName, boolean forceUpdate, String releaseNotes,
                          File apk, String secret) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/version", ex -> send(ex, 200, String.format(
                "{\"version_code\":%d,\"version_name\":\"%s\",\"force_update\":%b,\"release_notes\":\"%s\",\"download_url\":\"%s/update.apk\"}",
                versionCode, versionName, forceUpdate, releaseNotes, url()).getBytes(StandardCharsets.UTF_8)));
        mServer.createContext("/update.apk", ex -> {
            if (apk == null) {
                send(ex, 404, "no update".getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] file = Files.readAllBytes(apk.toPath());
                System.out.println("[server] update.apk: " + file.length + " bytes sent");
                send(ex, 200, file);
            }
        });
        mServer.createContext("/login", ex -> {
            String token = ex.getRequestHeaders().getFirst("X-Handshake-Token");
            String time = ex.getRequestHeaders().getFirst("X-Handshake-Time");
            boolean fresh = time != null && Math.abs(System.currentTimeMillis() - Long.parseLong(time)) < 300_000;
            if (sha256Hex(secret).equals(token) && fresh) {
                send(ex, 200, "<html><body>Login Ujian CBT</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 403, "Handshake kiosk ditolak".getBytes(StandardCharsets.UTF_8));
            }
        });
        mServer.createContext("/api/violation", ex -> {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String report = "type=" + form.get("type") + " session_id=" + form.get("session_id") + " description=" + form.get("description");
            synchronized (mReports) {
                mReports.add(report);
            }
            System.out.println("[server] pelanggaran: " + report);
            send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
        });
        mServer.start();
    }

    public String url() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    public List<String> reports() {
        synchronized (mReports) {
            return new ArrayList<>(mReports);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String sha256Hex(String secret) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
