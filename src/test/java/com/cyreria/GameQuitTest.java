package com.cyreria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameScreen;

public class GameQuitTest implements Texts {

    @Test
    public void theGamesOwnQuitEndsTheMidletOnce() throws Exception {
        Phone.start();
        Phone.press(BUTTON_START_LABEL);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        ((GameScreen) Phone.current()).quit();
        assertEquals(1, Phone.device.exits);
    }
}
