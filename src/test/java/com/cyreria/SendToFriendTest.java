package com.cyreria;

import static com.cyreria.Phone.commands;
import static com.cyreria.Phone.labels;
import static com.cyreria.Phone.select;
import static com.cyreria.Phone.shown;
import static com.cyreria.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class SendToFriendTest implements Texts {

    @Test
    public void aNumberIsAskedForAndTheMessageSentToIt() throws Exception {
        SkinnerMIDlet midlet = Phone.start();
        select(BUTTON_SEND_TO_FRIEND_LABEL);
        assertTrue(text().contains(shown(NUMBER)));
        assertEquals("", Phone.numberField().getString());
        assertEquals(labels(BUTTON_OK_LABEL, BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());

        select(BUTTON_OK_LABEL);
        assertTrue(text().contains(shown(EMPTY_NUMBER_FIELD_TEXT)));
        assertEquals(labels(BUTTON_OK_LABEL, BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());

        Phone.numberField().setString("5551234");
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream(); // what the messaging stand-in was given
        System.setOut(new PrintStream(sent, true));
        try {
            select(BUTTON_OK_LABEL);
        } finally {
            System.setOut(out);
        }
        assertTrue(sent.toString(), sent.toString().contains("5551234: " + midlet.getAppProperty("FriendText")));
        assertEquals(shown(MESSAGE_TO_FRIEND_WAS_SEND_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());
    }
}
