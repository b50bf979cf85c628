/*
 * Runs the real Game headless through Emu, one behaviour per test, from a fresh Game on the story
 * screen, state 8, through the conversation, state 4, the ready state, 7, and play, state 1. Tests
 * read and write GameScene's private fields by reflection with Emu.get, Emu.set and Emu.i. Many of
 * them empty map lists 5 and 2 so that only the sprites they place act. Waiting loops are bounded
 * by a tick count and stop once the awaited state arrives, so a stuck game fails the next
 * assertion instead of hanging the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** One test a job of the design, through the real Game and GameScene. */
public class JobsTest
{
  /**
   * Game key codes sent to keyPressed; digit keys such as '0', '1' and '4' are sent as their
   * character codes.
   */
  private static final int UP = -1;
  private static final int DOWN = -2;
  private static final int RIGHT = -4;
  private static final int FIRE = -5;

  /**
   * One tick, then '0', starts a fade with subState 1 that opens state 4 in subState 2. FIRE pages
   * on until state 7, where the player is hidden and scrollX grows by exactly 1 each tick. One
   * more FIRE enters play at stageStep 1 with enemies already in list 5.
   */
  @Test
  public void startShowsTheStoryThenFadesIntoStageOneReadyThenPlay()
  {
    Emu.start();
    assertEquals(8, Game.state);
    Emu.tick(1);
    Emu.key('0');
    assertEquals(1, Game.subState);
    assertTrue(Emu.until(4, 10));
    assertEquals(2, Game.subState);
    for (int i = 0; (i < 30) && (Game.state == 4); i++) {
      Emu.key(FIRE);
    }
    assertEquals(7, Game.state);
    GameScene s = Emu.scene();
    assertFalse(s.player.visible);
    int scroll = GameScene.scrollX;
    Emu.tick(1);
    assertEquals(scroll + 1, GameScene.scrollX);
    Emu.key(FIRE);
    assertEquals(1, Game.state);
    assertEquals(1, Emu.i("stageStep"));
    assertTrue(s.map.lists[5].length > 0);
  }

  /**
   * The arena player stands at y 311; holding '4' for 3 ticks faces it dir 6 and moves it left.
   */
  @Test
  public void playerWalksAndJumpsUpThroughAPlatformOntoIt()
  {
    GameScene s = Emu.arena();
    Sprite p = s.player;
    assertEquals(311, p.y);
    int x = p.x;
    Emu.hold('4', 3);
    assertEquals(6, p.dir);
    assertTrue(p.x < x);
    // RIGHT is held one tick at a time, so the walk stops at the first x of 164 or more, at most
    // 40 ticks.
    for (int i = 0; (i < 40) && (p.x < 164); i++) {
      Emu.hold(RIGHT, 1);
    }
    assertEquals(2, p.dir);
    // UP starts anim 2; 20 ticks later the player rests on the platform at y 279, back in anim 0.
    Emu.hold(UP, 1);
    assertEquals(2, p.anim);
    Emu.tick(20);
    assertEquals(279, p.y);
    assertEquals(0, p.anim);
  }

  /**
   * Kind 7 in anim 1 at (180, 279) walks right, dir 2, until a trigger turns it to dir 6 within 30
   * ticks. Three ticks later it is still at y 279 and left of x 220.
   */
  @Test
  public void enemyWalksAndTurnsAtATrigger()
  {
    GameScene s = Emu.arena();
    Sprite e = Emu.put(7, 5, 180, 279, 1);
    Emu.tick(1);
    assertTrue(e.x > 180);
    for (int i = 0; (i < 30) && (e.dir == 2); i++) {
      Emu.tick(1);
    }
    assertEquals(6, e.dir);
    Emu.tick(3);
    assertEquals(279, e.y);
    assertTrue(e.x < 220);
  }

  @Test
  public void snowCoversAnEnemyThenTheBallIsPushedKickedAndRolls()
  {
    // FIRE stays pressed while the enemy at x 160, facing the player with dir 6, is snowed over
    // until anim 13. Walking RIGHT into it then puts the player in anim 8 and the ball in anim 14,
    // and it moves right.
    GameScene s = Emu.arena();
    Sprite e = Emu.put(7, 5, 160, 311, 0);
    e.dir = 6;
    Emu.game.keyPressed(FIRE);
    for (int i = 0; (i < 120) && (e.anim != 13); i++) {
      Emu.tick(1);
    }
    Emu.game.keyReleased(FIRE);
    assertEquals(13, e.anim);
    Emu.game.keyPressed(RIGHT);
    for (int i = 0; (i < 30) && (s.player.anim != 8); i++) {
      Emu.tick(1);
    }
    assertEquals(14, e.anim);
    int x = e.x;
    Emu.tick(3);
    Emu.game.keyReleased(RIGHT);
    assertTrue(e.x > x);
    // Kind 8 sits ahead of the ball before the kick. After one FIRE the ball is in anim 15 and the
    // score is 10 higher. Within 12 ticks its params[1] is below 8, it faces dir 6 and this sprite
    // is in anim 9.
    Sprite other = Emu.put(8, 5, 226, 311, 0);
    int score = Emu.i("score");
    Emu.hold(FIRE, 1);
    assertEquals(15, e.anim);
    assertEquals(score + 10, Emu.i("score"));
    Emu.tick(12);
    assertTrue(e.params[1] < 8);
    assertEquals(6, e.dir);
    assertEquals(9, other.anim);
  }

