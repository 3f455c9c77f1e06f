/*
 * Bridges the game screen to the application lifecycle: startApp builds, initialises, shows and
 * starts the GameScreen only while none exists, pauseApp asks it to yield, and destroyApp drops it
 * before shutting down through the static notifyDestroyed.
 */
package Worms2007;

import com.cyreria.SPLGameMIDlet;

import unnamed.GameScreen;

public class Worms2007_2 extends SPLGameMIDlet {
    private Worms2007_2 midlet = null;
    private GameScreen gameCanvas = null;

    public Worms2007_2() {
        this.midlet = this;
    }

    public final void startApp() {
        if (this.gameCanvas == null) {
            this.gameCanvas = new GameScreen(this.midlet);
            this.gameCanvas.init(this.midlet);
            this.gameCanvas.init();
            SPLGameMIDlet.setCurrentDisplayable(this.gameCanvas);
            SPLGameMIDlet.getMIDletDisplay(this).numColors();
            this.gameCanvas.start();
        }
    }

    public final void destroyApp(boolean unconditional) {
        this.gameCanvas = null;
        System.gc();
        SPLGameMIDlet.notifyDestroyed();
    }

    public final void pauseApp() {
        this.gameCanvas.yieldIfBusy();
    }

    public final void exitApp() {
        // destroyApp already calls notifyDestroyed, so the following call returns at once on the
        // guard flag in SPLGameMIDlet.
        this.midlet.destroyApp(false);
        SPLGameMIDlet.notifyDestroyed();
        this.midlet = null;
    }
}
