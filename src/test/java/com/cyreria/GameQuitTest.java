/*
 * Checks that quitting from inside the game ends the MIDlet exactly once. It also checks that the
 * next launch still offers Start, so leaving the game this way does not use up the trial.
 */
package com.cyreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class GameQuitTest implements Texts {

    @Test
    public void theGamesOwnQuitEndsTheMidletOnce() throws Exception {
        Phone.start();
        Phone.Device phone = Phone.device();
        Phone.startGame().quit();
        assertEquals(1, phone.exits);

        // the time left is kept
        Phone.launchAgain();
        assertTrue(Phone.text(), Phone.commands().contains(Phone.shown(BUTTON_START_LABEL)));
    }
}
