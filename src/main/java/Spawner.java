/**
 * Run at a level's end: keeps the furthest level (var 0) and best score (var 1) of a save record
 * when beaten, commits it and reselects record 1.
 */
public class Spawner
  implements Runnable
{
  private int record;
  private int level;
  private int score;

  public Spawner(int record, int level, int score)
  {
    this.record = record;
    this.level = level;
    this.score = score;
  }

  public void run()
  {
    Game.select(this.record);
    if (this.level > Game.getVar(0)) {
      Game.setVar(0, this.level);
    }
    if (this.score > Game.getVar(1)) {
      Game.setVar(1, this.score);
    }
    Game.commit(this.record);
    Game.select(1);
  }
}
