package com.cyreria;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.hamcrest.Matcher;
import org.junit.Test;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.GameScreen;

/**
 * Runs a test class on a headless MicroEmulator phone, as the phone runs the game: SkinnerMIDlet is
 * started from the built classes with the built JAD, and the test class is loaded by the same
 * MIDlet class loader, so it sees the MIDlet's own classes and statics. Tests written for it use
 * no lambdas (the emulator's class rewriter reads Java 6 bytecode).
 */
public class Phone extends BlockJUnit4ClassRunner {

    public Phone(Class<?> testClass) throws InitializationError {
        super(onPhone(testClass));
    }

    private static Class<?> onPhone(Class<?> testClass) throws InitializationError {
        try {
            Headless.main(new String[] { "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                    "--propertiesjad", System.getProperty("jad", "target/worms2007.jad"), "com.cyreria.SkinnerMIDlet" });
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit's own classes stay the runner's, so the test's annotations and asserts are seen.
            for (Class<?> library : new Class<?>[] { Test.class, Matcher.class }) {
                ZipFile jar = new ZipFile(new File(library.getProtectionDomain().getCodeSource().getLocation().toURI()));
                for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    if (name.endsWith(".class")) {
                        loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
                jar.close();
            }
            // So do the emulator's classes the tests reach, so that a test sees the phone the MIDlet runs on.
            for (Class<?> phone : new Class<?>[] { MIDletBridge.class, MIDletContext.class, MIDletAccess.class,
                    MicroEmulator.class, RecordStoreManager.class, Common.class, Launcher.class, DeviceFactory.class,
                    org.microemu.device.Device.class, InputMethod.class, J2SEInputMethod.class,
                    J2SEButton.class }) {
                loader.disableClassPreporcessing(phone.getName());
            }
            return Class.forName(testClass.getName(), true, loader);
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /** The MIDlet the runner started, once it shows its first screen. */
    public static SkinnerMIDlet start() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return SkinnerMIDlet.display != null && SkinnerMIDlet.display.getCurrent() != null;
            }
        });
        return SkinnerMIDlet.instance;
    }

    /** Presses Start on the welcome form and waits for the game's canvas. */
    public static GameScreen startGame() throws Exception {
        start().displayManager.performAction(Texts.BUTTON_START_LABEL);
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof GameScreen;
            }
        });
        return (GameScreen) current();
    }

    /** Starts the game, answers the sound prompt with a soft key and waits for the main menu. */
    public static GameScreen toMainMenu(int softKey) throws Exception {
        final GameScreen game = startGame();
        press(softKey);
        waitFor(new Condition() {
            public boolean holds() {
                return game.state == 10;
            }
        });
        return game;
    }

    /** One key press on the game canvas, held for a few frames as a finger would. */
    public static void press(int keyCode) throws Exception {
        GameScreen game = (GameScreen) current();
        game.keyPressed(keyCode);
        Thread.sleep(250);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    public static Displayable current() {
        return SkinnerMIDlet.display.getCurrent();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    // The trial's screens. These work on the running MIDlet's screen, also after launchAgain.

    /**
     * Launches the suite again on the same phone and record store, as the user does after the last
     * run; the phone ends a run still going first. As on the phone, the new run has classes and
     * statics of its own: watch it through screen(), not through SkinnerMIDlet's statics.
     */
    public static void launchAgain() throws Exception {
        final MIDlet last = MIDletBridge.getCurrentMIDlet();
        device().phone.initMIDlet(true);
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != last && screen() != null;
            }
        });
    }

    /** As launchAgain, after the phone was switched off during the last run, which so got no destroyApp. */
    public static void launchAfterSwitchOff() throws Exception {
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(null);
        launchAgain();
    }

    /** The running MIDlet's current screen. */
    public static Displayable screen() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** The wrapper's text at index with its expressions filled in, as the first run fills them in. */
    public static String shown(int index) {
        return SkinnerMIDlet.instance.processText(SkinnerMIDlet.instance.stringUtils.getString(index));
    }

    /** The labels of the wrapper's texts at indices. */
    public static List<String> labels(int... indices) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < indices.length; i++) {
            labels.add(SkinnerMIDlet.instance.stringUtils.getString(indices[i]));
        }
        return labels;
    }

    /** The text the current form shows: its string items, each ended by a newline. */
    public static String text() {
        Form form = (Form) screen();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** The number field of the current form. */
    public static TextField numberField() {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no number field");
    }

    /** The labels of the current screen's commands, in the order they were added. */
    public static List<String> commands() throws Exception {
        List<String> labels = new ArrayList<String>();
        for (Object command : (Vector<?>) call(screen(), "getCommands")) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    /**
     * Selects the current screen's command labelled with the wrapper's text at index, as the phone
     * does: on the phone's event thread, through the screen's listener. Returns once the screen it
     * leads to is shown.
     */
    public static void select(int index) throws Exception {
        final Displayable screen = screen();
        String label = SkinnerMIDlet.instance.stringUtils.getString(index);
        for (Object command : (Vector<?>) call(screen, "getCommands")) {
            if (((Command) command).getLabel().equals(label)) {
                final Command selected = (Command) command;
                final CommandListener listener = (CommandListener) call(screen, "getCommandListener");
                onEventThread(new Runnable() {
                    public void run() {
                        listener.commandAction(selected, screen);
                    }
                });
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on the screen, only " + commands());
    }

    /** Waits until the phone has handled its queued events, such as a change of screen. */
    public static void settle() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** Runs action on the phone's event thread, after the events queued there, and waits for it. */
    public static void onEventThread(final Runnable action) throws Exception {
        final boolean[] done = new boolean[1];
        final Throwable[] failure = new Throwable[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    private static Object call(Displayable screen, String name) throws Exception {
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }

    /** The phone as the MIDlet sees it, put between the two on the first call. */
    public static Device device() {
        if (!(MIDletBridge.getMicroEmulator() instanceof Device)) {
            MIDletBridge.setMicroEmulator(new Device((Common) MIDletBridge.getMicroEmulator()));
        }
        return (Device) MIDletBridge.getMicroEmulator();
    }

    /** Counts the MIDlet's exits and takes its URL requests. */
    public static class Device implements MicroEmulator {
        final Common phone;
        public int exits;
        public String requestedUrl;
        /** When set, URL requests fail as on a phone that cannot open them. */
        public boolean refuseRequests;

        Device(Common phone) {
            this.phone = phone;
        }

        public void notifyDestroyed(MIDletContext context) {
            exits++;
            phone.notifyDestroyed(context);
        }

        public boolean platformRequest(String url) {
            requestedUrl = url;
            if (refuseRequests) {
                Device.<RuntimeException> raise(new ConnectionNotFoundException(url));
            }
            return phone.platformRequest(url);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable t) throws T {
            throw (T) t;
        }

        public RecordStoreManager getRecordStoreManager() {
            return phone.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return phone.getLauncher();
        }

        public String getAppProperty(String key) {
            return phone.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return phone.getResourceAsStream(name);
        }

        public void destroyMIDletContext(MIDletContext context) {
            phone.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return phone.checkPermission(permission);
        }
    }
}
