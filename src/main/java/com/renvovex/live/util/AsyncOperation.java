/*
 * Runs one background task on an AsyncTask and delivers its result to a done, fail or cancel
 * callback set by the caller. Subclasses assign task and then call execute. Task stores any
 * exception on the enclosing operation, and onPostExecute routes to the fail callback when one was
 * stored and to the done callback otherwise. triggerDone and triggerFail resolve the operation by
 * hand without running the task.
 */
package com.renvovex.live.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Runs a single background task and reports its outcome
 *  Supports: onDone, onFail, and Cancel callbacks
 */
public class AsyncOperation<D> {

    private enum State { pending, done, failed, cancelled; }

    private Exception e;
    private D result;
    private State state = State.pending;

    protected Task task;

    private DoneCallback<D> doneCb;
    private FailCallback<Exception> failCb;
    private CancelCallback cancelCb;

    public abstract class Task extends AsyncTask<Void, Void, D> {
        @Override protected D doInBackground(Void... params) {
            D result = null;

            // Exceptions are stored rather than rethrown, so the result comes back as null and
            // onPostExecute reports the stored exception instead.
            try { result = doInBackground(); }
            catch (Exception e) {
                AsyncOperation.this.e = e;
                e.printStackTrace();
            }

            return result;
        }

        protected abstract D doInBackground() throws Exception;
        /**
         * AsyncTask calls this instead of onPostExecute once the task has been cancelled.
         */
        @Override protected void onCancelled() {
            super.onCancelled();
            AsyncOperation.this.onCancelled();
        }

        @Override protected void onPostExecute(D result) {
            AsyncOperation.this.result = result;
            super.onPostExecute(result);
            AsyncOperation.this.onPostExecute(result);
        }

        /**
         * Passing true lets a running doInBackground be interrupted.
         */
        public void cancel() { super.cancel(true); }
    }

    /**
     * Only this method sets the done state, so onDone replays a result only for operations
     * resolved here.
     */
    public void triggerDone(D result) {
        this.result = result;
        state = State.done;
        if (doneCb != null) doneCb.onDone(result);
    }
    public void triggerFail(Exception e) {
        this.e = e;
        state = State.failed;
        if (failCb != null) failCb.onFail(e);
    }

    private void onCancelled() {
        state = State.cancelled;
        if (e != null) e.printStackTrace();
        if (cancelCb != null) cancelCb.onCancel();
    }

    private void onPostExecute(D result) {
        // Skips all callbacks once cancelled, and prints any exception a callback throws so it
        // does not escape to the caller.
        if (state != State.cancelled)
            try {

                if (e != null) {
                    if (failCb != null)
                        failCb.onFail(e);
                }

                else if (doneCb != null)
                    doneCb.onDone(result);
            }
            catch (Exception e) { e.printStackTrace(); }
    }

    public AsyncOperation<D> execute() {
        // The single null parameter is ignored, because Task hands work to the no-argument
        // doInBackground.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        return this;
    }

    public AsyncOperation<D> execute(Executor executor) {
        task.executeOnExecutor(executor, new Void[]{null});
        return this;
    }

    /**
     * A callback set later replaces the earlier one; if the state is already done, it runs at once
     * with the stored result.
     */
    public void onDone(DoneCallback<D> cb) {
        doneCb = cb;
        if (state == State.done)
            doneCb.onDone(result);
    }

    public void onFail(FailCallback<Exception> cb) {
        failCb = cb;
        if (state == State.failed)
            failCb.onFail(e);
    }

    public void onCancel(CancelCallback cb) {
        cancelCb = cb;
        if (state == State.cancelled)
            cancelCb.onCancel();
    }

    public void cancel() {
        if (task != null)
            task.cancel();
    }

    public interface CancelCallback { void onCancel(); }
}
