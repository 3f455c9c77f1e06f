package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/**
 * Mode select > the level lists B (screen 6) and C (screen 8): each entry shows its preset, a
 * locked entry does not start, an unlocked one starts its level.
 */
@RunWith(Phone.class)
public class MenuLevelListsBCTest {

    @Test
    public void lockedEntriesAreRefusedAndAnUnlockedOneStartsItsLevel() throws Exception {
        Phone.toMainMenu(BACK);
        // Only the first entry of each list unlocked, whatever an earlier run saved.
        GameWorld.unlockedMissions = 1;
        GameWorld.unlockedPresets = 1;
        go(2, FIRE);

        // List C (option 3): stepping to entry 2 sets its teams; it is locked.
        go(8, LEFT, FIRE);
        assertEquals(1, GameWorld.presetNumber);
        keys(RIGHT);
        assertEquals(2, GameWorld.presetNumber);
        assertEquals(4, GameWorld.teamSizes[0]);
        assertEquals(4, GameWorld.teamIds[1]);
        assertEquals(2, GameWorld.teamSizes[1]);
        assertEquals(9, GameWorld.teamIds[2]);
        keys(FIRE);
        assertEquals(8, screen());
        assertEquals(10, game().state);
        // Left from entry 1 wraps to entry 20, also locked.
        keys(LEFT, LEFT);
        assertEquals(20, GameWorld.presetNumber);
        keys(FIRE);
        assertEquals(8, screen());
        go(2, BACK);

        // List B (option 2): entry 2 locked, entry 1 starts level 1: three worms against three.
        go(6, RIGHT, RIGHT, FIRE);
        assertEquals(1, GameWorld.missionNumber);
        keys(RIGHT, FIRE);
        assertEquals(6, screen());
        assertEquals(10, game().state);
        keys(LEFT, FIRE);
        waitState(13);
        assertTrue(GameWorld.missionMode);
        assertFalse(GameWorld.presetMode);
        assertEquals(2, GameWorld.teamCount);
        assertEquals(3, GameWorld.playerStates[0].slotCount);
        assertEquals(3, GameWorld.playerStates[1].slotCount);
    }
}
