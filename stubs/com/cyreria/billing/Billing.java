// Plain stand-in for the phone's billing service: it charges nothing and answers unpaid, unless a
// test sets paid. It runs on the emulator's classpath, not inside the game jar.
package com.cyreria.billing;

public class Billing {
    /** Only tests set this, from their own code; the wrapper never writes it. */
    public static boolean paid = false;

    /**
     * Asks the service to charge the purchase, sent as text to number; returns true once it is paid.
     */
    public static boolean pay(String number, String text) {
        return paid;
    }
}