  /**
   * Kind 27 placed on the player in list 2 is collected on the next tick: counters[0] becomes 1,
   * the score rises by 100 and list 2 is left empty.
   */
  @Test
  public void pickupsChangeFormAndAFullLetterSetGivesALife()
  {
    GameScene s = Emu.arena();
    Sprite p = s.player;
    int score = Emu.i("score");
    Emu.put(27, 2, p.x, p.y, 0);
    Emu.tick(1);
    assertEquals(1, p.counters[0]);
    assertEquals(score + 100, Emu.i("score"));
    assertEquals(0, s.map.lists[2].length);
    // 31 has bits 0 to 4 set; within 2 ticks kind 2 in anim 5 clears collectedBits to 0 and life
    // reads 4.
    s.collectedBits = 31;
    Emu.put(2, 2, p.x, p.y, 5);
    Emu.tick(2);
    assertEquals(0, s.collectedBits);
    assertEquals(4, Emu.i("life"));
  }

  /**
   * An enemy on the player puts it in anim 5 on the next tick. Within 60 ticks a new player object
   * takes its place in anim 6 with life 2, and its visible flag flips from one tick to the next.
   */
  @Test
  public void anEnemysTouchKillsThePlayerWhoRespawnsBlinking()
  {
    GameScene s = Emu.arena();
    Sprite p = s.player;
    Emu.put(7, 5, p.x, p.y, 0);
    Emu.tick(1);
    assertEquals(5, p.anim);
    for (int i = 0; (i < 60) && (s.player == p); i++) {
      Emu.tick(1);
    }
    assertNotSame(p, s.player);
    assertEquals(6, s.player.anim);
    assertEquals(2, Emu.i("life"));
    boolean seen = s.player.visible;
    Emu.tick(1);
    assertTrue(seen != s.player.visible);
    // An enemy shot held in at the map's edge on the tick it meets the player goes, and only it.
    s.player.setPosition(236, s.player.y);
    // Both shots are placed 4 px above the player's y; only the one at x 238 reaches the player at
    // x 236.
    Sprite edge = Emu.put(5, 6, 238, s.player.y - 4, 0);
    Sprite other = Emu.put(5, 6, 120, s.player.y - 4, 0);
    Emu.tick(1);
    assertFalse(Arrays.asList(s.map.lists[6]).contains(edge));
    assertTrue(Arrays.asList(s.map.lists[6]).contains(other));
  }

  /**
   * With cardTimer 0 and lists 5 and 2 empty, the stage clears by itself: after 16 ticks the
   * player shows anim 11, and the scene reaches stage 2's ready state with new enemies in list 5.
   * loadRecords then reads the score of 70 back as variable 3.
   */
  @Test
  public void aClearedStageLiftsThePlayerOffAndLoadsTheNextOneSaved()
  {
    GameScene s = Emu.play();
    Emu.set(s, "cardTimer", new Integer(0));
    Emu.set(s, "score", new Integer(70));
    s.map.lists[5] = new Sprite[0];
    s.map.lists[2] = new Sprite[0];
    Emu.tick(16);
    assertEquals(11, s.player.anim);
    assertTrue(Emu.until(7, 120));
    assertEquals(2, Emu.i("stageStep"));
    assertTrue(s.map.lists[5].length > 0);
    Game.loadRecords();
    assertEquals(70, Game.getVar(3));
  }

