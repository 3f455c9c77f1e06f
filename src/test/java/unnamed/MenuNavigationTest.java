package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/**
 * The main menu's tiles open mode select, multiplayer select, options, help and credits, back
 * comes home from each, and the exit prompt ends the MIDlet.
 */
@RunWith(Phone.class)
public class MenuNavigationTest {

    @Test
    public void eachMainMenuTileOpensItsScreenAndTheExitPromptEndsTheMidlet() throws Exception {
        Phone.toMainMenu(NEXT);
        assertEquals(0, screen());

        // Tile 0: mode select; up/down jump rows, left/right step, back returns.
        go(2, FIRE);
        keys(RIGHT, DOWN);
        assertEquals(3, cursor("optionIndex"));
        keys(UP, LEFT, LEFT);
        assertEquals(3, cursor("optionIndex"));
        keys(RIGHT);
        assertEquals(0, cursor("optionIndex"));
        go(1, BACK);

        // Tile 1: multiplayer select, two choices that wrap.
        go(3, RIGHT, FIRE);
        keys(RIGHT);
        assertEquals(1, cursor("sideIndex"));
        keys(RIGHT);
        assertEquals(0, cursor("sideIndex"));
        go(1, BACK);

        // Tile 2: options; row 2 switches the sound off and on again.
        go(5, RIGHT, RIGHT, FIRE);
        keys(DOWN, DOWN);
        assertEquals(2, cursor("selectedRow"));
        assertTrue(GameWorld.soundEnabled);
        keys(FIRE);
        assertFalse(GameWorld.soundEnabled);
        keys(FIRE);
        assertTrue(GameWorld.soundEnabled);
        go(1, BACK);

        // Tile 3: help, four pages that wrap and scroll from the top.
        go(18, RIGHT, RIGHT, RIGHT, FIRE);
        keys(LEFT);
        assertEquals(3, cursor("helpPage"));
        keys(RIGHT, RIGHT);
        assertEquals(1, cursor("helpPage"));
        keys(UP);
        assertEquals(0, cursor("helpScroll"));
        keys(DOWN, DOWN);
        assertEquals(2, cursor("helpScroll"));
        go(1, BACK);
        assertEquals(0, cursor("helpPage"));

        // Tile 4 (reached leftwards from tile 0): credits, a scrolling list.
        go(17, LEFT, FIRE);
        keys(UP);
        assertEquals(0, cursor("logScroll"));
        keys(DOWN, DOWN);
        assertEquals(2, cursor("logScroll"));
        go(1, BACK);

        // Exit: back raises the prompt, back again drops it, confirm ends the MIDlet.
        keys(BACK);
        assertTrue(flag("confirmPending"));
        keys(BACK);
        assertFalse(flag("confirmPending"));
        assertFalse(game().quitRequested);
        keys(BACK, FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return midletEnded();
            }
        });
    }
}
