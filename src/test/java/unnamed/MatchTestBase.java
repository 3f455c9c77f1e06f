package unnamed;

import com.cyreria.Phone;

/**
 * Helpers for match tests: a quick match started from the main menu with the keys a player uses,
 * keys held for a while, and waits on the engine's state.
 */
public abstract class MatchTestBase {

    protected static GameScreen game;

    /** Main menu, fire on tile 0 (game modes), fire on option 0: a human team against a CPU team. */
    protected static GameScreen quickMatch() throws Exception {
        game = Phone.toMainMenu(-6);
        return startQuickMatch();
    }

    /** From the main menu. */
    protected static GameScreen startQuickMatch() throws Exception {
        Phone.press(-5);
        Phone.press(-5);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 13 && game.loader.gameState == 16;
            }
        });
        return game;
    }

    protected static Engine engine() {
        return game.loader;
    }

    /** The unit whose turn it is. */
    protected static Unit current() {
        return GameWorld.playerStates[Engine.activeTeamIndex].current;
    }

    protected static StagePlacement team() {
        return GameWorld.playerStates[Engine.activeTeamIndex];
    }

    /** Holds a key down for ms milliseconds, then lets it go. */
    protected static void hold(int keyCode, long ms) throws Exception {
        game.keyPressed(keyCode);
        Thread.sleep(ms);
        game.keyReleased(keyCode);
        Thread.sleep(200);
    }

    protected static void waitState(final int state) throws Exception {
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.loader.gameState == state;
            }
        });
    }

    protected static void waitFor(Phone.Condition c) throws Exception {
        waitFor(c, 60000);
    }

    /** Like Phone.waitFor with a timeout of its own; on timeout it tells where the match stands. */
    protected static void waitFor(Phone.Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: game state " + game.state + ", engine state "
                        + (game.loader == null ? -1 : game.loader.gameState) + ", team " + Engine.activeTeamIndex
                        + ", unit " + describe(current()));
            }
            Thread.sleep(20);
        }
    }

    /** Leaves state 16 (turn announced) for state 2 with a key that does nothing else there. */
    protected static void takeTurn() throws Exception {
        hold(-1, 100);
        waitState(2);
        hold(-2, 100);
    }

    /** Opens the weapon grid (left soft), steps right to the slot and confirms with fire. */
    protected static void chooseWeapon(int slot) throws Exception {
        hold(-6, 100);
        waitState(3);
        java.lang.reflect.Field f = Engine.class.getDeclaredField("selectedSlot");
        f.setAccessible(true);
        int from = ((Byte) f.get(null)).intValue();
        for (int i = 0; i < (slot - from + 49) % 49; i++) {
            hold(-4, 60);
        }
        hold(-5, 100);
    }

    /** Set terrain bits of the level (1 bit = 2 x 2 px). */
    protected static int terrainBits() {
        int n = 0;
        for (int r = 0; r < Level.collisionBits.length; r++) {
            for (int w = 0; w < Level.collisionBits[r].length; w++) {
                n += Integer.bitCount(Level.collisionBits[r][w]);
            }
        }
        return n;
    }

    /** The first object of the kind in the match, or null. */
    protected static Unit find(int kind) {
        ActionHandler h = game.loader.sceneManager;
        for (int i = 0; i < h.objects.size; i++) {
            Unit u = (Unit) h.objects.get(i);
            if (u != null && u.kind == kind) {
                return u;
            }
        }
        return null;
    }

    protected static void log(String s) {
        System.out.println("MATCH " + s);
    }

    protected static String describe(Unit u) {
        return "kind=" + u.kind + " x=" + (u.body.position.x >> 12) + " y=" + (u.body.position.y >> 12) + " vx="
                + u.body.velocity.x + " vy=" + u.body.velocity.y + " flags=" + Integer.toHexString(u.flags)
                + " phase=" + u.phase + " value=" + u.value;
    }
}
