package com.cyreria;

import static com.cyreria.Phone.commands;
import static com.cyreria.Phone.labels;
import static com.cyreria.Phone.press;
import static com.cyreria.Phone.shown;
import static com.cyreria.Phone.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest implements Texts {

    @Test
    public void moreGamesOpensTheSiteOrSaysItCannot() throws Exception {
        SkinnerMIDlet midlet = Phone.start();
        press(BUTTON_MORE_GAMES_LABEL);
        assertEquals(midlet.getAppProperty("SiteUrl"), Phone.device.requestedUrl);
        assertEquals(shown(GO_TO_WAPSITE_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());

        press(BUTTON_BACK_LABEL);
        Phone.device.refuseRequests = true;
        press(BUTTON_MORE_GAMES_LABEL);
        assertEquals(shown(CANNOT_GO_TO_PAGE) + "\n", text());
        assertEquals(labels(BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());
    }
}
