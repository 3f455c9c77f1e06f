package com.cyreria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest implements Texts {

    @Test
    public void exitOnTheWelcomeFormEndsTheMidletOnce() throws Exception {
        Phone.start();
        Phone.press(BUTTON_EXIT_LABEL);
        assertEquals(1, Phone.device.exits);
    }
}
