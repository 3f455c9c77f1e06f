package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

@RunWith(Phone.class)
public class LoadingTest {

    @Test
    public void theSoundPromptLeadsThroughLoadingAndTheLogosToTheMainMenu() throws Exception {
        final GameScreen game = Phone.toMainMenu(-7);
        // the right soft key answers "sound on", and the main menu then asks for its music (id 23 = clip 5)
        assertTrue(GameWorld.soundEnabled);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.gameWorld.soundManager.playingIndex() == 5;
            }
        });
    }
}
