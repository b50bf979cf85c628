import javax.microedition.lcdui.Image;

/**
 * A touch button: an image, an id and the place Game.addBubble gives it.
 */
public class Bubble
{
  public static final int BACK = 0;
  public static final int PAUSE = 1;
  public static final int RESUME = 2;
  public static final int CONTINUE = 3;
  public static final int QUIT = 4;
  public int id;
  public Image image;
  public int x;
  public int y;
  public int width;
  public int height;

  public Bubble(int id, Image image)
  {
    this.id = id;
    this.image = image;
  }
}
