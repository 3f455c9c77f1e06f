/*
 * Runs the game's per-frame world of Unit objects. updateObjects steps each unit through physics
 * in sub-steps. paintObjects positions, updates and draws the units and gathers them into
 * drawList. checkCollisions then tests pairs from drawList and sends them through resolveCollision
 * to helpers chosen by faction. updateBehavior, updateTrigger, updateBlast and updateSpawn are
 * per-unit phase machines, and the flags they set are read back by the physics loop, the collision
 * filters and areAllFinished: 0x8 finished, 0x200 hit, 0x8000 busy, 0x40 and 0x200000 for forces.
 * Gravity, wind and thrust are static vectors shared by every handler, and checkCollisions only
 * sees the units gathered by the latest paintObjects call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionHandler {
    /**
     * Gives the screen size for culling, previousTime for animation timers and spawn grace, and
     * the engine whose gameState and resultType end a mission or challenge.
     */
    private GameScreen canvas;
    private GameWorld state;
    /**
     * Holds every live unit. updateObjects removes finished units other than kind 0 from it in
     * place, and the collision and behavior helpers append new units to it through addObject.
     */
    public ObjectList objects;
    /**
     * Rebuilt from scratch on each paintObjects call with every non-null unit, whether drawn or
     * not. checkCollisions pairs units from this list, not from objects.
     */
    public ObjectList drawList;
    /**
     * Counts the units added to drawList in the current paint, so it matches drawList.size; a
     * value under 2 means there is no pair to test.
     */
    private int drawnCount;
    /**
     * Shared by every instance; each new handler replaces gravity and thrust, and gravity takes
     * GameWorld.FIXED_198_1 at construction time only.
     */
    public static Vector2 gravity;
    /**
     * Added to each unit without flag 0x20 on every sub-step. It starts at zero and nothing here
     * changes it.
     */
    public static Vector2 wind = new Vector2(0, 0);
    /**
     * Reset to zero by each new handler and added only to units that carry flag 0x200000, which
     * updateBehavior sets in phase 16.
     */
    public static Vector2 thrust;

    public ActionHandler(GameScreen canvas, GameWorld state) {
        this.canvas = canvas;
        this.state = state;
        gravity = new Vector2(0, GameWorld.FIXED_198_1);
        thrust = new Vector2(0, 0);
        objects = new ObjectList(40, 10);
        drawList = new ObjectList(40, 10);
    }

    public final void addObject(Unit u) {
        objects.add(u);
    }

    /**
     * Returns the most recently added unit; the cast expects objects to hold only Unit instances.
     */
    public final Unit getLastObject() {
        return (Unit)objects.get(objects.size - 1);
    }

    // Returns the first object of the given kind; if none matches, the last object examined
    public final Unit findObjectByType(int t) {
        // Stays null only when the list is empty; after a miss it holds the last unit, so callers
        // must still check its kind.
        Unit unit = null;
        for (int i = 0; i < objects.size; i++) {
            unit = (Unit)objects.get(i);
            if (unit.kind == t) {
                break;
            }
        }
        return unit;
    }

    /**
     * Once per frame, each finished unit (flag 0x8) is settled: kind 0 units go to phase 5 and all
     * others leave the list. Every other unit gets forces and an integration step, repeated over
     * several sub-steps so that no single step covers too much time.
     */
    public final void updateObjects(int delta) {
        int ts = GameWorld.stepScale;
        // Keeps the whole frame time, because delta is overwritten with one unit's sub-step
        // length; each unit works out its own sub-steps from frameDelta, not from the previous
        // unit's delta.
        int frameDelta = delta;
        Unit unit;

        // Removing at i shifts later objects down by one, so i steps back to look at the object
        // that moved into its place.
        for (int i = 0; i < objects.size; i++) {
            unit = (Unit)objects.get(i);
            if (unit == null) {
                continue;
            }
            // The 0x8 branch runs once for a removed unit. A kind 0 unit stays in the list and is
            // seen here again on later frames.
            if ((unit.flags & 0x8) == 0x8) {
                // Kind 6 with itemId 48 is the only pickup that can raise the message below
                // when it goes away.
                if (unit.kind == 6 && unit.itemId == 48) {
                    // In mission mode the game ends with gameState 10. The result is 2 when the
                    // goal was reached and no team from index 1 up has a slot left, and 3 when the
                    // pickup goes away before the goal was reached.
                    if (GameWorld.missionMode) {
                        if (GameWorld.goalReached != 0) {
                            boolean restricted = true;

                            // Team 0 is skipped. A single other team with a nonzero slotCount
                            // keeps the mission going.
                            for (int p = 1; p < GameWorld.teamCount; p++) {
                                if (GameWorld.playerStates[p].slotCount != 0) {
                                    restricted = false;
                                    break;
                                }
                            }
                            if (restricted) {
                                this.canvas.engine.gameState = 10;
                                this.canvas.engine.resultType = 2;
                            }
                        } else {
                            this.canvas.engine.gameState = 10;
                            this.canvas.engine.resultType = 3;
                        }
                    }
                    // Challenge mode ends with result 3 unless the goal is reached and at least 5
                    // targets were hit. With both modes on, this check runs second and can
                    // overwrite the mission result.
                    if (GameWorld.challengeMode) {
                        if (GameWorld.goalReached == 0 || GameWorld.targetsHit < 5) {
                            this.canvas.engine.gameState = 10;
                            this.canvas.engine.resultType = 3;
                        }
                    }
                }
                // 0x800 is set before removal, so any place still holding this unit treats it as
                // done: areAllFinished and the collision filters both test that flag.
                unit.flags |= 2048;
                // Kind 0 units are never removed here; they enter phase 5 and stay in objects.
                if (unit.kind != 0) {
                    objects.remove(i--);
                    // With pooled 1 the object's slot, picked by poolIndex, is reset and flagged
                    // for update; otherwise a collection is requested.
                    if (unit.pooled == 1) {
                        state.particles[unit.poolIndex].reset();
                        state.particles[unit.poolIndex].poolFree = 1;
                    } else {
                        System.gc();
                    }
                } else {
                    unit.setPhase(5);
                }
            } else {
                // The count is the whole number of stepScale units in the frame, plus one.
                // Example: frameDelta of 2.5 stepScale gives toInt 2, so there are 3 sub-steps,
                // each of frameDelta/3, and each one is shorter than stepScale.
                int iterations = MathUtil.toInt(MathUtil.div(frameDelta, ts)) +1;
                
                if (iterations != 0) {
                    // delta becomes the sub-step length; each object splits the whole frame time.
                    delta = MathUtil.div(frameDelta, MathUtil.fromInt(iterations));
                }
                for (int j = 0; j < iterations; j++) {
                    // Forces are cleared on every sub-step, so each step sums gravity, wind
                    // and thrust once instead of piling them up.
                    unit.body.clearForces();
                    // Either 0x40 or 0x1000000 turns gravity off. updateBehavior sets 0x40 for the
                    // sprite-less steps of phases 11 to 13 and clears it in phases 5 and 13.
                    if ((unit.flags & 0x40) != 0x40) {
                        if ((unit.flags & 0x1000000) != 0x1000000) {
                            unit.body.addForce(gravity);
                        }
                    }
                    // Flag 0x20 exempts an object from wind, whose vector starts at zero.
                    if ((unit.flags & 0x20) != 0x20) {
                        unit.body.addForce(wind);
                    }
                    // 0x200000 applies the shared thrust force; updateBehavior clears this flag on
                    // every call and sets it only in phase 16.
                    if ((unit.flags & 0x200000) == 0x200000) {
                        unit.body.addForce(thrust);
                    }
                    // Pulls the unit toward the engine's target pixel with four times the gap.
                    // Example: target x 100 px and position 90 px give a gap of 10 << 12, and << 2
                    // adds 40 << 12 to the offset.
                    if ((unit.flags & 0x40000) == 0x40000) {
                        unit.body.addOffset(MathUtil.sub(Engine.targetX << 12, unit.body.position.x) << 2,MathUtil.sub(Engine.targetY << 12, unit.body.position.y) << 2);
                    }
                    // The kind picks the integrator: kind 0 uses stepPhysics, the listed kinds use
                    // stepMotion, kind 32 moves only in phase 0 and kind 34 is moved inline. Any
                    // other kind gets forces but no step here.
                    switch (unit.kind) {
                    case 0:
                        // A kind 0 unit in phase 4 or 5 loses its horizontal speed and
                        // acceleration before the step, so it can only move vertically.
                        if (unit.phase == 5 || unit.phase == 4) {
                            unit.body.velocity.x = 0;
                            unit.body.acceleration.x = 0;
                        }
                        unit.body.stepPhysics(unit, delta);
                        // 0x100000 is cleared after each kind 0 step; checkCollisions also clears
                        // it on kind 0 units.
                        unit.flags &= ~0x100000;
                        break;
                    case 1:
                    case 6:
                    case 7:
                    case 8:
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
                    case 28:
                    case 29:
                    case 30:
                        unit.body.stepMotion(unit, delta);
                        break;
                    case 32:
                        if (unit.phase == 0) {
                            unit.body.stepMotion(unit, delta);
                        }
                        break;
                    case 34:
                        // Velocity gains acceleration divided by drag, times the sub-step.
                        // Position then moves in whole-pixel steps along the velocity direction,
                        // each step adding velocity*delta/length, a component of at most one
                        // pixel. Example: a travel of 3.7 px gives steps 3, so the unit moves 3 px
                        // and the fraction is dropped.
                        unit.body.velocity.x = unit.body.velocity.x + MathUtil.mul(MathUtil.div(unit.body.acceleration.x, unit.body.drag),delta);
                        unit.body.velocity.y = unit.body.velocity.y + MathUtil.mul(MathUtil.div(unit.body.acceleration.y, unit.body.drag),delta);
                        int length = MathUtil.mul(unit.body.velocity.length(), delta);
                        int steps = length >> 12;
                        
                        while (true) {
                            // A travel under one pixel gives no steps, so the division by length
                            // is never reached when length is 0.
                            if (steps <= 0) {
                                break;
                            }
                            unit.body.position.x = unit.body.position.x + MathUtil.div(MathUtil.mul(unit.body.velocity.x, delta), length);
                            unit.body.position.y = unit.body.position.y + MathUtil.div(MathUtil.mul(unit.body.velocity.y, delta), length);
                            steps--;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Screen positions and behavior updates happen here, in the draw pass, for every unit before
     * culling, so a unit's behavior runs whether or not it is drawn.
     */
    public final void paintObjects(Graphics g, int ox, int oy) {
        Unit unit;
        
        try {
            // drawList and drawnCount are reset together, and the pair test relies on the two
            // staying equal.
            drawList.clear();
            drawnCount = 0;
            for (int i = 0; i < objects.size; i++) {
                unit = (Unit)objects.get(i);
                if (unit == null) {
                    continue;
                }
                // Screen position is the pixel centre minus the sprite offset minus the camera
                // offset.
                unit.screenX = (unit.body.position.x >> 12) - unit.spriteOffsetX - ox;
                unit.screenY = (unit.body.position.y >> 12) - unit.spriteOffsetY - oy;
                unit.update(this);
                if (unit.sprite != null) {
                    // A sprite unit is drawn when any part of its frame overlaps the screen.
                    // Example: with frameWidth 30, screenX -29 is drawn and -31 is not. Kind 32
                    // units are drawn wherever they are.
                    if ((unit.screenX >= -unit.sprite.frameWidth&& unit.screenX <= this.canvas.screenWidth&& unit.screenY >= -unit.sprite.frameHeight&& unit.screenY <= this.canvas.screenHeight) || unit.kind == 32) {
                        unit.render(g, this.canvas.screenWidth,this.canvas.screenHeight);
                    } else if ((unit.flags & 0x80) == 128) {
                        unit.render(g, this.canvas.screenWidth,this.canvas.screenHeight);
                    }
                } else {
                    // Units without a sprite are culled using boxWidth and boxHeight instead.
                    if (unit.screenX >= -unit.boxWidth && unit.screenX <= this.canvas.screenWidth&& unit.screenY >= -unit.boxHeight && unit.screenY <= this.canvas.screenHeight) {
                        unit.render(g, this.canvas.screenWidth,this.canvas.screenHeight);
                    }
                }
                // Every non-null unit is added, visible or not, so off-screen units still collide.
                drawList.add(unit);
                drawnCount++;
            }
        } catch (Exception e) {
            // An exception ends the pass early. Units already added keep drawList and drawnCount
            // equal; the rest are neither drawn nor collision-tested this frame.
            System.out.println("EXCEPTION IN displayObjects(): " + e);
        }
    }

    /**
     * True when no unit is busy, where busy means 0x8000 is set and 0x800 is not. updateBehavior
     * clears 0x8000 at the start of each call and lets the current phase set it again, so the
     * answer follows the latest phases. An empty list gives true.
     */
    public final boolean areAllFinished() {
        boolean result = true;
        
        for (int i = 0; i < objects.size; i++) {
            Unit unit = (Unit)objects.get(i);
            if ((unit.flags & 0x8000) == 0x8000 && (unit.flags & 0x800) != 2048) {
                result = false;
            }
            if (!result) {
                break;
            }
        }
        return result;
    }

    /**
     * Clear means the pixel point (x, y) is at least a kind-based radius from every unit's
     * position: 80 px for excludeType 0 (327680 = 80 << 12), 50 px for 12 and 30 px for 21. For
     * any other excludeType dist stays 0, so the point counts as clear unless a distance below
     * zero comes back.
     */
    public final boolean isClearArea(int x, int y, int excludeType) {
        Vector2 pos = new Vector2(x << 12, y << 12);
        int dist = 0;
        
        for (int i = 0; i < objects.size; i++) {
            Unit unit = (Unit)objects.get(i);
            switch (excludeType) {
            case 0:
                dist = 327680;
                break;
            case 12:
                dist = 204800;
                break;
            case 21:
                dist = 122880;
                break;
            }
            if (Vector2.distance(pos, unit.body.position) < dist) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests each unordered pair once, with j greater than i. A kind 0 unit against a kind 12 unit
     * first gets a proximity check that marks the kind 12 unit with 0x200. The pair then goes
     * through the faction table, the finished-flag filters and a grace period for new faction 2
     * units before resolveCollision compares boxes.
     */
    public final void checkCollisions() {
        if (drawnCount < 2) {
            return;
        }
        // The outer bound uses drawList.size and the inner bound drawnCount; they agree because
        // paintObjects raises drawnCount with each add.
        for (int i = 0; i < drawList.size - 1; i++) {
            Unit unit = (Unit)drawList.get(i);
            if (unit.kind == 0) {
                unit.flags &= ~0x100000;
            }
            for (int j = i + 1; j < drawnCount; j++) {
                Unit other = (Unit)drawList.get(j);

                // Only a kind 0 unit listed before the kind 12 unit is checked. 163840 is 40 px. A
                // dying, dead or finished kind 0 unit, or a kind 12 unit farther than 40 px on
                // either axis, skips the rest of the pair, so that pair never reaches
                // resolveCollision.
                if (unit.kind == 0 && other.kind == 12) {
                    int dX = unit.body.position.x - other.body.position.x;
                    int dY = unit.body.position.y - other.body.position.y;
                    
                    if ((unit.flags & 0x8) == 0x8 || unit.phase == 4 || unit.phase == 5 || dX < -163840 || dX > 163840 || dY < -163840 || dY > 163840) {
                        continue;
                    } else if (Vector2.distance(unit.body.position,other.body.position) < 163840) {
                        other.flags |= 0x200;
                    }
                }
                boolean canTouch = false;

                // Factions 1 and 4 touch factions 1 to 5. Faction 2 touches 1, 3 and 4; faction 3
                // touches 1, 2, 4 and 5; faction 5 touches 1, 3 and 4. Case 6 runs on into case 5,
                // which sets the same list, so faction 6 also touches 1, 3 and 4. Faction 0 and
                // unlisted values touch nothing, and the table is read from unit's side only.
                switch (unit.faction) {
                    case 1: 
                        switch (other.faction) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                canTouch = true;
                                break;
                        }
                        break;
                    case 2: 
                        switch (other.faction) {
                            case 1:
                            case 3:
                            case 4:
                                canTouch = true;
                                break;
                        }
                        break;
                    case 3: 
                        switch (other.faction) {
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                canTouch = true;
                                break;
                        }
                        break;
                    case 4: 
                        switch (other.faction) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                canTouch = true;
                                break;
                        }
                        break;
                    case 6: 
                        switch (other.faction) {
                            case 1:
                            case 3:
                            case 4:
                                canTouch = true;
                                break;
                        }
                    case 5: 
                        switch (other.faction) {
                            case 1:
                            case 3:
                            case 4:
                                canTouch = true;
                                break;
                        }
                        break;
                }
                // Finished (0x8) or done (0x800) on either side cancels the pair, whatever the
                // table gave.
                if ((unit.flags & 0x8) == 0x8 || (other.flags & 0x8) == 0x8) {
                    canTouch = false;
                }
                if ((unit.flags & 0x800) == 0x800 || (other.flags & 0x800) == 0x800) {
                    canTouch = false;
                }
                // Between factions 1 and 2, a kind 1 unit and a kind 0 unit that share a label
                // never collide.
                if (unit.faction == 2 && other.faction == 1 && canTouch == true || unit.faction == 1 && other.faction == 2 && canTouch == true) {
                    if (unit.kind == 1 && other.kind == 0 && unit.label.equals(other.label)) {
                        canTouch = false;
                    }
                    if (unit.kind == 0 && other.kind == 1) {
                        if (unit.label.equals(other.label)) {
                            canTouch = false;
                        }
                    } else if (unit.faction == 2) {
                        long timeDiff = System.currentTimeMillis() - unit.startTime;
                        if (timeDiff < this.canvas.previousTime * 5) {
                            canTouch = false;
                        }
                    } else {
                        long timeDiff = System.currentTimeMillis() - other.startTime;
                        if (timeDiff < this.canvas.previousTime * 5) {
                            canTouch = false;
                        }
                    }
                }
                if (canTouch) {
                    resolveCollision(unit, other);
                }
            }
        }
    }

    /**
     * Boxes are built in pixels around the position, with the corner at position minus half size.
     * The strict tests let touching edges count as overlap. Example: first at x 100 with half
     * width 5 and width 10 spans 95 to 105, and second at 112 spans 107 to 117; 95 + 10 < 107, so
     * nothing happens. The switch then orders the arguments so each helper gets its units in fixed
     * roles, whichever came first in drawList.
     */
    private void resolveCollision(Unit first, Unit second) {
        int x1 = (first.body.position.x >> 12) - first.boxHalfWidth;
        int y1 = (first.body.position.y >> 12) - first.boxHalfHeight;
        int x2 = (second.body.position.x >> 12) - second.boxHalfWidth;
        int y2 = (second.body.position.y >> 12) - second.boxHalfHeight;

        if (x1 + first.boxWidth < x2 || x2 + second.boxWidth < x1 || y1 + first.boxHeight < y2 || y2 + second.boxHeight < y1) {
            return;
        }
        // A first unit of faction 6, or any unlisted value, passes the box test and nothing
        // follows.
        switch (first.faction) {
            case 0: 
                break;
            case 1: 
                switch (second.faction) {
                    case 0: 
                        break;
                    case 1: 
                        collideAttack(first, second);
                        break;
                    case 2: 
                        collideProjectile(first, second);
                        break;
                    case 3: 
                        collectItem(first, second);
                        break;
                    case 4: 
                        markCaught(second);
                        break;
                    case 5: 
                        // A faction 5 unit acts on others only while its frameIndex is 1,
                        // whichever side of the pair it is on.
                        if (second.frameIndex == 1) {
                            applyPush(first, second);
                        }
                        break;
                }
                break;
            case 2: 
                switch (second.faction) {
                    case 0: 
                    case 2: 
                        break;
                    case 1: 
                        collideProjectile(second, first);
                        break;
                    case 3: 
                        stopBoth(first, second);
                        break;
                    case 4: 
                        collideBasic(first, second);
                        break;
                }
                break;
            case 3: 
                switch (second.faction) {
                    case 0: 
                    case 3: 
                    case 4: 
                        break;
                    case 1: 
                        collectItem(second, first);
                        break;
                    case 2: 
                        stopBoth(second, first);
                        break;
                    case 5: 
                        if (second.frameIndex == 1) {
                            spawnEffect(first);
                        }
                        break;
                }
                break;
            case 4: 
                switch (second.faction) {
                    case 0: 
                    case 3: 
                    case 4: 
                        break;
                    case 1: 
                        markCaught(first);
                        break;
                    case 2: 
                        collideBasic(second, first);
                        break;
                    case 5: 
                        if (second.frameIndex == 1) {
                            collideSpecial(first, second);
                        }
                        break;
                }
                break;
            case 5: 
                if (first.frameIndex == 1) {
                    switch (second.faction) {
                        case 0: 
                            break;
                        case 1: 
                            applyPush(second, first);
                            break;
                        case 2: 
                            break;
                        case 3: 
                            spawnEffect(second);
                            break;
                        case 4: 
                            collideSpecial(second, first);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Meets a faction 2 unit (attacker) with a faction 4 unit (target). A kind 31 unit on either
     * side goes to phase 1. An attacker of kind 1, 13, 20, 21 or 23 also goes to phase 1, and is
     * marked finished as well when the target is kind 21.
     */
    private static void collideBasic(Unit attacker, Unit target) {
        if (target.kind == 31) {
            target.setPhase(1);
        }
        if (attacker.kind == 31) {
            attacker.setPhase(1);
        }
        
        switch (attacker.kind) {
            case 1: 
            case 13: 
            case 20: 
            case 21: 
            case 23: 
                if (target.kind == 21) {
                    attacker.flags |= 0x8;
                }
                attacker.setPhase(1);
                break;
        }
    }

    /**
     * worm is the faction 1 unit and shot the faction 2 unit. The shot's kind alone picks the
     * result: kinds 1, 13, 20 and 23 go to phase 1, kind 18 goes to phase 2, and other kinds do
     * nothing.
     */
    private static void collideProjectile(Unit worm, Unit shot) {
        // Once marked with 0x200 the worm does nothing more until that flag is cleared.
        if ((worm.flags & 0x200) == 512) {
            return;
        }
        switch (shot.kind) {
            case 1: 
                // The kind 1 case already proves shot.kind is 1. A kind 0 worm takes a
                // quarter of the shot unit's velocity.
                if (worm.kind == 0 && shot.kind == 1) {
                    // Example: a shot moving at 200 px in x gives the worm 50 px, because >> 2
                    // divides by 4.
                    worm.body.velocity.x = shot.body.velocity.x >> 2;
                    worm.body.velocity.y = shot.body.velocity.y >> 2;
                }
                shot.setPhase(1);
                break;
            case 13: 
            case 20: 
            case 23: 
                shot.setPhase(1);
                break;
            case 18: 
                shot.setPhase(2);
                break;
        }
    }

    /**
     * Both units are marked finished, then fire runs at the shot's pixel position with type 2, and
     * only after that is Engine.dirty raised.
     */
    private void stopBoth(Unit shot, Unit crate) {
        shot.flags |= 0x8;
        crate.flags |= 0x8;
        shot.fire(shot.body.position.x >> 12, shot.body.position.y >> 12, (byte)2);
        Engine.dirty = true;
    }

    /**
     * Both units are faction 1. The one in phase 15 or 25 attacks, and first wins if both are. The
     * victim's 0x200 flag makes each hit count once; on its next updateBehavior call that flag
     * also sends the victim to phase 3, unless it is dying, finished or flagged 0x10000.
     */
    private void collideAttack(Unit first, Unit second) {
        if (first.phase == 15 || first.phase == 25) {
            if ((second.flags & 512) == 512) {
                return;
            }
            second.flags |= 0x200;
            if (first.phase == 25) {
                // Phase 25 takes 999 off healthChange with a weaker push (22 px/s scale). Phase 15
                // takes 30 with a stronger push: 100 when first attacks, 50 when second attacks.
                second.healthChange -= 999;
                pushApart(second, first, 90112);
            } else {
                second.healthChange -= 30;
                pushApart(second, first, 409600);
            }
            // Sound 15 marks a hit by first and sound 28 a hit by second.
            if (GameWorld.soundEnabled) {
                this.state.soundManager.playSound(15);
            }
        } else if (second.phase == 15 || second.phase == 25) {
            if ((first.flags & 0x200) == 512) {
                return;
            }
            first.flags |= 0x200;
            if (second.phase == 25) {
                first.healthChange -= 999;
                pushApart(first, second, 90112);
            } else {
                first.healthChange -= 30;
                pushApart(first, second, 204800);
            }
            if (GameWorld.soundEnabled) {
                this.state.soundManager.playSound(28);
            }
        }
    }

    /**
     * Only a kind 0 collector picks things up. itemId indexes itemCounts and itemNames, and
     * each count stays at or below 99.
     */
    private void collectItem(Unit player, Unit item) {
        // Only kinds 6, 7 and 8 react to pickup; any other kind is left as it is.
        if (player.kind == 0) {
            switch (item.kind) {
            case 6:
            case 7:
                // Item 48 needs a human (not CPU) owner; it sets goalReached, and in
                // restricted mode it also lowers the level by one.
                if (item.itemId == 48 && !GameWorld.playerStates[player.teamIndex].isCpu) {
                    GameWorld.goalReached = 1;
                    if (GameWorld.missionMode) {
                        GameWorld.grantMissionReward((byte)(GameWorld.missionNumber - 1));
                    }
                    item.flags |= 0x8;
                    // The count rises only from values 0 to 98, so a negative count or one already
                    // at 99 stays unchanged.
                    if (GameWorld.playerStates[player.teamIndex].weaponCounts[item.itemId] >= 0 && GameWorld.playerStates[player.teamIndex].weaponCounts[item.itemId] < 99) {
                        GameWorld.playerStates[player.teamIndex].weaponCounts[item.itemId]++;
                    }
                    // For item 48 the banner hides the item name in tutorial, mission and
                    // challenge modes; other items below hide it only in tutorial and mission
                    // modes.
                    if (GameWorld.tutorialMode || GameWorld.missionMode || GameWorld.challengeMode) {
                        Engine.showBanner("?", (byte)3);
                    } else {
                        Engine.showBanner(" 1 x " + GameWorld.labelTable[item.itemId] + " ", (byte)3);
                    }
                    if (GameWorld.soundEnabled) {
                        this.state.soundManager.playSound(3);
                    }
                    // This break leaves the switch, so the itemId != 48 branch below is never
                    // run for this item.
                    break;
                }
                // An item 48 picked up by a CPU team's unit falls past both branches and stays
                // in play.
                if (item.itemId != 48) {
                    item.flags |= 0x8;
                    if (GameWorld.playerStates[player.teamIndex].weaponCounts[item.itemId] >= 0 && GameWorld.playerStates[player.teamIndex].weaponCounts[item.itemId] < 99) {
                        GameWorld.playerStates[player.teamIndex].weaponCounts[item.itemId]++;
                    }
                    if (GameWorld.tutorialMode || GameWorld.missionMode) {
                        Engine.showBanner("?", (byte)3);
                    } else {
                        Engine.showBanner(" 1 x " + GameWorld.labelTable[item.itemId] + " ", (byte)3);
                    }
                    if (GameWorld.soundEnabled) {
                        this.state.soundManager.playSound(3);
                    }
                    break;
                }
                break;
            case 8:
                item.flags |= 0x8;
                // Kind 8 adds 25 to health, up to 200, then rebuilds the label to match.
                player.health += 25;
                // Example: health 190 becomes 215 and is cut back to 200.
                if (player.health > 200) {
                    player.health = 200;
                }
                player.buildLabel();
                break;
            }
        }
    }

    /**
     * Meets a faction 1 unit with a faction 4 unit. Only a kind 12 target changes, by getting the
     * hit mark 0x200 once.
     */
    private static void markCaught(Unit target) {
        if ((target.flags & 512) == 512) {
            return;
        }
        switch (target.kind) {
        case 12:
            target.flags |= 0x200;
            break;
        }
    }

    /**
     * The push gets weaker with distance: eff = 1 - dist*pullFactor/(half source width), and push
     * = source.strength*eff as an int. A push of zero or more is swapped for a random -4..-15.
     */
    private void applyPush(Unit target, Unit source) {
        if ((source.flags & 0x200) == 512) {
            return;
        }
        // boxWidth >> 1 << 12 is half the width in fixed point; a boxWidth under 2 gives a divide by
        // zero.
        int eff = 4096 - MathUtil.div(MathUtil.mul(Vector2.distance(target.body.position, source.body.position),GameWorld.FIXED_0_9), (source.boxWidth >> 1 << 12));
        // The push goes into healthChange, so it is a health change, not a speed. The speed change
        // comes from pushApart below, scaled by source kind: 10, 22 or 40 px for kinds 2, 3 and 4
        // (40960, 90112 and 163840 are those values << 12).
        int push = MathUtil.mul(source.strength << 12, eff) >> 12;
        
        if (push >= 0) {
            push = -this.state.randomRange(4, 15);
        }
        target.healthChange += push;
        // The mark goes on the target, not the source, so one source can push several targets in
        // the same frame.
        target.flags |= 0x200;
        switch (source.kind) {
        case 2:
            pushApart(target, source, 40960);
            break;
        case 3:
            pushApart(target, source, 90112);
            break;
        case 4:
            pushApart(target, source, 163840);
            break;
        }
        // Engine.lastHit ends up pointing at the last target pushed.
        Engine.lastHit = target;
    }

    /**
     * The faction 3 unit is marked finished, a tile is placed at its pixel position, and a new
     * kind 3 unit is added to objects at that point.
     */
    private void spawnEffect(Unit crate) {
        crate.flags |= 0x8;
        this.state.level.placeTile((short)(crate.body.position.x >> 12), (short)(crate.body.position.y >> 12), (byte)2, 1);
        addObject(new Unit(this.canvas, state, 3, crate.body.position.x >> 12, crate.body.position.y >> 12, 1, (byte)0));
    }

    /**
     * Meets a faction 4 unit with a faction 5 unit on frame 1. A kind 12 target gets the same
     * speed pushes as in applyPush but no health change and no 0x200 mark; kinds 21 and 31 go to
     * phase 1.
     */
    private void collideSpecial(Unit target, Unit blast) {
        switch (target.kind) {
            case 12:
                switch (blast.kind) {
                case 2:
                    pushApart(target, blast, 40960);
                    break;
                case 3:
                    pushApart(target, blast, 90112);
                    break;
                case 4:
                    pushApart(target, blast, 163840);
                    break;
                }
                break;
            case 21:
                target.setPhase(1);
                break;
            case 31:
                target.setPhase(1);
                break;
        }
    }

    /**
     * Adds velocity to target, pointing away from source. The push grows with source.boxWidth,
     * falls off with distance and is scaled by veloc.
     */
    private void pushApart(Unit target, Unit source, int veloc) {
        int dist = 0;
        int dX = 0;
        int dY = 0;
        int diff = 0;
        
        dist = Vector2.distance(target.body.position, source.body.position);
        // Distance is held at 10 px or more, so a target sitting on the source gets a bounded push
        // instead of a division by a tiny distance.
        if (dist < 40960) {
            dist = 40960;
        }
        // Example: a source boxWidth of 40 and a distance of 20 px give scale 2. A target straight
        // to the right has dX 1, so velocity.x gains 2 times veloc, and dY = -10/20 makes
        // velocity.y change by -1 times veloc.
        int scale = MathUtil.div(source.boxWidth << 12, dist);
        dX = MathUtil.div(target.body.position.x - source.body.position.x, dist);
        diff = MathUtil.mul(scale, dX);
        target.body.velocity.x += MathUtil.mul(veloc, diff);
        // The vertical direction is taken from a point 10 px above the target, so a target level
        // with the source still gets a negative y push.
        dY = MathUtil.div(target.body.position.y - 40960 - source.body.position.y, dist);
        diff = MathUtil.mul(scale, dY);
        target.body.velocity.y += MathUtil.mul(veloc, diff);
    }

    /**
     * Phase machine for player-like units, run each frame from update. Most phases set 0x8000
     * while busy and advance animStep about every 80 ms, using the engine's previousTime.
     */
    public final void updateBehavior(Unit me) {
        // While the hit flag is set, every call sends the unit to phase 3 unless it is dying
        // (0x400), dead (0x800) or flagged 0x10000 by phase 9. Phase 3 clears the hit flag once
        // the unit lands and stops. If the unit is the active team's current one, its cursor is
        // reset first.
        if ((me.flags & 0x200) == 512 && (me.flags & 0x400) != 1024 && (me.flags & 0x800) != 2048 && (me.flags & 0x10000) != 65536) {
            if (me == GameWorld.playerStates[Engine.activeTeamIndex].current) {
                GameWorld.playerStates[Engine.activeTeamIndex].resetCursor();
            }
            me.setPhase(3);
        }
        // An off-screen (0x80) or above-top unit of a CPU team has its whole health
        // turned into healthChange.
        if ((me.flags & 0x400) != 1024 && (me.flags & 0x800) != 2048 && ((me.flags & 0x80) == 128 || me.body.position.y >> 12 <= 0)) {
            if (GameWorld.playerStates[me.teamIndex].isCpu&& me.health > 0) {
                me.healthChange = -me.health;
            }
        }
        // Busy and thrust are cleared before the switch so only the current phase can set them
        // again; areAllFinished and the thrust force therefore follow this call's phase.
        me.flags &= ~0x8000;
        me.flags &= ~0x200000;
        switch (me.phase) {
        case 0:
            me.lastFrame = 0;
            // lastFrame 0 with this check means animStep can only ever be 0 here.
            if (me.animStep > me.lastFrame) {
                me.animStep = 0;
            }
            me.frameIndex = GameWorld.zeroByte[me.animStep];
            break;
        // Moves at 120 px in the facing direction (491520 = 120 << 12); flag 0x1 set means
        // negative x.
        case 1:
            me.flags |= 0x8000;
            if ((me.flags & 0x1) == 1) {
                me.body.velocity.x = -491520;
            } else {
                me.body.velocity.x = 491520;
            }
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            // Example: with previousTime 50, animTimer reads 50 and then 100, which is over 80, so
            // the step moves every second call and the leftover 20 is dropped.
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.lastFrame = 5;
            if (me.animStep > me.lastFrame) {
                me.animStep = 0;
            }
            me.frameIndex = GameWorld.bounceFrames[me.animStep];
            break;
        case 2:
            // For a CPU team, the run is cancelled: heading is set to zero, the unit is
            // marked grounded (0x2) and goes idle.
            if (GameWorld.playerStates[me.teamIndex].isCpu) {
                me.setHeading(0, 0);
                me.flags |= 0x2;
                me.setPhase(0);
                return;
            }
            me.flags |= 0x8000;
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.lastFrame = 2;
            if (me.animStep > me.lastFrame) {
                me.animStep = 0;
            }
            me.frameIndex = GameWorld.frames4to6[me.animStep];
            if ((me.flags & 0x2) == 2) {
                me.setPhase(0);
            }
            break;
        // Flying after a hit. In the air the unit faces its travel direction, with zero or
        // negative x speed counting as left. Its 8-step frames14to8 loop is advanced by both
        // animTimer and fallTimer, so fast flight turns frames more often.
        case 3:
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.flags &= ~0x10000;
            if ((me.flags & 0x2) != 2) {
                me.flags |= 0x8000;
                if (me.body.velocity.x >> 12 <= 0) {
                    me.flags |= 0x1;
                } else {
                    me.flags &= ~0x1;
                }
                // Fall animation speed follows horizontal speed: |vx| divided by 150 px, times
                // loader speed, added to fallTimer. It turns a frame once it passes 80.
                int flow = MathUtil.div(MathUtil.abs(me.body.velocity.x), 614400);
                // Example: |vx| of 300 px gives flow 2.0, so fallTimer gains twice frameSeconds
                // per call.
                me.fallTimer += MathUtil.mul(this.canvas.engine.frameSeconds << 12, flow) >> 12;
                if (me.fallTimer > 80) {
                    me.animStep++;
                    me.fallTimer = 0;
                }
                if (me.animStep > 7) {
                    me.animStep = 0;
                }
                me.frameIndex = GameWorld.frames14to8[me.animStep];
            } else {
                me.lastFrame = 0;
                if (me.animStep > me.lastFrame) {
                    me.animStep = 0;
                }
                me.frameIndex = GameWorld.zeroByte[me.animStep];
            }
            // Landed and at rest: the hit flag is cleared. A unit with no health left dies (phase
            // 4) and is finished at once; otherwise it goes idle.
            if (me.body.velocity.x >> 12 == 0&& me.body.velocity.y >> 12 == 0 && (me.flags & 0x2) == 2) {
                me.flags &= ~0x200;
                if (me.health <= 0) {
                    me.flags |= 0x8;
                    me.setPhase(4);
                    return;
                }
                me.setPhase(0);
            }
            break;
        // Dying. The unit switches to the death sprite with fixed offsets 15 and 31 and faces
        // right, and 0x400 stops both the hit rule and the off-screen rule above from applying
        // again.
        case 4:
            me.healthChange = 0;
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.flags |= 0x8000;
            me.sprite = GameWorld.wormDeathSprites;
            me.flags &= ~0x1;
            me.mirrored = 0;
            me.spriteOffsetX = 15;
            me.spriteOffsetY = 31;
            me.flags |= 0x400;
            me.lastFrame = 13;
            // The fire call runs on a call where animStep is 8 and animTimer has just been reset,
            // 10 px below the unit's centre.
            if (me.animStep == 8 && me.animTimer == 0) {
                me.fire((me.body.position.x >> 12), 10 + (me.body.position.y >> 12),(byte)2);
                Engine.dirty = true;
                if (GameWorld.soundEnabled) {
                    this.state.soundManager.playSound(7);
                }
            }
            // After frame 13 the phase is set straight to 5 instead of through setPhase, keeping
            // animStep on the last death frame.
            if (me.animStep > me.lastFrame) {
                me.phase = 5;
                me.animStep = 13;
            }
            me.frameIndex = GameWorld.linearFrames[me.animStep];
            break;
        // Dead. 0x800 takes the unit out of collisions and out of areAllFinished, and clearing
        // 0x40 puts gravity back on.
        case 5:
            me.healthChange = 0;
            me.flags &= ~0x8000;
            me.flags |= 0x800;
            me.flags &= ~0x40;
            me.frameIndex = GameWorld.linearFrames[13];
            break;
        // Plays the same frames as phase 2, but without the CPU cancel; it ends when the unit is
        // grounded.
        case 6:
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.flags |= 0x8000;
            me.lastFrame = 2;
            if (me.animStep > me.lastFrame) {
                me.animStep = 0;
            }
            me.frameIndex = GameWorld.frames4to6[me.animStep];
            if ((me.flags & 0x2) == 2) {
                me.setPhase(0);
            }
            break;
        // An airborne loop on frames14to8. Landing moves the unit to phase 8, which picks the
        // landing animation from the frame shown at that moment.
        case 7:
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.flags |= 0x8000;
            me.lastFrame = 7;
            if (me.animStep > me.lastFrame) {
                me.animStep = 0;
            }
            me.frameIndex = GameWorld.frames14to8[me.animStep];
            if ((me.flags & 0x2) == 2) {
                me.setPhase(8);
            }
            break;
        // Phase 8 lasts a single call: a frameIndex under 7 leads to phase 9, anything else to
        // phase 10.
        case 8:
            me.flags |= 0x8000;
            if (me.frameIndex < 7) {
                me.setPhase(9);
            } else {
                me.setPhase(10);
            }
            break;
        case 9:
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.flags |= 0x8000;
            // 0x10000 keeps the hit flag from forcing phase 3 while this phase runs; phase 3
            // clears it.
            me.flags |= 0x10000;
            me.lastFrame = 3;
            if (me.body.velocity.x >> 12 <= 0) {
                me.flags |= 0x1;
            } else {
                me.flags &= ~0x1;
            }
            if (me.animStep > me.lastFrame) {
                me.animStep = 0;
            }
            me.frameIndex = GameWorld.constFrames[me.animStep];
            // dustToggle switches each time this branch runs, so dust appears at most every other
            // frame, and only at more than 10 px horizontal speed.
            if ((me.flags & 0x2) == 2 || me.body.velocity.y >> 12 < 10) {
                if (me.dustToggle) {
                    if (me.body.velocity.x >> 12 < -10 || me.body.velocity.x >> 12 > 10) {
                        this.state.particleSystem.spawn((byte)0, me.body.position.x >> 12, (me.body.position.y >> 12) - 4, 0, -1, 1500);
                        me.dustToggle = false;
                        break;
                    }
                } else {
                    me.dustToggle = true;
                    break;
                }
            }
            break;
        // Plays 8 steps of frames7to14 and then goes idle; when sound is on, every sound is
        // stopped first.
        case 10:
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.flags |= 0x8000;
            me.lastFrame = 7;
            if (me.animStep > me.lastFrame) {
                if (GameWorld.soundEnabled) {
                    this.state.soundManager.stopAll();
                }
                me.animStep = 0;
                me.setPhase(0);
            }
            me.frameIndex = GameWorld.frames7to14[me.animStep];
            break;
        case 11:
            me.flags |= 0x8000;
            me.lastFrame = 3;
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            // After 4 steps the sprite is removed, which makes paintObjects cull the unit by box
            // size. 0x4000 is cleared and 0x40 turns gravity off for the move in phase 12.
            if (me.animStep > me.lastFrame) {
                me.setPhase(12);
                me.sprite = null;
                me.flags &= ~0x4000;
                me.flags |= 0x40;
            }
            me.frameIndex = 0;
            break;
        case 12:
            me.flags |= 0x8000;
            me.lastFrame = 8;
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            // At step 2 the unit jumps to the position stored in teleportX and teleportY, which
            // must hold fixed-point coordinates.
            if (me.animStep == 2) {
                me.body.position.x = me.teleportX;
                me.body.position.y = me.teleportY;
            }
            // After step 8 a kind 9 unit is added at the unit's new pixel position, and phase 13
            // begins.
            if (me.animStep > me.lastFrame) {
                me.setPhase(13);
                addObject(new Unit(this.canvas, state, 9, me.body.position.x >> 12, me.body.position.y >> 12, 0, (byte)0));
            }
            me.frameIndex = 0;
            break;
        case 13:
            me.flags |= 0x8000;
            me.lastFrame = 5;
            // Sound 19 plays on a call where both the step and the timer are still 0.
            if (me.animStep == 0 && me.animTimer == 0) {
                if (GameWorld.soundEnabled) {
                    this.state.soundManager.playSound(19);
                }
            }
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            // At step 3 the normal sprite returns and gravity is turned back on.
            if (me.animStep == 3) {
                me.sprite = GameWorld.wormSprites;
                me.flags &= ~0x40;
            }
            if (me.animStep > me.lastFrame) {
                me.setPhase(0);
            }
            me.frameIndex = 0;
            break;
        case 14:
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.flags |= 0x8000;
            // The direction of vertical travel picks the frames: falling or level (vy >= 0) uses
            // frames4to6 over 3 steps, and rising uses alternatingFrames over 8.
            if (me.body.velocity.y >> 12 >= 0) {
                me.lastFrame = 2;
                if (me.animStep > me.lastFrame) {
                    me.animStep = 0;
                }
                me.frameIndex = GameWorld.frames4to6[me.animStep];
            } else {
                me.lastFrame = 7;
                if (me.animStep > me.lastFrame) {
                    me.animStep = 0;
                }
                me.frameIndex = GameWorld.alternatingFrames[me.animStep];
            }
            if ((me.flags & 0x2) == 2) {
                me.setPhase(0);
            }
            break;
        // Phase 15 is also the lighter attack that collideAttack reads. Steps 0 and 1 show frame
        // 20, and during step 2 velocity.y is set to -160 px (655360 = 160 << 12) on every call.
        // The early returns mean a landing only ends this phase from step 3 on.
        case 15:
            me.flags |= 0x8000;
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            if (me.animStep < 2) {
                me.frameIndex = 20;
                return;
            } else if (me.animStep == 2) {
                me.body.velocity.y = -655360;
                return;
            } else {
                me.frameIndex = 21;
                if (me.body.velocity.y < 0) {
                    me.trailTimer = (int) (me.trailTimer + this.canvas.previousTime);
                    // Every 20 ms while rising, three type 4 particles spawn at the same point.
                    // Each gets a random horizontal value of 1, -1 or 0 (a roll of 2 gives 0) and
                    // a random 0 or 1, and their last arguments are 0, 50 and 100.
                    if (me.trailTimer > 20) {
                        me.trailTimer = 0;
                        int puffX = me.body.position.x >> 12;
                        if (me.mirrored == 0) {
                            puffX -= me.sprite.frameWidth >> 1;
                        }
                        int puffY = me.body.position.y >> 12;

                        int particleMod = 0;
                        int dirVal = this.state.randomRange(0, 1);
                        int randVal = this.state.randomRange(0, 2);

                        if (randVal == 0) {
                            particleMod = 1;
                        } else if (randVal == 1) {
                            particleMod = -1;
                        }
                        this.state.particleSystem.spawn((byte)4, puffX, puffY, particleMod, dirVal, 0);
                        particleMod = 0;
                        int dirVal2 = this.state.randomRange(0, 1);
                        int randVal2 = this.state.randomRange(0, 2);

                        if (randVal2 == 0) {
                            particleMod = 1;
                        } else if (randVal2 == 1) {
                            particleMod = -1;
                        }
                        this.state.particleSystem.spawn((byte)4, puffX, puffY, particleMod, dirVal2, 50);
                        particleMod = 0;
                        int dirVal3 = this.state.randomRange(0, 1);
                        int randVal3 = this.state.randomRange(0, 2);
                        if (randVal3 == 0) {
                            particleMod = 1;
                        } else if (randVal3 == 1) {
                            particleMod = -1;
                        }
                        this.state.particleSystem.spawn((byte)4, puffX, puffY, particleMod, dirVal3, 100);
                    }
                }
            }
            if ((me.flags & 0x2) == 2) {
                me.setPhase(0);
            }
            break;
        // Nothing in this case leaves phase 16; while it lasts the unit stays busy and gets the
        // thrust force on each sub-step.
        case 16:
            me.flags |= 0x8000;
            me.flags |= 0x200000;
            break;
        // Phase 25 is the heavy attack that collideAttack reads. It shows frames 23, 24 and 25 on
        // steps 0 to 2, and on reaching step 3 resets the frame and goes idle.
        case 25:
            me.flags |= 0x8000;
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            me.frameIndex = (byte)(23 + me.animStep);
            if (me.animStep == 3) {
                me.frameIndex = 0;
                me.setPhase(0);
            }
            break;
        // Each landing clears the grounded flag, restarts the step and calls setHeading with 60
        // and 90 px in fixed point. The step then stops at 2, so the last frame holds.
        case 99:
            me.animTimer = (int) (me.animTimer + this.canvas.previousTime);
            if (me.animTimer > 80) {
                me.animTimer = 0;
                me.animStep++;
            }
            if ((me.flags & 2) == 2) {
                me.flags &= ~2;
                me.animStep = 0;
                me.setHeading(245760, 368640);
            }
            me.lastFrame = 2;
            if (me.animStep > me.lastFrame) {
                me.animStep = 2;
            }
            me.frameIndex = GameWorld.frames15to17[me.animStep];
            break;
        }
    }

    /**
     * Phase 0 waits for flag 0x4 or 0x80. Phase 1 marks the unit finished and fires once at its
     * clamped pixel position. Phase 2 waits for 0x800 and moves on to phase 3, where nothing more
     * happens. Phases are assigned directly rather than through setPhase.
     */
    public final void updateTrigger(Unit t) {
        int sX = t.body.position.x >> 12;
        int sY = t.body.position.y >> 12;

        switch (t.phase) {
        case 0:
            t.flags |= 0x8000;
            if ((t.flags & 0x4) == 4 || (t.flags & 0x80) == 128) {
                t.phase = 1;
            }
            break;
        case 1:
            t.flags |= 0x8000;
            t.flags |= 0x8;
            // x is clamped to 0..765 and y only from below. Example: a unit at x 800 px fires at
            // 765.
            if (sX < 0) {
                sX = 0;
            }
            if (sX > 765) {
                sX = 765;
            }
            if (sY < 0) {
                sY = 0;
            }
            t.fire(sX, sY, (byte)2);
            Engine.dirty = true;
            t.phase = 2;
            break;
        case 2:
            t.flags |= 0x8000;
            if ((t.flags & 0x800) == 2048) {
                t.phase = 3;
            }
            break;
        }
        return;
    }

    /**
     * An explosion (kinds 2, 3 and 4). From frame 2 on it carries the hit mark 0x200; after frame
     * 5 it finishes itself.
     */
    public static final void updateBlast(Unit blast) {
        // frameIndex grows by one per call, not per 80 ms. Starting from frame 0, the third call
        // is the first to set 0x200, and the sixth call raises the frame to 6 and finishes the
        // blast.
        switch (blast.phase) {
        case 0:
            blast.flags |= 0x8000;
            if (blast.frameIndex >= 2) {
                blast.flags |= 0x200;
            }
            blast.frameIndex++;
            if (blast.frameIndex > 5) {
                blast.flags |= 0x8;
                blast.phase = 1;
            }
            break;
        }
        return;
    }

    /**
     * Phase 0 plays 4 steps of arrival animation and then picks the crate sprite for kind 6, 7 or
     * 8. Phase 1 makes the crate faction 3, which collectItem, stopBoth and spawnEffect pair with,
     * turns gravity on, and keeps it busy until it is grounded. Phase 2 finishes the crate and
     * fires type 4 at its pixel position.
     */
    public final void updateSpawn(Unit crate) {
        switch (crate.phase) {
        case 0:
            crate.flags |= 0x8000;
            crate.animTimer = (int) (crate.animTimer + this.canvas.previousTime);
            if (crate.animTimer > 80) {
                crate.animTimer = 0;
                crate.animStep++;
            }
            crate.lastFrame = 3;
            if (crate.animStep > crate.lastFrame) {
                crate.setPhase(1);
                if (crate.kind == 6) {
                    crate.sprite = GameWorld.weaponCrateSprites;
                }
                if (crate.kind == 7) {
                    crate.sprite = GameWorld.utilityCrateSprites;
                }
                if (crate.kind == 8) {
                    crate.sprite = GameWorld.healthCrateSprites;
                }
            }
            crate.frameIndex = 0;
            break;
        case 1:
            crate.flags |= 0x8000;
            crate.frameIndex = 0;
            crate.faction = 3;
            crate.flags &= ~0x40;
            if ((crate.flags & 0x2) == 2) {
                // Once grounded, the crate no longer counts as busy for areAllFinished.
                crate.flags &= ~0x8000;
            }
            break;
        case 2:
            crate.flags |= 0x8;
            crate.fire(crate.body.position.x >> 12, crate.body.position.y >> 12, (byte)4);
            crate.setPhase(3);
            break;
        }
    }
}
