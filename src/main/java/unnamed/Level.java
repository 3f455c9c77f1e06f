/*
 * Builds, edits and draws a terrain grid held in the static collisionBits bitmap, along with
 * clouds, animated waves and water. loadLevel fills the grid solid and restoreState loads a mode's
 * scene or a tutorial field. buildPhase, buildTutorialTerrain or buildAltTerrain then move the
 * static stage counter on by one generation step per call, carving with placeTile. placeTile
 * centres a stamp, and stampTile or stampObject writes it bit by bit; object shapes come from
 * run-length files that loadTiles reads into the shared tileData buffer. paint draws the grid and
 * scenery each frame at the camera offset set by centerOn, and tickTransition moves waterY over
 * time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The bitmap, camera, stage counter and water line are static and shared by every Level instance,
 * so constructing or loading one resets them for all code that reads them.
 */
public final class Level {

    /**
     * Source of screenWidth, screenHeight, halfHeight and the frame time previousTime, used for
     * layout and animation.
     */
    private GameScreen canvas;
    /**
     * Supplies randomRange for all generation, and the scene-loading and rebuild calls made after
     * the grid changes.
     */
    private GameWorld state;

    /**
     * Camera offset in world pixels, written by centerOn and the constructor and read by paint and
     * drawBackground to turn world positions into screen positions.
     */
    private static int scrollX;
    private static int scrollY;

    /**
     * Ten clouds, each holding world x, world y and a signed speed in pixels per painted frame;
     * loadLevel and restoreState refill them, and paint moves and wraps them.
     */
    private int[][] clouds;

    /**
     * Current wave animation frame, kept in 0 to 5 by paint.
     */
    private byte frame;

    /**
     * Milliseconds gathered from canvas.previousTime since the last wave frame change.
     */
    private int frameTimer;
    /**
     * Generation step counter shared by buildPhase, buildTutorialTerrain, buildAltTerrain and
     * advanceStage; each of them does the work for the current value and returns the new value.
     */
    public static int stage;

    public int levelId;

    /**
     * Scratch grid that loadTiles fills; it has to be allocated with the expected size before each
     * load, and stampTile and checkThemeFit set it to null afterwards.
     */
    public byte[][] tileData;
    /**
     * Keeps the 48x48 grid read by the constructor, because tileData is later replaced or set to
     * null; stampTile case 3 clears the bits under its cells equal to 1.
     */
    public byte[][] tileMap;

    /**
     * Theme number; applyGravity gives theme 3 its own gravity pair, and paint hides clouds for
     * it.
     */
    public int theme;

    /**
     * Eight words holding the 16x16 stamp for tile id 1, two rows per word: stampTile reads row r
     * from word r >> 1 at shift col + r * 16, and a set bit clears the matching terrain bit.
     */
    public static final int[] smallHoleMask;

    /**
     * Thirty-two words, one per row of the 32x32 stamp for tile id 2, with bit col of word row
     * marking a terrain bit to clear.
     */
    public static final int[] mediumHoleMask;

    /**
     * Terrain bitmap of 192 rows by 12 words of 32 bits. That is 384 bit columns, and each bit
     * covers a 2x2 block of world pixels, so the world is 768x384. A set bit is drawn as terrain,
     * and isOpen reports true for a clear bit.
     */
    public static int[][] collisionBits;

    /**
     * Per-tile-id distance that placeTile subtracts from both coordinates to turn the given point
     * into the stamp's top-left corner.
     */
    public static short[] tileOffsets;

    public boolean drawEnabled;
    /**
     * Control points from buildCurve and smoothPoints, read by several buildPhase stages; set to
     * null when a level loads and after the last pass that uses them.
     */
    public Vector platforms;

    /**
     * Time the water transition began, or 0 when none is running; tickTransition uses 0 to detect
     * its first call.
     */
    private long transitionStart;

    /**
     * World y of the wave line; paint draws the waves there and fills solid water below waterY +
     * 16. loadLevel, advanceStage and buildAltTerrain reset it to 368.
     */
    public static int waterY;

    /**
     * waterY at the start of a transition, the fixed start point for the interpolation.
     */
    private static int waterStartY;

    /**
     * Resets the static camera and stage shared by every instance, and reads the 48x48 grid once
     * for the large stamp.
     */
    public Level(GameScreen canvas, GameWorld state) {
        this.canvas = canvas;
        this.state = state;

        scrollX = 0;
        scrollY = 0;
        stage = 0;
        theme = 0;
        this.clouds = new int[10][3];
        this.frame = 0;
        frameTimer = 0;
        drawEnabled = true;
        // tileData has to be sized before loadTiles, which writes rows of 48 bytes into it.
        this.tileData = new byte[48][48];
        loadTiles("/res/96x96.dat", 48, getClass());
        // tileMap keeps this reference, so stampTile case 3 still has the grid after tileData is
        // replaced or set to null.
        this.tileMap = tileData;
    }

    /**
     * Starts a generated level: it picks the theme, sets gravity, makes every bit solid so later
     * stages can carve, seeds the clouds, and resets the water and platforms before asking
     * GameWorld to rebuild the scene. A newTheme of -1 draws a random theme with randomRange(0,
     * 3).
     */
    public final void loadLevel(byte newTheme, int levelID) {
        theme = newTheme;

        if (newTheme == -1) {
            theme = (byte) this.state.randomRange(0, 3);
        }

        this.state.randomRange(0, 2);
        this.state.randomRange(0, 2);

        int column;
        int row = column = 0;
        // Called after theme is set, so a randomly drawn theme already chooses its gravity.
        applyGravity();

        // A single loop walks all 192 rows by 12 words; -1 sets all 32 bits of a word, so the
        // whole 768x384 area becomes solid.
        while (row < 192) {
            collisionBits[row][column] = -1;
            ++column;
            if (column == 12) {
                column = 0;
                ++row;
            }
        }

        // Each cloud starts at a random x across the 768-pixel width and a y near the top, with a
        // speed whose sign comes from a coin-flip draw and whose size comes from randomRange(1,
        // 2).
        for (int i = 0; i < this.clouds.length; ++i) {
            this.clouds[i][0] = this.state.randomRange(0, 768);
            this.clouds[i][1] = this.state.randomRange(0, 16);
            if (this.state.randomRange(0, 1) == 1) {
                this.clouds[i][2] = this.state.randomRange(1, 2);
            } else {
                this.clouds[i][2] = -this.state.randomRange(1, 2);
            }
        }

        this.levelId = levelID;
        this.platforms = null;
        // 368 is also the value advanceStage and buildAltTerrain restore, so the wave line starts
        // at the same height in every level.
        waterY = 368;
        this.state.rebuildScene();
    }

