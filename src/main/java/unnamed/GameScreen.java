package unnamed;

import Worms2007.Worms2007Midlet;

import javax.microedition.lcdui.Graphics;

/**
 * Main canvas driven by a numeric state machine: 16 is the sound prompt, 0/1 are loading, 4/7/10
 * are menus, and 11 to 13 start and run a match.
 */
public final class GameScreen extends BaseCanvas {
    public static String gameSelect;
    public static String linkBrowser;
    public static String linkNameEn;
    public static String linkNameFr;
    public static String linkNameIt;
    public static String linkNameDe;
    public static String linkNameEs;
    public static String urlEn;
    public static String urlFr;
    public static String urlIt;
    public static String urlDe;
    public static String urlEs;
    public static String appVersion;
    /**
     * The game instance.
     */
    public Worms2007Midlet midlet;
    /**
     * When set, update() stops sound and destroys the midlet on the next frame.
     */
    public boolean quitRequested;
    /**
     * Time the game was paused; after resuming, how long the pause lasted.
     */
    public long lastToggleTime = 0;
    public byte state;
    private CountdownOverlay menu;
    public int screenWidth;
    public int screenHeight;
    public int halfWidth;
    public int halfHeight;
    public PlayScreen playScreen;
    public GameState gameWorld;
    private Selector intro;
    public ProgressBar progress;
    public Engine loader;
    public static boolean active;
    public long previousTime;
    public static final long[] keyCodes = {0L, 0L, 0L, 0L};
    public static boolean wasMuted;
    public static boolean ready;
    public static boolean needsRedraw;
    /**
     * Fixed-point constants that bound the per-frame game speed in state 13.
     */
    private static final int defaultSpeed = FixedMath.parse("0.09");
    private static final int minSpeed = FixedMath.parse("0.04");
    private static final int maxSpeed = FixedMath.parse("0.25");
    private boolean destroyed = false;

    public GameScreen(Worms2007Midlet midlet) {
        this.midlet = midlet;
        quitRequested = false;
        menu = null;
        gameWorld = null;
        playScreen = null;
        intro = null;
        progress = null;
        active = false;
        ready = false;
        BaseCanvas.frameInterval = 35L;

        // Any failure reading or unescaping the properties ends the application.
        try {
            gameSelect = midlet.getAppProperty("GameSelect");
            linkBrowser = unescape(midlet.getAppProperty("GameLinkBrowser"));
            linkNameEn = unescape(midlet.getAppProperty("GameLinkName-en"));
            linkNameFr = unescape(midlet.getAppProperty("GameLinkName-fr"));
            linkNameIt = unescape(midlet.getAppProperty("GameLinkName-it"));
            linkNameDe = unescape(midlet.getAppProperty("GameLinkName-de"));
            linkNameEs = unescape(midlet.getAppProperty("GameLinkName-es"));
            urlEn = unescape(midlet.getAppProperty("GameUrl-en"));
            urlFr = unescape(midlet.getAppProperty("GameUrl-fr"));
            urlIt = unescape(midlet.getAppProperty("GameUrl-it"));
            urlDe = unescape(midlet.getAppProperty("GameUrl-de"));
            urlEs = unescape(midlet.getAppProperty("GameUrl-es"));
            // A property missing from the descriptor becomes an empty string, but a missing
            // GameSelect stays null, and init() would then throw on equals().
            appVersion = unescape(midlet.getAppProperty("MIDlet-Version"));
        } catch (Exception e) {
            quit();
            return;
        }
    }

    /**
     * Replaces \\uXXXX escapes in an application property with the characters
     * they stand for; null gives an empty string.
     */
    private static String unescape(String escaped) {
        StringBuffer unescaped = new StringBuffer();
        unescaped.setLength(0);

        if (escaped != null) {
            // -2 means no escape has been seen yet, so the input is copied unchanged.
            int posJustBefore = -2;
            for (int pos = escaped.indexOf("\\u");
                    pos < escaped.length() && pos >= 0;
                    pos = escaped.indexOf("\\u", pos + 1)) {
                // When the first escape is at position 0 there is nothing before it, and the
                // prefix copy is skipped.
                if (pos > 0) {
                    unescaped.append(escaped.substring(
                            posJustBefore >= 0 ? posJustBefore + 6 : 0, pos));
                }
                unescaped.append(parseHexChar(
                        escaped.substring(pos + 2, pos + 6)));
                posJustBefore = pos;
            }
            if (posJustBefore > 0) {
                unescaped.append(escaped.substring(posJustBefore + 6));
            } else if (posJustBefore == -2) {
                unescaped.append(escaped);
            }
        }

        return unescaped.toString();
    }

