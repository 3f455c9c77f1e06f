/*
 * Checks that Exit on the welcome form ends the MIDlet exactly once, counted by the device that
 * wraps the emulator.
 */
package com.cyreria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class ExitTest implements Texts {

    @Test
    public void exitOnTheWelcomeFormEndsTheMidletOnce() throws Exception {
        Phone.start();
        Phone.Device phone = Phone.device();
        Phone.select(BUTTON_EXIT_LABEL);
        assertEquals(1, phone.exits);
    }
}
