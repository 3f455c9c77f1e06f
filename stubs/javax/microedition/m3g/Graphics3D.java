// Plain stand-in for the phone's M3G (JSR 184) renderer, not an implementation.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Draws nothing in 3D: render(World) only clears the viewport to the world's Background colour. */
public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** The target is kept only when it is an lcdui Graphics. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target instanceof Graphics ? (Graphics) target : null;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(Node node, Transform transform) {
    }

    public void render(World world) {
        Background background = world.getBackground();
        if (target == null || background == null) {
            return;
        }
        int color = target.getColor();
        int clipX = target.getClipX();
        int clipY = target.getClipY();
        int clipWidth = target.getClipWidth();
        int clipHeight = target.getClipHeight();
        target.clipRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(background.getColor() & 0xFFFFFF);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setClip(clipX, clipY, clipWidth, clipHeight);
        target.setColor(color);
    }
}
