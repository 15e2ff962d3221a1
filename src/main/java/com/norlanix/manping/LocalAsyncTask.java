package com.norlanix.manping;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local AsyncTask: doInBackground runs on a small shared pool of worker threads, so several
 * tasks (image downloads) run in parallel, and onPostExecute runs on the main looper. As with
 * AsyncTask, a task runs once, and a cancelled task does not get onPostExecute.
 */
public abstract class LocalAsyncTask<Params, Progress, Result> {
    private static final int POOL_SIZE = 4;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(final Runnable r) {
            return new Thread(new Runnable() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "LocalAsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(POOL_SIZE,
            sThreadFactory);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled = false;
    private boolean mExecuted = false;
    private FutureTask<Result> mFuture;

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    public final LocalAsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (mExecuted)
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        mExecuted = true;

        mFuture = new FutureTask<Result>(new Callable<Result>() {
            public Result call() throws Exception {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                final Result result;
                try {
                    result = get();
                } catch (CancellationException e) {
                    return;
                } catch (InterruptedException e) {
                    return;
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()",
                            e.getCause());
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        if (!mCancelled)
                            onPostExecute(result);
                    }
                });
            }
        };
        sExecutor.execute(mFuture);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled;
    }
}
