package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/**
 * A level of list C won: the next entry is unlocked, preselected when the menu comes back, and
 * saved, so that a new GameWorld reading the record store (as at the next start) sees it.
 */
@RunWith(Phone.class)
public class MenuUnlockTest extends MatchTestBase {

    @Test
    public void aWonLevelUnlocksTheNextAndTheUnlockIsSaved() throws Exception {
        game = Phone.toMainMenu(BACK);
        GameWorld.unlockedPresets = 1;
        go(2, FIRE);
        go(8, LEFT, FIRE);
        assertEquals(1, GameWorld.presetNumber);

        // Entry 1: four worms against one CPU worm.
        keys(FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 13 && game.engine.gameState == 16;
            }
        });
        assertTrue(GameWorld.presetMode);
        assertEquals(4, GameWorld.playerStates[0].slotCount);
        assertEquals(1, GameWorld.playerStates[1].slotCount);

        // The CPU worm takes a deadly hit (pending damage, as a shot leaves it) in the human's turn.
        startTurn();
        Unit cpu = (Unit) GameWorld.playerStates[1].placements.elementAt(0);
        cpu.healthChange = -cpu.health;
        // Damage to another team is shown when the turn ends: here when its clock runs out.
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return engine().gameState == 11;
            }
        }, 210000);
        assertEquals(2, engine().resultType);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameWorld.unlockedPresets == 3;
            }
        });

        // Next: back on list C with entry 2 selected, and it starts.
        keys(NEXT);
        MenuDriver.waitState(10);
        assertEquals(8, screen());
        assertEquals(2, GameWorld.presetNumber);

        // A restart reads the saved mask.
        GameWorld.unlockedPresets = 0;
        new GameWorld(game, "rpWoRmS2RMS_049");
        assertEquals(3, GameWorld.unlockedPresets);

        // Put the record back as a first run has it, for later runs on this phone.
        GameWorld.unlockedPresets = 1;
        game.gameWorld.updateSettings();
    }
}
