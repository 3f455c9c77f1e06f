// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_MODULATE = 227;
    private final Image2D image;
    private int blending = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        this.blending = func;
    }
}
