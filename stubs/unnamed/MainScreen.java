// Stand-in for the game's 3D renderer (the canvas's screen): it draws nothing.
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MainScreen extends Renderer {

    public MainScreen() {
    }

    public void setState(ViewCamera state) {
        setCamera(state);
    }

    public void render(Graphics g) {
        bindTarget(g);
        clear();
    }

    public void finish() {
        releaseTarget();
    }
}
