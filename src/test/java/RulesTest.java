/*
 * Checks the engine pieces the jobs rest on one at a time, mostly against stage 1's TileMap loaded
 * directly without a running scene. Each test still calls Emu.start first, which brings the
 * emulator up once and gives a fresh Game with its static key, bubble, popup and record state.
 * Positions are in px, and velocities in 1/64 px: a velY of -64 * 40 moves a sprite from y 300 to
 * 260.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/** The engine rules the jobs rest on: tiles, hits, boxes, stages, panels, paks, keys, bubbles, the popup. */
public class RulesTest
{
  /**
   * Stage 1 loaded with loadStage(1, 100, 90) and built by load(), with nothing added to its
   * lists.
   */
  private static TileMap stageOne()
  {
    Emu.start();
    TileMap map = new TileMap();
    map.loadStage(1, 100, 90);
    map.load();
    return map;
  }

  private static Sprite at(TileMap map, int kind, int x, int y)
  {
    Sprite s = map.types[kind].spawn();
    s.setPosition(x, y);
    return s;
  }

  /**
   * Kind 7 at x 28 falling 100 px from y 200 lands on the platform at y 215, with result 1 and
   * velY cleared. Rising 40 px from y 300, it passes through to 260; a 4 px drop from 280 reaches
   * 284. At y 312 it is pushed up to 311.
   */
  @Test
  public void platformsHoldFromAboveOnlyAndSolidsStopEverySide()
  {
    TileMap map = stageOne();
    Sprite s = at(map, 7, 28, 200);
    s.velY = 64 * 100;
    assertEquals(1, map.collide(s, null, false));
    assertEquals(215, s.y);
    assertEquals(0, s.velY);
    s.setPosition(28, 300);
    s.velY = -64 * 40;
    assertEquals(0, map.collide(s, null, false));
    assertEquals(260, s.y);
    s.setPosition(28, 280);
    s.velY = 64 * 4;
    assertEquals(0, map.collide(s, null, false));
    assertEquals(284, s.y);
    s.setPosition(28, 312);
    assertEquals(1, map.collide(s, null, false));
    assertEquals(311, s.y);
    // With 30 tiles a row, these are columns 0 and 29 of row 38. A 20 px move left then stops at x
    // 16 with bit 2, and a move right stops at x 224 with bit 4.
    short[] tiles = (short[])Emu.get(map, "tiles");
    tiles[38 * 30] = tiles[38 * 30 + 29] = 2;
    s.setPosition(20, 311);
    s.velX = -64 * 20;
    s.velY = 0;
    assertEquals(2, map.collide(s, null, false) & 6);
    assertEquals(16, s.x);
    s.setPosition(220, 311);
    s.velX = 64 * 20;
    assertEquals(4, map.collide(s, null, false) & 6);
    assertEquals(224, s.x);
    // collideOffset with its last argument true adds accelY to velY, 0 + 96 = 96, and clears
    // accelY.
    s.accelY = 96;
    map.collideOffset(s, null, true, 0, 0);
    assertEquals(96, s.velY);
    assertEquals(0, s.accelY);
  }

  /**
   * list[0] is s itself and is skipped; list[1] overlaps but is invisible, list[2] overlaps and
   * list[3] at x 160 does not. Hits are list indices: {1, 2}, {2} visible only, {1} first only,
   * and {2} with 1 in place of -1.
   */
  @Test
  public void hitsSkipTheSpriteItselfAndObeyFirstOnlyAndVisibleOnly()
  {
    TileMap map = stageOne();
    Sprite s = at(map, 7, 100, 100);
    Sprite[] list = { s, at(map, 7, 105, 100), at(map, 7, 95, 100), at(map, 7, 160, 100) };
    list[1].visible = false;
    assertArrayEquals(new byte[] { 1, 2 }, map.findHits(s, 2, list, 1, -1, false, false));
    assertArrayEquals(new byte[] { 2 }, map.findHits(s, 2, list, 1, -1, false, true));
    assertArrayEquals(new byte[] { 1 }, map.findHits(s, 2, list, 1, -1, true, false));
    assertArrayEquals(new byte[] { 2 }, map.findHits(s, 2, list, 1, 1, false, false));
    assertFalse(TileMap.overlaps(s, 0, list[1], 0, true));
    assertTrue(TileMap.overlaps(s, 0, list[1], 0, false));
  }

