package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game object: worm (kind 0), shot (1), explosions (2, 3, 4), girder and target cursors (5,
 * 10), crates (6, 7, 8), effect (9), mine (12), thrown and launched weapons (13-20, 28-30), barrel
 * (21), air strike (22, 23), challenge target (31), rope (32) and the cursor-44 object (33). Its
 * per-kind logic is ActionHandler's; positions live in its Body in 20.12 fixed point, and the
 * constructors take whole pixels.
 */
public final class Unit {
    private GameScreen canvas;
    private GameWorld world;
    public Body body = new Body();
    public int kind;
    public int flags;
    public int phase;
    /** Health of a worm. */
    public int health;
    /** Pending change of health; Engine shows it and then applies it. */
    public int healthChange;
    /** Collision group 0..6 for ActionHandler's pairing table. */
    public int faction;
    public String label;
    public SpriteSheet sprite;
    public int screenX;
    public int screenY;
    /** Offset from the position to the sprite's top-left corner. */
    public int spriteOffsetX;
    public int spriteOffsetY;
    /** Collision box: boxWidth x boxHeight with its corner boxHalfWidth, boxHalfHeight up-left of the position. */
    public int boxWidth;
    public int boxHeight;
    public int boxHalfWidth;
    public int boxHalfHeight;
    public int slotIndex;
    public int teamIndex;
    /** Teleport destination, fixed point. */
    public int teleportX;
    public int teleportY;
    /** Item id of a crate. */
    public byte itemId;
    public byte frameIndex;
    public int animStep;
    public int lastFrame;
    public int animTimer;
    public int fallTimer;
    public int trailTimer;
    public int mirrored;
    public boolean dustToggle;
    public long startTime;
    /** Strength of an explosion: its full damage as a negative number. */
    public int strength;
    /** Index in GameWorld's pool. */
    public byte poolIndex;
    /** Pool: 1 while the pooled object is free. */
    public int poolFree;
    /** Pool: 1 for a pooled object, which goes back to the pool when removed. */
    public int pooled;
    /** Fuel of the thrust item (cursor 0). */
    public int fuel;
    /** Frame for the thrust pose; orientation 0..3 of the girder cursor. */
    public int variant;
    /** Fuse in ms. */
    public int delayMs;
    /** Team colour index of a worm. */
    private int alliance;
    /** Health shown above a worm, rebuilt by buildLabel. */
    private String caption;

    public Unit(GameScreen canvas, GameWorld world) {
        this.canvas = canvas;
        this.world = world;
        poolFree = 1;
    }

    public Unit(GameScreen canvas, GameWorld world, int kind, int x, int y, int strength, byte item) {
        setup(canvas, world, kind, x, y, strength, item);
        pooled = 0;
    }

    /** A worm with its name, team colour and health. */
    public Unit(GameScreen canvas, GameWorld world, String label, int alliance, int x, int y, int health,
            byte item) {
        setup(canvas, world, 0, x, y, 0, item);
        pooled = 0;
        this.label = label;
        this.alliance = alliance;
        this.health = health;
        buildLabel();
    }

    /** Clears everything but the pool fields, for reuse. */
    public final void reset() {
        kind = 0;
        flags = 0;
        phase = 0;
        health = 0;
        healthChange = 0;
        faction = 0;
        label = null;
        sprite = null;
        screenX = screenY = spriteOffsetX = spriteOffsetY = 0;
        boxWidth = boxHeight = boxHalfWidth = boxHalfHeight = 0;
        slotIndex = teamIndex = teleportX = teleportY = 0;
        itemId = frameIndex = 0;
        animStep = lastFrame = animTimer = fallTimer = trailTimer = mirrored = 0;
        dustToggle = false;
        startTime = 0L;
        strength = fuel = variant = delayMs = alliance = 0;
        caption = null;
        body.position.x = body.position.y = 0;
        body.velocity.x = body.velocity.y = 0;
        body.clearForces();
        body.drag = 4096;
    }

