/*
 * Builds the URL as server + method + query, reads the whole body as UTF-8 text on a background
 * thread, and delivers it with the method name so one listener can tell replies apart. Failures
 * are not thrown: they reach the same callback as text beginning with "Error: ".
 */
package network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import common.AppState;

/**
 * GETs one server method and hands the reply body to the context's onResponse on the UI thread.
 * The constructor starts it right away, on the thread pool, since a running TcpBridgeTask holds
 * the serial executor.
 */
public class HttpRequestTask extends AsyncTask<String, Void, String> {

    private final ResponseListener listener;
    private final String method;

    public HttpRequestTask(Context context, String method, String query) {
        // query is appended as given, so values in it must already be URL-encoded, e.g. with
        // AppState.encode.
        this(context, AppState.serverUrl, method, query, false);
    }

    public HttpRequestTask(Context context, String server, String method, String query, boolean otherServer) {
        // The context must implement ResponseListener, or this throws ClassCastException.
        this.listener = (ResponseListener) context;
        this.method = method;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, server + method + query);
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("GET");
            // For an HTTP error status getInputStream throws, so that reply also comes back as an
            // "Error: " text.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                body.write(buffer, 0, count);
            in.close();
            return body.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        } finally {
            // Runs on success and on failure alike, once the body has been read or the attempt has
            // failed.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.onResponse(response, method);
    }

    public interface ResponseListener {
        void onResponse(String response, String method);
    }
}
