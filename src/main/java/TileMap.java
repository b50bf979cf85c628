import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play field: the sprite prototypes and images of map.pak, a stage's tiles (1 platform, 2
 * solid) and spawns from stage.pak, the ten sprite lists, tile collision, box hits, the camera
 * and drawing.
 */
public class TileMap
{
  public Sprite[] types;
  public Sprite[][] lists = new Sprite[10][0];
  public Camera camera;
  public int tileWidth;
  public int tileHeight;
  public int cols;
  public int rows;
  public int pixelWidth;
  public int pixelHeight;

  private short[] tiles;
  private short[][] spawns = new short[0][];
  /** map.pak images by entry number. */
  private Image[] images;

  /** Reads the kinds table and images of map.pak and makes the camera. */
  public void load()
  {
    Util.loadPak("/map.pak");
    String[] lines = Util.split(Util.readText("/map.pak", 0), '\n');
    int[][] table = new int[lines.length][];
    int n = 0;
    int last = 2;
    for (int i = 0; i < lines.length; i++) {
      int[] v = ints(lines[i]);
      if ((!lines[i].startsWith("#")) && (v.length > 0)) {
        table[n++] = v;
        last = Math.max(last, v[2]);
      }
    }
    this.images = new Image[last + 1];
    this.images[1] = Util.frame(1);
    this.images[2] = Util.frame(2);
    this.types = new Sprite[37];
    for (int k = 0; k < n; k++) {
      int[] v = table[k];
      int image = v[2];
      if (this.images[image] == null) {
        this.images[image] = Util.frame(image);
      }
      Sprite p = new Sprite();
      p.kind = k;
      p.list = v[0];
      p.layer = (byte)v[1];
      p.box = new Box();
      p.box.owner = p;
      for (int b = 0; b < 4; b++) {
        p.box.kinds[b] = v[3 + b * 5];
        System.arraycopy(v, 4 + b * 5, p.box.rect, b << 2, 4);
      }
      p.frames = new int[v.length - 23][];
      for (int a = 0; a < p.frames.length; a++) {
        int[] f = p.frames[a] = new int[v[23 + a]];
        for (int i = 0; i < f.length; i++) {
          f[i] = image;
        }
      }
      this.types[k] = p;
    }
    Util.closePak();
    this.camera = new Camera();
    this.camera.mapWidth = this.pixelWidth;
    this.camera.mapHeight = this.pixelHeight;
  }

  /**
   * Reads stage.pak entry number: sets the tiles and sizes, empties the lists, puts the camera at
   * 0, 0. Returns {cols, rows, tileWidth, tileHeight}, the tiles, then the spawns {kind, col, row,
   * facing, param}: budget percent of them (the player always), at most limit.
   */
  public short[][] loadStage(int number, int budget, int limit)
  {
    String[] lines = Util.split(Util.readText("/stage.pak", number), '\n');
    int[] head = ints(lines[0]);
    int c = this.cols = head[0];
    int r = this.rows = head[1];
    this.tileWidth = head[2];
    this.tileHeight = head[3];
    this.pixelWidth = c * this.tileWidth;
    this.pixelHeight = r * this.tileHeight;
    short[] t = this.tiles = new short[c * r];
    for (int i = 0; i < t.length; i++) {
      String line = lines[1 + i / c];
      char ch = i % c < line.length() ? line.charAt(i % c) : '.';
      t[i] = (short)(ch == '#' ? 2 : ch == '-' ? 1 : 0);
    }
    short[][] out = new short[lines.length + 1][];
    out[0] = new short[] { (short)c, (short)r, (short)this.tileWidth, (short)this.tileHeight };
    out[1] = t;
    int n = 2;
    int share = 0;
    for (int i = r + 1; (i < lines.length) && (n - 2 < limit); i++) {
      int[] v = ints(lines[i]);
      if ((v.length >= 5) && ((v[0] == 0) || ((share += budget) >= 100))) {
        share %= 100;
        out[n++] = new short[] { (short)v[0], (short)v[1], (short)v[2], (short)v[3], (short)v[4] };
      }
    }
    clear();
    if (this.camera != null) {
      this.camera.moveTo(0, 0);
      this.camera.mapWidth = this.pixelWidth;
      this.camera.mapHeight = this.pixelHeight;
    }
    return cut(out, n);
  }

  public void setSpawns(short[][] rows, int first)
  {
    this.spawns = new short[rows.length - first][];
    System.arraycopy(rows, first, this.spawns, 0, this.spawns.length);
  }

