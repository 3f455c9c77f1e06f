package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/** The sound prompt's left soft key turns the audio off; the options screen turns it on and off again. */
@RunWith(Phone.class)
public class SoundTest {

    @Test
    public void theMenuMusicPlaysOnlyWhileTheSoundIsOn() throws Exception {
        final GameScreen game = Phone.toMainMenu(-6);
        assertFalse(GameWorld.soundEnabled);
        Thread.sleep(1000);
        assertEquals(-1, game.gameWorld.soundManager.playingIndex());

        Phone.press(Canvas.KEY_NUM8); // main menu: down to the options tile
        Phone.press(-5);              // open the options
        Phone.press(Canvas.KEY_NUM2); // up, wrapping to the sound row
        Phone.press(-5);              // sound on
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameWorld.soundEnabled && game.gameWorld.soundManager.playingIndex() == 5;
            }
        });

        Phone.press(-5);              // sound off
        assertFalse(GameWorld.soundEnabled);
        Thread.sleep(1000);
        assertEquals(-1, game.gameWorld.soundManager.playingIndex());
    }
}
