package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/**
 * The demo build with GameLinkBrowser FALSE: the match goes on while more than 1680 s of its
 * clock are left and ends at the first settled turn below that mark on the demo end screen,
 * whose key just quits.
 */
@RunWith(MenuDriver.VariantPhone.class)
@MenuDriver.Jad({ "GameSelect: demo", "GameLinkBrowser: FALSE" })
public class MenuDemoTimeTest extends MatchTestBase {

    @Test
    public void theDemoMatchEndsAtItsTimeMarkAndTheEndScreenQuits() throws Exception {
        Phone.device();
        game = Phone.toMainMenu(BACK);
        go(2, FIRE);
        keys(FIRE);
        waitHumanTurn();

        // The turn runs out with 1682 s left: the match goes on with the CPU's turn.
        setClocks(1684, 2);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Engine.activeTeamIndex == 1;
            }
        });
        assertEquals(13, game.state);
        assertTrue(Engine.matchTimeLeft > 1680);

        // The next turn runs out at the mark: the demo end screen.
        waitHumanTurn();
        setClocks(1682, 2);
        MenuDriver.waitState(10);
        assertEquals(127, screen());
        assertTrue(Engine.matchTimeLeft <= 1680);

        keys(FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return midletEnded();
            }
        });
        Thread.sleep(500);
        assertNull(Phone.device().requestedUrl);
    }

    private static void waitHumanTurn() throws Exception {
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 13 && Engine.activeTeamIndex == 0 && game.engine.gameState == 16;
            }
        });
        startTurn();
    }

    /** Sets the match clock and the turn clock (seconds left), turn clock first. */
    private static void setClocks(int match, int turn) throws Exception {
        setTurnTimeLeft(turn);
        Engine.matchTimeLeft = match;
    }
}
