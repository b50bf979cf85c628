import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The effects layer: short-lived shapes {type, ticks, x1, y1, x2, y2, argb} in map pixels, drawn
 * less the layer's origin.
 */
public class Overlay
{
  static Vector effects = new Vector();
  static int originX;
  static int originY;

  public static void reset()
  {
    effects.removeAllElements();
    originX = 0;
    originY = 0;
  }

  /** One tick older: an effect is drawn while its ticks count down to 0. */
  static void age()
  {
    for (int i = effects.size() - 1; i >= 0; i--) {
      if (--((int[])effects.elementAt(i))[1] < 0) {
        effects.removeElementAt(i);
      }
    }
  }

  static void draw(Graphics g)
  {
    for (int i = 0; i < effects.size(); i++) {
      int[] e = (int[])effects.elementAt(i);
      if (e[0] == 1) {
        g.setColor(e[6] & 0xFFFFFF);
        g.drawLine(e[2] - originX, e[3] - originY, e[4] - originX, e[5] - originY);
      }
    }
  }
}
