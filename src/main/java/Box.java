/**
 * A sprite's four collision boxes, each a kind and a rectangle relative to its feet (x, y), given
 * facing right and mirrored about x while the sprite faces 6.
 */
public class Box
{
  public int[] kinds = new int[4];
  /** left, top, width, height of boxes 0..3, shared with the prototype. */
  int[] rect = new int[16];
  Sprite owner;

  public int left(int i)
  {
    int l = this.rect[i << 2];
    return this.owner.dir == 6 ? -l - this.rect[(i << 2) + 2] : l;
  }

  public int top(int i)
  {
    return this.rect[(i << 2) + 1];
  }

  public int width(int i)
  {
    return this.rect[(i << 2) + 2];
  }

  public int height(int i)
  {
    return this.rect[(i << 2) + 3];
  }
}
