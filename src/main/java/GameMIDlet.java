import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas full screen and starts its loop once.
 */
public class GameMIDlet
  extends MIDlet
{
  private Game game;

  protected void startApp()
  {
    if (this.game == null) {
      this.game = new Game();
      Display.getDisplay(this).setCurrent(this.game);
      new Thread(this.game).start();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}
