package com.cyreria;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.cyreria.display.DisplayManager;

import Worms2007.Worms2007_2;

/**
 * The MIDlet the phone starts: it runs the trial around the game. The remaining starts and time
 * are kept in a record store of their own; each launch uses one start, and the watchdog ends the
 * game once the time is used up.
 */
public class SkinnerMIDlet extends MIDlet implements Constants {
    /** The trial limits; only the wrapper sets them. */
    private static final int START_COUNT_LIMIT = 5;
    private static final long TIME_LIMIT = 15 * 60 * 1000L;

    private static final String RECORD_STORE_NAME = "SkinnerTrial";

    public static SkinnerMIDlet instance = null;
    public static Display display = null;

    /** Remaining trial time in milliseconds. */
    public static long timeAvailable = 0;
    public static int availableStartCount = 0;

    private static boolean demoFinished = false;

    public String demoTitle;

    /**
     * Read only by SPLGameMIDlet.notifyDestroyed: when true the game's exit ends the MIDlet
     * directly. The wrapper leaves it false, so that exit comes back through destroyApp, which
     * stops the watchdog and saves the trial state; the trial itself does not depend on it.
     */
    public boolean demoActivated = false;

    public StringUtils stringUtils;
    public DisplayManager displayManager;

    private SPLGameMIDlet game = null;
    private SkinnerRunnable runnable = null;
    private boolean destroyed = false;

    public SkinnerMIDlet() {
        instance = this;
    }

    /**
     * The first call checks the trial and shows its welcome or finished screen; later calls
     * resume the watchdog and the game.
     */
    public void startApp() {
        if (this.displayManager == null) {
            display = Display.getDisplay(this);
            this.stringUtils = new StringUtils();
            this.demoTitle = getAppProperty("MIDlet-Name");
            this.displayManager = new DisplayManager();

            loadTrialState();
            if (availableStartCount <= 0 || timeAvailable <= 0) {
                performDemoIsFinished(true);
            } else {
                // The start is counted and saved before the game can start.
                availableStartCount--;
                saveTrialState();
                this.displayManager.showWelcome();
            }
        } else if (this.runnable != null && !demoFinished) {
            if (this.runnable.isPaused) {
                // The watchdog is armed again with what was left at the pause.
                this.runnable.init(timeAvailable);
                this.runnable.isPaused = false;
            }
            this.game.startApp();
        }
    }

    public void pauseApp() {
        if (this.runnable != null && !demoFinished) {
            takeTimeFromWatchdog();
            this.runnable.isPaused = true;
            saveTrialState();
            this.game.pauseApp();
        }
    }

    /**
     * Reached from the phone, from Exit on a wrapper screen and, through
     * SPLGameMIDlet.notifyDestroyed, from the game's own exit; only the first call does anything,
     * so notifyDestroyed calling back here ends nothing twice.
     */
    public void destroyApp(boolean unconditional) {
        if (!this.destroyed) {
            this.destroyed = true;
            if (this.runnable != null) {
                takeTimeFromWatchdog();
                this.runnable.stop();
            }
            saveTrialState();
            notifyDestroyed();
        }
    }

    /**
     * Launches the game from the welcome screen, with the watchdog counting the time left.
     */
    public void startGame() {
        if (this.game == null) {
            this.game = new Worms2007_2();
            this.game.startApp();

            this.runnable = new SkinnerRunnable();
            this.runnable.init(timeAvailable);
            new Thread(this.runnable).start();
        }
    }

    /**
     * Ends the trial: atLaunch when the limits were already used up when the phone started the
     * MIDlet, false when the watchdog finds the time is over during play. Either way the finished
     * screen, which has no way back to the game, replaces whatever is shown.
     */
    public void performDemoIsFinished(boolean atLaunch) {
        demoFinished = true;
        if (!atLaunch) {
            timeAvailable = 0;
            saveTrialState();
            this.game.pauseApp();
        }
        this.displayManager.showDemoIsFinished(atLaunch ? DEMO_IS_FINISHED_WELCOME_TEXT : DEMO_IS_FINISHED);
    }

    public static boolean isDemoFinished() {
        return demoFinished;
    }

    public String processText(String text) {
        return this.stringUtils.processText(text);
    }

    /**
     * While the watchdog is paused timeAvailable already holds what is left.
     */
    private void takeTimeFromWatchdog() {
        if (!this.runnable.isPaused) {
            timeAvailable = Math.max(0L, this.runnable.getAvailableTime());
        }
    }

    /**
     * A record that cannot be read leaves both at 0, so the trial counts as used up; a first run
     * starts from the limits.
     */
    private static void loadTrialState() {
        availableStartCount = 0;
        timeAvailable = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                availableStartCount = START_COUNT_LIMIT;
                timeAvailable = TIME_LIMIT;
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int starts = in.readInt();
                long time = in.readLong();
                availableStartCount = Math.min(starts, START_COUNT_LIMIT);
                timeAvailable = Math.min(time, TIME_LIMIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Record 1 holds the starts left (int) and the time left in milliseconds (long).
     */
    private static void saveTrialState() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(availableStartCount);
            out.writeLong(timeAvailable);
            byte[] data = bytes.toByteArray();

            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
