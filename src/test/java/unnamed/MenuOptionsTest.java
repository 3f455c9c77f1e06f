package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/**
 * Options > player names and weapon settings: what the keys set is saved and read back by a new
 * GameWorld, as at the next start.
 */
@RunWith(Phone.class)
public class MenuOptionsTest {

    @Test
    public void anEditedNameAndAWeaponTurnedOffSurviveARestart() throws Exception {
        Phone.toMainMenu(BACK);
        go(5, RIGHT, RIGHT, FIRE);
        GameWorld world = game().gameWorld;

        // Row 0: names. Fire edits, up changes the first letter, next keeps all five and saves.
        String before = world.labelStrings[0];
        go(10, FIRE);
        keys(FIRE, UP);
        go(5, NEXT);
        String edited = world.labelStrings[0];
        assertFalse(before.equals(edited));

        // Row 1: the weapon grid, ammo first; the first cell is weaponTable row 13.
        go(11, DOWN, FIRE);
        keys(DOWN);
        int ammo = GameWorld.weaponTable[13][0];
        int off = ammo == 0 ? 1 : 0;
        while (ammo != off) {
            keys(LEFT);
            ammo = ammo == -1 ? 9 : ammo - 1;
        }
        // Left on the title moves to the delay grid, keeping the ammo just set.
        keys(UP, LEFT);
        assertEquals(15, screen());
        assertEquals(off, GameWorld.weaponTable[13][0]);
        go(5, NEXT);

        // A restart: a new GameWorld reads the record store over its defaults.
        GameWorld restarted = new GameWorld(game(), "rpWoRmS2RMS_049");
        assertEquals(edited, restarted.labelStrings[0]);
        assertEquals(off, GameWorld.weaponTable[13][0]);
    }
}
