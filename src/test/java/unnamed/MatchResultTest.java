package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.IdentityHashMap;
import java.util.Map;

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
     * ends the turn with a shot at its own feet. Returns the death blasts (kind 3, set off 10 px
     * below a dying worm) seen under each CPU worm.
     */
    private static Map<Unit, Integer> wipeOutTheCpuTeam() throws Exception {
        humanTurn();
        final Map<Unit, Integer> worms = new IdentityHashMap<Unit, Integer>();
        final Map<Unit, Integer> blasts = new IdentityHashMap<Unit, Integer>();
        StagePlacement cpu = GameWorld.playerStates[1];
        for (int i = 0; i < cpu.placements.size(); i++) {
            Unit u = (Unit) cpu.placements.elementAt(i);
            u.healthChange = -u.health;
            worms.put(u, 0);
        }
        chooseWeapon(7);
        hold(-2, 1500);
        hold(-5, 200);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                ActionHandler h = game.engine.sceneManager;
                for (int i = 0; i < h.objects.size; i++) {
                    Unit blast = (Unit) h.objects.get(i);
                    for (Unit worm : worms.keySet()) {
                        if (blast != null && blast.kind == 3 && !blasts.containsKey(blast) && worm.phase >= 4
                                && blast.body.position.x >> 12 == worm.body.position.x >> 12
                                && Math.abs((blast.body.position.y >> 12) - (worm.body.position.y >> 12) - 10) < 16) {
                            blasts.put(blast, 0);
                            worms.put(worm, worms.get(worm) + 1);
                        }
                    }
                }
                return game.engine.gameState == 11;
            }
        });
        assertEquals(2, engine().resultType);
        return worms;
    }

    @Test
    public void a_theResultShowsAndRightSoftStartsARematch() throws Exception {
        quickMatch();
        for (int blasts : wipeOutTheCpuTeam().values()) {
            assertEquals("death blasts under a worm", 1, blasts);
        }
        final Engine first = engine();
        Phone.press(-7);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 13 && game.engine != first && game.engine.gameState == 16;
            }
        });
        assertEquals(100, current().health);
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
