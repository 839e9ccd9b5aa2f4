// Stand-in for JSR-184 (Mobile 3D Graphics): clears the bound Graphics to the background colour, renders nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static Graphics3D instance;

    private Graphics  target;
    private int       viewportX;
    private int       viewportY;
    private int       viewportWidth;
    private int       viewportHeight;
    private Camera    camera;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null)
            throw new NullPointerException();
        if (this.target != null)
            throw new IllegalStateException();
        if (!(target instanceof Graphics))
            throw new IllegalArgumentException();
        this.target = (Graphics) target;
        setViewport(this.target.getClipX(), this.target.getClipY(), this.target.getClipWidth(), this.target.getClipHeight());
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

    public void clear(Background background) {
        if (target == null)
            throw new IllegalStateException();
        int color = target.getColor();
        target.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(color);
    }

    /**
     * Draws nothing, unlike JSR-184, which renders the world; only its argument and target checks
     * remain.
     */
    public void render(World world) {
        if (world == null)
            throw new NullPointerException();
        if (target == null)
            throw new IllegalStateException();
    }

    /**
     * Ignores the transform, which JSR-184 uses to place the camera.
     */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
    }

    // No lights are kept: nothing is lit.
    public void resetLights() {
    }

}
