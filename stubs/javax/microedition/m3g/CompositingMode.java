// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int REPLACE = 68;
    private int blending = REPLACE;

    public void setBlending(int mode) {
        this.blending = mode;
    }
}
