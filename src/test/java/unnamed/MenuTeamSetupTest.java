package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/**
 * Multiplayer > team setup: a team's type, colour and worm count set with the keys play in the
 * match; a start with one team, or with two teams of one colour, is refused.
 */
@RunWith(Phone.class)
public class MenuTeamSetupTest {

    @Test
    public void aTeamSetUpWithTheKeysPlaysInTheMatch() throws Exception {
        Phone.toMainMenu(BACK);
        go(3, RIGHT, FIRE);
        go(4, FIRE);
        assertEquals(1, cursor("cursorPos"));

        // Only team 0 is set up: next does not start a match.
        keys(NEXT);
        assertEquals(10, game().state);
        assertEquals(4, screen());

        // Team 1's type: fire starts adjusting, down steps past the type team 0 holds.
        keys(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(4, GameWorld.teamIds[1]);

        // Team 1's colour: cycled round to team 0's colour the start is refused again.
        keys(RIGHT);
        assertEquals(9, cursor("cursorPos"));
        keys(FIRE, FIRE, FIRE);
        assertEquals(0, GameWorld.teamAlliances[1]);
        keys(NEXT);
        assertEquals(10, game().state);
        keys(FIRE, FIRE);
        assertEquals(2, GameWorld.teamAlliances[1]);

        // Team 1's worms: a new team starts with one, each fire adds one.
        keys(RIGHT, FIRE, FIRE);
        assertEquals(13, cursor("cursorPos"));
        assertEquals(3, GameWorld.teamSizes[1]);

        keys(NEXT);
        waitState(13);
        assertEquals(2, GameWorld.teamCount);
        StagePlacement cpu = GameWorld.playerStates[1];
        assertTrue(cpu.isCpu);
        assertEquals(game().gameWorld.labelStrings[4 * 5], cpu.teamName);
        assertEquals(2, cpu.alliance);
        assertEquals(3, cpu.slotCount);
        assertEquals(4, GameWorld.playerStates[0].slotCount);
    }
}
