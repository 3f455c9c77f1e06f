/*
 * Holds a 2D vector of 12-bit fixed-point coordinates and computes length, distance and angles
 * with MathUtil. Angle results are in degrees, not radians.
 */
package unnamed;

public final class Vector2 {

  public int x;

  public int y;

  private static final int PI_FIXED = MathUtil.parseFixed("3.14159265");

  /**
   * Parsing keeps only four fractional digits, so this holds 57.2957 in fixed point.
   */
  private static final int DEG_PER_RAD = MathUtil.parseFixed("57.29577951");

  public Vector2() {
    x = 0;
    y = 0;
  }

  public Vector2(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void set(Vector2 a) {
    this.x = a.x;
    this.y = a.y;
  }

  public final int length() {
    return MathUtil.sqrt(MathUtil.add(MathUtil.mul(x, x), MathUtil.mul(y, y)));
  }

  /**
   * Returns 0 when the summed squares come out negative instead of passing a negative value to
   * sqrt.
   */
  public static int distance(Vector2 a, Vector2 b) {
    int distSq = MathUtil.mul(b.x - a.x, b.x - a.x) + MathUtil.mul(b.y - a.y, b.y - a.y);
    if(distSq < 0) {
      return 0;
    }
    return MathUtil.sqrt(distSq);
  }

  public final int angleTo(Vector2 v) {
    int dot = MathUtil.mul(x, v.x) + MathUtil.mul(y, v.y);
    int dotNorm = MathUtil.div(dot, MathUtil.mul(MathUtil.sqrt(MathUtil.mul(x, x) + MathUtil.mul(y, y)), MathUtil.sqrt(MathUtil.mul(v.x, v.x) + MathUtil.mul(v.y, v.y))));
    // Divides the arc cosine by pi and scales by 180 to get degrees, then shifts right by 12, so
    // the result is a whole number of degrees, not fixed point.
    return MathUtil.mul(MathUtil.fromInt(180), MathUtil.div(MathUtil.acos(dotNorm), PI_FIXED)) >> 12;
  }

  /**
   * Converts the atan of the slope to fixed-point degrees and then adds 0, 180 or 360 depending on
   * the quadrant of v. Equal x gives a zero slope from div, so the base angle is 0.
   */
  public final int relativeAngle(Vector2 v) {
    int ang = -MathUtil.atan(MathUtil.div(v.y - y, v.x - x));
    ang = MathUtil.mul(ang, DEG_PER_RAD);
    if(v.y < y && v.x > x) return ang;
    if(v.y < y && v.x < x) return ang + MathUtil.fromInt(180);
    if(v.y > y && v.x < x) return ang + MathUtil.fromInt(180);
    return ang + MathUtil.fromInt(360);
  }
}
