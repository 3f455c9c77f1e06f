/*
 * Checks More games both ways. First the device takes the request and records the SiteUrl
 * property, and the wapsite text is shown. Then, with requests refused, the cannot-open text is
 * shown instead. Back and Exit are the commands both times.
 */
package com.cyreria;

import static com.cyreria.Phone.commands;
import static com.cyreria.Phone.labels;
import static com.cyreria.Phone.select;
import static com.cyreria.Phone.shown;
import static com.cyreria.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class MoreGamesTest implements Texts {

    @Test
    public void moreGamesOpensTheSiteOrSaysItCannot() throws Exception {
        SkinnerMIDlet midlet = Phone.start();
        Phone.Device phone = Phone.device();
        select(BUTTON_MORE_GAMES_LABEL);
        assertEquals(midlet.getAppProperty("SiteUrl"), phone.requestedUrl);
        assertEquals(shown(GO_TO_WAPSITE_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());

        // Back first, so the second try starts again from the welcome form, where More games is
        // offered.
        select(BUTTON_BACK_LABEL);
        phone.refuseRequests = true;
        select(BUTTON_MORE_GAMES_LABEL);
        assertEquals(shown(CANNOT_GO_TO_PAGE) + "\n", text());
        assertEquals(labels(BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());
    }
}