    /**
     * Replaces ActionHandler.gravity according to theme and the alternate flag. Themes 0, 1, 2 and
     * unknown values all take the default pair. Only theme 3 uses a different pair.
     */
    public final void applyGravity() {
        switch (theme) {
            case 0:
                if (GameWorld.lowGravity) {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_80_1);
                } else {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_198_1);
                }
                break;
            case 1:
                if (GameWorld.lowGravity) {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_80_1);
                } else {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_198_1);
                }
                break;
            case 2:
                if (GameWorld.lowGravity) {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_80_1);
                } else {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_198_1);
                }
                break;
            case 3:
                if (GameWorld.lowGravity) {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_70_1);
                } else {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_80_1);
                }
                break;
            default:
                if (GameWorld.lowGravity) {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_80_1);
                } else {
                    ActionHandler.gravity = new Vector2(0, GameWorld.FIXED_198_1);
                }
        }
    }

    /**
     * Renders the terrain, the moving cloud sprites, the animated wave sprites
     * and the water below the wave line.
     */
    public final void paint(Graphics g) {
        // Draw the terrain bitmap
        drawBackground(g);

        int i = 0;
        int cloudX = 0;
        // Clouds are skipped when showClouds is off, for theme 3, and in challenge mode.
        if (GameWorld.showClouds && theme != 3 && !GameWorld.challengeMode) {
            for (i = 0; i < this.clouds.length; ++i) {
                // Positions advance only while GameScreen.paused is false, so the clouds freeze
                // while it is set.
                if (!GameScreen.paused) {
                    this.clouds[i][0] += this.clouds[i][2];
                }

                // Clouds wrap with a margin: one moving right past 778 reappears at -50, and one
                // moving left below -50 reappears at 778. For example, x 777 at speed 2 becomes
                // 779 and is moved to -50.
                if (this.clouds[i][0] > 778) {
                    this.clouds[i][0] = -50;
                }

                if (this.clouds[i][0] < -50) {
                    this.clouds[i][0] = 778;
                }

                // Screen position is world position minus the camera offset; the test below skips
                // clouds whose frame lies wholly off screen.
                cloudX = this.clouds[i][0] - scrollX;
                int cloudY = this.clouds[i][1] - scrollY;
                if (cloudX >= -GameWorld.whiteCloudsSprites.frameWidth && cloudX <= this.canvas.screenWidth
                        && cloudY >= -GameWorld.whiteCloudsSprites.frameHeight && cloudY <= this.canvas.screenHeight) {
                    GameWorld.whiteCloudsSprites.paintTile(g, 0, cloudX, cloudY);
                }
            }
        }

        i = 0;
        if (!GameScreen.paused) {
            // The animation clock also stops while GameScreen.paused is set.
            this.frameTimer += this.canvas.previousTime;
        }

        // More than 80 ms of gathered time moves the frame on by one; resetting to 0 discards the
        // excess, so even a long frame moves the animation by one step only.
        if (this.frameTimer > 80) {
            this.frameTimer = 0;
            ++this.frame;
        }

        int waveFrame;
        if (this.frame > 5) {
            this.frame = 0;
        }

        waveFrame = this.frame;

        int waveX;
        // 24 wave tiles spaced 32 pixels apart cover the 768-pixel world width. Each drawn tile
        // uses the frame after the previous drawn one, so neighbouring waves are out of phase, and
        // tiles skipped as off screen do not move the frame on.
        for (i = 0; i < 24; ++i) {
            waveX = i * 32 - scrollX;
            int waveY = waterY - scrollY;
            if (waveX >= -GameWorld.whiteCloudsSprites.frameWidth && waveX <= this.canvas.screenWidth
                    && waveY >= -GameWorld.whiteCloudsSprites.frameHeight && waveY <= this.canvas.screenHeight) {
                GameWorld.waterTileSprites.paintTile(g, waveFrame, waveX, waveY);
                ++waveFrame;
                if (waveFrame > 5) {
                    waveFrame = 0;
                }
            }
        }

        // Fills the part of the screen that lies below waterY + 16 in world space. Example:
        // scrollY 200, screenHeight 208 and waterY 368 give a bottom edge of 408, so 24 rows are
        // filled starting at screen y 184.
        if (scrollY + this.canvas.screenHeight > waterY + 16) {
            int waterHeight = scrollY + this.canvas.screenHeight - waterY - 16;
            g.setColor(8356065);
            g.fillRect(0, this.canvas.screenHeight - waterHeight, this.canvas.screenWidth, waterHeight);
        }
    }

    /**
     * Makes a rise-and-fall profile of points for buildPhase. Heights climb by 2 * rise per step
     * from startX and fall the same way toward endX, capped at peakHeight. The first half is added
     * left to right, then the second half right to left from index steps - 1 down to steps / 2 +
     * 1, so index steps / 2 is never added. With (64, 704, 352, 40): stepX 16, rise 352 / 20 + 8 =
     * 25, heights 0, 50, 100 and so on reach the 352 cap at i = 8, giving 20 + 19 = 39 points. A
     * steps below 2 makes steps >> 1 zero, and the division throws ArithmeticException.
     */
    private static Vector buildCurve(int startX, int endX, int peakHeight, int steps) {
        int stepX = (endX - startX) / steps;
        int rise = peakHeight / (steps >> 1);
        rise += 8;
        int height = 0;
        Vector points = new Vector();

        int i;
        int x;
        Vector2 point;
        for (i = 0; i < steps >> 1; ++i) {
            x = startX + stepX * i;
            if ((height = rise * i << 1) > peakHeight) {
                height = peakHeight;
            }

            point = new Vector2(x, height);
            points.addElement(point);
        }

        for (i = steps - 1; i > steps >> 1; --i) {
            x = startX + stepX * i;
            if ((height = rise * (steps - i) << 1) > peakHeight) {
                height = peakHeight;
            }

            point = new Vector2(x, height);
            points.addElement(point);
        }

        return points;
    }

    /**
     * Randomizes and then blends the heights of the given points, changing the Vector2 objects in
     * place, so the returned vector holds the same objects in the same order as source.
     */
    private Vector smoothPoints(Vector source) {
        int i = 0;
        Vector randomized = new Vector();
        Vector smoothed = new Vector();

        int low;
        int high;
        Vector2 point;
        for (i = 0; i < source.size(); ++i) {
            point = (Vector2) source.elementAt(i);
            // Each y is redrawn from the range y - y / 2 to y + y / 4; for example, 352 gives 176
            // to 440.
            high = point.y + (point.y >> 2);
            low = point.y - (point.y >> 1);
            point.y = this.state.randomRange(low, high);
            randomized.addElement(point);
        }

        for (i = 0; i < randomized.size(); ++i) {
            point = (Vector2) randomized.elementAt(i);
            int prevIndex = i - 1;
            int nextIndex = i + 1;
            Vector2 prev = point;
            Vector2 current = point;
            Vector2 next = point;
            // prev is taken only when prevIndex is above 0, so the point at index 1 uses itself as
            // prev, and the last point uses itself as next.
            if (prevIndex > 0) {
                prev = (Vector2) randomized.elementAt(prevIndex);
            }

            if (nextIndex < randomized.size()) {
                next = (Vector2) randomized.elementAt(nextIndex);
            }

            // low is reused here as the neighbour difference. Shift binds looser than minus, so y
            // moves by (next.y - prev.y - y) >> 1. With prev 100, y 120 and next 140, that is (40
            // - 120) >> 1 = -40, giving 80. prev was already changed earlier in this loop, so each
            // result feeds into the next.
            low = next.y - prev.y;
            current.y += low - current.y >> 1;
            smoothed.addElement(current);
        }

        return smoothed;
    }

    /**
     * Carves tile 3 stamps in a column under each point from index from up to but not including
     * to, stepping the index by 2; a negative from or a to past the list size returns without
     * work. For each point, stamps go from y 336 upward in 32-pixel steps while y is greater than
     * 384 - point.y, each shifted left or right by a random 0 to 32 pixels. Example: point.y 100
     * gives a limit of 284 and stamps at 336 and 304.
     */
    private void dropPlatforms(int from, int to) {
        if (from < 0) {
            return;
        }
        if (to > this.platforms.size()) {
            return;
        }
        int index = from;

        while (index < to) {
            Vector2 point = (Vector2) this.platforms.elementAt(index);
            int y = 336;
            int limit = 384 - point.y;

            while (y > limit) {
                if (this.state.randomRange(0, 2) == 1) {
                    placeTile((short) (point.x + this.state.randomRange(0, 32)),
                            (short) y, (byte) 3, 1);
                } else {
                    placeTile((short) (point.x - this.state.randomRange(0, 32)),
                            (short) y, (byte) 3, 1);
                }

                y -= 32;
            }

            index += 2;
        }
    }

    /**
     * Does one generation step for the current stage and returns the next stage. Stage 0 makes the
     * control points and a row of large stamps. Stage 1 carves a medium hole at each point, stages
     * 2 to 42 drop columns of large stamps, and 43 inverts the whole bitmap. Stage 45 carves near
     * the middle, and each of the next platforms.size() stages carves small holes below one point.
     * After one more empty stage, two edge passes run and the points are dropped.
     */
    public final int buildPhase() {
        int i = 0;
        if (stage == 0) {
            // With these arguments buildCurve yields 39 points, which puts the per-point stages at
            // 46 to 84.
            this.platforms = buildCurve(64, 704, 352, 40);
            this.platforms = smoothPoints(this.platforms);

            // Carves 19 large stamps along y 336 for x from 96 to 672; as tile 3, each clears the
            // bits under the tileMap cells equal to 1, centred on its point.
            for (i = 96; i < 704; i += 32) {
                placeTile((short) i, (short) 336, (byte) 3, 1);
            }

            ++stage;
            return stage;
        } else {
            int j;
            int k;
            int bit;
            Vector2 point;
            if (stage == 1) {
                for (i = 0; i < this.platforms.size(); ++i) {
                    point = (Vector2) this.platforms.elementAt(i);
                    // Heights below 32 are raised to 32 in the shared point itself, so later
                    // stages see the clamped value; the hole goes at world y 384 - height, so
                    // taller points carve higher.
                    if (point.y < 32) {
                        point.y = 32;
                    }

                    placeTile((short) point.x, (short) (384 - point.y), (byte) 2,
                            1);
                }

                ++stage;
                return stage;
            } else {
                // dropPlatforms gets the range stage - 2 to stage, which with its step of 2
                // handles only index stage - 2; stepping stage by 2 then covers even indices. With
                // 39 points, stages 40 and 42 pass a to above 39 and return early, so indices 0 to
                // 36 are used, and stage 44 is clamped back to 43.
                if (stage > 1 && stage < 43) {
                    dropPlatforms(stage - 2, stage + 2 - 2);
                    stage += 2;
                    if (stage > 43) {
                        stage = 43;
                    }

                    return stage;
                } else {
                    int offset;
                    // Stage 43 flips every bit one at a time, the same as a bitwise NOT of each
                    // word, so the carved areas become solid and the untouched area open.
                    if (stage == 43) {
                        i = 0;

                        for (j = 0; j < 192; ++j) {
                            for (k = 0; k < 12; ++k) {
                                for (bit = 0; bit < 32; ++bit) {
                                    offset = 1 << bit;
                                    if ((collisionBits[j][k] & offset) == offset) {
                                        collisionBits[j][k] = collisionBits[j][k]
                                                & ~(1 << bit);
                                    } else {
                                        collisionBits[j][k] =
                                                collisionBits[j][k]
                                                        | 1 << bit;
                                    }
                                }
                            }
                        }

                        ++stage;
                        return stage;
                    } else if (stage == 44) {
                        ++stage;
                        return stage;
                    } else if (stage == 45) {
                        // Scans x around the middle of the 768-pixel width. The upper bound calls
                        // randomRange again at every loop test, so the number of columns, and of
                        // random values used, varies. For each x, the first solid point found from
                        // y 0 down to 280 in 8-pixel steps gets a medium hole.
                        for (i = 384 - this.state.randomRange(48, 64);
                                i < 384 + this.state.randomRange(48, 64); i += 8) {
                            for (j = 0; j < 288; j += 8) {
                                if (!isOpen((short) i, (short) j)) {
                                    placeTile((short) i, (short) j,
                                            (byte) 2, 1);
                                    break;
                                }
                            }
                        }

                        ++stage;
                        return stage;
                    } else if (stage < 46 + this.platforms.size()) {
                        for (i = stage - 46;
                                i < stage - 46 + 1; ++i) {
                            point = (Vector2) this.platforms.elementAt(i);
                            if (point.y < 32) {
                                point.y = 32;
                            }

                            j = 0;

                            // Walks down from y 0 in 4-pixel steps to the first solid point and
                            // carves a small hole there; if no solid point exists above y 384,
                            // nothing is carved.
                            while (j < 384) {
                                if (isOpen((short) point.x, (short) j)) {
                                    j += 4;
                                } else {
                                    placeTile((short) point.x, (short) j,
                                            (byte) 1, 1);
                                    // When the draw returns 2, three more small holes follow 4
                                    // pixels apart downward, at (x - 2, y + 4), (x + 2, y + 8) and
                                    // (x, y + 12).
                                    if (this.state.randomRange(0, 3) == 2) {
                                        offset = j + 4;
                                        placeTile((short) (point.x - 2),
                                                (short) offset, (byte) 1, 1);
                                        offset += 4;
                                        placeTile((short) (point.x + 2),
                                                (short) offset, (byte) 1, 1);
                                        offset += 4;
                                        placeTile((short) point.x, (short) offset,
                                                (byte) 1, 1);
                                    }
                                    break;
                                }
                            }
                        }

                        ++stage;
                        return stage;
                    } else if (stage == 47 + this.platforms.size()) {
                        for (j = 0; j < 352; j += 32) {
                            for (i = 32; i < 736; i += 4) {
                                if (!isOpen((short) i, (short) j)) {
                                    if (this.state.randomRange(0, 3) == 2) {
                                        offset = j;

                                        for (k = 0; k < 5; ++k) {
                                            offset -= this.state.randomRange(0, 4);
                                            placeTile((short) (i + k * 4),
                                                    (short) offset, (byte) 2, 1);
                                        }

                                        j += 64;
                                    }
                                    break;
                                }
                            }
                        }

                        ++stage;
                        return stage;
                    } else if (stage == 48 + this.platforms.size()) {
                        for (j = 0; j < 352; j += 32) {
                            for (i = 736; i > 32; i -= 4) {
                                if (!isOpen((short) i, (short) j)) {
                                    if (this.state.randomRange(0, 3) == 2) {
                                        offset = j;

                                        for (k = 0; k < 5; ++k) {
                                            offset -= this.state.randomRange(0, 4);
                                            placeTile((short) (i - k * 4),
                                                    (short) offset, (byte) 2, 1);
                                        }

                                        j += 64;
                                    }
                                    break;
                                }
                            }
                        }

                        ++stage;
                        return stage;
                    } else if (stage == 49 + this.platforms.size()) {
                        // The points are dropped once both edge passes are done.
                        this.platforms = null;
                        ++stage;
                        return stage;
                    } else {
                        ++stage;
                        return stage;
                    }
                }
            }
        }
    }

    /**
     * Carves one column per call for stages 0 to 23: three medium holes at x = 15 + 32 * stage, at
     * baseY, 2 * baseY and 3 * baseY, each moved by 0 or 16 pixels up or down from the jitter
     * table. baseY is drawn anew on every call, so columns differ. Example: stage 0 with baseY 70
     * uses x 15, which placeTile rounds to 16, and y near 70, 140 and 210. From stage 24 on, it
     * sets stage to 89 and carves nothing.
     */
    public final int buildTutorialTerrain() {
        int column = 0;
        short baseY = (short) this.state.randomRange(62, 82);
        int[] jitter = new int[]{0, 16, -16};
        if (stage < 24) {
            for (column = stage; column < stage + 1; ++column) {
                placeTile((short) (15 + column * 32), (short) (baseY + jitter[this.state.randomRange(0, 2)]), (byte) 2,
                        1);
                placeTile((short) (15 + column * 32), (short) ((baseY << 1) + jitter[this.state.randomRange(0, 2)]),
                        (byte) 2, 1);
                placeTile((short) (15 + column * 32), (short) (baseY * 3 + jitter[this.state.randomRange(0, 2)]),
                        (byte) 2, 1);
            }

            ++stage;
            return stage;
        } else {
            stage = 89;
            return stage;
        }
    }

    /**
     * Centers the camera on the given world coordinates, clamping to level
     * bounds.
     */
    public final void centerOn(int x, int y) {
        // Puts x at the horizontal middle of the screen; vertically, the point sits half the
        // screen width plus 16 pixels below the top edge.
        scrollX = x - (this.canvas.screenWidth >> 1);
        scrollY = y - ((this.canvas.screenWidth >> 1) + 16);
        // Keeps scrollX within 0 to 768 - screenWidth so the view never passes the bitmap's side
        // edges; with screenWidth 240, x = 100 gives -20, which is set to 0.
        if (scrollX < 0) {
            scrollX = 0;
        }

        if (scrollX > 768 - this.canvas.screenWidth) {
            scrollX = 768 - this.canvas.screenWidth;
        }

        // Vertically the range is 1 to 448 - screenHeight - 1; 448 is 64 pixels past the 384-pixel
        // bitmap, so the view can reach below it, where paint fills water.
        if (scrollY <= 0) {
            scrollY = 1;
        }

        if (scrollY >= 448 - this.canvas.screenHeight) {
            scrollY = 448 - this.canvas.screenHeight - 1;
        }
    }

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    /** Reads a run-length encoded tile file into tileData, rowLength bytes per row. */
    private void loadTiles(String path, int rowLength, Class owner) {
        // lastValue starts at 0, so a run byte before any literal repeats zeros.
        int lastValue = 0;
        int run = 0;
        int row = 0;
        int col = 0;
        int value = 0;

        try {
            InputStream input = owner.getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);

            while (true) {
                try {
                    // readByte is signed, so file bytes 128 to 255 act as runs, and only 0 to 127
                    // can be stored as literal values.
                    value = stream.readByte();
                } catch (EOFException e) {
                    stream.close();
                    break;
                }

                if (value > -1) {
                    lastValue = value;
                    // Writes go to the current row without a check of row against the array
                    // length; extra data throws ArrayIndexOutOfBoundsException, which the
                    // IOException handler does not catch.
                    this.tileData[row][col] = (byte) value;
                    ++col;
                } else {
                    // A negative byte repeats the previous value that many times
                    for (run = value; run < 0; ++run) {
                        this.tileData[row][col] = (byte) lastValue;
                        ++col;
                        // Runs wrap rows inside the loop, so a run can continue onto the next row.
                        // Example: bytes 5 then -3 store 5, 5, 5, 5.
                        if (col == rowLength) {
                            col = 0;
                            ++row;
                        }
                    }
                }

                // A literal that fills the last column wraps here; after a run that ended exactly
                // at the edge, the inner wrap has already reset col, so this test does not wrap
                // twice.
                if (col == rowLength) {
                    col = 0;
                    ++row;
                }
            }
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("IO Exception =: ")
                    .append(e).toString());
        }
    }

    /**
     * Odd coordinates are rounded up to even, because each bit covers two pixels. The stamp is
     * applied when force is 1, or for tile ids below 4 when the target bit is set. Returns whether
     * the stamp was applied.
     */
    public final boolean placeTile(short tileX, short tileY, byte tileId, int force) {
        int row;
        int word;
        int bit;
        // Only positive odd values round up; a negative odd value has remainder -1 and stays as it
        // is.
        if (tileX % 2 == 1) {
            ++tileX;
        }

        if (tileY % 2 == 1) {
            ++tileY;
        }

        // Finds the bit under the given point: for (100, 200) that is row 100, word 50 / 32 = 1,
        // bit 18.
        row = tileY >> 1;
        word = (tileX >> 1) / 32;
        bit = (tileX >> 1) - 32 * word;
        // Grouped as (tileId < 4 and in bounds and bit set) or force == 1, so force 1 stamps
        // whatever the id, bounds or bit.
        if (tileId < 4 && inBounds(word, row, bit)
                && (collisionBits[row][word] & 1 << bit) == 1 << bit
                || force == 1) {
            // tileOffsets turns the centre into the top-left corner; for ids 1, 2 and 3 the
            // offsets 16, 32 and 48 are half the pixel size of their 16-, 32- and 48-bit stamps.
            // Example: id 2 at (100, 200) starts at (68, 168).
            stampTile((short) (tileX - tileOffsets[tileId]),
                    (short) (tileY - tileOffsets[tileId]), tileId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the stamp for tileId with its top-left corner at (x, y). Ids 1 to 3 only clear bits,
     * taken from smallHoleMask, mediumHoleMask or tileMap. Ids 4 to 16 except 12 go to
     * stampObject, which loads a file and may both clear and set bits. Other ids change nothing.
     */
    private void stampTile(short x, short y, byte tileId) {
        int rowBase = y >> 1;
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        int row = 0;
        int col = 0;
        switch (tileId) {
            case 1:
                // Each column is one bit, two world pixels wide; bit and word advance together and
                // reset at the start of each row. With a negative x, word and bit start out of
                // range and inBounds skips columns until bit reaches 0, so a stamp hanging off the
                // left edge is clipped.
                for (row = 0; row < 16; ++row) {
                    for (col = 0; col < 16; ++col) {
                        if (inBounds(word, rowBase + row, bit)
                                && (smallHoleMask[row >> 1] & 1 << col + row
                                * 16) == 1 << col + row * 16) {
                            collisionBits[rowBase + row][word] =
                                    collisionBits[rowBase + row][word]
                                            & ~(1 << bit);
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                // Leaving the right edge of the bitmap ends only the current row;
                                // the next row starts again at the original column.
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }

                break;
            case 2:
                for (row = 0; row < 32; ++row) {
                    for (col = 0; col < 32; ++col) {
                        if (inBounds(word, rowBase + row, bit)
                                && (mediumHoleMask[row] & 1 << col) == 1 << col) {
                            collisionBits[rowBase + row][word] =
                                    collisionBits[rowBase + row][word]
                                            & ~(1 << bit);
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }

                break;
            case 3:
                for (row = 0; row < 48; ++row) {
                    for (col = 0; col < 48; ++col) {
                        if (inBounds(word, rowBase + row, bit)
                                && this.tileMap[row][col] == 1) {
                            collisionBits[rowBase + row][word] =
                                    collisionBits[rowBase + row][word]
                                            & ~(1 << bit);
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }

                break;
            case 4:
                // The arguments are a file index and the stamp's rows and columns in bits.
                stampObject(0, 36, 48, x, y);
                break;
            case 5:
                stampObject(1, 46, 48, x, y);
                break;
            case 6:
                stampObject(2, 64, 64, x, y);
                break;
            case 7:
                stampObject(3, 40, 48, x, y);
                break;
            case 8:
                // Ids 8 to 11 map to girderh, girderd, girderv and girderd2, the same files
                // checkThemeFit tests for those ids, so a check and the stamp that follows it read
                // the same shape.
                stampObject(10, 16, 16, x, y);
                break;
            case 9:
                stampObject(12, 16, 16, x, y);
                break;
            case 10:
                stampObject(11, 16, 16, x, y);
                break;
            case 11:
                stampObject(13, 16, 16, x, y);
                break;
            case 13:
                stampObject(5, 56, 48, x, y);
                break;
            case 14:
                stampObject(6, 48, 64, x, y);
                break;
            case 15:
                stampObject(7, 40, 48, x, y);
                break;
            case 16:
                stampObject(8, 48, 48, x, y);
                break;
            default:
                break;
        }

        // Releases the buffer loaded by stampObject; tileMap still holds the 48x48 grid for case
        // 3.
        this.tileData = null;
    }

    /**
     * Tests whether a girder (ids 8 to 11) fits with its top-left corner at (x, y): the result is
     * false if any file cell equal to 2 lies over a bit that is already set. The whole stamp is
     * scanned even after a failure. Any other id returns true without reading a file. Unlike
     * placeTile, the coordinates are neither rounded nor shifted by tileOffsets.
     */
    public final boolean checkThemeFit(short x, short y, byte tileId) {
        int rowBase = y >> 1;
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        boolean fits = true;
        int row = 0;
        int col = 0;
        switch (tileId) {
            case 8:
                // tileData has to be sized 16x16 before loadTiles fills it.
                this.tileData = new byte[16][16];
                loadTiles("/res/theme_girderh.dat", 16, this.getClass());

                for (row = 0; row < 16; ++row) {
                    for (col = 0; col < 16; ++col) {
                        if (inBounds(word, rowBase + row, bit)
                                && this.tileData[row][col] == 2
                                && (collisionBits[rowBase + row][word] & 1
                                << bit) == 1 << bit) {
                            fits = false;
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
                break;
            case 9:
                this.tileData = new byte[16][16];
                loadTiles("/res/theme_girderd.dat", 16, this.getClass());

                for (row = 0; row < 16; ++row) {
                    for (col = 0; col < 16; ++col) {
                        if (inBounds(word, rowBase + row, bit)
                                && this.tileData[row][col] == 2
                                && (collisionBits[rowBase + row][word] & 1
                                << bit) == 1 << bit) {
                            fits = false;
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
                break;
            case 10:
                this.tileData = new byte[16][16];
                loadTiles("/res/theme_girderv.dat", 16, this.getClass());

                for (row = 0; row < 16; ++row) {
                    for (col = 0; col < 16; ++col) {
                        if (inBounds(word, rowBase + row, bit)
                                && this.tileData[row][col] == 2
                                && (collisionBits[rowBase + row][word] & 1
                                << bit) == 1 << bit) {
                            fits = false;
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
                break;
            case 11:
                this.tileData = new byte[16][16];
                loadTiles("/res/theme_girderd2.dat", 16, this.getClass());

                for (row = 0; row < 16; ++row) {
                    for (col = 0; col < 16; ++col) {
                        if (inBounds(word, rowBase + row, bit)
                                && this.tileData[row][col] == 2
                                && (collisionBits[rowBase + row][word] & 1
                                << bit) == 1 << bit) {
                            fits = false;
                        }

                        ++bit;
                        if (bit >= 32) {
                            bit = 0;
                            ++word;
                            if (word >= 12) {
                                break;
                            }
                        }
                    }

                    word = (x >> 1) / 32;
                    bit = (x >> 1) - 32 * word;
                }
        }

        // The temporary grid is released, and a garbage collection is requested before returning.
        this.tileData = null;
        System.gc();
        return fits;
    }

    /**
     * Loads object file objectId into a fresh rows by cols tileData and applies it at top-left (x,
     * y): a cell of 1 clears its bit, 2 sets it, and any other value leaves the bit unchanged.
     * cols is passed as the row length, so the file has to hold cols values per row. For an
     * objectId with no file, the grid stays all zeros and nothing changes.
     */
    private void stampObject(int objectId, int rows, int cols, short x, short y) {
        int rowBase = y >> 1;
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        int row = 0;
        int col = 0;
        this.tileData = new byte[rows][cols];
        switch (objectId) {
            case 0:
                loadTiles("/res/theme1_obj1.dat", cols, this.getClass());
                break;
            case 1:
                loadTiles("/res/theme2_obj1.dat", cols, this.getClass());
                break;
            case 2:
                loadTiles("/res/theme3_obj1.dat", cols, this.getClass());
                break;
            case 3:
                loadTiles("/res/theme4_obj1.dat", cols, this.getClass());
                break;
            case 4:
                loadTiles("/res/theme5_obj1.dat", cols, this.getClass());
                break;
            case 5:
                loadTiles("/res/theme1_obj2.dat", cols, this.getClass());
                break;
            case 6:
                loadTiles("/res/theme2_obj2.dat", cols, this.getClass());
                break;
            case 7:
                loadTiles("/res/theme3_obj2.dat", cols, this.getClass());
                break;
            case 8:
                loadTiles("/res/theme4_obj2.dat", cols, this.getClass());
                break;
            case 9:
                loadTiles("/res/theme5_obj2.dat", cols, this.getClass());
                break;
            case 10:
                loadTiles("/res/theme_girderh.dat", cols, this.getClass());
                break;
            case 11:
                loadTiles("/res/theme_girderv.dat", cols, this.getClass());
                break;
            case 12:
                loadTiles("/res/theme_girderd.dat", cols, this.getClass());
                break;
            case 13:
                loadTiles("/res/theme_girderd2.dat", cols, this.getClass());
        }

        for (row = 0; row < rows; ++row) {
            for (col = 0; col < cols; ++col) {
                if (inBounds(word, rowBase + row, bit)) {
                    if (this.tileData[row][col] == 1) {
                        collisionBits[rowBase + row][word] = collisionBits[rowBase + row][word]
                                & ~(1 << bit);
                    } else if (this.tileData[row][col] == 2) {
                        collisionBits[rowBase + row][word] =
                                collisionBits[rowBase + row][word] | 1 << bit;
                    }
                }

                ++bit;
                if (bit >= 32) {
                    bit = 0;
                    ++word;
                    if (word >= 12) {
                        break;
                    }
                }
            }

            word = (x >> 1) / 32;
            bit = (x >> 1) - 32 * word;
        }
    }

    /**
     * Returns true for a clear bit. Coordinates outside the bitmap are never reported as open.
     */
    public static boolean isOpen(short x, short y) {
        // Example: (700, 10) reads row 5, bit column 350, which is word 10, bit 30.
        int row = y >> 1;
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        boolean result = false;
        if (inBounds(word, row, bit)
                && (collisionBits[row][word] & 1 << bit) != 1 << bit) {
            result = true;
        }

        return result;
    }

    /**
     * Restores a level by mode. Presets and custom levels are loaded by GameWorld, while random
     * mode builds a plain field. Each mode makes the same two thrown-away random calls and the
     * same cloud setup as loadLevel, so the random sequence is used the same way.
     */
    public final void restoreState() {
        int i = 0;
        // Modes are tested in this order, so missionMode wins when more than one flag is set; with
        // none set, nothing changes.
        if (GameWorld.missionMode) {
            this.state.randomRange(0, 2);
            this.state.randomRange(0, 2);
            // missionNumber counts from 1, while loadLevelScene gets an index from 0.
            this.state.loadLevelScene((byte) (GameWorld.missionNumber - 1));

            for (i = 0; i < this.clouds.length; ++i) {
                this.clouds[i][0] = this.state.randomRange(0, 768);
                this.clouds[i][1] = this.state.randomRange(0, 16);
                if (this.state.randomRange(0, 1) == 1) {
                    this.clouds[i][2] = this.state.randomRange(1, 2);
                } else {
                    this.clouds[i][2] = -this.state.randomRange(1, 2);
                }
            }

            this.platforms = null;
        } else if (GameWorld.challengeMode) {
            this.state.randomRange(0, 2);
            this.state.randomRange(0, 2);
            this.state.loadChallengeScene((byte) (GameWorld.challengeNumber - 1));

            for (i = 0; i < this.clouds.length; ++i) {
                this.clouds[i][0] = this.state.randomRange(0, 768);
                this.clouds[i][1] = this.state.randomRange(0, 16);
                if (this.state.randomRange(0, 1) == 1) {
                    this.clouds[i][2] = this.state.randomRange(1, 2);
                } else {
                    this.clouds[i][2] = -this.state.randomRange(1, 2);
                }
            }

            this.platforms = null;
        } else if (GameWorld.tutorialMode) {
            // The tutorial draws its theme from 0 to 2 and turns clouds on before building its own
            // field.
            this.theme = (byte) this.state.randomRange(0, 2);
            GameWorld.showClouds = true;
            i = 0;
            this.levelId = 1;
            this.state.randomRange(0, 2);
            this.state.randomRange(0, 2);
            int column = 0;
            i = 0;

            // Top 32 rows empty, the rest solid
            while (i < 192) {
                if (i < 32) {
                    collisionBits[i][column] = 0;
                } else {
                    collisionBits[i][column] = -1;
                }

                ++column;
                if (column == 12) {
                    column = 0;
                    ++i;
                }
            }

            for (i = 0; i < this.clouds.length; ++i) {
                this.clouds[i][0] = this.state.randomRange(0, 768);
                this.clouds[i][1] = this.state.randomRange(0, 16);
                if (this.state.randomRange(0, 1) == 1) {
                    this.clouds[i][2] = this.state.randomRange(1, 2);
                } else {
                    this.clouds[i][2] = -this.state.randomRange(1, 2);
                }
            }

            // Only the tutorial branch calls rebuildScene here; the other two branches load their
            // scene through GameWorld's loaders.
            this.levelId = 1;
            this.platforms = null;
            this.state.rebuildScene();
        }
    }

    /**
     * True only for rows 0 to 191, words 0 to 11 and bits 0 to 31, the index ranges of
     * collisionBits; the stamping, reading and file-loading code calls it before touching a word.
     */
    public static boolean inBounds(int word, int row, int bit) {
        if (row < 0) {
            return false;
        } else if (row >= 192) {
            return false;
        } else if (word < 0) {
            return false;
        } else if (word >= 12) {
            return false;
        } else if (bit < 0) {
            return false;
        } else {
            return bit < 32;
        }
    }

    /**
     * Runs a 2000 ms transition across repeated calls and returns true once it has finished. The
     * first call records the start time, creates a new Engine.activeUnit with waterY among its
     * arguments and a null sprite, and saves waterY. Later calls set waterY from
     * GameWorld.interpolateValue, between waterStartY and waterStartY - 20. The call that finds
     * the time used up resets transitionStart to 0 and returns true without another waterY update,
     * so the next call starts a new transition.
     */
    public final boolean tickTransition() {
        long remaining = 0L;
        if (this.transitionStart == 0L) {
            this.transitionStart = System.currentTimeMillis();
            Engine.activeUnit = new Unit(this.canvas, this.state, 6, 384, waterY, 100,
                    (byte) 0);
            Engine.activeUnit.sprite = null;
            waterStartY = waterY;
            return false;
        } else {
            // Example: for a transition started at t, a call at t + 500 gives 1500 remaining and
            // the water keeps moving; a call at t + 2000 or later ends it.
            remaining = this.transitionStart + 2000L - System.currentTimeMillis();
            if (remaining <= 0L) {
                this.transitionStart = 0L;
                return true;
            } else {
                waterY = GameWorld.interpolateValue(System.currentTimeMillis(), this.transitionStart, 2000,
                        waterStartY, waterStartY - 20);
                return false;
            }
        }
    }

    /**
     * Sets every word to 0, making the whole bitmap open.
     */
    public static void clearCollision() {
        int column = 0;
        int row = 0;

        while (row < 192) {
            collisionBits[row][column] = 0;
            ++column;
            if (column == 12) {
                column = 0;
                ++row;
            }
        }
    }

    /**
     * Moves the shared stage counter on by one and puts the wave line back at 368.
     */
    public static int advanceStage() {
        ++stage;
        waterY = 368;
        return stage;
    }

    /**
     * Does one generation step per call. Stages 0 to 5 carve a row of medium holes at y = 62 + 32
     * * stage, from column stage to column 23 - stage, so each row is two holes shorter: stage 0
     * gives 24 holes at y 62, and stage 5 gives 14 at y 222. Stages 6 to 17 carve two holes at x
     * 368 and 400 at y = 32 * (stage - 6), a shaft from 0 to 352 near the middle. Later stages
     * only advance, and every one of them except 50 also resets waterY to 368.
     */
    public final int buildAltTerrain() {
        short first = (short) stage;
        short y = (short) (62 + stage * 32);
        int i = 0;
        if (stage < 6) {
            for (i = first; i < 24 - stage; ++i) {
                placeTile((short) (15 + i * 32), y, (byte) 2, 1);
            }

            ++stage;
            return stage;
        } else if (stage < 18) {
            for (i = 0; i < 2; ++i) {
                placeTile((short) (368 + 32 * i),
                        (short) ((stage - 6) * 32), (byte) 2, 1);
            }

            ++stage;
            return stage;
        } else if (stage == 50) {
            ++stage;
            return stage;
        } else {
            ++stage;
            waterY = 368;
            return stage;
        }
    }

    /**
     * Reads a run-length encoded collision file and sets (1) or clears (0)
     * 2x2 blocks of collision bits at the given origin.
     */
    public final void loadCollisionFile(String path, int rowLength, int originX, int originY) {
        int pixelX = 0;
        int row = 0;
        int pixelY = 0;
        int word = 0;
        int bit = 0;
        int dy = 0;
        int dx = 0;
        int n = 0;
        byte value = 0;
        byte lastValue = 0;
        int run = 0;
        int fileRow = 0;
        int fileCol = 0;

        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);

            while (true) {
                try {
                    value = stream.readByte();
                } catch (EOFException e) {
                    stream.close();
                    break;
                }

                // Same signed run-length format as loadTiles: a byte from 0 to 127 is a value and
                // becomes lastValue, and a negative byte repeats lastValue that many times. Only 0
                // and 1 change bits; other values just advance the position.
                if (value > -1) {
                    lastValue = value;
                    if (value == 0) {
                        dx = 0;
                        dy = 0;
                        n = 0;

                        while (n < 4) {
                            // fileCol and fileRow count bit columns and rows, so shifting left by
                            // one turns them into world pixels. Example: originX 100 and fileCol 4
                            // give pixelX 108 and 110 for dx 0 and 1, which are bit columns 54 and
                            // 55.
                            pixelX = originX + (fileCol + dx << 1);
                            pixelY = originY + (fileRow + dy << 1);
                            row = pixelY >> 1;
                            word = (pixelX >> 1) / 32;
                            bit = (pixelX >> 1) - 32 * word;
                            if (inBounds(word, row, bit)) {
                                collisionBits[row][word] =
                                        collisionBits[row][word]
                                                & ~(1 << bit);
                            }

                            ++dx;
                            if (dx > 1) {
                                dx = 0;
                                ++dy;
                            }

                            ++n;
                        }
                    } else if (value == 1) {
                        dx = 0;
                        dy = 0;
                        n = 0;

                        while (n < 4) {
                            pixelX = originX + (fileCol + dx << 1);
                            pixelY = originY + (fileRow + dy << 1);
                            row = pixelY >> 1;
                            word = (pixelX >> 1) / 32;
                            bit = (pixelX >> 1) - 32 * word;
                            if (inBounds(word, row, bit)) {
                                collisionBits[row][word] =
                                        collisionBits[row][word] | 1 << bit;
                            }

                            ++dx;
                            if (dx > 1) {
                                dx = 0;
                                ++dy;
                            }

                            ++n;
                        }
                    }

                    // Each value covers two bit columns and, through dy, two bit rows, so fileCol
                    // moves by 2 and a finished row moves fileRow by 2; rowLength is counted in
                    // bit columns and has to be even for fileCol ever to equal it.
                    fileCol += 2;
                } else {
                    for (run = value; run < 0; ++run) {
                        if (lastValue == 0) {
                            dx = 0;
                            dy = 0;
                            n = 0;

                            while (n < 4) {
                                pixelX = originX + (fileCol + dx << 1);
                                pixelY = originY + (fileRow + dy << 1);
                                row = pixelY >> 1;
                                word = (pixelX >> 1) / 32;
                                bit = (pixelX >> 1) - 32 * word;
                                if (inBounds(word, row, bit)) {
                                    collisionBits[row][word] =
                                            collisionBits[row][word]
                                                    & ~(1 << bit);
                                }

                                ++dx;
                                if (dx > 1) {
                                    dx = 0;
                                    ++dy;
                                }

                                ++n;
                            }
                        } else if (lastValue == 1) {
                            dx = 0;
                            dy = 0;
                            n = 0;

                            while (n < 4) {
                                pixelX = originX + (fileCol + dx << 1);
                                pixelY = originY + (fileRow + dy << 1);
                                row = pixelY >> 1;
                                word = (pixelX >> 1) / 32;
                                bit = (pixelX >> 1) - 32 * word;
                                if (inBounds(word, row, bit)) {
                                    collisionBits[row][word] =
                                            collisionBits[row][word] | 1 << bit;
                                }

                                ++dx;
                                if (dx > 1) {
                                    dx = 0;
                                    ++dy;
                                }

                                ++n;
                            }
                        }

                        // Runs wrap inside the loop, so a run can continue onto the next pair of
                        // rows.
                        fileCol += 2;
                        if (fileCol == rowLength) {
                            fileCol = 0;
                            fileRow += 2;
                        }
                    }
                }

                if (fileCol == rowLength) {
                    fileCol = 0;
                    fileRow += 2;
                }
            }
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("IO Exception =: ")
                    .append(e).toString());
        }
    }

    /**
     * Draws the terrain. Runs of set collision bits are drawn as
     * 2-pixel-high strips of the terrain image.
     */
    private void drawBackground(Graphics g) {
        int tileSize = 32;
        int screenW = canvas.screenWidth;
        int screenH = canvas.screenHeight;

        // Sub-tile alignment
        int xOffset = scrollX % (tileSize >> 4);
        // tileSize >> 4 is 2, so each offset is the camera's odd pixel, 0 or 1.
        int yOffset = scrollY % (tileSize >> 4);

        // yRow is scrollY rounded down to even, the top of the first bit row; initialBitOffset is
        // the first visible bit column, which the word and bit indices split as column / 32 and
        // column % 32.
        int yRow = scrollY - yOffset;
        int runWidth = 0;
        int initialBitOffset = scrollX >> 1;
        int wordIdx = initialBitOffset >> 5;
        int bitIdx = initialBitOffset - (wordIdx << 5);

        // Each y is one bit row, drawn as a strip 2 pixels high at sy = 2 * y, for y from -yOffset
        // up to canvas.halfHeight.
        for (int y = -yOffset; y < canvas.halfHeight; y++) {
            int rowIdx = (yRow >> 1) + y;
            wordIdx = initialBitOffset >> 5;
            bitIdx = initialBitOffset - (wordIdx << 5);

            // Each x step is one bit column; consecutive set bits build a run in runWidth, which
            // is drawn as a single clipped strip when a clear bit ends it.
            for (int x = -xOffset; x < screenW; x += 2) {
                if (rowIdx >= 0 && rowIdx < 192 && wordIdx >= 0 && wordIdx < 12) {
                    boolean bitSet = (collisionBits[rowIdx][wordIdx] & (1 << bitIdx)) == (1 << bitIdx);

                    if (bitSet) {
                        runWidth += 2;
                    } else if (runWidth > 0) {
                        // Flush run — draw terrain strip
                        int sx = x - runWidth;
                        int sy = y << 1;
                        g.setClip(sx, sy, runWidth, 2);
                        // The image is placed at the 32-pixel world grid cell that holds the run's
                        // left edge, so the texture stays fixed to the world as the camera moves,
                        // and the clip limits it to the run. Example: sx 40 with scrollX 10 gives
                        // srcX 18 and the image at screen x 22.
                        int srcX = (sx + scrollX) % tileSize;
                        int srcY = (sy + yRow) % tileSize;
                        // MIDP Graphics treats anchor 0 as top-left.
                        g.drawImage(GameWorld.themeTileExtra, sx - srcX, sy - srcY, 0);
                        runWidth = 0;
                    }
                }

                // Flush if run reaches full tile width
                if (runWidth == tileSize) {
                    // Here the current bit is part of the run, so its start is x + 2 - runWidth
                    // rather than x - runWidth; this cuts runs at 32 pixels.
                    int sx = x + 2 - runWidth;
                    int sy = y << 1;
                    g.setClip(sx, sy, runWidth, 2);
                    int srcX = (sx + scrollX) % tileSize;
                    int srcY = (sy + yRow) % tileSize;
                    g.drawImage(GameWorld.themeTileExtra, sx - srcX, sy - srcY, 0);
                    runWidth = 0;
                }

                bitIdx++;
                if (bitIdx >= 32) {
                    bitIdx = 0;
                    wordIdx++;
                    // Leaving the last word ends the row early.
                    if (wordIdx >= 12) break;
                }
            }

            // End of row — flush any pending run
            if (runWidth > 0) {
                // The pending run is taken to end at the right screen edge, shifted by the
                // camera's odd pixel.
                int sx = screenW + scrollX % 2 - runWidth;
                int sy = y << 1;
                g.setClip(sx, sy, runWidth, 2);
                int srcX = (sx + scrollX) % tileSize;
                int srcY = (sy + yRow) % tileSize;
                g.drawImage(GameWorld.themeTileExtra, sx - srcX, sy - srcY, 0);
                runWidth = 0;
            }

            initialBitOffset = scrollX >> 1;
        }

        // Otherwise the clip would stay at the last strip, so it is restored to the full screen
        // before paint draws clouds and waves.
        g.setClip(0, 0, screenW, screenH);
    }

    static {
        byte[] byteTable = new byte[]{1, 1, 1, 1, 1, 1, 1, 2, 3, 1, 1, 1, 2, 3, 1,
                1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3, 1, 1, 1,
                1, 1, 1, 4};
        int[] powersOfTwo = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024,
                2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
                1048576, 2097152, 4194304, 8388608, 16777216, 33554432,
                67108864, 134217728, 268435456, 536870912, 1073741824,
                Integer.MIN_VALUE};
        smallHoleMask = new int[]{
                267387840, 1073496060, 2147385342, -1, -1, 2147385342,
                1073496060, 62918640};
        mediumHoleMask = new int[]{
                516096, 4193280, 16776960, 67108800, 134217696, 268435440,
                536870904, 536870904, 1073741820, 1073741820, 2147483646,
                2147483646, 2147483646, -1, -1, -1, -1, -1, -1, 2147483646,
                2147483646, 2147483646, 1073741820, 1073741820, 536870904,
                536870904, 268435440, 134217696, 67108800, 16776960, 4193280,
                516096};
        tileOffsets = new short[]{
                0, 16, 32, 48, 40, 30, 59, 54, 16, 16, 16, 16, 0, 36, 62, 52,
                52, 0};
        short[] altTileOffsets = new short[]{
                0, 16, 32, 48, 58, 86, 115, 74, 16, 16, 16, 16, 0, 102, 87, 73,
                88, 0};
        // Allocated once for all instances; a new int array is all zeros, so the bitmap starts
        // fully open until loadLevel, restoreState or a loader fills it.
        collisionBits = new int[192][12];
        stage = 0;
        int[] objectWidths = new int[]{
                0, 0, 0, 0, 96, 96, 128, 96, 32, 32, 32, 32, 88, 96, 128, 96,
                96, 88};
        int[] objectHeights = new int[]{
                0, 0, 0, 0, 72, 92, 128, 80, 32, 32, 32, 32, 96, 112, 96, 80,
                96, 80};
    }
}
