/*
 * Copies the response of one URL into firmware.zip under the app's files directory in 4 KB chunks,
 * replacing any earlier copy, and reports the outcome as an exception or null.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a firmware file into the app's own storage and hands it to the context's
 * onFirmwareLoaded on the UI thread. The constructor starts it right away, on the thread pool.
 */
public class DownloadTask extends AsyncTask<String, Void, Exception> {

    private final DownloadListener listener;
    private final File file;

    public DownloadTask(Context context, String url) {
        // The context must implement DownloadListener, or this throws ClassCastException.
        this.listener = (DownloadListener) context;
        // Both fields are set before execution starts, since doInBackground writes to file on
        // another thread.
        this.file = new File(context.getFilesDir(), "firmware.zip");
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    protected Exception doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return null;
        } catch (Exception e) {
            // Any failure, including a bad URL or a write error, is returned rather than thrown;
            // error is null only when the whole stream was copied.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        listener.onFirmwareLoaded(error, file);
    }

    public interface DownloadListener {
        void onFirmwareLoaded(Exception error, File file);
    }
}
