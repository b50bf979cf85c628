/*
 * Word-wraps a text once in show, then each draw call paints the current page in an anchored
 * rectangle and reveals one more character every charDelay ms from the page's start. Draw also
 * reads Game's polled keys: a press first reveals the whole page, then turns it, then marks the
 * panel done. Comparing against Game.polls keeps one press from acting twice.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A box of word-wrapped text revealed character by character, page by page; any key advances it. */
public class Panel
{
  public int fillColor;
  public int charDelay;

  private Font font;
  private int width;
  private int height;
  private int textColor;
  private int outlineColor;
  private int align;
  private String[] lines = new String[0];
  private int perPage;
  private int page;
  private long start;
  private boolean done = true;
  private int poll;

  public Panel(int style, int width, int height, int textColor, int fillColor, int outlineColor, int align)
  {
    this.font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    this.width = width;
    this.height = height;
    this.textColor = textColor;
    this.fillColor = fillColor;
    this.outlineColor = outlineColor;
    this.align = align;
    // At least one line a page, so a box shorter than a line still pages forward.
    this.perPage = Math.max(1, height / this.font.getHeight());
  }

  /** Wraps text to the width (at spaces, or anywhere in a longer run) and starts revealing its first page. */
  public void show(String text)
  {
    Vector v = new Vector();
    int n = text.length(), at = 0;
    while (at < n)
    {
      int end = at, brk = -1, w = 0;
      char c;
      // Grows the line while its chars fit the width; brk keeps the last space so the line can end
      // between words.
      while (end < n && (c = text.charAt(end)) != '\n' && (w += this.font.charWidth(c)) <= this.width)
      {
        if (c == ' ')
          brk = end;
        end++;
      }
      // Stopped inside a word: break at its last space, or, when not even one char fits (end ==
      // at), take that char so the loop always advances.
      if (end < n && (c = text.charAt(end)) != ' ' && c != '\n')
      {
        if (brk > at)
          end = brk;
        else if (end == at)
          end++;
      }
      v.addElement(text.substring(at, end));
      at = end;
      // The space or newline that ended the line is dropped, so the next line doesn't start with
      // it.
      if (at < n && ((c = text.charAt(at)) == ' ' || c == '\n'))
        at++;
    }
    this.lines = new String[v.size()];
    v.copyInto(this.lines);
    this.page = 0;
    // Empty text gives no lines and is done at once.
    this.done = this.lines.length == 0;
    this.start = System.currentTimeMillis();
    // Ignores a key press polled before the text was shown.
    this.poll = Game.polls;
  }

  public boolean isDone()
  {
    return this.done;
  }

  /** Draws the revealed part of the page in the rectangle by anchor and takes the page key. */
  public void draw(Graphics g, int x, int y, int w, int h, int anchor)
  {
    x = Util.align(x, w, this.width, anchor, Graphics.HCENTER, Graphics.RIGHT);
    y = Util.align(y, h, this.height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
    Util.fillRect(g, x, y, this.width, this.height, this.fillColor);
    // Characters shown so far on this page, e.g. 120 ms at 50 ms a char gives 2; charDelay 0 shows
    // all.
    long left = this.charDelay == 0 ? Long.MAX_VALUE : (System.currentTimeMillis() - this.start) / this.charDelay;
    int first = this.page * this.perPage, last = Math.min(first + this.perPage, this.lines.length);
    int lh = this.font.getHeight(), total = 0;
    if (this.align == 2)
      y += (this.height - (last - first) * lh) / 2;
    for (int i = first; i < last; i++, y += lh)
    {
      String s = this.lines[i];
      int n = s.length();
      // total counts the chars of earlier lines on the page, so this line shows left - total of
      // its own.
      if (left > total)
        Util.text(g, this.font, left - total < n ? s.substring(0, (int)(left - total)) : s,
          this.align == 2 ? x + (this.width - this.font.stringWidth(s)) / 2 : x, y, this.textColor, this.outlineColor, 20);
      total += n;
    }
    // A press already taken by an earlier draw in the same poll is skipped; start = 0 makes the
    // elapsed time huge, so the next draw shows the whole page.
    if ((this.poll != Game.polls) && (Game.isPressed(-1)))
    {
      if (left < total)
        this.start = 0;
      else if (last < this.lines.length)
      {
        this.page++;
        this.start = System.currentTimeMillis();
      }
      else
        this.done = true;
    }
    this.poll = Game.polls;
  }

  public void drawAt(Graphics g, int x, int y)
  {
    draw(g, x, y, 0, 0, 0);
  }
}
