/**
 * A thing on the map: its feet (x, y: bottom centre, px) and fixed-point position (px * 64),
 * motion, facing, animation frames and boxes. The TileMap's prototypes (one a kind) make the
 * others with spawn().
 */
public class Sprite
{
  public static final int TRANS_MIRROR = 2;

  public int kind;
  public int list;
  public short x;
  public short y;
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public int accelY;
  public int dir = 2;
  public int anim;
  public int frame;
  public int[][] frames;
  public byte[] flags = new byte[5];
  public int[] counters = new int[2];
  public short[] params = new short[2];
  public boolean visible = true;
  public Sprite rider;
  public int ttl;
  public byte layer;
  public Box box;

  /** A new sprite of this prototype's kind, list and layer, sharing its frames and box data. */
  public Sprite spawn()
  {
    Sprite s = new Sprite();
    s.kind = this.kind;
    s.list = this.list;
    s.layer = this.layer;
    s.frames = this.frames;
    s.box = new Box();
    s.box.owner = s;
    s.box.kinds = this.box.kinds;
    s.box.rect = this.box.rect;
    return s;
  }

  public void place(int fx, int fy)
  {
    this.posX = fx;
    this.posY = fy;
    this.x = (short)(fx >> 6);
    this.y = (short)(fy >> 6);
  }

  public void spawnAt(int fx, int fy, int layer)
  {
    place(fx, fy);
    this.layer = (byte)layer;
  }

  public void setPosition(int px, int py)
  {
    place(px << 6, py << 6);
  }

  public void setAnim(int anim, int frame)
  {
    this.anim = anim;
    this.frame = frame;
  }

  /** Turns by quarter turns on an 8-point compass: turnBy(2) swaps 2 and 6. */
  public void turnBy(int quarters)
  {
    this.dir = (this.dir + 2 * quarters) % 8;
  }

  /** Next frame; true (and no step) once on the last frame. */
  public boolean stepToLast()
  {
    if (this.frame >= this.frames[this.anim].length - 1) {
      return true;
    }
    this.frame++;
    return false;
  }

  public void stepLooping()
  {
    this.frame = this.frame + 1 < this.frames[this.anim].length ? this.frame + 1 : 0;
  }

  public void stepBackLooping()
  {
    this.frame = (this.frame > 0 ? this.frame : this.frames[this.anim].length) - 1;
  }

  public void move()
  {
    place(this.posX + this.velX, this.posY + this.velY);
  }
}