    /** Sets the object up as a new one of the kind at pixel x, y; strength is an explosion's strength. */
    public final void setup(GameScreen canvas, GameWorld world, int kind, int x, int y, int strength, byte item) {
        this.canvas = canvas;
        this.world = world;
        this.kind = kind;
        this.itemId = item;
        this.strength = strength;
        body.position.x = x << 12;
        body.position.y = y << 12;
        startTime = System.currentTimeMillis();
        pooled = 1;
        // Wind (0x20 off) only moves thrown and launched weapons.
        flags = 0x20;
        int half = 4;
        switch (kind) {
            case 0:
                faction = 1;
                sprite = GameWorld.wormSprites;
                boxHalfWidth = 6;
                boxHalfHeight = 8;
                break;
            case 1:
                faction = 2;
                flags |= 0x40;
                break;
            case 2:
            case 3:
            case 4:
                faction = 5;
                flags |= 0x40;
                half = (kind - 1) * 16;
                break;
            case 5:
                flags |= 0x40;
                half = 16;
                break;
            case 6:
            case 7:
            case 8:
                // Hangs in the air until updateSpawn gives it its sprite.
                flags |= 0x40;
                half = 6;
                break;
            case 9:
                flags |= 0x40;
                sprite = GameWorld.teleportSprites;
                break;
            case 10:
                flags |= 0x40;
                sprite = GameWorld.targetCursorSprites;
                break;
            case 12:
                faction = 4;
                sprite = GameWorld.mineSprites;
                break;
            case 21:
                faction = 4;
                sprite = GameWorld.barrelSprites;
                boxHalfWidth = 6;
                boxHalfHeight = 8;
                break;
            case 22:
                flags |= 0x40;
                sprite = GameWorld.airstrikePlaneSprites;
                break;
            case 23:
                faction = 2;
                sprite = GameWorld.airstrikeMissileSprites;
                break;
            case 31:
                faction = 4;
                flags |= 0x40;
                sprite = GameWorld.challengeTargetSprites;
                half = 8;
                break;
            case 32:
                flags |= 0x40;
                sprite = GameWorld.ropehookSprites;
                break;
            case 33:
                flags |= 0x40;
                break;
            default:
                faction = 2;
                flags = 0;
                switch (kind) {
                    case 13:
                        sprite = GameWorld.bazookaSprites;
                        break;
                    case 14:
                        sprite = GameWorld.grenadeSprites;
                        delayMs = 3000;
                        break;
                    case 16:
                        sprite = GameWorld.clusterBombSprites;
                        delayMs = 3000;
                        break;
                    case 20:
                        sprite = GameWorld.homingMissileSprites;
                        // Pulled toward Engine.targetX/targetY.
                        flags |= 0x40000;
                        break;
                    case 28:
                        sprite = GameWorld.dynamiteSprites;
                        flags = 0x20;
                        delayMs = 5000;
                        break;
                }
        }
        if (boxHalfWidth == 0) {
            boxHalfWidth = boxHalfHeight = half;
        }
        boxWidth = boxHalfWidth << 1;
        boxHeight = boxHalfHeight << 1;
        spriteOffsetX = boxHalfWidth;
        spriteOffsetY = boxHalfHeight;
        if (sprite != null) {
            spriteOffsetX = sprite.frameWidth >> 1;
            spriteOffsetY = sprite.frameHeight >> 1;
        }
    }

    /** A new phase starts its animation from the beginning; the same phase again changes nothing. */
    public final void setPhase(int p) {
        if (phase != p) {
            phase = p;
            animStep = 0;
            animTimer = 0;
            fallTimer = 0;
            trailTimer = 0;
        }
    }

    /** power in px/s and angle in degrees (0 right, counter-clockwise), both 12-bit fixed point. */
    public final void setHeading(int power, int angle) {
        int rad = MathUtil.mul(angle / 360 * 2, GameWorld.FIXED_3_142);
        body.velocity.x = MathUtil.mul(power, MathUtil.cos(rad));
        body.velocity.y = MathUtil.mul(power, -MathUtil.sin(rad));
    }

