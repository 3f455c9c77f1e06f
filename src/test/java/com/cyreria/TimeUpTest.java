package com.cyreria;

import static com.cyreria.Phone.commands;
import static com.cyreria.Phone.labels;
import static com.cyreria.Phone.press;
import static com.cyreria.Phone.shown;
import static com.cyreria.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

import unnamed.GameScreen;

public class TimeUpTest implements Texts {

    @Test
    public void theWatchdogEndsTheGameWhenTheTimeLeftIsUsed() throws Exception {
        Phone.start();
        SkinnerMIDlet.timeAvailable = 3000;
        press(BUTTON_EXIT_LABEL); // the wrapper saves 3 s left
        SkinnerMIDlet midlet = Phone.launchAgain();

        press(BUTTON_START_LABEL);
        long started = System.currentTimeMillis();
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertTrue(System.currentTimeMillis() - started >= 2500);
        assertTrue(GameScreen.active); // the game's pause
        assertEquals(shown(DEMO_IS_FINISHED) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());

        // no way back to the game: neither the phone resuming the MIDlet nor Back
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        phone.pauseApp();
        phone.startApp();
        press(BUTTON_BUY_LABEL);
        press(BUTTON_BACK_LABEL);
        assertEquals(shown(DEMO_IS_FINISHED) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());

        // the used-up time was saved
        Phone.launchAgain();
        assertEquals(shown(DEMO_IS_FINISHED_WELCOME_TEXT) + "\n", text());
    }
}
