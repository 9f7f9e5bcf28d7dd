/*
 * Runs every object in a level through one class: the player's hero, enemies and bosses, scripted
 * triggers, camera and fight zones, pickups, hit effects and projectiles, told apart by the
 * integer type read from level data. updatePhysics moves an actor in 8-bit fixed point and then
 * runs its type's logic, which is hero input handling, an enemy state machine or a trigger's
 * effect. update draws the actor with a ground shadow and advances its sprite animation unless
 * hit-stop or a pause holds it. Enemies test the hero's attack rectangle in takeHeroHit, which
 * picks their reaction state from CombatTables and applies damage, and they hurt the hero or pay
 * out kill rewards through handleEvent. Static fields are shared by all actors: the hero-animation
 * flag that gates hits, the invulnerability counter, the ids of enemies locked in a fight zone,
 * the pendingSpawn slot through which spawnChild hands new actors to its callers, and the boss and
 * tutorial flags.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements GameTables, CombatTables
{
  /**
   * Position in 1/256 pixel units; updatePhysics rebuilds x as subX >> 8, so x = 100 covers subX
   * 25600 to 25855 and the low byte carries sub-pixel motion from step to step.
   */
  public int subX;
  private int subY;
  /**
   * Bit field passed to the sprite drawer and read by update: 0x1 mirrors the frame and is synced
   * from facingLeft at the end of updatePhysics, 0x10 makes update draw only when isNearView
   * passes, 0x40 pauses advanceFrame and is cleared by setState, and 0x80 hides the actor, which
   * the blinking death states toggle.
   */
  public int flags;
  private int kind;
  /**
   * Written by setState with the state being left; the type-12 boss enters its chosen attack and
   * at once a windup state, so this field tells the windup which attack to resume.
   */
  private int prevState = -1;
  /**
   * Hero state queued by input while an attack plays and applied when that animation ends; -1
   * means nothing is queued.
   */
  private int nextState = -1;
  public int state = -1;
  public int frame;
  /**
   * Ticks spent on the current frame. A negative value switches draw and getBounds to still
   * drawing, where state is a module id, or frame is an image id when state is negative.
   */
  private int frameTime;
  private int totalTime;
  /**
   * World-space body rectangle as {left, top, right, bottom}; attackBounds and sightBounds use the
   * same layout and are filled by the same getBounds call.
   */
  public short[] bounds;
  public short[] attackBounds;
  public short[] sightBounds;
  /**
   * Set by setState so that handleEvent and the end of updatePhysics call getBounds again for the
   * new state's rectangles.
   */
  private boolean boundsDirty;
  public Sprite sprite;
  /**
   * Attached effect actor, such as the hit spark made by spawnEffect or the type-154 actor from
   * spawnFor; it is positioned by its owner's code rather than through the game list.
   */
  public Actor carried;
  /**
   * Second attachment: the hero's type-154 special effect or a boss projectile; reset clears it
   * recursively.
   */
  public Actor child;
  /**
   * Velocities are in 1/256 pixels per step, so 2560 moves 10 pixels a step and 512 moves 2.
   */
  public int velX;
  public int velY;
  /**
   * Added to velX once in updatePhysics and then zeroed, so an acceleration must be set again each
   * step to keep working, as the type-12 charge does.
   */
  private int accelX;
  private int velX2;
  public int x;
  public int y;
  public int saveSlot;
  /**
   * Distance to the screen centre in view-sized units, written by isNearView.
   */
  public int distance = 10;
  /**
   * Largest distance, in isNearView's units, at which the rectangles are still tested; types set
   * to 2 are considered near one view earlier.
   */
  private int viewRange = 1;
  public boolean facingLeft;
  public boolean facingUp;
  public boolean facingDown;
  public int id;
  public int type;
  private int dialogEndLine;
  /**
   * Per-type counter; the hero's hit points live in GameCanvas.health instead, and spawnEffect
   * passes health - 1 to new sparks.
   */
  int health;
  /**
   * Hero phase bits: updatePhysics raises values of 0 or 1 to 2, and handleEvent events 31 and 32
   * set bits 8 and 4 only when the value is above 1.
   */
  public int phase;
  /**
   * Countdown used by the AI for decisions and walks, by the death blink and by type 38's idle
   * animation.
   */
  private int timer;
  /**
   * Meaning depends on type: string or script id for triggers, wall kind for zones (0 to 3 and 10
   * to 13), volley counter for the type-12 boss, and for spawned actors the type of the spawner.
   */
  public int linkA;
  public int linkB;
  private int dialogStartLine;
  public int linkC;
  public int linkD;
  public int linkE;
  /**
   * A type-6 dialog trigger in state 21 fires only while this is -1.
   */
  private int condition;
  public int level;
  private int expReward;
  public int maxHp;
  public int hp;
  private int strength;
  private boolean dead;
  /**
   * Percent chance, from level data, that a killed enemy drops the state-0 pickup.
   */
  private int chance;
  public int portraitFrame;
  /**
   * Door direction rule: 0 accepts any entry, 1 needs the hero moving right, 2 moving left, 3
   * moving up and 4 moving down, each with no motion on the other axis.
   */
  private int triggerDir;
  private static boolean fieldFlag;
  private static int frozen;
  /**
   * Handoff slot: spawnChild leaves each new actor here, and the caller either moves it into
   * carried or child and clears the slot, or adds it to the game list and may keep adjusting it
   * through this field.
   */
  public static Actor pendingSpawn;
  private Actor owner;
  public static Actor player;
  /**
   * Tile codes found by the last computeFloor or moveAndCollide call; they hold results of that
   * call only and are read straight after it, for example by startWalk and hero state 12.
   */
  private static int headTile;
  private static int belowTile;
  private static int aboveFloorTile;
  private static int floorTile;
  private static int leftTile;
  private static int rightTile;
  /**
   * True when moveAndCollide found a tile code of 18 or more just past that side of the body.
   */
  private static boolean blockedLeft;
  private static boolean blockedRight;
  /**
   * Cleared by computeFloor whenever it adjusts for a slope, ramp or raised floor; moveAndCollide
   * pushes out of walls only while it stays true.
   */
  private static boolean groundFound;
  /**
   * Whether moveAndCollide should snap y to the floor offset; true when the actor moves vertically
   * or stands on a slope tile.
   */
  private static boolean onSlope;
  private static boolean heroAnimAdvanced;
  /**
   * Last damage computed for a hit; computeDamage leaves it unchanged when no table row matches
   * the hero's state, so such a hit reuses the previous amount.
   */
  double damage = 0.0D;
  /**
   * Set to 30 by each landed hit, together with hitY, for the hit marker.
   */
  int hitTimer = 0;
  int hitY = 0;
  /**
   * Sprite index for each actor type, -1 meaning none; the constructor and wave spawns index it by
   * type, so types past its end get no sprite.
   */
  public static final int[] typeSprite = { 0, 11, -1, -1, -1, 4, -1, -1, -1, -1, -1, -1, 25, -1, 3, -1, -1, -1, -1, -1, 18, 16, 18, 16, 20, -1, -1, -1, -1, 1, -1, 32, 33, -1, 6, 2, 0, 21, 37, 39, 44, -1, -1 };
  /**
   * Shared drawing target, to be set before draw or update is called.
   */
  public static Graphics graphics;
  /**
   * Steps of hit freeze left; update counts it down and sets it to -1 on reaching zero, which
   * blocks setHitStop until takeHeroHit or an animation wrap in advanceFrame sets it back to 0.
   */
  private int hitStop = 0;
  /**
   * True for actors made by spawnChild; on death their ids are not removed from lockedIds except
   * on stage 9.
   */
  private boolean spawned = false;
  private static int invulnerableSteps;
  private static int cappedFallSteps;
  private static int tickCount;
  /**
   * Counts paused hero steps; the pause ends on the eighth.
   */
  private static int pauseTimer;
  /**
   * Gates the hero input block after the state switch: attack and special states clear it, and
   * idleMove and the charge states set it.
   */
  private static boolean attackFlag;
  public static boolean debugFlag = false;
  private int idleCounter = 0;
  private static int chargeSteps = 0;

  /**
   * Whether the hero is in the alternate form; it selects idle state 21 over 0, attacks 18 to 20
   * over 3 to 5, and stops rage gain.
   */
  static boolean transformed = false;

  /**
   * x where a backstep started; the hero and the type-35 boss stop moving once they are far enough
   * from it.
   */
  private int startX = 0;

  static boolean tutorialStepDone = false;

  private static boolean bossFlag = false;

  /**
   * Number of matching actions still needed to finish the current tutorial step.
   */
  static long tutorialActionsLeft = 0L;
  static int releasesToSkip = 0;
  /**
   * Count of enemies the current fight zone or wave is waiting for; the first enemiesLeft entries
   * of lockedIds hold the zone's ids.
   */
  public static int enemiesLeft;
  private static int slotCapacity = 30;
  /**
   * Ids of enemies locked inside a fight zone, filled by updateZone and compacted by handleEvent's
   * kill event; holds up to slotCapacity entries.
   */
  private static int[] lockedIds = new int[slotCapacity];
  /**
   * Shared by all type-6 triggers: once a script or dialog trigger has fired, other triggers in
   * states 3 and 21 stay idle while it remains set.
   */
  public static boolean fired;
  /**
   * Set when a door starts a transition; the door finishes the move on a later step when the
   * transition reverses.
   */
  private boolean teleporting;
  private int targetX;
  private int targetY;
  /**
   * For kind 1 and 2 triggers and zones, whether they may react; set at creation for kind 0 and by
   * activate for the others.
   */
  private boolean armed;
  private int effect = -1;
  /**
   * AI choice code drawn from ranges that depend on sightLevel; each AI maps the codes to walking,
   * pausing or attacking.
   */
  private int decision;
  /**
   * 0 when the hero is far, 1 or 2 for nearer bands; see updateSight and updateAiRanged for the
   * cut-offs.
   */
  private int sightLevel;
  /**
   * When true, a walk ends as soon as the actor reaches the hero's row, snapping y to it.
   */
  private boolean chasing;
  private static Actor pulledEnemy = null;
  /**
   * Set when the type-35 boss's attack touches the hero, so the attack ends in its recovery state
   * 7.
   */
  private static boolean bossAttackLanded = false;
  /**
   * Refills left to the type-35 boss; set to 2 by the constructor and shared by all type-35 actors
   * since it is static.
   */
  private static int enragesLeft;
  /**
   * Whether the type-12 boss has changed to its second form; it picks idle state 10 over 0 and
   * makes skill-4 hits use state 16 over 6.
   */
  private static boolean hasSwapped = false;

  /**
   * Drops rectangles and attachments before an actor is discarded; the child is reset first, so a
   * chain of children is cleared to its end.
   */
  final void reset()
  {
    this.bounds = null;
    this.attackBounds = null;
    this.sightBounds = null;

    this.carried = null;
    if (this.child != null) this.child.reset();
    this.child = null;
  }

  /**
   * Switches to a new animation state and restarts it at frame 0. Asking for the current state
   * does nothing, so code that must replay a state resets frame, frameTime and totalTime itself,
   * as takeHeroHit's combo branch does.
   */
  final void setState(int newState)
  {
    if (newState == this.state)
      return;
    // some enemies carry the horizontal offset of their last frame over to the new state
    switch (this.type) {
    case 21:
    case 20:
    case 8:
      if ((this.state == 9) || (this.state == 5)) {
        this.x += getFrameDeltaX();
      }
      break;
    case 23:
    case 33:
      if ((this.state == 26) || (this.state == 22)) {
        this.x += getFrameDeltaX();
      }
      break;
    case 12:
      if (this.state == 1) {
        this.x += getFrameDeltaX();
      }
      break;
    case 22:
      if ((this.state == 24) || (this.state == 20)) {
        this.x += getFrameDeltaX();
      }
      break;
    }

    this.prevState = this.state;
    this.state = newState;
    this.frame = 0;
    this.frameTime = 0;
    this.totalTime = 0;
    // Clearing 0x40 lets advanceFrame run again, and boundsDirty makes the caller's end-of-step
    // getBounds pick up the new state's rectangles.
    this.flags &= ~0x40;
    this.boundsDirty = true;
  }

  /**
   * Reads the X offset of the current frame from the sprite's packed frame table. Sprites with
   * flag 0x40000 use 7-byte records with a 16-bit little-endian offset at bytes 2 and 3; others
   * use 5-byte records with one signed byte at byte 2. Example: state offset 10 and frame 2 in the
   * wide format give record start 84, and bytes 0x2C, 0x01 give 300.
   */
  private int getFrameDeltaX()
  {
    int frameIdx;
    if ((this.sprite.flags & 0x40000) != 0)
      frameIdx = (this.sprite.stateOffsets[this.state] + this.frame) * 7;
    else {
      frameIdx = (this.sprite.stateOffsets[this.state] + this.frame) * 5;
    }

    int deltaX;

    if ((this.sprite.flags & 0x40000) != 0) {
      // A mirrored actor (flag 0x1) moves the other way, so the offset is negated.
      if ((this.flags & 0x1) != 0)
        deltaX = -((this.sprite.frameData[(frameIdx + 2)] & 0xff) + (this.sprite.frameData[(frameIdx + 3)] << 8));
      else {
        deltaX = (this.sprite.frameData[(frameIdx + 2)] & 0xff) + (this.sprite.frameData[(frameIdx + 3)] << 8);
      }
    }
    else if ((this.flags & 0x1) != 0)
      deltaX = -this.sprite.frameData[(frameIdx + 2)];
    else {
      deltaX = this.sprite.frameData[(frameIdx + 2)];
    }
    return deltaX;
  }

  /**
   * True on the last tick of the last frame. Example: 4 frames with delay 3 are done when frame is
   * 3 and frameTime is 2, the tick before advanceFrame would wrap; a frame with delay 0 never
   * advances, so it counts as done as soon as it is reached.
   */
  final boolean isAnimDone() {
    if (this.frame != this.sprite.getFrameCount(this.state) - 1) return false;
    int delay;
    if (((delay = this.sprite.getFrameDelay(this.state, this.frame)) != 0) &&
      (this.frameTime != delay - 1)) return false;
    return true;
  }

  /**
   * Draws in one of three modes picked by the fields: an animated frame when frameTime is at least
   * 0, else a still module when state is at least 0, else a still image chosen by frame.
   */
  final void draw(int offsetX, int offsetY)
  {
    if (this.sprite == null)
    {
      return;
    }
    if (this.frameTime >= 0)
    {
      // For the first hero, sprite 39 is drawn first with the same state and frame, so it lies
      // beneath the main sprite.
      if ((this.type == 0) && (GameCanvas.activePlayer == 0)) {
        GameCanvas.sprites[39].drawFrame(graphics, this.state, this.frame, this.x, this.y, this.flags, offsetX, offsetY);
      }
      this.sprite.drawFrame(graphics, this.state, this.frame, this.x, this.y, this.flags, offsetX, offsetY);
      return;
    }
    if (this.state >= 0)
    {
      this.sprite.drawModule(graphics, this.state, this.x, this.y, this.flags);
      return;
    }

    if (this.frame >= 0)
      this.sprite.drawImage(graphics, this.frame, this.x, this.y, this.flags, offsetX, offsetY);
  }

  /**
   * Moves the animation on by one tick; it does nothing while flag 0x40 is set, without a sprite,
   * or in the still modes where frameTime is negative.
   */
  final void advanceFrame()
  {
    if (((this.flags & 0x40) != 0) || (this.sprite == null) || (this.frameTime < 0)) return;

    int delay;
    // A delay of 0 holds the frame, so isAnimDone stays true once such a last frame is reached.
    if ((delay = this.sprite.getFrameDelay(this.state, this.frame)) == 0) return;
    this.frameTime += 1;
    this.totalTime += 1;

    // Example: with delay 3, frameTime climbs 1, 2, 3 and only the third tick moves to the next
    // frame.
    if (delay > this.frameTime) return;

    this.frameTime = 0;
    this.frame += 1;

    if (this.frame >= this.sprite.getFrameCount(this.state)) {
      // Wrapping to frame 0 also zeroes hitStop, so a looping animation lets setHitStop take a new
      // value again.
      this.frame = 0;
      this.hitStop = 0;
    }
  }

  /**
   * Returns the body rectangle after rebuilding all three rectangles from the sprite at the
   * current state and frame, in world space.
   */
  public final short[] getBounds()
  {
    // Types 2, 3, 6, 7 and 147 get fixed rectangles in the constructor and type 154 keeps what it
    // has, so these return at once without rebuilding or clearing boundsDirty.
    if ((this.type == 2) || (this.type == 6) || (this.type == 3) || (this.type == 7) ||
      (this.type == 147)) {
      return this.bounds;
    }

    if (this.type == 154) {
      return this.bounds;
    }
    this.boundsDirty = false;

    // The three arrays are allocated on the first call and reused afterwards.
    if (this.bounds == null) {
      this.bounds = new short[4];
      this.attackBounds = new short[4];
      this.sightBounds = new short[4];
    }

    if (this.sprite != null)
    {
      // Layer 0 gives the body, layer 1 the attack area and layer -1 the sight area, each picked
      // in the same mode as draw uses.
      if (this.frameTime >= 0)
        this.sprite.getRect(this.bounds, this.state, this.frame, 0, this.flags, 0, 0);
      else if (this.state >= 0)
        this.sprite.getModuleRect(this.bounds, this.state);
      else if (this.frame >= 0) {
        this.sprite.getRect(this.bounds, this.frame, 0, this.flags, 0, 0);
      }

      if (this.frameTime >= 0)
        this.sprite.getRect(this.attackBounds, this.state, this.frame, 1, this.flags, 0, 0);
      else {
        this.sprite.getRect(this.attackBounds, this.state, 1, this.flags, 0, 0);
      }

      if (this.frameTime >= 0)
        this.sprite.getRect(this.sightBounds, this.state, this.frame, -1, this.flags, 0, 0);
      else
        this.sprite.getRect(this.sightBounds, this.state, -1, this.flags, 0, 0);
    }
    // Sprite rectangles are relative to the actor's origin. Example: -10, -40, 10, 0 at position
    // (100, 200) becomes 90, 160, 110, 200.
    this.bounds[0] = ((short)(this.bounds[0] + this.x));
    this.bounds[1] = ((short)(this.bounds[1] + this.y));
    this.bounds[2] = ((short)(this.bounds[2] + this.x));
    this.bounds[3] = ((short)(this.bounds[3] + this.y));
    this.attackBounds[0] = ((short)(this.attackBounds[0] + this.x));
    this.attackBounds[1] = ((short)(this.attackBounds[1] + this.y));
    this.attackBounds[2] = ((short)(this.attackBounds[2] + this.x));
    this.attackBounds[3] = ((short)(this.attackBounds[3] + this.y));

    this.sightBounds[0] = ((short)(this.sightBounds[0] + this.x));
    this.sightBounds[1] = ((short)(this.sightBounds[1] + this.y));
    this.sightBounds[2] = ((short)(this.sightBounds[2] + this.x));
    this.sightBounds[3] = ((short)(this.sightBounds[3] + this.y));

    return this.bounds;
  }

  /**
   * Tests two {left, top, right, bottom} rectangles with inclusive edges, so A = 0,0,10,10 and B =
   * 10,5,20,15 overlap along x = 10. Null arrays, or arrays too short to index, give false.
   */
  private static boolean overlaps(short[] boundsA, short[] boundsB)
  {
    if ((boundsA == null) || (boundsB == null)) return false;
    try
    {
      if (boundsA[0] > boundsB[2]) return false;
      if (boundsA[2] < boundsB[0]) return false;
      if (boundsA[1] > boundsB[3]) return false;
      if (boundsA[3] < boundsB[1]) return false;

      // empty rectangles never overlap
      if ((boundsA[0] == boundsA[2]) && (boundsA[1] == boundsA[3])) return false;
      // Only rectangles collapsed to a single point are rejected; a zero-width but tall rectangle
      // can still overlap.
      if ((boundsB[0] == boundsB[2]) && (boundsB[1] == boundsB[3])) return false;
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Measures distance to the screen centre in screen units, 120 pixels wide and 160 tall, and then
   * tests the actual rectangles only when that distance is within the actor's viewRange.
   */
  public final boolean isNearView()
  {
    int dx = this.x - (GameCanvas.cameraX + 120);
    int dy = this.y - (GameCanvas.cameraY + 160);

    if (dx < 0) dx = -dx;
    if (dy < 0) dy = -dy;

    // Example: 250 pixels right of centre and 100 below gives 2 + 0 = 2, so an actor with
    // viewRange 1 is not tested further.
    this.distance = (dx / 120 + dy / 160);

    if (this.distance <= this.viewRange) {
      getBounds();

      // Type 154 counts as visible while it overlaps the hero's body rather than the view, and
      // always when it has no rectangle.
      if (this.type == 154) {
        if (this.bounds == null) return true;
        return overlaps(GameCanvas.player.bounds, this.bounds);
      }
      return overlaps(GameCanvas.viewRect, this.sightBounds);
    }
    return false;
  }

  /**
   * Blank actor of type 200, used by spawnChild, which overwrites the fields it needs.
   */
  public Actor()
  {
    this.type = 200;
  }

  /**
   * Looks up the tiles under and around the actor on the 20-pixel grid and returns how far the
   * actor must rise to stand on the floor. Results are left in the static tile fields for
   * moveAndCollide and startWalk.
   */
  private int computeFloor()
  {
    getBounds();
    int result = 0;

    // top gives the head row; testY is one pixel below the feet, in the cell the actor should
    // stand on.
    short top = this.bounds[1];
    int testY = this.bounds[3] + 1;

    onSlope = (this.velY != 0);
    int cellX = this.x / 20;

    headTile = GameCanvas.getTile(cellX, top / 20);
    belowTile = GameCanvas.getTile(cellX, top / 20 + 1);
    floorTile = GameCanvas.getTile(cellX, testY / 20);
    aboveFloorTile = GameCanvas.getTile(cellX, testY / 20 - 1);
    // Codes of 11 and above count as floor. Example: bottom 138 gives testY 139 in row 6, and
    // result 19 is how far the feet sink into that cell; lifting y by 19 puts the bottom at 119,
    // right above row 6.
    if (floorTile >= 11) {
      result = testY % 20;
      if ((headTile >= 12) && (belowTile >= 12)) {
        onSlope = false;
      } else if (aboveFloorTile >= 11) {
        result += 20;
        floorTile = aboveFloorTile;
        groundFound = false;
      }
      // Slope tiles 14 to 17 and 24 to 27 lower the lift by half the x offset inside the cell,
      // plus 10 or from 20 depending on the tile, and then by 5 more. Example: x % 20 = 8 gives
      // half 4, so tile 14 subtracts 9 and tile 16 subtracts 21.
      if (((floorTile >= 14) && (floorTile <= 17)) || ((floorTile >= 24) && (floorTile <= 27))) {
        int half = this.x % 20 >> 1;
        switch (floorTile) {
        case 14:
        case 24:
          result -= half; break;
        case 15:
        case 25:
          result -= half + 10; break;
        case 16:
        case 26:
          result -= 10 - half + 10; break;
        case 17:
        case 27:
          result -= 10 - half;
        }

        if (((floorTile >= 24) && (floorTile <= 27)) ||
          ((floorTile >= 14) && (floorTile <= 17)))
        {
          result -= 5;
        }
        groundFound = false;
        onSlope = true;
      } else if (floorTile == 12) {
        result -= this.x % 20;
        groundFound = false;
      } else if (floorTile == 13) {
        result -= 20 - this.x % 20;
        groundFound = false;
      }
    }

    return result;
  }

  /**
   * Snaps the actor to the floor found by computeFloor, probes the columns just past its left and
   * right edges, and when allowWallCheck is set and no slope adjustment was made, pushes it back
   * out of a blocking side. The hero calls it with allowWallCheck set, and enemies without it, so
   * they only get the floor snap.
   */
  private void moveAndCollide(boolean allowWallCheck, boolean allowSlope)
  {
    groundFound = true;

    int offsetY = computeFloor();

    short top = this.bounds[1];
    blockedLeft = false;
    blockedRight = false;
    leftTile = 0;
    rightTile = 0;

    // Without a floor under it, an actor whose head cell has a code of 12 or more, other than 23,
    // is pushed below that cell. Example: top 105 gives 105 % 20 = 5, so y grows by 16 and the top
    // reaches 121.
    if (onSlope)
    {
      if (floorTile >= 11)
        this.y -= offsetY;
      else if ((headTile >= 12) && (headTile != 23)) {
        this.y += 20 - top % 20 + 1;
      }
    }
    getBounds();

    // Probe columns sit one pixel outside the body; rows are scanned from 10 pixels below the top
    // to 10 above the bottom. Example: top 160 and bottom 200 scan rows 8 and 9.
    int leftX = this.bounds[0] - 1;
    int rightX = this.bounds[2] + 1;
    int checkMinY = this.bounds[1] + 10;
    int checkMaxY = this.bounds[3] - 10;

    // Each side keeps the highest code seen, and the scan stops at the first row where either side
    // reaches 18.
    for (int cellY = checkMinY / 20; cellY <= checkMaxY / 20; cellY++) {
      int tileCode;
      if ((tileCode = GameCanvas.getTile(leftX / 20, cellY)) > leftTile)
      {
        leftTile = tileCode;
        if (tileCode >= 18)
          blockedLeft = true;
      }
      int rightCode;
      if ((rightCode = GameCanvas.getTile(rightX / 20, cellY)) > rightTile)
      {
        rightTile = rightCode;
        if (rightCode >= 18)
          blockedRight = true;
      }
      if ((blockedLeft) || (blockedRight)) {
        break;
      }
    }

    if ((allowWallCheck) && (groundFound))
    {
      // Blocked on both sides or on neither, nothing moves. Both velocity branches below push away
      // from whichever side is blocked, so the direction of motion does not change the result.
      if (blockedLeft == blockedRight) {
        blockedRight = false;
        blockedLeft = false;
      }
      else if (this.velX <= 0)
      {
        if (blockedLeft) {
          // Moves the left edge to the start of the next cell. Example: left edge 96 gives leftX
          // 95, (95 + 20) % 20 = 15, and x grows by 4, putting the left edge at 100.
          this.x += 20 - (leftX + 20) % 20 - 1;
          computeFloor();
        } else {
          // Moves the right edge to the end of its cell. Example: right edge 102 gives rightX 103,
          // and x shrinks by 3, putting the right edge at 99.
          this.x -= rightX % 20;
          computeFloor();
        }
      }
      else if (blockedRight) {
        this.x -= rightX % 20;
        computeFloor();
      } else {
        this.x += 20 - (leftX + 20) % 20 - 1;
        computeFloor();
      }
    }

    getBounds();
  }

  /**
   * Rates how close the hero is: 0 beyond 140 pixels (19600 is 140 squared), 2 within closeRange
   * when the vertical gap is under heightDiff, or with any gap when heightDiff is -1, and 1
   * otherwise. Example: the hero 50 right and 10 above with closeRange 60 and heightDiff 22 gives
   * 2600 < 3600 and 10 < 22, so level 2.
   */
  private int updateSight(int farRange, int closeRange, int heightDiff)
  {
    int dx = GameCanvas.player.x - this.x;
    int dy = GameCanvas.player.y - this.y;

    int sq = dx * dx + dy * dy;

    if (sq > 19600)
    {
      this.sightLevel = 0;
    }
    else if ((sq < closeRange * closeRange) && ((Math.abs(dy) < heightDiff) || (heightDiff == -1)))
    {
      this.sightLevel = 2;
    }
    else
      this.sightLevel = 1;
    return this.sightLevel;
  }

  /**
   * Lets this enemy take a hit from the hero's current attack. It picks a reaction state from the
   * combo or hit tables by the hero's state and frame, offset by baseState for types whose reel
   * states start later, applies damage with a critical roll, spawns a hit effect and updates combo
   * count, rage and hit-stop. skillId selects the reaction family: 1 and 2 use the table columns,
   * 3 always uses state 5, and 4 uses state 6, or 16 after the boss's form change.
   */
  private boolean takeHeroHit(int skillId, int baseState)
  {
    // The heroAnimAdvanced flag is set by the hero's update, so hits register only on steps when the hero
    // animation advanced.
    if ((!isHeroAttacking()) || (!heroAnimAdvanced)) {
      return false;
    }
    boolean critical = false;
    // With the second hero (activePlayer 1) in state 8, the overlap is not needed once the attack
    // rectangle's left edge differs from the hero's x.
    if ((!overlaps(this.bounds, GameCanvas.player.attackBounds)) && ((GameCanvas.activePlayer != 1) || (GameCanvas.player.state != 8) || (GameCanvas.player.attackBounds[0] == GameCanvas.player.x))) return false;

    // Records the actor last hit; the AIs clear it when the actor's hp runs out.
    GameCanvas.bossActor = this;
    // hitTimer and hitY are kept for drawing the hit marker, with hitY taken as the top edge of
    // the body.
    this.hitTimer = 30;
    this.hitY = this.bounds[1];

    // a hit landing while the actor is already reeling continues the combo
    boolean match = false;
    // Only skills 1 and 2 can continue a combo, when the actor is already in the second pair of
    // its reel states; skills 3 and 4 always take the plain hit path below.
    switch (skillId) {
    case 1:
      if ((this.state == baseState + 6) || (this.state == baseState + 7)) match = true;
      break;
    case 2:
      if ((this.state == baseState + 23) || (this.state == baseState + 24)) match = true;
      break;
    }
    if (match)
    {
      // Rows are matched on column 0 against the hero's state; column skillId then gives the
      // reaction offset, and damage is applied for the first matching row only, thanks to the
      // break at its end.
      for (int i = 0; i < CombatTables.comboStates0.length; i++)
      {
        int heroState;
        if (GameCanvas.activePlayer == 0)
          heroState = CombatTables.comboStates0[i][0];
        else {
          heroState = CombatTables.comboStates1[i][0];
        }
        if (GameCanvas.player.state != heroState)
          continue;
        // A -1 in the table column leaves the reaction state unchanged, but the hit still deals
        // damage.
        if (CombatTables.comboStates0[i][skillId] != -1) {
          if (GameCanvas.activePlayer == 0) {
            if (skillId == 1) {
              switch (GameCanvas.player.state) {
              case 3:
                if (GameCanvas.player.frame <= 1)
                  setState(baseState + 7);
                else if (GameCanvas.player.frame <= 5)
                  setState(baseState + 7);
                else
                  setState(baseState + 10);
                break;
              case 4:
                setState(baseState + 7); break;
              case 5:
                setState(baseState + 9); break;
              case 7:
                if (GameCanvas.player.frame < 18)
                  setState(baseState + 7);
                else if (GameCanvas.player.frame < 22)
                  setState(baseState + 7);
                else
                  setState(baseState + 9);
                break;
              case 8:
                if (GameCanvas.player.frame < 18)
                  setState(baseState + 4);
                else if (GameCanvas.player.frame < 30)
                  setState(baseState + 7);
                else
                  setState(baseState + 9);
                break;
              default:
                setState(CombatTables.comboStates0[i][skillId] + baseState);
                break;
              }
            }
            else if (skillId == 2) {
              switch (GameCanvas.player.state) {
              case 3:
                if (GameCanvas.player.frame <= 1)
                  setState(baseState + 24);
                else if (GameCanvas.player.frame <= 5)
                  setState(baseState + 24);
                else
                  setState(baseState + 26);
                break;
              case 4:
                setState(baseState + 24); break;
              case 5:
                setState(baseState + 26); break;
              case 7:
                if (GameCanvas.player.frame < 18)
                  setState(baseState + 24);
                else if (GameCanvas.player.frame < 22)
                  setState(baseState + 24);
                else
                  setState(baseState + 26);
                break;
              case 8:
                if (GameCanvas.player.frame < 18)
                  setState(baseState + 24);
                else if (GameCanvas.player.frame < 30)
                  setState(baseState + 24);
                else
                  setState(baseState + 26);
                break;
              default:
                setState(CombatTables.comboStates0[i][skillId] + baseState);
                break;
              }
            }
            else if (skillId == 3) {
              setState(5);
            }
            else if (skillId == 4) {
              if (hasSwapped)
                setState(16);
              else
                setState(6);
            }
          }
          else if (skillId == 1) {
            switch (GameCanvas.player.state) {
            case 6:
              if (GameCanvas.player.frame <= 18)
                setState(baseState + 7);
              else if (GameCanvas.player.frame < 27)
                setState(baseState + 7);
              else
                setState(baseState + 9);
              break;
            case 7:
              if (GameCanvas.player.frame < 18)
                setState(baseState + 7);
              else if (GameCanvas.player.frame < 22)
                setState(baseState + 7);
              else
                setState(baseState + 9);
              break;
            case 8:
              if (GameCanvas.player.frame < 18)
                setState(baseState + 7);
              else if (GameCanvas.player.frame < 30)
                setState(baseState + 7);
              else
                setState(baseState + 9);
              break;
            default:
              setState(CombatTables.comboStates1[i][skillId] + baseState);
              break;
            }
          }
          else if (skillId == 2) {
            switch (GameCanvas.player.state) {
            case 6:
              if (GameCanvas.player.frame <= 18)
                setState(baseState + 24);
              else if (GameCanvas.player.frame < 27)
                setState(baseState + 24);
              else
                setState(baseState + 26);
              break;
            case 7:
              if (GameCanvas.player.frame < 18)
                setState(baseState + 24);
              else if (GameCanvas.player.frame < 22)
                setState(baseState + 24);
              else
                setState(baseState + 26);
              break;
            case 8:
              if (GameCanvas.player.frame < 18)
                setState(baseState + 24);
              else if (GameCanvas.player.frame < 30)
                setState(baseState + 24);
              else
                setState(baseState + 26);
              break;
            default:
              setState(CombatTables.comboStates1[i][skillId] + baseState);
              break;
            }
          }
          else if (skillId == 3) {
            setState(5);
          }
          else if (skillId == 4) {
            if (hasSwapped)
              setState(16);
            else
              setState(6);
          }
          // The combo may ask for the state the actor is already in, which setState ignores, so
          // the animation is restarted here by hand.
          this.frame = 0;
          this.frameTime = 0;
          this.totalTime = 0;
        }

        computeDamage();

        if (GameCanvas.powerToggle) this.damage *= 10.0D;
        // A critical hit doubles the damage. Example: attackPower 20 with rate 2 gives 40; with
        // critBonus 5 the chance is 15 in 100, and a critical deals 80, so hp 100 drops to 20.
        if (GameCanvas.randomRange(0, 100) < 10 + GameCanvas.critBonus) {
          cMidlet.vibrate(10);
          this.damage += this.damage;
          critical = true;
        }

        this.hp = ((int)(this.hp - this.damage));

        GameCanvas.randomRange(0, 100);

        // Each branch below draws a fresh number, so a plain hit shows effect 0 with chance 5 in
        // 20, effect 1 with 15/20 of the rest and effect 3 otherwise: 25%, 56.25% and 18.75%.
        if (critical) {
          spawnEffect(5, 2, false, this.x, this.y - 30);
        }
        else if (GameCanvas.randomRange(0, 20) < 5) {
          spawnEffect(5, 0, false, this.x, this.y - 30);
        }
        else if (GameCanvas.randomRange(0, 20) < 15) {
          spawnEffect(5, 1, GameCanvas.player.facingLeft, this.x, this.y - 60);
        }
        else {
          spawnEffect(5, 3, GameCanvas.player.facingLeft, this.x, this.y - 60);
        }
        break;
      }
    }
    else
    {
      // Plain hit: the row for the hero's state gives the reaction, but frame ranges of some
      // attack states override it. Example: first hero in state 7 at frame 20 with skill 1 gives
      // baseState + 6.
      for (int i = 0; i < CombatTables.hitStates0.length; i++)
      {
        int heroState;
        if (GameCanvas.activePlayer == 0)
          heroState = CombatTables.hitStates0[i][0];
        else {
          heroState = CombatTables.hitStates1[i][0];
        }
        if (GameCanvas.player.state != heroState)
          continue;
        if (GameCanvas.activePlayer == 0) {
          if (skillId == 1) {
            switch (GameCanvas.player.state) {
            case 3:
              if (GameCanvas.player.frame <= 1)
                setState(baseState + 4);
              else if (GameCanvas.player.frame <= 5)
                setState(baseState + 6);
              else
                setState(baseState + 10);
              break;
            case 4:
              setState(baseState + 4); break;
            case 5:
              setState(baseState + 5); break;
            case 6:
              if (GameCanvas.player.frame <= 11)
                setState(baseState + 5);
              break;
            case 7:
              if (GameCanvas.player.frame < 18)
                setState(baseState + 4);
              else if (GameCanvas.player.frame < 22)
                setState(baseState + 6);
              else
                setState(baseState + 9);
              break;
            case 8:
              if (GameCanvas.player.frame < 18)
                setState(baseState + 4);
              else if (GameCanvas.player.frame < 30)
                setState(baseState + 6);
              else
                setState(baseState + 9);
              break;
            default:
              setState(CombatTables.hitStates0[i][skillId] + baseState);
              break;
            }
          }
          else if (skillId == 2) {
            switch (GameCanvas.player.state) {
            case 3:
              if (GameCanvas.player.frame <= 1)
                setState(baseState + 21);
              else if (GameCanvas.player.frame <= 5)
                setState(baseState + 23);
              else
                setState(baseState + 27);
              break;
            case 4:
              setState(baseState + 21); break;
            case 5:
              setState(baseState + 22); break;
            case 6:
              if (GameCanvas.player.frame <= 11)
                setState(baseState + 22);
              break;
            case 7:
              if (GameCanvas.player.frame < 18)
                setState(baseState + 21);
              else if (GameCanvas.player.frame < 22)
                setState(baseState + 23);
              else
                setState(baseState + 26);
              break;
            case 8:
              if (GameCanvas.player.frame < 18)
                setState(baseState + 21);
              else if (GameCanvas.player.frame < 30)
                setState(baseState + 23);
              else
                setState(baseState + 26);
              break;
            default:
              setState(CombatTables.hitStates0[i][skillId] + baseState);
              break;
            }
          }
          else if (skillId == 3) {
            setState(5);
          }
          else if (skillId == 4) {
            if (hasSwapped)
              setState(16);
            else
              setState(6);
          }
        }
        else if (skillId == 1) {
          switch (GameCanvas.player.state) {
          case 6:
            if (GameCanvas.player.frame <= 18)
              setState(baseState + 4);
            else if (GameCanvas.player.frame < 27)
              setState(baseState + 6);
            else
              setState(baseState + 9);
            break;
          case 7:
            if (GameCanvas.player.frame < 18)
              setState(baseState + 4);
            else if (GameCanvas.player.frame < 22)
              setState(baseState + 6);
            else
              setState(baseState + 9);
            break;
          case 8:
            if (GameCanvas.player.frame < 18)
              setState(baseState + 4);
            else if (GameCanvas.player.frame < 30)
              setState(baseState + 6);
            else
              setState(baseState + 9);
            break;
          default:
            setState(CombatTables.hitStates1[i][skillId] + baseState);
            break;
          }
        }
        else if (skillId == 2) {
          switch (GameCanvas.player.state) {
          case 6:
            if (GameCanvas.player.frame <= 18)
              setState(baseState + 21);
            else if (GameCanvas.player.frame < 27)
              setState(baseState + 23);
            else
              setState(baseState + 26);
            break;
          case 7:
            if (GameCanvas.player.frame < 18)
              setState(baseState + 21);
            else if (GameCanvas.player.frame < 22)
              setState(baseState + 23);
            else
              setState(baseState + 26);
            break;
          case 8:
            if (GameCanvas.player.frame < 18)
              setState(baseState + 21);
            else if (GameCanvas.player.frame < 30)
              setState(baseState + 23);
            else
              setState(baseState + 26);
            break;
          default:
            setState(CombatTables.hitStates1[i][skillId] + baseState);
            break;
          }
        }
        else if (skillId == 3) {
          setState(5);
        }
        else if (skillId == 4) {
          if (hasSwapped)
            setState(16);
          else
            setState(6);
        }

        computeDamage();

        if (GameCanvas.powerToggle) this.damage *= 10.0D;
        if (GameCanvas.randomRange(0, 100) < 10 + GameCanvas.critBonus) {
          cMidlet.vibrate(10);
          this.damage += this.damage;
          critical = true;
        }

        this.hp = ((int)(this.hp - this.damage));
        // While the first hero's special 6 is running (bossFlag), every plain hit shows effect 3.
        if (bossFlag) {
          spawnEffect(5, 3, GameCanvas.player.facingLeft, this.x, this.y - 30);
        }
        else if (critical) {
          spawnEffect(5, 2, false, this.x, this.y - 30);
        }
        else if (GameCanvas.randomRange(0, 20) < 5) {
          spawnEffect(5, 0, false, this.x, this.y - 30);
        }
        else if (GameCanvas.randomRange(0, 20) < 15) {
          spawnEffect(5, 1, GameCanvas.player.facingLeft, this.x, this.y - 60);
        }
        else {
          spawnEffect(5, 3, GameCanvas.player.facingLeft, this.x, this.y - 60);
        }
        break;
      }
    }

    // The first hit-stop row matching the hero's state gives the vibration length in column 3; 0
    // means no vibration.
    for (int i = 0; i < CombatTables.hitStops.length; i++) {
      if (GameCanvas.player.state != CombatTables.hitStops[i][0])
        continue;
      if (CombatTables.hitStops[i][3] > 0) cMidlet.vibrate(CombatTables.hitStops[i][3]);
      break;
    }

    // If no table row matched the hero's state, no reaction or damage happened, yet the hit still
    // counts towards the combo and rage from here on.
    GameCanvas.lastHitTime = System.currentTimeMillis();
    GameCanvas.lastSpawnIndex = 6;
    GameCanvas.comboHits++;
    if (!GameCanvas.skipComboDraw) GameCanvas.skipComboDraw = true;
    if (GameCanvas.comboHits > 999) GameCanvas.comboHits = 999;

    // States 7 and 8 and the alternate form give no rage; otherwise rage grows by the hero's
    // rageGain and stops at 250.
    if ((!transformed) && (!isHeroStrongSpecial()))
    {
      GameCanvas.rage[GameCanvas.activePlayer] += GameCanvas.rageGain[GameCanvas.activePlayer];

      if (GameCanvas.rage[GameCanvas.activePlayer] > 250) GameCanvas.rage[GameCanvas.activePlayer] = 250;
    }

    // Hit-stop freezes both actors. The hero's and enemy's hitStop values are reset and then set
    // from columns 1 and 2 of the matching hit-stop row.
    GameCanvas.player.hitStop = 0;
    this.hitStop = 0;

    for (int i = 0; i < CombatTables.hitStops.length; i++) {
      if (GameCanvas.player.state != CombatTables.hitStops[i][0])
        continue;
      GameCanvas.player.setHitStop(CombatTables.hitStops[i][1]);
      setHitStop(CombatTables.hitStops[i][2]);
      break;
    }
    return true;
  }

  // damage of the hero's current attack state for the active character
  private void computeDamage()
  {
    if (GameCanvas.activePlayer == 0) {
      // Damage is attackPower times the rate of the first row whose column 0 equals the hero's
      // state.
      for (int j = 0; j < CombatTables.damageRates0.length; j++) {
        if (CombatTables.damageRates0[j][0] == GameCanvas.player.state) {
          this.damage = (GameCanvas.attackPower[GameCanvas.activePlayer] * CombatTables.damageRates0[j][1]);
          break;
        }
      }
    } else {
      for (int j = 0; j < CombatTables.damageRates1.length; j++) {
        if (CombatTables.damageRates1[j][0] == GameCanvas.player.state) {
          this.damage = (GameCanvas.attackPower[GameCanvas.activePlayer] * CombatTables.damageRates1[j][1]);
          break;
        }
      }
    }
  }

  private boolean isInactive() {
    if (!heroAnimAdvanced) return false;
    return false;
  }

  /**
   * Clears per-level static state. The hero and partner references in GameCanvas are dropped here too,
   * so they must be set again before any update.
   */
  public static void resetStatics()
  {
    fieldFlag = false;
    frozen = 1;
    pendingSpawn = null;
    player = null;
    invulnerableSteps = 0;
    GameCanvas.player = null;
    GameCanvas.target = null;
  }

  /**
   * Builds an actor from one level-data record: [0] type, [1] id, [2] x, [3] y, [4] kind or level,
   * [5] starting state, [6] flags with bit 0 for facing left; later slots depend on the type.
   * After type setup it sets the starting state, fixes or computes rectangles, and rescales some
   * enemy stats to the hero's level.
   */
  public Actor(short[] entityData) {
    this.type = entityData[0];
    this.id = entityData[1];

    this.x = entityData[2];
    this.y = entityData[3];
    // The fixed-point position starts with a zero fraction.
    this.subX = (this.x << 8);
    this.subY = (this.y << 8);

    this.facingLeft = ((entityData[6] & 0x1) != 0);
    this.flags = entityData[6];

    // Types without a sprite in typeSprite, or past its end, keep a null sprite and are not drawn.
    if ((this.type < typeSprite.length) && (typeSprite[this.type] != -1)) {
      this.sprite = GameCanvas.getSprite(typeSprite[this.type]);
    }
    this.health = 100;

    switch (this.type) {
    case 0:
      this.health = 100;
      this.phase = 2;
      this.hp = 3;
      break;
    case 2:
      // Zones: kind 0 is armed from the start, other kinds wait for activate; linkA holds the zone
      // kind read by updateZone.
      this.kind = entityData[4];
      this.linkA = entityData[13];
      this.linkB = entityData[14];
      // Bit 0x10 makes update draw the actor only when isNearView passes.
      this.flags |= 16;

      if (this.kind == 0) this.armed = true; else
        this.armed = false;
      break;
    case 3:
      this.health = 0;
      this.kind = entityData[4];

      this.linkC = entityData[12];
      this.linkD = entityData[13];
      this.linkE = entityData[14];

      // A trigger created in state 3 draws only near the view.
      if (entityData[5] == 3) {
        this.flags |= 16;
      }
      break;
    // Type 38 falls through to the shared viewRange setting after randomizing its timer.
    case 38:
      this.timer = GameCanvas.randomRange(0, 100);
    case 4:
    case 25:
    case 26:
    case 27:
    case 28:
    case 31:
    case 32:
    case 40:
      this.viewRange = 2;
      break;
    case 5:
      this.health = 100;
      break;
    case 6:
      this.health = 0;
      // Type 6 also reads its flags slot as triggerDir, which doors use as their entry direction.
      this.kind = entityData[4];
      this.triggerDir = entityData[6];
      this.linkA = entityData[11];
      this.linkC = entityData[12];
      this.condition = entityData[13];
      this.dialogStartLine = entityData[14];
      this.dialogEndLine = entityData[15];
      if (this.kind == 0)
        this.armed = true;
      else
        this.armed = false;
      if (entityData[5] == 6) {
        this.flags |= 16;
      }
      break;
    case 7:
      this.health = 0;
      this.kind = entityData[4];
      this.triggerDir = entityData[6];
      this.linkA = entityData[11];
      this.flags |= 16;
      break;
    case 35:
      enragesLeft = 2;
    // Shared enemy setup; type 35 also resets the shared enrage count first. Slots: [4] level, [8]
    // drop chance, [9] linkC, [10] experience, [11] hp as an unsigned 16-bit value up to 65535,
    // [12] strength.
    case 8:
    case 11:
    case 12:
    case 20:
    case 21:
    case 22:
    case 23:
    case 33:
      this.health = 100;
      this.level = entityData[4];
      this.dialogStartLine = 1;
      this.chance = entityData[8];
      this.linkC = entityData[9];
      // Enemies flagged 0x20, or with flags exactly 0 or 1, start hidden with 0x80 and 0x20 set;
      // fight zones clear both when they lock the enemy in.
      if (((entityData[6] & 0x20) != 0) ||
        (entityData[6] == 0) ||
        (entityData[6] == 1)) {
        this.flags |= 160;
      }
      this.expReward = entityData[10];

      this.maxHp = entityData[11] & 0xFFFF;
      this.hp = this.maxHp;

      this.strength = entityData[12];

      this.dead = false;
      break;
    case 9:
      this.linkA = entityData[11];
      this.linkB = entityData[12];
      this.linkC = entityData[13];
      this.linkD = entityData[14];
      this.linkE = entityData[15];

      // Type 9 registers itself through GameCanvas.setTarget and keeps five linked ids.
      GameCanvas.setTarget(this);
      break;
    case 14:
      this.health = 100;
      this.viewRange = 2;
      this.linkA = entityData[9];
      this.linkC = entityData[10];
      break;
    case 15:
      if ((entityData[6] & 0x20) != 0)
        this.flags |= 160;
      this.health = 100;
      break;
    case 19:
      this.linkA = entityData[9];
      this.linkB = entityData[10];
      this.linkC = entityData[11];
      this.dialogStartLine = entityData[12];
      this.condition = entityData[13];
      break;
    case 24:
      this.health = 100;
      this.linkA = entityData[2];
      this.linkC = entityData[9];
      if (((entityData[6] & 0x20) != 0) ||
        (entityData[6] == 0) ||
        (entityData[6] == 1)) {
        this.flags |= 160;
      }
      this.viewRange = 2;
      break;
    case 147:
      this.health = 300;
      this.linkA = entityData[7];
      this.linkB = entityData[8];
      this.dialogStartLine = entityData[9];
      // Flag 0x80 keeps update from drawing type 147; its rectangle comes from slots [12] and
      // [13].
      this.flags |= 128;
      break;
    case 154:
      this.health = 302;
      break;
    }

    // Zones keep state -1, since they have no sprite to animate.
    if (this.type != 2) {
      setState(entityData[5]);
    }
    if ((this.type != 154) && (this.type != 2) && (this.type != 6) && (this.type != 3) &&
      (this.type != 7))
    {
      if (this.type == 147) {
        this.bounds = new short[4];
        this.attackBounds = new short[4];
        this.sightBounds = new short[4];
        this.bounds[0] = ((short)this.x);
        this.bounds[1] = ((short)this.y);
        this.bounds[2] = ((short)(this.bounds[0] + entityData[12]));
        this.bounds[3] = ((short)(this.bounds[1] + entityData[13]));
      } else {
        getBounds();
      }
    }
    else
    {
      this.bounds = new short[4];
      this.attackBounds = new short[4];
      this.sightBounds = new short[4];
      // Fixed-rectangle types read an offset and size. Example: slots -10, -40, 20, 40 at (100,
      // 200) give 90, 160, 110, 200.
      this.bounds[0] = ((short)(entityData[7] + this.x));
      this.bounds[1] = ((short)(entityData[8] + this.y));
      this.bounds[2] = ((short)(this.bounds[0] + entityData[9]));
      this.bounds[3] = ((short)(this.bounds[1] + entityData[10]));

      // A zone's attackBounds starts at its x, y with size from slots [11] and [12]; kind 0 fight
      // zones trigger on it and camera zones read it as an offset.
      if (this.type == 2) {
        this.attackBounds[0] = ((short)this.x);
        this.attackBounds[1] = ((short)this.y);
        this.attackBounds[2] = ((short)(this.attackBounds[0] + entityData[11]));
        this.attackBounds[3] = ((short)(this.attackBounds[1] + entityData[12]));
      }
    }

    if ((this.type == 22) || (this.type == 21) || (this.type == 20) || (this.type == 23) || (this.type == 35) || (this.type == 12))
    {
      // enemy stats scale with the hero's level
      int idx = GameCanvas.heroLevels[GameCanvas.activePlayer] / 5;
      if (idx >= GameTables.stats22.length) idx = GameTables.stats22.length - 1;
      switch (this.type) {
      case 12:
        this.portraitFrame = 19;
        this.expReward = GameTables.stats12[idx][2];
        // Type 12 gets half the table hp.
        this.maxHp = GameTables.stats12[idx][0] >> 1;
        this.hp = this.maxHp;
        this.strength = GameTables.stats12[idx][1];
        break;
      case 20:
        this.portraitFrame = 15;
        this.expReward = GameTables.stats20[idx][2];
        this.maxHp = GameTables.stats20[idx][0];
        this.hp = this.maxHp;
        this.strength = GameTables.stats20[idx][1];
        return;
      case 21:
        this.portraitFrame = 16;
        // On stage 11 a type-21 enemy gives no experience and has 0 strength, and keeps the hp
        // from its level data.
        if (GameCanvas.stage != 11) {
          this.expReward = GameTables.stats21[idx][2];
          this.maxHp = GameTables.stats21[idx][0];
          this.hp = this.maxHp;
          this.strength = GameTables.stats21[idx][1];
          return;
        }
        this.expReward = 0;
        this.hp = this.maxHp;
        this.strength = 0;
        return;
      case 22:
        this.portraitFrame = 14;
        this.expReward = GameTables.stats22[idx][2];
        this.maxHp = GameTables.stats22[idx][0];
        this.hp = this.maxHp;
        this.strength = GameTables.stats22[idx][1];
        return;
      case 23:
        this.portraitFrame = 17;
        this.expReward = GameTables.stats23[idx][2];
        this.maxHp = GameTables.stats23[idx][0];
        this.hp = this.maxHp;
        this.strength = GameTables.stats23[idx][1];
        return;
      case 35:
        this.portraitFrame = 18;
        this.expReward = GameTables.stats35[idx][2];
        this.maxHp = GameTables.stats35[idx][0];
        this.hp = this.maxHp;
        this.strength = GameTables.stats35[idx][1];
        return;
      }
    }
  }

  /**
   * Applies a scripted change: mode 0 adds value to health when value is nonzero, mode 1 clears
   * flag 0x20 for value 1, sets it for 0 and sets 0x10 for 2, and mode 2 takes the actor out of
   * the game.
   */
  final void setMode(int newMode, int value) {
    switch (newMode) {
    case 0:
      if (value != 0) {
        this.health += value;
        return;
      }
      break;
    case 1:
      if (value == 1)
        this.flags &= ~0x20;
      else if (value == 0)
        this.flags |= 0x20;
      else if (value == 2)
        this.flags |= 0x10;
      break;
    case 2:
      GameCanvas.removeSprite(this);
      break;
    }
  }

  /**
   * A negative hitStop marks a finished hit-stop and blocks new ones. It is cleared only when a
   * hit lands.
   */
  private void setHitStop(int value) {
    if (this.hitStop >= 0) {
      this.hitStop = value;
    }
  }

  /**
   * Draws the actor for this step and then advances its animation or counts down its hit-stop.
   * Drawing is skipped for hidden actors and, with flag 0x10, for those away from the view; the
   * early returns below also skip the animation step.
   */
  public final boolean update()
  {
    if ((((this.flags & 0x10) == 0) || (isNearView())) && ((this.flags & 0x80) == 0))
    {
      // Once GameCanvas.ended is set, types 4, 25, 154, 26 and 27 are neither drawn nor animated.
      if ((GameCanvas.ended) && ((this.type == 4) || (this.type == 25) || (this.type == 154) || (this.type == 26) || (this.type == 27)))
      {
        return true;
      }
      if ((this.type == 34) && (GameCanvas.zoneActor != null)) {
        return true;
      }

      // While the hero is falling, sprite 22 plays one frame per call at the hero's position, and
      // the fall ends one frame before its last.
      if ((this.type == 0) && (GameCanvas.falling)) {
        GameCanvas.sprites[22].drawFrame(graphics, 0, GameCanvas.jumpCount, GameCanvas.player.x, GameCanvas.player.y,
          0, GameCanvas.cameraX, GameCanvas.cameraY);
        if (++GameCanvas.jumpCount == GameCanvas.sprites[22].getFrameCount(0) - 1) {
          GameCanvas.falling = false;
        }
      }
      // ground shadow
      if ((this.type == 0) || (this.type == 21) || (this.type == 23) || (this.type == 33) || (this.type == 22) || (this.type == 20) || (this.type == 100) || (this.type == 24) || (this.type == 8) || (this.type == 12) || (this.type == 11))
      {
        // The shadow is a black ellipse 15 pixels tall, 5 pixels above the feet (10 for the second
        // hero), at least 34 pixels wide and centred on the body. Example: body width 20 moves it
        // 7 pixels left and widens it to 34; type 24 keeps its own width.
        int x1 = this.bounds[0] - GameCanvas.cameraX;
        int y1 = this.y - GameCanvas.cameraY - 5;
        if ((this.type == 0) && (GameCanvas.activePlayer == 1)) y1 -= 5;
        int w;
        if (((w = this.bounds[2] - this.bounds[0]) < 34) && (this.type != 24)) {
          x1 -= (34 - w >> 1);
          w = 34;
        }
        graphics.setColor(0);
        graphics.fillArc(x1, y1, w, 15, 0, 360);
      }

      // The shadow comes first so the sprite covers it.
      draw(GameCanvas.cameraX, GameCanvas.cameraY);
    }

    // While superFlash is on, the hero neither animates nor counts down hit-stop.
    if ((this.type == 0) && (GameCanvas.superFlash)) {
      return true;
    }

    if (!GameCanvas.paused) {
      // While hitStop counts down, the animation is held for hit-stop. When it reaches zero it is
      // set to -1, so setHitStop cannot start a new stop until a hit resets it to 0.
      if (this.hitStop > 0) {
        // Example: hitStop 3 holds the frame for three steps, going 2, 1, then 0, which becomes
        // -1.
        this.hitStop -= 1;
        if (this.hitStop == 0) {
          this.hitStop -= 1;
        }

        // heroAnimAdvanced follows the hero alone, and takeHeroHit accepts hits only while it is true.
        if (this.type == 0)
          heroAnimAdvanced = false;
      }
      else {
        advanceFrame();

        if (this.type == 0) {
          heroAnimAdvanced = true;
        }
      }
    }

    return true;
  }

  /**
   * Handles a game event sent to this actor by another actor, source. Event 4 hurts the hero and
   * 43 rewards an enemy's death, and the rest move the actor, change its state or set phase bits.
   * The rectangles are rebuilt at the end if the state changed.
   */
  private void handleEvent(int eventCode, int targetState, int value, Actor source)
  {
    switch (eventCode) {
    case 4:
      // The hero ignores hits in its hurt, death and states 7 and 8.
      if ((this.state != 12) && (this.state != 13) && (this.state != 8) && (this.state != 7)) {
        boolean hurt;
        // invulnerableSteps gives a short invulnerability window. Only the first hit in any 3 hero
        // updates costs hit points.
        if (invulnerableSteps == 0) {
          invulnerableSteps = 3;
          if (GameCanvas.health[GameCanvas.activePlayer] > 0) {
            // Damage is the attacker's strength minus the hero's defence, and at least 0, so a
            // defence above the strength leaves the hit points unchanged.
            GameCanvas.health[GameCanvas.activePlayer] -= Math.max(0, source.strength - GameCanvas.defence[GameCanvas.activePlayer]);
            // Example: strength 30 against defence 12 costs 18 hit points.
            GameCanvas.incrementCounter(3);
          }
          hurt = true;
        } else {
          hurt = false;
        }

        if (hurt) {
          GameCanvas.player.hp = 3;

          setState(12);
          // The hurt effect is spawned on the hero, 30 pixels above its feet.
          spawnEffect(5, GameCanvas.randomRange(0, 2), this.facingLeft, this.x, this.y - 30);

          if (!transformed) {
            // Being hurt gives half again the attack rage. Example: rageGain 10 adds 15, stopping
            // at 250.
            GameCanvas.rage[GameCanvas.activePlayer] += GameCanvas.rageGain[GameCanvas.activePlayer] * 3 / 2;
            if (GameCanvas.rage[GameCanvas.activePlayer] > 250)
              GameCanvas.rage[GameCanvas.activePlayer] = 250;
          }
        }
      }
      break;
    case 6:
      setState(targetState);
      this.x = 0;
      this.velX2 = 0;
      this.velY = 0;
      this.velX = 0;
      break;
    // Events 8 and 24 put the actor at the source's top-left corner and stop it.
    case 8:
    case 24:
      setState(targetState);
      this.velX2 = 0;
      this.velY = 0;
      this.velX = 0;
      this.x = source.bounds[0];
      this.y = source.bounds[1];
      break;
    case 20:
    case 28:
      GameCanvas.player.hp = 3;
      break;
    case 30:
      setState(targetState);
      // Keeps the direction of travel at 7 pixels a step; zero speed counts as leftward.
      this.velX = this.velX > 0 ? 1792 : -1792;
      break;
    case 31:
      if (this.phase > 1) this.phase |= 8;
      break;
    case 32:
      if (this.phase > 1) {
        this.phase |= 4;
        break;
      }
      int gap;
      // Event 32 resets phase to 0 when the source is within 150 pixels either side. Example: x
      // 300 with source 420 gives -120, inside the range.
      if (((gap = this.x - source.x) > -150) && (gap < 150)) this.phase = 0;
      break;
    case 43:
      // enemy killed: reward the hero
      GameCanvas.experience[GameCanvas.activePlayer] += this.expReward;
      // The popup shows ten times the experience gained, for example 120 for 12, and is dropped
      // when all 5 popup slots are in use.
      if (GameCanvas.popupCount < 5) {
        GameCanvas.popupValues[GameCanvas.popupCount] = this.expReward * 10;
        GameCanvas.popupRise[GameCanvas.popupCount] = 80;
        GameCanvas.popupKinds[GameCanvas.popupCount] = 0;
        GameCanvas.popupCount++;
      }

      GameCanvas.enemyKills[GameCanvas.activePlayer]++;

      // Removes this id from lockedIds and shifts the rest down. Example: [4, 7, 9] with id 7
      // becomes [4, 9, 9] and the count 2. Wave enemies have id -1 and are never stored, so their
      // kills only lower the count, and only on stage 9 (bit 9 of 0x200).
      if ((enemiesLeft > 0) && ((!this.spawned) || ((1L << GameCanvas.stage & 0x200L) != 0L)))
      {
        int idx;
        for (idx = 0; (idx < enemiesLeft) && (lockedIds[idx] != this.id); idx++) {}

        for (; idx < enemiesLeft - 1; idx++)
          lockedIds[idx] = lockedIds[(idx + 1)];
        enemiesLeft--;
      }

      GameCanvas.stageScore[GameCanvas.activePlayer] += this.expReward;

      // A score target of -1 keeps the stage score at 0.
      if (GameCanvas.scoreTarget[GameCanvas.activePlayer] == -1) {
        GameCanvas.stageScore[GameCanvas.activePlayer] = 0;
      }

      this.dead = true;

      // The active target counts kills: in state 1 any kill when its linkA is positive, in state 2
      // only kills of the actors named by linkC, linkD and linkE.
      if (GameCanvas.activeTarget != null) {
        switch (GameCanvas.activeTarget.state) {
        case 1:
          if (GameCanvas.activeTarget.linkA > 0) {
            GameCanvas.targetCount++;
          }
          break;
        case 2:
          if ((GameCanvas.activeTarget.linkC != -1) && (GameCanvas.findSpriteById(GameCanvas.activeTarget.linkC) == this)) {
            GameCanvas.targetDoneA = true;
            GameCanvas.targetCount++;
          }
          if ((GameCanvas.activeTarget.linkD != -1) && (GameCanvas.findSpriteById(GameCanvas.activeTarget.linkD) == this)) {
            GameCanvas.targetDoneB = true;
            GameCanvas.targetCount++;
          }
          if ((GameCanvas.activeTarget.linkE != -1) && (GameCanvas.findSpriteById(GameCanvas.activeTarget.linkE) == this)) {
            GameCanvas.targetDoneC = true;
            GameCanvas.targetCount++;
          }
          break;
        }
      }

      // item drops
      switch (source.type) {
      // Drops depend on the killed actor's type; state-0 pickups heal and state-2 pickups give
      // money, and each spawns at the enemy's position.
      case 14:
        if (GameCanvas.randomRange(0, 100) < 30) spawnChildSprite(101, 27, 0, 0);
        if (GameCanvas.randomRange(0, 100) < 30) spawnChildSprite(101, 27, 2, 0);
        break;
      case 20:
        if (GameCanvas.randomRange(0, 100) < 5) spawnChildSprite(101, 27, 2, 0);
        if (GameCanvas.randomRange(0, 100) < this.chance) spawnChildSprite(101, 27, 0, 0);
        break;
      case 21:
        if (GameCanvas.randomRange(0, 100) < 10) spawnChildSprite(101, 27, 2, 0);
        if (GameCanvas.randomRange(0, 100) < this.chance) spawnChildSprite(101, 27, 0, 0);
        break;
      case 22:
        if (GameCanvas.randomRange(0, 100) < 5) spawnChildSprite(101, 27, 2, 0);
        if (GameCanvas.randomRange(0, 100) < this.chance) spawnChildSprite(101, 27, 0, 0);
        break;
      case 23:
        if (GameCanvas.randomRange(0, 100) < 10) spawnChildSprite(101, 27, 2, 0);
        if (GameCanvas.randomRange(0, 100) < this.chance) spawnChildSprite(101, 27, 0, 0);
        break;
      }
      break;
    }

    // Rebuilds the rectangles if any branch above changed state.
    if (this.boundsDirty)
      getBounds();
  }

  /**
   * Makes a new attached actor via spawnChild and stores it in carried, leaving pendingSpawn
   * empty.
   */
  private void spawnAt(int type, int spriteId, int state, int health) {
    if (this.carried != null)
      this.carried = null;
    spawnChild(type, spriteId, state, health);
    this.carried = pendingSpawn;
    pendingSpawn = null;
  }

  /**
   * Spawns a type-154 actor on sprite 6 in state 38 with health 302 and stores it in child,
   * leaving pendingSpawn empty.
   */
  private void spawnCarried(int type, int spriteId, int state, int health) {
    if (this.child != null) {
      this.child = null;
    }
    spawnChild(154, 6, 38, 302);

    this.child = pendingSpawn;
    pendingSpawn = null;
  }

  /**
   * Spawns a child and adds it to the game list; pendingSpawn still points at it afterwards, so
   * the wave code goes on to place and tune it.
   */
  public final void spawnChildSprite(int type, int spriteId, int state, int health)
  {
    spawnChild(type, spriteId, state, health);
    GameCanvas.addSprite(pendingSpawn);
  }

  /**
   * Builds a new actor at this actor's position and facing with the given sprite, state and
   * health, inheriting strength and recording this type in linkA, then places it by type. The
   * result is left in pendingSpawn for the caller.
   */
  public final void spawnChild(int type, int spriteId, int state, int health)
  {
    pendingSpawn = new Actor();
    pendingSpawn.spawned = true;
    pendingSpawn.id = -1;
    pendingSpawn.distance = 0;
    pendingSpawn.type = type;

    pendingSpawn.sprite = GameCanvas.getSprite(spriteId);

    pendingSpawn.setState(state);
    pendingSpawn.health = health;

    pendingSpawn.x = this.x;
    pendingSpawn.y = this.y;

    pendingSpawn.facingLeft = this.facingLeft;

    pendingSpawn.getBounds();

    pendingSpawn.strength = this.strength;

    pendingSpawn.linkA = this.type;
    pendingSpawn.linkB = 0;

    // Type 157, the boss's close-range projectile, appears 70 pixels ahead and 30 up and draws
    // only near the view.
    if (type == 157) {
      pendingSpawn.y = (this.y - 30);
      pendingSpawn.x = (this.x + (pendingSpawn.facingLeft ? -70 : 70));
      pendingSpawn.subX = (pendingSpawn.x << 8);
      pendingSpawn.subY = (pendingSpawn.y << 8);
      pendingSpawn.flags &= ~0x20;
      pendingSpawn.flags &= ~0x80;
      pendingSpawn.flags |= 0x10;
      pendingSpawn.owner = this;
      return;
    }
    // Type 156 appears 45 ahead and 70 up and flies at 4 to 8 pixels a step. The spawner's linkA
    // is 0 only for the boss's every-fifth volley, which spreads shots vertically at random; other
    // volleys use three lanes: up, down or level at 5 pixels a step.
    if (type == 156) {
      pendingSpawn.y = (this.y - 70);
      pendingSpawn.x = (this.x + (pendingSpawn.facingLeft ? -45 : 45));
      pendingSpawn.subX = (pendingSpawn.x << 8);
      pendingSpawn.subY = (pendingSpawn.y << 8);
      pendingSpawn.velX = (pendingSpawn.facingLeft ? GameCanvas.randomRange(-2048, -1024) : GameCanvas.randomRange(1024, 2048));
      if (this.linkA == 0) {
        pendingSpawn.velY = GameCanvas.randomRange(-1280, 1280);
      } else {
        int roll = GameCanvas.randomRange(0, 100);
        if (roll < 33)
          pendingSpawn.velY = -1280;
        else if (roll < 66)
          pendingSpawn.velY = 1280;
        else {
          pendingSpawn.velY = 0;
        }
      }
      pendingSpawn.flags &= ~0x20;
      pendingSpawn.flags &= ~0x80;
      pendingSpawn.flags |= 0x10;
      pendingSpawn.owner = this;
      return;
    }
    // Type 145, the ranged enemy's shot, starts 20 ahead and 55 up and flies level at 10 pixels a
    // step.
    if (type == 145) {
      pendingSpawn.y = (this.y - 55);
      pendingSpawn.x = (this.x + (pendingSpawn.facingLeft ? -20 : 20));
      pendingSpawn.subX = (pendingSpawn.x << 8);
      pendingSpawn.subY = (pendingSpawn.y << 8);
      pendingSpawn.velX = (pendingSpawn.facingLeft ? -2560 : 2560);
      pendingSpawn.velY = 0;
      pendingSpawn.flags &= ~0x20;
      pendingSpawn.flags &= ~0x80;
      pendingSpawn.flags |= 0x10;
      pendingSpawn.owner = this;
      return;
    }
    // Type 150 on sprite 0 appears up to 70 pixels off in each direction and stays still.
    if ((type == 150) && (spriteId == 0)) {
      pendingSpawn.y = (this.y + GameCanvas.randomRange(-70, 70));
      pendingSpawn.x = (this.x + GameCanvas.randomRange(-70, 70));
      pendingSpawn.subX = (pendingSpawn.x << 8);
      pendingSpawn.subY = (pendingSpawn.y << 8);
      pendingSpawn.velX = 0;
      pendingSpawn.velY = 0;
      pendingSpawn.flags &= ~0x20;
      pendingSpawn.flags &= ~0x80;
      pendingSpawn.flags |= 0x10;
      return;
    }
    // Pickups face right and are treated as near one view earlier.
    if (type == 101) {
      pendingSpawn.facingLeft = false;
      pendingSpawn.flags &= ~0x20;
      pendingSpawn.flags &= ~0x80;
      pendingSpawn.flags |= 0x10;
      pendingSpawn.viewRange = 2;
      return;
    }
    if (type == 155) {
      pendingSpawn.y = this.y;
      return;
    }
    if (type == 154) {
      pendingSpawn.linkB = 0;
      return;
    }
    // Type 158 follows the hero 32 pixels above its feet.
    if (type == 158) {
      pendingSpawn.linkB = -32;
      pendingSpawn.facingLeft = false;
    }
  }

  /**
   * Advances one step: integrates velocity into the fixed-point position, then runs the type's own
   * logic, rebuilds dirty rectangles and syncs the mirror flag with facingLeft.
   */
  public final void updatePhysics()
  {
    // positions are kept in 8-bit fixed point
    this.subX += this.x - (this.subX >> 8) << 8;
    this.subY += this.y - (this.subY >> 8) << 8;
    this.subX += this.velX;
    this.subY += this.velY;

    // Velocity is applied before acceleration, so an acceleration set this step first moves the
    // actor on the next one.
    this.velX += this.accelX;
    this.accelX = 0;
    this.velX2 = 0;
    this.x = (this.subX >> 8);
    this.y = (this.subY >> 8);

    typeSwitch:
    switch (this.type) {
    // The hero's sprite follows the active character on every step, so switching characters takes
    // effect at once.
    case 0:
      if (GameCanvas.activePlayer == 0) {
        this.sprite = GameCanvas.sprites[0];
      } else {
        this.sprite = GameCanvas.sprites[1];
      }

      // All hero logic, input included, pauses while a transition runs.
      if (!GameCanvas.transitionActive) {
        if ((GameCanvas.expToNext[GameCanvas.activePlayer] != -1) && (GameCanvas.experience[GameCanvas.activePlayer] >= GameCanvas.expToNext[GameCanvas.activePlayer])) {
          GameCanvas.advanceLevel();
        }

        if (invulnerableSteps > 0) invulnerableSteps--;

        // Health at or below zero starts the death state on every step; setState ignores the
        // repeats.
        if (GameCanvas.health[GameCanvas.activePlayer] <= 0) {
          setState(13);
          GameCanvas.falling = false;
        }

        // The fall speed is capped at 20 pixels per step. cappedFallSteps counts consecutive steps at
        // the cap.
        if (this.velY > 5120) {
          this.velY = 5120;
          cappedFallSteps++;
        } else {
          cappedFallSteps = 0;
        }

        // A pause stops hero logic after the fall cap for up to eight steps.
        if (GameCanvas.paused) {
          if (++pauseTimer > 7) {
            pauseTimer = 0;
            GameCanvas.paused = false;
          }
          break typeSwitch;
        }

        if (this.phase <= 1) this.phase = 2;

        // Only the hero pushes out of walls; the attached child turns with it and is dropped once
        // its animation ends.
        moveAndCollide(true, true);
        if (this.child != null) {
          this.child.facingLeft = this.facingLeft;
          if (this.child.isAnimDone()) this.child = null;
        }
        switch (this.state) {
        case 0:
        case 21:
          this.idleCounter += 1;
          // After 100 idle steps a different idle pose plays. idleCounter is reset only by startWalk.
          if (this.idleCounter > 100)
          {
            if (transformed)
              setState(22);
            else {
              setState(1);
            }
          }
          idleMove();
          break;
        case 1:
        case 22:
          idleMove();
          break;
        case 2:
          tickCount++;

          // These tutorial checks finish the step once the allowed action has counted tutorialActionsLeft
          // down to zero. finishTutorialStep sets the static tutorialStepDone flag.
          if ((GameCanvas.isHeld(61780)) && (GameCanvas.stage == 11) && (GameCanvas.phase == 0) &&
            ((tutorialActionsLeft -= 1L) <= 0L)) {
            finishTutorialStep();
          }

          // Holding the current direction keeps walking at 13 pixels a step, faster than the 10
          // set by startWalk; up and down need their facing set and move 5 pixels a step.
          if (this.facingLeft ? GameCanvas.isHeld(4112) : GameCanvas.isHeld(8256))
          {
            this.velX = (this.facingLeft ? -3328 : 3328);
            break;
          }
          if ((GameCanvas.isHeld(33024)) && (this.facingDown)) {
            this.velY = 1280;
            break;
          }
          if ((GameCanvas.isHeld(16388)) && (this.facingUp)) {
            this.velY = -1280;
            break;
          }
          // Letting go stops the walk. The hero then turns or walks again in idleMove only when
          // the side it faces is blocked.
          this.velY = 0;
          this.velX = 0;
          setState(0);
          if (this.velX < 0 ? blockedLeft : this.velX <= 0 && this.facingLeft ? blockedLeft : blockedRight)
          {
            idleMove();
          }
          break;
        case 3:
        case 4:
        case 5:
          attackFlag = false;
          // A press during an attack queues a different attack picked at random; the loop redraws
          // until the choice differs. Example: in state 4 a roll of 40 picks 4 again and is
          // redrawn.
          if (GameCanvas.isJustPressed(65568)) {
            do {
              int ranCode = GameCanvas.randomRange(0, 100);
              if ((ranCode >= 0) && (ranCode < 33))
                this.nextState = 3;
              else if ((ranCode >= 33) && (ranCode < 66))
                this.nextState = 4;
              else if ((ranCode >= 66) && (ranCode < 100))
                this.nextState = 5;
            }
            while (this.nextState == this.state);
          }

          // With energy full at 300, a press spends it and queues the energy special, state 17.
          if ((GameCanvas.isJustPressed(128)) && (GameCanvas.energy == 300)) {
            GameCanvas.energy = 0;
            this.nextState = 17;
          }

          if (isAnimDone()) {
            if ((GameCanvas.stage == 11) && (GameCanvas.phase == 1) &&
              ((tutorialActionsLeft -= 1L) < 0L)) {
              finishTutorialStep();
            }
            if (this.nextState != -1) {
              // The energy special brings its effect actor, placed at the hero.
              if (this.nextState == 17) {
                spawnCarried(154, 6, 38, 302);
                this.child.x = this.x;
                this.child.y = this.y;
              }
              setState(this.nextState);
              this.nextState = -1;
              break;
            }
            idleMove();
          }
          break;
        case 6:
          attackFlag = false;

          // At frame 6 the first pass raises superFlash and opens screen 65. update skips the
          // hero's frame advance while the flag is on, so a later pass finds the flag set, clears
          // it and steps to frame 7 by hand.
          if ((this.frame == 6) && (GameCanvas.activePlayer == 0)) {
            bossFlag = true;
            if (GameCanvas.superFlash) {
              GameCanvas.superFlash = false;
              this.frame += 1;
              break;
            }
            GameCanvas.superFlash = true;
            GameCanvas.setScreen(65);
            GameCanvas.bossMode = true;
          }

          // The second hero's special opens screen 65 at frame 23 without the flash hold.
          if ((this.frame == 23) && (GameCanvas.activePlayer == 1)) {
            GameCanvas.setScreen(65);
          }
          if (isAnimDone()) {
            cMidlet.vibrate(5);
            if (GameCanvas.activePlayer == 0) {
              bossFlag = false;
              GameCanvas.bossMode = false;
            }
            idleMove();
            if ((GameCanvas.stage == 11) && (GameCanvas.phase == 7))
              finishTutorialStep();
          }
          break;
        case 7:
          attackFlag = false;
          if (this.frame == 6) {
            if (GameCanvas.superFlash) {
              GameCanvas.superFlash = false;
              this.frame += 1;
              break;
            }
            GameCanvas.superFlash = true;
            GameCanvas.setScreen(65);
          }

          // GameCanvas.ended is raised at a special's impact frame, which differs per character,
          // and lowered when it finishes; enemies make no decisions while it is set.
          if ((this.frame == 8) && (GameCanvas.activePlayer == 0)) {
            GameCanvas.ended = true;
          }
          if ((this.frame == 13) && (GameCanvas.activePlayer == 1)) {
            GameCanvas.ended = true;
          }

          if (isAnimDone()) {
            cMidlet.vibrate(5);
            GameCanvas.ended = false;
            idleMove();
            if ((GameCanvas.stage == 11) && (GameCanvas.phase == 7))
              finishTutorialStep();
          }
          break;
        case 8:
          attackFlag = false;
          if (this.frame == 6) {
            if (GameCanvas.superFlash) {
              GameCanvas.superFlash = false;
              this.frame += 1;
              break;
            }
            GameCanvas.superFlash = true;
            GameCanvas.setScreen(65);
          }

          if ((this.frame == 22) && (GameCanvas.activePlayer == 0)) {
            GameCanvas.ended = true;
          }
          if ((this.frame == 7) && (GameCanvas.activePlayer == 1)) {
            GameCanvas.ended = true;
          }
          if (isAnimDone()) {
            GameCanvas.ended = false;
            idleMove();
            cMidlet.vibrate(5);
            if ((GameCanvas.stage == 11) && (GameCanvas.phase == 7))
              finishTutorialStep();
          }
          break;
        case 9:
        case 10:
        case 11:
          attackFlag = true;

          // releasing the button fires the charged special
          if (GameCanvas.isReleased(65568)) {
            // Releasing picks a special by gauge: 300 gives state 8, 200 gives 7, 100 gives 6, and
            // less returns to idle. Example: 250 gives state 7. Each path empties the gauge and
            // leaves the type switch at once.
            if (GameCanvas.chargeGauge[GameCanvas.activePlayer] >= 300) {
              setState(8);
              chargeSteps = 0;
              GameCanvas.chargeGauge[GameCanvas.activePlayer] = 0;
              break typeSwitch;
            }

            if (GameCanvas.chargeGauge[GameCanvas.activePlayer] >= 200) {
              setState(7);
              chargeSteps = 0;
              GameCanvas.chargeGauge[GameCanvas.activePlayer] = 0;
              break typeSwitch;
            }

            if (GameCanvas.chargeGauge[GameCanvas.activePlayer] >= 100) {
              setState(6);
              chargeSteps = 0;
              GameCanvas.chargeGauge[GameCanvas.activePlayer] = 0;
              break typeSwitch;
            }
            if (transformed)
              setState(21);
            else
              setState(0);
            GameCanvas.chargeGauge[GameCanvas.activePlayer] = 0;
            chargeSteps = 0;
            break typeSwitch;
          }
          break;
        // Hurt state: queued input is dropped and the hurt effect rides 30 pixels above the hero.
        case 12:
          this.nextState = -1;
          if (this.carried != null) {
            this.carried.facingLeft = this.facingLeft;
            this.carried.x = this.x;
            this.carried.y = (this.y - 30);
          }
          // Horizontal speed stops when the tile behind the hero's back has a code of 19 or more.
          int wallTile = this.facingLeft ? rightTile : leftTile;
          if (wallTile >= 19) this.velX = 0;
          GameCanvas.superFlash = false;
          // Recovery clears the charge, specials, combo count and the carried effect.
          if (isAnimDone()) {
            bossFlag = false;
            chargeSteps = 0;
            GameCanvas.chargeGauge[GameCanvas.activePlayer] = 0;
            GameCanvas.holdFrames = 0;

            GameCanvas.ended = false;
            GameCanvas.bossMode = false;
            GameCanvas.comboHits = 0;
            GameCanvas.lastSpawnIndex = 0;

            this.carried = null;
            idleMove();
          }
          break;
        case 13:
          // On the first tick of frame 1 health is forced to 0 and the effect is dropped; outside
          // the tutorial stage the end of the animation opens screen 12.
          if ((this.frame == 1) && (this.frameTime == 0)) {
            GameCanvas.health[GameCanvas.activePlayer] = 0;
            this.carried = null;
          }
          if ((isAnimDone()) && (GameCanvas.stage != 11)) {
            GameCanvas.setScreen(12);
          }
          break typeSwitch;
        case 14:
        case 26:
          this.facingDown = false;
          this.facingUp = false;
          // A backstep moves 15 pixels a step and stops once more than 30 pixels from startX,
          // after three steps (15, 30, 45).
          if (Math.abs(this.x - this.startX) > 30) this.velX = 0;
          if (isAnimDone()) {
            GameCanvas.chargeGauge[GameCanvas.activePlayer] = 0;
            GameCanvas.holdFrames = 0;
            if ((GameCanvas.stage == 11) && (GameCanvas.phase == 4) &&
              ((tutorialActionsLeft -= 1L) <= 0L)) {
              finishTutorialStep();
            }
            if (transformed) {
              setState(21);
              break;
            }
            setState(0);
          }
          break;
        case 16:
        case 28:
          // form change takes effect on the second frame
          if (this.frame == 1) {
            // On frame 1 the second hero toggles its palette between -1 and the palette at
            // cursorIndex; the palette in use then decides the form.
            if (GameCanvas.activePlayer == 1) {
              if (GameCanvas.player.sprite.getPalette() != -1) {
                GameCanvas.player.sprite.setPalette(-1);
              } else {
                GameCanvas.player.sprite.setPalette(GameCanvas.cursorIndex);
              }
            }

            // Palette -1 leaves the form and restores base attack; palettes 0 to 2 toggle the form
            // and add that palette's attack and critical bonus from GameTables.
            if (GameCanvas.activePlayer == 1) {
              switch (GameCanvas.player.sprite.getPalette()) {
              case -1:
                if (GameCanvas.activePlayer == 1) {
                  transformed = false;
                  GameCanvas.attackPower[GameCanvas.activePlayer] = GameCanvas.getBaseAttack(GameCanvas.heroLevels[GameCanvas.activePlayer]);
                  break;
                }
                transformed = (!transformed);
                GameCanvas.attackPower[GameCanvas.activePlayer] = GameCanvas.getBaseAttack(GameCanvas.heroLevels[GameCanvas.activePlayer]);
                break;
              case 0:
                transformed = (!transformed);
                GameCanvas.attackPower[GameCanvas.activePlayer] += GameTables.formPower[0];
                GameCanvas.critBonus = GameTables.formCrit[0];
                break;
              case 1:
                transformed = (!transformed);
                GameCanvas.attackPower[GameCanvas.activePlayer] += GameTables.formPower[1];
                GameCanvas.critBonus = GameTables.formCrit[1];
                break;
              case 2:
                transformed = (!transformed);
                GameCanvas.attackPower[GameCanvas.activePlayer] += GameTables.formPower[2];
                GameCanvas.critBonus = GameTables.formCrit[2];
                break;
              }
            }
            else if (GameCanvas.activePlayer == 0)
            {
              transformed = (!transformed);
              if (transformed)
              {
                switch (GameCanvas.player.sprite.getPalette()) {
                case 0:
                  GameCanvas.attackPower[GameCanvas.activePlayer] += GameTables.formPower[0];
                  GameCanvas.critBonus = GameTables.formCrit[0];
                  break;
                case 1:
                  GameCanvas.attackPower[GameCanvas.activePlayer] += GameTables.formPower[1];
                  GameCanvas.critBonus = GameTables.formCrit[1];
                  break;
                case 2:
                  GameCanvas.attackPower[GameCanvas.activePlayer] += GameTables.formPower[2];
                  GameCanvas.critBonus = GameTables.formCrit[2];
                  break;
                }
              }
              else
              {
                GameCanvas.attackPower[GameCanvas.activePlayer] = GameCanvas.getBaseAttack(GameCanvas.heroLevels[GameCanvas.activePlayer]);
              }
            }
          }
          if (isAnimDone()) {
            GameCanvas.chargeGauge[GameCanvas.activePlayer] = 0;
            GameCanvas.holdFrames = 0;

            // On the tutorial stage the end of the form change shows a dialog.
            if ((GameCanvas.stage == 11) &&
              (GameCanvas.showText(2, 1, 78, 78))) {
              GameCanvas.setScreen(21);
            }

            if (transformed) {
              setState(21);
              break;
            }
            setState(0);
          }
          break;
        case 17:
          attackFlag = false;
          // During the energy special a press queues the next attack, from the set matching the
          // current form.
          if (GameCanvas.isJustPressed(65568)) {
            if (transformed) {
              int ranCode = GameCanvas.randomRange(0, 100);
              if ((ranCode >= 0) && (ranCode < 33))
                this.nextState = 18;
              else if ((ranCode >= 33) && (ranCode < 66))
                this.nextState = 19;
              else if ((ranCode >= 66) && (ranCode < 100))
                this.nextState = 20;
            } else {
              int ranCode = GameCanvas.randomRange(0, 100);
              if ((ranCode >= 0) && (ranCode < 33))
                this.nextState = 3;
              else if ((ranCode >= 33) && (ranCode < 66))
                this.nextState = 4;
              else if ((ranCode >= 66) && (ranCode < 100)) {
                this.nextState = 5;
              }
            }
          }

          if ((GameCanvas.isJustPressed(128)) && (GameCanvas.energy == 300)) {
            GameCanvas.energy = 0;
            this.nextState = 17;
          }

          if (isAnimDone()) {
            GameCanvas.chargeGauge[GameCanvas.activePlayer] = 0;
            GameCanvas.holdFrames = 0;

            if ((GameCanvas.stage == 11) && (GameCanvas.phase == 3) &&
              ((tutorialActionsLeft -= 1L) <= 0L)) {
              finishTutorialStep();
            }
            if (this.nextState != -1) {
              if (this.nextState == 17) {
                spawnCarried(154, 6, 38, 302);
                this.child.x = this.x;
                this.child.y = this.y;
              }
              setState(this.nextState);
              this.nextState = -1;
              break;
            }
            idleMove();
          }
          break;
        case 18:
        case 19:
        case 20:
          attackFlag = false;

          if (GameCanvas.isJustPressed(65568)) {
            int ranCode = GameCanvas.randomRange(0, 100);
            if ((ranCode >= 0) && (ranCode < 33))
              this.nextState = 18;
            else if ((ranCode >= 33) && (ranCode < 66))
              this.nextState = 19;
            else if ((ranCode >= 66) && (ranCode < 100)) {
              this.nextState = 20;
            }
          }

          if ((GameCanvas.isJustPressed(128)) && (GameCanvas.energy == 300)) {
            GameCanvas.energy = 0;
            this.nextState = 17;
          }

          if (isAnimDone()) {
            cMidlet.vibrate(5);
            if ((GameCanvas.stage == 11) && (GameCanvas.phase == 2) &&
              ((tutorialActionsLeft -= 1L) < 0L)) {
              finishTutorialStep();
            }
            if (this.nextState != -1) {
              if (this.nextState == 17) {
                spawnCarried(154, 6, 38, 302);
                this.child.x = this.x;
                this.child.y = this.y;
              }
              setState(this.nextState);
              this.nextState = -1;
              break;
            }
            idleMove();
          }
          break;
        }

        // keep the hero inside a locked zone
        if ((GameCanvas.zoneActor != null) && (GameCanvas.zoneActor.linkA == 1)) {
          // The hero is put back 20 pixels inside the locked zone's edge with its horizontal speed
          // stopped.
          if (GameCanvas.player.bounds[0] < GameCanvas.zoneActor.bounds[0]) {
            this.velX = 0;
            GameCanvas.player.x = (GameCanvas.zoneActor.bounds[0] + 20);
          } else if (GameCanvas.player.bounds[2] > GameCanvas.zoneActor.bounds[2]) {
            this.velX = 0;
            GameCanvas.player.x = (GameCanvas.zoneActor.bounds[2] - 20);
          }
        }
        // Only walking and backstep states keep their speed into the next step; others lose it
        // after moving.
        if ((this.state != 14) && (this.state != 2) && (this.state != 27)) {
          this.velX2 = 0;
          this.accelX = 0;
          this.velY = 0;
          this.velX = 0;
        }
        // Outside the hurt state, a carried type-150 spark is released.
        if ((this.state != 12) && (this.carried != null) && (this.carried.type == 150)) {
          this.carried = null;
        }
        if (attackFlag)
        {
          // Holding attack for 5 or more steps starts the charge. chargeSteps counts held steps,
          // capped at 300, and moves the charge pose through states 9, 10 and 11.
          if ((GameCanvas.holdFrames >= 5) && (GameCanvas.isHeld(65568)) && (GameCanvas.phase != 1) && (!GameCanvas.cameraLocked))
          {
            System.err.println(chargeSteps);
            // Example: in state 9, chargeSteps 25 moves to state 10, and 30 in state 10 moves to
            // 11. The gauge grows by the hero's chargeRate each step up to 300.
            if (++chargeSteps >= 300) chargeSteps = 300;

            if ((!isState(9)) && (!isState(10)) && (!isState(11))) {
              setState(9);
            } else {
              GameCanvas.chargeGauge[GameCanvas.activePlayer] += GameCanvas.chargeRate[GameCanvas.activePlayer];
              if (GameCanvas.chargeGauge[GameCanvas.activePlayer] >= 300)
                GameCanvas.chargeGauge[GameCanvas.activePlayer] = 300;
              if ((isState(10)) && (30 == chargeSteps)) {
                setState(11);
              } else if ((isState(9)) && (20 < chargeSteps) && (chargeSteps < 30)) {
                setState(10);
              } else if ((isState(9)) && (10 < chargeSteps) && (chargeSteps < 20)) {
                setState(9);
              }
            }
          }
          else if ((GameCanvas.isReleased(65568)) && (!GameCanvas.cameraLocked))
          {
            // some tutorial steps block normal attacks
            if (!(((GameCanvas.stage == 11) && (GameCanvas.phase != 1) && (GameCanvas.phase != 5) && (GameCanvas.phase != 6) &&
              (GameCanvas.phase != 7) && (GameCanvas.phase != 2) && (GameCanvas.phase != 4)) ||
              (GameCanvas.phase == 5) || (GameCanvas.phase == 6) || (GameCanvas.phase == 7)))
            {
              // Each count in releasesToSkip swallows one attack release.
              if (releasesToSkip > 0) {
                releasesToSkip -= 1;
              }
              else if (transformed) {
                int ranCode = GameCanvas.randomRange(0, 100);
                if ((ranCode >= 0) && (ranCode < 33))
                  setState(18);
                else if ((ranCode >= 33) && (ranCode < 66))
                  setState(19);
                else if ((ranCode >= 66) && (ranCode < 100))
                  setState(20);
              }
              else if (GameCanvas.phase != 2) {
                int ranCode = GameCanvas.randomRange(0, 100);
                if ((ranCode >= 0) && (ranCode < 33))
                  setState(3);
                else if ((ranCode >= 33) && (ranCode < 66))
                  setState(4);
                else if ((ranCode >= 66) && (ranCode < 100))
                  setState(5);
              }
            }
          }
          else if ((GameCanvas.isJustPressed(2)) && (!GameCanvas.cameraLocked))
          {
            if ((GameCanvas.stage == 11) && (GameCanvas.phase == 2) && (!GameCanvas.tutorialFormUsed))
            {
              GameCanvas.lives = 30;
              GameCanvas.tutorialFormUsed = true;
              setState(16);
              if ((GameCanvas.cursorIndex != -1) || (GameCanvas.activePlayer == 0)) {
                GameCanvas.startFadeOut();
              }
            }
            else if (!(((GameCanvas.stage == 11) && ((GameCanvas.phase != 2) || (GameCanvas.tutorialFormUsed))) ||
              ((GameCanvas.rage[GameCanvas.activePlayer] != 250) && (!transformed))))
            {
              if ((transformed) && (GameCanvas.activePlayer == 0))
                setState(28);
              else
                setState(16);
              if ((GameCanvas.cursorIndex != -1) || (GameCanvas.activePlayer == 0)) {
                GameCanvas.startFadeOut();
              }
            }
          }
          else if ((GameCanvas.isJustPressed(8)) && (!GameCanvas.cameraLocked))
          {
            // The backstep is allowed outside the tutorial and in its phase 4, and moves away from
            // the facing direction.
            if ((GameCanvas.stage != 11) || (GameCanvas.phase == 4))
            {
              if (transformed)
                setState(26);
              else {
                setState(14);
              }
              this.startX = this.x;
              if (this.facingLeft) this.velX = 3840; else
                this.velX = -3840;
            }
          }
          else if ((GameCanvas.isJustPressed(128)) && (!GameCanvas.cameraLocked) &&
            ((GameCanvas.stage != 11) || (GameCanvas.phase == 3)) && (GameCanvas.energy == 300))
          {
            GameCanvas.energy = 0;
            spawnCarried(154, 6, 38, 302);
            this.child.x = this.x;
            this.child.y = this.y;
            setState(17);
            cMidlet.vibrate(15);
          }
        }
      }
      break;
    case 1:
      switch (this.state) {
      // Type 1 plays state 1 to its end and then waits in state 2.
      case 1:
        if (isAnimDone()) {
          setState(this.state + 1);
        }
        break;
      case 2:
        // On input 327712 it shows one of the texts numbered 76 upwards, removes itself, counts
        // towards an active target in state 3, and restores the hero to full health with a popup.
        if (GameCanvas.isJustPressed(327712)) {
          // Picks one of the event ids 76 to 80 at random. GameCanvas.randomRange's upper bound is exclusive
          // if, as elsewhere in this class, random(0, 100) gives percentages.
          int eventNo = GameCanvas.randomRange(76, 81);
          if (GameCanvas.showText(2, 0, eventNo, eventNo)) {
            GameCanvas.setScreen(21);
          }
          GameCanvas.lastTextAction = -1;
          GameCanvas.removeSprite(this);
          if ((GameCanvas.activeTarget != null) && (GameCanvas.activeTarget.state == 3)) {
            GameCanvas.targetCount++;
          }
          GameCanvas.health[GameCanvas.activePlayer] = GameCanvas.healthMax[GameCanvas.activePlayer];

          if (GameCanvas.popupCount < 5) {
            GameCanvas.popupValues[GameCanvas.popupCount] = GameCanvas.healthMax[GameCanvas.activePlayer];
            GameCanvas.popupRise[GameCanvas.popupCount] = 80;
            GameCanvas.popupKinds[GameCanvas.popupCount] = 1;
            GameCanvas.popupCount++;
          }
        }
        break;
      }
      break;
    case 2:
      updateZone();
      break;
    case 3:
      // Type 3 fires while the hero overlaps it: state 1 also needs the 65568 input, state 2 needs
      // no active zone, and state 3 needs the actor linkC to be dead. It then activates its linked
      // actors, and kind 0 removes itself.
      if ((overlaps(GameCanvas.player.bounds, this.bounds)) && ((this.state != 1) || (GameCanvas.isJustPressed(65568))) &&
        ((this.state != 2) || (GameCanvas.zoneActor == null)) && ((this.state != 3) || (GameCanvas.findSpriteById(this.linkC).dead)))
      {
        if ((this.linkC != -1) && (this.state != 3)) {
          activate(GameCanvas.findSpriteById(this.linkC));
        }
        if (this.linkD != -1) {
          activate(GameCanvas.findSpriteById(this.linkD));
        }
        if (this.linkE != -1) {
          activate(GameCanvas.findSpriteById(this.linkE));
        }
        if (this.kind == 0) {
          GameCanvas.removeSprite(this);
        }
      }
      break;
    case 5:
      switch (this.state) {
      // Type 5 plays a follow-up state when the hero touches it and disappears when that animation
      // ends.
      case 3:
        if (overlaps(GameCanvas.player.bounds, this.bounds)) {
          setState(7);
        }
        break;
      case 5:
        if (overlaps(GameCanvas.player.bounds, this.bounds)) {
          setState(6);
        }
        break;
      case 6:
      case 7:
        if (isAnimDone()) {
          GameCanvas.removeSprite(this);
        }
        break;
      }
      break;
    case 6:
      boolean active = false;
      // Kind 0 reacts to touch, kind 1 to being armed alone, and kind 2 to being armed plus touch
      // and the 65568 input; unarmed kinds 1 and 2 leave the type switch here.
      if (this.kind == 0) {
        active = overlaps(GameCanvas.player.bounds, this.bounds);
      } else if (this.kind == 1) {
        if (!this.armed) {
          break;
        }
        active = true;
      } else if (this.kind == 2) {
        if (!this.armed) {
          break;
        }
        active = (overlaps(GameCanvas.player.bounds, this.bounds)) && (GameCanvas.isJustPressed(65568));
      }
      switch (this.state) {
      case 1:
        if (active) {
          GameCanvas.showMessage(GameCanvas.getString(1, this.linkA), true);
          GameCanvas.removeSprite(this);
        }
        break;
      // Reaching the stage exit shows the stage's closing lines, read from stageDialogLines at
      // stage * 4 + 2 and + 3 (for stage 3, entries 14 and 15), then screen 21 or screen 15.
      case 2:
        if ((GameCanvas.player.state != 13) && (GameCanvas.health[GameCanvas.activePlayer] > 0) && (active)) {
          if (GameCanvas.showText(3, 1, LevelData.stageDialogLines[(GameCanvas.stage << 2) + 2], LevelData.stageDialogLines[(GameCanvas.stage << 2) + 3])) {
            GameCanvas.setScreen(21);
          } else {
            GameCanvas.setScreen(15);
          }
        }
        break;
      case 3:
        if ((active) && (!fired)) {
          GameCanvas.resetScripts();
          GameCanvas.startScript(this.linkC);
          GameCanvas.removeSprite(this);
          fired = true;
        }
        break;
      case 6:
        // spawn a wave of random enemies at the screen edges
        if (enemiesLeft <= 0) {
          enemiesLeft = 0;
          int heavy = 0;
          // Six draws from enemyData; rows with column 3 equal to 1 count as heavy. Once a third
          // heavy row is drawn, that row and every later draw are skipped. Example: heavy, light,
          // heavy, heavy, light spawns only the first three.
          for (int n = 0; n < 6; n++) {
            int row = GameCanvas.randomRange(0, GameCanvas.enemyData.length);
            if (GameCanvas.enemyData[row][3] == 1) {
              heavy++;
            }
            if (heavy <= 2) {
              spawnChildSprite(GameCanvas.enemyData[row][0], typeSprite[GameCanvas.enemyData[row][0]], GameCanvas.enemyData[row][2], 100);
              pendingSpawn.y = GameCanvas.randomRange(200, 300);
              // Each enemy starts off screen, 120 pixels past the right or left edge of the
              // 240-wide view, at a random height from 200.
              pendingSpawn.x = GameCanvas.randomRange(0, 2) == 0 ? GameCanvas.cameraX + 240 + 120 : GameCanvas.cameraX - 120;
              pendingSpawn.subX = (pendingSpawn.x << 8);
              pendingSpawn.subY = (pendingSpawn.y << 8);
              pendingSpawn.flags &= ~0x20;
              pendingSpawn.flags &= ~0x80;
              pendingSpawn.flags |= 0x10;
              // Wave stats come from waveStats at the hero's wave level, replacing what spawnChild
              // inherited.
              pendingSpawn.hp = pendingSpawn.maxHp = CombatTables.waveStats[GameCanvas.waveLevels[GameCanvas.activePlayer]][0];
              pendingSpawn.strength = CombatTables.waveStats[GameCanvas.waveLevels[GameCanvas.activePlayer]][1];
              pendingSpawn.expReward = CombatTables.waveStats[GameCanvas.waveLevels[GameCanvas.activePlayer]][2];
              switch (pendingSpawn.type) {
              case 12:
                pendingSpawn.portraitFrame = 19;
                break;
              case 20:
                pendingSpawn.portraitFrame = 15;
                break;
              case 21:
                pendingSpawn.portraitFrame = 16;
                break;
              case 22:
                pendingSpawn.portraitFrame = 14;
                break;
              case 23:
                pendingSpawn.portraitFrame = 17;
                break;
              case 35:
                pendingSpawn.portraitFrame = 18;
                break;
              }
              enemiesLeft++;
            }
          }
        }
        break;
      case 12:
        if (active) {
          cMidlet.vibrate(this.linkA);
          GameCanvas.removeSprite(this);
        }
        break;
      case 21:
        // Dialog triggers need the shared fired flag clear and condition -1; kind 2 stays in the
        // game after firing. Its linkA actor is activated on every step, fired or not.
        if ((active) && (!fired) && (this.condition == -1)) {
          if (GameCanvas.showText(2, 1, this.dialogStartLine, this.dialogEndLine)) {
            GameCanvas.setScreen(21);
          }
          GameCanvas.lastTextAction = this.linkC;
          if (this.kind != 2) {
            GameCanvas.removeSprite(this);
          }
          fired = true;
        }
        if (this.linkA != 0) {
          activate(GameCanvas.findSpriteById(this.linkA));
        }
        break;
      case 25:
        if (active) {
          Actor wall;
          // Removes a linked scroll wall, freeing any screen limit the wall had set, and ends the
          // active zone.
          if ((this.linkC != -1) && ((wall = GameCanvas.findSpriteById(this.linkC)) != null) && (wall.type == 2) && (wall.linkA != 1)) {
            if ((wall.linkA == 10) && (wall.bounds[0] == GameCanvas.boundLeft)) {
              GameCanvas.boundLeft = 0;
            }
            if ((wall.linkA == 11) && (wall.bounds[2] == GameCanvas.boundRight)) {
              GameCanvas.boundRight = 0;
            }
            if ((wall.linkA == 12) && (wall.bounds[1] == GameCanvas.boundTop)) {
              GameCanvas.boundTop = 0;
            }
            if ((wall.linkA == 13) && (wall.bounds[3] == GameCanvas.boundBottom)) {
              GameCanvas.boundBottom = 0;
            }
            if (GameCanvas.zoneActor != null) {
              GameCanvas.zoneActor = null;
            }
            GameCanvas.removeSprite(wall);
          }
          GameCanvas.removeSprite(this);
        }
        break;
      case 26:
        if ((active) && (GameCanvas.phase + 1 == this.linkA)) {}
        break;
      case 28:
        // door: move the hero to another map
        if (this.teleporting) {
          // Second step of a door: once the transition reverses, the hero is moved to the stored
          // target, the area is marked visited, and the scroll limits are rebuilt from the nearest
          // scroll walls on each side before the map loads.
          if (GameCanvas.transitionReversing) {
            System.out.print("Start transprot...will to map " + this.linkA);
            System.out.print("  ... assPos = " + GameCanvas.player.x + "  , " + GameCanvas.player.y);
            System.out.print("  ... targetPos = " + this.targetX + "  , " + this.targetY);
            GameCanvas.player.x = this.targetX;
            GameCanvas.player.y = this.targetY;
            GameCanvas.currentArea = Math.abs(this.linkA);
            GameCanvas.visitedAreas[Math.abs(this.linkA)] = 1;
            GameCanvas.player.velX2 = 0;
            GameCanvas.player.accelX = 0;
            GameCanvas.player.velY = 0;
            GameCanvas.player.velX = 0;
            GameCanvas.player.setState(0);
            Actor leftEdge = GameCanvas.findNearestScrollWall(true);
            Actor rightEdge = GameCanvas.findNearestScrollWall(false);
            // Without a wall the limit is the map edge: 0 on the left and the map width in pixels
            // on the right; with one it is 20 pixels beyond the wall's x.
            if (leftEdge == null) {
              GameCanvas.leftLimit = 0;
              System.out.print("   get head  ..");
            } else {
              GameCanvas.leftLimit = leftEdge.x - 20;
              System.out.print("   leftID = " + leftEdge.id);
            }
            if (rightEdge == null) {
              GameCanvas.rightLimit = GameCanvas.mapTileCols * 20;
              System.out.print("   get end ..");
            } else {
              GameCanvas.rightLimit = rightEdge.x + 20;
              System.out.print("   rightID = " + rightEdge.id);
            }
            System.out.println("");
            GameCanvas.loadMap(GameCanvas.mapToLoad);
            this.teleporting = false;
          }
          break;
        }
        // Doors work only when no fight zone is holding the hero, and need the linked destination
        // actor.
        if ((GameCanvas.zoneUnlocked) && (overlaps(GameCanvas.player.bounds, this.bounds))) {
          Actor door;
          if ((this.linkC != -1) && ((door = GameCanvas.findSpriteById(this.linkC)) != null)) {
            boolean allowed = false;
            if (this.triggerDir == 0) {
              allowed = true;
            } else {
              switch (this.triggerDir) {
              case 1:
                if ((GameCanvas.player.velX > 0) && (GameCanvas.player.velY == 0)) {
                  allowed = true;
                }
                break;
              case 2:
                if ((GameCanvas.player.velX < 0) && (GameCanvas.player.velY == 0)) {
                  allowed = true;
                }
                break;
              case 3:
                if ((GameCanvas.player.velX == 0) && (GameCanvas.player.velY < 0)) {
                  allowed = true;
                }
                break;
              case 4:
                if ((GameCanvas.player.velX == 0) && (GameCanvas.player.velY > 0)) {
                  allowed = true;
                }
                break;
              }
            }
            if ((allowed) && (!GameCanvas.transitionActive)) {
              // A negative linkA uses transition 2, horizontal travel uses 0 and vertical travel
              // uses 1.
              if (this.linkA < 0) {
                GameCanvas.startTransition(2);
              } else if (GameCanvas.player.velX < 0) {
                GameCanvas.startTransition(0);
              } else if (GameCanvas.player.velX > 0) {
                GameCanvas.startTransition(0);
              } else if (GameCanvas.player.velY > 0) {
                GameCanvas.startTransition(1);
              } else if (GameCanvas.player.velY < 0) {
                GameCanvas.startTransition(1);
              }
              // The hero arrives one door width beyond the destination in the direction of travel.
              // Example: destination 400 to 440 moving right gives x 480, moving left 360;
              // vertical travel uses the centre 420 with y 260 going up or 200 going down.
              if (GameCanvas.player.velX < 0) {
                this.targetX = door.bounds[0] - (door.bounds[2] - door.bounds[0]);
                this.targetY = GameCanvas.player.y;
              } else if (GameCanvas.player.velX > 0) {
                this.targetX = door.bounds[2] + (door.bounds[2] - door.bounds[0]);
                this.targetY = GameCanvas.player.y;
              }
              if (GameCanvas.player.velY < 0) {
                this.targetX = door.bounds[0] + door.bounds[2] >> 1;
                this.targetY = 260;
              } else if (GameCanvas.player.velY > 0) {
                this.targetX = door.bounds[0] + door.bounds[2] >> 1;
                this.targetY = 200;
              }
              GameCanvas.player.velX2 = 0;
              GameCanvas.player.accelX = 0;
              GameCanvas.player.velY = 0;
              GameCanvas.player.velX = 0;
              this.teleporting = true;
            }
          }
          break;
        }
        // In a locked fight zone, an upward door stops the hero's upward motion.
        if ((!GameCanvas.zoneUnlocked) && (overlaps(GameCanvas.player.bounds, this.bounds)) && (this.triggerDir == 3) && (GameCanvas.player.velY < 0)) {
          GameCanvas.player.velY = 0;
        }
        break;
      case 31:
        // load or unload a sprite set
        if (active) {
          // A positive linkA loads that sprite set from the resource "/2" and gives it to the
          // linked actor, or for types 20 to 23 to every actor of that type. Otherwise sprite set
          // -linkA is released and actors using it lose their sprite.
          if (this.linkA > 0) {
            try {
              GameCanvas.openResource("/2");
              GameCanvas.sprites[this.linkA] = GameCanvas.loadSprite(this.linkA);
              GameCanvas.sprites[this.linkA].createImages(0, 0, -1, -1);
              GameCanvas.sprites[this.linkA].finishLoading();
              GameCanvas.closeResource();
            } catch (Exception e) {
              e.printStackTrace();
            }
            if (this.linkC != -1) {
              Actor linked;
              switch ((linked = GameCanvas.findSpriteById(this.linkC)).type) {
              case 12:
                linked.sprite = GameCanvas.getSprite(this.linkA);
                break;
              case 20:
              case 21:
              case 22:
              case 23:
                for (int n = 0; n < GameCanvas.actorCount; n++) {
                  if ((GameCanvas.actors[n] != null) && (linked.type == GameCanvas.actors[n].type)) {
                    GameCanvas.actors[n].sprite = GameCanvas.getSprite(this.linkA);
                  }
                }
                break;
              case 35:
                linked.sprite = GameCanvas.getSprite(this.linkA);
                break;
              }
            }
          } else if (GameCanvas.sprites[-this.linkA] != null) {
            for (int n = 0; n < GameCanvas.actorCount; n++) {
              Actor other = GameCanvas.actors[n];
              if ((GameCanvas.actors[n] != null) && (other.sprite == GameCanvas.sprites[-this.linkA])) {
                other.sprite = null;
              }
            }
            GameCanvas.sprites[-this.linkA] = null;
            System.gc();
          }
          GameCanvas.removeSprite(this);
        }
        break;
      }
      break;
    case 8:
    case 11:
    case 12:
    case 20:
    case 21:
    case 22:
    case 23:
    case 33:
    case 145:
    case 156:
      updateAi();
      break;
    case 14:
      switch (this.state) {
      case 0:
      case 1:
      case 2:
      case 3:
        // chest blocks the hero and opens when hit
        if (overlaps(GameCanvas.player.bounds, this.bounds)) {
          // The chest blocks a hero walking into it from either side.
          if ((GameCanvas.player.x <= this.x) && (GameCanvas.player.velX > 0)) {
            GameCanvas.player.accelX = 0;
            GameCanvas.player.velX = 0;
          } else if ((GameCanvas.player.x > this.x) && (GameCanvas.player.velX < 0)) {
            GameCanvas.player.accelX = 0;
            GameCanvas.player.velX = 0;
          }
        }
        // Each hit, taken only once the chest's current animation has finished, advances it one
        // state and gives the hero a one-step hit-stop; from state 0 the fourth hit reaches state
        // 4.
        if ((isHeroAttacking()) && (isAnimDone()) && (overlaps(GameCanvas.player.attackBounds, this.attackBounds))) {
          GameCanvas.player.setHitStop(1);
          setState(this.state + 1);
        }
        break;
      case 4:
        if (isAnimDone()) {
          // When opened, the chest counts itself and leaves the game.
          GameCanvas.chestCount++;
          GameCanvas.removeSprite(this);
        }
        break;
      }
      break;
    case 35:
      updateAi();
      break;
    case 38:
      switch (this.state) {
      // Type 38 alternates between its state-3 animation and a state-4 wait of random length, and
      // goes back to state 3 at once while alertCount is positive.
      case 3:
        if (isAnimDone()) {
          this.timer = GameCanvas.randomRange(0, 100);
          if (GameCanvas.alertCount > 0) {
            setState(3);
          } else {
            setState(4);
          }
        }
        break;
      case 4:
        if (GameCanvas.alertCount > 0) {
          setState(3);
        }
        this.timer -= 1;
        if (this.timer < 0) {
          setState(3);
        }
        break;
      }
      break;
    case 101:
      switch (this.state) {
      case 0:
        // Pickups are taken only by a hero in states 0 to 2 that overlaps them within 22 pixels
        // vertically. State 0 heals a tenth of maximum health. Example: maximum 250 heals 25,
        // capped at the maximum.
        if ((isIdleState(GameCanvas.player.state)) && (overlaps(this.bounds, GameCanvas.player.bounds)) && (Math.abs(this.y - GameCanvas.player.y) < 22)) {
          setState(1);
          GameCanvas.health[GameCanvas.activePlayer] += GameCanvas.healthMax[GameCanvas.activePlayer] / 10;
          if (GameCanvas.health[GameCanvas.activePlayer] > GameCanvas.healthMax[GameCanvas.activePlayer]) {
            GameCanvas.health[GameCanvas.activePlayer] = GameCanvas.healthMax[GameCanvas.activePlayer];
          }
          if (GameCanvas.popupCount < 5) {
            GameCanvas.popupValues[GameCanvas.popupCount] = GameCanvas.healthMax[GameCanvas.activePlayer] / 10;
            GameCanvas.popupRise[GameCanvas.popupCount] = 80;
            GameCanvas.popupKinds[GameCanvas.popupCount] = 1;
            GameCanvas.popupCount++;
          }
        }
        break;
      case 1:
        if (isAnimDone()) {
          GameCanvas.removeSprite(this);
        }
        break;
      case 2:
        if ((isIdleState(GameCanvas.player.state)) && (overlaps(this.bounds, GameCanvas.player.bounds)) && (Math.abs(this.y - GameCanvas.player.y) < 22)) {
          setState(1);
          int amount;
          // The amount of money depends on linkA, the type of the enemy that dropped it: 21 and 23
          // use randomRange(1, 6), 20 and 22 use randomRange(6, 11), and others randomRange(1,
          // 10).
          if ((this.linkA != 21) && (this.linkA != 23)) {
            if ((this.linkA != 22) && (this.linkA != 20)) {
              amount = GameCanvas.randomRange(1, 10);
            } else {
              amount = GameCanvas.randomRange(6, 11);
            }
          } else {
            amount = GameCanvas.randomRange(1, 6);
          }
          if (GameCanvas.popupCount < 5) {
            GameCanvas.popupValues[GameCanvas.popupCount] = amount;
            GameCanvas.popupRise[GameCanvas.popupCount] = 80;
            GameCanvas.popupKinds[GameCanvas.popupCount] = 5;
            GameCanvas.popupCount++;
          }
          GameCanvas.money += amount;
        }
        break;
      case 3:
        if (isAnimDone()) {
          GameCanvas.removeSprite(this);
        }
        break;
      }
      break;
    case 150:
      // Spark effects leave when their animation ends, and are hidden at once in case they are
      // drawn again this step.
      if (isAnimDone()) {
        GameCanvas.removeSprite(this);
        this.flags |= 0xa0;
      }
      break;
    case 154:
      // Type 154 stays on the hero at linkB pixels below its feet; at its end it clears the hero's
      // carried actor, except that state 46 keeps looping while the camera is locked.
      if (isAnimDone()) {
        if ((this.state == 46) && (GameCanvas.cameraLocked)) {
          setState(46);
          break;
        }
        GameCanvas.player.carried.reset();
        GameCanvas.player.carried = null;
        break;
      }
      this.x = GameCanvas.player.x;
      this.y = GameCanvas.player.y + this.linkB;
      break;
    case 158:
      if (isAnimDone()) {
        reset();
        GameCanvas.removeSprite(this);
        break;
      }
      this.x = GameCanvas.player.x;
      this.y = GameCanvas.player.y + this.linkB;
      break;
    }

    if (this.boundsDirty) {
      getBounds();
    }
    // The mirror bit follows facingLeft after all logic, so the next draw and getBounds use the
    // final facing.
    if (this.facingLeft) {
      this.flags |= 1;
      return;
    }
    this.flags &= ~1;
  }

  /**
   * Hero states that count as attacks: 3 to 8, 17 and 18 to 20.
   */
  private static boolean isHeroAttacking()
  {
    if (GameCanvas.player.state == 17) return true;
    if ((GameCanvas.player.state >= 3) && (GameCanvas.player.state <= 8)) return true;
    if ((GameCanvas.player.state >= 18) && (GameCanvas.player.state <= 20)) return true;
    return false;
  }

  /**
   * Idle and walking hero states, the only ones in which pickups are taken.
   */
  private static boolean isIdleState(int heroState)
  {
    switch (heroState) {
    case 0:
    case 1:
    case 2:
      return true;
    default:
      return false;
    }
  }

  /**
   * Ends a tutorial step. The carried effect is cleared, and tutorialStepDone tells GameCanvas to move
   * to the next step.
   */
  private static void finishTutorialStep()
  {
    GameCanvas.lives = 0;
    if (GameCanvas.player.carried != null) {
      GameCanvas.player.carried.reset();
      GameCanvas.player.carried = null;
    }
    tutorialStepDone = true;
  }

  private boolean isState(int checkState)
  {
    if (this.state == checkState) return true;
    return false;
  }

  /**
   * States 7 and 8 can hit enemies even in states that otherwise cannot be hit.
   */
  private static boolean isHeroStrongSpecial()
  {
    if ((GameCanvas.player.state != 7) && (GameCanvas.player.state != 8)) return false;
    return true;
  }

  /**
   * Hero idle step: reads directions, where the first press of a new direction only turns and a
   * press of the facing direction starts a walk. Without a walk it stops all motion and settles
   * into the idle state for the current form.
   */
  private boolean idleMove()
  {
    this.linkA = 0;
    attackFlag = true;

    // Of this test only cameraLocked can block input, since phase is either at most 0 or above 0.
    if (((GameCanvas.stage != 11) || (GameCanvas.phase <= 0) || (GameCanvas.phase > 0)) && (!GameCanvas.cameraLocked))
    {
      // pressing a direction twice starts walking that way
      if (GameCanvas.isHeld(4112)) {
        if (this.facingLeft) {
          this.facingUp = false;
          this.facingDown = false;
          return startWalk();
        }
        this.facingLeft = true;
      }
      else if (GameCanvas.isHeld(8256)) {
        if (!this.facingLeft) {
          this.facingUp = false;
          this.facingDown = false;
          return startWalk();
        }
        this.facingLeft = false;
      }

      if (GameCanvas.isHeld(16388)) {
        if (this.facingUp) {
          return startWalk();
        }
        this.facingUp = true;
        this.facingDown = false;
      }
      else if (GameCanvas.isHeld(33024)) {
        if (this.facingDown) {
          return startWalk();
        }
        this.facingDown = true;
        this.facingUp = false;
      }
    }

    this.velX = 0;
    this.velY = 0;
    this.accelX = 0;
    this.velX2 = 0;
    // The alternate idle pose 1 is kept while no walk starts, since only startWalk resets
    // idleCounter.
    if (this.state == 1)
    {
      if (transformed)
        setState(22);
      else
        setState(1);
      return true;
    }
    if ((this.state != 1) || (isAnimDone())) {
      if (transformed)
        setState(21);
      else
        setState(0);
    }
    return true;
  }

  /**
   * Starts a walk in the facing direction, vertical facing first: 5 pixels a step up or down, else
   * 10 sideways. It then tilts the motion on slope tiles and enters state 2.
   */
  private boolean startWalk()
  {
    this.velY = 0;
    this.velX = 0;

    this.idleCounter = 0;

    if (this.facingUp) {
      this.velY = -1280;
    } else if (this.facingDown) {
      this.velY = 1280;
    }
    else if (this.facingLeft)
      this.velX = -2560;
    else if (!this.facingLeft)
      this.velX = 2560;
    // follow the slope of the floor tile
    if ((floorTile == 14) || (floorTile == 15)) {
      // Example: walking left at -2560 on tile 14 gives velY -1280, half the horizontal speed.
      this.velY = (this.velX >> 1);
    }
    else if ((floorTile == 17) || (floorTile == 16)) {
      this.velY = (-this.velX >> 1);
    }

    setState(2);

    return true;
  }

  /**
   * Shows a hit effect from sprite 5 at x, y. A carried spark already on sprite 5 is reused, else
   * a new one is attached, and its animation restarts at the given frame.
   */
  private void spawnEffect(int sprite, int frame, boolean flip, int x, int y)
  {
    if ((this.carried == null) || (this.carried.sprite != GameCanvas.getSprite(5))) {
      spawnAt(150, 5, frame, this.health - 1);
    }
    this.carried.setState(frame);
    this.carried.facingLeft = flip;
    this.carried.x = x;
    this.carried.y = y;
    this.carried.flags &= ~0x20;
    this.carried.flags &= ~0x80;
    this.carried.frame = 0;
    this.carried.frameTime = 0;
    this.carried.totalTime = 0;
  }

  /**
   * Runs a zone or wall. Walls first release any screen limit they had set and set it again below
   * while still in view, so a limit lapses once its wall leaves the view. Kinds 0 and 2 follow the
   * hero with the camera, kind 1 locks enemies inside until they are cleared, kind 3 shifts the
   * camera, and 10 to 13 set screen limits.
   */
  private void updateZone()
  {
    if ((this.linkA == 10) && (this.bounds[0] == GameCanvas.boundLeft)) {
      GameCanvas.boundLeft = 0;
    }
    if ((this.linkA == 11) && (this.bounds[2] == GameCanvas.boundRight)) {
      GameCanvas.boundRight = 0;
    }
    if ((this.linkA == 12) && (this.bounds[1] == GameCanvas.boundTop)) {
      GameCanvas.boundTop = 0;
    }
    if ((this.linkA == 13) && (this.bounds[3] == GameCanvas.boundBottom)) {
      GameCanvas.boundBottom = 0;
    }

    if (!overlaps(this.bounds, GameCanvas.viewRect)) {
      return;
    }
    Actor other = GameCanvas.player;

    if ((GameCanvas.player.phase & 0x20) != 0) other = null;
    switch (this.linkA)
    {
    case 0:
    case 2:
      // Kinds 0 and 2 track while the hero is inside and stop tracking once the hero leaves the
      // tracked zone. They remove themselves when the hero is inside, the tracked zone's linkB
      // actor exists and enemiesCleared holds.
      if (overlaps(other.bounds, this.bounds))
        GameCanvas.setTrackedActor(this);
      else if ((GameCanvas.zoneActor != null) && (!overlaps(other.bounds, GameCanvas.zoneActor.bounds))) {
        GameCanvas.stopTrackedActor();
      }

      if ((overlaps(other.bounds, this.bounds)) &&
        (GameCanvas.zoneActor != null) && (GameCanvas.findSpriteById(GameCanvas.zoneActor.linkB) != null) &&
        (enemiesCleared()))
      {
        GameCanvas.stopTrackedActor();
        GameCanvas.removeSprite(this);
        return;
      }
      break;
    case 1:
      boolean inside = false;
      // Kind 0 triggers on the hero touching its attackBounds, while bounds decides which enemies
      // are locked in.
      if (this.kind == 0) {
        inside = overlaps(other.bounds, this.attackBounds);
      } else if (this.kind == 1) {
        if (!this.armed) {
          return;
        }
        inside = true;
      }
      // On first entry every collidable actor inside is shown, limited to drawing near the view,
      // and has its id recorded; zoneUnlocked false keeps doors shut until the zone is cleared.
      if ((GameCanvas.zoneActor == null) && (inside)) {
        GameCanvas.setTrackedActor(this);
        enemiesLeft = 0;

        // lock in every enemy standing inside the zone
        for (int n = 0; n < GameCanvas.actorCount; n++)
        {
          Actor enemy;
          if (((enemy = GameCanvas.actors[n]) != null) &&
            (overlaps(this.bounds, enemy.bounds)) &&
            (GameCanvas.isCollidable(enemy)))
          {
            enemy.flags &= ~0x20;
            enemy.flags &= ~0x80;
            enemy.flags |= 0x10;
            lockedIds[(enemiesLeft++)] = enemy.id;
          }
        }

        GameCanvas.zoneUnlocked = false;
      }

      // The zone is cleared once enemiesCleared reports no remaining locked enemies, and then the
      // scroll is unlocked.
      if ((GameCanvas.zoneActor != null) && (enemiesCleared()))
      {
        GameCanvas.pickupCount = 60;
        GameCanvas.stopTrackedActor();
        GameCanvas.removeSprite(this);
        GameCanvas.zoneUnlocked = true;
        return;
      }
      break;
    case 3:
      if (overlaps(other.bounds, this.bounds))
      {
        // A nonzero offset in attackBounds shifts the camera target. Example: an offset of 60 sets
        // cameraX2 to the target's x minus 60.
        if (this.attackBounds[2] - this.x != 0)
          GameCanvas.cameraX2 = (GameCanvas.cameraTarget.x - (this.attackBounds[2] - this.x));
        if (this.attackBounds[3] - this.y != 0) {
          GameCanvas.cameraY2 = (GameCanvas.cameraTarget.y - (this.attackBounds[3] - this.y));
        }
        GameCanvas.removeSprite(this);
        return;
      }
      break;
    case 10:
      // A left limit applies only while the wall is at or left of the hero's x, and a right limit
      // only while it is at or right of it.
      if ((this.x <= GameCanvas.player.x) && (overlaps(this.bounds, GameCanvas.viewRect))) {
        GameCanvas.boundLeft = this.bounds[0];
        return;
      }
      break;
    case 11:
      if ((this.x >= GameCanvas.player.x) && (overlaps(this.bounds, GameCanvas.viewRect))) {
        GameCanvas.boundRight = this.bounds[2];
        return;
      }
      break;
    case 12:
      if (overlaps(this.bounds, GameCanvas.viewRect)) {
        GameCanvas.boundTop = this.bounds[1];
        return;
      }
      break;
    case 13:
      if (overlaps(this.bounds, GameCanvas.viewRect)) {
        GameCanvas.boundBottom = this.bounds[3];
      }
      break;
    }
  }

  /**
   * True when fewer than 3 enemies are left and no collidable actor with flag 0x10 remains.
   * The else branch, for an enemiesLeft of at least 3 that is also at most 0, is never taken.
   */
  private static boolean enemiesCleared()
  {
    if (enemiesLeft < 3) {
      int alive = 0;
      for (int n = 0; n < GameCanvas.actorCount; n++) {
        Actor other;
        if (((other = GameCanvas.actors[n]) != null) && (GameCanvas.isCollidable(other)) &&
          ((other.flags & 0x10) != 0)) {
          alive++;
        }
      }
      if (alive == 0) return true;
    }
    else if (enemiesLeft <= 0) {
      enemiesLeft = 0;
      return true;
    }
    return false;
  }

  /**
   * Runs the melee AI for types 8, 20 and 21, the type-12 boss and type 23 and 33 enemies, and
   * hands type 22 and 35 to their own methods. Each AI sets sightLevel, faces the hero unless
   * reeling, steps its state machine, and then lets takeHeroHit test the hero's attack unless the
   * actor is in its final blink state.
   */
  private void updateAi() {
    getBounds();
    switch (this.type) {
    case 8:
    case 20:
    case 21:
    {
      boolean canBeHit = true;
      updateSight(140, 60, 22);

      // Facing is frozen in states 4 to 13, the reel and fall states.
      if ((this.state != 11) && (this.state != 12) && (this.state != 13) && (this.state != 4) && (this.state != 5) && (this.state != 6) && (this.state != 7) && (this.state != 8) && (this.state != 9) && (this.state != 10))
      {
        this.facingLeft = (GameCanvas.player.x < this.x);
      }
      if (this.effect >= 0) {
        if (((int[]) null)[4] == 0)
          this.effect = -1;
        else
          GameCanvas.setPoint(this.effect, this.subX, this.subY);
      }
      stateBlock:
      {
        switch (this.state) {
        case 0:
          this.velY = 0;
          this.velX = 0;
          if (!GameCanvas.ended) {
            this.timer -= 1;
            this.chasing = false;
            if (this.timer <= 0) {
              // Far: approach slowly; mid: a decision from randomRange(1, 5); close: one from
              // randomRange(5, 9). Decision 5 attacks, 4 pauses, and the rest walk for a random
              // time.
              switch (this.sightLevel) {
              case 0:
                this.decision = 0;
                break;
              case 1:
                this.decision = GameCanvas.randomRange(1, 5);
                break;
              case 2:
                this.decision = GameCanvas.randomRange(5, 9);
                break;
              }
              if (this.decision == 5) {
                this.velX = 0;
                this.velY = 0;
                setState(3);
                this.timer = 0;
              } else if (this.decision == 4) {
                this.velX = 0;
                this.velY = 0;
                setState(0);
                this.timer = 0;
              } else {
                setState(1);
                this.timer = GameCanvas.randomRange(10, 30);
                switch (this.decision) {
                // Speeds: 512 is 2 pixels a step, 1024 is 4. Decisions 2, 3 and 7 halve the walk
                // time, and 2 and 3 chase until the hero's row is reached.
                case 0:
                  if (GameCanvas.player.x > this.x) this.velX = 512;
                  else if (GameCanvas.player.x < this.x) this.velX = -512;
                  break;
                case 1:
                  this.velY = 0;
                  if (GameCanvas.player.x > this.x) this.velX = 1024;
                  else if (GameCanvas.player.x < this.x) this.velX = -1024;
                  else this.velX = 0;
                  break;
                case 2:
                  this.velX = 0;
                  this.chasing = true;
                  if (GameCanvas.player.y > this.y) this.velY = 512;
                  else if (GameCanvas.player.y < this.y) this.velY = -512;
                  else this.velY = 0;
                  this.timer /= 2;
                  break;
                case 3:
                  this.chasing = true;
                  if (GameCanvas.player.x > this.x) this.velX = 1024;
                  else if (GameCanvas.player.x < this.x) this.velX = -1024;
                  else this.velX = 0;
                  if (GameCanvas.player.y > this.y) this.velY = 512;
                  else if (GameCanvas.player.y < this.y) this.velY = -512;
                  else this.velY = 0;
                  this.timer /= 2;
                  break;
                // Decision 6 backs away from the hero horizontally; 7 drifts down while the timer
                // is below 20 and up otherwise, and 8 drifts while backing away.
                case 6:
                  this.velY = 0;
                  if (GameCanvas.player.x < this.x) this.velX = 512;
                  else if (GameCanvas.player.x <= this.x) this.velX = 512;
                  else this.velX = -512;
                  break;
                case 7:
                  this.velX = 0;
                  if (this.timer < 20) this.velY = 256; else
                    this.velY = -256;
                  this.timer /= 2;
                  break;
                case 8:
                  if (this.timer < 20) this.velY = 256; else
                    this.velY = -256;
                  if (GameCanvas.player.x < this.x) this.velX = 512; else
                    this.velX = -512;
                  break;
                }
              }
            }
          }
          break stateBlock;
        case 1:
          // Enemies snap to the floor but are not pushed out of walls.
          moveAndCollide(false, true);
          this.timer -= 1;

          // An enemy outside the active zone walks back towards the zone's x at 4 pixels a step.
          if ((GameCanvas.zoneActor != null) && (!overlaps(this.bounds, GameCanvas.zoneActor.bounds))) {
            if (this.x > GameCanvas.zoneActor.x) this.velX = -1024; else {
              this.velX = 1024;
            }
          }
          // A chase ends on passing the hero's row, snapping y to it and ending the walk.
          if (this.chasing) {
            if ((this.velY > 0) && (this.y > GameCanvas.player.y))
            {
              this.velY = 0;
              this.y = GameCanvas.player.y;
              this.timer = 0;
            } else if ((this.velY < 0) && (this.y < GameCanvas.player.y))
            {
              this.velY = 0;
              this.y = GameCanvas.player.y;
              this.timer = 0;
            }
          }

          if (this.timer <= 0) {
            setState(0);
            this.timer = GameCanvas.randomRange(0, 5);
          }
          break stateBlock;
        // State 2 is a counter windup that cannot be hit, and leads to state 41, an attack that
        // cannot be hit.
        case 2:
          this.velY = 0;
          this.velX = 0;
          this.timer -= 1;
          canBeHit = false;
          if (isAnimDone()) {
            setState(41);
          }
          break stateBlock;
        case 3:
          break;
        case 4:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          // the second hero's special drags enemies around
          if ((GameCanvas.player.state == 6) && (GameCanvas.activePlayer == 1)) {
            if ((GameCanvas.player.frame >= 9) && (GameCanvas.player.frame <= 14)) {
              if (this.x > GameCanvas.player.x) this.velX = 2560;
              if (this.x < GameCanvas.player.x) this.velX = -2560;
              if (Math.abs(this.x - GameCanvas.player.x) > 150) {
                this.velX = 0;
              }
            } else if ((GameCanvas.player.frame >= 16) && (GameCanvas.player.frame <= 18)) {
              // The static pulledEnemy holds the one enemy pulled in by the second hero's special. It
              // is replaced only when empty or dead.
              if ((pulledEnemy == null) || (pulledEnemy.hp <= 0)) pulledEnemy = this;
              if (pulledEnemy == this) {
                if (this.x > GameCanvas.player.x) this.velX = -7680;
                if (this.x < GameCanvas.player.x) this.velX = 7680;
              }
            } else if ((GameCanvas.player.frame == 22) && (pulledEnemy == this)) {
              setState(6);
            }
            if (Math.abs(this.x - GameCanvas.player.x) < 40) this.velX = 0;
          }
          // After a reel: a 20% counter, else idle, then a 2-pixel knock away from the hero; an
          // enemy with no hp left goes down in state 5 instead.
          if (isAnimDone()) {
            if ((GameCanvas.player.state == 6) && (GameCanvas.activePlayer == 1) && (GameCanvas.player.frame >= 9) && (GameCanvas.player.frame <= 14)) {
              setState(4);
            } else if (GameCanvas.randomRange(0, 100) < 20) {
              this.timer = 20;
              setState(2);
            } else {
              setState(0);
            }

            if (this.facingLeft) this.x += 2; else this.x -= 2;

            if (this.hp <= 0) {
              GameCanvas.bossActor = null;
              setState(5);
            }
          }
          break stateBlock;
        case 5:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          if (isAnimDone())
          {
            // A fall ends in death (state 11) when hp is gone, else in getting up (state 13).
            if (this.hp <= 0) {
              GameCanvas.bossActor = null;
              setState(11);
            } else {
              setState(13);
            }
          }
          break stateBlock;
        case 6:
          this.velY = 0;
          this.velX = 0;
          canBeHit = true;

          // The pulled enemy cannot be hit normally and is released at frame 29 into state 9.
          if ((GameCanvas.player.state == 6) && (GameCanvas.activePlayer == 1) && (pulledEnemy == this))
          {
            canBeHit = false;

            if (GameCanvas.player.frame == 29) {
              pulledEnemy = null;
              setState(9);
              break stateBlock;
            }

            if (Math.abs(this.x - GameCanvas.player.x) < 40) this.velX = 0;
          }

          if (isAnimDone()) {
            if ((GameCanvas.player.state == 6) && (GameCanvas.activePlayer == 1))
              setState(6);
            else {
              setState(10);
            }
            canBeHit = false;
          }
          break stateBlock;
        case 7:
          canBeHit = true;
          if (isAnimDone()) {
            setState(10);
            canBeHit = false;
          }
          break stateBlock;
        case 8:
          canBeHit = false;
          if (isAnimDone()) {
            setState(7);
            canBeHit = false;
          }
          break stateBlock;
        case 9:
          canBeHit = false;
          this.velX = 0;
          this.velY = 0;
          if (isAnimDone())
          {
            if (this.hp <= 0) {
              GameCanvas.bossActor = null;
              setState(11);
            } else {
              setState(13);
            }
          }
          break stateBlock;
        case 10:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          if (isAnimDone())
          {
            if (this.hp <= 0) {
              GameCanvas.bossActor = null;
              setState(11);
            } else {
              setState(13);
            }
          }
          break stateBlock;
        case 11:
          this.velY = 0;
          this.velX = 0;
          if (isAnimDone())
          {
            // Dying ends in the blink state with 30 steps and pays the kill reward.
            this.velY = 0;
            this.velX = 0;
            setState(12);
            this.timer = 30;
            handleEvent(43, 0, 0, this);
          }
          return;
        case 12:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          this.timer -= 1;
          if (this.timer <= 0) GameCanvas.removeSprite(this);
          // blink before disappearing
          if (this.timer % 5 > 3) {
            this.flags |= 0x80;
            break stateBlock;
          }
          this.flags &= ~0x80;
          break stateBlock;
        case 13:
          canBeHit = false;
          if (isAnimDone())
          {
            setState(0);
            this.timer = 10;
          }
          break stateBlock;
        case 14:
          this.velY = 0;
          this.velX = 0;
          if (isAnimDone()) {
            // While bossFlag is set, the end of state 14 jumps back to frame 5 for type 20 or
            // frame 6 for others, holding the pose until the special ends.
            if (!bossFlag) {
              setState(5);
            } else {
              if (this.type == 20) {
                this.frame = 5;
              } else {
                this.frame = 6;
              }
              this.frameTime = 0;
            }
          }
          break stateBlock;
        case 41:
          canBeHit = false;
          break;
        default:
          break stateBlock;
        }

        // attacking states
        this.velY = 0;
        this.velX = 0;
        // The hero is hit on the first tick of a frame whose attack box is non-empty, overlaps the
        // hero's body and lies within 22 pixels vertically.
        if ((this.attackBounds[0] != this.attackBounds[2]) && (overlaps(GameCanvas.player.bounds, this.attackBounds)) && (this.frameTime == 0) && (Math.abs(this.y - GameCanvas.player.y) < 22))
        {
          GameCanvas.player.handleEvent(4, 0, 0, this);
        }
        if (isAnimDone()) {
          setState(0);
          if (this.timer <= 0) {
            setState(0);
            this.timer = GameCanvas.randomRange(0, 5);
          }
        }
      }
      if (this.state != 12) {
        // Skill 1 with base 0 maps the reactions onto states 4 to 10.
        if ((canBeHit) || (isHeroStrongSpecial())) {
          takeHeroHit(1, 0);
        }
        isInactive();
      }
      return;
    }
    case 12:
    {
      boolean canBeHit = true;
      // The boss's attached projectile mirrors with its facing, hurts the hero on overlap, and is
      // dropped when its animation ends.
      if (this.child != null) {
        if (this.child.facingLeft) {
          this.child.flags |= 1;
        } else {
          this.child.flags &= ~1;
        }
        if ((this.child.type == 157) && (overlaps(GameCanvas.player.bounds, this.child.bounds))) {
          GameCanvas.player.handleEvent(4, 0, 0, this);
        }
        if (this.child.isAnimDone()) {
          this.child.reset();
          this.child = null;
        }
      }
      // The boss rates closeness at 180 pixels with no height limit.
      updateSight(140, 180, -1);
      if ((this.state != 21) && (this.state != 18) && (this.state != 19) && (this.state != 17) && (this.state != 16) && (this.state != 15) && (this.state != 14)
        && (this.state != 13) && (this.state != 9) && (this.state != 8) && (this.state != 7) && (this.state != 4) && (this.state != 1) && (this.state != 5)
        && (this.state != 11)) {
        this.facingLeft = (GameCanvas.player.x < this.x);
      }
      if (this.effect >= 0) {
        if (((int[]) null)[4] == 0)
          this.effect = -1;
        else
          GameCanvas.setPoint(this.effect, this.subX, this.subY);
      }
      stateBlock:
      {
        switch (this.state) {
        case 0:
        case 10:
          this.velY = 0;
          this.velX = 0;
          if (!GameCanvas.ended) {
            this.timer -= 1;
            this.chasing = false;
            if (this.timer <= 0) {
              chooseDecision:
              {
                // When far, the second form picks decision 5 with chance 20 in 100, else
                // randomRange(1, 4) with chance 80 in 100, else randomRange(6, 8); the first form
                // falls through to the mid-range rule.
                switch (this.sightLevel) {
                case 0:
                  if (hasSwapped) {
                    if (GameCanvas.randomRange(0, 100) >= 20) {
                      if (GameCanvas.randomRange(0, 100) < 80) {
                        this.decision = GameCanvas.randomRange(1, 4);
                        break chooseDecision;
                      }
                      this.decision = GameCanvas.randomRange(6, 8);
                      break chooseDecision;
                    }
                    this.decision = 5;
                    break chooseDecision;
                  }
                  break;
                case 1:
                  break;
                case 2:
                  int roll;
                  // Close: decision randomRange(6, 9) with chance 20 in 100, a pause (9) for the
                  // next 30, and an attack (5) otherwise.
                  if ((roll = GameCanvas.randomRange(0, 100)) < 20) {
                    this.decision = GameCanvas.randomRange(6, 9);
                    break chooseDecision;
                  }
                  if (roll < 50) {
                    this.decision = 9;
                    break chooseDecision;
                  }
                  this.decision = 5;
                  break chooseDecision;
                default:
                  break chooseDecision;
                }
                // The mid-range rule turns decision 4 into a pause.
                this.decision = GameCanvas.randomRange(1, 6);
                if (this.decision == 4) {
                  this.decision = 9;
                }
              }
              // An attack is chosen by entering it and then at once a windup, 11 or 1, so
              // prevState tells the windup which attack to start. Example: the hero 30 pixels away
              // with the first form gives states 4 then 1, and a charge when state 1 ends.
              if (this.decision == 5) {
                this.velX = 0;
                this.velY = 0;
                if (hasSwapped) {
                  if (Math.abs(this.x - GameCanvas.player.x) < 40) {
                    setState(15);
                  } else {
                    setState(GameCanvas.randomRange(14, 16));
                  }
                  this.timer = 20;
                  setState(11);
                } else {
                  if (Math.abs(this.x - GameCanvas.player.x) < 40) {
                    setState(4);
                  } else {
                    setState(GameCanvas.randomRange(4, 6));
                  }
                  setState(1);
                }
              } else if (this.decision == 9) {
                this.velX = 0;
                this.velY = 0;
                // A pause switches to the windup only when the idle animation has just ended; a
                // windup entered from idle returns to idle.
                if (isAnimDone()) {
                  if (hasSwapped) {
                    setState(10);
                  } else {
                    setState(1);
                  }
                }
                this.timer = GameCanvas.randomRange(10, 30);
              } else {
                if (hasSwapped) {
                  setState(12);
                } else {
                  setState(2);
                }
                this.timer = GameCanvas.randomRange(10, 30);
                switch (this.decision) {
                case 1:
                  this.velY = 0;
                  if (GameCanvas.player.x > this.x) this.velX = 1024;
                  else if (GameCanvas.player.x >= this.x) this.velX = 0;
                  else this.velX = -1024;
                  break;
                case 2:
                  this.velX = 0;
                  this.chasing = true;
                  if (GameCanvas.player.y > this.y) this.velY = 512;
                  else if (GameCanvas.player.y < this.y) this.velY = -512;
                  else this.velY = 0;
                  this.timer /= 2;
                  break;
                case 3:
                  this.chasing = true;
                  if (GameCanvas.player.x > this.x) this.velX = 1024;
                  else if (GameCanvas.player.x < this.x) this.velX = -1024;
                  else this.velX = 0;
                  if (GameCanvas.player.y > this.y) this.velY = 512;
                  else if (GameCanvas.player.y < this.y) this.velY = -512;
                  else this.velY = 0;
                  this.timer /= 2;
                  break;
                case 6:
                  this.velY = 0;
                  if (GameCanvas.player.x < this.x) this.velX = 1024;
                  else if (GameCanvas.player.x <= this.x) this.velX = 1024;
                  else this.velX = -1024;
                  break;
                case 7:
                  this.velX = 0;
                  if ((GameCanvas.player.y >= this.y) && (GameCanvas.player.y > this.y)) {
                    this.velY = -256;
                  } else {
                    this.velY = 256;
                  }
                  this.timer /= 2;
                  break;
                case 8:
                  if (this.timer < 20) this.velY = 256; else
                    this.velY = -256;
                  if (GameCanvas.player.x < this.x) this.velX = 1024; else
                    this.velX = -1024;
                  break;
                }
              }
            }
          }
          break stateBlock;
        case 1:
          canBeHit = false;
          this.velY = 0;
          this.velX = 0;
          if (isAnimDone()) {
            // The windup starts the remembered attack: state 4 charges at 15 pixels a step, state
            // 5 fires; other origins return to idle.
            if (this.prevState == 4) {
              setState(4);
              if (this.facingLeft) {
                this.velX = -3840;
              } else {
                this.velX = 3840;
              }
            } else if (this.prevState == 5) {
              setState(5);
            } else {
              if (hasSwapped) {
                setState(10);
              } else {
                setState(0);
              }
              this.timer = GameCanvas.randomRange(0, 5);
            }
          }
          break stateBlock;
        case 2:
        case 12:
          moveAndCollide(false, true);
          this.timer -= 1;
          if ((GameCanvas.zoneActor != null) && (!overlaps(this.bounds, GameCanvas.zoneActor.bounds))) {
            if (this.x > GameCanvas.zoneActor.x) {
              this.velX = -1024;
            } else {
              this.velX = 1024;
            }
          }
          if (this.chasing) {
            if ((this.velY > 0) && (this.y > GameCanvas.player.y)) {
              this.velY = 0;
              this.y = GameCanvas.player.y;
              this.timer = 0;
            } else if ((this.velY < 0) && (this.y < GameCanvas.player.y)) {
              this.velY = 0;
              this.y = GameCanvas.player.y;
              this.timer = 0;
            }
          }
          if (this.timer <= 0) {
            if (hasSwapped) {
              setState(10);
            } else {
              setState(0);
            }
            this.timer = GameCanvas.randomRange(0, 5);
          }
          break stateBlock;
        case 4:
          // The charge gains 5 pixels a step of speed on every step. Example: 15, 20, 25 pixels
          // per step.
          if (this.state == 4) {
            if (this.facingLeft) {
              this.accelX = -1280;
            } else {
              this.accelX = 1280;
            }
          }
          break;
        case 5:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          // This attack reaches the hero within 50 pixels vertically, wider than the common 22.
          if ((this.attackBounds[0] != this.attackBounds[2]) && (overlaps(GameCanvas.player.bounds, this.attackBounds)) && (Math.abs(this.y - GameCanvas.player.y) < 50)) {
            GameCanvas.player.handleEvent(4, 0, 0, this);
          }
          // The projectile is spawned on the first tick of frame 2 and kept as the child, not
          // added to the game list.
          if ((this.frame == 2) && (this.frameTime == 0)) {
            spawnChild(157, typeSprite[12], 22, this.health - 1);
            this.child = pendingSpawn;
            pendingSpawn = null;
          }
          if (isAnimDone()) {
            if (hasSwapped) {
              setState(10);
            } else {
              setState(0);
            }
            this.timer = GameCanvas.randomRange(0, 5);
          }
          break stateBlock;
        case 6:
        case 16:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          // Reel end: the second form dies when hp is gone. The first form instead refills hp,
          // enters transformation state 8 and attaches a type-155 effect.
          if (isAnimDone()) {
            if (hasSwapped) {
              if (this.hp > 0) {
                setState(10);
              } else {
                setState(17);
              }
            } else if (this.hp > 0) {
              setState(0);
            } else {
              // first defeat: revive in the second form
              this.hp = this.maxHp;
              setState(8);
              spawnChild(155, typeSprite[12], 7, this.health);
              this.child = pendingSpawn;
              pendingSpawn = null;
            }
            this.timer = 0;
          }
          break stateBlock;
        case 8:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          if (isAnimDone()) {
            // Once the transformation animation ends, the second form is on and the boss gets up
            // in state 13.
            hasSwapped = true;
            if (true != false) {
              setState(13);
            }
          }
          break stateBlock;
        case 11:
          canBeHit = false;
          this.velY = 0;
          this.velX = 0;
          this.timer -= 1;
          // The second-form windup lasts about 20 steps before starting the remembered dash (15)
          // or volley (14).
          if (this.timer < 0) {
            if (this.prevState == 15) {
              setState(15);
              if (this.facingLeft) {
                this.velX = -3840;
              } else {
                this.velX = 3840;
              }
            } else if (this.prevState == 14) {
              setState(14);
            }
          }
          break stateBlock;
        case 13:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          if (isAnimDone()) {
            if (hasSwapped) {
              setState(10);
            }
            this.timer = GameCanvas.randomRange(0, 5);
          }
          break stateBlock;
        case 14:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          if (isAnimDone()) {
            // Volleys fire randomRange(4, 10) shots, and every fifth volley fires 15 while linkA
            // counts 0 to 4 and wraps. Each shot picks state 18 or 19 with even odds.
            int shots = GameCanvas.randomRange(4, 10);
            if (this.linkA < 4) {
              this.linkA++;
            } else {
              this.linkA = 0;
              shots = 15;
            }
            for (int n = 0; n < shots; n++) {
              if (GameCanvas.randomRange(0, 2) == 1) {
                spawnChildSprite(156, typeSprite[12], 18, 100);
              } else {
                spawnChildSprite(156, typeSprite[12], 19, 100);
              }
            }
            if (hasSwapped) {
              setState(10);
            } else {
              setState(0);
            }
            this.timer = GameCanvas.randomRange(0, 5);
          }
          break stateBlock;
        case 15:
          break;
        case 17:
          // The second form's death waits 5 steps in state 21, then pays the kill reward and
          // leaves.
          if (isAnimDone()) {
            setState(21);
            this.timer = 5;
          }
          break stateBlock;
        case 21:
          this.velY = 0;
          this.velX = 0;
          canBeHit = false;
          this.timer -= 1;
          if (this.timer <= 0) {
            handleEvent(43, 0, 0, this);
            GameCanvas.removeSprite(this);
          }
          if (this.timer % 5 > 3) {
            this.flags |= 0x80;
            break stateBlock;
          }
          this.flags &= ~0x80;
          break stateBlock;
        default:
          break stateBlock;
        }

        // charging states
        canBeHit = false;
        // Charges and dashes hurt the hero on any tick of contact and stop at the zone's edge.
        if ((this.attackBounds[0] != this.attackBounds[2]) && (overlaps(GameCanvas.player.bounds, this.attackBounds)) && (Math.abs(this.y - GameCanvas.player.y) < 50)) {
          GameCanvas.player.handleEvent(4, 0, 0, this);
        }
        // A charge stops at the zone edge, when a zone is active.
        if ((GameCanvas.zoneActor != null) && (((this.bounds[2] > GameCanvas.zoneActor.bounds[2]) && (this.velX > 0)) || ((this.bounds[0] < GameCanvas.zoneActor.bounds[0]) && (this.velX < 0)))) {
          this.velX = 0;
        }
        if (isAnimDone()) {
          if (hasSwapped) {
            setState(10);
          } else {
            setState(0);
          }
          this.timer = GameCanvas.randomRange(0, 5);
        }
      }
      // Skill 4 sends every hit into state 6, or 16 in the second form.
      if (this.state != 21) {
        if ((canBeHit) || (isHeroStrongSpecial())) {
          takeHeroHit(4, 0);
        }
        isInactive();
      }
      return;
    }
    case 22:
      updateAiRanged();
      return;
    case 23:
    case 33:
    {
      boolean canBeHit = true;
      // Type 23 and 33 enemies use state 15 for idle and 16 for walking, and attack in 18 to 20.
      updateSight(140, 60, 22);
      if ((this.state != 28) && (this.state != 29) && (this.state != 30) && (this.state != 21) && (this.state != 22) && (this.state != 23) && (this.state != 24)
        && (this.state != 25) && (this.state != 26) && (this.state != 27) && (this.state != 18) && (this.state != 18) && (this.state != 18)
        && (this.state != 31) && (this.state != 32) && (this.state != 33)) {
        this.facingLeft = (GameCanvas.player.x < this.x);
      }
      if (this.effect >= 0) {
        if (((int[]) null)[4] == 0)
          this.effect = -1;
        else
          GameCanvas.setPoint(this.effect, this.subX, this.subY);
      }
      switch (this.state) {
      case 15:
        this.velY = 0;
        this.velX = 0;
        if (!GameCanvas.ended) {
          this.timer -= 1;
          if (this.timer <= 0) {
            // Decisions other than 4 and 5 walk using the same speed rules as the other melee
            // enemies; 4 and 5 start a random attack from 18 to 20.
            switch (this.sightLevel) {
            case 0:
              this.decision = 0;
              break;
            case 1:
              this.decision = GameCanvas.randomRange(1, 4);
              break;
            case 2:
              this.decision = GameCanvas.randomRange(5, 7);
              break;
            }
            if ((this.decision != 5) && (this.decision != 4)) {
              setState(16);
              GameCanvas.randomRange(0, 4);
              this.timer = GameCanvas.randomRange(10, 30);
              switch (this.decision) {
              case 0:
                if (GameCanvas.player.x > this.x) {
                  this.velX = 512;
                  break;
                }
                if (GameCanvas.player.x < this.x) {
                  this.velX = -512;
                }
                break;
              case 1:
                this.velY = 0;
                if (GameCanvas.player.x > this.x) {
                  this.velX = 1024;
                  break;
                }
                if (GameCanvas.player.x < this.x) {
                  this.velX = -1024;
                  break;
                }
                this.velX = 0;
                break;
              case 2:
                this.velX = 0;
                if (GameCanvas.player.y > this.y) this.velY = 512;
                else if (GameCanvas.player.y < this.y) this.velY = -512;
                else this.velY = 0;
                this.timer /= 2;
                break;
              case 3:
                if (GameCanvas.player.x > this.x) this.velX = 1024;
                else if (GameCanvas.player.x < this.x) this.velX = -1024;
                else this.velX = 0;
                if (GameCanvas.player.y > this.y) this.velY = 512;
                else if (GameCanvas.player.y < this.y) this.velY = -512;
                else this.velY = 0;
                this.timer /= 2;
                break;
              case 6:
                this.velY = 0;
                if ((GameCanvas.player.x >= this.x) && (GameCanvas.player.x > this.x)) {
                  this.velX = -512;
                } else {
                  this.velX = 512;
                }
                this.timer /= 2;
                break;
              case 7:
                this.velX = 0;
                if ((GameCanvas.player.y >= this.y) && (GameCanvas.player.y > this.y)) {
                  this.velY = -256;
                } else {
                  this.velY = 256;
                }
                this.timer /= 2;
                break;
              }
              break;
            }
            this.velX = 0;
            this.velY = 0;
            setState(GameCanvas.randomRange(18, 21));
            this.timer = 0;
          }
        }
        break;
      case 16:
        moveAndCollide(false, true);
        this.timer -= 1;
        if ((GameCanvas.zoneActor != null) && (!overlaps(this.bounds, GameCanvas.zoneActor.bounds))) {
          if (this.x > GameCanvas.zoneActor.x) {
            this.velX = -1024;
          } else {
            this.velX = 1024;
          }
        }
        if (this.timer <= 0) {
          setState(15);
          this.timer = GameCanvas.randomRange(0, 5);
        }
        break;
      // State 17, a counter windup that cannot be hit, leads to 42, an attack that cannot be hit.
      case 17:
        this.velY = 0;
        this.velX = 0;
        canBeHit = false;
        this.timer -= 1;
        if (isAnimDone()) {
          setState(42);
        }
        break;
      case 42:
        canBeHit = false;
      case 18:
      case 19:
      case 20:
        this.velY = 0;
        this.velX = 0;
        // Hits land on the first tick of a frame with a non-empty attack box overlapping the hero,
        // with no height check.
        if ((this.attackBounds[0] != this.attackBounds[2]) && (overlaps(GameCanvas.player.bounds, this.attackBounds)) && (this.frameTime == 0)) {
          GameCanvas.player.handleEvent(4, 0, 0, this);
        }
        if (isAnimDone()) {
          setState(15);
          if (this.timer <= 0) {
            setState(15);
            this.timer = GameCanvas.randomRange(0, 5);
          }
        }
        break;
      case 21:
        this.velY = 0;
        this.velX = 0;
        canBeHit = false;
        if (isAnimDone()) {
          // After a reel: a 25% counter, else idle, with a 2-pixel knock; an enemy with no hp left
          // goes to 22.
          if (GameCanvas.randomRange(0, 100) < 25) {
            this.timer = 20;
            setState(17);
          } else {
            setState(15);
          }
          if (this.facingLeft) {
            this.x += 2;
          } else {
            this.x -= 2;
          }
          if (this.hp <= 0) {
            GameCanvas.bossActor = null;
            setState(22);
          }
        }
        break;
      case 22:
        this.velY = 0;
        this.velX = 0;
        canBeHit = false;
        // Falls end in death (28) when hp is gone, else in getting up (30).
        if (isAnimDone()) {
          if (this.hp <= 0) {
            GameCanvas.bossActor = null;
            setState(28);
            break;
          }
          setState(30);
        }
        break;
      case 23:
        this.velY = 0;
        this.velX = 0;
        canBeHit = true;
        if (isAnimDone()) {
          setState(27);
          canBeHit = false;
        }
        break;
      case 24:
        canBeHit = true;
        if (isAnimDone()) {
          setState(27);
          canBeHit = false;
        }
        break;
      case 25:
        canBeHit = false;
        if (isAnimDone()) {
          setState(24);
          canBeHit = false;
        }
        break;
      case 26:
        canBeHit = false;
        this.velX = 0;
        this.velY = 0;
        if (isAnimDone()) {
          if (this.hp <= 0) {
            GameCanvas.bossActor = null;
            setState(28);
            break;
          }
          setState(30);
        }
        break;
      case 27:
        this.velY = 0;
        this.velX = 0;
        canBeHit = false;
        if (isAnimDone()) {
          if (this.hp <= 0) {
            GameCanvas.bossActor = null;
            setState(28);
            break;
          }
          setState(30);
        }
        break;
      case 28:
        this.velY = 0;
        this.velX = 0;
        if (isAnimDone()) {
          this.velY = 0;
          this.velX = 0;
          setState(29);
          this.timer = 30;
          // Death pays the kill reward and starts a 30-step blink, as for the other melee enemies.
          handleEvent(43, 0, 0, this);
        }
        return;
      case 29:
        this.velY = 0;
        this.velX = 0;
        canBeHit = false;
        this.timer -= 1;
        if (this.timer <= 0) {
          GameCanvas.removeSprite(this);
        }
        if (this.timer % 5 > 3) {
          this.flags |= 0x80;
          break;
        }
        this.flags &= ~0x80;
        break;
      case 30:
        canBeHit = false;
        if (isAnimDone()) {
          setState(15);
          this.timer = 10;
        }
        break;
      }
      // Skill 2 maps reactions onto states 21 to 27, and a hit during 23 or 24 continues a combo.
      if (this.state != 29) {
        if ((canBeHit) || (isHeroStrongSpecial())) {
          takeHeroHit(2, 0);
        }
        isInactive();
      }
      return;
    }
    case 35:
      updateAiBoss();
      break;
    case 145:
    {
      // projectile
      short[] heroBounds = GameCanvas.player.bounds;
      // Shot type 145 hits when its origin point is inside the hero's body, and is removed on
      // hitting.
      if ((this.x >= heroBounds[0]) && (this.x <= heroBounds[2]) && (this.y >= heroBounds[1]) && (this.y <= heroBounds[3])) {
        GameCanvas.player.handleEvent(4, 0, 0, this);
        GameCanvas.removeSprite(this);
        break;
      }
      // A shot that leaves the 240-wide view is removed only while its owner is near the view.
      if (((this.x > GameCanvas.cameraX + 240) || (this.x < GameCanvas.cameraX)) && (this.owner.isNearView())) {
        GameCanvas.removeSprite(this);
      }
      return;
    }
    case 156:
      switch (this.state) {
      case 18:
      case 19:
        // Boss shots hurt the hero on touching their attack box and then play their end state 20
        // before leaving.
        if (overlaps(GameCanvas.player.bounds, this.attackBounds)) {
          GameCanvas.player.handleEvent(4, 0, 0, this);
          setState(20);
          return;
        }
        if (((this.x <= GameCanvas.cameraX + 240) && (this.x >= GameCanvas.cameraX)) || (!this.owner.isNearView())) {
          break;
        }
        GameCanvas.removeSprite(this);
        return;
      case 20:
        if (isAnimDone()) {
          GameCanvas.removeSprite(this);
        }
        break;
      }
      return;
    }
  }

  /**
   * Activating a type-1 actor advances its state by one. Zone and trigger types are armed by
   * setting armed.
   */
  private static void activate(Actor linked)
  {
    if (linked != null) {
      switch (linked.type) {
      case 1:
        linked.setState(linked.state + 1);
        break;
      case 2:
      case 6:
        linked.armed = true;
        return;
      }
    }
  }

  /**
   * Runs the type-35 boss: idle decisions, walking, an attack whose landing leads to a recovery,
   * an enrage that refills hp, and a backstep after being hit. Skill 3 sends every hit into state
   * 5.
   */
  private void updateAiBoss()
  {
    boolean canBeHit = true;
    updateSight(140, 60, 22);
    if ((this.state != 7) && (this.state != 5) && (this.state != 6))
    {
      this.facingLeft = (GameCanvas.player.x < this.x);
    }
    if (this.effect >= 0) {
      if (((int[]) null)[4] == 0)
        this.effect = -1;
      else
        GameCanvas.setPoint(this.effect, this.subX, this.subY);
    }
    switch (this.state) {
    case 0:
      this.velY = 0;
      this.velX = 0;

      if (!GameCanvas.ended) {
        // enrage once or twice when health runs low
        if ((enragesLeft > 0) && (this.hp < 0.3D * this.maxHp))
        {
          enragesLeft -= 1;
          setState(4);
          break;
        }

        this.timer -= 1;

        if (this.timer <= 0) {
          switch (this.sightLevel) {
          case 0:
            this.decision = 0;
            break;
          case 1:
            // Mid-range decision 5 becomes 9, a walk with no speed for half the time.
            this.decision = GameCanvas.randomRange(1, 5);
            if (this.decision == 5) {
              this.decision = 9;
            }
            break;
          case 2:
            if (this.type == 33) {
              this.decision = 5;
              break;
            }
            this.decision = GameCanvas.randomRange(5, 7);
            break;
          }

          // Decisions other than 4 and 5 walk; those two attack in state 3.
          if ((this.decision != 5) && (this.decision != 4)) {
            setState(2);
            GameCanvas.randomRange(0, 4);
            this.timer = GameCanvas.randomRange(10, 30);
            switch (this.decision) {
            case 0:
              if (GameCanvas.player.x > this.x) {
                this.velX = 512;
                break;
              }
              if (GameCanvas.player.x < this.x) {
                this.velX = -512;
              }
              break;
            case 1:
              this.velY = 0;
              if (GameCanvas.player.x > this.x) {
                this.velX = 1024;
                break;
              }
              if (GameCanvas.player.x < this.x) {
                this.velX = -1024;
                break;
              }
              this.velX = 0;
              break;
            case 2:
              this.velX = 0;
              if (GameCanvas.player.y > this.y) this.velY = 512;
              else if (GameCanvas.player.y < this.y) this.velY = -512;
              else this.velY = 0;
              this.timer /= 2;
              break;
            case 3:
              if (GameCanvas.player.x > this.x) this.velX = 1024;
              else if (GameCanvas.player.x < this.x) this.velX = -1024;
              else this.velX = 0;
              if (GameCanvas.player.y > this.y) this.velY = 512;
              else if (GameCanvas.player.y < this.y) this.velY = -512;
              else this.velY = 0;
              this.timer /= 2;
              break;
            case 6:
              this.velY = 0;
              if ((GameCanvas.player.x >= this.x) && (GameCanvas.player.x > this.x)) {
                this.velX = -512;
              } else {
                this.velX = 512;
              }
              this.timer /= 2;
              break;
            case 7:
              this.velX = 0;
              if ((GameCanvas.player.y >= this.y) && (GameCanvas.player.y > this.y)) {
                this.velY = -256;
              } else {
                this.velY = 256;
              }
              this.timer /= 2;
              break;
            case 9:
              this.velY = 0;
              this.velX = 0;
              this.timer /= 2;
              break;
            }
            break;
          }

          this.velX = 0;
          this.velY = 0;
          setState(3);
          this.timer = 0;
        }
      }
      break;
    case 1:
      canBeHit = false;
      if (isAnimDone()) {
        this.timer = GameCanvas.randomRange(0, 5);
        setState(0);
      }
      break;
    case 2:
      moveAndCollide(false, true);
      this.timer -= 1;

      if ((GameCanvas.zoneActor != null) && (!overlaps(this.bounds, GameCanvas.zoneActor.bounds))) {
        if (this.x > GameCanvas.zoneActor.x) this.velX = -1024; else {
          this.velX = 1024;
        }
      }
      if (this.timer <= 0) {
        setState(0);
        this.timer = GameCanvas.randomRange(0, 5);
      }
      break;
    case 3:
      this.velY = 0;
      this.velX = 0;

      if ((this.attackBounds[0] != this.attackBounds[2]) && (overlaps(GameCanvas.player.bounds, this.attackBounds)) && (this.frameTime == 0))
      {
        GameCanvas.player.handleEvent(4, 0, 0, this);
        bossAttackLanded = true;
      }
      if (isAnimDone()) {
        // A landed attack goes through recovery 7 and windup 1 back to idle; a miss returns to
        // idle at once.
        if (bossAttackLanded) {
          setState(7);
          bossAttackLanded = false;
          break;
        }
        setState(0);
        if (this.timer <= 0) {
          setState(0);
          this.timer = GameCanvas.randomRange(0, 5);
        }
      }
      break;
    case 4:
      this.velY = 0;
      this.velX = 0;

      if ((this.attackBounds[0] != this.attackBounds[2]) && (overlaps(GameCanvas.player.bounds, this.attackBounds)) && (this.frameTime == 0))
      {
        GameCanvas.player.handleEvent(4, 0, 0, this);
      }
      if (isAnimDone()) {
        // The enrage attack refills hp when it ends.
        this.hp = this.maxHp;
        setState(7);
      }
      break;
    case 5:
      this.velY = 0;
      this.velX = 0;
      canBeHit = false;
      if (isAnimDone())
      {
        // After a reel, 80 in 100 backstep at 15 pixels a step away from the hero, stopping past
        // 60 pixels, that is after five steps. Otherwise the boss goes idle with a 2-pixel knock
        // and dies if hp is gone.
        if (GameCanvas.randomRange(0, 100) < 80) {
          this.startX = this.x;
          if (this.facingLeft) this.velX = 3840; else
            this.velX = -3840;
          setState(8);
          break;
        }
        setState(0);
        if (this.facingLeft) this.x += 2; else this.x -= 2;

        if (this.hp <= 0) {
          GameCanvas.bossActor = null;
          setState(6);
        }
      }
      break;
    case 6:
      this.velY = 0;
      this.velX = 0;
      if (isAnimDone())
      {
        this.velY = 0;
        this.velX = 0;

        // Dying ends in the 30-step blink and pays the kill reward.
        setState(9);
        this.timer = 30;
        handleEvent(43, 0, 0, this);
      }
      return;
    case 7:
      canBeHit = false;
      if (isAnimDone())
      {
        this.timer = GameCanvas.randomRange(0, 5);
        setState(1);
      }
      break;
    case 8:
      canBeHit = false;
      this.facingDown = false;
      this.facingUp = false;

      if (Math.abs(this.x - this.startX) > 60) {
        this.velX = 0;
        setState(1);
      }
      if (isAnimDone())
        setState(8);
      break;
    case 9:
      this.velY = 0;
      this.velX = 0;
      canBeHit = false;
      this.timer -= 1;
      if (this.timer <= 0) GameCanvas.removeSprite(this);
      if (this.timer % 5 > 3) {
        this.flags |= 0x80;
        break;
      }
      this.flags &= ~0x80;
      break;
    }
    if (this.state != 9) {
      if ((canBeHit) || (isHeroStrongSpecial())) takeHeroHit(3, 0);

      isInactive();
    }
  }

  /**
   * Runs the ranged type-22 enemy: it walks while far and mostly shoots or repositions when
   * closer, firing a type-145 shot on the first tick of frame 3. Its reaction states start at 15,
   * so takeHeroHit is called with base 15.
   */
  private void updateAiRanged()
  {
    boolean canBeHit = true;

    int dx = GameCanvas.player.x - this.x;
    int dy = GameCanvas.player.y - this.y;
    int range;
    // Bands: beyond 140 pixels level 0, within 60 pixels level 1, between them level 2.
    if ((range = dx * dx + dy * dy) > 19600)
    {
      this.sightLevel = 0;
    }
    else if (range < 3600)
    {
      this.sightLevel = 1;
    }
    else {
      this.sightLevel = 2;
    }
    if ((this.state != 26) && (this.state != 27) && (this.state != 28) && (this.state != 19) && (this.state != 20) && (this.state != 21) && (this.state != 22) && (this.state != 23) && (this.state != 24) && (this.state != 25))
    {
      this.facingLeft = (GameCanvas.player.x < this.x);
    }
    if (this.effect >= 0) {
      if (((int[]) null)[4] == 0)
        this.effect = -1;
      else
        GameCanvas.setPoint(this.effect, this.subX, this.subY);
    }
    switch (this.state) {
    case 15:
      this.velY = 0;
      this.velX = 0;

      if (!GameCanvas.ended) {
        this.timer -= 1;

        this.chasing = false;

        if (this.timer <= 0) {
          // Far: a decision from randomRange(1, 4) walks; near and mid both draw from
          // randomRange(5, 9), where 5 shoots and the rest reposition.
          switch (this.sightLevel) {
          case 0:
            this.decision = GameCanvas.randomRange(1, 4);
            break;
          case 1:
            this.decision = GameCanvas.randomRange(5, 9);
            break;
          case 2:
            this.decision = GameCanvas.randomRange(5, 9);
            break;
          }

          if (this.decision == 5) {
            this.velX = 0;
            this.velY = 0;
            setState(18);
            this.timer = 0;
            break;
          }

          if (this.decision == 4) {
            this.velX = 0;
            this.velY = 0;
            setState(17);
            this.timer = 0;
            break;
          }
          setState(16);

          this.timer = GameCanvas.randomRange(10, 30);
          switch (this.decision) {
          case 0:
            if (GameCanvas.player.x > this.x) this.velX = 512;
            else if (GameCanvas.player.x < this.x) this.velX = -512;
            break;
          case 1:
            this.velY = 0;
            if (GameCanvas.player.x > this.x) this.velX = 1024;
            else if (GameCanvas.player.x >= this.x) this.velX = 0;
            else this.velX = -1024;
            break;
          case 2:
            this.velX = 0;
            this.chasing = true;
            if (GameCanvas.player.y > this.y) this.velY = 512;
            else if (GameCanvas.player.y < this.y) this.velY = -512;
            else this.velY = 0;
            this.timer /= 2;
            break;
          case 3:
            this.chasing = true;
            if (GameCanvas.player.x > this.x) this.velX = 1024;
            else if (GameCanvas.player.x < this.x) this.velX = -1024;
            else this.velX = 0;
            if (GameCanvas.player.y > this.y) this.velY = 512;
            else if (GameCanvas.player.y < this.y) this.velY = -512;
            else this.velY = 0;
            this.timer /= 2;
            break;
          case 6:
            this.velY = 0;
            if (GameCanvas.player.x < this.x) this.velX = 512;
            else if (GameCanvas.player.x <= this.x) this.velX = 1024;
            else this.velX = -1024;
            break;
          case 7:
            this.velX = 0;
            if (this.timer < 20) this.velY = 256; else
              this.velY = -256;
            this.timer /= 2;
            break;
          case 8:
            if (this.timer < 20) this.velY = 256; else
              this.velY = -256;
            if (GameCanvas.player.x < this.x) this.velX = 1024; else
              this.velX = -1024;
            break;
          }
        }
      }
      break;
    case 16:
      moveAndCollide(false, true);
      this.timer -= 1;

      if ((GameCanvas.zoneActor != null) && (!overlaps(this.bounds, GameCanvas.zoneActor.bounds))) {
        if (this.x > GameCanvas.zoneActor.x) this.velX = -1024; else {
          this.velX = 1024;
        }
      }
      if (this.chasing) {
        if ((this.velY > 0) && (this.y > GameCanvas.player.y))
        {
          this.velY = 0;
          this.y = GameCanvas.player.y;
          this.timer = 0;
        } else if ((this.velY < 0) && (this.y < GameCanvas.player.y))
        {
          this.velY = 0;
          this.y = GameCanvas.player.y;
          this.timer = 0;
        }
      }

      if (this.timer <= 0) {
        setState(15);
        this.timer = GameCanvas.randomRange(0, 5);
      }
      break;
    case 17:
      this.velY = 0;
      this.velX = 0;

      if (isAnimDone()) {
        setState(15);
      }
      break;
    case 18:
      this.velY = 0;
      this.velX = 0;

      if ((this.frame == 3) && (this.frameTime == 0)) {
        spawnChildSprite(145, typeSprite[22], 30, 100);
      }

      if (isAnimDone()) {
        setState(15);
        this.timer = GameCanvas.randomRange(0, 5);
      }
      break;
    case 19:
      this.velY = 0;
      this.velX = 0;
      canBeHit = false;
      // After a reel: a 2-pixel knock, a 10% return shot, and a fall (20) when hp is gone.
      if (isAnimDone())
      {
        if (this.facingLeft) this.x += 2; else this.x -= 2;

        if (GameCanvas.randomRange(0, 100) < 10) {
          setState(18);
        }
        else {
          setState(15);
        }
        if (this.hp <= 0) {
          GameCanvas.bossActor = null;
          setState(20);
        }
      }
      break;
    case 20:
      this.velY = 0;
      this.velX = 0;
      canBeHit = false;
      // Falls end in death (26) when hp is gone, else in getting up (28).
      if (isAnimDone())
      {
        if (this.facingLeft) this.x += 2; else this.x -= 2;

        if (this.hp <= 0) {
          GameCanvas.bossActor = null;
          setState(26);
          break;
        }
        setState(28);
      }
      break;
    case 21:
      this.velY = 0;
      this.velX = 0;
      canBeHit = true;
      if (isAnimDone())
      {
        setState(25);
        canBeHit = false;
      }
      break;
    case 22:
      canBeHit = true;
      if (isAnimDone())
      {
        setState(25);
        canBeHit = false;
      }
      break;
    case 23:
      canBeHit = false;
      if (isAnimDone())
      {
        setState(22);
        canBeHit = false;
      }
      break;
    case 24:
      canBeHit = false;
      this.velX = 0;
      this.velY = 0;
      if (isAnimDone())
      {
        if (this.hp <= 0) {
          GameCanvas.bossActor = null;
          setState(26);
          break;
        }
        setState(28);
      }
      break;
    case 25:
      this.velY = 0;
      this.velX = 0;
      canBeHit = false;
      if (isAnimDone())
      {
        if (this.hp <= 0) {
          GameCanvas.bossActor = null;
          setState(26);
          break;
        }
        setState(28);
      }
      break;
    case 26:
      this.velY = 0;
      this.velX = 0;
      if (isAnimDone())
      {
        this.velY = 0;
        this.velX = 0;

        // Death pays the kill reward and starts the 30-step blink.
        setState(27);
        this.timer = 30;
        handleEvent(43, 0, 0, this);
      }
      return;
    case 27:
      this.velY = 0;
      this.velX = 0;
      canBeHit = false;
      this.timer -= 1;
      if (this.timer <= 0) GameCanvas.removeSprite(this);
      if (this.timer % 5 > 3) {
        this.flags |= 0x80;
        break;
      }
      this.flags &= ~0x80;
      break;
    case 28:
      canBeHit = false;

      if (isAnimDone())
      {
        setState(15);
        this.timer = 10;
      }
      break;
    }

    // Example: hero state 4 with skill 1 maps to 15 + 4 = state 19, and a hit while in 21 or 22
    // (15 + 6, 15 + 7) continues the combo.
    if (this.state != 27) {
      if ((canBeHit) || (isHeroStrongSpecial())) takeHeroHit(1, 15);
      isInactive();
    }
  }

  /**
   * Attaches a type-154 effect in the given state at x, y, facing right, unless something is
   * already carried.
   */
  public final void spawnFor(int state, int x, int y) {
    if (this.carried == null) {
      spawnAt(154, 6, state, 302);
      this.carried.x = x;
      this.carried.y = y;
      this.carried.facingLeft = false;
    }
  }
}
