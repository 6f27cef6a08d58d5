/*
 * Runs doInBackground on a worker thread and delivers progress, the result or the cancellation
 * back on the main thread through a Handler. execute calls onPreExecute on the caller's thread and
 * then queues the work. When the work ends, onPostExecute or onCancelled is posted, depending on
 * the cancel flag. Listeners are called only from the default onPostExecute, so an override must
 * call super to keep them.
 */
package pt.elsif.wefatline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class EAsyncTask<Params, Progress, Result> {
    public enum Status { PENDING, RUNNING, FINISHED }

    public interface onTerminouListener { void onTerminou(); }

    private class EAsyncTaskEvents {
        EAsyncTask<Params, Progress, Result> instance;
        onTerminouListener listener;
    }
    private ArrayList<EAsyncTaskEvents> mEvents = new ArrayList<>();

    /**
     * At most one thread with an unbounded queue, so repeated execute calls run one after another
     * in call order.
     */
    private ExecutorService executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    private Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean isCancelled = false;
    private volatile Status status = Status.PENDING;

    protected void onPreExecute() {}
    protected abstract Result doInBackground(Params... params);
    protected void onProgressUpdate(Progress... values) {}
    protected void onPostExecute(Result result) { for(int i=0; i < mEvents.size(); i++) if (mEvents.get(i).instance == this) mEvents.get(i).listener.onTerminou(); }

    public void setOnTerminouListener(onTerminouListener listener) {
        EAsyncTaskEvents evento = new EAsyncTaskEvents();
        evento.instance = this;
        evento.listener = listener;
        mEvents.add(evento);
    }

    protected void publishProgress(Progress... values) { handler.post(() -> onProgressUpdate(values)); }

    protected void onCancelled() {}

    public void execute(Params... params) {
        onPreExecute();

        executor.execute(() -> {
            status = Status.RUNNING;
            Result result = doInBackground(params);
            status = Status.FINISHED;

            if (!isCancelled) handler.post(() -> onPostExecute(result));
            else handler.post(this::onCancelled);
        });
    }

    /**
     * shutdownNow interrupts running work and drops queued work, which then posts no callback. Any
     * later execute on this task is rejected.
     */
    public void cancel() { isCancelled = true; executor.shutdownNow(); }

    public Status getStatus() { return status; }
}
