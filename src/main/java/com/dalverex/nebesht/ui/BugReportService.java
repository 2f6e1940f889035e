package com.dalverex.nebesht.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalverex.nebesht.ferdosi.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends bug reports, error reports, feedback and update checks to the report server whose address
 * is R.string.report_server_url. Each request is sent by its constructor off the main thread, and
 * its listener is called once on the main thread with the reply text: "SUCCESS", "NOT_CONNECTED"
 * when no connection could be made, or any other text as the failure (an update check's reply
 * starts with NEWVERSION when there is one).
 */
public class BugReportService {

    public interface ResultListener {
        void onResult(String result);
    }

    /** A bug report: the section, the error message and a description. */
    public static class BugReportRequest {
        public BugReportRequest(String appName, String versionName, String versionCode, String packageName,
                                String appId, String section, String errorMessage, String description,
                                String userName, String userEmail, ResultListener listener) {
            send("bug", listener, "app_name", appName, "version_name", versionName,
                    "version_code", versionCode, "package_name", packageName, "app_id", appId,
                    "section", section, "error_message", errorMessage, "description", description,
                    "name", userName, "email", userEmail);
        }
    }

    /** An error report on a titled item with its id. */
    public static class ErrorReportRequest {
        public ErrorReportRequest(String appName, String versionName, String versionCode, String packageName,
                                  String appId, String title, String id, String description,
                                  String name, String email, ResultListener listener) {
            send("error", listener, "app_name", appName, "version_name", versionName,
                    "version_code", versionCode, "package_name", packageName, "app_id", appId,
                    "title", title, "id", id, "description", description, "name", name, "email", email);
        }
    }

    public static class FeedbackRequest {
        public FeedbackRequest(String appName, String versionName, String versionCode, String packageName,
                               String appId, String feedback, String name, String email,
                               ResultListener listener) {
            send("feedback", listener, "app_name", appName, "version_name", versionName,
                    "version_code", versionCode, "package_name", packageName, "app_id", appId,
                    "feedback", feedback, "name", name, "email", email);
        }
    }

    public static class UpdateRequest {
        public UpdateRequest(String appName, String versionName, String versionCode, String packageName,
                             ResultListener listener) {
            send("update", listener, "app_name", appName, "version_name", versionName,
                    "version_code", versionCode, "package_name", packageName);
        }
    }

    /** Posts the name/value pairs form-encoded to the server address plus path. */
    private static void send(String path, ResultListener listener, String... fields) {
        // Each request gets a new thread, not a pooled one. post folds connection and I/O failures
        // into the reply text, so the listener hears back in those cases.
        new Thread(() -> {
            String reply = post(path, fields);
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(reply));
        }).start();
    }

    private static String post(String path, String[] fields) {
        StringBuilder body = new StringBuilder();
        HttpURLConnection connection;
        try {
            // fields alternate name and value, e.g. "app_name", appName, so the loop steps by two.
            // A null value is sent as an empty string.
            for (int i = 0; i < fields.length; i += 2) {
                if (i > 0) body.append('&');
                body.append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
            }
            // A failure in serverUrl, URL parsing or connect comes out as NOT_CONNECTED. That
            // includes a reflection failure, or a null application making getString throw
            // NullPointerException.
            connection = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
            // Allows up to 15 s to connect and 30 s per read before an exception ends the request.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.connect();
        } catch (Exception e) {
            return "NOT_CONNECTED";
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            // Closing ends the request body before the response code is read.
            out.close();
            int code = connection.getResponseCode();
            // Below 400 the body comes from the input stream, otherwise from the error stream. The
            // error stream may be null, which read turns into an empty string.
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream()).trim();
            // An error status with no body becomes e.g. "HTTP 500". An empty success body is
            // returned as "", which counts as a failure because it is not SUCCESS.
            return code < 400 || !text.isEmpty() ? text : "HTTP " + code;
        } catch (IOException e) {
            // A failure after connecting reports the exception text, not NOT_CONNECTED.
            return e.toString();
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        // Closes the stream it was given, so callers must not rely on it staying open.
        in.close();
        return bytes.toString("UTF-8");
    }

    /** The requests are given no Context, so the address is read through the running application. */
    private static String serverUrl() throws ReflectiveOperationException {
        Context app = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        return app.getString(R.string.report_server_url);
    }
}