    /** Per-frame logic by kind. h is null for the cursors Engine updates by hand. */
    public final void update(ActionHandler h) {
        int x = body.position.x >> 12;
        int y = body.position.y >> 12;
        switch (kind) {
            case 0:
                if (h != null) {
                    h.updateBehavior(this);
                }
                // A worm in the water loses all its health.
                if ((flags & 0x80) == 0x80 && (flags & 0x400) != 0x400 && health > 0) {
                    healthChange = -health;
                }
                if (phase == 16) {
                    frameIndex = (byte) variant;
                }
                break;
            case 2:
            case 3:
            case 4:
                ActionHandler.updateBlast(this);
                break;
            case 5:
                // The girder cursor's phase follows its orientation, which Engine reads.
                phase = variant;
                break;
            case 6:
            case 7:
            case 8:
                if (h != null) {
                    h.updateSpawn(this);
                }
                if ((flags & 0x80) == 0x80) {
                    flags |= 0x8;
                }
                break;
            case 9:
                flags |= 0x8000;
                if (animate(80)) {
                    frameIndex++;
                }
                if (frameIndex > 5) {
                    flags |= 0x8;
                }
                break;
            case 10:
            case 34:
                break;
            case 12:
                if ((flags & 0x80) == 0x80) {
                    flags |= 0x8;
                } else if (phase == 0) {
                    // Anything near sets 0x200; it counts only once the mine is 3 s old.
                    if ((flags & 0x200) == 0x200) {
                        if (System.currentTimeMillis() - startTime > 3000L) {
                            phase = 1;
                            delayMs = 1000;
                        } else {
                            flags &= ~0x200;
                        }
                    }
                    // Busy while in the air only: state 15 waits for every busy object.
                    if ((flags & 0x2) != 0x2) {
                        flags |= 0x8000;
                    } else {
                        flags &= ~0x8000;
                    }
                } else {
                    flags |= 0x8000;
                    frameIndex = (byte) (1 - frameIndex);
                    delayMs -= canvas.previousTime;
                    if (delayMs <= 0) {
                        flags |= 0x8;
                        fire(x, y, (byte) 2);
                    }
                }
                break;
            case 14:
            case 16:
            case 28:
                if (phase == 0) {
                    flags |= 0x8000;
                    if (animate(80)) {
                        frameIndex++;
                        if (sprite == null || frameIndex >= sprite.columns) {
                            frameIndex = 0;
                        }
                    }
                    delayMs -= canvas.previousTime;
                    if (delayMs <= 0 || (flags & 0x80) == 0x80) {
                        phase = 1;
                    }
                }
                if (phase != 0 && h != null) {
                    h.updateTrigger(this);
                }
                break;
            case 21:
                if ((flags & 0x80) == 0x80) {
                    flags |= 0x8;
                } else if (phase == 1) {
                    phase = 2;
                    flags |= 0x8;
                    fire(x, y, (byte) 4);
                } else if ((flags & 0x2) != 0x2) {
                    flags |= 0x8000;
                } else {
                    flags &= ~0x8000;
                }
                break;
            case 22:
                // Drops five bombs over a stretch of 80 px around the marked target, then flies on
                // until it is past the far side.
                flags |= 0x8000;
                int dir = 1;
                if (body.velocity.x < 0) {
                    dir = -1;
                    flags |= 0x1;
                }
                if (phase < 5 && (x - Engine.targetX) * dir >= -40 + phase * 20) {
                    canvas.engine.sceneManager.addObject(new Unit(canvas, world, 23, x, y + 10, 0, (byte) 0));
                    phase++;
                }
                if (x > 968 || x < -200) {
                    flags |= 0x8;
                }
                break;
            case 30:
                if ((flags & 0x80) == 0x80) {
                    flags |= 0x8;
                } else if (phase == 2) {
                    flags |= 0x8;
                    fire(x, y, (byte) 2);
                } else if ((flags & 0x2) != 0x2) {
                    flags |= 0x8000;
                }
                break;
            case 31:
                // A hit target is gone; five of them make targetsHit 5.
                if (phase == 1) {
                    phase = 2;
                    flags |= 0x8;
                    GameWorld.targetsHit++;
                }
                break;
            case 32: {
                // The rope: once it catches on the terrain the unit is pulled up to it. Either way
                // the unit gets its gravity back and the turn goes on to state 8.
                Unit owner = GameWorld.playerStates[Engine.activeTeamIndex].current;
                flags |= 0x8000;
                if (phase == 0) {
                    if ((flags & 0x4) == 0x4) {
                        phase = 1;
                        owner.body.position.x = body.position.x;
                        owner.body.position.y = body.position.y;
                        owner.body.velocity.x = 0;
                        owner.body.velocity.y = 0;
                        owner.setPhase(3);
                    } else if ((flags & 0x80) == 0x80 || System.currentTimeMillis() - startTime > 3000L) {
                        phase = 1;
                    }
                }
                if (phase == 1) {
                    phase = 2;
                    owner.flags &= ~0x1000000;
                    flags |= 0x8;
                    canvas.engine.gameState = 8;
                }
                break;
            }
            case 33:
                // Waits for Engine's key 5 (phase 10), then goes off and the turn goes on to
                // state 8.
                flags |= 0x8000;
                if (phase == 10) {
                    phase = 11;
                    flags |= 0x8;
                    fire(x, y, (byte) 2);
                    canvas.engine.gameState = 8;
                }
                break;
            case 18:
                // Meeting a worm (phase 2) sets it off as well.
                if (phase == 2) {
                    phase = 1;
                }
            default:
                if (h != null) {
                    h.updateTrigger(this);
                }
                break;
        }
    }

