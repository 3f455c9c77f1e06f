package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.MenuDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

/**
 * The gmgwt build with a link browser: the sixth tile opens GameUrl-en, its escapes undone, and
 * ends the MIDlet.
 */
@RunWith(MenuDriver.VariantPhone.class)
@MenuDriver.Jad({ "GameSelect: gmgwt", "GameLinkBrowser: TRUE", "GameUrl-en: \\u0068ttp://localhost:8080/games/en" })
public class MenuCarrierLinkTest {

    @Test
    public void theLinkTileOpensTheLinkAndEndsTheMidlet() throws Exception {
        Phone.device();
        Phone.toMainMenu(BACK);
        assertNotNull(GameWorld.carrierIconImage);
        keys(LEFT, FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return midletEnded() && Phone.device().requestedUrl != null;
            }
        });
        assertEquals("http://localhost:8080/games/en", Phone.device().requestedUrl);
    }
}
