package unnamed;

/**
 * Base of the per-frame loader: state 0 before load(), 2 when idle and ready, 6 while keys are
 * being loaded. BaseCanvas runs update() every frame and release() when it returns -1.
 */
public abstract class LoaderBase {
	public int state;

	public abstract int update();

	public abstract int release();
}
