package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/** Settings saved to the record store are what the next launch's GameWorld reads. */
@RunWith(Phone.class)
public class SettingsTest {

    @Test
    public void aSavedSettingIsReadBackByTheNextLaunch() throws Exception {
        GameScreen game = Phone.startGame(); // at the sound prompt: the loop leaves the settings alone
        GameWorld world = game.gameWorld;
        String third = world.labelStrings[2];
        byte weapon = GameWorld.weaponTable[25][2];
        int achieved = GameWorld.unlockedPresets;
        world.labelStrings[0] = "Anna";
        world.labelStrings[1] = "Z"; // a one-letter team name after a longer one
        GameWorld.weaponTable[25][2] = (byte) (weapon + 1);
        GameWorld.unlockedPresets = achieved ^ (1 << 19);
        world.updateSettings(); // as PlayScreen.saveSettings and Engine save

        // a new GameWorld resets every setting to its default, then reads the store
        GameWorld next = new GameWorld(game, "rpWoRmS2RMS_049");
        assertEquals("Anna", next.labelStrings[0]);
        assertEquals("Z", next.labelStrings[1]);
        assertEquals(third, next.labelStrings[2]);
        assertEquals((byte) (weapon + 1), GameWorld.weaponTable[25][2]);
        assertEquals(achieved ^ (1 << 19), GameWorld.unlockedPresets);
    }
}