  @Test
  public void aDefeatedBossEndsTheLevelIntoTheNextLevel()
  {
    GameScene s = Emu.play();
    Emu.set(s, "cardTimer", new Integer(0));
    Emu.set(s, "stageStep", new Integer(5));
    // Variable 0 is set and read while select(0) is in effect; select(1) restores the other group
    // afterwards.
    Game.select(0);
    Game.setVar(0, 0);
    Game.select(1);
    s.map.lists[5] = new Sprite[0];
    s.map.lists[2] = new Sprite[0];
    // Clearing stageStep 5 leads to the boss stage at stageStep 6, with kind 11 in lists[5][0].
    assertTrue(Emu.until(7, 200));
    assertEquals(6, Emu.i("stageStep"));
    Emu.key(FIRE);
    Sprite boss = s.map.lists[5][0];
    assertEquals(11, boss.kind);
    // With counters[0] at 1, the kind 1 sprite placed 10 px above the boss in list 4 puts it in
    // anim 8 on the next tick, and pixel (120, 100) turns white.
    boss.counters[0] = 1;
    Emu.put(1, 4, boss.x, boss.y - 10, 0);
    Emu.tick(1);
    assertEquals(8, boss.anim);
    assertEquals(0xFFFFFF, Emu.pixel(120, 100));
    s.map.lists[2] = new Sprite[0];
    // List 2 is emptied after every tick, so nothing dropped meanwhile is collected; the scene
    // gets up to 400 ticks to be replaced.
    for (int i = 0; (i < 400) && (Game.scene == s); i++) {
      Emu.tick(1);
      s.map.lists[2] = new Sprite[0];
    }
    // The next level opens in state 4 with levelIndex 1, the old scene's score stored as variable
    // 5 and variable 0 of group 0 at 1.
    assertTrue(Emu.until(4, 20));
    assertEquals(1, Emu.i("levelIndex"));
    assertEquals(Emu.get(s, "score"), new Integer(Game.getVar(5)));
    Game.select(0);
    assertEquals(1, Game.getVar(0));
    Game.select(1);
  }

  /**
   * In level 1's boss stage, a kind 14 minion walking right from x 200 stops at x 234 in anim 9
   * and leaves list 5 within 60 more ticks.
   */
  @Test
  public void aBossMinionThatWalksToTheFloorsEndLeavesAtTheCorner()
  {
    GameScene s = Emu.bossStage(1);
    Sprite m = Emu.put(14, 5, 200, 311, 1);
    for (int i = 0; (i < 60) && (m.anim != 9); i++) {
      Emu.tick(1);
    }
    assertEquals(234, m.x);
    for (int i = 0; (i < 60) && (Arrays.asList(s.map.lists[5]).contains(m)); i++) {
      Emu.tick(1);
    }
    assertFalse(Arrays.asList(s.map.lists[5]).contains(m));
  }

  /**
   * Level 2's boss stage holds kind 15 first in list 5. Within 400 ticks it goes below x 40 and
   * then comes back at least 40 px right of its least x.
   */
  @Test
  public void theRunEndsAfterStageTwentyWithTheEndingThenANewGame()
  {
    GameScene s = Emu.bossStage(2);
    Sprite keeper = s.map.lists[5][0];
    assertEquals(15, keeper.kind);
    int least = keeper.x;
    for (int i = 0; (i < 400) && (keeper.x < least + 40); i++) {
      Emu.tick(1);
      least = Math.min(least, keeper.x);
    }
    assertTrue(least < 40);
    assertTrue(keeper.x >= least + 40);
    // Clearing this stage ends the run in state 5 with variables 13 and 0 of group 0 at 1 and 3;
    // FIRE presses, two ticks apart, then lead back to state 8.
    Emu.set(s, "cardTimer", new Integer(0));
    s.map.lists[5] = new Sprite[0];
    s.map.lists[2] = new Sprite[0];
    assertTrue(Emu.until(5, 200));
    Game.select(0);
    assertEquals(1, Game.getVar(13));
    assertEquals(3, Game.getVar(0));
    for (int i = 0; (i < 40) && (Game.state == 5); i++) {
      Emu.key(FIRE);
      Emu.tick(2);
    }
    assertTrue(Emu.until(8, 10));
  }

  /**
   * talkStep is 2 when the conversation opens, and each FIRE moves it on by at most 2 until it
   * equals talkLines.length and state 7 follows.
   */
  @Test
  public void theConversationShowsALineAKeyThenTheReadyState()
  {
    Emu.start();
    Emu.tick(1);
    Emu.key('0');
    assertTrue(Emu.until(4, 10));
    GameScene s = Emu.scene();
    assertEquals(2, s.talkStep);
    int seen = 2;
    for (int i = 0; (i < 30) && (Game.state == 4); i++) {
      Emu.key(FIRE);
      assertTrue(s.talkStep - seen <= 2);
      seen = s.talkStep;
    }
    assertEquals(s.talkLines.length, s.talkStep);
    assertEquals(7, Game.state);
    // A stage with a conversation, entered again in the same scene, starts it from its first line.
    Game.switchTo(2);
    Emu.tick(1);
    assertEquals(4, Game.state);
    assertEquals(2, s.talkStep);
  }

