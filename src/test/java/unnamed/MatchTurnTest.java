package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.cyreria.Phone;

/** The turn clock, water, crates and the pause menu in one quick match. */
@RunWith(Phone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTurnTest extends MatchTestBase {

    @Test
    public void a_theTurnClockRunsOutAndTheTurnPasses() throws Exception {
        // The shortest turn of the team setup screen's turn-length choice: 15 s.
        game = Phone.toMainMenu(-6);
        GameWorld.levelLow = 0;
        startQuickMatch();
        log("turn length setting " + GameWorld.levelLow);
        takeTurn();
        long start = System.currentTimeMillis();
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return engine().gameState != 2;
            }
        }, 120000);
        assertTrue(engine().gameState == 15 || engine().gameState == 1);
        // Back to 45 s turns for the steps below.
        GameWorld.levelLow = 3;
        log("turn ran out after " + (System.currentTimeMillis() - start) + " ms");
        assertTrue(System.currentTimeMillis() - start > 10000);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Engine.activeTeamIndex == 1;
            }
        });
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Engine.activeTeamIndex == 0 && engine().gameState == 16;
            }
        });
    }

    /** Waits for the human team's next turn and takes it. */
    private static void nextHumanTurn() throws Exception {
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Engine.activeTeamIndex == 0 && engine().gameState == 16;
            }
        }, 90000);
        takeTurn();
    }

    @Test
    public void b_cratesAreCollected() throws Exception {
        nextHumanTurn();
        final Unit worm = current();
        int x = worm.body.position.x >> 12;
        int y = worm.body.position.y >> 12;
        // A health crate and a weapon crate (item 15) dropped onto the worm, as the engine drops
        // them after a turn.
        final Unit health = new Unit(game, game.gameWorld, 8, x, y - 30, 0, (byte) 0);
        final Unit weapons = new Unit(game, game.gameWorld, 6, x, y - 60, 0, (byte) 15);
        int value = worm.value;
        int stock = team().unitCounts[15];
        engine().sceneManager.addObject(health);
        engine().sceneManager.addObject(weapons);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return (health.flags & 8) == 8 && (weapons.flags & 8) == 8;
            }
        });
        assertEquals(Math.min(200, value + 25), worm.value);
        if (stock >= 0) {
            assertEquals(stock + 1, team().unitCounts[15]);
        }
    }

    @Test
    public void c_theRightSoftKeyPausesAndResumes() throws Exception {
        Phone.press(-7);
        assertTrue(GameScreen.active);
        Phone.press(-7);
        assertTrue(!GameScreen.active);
        assertEquals(13, game.state);
    }

    @Test
    public void d_aWormThatFallsIntoTheWaterDies() throws Exception {
        nextHumanTurn();
        final Unit worm = current();
        // Over open sea: a column with no terrain from the top down to the water.
        int col = -1;
        for (int x = 760; x > 8 && col < 0; x -= 2) {
            boolean open = true;
            for (int r = 0; r < Level.waterY >> 1 && open; r++) {
                open = (Level.collisionBits[r][(x >> 1) / 32] & 1 << ((x >> 1) % 32)) == 0;
            }
            if (open) {
                col = x;
            }
        }
        assertTrue("open sea", col > 0);
        worm.body.position.x = col << 12;
        worm.body.position.y = 20 << 12;
        worm.flags &= ~2;
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return (worm.flags & 0x80) == 0x80;
            }
        });
        assertTrue(worm.body.position.y >> 12 >= Level.waterY);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return worm.value == 0 && (worm.flags & 0x1000) == 0x1000;
            }
        });
    }

    @Test
    public void e_quitFromThePauseMenuReturnsToTheMainMenu() throws Exception {
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Engine.activeTeamIndex == 0 && (engine().gameState == 16 || engine().gameState == 2);
            }
        });
        Phone.press(-7);
        assertTrue(GameScreen.active);
        Phone.press(-6);
        Phone.press(-7);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 10;
            }
        });
        assertTrue(!GameScreen.active);
    }
}
