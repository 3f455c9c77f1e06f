package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;

import com.cyreria.Phone;
import com.cyreria.SkinnerMIDlet;

/**
 * Keys and looks for the menu tests: presses go through GameScreen's key handlers as a finger's
 * would, and the menu screen is read from PlayScreen's own state.
 */
public class MenuDriver {
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, BACK = -6, NEXT = -7;

    /** Descriptor lines that replace the built JAD's lines of the same key, for a variant build. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Jad {
        String[] value();
    }

    /** Phone with the variant descriptor the test class names in @Jad. */
    public static class VariantPhone extends Phone {
        public VariantPhone(Class<?> testClass) throws InitializationError {
            super(withJad(testClass));
        }

        private static Class<?> withJad(Class<?> testClass) throws InitializationError {
            try {
                List<String> lines = Files.readAllLines(new File(System.getProperty("jad", "target/worms2007.jad")).toPath());
                for (String set : testClass.getAnnotation(Jad.class).value()) {
                    String key = set.substring(0, set.indexOf(':') + 1);
                    for (int i = 0; i < lines.size(); i++) {
                        if (lines.get(i).startsWith(key)) {
                            lines.set(i, set);
                        }
                    }
                }
                File jad = File.createTempFile(testClass.getSimpleName(), ".jad");
                jad.deleteOnExit();
                Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
                for (String line : lines) {
                    out.write(line + "\n");
                }
                out.close();
                System.setProperty("jad", jad.getPath());
                return testClass;
            } catch (Exception e) {
                throw new InitializationError(e);
            }
        }
    }

    public static GameScreen game() {
        return (GameScreen) Phone.current();
    }

    /** PlayScreen's current screen id (menus.md 1.2). */
    public static int screen() throws Exception {
        return ((Integer) field("screenId").get(null)).intValue();
    }

    public static int cursor(String name) throws Exception {
        return ((Number) field(name).get(null)).intValue();
    }

    public static boolean flag(String name) throws Exception {
        return field(name).getBoolean(null);
    }

    private static Field field(String name) throws Exception {
        Field f = PlayScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses each key in turn. */
    public static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Phone.press(codes[i]);
        }
    }

    public static void waitScreen(final int id) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return screen() == id;
            }
        });
    }

    public static void waitState(final int state) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game().state == state;
            }
        });
    }

    /**
     * Holds a key down for at least ms milliseconds and until a whole frame has run with it down,
     * however slow the frames are, then lets it go and waits for a frame to see that too.
     */
    public static void hold(int keyCode, long ms) throws Exception {
        long frame = BaseCanvas.frameCount;
        game().keyPressed(keyCode);
        Thread.sleep(ms);
        frames(frame + 2);
        game().keyReleased(keyCode);
        frames(BaseCanvas.frameCount + 2);
    }

    private static void frames(final long count) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return BaseCanvas.frameCount >= count;
            }
        });
    }

    /**
     * Ends the wait at the start of a human turn (engine state 16) with key 0, which does nothing
     * in the input state, held until a frame sees it, and waits for input state 2.
     */
    public static void startTurn() throws Exception {
        for (int i = 0; i < 20 && game().engine.gameState == 16; i++) {
            hold(48, 100);
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game().engine.gameState == 2;
            }
        });
    }

    /** Keys, then the screen they must lead to. */
    public static void go(int id, int... codes) throws Exception {
        keys(codes);
        waitScreen(id);
    }

    /** True once the phone no longer runs the MIDlet. */
    public static boolean midletEnded() {
        return MIDletBridge.getCurrentMIDlet() != SkinnerMIDlet.instance;
    }
}
