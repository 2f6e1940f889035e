package com.dalverex.nebesht.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread; onPreExecute, onProgressUpdate, onPostExecute and
 * onCancelled run on the main thread. A task cancelled before its result is delivered gets
 * onCancelled(result) (which by default calls onCancelled()) instead of onPostExecute. A task
 * cancelled in onPreExecute never reaches doInBackground.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    /** Daemon workers, so a pending task never keeps the process alive. */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BackgroundTask");
        t.setDaemon(true);
        return t;
    });

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private volatile boolean finished;
    private Thread worker;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * Starts the task. Must be called on the main thread, once.
     */
    public final void execute() {
        onPreExecute();
        // onPreExecute may cancel. The task then skips the worker entirely and still ends through
        // onCancelled(null), on a later turn of the main loop.
        if (cancelled) {
            handler.post(() -> finish(null));
            return;
        }
        EXECUTOR.execute(() -> {
            // worker is set and cleared under the same lock that cancel reads it under. An
            // interrupt can therefore reach this thread only while it runs this task, never after
            // it has gone back to the pool.
            synchronized (this) {
                worker = Thread.currentThread();
            }
            Result result = null;
            try {
                // No arguments are passed; a null array keeps the subclasses' typed bridges safe.
                if (!cancelled) result = doInBackground((Params[]) null);
            } finally {
                synchronized (this) {
                    // An interrupt from cancel must not stay on the pooled thread.
                    worker = null;
                    Thread.interrupted();
                }
                // result stays null when doInBackground was skipped or threw. After a throw this
                // finally block still posts finish, so a callback is always delivered.
                final Result r = result;
                handler.post(() -> finish(r));
            }
        });
    }

    private void finish(Result result) {
        // Set before the callbacks run, so a cancel called from inside them returns false.
        finished = true;
        if (cancelled)
            onCancelled(result);
        else
            onPostExecute(result);
    }

    /**
     * Hands values to onProgressUpdate on the main thread; ignored once the task is cancelled.
     */
    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        if (!cancelled)
            handler.post(() -> onProgressUpdate(values));
    }

    /**
     * Marks the task cancelled and, with mayInterruptIfRunning, interrupts a running worker.
     *
     * @return false when the task had already finished or been cancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Until finish has run on the main thread, cancel still succeeds. A result the worker has
        // already produced then goes to onCancelled(result) instead of onPostExecute.
        if (finished || cancelled) return false;
        cancelled = true;
        synchronized (this) {
            if (mayInterruptIfRunning && worker != null) worker.interrupt();
        }
        return true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
