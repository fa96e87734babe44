// Stand-in for the game's 3D renderer: it keeps the bound target and camera but draws nothing.
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Renderer {
    public static boolean clearBackground = true;

    protected Graphics target;
    protected ViewCamera camera;

    public abstract void setState(ViewCamera state);

    public abstract void render(Graphics g);

    public abstract void finish();

    public void setCamera(ViewCamera camera) {
        this.camera = camera;
    }

    public void bindTarget(Graphics g) {
        target = g;
    }

    public void clear() {
        // stand-in: nothing is cleared, the 2D background stays
    }

    public void render(Model3D model, Texture texture, Transform transform) {
        if (target != null && model != null && model.enabled) {
            model.prepare();
        }
    }

    public void render(Model3D model, Transform transform) {
        render(model, model.getTexture(), transform);
    }

    public void releaseTarget() {
        target = null;
    }
}
