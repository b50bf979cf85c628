import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Test support: MicroEmulator headless once per JVM (this MIDlet does nothing), then the real Game
 * driven tick by tick, each tick painted onto an off-screen image.
 */
public class Emu
  extends MIDlet
{
  public static Game game;
  public static Image screen;

  protected void startApp()
  {
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  /** A new Game on its first screen, the story. */
  public static Game start()
  {
    if (screen == null) {
      org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "Emu" });
      screen = Image.createImage(240, 320);
    }
    game = new Game();
    return game;
  }

  public static void tick(int n)
  {
    Graphics g = screen.getGraphics();
    for (int i = 0; i < n; i++) {
      game.tick();
      game.paint(g);
    }
  }

  /** Presses and releases a key, then runs a tick. */
  public static void key(int code)
  {
    game.keyPressed(code);
    game.keyReleased(code);
    tick(1);
  }

  public static void tap(int x, int y)
  {
    game.pointerPressed(x, y);
    game.pointerReleased(x, y);
    tick(1);
  }

  /** Ticks until the state is s, at most n ticks; answers whether it got there. */
  public static boolean until(int s, int n)
  {
    for (int i = 0; (i < n) && ((Game.state != s) || (Game.subState == 1)); i++) {
      tick(1);
    }
    return (Game.state == s) && (Game.subState != 1);
  }

  /** From the start to play in stage 1: the story skipped, the conversation and ready passed. */
  public static GameScene play()
  {
    start();
    tick(1);
    key('0');
    until(7, 40);
    for (int i = 0; (i < 40) && (Game.state != 1); i++) {
      key(-5);
    }
    return scene();
  }

  /** Play in stage 1 with the player alone: no enemies, pickups or card rain; a long trail keeps the stage open. */
  public static GameScene arena()
  {
    GameScene s = play();
    s.map.lists[5] = new Sprite[0];
    s.map.lists[2] = new Sprite[0];
    put(26, 8, 0, 0, 0).ttl = 100000;
    set(s, "cardTimer", new Integer(0));
    tick(60);
    return s;
  }

  /** Play in the boss stage of that level (0..2), its boss in lists[5][0]. */
  public static GameScene bossStage(int level)
  {
    GameScene s = play();
    set(s, "cardTimer", new Integer(0));
    set(s, "stageStep", new Integer(6));
    Game.setVar(0, level);
    Game.switchTo(2);
    tick(1);
    key(-5);
    return s;
  }

  /** A sprite of that kind at (x, y) px in anim, added to list. */
  public static Sprite put(int kind, int list, int x, int y, int anim)
  {
    Sprite s = scene().map.types[kind].spawn();
    s.setPosition(x, y);
    s.setAnim(anim, 0);
    scene().map.add(list, s);
    return s;
  }

  /** Holds a key for n ticks. */
  public static void hold(int code, int n)
  {
    game.keyPressed(code);
    tick(n);
    game.keyReleased(code);
  }

  public static void tapBubble(int id)
  {
    for (int i = 0; i < Game.bubbles.length; i++) {
      Bubble b = Game.bubbles[i];
      if (b.id == id) {
        tap(b.x + 2, b.y + 2);
        return;
      }
    }
    throw new AssertionError("no bubble " + id);
  }

  /** Presses a key from another thread while a modal loop (Util.pick) runs. */
  public static void later(final int code)
  {
    new Thread() {
      public void run()
      {
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        game.keyPressed(code);
        game.keyReleased(code);
      }
    }.start();
  }

  public static int i(String name)
  {
    return ((Integer)get(scene(), name)).intValue();
  }

  public static GameScene scene()
  {
    return (GameScene)Game.scene;
  }

  public static Object get(Object o, String name)
  {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void set(Object o, String name, Object v)
  {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.set(o, v);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static int pixel(int x, int y)
  {
    int[] px = new int[1];
    screen.getRGB(px, 0, 1, x, y, 1, 1);
    return px[0] & 0xFFFFFF;
  }
}
