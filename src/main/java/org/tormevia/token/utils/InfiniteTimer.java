/*
 * One worker thread sleeps for period, checks the deadline and then calls the callback, so the
 * first timed call comes one period after start. restart only moves the deadline while a thread is
 * running. Once the thread finds the deadline passed, it clears its reference and ends, so the
 * next restart starts a fresh thread.
 */
package org.tormevia.token.utils;

import java.time.Duration;

/**
 * Runs callback.onTimer every period on one daemon thread; a throw is printed and the timer goes
 * on. With a lifetime it stops that long after its last start or restart.
 */
public class InfiniteTimer {

    public interface Callback {
        void onTimer() throws Exception;
    }

    private final Callback callback;
    private final Duration period;
    private final Duration lifetime;
    private volatile long deadline;
    private Thread thread;

    public InfiniteTimer(Callback callback, Duration period) {
        this(callback, period, null);
    }

    public InfiniteTimer(Callback callback, Duration period, Duration lifetime) {
        this.callback = callback;
        this.period = period;
        this.lifetime = lifetime;
    }

    public void start() {
        restart();
    }

    public void runOnceAndStart() {
        // This first call runs on the caller's thread, before the worker exists.
        tick();
        start();
    }

    public synchronized void restart() {
        // With no lifetime the deadline is Long.MAX_VALUE, so it never passes; a 10-minute
        // lifetime puts it 10 minutes after this call.
        deadline = lifetime == null ? Long.MAX_VALUE : System.currentTimeMillis() + lifetime.toMillis();
        if (thread != null) return;
        thread = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(period.toMillis());
                    if (isExpired()) return;
                    tick();
                }
            } catch (InterruptedException ignored) {
            }
        }, callback.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * restart and isExpired share the lock, so a restart racing the check either extends the
     * deadline in time or sees the cleared thread and starts a new one.
     */
    private synchronized boolean isExpired() {
        if (System.currentTimeMillis() <= deadline) return false;
        thread = null;
        return true;
    }

    private void tick() {
        try {
            callback.onTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
