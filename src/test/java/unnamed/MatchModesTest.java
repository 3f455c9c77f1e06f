/*
 * Starts each game mode from the menus and then quits back through the pause menu. The tests run
 * in name order on one shared phone: a_ reaches the main menu, and each test must leave the phone
 * there for the next. Every test checks the mode's GameWorld flag and that its first level, number
 * 1, was loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.cyreria.Phone;

/** Each mode starts its first level from the menus; the pause menu's quit leads back. */
@RunWith(Phone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchModesTest extends MatchTestBase {

    private static void waitForMatch() throws Exception {
        // A match counts as started when the screen's state is 13 and the engine is in state 16 or
        // 17. This uses the 60 s timeout of MatchTestBase.
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 13 && (game.engine.gameState == 16 || game.engine.gameState == 17);
            }
        });
    }

    private static void quitToMenu() throws Exception {
        // The quit keys are pressed only from state 16, so a match caught in state 17 is waited
        // out first.
        if (engine().gameState == 17) {
            waitState(16);
        }
        // Right soft pauses. Left soft and then right soft take the pause menu's quit, and state
        // 10 is the main menu.
        Phone.press(-7);
        Phone.press(-6);
        Phone.press(-7);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 10;
            }
        });
    }

    /** Main menu tile 0, then the game-mode option (0 quick, 1-3 the single-player modes), then the first entry. */
    private static void startMode(int option) throws Exception {
        // For example, option 2 presses fire, two steps, then fire twice: once for the mode and
        // once for its first entry.
        Phone.press(-5);
        for (int i = 0; i < option; i++) {
            Phone.press(-4);
        }
        Phone.press(-5);
        Phone.press(-5);
        waitForMatch();
    }

    @Test
    public void a_tutorial() throws Exception {
        // Only this test opens the main menu, so the later tests depend on running after it.
        game = Phone.toMainMenu(-6);
        startMode(1);
        assertTrue(GameWorld.tutorialMode);
        assertEquals(1, GameWorld.tutorialNumber);
        quitToMenu();
    }

    @Test
    public void b_missions() throws Exception {
        startMode(2);
        assertTrue(GameWorld.missionMode);
        assertEquals(1, GameWorld.missionNumber);
        quitToMenu();
    }

    @Test
    public void c_presets() throws Exception {
        startMode(3);
        assertTrue(GameWorld.presetMode);
        assertEquals(1, GameWorld.presetNumber);
        quitToMenu();
    }

    @Test
    public void d_challenges() throws Exception {
        // Main menu tile 1 (multiplayer), option 1 (challenges), set-up, round screen, start.
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(-5);
        Phone.press(-5);
        Phone.press(-5);
        // Challenges reach the same match states as the single-player modes.
        waitForMatch();
        assertTrue(GameWorld.challengeMode);
        assertEquals(1, GameWorld.challengeNumber);
        quitToMenu();
    }
}
