/*
 * Runnable that enforces the demo time limit: init records the allowance and the start time, then
 * run polls the wall clock every 500 ms and, once elapsed time reaches the allowance, ends the
 * loop and calls performDemoIsFinished(false). isPaused only skips the check, stop ends the loop
 * after the current sleep, and any exception ends run silently.
 */
package com.cyreria;

public class SkinnerRunnable implements Runnable, Constants {
    private long currentTime;
    private long availableTime;

    public long startTime;
    private boolean isRunning;
    public boolean isPaused;

    SkinnerRunnable() {
    }

    public void run() {
        this.isRunning = true;
        try {
            Thread.sleep(100L);
            this.currentTime = java.lang.System.currentTimeMillis();
            while (this.isRunning) {
                if (!this.isPaused) {
                    if (abs(this.currentTime - this.startTime) >= this.availableTime) {
                        this.isRunning = false;
                        SkinnerMIDlet.instance.performDemoIsFinished(false);
                    }
                }

                Thread.sleep(500L);

                this.currentTime = java.lang.System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
    }

    public static long abs (long a) {
        return (a >= 0) ? a : -a;
    }

    public void init(long available) {
        this.availableTime = available;
        this.startTime = java.lang.System.currentTimeMillis();
        this.currentTime = this.startTime;
    }

    public void stop () {
        this.isRunning = false;
    }

    /**
     * Milliseconds left as of the last poll, e.g. 60000 allowed with the last poll 15000 after
     * start gives 45000.
     */
    public long getAvailableTime () {
        return this.availableTime - abs(this.currentTime - this.startTime);
    }
}
