package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;
import com.cyreria.SkinnerMIDlet;

/**
 * Another screen in front of the canvas (a call, another application) pauses the game and its
 * music; back on the canvas, the pause screen's right soft key resumes it. In the menu and in a match.
 */
@RunWith(Phone.class)
public class PauseTest {

    private static void hideAndShow(GameScreen game) throws Exception {
        SkinnerMIDlet.display.setCurrent(new Form("call"));
        Thread.sleep(1000);
        assertTrue(GameScreen.paused);
        assertFalse(GameWorld.soundEnabled); // audio suspended while paused
        assertEquals(-1, game.gameWorld.soundManager.playingIndex());
        SkinnerMIDlet.display.setCurrent(game);
        Thread.sleep(1000);
        assertTrue(GameScreen.paused); // still paused until the player resumes
        Phone.press(-7);
        assertFalse(GameScreen.paused);
        assertTrue(GameWorld.soundEnabled);
    }

    @Test
    public void hidingTheCanvasPausesTheMenuAndAMatch() throws Exception {
        final GameScreen game = Phone.toMainMenu(-7);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.gameWorld.soundManager.playingIndex() == 5;
            }
        });
        hideAndShow(game);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.gameWorld.soundManager.playingIndex() == 5; // the menu music is back
            }
        });

        Phone.press(-5); // first tile
        Phone.press(-5); // start the match
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 13;
            }
        });
        hideAndShow(game);
        assertEquals(13, game.state);
    }
}
