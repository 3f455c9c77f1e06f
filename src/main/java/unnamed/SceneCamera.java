package unnamed;

import javax.microedition.m3g.Camera;

/**
 * The scene's camera. matrix is the placement that SceneNode.applyTransform pushes into the camera
 * when its last element is 1.
 */
public final class SceneCamera extends Camera {
	public static float[] matrix = new float[16];
	public SceneNode controller;

	/** Aspect ratio first; M3G takes the field of view first. */
	public final void setProjection(float aspectRatio, float fovy, float near, float far) {
		setPerspective(fovy, aspectRatio, near, far);
	}

	public final void setController(SceneNode controller) {
		this.controller = controller;
	}
}
