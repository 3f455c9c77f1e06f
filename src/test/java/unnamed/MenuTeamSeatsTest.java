package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/** Team setup with an empty seat between two teams: the teams are packed and the match starts. */
@RunWith(Phone.class)
public class MenuTeamSeatsTest {

    @Test
    public void aTeamInTheThirdSeatPlaysWhenTheSecondIsEmpty() throws Exception {
        Phone.toMainMenu(BACK);
        go(3, RIGHT, FIRE);
        go(4, FIRE);
        // The third seat's type: down to it, then fire, four steps down and fire.
        keys(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(4, GameWorld.teamIds[2]);
        assertEquals(9, GameWorld.teamIds[1]);
        // The empty second seat's colour cycled round to the first team's.
        keys(UP, RIGHT, FIRE, FIRE, FIRE);
        assertEquals(GameWorld.teamAlliances[0], GameWorld.teamAlliances[1]);

        keys(NEXT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game().state == 13 && game().engine.gameState == 16;
            }
        });
        assertEquals(2, GameWorld.teamCount);
        assertEquals(GameWorld.teamAlliances[2], GameWorld.playerStates[1].alliance);
        assertEquals(0, Engine.activeTeamIndex);
    }
}
