package com.cyreria;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameScreen;

@RunWith(Phone.class)
public class StartTest {

    @Test
    public void theStartCommandShowsTheGameCanvas() throws Exception {
        Phone.start().displayManager.performAction(Texts.BUTTON_START_LABEL);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof GameScreen;
            }
        });
    }
}
