package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/** The gmgwo build with GameLinkBrowser FALSE: a sixth tile whose link shows the carrier splash. */
@RunWith(MenuDriver.VariantPhone.class)
@MenuDriver.Jad({ "GameSelect: gmgwo", "GameLinkBrowser: FALSE" })
public class MenuCarrierSplashTest {

    @Test
    public void theLinkTileShowsTheSplashAndItsKeyComesBack() throws Exception {
        Phone.toMainMenu(BACK);
        assertNotNull(GameWorld.carrierIconImage);
        assertNotNull(GameWorld.carrierSplashImage);
        // Six tiles: left from tile 0 wraps to the link tile 5, down from it to tile 1.
        keys(LEFT);
        assertEquals(5, cursor("menuIndex"));
        keys(DOWN);
        assertEquals(1, cursor("menuIndex"));
        keys(UP);
        go(126, FIRE);
        go(1, FIRE);
        assertEquals(0, cursor("menuIndex"));
    }
}