    private static String parseHexChar(String hex) {
        // Going through short means values from 8000 to FFFF throw NumberFormatException, and the
        // constructor then quits.
        return String.valueOf((char) Short.parseShort(hex.trim(), 16));
    }

    /**
     * Must run before the first update or paint, since both dereference the objects created here.
     * The game starts at the sound prompt.
     */
    public final void init() {
        screenHeight = BaseCanvas.canvasHeight;
        screenWidth = BaseCanvas.canvasWidth;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        progress = new ProgressBar(this);
        // The string is passed to GameState and must keep matching whatever name was used for
        // earlier saved data.
        gameWorld = new GameState(this, "rpWoRmS2RMS_049");
        GameState.soundButtons = new SpriteSheet(this, gameWorld, "sound_onoff.png");
        GameState.soundButtons.split(2, 1);
        GameState.soundIcon = new SpriteSheet(this, gameWorld, "sound_note.png");
        GameState.soundIcon.split(1, 1);
        menu = new CountdownOverlay(this, gameWorld);
        intro = new Selector(this, gameWorld);
        if (gameSelect.equals("gmgwo")) {
            GameState.gameMode = 1;
        }
        playScreen = new PlayScreen(this, gameWorld);
        state = 16;
    }

    private void updateState() {
        runStateUpdate();
    }

    private void runStateUpdate() {
        switch (state) {
            case 0:
                // Releases the screen from the previous stage before loading the next one.
                switch (gameWorld.loadStage) {
                    case 1:
                        intro.dispose();
                        intro = null;
                        break;
                    case 2:
                        menu = null;
                        break;
                }
                progress.reset(100);
                state = 1;
                gameWorld.loadIndex = 0;
                break;
            case 1:
                gameWorld.load();
                break;
            case 2:
                // loadStage moves from 0 to 3 in steps, each pass going to the next screen:
                // loading, then menu (3→4), then play (9→10).
                switch (gameWorld.loadStage) {
                    case 0:
                        gameWorld.reset();
                        state = 0;
                        System.out.println("----------");
                        gameWorld.loadStage++;
                        break;
                    case 1:
                        state = 3;
                        gameWorld.loadStage++;
                        break;
                    case 2:
                        state = 9;
                        gameWorld.loadStage++;
                }
                break;
            case 3:
                state = 4;

                break;
            case 6:
                state = 7;

                break;
            case 9:
                state = 10;
                ready = false;
                break;
            case 10:
                if (GameState.soundEnabled == true && !active) {
                    gameWorld.sound.play(23);
                }
                break;
            case 11:
                gameWorld.level = null;
                // Always true, so the block below always runs.
                ready = true;
                if (ready) {
                    progress.reset(100);
                    gameWorld.level = new Level(this, gameWorld);

                    if (GameState.soundEnabled == true) {
                        gameWorld.sound.stop();
                    }
                    loader = new Engine(this, gameWorld);
                    // Engine.init is static and runs after the instance exists, so static setup
                    // may rely on it.
                    Engine.init();
                    state = 12;
                }
                break;
            case 12:
                if (loader.loadNext()) {
                    progress.complete();
                    state = 13;
                } else {
                    progress.advance(1);
                }
                break;
            case 13:
                if (GameState.players[Engine.currentPlayer].isCpu == true) {
                    if (!active) {
                        loader.updateCpu();
                    }
                } else {
                    if (!active) {
                        loader.updatePlayer();
                    }
                }

                if (GameState.soundEnabled == true) {
                    gameWorld.sound.update();
                }
                if (loader != null) {
                    loader.speed = defaultSpeed;
                    // A zero frame time keeps the default speed and avoids a meaningless division.
                    if (BaseCanvas.frameTime != 0) {
                        // frame time in milliseconds converted to seconds, then clamped
                        loader.speed = FixedMath.divide(FixedMath.fromInt((int) BaseCanvas.frameTime), 4096000);
                        if (loader.speed < minSpeed) {
                            loader.speed = minSpeed;
                        } else if (loader.speed > maxSpeed) {
                            loader.speed = maxSpeed;
                        }
                    }
                }
                break;
            case 14:
                if (gameSelect.equals("demo")) {
                    PlayScreen.setMode(127);
                }
                state = 9;
                break;
            case 15:
                playScreen.reset();
                GameState.selection = 0;
                state = 10;
                break;
        }
    }

