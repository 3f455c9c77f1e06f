package com.cyreria;

import static com.cyreria.Phone.commands;
import static com.cyreria.Phone.labels;
import static com.cyreria.Phone.select;
import static com.cyreria.Phone.shown;
import static com.cyreria.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.GameScreen;

@RunWith(Phone.class)
public class TimeUpTest implements Texts {

    @Test
    public void theWatchdogEndsTheGameWhenTheTimeLeftIsUsed() throws Exception {
        SkinnerMIDlet midlet = Phone.start();
        SkinnerMIDlet.timeAvailable = 3000; // as a run that found 3 s left
        long started = System.currentTimeMillis();
        Phone.startGame();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof Form;
            }
        });
        assertTrue(System.currentTimeMillis() - started >= 3000);
        assertTrue(GameScreen.paused); // the game's pause
        assertEquals(shown(DEMO_IS_FINISHED) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());

        // no way back to the game: neither the phone resuming the MIDlet nor Back
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        phone.pauseApp();
        phone.startApp();
        Phone.settle();
        assertEquals(shown(DEMO_IS_FINISHED) + "\n", text());
        select(BUTTON_BUY_LABEL);
        select(BUTTON_BACK_LABEL);
        assertEquals(shown(DEMO_IS_FINISHED) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());

        // the time is saved as used up, even if the phone is switched off now
        Phone.launchAfterSwitchOff();
        assertEquals(shown(DEMO_IS_FINISHED_WELCOME_TEXT) + "\n", text());
    }
}
