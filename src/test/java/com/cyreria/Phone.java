package com.cyreria;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.lcdui.Displayable;

import org.hamcrest.Matcher;
import org.junit.Test;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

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
}
