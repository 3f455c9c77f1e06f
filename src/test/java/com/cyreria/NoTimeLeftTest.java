package com.cyreria;

import static com.cyreria.Phone.commands;
import static com.cyreria.Phone.labels;
import static com.cyreria.Phone.press;
import static com.cyreria.Phone.shown;
import static com.cyreria.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.BaseCanvas;

public class NoTimeLeftTest implements Texts {

    @Test
    public void aRunThatLeftNoTimeEndsTheTrialAtTheNextLaunch() throws Exception {
        Phone.start();
        SkinnerMIDlet.timeAvailable = 0;
        press(BUTTON_EXIT_LABEL); // the wrapper saves what is left

        Phone.launchAgain();
        assertEquals(shown(DEMO_IS_FINISHED_WELCOME_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());
        press(BUTTON_BUY_LABEL);
        press(BUTTON_BACK_LABEL);
        assertEquals(shown(DEMO_IS_FINISHED_WELCOME_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());
        assertNull(BaseCanvas.gameScreen);
    }
}
