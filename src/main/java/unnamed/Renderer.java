/*
 * Stores a viewport and bind hints, then for each frame binds the shared Graphics3D to a Graphics
 * target, applies that viewport, lets the scene prepare itself and renders it. setViewport must be
 * called before render, because it is what fetches the Graphics3D instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class Renderer
{
  private static int bindMask = 0;
  private Graphics3D graphics3D;
  private static boolean depthEnabled = true;
  private static int viewportX;
  private static int viewportY;
  private static int viewportWidth;
  private static int viewportHeight;

  static
  {
    new MatrixHelper();
  }

  public final void setViewport(final int x, final int y, final int width, final int height)
  {
    // Until this runs, graphics3D is null and render fails at bindTarget.
    graphics3D = Graphics3D.getInstance();

    viewportX = x;
    viewportY = y;
    viewportWidth = width;
    viewportHeight = height;
  }

  /** setBindMask() - for M3G, bindTarget(...,int) */
  public static void setBindMask(final int mask)
  {
  	bindMask = mask;
  }

  /**
   * render() - handles binding Graphics3D to target canvas and rendering
   */
  public final void render(final Graphics g, final Scene scene)
  {
    graphics3D.bindTarget(g, depthEnabled, bindMask);
    graphics3D.setViewport(viewportX, viewportY, viewportWidth, viewportHeight);
    try
    {
      scene.renderScene(graphics3D);
      graphics3D.render(scene);
    }
    catch (final Exception ex)
    {
      return;
    }
    finally
    {
      // Runs after a swallowed exception too, so the target is always released before the next
      // bindTarget.
      graphics3D.releaseTarget();
    }
  }
}
