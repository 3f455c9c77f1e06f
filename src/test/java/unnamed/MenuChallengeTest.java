package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/**
 * Multiplayer > hot-seat challenge: the setup picks the challenges and the player count, each
 * player's turn is briefed and its result listed, and after the last turn the ranking shows.
 */
@RunWith(Phone.class)
public class MenuChallengeTest extends MatchTestBase {

    @Test
    public void twoPlayersTakeTheirTurnsAndTheFasterOneIsRanked() throws Exception {
        game = Phone.toMainMenu(BACK);
        go(3, RIGHT, FIRE);
        go(19, RIGHT, FIRE);
        assertEquals(1, GameWorld.chosenChallenges);
        assertEquals(3, GameWorld.challengePlayers);

        // Row 5 (up from row 0): the player count steps 2 -> 3 -> 4 and back, no further.
        keys(UP, RIGHT, RIGHT, RIGHT);
        assertEquals(15, GameWorld.challengePlayers);
        keys(LEFT, LEFT, LEFT);
        assertEquals(3, GameWorld.challengePlayers);
        // Row 0: challenge 1 switched off, the start is refused; on again.
        keys(DOWN, RIGHT);
        assertEquals(0, GameWorld.chosenChallenges);
        keys(FIRE);
        assertEquals(19, screen());
        keys(LEFT);
        assertEquals(1, GameWorld.chosenChallenges);

        // Start: two players yet to play, player 0 first; results, then the briefing.
        go(20, FIRE);
        assertArrayEquals(new int[] { -1, -1 }, GameWorld.challengeResults);
        assertEquals(1, GameWorld.challengeNumber);
        assertEquals(0, GameWorld.challengePlayer);
        go(9, FIRE);
        keys(FIRE);
        waitPlayerTurn();
        assertTrue(GameWorld.challengeMode);
        assertEquals(1, GameWorld.teamCount);
        assertEquals(1, GameWorld.playerStates[0].slotCount);

        // Player 0 reaches the challenge's crate at once: success, the seconds left are kept.
        Unit worm = current();
        Unit crate = null;
        for (int i = 0; i < engine().sceneManager.objects.size; i++) {
            Unit u = (Unit) engine().sceneManager.objects.get(i);
            if (u != null && u.kind == 6 && u.itemId == 48) {
                crate = u;
            }
        }
        crate.body.position.x = worm.body.position.x;
        crate.body.position.y = worm.body.position.y;
        waitState(11);
        assertEquals(2, engine().resultType);
        int secondsLeft = GameWorld.challengeResults[0];
        assertTrue(secondsLeft > 100 && secondsLeft <= 120);
        keys(NEXT);
        MenuDriver.waitState(10);
        assertEquals(20, screen());
        assertEquals(1, GameWorld.challengePlayer);
        assertEquals(1, GameWorld.teamIds[0]);

        // Player 1 is hurt: the challenge is failed (X on the results).
        go(9, FIRE);
        keys(FIRE);
        waitPlayerTurn();
        current().healthChange = -10;
        waitState(11);
        assertEquals(3, engine().resultType);
        assertArrayEquals(new int[] { secondsLeft, -2 }, GameWorld.challengeResults);

        // No challenge left: the ranking, player 0 with the star; then back to a fresh setup.
        keys(NEXT);
        MenuDriver.waitState(10);
        assertEquals(21, screen());
        assertArrayEquals(new byte[] { 1, 0 }, GameWorld.challengeWins);
        go(3, FIRE);
        assertEquals(1, GameWorld.chosenChallenges);
        assertEquals(3, GameWorld.challengePlayers);
        assertEquals(2, GameWorld.challengeResults.length);
    }

    /** Waits for the match, then takes the turn so the worm waits for input. */
    private static void waitPlayerTurn() throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 13 && game.engine.gameState == 16;
            }
        });
        startTurn();
    }
}
