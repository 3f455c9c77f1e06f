// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;

    public void setColor(int argb) {
        this.color = argb;
    }

    public int getColor() {
        return color;
    }
}
