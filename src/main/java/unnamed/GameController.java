package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameController {

    public GameScreen getCanvas();

    public GameState getStateProvider();

    public GameMode getMenuState();

    public boolean isFinished();

    public boolean handleEvent(Entity currentEvent);

    public Entity getCurrentEvent();

    public void setState(int newState);

    public void update();

    public void render(Graphics gfx);

    public void pause();

    public void handleKeyPress(int keyCode);

}
