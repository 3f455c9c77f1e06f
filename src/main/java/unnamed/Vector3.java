/*
 * Mutable three-float vector with in-place set and normalize, plus static helpers that write into
 * a caller-supplied result so that no new object is made per operation.
 */
package unnamed;

public final class Vector3 {
   public float x;
   public float y;
   public float z;

   public Vector3() {}

   public Vector3(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void set(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public static final void subtract(Vector3 result, Vector3 a, Vector3 b) {
      result.x = a.x - b.x;
      result.y = a.y - b.y;
      result.z = a.z - b.z;
   }

   /**
    * result must be a different object from a and b, since result.x is written before a.x and b.x
    * are read for the y component.
    */
   public static void cross(Vector3 result, Vector3 a, Vector3 b) {
      result.x = a.y * b.z - a.z * b.y;
      result.y = a.z * b.x - a.x * b.z;
      result.z = a.x * b.y - a.y * b.x;
   }

   public final void normalize() {
      float scale;
      // A zero-length vector gives an infinite scale, and every component becomes NaN.
      scale = 1.0F / (float)Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
      this.x *= scale;
      this.y *= scale;
      this.z *= scale;
   }

   static {
      new Vector3(0.0F, 1.0F, 0.0F);
      new Vector3(0.0F, 0.0F, 0.0F);
   }
}
