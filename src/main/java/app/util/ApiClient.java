/*
 * Sends form posts off the main thread and returns each reply on the main thread. post hands the
 * work to a shared thread pool, where send builds a URL-encoded UTF-8 body, POSTs it and reads the
 * reply text. A status outside 200–299 becomes an IOException. Success and failure both reach the
 * ApiCallback through a handler on the main looper.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kimnoon.cell.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts a form to the app's API off the main thread and hands the reply to the callback on the
 * main thread.
 */
public class ApiClient
{
    public interface ApiCallback
    {
        void onSuccess(String response);

        void onError(String errorMessage);
    }

    /**
     * One cached pool serves every ApiClient, and it starts threads as requests need them.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;
    /**
     * Posting through this handler runs the callbacks on the UI thread, whichever thread called
     * post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context)
    {
        this.context = context;
    }

    public void post(String url, Map<String, String> params, ApiCallback callback)
    {
        EXECUTOR.execute(() -> {
            try {
                String response = send(url, params);
                handler.post(() -> callback.onSuccess(response));
            } catch (IOException | RuntimeException e) {
                // The error text is connection_error plus the exception's message, or its class
                // name when there is none. For example, a 404 gives "... (HTTP 404)".
                String message = context.getString(R.string.connection_error) + " ("
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + ")";
                handler.post(() -> callback.onError(message));
            }
        });
    }

    private static String send(String url, Map<String, String> params) throws IOException
    {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The '&' goes only between pairs, so an empty map sends an empty body.
            if (form.length() > 0) form.append('&');
            // A null value is sent as an empty string. URLEncoder turns a space into '+', so {"q":
            // "a b"} becomes "q=a+b".
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx ends in onError, not onSuccess.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KB chunks until read stops returning bytes.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } finally {
            // The connection is released on every exit, including after an exception.
            connection.disconnect();
        }
    }
}
