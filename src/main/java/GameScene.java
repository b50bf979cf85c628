/*
 * Drives one game scene through Game.state. update() does the setup for the current state, such as
 * loading image packs, building text panels or entering a stage; tickLogic() advances one tick and
 * draw() renders the state. In play (state 1), tickLogic walks the TileMap's numbered sprite lists
 * in a fixed order: list 5 through updateEnemy, 3 (the player), 8 (trails), 9 (effects), 6 (enemy
 * shots), 4 (player shots) and 2 (pickups), and each per-sprite update moves, collides and hits
 * through shared helpers. Motion and animation chaining are table driven: startAnimAt reads
 * motionTable and stepAnim reads animTable, both indexed by sprite kind and then animation. Score,
 * life, shot upgrades, letters and the exit and card timers are fields shared by all these
 * updates, and life, score and level cross stage boundaries through Game variables written by
 * saveProgress and read back in enterStage.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
  implements Scene
{
  /**
   * Top-left corner and size of the drawing area used by draw, drawHud and the static title
   * helpers. The size is copied from Game.width and Game.height once, when the class is
   * initialized, so later changes to those are not seen here.
   */
  public static int originX = 0;
  public static int originY = 0;
  public static int screenWidth = Game.width;
  public static int screenHeight = Game.height;

  /**
   * Owns the sprite lists this class indexes by number: 2 pickups, 3 the player, 4 player shots, 5
   * the sprites updateEnemy drives, 6 enemy shots, 7 the trigger sprites checkTriggers tests, 8
   * trails and 9 effects, plus tiles, spawn slots and the camera.
   */
  public TileMap map;
  /**
   * Spawn slots turned into sprites on this stage; handleSpawn writes each recorded slot at index
   * 0 and enterStage resets it to an empty array. A slot holds the type index, tile column, tile
   * row, a facing code (3 flips the sprite) and a parameter, in that order.
   */
  public short[][] pending;
  /**
   * Current player sprite. enterStage takes it from list 3 and spawnActor(0) replaces it on
   * respawn, so code that needs the player reads it through this field.
   */
  public Sprite player;
  /**
   * Banks filled from /gameImage.pak on a fresh stage entry (enterStage with keepProgress false)
   * and reused on later entries; the game-over, story and dialogue banks are loaded by update when
   * those states are set up.
   */
  public ImageBank lifeDigitImages;
  public ImageBank scoreDigitImages;
  public ImageBank xueRenImages;
  public ImageBank hudImages;
  public ImageBank stageLabelImages;
  public ImageBank gameOverImages;
  public ImageBank buttonImages;
  public ImageBank backTileImages;
  public ImageBank talkImages;
  /**
   * Player's pixel position when its spawn slot was handled; spawnActor(0) respawns the player
   * there, shifted left by 6 for place units.
   */
  private int spawnX;
  private int spawnY;
  public Panel storyPanel;
  public Panel dialogPanel;
  /**
   * Record index in /talk.pak chosen by a kind-36 spawn slot. update in state 4 splits that record
   * into talkLines, which alternates a speaker number line and a text line, and talkStep is the
   * index of the next speaker line.
   */
  public short talkEntry;
  public short talkStep;
  public String[] talkLines;
  public Panel endingPanel;
  /**
   * Stage within the current level, starting at 1. The stage loaded is levelIndex * 7 + stageStep,
   * and updateExit puts the step back to 1 when it reaches 7 on levels other than 2.
   */
  private int stageStep = 1;
  /**
   * Level read from Game variable 0 on each stage entry and written back by saveProgress.
   */
  private int levelIndex = 0;

  /**
   * Ticks counted by updateExit while the stage is clear and the exit has not yet started.
   */
  private int idleTicks;

  // Per sprite kind and animation: movement flags followed by the velocities they use.
  public int[][][] motionTable = {
    { { 3, 0 }, { 3, 192 }, { 7, 0, -704 }, { 1 }, { 1 }, { 7, 0, 0 }, { 7, 0, 0 }, { 6, 0, 0 }, { 6, 0, 0 },
      { 6, 0, 0 }, { 7, 0, 0 }, { 6, 0, 0 }, { 3, 0 }, { 3, 384 }, { 6, 0, 0 }, { 6, 0, 0 }, { 6, 0, 0 }, { 1 },
      { 5, -704 }, { 1 }, { 7, 0, 0 }, { 6, 0, 0 }, { 6, 0, 0 } },
    null, null, null, null, null, null,
    { { 8, 0 }, { 12, 192, 0 }, { 12, 0, -704 }, { 12, -192, -704 }, { 12, 192, -704 }, { 12, 192, -1408 }, { 8, 0 },
      { 8, 0 }, { 12, 0, 0 }, { 12, 0, -704 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 },
      { 12, 0, 0 }, null, null, null, { 12, 0, 0 } },
    { { 8, 0 }, { 12, 384, 0 }, { 12, 0, -768 }, { 12, -384, -768 }, { 12, 384, -768 }, { 12, 384, -1536 }, { 8, 0 },
      { 8, 0 }, { 12, 0, 0 }, { 12, 0, -768 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 },
      { 8, 0 }, null, null, null, { 12, 0, 0 } },
    { { 8, 0 }, { 12, 256, 0 }, { 12, 0, -768 }, { 12, -256, -768 }, { 12, 256, -768 }, { 12, 256, -1536 }, { 8, 0 },
      { 8, 0 }, { 12, 0, 0 }, { 12, 0, -768 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 },
      { 8, 0 }, null, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 } },
    { { 8, 0 }, { 12, 192, 0 }, { 12, 0, -832 }, { 12, -192, -832 }, { 12, 192, -832 }, { 12, 192, -1664 }, { 8, 0 },
      { 8, 0 }, { 12, 0, 0 }, { 12, 0, -832 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 },
      { 8, 0 }, null, { 12, 0, 0 }, { 8, 0 }, { 12, 0, 0 } },
    { { 8, 0 }, null, { 12, 0, -1280 }, null, null, { 12, 0, -2560 }, { 8, 0 }, { 8, 0 }, { 12, 0, 0 }, null, null,
      null, null, null, null, null, null, { 8, 0 }, null, { 8, 0 } },
    { { 8, 0 }, { 12, 384, 0 }, { 12, 0, -768 }, { 12, -384, -768 }, { 12, 384, -768 }, { 12, 384, -1536 }, { 8, 0 },
      { 8, 0 }, { 12, 0, 0 }, { 12, 0, -768 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 },
      { 12, 0, 0 }, null, null, null, { 12, 0, 0 } },
    { { 8, 0 }, null, { 12, 0, -1280 }, null, null, { 12, 0, -2560 }, { 8, 0 }, { 8, 0 }, { 12, 0, 0 }, null, null,
      null, null, null, null, null, null, { 8, 0 }, { 8, 0 }, { 8, 0 } },
    { { 8, 0 }, { 12, 320, 0 }, { 12, 0, -704 }, { 12, -320, -704 }, { 12, 320, -704 }, { 12, 320, -1408 }, { 8, 0 },
      { 8, 0 }, { 12, 0, 0 }, { 12, 0, -704 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 },
      { 12, 0, 0 }, null, { 12, 0, 0 }, null, { 12, 0, 0 } },
    { { 8, 0 }, { 12, 192, 0 }, { 12, 0, -768 }, { 12, -192, -768 }, { 12, 192, -768 }, { 12, 192, -1536 }, { 8, 0 },
      { 8, 0 }, { 12, 0, 0 }, { 12, 0, -1536 }, null, null, null, null, null, null, null, { 12, 0, 0 }, null,
      { 12, 0, 0 } },
    { { 8, 0 }, { 12, 384, 0 }, { 12, 0, -768 }, { 12, -384, -768 }, { 12, 384, -768 }, { 12, 384, -1536 }, { 8, 0 },
      { 8, 0 }, { 12, 0, 0 }, { 12, 0, -768 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 },
      { 12, 0, 0 }, null, { 12, 0, 0 }, null, { 12, 0, 0 } },
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null
  };

  // Per sprite kind and animation: end-of-animation flags and the animation that follows.
  public final int[][][] animTable = {
    { { 4 }, { 4 }, { 4 }, { 4 }, { 3, 0 }, { 4 }, { 3, 0 }, { 4 }, { 4 }, { 3, 0 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 },
      { 4 }, { 3, 12 }, { 3, 12 }, { 4 }, { 4 }, { 4 }, { 3, 0 }, { 3, 12 } },
    null, null, null, null, null, null,
    { { 34, 1 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 34, 6 }, { 4 }, { 4 }, { 34, 0 }, { 34, 10 }, { 34, 11 },
      { 34, 12 }, { 4 }, { 4 }, { 4 }, null, null, { 34, 0 } },
    { { 34, 1 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 34, 6 }, { 4 }, { 4 }, { 34, 0 }, { 34, 10 }, { 34, 11 },
      { 34, 12 }, { 4 }, { 4 }, { 4 }, null, null, { 34, 0 } },
    { { 34, 1 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 34, 6 }, { 4 }, { 4 }, { 34, 0 }, { 34, 10 }, { 34, 11 },
      { 34, 12 }, { 4 }, { 4 }, { 4 }, { 34, 1 }, { 34, 1 }, { 34, 0 } },
    { { 34, 1 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 34, 6 }, { 4 }, { 4 }, { 34, 0 }, { 34, 10 }, { 34, 11 },
      { 34, 12 }, { 4 }, { 4 }, { 4 }, { 34, 1 }, { 34, 0 }, { 34, 0 } },
    { { 4 }, null, { 4 }, null, null, { 4 }, { 4 }, { 34, 6 }, { 4 }, null, null, null, null, null, null, null, null,
      { 34, 0 }, null, { 34, 0 } },
    { { 34, 1 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 34, 6 }, { 4 }, { 4 }, { 34, 0 }, { 34, 10 }, { 34, 11 },
      { 34, 12 }, { 4 }, { 4 }, { 4 }, null, null, { 34, 0 } },
    { { 4 }, null, { 4 }, null, null, { 4 }, { 4 }, { 34, 6 }, { 4 }, null, null, null, null, null, null, null, null,
      { 34, 0 }, { 34, 0 }, { 34, 0 } },
    { { 34, 1 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 34, 6 }, { 4 }, { 4 }, { 34, 0 }, { 34, 10 }, { 34, 11 },
      { 34, 12 }, { 4 }, { 4 }, { 4 }, { 4 }, null, { 34, 0 } },
    { { 34, 1 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 34, 6 }, { 4 }, { 4 }, null, null, null, null, null, null,
      null, { 34, 0 }, null, { 34, 0 } },
    { { 34, 1 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 4 }, { 34, 6 }, { 4 }, { 4 }, { 34, 0 }, { 34, 10 }, { 34, 11 },
      { 34, 12 }, { 4 }, { 4 }, { 4 }, { 4 }, null, { 34, 0 } },
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null
  };

  /**
   * Set once the player starts its exit animation 11 and cleared by enterStage. While set,
   * updateExit stops counting idle ticks and tickLogic makes the camera follow the player.
   */
  private boolean exiting = false;

  /**
   * One-slot latch for a camera kick: queueKick fills it once per tick and flushKick applies and
   * clears it.
   */
  private int kickKind = 0;
  private boolean kickQueued = false;

  /**
   * Incremented at the start of every tickLogic call, even while a popup is open or the game is
   * paused. The modulo tests on it give the odd-frame blinks and the 5, 20, 35, 85 and 105 tick
   * rhythms.
   */
  public int frameCount;
  /**
   * Lowered by one every 20th tick by tickCountdown and held at 0.
   */
  private int countdown = 60;
  public boolean resumeShown = false;
  /**
   * Player form kept when the player leaves the stage, taken from its counters[0]; handleSpawn
   * gives the next stage's player that form.
   */
  private int playerForm;
  /**
   * Score and lives. Life starts at 3, is capped at 9 by updateExtraLives and drops by one per
   * death; a value below 0 when the death effect finishes ends the game.
   */
  private int score = 0;
  private int life = 3;
  /**
   * Turned false while the pushed sprite is held at the map edge or reports side contact, which
   * sets the player's push speed to 0.
   */
  private boolean canPush = true;
  /**
   * Shared shake state, so only one shake runs at a time across all sprites: shakeBase is the x
   * where it began, shakeOffset the swing in pixels and shakeCount the ticks left.
   */
  private int shakeCount;
  private int shakeOffset;
  private int shakeBase;
  private boolean shaking;
  /**
   * Player shot speed (960, or 1536 after pickup 28) and shot animation (0, or 1 after pickup 29);
   * resetUpgrades restores both after a respawn.
   */
  private int shotSpeed = 960;
  private int shotAnim = 0;
  /**
   * Card rain state: cardTimer is the window after stage entry in which clearing list 5 starts
   * rain, cardShown is true while it runs, and cardCountdown counts its ticks.
   */
  private int cardCountdown = 0;
  private int cardTimer = 0;
  private boolean cardShown = false;

  /**
   * Letter bits 0x01 to 0x20, set by collecting kind-2 pickups in animations 0 to 5; drawHud shows
   * one slot per bit.
   */
  public int collectedBits = 0;
  /**
   * Exactly one flag is true at a time and names the next score band that grants a life; after the
   * fourth band all four are false.
   */
  private boolean[] scoreMilestones = {
    true, false, false, false
  };

  /**
   * Set by a full letter set; updateSparkle then spawns effects around the player for 21 ticks
   * counted in sparkleTick.
   */
  private boolean sparkling;

  private int sparkleTick;

  /**
   * Continue screen countdown: updateContinue lowers timeLeft by one every 20 ticks of timeTick,
   * and draw shows it as a digit capped at 9.
   */
  private int timeLeft = 10;
  private int timeTick;

  /**
   * Screen blink started by markBlinking: updateBlink alternates blinkColor between opaque black
   * and white for six ticks, and drawBlink fills the view with it.
   */
  private boolean blinking;
  private byte blinkTick;
  private int blinkColor;

  /**
   * Title data built by initTitle and cleared by releaseTitle; titleChoice and drawTitle expect
   * initTitle to have run first.
   */
  public static Image[] titleImages;
  public static Panel titleMenu;
  public static String yesText;
  public static String noText;

  /**
   * Text scrolling along the screen bottom: scrollX is how far it has moved in pixels and
   * scrollTextWidth its measured width.
   */
  public static int scrollX;
  public static String scrollText;
  public static int scrollTextWidth;

  /**
   * Game.init runs before the TileMap is built. Util.budget starts at 100, the value enterStage
   * passes to loadStage and sets again after each stage entry.
   */
  public GameScene()
  {
    Game.init();
    this.map = new TileMap();
    Util.budget = 100;
  }

  /**
   * Turns one spawn slot into a sprite, sets it up by kind and adds it to the list the sprite
   * names. Slots of type 0 and of pickup types 2 and 27 to 35 are not recorded in pending; other
   * types are when recordSpawn is true. Returns true in every case.
   */
  private boolean handleSpawn(short[] slot, boolean recordSpawn)
  {
    if ((slot[0] != 0) && (slot[0] != 2) && (slot[0] != 27) && (slot[0] != 28) && (slot[0] != 29) && (slot[0] != 30) && (slot[0] != 31) && (slot[0] != 32) && (slot[0] != 33) && (slot[0] != 34) && (slot[0] != 35) && (recordSpawn))
    {
      this.pending = Util.grow(this.pending, 0, 1);
      this.pending[0] = slot;
    }
    // The slot's type index selects the template; the switch below goes by the spawned sprite's
    // kind.
    Sprite s = this.map.types[slot[0]].spawn();

    // Only the low eight bits, 0..255, are kept for a trigger's params[0].
    short param = (short)(slot[4] & 0xFF);
    switch (s.kind)
    {
    case 0:
      placeSprite(s, slot);
      // Kept so spawnActor(0) can bring the player back at the stage start after a death.
      this.spawnX = s.x;
      this.spawnY = s.y;
      // playerForm is the player's form (counters[0]) saved when the previous stage ended. Form 0
      // enters hidden in anim 21 and form 1 in anim 22. The rest of the code picks form-1
      // animations (12 and above) whenever counters[0] is not 0.
      if (this.playerForm == 0)
      {
        s.counters[0] = 0;
        s.visible = false;
        startAnim(s, 21, 0, 0);
      }
      else
      {
        s.counters[0] = 1;
        startAnim(s, 22, 0, 0);
      }
      break;
    case 2:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
      placeSprite(s, slot);
      // Pickups use flags[0] as their lifetime in updatePickup: 100 ticks.
      s.flags[0] = 100;
      break;
    case 3:
      // Kind 3 sprites are hidden triggers; applyTrigger reads their byte parameter from params[0]
      // when a sprite from list 5 reaches one.
      placeSprite(s, slot);
      s.params[0] = param;
      s.visible = false;
      break;
    // Kinds 7 to 10, 12, 14 and 16 begin in entry animation 19. Kinds 7 to 10 stay hidden until
    // updateEnemy shows them in that animation, and kind 16 gets a walking budget in counters[0]
    // that switches it to animation 17 when it runs out.
    case 7:
    case 8:
    case 9:
    case 10:
    case 12:
    case 14:
    case 16:
      placeSprite(s, slot);
      if (s.kind == 16) {
        s.counters[0] = 25;
      }
      if ((s.kind == 7) || (s.kind == 8) || (s.kind == 9) || (s.kind == 10)) {
        s.visible = false;
      }
      startAnim(s, 19, 0, 0);
      break;
    case 11:
      // Kinds 11, 13 and 15 use counters[0] as health, lowered by hitTest and acted on at 0: 100
      // for kinds 11 and 15, 160 for kind 13. Kinds 11 and 13 also get a 40-tick trigger cooldown
      // in counters[1].
      placeSprite(s, slot);
      s.counters[0] = 100;
      s.counters[1] = 40;
      startAnim(s, 19, 0, 0);
      break;
    case 13:
      placeSprite(s, slot);
      s.counters[0] = 160;
      s.counters[1] = 40;
      startAnim(s, 19, 0, 0);
      break;
    case 15:
      placeSprite(s, slot);
      s.counters[0] = 100;
      startAnim(s, 19, 0, 0);
      break;
    case 36:
      // Kind 36 starts a dialogue: it switches to state 4 and keeps the slot parameter as the talk
      // record index.
      Game.switchTo(4);
      this.talkEntry = slot[4];
      this.map.remove(1, s);
      break;
    default:
      break;
    }
    // Every spawn starts facing 2; a slot facing code of 3 flips it with turnBy(2), the same call
    // turnToward uses to reverse facing.
    s.dir = 2;
    if (slot[3] == 3) {
      s.turnBy(2);
    }
    this.map.add(s.list, s);
    return true;
  }

  /**
   * Puts a sprite at the bottom centre of its slot's tile, in pixels shifted left by 6. Example
   * with 16-pixel tiles, column 3 and row 2: x = 3 * 16 + 8 = 56 and y = 2 * 16 + 16 - 1 = 47,
   * passed to place as 3584 and 3008.
   */
  private final void placeSprite(Sprite s, short[] slot)
  {
    s.place(slot[1] * this.map.tileWidth + (
      this.map.tileWidth >> 1) << 6, slot[2] * this.map.tileHeight + this.map.tileHeight - 1 << 6);
  }

  /**
   * Handles every slot in the list from the last to the first, recording in pending those
   * handleSpawn keeps.
   */
  private void processSpawns(short[][] list)
  {
    for (int i = list.length - 1; i >= 0; i--) {
      handleSpawn(list[i], true);
    }
  }

  /**
   * Setup for the current Game.state, after polling the keys: loads packs and panels, adds buttons
   * or enters a stage.
   */
  public final void update()
  {
    Game.pollKeys();

    switch (Game.state)
    {
    // State 2 re-enters the stage with the map cleared; keepProgress true skips reloading the
    // stage images.
    case 2:
      clearMap();
      enterStage(true);
      resetCardTimer();
      break;
    // State 0 is the first entry: stage images are loaded, the scrolling text is read and redraw
    // is turned off.
    case 0:
      enterStage(false);
      loadScroll();
      resetCardTimer();
      Game.redraw = false;
      break;
    // State 1 starts play: title data is released, the player shown, pause cleared, the back and
    // pause buttons added and the overlay reset.
    case 1:
      releaseTitle();
      if (!this.player.visible) {
        this.player.visible = true;
      }
      Game.paused = false;
      addBackButton();
      addPauseButton();
      Overlay.reset();
      break;
    case 7:
      // State 7 is the wait before play: the camera is built if missing and the player stays
      // hidden until tickLogic sees a key.
      if (this.map.camera == null) {
        this.map.load();
        this.map.camera.setView(0, 0);
        this.map.camera.setBounds(Game.width, Game.height);
      }
      this.player.visible = false;
      addBackButton();
      addPauseButton();
      break;
    case 3:
      // State 3 fades to state 10 and clears the map.
      Game.fadeTo(10);
      clearMap();
      break;
    case 4:
      // State 4 opens a dialogue from /talk.pak: six images for the box frame and the portraits, a
      // bold panel, and the talk record split into lines.
      Util.loadPak("/talk.pak");
      this.talkImages = new ImageBank();
      for (int i = 0; i <= 5; i++) {
        this.talkImages.add(Util.frame(0 + i));
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("dailogImage:").append(i).toString();
      }
      // Width leaves room for one corner image on each side and height is three corner heights,
      // matching the box draw uses for this panel.
      this.dialogPanel = new Panel(Font.STYLE_BOLD, Game.width - (this.talkImages
        .width(1) << 1), this.talkImages.height(1) * 3, -16777216, -16777216, -16728077, 0);

      this.dialogPanel.fillColor = -16777216;

      this.talkLines = Util.split(Util.readText("/talk.pak", this.talkEntry), '\n');
      this.talkStep = 0;
      this.dialogPanel.charDelay = 8;
      Util.closePak();
      break;
    case 5:
      // State 5 shows talk record 6 in a full-screen italic panel inset by 2 pixels on each side.
      Util.loadPak("/talk.pak");
      this.endingPanel = new Panel(Font.STYLE_ITALIC, Game.width - 4, Game.height - 4, -1, 0, -16777216, 0);

      this.endingPanel.show(Util.joinLines(Util.readText("/talk.pak", 6)));
      this.endingPanel.charDelay = 8;
      Util.closePak();
      break;
    case 6:
      // State 6 is game over: 13 images from /gameOver.pak, of which draw uses 0 to 10 and the
      // continue and quit buttons 11 and 12; the case then falls through to state 9 to add those
      // buttons.
      releaseTitle();
      Util.loadPak("/gameOver.pak");
      this.gameOverImages = new ImageBank();
      for (int i = 0; i < 13; i++) {
        this.gameOverImages.add(Util.frame(i));
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("gameOverImage:").append(i).toString();
      }
      Util.closePak();
    // State 9, entered from the continue screen, adds the continue and quit buttons as well.
    case 9:
      addGameOverButtons();
      break;
    case 8:
      // State 8 shows the story: three frame images from /title.pak and talk record 7 in a panel
      // placed between the left and right corners.
      Util.loadPak("/title.pak");
      this.backTileImages = new ImageBank();
      for (int i = 0; i <= 2; i++) {
        this.backTileImages.add(Util.frame(0 + i));
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("backTileImage:").append(i).toString();
      }
      Util.closePak();
      Util.loadPak("/talk.pak");
      this.storyPanel = new Panel(Font.STYLE_ITALIC, Game.width - (this.backTileImages
        .width(0) << 1), Game.height, -16777216, 0, 0, 0);

      this.storyPanel.charDelay = 8;
      this.storyPanel.show(Util.joinLines(Util.readText("/talk.pak", 7)));
      Util.closePak();
      break;
    default:
      break;
    }
  }

  private final void clearMap()
  {
    this.map.clear();
  }

  /**
   * Opens the 350-tick card-rain window; update calls it on each stage entry.
   */
  private final void resetCardTimer()
  {
    this.cardTimer = 350;
    this.cardShown = false;
  }

  /**
   * Loads stage levelIndex * 7 + stageStep and sets up play for it. A stage number above 20 means
   * the game is finished: kept variable 13 is set to 1, records are committed and the game jumps
   * to the ending state 5. Otherwise the stage's spawn slots near the camera are handled, the
   * player is taken from list 3, and life and score are read back. Example: level 2 at step 7
   * gives 21 and so the ending.
   */
  private final void enterStage(boolean keepProgress)
  {
    // Saved records are loaded once, before Game.select and getVar read them.
    if (!Game.ready) {
      Game.loadRecords();
    }
    Game.select(1);
    this.levelIndex = Game.getVar(0);
    if (this.levelIndex * 7 + this.stageStep > 20)
    {
      Game.setKeptVar(13, 1);
      Game.commit(0);
      Game.jumpTo(5);
    }
    else
    {
      // The returned slots are given to the map with setSpawns below; Util.budget and 90 are
      // passed through unchanged.
      short[][] stage = this.map.loadStage(this.levelIndex * 7 + this.stageStep, Util.budget, 90);
      // The scrolling text restarts only on the first stage of a level.
      if (this.stageStep == 1) {
        resetScroll();
      }
      this.pending = new short[0][];
      // State 7 holds the stage until tickLogic sees a key and moves to play.
      Game.state = 7;
      if (!keepProgress) {
        // Frames of /gameImage.pak: 0 to 9 life digits, 10 to 19 score digits, 20 to 30 the
        // xueRenImages bank, 31 to 34 HUD parts, 35 to 41 stage label digits and 42 to 44 the
        // back, pause and resume buttons.
        Util.loadPak("/gameImage.pak");

        this.lifeDigitImages = new ImageBank();
        for (int i = 0; i <= 9; i++) {
          this.lifeDigitImages.add(Util.frame(0 + i));
          StringBuffer strbuf = new StringBuffer();
          strbuf.append("pointNumTile:").append(i).toString();
        }
        this.scoreDigitImages = new ImageBank();
        for (int i = 0; i <= 9; i++) {
          this.scoreDigitImages.add(Util.frame(10 + i));
          StringBuffer strbuf = new StringBuffer();
          strbuf.append("pointNumTile:").append(i).toString();
        }
        this.xueRenImages = new ImageBank();
        for (int i = 0; i <= 10; i++) {
          this.xueRenImages.add(Util.frame(20 + i));
          StringBuffer strbuf = new StringBuffer();
          strbuf.append("xueRenImage:").append(i).toString();
        }
        this.hudImages = new ImageBank();
        for (int i = 0; i <= 3; i++) {
          this.hudImages.add(Util.frame(31 + i));
          StringBuffer strbuf = new StringBuffer();
          strbuf.append("playerStu:").append(i).toString();
        }
        this.stageLabelImages = new ImageBank();
        for (int i = 0; i <= 6; i++) {
          this.stageLabelImages.add(Util.frame(35 + i));
          StringBuffer strbuf = new StringBuffer();
          strbuf.append("statgeImage:").append(i).toString();
        }
        this.buttonImages = new ImageBank();
        for (int i = 0; i <= 2; i++) {
          this.buttonImages.add(Util.frame(42 + i));
          StringBuffer strbuf = new StringBuffer();
          strbuf.append("gameStu:").append(i).toString();
        }
        Util.closePak();
      }
      // The camera is built only on the first stage entry; later entries keep it.
      if (this.map.camera == null) {
        this.map.load();
        this.map.camera.setView(0, 0);
        this.map.camera.setBounds(Game.width, Game.height);
      }
      // Cleared before spawning; left set, updateExit would skip the idle count and advance the
      // stage as soon as list 3 emptied.
      this.exiting = false;
      this.map.setSpawns(stage, 2);
      // Slots are fetched for a window 48 pixels wider than the camera on each side and as tall as
      // the map.
      short[][] list = this.map.findSpawns(this.map.camera.x - 48, this.map.camera.y, this.map.camera.width + 96, this.map.pixelHeight);

      processSpawns(list);

      // The player is the first entry of list 3, which relies on its spawn slot having been
      // handled just above.
      this.player = this.map.lists[3][0];
      this.map.camera.setTarget(this.player.x, this.player.y);
      // Life and score come back from Game variables 2 and 3, written by saveProgress when the
      // previous stage ended.
      loadProgress();
    }
    // Runs on both branches, so even the jump to the ending leaves the game unpaused with back and
    // pause buttons added.
    Game.setPaused(false);
    addBackButton();
    addPauseButton();
    Util.budget = 100;
  }

  /**
   * Stage exit. While lists 5, 2 and 8 are empty and no card rain runs, every 15th tick starts
   * player anim 11 and marks the exit as running. The rising player is despawned once its bottom edge
   * passes y = -50, and its form is kept in playerForm. An empty list 3 then advances stageStep.
   */
  private final void updateExit()
  {
    // All three lists must be empty and no card rain running, so pickups left in list 2 and trails
    // in list 8 hold the exit back too.
    if ((!this.exiting) && (!this.cardShown) && (this.map.lists[5].length == 0) && (this.map.lists[2].length == 0) && (this.map.lists[8].length == 0))

    {
      this.idleTicks += 1;
      // The count reaches 15 after 15 clear ticks, which starts the exit; it then restarts at 0.
      if ((this.idleTicks != 0) && (this.idleTicks % 15 == 0))
      {
        startAnim(this.player, 11, 0, 0);
        this.exiting = true;
        this.idleTicks = 0;
        // On stage 20, the last, the Spawner runs as the exit starts; on earlier levels it runs
        // when the level changes below.
        if (this.levelIndex * 7 + this.stageStep == 20) {
          new Spawner(0, this.levelIndex + 1, this.score).run();
        }
      }
    }
    // Animation 11 lowers velY by 64 a tick with no gravity, so the player rises until its box
    // bottom is 50 pixels above y = 0 and is then despawned.
    if ((this.exiting) && (bottomEdge(this.player, 0) <= -50))
    {
      this.playerForm = this.player.counters[0];
      this.map.despawn(this.player);
    }
    if ((this.exiting) && (this.map.lists[3].length == 0))
    {
      // The stage step advances only once the player has left list 3.
      this.stageStep += 1;
      // Reaching step 6 on level 0 or level 1 writes 1 or 2 to Game variable 1.
      if ((this.levelIndex == 0) && (this.stageStep == 6)) {
        Game.setVar(1, 1);
      }
      else if ((this.levelIndex == 1) && (this.stageStep == 6)) {
        Game.setVar(1, 2);
      }
      if (Game.flashOn) {
        Game.flashColor = -16777216;
      }
      // Step 7 ends levels 0 and 1: the Spawner runs with the next level and the score, the game
      // fades to state 10 and the step restarts at 1. Level 2 is not reset here, so its step 7
      // makes enterStage see stage 21 and show the ending.
      if ((this.levelIndex != 2) && (this.stageStep % 7 == 0))
      {
        new Spawner(0, this.levelIndex + 1, this.score).run();
        Game.fadeTo(10);
        this.stageStep = 1;
      }
      else
      {
        Game.switchTo(2);
      }
      // Life, score and level are saved after every stage advance so enterStage can read them
      // back.
      saveProgress();
    }
  }

  /**
   * Writes value to Game variable varIndex and commits only when it is strictly greater than best;
   * an equal or lower value leaves the record as it was.
   */
  private static void saveIfGreater(int value, int best, int varIndex)
  {
    if (value <= best) {
      return;
    }
    Game.setVar(varIndex, value);
    Game.commit(1);
  }

  /**
   * Raises life to 3 when it is lower; higher counts are kept.
   */
  private final void clampLife()
  {
    if (this.life < 3) {
      this.life = 3;
    }
  }

  /**
   * Life, score and level go to variables 2, 3 and 0 and are committed together.
   */
  private final void saveProgress()
  {
    Game.setVar(2, this.life);
    Game.setVar(3, this.score);
    Game.setVar(0, this.levelIndex);
    Game.commit(1);
  }

  /**
   * Reads life and score back from variables 2 and 3; the level is read separately by enterStage.
   */
  private final void loadProgress()
  {
    this.life = Game.getVar(2);
    this.score = Game.getVar(3);
    StringBuffer strbuf = new StringBuffer();
    strbuf.append("SAVE_GAME_INT_player_life").append(this.life).toString();
  }

  /**
   * Forwards dx but always passes frame 0, so the animation starts at its first frame; dy is unused.
   */
  private final boolean startAnim(Sprite s, int animIndex, int dx, int dy)
  {
    return startAnimAt(s, animIndex, dx, 0);
  }

  /**
   * Starts animation animIndex at frame and sets velocity from motionTable[kind][animIndex].
   * Element 0 is a flag set. Flag 1 turns the sprite when dx points against its facing. Flag 2 sets velX to dx
   * times the next value. Flag 8, used only without 2, sets velX to that value with the sign of
   * the facing. Flag 4 sets velY to the value after those. Example {12, 192, -704}: 12 = 8|4, so
   * velX is +192 facing 2 or -192 facing 6, and velY is -704. Example {5, -704}: there is no 2 or
   * 8, so velY is read from index 1. flags[0] = 1 tells stepAnim that the animation changed
   * this tick.
   */
  private final boolean startAnimAt(Sprite s, int animIndex, int dx, int frame)
  {
    s.setAnim(animIndex, frame);
    int[] defs = this.motionTable[s.kind][animIndex];
    int defIdx = 1;
    int flags = defs[0];
    // Turning comes before the velocity so that flag 8 reads the new facing.
    if (Util.has(flags, 1)) {
      turnToward(s, dx);
    }
    if (Util.has(flags, 2))
      s.velX = (dx * defs[(defIdx++)]);
    else if (Util.has(flags, 8)) {
      s.velX = ((s.dir == 2 ? 1 : -1) * defs[(defIdx++)]);
    }
    if (Util.has(flags, 4)) {
      s.velY = defs[defIdx];
    }
    s.flags[0] = 1;
    return true;
  }

  /**
   * Handles the end of the current animation using animTable[kind][anim]. Flag 1 switches to
   * defs[1] on the last frame. Flag 32 does the same and then lowers the hit count flags[3]. Flag
   * 16 switches on frame 0. Flags 2, 4 and 8 call stepToLast, stepLooping and stepBackLooping, but only when no
   * switch happened this tick (flags[0] still 0). Example {34, 1}: 32|2, so the sprite advances
   * with stepToLast until its last frame and then enters anim 1. A null entry throws on defs[0], so
   * every animation a kind can enter needs an entry in both tables. flags[0] is cleared at the end
   * so the next tick steps again.
   */
  private final void stepAnim(Sprite s, int dx, int dy)
  {
    int[] defs = this.animTable[s.kind][s.anim];
    int flags = defs[0];
    if (Util.has(flags, 1))
    {
      int lastFrame = s.frames[s.anim].length - 1;
      if (s.frame == lastFrame)
      {
        startAnim(s, defs[1], dx, dy);
        s.flags[0] = 1;
      }
    }
    else if (Util.has(flags, 32))
    {
      int lastFrame = s.frames[s.anim].length - 1;
      if (s.frame == lastFrame)
      {
        startAnim(s, defs[1], dx, dy);
        // After the switch the hit count drops to fit the new animation. With the rows {34, 12},
        // {34, 11} and {34, 10} that most kinds have for animations 13, 12 and 11, a sprite in 13
        // steps down through 12 (count 3), 11 (count 1) and 10 (count 0), and then to 0.
        if (s.anim == 10) s.flags[3] = 0;
        else if (s.anim == 11) s.flags[3] = 1;
        else if (s.anim == 12) s.flags[3] = 3;
        else if (s.anim == 13) s.flags[3] = 6;
        s.flags[0] = 1;
      }
    }
    else if (Util.has(flags, 16))
    {
      if (s.frame == 0)
      {
        startAnim(s, defs[1], dx, dy);
        s.flags[0] = 1;
      }
    }
    // Skipped when an animation was started this tick, here or earlier through startAnim, so a new
    // animation is not stepped past its start frame in the same tick.
    if (s.flags[0] == 0)
    {
      if (Util.has(flags, 2)) {
        s.stepToLast();
      }
      if (Util.has(flags, 4)) {
        s.stepLooping();
      }
      if (Util.has(flags, 8)) {
        s.stepBackLooping();
      }
    }
    s.flags[0] = 0;
  }

  /**
   * Follows the player's centre and keeps camera.y from dropping below pixelHeight / 2 -
   * camera.height.
   */
  private final void followCamera()
  {
    this.map.camera.follow(this.player.x, this.player.y - (this.player.box
      .height(0) >> 1), 35, 35);
    // Example: pixelHeight 320 and camera height 240 give a limit of -80, so camera.y is not left
    // below -80 after following.
    int adjust = (this.map.pixelHeight >> 1) - this.map.camera.height;
    if (this.map.camera.y < adjust) {
      this.map.camera.moveTo(this.map.camera.x, adjust);
    }
  }

  /**
   * Only the first camera kick queued in a tick is kept; flushKick applies it after all updates
   * and clears the latch.
   */
  private final void queueKick(int kind)
  {
    if (!this.kickQueued) {
      this.kickQueued = true;
      this.kickKind = kind;
    }
  }

  /**
   * Applies the queued kick. Kinds 0, 1 and 2 pass 4 and 6 as the last two arguments and kinds 3,
   * 4 and 5 pass 12 and 16. Kind 0 comes from heavy landings and knockbacks, 1 and 2 from a flying
   * sprite striking a wall, 3 to 5 from it leaving at the screen side; any other kind applies
   * nothing but still clears the latch.
   */
  private final void flushKick()
  {
    if (!this.kickQueued) return;
    switch (this.kickKind) {
    case 0:
      this.map.camera.kick(-2, 4, 6);
      break;
    case 3:
      this.map.camera.kick(2, 12, 16);
      break;
    case 1:
      this.map.camera.kick(-1, 4, 6);
      break;
    case 4:
      this.map.camera.kick(-1, 12, 16);
      break;
    case 2:
      this.map.camera.kick(1, 4, 6);
      break;
    case 5:
      this.map.camera.kick(1, 12, 16);
    }

    this.kickQueued = false;
  }

  /**
   * The test reads countdown before lowering it, so at 0 it drops to -1 and is put back to 0. From
   * 60 it reaches 0 after 60 lowerings, 1200 ticks.
   */
  private final void tickCountdown()
  {
    if (this.frameCount % 20 == 0) {
      if (countdown-- <= 0) {
        countdown = 0;
      }
    }
  }

  /**
   * One tick of logic. An open popup takes the whole tick and only its command is acted on; a
   * pause comes next; otherwise the current state runs.
   */
  public final void tickLogic()
  {
    frameCount += 1;

    if (Game.popup != null) {
      // Popup commands: -2 closes it and restores the buttons, 1 fades to state 2, 5 fades to
      // state 10, and 17 closes it, clears Game.popup and restores the buttons. Any other value
      // leaves the popup waiting.
      switch (Game.pollCommand()) {
      case -2:
        Game.closePopup();
        addBackButton();
        addPauseButton();
        return;
      case 1:
        Game.fadeTo(2); break;
      case 5:
        Game.fadeTo(10); break;
      case 17:
        Game.closePopup();
        Game.popup = null;
        addBackButton();
        addPauseButton();
      }
      return;
    }

    if (Game.paused) {
      // The resume button is added once per pause; resumeShown is cleared on resume.
      if (!this.resumeShown) {
        addResumeButton();
        this.resumeShown = true;
      }
      // The pause key (65536) or the resume button ends the pause and swaps the resume button back
      // for back and pause.
      if ((Game.isPressed(65536)) || (Game.justPressed(Bubble.RESUME))) {
        Game.paused = false;
        this.resumeShown = false;
        Game.removeBubble(Bubble.RESUME);
        addBackButton();
        addPauseButton();
      }return;
    }

    switch (Game.state)
    {
    case 4:
      if (this.dialogPanel.isDone()) {
        if (this.talkStep >= this.talkLines.length) {
          Game.switchTo(7);
        }
        else {
          this.dialogPanel.show(this.talkLines[(this.talkStep + 1)]);
          this.talkStep = ((short)(this.talkStep + 2));
        }
      }break;
    // The ending fades to state 2 once its panel has finished.
    case 5:
      if (this.endingPanel.isDone()) {
        Game.fadeTo(2);
      }break;
    // Continue screen countdown and buttons.
    case 6:
      updateContinue();
      break;
    // The player stays hidden until Game.isPressed(-1) reports true, which starts play in state 1
    // and shows it.
    case 7:
      this.player.visible = false;
      if (Game.isPressed(-1)) {
        Game.state = 1;
        this.player.visible = true;
      }
      break;
    // Continue choice from titleChoice: 1 resets the continue counter to 10 and life to 3,
    // respawns the player and jumps back to play; 2 returns to game-over state 6; 0 keeps waiting.
    case 9:
      int choice = titleChoice();
      if (choice == 1) {
        this.timeLeft = 10;
        this.life = 3;
        spawnActor(0, null, 0, 0, 0);
        Game.jumpTo(1);
      } else if (choice == 2) {
        Game.switchTo(6);
      }break;
    // Story: skipped with key 1 or 134217728, or left once the panel has finished; either way it
    // fades to state 6 and stores 3 in variable 2 and -1 in variable 1.
    case 8:
      if (!this.storyPanel.isDone()) {
        if ((!Game.isPressed(1)) && (!Game.isPressed(134217728)))
          break;
      }Game.fadeTo(6);
      Game.setVar(2, 3);
      Game.setVar(1, -1);
      Game.commit(1);
      break;
    // Play. The back key or button opens menu 2 and ends the tick; the pause key or button pauses
    // and the rest of this tick still runs.
    case 1:
      if ((Game.isPressed(1179648)) || (Game.justPressed(Bubble.BACK))) {
        Game.openMenu(2, 0, 0);

        return;
      }
      if ((Game.isPressed(65536)) || (Game.justPressed(Bubble.PAUSE)))
      {
        Game.setPaused(true);
        Game.removeBubble(Bubble.PAUSE);
        Game.removeBubble(Bubble.BACK);
      }
      // updateExit reads the list sizes left by the previous tick. flushKick must follow all
      // updates so that the first kick queued this tick is the one applied.
      updateExit();
      updateEnemies();
      updatePlayers();
      updateTrails();
      updateEffects();
      updateEnemyShots();
      updatePlayerShots();
      updatePickups();
      // The camera tracks the player only during the exit rise.
      if (this.exiting) {
        followCamera();
      }
      flushKick();
      // Scrolls by the gap between the camera's target and its position.
      Game.scrollBy(this.map.camera.targetX - this.map.camera.x, this.map.camera.targetY - this.map.camera.y);
      tickCountdown();
      updateBlink();
    // Play falls through into the empty state 3 label.
    case 3:
    }
  }

  /**
   * One tick for the player: reads the pad, runs the hit-cooldown blink, starts attacks, steps the
   * animation, then acts on the current animation. Animations 0 to 11 belong to form 0 and 12 to
   * 22 to form 1; the pairs 0/12, 1/13, 2/18, 3/19, 4/17, 7/14, 8/15 and 9/16 behave alike, with
   * form 1 moving at 384 where form 0 uses 192 or 256.
   */
  private final void updatePlayer(Sprite s)
  {
    // dx and dy are -1, 0 or 1 from the key masks; holding both directions on one axis gives 0.
    int dx = (Game.isDown(16530) ? -1 : 0) + (Game.isDown(33352) ? 1 : 0);
    int dy = (Game.isDown(4100) ? -1 : 0) + (Game.isDown(8448) ? 1 : 0);

    // Blink while the hit cooldown runs
    if (s.flags[1]-- <= 0) {
      s.flags[1] = 0;
      s.visible = true;
    } else {
      s.visible = (this.frameCount % 2 != 0);
    }
    // No attack starts while the death animation runs.
    if (s.anim != 5) {
      startAttack(s, dx, dy);
    }
    // Velocities set in the switch below come after stepAnim, which may already have moved to the
    // next animation from animTable.
    stepAnim(s, dx, 0);
    switch (s.anim)
    {
    // Standing: any horizontal input starts walking, and a collision result with no 0x39 bit
    // starts anim 3, which returns to 0 once a 0x39 bit is reported. The anim != 2 test leaves
    // alone a jump started inside tryCollide.
    case 0:
      if (dx != 0) {
        startAnim(s, 1, dx, dy);
      }
      if ((s.anim != 2) && ((moveAndCollide(s, dx, dy, true) & 0x39) == 0))
      {
        startAnim(s, 3, dx, dy);
      }
      if ((s.anim != 2) && (dx == 0))
      {
        // Standing still and touching nothing in list 5 restarts anim 0, whose motion row {3, 0}
        // sets velX to 0.
        if (!checkHits(s, 0, 0, 5, 0, true, true)) {
          startAnim(s, 0, dx, dy);
        }
      }break;
    // Pushing: releasing the direction drops to push idle 7.
    case 8:
      if (dx == 0)
      {
        startAnim(s, 7, dx, dy);
      }
      else
      {
        // canPush is set false by the pushed sprite when it is blocked, and false stops the
        // push.
        s.velX = (this.canPush ? s.dir == 2 ? 192 : -192 : 0);

        if ((s.anim != 2) && ((moveAndCollide(s, dx, dy, true) & 0x39) == 0))
        {
          startAnim(s, 3, dx, dy);
        }
      }break;
    case 1:
      // The same speed motionTable gives anim 1: dx times 192.
      s.velX = (dx * 192);
      if (dx == 0) {
        startAnim(s, 0, dx, dy);
      }
      if ((s.anim != 2) && ((moveAndCollide(s, dx, dy, true) & 0x39) == 0))
      {
        startAnim(s, 3, dx, dy);
      }
      checkHits(s, 0, 0, 5, 0, true, true);
      break;
    case 2:
      // Rising: a jump starts at velY -704 and gravity adds 96 a tick, so after 8 ticks velY is 64
      // and the fall, anim 3, begins.
      s.velX = (dx * 256);
      moveAndCollide(s, dx, dy, true);
      if (s.velY >= 0) {
        startAnim(s, 3, dx, dy);
      }break;
    case 3:
      // Falling: any 0x39 bit ends it in anim 0.
      s.velX = (dx * 256);
      if ((moveAndCollide(s, dx, dy, true) & 0x39) != 0) {
        startAnim(s, 0, dx, dy);
      }break;
    // Form-1 pushing, like anim 8 at 384.
    case 15:
      if (dx == 0) {
        startAnim(s, 14, dx, dy);
      } else {
        s.velX = (this.canPush ? s.dir == 2 ? 384 : -384 : 0);

        if ((s.anim != 18) && ((moveAndCollide(s, dx, dy, true) & 0x39) == 0))
        {
          startAnim(s, 19, dx, dy);
        }
      }break;
    // Form-1 walking; releasing the direction starts anim 12 at frame 1 - frame % 2, so an even
    // frame resumes at 1 and an odd one at 0.
    case 13:
      s.velX = (dx * 384);
      if (dx == 0) {
        startAnimAt(s, 12, dx, 1 - s.frame % 2);
      }
      if ((s.anim != 2) && ((moveAndCollide(s, dx, dy, true) & 0x39) == 0))
      {
        startAnim(s, 19, dx, dy);
      }
      checkHits(s, 0, 0, 5, 0, true, true);
      break;
    case 19:
      s.velX = (dx * 384);
      if ((moveAndCollide(s, dx, dy, true) & 0x39) != 0) {
        startAnim(s, 12, dx, dy);
      }break;
    // Form-1 rise at 384 across, falling into 19 once velY is 0 or more.
    case 18:
      s.velX = (dx * 384);
      moveAndCollide(s, dx, dy, true);
      if (s.velY >= 0) {
        startAnim(s, 19, dx, dy);
      }break;
    // Form-0 push idle: tryCollide runs without turning, and losing contact with list 5 returns to
    // anim 0.
    case 7:
      tryCollide(s, dx, dy, false, true);
      if (!checkHits(s, 0, 0, 5, 0, true, true)) {
        startAnim(s, 0, dx, dy);
      }break;
    case 14:
      tryCollide(s, dx, dy, false, true);
      if ((leftEdge(this.player, 0) <= leftEdge(s, 0)) && (this.player.dir == 6))
      {
        s.velX = 192;
      }
      else if ((rightEdge(this.player, 0) >= rightEdge(s, 0)) && (this.player.dir == 2))
      {
        s.velX = -192;
      }

      if (!checkHits(s, 0, 0, 5, 0, false, true)) {
        startAnim(s, 12, dx, dy);
      }break;
    // Kick: box 2 is tested against box 1 of the first sprite hit in list 5, and the last frame
    // returns to standing.
    case 9:
      checkHits(s, 2, 2, 5, 1, true, true);
      if (s.frame == s.frames[s.anim].length - 1) {
        startAnim(s, 0, dx, dy);
      }break;
    case 16:
      checkHits(s, 2, 2, 5, 1, true, true);
      if (s.frame == s.frames[s.anim].length - 1) {
        startAnim(s, 12, dx, dy);
      }break;
    // Carried: tryCollide skips gravity for anims 10 and 20, and the carrying sprite sets the
    // player's position each tick.
    case 10:
      moveAndCollide(s, dx, dy, true);
      StringBuffer strbuf = new StringBuffer();
      strbuf.append("sprite\u5f53\u524d\u9488:").append(s.frame).toString();
      break;
    case 20:
      moveAndCollide(s, dx, dy, true);
      break;
    // Stage entry: shown on odd frames and on the last one; frame 2 spawns effect 19 and the last
    // frame gives 40 ticks of hit cooldown.
    case 22:
    case 21:
      if (!s.visible) {
        s.visible = true;
      }
      s.visible = ((s.frame == s.frames[s.anim].length - 1) || (this.frameCount % 2 != 0));

      if (s.frame == 2) {
        spawnEffect(19, s.x, s.y, 0, s.dir, 0, 0);
      }
      if (s.frame == s.frames[s.anim].length - 1) {
        s.flags[1] = 40;
        s.visible = true;
      }
      moveAndCollide(s, dx, dy, true);
      break;
    // Shooting: one shot leaves at frame 1 of each pass through the animation.
    case 4:
      s.velX = (dx * 192);
      moveAndCollide(s, dx, dy, true);
      if (s.frame == 1) {
        // Shots leave from the far corner of box 2 with velY -128. Their speed and animation are
        // set by pickups 28 and 29: shotSpeed 960 or 1536, shotAnim 0 or 1.
        spawnPlayerShot(1, s.x + s.box.left(2) + s.box
          .width(2), s.y + s.box.top(2) + s.box.height(2), this.shotAnim, s.dir, this.shotSpeed, -128);
      }break;
    case 17:
      s.velX = (dx * 384);
      moveAndCollide(s, dx, dy, true);
      if (s.frame == 1) {
        spawnPlayerShot(1, s.x + s.box.left(2) + s.box
          .width(2), s.y + s.box.top(2) + s.box.height(2), this.shotAnim, s.dir, this.shotSpeed, -128);
      }break;
    // Respawn animation, shown on odd frames like the entry animations.
    case 6:
      s.visible = ((s.frame == s.frames[s.anim].length - 1) || (this.frameCount % 2 != 0));
      // Respawn ends with 40 ticks of cooldown and resetUpgrades, which drops form 1 and the shot
      // upgrades.
      if (s.frame == s.frames[s.anim].length - 1) {
        s.flags[1] = 40;
        resetUpgrades();
      }break;
    case 5:
      // Death: the player leaves list 3 and effect 18 is spawned. updateEffect respawns the
      // player or ends the game when that effect finishes. Life is lowered here, so starting from
      // 3 the fourth death makes it -1 and ends the game.
      if (s.frame == s.frames[s.anim].length - 1) {
        spawnEffect(18, s.x, s.y, 0, s.dir, 0, 0);
        this.map.remove(3, s);
        this.life -= 1;
      }break;
    // Exit rise: velY drops by 64 each tick with gravity skipped, so from 0 it reads -64, -128 and
    // -192 after three ticks; frame 0 spawns effect 24.
    case 11:
      s.velY -= 64;
      moveAndCollide(s, dx, dy, true);
      if (s.frame == 0) {
        spawnEffect(24, s.x, s.y, 0, 0, 0, 0);
      }break;
    // Form-1 standing, mirroring anim 0 with walk 13 and fall 19; it restarts at the opposite
    // frame parity only when the player is still and touching nothing in list 5.
    case 12:
      if (dx != 0) {
        startAnimAt(s, 13, dx, 1 - s.frame % 2);
      }
      if ((s.anim != 18) && ((moveAndCollide(s, dx, dy, true) & 0x39) == 0))
      {
        startAnim(s, 19, dx, dy);
      }
      if ((s.anim != 12) && (s.anim != 18) && (dx == 0) && (!checkHits(s, 0, 0, 5, 0, true, true)))
      {
        startAnimAt(s, 12, dx, 1 - s.frame % 2);
      }
      break;
    }
    // Runs after every animation case, so the player is pushed back inside the map's horizontal
    // range each tick.
    clampToMap(s);
  }

  /**
   * While key mask 262176 is held, starts the attack matching the current animation: 4 from form-0
   * standing, walking or airborne states, 17 from the form-1 ones, 16 from form-1 pushing and 9
   * from form-0 pushing. Animations 5, 6 and 9 to 11, and any not listed, keep running.
   */
  private final void startAttack(Sprite s, int dx, int dy)
  {
    if (Game.isDown(262176))
      switch (s.anim)
      {
      case 0:
      case 1:
      case 2:
      case 3:
        startAnim(s, 4, dx, dy);
        break;
      case 12:
      case 13:
      case 18:
      case 19:
        startAnim(s, 17, dx, dy);
        break;
      case 14:
      case 15:
        startAnim(s, 16, dx, dy);
        break;
      case 7:
      case 8:
        startAnim(s, 9, dx, dy);
      case 5:
      case 6:
      case 9:
      case 10:
      case 11:
      }
  }

  /**
   * Adds 96 to velY every call, except for the player in anim 11 and for any sprite in anim 10 or
   * 20. Those are placed each tick by the sprite carrying them (updateEnemy case 15), and
   * gravity would fight that. With apply set, map.collide's result is returned.
   */
  private final int tryCollide(Sprite s, int dx, int dy, boolean turn, boolean apply)
  {
    int result = 0;
    if (turn) {
      turnToward(s, dx);
    }
    if (((s.kind != 0) || (s.anim != 11)) && (s.anim != 10) && (s.anim != 20)) {
      s.velY -= -96;
    }
    if (apply) {
      result = this.map.collide(s, null, false);
    }
    // With key mask 4100 held, the mask dy reads as -1, and a 0x39 bit reported, standing or
    // walking starts the jump: 2 in form 0, 18 in form 1.
    if (((result & 0x39) != 0) && (Game.isDown(4100))) {
      switch (s.anim) {
      case 0:
      case 1:
        startAnim(s, 2, dx, dy);
        break;
      case 12:
      case 13:
        startAnim(s, 18, dx, dy);
      }
    }
    // Holding that key while carried throws the player off into a jump with 40 ticks of hit
    // cooldown; this acts on the player even when s is another sprite.
    if ((Game.isDown(4100)) && (
      (s.anim == 10) || (s.anim == 20))) {
      startAnim(this.player, this.player.counters[0] == 0 ? 2 : 18, 0, 0);
      this.player.flags[1] = 40;
    }
    return result;
  }

  /**
   * Collides with the map after gravity, optionally turning toward dx first.
   */
  private final int moveAndCollide(Sprite s, int dx, int dy, boolean turn)
  {
    return tryCollide(s, dx, dy, turn, true);
  }

  /**
   * Flips the sprite only when dx points against its facing and reports whether it did. Example:
   * facing 2 with dx -1 turns; facing 2 with dx 1 or 0 does not.
   */
  private static boolean turnToward(Sprite s, int dx) {
    if ((dx != 0) && (((s.dir == 2) && (dx < 0)) || ((s.dir == 6) && (dx > 0))))
    {
      s.turnBy(2);
      return true;
    }
    return false;
  }

  /**
   * Back to the base shot and to form 0 after a respawn.
   */
  private final void resetUpgrades()
  {
    this.shotSpeed = 960;
    this.shotAnim = 0;
    this.player.counters[0] = 0;
  }

  /**
   * One tick for a sprite in list 5 at position index. After stepping its animation it checks
   * triggers, touches against the player and runs boss attacks, then acts on the animation;
   * updateShake and clampToMap run last. Paths that remove the sprite return at once so nothing
   * else uses the removed index.
   */
  private final void updateEnemy(Sprite s, int index)
  {
    stepAnim(s, 0, 0);
    int animBit = 1 << s.anim;
    // Jumping (2) and dropping (7) clear the trigger latch so a trigger can act again after the
    // move it chose.
    if ((s.anim == 2) || (s.anim == 7)) {
      s.flags[1] = 0;
    }
    else if ((animBit & 0x6E000) == 0)
    {
      if ((s.kind == 11) || (s.kind == 13))
      {
        if ((s.anim != 8) && (s.anim != 17) && (s.anim != 18))
        {
          // counters[1] is read before it drops, so from 40 the check fires on the 42nd tick and
          // the cooldown restarts at 40.
          if (s.counters[1]-- < 0)
          {
            s.counters[1] = 40;
            checkTriggers(s, 7);
          }
        }
        else checkTriggers(s, 7);
      } else {
        checkTriggers(s, 7);
      }
    }

    // Touch damage to the player: box 2 of this sprite against box 1 of list 3, skipped during the
    // player's hit cooldown and in animations 13 to 15 (mask 0xE000).
    if ((this.player.flags[1] <= 0) && ((animBit & 0xE000) == 0)) {
      checkHits(s, 2, 2, 3, 1, true, true);
    }
    // Kinds 11, 13 and 15 pick attacks every tick outside animations 8 and 9 and smoke when hurt:
    // health 31 to 59 spawns effect 23 on every fifth frame and 0 to 30 on every frame, at a
    // random point in box 0. Example: health 45 spawns on frame 100 but not on frame 101.
    if (((s.kind == 11) || (s.kind == 13) || (s.kind == 15)) && (s.anim != 8) && (s.anim != 9))
    {
      chooseAttack(s);
      if ((s.counters[0] > 30) && (s.counters[0] < 60) ? this.frameCount % 5 == 0 : (s.counters[0] >= 0) && (s.counters[0] <= 30))
      {
        spawnEffect(23, Util.random(leftEdge(s, 0),
          rightEdge(s, 0)), Util.random(topEdge(s, 0),
          bottomEdge(s, 0)), 0, 0, 0, 0);
      }
    }

    // Vertical position below which an enemy counts as having left the screen sideways
    switch (s.anim)
    {
    // Standing: shown, falls, and kinds other than 11 and 15 may start an attack; a second
    // collision result with no 0x39 bit starts the fall, anim 6.
    case 0:
      if (!s.visible) s.visible = true;
      fallAndCollide(s);
      if ((s.kind != 11) && (s.kind != 15)) chooseAttack(s);
      if ((s.anim != 2) && ((fallAndCollide(s) & 0x39) == 0))
      {
        startAnim(s, 6, 0, 0);
      }
      break;
    // Walking speed by kind; 11 and 13 stand still. Kinds 12 and 14 switch to knockback 9 when
    // they touch the camera's left or right side within the bottom one and a half tiles of the
    // view; with 16-pixel tiles that is within 24 pixels of its bottom.
    case 1:
      switch (s.kind) {
      case 7:
      case 10:
        s.velX = s.dir == 2 ? 192 : -192;
        break;
      case 8:
        s.velX = s.dir == 2 ? 384 : -384;
        break;
      case 9:
        s.velX = s.dir == 2 ? 256 : -256;
        break;
      case 11:
        s.velX = 0;
        break;
      case 12:
        if ((leftEdge(s, 0) <= this.map.camera.x) && (s.y >= this.map.camera.y + this.map.camera.height - (this.map.tileHeight + (this.map.tileHeight >> 1)))
          || (rightEdge(s, 0) >= this.map.camera.x + this.map.camera.width) && (s.y >= this.map.camera.y + this.map.camera.height - (this.map.tileHeight + (this.map.tileHeight >> 1)))) {
          startAnim(s, 9, 0, 0);
        }
        break;
      case 13:
        s.velX = 0;
        break;
      case 14:
        s.velX = s.dir == 2 ? 320 : -320;
        if ((leftEdge(s, 0) <= this.map.camera.x) && (s.y >= this.map.camera.y + this.map.camera.height - (this.map.tileHeight + (this.map.tileHeight >> 1)))
          || (rightEdge(s, 0) >= this.map.camera.x + this.map.camera.width) && (s.y >= this.map.camera.y + this.map.camera.height - (this.map.tileHeight + (this.map.tileHeight >> 1)))) {
          startAnim(s, 9, 0, 0);
        }
        break;
      case 15:
        s.velX = s.dir == 2 ? 192 : -192;
        break;
      case 16:
        s.velX = s.dir == 2 ? 384 : -384;
        // counters[0] is read before it drops, so from 25 the switch to attack 17 comes on the
        // 26th walking tick.
        if (s.counters[0]-- <= 0) {
          startAnim(s, 17, 0, 0);
        }
        break;
      default:
        break;
      }
      // Walking off an edge (no 0x39 bit) starts the fall, unless the sprite has just jumped or
      // been knocked back.
      if ((s.anim != 2) && (s.anim != 9) && ((fallAndCollide(s) & 0x39) == 0)) {
        startAnim(s, 6, 0, 0);
      }
      break;
    // Airborne animations 2 to 5 end in the fall, 6, once velY is 0 or more; 3 and 4 hold a fixed
    // velX of -192 and 192.
    case 2:
      fallAndCollide(s);
      if (s.velY >= 0) {
        startAnim(s, 6, 0, 0);
      }
      break;
    case 3:
      s.velX = -192;
      fallAndCollide(s);
      if (s.velY >= 0) {
        startAnim(s, 6, 0, 0);
      }
      break;
    case 4:
      s.velX = 192;
      fallAndCollide(s);
      if (s.velY >= 0) {
        startAnim(s, 6, 0, 0);
      }
      break;
    case 5:
      fallAndCollide(s);
      if (s.velY >= 0) {
        startAnim(s, 6, 0, 0);
      }
      break;
    // Falling: landing starts standing, and kinds 11, 13 and 15 also spawn effect 25 and queue
    // camera kick 0.
    case 6:
      s.velX = 0;
      if ((fallAndCollide(s) & 0x39) != 0) {
        startAnim(s, 0, 0, 0);
        if ((s.kind != 11) && (s.kind != 13) && (s.kind != 15)) {
          break;
        }
        spawnEffect(25, s.x, s.y, 0, 0, 0, 0);
        queueKick(0);
      }
      break;
    // At the drop's last frame the sprite moves 1 pixel down before it starts falling.
    case 7:
      if (s.frame == s.frames[s.anim].length - 1) {
        s.setPosition(s.x, s.y + 1);
        startAnim(s, 6, 0, 0);
        break;
      }
      fallAndCollide(s);
      break;
    // Defeat. At the last frame, kinds other than 11 to 16 drop loot; kinds 11, 13 and 15 save the
    // score as a best in variables 5, 6 and 7 and lift life to 3; every kind but 14 leaves list 5.
    // Kind 14 plays animation 17 instead, whose last frame removes it.
    case 8:
      fallAndCollide(s);
      if (s.frame == s.frames[s.anim].length - 1) {
        if ((s.kind != 11) && (s.kind != 12) && (s.kind != 13) && (s.kind != 14) && (s.kind != 15) && (s.kind != 16)) {
          dropLoot(s);
        }
        if (s.kind == 11) {
          saveIfGreater(this.score, Game.getVar(5), 5);
          clampLife();
        } else if (s.kind == 13) {
          saveIfGreater(this.score, Game.getVar(6), 6);
          clampLife();
        } else if (s.kind == 15) {
          saveIfGreater(this.score, Game.getVar(7), 7);
          clampLife();
        }
        if (s.kind != 14) {
          this.map.removeAt(5, index);
          return;
        }
        startAnim(s, 17, 0, 0);
      }
      // At frame 0 of a boss defeat, every sprite in list 5 inside the camera view and not already
      // defeated is knocked back with anim 9; the boss is in 8 and so is left alone.
      if (((s.kind != 11) && (s.kind != 13) && (s.kind != 15)) || (s.frame != 0)) {
        break;
      }
      // A defeated boss knocks back every enemy still on screen
      for (int i = this.map.lists[5].length - 1; i >= 0; i--) {
        Sprite other = this.map.lists[5][i];
        if ((other.x >= this.map.camera.x) && (other.x <= this.map.camera.x + this.map.camera.width)
          && (other.y >= this.map.camera.y) && (other.y <= this.map.camera.y + this.map.camera.height)
          && (other.anim != 8)) {
          startAnim(other, 9, 0, 0);
        }
      }
      break;
    // Knockback: pushed against its facing at 192 until a 0x39 bit, then defeat 8; kind 15 also
    // spawns effect 25 and queues camera kick 0.
    case 9:
      s.velX = s.dir == 2 ? -192 : 192;
      StringBuffer strbuf = new StringBuffer();
      strbuf.append("\u649e\u98de\u901f\u5ea6").append(s.velX).toString();
      if ((fallAndCollide(s) & 0x39) != 0) {
        startAnim(s, 8, 0, 0);
        if (s.kind == 15) {
          spawnEffect(25, s.x, s.y, 0, 0, 0, 0);
          queueKick(0);
        }
      }
      break;
    // Hit reactions 10 to 12 only fall while stepAnim chains them down.
    case 10:
      fallAndCollide(s);
      break;
    case 11:
      fallAndCollide(s);
      break;
    case 12:
      fallAndCollide(s);
      break;
    // Anim 13, entered at a hit count above 6. At frame 0 the sprite takes the player's facing,
    // and while overlapping the player it drifts at 192 on a side set by the player's position and
    // facing. Losing box-0 contact with list 5 stops it. Key mask 262176 pressed with box 1 on the
    // player's box 2 makes the player kick (9 or 16) and launches this sprite in anim 15.
    case 13:
      if ((s.frame == 0) && (s.dir != this.player.dir)) {
        s.turnBy(2);
      }
      fallAndCollide(s);
      if (TileMap.overlaps(s, 0, this.player, 0, true)) {
        if ((leftEdge(this.player, 0) <= leftEdge(s, 0)) && (this.player.dir == 2)) {
          s.velX = 192;
        } else if ((rightEdge(this.player, 0) >= rightEdge(s, 0)) && (this.player.dir == 6)) {
          s.velX = -192;
        }
      } else {
        s.velX = 0;
      }
      if (!checkHits(s, 0, 0, 5, 0, true, true)) {
        s.velX = 0;
      }
      fallAndCollide(s);
      if ((Game.isPressed(262176)) && (hitTest(s, 1, 3, 2, false, true))) {
        startAnim(this.player, this.player.counters[0] == 0 ? 9 : 16, 0, 0);
        if (this.player.dir != s.dir) {
          s.turnBy(2);
        }
        startAnim(s, 15, 0, 0);
      }
      break;
    // Being pushed: the sprite takes the player's facing and moves away from the player at 192 in
    // form 0 or 384 in form 1. The push ends in 13 when the player leaves push animations 8 and
    // 15, or in 12 when the 40-tick flags[4] runs out.
    case 14:
    {
      if (this.player.dir != s.dir) {
        s.turnBy(2);
      }
      if (this.player.counters[0] == 0) {
        s.velX = this.player.x < s.x ? 192 : -192;
      } else {
        s.velX = this.player.x < s.x ? 384 : -384;
      }
      int hit = fallAndCollide(s);
      if ((this.player.anim != 8) && (this.player.anim != 15)) {
        startAnim(s, 13, 0, 0);
        startAnim(this.player, this.player.counters[0] == 0 ? 0 : 12, 0, 0);
      }
      if (s.flags[4]-- <= 0) {
        s.flags[4] = 0;
        startAnim(this.player, this.player.counters[0] == 0 ? 0 : 12, 0, 0);
        startAnim(s, 12, 0, 0);
      }
      // canPush is read by player anims 8 and 15. It turns false when this sprite is held at
      // the map edge or reports side contact (hit & 6).
      this.canPush = clampToMap(s) ? false : (hit & 6) == 0;
      // The player goes back to standing when, facing 6, it is at or left of the sprite's left
      // edge, or, facing 2, at or right of its right edge.
      if ((leftEdge(this.player, 0) <= leftEdge(s, 0)) && (this.player.dir == 6) || (rightEdge(this.player, 0) >= rightEdge(s, 0)) && (this.player.dir == 2)) {
        startAnim(this.player, this.player.counters[0] == 0 ? 0 : 12, 0, 0);
      }
      break;
    }
    // Flying after a kick: 576 across, accelY raised by 96 and a five-tick trail each tick.
    // Without a 0x39 bit it adds four streak effects from the old to the new position, the count
    // running 3, 2, 1, 0. A carried player moves with it; it turns at the camera's sides or on
    // side contact, takes the player as rider on touch, and strikes other list-5 sprites through
    // hitTest.
    case 15:
    {
      short startX = s.x;
      short startY = s.y;
      s.velX = s.dir == 2 ? 576 : -576;
      s.accelY -= -96;
      spawnTrail(s, 5);
      int hit;
      if (((hit = fallAndCollide(s)) & 0x39) == 0) {
        int count = 3;
        while (count-- >= 0) {
          Game.addEffect(new int[] { 1, 3, startX, startY, s.x, s.y, -532898 });
        }
      }
      if ((this.player.anim == 10) || (this.player.anim == 20)) {
        this.player.setPosition(s.x, s.y);
      }
      if ((s.dir == 2) && (rightEdge(s, 0) >= this.map.camera.x + this.map.camera.width) || (s.dir == 6) && (leftEdge(s, 0) <= this.map.camera.x)
        || ((hit & 6) != 0)) {
        s.turnBy(2);
        if ((this.player.anim == 10) || (this.player.anim == 20)) {
          this.player.turnBy(2);
        }
      }
      if (checkHits(s, 2, 2, 3, 1, false, false)) {
        s.rider = this.player;
      }
      checkHits(s, 2, 2, 5, 1, false, false);
      // Each wall or map-edge strike queues kick 1 or 2 and spends one of the 8 bounces hitTest
      // put in params[1]; the last one removes it with effect 20 and throws a carried player off
      // with 40 ticks of cooldown.
      if ((clampToMap(s)) || ((hit & 6) != 0)) {
        queueKick(Util.random(0, 1) == 0 ? 1 : 2);
        s.params[1]--;
        if (s.params[1] <= 0) {
          spawnEffect(20, s.x, s.y, 0, s.dir, 0, 0);
          this.map.removeAt(5, index);
          if (((this.player.anim == 10) || (this.player.anim == 20)) && (s.rider != null)) {
            startAnim(this.player, this.player.counters[0] == 0 ? 2 : 18, 0, 0);
            this.player.flags[1] = 40;
            s.rider = null;
          }
          return;
        }
      }
      // Reaching the camera's side within the bottom one and a half tiles removes it as well, with
      // kick 3, 4 or 5 picked by Util.random, and throws a carried player off.
      if ((leftEdge(s, 0) <= this.map.camera.x) && (s.y >= this.map.camera.y + this.map.camera.height - (this.map.tileHeight + (this.map.tileHeight >> 1)))
        || (rightEdge(s, 0) >= this.map.camera.x + this.map.camera.width) && (s.y >= this.map.camera.y + this.map.camera.height - (this.map.tileHeight + (this.map.tileHeight >> 1)))) {
        queueKick(Util.random(0, 1) == 0 ? 3 : Util.random(0, 1) == 0 ? 4 : 5);
        spawnEffect(20, s.x, s.y, 0, s.dir, 0, 0);
        this.map.removeAt(5, index);
        if (((this.player.anim != 10) && (this.player.anim != 20)) || (s.rider == null)) {
          break;
        }
        startAnim(this.player, this.player.counters[0] == 0 ? 2 : 18, 0, 0);
        this.player.flags[1] = 40;
        s.rider = null;
      }
      break;
    }
    // Attack animation 17 acts at fixed frames by kind: 9 fires a kind-4 shot at 960 on frame 8,
    // 10 a kind-5 shot at 768 on frame 4, 11 makes a kind-12 sprite on frame 1, 13 two kind-14
    // sprites on frames 6 and 18, 15 a kind-16 sprite on frame 5, and 16 fires two kind-6 shots
    // facing both ways at its last frame before entering defeat 8.
    case 17:
      switch (s.kind) {
      case 9:
        if (s.frame == 8) {
          spawnShot(4, s, s.x, s.y + s.box.top(2) + s.box.height(2), 0, s.dir, 960, 0);
        }
        break;
      case 10:
        if (s.frame == 4) {
          spawnShot(5, s, s.x, s.y + s.box.top(2) + s.box.height(2), 0, s.dir, 768, 0);
          checkTriggers(s, 7);
        }
        break;
      case 11:
        if (s.frame == 1) {
          spawnActor(1, s, s.x + s.box.left(2) + s.box.width(2), s.y + s.box.top(2) + s.box.height(2), -832);
        }
        // Kind 11 collides without gravity during this animation.
        this.map.collide(s, null, false);
        break;
      case 13:
        if ((s.frame == 6) || (s.frame == 18)) {
          spawnActor(2, s, s.x + s.box.left(3) + s.box.width(3), s.y + s.box.top(3) + s.box.height(3), 832);
          spawnActor(3, s, s.x + s.box.left(2) + s.box.width(2), s.y + s.box.top(2) + s.box.height(2), -832);
        }
        fallAndCollide(s);
        break;
      case 14:
        if (s.frame == s.frames[s.anim].length - 1) {
          this.map.removeAt(5, index);
          break;
        }
        this.map.collide(s, null, false);
        break;
      case 15:
        if (s.frame == 5) {
          spawnActor(4, s, s.x + s.box.left(2) + s.box.width(2), s.y + s.box.top(2) + s.box.height(2),
            s.dir == 2 ? 256 : -256);
        }
        break;
      case 16:
        if (s.frame == s.frames[s.anim].length - 1) {
          startAnim(s, 8, 0, 0);
          spawnShot(6, s, leftEdge(s, 0), s.y, 0, 2, 0, 0);
          spawnShot(6, s, leftEdge(s, 0), s.y, 0, 6, 0, 0);
        }
        break;
      default:
        break;
      }
      break;
    // Animation 18: kind 9 fires a kind-4 shot in animation 1 with velY 960; kind 10 chases the
    // player from frame 25 to 65 without gravity and checks triggers after that.
    case 18:
      switch (s.kind) {
      case 9:
        if (s.frame == 8) {
          spawnShot(4, s, s.x, s.y + s.box.top(2) + s.box.height(2), 1, s.dir, 0, 960);
        }
        break;
      case 10:
        if ((this.player != null) && (s.frame >= 25)) {
          if ((s.frame >= 25) && (s.frame <= 65)) {
            chasePlayer(s, 0, 192, 96);
            this.map.collide(s, null, false);
          } else {
            checkTriggers(s, 7);
          }
        }
        break;
      case 13:
        fallAndCollide(s);
        break;
      default:
        break;
      }
      break;
    // Entry animation 19: kinds 7 to 10 appear and spawn effect 19 on frame 2, kinds 11, 13 and 15
    // show only on even frames until the last, and 12, 14 and 16 are thrown forward at velY -128
    // until a 0x39 bit starts walking. Kind 12 moves at -832 whatever its facing.
    case 19:
      switch (s.kind) {
      case 7:
      case 8:
      case 9:
      case 10:
        if (!s.visible) {
          s.visible = true;
        }
        if (s.frame == 2) {
          spawnEffect(19, s.x, s.y, 1, s.dir, 0, 0);
        }
        break;
      case 11:
      case 13:
      case 15:
        s.visible = s.frame == s.frames[s.anim].length - 1 ? true : s.frame % 2 == 0;
        break;
      case 12:
        s.velX = -832;
        s.velY = -128;
        if ((fallAndCollide(s) & 0x39) != 0) {
          startAnim(s, 1, 0, 0);
        }
        break;
      case 14:
        s.velX = s.dir == 2 ? 832 : -832;
        s.velY = -128;
        if ((fallAndCollide(s) & 0x39) != 0) {
          startAnim(s, 1, 0, 0);
        }
        break;
      case 16:
        s.velX = s.dir == 2 ? 256 : -256;
        s.velY = -128;
        if ((fallAndCollide(s) & 0x39) != 0) {
          startAnim(s, 1, 0, 0);
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }

    // The shake comes after movement so it sets this tick's x for kinds 11 and 13.
    updateShake(s);
    clampToMap(s);
  }

  /**
   * Adds 96 to velY with no exceptions, unlike tryCollide, then collides with the map when apply
   * is set and returns the collision bits, or 0.
   */
  private final int applyGravity(Sprite s, boolean apply)
  {
    int result = 0;
    s.velY -= -96;
    if (apply) {
      result = this.map.collide(s, null, false);
    }
    return result;
  }

  /**
   * Gravity plus map collision, used for the sprites in list 5.
   */
  private final int fallAndCollide(Sprite s)
  {
    return applyGravity(s, true);
  }

  /**
   * Sets velocity to the distance to the player, plus offsetX across, capped at maxX and maxY in
   * size. Example: distX 100 with maxX 192 gives velX 100, and distX -500 gives -192. Returns true
   * in every case.
   */
  private final boolean chasePlayer(Sprite s, int offsetX, int maxX, int maxY)
  {
    int distX = this.player.posX - s.posX + offsetX;
    if (Math.abs(distX) < maxX) {
      s.velX = distX;
    } else {
      s.velX = distX > 0 ? maxX : -maxX;
    }
    int distY = this.player.posY - s.posY;
    if (Math.abs(distY) < maxY) {
      s.velY = distY;
    } else {
      s.velY = distY > 0 ? maxY : -maxY;
    }
    return true;
  }

  /**
   * Starts an attack animation by kind. Kind 9 uses 18 while its box 0 overlaps the player's
   * horizontally, otherwise 17 when Util.random(0, 15) returns 0. Kind 10 starts 17 or 18 at
   * random on every call. Kinds 11, 13 and 15 attack when frameCount is a multiple of 35, 85 or
   * 105, kind 15 only outside animations 2, 3, 4 and 6.
   */
  private final void chooseAttack(Sprite s)
  {
    switch (s.kind) {
    case 9:
      if ((leftEdge(s, 0) <= rightEdge(this.player, 0)) && (rightEdge(s, 0) >= leftEdge(this.player, 0))) {
        startAnim(s, 18, 0, 0);
        return;
      }
      if (Util.random(0, 15) == 0) {
        startAnim(s, 17, 0, 0);
        return;
      }
      break;
    case 10:
      if (Util.random(0, 1) == 0) {
        startAnim(s, 17, 0, 0);
        return;
      }
      startAnim(s, 18, 0, 0);
      return;
    case 11:
      if (this.frameCount % 35 == 0) {
        startAnim(s, 17, 0, 0);
        return;
      }
      break;
    case 13:
      if (this.frameCount % 85 == 0) {
        startAnim(s, 17, 0, 0);
        return;
      }
      break;
    case 15:
      if ((this.frameCount % 105 == 0) && (s.anim != 4) && (s.anim != 3) && (s.anim != 2) && (s.anim != 6)) {
        startAnim(s, 17, 0, 0);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Creates an enemy shot in list 6 at pixel (x, y). dir only mirrors the sprite; the sign of velX
   * follows the owner's facing.
   */
  private final void spawnShot(int type, Sprite owner, int x, int y, int anim, int dir, int speedX, int speedY)
  {
    Sprite shot = this.map.types[type].spawn();
    shot.setAnim(anim, 0);
    if (dir == 6) {
      shot.turnBy(2);
    }
    shot.place(x << 6, y << 6);
    shot.velX = owner.dir == 2 ? speedX : -speedX;
    shot.velY = speedY;
    this.map.add(6, shot);
  }

  /**
   * Kind-4 shots live until their last frame and slow by 96 a tick on the axis their animation
   * picks, 0 across and otherwise down; kind-6 shots live until their last frame; a hit on the
   * player stops either. Kind-5 shots keep a steady 768 and are removed at the map edge or on a
   * hit.
   */
  private final void updateEnemyShot(Sprite s, int index)
  {
    switch (s.kind) {
    case 4:
      if (s.frame == s.frames[s.anim].length - 1) {
        this.map.removeAt(6, index);
        return;
      }
      s.stepLooping();
      s.move();
      if (s.anim == 0) {
        s.velX = decay(s.velX, -96);
      } else {
        s.velY = decay(s.velY, -96);
      }
      if (checkHits(s, 2, 2, 3, 1, true, true)) {
        break;
      }
      return;
    case 5:
      if (clampToMap(s)) {
        this.map.removeAt(6, index);
        return;
      }
      if (checkHits(s, 2, 2, 3, 1, true, true)) {
        this.map.removeAt(6, index);
        return;
      }
      s.move();
      s.velX = s.dir == 2 ? 768 : -768;
      return;
    case 6:
      if (s.frame == s.frames[s.anim].length - 1) {
        this.map.removeAt(6, index);
        return;
      }
      s.stepLooping();
      s.move();
      if (checkHits(s, 2, 2, 3, 1, true, true)) {
        break;
      }
      return;
    default:
      return;
    }
    // Reached only after a hit: the shot stops where it is and plays on until its last frame
    // removes it.
    s.velX = 0;
    s.velY = 0;
  }

  /**
   * Starts a shake unless one is running; a call while shaking keeps the first base, offset and
   * count. Returns the base x.
   */
  private final int startShake(Sprite s, int offset, int ticks)
  {
    if (!this.shaking) {
      this.shaking = true;
      this.shakeCount = ticks;
      this.shakeOffset = offset;
      this.shakeBase = s.x;
    }
    return this.shakeBase;
  }

  /**
   * Applied only to kinds 11 and 13 outside defeat 8. Example with offset 2 for 4 ticks: count 3
   * puts the sprite at base - 2, 2 at base + 2, 1 at base - 2, 0 at base + 2, and the next call
   * puts it back at the base and ends the shake.
   */
  private final void updateShake(Sprite s)
  {
    if (s.anim != 8) {
      switch (s.kind) {
      case 11:
      case 13:
        if (this.shaking) {
          if (this.shakeCount-- > 0) {
            s.setPosition(this.shakeBase + (this.shakeCount % 2 == 0 ? this.shakeOffset : -this.shakeOffset), s.y);
            return;
          }
          this.shakeCount = 0;
          s.setPosition(this.shakeBase, s.y);
          this.shaking = false;
        }
        break;
      default:
        break;
      }
    }
  }

  // The trigger's parameter selects which moves an enemy may pick when it walks into it
  private final void applyTrigger(Sprite s, Sprite trigger)
  {
    // The parameter is read as bits: 1 jump, 2 drop, 4 turnLeft, 8 turnRight, 16 jumpLeft, 32
    // jumpRight. A value with several of these bits picks one at random and keeps the roll in
    // flags[2]. Example: 13 = 1|4|8 rolls 0, 1 or 2 for turnLeft, jump or turnRight. 64 does
    // nothing, 128 leaps, and values not listed, such as 17, do nothing. Kinds 12 and 14 ignore 1
    // and 128.
    switch (trigger.params[0]) {
    case 1:
      if ((s.kind != 12) && (s.kind != 14)) {
        jump(s);
      }
      return;
    case 2:
      drop(s);
      return;
    case 3:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        jump(s);
        return;
      }
      drop(s);
      return;
    case 4:
      turnLeft(s);
      return;
    case 5:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        jump(s);
        return;
      }
      turnLeft(s);
      return;
    case 6:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        turnLeft(s);
        return;
      }
      drop(s);
      return;
    case 7:
      s.flags[2] = (byte)Util.random(0, 2);
      if (s.flags[2] == 0) {
        jump(s);
        return;
      }
      if (s.flags[2] == 1) {
        turnLeft(s);
        return;
      }
      drop(s);
      return;
    case 8:
      turnRight(s);
      return;
    case 9:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        jump(s);
        return;
      }
      turnRight(s);
      return;
    case 10:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        turnRight(s);
        return;
      }
      drop(s);
      return;
    case 11:
      s.flags[2] = (byte)Util.random(0, 2);
      if (s.flags[2] == 0) {
        jump(s);
        return;
      }
      if (s.flags[2] == 1) {
        turnRight(s);
        return;
      }
      drop(s);
      return;
    case 12:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        turnLeft(s);
        return;
      }
      turnRight(s);
      return;
    case 13:
      s.flags[2] = (byte)Util.random(0, 2);
      if (s.flags[2] == 0) {
        turnLeft(s);
        return;
      }
      if (s.flags[2] == 1) {
        jump(s);
        return;
      }
      turnRight(s);
      return;
    case 14:
      s.flags[2] = (byte)Util.random(0, 2);
      if (s.flags[2] == 0) {
        turnLeft(s);
        return;
      }
      if (s.flags[2] == 1) {
        drop(s);
        return;
      }
      turnRight(s);
      return;
    case 15:
      s.flags[2] = (byte)Util.random(0, 3);
      if (s.flags[2] == 0) {
        jump(s);
        return;
      }
      if (s.flags[2] == 1) {
        drop(s);
        return;
      }
      if (s.flags[2] == 2) {
        turnLeft(s);
        return;
      }
      turnRight(s);
      return;
    case 16:
      jumpLeft(s);
      return;
    case 18:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        jumpLeft(s);
        return;
      }
      drop(s);
      return;
    case 20:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        jumpLeft(s);
        return;
      }
      turnLeft(s);
      return;
    case 24:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        jumpLeft(s);
        return;
      }
      turnRight(s);
      return;
    case 28:
      s.flags[2] = (byte)Util.random(0, 2);
      if (s.flags[2] == 0) {
        jumpLeft(s);
        return;
      }
      if (s.flags[2] == 1) {
        turnLeft(s);
        return;
      }
      turnRight(s);
      return;
    case 30:
      s.flags[2] = (byte)Util.random(0, 3);
      if (s.flags[2] == 0) {
        jumpLeft(s);
        return;
      }
      if (s.flags[2] == 1) {
        turnLeft(s);
        return;
      }
      if (s.flags[2] == 2) {
        turnRight(s);
        return;
      }
      drop(s);
      return;
    case 32:
      jumpRight(s);
      return;
    case 34:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        jumpRight(s);
        return;
      }
      drop(s);
      return;
    case 36:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        jumpRight(s);
        return;
      }
      turnLeft(s);
      return;
    case 40:
      s.flags[2] = (byte)Util.random(0, 1);
      if (s.flags[2] == 0) {
        jumpRight(s);
        return;
      }
      turnRight(s);
      return;
    case 44:
      s.flags[2] = (byte)Util.random(0, 2);
      if (s.flags[2] == 0) {
        jumpRight(s);
        return;
      }
      if (s.flags[2] == 1) {
        turnLeft(s);
        return;
      }
      turnRight(s);
      return;
    case 46:
      s.flags[2] = (byte)Util.random(0, 3);
      if (s.flags[2] == 0) {
        jumpRight(s);
        return;
      }
      if (s.flags[2] == 1) {
        turnLeft(s);
        return;
      }
      if (s.flags[2] == 2) {
        turnRight(s);
        return;
      }
      drop(s);
      return;
    case 64:
      return;
    case 128:
      if ((s.kind != 12) && (s.kind != 14)) {
        leap(s);
      }
      return;
    default:
      return;
    }
  }

  /**
   * Reverses a sprite facing 2 and restarts standing; a sprite facing the other way is left alone.
   * turnRight below is the mirror for facing 6.
   */
  private final void turnLeft(Sprite s)
  {
    if (s.dir == 2) {
      s.turnBy(2);
      startAnim(s, 0, 0, 0);
    }
  }

  private final void turnRight(Sprite s)
  {
    if (s.dir == 6) {
      s.turnBy(2);
      startAnim(s, 0, 0, 0);
    }
  }

  /**
   * Jump 2, drop 7 and leap 5 take their speeds from motionTable; for kind 7 that is velY -704 for
   * a jump and -1408 for a leap.
   */
  private final void jump(Sprite s)
  {
    startAnim(s, 2, 0, 0);
  }

  private final void drop(Sprite s)
  {
    startAnim(s, 7, 0, 0);
  }

  /**
   * jumpLeft acts only when facing 6 (anim 3, velX -192 in updateEnemy); jumpRight only when
   * facing 2 (anim 4, velX 192).
   */
  private final void jumpLeft(Sprite s)
  {
    if (s.dir == 6) {
      startAnim(s, 3, 0, 0);
    }
  }

  private final void jumpRight(Sprite s)
  {
    if (s.dir == 2) {
      startAnim(s, 4, 0, 0);
    }
  }

  private final void leap(Sprite s)
  {
    startAnim(s, 5, 0, 0);
  }

  /**
   * Creates an effect in list 9 at pixel (x, y); the sign of velX follows the player's facing, not
   * dir.
   */
  private final void spawnEffect(int type, int x, int y, int anim, int dir, int speedX, int speedY)
  {
    Sprite fx = this.map.types[type].spawn();
    fx.setAnim(anim, 0);
    if (dir == 6) {
      fx.turnBy(2);
    }
    fx.place(x << 6, y << 6);
    fx.velX = this.player.dir == 2 ? speedX : -speedX;
    fx.velY = speedY;
    this.map.add(9, fx);
  }

  /**
   * Effects in list 9. When stepToLast reports true the effect is removed. Effect 18, the player's
   * death effect, first respawns the player while life >= 0 or otherwise switches to game over.
   * Kind 21 (0x200000) is pinned to the player's centre every tick.
   */
  private final void updateEffect(Sprite s, int index)
  {
    int kindBit = 1 << s.kind;
    if (s.stepToLast()) {
      if (s.kind == 18) {
        if (this.life >= 0) {
          spawnActor(0, null, 0, 0, 0);
        } else {
          Game.switchTo(6);
        }
      }
      this.map.removeAt(9, index);
      return;
    }
    s.move();
    if ((kindBit & 0x200000) != 0) {
      s.setPosition(this.player.x, this.player.y + this.player.box.top(0) + (this.player.box.height(0) >> 1));
    }
  }

  /**
   * Player shots in list 4. flags[0] = 6 is the lifetime that updatePlayerShot counts down.
   */
  private final void spawnPlayerShot(int type, int x, int y, int anim, int dir, int speedX, int speedY)
  {
    Sprite bullet = this.map.types[type].spawn();
    bullet.setAnim(anim, 0);
    bullet.flags[0] = 6;
    if (dir == 6) {
      bullet.turnBy(2);
    }
    bullet.place(x << 6, y << 6);
    // The sign of velX follows the player's facing; dir only mirrors the sprite.
    bullet.velX = this.player.dir == 2 ? speedX : -speedX;
    bullet.velY = speedY;
    this.map.add(4, bullet);
  }

  /**
   * Moves a player shot while the tile under it lacks flag bit 2: it loops its animation, slows by
   * 96 across, gains 96 of fall per tick, and is removed with effect 17 on hitting list 5. Off the
   * map tileFlagsAt returns -1, which has bit 2 set, so shots leaving the map are removed.
   */
  private final void updatePlayerShot(Sprite s)
  {
    if ((tileFlagsAt(s.x, s.y) & 2) == 0) {
      s.stepLooping();
      s.move();
      s.velX = decay(s.velX, -96);
      s.velY -= -96;
      if (checkHits(s, 2, 2, 5, 1, true, false)) {
        this.map.remove(4, s);
        spawnEffect(17, s.x, s.y, Util.random(0, 1), s.dir, 0, 0);
      }
      // flags[0] is read before it drops, so from 6 the shot moves for 6 ticks and is removed on
      // the 7th.
      if (s.flags[0]-- > 0) {
        return;
      }
    }
    this.map.remove(4, s);
    spawnEffect(17, s.x, s.y, Util.random(0, 1), s.dir, 0, 0);
  }

  /**
   * Converts a pixel position to a tile and returns its flags, or -1 off the map. Example with
   * 16-pixel tiles: (40, 20) reads column 2, row 1.
   */
  private final int tileFlagsAt(int px, int py)
  {
    if ((px >= 0) && (px / this.map.tileWidth < this.map.cols) && (py >= 0) && (py / this.map.tileHeight < this.map.rows)) {
      return this.map.tileAt(px / this.map.tileWidth, py / this.map.tileHeight);
    }
    return -1;
  }

  /**
   * Creates a visible pickup in list 2 with 100 ticks of life; the sign of velX follows the
   * player's facing.
   */
  private final void spawnPickup(int type, int x, int y, int anim, int dir, int speedX, int speedY)
  {
    Sprite pickup = this.map.types[type].spawn();
    pickup.setAnim(anim, 0);
    pickup.visible = true;
    pickup.flags[0] = 100;
    if (dir == 6) {
      pickup.turnBy(2);
    }
    pickup.place(x << 6, y << 6);
    pickup.velX = this.player.dir == 2 ? speedX : -speedX;
    pickup.velY = speedY;
    this.map.add(2, pickup);
  }

  /**
   * A roll of 0 to 7 drops pickup type 27 plus the roll; 8 to 12 drops a letter pickup, type 2, in
   * a random animation 0 to 5. Example: roll 3 drops type 30, worth 100 points when collected.
   */
  private final void dropLoot(Sprite s)
  {
    int roll;
    if ((roll = Util.random(0, 12)) > 12) {
      return;
    }
    switch (roll) {
    case 0:
      spawnPickup(27, s.x, s.y, 0, 0, 0, 0);
      break;
    case 1:
      spawnPickup(28, s.x, s.y, 0, 0, 0, 0);
      break;
    case 2:
      spawnPickup(29, s.x, s.y, 0, 0, 0, 0);
      break;
    case 3:
      spawnPickup(30, s.x, s.y, 0, 0, 0, 0);
      break;
    case 4:
      spawnPickup(31, s.x, s.y, 0, 0, 0, 0);
      break;
    case 5:
      spawnPickup(32, s.x, s.y, 0, 0, 0, 0);
      break;
    case 6:
      spawnPickup(33, s.x, s.y, 0, 0, 0, 0);
      break;
    case 7:
      spawnPickup(34, s.x, s.y, 0, 0, 0, 0);
      break;
    default:
      break;
    }
    if ((roll >= 8) && (roll <= 12)) {
      spawnPickup(2, s.x, s.y, Util.random(0, 5), 0, 0, 0);
    }
  }

  private final void startCardRain()
  {
    this.cardShown = true;
  }

  /**
   * cardTimer counts down from 350 after each stage entry. Clearing list 5 while it is still
   * between 1 and 349 starts card rain. cardCountdown then spawns a kind-35 pickup on every fourth
   * tick up to 32, eight cards at random x. Once cardTimer reaches 0 no rain starts, and
   * updateExit waits while cards are shown.
   */
  private final void updateCardTimer()
  {
    this.cardTimer--;
    if (this.cardTimer <= 0) {
      this.cardTimer = 0;
    }
    StringBuffer strbuf = new StringBuffer();
    strbuf.append("get_\u5bff\u724c\u65f6\u95f4:").append(this.cardTimer).toString();
    // Rain starts only inside the window, and cardTimer is then zeroed so it cannot start a second
    // time on the same stage.
    if ((!this.cardShown) && (this.cardTimer > 0) && (this.cardTimer < 350) && (this.map.lists[5].length == 0)) {
      this.cardTimer = 0;
      startCardRain();
    }
    if (this.cardShown) {
      this.cardCountdown++;
      // Cards fall at counts 4, 8 and so on up to 32, eight in all, from y = 0 at a random x along
      // the screen width.
      if ((this.cardCountdown % 4 == 0) && (this.cardCountdown <= 32)) {
        spawnPickup(35, Util.random(0, 0 + Game.width), 0, 0, 2, 0, 0);
      }
      StringBuffer timerbuf = new StringBuffer();
      timerbuf.append("creat_\u5bff\u724c_timer").append(this.cardCountdown).toString();
      if (this.cardCountdown >= 32) {
        this.cardCountdown = 0;
        this.cardShown = false;
      }
    }
  }

  /**
   * A collected pickup leaves list 2 at once. Others loop, move and age: flags[0] from 100 is read
   * before it drops, so removal comes on the 101st tick, and with 2 to 10 ticks left the pickup
   * shows only on odd counts. Cards (kind 35) fall 32 faster each tick and stop 32 pixels above
   * the camera's bottom.
   */
  private final void updatePickup(Sprite s, int index)
  {
    if (collect(this.player, s, 0)) {
      this.map.removeAt(2, index);
      return;
    }
    s.stepLooping();
    s.move();
    if (s.flags[0]-- <= 0) {
      this.map.removeAt(2, index);
    } else if ((s.flags[0] > 1) && (s.flags[0] <= 10)) {
      s.visible = s.flags[0] % 2 != 0;
    }
    if (s.kind == 35) {
      if (s.y >= this.map.camera.y + this.map.camera.height - 32) {
        s.velY = 0;
      } else {
        s.velY = s.velY + 32;
      }
    }
  }

  /**
   * Tests item against collector by box boxIndex and applies the pickup. Letters (kind 2) set bit
   * 1 << anim in collectedBits. Kind 27 switches the collector to form 1 (anim 12, counters[0] =
   * 1), 28 raises shotSpeed to 1536 and 29 sets shotAnim to 1, each scoring 100. Kinds 30 to 35
   * score 100, 300, 500, 600, 800 and 5000, with effect 22 in animation 1 to 6.
   */
  private final boolean collect(Sprite collector, Sprite item, int boxIndex)
  {
    // The cap applies at the start of each call, so a score raised past 99999999 below is brought
    // back on the next call.
    if (this.score >= 99999999) {
      this.score = 99999999;
    }
    boolean hit = false;
    if (TileMap.overlaps(collector, boxIndex, item, boxIndex, false)) {
      hit = true;
      int fxY = collector.y + collector.box.top(0) + (collector.box.height(0) >> 1);
      switch (item.kind) {
      case 2:
        switch (item.anim) {
        case 0:
          this.collectedBits |= 1;
          new StringBuffer().append("X:").append(this.collectedBits).toString();
          break;
        case 1:
          this.collectedBits |= 2;
          new StringBuffer().append("U:").append(this.collectedBits).toString();
          break;
        case 2:
          this.collectedBits |= 4;
          new StringBuffer().append("E1:").append(this.collectedBits).toString();
          break;
        case 3:
          this.collectedBits |= 8;
          new StringBuffer().append("R:").append(this.collectedBits).toString();
          break;
        case 4:
          this.collectedBits |= 0x10;
          new StringBuffer().append("E2:").append(this.collectedBits).toString();
          break;
        case 5:
          this.collectedBits |= 0x20;
          new StringBuffer().append("N:").append(this.collectedBits).toString();
          break;
        default:
          break;
        }
        break;
      case 27:
        this.score += 100;
        startAnim(collector, 12, 0, 0);
        collector.counters[0] = 1;
        spawnEffect(21, collector.x, fxY, 0, collector.dir, 0, 0);
        spawnEffect(22, collector.x, fxY, 0, 0, 0, -64);
        break;
      case 28:
        this.shotSpeed = 1536;
        this.score += 100;
        spawnEffect(21, collector.x, fxY, 0, collector.dir, 0, 0);
        spawnEffect(22, collector.x, fxY, 0, 0, 0, -64);
        break;
      case 29:
        this.shotAnim = 1;
        this.score += 100;
        spawnEffect(21, collector.x, fxY, 0, collector.dir, 0, 0);
        spawnEffect(22, collector.x, fxY, 0, 0, 0, -64);
        break;
      case 30:
        this.score += 100;
        spawnEffect(22, collector.x, fxY, 1, 0, 0, -64);
        break;
      case 31:
        this.score += 300;
        spawnEffect(22, collector.x, fxY, 2, 0, 0, -64);
        break;
      case 32:
        this.score += 500;
        spawnEffect(22, collector.x, fxY, 3, 0, 0, -64);
        break;
      case 33:
        this.score += 600;
        spawnEffect(22, collector.x, fxY, 4, 0, 0, -64);
        break;
      case 34:
        this.score += 800;
        spawnEffect(22, collector.x, fxY, 5, 0, 0, -64);
        break;
      case 35:
        this.score += 5000;
        spawnEffect(22, collector.x, fxY, 6, 0, 0, -64);
        break;
      default:
        break;
      }
    }
    return hit;
  }

  /**
   * Trail of type 26 at the sprite's position, one layer below it, kept for the given ticks in
   * list 8.
   */
  private final void spawnTrail(Sprite s, int ticks)
  {
    Sprite trail = this.map.types[26].spawn();
    trail.setPosition(s.x, s.y);
    trail.ttl = ticks;
    trail.layer = (byte)(s.layer - 1);
    this.map.add(8, trail);
  }

  /**
   * Steps the animation once per tick while ttl lasts; a trail made with 5 ticks is removed on its
   * 6th update.
   */
  private final void updateTrail(Sprite s)
  {
    if (s.ttl > 0) {
      s.stepToLast();
      s.ttl--;
      return;
    }
    this.map.remove(8, s);
  }

  /**
   * Moves value toward 0 by the size of step and stops at 0 instead of crossing it; callers pass
   * -96. Example: 200 becomes 104, then 8, then 0, since 8 - 96 would cross zero. 0 stays 0.
   */
  private static int decay(int value, int step)
  {
    int next = value + (value > 0 ? 1 : -1) * step;
    if ((value > 0) && (next >= 0) || (value < 0) && (next <= 0)) {
      return next;
    }
    return 0;
  }

  /**
   * Creates the respawned player or a sprite made by another sprite. Type 0 rebuilds the player at
   * the stage spawn point in respawn animation 6 and makes it the current player. Type 1 makes a
   * kind-12 sprite whose speed sign follows the owner's facing; types 2 and 3 make kind-14 sprites
   * turned off facing 2 and off facing 6; type 4 makes a kind-16 sprite facing like its owner with
   * 25 walking ticks. All but the player start in entry animation 19.
   */
  private final void spawnActor(int type, Sprite owner, int x, int y, int speedX)
  {
    Sprite created = null;
    switch (type) {
    case 0:
      created = this.map.types[0].spawn();
      created.spawnAt(this.spawnX << 6, this.spawnY << 6, 0);
      created.visible = true;
      startAnim(created, 6, 0, 0);
      spawnEffect(19, created.x, created.y, 0, created.dir, 0, 0);
      this.player = created;
      break;
    case 1:
      created = this.map.types[12].spawn();
      created.spawnAt(x << 6, y << 6, 0);
      created.velX = owner.dir == 2 ? speedX : -speedX;
      if (created.dir == 6) {
        created.turnBy(2);
      }
      startAnim(created, 19, 0, 0);
      break;
    case 2:
      created = this.map.types[14].spawn();
      created.spawnAt(x << 6, y << 6, 0);
      if (created.dir == 2) {
        created.turnBy(2);
      }
      created.velX = created.dir == 2 ? speedX : -speedX;
      startAnim(created, 19, 0, 0);
      break;
    case 3:
      created = this.map.types[14].spawn();
      created.spawnAt(x << 6, y << 6, 0);
      if (created.dir == 6) {
        created.turnBy(2);
      }
      created.velX = created.dir == 2 ? speedX : -speedX;
      startAnim(created, 19, 0, 0);
      break;
    case 4:
      created = this.map.types[16].spawn();
      created.spawnAt(x << 6, y << 6, 0);
      if (owner.dir != created.dir) {
        created.turnBy(2);
      }
      created.velX = created.dir == 2 ? speedX : -speedX;
      created.counters[0] = 25;
      startAnim(created, 19, 0, 0);
      break;
    default:
      break;
    }
    // Each created sprite goes into the list named by its own list field.
    this.map.add(created.list, created);
  }

  /**
   * Dispatches on the collision kind of box kindBox of s. Only kinds 2, 3, 6 and 7 run a test;
   * any other kind returns false. The third, fourth and fifth arguments reach hitTest as its box
   * index, list and target box. So checkHits(s, 2, 2, 3, 1, ...) tests box 2 of s against box 1 of
   * the sprites in list 3, and checkHits(s, 0, 0, 5, 0, ...) tests box 0 against box 0 of list 5.
   */
  private final boolean checkHits(Sprite s, int kindBox, int boxIndex, int list, int targetBox, boolean firstOnly, boolean visibleOnly)
  {
    switch (s.box.kinds[kindBox]) {
    case 2:
    case 3:
    case 7:
      return hitTest(s, boxIndex, list, targetBox, firstOnly, visibleOnly);
    case 6:
      return hitTest(s, boxIndex, list, targetBox, firstOnly, visibleOnly);
    default:
      return false;
    }
  }

  /**
   * Finds sprites in the given list whose box targetBox overlaps box boxIndex of s, and reacts by
   * the target's kind and the bit of s's kind. Hits are walked from the end of the index array.
   * Returns true when there was at least one hit.
   */
  private final boolean hitTest(Sprite s, int boxIndex, int list, int targetBox, boolean firstOnly, boolean visibleOnly)
  {
    byte[] hits = this.map.findHits(s, boxIndex, this.map.lists[list], targetBox, -1, firstOnly, visibleOnly);
    boolean any = false;
    if (hits.length > 0) {
      for (int i = hits.length - 1; i >= 0; i--) {
        Sprite target = this.map.lists[list][hits[i]];
        any = true;
        int kindBit = 1 << s.kind;
        switch (target.kind) {
        // Target is the player. Outside its hit cooldown, kinds 7 to 16 (mask 0x1FF80) kill it
        // with anim 5, except that a sprite flying in anim 15 picks it up into 10 or 20 instead;
        // kinds 4 and 5 (mask 0x30) kill it unless it is already dying or carried.
        case 0:
          if (this.player.flags[1] <= 0) {
            if ((kindBit & 0x1FF80) != 0) {
              if ((target.anim != 5) && (s.anim != 15)) {
                startAnim(target, 5, 0, 0);
              }
              if ((target.anim != 5) && (s.anim == 15) && (s != null)) {
                new StringBuffer().append("\u770b\u770b\u5230\u5e95\u662f\u4ec0\u4e48\u52a8\u753b")
                  .append(target.anim).toString();
                if ((target.anim != 10) && (target.anim != 20)) {
                  startAnim(target, target.counters[0] == 0 ? 10 : 20, 0, 0);
                }
              }
            }
            if (((kindBit & 0x30) != 0) && (target.anim != 5) && (target.anim != 10) && (target.anim != 20)) {
              startAnim(target, 5, 0, 0);
            }
          }
          break;
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 14:
        case 16:
          // Kind 1 sprites raise the target's hit count flags[3]: by 1 when in anim 0, by 3 when
          // in anim 1. The total picks the reaction: 0..1 anim 10, 2..3 anim 11, 4..6 anim 12,
          // above 6 anim 13. Example: a count of 2 plus a 3-hit gives 5, so anim 12. stepAnim
          // lowers the count again as these animations end.
          if (((kindBit & 2) != 0) && (target.anim != 15)) {
            if (s.anim == 0) {
              target.flags[3]++;
              if ((target.flags[3] >= 0) && (target.flags[3] <= 1)) {
                startAnim(target, 10, 0, 0);
              } else if ((target.flags[3] > 1) && (target.flags[3] <= 3)) {
                startAnim(target, 11, 0, 0);
              } else if ((target.flags[3] > 3) && (target.flags[3] <= 6)) {
                startAnim(target, 12, 0, 0);
              } else if (target.flags[3] > 6) {
                startAnim(target, 13, 0, 0);
              }
            } else if (s.anim == 1) {
              target.flags[3] += 3;
              if ((target.flags[3] >= 0) && (target.flags[3] <= 1)) {
                startAnim(target, 10, 0, 0);
              } else if ((target.flags[3] > 1) && (target.flags[3] <= 3)) {
                startAnim(target, 11, 0, 0);
              } else if ((target.flags[3] > 3) && (target.flags[3] <= 6)) {
                startAnim(target, 12, 0, 0);
              } else if (target.flags[3] > 6) {
                startAnim(target, 13, 0, 0);
              }
            }
          }
          // s is the player (kind 0, bit 1). Against a sprite in anim 13, walking (1 or 13) starts
          // a push, with 40 push ticks in flags[4] and the target turned to match; standing or
          // push idle starts push idle and moves both apart at 192. A kick (9 or 16) launches the
          // target into anim 15 with 8 bounces and scores 10.
          if ((kindBit & 1) != 0) {
            if (target.anim == 13) {
              if ((s.anim != 0) && (s.anim != 12) && (s.anim != 7) && (s.anim != 14)) {
                if ((s.anim == 1) || (s.anim == 13)) {
                  startAnim(s, s.counters[0] == 0 ? 8 : 15, 0, 0);
                  target.flags[4] = 40;
                  if (s.dir != target.dir) {
                    target.turnBy(2);
                  }
                  startAnim(target, 14, 0, 0);
                }
              } else {
                startAnim(s, s.counters[0] == 0 ? 7 : 14, 0, 0);
                if (s.dir == 2) {
                  s.velX = -192;
                  target.velX = 192;
                } else if (s.dir == 6) {
                  s.velX = 192;
                  target.velX = -192;
                }
              }
            }
            if ((s.anim == 9) || (s.anim == 16)) {
              startAnim(target, 15, 0, 0);
              target.params[1] = 8;
              this.score += 10;
            }
          }
          // Kinds 7 to 10, 12, 14 and 16 (mask 0x15780) that meet a sprite in 13 or 14 bounce away
          // at 192, picking a side at random when x is equal. Flying in 15, they knock ordinary
          // targets into 9 and launch targets in 13 or 14 into flight with 8 bounces.
          if ((s.kind != 0) && ((kindBit & 0x15780) != 0)) {
            if ((target.anim == 13) || (target.anim == 14)) {
              if (s.x < target.x) {
                s.velX = -192;
              } else if (s.x > target.x) {
                s.velX = 192;
              } else {
                s.velX = Util.random(0, 1) == 1 ? 192 : -192;
              }
            }
            if (s.anim == 15) {
              if ((target.anim != 13) && (target.anim != 14)) {
                if (target.anim != 15) {
                  startAnim(target, 9, 0, 0);
                }
                break;
              }
              startAnim(target, 15, 0, 0);
              target.params[1] = 8;
            }
          }
          break;
        // Targets of kind 11, 13 and 15: a player shot (bit 2) costs 1 health, shakes it for 4
        // ticks, scores 10 and sends kind 13 into anim 18. A flying sprite costs 12, shakes it for
        // 8 ticks, blinks the screen, is destroyed and throws a carried player off. Example: kind
        // 13's 160 health takes 14 flying hits.
        case 11:
        case 13:
        case 15:
          if ((kindBit & 2) != 0) {
            startShake(target, 2, 4);
            target.counters[0]--;
            this.score += 10;
            if ((target.kind == 13) && (target.anim != 8)) {
              startAnim(target, 18, 0, 0);
            }
          }
          if ((s.anim == 15) && ((kindBit & 0x15780) != 0)) {
            startShake(target, 2, 8);
            markBlinking();
            spawnEffect(20, s.x, s.y, 0, s.dir, 0, 0);
            this.map.despawn(s);
            if ((this.player.anim == 10) || (this.player.anim == 20)) {
              startAnim(this.player, this.player.counters[0] == 0 ? 2 : 18, 0, 0);
              this.player.flags[1] = 40;
            }
            target.counters[0] -= 12;
            this.score += 10;
          }
          // At 0 health the target is defeated, kind 15 through knockback 9 and the others
          // straight into 8, with a three-tick white flash when flashing is on.
          if ((target.anim != 8) && (target.counters[0] <= 0)) {
            target.counters[0] = 0;
            if (target.kind == 15) {
              startAnim(target, 9, 0, 0);
            } else {
              startAnim(target, 8, 0, 0);
            }
            if (Game.flashOn) {
              Game.setFlashTicks(3);
              Game.startFlash();
              Game.flashColor = -1;
            }
          }
          break;
        default:
          break;
        }
      }
    }
    return any;
  }

  /**
   * Tests box 2 of s against box 1 of the first sprite hit in the given list and applies kind-3
   * triggers. Kind 13 outside 8 and 9 ignores triggers and instead starts drop 7 or jump 2 at
   * random on each call. Returns whether anything was hit.
   */
  private final boolean checkTriggers(Sprite s, int list)
  {
    byte[] hits = this.map.findHits(s, 2, this.map.lists[list], 1, -1, true, false);
    boolean any = false;
    if ((s.kind == 13) && (s.anim != 8) && (s.anim != 9)) {
      startAnim(s, Util.random(0, 1) == 0 ? 7 : 2, 0, 0);
    } else if (hits.length > 0) {
      for (int i = hits.length - 1; i >= 0; i--) {
        Sprite trigger = this.map.lists[list][hits[i]];
        any = true;
        // A hit sprite that is not a trigger and faces the same way as s is turned around.
        if ((trigger.kind != 3) && (s.dir == trigger.dir)) {
          trigger.turnBy(2);
        }
        switch (trigger.kind) {
        case 3:
        {
          int kindBit;
          // 0x1DF80 is kinds 7..12 and 14..16, so only they obey triggers. flags[1] latches at 1
          // after a trigger fires and is cleared only by a call with no hits, so a trigger acts
          // once per pass over it. Kind 11 (0x800) clears the latch first and fires on every
          // check; updateEnemy limits how often that happens.
          if (((kindBit = 1 << s.kind) & 0x1DF80) != 0) {
            if ((kindBit & 0x800) != 0) {
              s.flags[1] = 0;
            }
            if (s.flags[1] == 1) {
              break;
            }
            applyTrigger(s, trigger);
            s.flags[1] = 1;
          }
          break;
        }
        default:
          break;
        }
      }
    } else {
      s.flags[1] = 0;
    }
    return any;
  }

  // Extra lives at score milestones and for a complete set of letters
  private final void updateExtraLives()
  {
    // Bands: 50000 to 150000, above 150000 to 300000, above 300000 to 450000, and above 450000 to
    // 500000. Each grants one life, capped at 9, and arms the next band's flag. Example: score
    // 52000 with flag 0 set gives a life and arms flag 1.
    if (this.scoreMilestones[0] && (this.score >= 50000) && (this.score <= 150000)) {
      this.life++;
      if (this.life >= 9) {
        this.life = 9;
      }
      this.scoreMilestones[0] = false;
      this.scoreMilestones[1] = true;
      this.scoreMilestones[2] = false;
      this.scoreMilestones[3] = false;
    } else if (this.scoreMilestones[1] && (this.score > 150000) && (this.score <= 300000)) {
      this.life++;
      if (this.life >= 9) {
        this.life = 9;
      }
      this.scoreMilestones[0] = false;
      this.scoreMilestones[1] = false;
      this.scoreMilestones[2] = true;
      this.scoreMilestones[3] = false;
    } else if (this.scoreMilestones[2] && (this.score > 300000) && (this.score <= 450000)) {
      this.life++;
      if (this.life >= 9) {
        this.life = 9;
      }
      this.scoreMilestones[0] = false;
      this.scoreMilestones[1] = false;
      this.scoreMilestones[2] = false;
      this.scoreMilestones[3] = true;
    } else if (this.scoreMilestones[3] && (this.score > 450000) && (this.score <= 500000)) {
      this.life++;
      if (this.life >= 9) {
        this.life = 9;
      }
      this.scoreMilestones[0] = false;
      this.scoreMilestones[1] = false;
      this.scoreMilestones[2] = false;
      this.scoreMilestones[3] = false;
    }
    // A full letter set (six bits, 63) gives one life, capped at 9. It also starts the sparkle in
    // updateSparkle and clears the letters.
    if (this.collectedBits == 63) {
      this.sparkling = true;
      this.life++;
      if (this.life >= 9) {
        this.life = 9;
      }
      this.collectedBits = 0;
    }
  }

  /**
   * Runs for 21 ticks after a letter set: on even ticks it spawns effect 24 at the player and
   * effect 21 at a random point in a box-0 sized area from the player's position, ten pairs in
   * all.
   */
  private final void updateSparkle()
  {
    if (!this.sparkling) {
      return;
    }
    if (this.sparkling) {
      this.sparkleTick++;
      if ((this.sparkleTick % 2 == 0) && (this.player != null)) {
        spawnEffect(24, this.player.x, this.player.y, 0, 0, 0, 0);
        spawnEffect(21, Util.random(this.player.x, this.player.x + this.player.box.width(0)), Util.random(this.player.y, this.player.y + this.player.box.height(0)), 0, 0, 0, 0);
      }
      if (this.sparkleTick > 20) {
        this.sparkleTick = 0;
        this.sparkling = false;
      }
    }
  }

  /**
   * Shifts s back inside the map horizontally and returns true when it had to. A sprite whose top
   * edge is below the camera's bottom is moved so its bottom edge sits at pixelHeight / 2. Shifts
   * are in pixels, scaled by 64 for collideOffset.
   */
  private final boolean clampToMap(Sprite s)
  {
    boolean outside = false;
    int shiftX = 0;
    // The left test uses originX, while the shift moves the box's left edge to x = 0.
    if (leftEdge(s, 0) <= originX) {
      outside = true;
      shiftX = 0 - leftEdge(s, 0);
    } else if (rightEdge(s, 0) >= this.map.pixelWidth) {
      outside = true;
      shiftX = this.map.pixelWidth - rightEdge(s, 0);
    }
    int shiftY = 0;
    if (topEdge(s, 0) >= this.map.camera.y + this.map.camera.height) {
      shiftY = (this.map.pixelHeight >> 1) - bottomEdge(s, 0);
    }
    // Called even when both shifts are 0, so collideOffset runs on every call.
    this.map.collideOffset(s, null, false, shiftX << 6, shiftY << 6);
    return outside;
  }

  /**
   * Box edges in pixels: the box's offsets added to the sprite position.
   */
  private static int leftEdge(Sprite s, int boxIndex)
  {
    return s.x + s.box.left(boxIndex);
  }

  private static int rightEdge(Sprite s, int boxIndex)
  {
    return s.x + s.box.left(boxIndex) + s.box.width(boxIndex);
  }

  private static int topEdge(Sprite s, int boxIndex)
  {
    return s.y + s.box.top(boxIndex);
  }

  private static int bottomEdge(Sprite s, int boxIndex)
  {
    return s.y + s.box.top(boxIndex) + s.box.height(boxIndex);
  }

  /**
   * Lowers timeLeft by one every 20 ticks, not below 0, and fades to state 2 when it reaches 0;
   * while time remains, the continue and quit inputs are read. Example: from 10 the fade comes
   * after 200 ticks.
   */
  private final void updateContinue()
  {
    this.timeTick++;
    if (this.timeTick % 20 == 0) {
      // The comparison reads the old value and the right side the lowered one, so 10 becomes 9 and
      // 0 stays 0.
      this.timeLeft = this.timeLeft-- <= 0 ? 0 : this.timeLeft;
      if (this.timeLeft <= 0) {
        this.timeTick = 0;
        Game.fadeTo(2);
        this.timeLeft = 0;
      }
    }
    if (this.timeLeft > 0) {
      handleContinue();
    }
  }

  /**
   * Continue (key mask 327712 or the continue button) goes to state 9 and rebuilds the title panel
   * with text 1; quit (1179648 or the quit button) sets timeLeft to 9 and fades to state 2.
   */
  private final void handleContinue()
  {
    if ((!Game.isPressed(327712)) && (!Game.justPressed(Bubble.CONTINUE))) {
      if ((Game.isPressed(1179648)) || (Game.justPressed(Bubble.QUIT))) {
        this.timeLeft = 9;
        Game.fadeTo(2);
      }
      return;
    }
    Game.switchTo(9);
    initTitle(1);
  }

  /**
   * Walked from the end since a death removes the player from list 3; extra lives are settled
   * afterwards.
   */
  private final void updatePlayers()
  {
    for (int i = this.map.lists[3].length - 1; i >= 0; i--) {
      updatePlayer(this.map.lists[3][i]);
    }
    updateExtraLives();
  }

  /**
   * Walked from the end because updateEnemy may remove entry i.
   */
  private final void updateEnemies()
  {
    for (int i = this.map.lists[5].length - 1; i >= 0; i--) {
      updateEnemy(this.map.lists[5][i], i);
    }
  }

  /**
   * Walked from the end because updateTrail may remove the trail it is given.
   */
  private final void updateTrails()
  {
    for (int i = this.map.lists[8].length - 1; i >= 0; i--) {
      updateTrail(this.map.lists[8][i]);
    }
  }

  /**
   * Walked from the end because updateEnemyShot may remove entry i.
   */
  private final void updateEnemyShots()
  {
    for (int i = this.map.lists[6].length - 1; i >= 0; i--) {
      updateEnemyShot(this.map.lists[6][i], i);
    }
  }

  /**
   * Walked from the end because updateEffect may remove entry i; the letter-set sparkle runs after
   * the effects.
   */
  private final void updateEffects()
  {
    for (int i = this.map.lists[9].length - 1; i >= 0; i--) {
      updateEffect(this.map.lists[9][i], i);
    }
    updateSparkle();
  }

  /**
   * Walked from the end because updatePlayerShot may remove the shot.
   */
  private final void updatePlayerShots()
  {
    for (int i = this.map.lists[4].length - 1; i >= 0; i--) {
      updatePlayerShot(this.map.lists[4][i]);
    }
  }

  /**
   * Walked from the end because updatePickup may remove entry i; the card timer runs afterwards.
   */
  private final void updatePickups()
  {
    for (int i = this.map.lists[2].length - 1; i >= 0; i--) {
      updatePickup(this.map.lists[2][i], i);
    }
    updateCardTimer();
  }

  private final void markBlinking()
  {
    this.blinking = true;
  }

  /**
   * Six ticks of alternating colour, tick 1 white, tick 2 black and so on, with camera flicker off
   * until the sixth.
   */
  private final void updateBlink()
  {
    if (this.blinking) {
      this.map.camera.flicker = false;
      this.blinkTick = ((byte)(this.blinkTick + 1));
      this.blinkColor = (this.blinkTick % 2 == 0 ? -16777216 : -1);
      if (this.blinkTick >= 6) {
        this.blinkTick = 0;
        this.blinking = false;
        this.map.camera.flicker = true;
      }
    }
  }

  /**
   * Drawn before the map, across the camera's clip area.
   */
  private final void drawBlink(Graphics g)
  {
    if (this.blinking)
      Util.fillRect(g, this.map.camera.clipX, this.map.camera.clipY, this.map.camera.width, this.map.camera.height, this.blinkColor);
  }


  /**
   * Renders the current state; an open popup is drawn over every state last.
   */
  public final void draw(Graphics g)
  {
    switch (Game.state)
    {
    // Story: background image 2, the panel beside the left corner, four corner images with last
    // values 20, 24, 36 and 40, matching the MIDP anchors TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
    // BOTTOM|RIGHT, and edge image 1 drawn along all four sides.
    case 8:
      Util.draw(g, this.backTileImages.images[2], originX, originY,
        screenWidth, screenHeight, 0);
      this.storyPanel.drawAt(g, 0 + this.backTileImages.width(0), 0);
      this.backTileImages.draw(g, 0, originX, originY,
        screenWidth, screenHeight, 0, 20);
      this.backTileImages.draw(g, 0, originX, originY,
        screenWidth, screenHeight, 2, 24);
      this.backTileImages.draw(g, 0, originX, originY,
        screenWidth, screenHeight, 1, 36);
      this.backTileImages.draw(g, 0, originX, originY,
        screenWidth, screenHeight, 3, 40);
      Util.draw(g, this.backTileImages.images[1], originX +
        this.backTileImages.width(0), originY, screenWidth - (
        this.backTileImages.width(0) << 1), this.backTileImages
        .height(1), 0);
      Util.draw(g, this.backTileImages.images[1], originX +
        this.backTileImages.width(0), originY + screenHeight - this.backTileImages
        .height(1), screenWidth - (
        this.backTileImages.width(0) << 1), this.backTileImages
        .height(1), 1);
      Util.draw(g, this.backTileImages.images[1], originX, originY + this.backTileImages
        .height(0), this.backTileImages.height(1), screenHeight - (
        this.backTileImages.height(0) << 1), 6);
      Util.draw(g, this.backTileImages.images[1], originX + screenWidth - this.backTileImages
        .height(1), originY + this.backTileImages.height(0), this.backTileImages
        .height(1), screenHeight - (this.backTileImages.height(0) << 1),
        5);
      break;
    case 9:
      drawTitle(g);
      break;
    // Play, dialogue, game over and the waiting state share the blink, map, HUD and game layer.
    case 1:
    case 4:
    case 6:
    case 7:
      drawBlink(g);
      this.map.draw(g);
      drawHud(g);
      Game.drawLayer(g);
      // Stage label string: the level, a 6 and (stageStep - 1) % 6. Example: level 1 at step 3
      // gives 162.
      if (((Game.subState == 2) || (Game.state == 7)) && (this.levelIndex * 7 + this.stageStep <= 20))
        Util.drawNumber(g, this.stageLabelImages, '0', 3, new StringBuffer().append(this.levelIndex).append("6").append((this.stageStep - 1) % 6).toString(), originX, (originY + (screenHeight >> 1)) - (Game.lineHeight >> 1) - 2,
          screenWidth, 0, 33);
      // Game over shows digit timeLeft, capped at 9, and image 10.
      if (Game.state == 6)
      {
        this.gameOverImages.draw(g, this.timeLeft >= 9 ? 9 : this.timeLeft, originX, originY + (
          this.gameOverImages.height(0) >> 1),
          screenWidth, screenHeight, 0, 3);
        this.gameOverImages.draw(g, 10, originX, originY -
          this.gameOverImages.height(10),
          screenWidth, screenHeight, 0, 3);
      }
      // The scrolling text runs in play and while waiting to start.
      if ((Game.state == 1) || (Game.state == 7))
        drawScroll(g);
      if (Game.state != 4) break;
      // Speaker portrait selected by the number preceding the current line
      if (Byte.parseByte(this.talkLines[(this.talkStep - 2)]) == 0)
      {
        // Speaker 0 uses image 5 at the left; speakers 1 to 3 use images 2 to 4 aligned to the
        // right.
        Util.drawImage(g, this.talkImages.images[5], originX, originY + (screenHeight - (this.talkImages.height(1) * 7)), 0);
      }
      else
      {
        if (Byte.parseByte(this.talkLines[(this.talkStep - 2)]) == 1) {
          Util.drawImage(g, this.talkImages.images[2], originX + (screenWidth - this.talkImages.width(2)), originY + (screenHeight - (this.talkImages.height(1) << 3)), 0);

        }
        else if (Byte.parseByte(this.talkLines[(this.talkStep - 2)]) == 2) {
          Util.drawImage(g, this.talkImages.images[3], originX + (screenWidth - this.talkImages.width(3)), originY + (screenHeight - (this.talkImages.height(1) << 3)), 0);

        }
        else if (Byte.parseByte(this.talkLines[(this.talkStep - 2)]) == 3)
          Util.drawImage(g, this.talkImages.images[4], originX + (screenWidth - this.talkImages.width(4)), originY + (screenHeight - (this.talkImages.height(1) << 3)), 0);
      }
      // The dialogue box: the panel inset by corner image 1, the four corners drawn from that
      // image with different transforms, and image 0 stretched along the four edges.
      this.dialogPanel.draw(g, originX + this.talkImages.width(1), originY + (screenHeight - (this.talkImages.height(1) << 2)), Game.width - (this.talkImages
        .width(1) << 1), this.talkImages
        .height(1) * 3, 20);

      Util.draw(g, this.talkImages.images[1], originX, originY + (screenHeight - this.talkImages.height(1) * 5), this.talkImages.width(1), this.talkImages.height(1), 0);

      Util.draw(g, this.talkImages.images[1], originX + (screenWidth - this.talkImages.width(1)), originY + (screenHeight - this.talkImages.height(1) * 5), this.talkImages.width(1), this.talkImages.height(1), 2);

      Util.draw(g, this.talkImages.images[1], originX, originY + (screenHeight - this.talkImages.height(1)), this.talkImages.width(1), this.talkImages.height(1), 1);

      Util.draw(g, this.talkImages.images[1], originX + (screenWidth - this.talkImages.width(1)), originY + (screenHeight - this.talkImages.height(1)), this.talkImages.width(1), this.talkImages.height(1), 3);

      Util.draw(g, this.talkImages.images[0], originX + this.talkImages.height(1), originY + (screenHeight - this.talkImages.height(1)), screenWidth - (this.talkImages.width(1) << 1), this.talkImages.height(0), 1);

      Util.draw(g, this.talkImages.images[0], originX + this.talkImages.width(1), originY + (screenHeight - this.talkImages.height(1) * 5), screenWidth - (this.talkImages.width(1) << 1), this.talkImages.height(0), 0);

      Util.draw(g, this.talkImages.images[0], originX, originY + (screenHeight - this.talkImages.height(1) * 5) + this.talkImages.height(1), this.talkImages.width(0), this.talkImages.height(1) * 3, 6);

      Util.draw(g, this.talkImages.images[0], originX + (screenWidth - this.talkImages.height(1)), originY + (screenHeight - this.talkImages.height(1) * 5) + this.talkImages.height(1), this.talkImages.width(0), this.talkImages.height(1) * 3, 5);

      break;
    case 2:
    case 3:
    default:
      break;
    // Ending panel inset by 2 pixels inside a 2-pixel border.
    case 5:
      this.endingPanel.drawAt(g, originX + 2, originY + 2);
      Util.drawBorder(g, originX, originY, screenWidth, screenHeight, 2, -10614776);
    }

    if (Game.popup != null)
      Game.drawPopup(g);
  }

  /**
   * HUD strip across the top: background, the life digit (at least 0, since life can be -1 at game
   * over), the score (at least 0) and six letter slots from xueRenImages frames 5 to 10, each
   * overlaid when its bit is set. Bits 0x01 to 0x20 overlay frames 1, 4, 0, 3, 0 and 2, so 0x04
   * and 0x10 share frame 0.
   */
  private void drawHud(Graphics g) {
    this.hudImages.draw(g, 3, originX, originY, screenWidth, this.hudImages.height(0) << 1, 0, 6);

    this.hudImages.draw(g, 0, originX + (this.hudImages.width(0) >> 1), originY + (this.hudImages.height(3) >> 1), screenWidth, this.hudImages.height(0) << 1, 0, 20);

    this.hudImages.draw(g, 2, originX + (this.hudImages.width(0) >> 1) + this.hudImages.width(0) + this.hudImages.width(2), originY - this.hudImages.height(3), screenWidth, this.hudImages.height(0) << 1, 0, 36);

    this.lifeDigitImages.draw(g, Math.max(0, this.life), originX, originY - this.hudImages.height(3), this.hudImages.width(3) - this.hudImages.height(2), this.hudImages.height(0) << 1, 0, 40);

    this.hudImages.draw(g, 1, originX, originY, screenWidth, this.hudImages.height(0) << 1, 0, 10);
    Util.drawNumber(g, this.scoreDigitImages, '0', 2, new StringBuffer().append(Math.max(this.score, 0)).append("").toString(), originX, originY - this.hudImages.height(3) + 3, screenWidth - this.scoreDigitImages
      .width(0), this.hudImages
      .height(0) << 1, 40);

    for (int n = 5; n <= 10; n++) {
      this.xueRenImages.draw(g, n, originX + (n - 5) * this.xueRenImages
        .width(5), originY + 1,
        screenWidth, this.hudImages
        .height(0) << 1, 0, 36);
    }
    if ((this.collectedBits & 0x1) != 0)
      this.xueRenImages.draw(g, 1, originX, originY + 1,
        screenWidth, this.hudImages
        .height(0) << 1, 0, 36);
    if ((this.collectedBits & 0x2) != 0)
      this.xueRenImages.draw(g, 4, originX + this.xueRenImages
        .width(5), originY + 1,
        screenWidth, this.hudImages
        .height(0) << 1, 0, 36);
    if ((this.collectedBits & 0x4) != 0)
      this.xueRenImages.draw(g, 0, originX + (this.xueRenImages
        .width(5) << 1), originY + 1,
        screenWidth, this.hudImages
        .height(0) << 1, 0, 36);
    if ((this.collectedBits & 0x8) != 0)
      this.xueRenImages.draw(g, 3, originX + this.xueRenImages
        .width(5) * 3, originY + 1,
        screenWidth, this.hudImages
        .height(0) << 1, 0, 36);
    if ((this.collectedBits & 0x10) != 0)
      this.xueRenImages.draw(g, 0, originX + this.xueRenImages
        .width(5) * 4, originY + 1,
        screenWidth, this.hudImages
        .height(0) << 1, 0, 36);
    if ((this.collectedBits & 0x20) != 0)
      this.xueRenImages.draw(g, 2, originX + this.xueRenImages
        .width(5) * 5, originY + 1,
        screenWidth, this.hudImages
        .height(0) << 1, 0, 36);
  }

  /**
   * Back, pause and resume buttons all use point (width - 2, height - 2); back passes 40 as the
   * last value and the other two 36. Resume takes pause's place while paused.
   */
  private final void addBackButton()
  {
    int buttonWidth = this.buttonImages.width(0);
    int buttonHeight = this.buttonImages.height(0);
    int right = Game.width - 2;
    int bottom = Game.height - 2;
    Game.addBubble(
      new Bubble(Bubble.BACK, this.buttonImages.images[0]), buttonWidth, buttonHeight, 1, 1, right,
      bottom, 40);
  }

  private final void addPauseButton()
  {
    int buttonWidth = this.buttonImages.width(1);
    int buttonHeight = this.buttonImages.height(1);
    int right = Game.width - 2;
    int bottom = Game.height - 2;
    Game.addBubble(
      new Bubble(Bubble.PAUSE, this.buttonImages.images[1]), buttonWidth, buttonHeight, 1, 1, right,
      bottom, 36);
  }

  private final void addResumeButton()
  {
    int buttonWidth = this.buttonImages.width(2);
    int buttonHeight = this.buttonImages.height(2);
    int right = Game.width - 2;
    int bottom = Game.height - 2;
    Game.addBubble(
      new Bubble(Bubble.RESUME, this.buttonImages.images[2]), buttonWidth, buttonHeight, 1, 1, right,
      bottom, 36);
  }

  /**
   * Continue and quit buttons, both sized from image 11, laid over the whole screen area with 36
   * and 40.
   */
  private final void addGameOverButtons()
  {
    int buttonWidth = this.gameOverImages.width(11);
    int buttonHeight = this.gameOverImages.height(11);

    Game.addBubble(new Bubble(Bubble.CONTINUE, this.gameOverImages.images[11]), buttonWidth, buttonHeight, originX, originY, screenWidth, screenHeight, 36);

    Game.addBubble(new Bubble(Bubble.QUIT, this.gameOverImages.images[12]), buttonWidth, buttonHeight, originX, originY, screenWidth, screenHeight, 40);
  }

  /**
   * Lines 0 and 1 of the s.pak record are the panel texts for choice 0 and 1; lines 2 and 3 are
   * the pick options. The array slots are cleared afterwards, while yesText and noText keep
   * their strings.
   */
  public static final void initTitle(int choice)
  {
    // Two images from /title.pak for the background drawTitle draws.
    titleImages = new Image[] { Util.loadImage("/title.pak", 0), Util.loadImage("/title.pak", 1) };

    String[] lines = Util.split(Util.readText("/s.pak", 0), '\n');

    yesText = lines[2];
    noText = lines[3];
    // The panel fills the screen less two image widths across and two image heights down.
    titleMenu = new Panel(Font.STYLE_PLAIN, screenWidth - (titleImages[0]
      .getWidth() << 1), screenHeight - (titleImages[1]
      .getHeight() << 1), -1, 0, 0, 2);

    switch (choice) {
    case 0:
      titleMenu.show(lines[0]);
      break;
    case 1:
      titleMenu.show(lines[1]);
    }

    int index = lines.length;
    while (--index >= 0)
      lines[index] = null;
  }

  public static final void releaseTitle()
  {
    titleImages = null;
    titleMenu = null;
    yesText = null;
    noText = null;
  }

  /**
   * Returns 1 when the confirm key after the panel finishes, or bubble 0, leads Util.pick to
   * choose 1; 2 for the back key or bubble 1; 0 otherwise. The bubbles are saved before the pick
   * and put back when it does not return 1.
   */
  public static final int titleChoice() {
    if ((titleMenu.isDone()) && (Game.isPressed(327712)) || (Game.bubbleTapped(0))) {
      Bubble[] cache = Game.bubbles;
      Game.pollKeys();
      if (Util.pick(yesText, noText) == 1) {
        return 1;
      }
      Game.bubbles = cache;
    }
    else if ((Game.isPressed(1179648)) || (Game.bubbleTapped(1))) {
      return 2;
    }
    return 0;
  }

  /**
   * Clears the screen, draws the two-image background, then the menu panel over the screen area.
   */
  public static final void drawTitle(Graphics g) {
    Game.clear(g, -15200717);

    Util.drawBackground(g, titleImages[0], titleImages[1],
      originX, originY,
      screenWidth, screenHeight);
    titleMenu.draw(g, originX, originY,
      screenWidth, screenHeight, 3);
  }


  /**
   * Reads record 3 of /s.pak as one line and measures it once for drawScroll.
   */
  private static void loadScroll()
  {
    scrollText = Util.joinLines(Util.readText("/s.pak", 3));
    scrollTextWidth = Util.textWidth(scrollText);
  }

  private static void resetScroll()
  {
    scrollX = 0;
  }

  /**
   * Moves the text 1 pixel left per draw from the right edge and stops once it has fully passed
   * the left edge. Example: a 240-pixel screen and 400-pixel text stop after 640 draws.
   */
  private static void drawScroll(Graphics g)
  {
    if (scrollX < screenWidth + scrollTextWidth) {
      Util.drawString(g, scrollText, originX + screenWidth - scrollX, originY + screenHeight - Util.gap, -1, 0, 0);

      scrollX += 1;
    }
  }
}
