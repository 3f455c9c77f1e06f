/*
 * Checks that every launch uses up one start, even when the run is cut off by switching the phone
 * off. After the last start is gone, the trial shows only Buy and Exit, and it still does after a
 * normal relaunch.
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
public class NoStartsLeftTest implements Texts {

    @Test
    public void eachLaunchUsesAStartUntilNoneIsLeft() throws Exception {
        Phone.start();
        // The welcome text counts down 4, 3, 2, 1, 0 over five launches, and the sixth launch
        // finds no start left.
        for (int left = 4; left >= 0; left--) {
            // counted and kept at launch, though the game never started and the run never ended
            assertTrue(text(), text().contains(" " + left + " "));
            assertTrue(commands().contains(shown(BUTTON_START_LABEL)));
            Phone.launchAfterSwitchOff();
        }
        assertEquals(shown(DEMO_IS_FINISHED_WELCOME_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());

        Phone.launchAgain();
        assertEquals(shown(DEMO_IS_FINISHED_WELCOME_TEXT) + "\n", text());
    }
}
