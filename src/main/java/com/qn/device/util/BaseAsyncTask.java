package com.qn.device.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and onPostExecute on the main thread, each with the
 * owner (held weakly, so a pending task does not keep it alive). When the owner is gone the steps
 * are skipped.
 *
 * @param <T>      the owner
 * @param <Params> the arguments of execute
 * @param <Result> what doInBackground hands to onPostExecute
 */
public abstract class BaseAsyncTask<T, Params, Result> {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final WeakReference<T> owner;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseAsyncTask(T owner) {
        this.owner = new WeakReference<>(owner);
    }

    protected abstract void onPreExecute(T owner);

    protected abstract Result doInBackground(T owner, Params... params);

    protected abstract void onPostExecute(T owner, Result result);

    @SafeVarargs
    public final void execute(final Params... params) {
        T t = owner.get();
        if (t == null) {
            return;
        }
        onPreExecute(t);
        EXECUTOR.execute(() -> {
            T worker = owner.get();
            if (worker == null) {
                return;
            }
            final Result result = doInBackground(worker, params);
            mainHandler.post(() -> {
                T post = owner.get();
                if (post != null) {
                    onPostExecute(post, result);
                }
            });
        });
    }
}