    /** True about every period ms of play. */
    private boolean animate(int period) {
        animTimer = (int) (animTimer + canvas.previousTime);
        if (animTimer > period) {
            animTimer = 0;
            return true;
        }
        return false;
    }

    /** Draws at screenX, screenY; flag 1 (facing left) mirrors the sprite. */
    public final void render(Graphics g, int w, int h) {
        if (sprite != null) {
            mirrored = flags & 0x1;
            int frame = frameIndex;
            if (sprite.sprite != null) {
                sprite.paintFrame(g, frame, screenX, screenY, (byte) mirrored);
            } else if (sprite.image != null) {
                if (frame < 0 || frame >= sprite.columns * sprite.rows) {
                    frame = 0;
                }
                sprite.paintTile(g, frame, screenX, screenY);
            }
        } else {
            switch (kind) {
                case 2:
                case 3:
                case 4:
                    g.setColor(frameIndex < 3 ? 0xFFFF80 : 0xFF8000);
                    g.fillArc(screenX, screenY, boxWidth, boxHeight, 0, 360);
                    break;
                case 5:
                    // The girder to place: 0 level, 1 rising, 2 upright, 3 falling.
                    g.setColor(0xFFFFFF);
                    g.drawRect(screenX, screenY, boxWidth - 1, boxHeight - 1);
                    switch (variant) {
                        case 0:
                            g.drawLine(screenX, screenY + boxHalfHeight, screenX + boxWidth - 1, screenY + boxHalfHeight);
                            break;
                        case 1:
                            g.drawLine(screenX, screenY + boxHeight - 1, screenX + boxWidth - 1, screenY);
                            break;
                        case 2:
                            g.drawLine(screenX + boxHalfWidth, screenY, screenX + boxHalfWidth, screenY + boxHeight - 1);
                            break;
                        default:
                            g.drawLine(screenX, screenY, screenX + boxWidth - 1, screenY + boxHeight - 1);
                            break;
                    }
                    break;
                case 1:
                case 13:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                case 20:
                case 23:
                case 28:
                case 29:
                case 30:
                case 33:
                    g.setColor(0);
                    g.fillRect(screenX, screenY, boxWidth, boxHeight);
                    break;
            }
        }
        if (kind == 0 && caption != null && (flags & 0x480) == 0) {
            int textWidth = GameWorld.smallFont.measureText(caption);
            world.drawBoxedText(g, screenX + spriteOffsetX - (textWidth >> 1), screenY - 14, caption,
                    GameWorld.colorValues[alliance & 3], false);
        }
    }

    /**
     * An explosion at pixel x, y: size 2 carves a 64-pixel hole and leaves a kind-3 blast, size 4
     * a 96-pixel hole and a kind-4 blast. The blast hurts and pushes whatever it touches
     * (ActionHandler.applyPush).
     */
    public final void fire(int x, int y, byte size) {
        byte tile = size > 2 ? (byte) 3 : size;
        if (x >= 0 && x < 767 && y >= 0 && y < 383) {
            world.level.placeTile((short) x, (short) y, tile, 1);
        }
        canvas.engine.sceneManager.addObject(new Unit(canvas, world, tile + 1, x, y, -25 * tile, (byte) 0));
    }

    public final void buildLabel() {
        caption = String.valueOf(health);
    }

    /** Thrust smoke: count grey puffs drifting down from under the unit. */
    public final void emitSmoke(byte count) {
        for (int i = 0; i < count; i++) {
            world.particleSystem.spawn((byte) 3, body.position.x >> 12, (body.position.y >> 12) + boxHalfHeight,
                    world.randomRange(-1, 1), 1, 0);
        }
    }
}
