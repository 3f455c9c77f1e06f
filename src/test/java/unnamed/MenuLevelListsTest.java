/*
 * Drives the first level list of mode select (screen 7) through the key handlers: a locked entry
 * is refused, leaving the menu up, and the unlocked first entry starts a tutorial match of one
 * worm against three.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/** Mode select > the first level list: a locked entry does not start, an unlocked one does. */
@RunWith(Phone.class)
public class MenuLevelListsTest {

    @Test
    public void aLockedEntryIsRefusedAndAnUnlockedOneStartsItsMatch() throws Exception {
        Phone.toMainMenu(BACK);
        go(2, FIRE);
        go(7, RIGHT, FIRE);
        // Only entry 1 unlocked, whatever an earlier run saved.
        GameWorld.unlockedTutorials = 1;
        // Left from entry 1 wraps to entry 12.
        keys(LEFT);
        assertEquals(12, GameWorld.tutorialNumber);
        keys(FIRE);
        assertEquals(7, screen());
        assertEquals(10, game().state);
        // Right wraps back to entry 1, which is unlocked.
        keys(RIGHT, FIRE);
        waitState(13);
        assertTrue(GameWorld.tutorialMode);
        assertEquals(1, GameWorld.playerStates[0].slotCount);
        assertEquals(3, GameWorld.playerStates[1].slotCount);
    }
}