  /**
   * Turning by 2 gives dir 6 and mirrors box 2's left edge about the sprite's x to -left - width;
   * turning by 2 again restores it.
   */
  @Test
  public void boxesMirrorWhileTheSpriteFacesLeft()
  {
    TileMap map = stageOne();
    Sprite p = at(map, 0, 50, 50);
    int left = p.box.left(2);
    int width = p.box.width(2);
    p.turnBy(2);
    assertEquals(6, p.dir);
    assertEquals(-left - width, p.box.left(2));
    p.turnBy(2);
    assertEquals(left, p.box.left(2));
  }

  /**
   * kick(0, 8, 2) lasts two draws: on the first, the floor pixel at y 316 reads 0; on the second,
   * the floor shows at y 308; on the third, it is back at 316 and 308 is empty.
   */
  @Test
  public void aKickShakesTheDrawnViewForItsTicksOnly()
  {
    TileMap map = stageOne();
    map.camera.setBounds(240, 320);
    Graphics g = Emu.screen.getGraphics();
    map.draw(g);
    int floor = Emu.pixel(100, 316);
    assertTrue(floor != 0);
    map.camera.kick(0, 8, 2);
    map.draw(g);
    assertEquals(0, Emu.pixel(100, 316));
    map.draw(g);
    assertEquals(floor, Emu.pixel(100, 308));
    map.draw(g);
    assertEquals(floor, Emu.pixel(100, 316));
    assertEquals(0, Emu.pixel(100, 308));
  }

  /**
   * stepToLast answers false until frame reaches the last of animation 0's frames, then true.
   * stepLooping wraps from last to 0 and stepBackLooping from 0 to last.
   */
  @Test
  public void spritesStepThroughTheirFrames()
  {
    TileMap map = stageOne();
    Sprite e = at(map, 17, 0, 0);
    int last = e.frames[0].length - 1;
    for (int i = 0; i < last; i++) {
      assertFalse(e.stepToLast());
    }
    assertTrue(e.stepToLast());
    assertEquals(last, e.frame);
    e.stepLooping();
    assertEquals(0, e.frame);
    e.stepBackLooping();
    assertEquals(last, e.frame);
  }

  /**
   * Row 0 is the header 30, 40, 8, 8, and row 1 holds 30 × 40 = 1200 tiles; every further row is a
   * spawn.
   */
  @Test
  public void stagesKeepTheirBudgetAndGiveUpFoundSpawnsOnce()
  {
    TileMap map = stageOne();
    short[][] all = map.loadStage(1, 100, 90);
    assertArrayEquals(new short[] { 30, 40, 8, 8 }, all[0]);
    assertEquals(1200, all[1].length);
    assertEquals(2, map.tileAt(0, 39));
    int spawns = all.length - 2;
    // Budget 50 keeps half the spawn rows, within one, and a third argument of 3 leaves 2 + 3
    // rows.
    assertEquals(2 + spawns / 2, map.loadStage(1, 50, 90).length, 1);
    assertEquals(5, map.loadStage(1, 100, 3).length);
    // A full 240 × 320 view holds every spawn: 30 × 8 by 40 × 8 px. The first findSpawns returns
    // them all, and the second returns none.
    map.setSpawns(all, 2);
    assertEquals(spawns, map.findSpawns(0, 0, 240, 320).length);
    assertEquals(0, map.findSpawns(0, 0, 240, 320).length);
  }

  /**
   * removeAt drops list 5's index 1; remove with list 4, which doesn't hold a, changes nothing;
   * despawn finds a in list 5.
   */
  @Test
  public void listsRemoveByIndexByListOrFromAnyList()
  {
    TileMap map = stageOne();
    Sprite a = at(map, 7, 0, 0);
    Sprite b = at(map, 7, 0, 0);
    Sprite c = at(map, 7, 0, 0);
    map.add(5, a);
    map.add(5, b);
    map.add(5, c);
    map.removeAt(5, 1);
    assertArrayEquals(new Sprite[] { a, c }, map.lists[5]);
    map.remove(4, a);
    assertEquals(2, map.lists[5].length);
    map.despawn(a);
    assertArrayEquals(new Sprite[] { c }, map.lists[5]);
  }

  @Test
  public void panelsPageByKeyAndAreDoneAfterTheLastPage()
  {
    Emu.start();
    Graphics g = Emu.screen.getGraphics();
    // An empty panel is done at once, and so is one shown an empty string.
    Panel p = new Panel(0, 60, Game.lineHeight, -1, 0, 0, 0);
    assertTrue(p.isDone());
    p.charDelay = 10000;
    p.show("one two three four five six seven");
    int pages = 0;
    // Each round presses '1', polls and draws once; with charDelay at 10000, the seven words take
    // at least 6 rounds before isDone.
    for (int i = 0; (i < 40) && (!p.isDone()); i++) {
      Emu.game.keyPressed('1');
      Game.pollKeys();
      p.draw(g, 0, 0, 240, 320, 0);
      pages++;
    }
    assertTrue(p.isDone());
    assertTrue(pages >= 6);
    p.show("");
    assertTrue(p.isDone());
  }

