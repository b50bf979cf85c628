/**
 * The view onto the map: its origin in map pixels (x, y), its size and screen origin, the target it
 * moves to when drawn, the flicker fill and a shake (kick).
 */
public class Camera
{
  public int x;
  public int y;
  public int width;
  public int height;
  public int clipX;
  public int clipY;
  public int targetX;
  public int targetY;
  public boolean flicker = true;

  /** The map's size in px, set by the TileMap. */
  int mapWidth;
  int mapHeight;
  int kickX;
  int kickY;
  int kicks;
  /** The shake offset of the current draw. */
  int offX;
  int offY;

  public void setView(int x, int y)
  {
    this.clipX = x;
    this.clipY = y;
  }

  public void setBounds(int w, int h)
  {
    this.width = w;
    this.height = h;
  }

  public void setTarget(int px, int py)
  {
    this.targetX = fit(px - (this.width >> 1), this.mapWidth - this.width);
    this.targetY = fit(py - (this.height >> 1), this.mapHeight - this.height);
  }

  /**
   * Moves the target just enough to keep the point within mx / my px of the view's centre; x stays
   * inside the map, y only above its bottom (it may go above its top).
   */
  public void follow(int px, int py, int mx, int my)
  {
    px -= this.width >> 1;
    py -= this.height >> 1;
    this.targetX = fit(Math.max(px - mx, Math.min(this.targetX, px + mx)), this.mapWidth - this.width);
    this.targetY = Math.min(Math.max(py - my, Math.min(this.targetY, py + my)), Math.max(0, this.mapHeight - this.height));
  }

  public void moveTo(int x, int y)
  {
    this.x = this.targetX = x;
    this.y = this.targetY = y;
  }

  public void kick(int dx, int dy, int ticks)
  {
    this.kickX = dx;
    this.kickY = dy;
    this.kicks = ticks;
  }

  /** Once a draw: moves to the target and takes the next shake offset, +(dx, dy) then -(dx, dy). */
  void advance()
  {
    this.x = this.targetX;
    this.y = this.targetY;
    this.offX = 0;
    this.offY = 0;
    if (this.kicks > 0) {
      this.kicks--;
      this.offX = this.kickX;
      this.offY = this.kickY;
      this.kickX = -this.kickX;
      this.kickY = -this.kickY;
    }
  }

  private static int fit(int v, int max)
  {
    return Math.max(0, Math.min(v, max));
  }
}