    private void handleInput() {
        switch (state) {
            case 4:
                menu.update();
                break;
            case 7:
                intro.update();
                break;
            case 10:
                playScreen.update();
                break;
            case 11:
                break;
            case 13:
                // Key handling only reaches the engine during a match.
                loader.handleKey(mapKeyToAction());
                break;
            case 16:
                // sound on
                if ((BaseCanvas.keyState & 0x200) == 512) {
                    // Either key closes the prompt; if both are held in one frame, the sound-off
                    // check runs last and wins.
                    BaseCanvas.platform.register(14555, 7, 16384, "Worms2007");
                    BaseCanvas.platform.setKeys(keyCodes);
                    GameState.soundEnabled = true;
                    state = 0;
                }

                // sound off
                if ((BaseCanvas.keyState & 0x100) == 256) {
                    BaseCanvas.platform.register(14555, 7, 16384, "Worms2007");
                    BaseCanvas.platform.setKeys(keyCodes);
                    GameState.soundEnabled = false;
                    state = 0;
                }
                break;
            default:
                break;
        }
    }

    private int mapKeyToAction() {
        int key = -99;
        // Maps one key event to an action once. The bitmask checks come first and the exact-value
        // checks after them, so on a tie the later check wins. keyEvent is cleared afterwards so
        // the action is not repeated.
        if (BaseCanvas.keyEvent == 1) {
            if ((BaseCanvas.keyState & 0x200) == 512) {
                key = 11;
            }

            if ((BaseCanvas.keyState & 0x100) == 256) {
                key = 10;
            }

            if ((BaseCanvas.keyState & 0x10) == 16) {
                key = 5;
            }

            if ((BaseCanvas.keyState & 0x20) == 32) {
                key = 13;
            }

            if ((BaseCanvas.keyState & 0x40) == 64) {
                key = 0;
            }

            if ((BaseCanvas.keyState & 0x80) == 128) {
                key = 12;
            }

            if (BaseCanvas.keyState == 5) {
                key = 1;
            }

            if (BaseCanvas.keyState == 1) {
                key = 2;
            }

            if (BaseCanvas.keyState == 9) {
                key = 3;
            }

            if (BaseCanvas.keyState == 4) {
                key = 4;
            }

            if (BaseCanvas.keyState == 8) {
                key = 6;
            }

            if (BaseCanvas.keyState == 6) {
                key = 7;
            }

            if (BaseCanvas.keyState == 2) {
                key = 8;
            }

            if (BaseCanvas.keyState == 10) {
                key = 9;
            }
            BaseCanvas.keyEvent = 0;
        }
        // With nothing held, a walking human worm (state 1) is stopped unless the engine is in
        // action state 36.
        if (BaseCanvas.keysDown == 0) {
            Engine.pressedKey = -99;
            switch (GameState.players[Engine.currentPlayer].worm.state) {
                default:
                    break;
                case 1:
                    if (GameState.players[Engine.currentPlayer].isCpu != true) {
                        if (loader.actionState != 36) {
                            GameState.players[Engine.currentPlayer].worm.setState(0);
                            GameState.players[Engine.currentPlayer].worm.physics.velocity.x = 0;
                        }
                    }
                    break;
            }
        } else {
            // Same mapping as above, but for held keys, so the action repeats every frame the key
            // stays down.
            if ((BaseCanvas.keyState & 0x200) == 512) {
                Engine.pressedKey = 11;
            }

            if ((BaseCanvas.keyState & 0x100) == 256) {
                Engine.pressedKey = 10;
            }

            if ((BaseCanvas.keyState & 0x10) == 16) {
                Engine.pressedKey = 5;
            }

            if ((BaseCanvas.keyState & 0x20) == 32) {
                Engine.pressedKey = 13;
            }

            if ((BaseCanvas.keyState & 0x40) == 64) {
                Engine.pressedKey = 0;
            }

            if ((BaseCanvas.keyState & 0x80) == 128) {
                Engine.pressedKey = 12;
            }

            if (BaseCanvas.keyState == 5) {
                Engine.pressedKey = 1;
            }

            if (BaseCanvas.keyState == 1) {
                Engine.pressedKey = 2;
            }

            if (BaseCanvas.keyState == 9) {
                Engine.pressedKey = 3;
            }

            if (BaseCanvas.keyState == 4) {
                Engine.pressedKey = 4;
            }

            if (BaseCanvas.keyState == 8) {
                Engine.pressedKey = 6;
            }

            if (BaseCanvas.keyState == 6) {
                Engine.pressedKey = 7;
            }

            if (BaseCanvas.keyState == 2) {
                Engine.pressedKey = 8;
            }

            if (BaseCanvas.keyState == 10) {
                Engine.pressedKey = 9;
            }
        }
        return key;
    }

