/*
 * Lets one thread wait, with a timeout, until another thread signals or cancels. The wait reports
 * true unless the flag was cancelled.
 */
package com.dev.biorower.app;

public class SignalFlag {
    public boolean cancelled = false;
    public boolean flagValue = false;
    /**
     * signalled starts true and no method here sets it back to false, so awaitSignal returns at
     * once.
     */
    public boolean signalled = true;

    public synchronized void cancel() {
        this.cancelled = true;
        notify();
    }

    public synchronized void signal(boolean flag) {
        this.flagValue = flag;
        this.signalled = true;
        notify();
    }

    public synchronized boolean awaitSignal(long timeout) {
        // There is a single wait rather than a loop, so a timeout or wakeup also returns, and the
        // result reflects only cancellation.
        if (!this.cancelled && !this.signalled) {
            try {
                wait(timeout);
            } catch (Exception e) {
            }
        }
        return !this.cancelled;
    }
}
