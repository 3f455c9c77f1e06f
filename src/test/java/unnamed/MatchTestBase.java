package unnamed;

import com.cyreria.Phone;

/**
 * Helpers for match tests: a quick match started from the main menu with the keys a player uses,
 * keys held (MenuDriver.hold) until a frame has seen them, and waits on the engine's state.
 */
public abstract class MatchTestBase extends MenuDriver {

    protected static GameScreen game;

    /** The team setup screen's turn-length choice (GameWorld.turnLengthIndex) for 90 s turns. */
    protected static final int LONG_TURNS = 5;

    private static final int[] TURN_SECONDS = { 15, 20, 30, 45, 60, 90 };

    /** Main menu, fire on tile 0 (game modes), fire on option 0: a human team against a CPU team. */
    protected static GameScreen quickMatch() throws Exception {
        game = Phone.toMainMenu(-6);
        return startQuickMatch(LONG_TURNS);
    }

    /**
     * From the main menu, with turns of the given turn-length choice (0..5: 15, 20, 30, 45, 60 or
     * 90 s). The quick match start resets the choice to 45 s, so it is set while the level builds,
     * before the first turn's clock is set.
     */
    protected static GameScreen startQuickMatch(int turnLength) throws Exception {
        Phone.press(-5);
        Phone.press(-5);
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 11 || game.state == 12 || game.state == 13;
            }
        });
        GameWorld.turnLengthIndex = (byte) turnLength;
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 13 && game.engine.gameState == 16;
            }
        });
        org.junit.Assert.assertEquals("turn clock", TURN_SECONDS[turnLength], turnTimeLeft());
        return game;
    }

    /** Seconds left on the turn clock. */
    protected static int turnTimeLeft() throws Exception {
        return turnClock().getInt(null);
    }

    protected static void setTurnTimeLeft(int seconds) throws Exception {
        turnClock().setInt(null, seconds);
    }

    private static java.lang.reflect.Field turnClock() throws Exception {
        java.lang.reflect.Field f = Engine.class.getDeclaredField("turnTimeLeft");
        f.setAccessible(true);
        return f;
    }

    /**
     * A human turn to act in: the one running if its worm waits for input on the ground with 30 s
     * or more on the clock, otherwise the next one, started.
     */
    protected static void humanTurn() throws Exception {
        if (game == null) {
            quickMatch();
        }
        if (Engine.activeTeamIndex == 0 && engine().gameState == 2 && (current().flags & 2) == 2
                && turnTimeLeft() >= 30) {
            return;
        }
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return Engine.activeTeamIndex == 0 && engine().gameState == 16;
            }
        }, 180000);
        startTurn();
    }

    /** True where the level has terrain (1 bit = 2 x 2 px). */
    protected static boolean solid(int x, int y) {
        return x >= 0 && x < 768 && y >= 0 && (y >> 1) < Level.collisionBits.length
                && (Level.collisionBits[y >> 1][(x >> 1) / 32] & 1 << ((x >> 1) % 32)) != 0;
    }

    protected static Engine engine() {
        return game.engine;
    }

    /** The unit whose turn it is. */
    protected static Unit current() {
        return GameWorld.playerStates[Engine.activeTeamIndex].current;
    }

    protected static StagePlacement team() {
        return GameWorld.playerStates[Engine.activeTeamIndex];
    }

    public static void waitState(final int state) throws Exception {
        waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.engine.gameState == state;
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
                        + (game.engine == null ? -1 : game.engine.gameState) + ", team " + Engine.activeTeamIndex
                        + ", unit " + describe(current()) + busy());
            }
            Thread.sleep(20);
        }
    }

    /** Opens the weapon grid (left soft), steps the shorter way round to the slot and confirms with fire. */
    protected static void chooseWeapon(int slot) throws Exception {
        // Pressed again if a press is lost, as a player would (seen once in many runs).
        for (int i = 0; i < 5 && engine().gameState != 3; i++) {
            hold(-6, 100);
        }
        waitState(3);
        java.lang.reflect.Field f = Engine.class.getDeclaredField("selectedSlot");
        f.setAccessible(true);
        int steps = (slot - ((Byte) f.get(null)).intValue() + 49) % 49;
        for (int i = 0; i < Math.min(steps, 49 - steps); i++) {
            hold(steps <= 24 ? -4 : -3, 0);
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
        ActionHandler h = game.engine.sceneManager;
        for (int i = 0; i < h.objects.size; i++) {
            Unit u = (Unit) h.objects.get(i);
            if (u != null && u.kind == kind) {
                return u;
            }
        }
        return null;
    }

    /** The objects still busy (0x8000), which hold state 15 until they settle. */
    private static String busy() {
        String s = "";
        ActionHandler h = game.engine == null ? null : game.engine.sceneManager;
        for (int i = 0; h != null && i < h.objects.size; i++) {
            Unit u = (Unit) h.objects.get(i);
            if (u != null && (u.flags & 0x8000) != 0) {
                s += "; busy " + describe(u);
            }
        }
        return s;
    }

    protected static void log(String s) {
        System.out.println("MATCH " + s);
    }

    protected static String describe(Unit u) {
        return "kind=" + u.kind + " x=" + (u.body.position.x >> 12) + " y=" + (u.body.position.y >> 12) + " vx="
                + u.body.velocity.x + " vy=" + u.body.velocity.y + " flags=" + Integer.toHexString(u.flags)
                + " phase=" + u.phase + " health=" + u.health;
    }
}
