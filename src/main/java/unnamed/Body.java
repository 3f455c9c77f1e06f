package unnamed;

/**
 * Physics body of a Unit. Position, velocity and acceleration are 20.12 fixed point (4096 = 1.0)
 * in pixels, pixels per second and pixels per second squared; dt is in seconds. The position is
 * the centre of the unit's box; the point boxHeight - boxHalfHeight below it (the bottom of the box) is the
 * one tested against Level's terrain bits.
 */
public final class Body {
    public Vector2 position = new Vector2(0, 0);
    public Vector2 velocity = new Vector2(0, 0);
    /** Force accumulator of the current sub-step; cleared by clearForces. */
    public Vector2 acceleration = new Vector2(0, 0);
    /** The accumulated force is divided by this; 4096 (1.0) takes it as it is. */
    public int drag = 4096;

    public final void clearForces() {
        acceleration.x = 0;
        acceleration.y = 0;
    }

    public final void addForce(Vector2 f) {
        acceleration.x += f.x;
        acceleration.y += f.y;
    }

    public final void addOffset(int fx, int fy) {
        acceleration.x += fx;
        acceleration.y += fy;
    }

    /** A set terrain bit at the pixel; above the top of the map is open sky. */
    private static boolean solid(int x, int y) {
        int word = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * word;
        return x >= 0 && y >= 0 && Level.inBounds(word, y >> 1, bit)
                && (Level.collisionBits[y >> 1][word] & 1 << bit) == 1 << bit;
    }

    /** Off the sides of the 768-pixel world, or in the water. */
    private static boolean outside(int x, int y) {
        return x < 0 || x >= 768 || y >= Level.waterY + 8;
    }

    private void accelerate(int dt) {
        velocity.x += MathUtil.mul(MathUtil.div(acceleration.x, drag), dt);
        velocity.y += MathUtil.mul(MathUtil.div(acceleration.y, drag), dt);
    }

    /**
     * Walker step (kind 0). Moves a pixel at a time: up steps of up to 4 px are climbed and a
     * higher wall stops the move with 0x400000; a unit on the ground gets flag 2; leaving the
     * world or reaching the water stops it with 0x80 (and 2, so it counts as settled).
     */
    public final void stepPhysics(Unit u, int dt) {
        int foot = u.boxHeight - u.boxHalfHeight;
        u.flags &= ~(0x2 | 0x400000);
        if ((u.flags & 0x80) == 0x80) {
            velocity.x = 0;
            velocity.y = 0;
            u.flags |= 0x2;
            return;
        }
        int px = position.x >> 12;
        // A unit set down inside the terrain is lifted out first.
        for (int k = 0; k < 16 && solid(px, (position.y >> 12) + foot); k++) {
            position.y -= 4096;
        }
        accelerate(dt);
        boolean grounded = solid(px, (position.y >> 12) + foot + 1);
        if (grounded && velocity.y >= 0) {
            velocity.y = 0;
            // Only walking (1) and thrust (16) keep sliding along the ground.
            if (u.phase != 1 && u.phase != 16) {
                velocity.x = 0;
            }
        }
        int dx = MathUtil.mul(velocity.x, dt);
        int dy = MathUtil.mul(velocity.y, dt);
        int n = (Math.max(MathUtil.abs(dx), MathUtil.abs(dy)) >> 12) + 1;
        int sx = dx / n;
        int sy = dy / n;
        for (int i = 0; i < n; i++) {
            if (sx != 0) {
                int nx = position.x + sx;
                int fy = (position.y >> 12) + foot;
                int climb = 0;
                while (climb <= 4 && solid(nx >> 12, fy - climb)) {
                    climb++;
                }
                if (climb > 4 || (climb > 0 && !grounded)) {
                    u.flags |= 0x400000;
                    velocity.x = 0;
                    sx = 0;
                } else {
                    position.x = nx;
                    position.y -= climb << 12;
                    // Walking down a slope keeps to the ground.
                    if (grounded && sy >= 0) {
                        for (int k = 0; k < 4 && !solid(nx >> 12, (position.y >> 12) + foot + 1); k++) {
                            position.y += 4096;
                        }
                    }
                }
            }
            if (sy > 0 && solid(position.x >> 12, ((position.y + sy) >> 12) + foot)) {
                velocity.y = 0;
                sy = 0;
            } else if (sy < 0 && solid(position.x >> 12, ((position.y + sy) >> 12) - u.boxHalfHeight)) {
                velocity.y = 0;
                sy = 0;
            } else {
                position.y += sy;
            }
            if (outside(position.x >> 12, (position.y >> 12) + foot)) {
                u.flags |= 0x80 | 0x2;
                velocity.x = 0;
                velocity.y = 0;
                return;
            }
        }
        if (solid(position.x >> 12, (position.y >> 12) + foot + 1)) {
            u.flags |= 0x2;
        }
    }

    /**
     * Projectile step. Touching the terrain sets flag 4 and bounces the unit back at half speed
     * (a floor also halves the speed along it); slow on the ground it comes to rest with flags 2
     * and 4. Leaving the world or reaching the water
     * sets 0x80 and stops it. Kind 22 flies over everything.
     */
    public final void stepMotion(Unit u, int dt) {
        int foot = u.boxHeight - u.boxHalfHeight;
        u.flags &= ~0x2;
        accelerate(dt);
        if (u.kind == 22) {
            position.x += MathUtil.mul(velocity.x, dt);
            position.y += MathUtil.mul(velocity.y, dt);
            return;
        }
        if ((u.flags & 0x80) == 0x80) {
            velocity.x = 0;
            velocity.y = 0;
            u.flags |= 0x2;
            return;
        }
        // At rest on the ground it stays put.
        if (velocity.y >= 0 && MathUtil.abs(velocity.x) < 81920 && velocity.y < 81920
                && solid(position.x >> 12, (position.y >> 12) + foot + 1)) {
            velocity.x = 0;
            velocity.y = 0;
            u.flags |= 0x2 | 0x4;
            return;
        }
        int dx = MathUtil.mul(velocity.x, dt);
        int dy = MathUtil.mul(velocity.y, dt);
        int n = (Math.max(MathUtil.abs(dx), MathUtil.abs(dy)) >> 12) + 1;
        int sx = dx / n;
        int sy = dy / n;
        for (int i = 0; i < n; i++) {
            int nx = position.x + sx;
            int ny = position.y + sy;
            if (solid(nx >> 12, (ny >> 12) + foot)) {
                u.flags |= 0x4;
                boolean side = solid(nx >> 12, (position.y >> 12) + foot);
                boolean floor = solid(position.x >> 12, (ny >> 12) + foot);
                if (side || !floor) {
                    velocity.x = -velocity.x >> 1;
                } else {
                    velocity.x = velocity.x >> 1;
                }
                if (floor || !side) {
                    velocity.y = -velocity.y >> 1;
                }
                return;
            }
            position.x = nx;
            position.y = ny;
            if (outside(nx >> 12, (ny >> 12) + foot)) {
                u.flags |= 0x80 | 0x2;
                velocity.x = 0;
                velocity.y = 0;
                return;
            }
        }
    }
}
