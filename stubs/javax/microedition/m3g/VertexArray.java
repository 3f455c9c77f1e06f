// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

/**
 * Ignores componentSize, whereas M3G rejects short values when it is 1.
 */
public class VertexArray extends Object3D {
    private final int componentCount;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.componentCount = numComponents;
        this.values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }
}
