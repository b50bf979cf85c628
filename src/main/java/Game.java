import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The screen and the engine: the tick loop, state entry, fades, flash, keys, touch bubbles, the
 * popup menu and the saved records. Its state is static; one instance is the canvas.
 */
public class Game
  extends Canvas
  implements Runnable
{
  public static Game instance;
  public static int width;
  public static int height;
  public static int lineHeight;
  public static Scene scene;
  public static int state;
  public static int subState;
  public static boolean redraw;
  public static boolean paused;
  public static boolean ready;
  public static boolean flashOn = true;
  public static int flashColor = -16777216;
  public static Bubble[] bubbles = new Bubble[0];
  public static byte[][] popup;
  /** Counts pollKeys calls, so a panel takes one key press once. */
  public static int polls;
  /** The highlighted popup row. */
  public static int popupRow;

  private static final int FADE = 4;
  private static int entered = -1;
  private static int down;
  private static int pressed;
  private static int held;
  private static int tapIds;
  private static int tapIndices;
  private static int tapRow = -1;
  private static int ids;
  private static int indices;
  private static int row = -1;
  private static int popupY;
  private static int fadeScreen;
  private static int fadeTick;
  private static int flashTicks;
  private static int flash = -1;
  private static int[][] records = new int[2][16];
  private static int selected = 1;

  public Game()
  {
    instance = this;
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
    lineHeight = Util.SMALL.getHeight();
    subState = down = pressed = tapIds = tapIndices = 0;
    flash = tapRow = -1;
    flashColor = -16777216;
    open(2);
    enter();
  }

  public void run()
  {
    while (true) {
      long start = System.currentTimeMillis();
      tick();
      try {
        Thread.sleep(Math.max(1, 60 - (System.currentTimeMillis() - start)));
      }
      catch (InterruptedException e) {
      }
    }
  }

  /**
   * One tick of the loop: keys; unless a fade is closing, state entry, tickLogic and state entry
   * again (so draw never meets a state whose update has not run), effects and flash aging; the
   * fade; repaint.
   */
  public void tick()
  {
    pollKeys();
    if ((subState == 1) && (fadeTick >= FADE)) {
      open(fadeScreen);
      subState = 2;
      fadeTick = 0;
    }
    if (subState != 1) {
      enter();
      scene.tickLogic();
      enter();
      Overlay.age();
      if (flash >= 0) {
        flash--;
      }
    }
    if ((subState != 0) && (++fadeTick >= FADE) && (subState == 2)) {
      subState = 0;
    }
    repaint();
    serviceRepaints();
  }

  private static void enter()
  {
    while (state != entered) {
      entered = state;
      bubbles = new Bubble[0];
      scene.update();
    }
  }

  /**
   * Reads the store, then opens screen 2 (the story, whose end commits record 1) or else the play
   * screen at the newest unlocked level.
   */
  private static void open(int screen)
  {
    scene = new GameScene();
    loadRecords();
    if (screen == 2) {
      state = 8;
    }
    else {
      select(1);
      setVar(0, Math.max(0, getVar(1)));
    }
  }

  protected void paint(Graphics g)
  {
    if (redraw) {
      clear(g, -16777216);
    }
    scene.draw(g);
    g.setClip(0, 0, width, height);
    for (int i = 0; i < bubbles.length; i++) {
      g.drawImage(bubbles[i].image, bubbles[i].x, bubbles[i].y, 20);
    }
    if ((flashOn) && (flash >= 0)) {
      clear(g, flashColor);
    }
    if (subState != 0) {
      g.setColor(flashColor & 0xFFFFFF);
      g.fillRect(0, 0, width, height * (subState == 1 ? fadeTick : FADE - fadeTick) / FADE);
    }
  }

  private int bit(int keyCode)
  {
    if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
      return 1 << keyCode - KEY_NUM0;
    }
    switch (keyCode)
    {
    case KEY_STAR: return 1024;
    case KEY_POUND: return 2048;
    case -6: return 65536;
    case -7: return 131072;
    case -8: return 1048576;
    }
    switch (getGameAction(keyCode))
    {
    case UP: return 4096;
    case DOWN: return 8192;
    case LEFT: return 16384;
    case RIGHT: return 32768;
    case FIRE: return 262144;
    }
    return 0;
  }

  protected void keyPressed(int keyCode)
  {
    int b = bit(keyCode);
    down |= b;
    pressed |= b;
  }

  protected void keyReleased(int keyCode)
  {
    down &= ~bit(keyCode);
  }

  /** A tap: key bit 27, the bubbles under the point and the popup row, seen at the next poll. */
  protected void pointerPressed(int x, int y)
  {
    down |= 1 << 27;
    pressed |= 1 << 27;
    for (int i = 0; i < bubbles.length; i++) {
      Bubble b = bubbles[i];
      if ((x >= b.x) && (x < b.x + b.width) && (y >= b.y) && (y < b.y + b.height)) {
        tapIds |= 1 << b.id;
        tapIndices |= 1 << i;
      }
    }
    if (popup != null) {
      int top = popupTop();
      if ((x >= 20) && (x < width - 20) && (y >= top) && (y < top + popup.length * lineHeight)) {
        tapRow = (y - top) / lineHeight;
      }
    }
  }

  protected void pointerReleased(int x, int y)
  {
    down &= ~(1 << 27);
  }

  private static int popupTop()
  {
    return (height - popup.length * lineHeight >> 1) + popupY;
  }

  public static void init()
  {
    state = 0;
    entered = -1;
    popup = null;
    bubbles = new Bubble[0];
    paused = false;
    Overlay.reset();
    redraw = true;
    records = new int[2][16];
    selected = 1;
    ready = false;
  }

  /** Sets state s; the loop enters it once the running update or tickLogic returns. */
  public static void switchTo(int s)
  {
    state = s;
  }

  public static void jumpTo(int s)
  {
    bubbles = new Bubble[0];
    state = s;
    entered = s;
    scene.update();
  }

  /** Closes the screen in flashColor, opens screen, then reopens it; ignored while a fade runs. */
  public static void fadeTo(int screen)
  {
    if (subState == 0) {
      fadeScreen = screen;
      subState = 1;
      fadeTick = 0;
    }
  }

  public static void pollKeys()
  {
    held = pressed;
    pressed = 0;
    ids = tapIds;
    tapIds = 0;
    indices = tapIndices;
    tapIndices = 0;
    row = tapRow;
    tapRow = -1;
    polls++;
  }

  public static boolean isPressed(int mask)
  {
    return (held & mask) != 0;
  }

  public static boolean isDown(int mask)
  {
    return (down & mask) != 0;
  }

  public static void addBubble(Bubble b, int w, int h, int x, int y, int areaW, int areaH, int anchor)
  {
    b.width = w;
    b.height = h;
    b.x = Util.align(x, areaW, w, anchor, Graphics.HCENTER, Graphics.RIGHT);
    b.y = Util.align(y, areaH, h, anchor, Graphics.VCENTER, Graphics.BOTTOM);
    int n = bubbles.length;
    for (int i = 0; i < n; i++) {
      if (bubbles[i].id == b.id) {
        bubbles[i] = b;
        return;
      }
    }
    Bubble[] a = new Bubble[n + 1];
    System.arraycopy(bubbles, 0, a, 0, n);
    a[n] = b;
    bubbles = a;
  }

  public static boolean justPressed(int id)
  {
    return (ids & 1 << id) != 0;
  }

  public static boolean bubbleTapped(int i)
  {
    return (i < bubbles.length) && ((indices & 1 << i) != 0);
  }

  public static void removeBubble(int id)
  {
    Vector kept = new Vector();
    for (int i = 0; i < bubbles.length; i++) {
      if (bubbles[i].id != id) {
        kept.addElement(bubbles[i]);
      }
    }
    bubbles = new Bubble[kept.size()];
    kept.copyInto(bubbles);
  }

  /** Fills the popup from the lines `command label` of s.pak entry record. */
  public static void openMenu(int record, int selected, int offsetY)
  {
    String[] lines = Util.split(Util.readText("/s.pak", record), '\n');
    popup = new byte[lines.length][];
    try {
      for (int i = 0; i < lines.length; i++) {
        String s = lines[i].trim();
        int space = s.indexOf(' ');
        popup[i] = Util.row(Integer.parseInt(s.substring(0, space)), s.substring(space + 1));
      }
    }
    catch (Exception e) {
    }
    popupRow = selected;
    popupY = offsetY;
    bubbles = new Bubble[0];
  }

  /** UP/DOWN move; confirm or a tapped row answers its command, the back keys -2, else 0. */
  public static int pollCommand()
  {
    int n = popup.length;
    if (isPressed(4100)) {
      popupRow = (popupRow + n - 1) % n;
    }
    if (isPressed(8448)) {
      popupRow = (popupRow + 1) % n;
    }
    if (row >= 0) {
      popupRow = row;
    }
    if ((row >= 0) || (isPressed(327712))) {
      return popup[popupRow][0];
    }
    return isPressed(1179648) ? -2 : 0;
  }

  public static void closePopup()
  {
    popup = null;
    popupY = 0;
  }

  public static void drawPopup(Graphics g)
  {
    int top = popupTop();
    g.setColor(0x202040);
    g.fillRect(16, top - 4, width - 32, popup.length * lineHeight + 8);
    g.setColor(0xFFFFFF);
    g.drawRect(16, top - 4, width - 33, popup.length * lineHeight + 7);
    g.setFont(Util.SMALL);
    try {
      for (int i = 0; i < popup.length; i++) {
        if (i == popupRow) {
          g.setColor(0x4060C0);
          g.fillRect(20, top + i * lineHeight, width - 40, lineHeight);
        }
        g.setColor(0xFFFFFF);
        g.drawString(new String(popup[i], 1, popup[i].length - 1, "UTF-8"), width >> 1, top + i * lineHeight, 17);
      }
    }
    catch (Exception e) {
    }
  }

  public static void setPaused(boolean b)
  {
    paused = b;
  }

  public static void setFlashTicks(int n)
  {
    flashTicks = n;
  }

  public static void startFlash()
  {
    flash = flashTicks;
  }

  public static void clear(Graphics g, int argb)
  {
    g.setColor(argb & 0xFFFFFF);
    g.fillRect(0, 0, width, height);
  }

  public static void select(int r)
  {
    selected = r;
  }

  public static int getVar(int i)
  {
    return records[selected][i];
  }

  public static void setVar(int i, int v)
  {
    records[selected][i] = v;
  }

  /** Writes record r (record id r + 1 of the store) as it is in memory. */
  public static void commit(int r)
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < 16; i++) {
        out.writeInt(records[r][i]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("save", true);
      while (store.getNextRecordID() <= r + 1) {
        store.addRecord(data, 0, 64);
      }
      store.setRecord(r + 1, data, 0, 64);
      store.closeRecordStore();
    }
    catch (Exception e) {
    }
  }

  public static void loadRecords()
  {
    records = new int[2][16];
    try {
      RecordStore store = RecordStore.openRecordStore("save", true);
      for (int r = 0; r < 2; r++) {
        try {
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(r + 1)));
          int[] vars = new int[16];
          for (int i = 0; i < 16; i++) {
            vars[i] = in.readInt();
          }
          records[r] = vars;
        }
        catch (Exception e) {
        }
      }
      store.closeRecordStore();
    }
    catch (Exception e) {
    }
    ready = true;
  }

  /** Sets var i of record 0, the record kept across new games. */
  public static void setKeptVar(int i, int v)
  {
    records[0][i] = v;
  }

  /** Adds {type, ticks, x1, y1, x2, y2, argb}; type 1 is a line in map pixels. */
  public static void addEffect(int[] effect)
  {
    Overlay.effects.addElement(effect);
  }

  public static void drawLayer(Graphics g)
  {
    Overlay.draw(g);
  }

  public static void scrollBy(int dx, int dy)
  {
    Overlay.originX += dx;
    Overlay.originY += dy;
  }
}
