import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A growable list of images, drawn transformed and anchored in a rectangle. */
public class ImageBank
{
  public Image[] images = new Image[0];

  public void add(Image img)
  {
    Image[] a = new Image[this.images.length + 1];
    System.arraycopy(this.images, 0, a, 0, this.images.length);
    a[this.images.length] = img;
    this.images = a;
  }

  public int width(int i)
  {
    return this.images[i].getWidth();
  }

  public int height(int i)
  {
    return this.images[i].getHeight();
  }

  /** Image i with a Sprite.TRANS_* transform, placed in the rectangle by a Graphics anchor (0 = top-left). */
  public void draw(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor)
  {
    Image img = this.images[i];
    int iw = img.getWidth(), ih = img.getHeight();
    int tw = transform > 3 ? ih : iw, th = transform > 3 ? iw : ih;
    g.drawRegion(img, 0, 0, iw, ih, transform, Util.align(x, w, tw, anchor, Graphics.HCENTER, Graphics.RIGHT), Util.align(y, h, th, anchor, Graphics.VCENTER, Graphics.BOTTOM), 20);
  }
}
