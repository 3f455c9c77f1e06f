package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class SceneNode {

    public SceneObject sceneObject;
    public static Transform tempTransform;

    /**
     * Pushes the shared SceneObject.matrix only when its last element is 1, so a matrix that is
     * not affine is skipped. tempTransform must be set beforehand.
     */
    public final void applyTransform() {
        if (SceneObject.matrix[15] == 1.0f) {
            tempTransform.set(SceneObject.matrix);
            ((Transformable) sceneObject).setTransform(tempTransform);
        }
    }
    private static Group rootGroup;

    public static Group getRootGroup() {
        return rootGroup;
    }
}
