package com.cyreria;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameScreen;

@RunWith(Phone.class)
public class StartTest {

    @Test
    public void theStartCommandShowsTheGameCanvas() throws Exception {
        Phone.start();
        // The wrapper's own screens carry the demo title; the game's canvas has no title at all.
        assertNull(SPLGameMIDlet.getCurrentDisplayable());
        SkinnerMIDlet.instance.displayManager.performAction(Texts.BUTTON_START_LABEL);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof GameScreen;
            }
        });
        assertSame(Phone.current(), SPLGameMIDlet.getCurrentDisplayable());
    }
}
