// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

/**
 * Keeps translation and scale but never composes a matrix from them, unlike M3G's
 * getCompositeTransform.
 */
public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];
    private final float[] scale = {1.0F, 1.0F, 1.0F};
    private Transform transform;

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void scale(float sx, float sy, float sz) {
        scale[0] *= sx;
        scale[1] *= sy;
        scale[2] *= sz;
    }

    /** Rotation is not tracked by this stand-in. */
    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    void copyTransformTo(Transformable t) {
        t.setTranslation(translation[0], translation[1], translation[2]);
        t.setScale(scale[0], scale[1], scale[2]);
        t.transform = transform;
        t.setUserID(getUserID());
    }
}
