package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public final class SceneNode {

    public SceneCamera camera;
    public static Transform tempTransform;
    private int screenHeight;
    private int offsetX;
    private int offsetY;

    public SceneNode(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public final void setCamera(SceneCamera camera) {
        this.camera = camera;
    }

    /**
     * Takes the 2D view offset every frame; nothing reads it back.
     */
    public final void moveTo(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Pushes the shared SceneCamera.matrix only when its last element is 1, so a matrix that is
     * not affine is skipped. tempTransform must be set beforehand.
     */
    public final void applyTransform() {
        if (SceneCamera.matrix[15] == 1.0f) {
            tempTransform.set(SceneCamera.matrix);
            camera.setTransform(tempTransform);
        }
    }
    private static Group rootGroup;

    public static Group getRootGroup() {
        return rootGroup;
    }
}
