// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;
    private Texture2D texture;

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    /** Only texture unit 0 is kept. */
    public void setTexture(int index, Texture2D texture) {
        this.texture = texture;
    }

    public Texture2D getTexture(int index) {
        return texture;
    }
}
