/*
 * Contract between the canvas and the game logic: GameScreen calls update then render each frame,
 * pause when the game is suspended, and handleKeyPress on key and touch input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameController {

    public GameScreen getCanvas();

    public GameState getStateProvider();

    public GameMode getMenuState();

    public boolean isFinished();

    public boolean isPlayerRacing(Entity entity);

    public Entity getPlayerCar();

    public void selectPlayerCar(int index);

    public void update();

    public void render(Graphics gfx);

    public void pause();

    public void handleKeyPress(int keyCode);

}
