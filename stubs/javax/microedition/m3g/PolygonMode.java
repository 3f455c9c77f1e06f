// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    private int culling = CULL_BACK;

    public void setCulling(int mode) {
        this.culling = mode;
    }
}
