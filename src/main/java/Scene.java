import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: update() runs once when a state is entered, tickLogic() once a tick and
 * draw(Graphics) once a frame.
 */
public interface Scene
{
  public void update();

  public void tickLogic();

  public void draw(Graphics g);
}
