import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Static helpers: pak resources, text, drawing, random numbers and the modal yes/no pick. */
public class Util
{
  public static int budget = 100;
  /** Px between the scroll line's top and the screen's bottom. */
  public static int gap = 16;

  /** The small system font, the game's text font. */
  static final Font SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static final Random RANDOM = new Random();
  private static String pak;

  public static void loadPak(String path)
  {
    pak = path;
  }

  public static void closePak()
  {
    pak = null;
  }

  public static Image frame(int i)
  {
    return loadImage(pak, i);
  }

  public static Image loadImage(String path, int i)
  {
    try
    {
      return Image.createImage(path + "/" + i);
    }
    catch (Exception e)
    {
      throw new RuntimeException(path + "/" + i + ": " + e);
    }
  }

  /** The whole entry i of the pak at path as UTF-8 text. */
  public static String readText(String path, int i)
  {
    try
    {
      InputStream in = Util.class.getResourceAsStream(path + "/" + i);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[256];
      for (int n; (n = in.read(buf)) > 0;)
        out.write(buf, 0, n);
      in.close();
      return new String(out.toByteArray(), "UTF-8");
    }
    catch (Exception e)
    {
      throw new RuntimeException(path + "/" + i + ": " + e);
    }
  }

  /** The pieces of s between the characters c, without '\r'. */
  public static String[] split(String s, char c)
  {
    Vector v = new Vector();
    StringBuffer b = new StringBuffer();
    for (int i = 0; i <= s.length(); i++)
    {
      char ch = i < s.length() ? s.charAt(i) : c;
      if (ch == c)
      {
        v.addElement(b.toString());
        b.setLength(0);
      }
      else if (ch != '\r')
        b.append(ch);
    }
    String[] a = new String[v.size()];
    v.copyInto(a);
    return a;
  }

  /** The lines of s joined by single spaces. */
  public static String joinLines(String s)
  {
    String[] a = split(s, '\n');
    StringBuffer b = new StringBuffer(a[0]);
    for (int i = 1; i < a.length; i++)
      b.append(' ').append(a[i]);
    return b.toString();
  }

  public static int textWidth(String s)
  {
    return SMALL.stringWidth(s);
  }

  public static void drawString(Graphics g, String s, int x, int y, int argb, int outlineArgb, int anchor)
  {
    text(g, SMALL, s, x, y, argb, outlineArgb, anchor);
  }

  /** drawString in font f (Panel's). */
  static void text(Graphics g, Font f, String s, int x, int y, int argb, int outlineArgb, int anchor)
  {
    g.setFont(f);
    if (anchor == 0)
      anchor = 20;
    if (color(g, outlineArgb))
      for (int d = -1; d < 2; d += 2)
      {
        g.drawString(s, x + d, y, anchor);
        g.drawString(s, x, y + d, anchor);
      }
    if (color(g, argb))
      g.drawString(s, x, y, anchor);
  }

  /** Sets the colour and answers true, or answers false for alpha 0. */
  private static boolean color(Graphics g, int argb)
  {
    g.setColor(argb & 0xFFFFFF);
    return (argb >>> 24) != 0;
  }

  /** Tiles img, transformed (Sprite.TRANS_*), over the rectangle. */
  public static void draw(Graphics g, Image img, int x, int y, int w, int h, int transform)
  {
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    int iw = img.getWidth(), ih = img.getHeight();
    int tw = transform > 3 ? ih : iw, th = transform > 3 ? iw : ih;
    g.clipRect(x, y, w, h);
    for (int ty = y; ty < y + h; ty += th)
      for (int tx = x; tx < x + w; tx += tw)
        g.drawRegion(img, 0, 0, iw, ih, transform, tx, ty, 20);
    g.setClip(cx, cy, cw, ch);
  }

  public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
  {
    g.drawImage(img, x, y, anchor == 0 ? 20 : anchor);
  }

  public static void fillRect(Graphics g, int x, int y, int w, int h, int argb)
  {
    if (color(g, argb))
      g.fillRect(x, y, w, h);
  }

  public static void drawBorder(Graphics g, int x, int y, int w, int h, int thickness, int argb)
  {
    if (color(g, argb))
      for (int i = 0; i < thickness; i++)
        g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
  }

  /** Frames the rectangle: edge along the top and, flipped, the bottom; side down the left and, mirrored, the right. */
  public static void drawBackground(Graphics g, Image side, Image edge, int x, int y, int w, int h)
  {
    int sw = side.getWidth(), eh = edge.getHeight();
    draw(g, edge, x, y, w, eh, 0);
    draw(g, edge, x, y + h - eh, w, eh, 1);
    draw(g, side, x, y + eh, sw, h - 2 * eh, 0);
    draw(g, side, x + w - sw, y + eh, sw, h - 2 * eh, 2);
  }

  /** Draws each character c of text as bank frame c - zero, the row placed in the rectangle by anchor. */
  public static void drawNumber(Graphics g, ImageBank bank, int zero, int spacing, String text, int x, int y, int w, int h, int anchor)
  {
    int n = text.length(), rowW = -spacing, rowH = 0;
    for (int i = 0; i < n; i++)
    {
      int f = text.charAt(i) - zero;
      rowW += bank.width(f) + spacing;
      rowH = Math.max(rowH, bank.height(f));
    }
    x = align(x, w, rowW, anchor, Graphics.HCENTER, Graphics.RIGHT);
    y = align(y, h, rowH, anchor, Graphics.VCENTER, Graphics.BOTTOM);
    for (int i = 0; i < n; i++)
    {
      int f = text.charAt(i) - zero;
      g.drawImage(bank.images[f], x, y, 20);
      x += bank.width(f) + spacing;
    }
  }

  /** The start of an inner span placed in (pos, size) by the anchor's centre or far bit. */
  static int align(int pos, int size, int inner, int anchor, int centre, int far)
  {
    return (anchor & centre) != 0 ? pos + (size - inner) / 2 : (anchor & far) != 0 ? pos + size - inner : pos;
  }

  public static int random(int a, int b)
  {
    return a + RANDOM.nextInt(b - a + 1);
  }

  public static boolean has(int v, int bit)
  {
    return (v & bit) != 0;
  }

  /** A copy of a with n null rows inserted at index at. */
  public static short[][] grow(short[][] a, int at, int n)
  {
    short[][] r = new short[a.length + n][];
    System.arraycopy(a, 0, r, 0, at);
    System.arraycopy(a, at, r, at + n, a.length - at);
    return r;
  }

  /** A modal yes/no popup: 1 for a, 2 for b or back. */
  public static int pick(String a, String b)
  {
    Game.popup = new byte[][] { row(1, a), row(2, b) };
    Game.popupRow = 0;
    Game.bubbles = new Bubble[0];
    int r;
    do
    {
      Game.instance.repaint();
      Game.instance.serviceRepaints();
      try
      {
        Thread.sleep(60);
      }
      catch (InterruptedException e)
      {
      }
      Game.pollKeys();
    }
    while ((r = Game.pollCommand()) == 0);
    Game.closePopup();
    return r == 1 ? 1 : 2;
  }

  /** A popup row: the command, then the label in UTF-8. */
  static byte[] row(int command, String label)
  {
    try
    {
      byte[] t = label.getBytes("UTF-8");
      byte[] r = new byte[t.length + 1];
      r[0] = (byte)command;
      System.arraycopy(t, 0, r, 1, t.length);
      return r;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }
  }
}