  /** Takes out and returns the spawns whose tile's bottom centre lies in the pixel rectangle. */
  public short[][] findSpawns(int x, int y, int w, int h)
  {
    short[][] in = this.spawns;
    short[][] found = new short[in.length][];
    short[][] rest = new short[in.length][];
    int n = 0;
    int m = 0;
    for (int i = 0; i < in.length; i++) {
      int px = in[i][1] * this.tileWidth + (this.tileWidth >> 1) - x;
      int py = in[i][2] * this.tileHeight + this.tileHeight - 1 - y;
      if ((px >= 0) && (px < w) && (py >= 0) && (py < h)) {
        found[n++] = in[i];
      }
      else {
        rest[m++] = in[i];
      }
    }
    this.spawns = cut(rest, m);
    return cut(found, n);
  }

  public void add(int list, Sprite s)
  {
    Sprite[] a = this.lists[list];
    Sprite[] b = new Sprite[a.length + 1];
    System.arraycopy(a, 0, b, 0, a.length);
    b[a.length] = s;
    this.lists[list] = b;
  }

  /** Takes s out of the list, if there. */
  public void remove(int list, Sprite s)
  {
    Sprite[] a = this.lists[list];
    for (int i = a.length - 1; i >= 0; i--) {
      if (a[i] == s) {
        removeAt(list, i);
        return;
      }
    }
  }

  /** Takes out entry i (none past the end), keeping the order of the rest. */
  public void removeAt(int list, int i)
  {
    Sprite[] a = this.lists[list];
    if (i < a.length) {
      Sprite[] b = new Sprite[a.length - 1];
      System.arraycopy(a, 0, b, 0, i);
      System.arraycopy(a, i + 1, b, i, b.length - i);
      this.lists[list] = b;
    }
  }

  public void despawn(Sprite s)
  {
    for (int i = 0; i < 10; i++) {
      remove(i, s);
    }
  }

  public void clear()
  {
    for (int i = 0; i < 10; i++) {
      this.lists[i] = new Sprite[0];
    }
  }

  public int tileAt(int col, int row)
  {
    return this.tiles[row * this.cols + col];
  }

  public int collide(Sprite s, Sprite base, boolean free)
  {
    return collideOffset(s, base, free, s.velX, s.velY);
  }

  /**
   * Moves s by (dx, dy) (x64) pixel by pixel, first across, then up or down, against box 0 and the
   * tiles (none when free). Returns 1 when landed on a platform or solid top (moving down into
   * the row's top pixel, or into a solid it was dropped 1 px into), 2 / 4 when a solid stopped it
   * on the left / right. Moving up into a solid's bottom stops it too; a stop zeroes velY and
   * snaps the position to the pixel.
   */
  public int collideOffset(Sprite s, Sprite base, boolean free, int dx, int dy)
  {
    s.velY += s.accelY;
    s.accelY = 0;
    if (base != null) {
      dx += base.velX;
      dy += base.velY;
    }
    int l = s.box.left(0);
    int t = s.box.top(0);
    int w = s.box.width(0) - 1;
    int x = s.posX >> 6;
    int y = s.posY >> 6;
    int fx = s.posX + dx;
    int fy = s.posY + dy;
    int bits = 0;
    for (int to = fx >> 6; x != to; ) {
      int d = x < to ? 1 : -1;
      int edge = x + d + (d > 0 ? l + w : l);
      if ((!free) && (blocked(edge, y + t, edge, y, 2))) {
        bits = d > 0 ? 4 : 2;
        fx = x << 6;
        break;
      }
      x += d;
    }
    for (int to = fy >> 6; y != to; ) {
      int d = y < to ? 1 : -1;
      int row = d > 0 ? y + 1 : y + t - 1;
      boolean edge = (d > 0 ? row : row + 1) % this.tileHeight == 0;
      if ((!free) && (blocked(x + l, row, x + l + w, row, d > 0 ? edge ? 3 : 2 : edge ? 2 : 0))) {
        if (d > 0) {
          bits |= 1;
          y = row - row % this.tileHeight - 1;
        }
        s.velY = 0;
        fy = y << 6;
        break;
      }
      y += d;
    }
    s.place(fx, fy);
    return bits;
  }

  /** True when a tile with a bit of mask lies in the pixel rectangle (outside the map is empty). */
  private boolean blocked(int x0, int y0, int x1, int y1, int mask)
  {
    for (int r = div(y0, this.tileHeight); r <= div(y1, this.tileHeight); r++) {
      for (int c = div(x0, this.tileWidth); c <= div(x1, this.tileWidth); c++) {
        if ((r >= 0) && (c >= 0) && (r < this.rows) && (c < this.cols) && ((this.tiles[r * this.cols + c] & mask) != 0)) {
          return true;
        }
      }
    }
    return false;
  }

