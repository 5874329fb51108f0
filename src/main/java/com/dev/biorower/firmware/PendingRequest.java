/*
 * Follows one queued HTTP request on its own Waiter thread while it waits and runs. start() marks
 * the request PREPARED, registers this object as its Canceller and records the start time. From
 * then on every state transition calls cancel(), which wakes the Waiter so it re-checks the state.
 * The Waiter calls onTimeout when the dialog delay passes while the request is still queued, or
 * when sending has begun and there is a progress message. It then enforces totalTimeout by
 * disconnecting and moving the request to TIMEDOUT. createProgress maps the current state to a
 * dialog for the UI.
 */
package com.dev.biorower.firmware;

import android.content.Context;
import android.text.TextUtils;

import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.dialogs.ProgressDialog;
import com.dev.biorower.util.PausableThread;

import java.net.HttpURLConnection;

public class PendingRequest implements HttpRequest.Canceller {
    public HttpRequest request;
    /**
     * Set by the request thread while the request is in progress and cleared when it disconnects;
     * the Waiter reads it to abort a stuck transfer.
     */
    public HttpURLConnection connection;
    /**
     * Socket limits for each connect and each read, 10 s and 20 s unless changed before the
     * request is sent.
     */
    public int connectTimeout;
    public int readTimeout;
    /**
     * Milliseconds from start() before the first onTimeout; a negative value skips that stage.
     */
    public int dialogDelay;
    /**
     * Milliseconds from start() before the request is timed out; a negative value disables that
     * stage.
     */
    public int totalTimeout;

    /**
     * Taken from System.nanoTime, so the deadlines are unaffected by wall-clock changes.
     */
    protected long startNanos;
    protected CenteredDialog progress;

    protected class Waiter extends PausableThread {
        protected final Object lock6 = new Object();

        public void wakeWaiter() {
            synchronized (lock6) {
                // notify() wakes the Waiter only if it is waiting at that moment; the timed wait
                // and the state re-checks below cover a wake that comes at another time.
                lock6.notify();
            }
        }

        @Override
        public void work() {
            if (running && PendingRequest.this.dialogDelay >= 0 && !TextUtils.isEmpty(request.progressTitle) && request.getState() < HttpRequest.STATE_SENT) {
                // Elapsed nanoseconds are turned into milliseconds: with dialogDelay 2000 and 500
                // ms already gone, it waits 1500 ms, unless a state change wakes it earlier.
                long milliseconds = PendingRequest.this.dialogDelay - (System.nanoTime() - PendingRequest.this.startNanos) / 1000000;

                if (milliseconds > 0) {
                    synchronized (lock6) {
                        try {
                            lock6.wait(milliseconds);
                        } catch (Exception e) {}
                    }
                }

                // Fires only if the worker has not yet picked the request up.
                if (running && request.getState() == HttpRequest.STATE_PREPARED)
                    PendingRequest.this.onTimeout();
            }

            // Also reached when the delay stage was skipped, so onTimeout can run twice, once per
            // stage.
            if (running && !TextUtils.isEmpty(request.progressMessage) && request.getState() == HttpRequest.STATE_SENDING)
                PendingRequest.this.onTimeout();

            if (running && PendingRequest.this.totalTimeout >= 0 && request.getState() < HttpRequest.STATE_SENT) {
                do {
                    // Recomputed on every pass so an early wakeup waits only the remainder:
                    // totalTimeout 12000, woken at 3000 ms, waits 9000 more.
                    long milliseconds = PendingRequest.this.totalTimeout - (System.nanoTime() - PendingRequest.this.startNanos) / 1000000;

                    if (milliseconds <= 0)
                        break;

                    synchronized (lock6) {
                        try {
                            lock6.wait(milliseconds);
                        } catch (Exception e) {}
                    }

                } while (running && request.getState() < HttpRequest.STATE_SENT);

                // Disconnecting makes blocked I/O on the request thread fail; this is also reached
                // after a normal finish, when the request thread has usually already cleared the
                // connection.
                if (PendingRequest.this.connection != null) {
                    try {
                        PendingRequest.this.connection.disconnect();
                    } catch (Exception e) {}
                }

                // transition() is refused if the request thread set a final state first, so only
                // one outcome is recorded.
                if (running && request.getState() < HttpRequest.STATE_SENT)
                    request.transition(HttpRequest.STATE_TIMEDOUT);
            }
        }

        @Override
        public void halt() {
            super.halt();
            wakeWaiter();
        }
    }

    protected Waiter waiter;

    public void onTimeout() {
    }

    public PendingRequest(HttpRequest request, int totalTimeout, int dialogDelay) {
        this.request = request;
        this.connection = null;
        this.connectTimeout = 10000;
        this.readTimeout = 20000;
        this.dialogDelay = dialogDelay;
        this.totalTimeout = totalTimeout;
        waiter = new Waiter();
        progress = null;
    }

    public void start() {
        // The listener is set after this transition, so becoming PREPARED does not call cancel().
        request.transition(HttpRequest.STATE_PREPARED);
        request.cancelListener = this;
        startNanos = System.nanoTime();
        waiter.start();
    }

    @Override
    public void cancel() {
        waiter.wakeWaiter();
    }

    /**
     * Replaces the previous dialog with one for the current state. In SENDING the existing dialog
     * stays when there is no progress message, and SENT shows cancelMessage, which is empty by
     * default, so no dialog. Other states return the current dialog unchanged, and the result may
     * be null.
     */
    public CenteredDialog createProgress(Context context) {
        switch (request.getState()) {
        case HttpRequest.STATE_PREPARED:
            dismissProgress();

            if (!TextUtils.isEmpty(request.progressTitle))
                progress = new ProgressDialog(context, request.progressTitle, request.progressTimeout);

            break;

        case HttpRequest.STATE_SENDING:
            if (!TextUtils.isEmpty(request.progressMessage)) {
                dismissProgress();
                progress = new ProgressDialog(context, request.progressMessage, request.progressDelay);
            }

            break;

        case HttpRequest.STATE_TIMEDOUT:
            dismissProgress();

            if (!TextUtils.isEmpty(request.timeoutMessage))
                progress = new OkDialog(context, request.timeoutMessage);

            break;

        case HttpRequest.STATE_ERROR:
            dismissProgress();

            if (!TextUtils.isEmpty(request.errorMessage))
                progress = new OkDialog(context, request.errorMessage);

            break;

        case HttpRequest.STATE_SENT:
            dismissProgress();

            if (!TextUtils.isEmpty(request.cancelMessage))
                progress = new OkDialog(context, request.cancelMessage);

            break;
        }

        return progress;
    }

    public void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
