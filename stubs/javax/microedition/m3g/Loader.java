// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

/**
 * Ignores the data: every load gives one root Group whose child 0 is a textured Mesh, so the game
 * finds the shape it expects in each model.
 */
public class Loader {
    private Loader() {
    }

    public static Object3D[] load(byte[] data, int offset) {
        return new Object3D[]{makeModel()};
    }

    public static Object3D[] load(String name) {
        return new Object3D[]{makeModel()};
    }

    private static Group makeModel() {
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(new CompositingMode());
        appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, null)));
        Group group = new Group();
        group.addChild(new Mesh(new VertexBuffer(), new TriangleStripArray(new int[]{0, 1, 2}, new int[]{3}), appearance));
        return group;
    }
}
