/*
 * Runs the game's fixed-rate loop on its own thread and turns key events into a shared bit mask.
 * Subclasses supply update, render, onPause and onExit, and the loop calls them once per frame.
 * State is held in static fields that key handlers, visibility callbacks and the loop all read and
 * write. Call init before start, so that the screen size and currentScreen are set when the first
 * frame runs.
 */
package unnamed;

import com.cyreria.SPLGameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas implements Runnable {

  /**
   * Indices 0 to 11 map to keys 1 to 9, star, 0 and pound. The key handlers use them as a 3x3
   * direction pad, with 1, 3, 7 and 9 as diagonals and 5 as fire.
   */
  public int[] keyCodes =
      new int[] {
        KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9,
        KEY_STAR, KEY_NUM0, KEY_POUND
      };

  public static boolean resumePending = false;

  // bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 star, 64 zero, 128 pound, 256/512 soft keys
  public static int keyState = 0;

  /**
   * Counts presses and repeats since the last moment when no key was held; keyReleased resets it
   * to 0 once keyState is empty.
   */
  public static int keyCount = 0;

  /**
   * Set to 1 by every press and cleared only when a release leaves keyState at 0.
   */
  public static int inputPending = 0;

  public static int lastKey = 0;

  public Thread loopThread = null;

  /**
   * Cached on first draw; showNotify sets it to null so the next frame fetches a fresh Graphics.
   */
  private static Graphics screenGraphics;

  public static SceneLoader currentScreen;

  /**
   * The game canvas, for the tasks that SceneLoader runs (PauseTask, ResumeTask).
   */
  public static GameScreen gameScreen;

  public static boolean renderEnabled = false;

  public static boolean needsRedraw = false;

  public static boolean stopped = false;

  public static boolean visible = false;

  /**
   * Minimum milliseconds a frame spends busy-yielding before its extra 10 ms sleep.
   */
  public static long frameDelay;

  public static long frameStart;

  /**
   * Measured after the sleep, so it includes the 10 ms; about 72 ms or more with the default
   * delay.
   */
  public static long frameTime;

  public static long frameCount;

  public static int screenHeight;

  public static int screenWidth;

  public static String appVersion;

  public BaseCanvas() {
    super(false);
    int[] unusedState = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    String[] keyLabels =
        new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    this.loopThread = null;
    stopped = false;
    renderEnabled = false;
    renderEnabled = true;
    needsRedraw = true;
    visible = false;
    keyState = 0;
    keyCount = 0;
    inputPending = 0;
    lastKey = 0;
    // Combined with the 10 ms sleep in run, this gives frames of at least 72 ms, under 14 per
    // second.
    frameDelay = 62L;
    this.setFullScreenMode(true);
  }

  public abstract void onExit();

  public abstract void update();

  public abstract void render(Graphics g);

  /**
   * Any exception thrown inside the inner loop is swallowed, and the outer loop starts a new
   * frame, so the rest of the failing frame is skipped. Only the stopped flag ends the thread,
   * after onExit has run.
   */
  public final void run() {
    while(true) {
      try {
        while(true) {
          frameStart = System.currentTimeMillis();
          ++frameCount;
          if(stopped) {
            this.onExit();
            return;
          }

          // A return value of -1 from the current screen's update frees its resources and resets
          // ByteUtil before the subclass update runs.
          if(currentScreen != null && currentScreen.update() == -1) {
            currentScreen.release();
            ByteUtil.reset();
          }

          this.update();
          if(renderEnabled) {
            this.drawFrame();
          }

          // Yields instead of sleeping until frameDelay has passed since frameStart, so frame
          // length does not depend on how long update and render took.
          do {
            Thread.yield();
            if(System.currentTimeMillis() - frameStart > frameDelay) {
              break;
            }
          } while(true);

          Thread.sleep(10L);
          frameTime = System.currentTimeMillis() - frameStart;
        }
      } catch (Exception ignored) {
      }
    }
  }

  public final void drawFrame() {
    if(screenGraphics == null) {
      screenGraphics = this.getGraphics();
    }

    // needsRedraw is false while render runs and is set back afterwards, so it stays true between
    // frames. flushGraphics runs even when rendering is skipped.
    if(needsRedraw) {
      needsRedraw = false;
      this.render(screenGraphics);
      needsRedraw = true;
    }

    this.flushGraphics();
  }

  public final void start() {
    this.loopThread = new Thread(this);
    this.loopThread.start();
  }

  public abstract void onPause();

  /**
   * Only a hidden-to-visible change raises resumePending and drops the cached Graphics. Every call
   * clears keyState, so keys held across the change do not stay set.
   */
  public final void showNotify() {
    if(!visible) {
      resumePending = true;
      visible = true;
      screenGraphics = null;
      System.gc();
    }

    needsRedraw = true;
    keyState = 0;
  }

  /**
   * Does nothing once the loop is stopped; otherwise onPause runs only on a visible-to-hidden
   * change.
   */
  public final void hideNotify() {
    if(stopped) {
      return;
    }

    if(visible) {
      resumePending = true;
      this.onPause();
      visible = false;
    }

    needsRedraw = true;
    keyState = 0;
  }

  public final int getScreenHeight() {
    return this.getHeight();
  }

  /**
   * A direction press sets its bit and clears the opposite bit. For example, key 2 or code -1
   * clears bit 2 (down) and sets bit 1 (up). Diagonals set two bits and clear their two opposites,
   * so key 1 gives 5 (up and left). Soft keys -6 and -7 replace the whole mask with 256 or 512.
   */
  public void keyPressed(int keyCode) {
    lastKey = keyCode;

    if(lastKey != -6 && lastKey != -7) {
      this.getGameAction(keyCode);
    }

    if(lastKey == this.keyCodes[4] || lastKey == -5) {
      keyState |= 16;
    } else if(lastKey == this.keyCodes[9]) {
      keyState |= 32;
    } else if(lastKey == this.keyCodes[10]) {
      keyState |= 64;
    } else if(lastKey == this.keyCodes[11]) {
      keyState |= 128;
    } else if(lastKey != this.keyCodes[1] && lastKey != -1) {
      if(lastKey != this.keyCodes[7] && lastKey != -2) {
        if(lastKey != this.keyCodes[3] && lastKey != -3) {
          if(lastKey != this.keyCodes[5] && lastKey != -4) {
            if(lastKey == this.keyCodes[0]) {
              keyState &= 0xFFF5;
              keyState |= 5;
            } else if(lastKey == this.keyCodes[2]) {
              keyState &= 0xFFF9;
              keyState |= 9;
            } else if(lastKey == this.keyCodes[6]) {
              keyState &= 0xFFF6;
              keyState |= 6;
            } else if(lastKey == this.keyCodes[8]) {
              keyState &= 0xFFFA;
              keyState |= 10;
            } else if(lastKey == -6) {
              keyState = 256;
            } else if(lastKey == -7) {
              keyState = 512;
            }
          } else {
            keyState &= 0xFFFB;
            keyState |= 8;
          }
        } else {
          keyState &= 0xFFF7;
          keyState |= 4;
        }
      } else {
        keyState &= 0xFFFE;
        keyState |= 2;
      }
    } else {
      keyState &= 0xFFFD;
      keyState |= 1;
    }

    ++keyCount;
    if(keyCount > 2147483647) {
      keyCount = 2147483647;
    }

    inputPending = 1;
  }

  public void keyRepeated(int keyCode) {
    ++keyCount;
    if(keyCount > 2147483647) {
      keyCount = 2147483647;
    }

  }

  /**
   * Clears the same bits that keyPressed set for the code, with 16-bit masks. Releasing a diagonal
   * clears both of its direction bits even if they were also set by another key that is still
   * held.
   */
  public void keyReleased(int keyCode) {
    lastKey = keyCode;
    if(lastKey == this.keyCodes[4] || lastKey == -5) {
      keyState &= 0xFFEF;
    } else if(lastKey == this.keyCodes[9]) {
      keyState &= 0xFFDF;
    } else if(lastKey == this.keyCodes[10]) {
      keyState &= 0xFFBF;
    } else if(lastKey == this.keyCodes[11]) {
      keyState &= 0xFF7F;
    } else if(lastKey != this.keyCodes[1] && lastKey != -1) {
      if(lastKey != this.keyCodes[7] && lastKey != -2) {
        if(lastKey != this.keyCodes[3] && lastKey != -3) {
          if(lastKey != this.keyCodes[5] && lastKey != -4) {
            if(lastKey == this.keyCodes[0]) {
              keyState &= 0xFFFA;
            } else if(lastKey == this.keyCodes[2]) {
              keyState &= 0xFFF6;
            } else if(lastKey == this.keyCodes[6]) {
              keyState &= 0xFFF9;
            } else if(lastKey == this.keyCodes[8]) {
              keyState &= 0xFFF5;
            } else if(lastKey == -6) {
              keyState &= 0xFEFF;
            } else if(lastKey == -7) {
              keyState &= 0xFDFF;
            }
          } else {
            keyState &= 0xFFF7;
          }
        } else {
          keyState &= 0xFFFB;
        }
      } else {
        keyState &= 0xFFFD;
      }
    } else {
      keyState &= 0xFFFE;
    }

    lastKey = 0;
    if(keyState == 0) {
      keyCount = 0;
      inputPending = 0;
    }

  }

  /**
   * Must run before start. It records the canvas size and the MIDlet-Version attribute, and
   * creates the first SceneLoader that run polls.
   */
  public void init(SPLGameMIDlet midlet) {
    ByteUtil.reset();
    SPLGameMIDlet.getMIDletDisplay(midlet);
    screenWidth = this.getWidth();
    screenHeight = this.getScreenHeight();
    midlet.getAppProperty("MIDlet-Name");
    appVersion = midlet.getAppProperty("MIDlet-Version");
    midlet.getAppProperty("MIDlet-Vendor");
    midlet.getAppProperty("Rockpool-DJL");
    String cheatCode;
    if((cheatCode = midlet.getAppProperty("Rockpool-CheatCode")) != null) {
      Integer.parseInt(cheatCode);
    }

    new Random();
    currentScreen = new SceneLoader();
  }
}