  /** a / b for a >= 0; -1 (outside the map) for a < 0. */
  private static int div(int a, int b)
  {
    return a < 0 ? -1 : a / b;
  }

  /** Indices in list (not s, not skip) whose box targetBox overlaps box `box` of s. */
  public byte[] findHits(Sprite s, int box, Sprite[] list, int targetBox, int skip, boolean firstOnly, boolean visibleOnly)
  {
    byte[] hits = new byte[list.length];
    int n = 0;
    for (int i = 0; i < list.length; i++) {
      Sprite o = list[i];
      if ((o != s) && (i != skip) && ((!visibleOnly) || (o.visible)) && (overlaps(s, box, o, targetBox, false))) {
        hits[n++] = (byte)i;
        if (firstOnly) {
          break;
        }
      }
    }
    byte[] out = new byte[n];
    System.arraycopy(hits, 0, out, 0, n);
    return out;
  }

  /** Box ia of a and box ib of b overlap (strictly); with visibleOnly both must be visible. */
  public static boolean overlaps(Sprite a, int ia, Sprite b, int ib, boolean visibleOnly)
  {
    int ax = a.x + a.box.left(ia);
    int ay = a.y + a.box.top(ia);
    int bx = b.x + b.box.left(ib);
    int by = b.y + b.box.top(ib);
    return ((!visibleOnly) || ((a.visible) && (b.visible))) && (ax < bx + b.box.width(ib)) && (bx < ax + a.box.width(ia))
      && (ay < by + b.box.height(ib)) && (by < ay + a.box.height(ia));
  }

  /**
   * Moves the camera to its target, then draws the view: black while flicker is on, the tiles,
   * and the visible sprites by ascending layer, each image's bottom centre on its feet.
   */
  public void draw(Graphics g)
  {
    Camera c = this.camera;
    c.advance();
    int mx = c.x - c.offX;
    int my = c.y - c.offY;
    int ox = c.clipX - mx;
    int oy = c.clipY - my;
    int tw = this.tileWidth;
    int th = this.tileHeight;
    g.setClip(c.clipX, c.clipY, c.width, c.height);
    if (c.flicker) {
      g.setColor(0);
      g.fillRect(c.clipX, c.clipY, c.width, c.height);
    }
    int r1 = Math.min(this.rows - 1, div(my + c.height - 1, th));
    int c1 = Math.min(this.cols - 1, div(mx + c.width - 1, tw));
    for (int r = Math.max(0, div(my, th)); r <= r1; r++) {
      for (int col = Math.max(0, div(mx, tw)); col <= c1; col++) {
        int v = this.tiles[r * this.cols + col];
        if (v != 0) {
          g.drawImage(this.images[v], col * tw + ox, r * th + oy, 20);
        }
      }
    }
    int lo = 127;
    int hi = -128;
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < this.lists[i].length; j++) {
        lo = Math.min(lo, this.lists[i][j].layer);
        hi = Math.max(hi, this.lists[i][j].layer);
      }
    }
    for (int layer = lo; layer <= hi; layer++) {
      for (int i = 0; i < 10; i++) {
        for (int j = 0; j < this.lists[i].length; j++) {
          Sprite s = this.lists[i][j];
          int[] f = s.frames[s.anim];
          if ((s.visible) && (s.layer == layer) && (f.length > 0)) {
            Image img = this.images[f[s.frame]];
            int w = img.getWidth();
            int h = img.getHeight();
            g.drawRegion(img, 0, 0, w, h, s.dir == 6 ? Sprite.TRANS_MIRROR : 0, s.x - (w >> 1) + ox, s.y - h + 1 + oy, 20);
          }
        }
      }
    }
  }

  /** The numbers of a table line, split at anything but digits and '-'. */
  private static int[] ints(String s)
  {
    int[] v = new int[s.length() / 2 + 1];
    int n = 0;
    int sign = 1;
    int num = -1;
    for (int i = 0; i <= s.length(); i++) {
      char ch = i < s.length() ? s.charAt(i) : ' ';
      if ((ch >= '0') && (ch <= '9')) {
        num = (num < 0 ? 0 : num * 10) + ch - '0';
      }
      else {
        if (num >= 0) {
          v[n++] = sign * num;
        }
        sign = ch == '-' ? -1 : 1;
        num = -1;
      }
    }
    int[] out = new int[n];
    System.arraycopy(v, 0, out, 0, n);
    return out;
  }

  private static short[][] cut(short[][] a, int n)
  {
    short[][] out = new short[n][];
    System.arraycopy(a, 0, out, 0, n);
    return out;
  }
}
