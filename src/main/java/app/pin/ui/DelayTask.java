/*
 * Sleeps for a fixed time on a background thread, then calls the creating Context back through
 * DelayCallback unless cancelled was set first.
 */
package app.pin.ui;

import android.content.Context;
import android.os.AsyncTask;

public class DelayTask extends AsyncTask<Long, Integer, Integer> {

    private final DelayCallback callback;
    private final Long delayMillis;
    public Boolean cancelled;

    public DelayTask(Context context, Long delayMillis) {
        // The context must implement DelayCallback, or this cast throws ClassCastException.
        this.callback = (DelayCallback) context;
        this.delayMillis = delayMillis;
        cancelled = false;
        // Starts itself in the constructor; doInBackground sleeps on the delayMillis field, not on
        // this argument.
        execute(delayMillis);
    }

    @Override
    protected Integer doInBackground(Long... longs) {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        if (!cancelled) {
            callback.onDelayFinished(integer);
        }
    }

    public interface DelayCallback {
        void onDelayFinished(Integer exec);
    }
}
