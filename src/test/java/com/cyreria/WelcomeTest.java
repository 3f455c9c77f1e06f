/*
 * Checks a first launch. The title must be the MIDlet-Name property and the screen the welcome
 * demo text. The remaining seconds and starts appear as space-delimited numbers, and the five
 * welcome commands are listed in order.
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
public class WelcomeTest implements Texts {

    @Test
    public void aFirstLaunchWelcomesWithTheFullTimeAndOneStartUsed() throws Exception {
        SkinnerMIDlet midlet = Phone.start();
        assertEquals(midlet.getAppProperty("MIDlet-Name"), Phone.screen().getTitle());
        // The shown text is followed by a single newline, so an exact compare needs it.
        assertEquals(shown(WELCOME_DEMO_TIME_TEXT) + "\n", text());
        // 15 minutes in seconds, and 4 of the 5 starts left
        assertTrue(text(), text().contains(" 900 ") && text().contains(" 4 "));
        assertEquals(labels(BUTTON_START_LABEL, BUTTON_BUY_LABEL, BUTTON_SEND_TO_FRIEND_LABEL,
                BUTTON_MORE_GAMES_LABEL, BUTTON_EXIT_LABEL), commands());
    }
}
