// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer submesh;
    private Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submesh = submesh;
        this.appearance = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        this.appearance = appearance;
    }

    /** A new parentless Mesh sharing the buffers and the Appearance, as in M3G. */
    public Object3D duplicate() {
        Mesh copy = new Mesh(vertices, submesh, appearance);
        copyTransformTo(copy);
        return copy;
    }
}
