// Plain stand-in for the phone's messaging (a device): it takes the message, prints it and reports
// it sent. It runs on the emulator's classpath, not inside the game jar.
package com.cyreria.messaging;

public class Messaging {
    /**
     * Sends text to number; returns true once the message is sent.
     */
    public static boolean send(String number, String text) {
        System.out.println("SMS to " + number + ": " + text);
        return true;
    }
}
