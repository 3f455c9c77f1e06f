package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Engine {

    /**
     * Supplies screenWidth and screenHeight for layout, previousTime as the per-frame millisecond
     * delta added to stateTimer and fireCooldown, and the state field that switches the program to
     * another screen when the match ends or is left.
     */
    private GameScreen game;
    /**
     * Shared world and settings object. playerStates is indexed by team, and activeTeamIndex picks
     * the team in play. Its mode flags (tutorialMode, missionMode, presetMode, challengeMode)
     * select which win, loss and clock rules apply throughout this class.
     */
    private GameWorld gameData;
    /**
     * Timestamp of the last 100 ms tick counted by tickTimers. The constructor and prepareMatch
     * set it to now, so the first tick of a match waits a full 100 ms.
     */
    public long lastTickTime;
    /**
     * Milliseconds accumulated from game.previousTime while a shot resolves in states 7, 8, 31 and
     * 32. It is zeroed when a shot is confirmed (state 5, state 29), so the 3000 ms limits of
     * states 7 and 8 both count from the same moment.
     */
    public int stateTimer;
    /**
     * Key held this frame, read by applyMoveInput on every frame rather than once per press. -99
     * is the nothing-held value that prepareMatch sets and that state 16 waits to see change. 5 is
     * the fire key that spawnWeapon charges on while it stays held.
     */
    public static int heldKey;
    /**
     * Set only by loadFonts. drawWorld installs it on the Graphics every frame, so loadFonts
     * should run before play starts.
     */
    private static Font smallFont;
    /**
     * Elevation in degrees relative to the unit's facing. It is normally kept in -90..90, in 0..90
     * for cursor 4 and -45..45 for cursor 13, and is forced to 0 for cursor 44. computeLaunchAngle
     * turns it into an absolute 0..359 angle.
     */
    public static int aimAngle;
    /**
     * 0/1 latch so that spawnWeapon starts the charging cue only once per shot; state 7 clears it
     * once the shot is in flight.
     */
    private static byte shotSoundPlayed = 0;
    /**
     * Counts 100 ms ticks; on every tenth tick tickTimers runs the one-second turn and match
     * clocks and then restarts it at 0.
     */
    private static int clockTicks;
    /**
     * Index into gameData.playerStates of the team whose turn it is. selectNextTeam rotates it,
     * and beginNextTurn pins it to 0.
     */
    public static int activeTeamIndex;
    /**
     * Object the camera follows and several states act on: the team's current unit, a projectile
     * in flight, the placement cursor of state 14, a unit whose damage is being shown, or a newly
     * spawned pickup. Because it is static, other classes can read it too.
     */
    public static Unit activeUnit;
    /**
     * Camera centre in world pixels. updateCamera writes it from activeUnit while following, and
     * handleFreeLook moves it in 8 px steps during free look, clamped to 0..768 horizontally.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Previous camera centre, restored when activeUnit reports position (0, 0), so a unit at
     * exactly the world origin is treated as having no position and the view stays where it was.
     */
    public static int prevCameraX;
    public static int prevCameraY;
    /**
     * Highlighted cell of the 7 x 7 inventory grid, 0..48 in row order (cell = row * 7 + column).
     * It is a byte and is wrapped by hand in handleKey state 3.
     */
    private static byte selectedSlot;
    /**
     * True while the view is detached from the unit (free look, results). updateCamera then
     * centres on cameraX/cameraY instead of following activeUnit, drawHud shows backIcon, and the
     * difficulty and hint keys are ignored.
     */
    public static boolean cameraDetached;
    /**
     * Set once the turn has committed to a shot that must not be undone (cursor 26, or the
     * automatic turn search). It blocks free look in handleFreeLook and the KEY_NUM1 entry in states 2
     * and 9 until the next turn clears it.
     */
    public static boolean actionTaken;
    /**
     * When true, drawWorld skips the terrain renderer's paint; prepareMatch sets it back to false.
     */
    private static boolean terrainHidden;
    /**
     * Set by ActionHandler after every explosion and last unit it pushed; nothing here reads them.
     */
    public static boolean dirty;
    public static Unit lastHit;
    /**
     * While true, state 1 starts the team prepareMatch already chose instead of rotating to the
     * next one. It is cleared only in the human branch of state 1.
     */
    private static boolean firstTurn;
    /**
     * Counts 100 ms ticks of the post-action flash: at 30 (about three seconds) the flash ends,
     * and at 10 a random pickup may be spawned.
     */
    public static int flashTicks;
    /**
     * While true, state 1 will not start the next turn. It is set whenever a shot resolves (states
     * 8 and 32) or objects are still moving in state 15, and tickTimers clears it after 30 ticks.
     */
    public static boolean flashActive;
    /**
     * Shots or uses made this turn. It limits repeats: two shots for cursor 26, five placements
     * for cursor 45, three triggers for cursor 19, and it marks the second automatic shot in
     * findBestShot when it equals 1.
     */
    public static byte attacksUsed;
    /**
     * Passed to the particle system, the scene objects and both trajectory simulations as their
     * step input; prepareMatch sets it to 0.
     */
    public int frameSeconds;
    /**
     * Seconds left in the current turn, shown by drawHud in mode 1. It counts down once per second
     * only in states 2, 5, 8, 9 and 14.
     */
    private static int turnTimeLeft;
    /**
     * Set when turnTimeLeft reaches 0; every drawHud call then forces state 15, so the turn can
     * only settle and end. selectNextTeam and beginNextTurn clear it.
     */
    private static boolean turnTimedOut;
    /**
     * Window opened by the first key 13: a second key 13 inside it applies the alternate heading
     * and phase 14. tickTimers closes it when the timer's value before incrementing was already 6,
     * which is on the seventh tick, about 700 ms after it opened.
     */
    private static boolean secondJumpWindowOpen;
    private static byte secondJumpWindowTimer;
    /**
     * Set by the first key 12. A second key 12 before it lapses applies the short heading;
     * otherwise tickTimers applies the long heading once the timer's old value reaches 2, on the
     * third tick (about 300 ms).
     */
    private static boolean forwardJumpPending;
    private static byte forwardJumpTimer;
    /**
     * Launch power 0..400 built by spawnWeapon at 10 per frame while fire is held. drawChargeArc
     * draws it and resets it to 0 in every state other than 6.
     */
    private static int shotPower;
    /**
     * Frame 0..3 of the thinking bubble, advanced per tick in state 17 and held at 3; reaching 3
     * moves the turn on to state 18.
     */
    public static int thinkingFrame;
    /**
     * Set when a human team's turn begins in state 16: the HUD shows "--" instead of the
     * turn clock until applyMoveInput sees a held key and moves to state 2.
     */
    private static boolean turnNotStarted;
    /**
     * Upper-cased text drawn at the top centre; tickTimers sets it to null when bannerTimer counts
     * down to 0.
     */
    private static String bannerText;
    /**
     * Remaining banner life in 100 ms ticks, i.e. the seconds given to showBanner times 10.
     */
    private static byte bannerTimer;
    /**
     * Side chosen for cursor 28 in state 14 (key 12 sets it, key 13 clears it). applyMoveInput
     * state 6 launches the type-22 object from x = 968 moving left when set, from x = -200 moving
     * right otherwise, and then clears it.
     */
    public static boolean facingLeft;
    /**
     * World-pixel point marked in state 14 for cursors 9, 11 and 28..34. It is drawn with
     * bigXSprites while showTarget is set, and simulateTrajectory uses it as the pull point for
     * objects with flag 262144.
     */
    public static int targetX;
    public static int targetY;
    public static boolean showTarget;
    /**
     * Owner of the live scene objects, updated, collision-checked and painted by drawWorld every
     * frame; areAllFinished gates turn changes. prepareMatch replaces it with a new instance at
     * stage 0.
     */
    public ActionHandler sceneManager;
    /**
     * Current code of the match state machine; paintFrame, handleKey, applyMoveInput and
     * updateAutoTurn each switch on it. Codes 17, 18, 20, 21 and 26..33 are reached from
     * automatically played turns, the others from input.
     */
    public byte gameState;
    /**
     * Outcome set when the match ends: 1 when no team has live units; 2 when one side is left or a
     * mode condition (item 48 held, challengeResults set) is met; 3 when a mode's failure condition hits
     * (unit lost, clock out, team 0 wiped). 0 while playing. State 10 reads it.
     */
    public byte resultType;
    /**
     * Start time of the floating damage number in showPendingDamage; 0 means no number is on
     * screen, and it returns to 0 once the change has been applied.
     */
    private long damageTextStart;
    /**
     * Fuse in milliseconds for cursors 14 and 15, cycled through 1000..5000 by cycleFuse and
     * copied to the spawned object's delayMs. Every turn start resets it to 3000.
     */
    private static int fuseMs;
    /**
     * Largest per-level total of unit values found by prepareMatch. drawHealthBar scales every
     * side's bar against it, so only the strongest starting side begins with a full bar.
     */
    private static int maxTeamTotal;
    /**
     * Milliseconds of holding with cursor 26 in state 6; a shot fires each time it passes 1000,
     * after which it restarts from 0.
     */
    private static int fireCooldown;
    /**
     * startShake stores the start time and the length in ms; updateCamera jitters the view until
     * the length has elapsed, then sets shakeDuration back to 0.
     */
    private static long shakeStart;
    private static int shakeDuration;
    /**
     * Match clock in seconds. It only counts down in the default mode, and reaching 0 triggers the
     * one-time drop of all units to 1 in state 15.
     */
    public static int matchTimeLeft;
    /**
     * Set once the match clock has run out, so the drop to 1 happens only once; from then on state
     * 15 waits for level.tickTransition before each new turn.
     */
    public static boolean timeUp;
    /**
     * One row per side that has units: [0] is the summed unit value, [1] the level index that
     * picks the bar colour from colorValues. Built in prepareMatch and adjusted by
     * updateTeamTotal as damage lands.
     */
    public int[][] teamTotals;

    /**
     * Item ids offered by type-6 pickups; pickWeightedItem weights each one by column 2 of
     * gameData.weaponTable at gameData.labelIndexFor(id). Ids 28..34 in this list cancel the drop at
     * spawn time unless gameData.altTerrainType is set.
     */
    private static final byte[] itemPool = {
        7, 8, 9, 10, 11, 12, 14, 15, 16,
        17, 18, 19, 20, 21, 22, 23, 24, 25,
        26, 27, 28, 29, 30, 31, 32, 33, 34,
        35, 36, 37, 38, 39, 40, 41};

    /**
     * Item ids for the type-7 pickups. Ids 0 and 2 appear twice, so each gets two weight slices in
     * pickWeightedItem and is picked about twice as often as its weight alone would give.
     */
    private static final byte[] utilityItemPool = {
        0, 1, 2, 3, 4, 2, 44, 0};

    /**
     * Also resets static turn state, since statics outlive any one Engine instance. Level.stage
     * = 0 makes the next prepareMatch call start the level build from the beginning.
     */
    public Engine(GameScreen canvas, GameWorld gameData) {
        game = canvas;
        this.gameData = gameData;
        fuseMs = 3000;
        maxTeamTotal = 0;
        activeTeamIndex = 0;
        firstTurn = true;
        damageTextStart = 0L;
        stateTimer = 0;
        fireCooldown = 0;
        Level.stage = 0;
        // 1800 s equals the 30 minutes getMatchDuration uses by default; prepareMatch overwrites
        // it from the settings.
        matchTimeLeft = 1800;
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Uses the MIDP Font constants FACE_MONOSPACE (32), STYLE_BOLD (1) and SIZE_SMALL (8) for
     * smallFont.
     */
    public static void loadFonts() {
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Draws the overlay shown while GameScreen.paused is set, a two-step confirmation: before key
     * 10 (confirmArmed false) it shows string 119 with soft labels 120 and 8; after the first key
     * 10 it shows string 124 with labels 5 and 6, and handleKey acts on the next key. updateCamera
     * still runs so the view stays current.
     */
    private void drawPauseOverlay(Graphics g) {
        updateCamera();
        clearBackground(g);
        if (!GameScreen.confirmArmed) {
            // Centred at half the screen size; 16777215 is white.
            gameData.drawBoxedText(g, game.screenWidth >> 1, game.screenHeight >> 1,
                    gameData.stringTable[119], 16777215, true);
            // Right soft label: measured with smallFontSolid so its right edge sits 5 px from the
            // screen edge, 14 px above the bottom.
            gameData.drawBoxedText(g,
                    (game.screenWidth - gameData.smallFontSolid.measureText(gameData.stringTable[120])) - 5,
                    game.screenHeight - 14, gameData.stringTable[120], 16777215, false);
            gameData.drawBoxedText(g, 4, game.screenHeight - 14,
                    PlayScreen.upperCase(gameData.stringTable[8]), 16777215, false);
            return;
        }
        gameData.drawBoxedText(g, game.screenWidth >> 1, game.screenHeight >> 1,
                gameData.stringTable[124], 16777215, true);
        gameData.drawBoxedText(g,
                (game.screenWidth - gameData.smallFontSolid.measureText(gameData.stringTable[5])) - 5,
                game.screenHeight - 14, gameData.stringTable[5], 16777215, false);
        gameData.drawBoxedText(g, 2, game.screenHeight - 14,
                gameData.stringTable[6], 16777215, false);
    }

    /**
     * Per-frame entry point: draws the scene for the current gameState and advances every state
     * that is driven by time or by scene objects finishing. Any exception inside a frame is
     * swallowed so the next frame still runs, and tickTimers runs after the switch even on a frame
     * that threw.
     */
    public final void paintFrame(Graphics g) {
        try {
            // GameScreen.paused means the overlay of drawPauseOverlay is up; the match is then
            // neither drawn nor advanced, and tickTimers skips its work as well.
            if (!GameScreen.paused) {
                switch (gameState) {
                    // State 1 starts a turn only once every scene object has finished and the
                    // flash has ended; until then it starts a flash so those 30 ticks run first.
                    case 1: {
                        if (sceneManager.areAllFinished() && !flashActive) {
                            // The first turn keeps the team chosen by prepareMatch: a CPU
                            // team goes to the thinking state, a human one waits in state
                            // 16 for a key.
                            if (firstTurn) {
                                if (gameData.playerStates[activeTeamIndex].isCpu) {
                                    enterThinking();
                                } else {
                                    turnNotStarted = true;
                                    gameState = 16;
                                    firstTurn = false;
                                }
                            } else if (!gameData.challengeMode) {
                                selectNextTeam();
                            } else {
                                beginNextTurn();
                            }
                            // Outside challenge mode the new team's teamName is
                            // announced for 3 s (30 ticks).
                            if (!gameData.challengeMode) {
                                showBanner(gameData.playerStates[activeTeamIndex].teamName, (byte) 3);
                            }
                            // Keeps the team's last weapon if it still has positive stock;
                            // otherwise, including unlimited (negative) stock, it falls back to
                            // gameData.selectedWeapon.
                            if (gameData.playerStates[activeTeamIndex].weaponCounts[gameData.playerStates[activeTeamIndex].cursor] > 0) {
                                selectedSlot = gameData.playerStates[activeTeamIndex].cursor;
                            } else {
                                selectedSlot = gameData.selectedWeapon;
                            }
                            // Each turn starts with a level aim, the camera on the new team's
                            // current unit and the default 3 s fuse.
                            aimAngle = 0;
                            activeUnit = gameData.playerStates[activeTeamIndex].current;
                            fuseMs = 3000;
                        } else if (!flashActive) {
                            flashTicks = 0;
                            flashActive = true;
                        }
                        drawWorld(g);
                        drawHud(g, 0);
                    }
                        break;
                    // State 2: the player moves and aims; the HUD shows the turn clock.
                    case 2: {
                        drawWorld(g);
                        drawAimIndicator(g);
                        drawHud(g, 1);
                    }
                        break;
                    // State 3: the inventory grid drawn over the world; scene objects keep
                    // updating because drawWorld still runs.
                    case 3: {
                        drawWorld(g);
                        drawInventory(g);
                    }
                        break;
                    // States that only need the world and HUD each frame; their logic runs in
                    // handleKey, applyMoveInput, updateAutoTurn or the checks at the end of
                    // drawWorld.
                    case 4: case 5: case 6: case 16: case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 33: case 34: case 35: case 36: {
                        drawWorld(g);
                        drawHud(g, 1);
                    }
                        break;
                    // State 7: a player shot is in flight. It moves on to 8 once stateTimer passes
                    // 3000 ms since the confirm, when lockedTurn is set, or as soon as the
                    // followed object gets flag 8; the last case also starts the flash.
                    case 7: {
                        // Clears the charging-cue latch so the next charge can play it again.
                        shotSoundPlayed = 0;
                        drawWorld(g);
                        stateTimer = (int) (stateTimer + game.previousTime);
                        if (stateTimer > 3000 || gameData.lockedTurn) {
                            gameState = 8;
                        } else {
                            if ((activeUnit.flags & 8) == 8) {
                                gameState = 8;
                                flashTicks = 0;
                                flashActive = true;
                            }
                            drawHud(g, 1);
                        }
                    }
                        break;
                    // State 8: the action resolves. Nothing is decided while the flash runs. A
                    // pending health change on the current unit sends the turn to state 15;
                    // otherwise the cursor decides how long to keep waiting before the weapon is
                    // used up with useWeapon.
                    case 8: {
                        drawWorld(g);
                        if (!flashActive) {
                            if (hasPendingDamage()) {
                                // Cursor 40 is used up here as well, before the damage is shown.
                                if (gameData.playerStates[activeTeamIndex]
                                        .cursor == 40) {
                                    gameData.playerStates[activeTeamIndex].useWeapon();
                                }
                                gameState = 15;
                            } else {
                                switch (gameData.playerStates[activeTeamIndex].cursor) {
                                    // Cursors 0 and 1 stay in state 8; their end is driven by
                                    // input in handleKey and applyMoveInput.
                                    case 0:
                                    case 1:
                                        break;
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 15:
                                    case 17:
                                    case 18:
                                    case 19:
                                    case 21:
                                    case 39:
                                        // stateTimer keeps counting from the confirm in state 5,
                                        // so if state 7 ended early at 1200 ms the turn waits here
                                        // until the total passes 3000 ms (5000 for cursor 19,
                                        // whose triggers are pressed during this state).
                                        stateTimer = (int) (stateTimer + game.previousTime);
                                        if (gameData.playerStates[activeTeamIndex].cursor == 19) {
                                            if (stateTimer > 5000) {
                                                gameData.playerStates[activeTeamIndex].useWeapon();
                                                gameState = 15;
                                            }
                                        } else if (stateTimer > 3000) {
                                            gameData.playerStates[activeTeamIndex].useWeapon();
                                            gameState = 15;
                                        }
                                        break;
                                    case 26:
                                        // Cursor 26 fires twice: after the first shot, once
                                        // showPendingDamage reports nothing left to show, the
                                        // player aims again in state 9 and the camera returns to
                                        // the unit; after the second the weapon is used up.
                                        if (attacksUsed < 2) {
                                            if (showPendingDamage(g)) {
                                                gameState = 9;
                                                activeUnit = gameData.playerStates[activeTeamIndex].current;
                                            }
                                        } else {
                                            gameData.playerStates[activeTeamIndex].useWeapon();
                                            gameState = 15;
                                        }
                                        break;
                                    case 40:
                                        stateTimer = (int) (stateTimer + game.previousTime);
                                        if (stateTimer > 3000) {
                                            gameData.playerStates[activeTeamIndex].useWeapon();
                                            gameState = 15;
                                        }
                                        break;
                                    case 45:
                                        // Cursor 45 allows five placements; each round creates a
                                        // new type-5 cursor object at the unit's pixel position
                                        // and returns to state 14.
                                        if (attacksUsed < 5) {
                                            if (showPendingDamage(g)) {
                                                gameState = 14;
                                                activeUnit = new Unit(game, gameData, 5,
                                                        gameData.playerStates[activeTeamIndex].current.body.position.x >> 12,
                                                        gameData.playerStates[activeTeamIndex].current.body.position.y >> 12,
                                                        0, (byte) 0);
                                            }
                                            break;
                                        }
                                        // After the fifth placement the weapon is used up and the
                                        // cursor reset so the next turn does not start with it.
                                        gameData.playerStates[activeTeamIndex].useWeapon();
                                        gameData.playerStates[activeTeamIndex].resetCursor();
                                        gameState = 15;
                                        break;
                                    default:
                                        gameData.playerStates[activeTeamIndex].useWeapon();
                                        gameState = 15;
                                        break;
                                }
                            }
                            // Cursors 2 and 43 are reset after every resolve so the next turn does
                            // not start with them selected.
                            switch (gameData.playerStates[activeTeamIndex].cursor) {
                                case 2:
                                case 43:
                                    gameData.playerStates[activeTeamIndex].resetCursor();
                                    break;
                                default:
                                    break;
                            }
                            // checkMatchEnd has set resultType; a true result ends the match
                            // through state 10.
                            if (checkMatchEnd()) {
                                gameState = 10;
                            }
                        }
                        drawHud(g, 1);
                    }
                        break;
                    // State 9: aiming a follow-up shot, either the second shot of cursor 26 or a
                    // return from free look after a shot.
                    case 9: {
                        drawWorld(g);
                        drawAimIndicator(g);
                        drawHud(g, 1);
                    }
                        break;
                    // State 10: the match is over. The demo switches straight to game.state 14;
                    // otherwise resultType decides what happens before the prompt of state 11.
                    case 10: {
                        if (GameScreen.gameSelect.equals("demo")) {
                            game.state = 14;
                        } else {
                            switch (resultType) {
                                case 1:
                                    gameState = 11;
                                    break;
                                case 2:
                                    // Winner display: every live unit of every team is stopped,
                                    // and units matching the mode's condition get phase 99 and
                                    // flag 1. activeTeamIndex and that team's current unit follow
                                    // the last live unit found, so the camera ends up on it.
                                    for (int team = 0; team < gameData.teamCount; team++) {
                                        for (int slot = 0; slot < gameData.playerStates[team].placements.size(); slot++) {
                                            // Bit i of slotMask set means element i of placements
                                            // is still alive.
                                            if ((gameData.playerStates[team].slotMask & 1 << slot) == 1 << slot) {
                                                Unit unit;
                                                activeUnit = unit = (Unit) gameData.playerStates[team].placements
                                                        .elementAt(slot);
                                                unit.body.velocity.x = 0;
                                                // In the default mode every survivor qualifies. In
                                                // mission mode team 0's survivors never do and other
                                                // teams only when team 0 has no slots left; with
                                                // tutorialMode and not missionMode, team 0 always
                                                // qualifies and others only when team 0 has no
                                                // slots.
                                                if ((!gameData.tutorialMode && !gameData.missionMode)
                                                        || (team >= 1 && gameData.playerStates[0].slotCount <= 0)
                                                        || (team == 0 && !gameData.missionMode)) {
                                                    unit.setPhase(99);
                                                    unit.flags |= 1;
                                                }
                                                if (activeTeamIndex != team) {
                                                    activeTeamIndex = team;
                                                    gameData.playerStates[team].current = (Unit) gameData.playerStates[team].placements
                                                            .elementAt(slot);
                                                }
                                            }
                                        }
                                    }
                                    gameState = 11;
                                    break;
                                case 3:
                                    gameState = 11;
                                    break;
                                default:
                                    break;
                            }
                            // Drawn after the result has been processed so phase 99 shows this
                            // frame; cameraDetached detaches the camera so it stays where it is.
                            drawWorld(g);
                            cameraDetached = true;
                        }
                    }
                        break;
                    // State 11: results prompt; handleKey state 11 leaves the match.
                    case 11: {
                        drawWorld(g);
                        drawResultPrompt(g);
                    }
                        break;
                    // State 14: the placement cursor is not in sceneManager, so it is positioned,
                    // updated and painted here by hand. Its screen position is its world pixel
                    // position minus half its hit box minus the map scroll.
                    case 14: {
                        drawWorld(g);
                        activeUnit.screenX = (activeUnit.body.position.x >> 12) - activeUnit.spriteOffsetX
                                - Level.getScrollX();
                        activeUnit.screenY = (activeUnit.body.position.y >> 12) - activeUnit.spriteOffsetY
                                - Level.getScrollY();
                        activeUnit.update(null);
                        activeUnit.render(g, game.screenWidth, game.screenHeight);
                        drawHud(g, 1);
                    }
                        break;
                    // State 15: the settle state every action goes through. While objects are
                    // still moving the player may pan the camera and the flash keeps restarting;
                    // once all have finished, showPendingDamage animates one pending health change
                    // per call and returns true only when none is left.
                    case 15: {
                        drawWorld(g);
                        drawHud(g, 0);
                        if (sceneManager.areAllFinished()) {
                            if (showPendingDamage(g)) {
                                // The demo ends once its match clock has fallen to 1680 s or
                                // below.
                                if (GameScreen.gameSelect.equals("demo") && matchTimeLeft <= 1680) {
                                    game.state = 14;
                                } else if (!timeUp) {
                                    // matchTimeLeft only counts down in the default mode; other
                                    // modes refill it every second, so this branch never fires
                                    // there.
                                    if (matchTimeLeft <= 0) {
                                        // Match time is over: every unit drops to 1 health
                                        timeUp = true;
                                        for (int team = 0; team < gameData.teamCount; team++) {
                                            for (int slot = 0; slot < gameData.playerStates[team].placements.size(); slot++) {
                                                Unit unit;
                                                if ((gameData.playerStates[team].slotMask & 1 << slot) == 1 << slot
                                                        && (unit = (Unit) gameData.playerStates[team].placements
                                                        .elementAt(slot)).health > 1) {
                                                    // A negative healthChange is a pending loss: value 37
                                                    // gets -36, which showPendingDamage later applies,
                                                    // leaving 1. Units already at 1 or below are left
                                                    // alone.
                                                    unit.healthChange = -(unit.health - 1);
                                                }
                                            }
                                        }
                                        // Guarded by soundEnabled, as every soundManager cue in this
                                        // class is; cue 12 plays once when time runs out.
                                        if (gameData.soundEnabled) {
                                            gameData.soundManager.playSound(12);
                                        }
                                        // The state stays 15, so the following frames animate the
                                        // knockbacks just set before the next turn.
                                        showBanner(gameData.stringTable[107], (byte) 5);
                                    } else {
                                        // Normal path: hide the target marker and start the next
                                        // turn.
                                        showTarget = false;
                                        gameState = 1;
                                    }
                                } else if (gameData.level.tickTransition()) {
                                    showTarget = false;
                                    gameState = 1;
                                }
                            }
                        } else {
                            // Objects are still moving: the camera may be panned, and a flash is
                            // kept going so state 1 cannot start early.
                            handleFreeLook();
                            if (!flashActive) {
                                flashTicks = 0;
                                flashActive = true;
                            }
                        }
                    }
                        break;
                    // State 17: thinking bubble of an automatically played turn; tickTimers steps
                    // thinkingFrame, and at 3 the decision is made in state 18.
                    case 17: {
                        drawWorld(g);
                        drawHud(g, 0);
                        if (thinkingFrame == 3) {
                            enterDecision();
                        }
                    }
                        break;
                    // State 18: chooseAutoAction chooses the action and sets the next state in the
                    // same frame, so this state lasts one frame.
                    case 18: {
                        chooseAutoAction();
                        drawWorld(g);
                        drawHud(g, 0);
                    }
                        break;
                    // State 31: the automatic counterpart of state 7, without the lockedTurn
                    // check.
                    case 31: {
                        drawWorld(g);
                        stateTimer = (int) (stateTimer + game.previousTime);
                        if (stateTimer > 3000) {
                            gameState = 32;
                        } else {
                            if ((activeUnit.flags & 8) == 8) {
                                gameState = 32;
                                flashTicks = 0;
                                flashActive = true;
                            }
                            drawHud(g, 1);
                        }
                    }
                        break;
                    // State 32: the automatic counterpart of state 8. Once stateTimer passes 3000
                    // ms the camera returns to the current unit, whatever the object in flight is
                    // doing.
                    case 32: {
                        stateTimer = (int) (stateTimer + game.previousTime);
                        if (stateTimer > 3000) {
                            activeUnit = gameData.playerStates[activeTeamIndex].current;
                        }
                        drawWorld(g);
                        if (!flashActive) {
                            if (hasPendingDamage()) {
                                gameState = 15;
                            } else {
                                switch (gameData.playerStates[activeTeamIndex].cursor) {
                                    // Cursor 26 fires twice here too: state 33 returns to the
                                    // thinking state for the second shot.
                                    case 26:
                                        if (attacksUsed < 2) {
                                            gameState = 33;
                                        } else {
                                            gameData.playerStates[activeTeamIndex].useWeapon();
                                            gameState = 15;
                                        }
                                        break;
                                    default:
                                        gameData.playerStates[activeTeamIndex].useWeapon();
                                        gameState = 15;
                                        break;
                                }
                            }
                            // Cursor 45 is reset here as well, while the player path resets it in
                            // state 8 only after the fifth placement.
                            switch (gameData.playerStates[activeTeamIndex].cursor) {
                                case 2:
                                case 43:
                                case 45:
                                    gameData.playerStates[activeTeamIndex].resetCursor();
                                    break;
                                default:
                                    break;
                            }
                            if (checkMatchEnd()) {
                                gameState = 10;
                            }
                        }
                        drawHud(g, 1);
                    }
                        break;
                    default: {
                    }
                        break;
                }
                // Runs after every state so the charge dots are drawn over the HUD; in any state
                // other than 6 it resets shotPower.
                drawChargeArc(g);
            } else {
                drawPauseOverlay(g);
            }
        } catch (Exception ignored) {
        }
        // Outside the try block, so timers advance even on a frame that threw.
        tickTimers();
    }

    /**
     * Draws the charge while in state 6: a row of dots from the unit along the launch direction,
     * one every 8 power units, growing and shifting from dark red (170, 0, 0) to gold (232, 191,
     * 90) with distance, interpolated over 400.
     */
    private void drawChargeArc(Graphics g) {
        if (gameState == 6) {
            int[] colorA = {170, 0, 0};
            int[] colorB = {232, 191, 90};
            // Degrees become the angle unit MathUtil.cos and MathUtil.sin take: (degrees << 12) / 360 *
            // 2, scaled by gameData.FIXED_3_142. drawAimIndicator and offsetProjectile use the same
            // conversion.
            int angle = MathUtil.mul((computeLaunchAngle() << 12) / 360 * 2, gameData.FIXED_3_142);
            // Dots start from a point 10 px right of and 16 px below the unit's screen position.
            int baseX = (gameData.playerStates[activeTeamIndex].current.screenX + 10) << 12;
            int baseY = (gameData.playerStates[activeTeamIndex].current.screenY + 16) << 12;
            int offX = 0, offY = 0;
            // From shotPower - 1 downwards in steps of 8: power 100 gives radii 99, 91, ..., 3,
            // i.e. 13 dots.
            for (int radius = shotPower - 1; radius > 0; radius -= 8) {
                int[] tint = gameData.interpolateColor(colorA, colorB, 400, radius);
                g.setColor(tint[0], tint[1], tint[2]);
                int scaled;
                // Distance from the base is radius / 5 px (20480 is 5 in 12-bit fixed point), so
                // radius 400 lands 80 px away; y uses -sin because screen y grows downwards.
                int px = MathUtil.mul(scaled = MathUtil.div(radius << 12, 20480), MathUtil.cos(angle));
                int py = MathUtil.mul(scaled, -MathUtil.sin(angle));
                // Dot diameter is radius / 20, centred by subtracting half of it: radius 400 gives
                // a 20 px dot shifted back by 10.
                g.fillArc(((px + baseX) >> 12) - radius / 40,
                          ((py + baseY) >> 12) - radius / 40,
                          radius / 20, radius / 20, 0, 360);
            }
            return;
        }
        // Clearing it outside state 6 means every new charge starts from 0.
        shotPower = 0;
    }

    /**
     * Fills the whole screen with the dark blue-grey 0x384261 behind the overlay text.
     */
    private void clearBackground(Graphics g) {
        g.setColor(3687009);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
    }

    /**
     * Sets the top-centre banner for timer seconds: the byte is multiplied by 10 because
     * tickTimers counts it down once per 100 ms, so 3 shows for about 3 s. timer must be at most
     * 12 for the product to fit the byte (12 * 10 = 120).
     */
    public static void showBanner(String text, byte timer) {
        bannerText = PlayScreen.upperCase(text);
        bannerTimer = (byte) (timer * 10);
    }

    /**
     * Draws the overlays above the world: thinking bubble, back icon, selected weapon icon,
     * banner, record name, turn clock (mode 1 only), wind gauge and one bar per side sorted by
     * total. It also forces state 15 once the turn clock has run out.
     */
    private void drawHud(Graphics g, int mode) {
        if (gameState == 17 || gameState == 18) {
            // The clip shows one 24 x 25 frame of the horizontal strip thinkingImage; shifting the
            // image left by thinkingFrame * 24 selects the frame.
            g.setClip(activeUnit.screenX + 10, activeUnit.screenY - 16, 24, 25);
            g.drawImage(gameData.thinkingImage, (activeUnit.screenX + 10) - (thinkingFrame * 24), activeUnit.screenY - 16, 0);
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
        }
        if (cameraDetached) {
            g.drawImage(gameData.backIcon, 2, game.screenHeight - 41, 20);
        }
        switch (gameState) {
            case 2:
            case 9:
            case 14:
                g.setClip(game.screenWidth - 18, game.screenHeight - 41, 16, 16);
                // weaponPanelImage is a grid of 7 columns with a 15 px pitch in cursor order; shifting
                // it by 15 px per column (cursor % 7) and per row (cursor / 7) brings that cell
                // into the 16 x 16 clip. Cursor 10 sits in column 3, row 1.
                g.drawImage(gameData.weaponPanelImage, (game.screenWidth - 20) - 15 * (gameData.playerStates[activeTeamIndex].cursor - (gameData.playerStates[activeTeamIndex].cursor / 7) * 7), (game.screenHeight - 43) - 15 * (gameData.playerStates[activeTeamIndex].cursor / 7), 0);
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                break;
            default:
                break;
        }
        if (bannerText != null) {
            gameData.drawBoxedText(g, game.screenWidth >> 1, 4, bannerText, 16777215, true);
        }
        if (gameData.currentRecordName != null) {
            gameData.drawBoxedText(g, game.screenWidth >> 1, game.screenHeight >> 1, gameData.currentRecordName, 16777215, true);
        }
        if (mode == 1) {
            if (turnNotStarted) {
                // "--" stands in for the clock while a human team's turn has not begun
                // (state 16).
                gameData.drawBoxedText(g, 3, game.screenHeight - 13, "--", 16777215, false);
            } else {
                gameData.drawBoxedText(g, 3, game.screenHeight - 13, "" + turnTimeLeft, 16777215, false);
            }
        }
        // Wind gauge of 40 x 10 px in the bottom-right corner.
        drawWindIndicator(g, game.screenWidth - 52, game.screenHeight - 14, 40, 10);
        // Only sides with a positive total get a bar, so eliminated sides drop out of the stack.
        int count = 0;
        for (int i = 0; i < teamTotals.length; i++) {
            if (teamTotals[i][0] > 0) {
                count++;
            }
        }
        int[][] sorted = new int[count][2];
        int[][] source = new int[count][2];
        int n = 0;
        for (int i = 0; i < teamTotals.length; i++) {
            if (teamTotals[i][0] > 0) {
                source[n][0] = teamTotals[i][0];
                source[n][1] = teamTotals[i][1];
                n++;
            }
        }
        int[] swap = new int[2];
        // Moves larger totals towards the front of sorted by swapping. Example: source [5, 9] ends
        // as sorted [9, 5]; the drawing loop below starts from the end, so 5 goes in the bottom
        // row and 9 above it.
        for (int i = 0; i < source.length; i++) {
            for (int j = 0; j < source.length; j++) {
                if (source[i][0] > sorted[j][0]) {
                    swap[0] = sorted[j][0];
                    swap[1] = sorted[j][1];
                    sorted[j][0] = source[i][0];
                    sorted[j][1] = source[i][1];
                    source[i][0] = swap[0];
                    source[i][1] = swap[1];
                    j = 0;
                }
            }
        }
        // Bars stack upwards from 12 px above the bottom, 12 px apart, centred and 50 px wide; the
        // colour comes from colorValues by level.
        int row = 1;
        for (int i = sorted.length - 1; i >= 0; i--) {
            drawHealthBar(g, (game.screenWidth >> 1) - 25, game.screenHeight - (12 * row), 50, gameData.colorValues[sorted[i][1]], sorted[i][0], maxTeamTotal);
            row++;
        }
        // Runs on every HUD draw, so once the clock hits 0 every input state falls through to
        // settling.
        if (turnTimedOut) {
            gameState = 15;
        }
    }

    /**
     * Draws the wind gauge: a bordered black box with a white centre line and a light-blue bar
     * growing right for positive wind and left for negative. Wind is ActionHandler.wind.x in
     * whole pixels, in -280..280 as set by selectNextTeam.
     */
    private void drawWindIndicator(Graphics g, int pixelX, int pixelY, int width, int height) {
        g.setColor(16777215);
        gameData.drawFrameBox(g, pixelX, pixelY, width, height);
        g.setColor(0);
        g.fillRect(pixelX + 1, pixelY + 1, width - 1, height - 1);
        g.setColor(1025023);
        int wind = ActionHandler.wind.x >> 12;
        // Scales wind to the box width in 24.8 fixed point: width 40, wind 140 gives 10240 / 280 =
        // 36, then 36 * 140 >> 8 = 19, drawn halved as a 9 px bar; wind 280 gives a 19 px bar,
        // about half the box.
        int half = ((width << 8) / 280 * wind) >> 8;
        if (wind < 0) {
            // Made positive for the bar length, which is then drawn ending at the centre line.
            half = -half;
            g.fillRect(pixelX + (width >> 1) - (half >> 1), pixelY + 1, half >> 1, height - 1);
        }
        if (wind > 0) {
            g.fillRect(pixelX + (width >> 1), pixelY + 1, half >> 1, height - 1);
        }
        g.setColor(16777215);
        g.drawLine(pixelX + (width >> 1), pixelY + 1, pixelX + (width >> 1), pixelY + height - 1);
    }

    /**
     * Draws one side's bar: fill = width * value / max in 16.16 fixed point, e.g. width 50, value
     * 300, max 600 gives 3276800 / 600 = 5461, times 300 >> 16 = 24 px. max must be non-zero. The
     * fill is drawn 2 px wider, so even value 0 shows a sliver, then white and black borders frame
     * it.
     */
    private void drawHealthBar(Graphics g, int x, int y, int width, int color, int value, int max) {
        int fill = ((width << 16) / max * value) >> 16;
        g.setColor(color);
        g.fillRect(x + 2, y + 2, fill + 2, 7);
        g.setColor(16777215);
        gameData.drawFrameBox(g, x, y, width + 4, 10);
        g.setColor(0);
        gameData.drawFrameBox(g, x + 1, y + 1, width + 2, 8);
    }

    /**
     * A non-zero healthChange on the current unit is a health change still waiting for
     * showPendingDamage; while it exists the turn moves on to resolving instead of taking input.
     */
    private boolean hasPendingDamage() {
        if (gameData.playerStates[activeTeamIndex].current.healthChange != 0) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether the match is over, setting resultType, and removes dead units from their
     * teams. In challenge mode the checks concern only the current unit; otherwise it
     * counts which sides still have live units. It may set gameState to 10 or 15 itself, and
     * returns true only when the caller should end the match.
     */
    private boolean checkMatchEnd() {
        if (gameData.challengeMode) {
            // goalReached 1 stores the seconds left as the challengeResults entry of the current
            // player (challengePlayer).
            if (gameData.goalReached == 1) {
                gameData.challengeResults[gameData.challengePlayer] = turnTimeLeft;
            }
            // targetsHit below 5 (prepareMatch sets 0 for the setups with type-31 objects) fails
            // with result 3 as soon as that entry is not -1. It returns false with state 10
            // already set, so callers that switch to 8 or 32 on true leave state 10 in place.
            if (gameData.targetsHit < 5 && gameData.challengeResults[gameData.challengePlayer] != -1) {
                gameData.challengeResults[gameData.challengePlayer] = -2;
                gameState = 10;
                resultType = 3;
                return false;
            }
            // The current unit counts as fine only without flags 2048, 4096 and 8 and with value
            // of at least 100; anything else is result 3.
            if ((gameData.playerStates[activeTeamIndex].current.flags & 2048) != 2048
                    && (gameData.playerStates[activeTeamIndex].current.flags & 4096) != 4096
                    && (gameData.playerStates[activeTeamIndex].current.flags & 8) != 8
                    && gameData.playerStates[activeTeamIndex].current.health >= 100) {
                // Clock ran out: -2 is stored and the run fails with result 3.
                if (turnTimeLeft <= 0) {
                    gameData.challengeResults[gameData.challengePlayer] = -2;
                    gameState = 10;
                    resultType = 3;
                    return false;
                }
                // A challengeResults entry other than -1 while the unit is fine counts as reaching the
                // goal: result 2.
                if (gameData.challengeResults[gameData.challengePlayer] != -1) {
                    gameState = 10;
                    resultType = 2;
                    return true;
                }
                return false;
            }
            gameData.challengeResults[gameData.challengePlayer] = -2;
            gameState = 10;
            resultType = 3;
            return false;
        }
        // tutorial mode with tutorialNumber 1 or 2: team 0 holding item 48 (the type-6 pickup
        // prepareMatch places for this mode) wins.
        if (gameData.tutorialMode && (gameData.tutorialNumber - 1 < 2)
                && gameData.playerStates[0].weaponCounts[48] > 0) {
            resultType = 2;
            return true;
        }
        // Skipped only in preset or mission mode when team 0 has no slots left, which is
        // result 3.
        if (!gameData.presetMode && !gameData.missionMode || gameData.playerStates[0].slotCount >= 1) {
            int singleTeams = 0, sameTeam = 1, anyTeam = -1;
            for (int i = 0; i < gameData.teamCount; i++) {
                int removed = 0;
                for (int j = 0; j < gameData.playerStates[i].placements.size(); j++) {
                    Unit unit;
                    // Dead means flag 2048, flag 8 or value 0 or less; flag 4096 marks units
                    // already removed, so each death is cleared and subtracted from slotCount
                    // once.
                    if (((((unit = (Unit) gameData.playerStates[i].placements
                            .elementAt(j)).flags & 2048) == 2048) || ((unit.flags & 8) == 8) || unit.health <= 0) && ((unit.flags & 4096) != 4096)) {
                        unit.flags |= 4096;
                        gameData.playerStates[i].clearSlot(j);
                        removed++;
                        // If the active team's selected unit died, only this team's removals are
                        // subtracted and the turn settles in state 15 first; later teams are
                        // checked on a later call.
                        if (activeTeamIndex == i
                                && gameData.playerStates[activeTeamIndex].selected == j) {
                            gameData.playerStates[i].slotCount -= removed;
                            gameState = 15;
                            return false;
                        }
                    }
                }
                gameData.playerStates[i].slotCount -= removed;
            }
            // Counts teams with at least one live slot (the inner loop stops at the first) and
            // checks whether they all share the level of the first one found.
            for (int i = 0; i < gameData.teamCount; i++) {
                int j = 0;
                while (j < gameData.playerStates[i].placements.size()) {
                    if ((gameData.playerStates[i].slotMask & 1 << j) != 1 << j) {
                        j++;
                        continue;
                    }
                    singleTeams++;
                    if (anyTeam == -1) {
                        anyTeam = gameData.playerStates[i].alliance;
                    }
                    if (gameData.playerStates[i].alliance != anyTeam) {
                        sameTeam = 0;
                    }
                    break;
                }
            }
            // All surviving teams share one level: that side wins with result 2.
            if (sameTeam != 0 && singleTeams != 0) {
                resultType = 2;
                return true;
            }
            // Exactly one team left is result 2; no team left is result 1.
            if (singleTeams == 1) {
                resultType = 2;
                return true;
            }
            if (singleTeams == 0) {
                resultType = 1;
                return true;
            }
            return false;
        }
        resultType = 3;
        return true;
    }

    /**
     * Draws one frame of the world and advances it: sky, scene root, camera, particles, terrain
     * (unless terrainHidden), then scene objects are updated, collision-checked and painted, so
     * objects are only updated in frames that call this method. Afterwards it checks whether the
     * current action must end.
     */
    private void drawWorld(Graphics g) {
        gameData.animateSky();
        gameData.sceneRoot.render(g, gameData.world);
        updateCamera();
        // Scroll captured after the camera move, used for the target marker.
        int scrollX = Level.getScrollX();
        int scrollY = Level.getScrollY();
        gameData.particleSystem.update(frameSeconds);
        if (!terrainHidden && gameData.level.drawEnabled) {
            gameData.level.paint(g);
        }
        gameData.particleSystem.draw(g);
        sceneManager.updateObjects(frameSeconds);
        sceneManager.checkCollisions();
        sceneManager.paintObjects(g, Level.getScrollX(), Level.getScrollY());
        if (showTarget) {
            // Marker centred on targetX/targetY using the sprite's frame size.
            gameData.bigXSprites.paintTile(g, 0, (targetX - (gameData.bigXSprites.frameWidth >> 1)) - scrollX, (targetY - (gameData.bigXSprites.frameHeight >> 1)) - scrollY);
        }
        switch (gameState) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 14:
                // Input states: a pending health change or an ended match stops input and sends
                // the turn to resolve in state 8 with a flash. checkMatchEnd also removes dead
                // units and may itself set state 10 or 15.
                if (hasPendingDamage() || checkMatchEnd()) {
                    gameState = 8;
                    flashTicks = 0;
                    flashActive = true;
                    break;
                }
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 33:
                // Automatic-turn states: the same checks, resolving in state 32 instead.
                if (hasPendingDamage() || checkMatchEnd()) {
                    gameState = 32;
                    flashTicks = 0;
                    flashActive = true;
                    break;
                }
                break;
            default:
                break;
        }
        // smallFont is installed here for plain text drawn later in the frame.
        g.setFont(smallFont);
        if (gameData.currentRecordName != null) {
            gameData.drawBoxedText(g, game.screenWidth >> 1, game.screenHeight >> 1, gameData.currentRecordName, 16777215, true);
        }
    }

    /**
     * Positions the view. During free look (cameraDetached) it keeps cameraX/cameraY; otherwise it
     * follows activeUnit, ignoring a unit at world (0, 0). While a shake runs, each axis is pushed
     * 2..8 px in a random direction every frame. The level, camera controller and rig are then
     * moved to the result.
     */
    private void updateCamera() {
        if (activeUnit == null) {
            return;
        }
        if (cameraDetached) {
            gameData.level.centerOn(cameraX, cameraY);
        } else {
            prevCameraX = cameraX;
            prevCameraY = cameraY;
            cameraX = activeUnit.body.position.x >> 12;
            cameraY = activeUnit.body.position.y >> 12;
            if (cameraX == 0 && cameraY == 0) {
                cameraX = prevCameraX;
                cameraY = prevCameraY;
            }
        }
        if (shakeDuration != 0) {
            if (System.currentTimeMillis() - shakeStart < shakeDuration) {
                if (gameData.randomRange(0, 1) == 1) {
                    cameraX += gameData.randomRange(2, 8);
                } else {
                    cameraX -= gameData.randomRange(2, 8);
                }
                if (gameData.randomRange(0, 1) == 1) {
                    cameraY += gameData.randomRange(2, 8);
                } else {
                    cameraY -= gameData.randomRange(2, 8);
                }
            } else {
                shakeDuration = 0;
            }
        }
        gameData.level.centerOn(cameraX, cameraY);
        // The controller gets the top-left corner: 384 and 256 are half of the 768 x 512 range
        // that handleFreeLook clamps the centre to.
        gameData.cameraController.moveTo(cameraX - 384, cameraY - 256);
        gameData.cameraRig.update();
    }

    /**
     * Draws the result prompt of state 11 per mode: yellow string 109 on success or red string 110
     * on failure, plus right soft label 112. On success it also sets the mode's progress bit and
     * saves it with updateSettings; the bit is set before saving, so a failed save is not repeated
     * every frame.
     */
    private void drawResultPrompt(Graphics g) {
        if (gameData.tutorialMode) {
            // tutorial mode succeeds when bit 0 of team 0's slotMask is set; the bit recorded
            // is tutorialNumber in unlockedTutorials.
            if ((gameData.playerStates[0].slotMask & 1) == 1) {
                gameData.drawBoxedText(g, 0, game.screenHeight - 16, gameData.stringTable[109], 16776960, true);
                if ((gameData.unlockedTutorials & 1 << gameData.tutorialNumber) != 1 << gameData.tutorialNumber) {
                    gameData.unlockedTutorials |= 1 << gameData.tutorialNumber;
                    try {
                        gameData.updateSettings();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                gameData.drawBoxedText(g, 0, game.screenHeight - 16, gameData.stringTable[110], 16711680, true);
            }
            gameData.drawBoxedText(g, (game.screenWidth - gameData.smallFontSolid.measureText(gameData.stringTable[112])) - 5, game.screenHeight - 14, gameData.stringTable[112], 16777215, false);
        } else if (gameData.missionMode) {
            // mission mode fails when team 0 has no units left or goalReached is not 1; success
            // sets bit missionNumber of unlockedMissions.
            if (gameData.playerStates[0].slotCount <= 0 || gameData.goalReached != 1) {
                gameData.drawBoxedText(g, 0, game.screenHeight - 16, gameData.stringTable[110], 16711680, true);
            } else {
                gameData.drawBoxedText(g, 0, game.screenHeight - 16, gameData.stringTable[109], 16776960, true);
                if ((gameData.unlockedMissions & 1 << gameData.missionNumber) != 1 << gameData.missionNumber) {
                    gameData.unlockedMissions |= 1 << gameData.missionNumber;
                    try {
                        gameData.updateSettings();
                    } catch (Exception ignored) {
                    }
                }
            }
            gameData.drawBoxedText(g, (game.screenWidth - gameData.smallFontSolid.measureText(gameData.stringTable[112])) - 5, game.screenHeight - 14, gameData.stringTable[112], 16777215, false);
        } else if (gameData.presetMode) {
            // preset mode succeeds while team 0 has units; success sets bit presetNumber of
            // unlockedPresets.
            if (gameData.playerStates[0].slotCount <= 0) {
                gameData.drawBoxedText(g, 0, game.screenHeight - 16, gameData.stringTable[110], 16711680, true);
            } else {
                gameData.drawBoxedText(g, 0, game.screenHeight - 16, gameData.stringTable[109], 16776960, true);
                if ((gameData.unlockedPresets & 1 << gameData.presetNumber) != 1 << gameData.presetNumber) {
                    gameData.unlockedPresets |= 1 << gameData.presetNumber;
                    try {
                        gameData.updateSettings();
                    } catch (Exception ignored) {
                    }
                }
            }
            gameData.drawBoxedText(g, (game.screenWidth - gameData.smallFontSolid.measureText(gameData.stringTable[112])) - 5, game.screenHeight - 14, gameData.stringTable[112], 16777215, false);
        } else if (gameData.challengeMode) {
            // challenge mode: a negative challengeResults entry (-2 is stored on failure) is
            // shown as a loss.
            if (gameData.challengeResults[gameData.challengePlayer] < 0) {
                gameData.drawBoxedText(g, 0, game.screenHeight - 16, gameData.stringTable[110], 16711680, true);
            } else {
                gameData.drawBoxedText(g, 0, game.screenHeight - 16, gameData.stringTable[109], 16776960, true);
            }
            gameData.drawBoxedText(g, (game.screenWidth - gameData.smallFontSolid.measureText(gameData.stringTable[112])) - 5, game.screenHeight - 14, gameData.stringTable[112], 16777215, false);
        } else {
            if (resultType == 1) {
                gameData.drawBoxedText(g, 0, game.screenHeight - 36, gameData.stringTable[70], 16777215, true);
            }
            gameData.drawBoxedText(g, 0, game.screenHeight - 20, gameData.stringTable[111], 16777215, true);
            gameData.drawBoxedText(g, 2, game.screenHeight - 12, gameData.stringTable[6], 16777215, false);
            gameData.drawBoxedText(g, (game.screenWidth - gameData.smallFontSolid.measureText(gameData.stringTable[5])) - 5, game.screenHeight - 12, gameData.stringTable[5], 16777215, false);
        }
    }

    /**
     * Draws the inventory of state 3 for the active team. It first zeroes the counts of
     * unavailable items (28..34 without altTerrainType, 1 on level theme 3, and always 43 and
     * 45), so these cannot be chosen here. Then it draws the grid, the cursor, the selected item's
     * name and count, and in the default mode the match clock.
     */
    private void drawInventory(Graphics g) {
        // challenge mode allows slot 0 again every time the inventory is drawn.
        if (gameData.challengeMode) {
            gameData.firstSlotUsed = false;
        }
        if (!gameData.altTerrainType) {
            gameData.playerStates[activeTeamIndex].weaponCounts[28] = 0;
            gameData.playerStates[activeTeamIndex].weaponCounts[29] = 0;
            gameData.playerStates[activeTeamIndex].weaponCounts[30] = 0;
            gameData.playerStates[activeTeamIndex].weaponCounts[31] = 0;
            gameData.playerStates[activeTeamIndex].weaponCounts[32] = 0;
            gameData.playerStates[activeTeamIndex].weaponCounts[33] = 0;
            gameData.playerStates[activeTeamIndex].weaponCounts[34] = 0;
        }
        if (gameData.level.theme == 3) {
            gameData.playerStates[activeTeamIndex].weaponCounts[1] = 0;
        }
        gameData.playerStates[activeTeamIndex].weaponCounts[43] = 0;
        gameData.playerStates[activeTeamIndex].weaponCounts[45] = 0;
        // Grid image at (33, 43); cells are 15 px apart starting at (36, 46), covered by 14 px
        // squares.
        g.drawImage(gameData.weaponPanelImage, 33, 43, 0);
        g.setColor(0);
        for (int i = 0; i < 49; i++) {
            // Empty slots are blacked out.
            if (gameData.playerStates[activeTeamIndex].weaponCounts[i] == 0) {
                g.fillRect(36 + (i - ((i / 7) * 7)) * 15, 46 + (i / 7) * 15, 14, 14);
            } else {
                // Weapons unlock by round: turnCounter / teamCount is the number of full rounds
                // played, compared with weaponTable column 1. Locked ones are stippled;
                // tutorial and challenge modes skip the check.
                if (gameData.turnCounter / gameData.teamCount < gameData.weaponTable[gameData.labelIndexFor(i)][1] && !gameData.tutorialMode && !gameData.challengeMode) {
                    gameData.stippledMaskSprites.paintTile(g, 0, 36 + (i - ((i / 7) * 7)) * 15, 46 + (i / 7) * 15);
                }
                // Slot 0 is stippled once it has been used this turn.
                if (i == 0 && gameData.firstSlotUsed) {
                    gameData.stippledMaskSprites.paintTile(g, 0, 36 + (i - ((i / 7) * 7)) * 15, 46 + (i / 7) * 15);
                }
            }
        }
        // The cursor is yellow or white by the parity of the current millisecond, so it flickers.
        if (System.currentTimeMillis() % 2L == 1L) {
            g.setColor(16776960);
        } else {
            g.setColor(16777215);
        }
        // The cursor frame is 1 px larger than a cell on every side.
        g.drawRect(35 + (selectedSlot - ((selectedSlot / 7) * 7)) * 15, 45 + (selectedSlot / 7) * 15, 15, 15);
        if (gameData.playerStates[activeTeamIndex].weaponCounts[selectedSlot] != 0) {
            // Name right-aligned to end 2 px before x = 143, count at x = 35, both at y = 155; a
            // negative count means unlimited and is shown as 99.
            int labelWidth = gameData.smallFont.measureText(gameData.labelTable[selectedSlot]);
            gameData.smallFontSolid.drawText(g, gameData.labelTable[selectedSlot], (143 - labelWidth) - 2, 155);
            if (gameData.playerStates[activeTeamIndex].weaponCounts[selectedSlot] < 0) {
                gameData.smallFontSolid.drawText(g, "99", 35, 155);
            } else {
                gameData.smallFontSolid.drawText(g, "" + gameData.playerStates[activeTeamIndex].weaponCounts[selectedSlot], 35, 155);
            }
        }
        // Clock text: matchTimeLeft 605 gives minutes 10 and seconds 5, printed as "10:05" after
        // string 26.
        if (!gameData.challengeMode && !gameData.presetMode && !gameData.missionMode && !gameData.tutorialMode && matchTimeLeft > 0) {
            byte minutes = (byte) (matchTimeLeft / 60);
            byte seconds = (byte) (matchTimeLeft - (minutes * 60));
            String prefix = "" + PlayScreen.upperCase(gameData.stringTable[26]) + " ";
            String text;
            if (seconds < 10) {
                text = prefix + minutes + ":0" + seconds;
            } else {
                text = prefix + minutes + ":" + seconds;
            }
            gameData.drawBoxedText(g, 1, 3, text, 16777215, false);
        }
    }

    /**
     * Builds the match a step per call and returns true only when ready, so the caller keeps
     * calling it. Level.stage drives it: 0 resets objects and loads or restores the level,
     * stages below 89 run one build step per call, and 89 creates teams and objects and resets
     * turn state, then becomes 100 so that part runs once. After that it waits for
     * ProgressBar.progress to reach 100.
     */
    public final boolean prepareMatch() {
        if (Level.stage == 0) {
            actionTaken = false;
            if (sceneManager != null) {
                int count = sceneManager.objects.size;
                for (int i = 0; i < count; i++) {
                    sceneManager.objects.remove(i);
                }
            }
            sceneManager = new ActionHandler(game, gameData);
            if (gameData.particleSystem != null) {
                gameData.particleSystem.clear();
            }
            gameData.lowGravity = false;
            gameData.lockedTurn = false;
            // The default mode (no tutorialMode, missionMode or challengeMode) loads level
            // themeChoice, with second argument 1 when altTerrainType is set; the other modes
            // restore a saved level state.
            if (gameData.altTerrainType) {
                if (!gameData.tutorialMode && !gameData.missionMode && !gameData.challengeMode) {
                    gameData.level.loadLevel((byte) gameData.themeChoice, 1);
                } else {
                    gameData.level.restoreState();
                }
            } else if (!gameData.tutorialMode && !gameData.missionMode && !gameData.challengeMode) {
                gameData.level.loadLevel((byte) gameData.themeChoice, 0);
            } else {
                gameData.level.restoreState();
            }
        }
        if (Level.stage < 89) {
            // Build steps depend on levelId 0 or 1; modes that restored their state only advance
            // the stage.
            if (gameData.level.levelId == 0) {
                if (gameData.tutorialMode) {
                    gameData.level.buildTutorialTerrain();
                } else if (!gameData.missionMode && !gameData.challengeMode) {
                    gameData.level.buildPhase();
                } else {
                    Level.advanceStage();
                }
            } else if (gameData.level.levelId == 1) {
                if (gameData.tutorialMode) {
                    gameData.level.buildTutorialTerrain();
                } else if (!gameData.missionMode && !gameData.challengeMode) {
                    gameData.level.buildAltTerrain();
                } else {
                    Level.advanceStage();
                }
            }
            return false;
        }
        if (Level.stage == 89) {
            Level.stage = 100;
            gameData.teamCount = 0;
            // Up to four seats; an id of 9 or more means an empty seat, and teams are packed into
            // playerStates from index 0.
            for (int i = 0; i < 4; i++) {
                if (gameData.teamIds[i] < 9) {
                    gameData.playerStates[gameData.teamCount] = new StagePlacement(game, gameData, gameData.level, gameData.teamIds[i], gameData.teamAlliances[i], gameData.teamSizes[i]);
                    gameData.teamCount++;
                }
            }
            if (gameData.missionMode) {
                gameData.setupMissionWeapons((byte) (gameData.missionNumber - 1));
            }
            if (gameData.challengeMode) {
                gameData.setupChallengeWeapons((byte) (gameData.challengeNumber - 1));
            }
            // mission mode gives team 0 one extra each of items 17 and 18.
            if (gameData.missionMode) {
                gameData.playerStates[0].weaponCounts[17]++;
                gameData.playerStates[0].weaponCounts[18]++;
            }
            if (gameData.teamAlliances[0] == gameData.teamAlliances[1]) {
                for (int i = 0, team = 0; i < 4; i++) {
                    if (gameData.teamIds[i] < 9) {
                        gameData.playerStates[team++].active = false;
                    }
                }
            }
            // visible is recomputed from hasNoLivingAlly here and at every team change.
            for (int i = 0; i < gameData.teamCount; i++) {
                gameData.playerStates[i].visible = gameData.playerStates[i].hasNoLivingAlly();
            }
            int[] sums = new int[4];
            // Each unit is registered with sceneManager and tagged with its slot and team. Value
            // totals are kept per team in totalHealth (used later by equalizeTeamHealth) and per
            // level in sums, since several teams can share a level.
            for (int i = 0; i < gameData.teamCount; i++) {
                int sum = 0;
                for (int j = 0; j < gameData.playerStates[i].placements.size(); j++) {
                    Unit unit = (Unit) gameData.playerStates[i].placements.elementAt(j);
                    sceneManager.addObject(unit);
                    unit.slotIndex = j;
                    unit.teamIndex = i;
                    sum += unit.health;
                }
                gameData.playerStates[i].totalHealth = sum;
                sums[gameData.playerStates[i].alliance] += sum;
            }
            int shown = 0;
            // maxTeamTotal becomes the largest level total and scales every health bar.
            for (int i = 0; i < 4; i++) {
                int total;
                if ((total = sums[i]) != 0) {
                    shown++;
                }
                if (total > maxTeamTotal) {
                    maxTeamTotal = total;
                }
            }
            // One row per level with a non-zero total, stored as [total, level].
            teamTotals = new int[shown][2];
            int slot = 0;
            for (int i = 0; i < 4; i++) {
                if (sums[i] != 0) {
                    teamTotals[slot][0] = sums[i];
                    teamTotals[slot][1] = i;
                    slot++;
                }
            }
            // Outside tutorial and challenge modes, four objects each of types 12 and
            // 21 are scattered on free ground.
            if (!gameData.tutorialMode && !gameData.challengeMode) {
                scatterObjects(4, 12);
            }
            if (!gameData.tutorialMode && !gameData.challengeMode) {
                scatterObjects(4, 21);
            }
            // tutorial mode with tutorialNumber 1 or 2 places the item-48 pickup that checkMatchEnd
            // checks for.
            if (gameData.tutorialMode && (gameData.tutorialNumber - 1 < 2)) {
                sceneManager.addObject(new Unit(game, gameData, 6, 704, 150, 0, (byte) 48));
            }
            if (gameData.missionMode) {
                // mission mode: some missionNumber setups place an item-48 pickup at a fixed spot and
                // set goalReached 0; all others set goalReached 1.
                switch (gameData.missionNumber - 1) {
                    case 1: {
                        gameData.goalReached = 0;
                        sceneManager.addObject(new Unit(game, gameData, 6, 722, 306, 0, (byte) 48));
                        break;
                    }
                    case 3: {
                        gameData.goalReached = 0;
                        sceneManager.addObject(new Unit(game, gameData, 6, 530, 338, 0, (byte) 48));
                        break;
                    }
                    case 5: {
                        gameData.goalReached = 0;
                        sceneManager.addObject(new Unit(game, gameData, 6, 530, 338, 0, (byte) 48));
                        break;
                    }
                    case 6: {
                        gameData.goalReached = 0;
                        sceneManager.addObject(new Unit(game, gameData, 6, 306, 82, 0, (byte) 48));
                        break;
                    }
                    case 8: {
                        gameData.goalReached = 0;
                        sceneManager.addObject(new Unit(game, gameData, 6, 306, 82, 0, (byte) 48));
                        break;
                    }
                    case 10: {
                        gameData.goalReached = 0;
                        sceneManager.addObject(new Unit(game, gameData, 6, 306, 34, 0, (byte) 48));
                        break;
                    }
                    default:
                        gameData.goalReached = 1;
                        break;
                }
            }
            // 5 is the normal value; the setups below that add type-31 objects lower it to 0,
            // which checkMatchEnd and beginNextTurn check.
            gameData.targetsHit = 5;
            if (gameData.challengeMode) {
                // challenge mode: the challengeNumber setup decides where the item-48 pickup
                // goes and whether type-31 objects are added.
                switch (gameData.challengeNumber - 1) {
                    case 0: {
                        sceneManager.addObject(new Unit(game, gameData, 6, 720, 84, 0, (byte) 48));
                        break;
                    }
                    case 1: {
                        sceneManager.addObject(new Unit(game, gameData, 6, 732, 160, 0, (byte) 48));
                        break;
                    }
                    case 2: {
                        sceneManager.addObject(new Unit(game, gameData, 6, 228, 298, 0, (byte) 48));
                        sceneManager.addObject(new Unit(game, gameData, 31, 75, 97, 0, (byte) 0));
                        sceneManager.addObject(new Unit(game, gameData, 31, 255, 50, 0, (byte) 0));
                        sceneManager.addObject(new Unit(game, gameData, 31, 251, 124, 0, (byte) 0));
                        sceneManager.addObject(new Unit(game, gameData, 31, 421, 171, 0, (byte) 0));
                        sceneManager.addObject(new Unit(game, gameData, 31, 301, 320, 0, (byte) 0));
                        gameData.targetsHit = 0;
                        break;
                    }
                    case 3: {
                        sceneManager.addObject(new Unit(game, gameData, 6, 78, 304, 0, (byte) 48));
                        sceneManager.addObject(new Unit(game, gameData, 31, 55, 127, 0, (byte) 0));
                        sceneManager.addObject(new Unit(game, gameData, 31, 406, 110, 0, (byte) 0));
                        sceneManager.addObject(new Unit(game, gameData, 31, 321, 224, 0, (byte) 0));
                        sceneManager.addObject(new Unit(game, gameData, 31, 395, 260, 0, (byte) 0));
                        sceneManager.addObject(new Unit(game, gameData, 31, 487, 210, 0, (byte) 0));
                        gameData.targetsHit = 0;
                        break;
                    }
                    case 4: {
                        sceneManager.addObject(new Unit(game, gameData, 6, 614, 320, 0, (byte) 48));
                        break;
                    }
                    default:
                        break;
                }
            }
            // Fresh turn state: nothing held, camera unset (updateCamera keeps the old centre
            // while the unit is at (0, 0)), no wind, full turn and match clocks, no attacks used.
            heldKey = -99;
            clockTicks = 0;
            lastTickTime = System.currentTimeMillis();
            cameraX = 0;
            cameraY = 0;
            cameraDetached = false;
            terrainHidden = false;
            aimAngle = 0;
            selectedSlot = gameData.selectedWeapon;
            resultType = 0;
            flashTicks = 0;
            flashActive = false;
            turnTimeLeft = getTurnSeconds();
            turnTimedOut = false;
            facingLeft = false;
            attacksUsed = 0;
            gameData.turnCounter = 0;
            matchTimeLeft = getMatchDuration();
            timeUp = false;
            gameData.firstSlotUsed = false;
            ActionHandler.wind.x = 0;
            if (!firstTurn && ++activeTeamIndex >= gameData.teamCount) {
                activeTeamIndex = 0;
            }
            // The starting team is marked active and picks its unit; activeUnit becomes the unit
            // at its selected index.
            gameData.playerStates[activeTeamIndex].active = true;
            gameData.playerStates[activeTeamIndex].selectNext();
            for (int i = 0; i < gameData.teamCount; i++) {
                // allianceTeamCounts counts how many teams of each alliance played.
                gameData.allianceTeamCounts[gameData.playerStates[i].alliance]++;
            }
            // Requests a garbage collection once building is done, before play starts.
            System.gc();
            frameSeconds = 0;
            gameState = 1;
            activeUnit = (Unit) gameData.playerStates[activeTeamIndex].placements
                    .elementAt(gameData.playerStates[activeTeamIndex].selected);
            if (gameData.soundEnabled) {
                gameData.soundManager.restartSound(20);
            }
            gameData.seedValue = 0L;
            // Chooses the extra tile for level theme 0..3; any other theme falls back to the
            // first tile.
            switch (gameData.level.theme) {
                case 0:
                    gameData.themeTileExtra = gameData.theme1Tile;
                    break;
                case 1:
                    gameData.themeTileExtra = gameData.theme2Tile;
                    break;
                case 2:
                    gameData.themeTileExtra = gameData.theme3Tile;
                    break;
                case 3:
                    gameData.themeTileExtra = gameData.theme4Tile;
                    break;
                default:
                    gameData.themeTileExtra = gameData.theme1Tile;
                    break;
            }
            if (gameData.challengeMode) {
                gameData.goalReached = 0;
            }
        }
        if (ProgressBar.progress < 100) {
            return false;
        }
        return true;
    }

    /**
     * Match length from the settings: index 0..5 means 5..30 minutes in steps of 5, anything else
     * 30; returned in seconds, so index 2 gives 900.
     */
    private int getMatchDuration() {
        int minutes = 30;
        switch (gameData.matchLengthIndex) {
            case 0:
                minutes = 5;
                break;
            case 1:
                minutes = 10;
                break;
            case 2:
                minutes = 15;
                break;
            case 3:
                minutes = 20;
                break;
            case 4:
                minutes = 25;
                break;
            case 5:
                minutes = 30;
                break;
        }
        return minutes * 60;
    }

    /**
     * Turn length from the settings: index 0..5 gives 15, 20, 30, 45, 60 or 90 s, anything else
     * 45. challenge mode always uses 120 s.
     */
    private int getTurnSeconds() {
        int seconds = 45;
        switch (gameData.turnLengthIndex) {
            case 0:
                seconds = 15;
                break;
            case 1:
                seconds = 20;
                break;
            case 2:
                seconds = 30;
                break;
            case 3:
                seconds = 45;
                break;
            case 4:
                seconds = 60;
                break;
            case 5:
                seconds = 90;
                break;
        }
        if (gameData.challengeMode) {
            seconds = 120;
        }
        return seconds;
    }

    /**
     * Cycles the fuse: 3000 becomes 4000, then 5000, then wraps to 1000 and 2000; the banner shows
     * the whole seconds followed by string 108 for 3 s.
     */
    private void cycleFuse() {
        fuseMs += 1000;
        if (fuseMs > 5000) {
            fuseMs = 1000;
        }
        showBanner("" + (fuseMs / 1000) + " " + gameData.stringTable[108], (byte) 3);
    }

    /**
     * Handles one key press. During play it toggles difficulty and hints, opens the pause screen
     * with key 11 and then acts per state; while the overlay is up (GameScreen.paused), keys 10
     * and 11 drive the two-step confirmation drawn by drawPauseOverlay.
     */
    public final void handleKey(int key) {
        if (!GameScreen.paused) {
            if (!cameraDetached) {
                // BaseCanvas.lastKey holds MIDP key codes: 55 and 57 are KEY_NUM7 and KEY_NUM9. It
                // is cleared after use so a press counts once; difficulty cycles 0..3.
                if (BaseCanvas.lastKey == Canvas.KEY_NUM7) {
                    BaseCanvas.lastKey = 0;
                    gameData.difficultyLevel++;
                    if (gameData.difficultyLevel > 3) {
                        gameData.difficultyLevel = 0;
                    }
                }
                if (BaseCanvas.lastKey == Canvas.KEY_NUM9) {
                    BaseCanvas.lastKey = 0;
                    gameData.showHints = !gameData.showHints;
                }
            }
            // Key 11 pauses the game except in the listed result and automatic-turn states.
            if (key == 11) {
                switch (gameState) {
                    case 11:
                    case 17:
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 32:
                    case 33:
                    case 34:
                        break;
                    default:
                        game.pause();
                        break;
                }
            }
            // States without key handling return at once.
            switch (gameState) {
                case 0:
                case 1:
                case 5:
                case 6:
                case 10:
                case 12:
                case 13:
                    return;
                case 2:
                    // lockedTurn (set by cursor 19) blocks the inventory, free look and the fuse
                    // key until selectNextTeam clears it.
                    if (!gameData.lockedTurn) {
                        // Flag 2 on the current unit is required for every action here; applying a
                        // heading below clears it.
                        if (key == 10
                                && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                            showTarget = false;
                            gameState = 3;
                        }
                        // KEY_NUM1 (49) enters free look, but not once an action was taken.
                        if (BaseCanvas.lastKey == Canvas.KEY_NUM1) {
                            BaseCanvas.lastKey = 0;
                            if (!actionTaken
                                    && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                gameState = 4;
                                cameraDetached = true;
                            }
                        }
                        // KEY_NUM3 (51) cycles the fuse for cursors 14 and 15.
                        if (BaseCanvas.lastKey == Canvas.KEY_NUM3) {
                            BaseCanvas.lastKey = 0;
                            switch (gameData.playerStates[activeTeamIndex].cursor) {
                                case 14:
                                case 15:
                                    cycleFuse();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Fire needs stock in the selected slot. Slot 0 can be fired once per turn:
                    // firstSlotUsed latches it until selectNextTeam, or the inventory in
                    // challenge mode, clears it.
                    if (!gameData.lockedTurn
                            && key == 5
                            && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2
                            && gameData.playerStates[activeTeamIndex].weaponCounts[gameData.playerStates[activeTeamIndex].cursor] != 0) {
                        if (gameData.playerStates[activeTeamIndex].cursor == 0
                                && !gameData.firstSlotUsed) {
                            gameData.firstSlotUsed = true;
                            gameState = 5;
                            cameraDetached = false;
                        } else if (gameData.playerStates[activeTeamIndex].cursor != 0) {
                            gameState = 5;
                            cameraDetached = false;
                        }
                    }
                    // Key 12 for a human team: a second press while forwardJumpPending is still
                    // set applies heading power 90 at angle 70 when facing left or 110 otherwise,
                    // in the 12-bit fixed-point power/angle form spawnWeapon uses; a single press
                    // is finished by tickTimers with power 120 at 130 or 50.
                    if (key == 12
                            && !gameData.playerStates[activeTeamIndex].isCpu
                            && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                        if (forwardJumpPending) {
                            forwardJumpPending = false;
                            gameData.playerStates[activeTeamIndex].current.flags &= -3;
                            gameData.playerStates[activeTeamIndex].current.setPhase(2);
                            if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                gameData.playerStates[activeTeamIndex].current.setHeading(368640, 286720);
                            } else {
                                gameData.playerStates[activeTeamIndex].current.setHeading(368640, 450560);
                            }
                        } else {
                            forwardJumpPending = true;
                            forwardJumpTimer = 0;
                            if (gameData.soundEnabled) {
                                gameData.soundManager.playSound(8);
                            }
                        }
                    }
                    // Key 13: the first press applies power 120 at angle 90 and opens the second-jump
                    // window; a second press inside it applies power 100 at 70 or 110 and phase
                    // 14.
                    if (key == 13
                            && !gameData.playerStates[activeTeamIndex].isCpu) {
                        if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                            gameData.playerStates[activeTeamIndex].current.flags &= -3;
                            gameData.playerStates[activeTeamIndex].current.setHeading(491520, 368640);
                            gameData.playerStates[activeTeamIndex].current.setPhase(2);
                            secondJumpWindowOpen = true;
                            secondJumpWindowTimer = 0;
                            if (gameData.soundEnabled) {
                                gameData.soundManager.playSound(8);
                                return;
                            }
                            break;
                        }
                        if (secondJumpWindowOpen) {
                            secondJumpWindowOpen = false;
                            if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                gameData.playerStates[activeTeamIndex].current.setHeading(409600, 286720);
                            } else {
                                gameData.playerStates[activeTeamIndex].current.setHeading(409600, 450560);
                            }
                            gameData.playerStates[activeTeamIndex].current.setPhase(14);
                            return;
                        }
                    }
                    break;
                case 3:
                    // Grid moves wrap: up from slot 3 gives -4, plus 49 is 45, the same column on
                    // the bottom row; down from 45 wraps to 3; left from 0 goes to 48 and right
                    // from 48 to 0.
                    if (key == 2) {
                        selectedSlot -= 7;
                        if (selectedSlot < 0) {
                            selectedSlot += 49;
                        }
                    }
                    if (key == 8) {
                        selectedSlot += 7;
                        if (selectedSlot > 48) {
                            selectedSlot -= 49;
                        }
                    }
                    if (key == 4 && --selectedSlot < 0) {
                        selectedSlot = 48;
                    }
                    if (key == 6 && ++selectedSlot > 48) {
                        selectedSlot = 0;
                    }
                    // Only keys 10 and 5 confirm.
                    if (key != 10 && key != 5) {
                        break;
                    }
                    // A confirm on an empty slot changes nothing, and the switch below leaves the
                    // inventory with the cursor the team already had.
                    if (gameData.playerStates[activeTeamIndex].weaponCounts[selectedSlot] != 0) {
                        // Locked by round, slot 0 already used, or slot 1 already used this turn:
                        // error cue 22 and the grid stays open.
                        if (gameData.turnCounter / gameData.teamCount < gameData.weaponTable[gameData.labelIndexFor(selectedSlot)][1]
                                && !gameData.tutorialMode
                                && !gameData.challengeMode) {
                            if (gameData.soundEnabled) {
                                gameData.soundManager.playSound(22);
                                return;
                            }
                            break;
                        }
                        if ((selectedSlot == 0 && gameData.firstSlotUsed)
                                || (selectedSlot == 1 && gameData.lowGravity)) {
                            if (gameData.soundEnabled) {
                                gameData.soundManager.playSound(22);
                                return;
                            }
                            break;
                        }
                        gameData.playerStates[activeTeamIndex].cursor = selectedSlot;
                        // In tutorial mode a chosen weapon also becomes the default for later
                        // turns, except the placement and targeted ones listed.
                        if (gameData.tutorialMode
                                && (selectedSlot != 2)
                                && (selectedSlot != 9)
                                && (selectedSlot != 28)
                                && (selectedSlot != 43)
                                && (selectedSlot != 11)
                                && (selectedSlot != 29)
                                && (selectedSlot != 30)
                                && (selectedSlot != 31)
                                && (selectedSlot != 32)
                                && (selectedSlot != 34)
                                && (selectedSlot != 45)) {
                            gameData.selectedWeapon = selectedSlot;
                        }
                    }
                    // Placement and targeted weapons open state 14 with a cursor object at the
                    // unit: type 10 for most, type 5 for 43 and 45. Other weapons go back to
                    // aiming in state 2.
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        case 2:
                        case 9:
                        case 11:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 34:
                            gameState = 14;
                            activeUnit = new Unit(game, gameData,
                                    10,
                                    gameData.playerStates[activeTeamIndex].current.body.position.x >> 12,
                                    gameData.playerStates[activeTeamIndex].current.body.position.y >> 12, 0,
                                    (byte) 0);
                            return;
                        case 43:
                        case 45:
                            gameState = 14;
                            activeUnit = new Unit(game, gameData, 5,
                                    gameData.playerStates[activeTeamIndex].current.body.position.x >> 12,
                                    gameData.playerStates[activeTeamIndex].current.body.position.y >> 12, 0,
                                    (byte) 0);
                            return;
                        default:
                            gameState = 2;
                            return;
                    }
                case 4:
                    // Leaving free look returns to follow-up aiming in state 9 if a shot was
                    // already made, otherwise to state 2.
                    if (BaseCanvas.lastKey == Canvas.KEY_NUM1) {
                        BaseCanvas.lastKey = 0;
                        if (attacksUsed > 0) {
                            gameState = 9;
                        } else {
                            gameState = 2;
                        }
                        cameraDetached = false;
                        return;
                    }
                    break;
                case 7:
                    // While a shot flies, the listed weapons still let the unit use keys 12 and 13
                    // with the same double-press rules as state 2, and the camera goes back to the
                    // unit. Nothing happens if damage is pending or the match has ended.
                    if (!hasPendingDamage() && !checkMatchEnd()) {
                        switch (gameData.playerStates[activeTeamIndex].cursor) {
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 35:
                            case 36:
                            case 37:
                            case 38:
                            case 39:
                            case 40:
                            case 46:
                                if (key == 12
                                        && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                    activeUnit = gameData.playerStates[activeTeamIndex].current;
                                    if (forwardJumpPending) {
                                        forwardJumpPending = false;
                                        gameData.playerStates[activeTeamIndex].current.flags &= -3;
                                        gameData.playerStates[activeTeamIndex].current.setPhase(2);
                                        if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                            gameData.playerStates[activeTeamIndex].current.setHeading(368640, 286720);
                                        } else {
                                            gameData.playerStates[activeTeamIndex].current.setHeading(368640, 450560);
                                        }
                                    } else {
                                        forwardJumpPending = true;
                                        forwardJumpTimer = 0;
                                        if (gameData.soundEnabled) {
                                            gameData.soundManager.playSound(8);
                                        }
                                    }
                                }
                                if (key == 13) {
                                    if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                        activeUnit = gameData.playerStates[activeTeamIndex].current;
                                        gameData.playerStates[activeTeamIndex].current.flags &= -3;
                                        gameData.playerStates[activeTeamIndex].current.setHeading(491520, 368640);
                                        gameData.playerStates[activeTeamIndex].current.setPhase(2);
                                        secondJumpWindowOpen = true;
                                        secondJumpWindowTimer = 0;
                                        if (gameData.soundEnabled) {
                                            gameData.soundManager.playSound(8);
                                            return;
                                        }
                                        break;
                                    }
                                    if (secondJumpWindowOpen) {
                                        secondJumpWindowOpen = false;
                                        if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                            gameData.playerStates[activeTeamIndex].current.setHeading(409600, 286720);
                                        } else {
                                            gameData.playerStates[activeTeamIndex].current.setHeading(409600, 450560);
                                        }
                                        gameData.playerStates[activeTeamIndex].current.setPhase(14);
                                        return;
                                    }
                                }
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                case 8:
                    if (!hasPendingDamage() && !checkMatchEnd()) {
                        switch (gameData.playerStates[activeTeamIndex].cursor) {
                            case 0:
                                // Cursor 0: the action ends on key 5, when fuel has run
                                // below 0, or with under 2 s left; the unit takes phase 6 and the
                                // turn returns to state 2.
                                if (key != 5 && activeUnit.fuel >= 0 && turnTimeLeft >= 2) {
                                    break;
                                }
                                activeUnit.setPhase(6);
                                gameData.playerStates[activeTeamIndex].resetCursor();
                                gameState = 2;
                                return;
                            // Cursor 1 ends on any key and returns to state 2.
                            case 1:
                                gameData.playerStates[activeTeamIndex].resetCursor();
                                gameState = 2;
                                return;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 26:
                            case 35:
                            case 36:
                            case 37:
                            case 38:
                            case 39:
                            case 40:
                            case 43:
                            case 45:
                            case 46:
                                if (key == 12
                                        && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                    activeUnit = gameData.playerStates[activeTeamIndex].current;
                                    if (forwardJumpPending) {
                                        forwardJumpPending = false;
                                        gameData.playerStates[activeTeamIndex].current.flags &= -3;
                                        gameData.playerStates[activeTeamIndex].current.setPhase(2);
                                        if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                            gameData.playerStates[activeTeamIndex].current.setHeading(368640, 286720);
                                        } else {
                                            gameData.playerStates[activeTeamIndex].current.setHeading(368640, 450560);
                                        }
                                    } else {
                                        forwardJumpPending = true;
                                        forwardJumpTimer = 0;
                                        if (gameData.soundEnabled) {
                                            gameData.soundManager.playSound(8);
                                        }
                                    }
                                }
                                if (key == 13) {
                                    if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                        activeUnit = gameData.playerStates[activeTeamIndex].current;
                                        gameData.playerStates[activeTeamIndex].current.flags &= -3;
                                        gameData.playerStates[activeTeamIndex].current.setHeading(491520, 368640);
                                        gameData.playerStates[activeTeamIndex].current.setPhase(2);
                                        secondJumpWindowOpen = true;
                                        secondJumpWindowTimer = 0;
                                        if (gameData.soundEnabled) {
                                            gameData.soundManager.playSound(8);
                                            return;
                                        }
                                        break;
                                    }
                                    if (secondJumpWindowOpen) {
                                        secondJumpWindowOpen = false;
                                        if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                            gameData.playerStates[activeTeamIndex].current.setHeading(409600, 286720);
                                        } else {
                                            gameData.playerStates[activeTeamIndex].current.setHeading(409600, 450560);
                                        }
                                        gameData.playerStates[activeTeamIndex].current.setPhase(14);
                                        return;
                                    }
                                }
                                break;
                            case 19:
                                // Cursor 19 while lockedTurn: key 5 triggers the first idle (phase
                                // 0) type-30 object, one per press; after three the weapon is used
                                // up and the turn settles.
                                if (gameData.lockedTurn) {
                                    if (key == 5
                                            && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                        int found = 0;
                                        for (int i = 0; i < sceneManager.objects.size; i++) {
                                            Unit unit;
                                            if ((unit = (Unit) sceneManager.objects.get(i)).kind == 30 && unit.phase == 0) {
                                                found = 1;
                                                attacksUsed++;
                                                unit.setPhase(2);
                                            }
                                            if (found == 1) {
                                                break;
                                            }
                                        }
                                    }
                                    if (attacksUsed >= 3) {
                                        gameData.playerStates[activeTeamIndex].useWeapon();
                                        gameState = 15;
                                    }
                                    if (key == 12
                                            && !gameData.playerStates[activeTeamIndex].isCpu
                                            && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                        if (forwardJumpPending) {
                                            forwardJumpPending = false;
                                            gameData.playerStates[activeTeamIndex].current.flags &= -3;
                                            gameData.playerStates[activeTeamIndex].current.setPhase(2);
                                            if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                                gameData.playerStates[activeTeamIndex].current.setHeading(368640, 286720);
                                            } else {
                                                gameData.playerStates[activeTeamIndex].current.setHeading(368640, 450560);
                                            }
                                        } else {
                                            forwardJumpPending = true;
                                            forwardJumpTimer = 0;
                                            if (gameData.soundEnabled) {
                                                gameData.soundManager.playSound(8);
                                            }
                                        }
                                    }
                                    if (key == 13
                                            && !gameData.playerStates[activeTeamIndex].isCpu) {
                                        if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                            gameData.playerStates[activeTeamIndex].current.flags &= -3;
                                            gameData.playerStates[activeTeamIndex].current.setHeading(491520, 368640);
                                            gameData.playerStates[activeTeamIndex].current.setPhase(2);
                                            secondJumpWindowOpen = true;
                                            secondJumpWindowTimer = 0;
                                            if (gameData.soundEnabled) {
                                                gameData.soundManager.playSound(8);
                                                return;
                                            }
                                            break;
                                        }
                                        if (secondJumpWindowOpen) {
                                            secondJumpWindowOpen = false;
                                            if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                                gameData.playerStates[activeTeamIndex].current.setHeading(409600, 286720);
                                            } else {
                                                gameData.playerStates[activeTeamIndex].current.setHeading(409600, 450560);
                                            }
                                            gameData.playerStates[activeTeamIndex].current.setPhase(14);
                                            return;
                                        }
                                    }
                                }
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                case 9:
                    // Follow-up aiming: KEY_NUM1 enters free look unless an action was taken; key
                    // 5 fires again through state 5.
                    if (BaseCanvas.lastKey == Canvas.KEY_NUM1) {
                        BaseCanvas.lastKey = 0;
                        if (!actionTaken
                                && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                            gameState = 4;
                            cameraDetached = true;
                        }
                    }
                    if (key == 5) {
                        activeUnit = gameData.playerStates[activeTeamIndex].current;
                        if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                            gameState = 5;
                            cameraDetached = false;
                        }
                    }
                    if (key == 12) {
                        activeUnit = gameData.playerStates[activeTeamIndex].current;
                        if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                            if (forwardJumpPending) {
                                forwardJumpPending = false;
                                gameData.playerStates[activeTeamIndex].current.flags &= -3;
                                gameData.playerStates[activeTeamIndex].current.setPhase(2);
                                if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                    gameData.playerStates[activeTeamIndex].current.setHeading(368640, 286720);
                                } else {
                                    gameData.playerStates[activeTeamIndex].current.setHeading(368640, 450560);
                                }
                            } else {
                                forwardJumpPending = true;
                                forwardJumpTimer = 0;
                                if (gameData.soundEnabled) {
                                    gameData.soundManager.playSound(8);
                                }
                            }
                        }
                    }
                    if (key == 13) {
                        activeUnit = gameData.playerStates[activeTeamIndex].current;
                        if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                            gameData.playerStates[activeTeamIndex].current.flags &= -3;
                            gameData.playerStates[activeTeamIndex].current.setHeading(491520, 368640);
                            gameData.playerStates[activeTeamIndex].current.setPhase(2);
                            secondJumpWindowOpen = true;
                            secondJumpWindowTimer = 0;
                            if (gameData.soundEnabled) {
                                gameData.soundManager.playSound(8);
                                return;
                            }
                            break;
                        }
                        if (secondJumpWindowOpen) {
                            secondJumpWindowOpen = false;
                            if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                                gameData.playerStates[activeTeamIndex].current.setHeading(409600, 286720);
                            } else {
                                gameData.playerStates[activeTeamIndex].current.setHeading(409600, 450560);
                            }
                            gameData.playerStates[activeTeamIndex].current.setPhase(14);
                            return;
                        }
                    }
                    break;
                case 11:
                    // Default mode: key 10 sets game.state 14, and key 11 resets Level.stage so
                    // the next prepareMatch starts from the beginning and sets game.state 11.
                    // Other modes leave with key 11 to game.state 15, finishing the challenge
                    // first in challenge mode.
                    if (!gameData.tutorialMode && !gameData.missionMode && !gameData.presetMode && !gameData.challengeMode) {
                        if (key == 10) {
                            game.state = 14;
                        }
                        if (key == 11) {
                            Level.stage = 0;
                            game.state = 11;
                            return;
                        }
                        break;
                    }
                    if (key == 11) {
                        if (gameData.challengeMode) {
                            game.playScreen.showChallengeResults();
                        }
                        game.state = 15;
                        return;
                    }
                    break;
                case 14:
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        // Cursor 2: key 5 succeeds only where Level.isOpen reports true for
                        // the cursor's pixel. A type-9 object appears at the unit, the unit gets
                        // phase 11 and stores the cursor's fixed-point position as
                        // teleportX/teleportY, and the action continues in state 5. Otherwise
                        // error cue 22.
                        case 2: {
                            if (key != 5) {
                                break;
                            }
                            if (Level.isOpen((short) (activeUnit.body.position.x >> 12), (short) (activeUnit.body.position.y >> 12))) {
                                Unit unit = new Unit(game, gameData,
                                        9,
                                        gameData.playerStates[activeTeamIndex].current.body.position.x >> 12,
                                        gameData.playerStates[activeTeamIndex].current.body.position.y >> 12, 0,
                                        (byte) 0);
                                sceneManager.addObject(unit);
                                gameData.playerStates[activeTeamIndex].current.setPhase(11);
                                gameData.playerStates[activeTeamIndex].current.teleportX = activeUnit.body.position.x;
                                gameData.playerStates[activeTeamIndex].current.teleportY = activeUnit.body.position.y;
                                gameState = 5;
                                if (gameData.soundEnabled) {
                                    gameData.soundManager.playSound(21);
                                }
                                break;
                            }
                            if (gameData.soundEnabled) {
                                gameData.soundManager.playSound(22);
                            }
                            break;
                        }
                        // Cursors 9 and 11: key 5 marks the cursor position as the target and
                        // returns to aiming in state 2 with the camera back on the unit.
                        case 9:
                        case 11:
                            if (key != 5) {
                                break;
                            }
                            targetX = activeUnit.body.position.x >> 12;
                            targetY = activeUnit.body.position.y >> 12;
                            showTarget = true;
                            if (gameData.soundEnabled) {
                                gameData.soundManager.restartSound(17);
                            }
                            activeUnit = gameData.playerStates[activeTeamIndex].current;
                            gameState = 2;
                            break;
                        // Cursors 28..34: keys 13 and 12 pick variant 0 or 1 and the side; key 5
                        // marks the target (never above y = 40) and goes straight to state 6,
                        // skipping state 5.
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 34:
                            if (key == 13) {
                                activeUnit.variant = 0;
                                facingLeft = false;
                            }
                            if (key == 12) {
                                activeUnit.variant = 1;
                                facingLeft = true;
                            }
                            if (key != 5) {
                                break;
                            }
                            targetX = activeUnit.body.position.x >> 12;
                            targetY = activeUnit.body.position.y >> 12;
                            if (targetY < 40) {
                                targetY = 40;
                            }
                            showTarget = true;
                            activeUnit = gameData.playerStates[activeTeamIndex].current;
                            gameState = 6;
                            break;
                        case 43:
                        // Cursors 43 and 45: keys 13 and 12 cycle variant 0..3 with wrap. Key 5
                        // places only within 100 px of the unit and where checkThemeFit accepts
                        // the point 16 px up and left of the cursor; a placed tile also spawns a
                        // type-9 object 16 px lower.
                        case 45: {
                            if (key == 13) {
                                activeUnit.variant--;
                                if (activeUnit.variant < 0) {
                                    activeUnit.variant = 3;
                                }
                            }
                            if (key == 12) {
                                activeUnit.variant++;
                                if (activeUnit.variant > 3) {
                                    activeUnit.variant = 0;
                                }
                            }
                            if (key != 5) {
                                break;
                            }
                            boolean ok = true;
                            if (Vector2.distance(gameData.playerStates[activeTeamIndex].current.body.position, activeUnit.body.position) >> 12 > 100) {
                                ok = false;
                            }
                            if (ok) {
                                ok = gameData.level.checkThemeFit((short) ((activeUnit.body.position.x >> 12) - 16), (short) ((activeUnit.body.position.y >> 12) - 16), (byte) (activeUnit.variant + 8));
                            }
                            if (ok) {
                                gameData.level.placeTile((short) (activeUnit.body.position.x >> 12), (short) (activeUnit.body.position.y >> 12), (byte) (activeUnit.variant + 8), 1);
                                Unit unit = new Unit(game, gameData,
                                        9, activeUnit.body.position.x >> 12,
                                        (activeUnit.body.position.y >> 12) + 16, 0, (byte) 0);
                                sceneManager.addObject(unit);
                                gameState = 5;
                                if (gameData.soundEnabled) {
                                    gameData.soundManager.playSound(18);
                                }
                                break;
                            }
                            if (gameData.soundEnabled) {
                                gameData.soundManager.playSound(22);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Key 10 returns to the inventory unless this press has just committed the
                    // action.
                    if (key == 10 && gameState != 5) {
                        gameState = 3;
                    }
                    break;
                // State 36: key 5 triggers the type-33 object launched by cursor 44 by moving it
                // from a phase below 10 to phase 10, which also stops later presses from acting on
                // it.
                case 36: {
                    if (key != 5) {
                        break;
                    }
                    Unit unit;
                    if ((unit = sceneManager.findObjectByType(33)) != null && unit.phase < 10) {
                        unit.setPhase(10);
                    }
                    return;
                }
                default:
                    break;
            }
            return;
        }
        // Overlay: the first key 10 arms the confirmation, the second sets game.state 13 and
        // disarms it.
        if (key == 10) {
            if (GameScreen.confirmArmed) {
                game.state = 13;
                GameScreen.confirmArmed = false;
            } else {
                GameScreen.confirmArmed = true;
            }
        }
        // Key 11 after arming leaves the match (menu 1, plus 127 in the demo, game.state 10);
        // without arming it sets game.state 13 and closes the overlay.
        if (key == 11) {
            if (GameScreen.confirmArmed) {
                game.resume();
                PlayScreen.collectGarbage();
                PlayScreen.setScreen(1);
                if (GameScreen.gameSelect.equals("demo")) {
                    PlayScreen.setScreen(127);
                }
                game.state = 10;
                GameScreen.ready = false;
                return;
            }
            game.state = 13;
            game.resume();
        }
    }

    /**
     * Static so that any object can shake the view; duration is in milliseconds, and a new call
     * restarts the shake from now.
     */
    public static void startShake(int duration) {
        shakeDuration = duration;
        shakeStart = System.currentTimeMillis();
    }

    /**
     * Handles held keys once per frame (heldKey): aiming, moving, charging and firing, thrusting
     * and moving the placement cursor, depending on gameState. The first held key in state 16 ends
     * the waiting start of a human team's turn.
     */
    public final void applyMoveInput() {
        if (turnNotStarted && gameState == 16 && heldKey != -99) {
            turnNotStarted = false;
            gameState = 2;
            return;
        }
        switch (gameState) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                // Key 2 raises and key 8 lowers the aim by 3 degrees per frame, clamped per
                // weapon.
                if (heldKey == 2) {
                    aimAngle += 3;
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        case 4:
                            if (aimAngle > 90) {
                                aimAngle = 90;
                            }
                            break;
                        case 13:
                            if (aimAngle > 45) {
                                aimAngle = 45;
                            }
                            break;
                        case 24:
                            break;
                        case 44:
                            aimAngle = 0;
                            break;
                        default:
                            if (aimAngle > 90) {
                                aimAngle = 90;
                            }
                            break;
                    }
                }
                if (heldKey == 8) {
                    aimAngle -= 3;
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        case 4:
                            if (aimAngle < 0) {
                                aimAngle = 0;
                            }
                            break;
                        case 13:
                            if (aimAngle < -45) {
                                aimAngle = -45;
                            }
                            break;
                        case 24:
                            break;
                        case 44:
                            aimAngle = 0;
                            break;
                        default:
                            if (aimAngle < -90) {
                                aimAngle = -90;
                            }
                            break;
                    }
                }
                // Keys 4 and 6 set the facing (flag 1 means facing left) and phase 1, only while
                // the unit has flag 2.
                if (heldKey == 4
                        && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                    gameData.playerStates[activeTeamIndex].current.flags |= 1;
                    gameData.playerStates[activeTeamIndex].current.setPhase(1);
                    activeUnit = gameData.playerStates[activeTeamIndex].current;
                }
                if (heldKey != 6 || (gameData.playerStates[activeTeamIndex].current.flags & 2) != 2) {
                    break;
                }
                gameData.playerStates[activeTeamIndex].current.flags &= -2;
                gameData.playerStates[activeTeamIndex].current.setPhase(1);
                activeUnit = gameData.playerStates[activeTeamIndex].current;
                return;
            case 3:
                return;
            case 4:
                // Free look panning is done by handleFreeLook.
                handleFreeLook();
                return;
            case 5:
                // State 5 turns a confirmed fire into the action: most weapons go to 6 to charge
                // or launch, while placements 43 and 45 are already placed and resolve at once in
                // state 8, counting the use. stateTimer restarts here for the timings of states 7
                // and 8.
                switch (gameData.playerStates[activeTeamIndex].cursor) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 41:
                    case 42:
                    case 44:
                    case 46:
                        gameState = 6;
                        break;
                    case 40:
                        gameState = 6;
                        break;
                    case 43:
                    case 45:
                        gameState = 8;
                        flashTicks = 0;
                        flashActive = true;
                        attacksUsed++;
                        break;
                    default:
                        break;
                }
                stateTimer = 0;
                return;
            case 6:
                // State 6 runs every frame until the weapon launches; most branches leave the
                // state themselves, and spawnWeapon stays here while charging.
                switch (gameData.playerStates[activeTeamIndex].cursor) {
                    // Cursor 0: phase 16 with 60 units of fuel, which applyMoveInput state
                    // 8 spends per held key; stock drops by one unless it is negative (unlimited).
                    case 0:
                        gameData.playerStates[activeTeamIndex].current.setPhase(16);
                        gameData.playerStates[activeTeamIndex].current.fuel = 60;
                        gameData.playerStates[activeTeamIndex].current.variant = 22;
                        if (gameData.playerStates[activeTeamIndex].weaponCounts[gameData.playerStates[activeTeamIndex].cursor] > 0) {
                            gameData.playerStates[activeTeamIndex].weaponCounts[gameData.playerStates[activeTeamIndex].cursor]--;
                        }
                        gameState = 8;
                        break;
                    // Cursor 1: lowGravity bars picking slot 1 again this turn, and the level
                    // switches to its lower gravity.
                    case 1:
                        gameData.lowGravity = true;
                        gameData.level.applyGravity();
                        if (gameData.playerStates[activeTeamIndex].weaponCounts[gameData.playerStates[activeTeamIndex].cursor] > 0) {
                            gameData.playerStates[activeTeamIndex].weaponCounts[gameData.playerStates[activeTeamIndex].cursor]--;
                        }
                        gameState = 8;
                        break;
                    // Cursor 2 waits for the unit to reach phase 13 after the phase 11 set in
                    // state 14.
                    case 2:
                        if (gameData.playerStates[activeTeamIndex].current.phase == 13) {
                            gameState = 8;
                            flashTicks = 0;
                            flashActive = true;
                            attacksUsed++;
                        }
                        break;
                    case 3:
                        spawnWeapon(13);
                        break;
                    // Cursor 4: a type-32 object is launched 12 px above the unit at power 200
                    // along the launch angle; the camera follows it in state 35, it takes the
                    // unit's value, and the unit gets flag 16777216.
                    case 4: {
                        Unit unit;
                        (unit = new Unit(game, gameData, 32, gameData.playerStates[activeTeamIndex].current.body.position.x >> 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0)).setHeading(819200, computeLaunchAngle() << 12);
                        sceneManager.addObject(unit);
                        activeUnit = unit;
                        gameState = 35;
                        gameData.playerStates[activeTeamIndex].current.flags |= 16777216;
                        unit.health = gameData.playerStates[activeTeamIndex].current.health;
                        attacksUsed++;
                        if (gameData.soundEnabled) {
                            gameData.soundManager.playSound(4);
                        }
                        break;
                    }
                    case 5:
                    case 13:
                    case 46:
                        break;
                    case 6:
                        gameData.playerStates[activeTeamIndex].current.setPhase(25);
                        gameState = 8;
                        break;
                    case 7:
                        spawnWeapon(13);
                        break;
                    // Cursor 8 fires type 29, which spawnWeapon always launches at full power.
                    case 8:
                        spawnWeapon(29);
                        break;
                    case 9:
                        spawnWeapon(20);
                        break;
                    case 10:
                    case 11:
                    case 12:
                        spawnWeapon(13);
                        break;
                    // Fused weapons copy the fuse chosen with cycleFuse, provided the spawned
                    // object has the expected type.
                    case 14:
                        spawnWeapon(14);
                        if (activeUnit.kind == 14) {
                            activeUnit.delayMs = fuseMs;
                        }
                        break;
                    case 15:
                        spawnWeapon(16);
                        if (activeUnit.kind == 16) {
                            activeUnit.delayMs = fuseMs;
                        }
                        break;
                    case 16:
                        spawnWeapon(13);
                        break;
                    case 17:
                        spawnWeapon(18);
                        break;
                    case 18:
                        spawnWeapon(15);
                        break;
                    // Cursor 19 sets lockedTurn; its type-30 objects are triggered with key 5 in
                    // state 8.
                    case 19:
                        gameData.lockedTurn = true;
                        spawnWeapon(30);
                        break;
                    case 20:
                        equalizeTeamHealth();
                        gameState = 8;
                        break;
                    case 21:
                        gameData.playerStates[activeTeamIndex].current.setPhase(15);
                        gameState = 8;
                        break;
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 27:
                        spawnWeapon(13);
                        break;
                    // Cursor 26 fires a type-1 shot at power 200 each time more than 1000 ms of
                    // holding has built up, with the cue on the first frame; the unit's label is
                    // copied to the shot.
                    case 26:
                        actionTaken = true;
                        if (fireCooldown == 0 && gameData.soundEnabled) {
                            gameData.soundManager.playSound(3);
                        }
                        fireCooldown = (int) (fireCooldown + game.previousTime);
                        if (fireCooldown > 1000) {
                            fireCooldown = 0;
                            Unit unit;
                            (unit = gameData.acquireUnit(game, 1, gameData.playerStates[activeTeamIndex].current.body.position.x >> 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0)).label = gameData.playerStates[activeTeamIndex].current.label;
                            unit.setHeading(819200, computeLaunchAngle() << 12);
                            sceneManager.addObject(unit);
                            activeUnit = sceneManager.getLastObject();
                            gameState = 7;
                            attacksUsed++;
                            if (gameData.soundEnabled) {
                                gameData.soundManager.playSound(4);
                            }
                        }
                        break;
                    // Cursor 28: a type-22 object enters at height 30 from the side chosen in
                    // state 14 with horizontal velocity 300 in 12-bit fixed point, and facingLeft
                    // is cleared for next time.
                    case 28: {
                        Unit unit;
                        if (!facingLeft) {
                            (unit = new Unit(game, gameData, 22, -200, 30, 0, (byte) 0)).body.velocity.x = 1228800;
                        } else {
                            (unit = new Unit(game, gameData, 22, 968, 30, 0, (byte) 0)).body.velocity.x = -1228800;
                        }
                        facingLeft = false;
                        sceneManager.addObject(unit);
                        activeUnit = sceneManager.getLastObject();
                        gameState = 7;
                        attacksUsed++;
                        if (gameData.soundEnabled) {
                            gameData.soundManager.playSound(11);
                        }
                        break;
                    }
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        spawnWeapon(13);
                        break;
                    // Cursors 38, 39 and 40 spawn types 28, 19 and 12 moved 10 px along the aim so
                    // they start clear of the unit; 40 goes straight to resolving.
                    case 38: {
                        Unit unit = gameData.acquireUnit(game, 28, gameData.playerStates[activeTeamIndex].current.body.position.x >> 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
                        offsetProjectile(unit, 10);
                        sceneManager.addObject(unit);
                        activeUnit = sceneManager.getLastObject();
                        gameState = 7;
                        attacksUsed++;
                        break;
                    }
                    case 39: {
                        Unit unit = gameData.acquireUnit(game, 19, gameData.playerStates[activeTeamIndex].current.body.position.x >> 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
                        offsetProjectile(unit, 10);
                        sceneManager.addObject(unit);
                        activeUnit = sceneManager.getLastObject();
                        gameState = 7;
                        attacksUsed++;
                        break;
                    }
                    case 40: {
                        Unit unit = gameData.acquireUnit(game, 12, gameData.playerStates[activeTeamIndex].current.body.position.x >> 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
                        offsetProjectile(unit, 10);
                        sceneManager.addObject(unit);
                        activeUnit = sceneManager.getLastObject();
                        gameState = 8;
                        attacksUsed++;
                        break;
                    }
                    case 41:
                    case 42:
                        spawnWeapon(13);
                        break;
                    // Cursor 44: a type-33 object at the unit with the unit's value; the camera
                    // stays on the unit and key 5 in state 36 triggers it.
                    case 44: {
                        Unit unit = new Unit(game, gameData, 33, gameData.playerStates[activeTeamIndex].current.body.position.x >> 12, gameData.playerStates[activeTeamIndex].current.body.position.y >> 12, 0, (byte) 0);
                        sceneManager.addObject(unit);
                        activeUnit = gameData.playerStates[activeTeamIndex].current;
                        gameState = 36;
                        unit.health = gameData.playerStates[activeTeamIndex].current.health;
                        attacksUsed++;
                        break;
                    }
                    case 45:
                        spawnWeapon(13);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                // The listed weapons still allow turning and moving while their shots fly, with
                // the same flag rules as state 2.
                if (!hasPendingDamage() && !checkMatchEnd()) {
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 46:
                            if (heldKey == 4
                                    && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                activeUnit = gameData.playerStates[activeTeamIndex].current;
                                gameData.playerStates[activeTeamIndex].current.flags |= 1;
                                gameData.playerStates[activeTeamIndex].current.setPhase(1);
                            }
                            if (heldKey != 6 || (gameData.playerStates[activeTeamIndex].current.flags & 2) != 2) {
                                break;
                            }
                            activeUnit = gameData.playerStates[activeTeamIndex].current;
                            gameData.playerStates[activeTeamIndex].current.flags &= -2;
                            gameData.playerStates[activeTeamIndex].current.setPhase(1);
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 8:
                if (!hasPendingDamage() && !checkMatchEnd()) {
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        // Cursor 0 while resolving: ActionHandler.thrust is zeroed each frame and
                        // set only while a key is held, 350 up with key 2 and 300 left or right
                        // with keys 4 and 6 (12-bit fixed point). Each held key spends one
                        // fuel and emits smoke, so from 60 the 61st single-key frame ends
                        // it.
                        case 0:
                            ActionHandler.thrust.x = 0;
                            ActionHandler.thrust.y = 0;
                            activeUnit = gameData.playerStates[activeTeamIndex].current;
                            activeUnit.setPhase(16);
                            if (heldKey == 2) {
                                ActionHandler.thrust.y = -1433600;
                                activeUnit.fuel--;
                                activeUnit.emitSmoke((byte) 1);
                            }
                            if (heldKey == 4) {
                                ActionHandler.thrust.x = -1228800;
                                activeUnit.flags |= 1;
                                activeUnit.variant = 22;
                                activeUnit.fuel--;
                                activeUnit.emitSmoke((byte) 1);
                            }
                            if (heldKey == 6) {
                                ActionHandler.thrust.x = 1228800;
                                activeUnit.flags &= -2;
                                activeUnit.variant = 22;
                                activeUnit.fuel--;
                                activeUnit.emitSmoke((byte) 1);
                            }
                            if (activeUnit.fuel >= 0 && turnTimeLeft >= 2) {
                                break;
                            }
                            activeUnit.setPhase(6);
                            gameData.playerStates[activeTeamIndex].resetCursor();
                            gameState = 2;
                            return;
                        // Cursor 1 is reset every frame; handleKey moves on to state 2.
                        case 1:
                            gameData.playerStates[activeTeamIndex].resetCursor();
                            return;
                        case 7:
                        case 8:
                        case 9:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 38:
                        case 39:
                        case 40:
                        case 43:
                        case 45:
                            // The other listed weapons allow turning and moving while resolving;
                            // turning left also plays cue 9.
                            if (heldKey == 4
                                    && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                activeUnit = gameData.playerStates[activeTeamIndex].current;
                                gameData.playerStates[activeTeamIndex].current.flags |= 1;
                                gameData.playerStates[activeTeamIndex].current.setPhase(1);
                                if (gameData.soundEnabled) {
                                    gameData.soundManager.restartSound(9);
                                }
                            }
                            if (heldKey != 6 || (gameData.playerStates[activeTeamIndex].current.flags & 2) != 2) {
                                break;
                            }
                            activeUnit = gameData.playerStates[activeTeamIndex].current;
                            gameData.playerStates[activeTeamIndex].current.flags &= -2;
                            gameData.playerStates[activeTeamIndex].current.setPhase(1);
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 9:
                // Follow-up aiming moves 2 degrees per frame instead of 3, with the same clamps.
                if (heldKey == 2) {
                    activeUnit = gameData.playerStates[activeTeamIndex].current;
                    aimAngle += 2;
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        case 4:
                            if (aimAngle > 90) {
                                aimAngle = 90;
                            }
                            break;
                        case 13:
                            if (aimAngle > 45) {
                                aimAngle = 45;
                            }
                            break;
                        case 24:
                            break;
                        case 44:
                            aimAngle = 0;
                            break;
                        default:
                            if (aimAngle > 90) {
                                aimAngle = 90;
                            }
                            break;
                    }
                }
                if (heldKey == 8) {
                    activeUnit = gameData.playerStates[activeTeamIndex].current;
                    aimAngle -= 2;
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        case 4:
                            if (aimAngle < 0) {
                                aimAngle = 0;
                            }
                            break;
                        case 13:
                            if (aimAngle < -45) {
                                aimAngle = -45;
                            }
                            break;
                        case 24:
                            break;
                        case 44:
                            aimAngle = 0;
                            break;
                        default:
                            if (aimAngle < -90) {
                                aimAngle = -90;
                            }
                            break;
                    }
                }
                if (heldKey == 4) {
                    activeUnit = gameData.playerStates[activeTeamIndex].current;
                    if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                        gameData.playerStates[activeTeamIndex].current.flags |= 1;
                        gameData.playerStates[activeTeamIndex].current.setPhase(1);
                    }
                }
                if (heldKey != 6) {
                    break;
                }
                activeUnit = gameData.playerStates[activeTeamIndex].current;
                if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                    gameData.playerStates[activeTeamIndex].current.flags &= -2;
                    gameData.playerStates[activeTeamIndex].current.setPhase(1);
                    // Turning right here plays cue 9.
                    if (gameData.soundEnabled) {
                        gameData.soundManager.restartSound(9);
                        return;
                    }
                }
                break;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14: {
                // Moves the placement cursor, clamped to the map bounds
                int step = 4;
                // Placement cursors for 43 and 45 move 2 px per frame, others 4.
                if (gameData.playerStates[activeTeamIndex].cursor == 43 || gameData.playerStates[activeTeamIndex].cursor == 45) {
                    step = 2;
                }
                if (heldKey == 2) {
                    activeUnit.body.position.y = activeUnit.body.position.y - (step << 12);
                    // Example: x at 12 px moving 4 left gives 8, below 10, so it snaps to 40960
                    // (10 px in 12-bit fixed point); the right edge snaps to 758 and y is kept in
                    // 0..512.
                    if (activeUnit.body.position.y >> 12 < 0) {
                        activeUnit.body.position.y = 0;
                    }
                }
                if (heldKey == 8) {
                    activeUnit.body.position.y = activeUnit.body.position.y + (step << 12);
                    if (activeUnit.body.position.y >> 12 > 512) {
                        activeUnit.body.position.y = 2097152;
                    }
                }
                if (heldKey == 4) {
                    activeUnit.body.position.x = activeUnit.body.position.x - (step << 12);
                    if (activeUnit.body.position.x >> 12 < 10) {
                        activeUnit.body.position.x = 40960;
                    }
                }
                if (heldKey != 6) {
                    break;
                }
                activeUnit.body.position.x = activeUnit.body.position.x + (step << 12);
                if (activeUnit.body.position.x >> 12 > 758) {
                    activeUnit.body.position.x = 3104768;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Free-look panning: 8 px per frame per held direction, clamped to 0..768 by 0..512, and the
     * view detaches from the unit. It does nothing once an action was taken.
     */
    private void handleFreeLook() {
        if (!actionTaken) {
            if (heldKey == 2) {
                cameraY -= 8;
                if (cameraY < 0) {
                    cameraY = 0;
                }
                cameraDetached = true;
            }
            if (heldKey == 8) {
                cameraY += 8;
                if (cameraY > 512) {
                    cameraY = 512;
                }
                cameraDetached = true;
            }
            if (heldKey == 4) {
                cameraX -= 8;
                if (cameraX < 0) {
                    cameraX = 0;
                }
                cameraDetached = true;
            }
            if (heldKey == 6) {
                cameraX += 8;
                if (cameraX > 768) {
                    cameraX = 768;
                }
                cameraDetached = true;
            }
        }
    }

    /**
     * Advances the 100 ms timers: banner, thinking frames, the two jump windows,
     * once-per-second clocks and the post-action flash. A tick needs 100 ms since the last one and
     * lastTickTime is set to now, so a 250 ms frame still counts as one tick. Nothing runs while
     * the overlay is up.
     */
    private void tickTimers() {
        if (System.currentTimeMillis() - lastTickTime >= 100L) {
            lastTickTime = System.currentTimeMillis();
            if (!GameScreen.paused) {
                if (bannerText != null && --bannerTimer <= 0) {
                    bannerText = null;
                    bannerTimer = 0;
                }
                // Thinking frames advance one per tick and stop at 3, which paintFrame state 17
                // waits for.
                if (gameState == 17 && ++thinkingFrame > 3) {
                    thinkingFrame = 3;
                }
                if (secondJumpWindowOpen && secondJumpWindowTimer++ >= 6) {
                    secondJumpWindowOpen = false;
                }
                // No second key 12 came in time: the long heading is applied, power 120 at angle
                // 130 facing left or 50 facing right.
                if (forwardJumpPending && forwardJumpTimer++ >= 2) {
                    gameData.playerStates[activeTeamIndex].current.flags &= -3;
                    gameData.playerStates[activeTeamIndex].current.setPhase(2);
                    if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
                        gameData.playerStates[activeTeamIndex].current.setHeading(491520, 532480);
                    } else {
                        gameData.playerStates[activeTeamIndex].current.setHeading(491520, 204800);
                    }
                    forwardJumpPending = false;
                }
                // Once per second: turn and match clocks
                if (++clockTicks >= 10) {
                    clockTicks = 0;
                    switch (gameState) {
                        case 2:
                        case 5:
                        case 8:
                        case 9:
                        case 14:
                            // The turn clock runs only in input states; at 0 turnTimedOut makes
                            // drawHud force state 15, and placement and targeting cursors are
                            // reset so none is left active.
                            if (--turnTimeLeft <= 0) {
                                turnTimeLeft = 0;
                                turnTimedOut = true;
                                switch (gameData.playerStates[activeTeamIndex].cursor) {
                                    case 2:
                                    case 9:
                                    case 11:
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                    case 32:
                                    case 34:
                                    case 43:
                                    case 45:
                                        gameData.playerStates[activeTeamIndex].resetCursor();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Only the default mode spends match time; other modes refill it every
                            // second.
                            if (!gameData.challengeMode && !gameData.presetMode && !gameData.missionMode && !gameData.tutorialMode) {
                                matchTimeLeft--;
                                break;
                            }
                            matchTimeLeft = getMatchDuration();
                            break;
                        default:
                            break;
                    }
                }
                // While cursor 45 is selected the flash is cut every tick, so placements do not
                // wait for it.
                switch (gameData.playerStates[activeTeamIndex].cursor) {
                    case 45:
                        flashTicks = 0;
                        flashActive = false;
                        break;
                    default:
                        break;
                }
                if (flashActive) {
                    // The flash lasts 30 ticks; at tick 10, if all objects have finished and the
                    // cursor is not 26, a pickup may drop.
                    if (++flashTicks >= 30) {
                        flashTicks = 0;
                        flashActive = false;
                    }
                    if (flashTicks == 10 && sceneManager.areAllFinished() && gameData.playerStates[activeTeamIndex].cursor != 26) {
                        spawnRandomItem();
                    }
                }
            }
        }
    }

    /**
     * Drops a random pickup in the default mode, not in the demo, only when randomRange(0, 1)
     * gives 0. Up to 100 random even positions are tried for one where the cells at spawnY and 20
     * px above are free and which lies above Level.waterY - 4. A roll of 0..9 then picks type 7
     * (below 2), type 6 (below 9) or type 8; the camera follows it.
     */
    private void spawnRandomItem() {
        if (!gameData.tutorialMode && !gameData.missionMode && !gameData.challengeMode) {
            if (GameScreen.gameSelect.equals("demo")) {
                return;
            }
            if (gameData.randomRange(0, 1) != 0) {
                return;
            }
            int found = 0;
            int spawnX = 0;
            int spawnY = 0;
            int tries = 0;
            while (found == 0 && tries < 100) {
                tries++;
                spawnX = gameData.randomRange(80, 688);
                spawnY = gameData.randomRange(20, 364);
                // Coordinates are made even because Level cells are 2 px, 32 cells per word:
                // (100, 50) gives row 25, row2 15, word 1, bit 18.
                if (spawnX % 2 == 1) {
                    spawnX++;
                }
                if (spawnY % 2 == 1) {
                    spawnY++;
                }
                int row = spawnY >> 1;
                int row2 = (spawnY - 20) >> 1;
                int col = (spawnX >> 1) / 32;
                int bit = (spawnX >> 1) - (32 * col);
                if (Level.inBounds(col, row, bit)
                        && (Level.collisionBits[row][col] & (1 << bit)) != (1 << bit)
                        && Level.inBounds(col, row2, bit)
                        && (Level.collisionBits[row2][col] & (1 << bit)) != (1 << bit)
                        && spawnY < Level.waterY - 4) {
                    found = 1;
                }
            }
            // After 100 failed tries nothing is spawned.
            if (found != 0) {
                byte roll = (byte) gameData.randomRange(0, 9);
                Unit first, second;
                if (roll < 2) {
                    byte item;
                    if ((item = pickWeightedItem(utilityItemPool)) < 0) {
                        return;
                    }
                    first = new Unit(game, gameData, 7, spawnX, spawnY - 20, 0, item);
                    second = new Unit(game, gameData, 9, spawnX, (spawnY - 20) + 8, 0, (byte) 0);
                    if (gameData.soundEnabled) {
                        gameData.soundManager.playSound(19);
                    }
                } else if (roll < 9) {
                    byte item;
                    if ((item = pickWeightedItem(itemPool)) < 0) {
                        return;
                    }
                    // Locked items (28..34 without altTerrainType) cancel the drop rather than
                    // rolling again.
                    if (!gameData.altTerrainType && (item == 28 || item == 29 || item == 30 || item == 31 || item == 32 || item == 33 || item == 34)) {
                        return;
                    }
                    first = new Unit(game, gameData, 6, spawnX, spawnY - 20, 0, item);
                    second = new Unit(game, gameData, 9, spawnX, (spawnY - 20) + 6, 0, (byte) 0);
                    if (gameData.soundEnabled) {
                        gameData.soundManager.playSound(19);
                    }
                } else {
                    first = new Unit(game, gameData, 8, spawnX, spawnY - 20, 0, (byte) 0);
                    second = new Unit(game, gameData, 9, spawnX, (spawnY - 20) + 8, 0, (byte) 0);
                    if (gameData.soundEnabled) {
                        gameData.soundManager.playSound(19);
                    }
                }
                sceneManager.addObject(first);
                sceneManager.addObject(second);
                activeUnit = first;
            }
            return;
        }
    }

    /**
     * Picks one id from pool with probability by weaponTable column 2. Each entry gets a slice of
     * width weight * (1000 / total), and a roll in 0..1000 selects the slice it falls strictly
     * inside. Example: weights 2, 3, 5 give unit 100 and slices (0, 200), (200, 500), (500, 1000);
     * roll 350 picks the second. A roll matching no slice, or a total weight of 0, gives -1 and
     * the caller drops nothing.
     */
    private byte pickWeightedItem(byte[] pool) {
        int total = 0;
        for (int i = 0; i < pool.length; i++) {
            total += gameData.weaponTable[gameData.labelIndexFor(pool[i])][2];
        }
        if (total == 0) {
            return -1;
        }
        int unit = 1000 / total;
        int acc = 0;
        byte chosen = -1;
        int roll = gameData.randomRange(0, 1000);
        for (int i = 0; i < pool.length; i++) {
            if (roll > acc && roll < acc + (gameData.weaponTable[gameData.labelIndexFor(pool[i])][2] * unit)) {
                chosen = pool[i];
                break;
            }
            acc += gameData.weaponTable[gameData.labelIndexFor(pool[i])][2] * unit;
        }
        return chosen;
    }

    /**
     * Turn start for challenge mode: team 0 always plays, and the mode's goal is checked as
     * in checkMatchEnd, ending in state 10 with result 2 or 3 or else waiting in state 16 for the
     * player. Wind, round count and the turn clock are not reset, so turnTimeLeft keeps running
     * down across turns.
     */
    private void beginNextTurn() {
        activeTeamIndex = 0;
        attacksUsed = 0;
        turnTimedOut = false;
        cameraDetached = false;
        actionTaken = false;
        gameData.playerStates[activeTeamIndex].active = false;
        gameData.playerStates[activeTeamIndex].resetCursor();
        gameData.playerStates[activeTeamIndex].selectNext();
        // A unit left in phase 1 is set to phase 0 with zero x velocity.
        if (gameData.playerStates[activeTeamIndex].current.phase == 1) {
            gameData.playerStates[activeTeamIndex].current.setPhase(0);
            gameData.playerStates[activeTeamIndex].current.body.velocity.x = 0;
        }
        if (gameData.goalReached == 1) {
            gameData.challengeResults[gameData.challengePlayer] = turnTimeLeft;
        }
        if (gameData.targetsHit < 5 && gameData.challengeResults[gameData.challengePlayer] != -1) {
            gameData.challengeResults[gameData.challengePlayer] = -2;
            gameState = 10;
            resultType = 3;
            return;
        }
        if ((gameData.playerStates[activeTeamIndex].current.flags & 2048) != 2048
                && (gameData.playerStates[activeTeamIndex].current.flags & 4096) != 4096
                && (gameData.playerStates[activeTeamIndex].current.flags & 8) != 8
                && gameData.playerStates[activeTeamIndex].current.health >= 100) {
            if (turnTimeLeft <= 0) {
                gameData.challengeResults[gameData.challengePlayer] = -2;
                gameState = 10;
                resultType = 3;
                return;
            }
            if (gameData.challengeResults[gameData.challengePlayer] != -1) {
                gameState = 10;
                resultType = 2;
                return;
            }
            turnNotStarted = true;
            gameState = 16;
            return;
        }
        gameData.challengeResults[gameData.challengePlayer] = -2;
        gameState = 10;
        resultType = 3;
    }

    /**
     * Ends the finished turn and picks the next team outside challenge mode: clears
     * per-turn locks, bumps the round counter, draws new wind, refills the turn clock, removes
     * dead units, ends the match if one or no team has units, and otherwise rotates to the next
     * team of a different level that still has units.
     */
    private void selectNextTeam() {
        int count = 0;
        int done = 0;
        int candidate = activeTeamIndex;
        int wrapped = 0;
        gameData.lowGravity = false;
        gameData.lockedTurn = false;
        gameData.level.applyGravity();
        gameData.playerStates[activeTeamIndex].finished = false;
        gameData.firstSlotUsed = false;
        // turnCounter / teamCount is the round number used for weapon unlocks.
        gameData.turnCounter++;
        gameData.playerStates[activeTeamIndex].resetCursor();
        // New random wind for the turn
        if (gameData.tutorialMode) {
            // tutorial mode: tutorialNumber 6 uses a fixed wind of 280, tutorialNumber 5 no wind, and
            // the others random wind.
            if (gameData.tutorialNumber == 6) {
                ActionHandler.wind.x = 1146880;
            } else if (gameData.tutorialNumber == 5) {
                ActionHandler.wind.x = 0;
            } else {
                ActionHandler.wind.x = gameData.randomRange(0, 280) << 12;
                if (gameData.randomRange(0, 1) == 0) {
                    ActionHandler.wind.x = -ActionHandler.wind.x;
                }
            }
        } else {
            // Random wind 0..280 with a random sign, in 12-bit fixed point; drawWindIndicator
            // shows it.
            ActionHandler.wind.x = gameData.randomRange(0, 280) << 12;
            if (gameData.randomRange(0, 1) == 0) {
                ActionHandler.wind.x = -ActionHandler.wind.x;
            }
        }
        attacksUsed = 0;
        turnTimeLeft = getTurnSeconds();
        turnTimedOut = false;
        if (gameData.playerStates[activeTeamIndex].current.phase == 1) {
            gameData.playerStates[activeTeamIndex].current.setPhase(0);
            gameData.playerStates[activeTeamIndex].current.body.velocity.x = 0;
        }
        cameraDetached = false;
        actionTaken = false;
        for (int t = 0; t < gameData.teamCount; t++) {
            int removed = 0;
            for (int u = 0; u < gameData.playerStates[t].placements.size(); u++) {
                Unit unit;
                if (((((unit = (Unit) gameData.playerStates[t].placements
                        .elementAt(u)).flags & 2048) == 2048) || ((unit.flags & 8) == 8) || unit.health <= 0) && ((unit.flags & 4096) != 4096)) {
                    unit.flags |= 4096;
                    gameData.playerStates[t].clearSlot(u);
                    removed++;
                }
            }
            gameData.playerStates[t].slotCount -= removed;
        }
        for (int t = 0; t < gameData.teamCount; t++) {
            gameData.playerStates[t].visible = gameData.playerStates[t].hasNoLivingAlly();
        }
        // count is the number of teams with at least one live unit (the inner loop stops at the
        // first).
        for (int t = 0; t < gameData.teamCount; t++) {
            for (int u = 0; u < gameData.playerStates[t].placements.size(); u++) {
                if ((gameData.playerStates[t].slotMask & 1 << u) == 1 << u) {
                    count++;
                    break;
                }
            }
        }
        if (!gameData.presetMode && !gameData.missionMode || gameData.playerStates[0].slotCount >= 1) {
            if (count == 1) {
                gameState = 10;
                resultType = 2;
                return;
            }
            if (count == 0) {
                gameState = 10;
                resultType = 1;
                return;
            }
            // Rotation: candidate steps forward with wrap. A team is skipped when it is active but
            // not visible, has no units, or shares the current team's level; once every team is
            // active the marks are cleared, and reaching the current team a second time ends with
            // result 2. Example: levels 0, 1, 0 with team 0 current picks team 1; from team 1 it
            // picks team 2.
            while (done == 0) {
                candidate++;
                if (candidate == gameData.teamCount) {
                    candidate = 0;
                }
                int active = 0;
                for (int u = 0; u < gameData.teamCount; u++) {
                    if (gameData.playerStates[u].active) {
                        active++;
                    }
                }
                if (active == gameData.teamCount) {
                    for (int u = 0; u < gameData.teamCount; u++) {
                        gameData.playerStates[u].active = false;
                    }
                }
                if (candidate == activeTeamIndex) {
                    if (wrapped != 0) {
                        gameState = 10;
                        resultType = 2;
                        return;
                    }
                    wrapped = 1;
                    for (int u = 0; u < gameData.teamCount; u++) {
                        gameData.playerStates[u].active = false;
                    }
                }
                if ((gameData.playerStates[candidate].active && !gameData.playerStates[candidate].visible)
                        || gameData.playerStates[candidate].slotCount <= 0
                        || gameData.playerStates[candidate].alliance == gameData.playerStates[activeTeamIndex].alliance) {
                    continue;
                }
                activeTeamIndex = candidate;
                gameData.playerStates[activeTeamIndex].active = true;
                gameData.playerStates[activeTeamIndex].selectNext();
                // CPU teams go to the thinking state, human teams wait in state 16.
                if (gameData.playerStates[activeTeamIndex].isCpu) {
                    enterThinking();
                } else {
                    turnNotStarted = true;
                    gameState = 16;
                }
                done = 1;
            }
            // Team totals are recalculated after the change.
            for (int t = 0; t < gameData.teamCount; t++) {
                gameData.playerStates[t].recalcTotal();
            }
            return;
        }
        // preset or mission mode with team 0 wiped: result 3.
        gameState = 10;
        resultType = 3;
    }

    /**
     * Draws the crosshair 40 px (163840 in 12-bit fixed point) along the launch direction from a
     * point 4 px into the unit, only while the unit is in phase 0 and holds an aimed weapon.
     * Example: facing right with aimAngle 0, the crosshair is drawn at screenX + 44, screenY + 4.
     */
    private void drawAimIndicator(Graphics g) {
        if (gameData.playerStates[activeTeamIndex].current.phase != 0) {
            return;
        }
        switch (gameData.playerStates[activeTeamIndex].cursor) {
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 24:
            case 26:
                g.drawImage(gameData.cursorImage,
                        gameData.playerStates[activeTeamIndex].current.screenX + 4
                                + (MathUtil.mul(163840, MathUtil.cos(MathUtil.mul((computeLaunchAngle() << 12) / 360 * 2, gameData.FIXED_3_142))) >> 12),
                        gameData.playerStates[activeTeamIndex].current.screenY + 4
                                + (MathUtil.mul(163840, -MathUtil.sin(MathUtil.mul((computeLaunchAngle() << 12) / 360 * 2, gameData.FIXED_3_142))) >> 12),
                        20);
                return;
            default:
                return;
        }
    }

    /**
     * Moves unit distance px along the current launch direction so a projectile starts away from
     * the unit: 15 px on a normal release, 40 px at full charge, 10 px for cursors 38..40.
     */
    private void offsetProjectile(Unit unit, int distance) {
        int angle = MathUtil.mul((computeLaunchAngle() << 12) / 360 * 2, gameData.FIXED_3_142);
        int scaled;
        int dx = MathUtil.mul(scaled = distance << 12, MathUtil.cos(angle));
        int dy = MathUtil.mul(scaled, -MathUtil.sin(angle));
        unit.body.position.x = unit.body.position.x + dx;
        unit.body.position.y = unit.body.position.y + dy;
    }

    /**
     * Converts aimAngle into an absolute angle in degrees, 0..359, with 0 pointing right and
     * angles growing upwards (callers use cos for x and -sin for y). Negative aim wraps: -30
     * becomes 330.
     */
    private int computeLaunchAngle() {
        int angle;
        if (aimAngle < 0) {
            angle = 360 + aimAngle;
        } else {
            angle = aimAngle;
        }
        // Mirror the angle when the unit faces left
        if ((gameData.playerStates[activeTeamIndex].current.flags & 1) == 1) {
            if (angle < 180) {
                angle = 180 - angle;
            } else {
                angle = 180 + (360 - angle);
            }
        }
        return angle;
    }

    /**
     * Turns an absolute angle in degrees back into an elevation relative to facing, in -90..90: 45
     * gives 45, 150 gives 30, 210 gives -30 and 330 gives -30. 360 and above count as 0; negative
     * input matches no range and gives 0. State 29 uses it on the stored angle (autoAngle).
     */
    private static int normalizeAngle(int angle) {
        int result = 0;
        if (angle >= 360) {
            angle = 0;
        }
        if (angle >= 0 && angle <= 90) {
            result = angle;
        }
        if (angle > 90 && angle <= 180) {
            result = MathUtil.abs(angle - 180);
        }
        if (angle > 180 && angle <= 270) {
            result = -(angle - 180);
        }
        if (angle > 270 && angle <= 359) {
            result = angle - 360;
        }
        return result;
    }

    /**
     * Called every frame of state 6. While fire (key 5) is held, shotPower grows by 10 per frame;
     * releasing launches at the current power and reaching 400 launches at 400, so holding 25
     * frames then releasing launches at 250. Type 29 sets shotPower to 400 on each call, so it
     * launches at full power. Launching counts an attack and moves to state 7.
     */
    private void spawnWeapon(int type) {
        if (type == 29) {
            shotPower = 400;
        }
        if (heldKey != 5) {
            if (gameData.soundEnabled) {
                gameData.soundManager.stopAll();
                // After stopping the charge cue, cue 14 plays for most types and cue 1 for types
                // 13, 20 and 29.
                if (type != 13 && type != 20 && type != 29) {
                    gameData.soundManager.restartSound(14);
                } else {
                    gameData.soundManager.restartSound(1);
                }
            }
            Unit unit;
            activeUnit = unit = gameData.acquireUnit(game, type, gameData.playerStates[activeTeamIndex].current.body.position.x >> 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0,
                    (byte) 0);
            if (type == 13 || type == 20 || type == 29) {
                offsetProjectile(unit, 15);
            }
            unit.setHeading(shotPower << 12, computeLaunchAngle() << 12);
            sceneManager.addObject(unit);
            gameState = 7;
            attacksUsed++;
        } else {
            // Fire key still held: keep charging
            shotPower += 10;
            // The charge cue 0 starts once per shot; type 29 has none.
            if (type != 29 && gameData.soundEnabled && shotSoundPlayed == 0) {
                shotSoundPlayed = 1;
                gameData.soundManager.restartSound(0);
            }
            if (shotPower >= 400) {
                if (gameData.soundEnabled) {
                    gameData.soundManager.stopAll();
                    if (type != 13 && type != 20 && type != 29) {
                        gameData.soundManager.restartSound(14);
                    } else {
                        gameData.soundManager.restartSound(1);
                    }
                }
                shotPower = 400;
                Unit unit;
                activeUnit = unit = gameData.acquireUnit(game, type, gameData.playerStates[activeTeamIndex].current.body.position.x >> 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0,
                        (byte) 0);
                if (type == 13 || type == 20 || type == 29) {
                    offsetProjectile(unit, 40);
                }
                unit.setHeading(shotPower << 12, computeLaunchAngle() << 12);
                sceneManager.addObject(unit);
                gameState = 7;
                attacksUsed++;
                return;
            }
        }
    }

    /**
     * Animates pending health changes one unit at a time and returns true only when no live unit
     * with a sprite has a healthChange left. The first call for a unit records the start, updates the
     * side total, and applies the change just long enough to refresh the health display. For 2000
     * ms the signed number rises from 13 to 60 px above the unit; then the change is applied (0 or
     * below gives phase 4) and healthChange cleared.
     */
    private boolean showPendingDamage(Graphics g) {
        for (int t = 0; t < gameData.teamCount; t++) {
            for (int u = 0; u < gameData.playerStates[t].placements.size(); u++) {
                Unit unit;
                if ((gameData.playerStates[t].slotMask & 1 << u) == 1 << u
                        && (unit = (Unit) gameData.playerStates[t].placements.elementAt(u)).sprite != null
                        && unit.healthChange != 0) {
                    // The camera follows the unit being shown.
                    activeUnit = unit;
                    cameraDetached = false;
                    if (damageTextStart == 0L) {
                        damageTextStart = System.currentTimeMillis();
                        updateTeamTotal(unit, t);
                        int value = unit.health;
                        unit.health += unit.healthChange;
                        if (unit.health < 0) {
                            unit.health = 0;
                        }
                        unit.buildLabel();
                        unit.health = value;
                    } else if (System.currentTimeMillis() - damageTextStart <= 2000L) {
                        // Floating damage number rises for two seconds
                        int textWidth;
                        if (unit.healthChange > 0) {
                            textWidth = gameData.smallFont.measureText("" + unit.healthChange);
                        } else {
                            textWidth = gameData.smallFont.measureText("" + unit.healthChange);
                        }
                        int textY = gameData.interpolateValue(System.currentTimeMillis(), damageTextStart, 2000, unit.screenY - 13, unit.screenY - 60);
                        if (unit.healthChange > 0) {
                            gameData.drawBoxedText(g, unit.screenX + (unit.sprite.frameWidth >> 1) - (textWidth >> 1) - 4, textY,
                                    "" + unit.healthChange, 16777215, false);
                        } else {
                            gameData.drawBoxedText(g, unit.screenX + (unit.sprite.frameWidth >> 1) - (textWidth >> 1) - 4, textY,
                                    "" + unit.healthChange, 16777215, false);
                        }
                    } else {
                        // value changes only now, so other code sees the old value during the
                        // animation.
                        unit.health += unit.healthChange;
                        if (unit.health <= 0) {
                            unit.setPhase(4);
                        }
                        unit.healthChange = 0;
                        damageTextStart = 0L;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adjusts the bar total of the team's level by a health change: a change that kills removes
     * only what the unit still had, so a unit at 30 taking -50 lowers the total by 30; other
     * changes add healthChange as it is.
     */
    public final void updateTeamTotal(Unit unit, int team) {
        for (int i = 0; i < teamTotals.length; i++) {
            if (teamTotals[i][1] == gameData.playerStates[team].alliance) {
                if (unit.health + unit.healthChange <= 0) {
                    teamTotals[i][0] -= unit.health;
                } else {
                    teamTotals[i][0] += unit.healthChange;
                }
            }
        }
    }

    /**
     * Places count objects of type on random free cells standing on solid ground, with up to 100
     * tries each; an object whose spot is not found is skipped. Coordinates are made even and
     * mapped to Level's 2 px cells (row y / 2, word (x / 2) / 32, bit (x / 2) % 32).
     */
    private void scatterObjects(int count, int type) {
        for (int n = 0; n < count; n++) {
            int placed = 0;
            int tries = 0;
            while (placed == 0 && tries < 100) {
                tries++;
                int px = gameData.randomRange(20, 748);
                int py = gameData.randomRange(20, 364);
                if (px % 2 == 1) {
                    px++;
                }
                if (py % 2 == 1) {
                    py++;
                }
                int row = py >> 1;
                int col = (px >> 1) / 32;
                int bit = (px >> 1) - 32 * col;
                // Free cell standing on solid ground
                if (Level.inBounds(col, row, bit) && (Level.collisionBits[row][col] & 1 << bit) != 1 << bit
                        && (Level.collisionBits[row + 1][col] & 1 << bit) == 1 << bit) {
                    // The cells above must also be free: 3 rows (6 px) normally, 31 rows (62 px)
                    // for type 21.
                    int clearance = 4;
                    if (type == 21) {
                        clearance = 32;
                    }
                    int clear = 1;
                    for (int up = 1; up < clearance; up++) {
                        if (row - up < 0 || (Level.collisionBits[row - up][col] & 1 << bit) == 1 << bit) {
                            clear = 0;
                        }
                    }
                    // sceneManager.isClearArea must also accept the spot for this type.
                    if (clear != 0 && sceneManager.isClearArea(px, py, type)) {
                        sceneManager.addObject(new Unit(game, gameData, type, px, py, 0, (byte) 0));
                        placed = 1;
                    }
                }
            }
        }
    }

    /**
     * Gives every side an equal share: the mean of all teams' totalHealth is divided among each
     * team's live units, and each unit's healthChange is set so its value becomes that share, at
     * least 10. Example: totals 600 and 300 average 450; a team with 3 live units gets 150 each,
     * so a unit at 200 gets -50. teamCount must be non-zero.
     */
    private void equalizeTeamHealth() {
        int sum = 0;
        for (int t = 0; t < gameData.teamCount; t++) {
            sum += gameData.playerStates[t].totalHealth;
        }
        int average = sum / gameData.teamCount;
        for (int t = 0; t < gameData.teamCount; t++) {
            if (gameData.playerStates[t].slotCount != 0) {
                int each = average / gameData.playerStates[t].slotCount;
                for (int u = 0; u < gameData.playerStates[t].placements.size(); u++) {
                    if ((gameData.playerStates[t].slotMask & 1 << u) == 1 << u) {
                        Unit unit = (Unit) gameData.playerStates[t].placements
                                .elementAt(u);
                        if (each <= 0) {
                            each = 10;
                        }
                        unit.healthChange = each - unit.health;
                    }
                }
            }
            gameData.playerStates[t].recalcTotal();
        }
    }

    /**
     * Starts the thinking state of an automatically played turn; in tutorial mode the cursor
     * is set to 47 first. Sound is switched off during thinking, and soundSuspended remembers that it
     * was on so restoreSoundAfterThinking can turn it back on.
     */
    private void enterThinking() {
        if (gameData.tutorialMode) {
            gameData.playerStates[activeTeamIndex].cursor = 47;
        }
        gameData.soundSuspended = false;
        if (gameData.soundEnabled) {
            gameData.soundSuspended = true;
            gameData.soundEnabled = false;
        }
        gameState = 17;
        thinkingFrame = 0;
    }

    private void enterDecision() {
        gameState = 18;
    }

    /**
     * Turns sound back on after thinking, if enterThinking switched it off and the overlay is not
     * up.
     */
    private void restoreSoundAfterThinking() {
        if (gameData.soundSuspended && !GameScreen.paused) {
            gameData.soundEnabled = true;
        }
    }

    /**
     * Chooses the automatic action once per turn in state 18. With a target found by findNearestEnemy it
     * tries findBestShot's shot search (state 29); failing that, and if the team has not yet moved
     * this turn, it tries moving one way (states 20 or 21); otherwise it settles in state 15.
     * tutorial mode always goes to 15.
     */
    private void chooseAutoAction() {
        if (findNearestEnemy()) {
            if (gameData.tutorialMode) {
                gameState = 15;
                restoreSoundAfterThinking();
                return;
            }
            if (findBestShot()) {
                gameState = 29;
                restoreSoundAfterThinking();
            } else if (!gameData.playerStates[activeTeamIndex].finished) {
                gameData.playerStates[activeTeamIndex].finished = true;
                Unit unit = (Unit) gameData.playerStates[activeTeamIndex].placements.elementAt(gameData.playerStates[activeTeamIndex].selected);
                // dir alternates with lastChoice from turn to turn: with the target at smaller
                // x it is 1 unless the previous choice was 1, with the target at larger x it is 1
                // only if the previous choice was 0. dir 1 sets flag 1, and state 20 moves towards
                // smaller x.
                int dir;
                if ((gameData.playerStates[activeTeamIndex].lastSelected.body.position.x >> 12)
                        < (unit.body.position.x >> 12)) {
                    if (gameData.playerStates[activeTeamIndex].lastChoice != 1) {
                        dir = 1;
                        gameData.playerStates[activeTeamIndex].lastChoice = 1;
                    } else {
                        dir = 0;
                        gameData.playerStates[activeTeamIndex].lastChoice = 0;
                    }
                } else if (gameData.playerStates[activeTeamIndex].lastChoice == 0) {
                    dir = 1;
                    gameData.playerStates[activeTeamIndex].lastChoice = 1;
                } else {
                    dir = 0;
                    gameData.playerStates[activeTeamIndex].lastChoice = 0;
                }
                // testMoveSide simulates the move; it is taken only if the simulated landing pixel
                // differs from the start.
                if (testMoveSide(unit, (byte) dir) == 1) {
                    if (dir == 1) {
                        gameState = 20;
                        restoreSoundAfterThinking();
                    } else {
                        gameState = 21;
                        restoreSoundAfterThinking();
                    }
                } else if (testMoveSide(unit, (byte) dir) == 1) {
                    if (dir == 1) {
                        gameState = 20;
                        restoreSoundAfterThinking();
                    } else {
                        gameState = 21;
                        restoreSoundAfterThinking();
                    }
                } else {
                    gameState = 15;
                    restoreSoundAfterThinking();
                }
            } else {
                gameState = 15;
                restoreSoundAfterThinking();
            }
        } else {
            gameState = 15;
        }
        restoreSoundAfterThinking();
    }

    /**
     * Finds the nearest live unit of another alliance to the team's selected unit (in mission mode
     * only from human teams), keeping the distance in enemyDistance and the unit in
     * lastSelected. Only units closer than 1000 px count; returns whether one was found.
     */
    private boolean findNearestEnemy() {
        gameData.playerStates[activeTeamIndex].enemyDistance = 1000;
        boolean found = false;
        Unit unit = (Unit) gameData.playerStates[activeTeamIndex].placements.elementAt(gameData.playerStates[activeTeamIndex].selected);
        for (int t = 0; t < gameData.teamCount; t++) {
            if (gameData.playerStates[t].alliance != gameData.playerStates[activeTeamIndex].alliance
                    && (gameData.missionMode && !gameData.playerStates[t].isCpu || !gameData.missionMode)) {
                for (int u = 0; u < gameData.playerStates[t].placements.size(); u++) {
                    Unit other;
                    int dist;
                    if (((other = (Unit) gameData.playerStates[t].placements
                            .elementAt(u)).flags & 4096) != 4096
                            && (dist = MathUtil.abs(Vector2.distance(unit.body.position, other.body.position) >> 12)) < gameData.playerStates[activeTeamIndex].enemyDistance) {
                        gameData.playerStates[activeTeamIndex].enemyDistance = dist;
                        found = true;
                        gameData.playerStates[activeTeamIndex].lastSelected = other;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Builds a probe object at the unit that is never added to the scene, faces both it and the
     * unit according to dir, lets simulateMove move it, and stores the end position in moveTargetX.
     * Returns 1 when the pixel x changed.
     */
    private byte testMoveSide(Unit unit, byte dir) {
        Unit probe;
        (probe = new Unit(game, gameData,
                gameData.labelStrings[0], 0, unit.body.position.x >> 12, unit.body.position.y >> 12, 100 + 50 * gameData.startHealthIndex, (byte) 0)).label = unit.label;
        if (dir == 1) {
            unit.flags |= 1;
            probe.flags |= 1;
            probe.setPhase(1);
            gameData.playerStates[activeTeamIndex].moveTargetX = simulateMove(probe, frameSeconds);
        } else {
            unit.flags &= -2;
            probe.flags &= -2;
            probe.setPhase(1);
            gameData.playerStates[activeTeamIndex].moveTargetX = simulateMove(probe, frameSeconds);
        }
        if ((gameData.playerStates[activeTeamIndex].moveTargetX >> 12) != (unit.body.position.x >> 12)) {
            return 1;
        }
        return 0;
    }

    /**
     * Simulates moving sideways: every outer pass sets horizontal velocity to 30 (12-bit fixed
     * point) in the facing direction, then runs sub-steps of clearForces, gravity (unless flag 64)
     * and body.move. It stops with flag 8, restoring the last position, when move sets flag 128,
     * fall speed exceeds 80, flag 4194304 appears, or x stayed put on 20 sub-steps; the next pass
     * sets flag 2048 and returns x.
     */
    private int simulateMove(Unit unit, int frame) {
        int startI = frame;
        int prevX = unit.body.position.x;
        int bounces = 0;
        while ((unit.flags & 2048) != 2048) {
            int stepI = startI;
            if ((unit.flags & 1) == 1) {
                unit.body.velocity.x = -122880;
            } else {
                unit.body.velocity.x = 122880;
            }
            if ((unit.flags & 8) == 8) {
                unit.flags |= 2048;
                return unit.body.position.x;
            }
            if ((unit.flags & 128) != 128) {
                int steps;
                // Sub-steps: frame / stepScale + 1, each taking frame / steps, so a frame three
                // times stepScale gives 4 sub-steps of a quarter each.
                if ((steps = (MathUtil.div(stepI, gameData.stepScale) >> 12) + 1) != 0) {
                    stepI = MathUtil.div(stepI, steps << 12);
                }
                for (int s = 0; s < steps; s++) {
                    unit.body.clearForces();
                    if ((unit.flags & 64) != 64) {
                        unit.body.addForce(ActionHandler.gravity);
                    }
                    if (unit.body.position.x == prevX) {
                        bounces++;
                    }
                    prevX = unit.body.position.x;
                    int prevY = unit.body.position.y;
                    unit.body.stepPhysics(unit, stepI);
                    if ((unit.flags & 128) == 128) {
                        unit.body.position.x = prevX;
                        unit.body.position.y = prevY;
                        unit.flags |= 8;
                        break;
                    }
                    if ((unit.body.velocity.y >> 12) > 80) {
                        unit.body.position.x = prevX;
                        unit.body.position.y = prevY;
                        unit.flags |= 8;
                        break;
                    }
                    if (((unit.body.position.x >> 12) == (prevX >> 12))
                            && ((unit.body.position.y >> 12) == (prevY >> 12))
                            && ((unit.flags & 4194304) == 4194304)) {
                        unit.body.position.x = prevX;
                        unit.body.position.y = prevY;
                        unit.flags |= 8;
                        break;
                    }
                    if ((unit.flags & 4194304) == 4194304) {
                        unit.body.position.x = prevX;
                        unit.body.position.y = prevY;
                        unit.flags |= 8;
                        break;
                    }
                    if (bounces >= 20) {
                        unit.body.position.x = prevX;
                        unit.body.position.y = prevY;
                        unit.flags |= 8;
                        break;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Searches the team's stock for the shot that lands closest to lastSelected, simulating
     * candidates with simulateTrajectory, and stores the best angle, power and fuse (the team's
     * autoAngle, autoPower, autoFuseMs) and cursor. Each weapon has a priority (7: 25, 14: 30,
     * 26: 31, 39: 34, 21: 100); bestPriority holds
     * the best accepted one, a weapon is tried only if its priority is not below it, and most also
     * need a closer miss (bestMiss).
     */
    private boolean findBestShot() {
        boolean found = false;
        int bestPriority = -1;
        int priority = 0;
        int bestMiss = 1000;
        Unit unit = (Unit) gameData.playerStates[activeTeamIndex].placements.elementAt(gameData.playerStates[activeTeamIndex].selected);
        int power = 0;
        int degrees = 0;
        if (attacksUsed != 1) {
            // Try each available weapon and keep the best simulated shot
            for (byte weapon = 0; weapon < 49; weapon++) {
                // Usable means unlimited (negative) or positive stock, unlocked for the current
                // round.
                if ((gameData.playerStates[activeTeamIndex].weaponCounts[weapon] < 0
                        || gameData.playerStates[activeTeamIndex].weaponCounts[weapon] > 0)
                        && gameData.turnCounter / gameData.teamCount >= gameData.weaponTable[gameData.labelIndexFor(weapon)][1]) {
                    switch (weapon) {
                        case 7: {
                            priority = 25;
                            // Only for targets more than 40 px away.
                            if (bestPriority > 25 || gameData.playerStates[activeTeamIndex].enemyDistance <= 40) {
                                break;
                            }
                            // Starts just below horizontal towards the target (-5 right, 185
                            // left); each of 32 passes turns the angle 5 degrees upwards and tries
                            // powers 400 down to 50 in steps of 50.
                            if (unit.body.position.x <= gameData.playerStates[activeTeamIndex].lastSelected.body.position.x) {
                                unit.flags &= -2;
                                degrees = -5;
                            } else {
                                unit.flags |= 1;
                                degrees = 185;
                            }
                            Unit shot = new Unit(game, gameData,
                                    13,
                                    unit.body.position.x >> 12,
                                    (unit.body.position.y >> 12) - 12, 0, (byte) 0);
                            for (int s = 0; s < 32; s++) {
                                if ((unit.flags & 1) == 1) {
                                    degrees -= 5;
                                } else {
                                    degrees += 5;
                                }
                                for (power = 400; power > 0; power -= 50) {
                                    shot.setHeading(power << 12, degrees << 12);
                                    shot.body.position.x = unit.body.position.x;
                                    // Each try restarts 12 px above the unit (49152 in fixed
                                    // point) with its contact and stop flags cleared.
                                    shot.body.position.y = unit.body.position.y - 49152;
                                    shot.flags &= -5;
                                    shot.flags &= -9;
                                    shot.flags &= -129;
                                    shot.flags &= -2049;
                                    simulateTrajectory(shot, frameSeconds);
                                    int miss;
                                    // Accepted when closer than the best so far, within 100 px of
                                    // the target, more than 100 px from the shooter, and allowed
                                    // by priority. A miss of 32 px or less ends the search early.
                                    if ((miss = MathUtil.abs(Vector2.distance(shot.body.position, gameData.playerStates[activeTeamIndex].lastSelected.body.position) >> 12)) < bestMiss
                                            && miss < 100
                                            && MathUtil.abs(Vector2.distance(shot.body.position, unit.body.position) >> 12) > 100
                                            && 25 >= bestPriority) {
                                        bestPriority = 25;
                                        bestMiss = miss;
                                        gameData.playerStates[activeTeamIndex].autoAngle = degrees;
                                        gameData.playerStates[activeTeamIndex].autoPower = power;
                                        gameData.playerStates[activeTeamIndex].autoFuseMs = 3000;
                                        gameData.playerStates[activeTeamIndex].cursor = weapon;
                                        found = true;
                                        // Angles in 90..270 point left, so the unit is turned to
                                        // face the chosen shot.
                                        if (degrees > 90 && degrees <= 270) {
                                            unit.flags |= 1;
                                        } else {
                                            unit.flags &= -2;
                                        }
                                        if (bestMiss <= 32) {
                                            power = 350;
                                            s = 32;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 14: {
                            if (weapon == 14) {
                                priority = 30;
                            }
                            if (bestPriority > priority || gameData.playerStates[activeTeamIndex].enemyDistance <= 40) {
                                break;
                            }
                            if (unit.body.position.x <= gameData.playerStates[activeTeamIndex].lastSelected.body.position.x) {
                                unit.flags &= -2;
                                degrees = -5;
                            } else {
                                unit.flags |= 1;
                                degrees = 185;
                            }
                            Unit shot = new Unit(game, gameData,
                                    14,
                                    unit.body.position.x >> 12,
                                    (unit.body.position.y >> 12) - 12, 0, (byte) 0);
                            // The same search for type 14 with 16 angles and powers in steps of
                            // 20; accepted within 40 px and more than 80 px from the shooter.
                            for (int s = 0; s < 16; s++) {
                                if ((unit.flags & 1) == 1) {
                                    degrees -= 5;
                                } else {
                                    degrees += 5;
                                }
                                for (power = 400; power > 0; power -= 20) {
                                    shot.setHeading(power << 12, degrees << 12);
                                    shot.body.position.x = unit.body.position.x;
                                    shot.body.position.y = unit.body.position.y - 49152;
                                    shot.flags &= -5;
                                    shot.flags &= -9;
                                    shot.flags &= -129;
                                    shot.flags &= -2049;
                                    int flightTime = simulateTrajectory(shot, frameSeconds);
                                    int miss;
                                    if ((miss = MathUtil.abs(Vector2.distance(shot.body.position, gameData.playerStates[activeTeamIndex].lastSelected.body.position) >> 12)) < bestMiss
                                            && miss <= 40
                                            && MathUtil.abs(Vector2.distance(shot.body.position, unit.body.position) >> 12) > 80
                                            && priority >= bestPriority) {
                                        bestPriority = priority;
                                        bestMiss = miss;
                                        gameData.playerStates[activeTeamIndex].autoAngle = degrees;
                                        gameData.playerStates[activeTeamIndex].autoPower = power;
                                        // The fuse is the simulated flight time, clamped to
                                        // 100..10000 ms.
                                        gameData.playerStates[activeTeamIndex].autoFuseMs = flightTime;
                                        if (gameData.playerStates[activeTeamIndex].autoFuseMs < 100) {
                                            gameData.playerStates[activeTeamIndex].autoFuseMs = 100;
                                        }
                                        if (gameData.playerStates[activeTeamIndex].autoFuseMs > 10000) {
                                            gameData.playerStates[activeTeamIndex].autoFuseMs = 10000;
                                        }
                                        // Picks one of the fused weapons from randomRange(14, 18),
                                        // with 16 replaced by 15.
                                        gameData.playerStates[activeTeamIndex].cursor = (byte) gameData.randomRange(14, 18);
                                        if (gameData.playerStates[activeTeamIndex].cursor == 16) {
                                            gameData.playerStates[activeTeamIndex].cursor = 15;
                                        }
                                        found = true;
                                        if (bestMiss <= 32) {
                                            power = 350;
                                            s = 16;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 21:
                            priority = 100;
                            // Cursor 21 only for a target within 20 px; there is no simulation,
                            // and it takes over from any lower priority.
                            if (bestPriority > 100 || gameData.playerStates[activeTeamIndex].enemyDistance > 20) {
                                break;
                            }
                            if (unit.body.position.x <= gameData.playerStates[activeTeamIndex].lastSelected.body.position.x) {
                                unit.flags &= -2;
                            } else {
                                unit.flags |= 1;
                            }
                            bestPriority = 100;
                            gameData.playerStates[activeTeamIndex].autoAngle = 0;
                            gameData.playerStates[activeTeamIndex].autoPower = power;
                            gameData.playerStates[activeTeamIndex].autoFuseMs = 3000;
                            gameData.playerStates[activeTeamIndex].cursor = weapon;
                            found = true;
                            break;
                        case 26: {
                            actionTaken = true;
                            priority = 31;
                            if (bestPriority > 31) {
                                break;
                            }
                            Unit shot = new Unit(game, gameData,
                                    1,
                                    unit.body.position.x >> 12,
                                    (unit.body.position.y >> 12) - 12, 0, (byte) 0);
                            // Aims straight at a point 10 px below the target at power 200;
                            // accepted if the shot lands more than 40 px from the shooter.
                            Vector2 target = new Vector2(gameData.playerStates[activeTeamIndex].lastSelected.body.position.x, gameData.playerStates[activeTeamIndex].lastSelected.body.position.y + 40960);
                            degrees = shot.body.position.relativeAngle(target) >> 12;
                            power = 200;
                            shot.setHeading(200 << 12, degrees << 12);
                            simulateTrajectory(shot, frameSeconds);
                            int miss;
                            if ((miss = MathUtil.abs(Vector2.distance(shot.body.position, gameData.playerStates[activeTeamIndex].lastSelected.body.position) >> 12)) < bestMiss
                                    && MathUtil.abs(Vector2.distance(shot.body.position, unit.body.position) >> 12) > 40
                                    && 31 >= bestPriority) {
                                bestPriority = 31;
                                bestMiss = miss;
                                gameData.playerStates[activeTeamIndex].autoAngle = degrees;
                                gameData.playerStates[activeTeamIndex].autoPower = 200;
                                gameData.playerStates[activeTeamIndex].autoFuseMs = 0;
                                gameData.playerStates[activeTeamIndex].cursor = weapon;
                                found = true;
                                if (degrees > 90 && degrees <= 270) {
                                    unit.flags |= 1;
                                    break;
                                }
                                unit.flags &= -2;
                            }
                            break;
                        }
                        case 39: {
                            if (weapon == 39) {
                                priority = 34;
                            }
                            if (bestPriority > priority) {
                                break;
                            }
                            Unit shot;
                            // Type 19 starts 12 px to the target's side without a heading;
                            // accepted when it lands closer than the best and more than 80 px from
                            // the shooter, and the weapon is then drawn from randomRange(38, 40).
                            if (unit.body.position.x <= gameData.playerStates[activeTeamIndex].lastSelected.body.position.x) {
                                unit.flags &= -2;
                                shot = new Unit(game, gameData,
                                        19,
                                        (unit.body.position.x >> 12) + 12,
                                        (unit.body.position.y >> 12) - 12, 0,
                                        (byte) 0);
                            } else {
                                unit.flags |= 1;
                                shot = new Unit(game, gameData,
                                        19,
                                        (unit.body.position.x >> 12) - 12,
                                        (unit.body.position.y >> 12) - 12, 0,
                                        (byte) 0);
                            }
                            simulateTrajectory(shot, frameSeconds);
                            int miss;
                            if ((miss = MathUtil.abs(Vector2.distance(shot.body.position, gameData.playerStates[activeTeamIndex].lastSelected.body.position) >> 12)) < bestMiss
                                    && MathUtil.abs(Vector2.distance(shot.body.position, unit.body.position) >> 12) > 80
                                    && priority >= bestPriority) {
                                bestPriority = priority;
                                bestMiss = miss;
                                gameData.playerStates[activeTeamIndex].autoAngle = degrees;
                                gameData.playerStates[activeTeamIndex].autoPower = power;
                                gameData.playerStates[activeTeamIndex].autoFuseMs = 5000;
                                gameData.playerStates[activeTeamIndex].cursor = (byte) gameData.randomRange(38, 40);
                                found = true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            return found;
        }
        // Second shot of cursor 26: aims directly again; found is true whatever the simulation
        // gives, so the turn always fires.
        actionTaken = true;
        Unit shot = new Unit(game, gameData,
                1,
                unit.body.position.x >> 12,
                (unit.body.position.y >> 12) - 12, 0, (byte) 0);
        Vector2 target = new Vector2(gameData.playerStates[activeTeamIndex].lastSelected.body.position.x, gameData.playerStates[activeTeamIndex].lastSelected.body.position.y + 40960);
        int angle = shot.body.position.relativeAngle(target) >> 12;
        shot.setHeading(200 << 12, angle << 12);
        simulateTrajectory(shot, frameSeconds);
        if (MathUtil.abs(Vector2.distance(shot.body.position, unit.body.position) >> 12) > 40) {
            gameData.playerStates[activeTeamIndex].autoAngle = angle;
            gameData.playerStates[activeTeamIndex].autoPower = 200;
            gameData.playerStates[activeTeamIndex].autoFuseMs = 0;
            gameData.playerStates[activeTeamIndex].cursor = 26;
            found = true;
            if (angle > 90 && angle <= 270) {
                unit.flags |= 1;
            } else {
                unit.flags &= -2;
            }
        } else {
            found = true;
        }
        return found;
    }

    private static int autoWalkDirection() {
        return 0;
    }

    /**
     * State 33 returns to the thinking state for the second shot of cursor 26.
     */
    private void resumeForSecondShot() {
        enterThinking();
    }

    /**
     * Per-frame driver of the automatically played states: moving to moveTargetX (20, 21), stepping
     * the aim (26, 27), taking over the stored aim (29), firing (30) and waiting while shots fly
     * (31, 32).
     */
    public final void updateAutoTurn() {
        switch (gameState) {
            case 19:
                return;
            case 20:
                // Stops when flag 4194304 appears or once x is no more than 8 px right of moveTargetX
                // (32768 is 8 in 12-bit fixed point); the unit is then snapped to moveTargetX + 8,
                // stopped, and settles in state 15. Moving on needs flag 2; without it the state
                // waits.
                if ((gameData.playerStates[activeTeamIndex].current.flags & 4194304) == 4194304) {
                    gameData.playerStates[activeTeamIndex].current.setPhase(0);
                    gameData.playerStates[activeTeamIndex].current.body.position.x = gameData.playerStates[activeTeamIndex].moveTargetX + 32768;
                    gameData.playerStates[activeTeamIndex].current.body.velocity.x = 0;
                    gameData.playerStates[activeTeamIndex].current.body.velocity.y = 0;
                    gameState = 15;
                    return;
                }
                if (gameData.playerStates[activeTeamIndex].current.body.position.x > gameData.playerStates[activeTeamIndex].moveTargetX + 32768) {
                    if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                        gameData.playerStates[activeTeamIndex].current.flags |= 1;
                        gameData.playerStates[activeTeamIndex].current.setPhase(1);
                        return;
                    }
                    break;
                }
                gameData.playerStates[activeTeamIndex].current.setPhase(0);
                gameData.playerStates[activeTeamIndex].current.body.position.x = gameData.playerStates[activeTeamIndex].moveTargetX + 32768;
                gameData.playerStates[activeTeamIndex].current.body.velocity.x = 0;
                gameData.playerStates[activeTeamIndex].current.body.velocity.y = 0;
                gameState = 15;
                return;
            case 21:
                if ((gameData.playerStates[activeTeamIndex].current.flags & 4194304) == 4194304) {
                    gameData.playerStates[activeTeamIndex].current.setPhase(0);
                    gameData.playerStates[activeTeamIndex].current.body.position.x = gameData.playerStates[activeTeamIndex].moveTargetX + 32768;
                    gameData.playerStates[activeTeamIndex].current.body.velocity.x = 0;
                    gameData.playerStates[activeTeamIndex].current.body.velocity.y = 0;
                    gameState = 15;
                    return;
                }
                // Counterpart of state 20 towards larger x, snapping to moveTargetX - 8 on arrival.
                if (gameData.playerStates[activeTeamIndex].current.body.position.x < gameData.playerStates[activeTeamIndex].moveTargetX - 32768) {
                    if ((gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                        gameData.playerStates[activeTeamIndex].current.flags &= -2;
                        gameData.playerStates[activeTeamIndex].current.setPhase(1);
                        return;
                    }
                    break;
                }
                gameData.playerStates[activeTeamIndex].current.setPhase(0);
                gameData.playerStates[activeTeamIndex].current.body.position.x = gameData.playerStates[activeTeamIndex].moveTargetX - 32768;
                gameData.playerStates[activeTeamIndex].current.body.velocity.x = 0;
                gameData.playerStates[activeTeamIndex].current.body.velocity.y = 0;
                gameState = 15;
                return;
            case 22:
            case 23:
            case 24:
            case 25:
                return;
            case 26:
                // Aim steps of 3 degrees with the same per-weapon clamps as applyMoveInput.
                aimAngle += 3;
                switch (gameData.playerStates[activeTeamIndex].cursor) {
                    case 4:
                        if (aimAngle > 90) {
                            aimAngle = 90;
                            return;
                        }
                        break;
                    case 13:
                        if (aimAngle > 45) {
                            aimAngle = 45;
                            return;
                        }
                        break;
                    case 24:
                        return;
                    case 44:
                        aimAngle = 0;
                        return;
                    default:
                        if (aimAngle > 90) {
                            aimAngle = 90;
                            return;
                        }
                        break;
                }
                break;
            case 27:
                aimAngle -= 3;
                switch (gameData.playerStates[activeTeamIndex].cursor) {
                    case 4:
                        if (aimAngle < 0) {
                            aimAngle = 0;
                            return;
                        }
                        break;
                    case 13:
                        if (aimAngle < -45) {
                            aimAngle = -45;
                            return;
                        }
                        break;
                    case 24:
                        return;
                    case 44:
                        aimAngle = 0;
                        return;
                    default:
                        if (aimAngle < -90) {
                            aimAngle = -90;
                            return;
                        }
                        break;
                }
                break;
            case 28:
                return;
            case 29:
                // The stored absolute angle becomes a relative elevation so the aim indicator
                // matches; listed weapons move on to firing, and stateTimer restarts for states 31
                // and 32.
                aimAngle = normalizeAngle(gameData.playerStates[activeTeamIndex].autoAngle);
                switch (gameData.playerStates[activeTeamIndex].cursor) {
                    case 2:
                    case 7:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 19:
                    case 21:
                    case 26:
                    case 38:
                    case 39:
                    case 40:
                        gameState = 30;
                        break;
                    default:
                        break;
                }
                stateTimer = 0;
                return;
            case 30:
                // Fires the chosen weapon: most spawn a projectile with the stored aim through
                // spawnProjectile; 38..40 spawn their object 12 px towards the target without a
                // heading; 21 puts the unit itself in phase 15; 2 waits for phase 13.
                switch (gameData.playerStates[activeTeamIndex].cursor) {
                    case 2:
                        if (gameData.playerStates[activeTeamIndex].current.phase == 13) {
                            gameState = 32;
                            flashTicks = 0;
                            flashActive = true;
                            attacksUsed++;
                        }
                        break;
                    case 7:
                        spawnProjectile(13);
                        break;
                    case 14:
                        spawnProjectile(14);
                        break;
                    case 15:
                        spawnProjectile(16);
                        break;
                    case 17:
                    case 19:
                        spawnProjectile(18);
                        break;
                    case 18:
                        spawnProjectile(15);
                        break;
                    case 21:
                        autoCloseAttack();
                        break;
                    case 26:
                        spawnProjectile(1);
                        break;
                    case 38: {
                        Unit unit;
                        if (gameData.playerStates[activeTeamIndex].current.body.position.x <= gameData.playerStates[activeTeamIndex].lastSelected.body.position.x) {
                            unit = gameData.acquireUnit(game, 28, (gameData.playerStates[activeTeamIndex].current.body.position.x >> 12) + 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
                        } else {
                            unit = gameData.acquireUnit(game, 28, (gameData.playerStates[activeTeamIndex].current.body.position.x >> 12) - 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
                        }
                        sceneManager.addObject(unit);
                        activeUnit = sceneManager.getLastObject();
                        gameState = 31;
                        attacksUsed++;
                        break;
                    }
                    case 39: {
                        Unit unit;
                        if (gameData.playerStates[activeTeamIndex].current.body.position.x <= gameData.playerStates[activeTeamIndex].lastSelected.body.position.x) {
                            unit = gameData.acquireUnit(game, 19, (gameData.playerStates[activeTeamIndex].current.body.position.x >> 12) + 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
                        } else {
                            unit = gameData.acquireUnit(game, 19, (gameData.playerStates[activeTeamIndex].current.body.position.x >> 12) - 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
                        }
                        sceneManager.addObject(unit);
                        activeUnit = sceneManager.getLastObject();
                        gameState = 31;
                        attacksUsed++;
                        break;
                    }
                    case 40: {
                        Unit unit;
                        if (gameData.playerStates[activeTeamIndex].current.body.position.x <= gameData.playerStates[activeTeamIndex].lastSelected.body.position.x) {
                            unit = gameData.acquireUnit(game, 12, (gameData.playerStates[activeTeamIndex].current.body.position.x >> 12) + 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
                        } else {
                            unit = gameData.acquireUnit(game, 12, (gameData.playerStates[activeTeamIndex].current.body.position.x >> 12) - 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
                        }
                        sceneManager.addObject(unit);
                        activeUnit = sceneManager.getLastObject();
                        gameState = 31;
                        attacksUsed++;
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 31:
                if (!hasPendingDamage() && !checkMatchEnd()) {
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        case 7:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 38:
                        case 39:
                        case 40: {
                            int facing;
                            if ((facing = autoWalkDirection()) == -1
                                    && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                activeUnit = gameData.playerStates[activeTeamIndex].current;
                                gameData.playerStates[activeTeamIndex].current.flags |= 1;
                                gameData.playerStates[activeTeamIndex].current.setPhase(1);
                            }
                            if (facing == 1
                                    && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                activeUnit = gameData.playerStates[activeTeamIndex].current;
                                gameData.playerStates[activeTeamIndex].current.flags &= -2;
                                gameData.playerStates[activeTeamIndex].current.setPhase(1);
                            }
                            return;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 32:
                if (!hasPendingDamage() && !checkMatchEnd()) {
                    switch (gameData.playerStates[activeTeamIndex].cursor) {
                        case 7:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 38:
                        case 39:
                        case 40: {
                            int facing;
                            if ((facing = autoWalkDirection()) == -1
                                    && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                activeUnit = gameData.playerStates[activeTeamIndex].current;
                                gameData.playerStates[activeTeamIndex].current.flags |= 1;
                                gameData.playerStates[activeTeamIndex].current.setPhase(1);
                            }
                            if (facing == 1
                                    && (gameData.playerStates[activeTeamIndex].current.flags & 2) == 2) {
                                activeUnit = gameData.playerStates[activeTeamIndex].current;
                                gameData.playerStates[activeTeamIndex].current.flags &= -2;
                                gameData.playerStates[activeTeamIndex].current.setPhase(1);
                            }
                            return;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 33:
                resumeForSecondShot();
                break;
            default:
                break;
        }
    }

    /**
     * Predicts where unit stops, moving it in place. Each outer pass runs frame / stepScale + 1
     * sub-steps of clearForces, gravity (unless flag 64), wind (unless flag 32), a pull towards
     * targetX/targetY for flag 262144, and collision for the projectile types, until flag 8 is
     * set. Returns a flight time in ms, or 3000 for a null unit or after 200 passes.
     */
    private int simulateTrajectory(Unit unit, int frame) {
        int total = 0;
        if (unit == null) {
            return 3000;
        }
        int startI = frame;
        while ((unit.flags & 2048) != 2048) {
            int stepI = startI;
            if ((unit.flags & 8) == 8) {
                unit.flags |= 2048;
                // frame times the number of passes in 12-bit fixed point, times 1000; findBestShot
                // uses it as the fuse of type 14.
                return (MathUtil.mul(startI, total << 12) >> 12) * 1000;
            }
            if ((unit.flags & 128) != 128) {
                int steps;
                if ((steps = (MathUtil.div(stepI, gameData.stepScale) >> 12) + 1) != 0) {
                    stepI = MathUtil.div(stepI, steps << 12);
                }
                for (int s = 0; s < steps; s++) {
                    unit.body.clearForces();
                    if ((unit.flags & 64) != 64) {
                        unit.body.addForce(ActionHandler.gravity);
                    }
                    if ((unit.flags & 32) != 32) {
                        unit.body.addForce(ActionHandler.wind);
                    }
                    if ((unit.flags & 262144) == 262144) {
                        // Pull towards the marked target
                        Vector2 pull;
                        (pull = new Vector2()).x = ((targetX << 12) - unit.body.position.x) << 2;
                        // The pull force is four times the remaining offset, so it weakens as the
                        // object closes in.
                        pull.y = ((targetY << 12) - unit.body.position.y) << 2;
                        unit.body.addForce(pull);
                    }
                    // Types 1, 12, 13 and 19 stop at their first contact (flag 128 or 4); types 14
                    // and 16 stop only on flag 128.
                    switch (unit.kind) {
                        case 1:
                        case 12:
                        case 13:
                        case 19:
                            unit.body.stepMotion(unit, stepI);
                            if ((unit.flags & 128) != 128 && (unit.flags & 4) != 4) {
                                break;
                            }
                            unit.flags |= 8;
                            break;
                        case 14:
                        case 16:
                            unit.body.stepMotion(unit, stepI);
                            if ((unit.flags & 128) == 128) {
                                unit.flags |= 8;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Other types never get flag 8 here, so they run to the 200-pass limit.
                if (++total > 200) {
                    return 3000;
                }
            }
        }
        return 3000;
    }

    /**
     * Cursor 21 for an automatic turn: the unit itself takes phase 15, as in the player path, and
     * the use is counted.
     */
    private void autoCloseAttack() {
        gameData.playerStates[activeTeamIndex].current.setPhase(15);
        gameState = 31;
        attacksUsed++;
    }

    /**
     * Launches an automatic shot with the stored power (autoPower) and angle (autoAngle), both
     * shifted into 12-bit fixed point, and autoFuseMs as its fuse delay; unlike spawnWeapon there is
     * no offset along the aim.
     */
    private void spawnProjectile(int type) {
        Unit unit;
        activeUnit = unit = gameData.acquireUnit(game, type, gameData.playerStates[activeTeamIndex].current.body.position.x >> 12, (gameData.playerStates[activeTeamIndex].current.body.position.y >> 12) - 12, 0, (byte) 0);
        unit.setHeading(gameData.playerStates[activeTeamIndex].autoPower << 12, gameData.playerStates[activeTeamIndex].autoAngle << 12);
        unit.delayMs = gameData.playerStates[activeTeamIndex].autoFuseMs;
        sceneManager.addObject(unit);
        gameState = 31;
        attacksUsed++;
    }
}
