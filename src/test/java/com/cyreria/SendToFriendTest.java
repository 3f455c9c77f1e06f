/*
 * Tests the send-to-friend flow on the emulated phone. From the welcome screen the test opens the
 * number form and presses OK on an empty field. It then types a number through the emulator's own
 * input method and checks that the message for that number was printed to System.out. It ends on
 * the confirmation screen, where Back must return to the starting welcome text.
 */
package com.cyreria;

import static com.cyreria.Phone.commands;
import static com.cyreria.Phone.labels;
import static com.cyreria.Phone.select;
import static com.cyreria.Phone.shown;
import static com.cyreria.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

@RunWith(Phone.class)
public class SendToFriendTest implements Texts {

    @Test
    public void aNumberIsAskedForAndTheMessageSentToIt() throws Exception {
        SkinnerMIDlet midlet = Phone.start();
        // Kept so the final Back can be compared with the exact welcome text.
        String welcome = text();
        select(BUTTON_SEND_TO_FRIEND_LABEL);
        assertTrue(text().contains(shown(NUMBER)));
        assertEquals("", Phone.numberField().getString());
        assertEquals(labels(BUTTON_OK_LABEL, BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());

        select(BUTTON_OK_LABEL);
        // An empty number gives the error text, and the commands stay those of the form, so the
        // form stays open.
        assertTrue(text().contains(shown(EMPTY_NUMBER_FIELD_TEXT)));
        assertEquals(labels(BUTTON_OK_LABEL, BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());

        J2SEInputMethod keyboard = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (char key : "5551234".toCharArray()) { // typed on the computer's keyboard, as in the emulator window
            // The key character doubles as the key code, so getButton maps it the way a keystroke
            // in the emulator window would be mapped.
            J2SEButton button = keyboard.getButton(new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0, 0, key, key));
            keyboard.buttonPressed(button, key);
            keyboard.buttonReleased(button, key);
        }
        assertEquals("5551234", Phone.numberField().getString());
        // System.out is replaced only for this one OK. The finally block restores it even when
        // select throws, so later output is not captured.
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream(); // what the messaging stand-in was given
        // Autoflush pushes each printed line into the buffer straight away.
        System.setOut(new PrintStream(sent, true));
        try {
            select(BUTTON_OK_LABEL);
        } finally {
            System.setOut(out);
        }
        // The captured text is the failure message, so a failed run shows what was actually
        // printed.
        assertTrue(sent.toString(), sent.toString().contains("5551234: " + midlet.getAppProperty("FriendText")));
        assertEquals(shown(MESSAGE_TO_FRIEND_WAS_SEND_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL), commands());
        select(BUTTON_BACK_LABEL);
        assertEquals(welcome, text());
    }
}
