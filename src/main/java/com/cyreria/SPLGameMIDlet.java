/*
 * Gives the game a MIDlet-shaped base whose static helpers forward display switching, lifecycle
 * signals, descriptor properties, platform requests and permission checks to the shared
 * SkinnerMIDlet.instance and SkinnerMIDlet.display; subclasses only supply startApp, pauseApp and
 * destroyApp.
 */
package com.cyreria;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public abstract class SPLGameMIDlet implements Constants {
    private static boolean notifyDestroyedPerformed = false;

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    public static Display getMIDletDisplay(SPLGameMIDlet midlet) {
        return SkinnerMIDlet.display;
    }

    /**
     * Answers null while the demo's own screen, recognised by a title equal to demoTitle, is
     * showing, so that screen is never handed out to the game.
     */
    public static Displayable getCurrentDisplayable() {
        return SkinnerMIDlet.instance.demoTitle.equals(SkinnerMIDlet.display.getCurrent().getTitle()) ?
                null : SkinnerMIDlet.display.getCurrent();
    }

    public static void setCurrentDisplayable(Displayable displayable) {
        SkinnerMIDlet.display.setCurrent(displayable);
    }

    /**
     * Acts at most once: a demo that is not activated is torn down with destroyApp(true), an
     * activated one calls the host's notifyDestroyed, and later calls find the flag set and do
     * nothing.
     */
    public static void notifyDestroyed() {
        if (!notifyDestroyedPerformed) {
            if (!SkinnerMIDlet.instance.demoActivated)
                SkinnerMIDlet.instance.destroyApp(true);
            else
                SkinnerMIDlet.instance.notifyDestroyed();

            notifyDestroyedPerformed = true;
        }
    }

    public static void notifyPaused() {
        SkinnerMIDlet.instance.notifyPaused();
    }

    public String getAppProperty(String key) {
        return SkinnerMIDlet.instance.getAppProperty(key);
    }

    public static void resumeRequest() {
        SkinnerMIDlet.instance.resumeRequest();
    }

    public static boolean platformRequest(String url) {
        try {
            return SkinnerMIDlet.instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public static int checkPermission(String permission) {
        return SkinnerMIDlet.instance.checkPermission(permission);
    }
}
