/*
 * Covers the turn clock, crates, the pause toggle, falling into water and quitting, all in one
 * quick match. The tests run in name order and each relies on the one before. a_ plays a 15 s turn
 * until its clock runs out, lets the CPU team move, and sets later turns to 90 s so the following
 * steps have time to act. b_ and d_ act on the current worm through humanTurn. c_ and e_ press the
 * soft keys, and e_ leaves the phone on the main menu.
 */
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
        // startQuickMatch itself asserts that the first clock reads 15.
        startQuickMatch(0);
        startTurn();
        long start = System.currentTimeMillis();
        // State 2 lasts while the turn runs. The 120 s limit leaves room well beyond 15 s.
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return engine().gameState != 2;
            }
        }, 120000);
        // A turn that has ended moves on to state 15, where busy objects settle, or to state 1.
        assertTrue(engine().gameState == 15 || engine().gameState == 1);
        // Long turns from the next turn on, for the steps below.
        GameWorld.turnLengthIndex = LONG_TURNS;
        log("turn ran out after " + (System.currentTimeMillis() - start) + " ms");
        // Above 10 s rather than 15 s, which allows for slack between the wall clock and the
        // game's clock.
        assertTrue(System.currentTimeMillis() - start > 10000);
        // The test waits for the CPU turn and then for the human team waiting on a key, which is
        // the state b_ starts from.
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

    @Test
    public void b_cratesAreCollected() throws Exception {
        humanTurn();
        final Unit worm = current();
        int x = worm.body.position.x >> 12;
        int y = worm.body.position.y >> 12;
        // A health crate, then a weapon crate (item 15), put where the worm stands, so no terrain
        // carved by earlier shots holds them above it.
        int value = worm.health;
        drop(new Unit(game, game.gameWorld, 8, x, y, 0, (byte) 0));
        log("health crate taken by " + describe(worm));
        // Each health crate adds 25, capped at 200. For example, 100 becomes 125 and 190 becomes
        // 200.
        assertEquals(Math.min(200, value + 25), worm.health);
        int stock = team().weaponCounts[15];
        drop(new Unit(game, game.gameWorld, 6, x, y, 0, (byte) 15));
        // Only a non-negative stock is checked to grow by one. A negative count is left unchecked.
        if (stock >= 0) {
            assertEquals(stock + 1, team().weaponCounts[15]);
        }
    }

    private static void drop(final Unit crate) throws Exception {
        // The crate joins the engine's object list, and the test returns once its flag bit 8 is
        // set, before the effect is read.
        engine().sceneManager.addObject(crate);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return (crate.flags & 8) == 8;
            }
        });
        log("crate " + describe(crate));
    }

    @Test
    public void c_theRightSoftKeyPausesAndResumes() throws Exception {
        Phone.press(-7);
        assertTrue(GameScreen.paused);
        // The second press resumes the game, and the screen stays in the match state 13
        // throughout.
        Phone.press(-7);
        assertTrue(!GameScreen.paused);
        assertEquals(13, game.state);
    }

    @Test
    public void d_aWormThatFallsIntoTheWaterDies() throws Exception {
        humanTurn();
        final Unit worm = current();
        // Over open sea: a column with no terrain from the top down to 8 px under the water line,
        // where a worm leaves the level.
        int col = -1;
        // Scans leftward in 2 px steps, matching the 2 x 2 px terrain cells, and takes the first
        // column clear from the top down to 8 px under the water line.
        for (int x = 760; x > 8 && col < 0; x -= 2) {
            boolean open = true;
            for (int y = 0; y <= Level.waterY + 8 && open; y += 2) {
                open = !solid(x, y);
            }
            if (open) {
                col = x;
            }
        }
        assertTrue("open sea", col > 0);
        // Positions are fixed point with 12 fraction bits. The worm is placed 20 px from the top
        // with ground flag 2 cleared, so it falls.
        worm.body.position.x = col << 12;
        worm.body.position.y = 20 << 12;
        worm.flags &= ~2;
        waitFor(new Phone.Condition() {
            public boolean holds() {
                // Bit 0x80 marks the water, and the worm must be at or below the water line by
                // then.
                return (worm.flags & 0x80) == 0x80;
            }
        });
        assertTrue(worm.body.position.y >> 12 >= Level.waterY);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                // Death is health 0 together with flag 0x1000.
                return worm.health == 0 && (worm.flags & 0x1000) == 0x1000;
            }
        });
    }

    @Test
    public void e_quitFromThePauseMenuReturnsToTheMainMenu() throws Exception {
        waitFor(new Phone.Condition() {
            public boolean holds() {
                // The turn from d_ may have passed, so either a waiting turn (16) or a running one
                // (2) is accepted.
                return Engine.activeTeamIndex == 0 && (engine().gameState == 16 || engine().gameState == 2);
            }
        });
        Phone.press(-7);
        assertTrue(GameScreen.paused);
        // Left soft and then right soft choose quit. At the main menu the pause flag is cleared
        // again.
        Phone.press(-6);
        Phone.press(-7);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 10;
            }
        });
        assertTrue(!GameScreen.paused);
    }
}
