/*
 * Walks the Buy screen twice. The first time the payment is refused and Try again is offered; the
 * second time Billing.paid is set and the send is reported as done. Back returns to the same
 * welcome text both times, so an attempt to buy never changes what the trial shows.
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

import com.cyreria.billing.Billing;

@RunWith(Phone.class)
public class BuyTest implements Texts {

    @Test
    public void buyingTellsWhetherItWasPaidAndLeavesTheTrialAsItIs() throws Exception {
        SkinnerMIDlet midlet = Phone.start();
        // Kept so that each Back can be checked to land on an unchanged welcome form.
        String welcome = text();

        select(BUTTON_BUY_LABEL);
        assertEquals(shown(BUY_TEXT) + "\n", text());
        assertTrue(text().contains(midlet.getAppProperty("PaymentText")));
        assertEquals(labels(BUTTON_OK_LABEL, BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());

        select(BUTTON_OK_LABEL); // the stand-in answers unpaid
        assertEquals(shown(ERROR_WHILE_SENDING_MESSAGE_TEXT) + "\n" + shown(MANUAL_SEND_TO_SHORT_NUMBER_TEXT) + "\n",
                text());
        assertTrue(text().contains(midlet.getAppProperty("PhoneNumber")));
        assertEquals(labels(BUTTON_TRY_AGAIN_LABEL, BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());
        select(BUTTON_BACK_LABEL);
        assertEquals(welcome, text());

        // Set on the shared static before the second attempt, so that from here the OK press ends
        // on the sent text with only Back and Exit.
        Billing.paid = true;
        select(BUTTON_BUY_LABEL);
        select(BUTTON_OK_LABEL);
        assertEquals(shown(MESSAGE_TO_SHORT_NUMBER_WAS_SEND_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());
        select(BUTTON_BACK_LABEL);
        assertEquals(welcome, text());
    }
}
