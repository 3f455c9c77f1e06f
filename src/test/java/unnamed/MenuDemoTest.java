package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/**
 * The demo build (GameSelect demo, GameLinkBrowser not FALSE): only the quick match and the sound
 * row work; leaving the match shows the end screen, whose key opens the link and ends the MIDlet.
 */
@RunWith(MenuDriver.VariantPhone.class)
@MenuDriver.Jad({ "GameSelect: demo", "GameLinkBrowser: TRUE" })
public class MenuDemoTest {

    @Test
    public void onlyTheQuickMatchPlaysAndTheEndScreenOpensTheLink() throws Exception {
        Phone.device();
        Phone.toMainMenu(BACK);

        // Mode select: the three locked modes stay put.
        go(2, FIRE);
        for (int i = 1; i < 4; i++) {
            keys(RIGHT, FIRE);
            assertEquals(2, screen());
        }
        go(1, BACK);
        // Multiplayer: both choices locked.
        go(3, RIGHT, FIRE);
        keys(FIRE, RIGHT, FIRE);
        assertEquals(3, screen());
        go(1, BACK);
        // Options: names and weapons locked, the sound row still switches.
        go(5, RIGHT, RIGHT, FIRE);
        keys(FIRE, DOWN, FIRE);
        assertEquals(5, screen());
        assertFalse(GameWorld.soundEnabled);
        keys(DOWN, FIRE);
        assertTrue(GameWorld.soundEnabled);
        go(1, BACK);

        // The quick match, left through the in-match pause, ends on the demo end screen.
        go(2, FIRE);
        keys(FIRE);
        waitState(13);
        keys(NEXT, BACK, NEXT);
        waitState(10);
        assertEquals(127, screen());

        keys(FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return midletEnded() && Phone.device().requestedUrl != null;
            }
        });
        assertEquals(GameScreen.urlEn, Phone.device().requestedUrl);
    }
}
