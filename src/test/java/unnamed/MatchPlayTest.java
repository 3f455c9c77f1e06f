package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.cyreria.Phone;

/**
 * One quick match played with keys, in order: the steps share the phone, each acting in a human
 * turn of its own or a fresh one (humanTurn). Keys: arrows (or 2/4/6/8) walk and aim, * jumps, left
 * soft opens the weapon grid, fire (5) confirms and, held, charges.
 */
@RunWith(Phone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchPlayTest extends MatchTestBase {

    @Test
    public void a_quickMatchFromTheMenuPitsAHumanTeamAgainstACpuTeam() throws Exception {
        quickMatch();
        assertEquals(2, GameWorld.teamCount);
        assertFalse(GameWorld.playerStates[0].isCpu);
        assertTrue(GameWorld.playerStates[1].isCpu);
        assertEquals(0, Engine.activeTeamIndex);
        assertEquals(100, current().health);
        startTurn();
        assertEquals(2, engine().gameState);
    }

    @Test
    public void b_theWormWalksBothWays() throws Exception {
        humanTurn();
        log("walk from " + describe(current()));
        // First towards the side with ground within 30 px below for 40 px ahead, then back.
        int x = current().body.position.x >> 12;
        int y = current().body.position.y >> 12;
        int right = 1;
        for (int dx = 4; dx <= 40 && right == 1; dx += 4) {
            boolean ground = false;
            for (int dy = 0; dy < 40 && !ground; dy += 2) {
                ground = solid(x + dx, y + dy);
            }
            right = ground ? 1 : 0;
        }
        for (int i = 0; i < 2; i++) {
            boolean toRight = (i == 0) == (right == 1);
            x = current().body.position.x;
            hold(toRight ? -4 : -3, 300);
            log("walked " + (toRight ? "right" : "left") + " to " + describe(current()) + " state=" + engine().gameState);
            assertTrue("walked", toRight ? current().body.position.x > x : current().body.position.x < x);
            assertEquals(toRight ? 0 : 1, current().flags & 1);
        }
    }

    @Test
    public void c_theWormJumpsAndFallsBackToTheGround() throws Exception {
        humanTurn();
        final Unit worm = current();
        final int y = worm.body.position.y;
        hold(42, 80);
        final int[] top = { y };
        waitFor(new Phone.Condition() {
            public boolean holds() {
                top[0] = Math.min(top[0], worm.body.position.y);
                return top[0] < y - (10 << 12) && (worm.flags & 2) == 2;
            }
        });
        log("jumped to " + (top[0] >> 12) + ", landed " + describe(worm) + " state=" + engine().gameState);
        assertTrue("rose", top[0] < y - (10 << 12));
        assertEquals(2, engine().gameState);
    }

    @Test
    public void d_theAimMovesUpAndDown() throws Exception {
        humanTurn();
        int aim = Engine.aimAngle;
        hold(-1, 300);
        assertTrue(Engine.aimAngle > aim);
        aim = Engine.aimAngle;
        hold(-2, 300);
        assertTrue(Engine.aimAngle < aim);
    }

    @Test
    public void e_theWeaponGridOpensAndAWeaponIsChosen() throws Exception {
        // Slot 7 (bazooka, type 13 charged) has unlimited stock and no round delay.
        humanTurn();
        assertTrue(team().weaponCounts[7] != 0);
        chooseWeapon(4);
        chooseWeapon(7);
        assertEquals(7, team().cursor);
        assertEquals(2, engine().gameState);
    }

    @Test
    public void f_aLaunchedWeaponFliesUnderGravityAndWindAndCarvesTheTerrainAndHurtsWorms() throws Exception {
        humanTurn();
        chooseWeapon(7);
        final Unit worm = current();
        final int health = worm.health;
        hold(-1, 2500);
        assertEquals(90, Engine.aimAngle);
        // The wind of the turn, set to a light breeze to the right so the shell lands close by.
        ActionHandler.wind.x = 12 << 12;
        int bits = terrainBits();
        hold(-5, 350);
        assertEquals(7, engine().gameState);
        final Unit shell = Engine.activeUnit;
        assertEquals(13, shell.kind);
        final int[] first = { shell.body.velocity.x, shell.body.velocity.y };
        final int[] last = new int[2];
        waitFor(new Phone.Condition() {
            public boolean holds() {
                // Read before the flags: a touch (4) or the water (0x80) is flagged before the
                // bounce or stop changes the velocity.
                int x = shell.body.velocity.x;
                int y = shell.body.velocity.y;
                if ((shell.flags & (4 | 8 | 0x80)) == 0 && shell.kind == 13) {
                    last[0] = x;
                    last[1] = y;
                    return false;
                }
                return true;
            }
        });
        assertTrue("gravity pulls it down", last[1] > first[1]);
        assertTrue("the wind pushes it right", last[0] > first[0]);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return worm.healthChange != 0 || engine().gameState == 15;
            }
        });
        assertTrue("a hole", terrainBits() < bits);
        waitState(15);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return worm.healthChange == 0;
            }
        });
        assertTrue("health dropped: " + worm.health, worm.health < health);
    }

    @Test
    public void g_theTurnPassesToTheCpuWhichAimsAndFiresByItself() throws Exception {
        // After the shot above, or else once the human turn's clock runs out. States 29-30 turn
        // the aim and fire (a shell, a blow or a jump: each counts in attacksUsed). A CPU that
        // finds no shot walks or passes; then the next human turn's clock is cut short and the
        // CPU tries again.
        final boolean[] aimed = new boolean[1];
        final boolean[] fired = new boolean[1];
        for (int turn = 0; turn < 3 && !fired[0]; turn++) {
            if (turn > 0) {
                startTurn();
                setTurnTimeLeft(1);
            }
            waitFor(new Phone.Condition() {
                public boolean holds() {
                    return Engine.activeTeamIndex == 1;
                }
            }, 150000);
            // Back to the human team, waiting for a key.
            waitFor(new Phone.Condition() {
                public boolean holds() {
                    if (Engine.activeTeamIndex == 1) {
                        aimed[0] |= engine().gameState == 29 || engine().gameState == 30;
                        fired[0] |= Engine.attacksUsed > 0;
                    }
                    return Engine.activeTeamIndex == 0 && engine().gameState == 16;
                }
            });
            log("CPU turn " + turn + ": aimed " + aimed[0] + ", fired " + fired[0]);
        }
        assertTrue("fired", fired[0]);
        assertTrue("aimed", aimed[0]);
    }
}