  /**
   * Key -6 pauses; 5 ticks of RIGHT leave the player's x unchanged, and either the RESUME bubble
   * or a second -6 unpauses.
   */
  @Test
  public void softLeftPausesAndTheResumeBubbleResumes()
  {
    GameScene s = Emu.arena();
    Emu.key(-6);
    assertTrue(Game.paused);
    int x = s.player.x;
    Emu.hold(RIGHT, 5);
    assertEquals(x, s.player.x);
    Emu.tapBubble(Bubble.RESUME);
    assertFalse(Game.paused);
    Emu.key(-6);
    assertTrue(Game.paused);
    Emu.key(-6);
    assertFalse(Game.paused);
  }

  /**
   * Key -7 opens a three-row popup, and FIRE on its first row closes it and play goes on.
   */
  @Test
  public void theMenuResumesRestartsTheLevelOrStartsANewGame()
  {
    GameScene s = Emu.arena();
    Emu.key(-7);
    assertEquals(3, Game.popup.length);
    Emu.key(FIRE);
    assertNull(Game.popup);
    assertEquals(1, Game.state);
    // After a tap on the BACK bubble, DOWN and FIRE replace the scene; later, key -8 opens a popup
    // where UP and FIRE end in state 8.
    Emu.tapBubble(Bubble.BACK);
    Emu.key(DOWN);
    Emu.key(FIRE);
    assertTrue(Emu.until(0, 6) || (Game.scene != s));
    assertNotSame(s, Game.scene);
    for (int i = 0; (i < 40) && (Game.state != 1); i++) {
      Emu.key(FIRE);
    }
    Emu.key(-8);
    assertNotNull(Game.popup);
    Emu.key(UP);
    Emu.key(FIRE);
    assertTrue(Emu.until(8, 10));
  }

  /** Play with no life left, then an enemy's touch: the game-over screen. */
  private static GameScene gameOver()
  {
    GameScene s = Emu.arena();
    Emu.set(s, "life", new Integer(0));
    Emu.put(7, 5, s.player.x, s.player.y, 0);
    assertTrue(Emu.until(6, 80));
    return s;
  }

  /**
   * 20 ticks into game over, timeLeft reads 9. CONTINUE leads to state 9, from which -7 returns to
   * 6.
   */
  @Test
  public void gameOverCountsDownAndContinueYesPlaysOn()
  {
    GameScene s = gameOver();
    Emu.tick(20);
    assertEquals(9, Emu.i("timeLeft"));
    Emu.tapBubble(Bubble.CONTINUE);
    assertEquals(9, Game.state);
    Emu.key(-7);
    assertEquals(6, Game.state);
    Emu.tapBubble(Bubble.CONTINUE);
    Emu.key(FIRE);
    // The FIRE on the next line enters Util.pick, whose loop blocks this thread until the FIRE
    // sent from another thread about 300 ms later. Play then resumes with life 3 and the player
    // visible.
    Emu.later(FIRE);
    Emu.key(FIRE);
    assertEquals(1, Game.state);
    assertEquals(3, Emu.i("life"));
    assertTrue(s.player.visible);
  }

  @Test
  public void gameOverQuitStartsANewGame()
  {
    GameScene s = gameOver();
    Emu.tapBubble(Bubble.QUIT);
    assertTrue(Emu.until(8, 10));
  }

  /**
   * After fadeTo(10) the scene freezes: 3 ticks later subState is 1 and frameCount has not moved.
   * By tick 5 subState is 2 with a new scene, and by tick 9 it is 0.
   */
  @Test
  public void aFadeFreezesTheSceneThenShowsTheStageLabelWhileReopening()
  {
    GameScene s = Emu.arena();
    Game.fadeTo(10);
    int frames = s.frameCount;
    Emu.tick(3);
    assertEquals(1, Game.subState);
    assertEquals(frames, s.frameCount);
    Emu.tick(2);
    assertEquals(2, Game.subState);
    assertNotSame(s, Game.scene);
    Emu.tick(4);
    assertEquals(0, Game.subState);
    // A flash of 2 ticks makes pixel (120, 100) read 0 on the next painted frame.
    Game.setFlashTicks(2);
    Game.startFlash();
    Emu.tick(1);
    assertEquals(0, Emu.pixel(120, 100));
  }

  /**
   * Variable 7 of group 1, committed before a second Emu.start, reads 4321 again after
   * loadRecords. Variables 2 and 1 read 3 and -1 once the story has ended.
   */
  @Test
  public void savedRecordsSurviveARestartAndTheStorysEnd()
  {
    Emu.start();
    Game.select(1);
    Game.setVar(7, 4321);
    Game.commit(1);
    Emu.start();
    Emu.tick(1);
    Emu.key('0');
    assertTrue(Emu.until(4, 10));
    Game.loadRecords();
    Game.select(1);
    assertEquals(4321, Game.getVar(7));
    assertEquals(3, Game.getVar(2));
    assertEquals(-1, Game.getVar(1));
  }
}