  @Test
  public void paksReadTextAndImagesByEntry()
  {
    Emu.start();
    // Entry 2 of s.pak is text whose lines split into the three menu rows; joinLines drops '\r'
    // before joining with spaces.
    String[] menu = Util.split(Util.readText("/s.pak", 2), '\n');
    assertArrayEquals(new String[] { "17 Resume", "5 Restart level", "1 New game" }, menu);
    assertEquals("a b c", Util.joinLines("a\nb\r\nc"));
    Util.loadPak("/gameImage.pak");
    assertTrue(Util.frame(42).getWidth() > 0);
    Util.closePak();
    assertEquals(2, Util.grow(new short[][] { { 1 } }, 0, 1).length);
  }

  /**
   * A press and release between polls still reads as pressed at the next poll and is gone at the
   * one after. A key held across two polls is down but no longer pressed. isPressed takes a mask:
   * '2' matches 4100 but not 4096, so its bit is 4.
   */
  @Test
  public void keysLatchUntilTheNextPollAndHoldWhileDown()
  {
    Emu.start();
    Emu.game.keyPressed('5');
    Emu.game.keyReleased('5');
    Game.pollKeys();
    assertTrue(Game.isPressed(262176));
    assertFalse(Game.isDown(-1));
    Game.pollKeys();
    assertFalse(Game.isPressed(-1));
    Emu.game.keyPressed(-3);
    Game.pollKeys();
    Game.pollKeys();
    assertFalse(Game.isPressed(16530));
    assertTrue(Game.isDown(16530));
    Emu.game.keyReleased(-3);
    Emu.game.keyPressed('2');
    Game.pollKeys();
    assertTrue(Game.isPressed(4100));
    assertFalse(Game.isPressed(4096));
  }

  /**
   * A second PAUSE bubble replaces the first; 20 × 10 is centred in 240 × 320 at x = (240 - 20) /
   * 2 = 110 and y = (320 - 10) / 2 = 155.
   */
  @Test
  public void bubblesReplaceByIdAnswerTapsOnceAndAreConsumed()
  {
    Emu.start();
    Game.bubbles = new Bubble[0];
    Game.addBubble(new Bubble(Bubble.PAUSE, null), 20, 10, 0, 0, 240, 320, 40);
    Bubble b = new Bubble(Bubble.PAUSE, null);
    Game.addBubble(b, 20, 10, 0, 0, 240, 320, 3);
    assertEquals(1, Game.bubbles.length);
    assertEquals(110, b.x);
    assertEquals(155, b.y);
    // A tap at (115, 160) falls inside that bubble: for one poll it reads as the PAUSE key and as
    // bubble 0 tapped.
    Emu.game.pointerPressed(115, 160);
    Game.pollKeys();
    assertTrue(Game.justPressed(Bubble.PAUSE));
    assertTrue(Game.bubbleTapped(0));
    assertFalse(Game.bubbleTapped(1));
    Game.pollKeys();
    assertFalse(Game.justPressed(Bubble.PAUSE));
    Game.removeBubble(Bubble.PAUSE);
    assertEquals(0, Game.bubbles.length);
  }

  /**
   * UP moves popupRow to 2 with no command yet; FIRE answers 1 and -7 answers -2, and each answer
   * is read only once.
   */
  @Test
  public void thePopupMovesAnswersItsCommandOrBack()
  {
    Emu.start();
    Game.openMenu(2, 0, 0);
    Emu.game.keyPressed(-1);
    Game.pollKeys();
    assertEquals(0, Game.pollCommand());
    assertEquals(2, Game.popupRow);
    Emu.game.keyPressed(-5);
    Game.pollKeys();
    assertEquals(1, Game.pollCommand());
    Emu.game.keyPressed(-7);
    Game.pollKeys();
    assertEquals(-2, Game.pollCommand());
    Game.pollKeys();
    assertEquals(0, Game.pollCommand());
  }

  /**
   * Spawner(0, 1, 900).run() raises variable 1 of group 0 from 500 to 900 and leaves variable 0 at
   * 2.
   */
  @Test
  public void theSpawnerKeepsOnlyBeatenBests()
  {
    Emu.start();
    Game.loadRecords();
    Game.select(0);
    Game.setVar(0, 2);
    Game.setVar(1, 500);
    new Spawner(0, 1, 900).run();
    Game.select(0);
    assertEquals(2, Game.getVar(0));
    assertEquals(900, Game.getVar(1));
  }
}
