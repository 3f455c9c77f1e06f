package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.cyreria.Phone;

/** When one team is left the result shows; right soft plays again, left soft goes to the menu. */
@RunWith(Phone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchResultTest extends MatchTestBase {

    /**
     * The CPU team is wiped out during the human's turn, as a lucky shot would; the human then
     * ends the turn with a shot at its own feet.
     */
    private static void wipeOutTheCpuTeam() throws Exception {
        humanTurn();
        StagePlacement cpu = GameWorld.playerStates[1];
        for (int i = 0; i < cpu.placements.size(); i++) {
            Unit u = (Unit) cpu.placements.elementAt(i);
            u.knockback = -u.value;
        }
        chooseWeapon(7);
        hold(-2, 1500);
        hold(-5, 200);
        waitState(11);
        assertEquals(2, engine().resultType);
    }

    @Test
    public void a_theResultShowsAndRightSoftStartsARematch() throws Exception {
        quickMatch();
        wipeOutTheCpuTeam();
        final Engine first = engine();
        Phone.press(-7);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 13 && game.loader != first && game.loader.gameState == 16;
            }
        });
        assertEquals(100, current().value);
    }

    @Test
    public void b_leftSoftOnTheResultGoesBackToTheMenu() throws Exception {
        wipeOutTheCpuTeam();
        Phone.press(-6);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 10;
            }
        });
    }
}
