/*
 * Runs the game as a single byte state machine: update() handles input, then advances the state,
 * then records the frame time, and render() draws whatever the current state shows. The
 * constructor reads link, URL, version and game-select properties through unescape; init() must
 * run next to build the progress bar, world, sprite sheets, overlay, selector and play screen, and
 * it sets state 16, the sound prompt. A key there picks sound and moves to loading, then splash,
 * menu and play states; state 13 hands each frame to Engine. pause() and resume() stop and restore
 * audio and shift seedValue by the pause length.
 */
package unnamed;

import Worms2007.Worms2007_2;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    /**
     * Compared with "gmgwo" in init and with "demo" in state 14; init calls equals on it, so it
     * must be non-null by then.
     */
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
    public Worms2007_2 midlet;
    public boolean quitRequested;
    /**
     * Time the game was paused; after resuming, how long the pause lasted.
     */
    public long lastToggleTime = 0;
    /**
     * Current step read by handleInput, runStateUpdate and render; init sets it to 16.
     */
    public byte state;
    private CountdownOverlay splash;
    public int screenWidth;
    public int screenHeight;
    public int halfWidth;
    public int halfHeight;
    public PlayScreen playScreen;
    public GameWorld gameWorld;
    private Selector languageSelector;
    public ProgressBar progress;
    public Engine engine;
    /**
     * Static, so it is shared across instances; while it is true, states 10 and 13 skip sound
     * requests and per-frame moves.
     */
    public static boolean paused;
    public long previousTime;
    /**
     * Passed unchanged to currentScreen.startLoading when a sound choice is made in state 16.
     */
    public static final long[] keyCodes = {19688124885L, 18029743922670L, 31656335596974L, 43496349344522L};
    public static boolean audioWasOn;
    /**
     * Cleared when state 9 moves to 10 and set in state 11 just before the level is rebuilt.
     */
    public static boolean ready;
    /**
     * Cleared by both pause and resume.
     */
    public static boolean confirmArmed;
    /**
     * Fixed-point frame seconds used when no frame time is known; minSpeed and maxSpeed bound the
     * measured value in state 13.
     */
    private static final int defaultSpeed = MathUtil.parseFixed("0.09");
    private static final int minSpeed = MathUtil.parseFixed("0.04");
    private static final int maxSpeed = MathUtil.parseFixed("0.25");
    /**
     * Ensures destroyApp runs only once, even though quitRequested stays true across frames.
     */
    private boolean destroyed = false;

    public GameScreen(Worms2007_2 midlet) {
        this.midlet = midlet;
        // Registers this instance as the canvas's static game screen before anything else runs.
        BaseCanvas.gameScreen = this;
        quitRequested = false;
        splash = null;
        gameWorld = null;
        playScreen = null;
        languageSelector = null;
        progress = null;
        paused = false;
        ready = false;
        BaseCanvas.frameDelay = 35L;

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
            appVersion = unescape(midlet.getAppProperty("MIDlet-Version"));
        } catch (Exception e) {
            // Any failure while reading or unescaping a property exits the application; gameWorld
            // is still null here, so quit only calls exitApp.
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
            // -2 marks that no escape has been seen yet; after the loop it decides whether to copy
            // the tail after the last escape or the whole string.
            int posJustBefore = -2;
            for (int pos = escaped.indexOf("\\u");
                    pos < escaped.length() && pos >= 0;
                    pos = escaped.indexOf("\\u", pos + 1)) {
                if (pos > 0) {
                    unescaped.append(escaped.substring(
                            posJustBefore >= 0 ? posJustBefore + 6 : 0, pos));
                }
                // Exactly four characters after the backslash-u are read; a truncated escape
                // throws StringIndexOutOfBoundsException and non-hex digits throw
                // NumberFormatException, and both reach the constructor's catch.
                unescaped.append(parseHexChar(
                        escaped.substring(pos + 2, pos + 6)));
                posJustBefore = pos;
            }
            if (posJustBefore >= 0) {
                unescaped.append(escaped.substring(posJustBefore + 6));
            } else if (posJustBefore == -2) {
                unescaped.append(escaped);
            }
        }

        return unescaped.toString();
    }

    private static String parseHexChar(String hex) {
        // Four hex digits give at most 0xFFFF, so the cast to char loses nothing.
        return String.valueOf((char) Integer.parseInt(hex.trim(), 16));
    }

    /**
     * Copies BaseCanvas.screenWidth and screenHeight, so the canvas must have measured the screen
     * before this runs.
     */
    public final void init() {
        screenHeight = BaseCanvas.screenHeight;
        screenWidth = BaseCanvas.screenWidth;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        progress = new ProgressBar(this);
        // The string is passed to GameWorld and must keep matching whatever name was used for
        // earlier saved data.
        gameWorld = new GameWorld(this, "rpWoRmS2RMS_049");
        GameWorld.soundButtons = new SpriteSheet(this, gameWorld, "sound_onoff.png");
        GameWorld.soundButtons.setGrid(2, 1);
        GameWorld.soundIcon = new SpriteSheet(this, gameWorld, "sound_note.png");
        GameWorld.soundIcon.setGrid(1, 1);
        splash = new CountdownOverlay(this, gameWorld);
        languageSelector = new Selector(this, gameWorld);
        // The "gmgwo" game-select value preselects language index 1.
        if (gameSelect.equals("gmgwo")) {
            GameWorld.languageIndex = 1;
        }
        playScreen = new PlayScreen(this, gameWorld);
        // Starts at the sound prompt, which handleInput and render handle as state 16.
        state = 16;
    }

    private void updateState() {
        runStateUpdate();
    }

    private void runStateUpdate() {
        switch (state) {
            // Frees the screen object for the current phase (in phase 1 it first runs the
            // selector's update once), restarts the bar at 1 of 100, and moves to state 1 with a
            // zeroed step counter.
            case 0:
                switch (gameWorld.phase) {
                    case 1:
                        languageSelector.update();
                        languageSelector = null;
                        break;
                    case 2:
                        splash = null;
                        break;
                }
                progress.reset(100);
                state = 1;
                gameWorld.stepCounter = 0;
                break;
            // This method never leaves state 1 itself; it only calls gameWorld.update each frame.
            case 1:
                gameWorld.update();
                break;
            case 2:
                // phase moves from 0 to 3 in steps, each pass going to the next screen:
                // loading, then splash (3→4), then play (9→10).
                switch (gameWorld.phase) {
                    case 0:
                        gameWorld.initScene();
                        state = 0;
                        System.out.println("----------");
                        gameWorld.phase++;
                        break;
                    case 1:
                        state = 3;
                        gameWorld.phase++;
                        break;
                    case 2:
                        state = 9;
                        gameWorld.phase++;
                }
                break;
            // States 3, 6 and 9 each last one frame and move to 4, 7 and 10; state 9 also clears
            // ready.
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
                // In state 10, sound 23 is requested on every frame while sound is on and the game
                // is not paused.
                if (GameWorld.soundEnabled == true && !paused) {
                    gameWorld.soundManager.playSound(23);
                }
                break;
            case 11:
                gameWorld.level = null;
                ready = true;
                if (ready) {
                    progress.reset(100);
                    // The level is rebuilt from scratch, then sounds are stopped and a new Engine
                    // is created before moving to state 12.
                    gameWorld.level = new Level(this, gameWorld);

                    if (GameWorld.soundEnabled == true) {
                        gameWorld.soundManager.stopAll();
                    }
                    engine = new Engine(this, gameWorld);
                    // Engine.loadFonts is static and runs after the instance exists, so static setup
                    // may rely on it.
                    Engine.loadFonts();
                    state = 12;
                }
                break;
            case 12:
                // prepareMatch is called once per frame until it returns true; each false result
                // moves the bar one step, capped at its maximum.
                if (engine.prepareMatch()) {
                    progress.complete();
                    state = 13;
                } else {
                    progress.advance(1);
                }
                break;
            case 13:
                // The active team's CPU flag decides whether Engine plays the turn itself or
                // applies the player's move input; both are skipped while paused, but the sound
                // retry and frame timing below still run.
                if (GameWorld.playerStates[Engine.activeTeamIndex].isCpu == true) {
                    if (!paused) {
                        engine.updateAutoTurn();
                    }
                } else {
                    if (!paused) {
                        engine.applyMoveInput();
                    }
                }

                if (GameWorld.soundEnabled == true) {
                    gameWorld.soundManager.retry();
                }
                if (engine != null) {
                    // Falls back to defaultSpeed while no frame time has been measured (frameTime
                    // 0).
                    engine.frameSeconds = defaultSpeed;
                    if (BaseCanvas.frameTime != 0) {
                        // frame time in milliseconds converted to seconds, then clamped
                        engine.frameSeconds = MathUtil.div(MathUtil.fromInt((int) BaseCanvas.frameTime), 4096000);
                        if (engine.frameSeconds < minSpeed) {
                            engine.frameSeconds = minSpeed;
                        } else if (engine.frameSeconds > maxSpeed) {
                            engine.frameSeconds = maxSpeed;
                        }
                    }
                }
                break;
            case 14:
                // Demo builds also switch PlayScreen to screen 127 before going back through state
                // 9 to 10.
                if (gameSelect.equals("demo")) {
                    PlayScreen.setScreen(127);
                }
                state = 9;
                break;
            case 15:
                // Resets the menu and the selected weapon to 0, then returns straight to state 10
                // without passing through state 9.
                playScreen.resetMenu();
                GameWorld.selectedWeapon = 0;
                state = 10;
                break;
        }
    }

    private void handleInput() {
        // Runs before runStateUpdate each frame; states not listed ignore keys.
        switch (state) {
            case 4:
                splash.update();
                break;
            case 7:
                languageSelector.handleInput();
                break;
            case 10:
                playScreen.update();
                break;
            case 11:
                break;
            case 13:
                engine.handleKey(mapKeyToAction());
                break;
            // If both bits are set in one frame, both blocks run and the second leaves sound off;
            // either way loading starts with the same arguments and the state goes to 0.
            case 16:
                // sound on
                if ((BaseCanvas.keyState & 0x200) == 512) {
                    BaseCanvas.currentScreen.load(14555, 7, 16384, "Worms2007");
                    BaseCanvas.currentScreen.startLoading(keyCodes);
                    GameWorld.soundEnabled = true;
                    state = 0;
                }

                // sound off
                if ((BaseCanvas.keyState & 0x100) == 256) {
                    BaseCanvas.currentScreen.load(14555, 7, 16384, "Worms2007");
                    BaseCanvas.currentScreen.startLoading(keyCodes);
                    GameWorld.soundEnabled = false;
                    state = 0;
                }
                break;
            default:
                break;
        }
    }

    int mapKeyToAction() {
        // Returns the one-shot action for a pending key event, or -99 if none is pending, and
        // separately keeps Engine.heldKey current while keys are held; e.g. keyState 0x210 matches
        // 0x200, then 0x10, so the result is 5, not 11.
        int key = -99;
        // Maps one key event to an action once. The bitmask checks come first and the exact-value
        // checks after them, so on a tie the later check wins. inputPending is cleared afterwards so
        // the action is not repeated.
        if (BaseCanvas.inputPending == 1) {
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
            BaseCanvas.inputPending = 0;
        }
        // With no keys down, heldKey is cleared, and a human-controlled unit still in phase 1
        // returns to phase 0 with zero horizontal velocity, unless engine.gameState is 36.
        if (BaseCanvas.keyCount == 0) {
            Engine.heldKey = -99;
            switch (GameWorld.playerStates[Engine.activeTeamIndex].current.phase) {
                default:
                    break;
                case 1:
                    if (GameWorld.playerStates[Engine.activeTeamIndex].isCpu != true) {
                        if (engine.gameState != 36) {
                            GameWorld.playerStates[Engine.activeTeamIndex].current.setPhase(0);
                            GameWorld.playerStates[Engine.activeTeamIndex].current.body.velocity.x = 0;
                        }
                    }
                    break;
            }
        } else {
            // Uses the same mapping as above on every frame while any key is held, so heldKey
            // keeps the last match.
            if ((BaseCanvas.keyState & 0x200) == 512) {
                Engine.heldKey = 11;
            }

            if ((BaseCanvas.keyState & 0x100) == 256) {
                Engine.heldKey = 10;
            }

            if ((BaseCanvas.keyState & 0x10) == 16) {
                Engine.heldKey = 5;
            }

            if ((BaseCanvas.keyState & 0x20) == 32) {
                Engine.heldKey = 13;
            }

            if ((BaseCanvas.keyState & 0x40) == 64) {
                Engine.heldKey = 0;
            }

            if ((BaseCanvas.keyState & 0x80) == 128) {
                Engine.heldKey = 12;
            }

            if (BaseCanvas.keyState == 5) {
                Engine.heldKey = 1;
            }

            if (BaseCanvas.keyState == 1) {
                Engine.heldKey = 2;
            }

            if (BaseCanvas.keyState == 9) {
                Engine.heldKey = 3;
            }

            if (BaseCanvas.keyState == 4) {
                Engine.heldKey = 4;
            }

            if (BaseCanvas.keyState == 8) {
                Engine.heldKey = 6;
            }

            if (BaseCanvas.keyState == 6) {
                Engine.heldKey = 7;
            }

            if (BaseCanvas.keyState == 2) {
                Engine.heldKey = 8;
            }

            if (BaseCanvas.keyState == 10) {
                Engine.heldKey = 9;
            }
        }
        return key;
    }

    /**
     * Requests collection twice and then blocks the caller for 500 ms; any exception, including an
     * interrupt, is ignored; pause calls it after stopping all sounds.
     */
    private static void collectGarbage() {
        try {
            System.gc();
            System.gc();

            Thread.sleep(500);
        } catch (Exception ex) {
        }
    }

    /**
     * Yields only while the canvas loop thread exists; the method is synchronized on this screen.
     */
    public final synchronized void yieldIfBusy() {
        if (super.loopThread != null) {
            Thread.yield();
        }
    }

    public final void pause() {
        // Does nothing if already paused, so repeated calls keep the first pause time.
        if (!paused) {
            // Records whether any audio was on, so resume() can restore
            // it.
            audioWasOn = GameWorld.soundEnabled || GameWorld.soundSuspended;
            if (audioWasOn == true) {
                GameWorld.soundEnabled = false;
                // The current sound is saved before stopping, so resume() can tell whether to
                // restart it.
                gameWorld.soundManager.current = gameWorld.soundManager.playingIndex();
                gameWorld.soundManager.stopAll();
                collectGarbage();
            }
            paused = true;
            confirmArmed = false;
            lastToggleTime = System.currentTimeMillis();
        }
    }

    public final void resume() {
        if (paused) {
            paused = false;
            // Turns the stored pause time into the pause length; e.g. paused at 10,000 ms and
            // resumed at 13,500 ms gives 3,500, which is added to seedValue.
            lastToggleTime = System.currentTimeMillis() - lastToggleTime;
            GameWorld.seedValue += lastToggleTime;
            confirmArmed = false;
            // Audio is turned back on only if pause turned it off, and sound 23 restarts only when
            // the saved index was 5.
            if (GameWorld.soundEnabled == false && audioWasOn == true) {
                GameWorld.soundEnabled = true;
                if (gameWorld.soundManager.current == 5) {
                    gameWorld.soundManager.playSound(23);
                }
            }
        }
    }

    public final void onPause() {
        pause();
    }

    public final void quit() {
        // Stops sounds only when the world and its sound manager exist, so it can also run from
        // the constructor before init.
        if (gameWorld != null && gameWorld.soundManager != null) {
            gameWorld.soundManager.stopAll();
        }
        midlet.exitApp();
    }

    public final void onExit() {
        quit();
    }

    public final void render(Graphics g) {
        // States 7, 11 and any state not listed draw nothing here.
        switch (state) {
            case 1:
                progress.render(g);
                break;
            case 4:
                splash.paint(g);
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
                engine.paintFrame(g);
                break;
            case 16:
                final int[] colour1 = new int[]{253, 92, 30};
                final int[] colour2 = new int[]{227, 183, 101};

                // background gradient
                int[] newcolor = null;
                // Each row gets a colour interpolated from top to bottom; row runs from 0 and
                // fills row - 1, so the first fill at -1 is off-screen and the last reaches
                // screenHeight - 1.
                for (int row = 0; row <= screenHeight; row++) {
                    newcolor = GameWorld.interpolateColor(colour1, colour2, screenHeight, row);
                    g.setColor(newcolor[0], newcolor[1], newcolor[2]);
                    g.fillRect(0, row - 1, screenWidth, 1);
                }

                //logo
                g.drawImage(GameWorld.titleImage, (screenWidth >> 1) - (GameWorld.titleImage.getWidth() >> 1), 20, 0);

                GameWorld.soundIcon.paintTile(g, 0, (screenWidth >> 1) - 10, (screenHeight >> 1) - 8);
                //Yes
                GameWorld.soundButtons.paintTile(g, 1, 5, screenHeight - 30);
                //no
                GameWorld.soundButtons.paintTile(g, 0, screenWidth - (GameWorld.soundButtons.frameWidth + 5), screenHeight - 30);

                break;
            default:
                break;
        }
    }

    public final void update() {
        // Input is handled before the state step, so a state a key sets, such as 16 to 0, is
        // processed on the same frame.
        handleInput();
        updateState();
        saveFrameTime();

        // Once quit is requested, sound is forced off and stopped on every later frame as well,
        // while destroyApp runs only once.
        if (quitRequested) {
            GameWorld.soundEnabled = false;
            gameWorld.soundManager.stopAll();
            if (playScreen != null) {
                PlayScreen.collectGarbage();
            }
            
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
