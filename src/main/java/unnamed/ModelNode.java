package unnamed;

import javax.microedition.m3g.Group;

/**
 * Wraps a loaded model group; the Scene adds and removes root, and every call here changes root.
 */
public final class ModelNode {
	public Group root;

	public ModelNode(Group root) {
		this.root = root;
	}

	public final void setPosition(float x, float y, float z) {
		this.root.setTranslation(x, y, z);
	}

	/** Adds to the current orientation, so per-frame calls keep turning the model. */
	public final void rotate(float angle, float ax, float ay, float az) {
		this.root.postRotate(angle, ax, ay, az);
	}

	public final void setScaling(float sx, float sy, float sz) {
		this.root.setScale(sx, sy, sz);
	}
}
