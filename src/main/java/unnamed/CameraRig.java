package unnamed;

/**
 * Holds the camera for the per-frame update. Nothing in the game reads a placement back, so
 * reset() and update() leave the camera as setProjection set it.
 */
public final class CameraRig {
	private SceneCamera camera;

	public final void reset() {
	}

	public final void setCamera(SceneCamera camera) {
		this.camera = camera;
	}

	public final void update() {
	}
}
