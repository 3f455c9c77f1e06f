/*
 * Checks that a run which ends with no time left closes the trial at the next launch. After that,
 * Buy followed by Back leads back to the finished-demo form, never to the game.
 */
package com.cyreria;

import static com.cyreria.Phone.commands;
import static com.cyreria.Phone.labels;
import static com.cyreria.Phone.select;
import static com.cyreria.Phone.shown;
import static com.cyreria.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class NoTimeLeftTest implements Texts {

    @Test
    public void aRunThatLeftNoTimeEndsTheTrialAtTheNextLaunch() throws Exception {
        Phone.start();
        // Zeroed on the first run's static before Exit, so the value saved at exit is zero.
        SkinnerMIDlet.timeAvailable = 0;
        select(BUTTON_EXIT_LABEL); // the wrapper saves what is left

        Phone.launchAgain();
        assertEquals(shown(DEMO_IS_FINISHED_WELCOME_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());
        // no way to the game
        select(BUTTON_BUY_LABEL);
        select(BUTTON_BACK_LABEL);
        assertEquals(shown(DEMO_IS_FINISHED_WELCOME_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());
    }
}
