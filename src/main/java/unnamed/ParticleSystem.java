/*
 * Manages a fixed pool of particles that are reused instead of allocated. Type -1 marks a free
 * slot and count tracks live ones. spawn fills the first free slot, update advances each live
 * particle by its type and frees it when it expires, and draw maps its age to a sprite frame
 * offset by the map scroll. The source world supplies randomness and the owner screen supplies the
 * culling size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

  private GameScreen owner;

  private GameWorld source;

  public ParticleSystem.Particle[] particles;

  public int count;

  public ParticleSystem(GameScreen owner, GameWorld source, int capacity) {
    this.owner = owner;
    this.source = source;
    this.particles = new ParticleSystem.Particle[capacity];

    for(int i = 0; i < capacity; ++i) {
      (this.particles[i] = new ParticleSystem.Particle()).type = -1;
    }

    this.count = 0;
  }

  /**
   * When the pool is full the request is dropped silently. count is raised before the search, and
   * the search fills the first slot whose type is -1.
   */
  public final void spawn(byte type, int x, int y, int dx, int dy, int life) {
    if(this.count < this.particles.length) {
      ++this.count;

      for(int i = 0; i < this.particles.length; ++i) {
        ParticleSystem.Particle p;
        if((p = this.particles[i]).type == -1) {
          p.x = x;
          p.y = y;
          p.dx = dx;
          p.dy = dy;
          p.type = type;
          p.life = life;
          p.elapsed = 0;
          return;
        }
      }
    }

  }

  private void remove(int index) {
    this.particles[index].type = -1;
    --this.count;
  }

  public final void clear() {
    for(int i = 0; i < this.particles.length; ++i) {
      if(this.particles[i].type != -1) {
        this.remove(i);
      }
    }

  }

  /**
   * Free slots fall through the switch untouched. Each type has its own lifetime limit, and remove
   * frees the slot and lowers count.
   */
  public final void update(int delta) {
    if(this.count != 0) {
      for(int i = 0; i < this.particles.length; ++i) {
        ParticleSystem.Particle p;
        switch((p = this.particles[i]).type) {
        case 0:
          if(p.life < 4000) {
            p.x += p.dx;
            p.y += p.dy;
            // nextInt() % 300 ranges from -299 to 299, so life can shrink on a frame. Draw clamps
            // negative life to age 0.
            p.life += delta + this.source.random.nextInt() % 300;
          } else {
            this.remove(i);
          }
          break;
        case 1:
          if(p.life >= 10000) {
            this.remove(i);
            break;
          }

          // Raising dy by one each frame works as gravity. The particle is freed after 10000 of
          // life or once it leaves x 0 to 768 or goes below y 384.
          ++p.dy;
          p.x += p.dx;
          p.y += p.dy;
          p.life += delta;
          p.elapsed += delta;
          if(p.x <= 768 && p.x >= 0 && p.y <= 384) {
            continue;
          }

          this.remove(i);
          break;
        case 2:
          if(p.life < 2000) {
            p.life += delta;
          } else {
            this.remove(i);
          }
          break;
        case 3:
          if(p.life < 4000) {
            p.x += p.dx;
            p.y += p.dy;
            p.life += delta + this.source.random.nextInt() % 300;
          } else {
            this.remove(i);
          }
          break;
        case 4:
          if(p.life < 2000) {
            p.life += delta;
            p.x += p.dx;
            p.y += p.dy;
          } else {
            this.remove(i);
          }
        }
      }

    }
  }

  public final void draw(Graphics g) {
    if(this.count != 0) {
      int scrollX = Level.getScrollX();
      int scrollY = Level.getScrollY();

      for(int i = 0; i < this.particles.length; ++i) {
        ParticleSystem.Particle p;
        int sx = (p = this.particles[i]).x - scrollX;
        int sy = p.y - scrollY;
        int age = p.life;
        // Culls particles outside the owner's screen, allowing a 10-pixel margin on the left and
        // top so partly visible sprites still draw.
        if(sx < this.owner.screenWidth && sx > -10 && sy > -10 && sy < this.owner.screenHeight) {
          if(age < 0) {
            age = 0;
          }

          switch(p.type) {
          case 0:
            // The frame index is age times a per-type factor shifted right by 16. For example,
            // type 0 at age 2000 gives 114 * 2000 >> 16 = 3.
            GameWorld.whiteParticleSprites.paintTile(g, 114 * age >> 16, sx, sy);
            break;
          case 1:
            GameWorld.orangeParticleSprites.paintTile(g, 26 * age >> 16, sx, sy);
            break;
          case 2:
            GameWorld.trailWhiteSprites.paintTile(g, 131 * age >> 16, sx, sy);
            break;
          case 3:
            GameWorld.greyParticleSprites.paintTile(g, 32 * age >> 16, sx, sy);
            break;
          case 4:
            GameWorld.purpleTrailSprites.paintTile(g, 131 * age >> 16, sx, sy);
          }
        }
      }

    }
  }

  private static final class Particle {

    public int x;

    public int y;

    public int dx;

    public int dy;

    public int life;

    public byte type;

    public byte elapsed;
  }
}