    /**
     * Called twice plus a sleep to give the runtime time to reclaim memory after stopping audio;
     * interruption is ignored.
     */
    private static void collectGarbage() {
        try {
            System.gc();
            System.gc();

            Thread.sleep(500);
        } catch (Exception ex) {
        }
    }

    public final synchronized void yieldIfBusy() {
        if (super.gameThread != null) {
            Thread.yield();
        }
    }

    public final void activate() {
        if (!active) {
            // Despite its name, this records whether any audio was on, so deactivate() can restore
            // it.
            wasMuted = GameState.soundEnabled || GameState.musicEnabled;
            if (wasMuted == true) {
                GameState.soundEnabled = false;
                // The current sound is saved before stopping, so deactivate() can tell whether to
                // restart it.
                gameWorld.sound.currentSound = gameWorld.sound.getCurrentSound();
                gameWorld.sound.stop();
                collectGarbage();
            }
            active = true;
            needsRedraw = false;
            lastToggleTime = System.currentTimeMillis();
        }
    }

    public final void deactivate() {
        if (active) {
            active = false;
            // lastToggleTime switches from the pause start time to the pause length, which is then
            // added to the game's paused total.
            lastToggleTime = System.currentTimeMillis() - lastToggleTime;
            GameState.pausedTime += lastToggleTime;
            needsRedraw = false;
            if (GameState.soundEnabled == false && wasMuted == true) {
                GameState.soundEnabled = true;
                // Music 23 is restarted only if sound 5 was the one playing when the pause began.
                if (gameWorld.sound.currentSound == 5) {
                    gameWorld.sound.play(23);
                }
            }
        }
    }

    public final void reactivate() {
        activate();
    }

    public final void quit() {
        if (gameWorld != null && gameWorld.sound != null) {
            gameWorld.sound.stop();
        }
        midlet.exitApp();
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 1:
                progress.render(g);
                break;
            case 4:
                menu.paint(g);
                break;
            case 7:
                break;
            case 10:
                playScreen.paint(g);
                break;
            case 11:
                break;
            case 12:
                progress.render(g);
                break;
            case 13:
                loader.render(g);
                break;
            case 16:
                // The same gradient colours as the loading screen, so the sound prompt and the
                // progress bar match.
                final int[] colour1 = new int[]{253, 92, 30};
                final int[] colour2 = new int[]{227, 183, 101};

                // background gradient
                int[] newcolor = null;
                for (int row = 0; row <= screenHeight; row++) {
                    newcolor = GameState.interpolateColor(colour1, colour2, screenHeight, row);
                    g.setColor(newcolor[0], newcolor[1], newcolor[2]);
                    // Starting at row -1 and going to screenHeight covers the whole height with no
                    // gap at the bottom.
                    g.fillRect(0, row - 1, screenWidth, 1);
                }

                //logo
                g.drawImage(GameState.logo, (screenWidth >> 1) - (GameState.logo.getWidth() >> 1), 20, 0);

                GameState.soundIcon.drawFrame(g, 0, (screenWidth >> 1) - 10, (screenHeight >> 1) - 8);
                //Yes
                GameState.soundButtons.drawFrame(g, 1, 5, screenHeight - 30);
                //no
                GameState.soundButtons.drawFrame(g, 0, screenWidth - (GameState.soundButtons.frameWidth + 5), screenHeight - 30);

                break;
            default:
                break;
        }
    }

    public final void update() {
        handleInput();
        updateState();
        saveFrameTime();

        if (quitRequested) {
            GameState.soundEnabled = false;
            gameWorld.sound.stop();
            if (playScreen != null) {
                PlayScreen.release();
            }
            
            // Guards against calling destroyApp again on later frames while quitRequested stays
            // set.
            if (!destroyed) {
                
                destroyed = true;
                midlet.destroyApp(false);
            }
        }
    }

    private void saveFrameTime() {
        previousTime = BaseCanvas.frameTime;
    }
}
