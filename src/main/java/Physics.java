/*
 * Player controller. Each think reads a key bitmask from the canvas, or from setInput until
 * clearInput, runs a state machine, applies gravity, resolves moving platforms and then tiles in
 * fixed point, and picks an animation sequence. States are 0 on the ground, 1 in the air, 2 riding
 * a platform, 3 climbing layer-1 tiles, 4 the short pose after a throw, and 5 dying. The player
 * carries a partner actor whose offset follows the current frame through frameOffsets; throwing
 * launches it, and spawnPartner replaces it after a delay. onHit spends a coin for 3000 ms of
 * blinking invulnerability, or starts the death fall when no coin is left.
 */
import javax.microedition.lcdui.Graphics;

public final class Physics extends Actor {
  public static byte[][] frameOffsets;
  /**
   * Partner frame for each player frame 0 to 20: frames 0 to 9 and 20 map to 1, frames 10 to 19
   * map to 0.
   */
  public static final byte[] frameMirror = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
  private static final byte[] seqIdleLeft = { 0, 1 };
  private static final byte[] seqIdleRight = { 11, 12 };
  private static final byte[] seqRunLeft = { 2, 3, 4, 5 };
  private static final byte[] seqRunRight = { 13, 14, 15, 16 };
  private static final byte[] seqJumpLeft = { 6 };
  private static final byte[] seqJumpRight = { 17 };
  private static final byte[] seqFallLeft = { 7 };
  private static final byte[] seqFallRight = { 18 };
  private static final byte[] seqThrowLeft = { 8 };
  private static final byte[] seqThrowRight = { 19 };
  /**
   * Right-facing sequences use the left frame numbers plus 11; for example, run frames 2 to 5
   * become 13 to 16.
   */
  private static final byte[] seqClimb = { 9, 20 };
  private static final byte[] seqDeath = { 10 };
  private byte[] currentSequence;
  /**
   * Indexed by GameWorld.powerLevel: the milliseconds before a new partner appears after the
   * last one was thrown.
   */
  public static final short[] spawnIntervals;
  /**
   * Indexed by GameWorld.powerLevel: the horizontal speed given to a thrown partner.
   */
  public static final short[] throwSpeeds;
  public short cellWidth;
  public short cellHeight;
  public short hitboxRight;
  public short hitboxBottom;
  public short midHitboxBottom;
  public short hitboxHeight;
  public short walkSpeed;
  public short airSpeed;
  public byte jumpCharges;
  /**
   * 4 is left and 8 is right, matching the left and right key bits.
   */
  public byte facing;
  public byte state;
  public boolean invulnerable;
  public static final short maxVelocity;
  public static int gravity;
  public boolean inputOverridden;
  /**
   * Key bits: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 jump, 0x20 throw, 0x40 jump left, 0x80
   * jump right.
   */
  public int inputBits;
  public int frameDelay;
  public int recoverDelay;
  public long lastFrameTime;
  public long lastHitTime;
  public long lastSpawnTime;
  public long lastStateTime;
  public Actor partner;
  
  static {
    // Pixel offset of the partner from the player for each frame 0 to 20; running left and right
    // frames place it at x 19 and -15.
    frameOffsets = new byte[][] { { 19, 1 }, { 19, 2 }, { 19, 1 }, { 19, 0 }, { 19, 1 }, { 19, 0 }, { 19, 0 }, { 19, -3 }, { 0, 0 }, { 4, 5 }, { 0, 0 }, { -15, 1 }, { -15, 2 }, { -15, 1 }, { -15, 0 }, { -15, 1 }, { -15, 0 }, { -15, 0 }, { -15, -3 }, { 0, 0 }, { 4, 6 } };
    // A higher power level shortens the respawn delay: level 0 waits 900 ms, level 2 only 300 ms.
    spawnIntervals = new short[] { 900, 600, 300 };
    throwSpeeds = new short[] { (short)GameCanvas.scaleValue(64), (short)GameCanvas.scaleValue(80), (short)GameCanvas.scaleValue(112) };
    maxVelocity = (short) GameCanvas.scaleValue(128);
    Physics.gravity = (short)GameCanvas.scaleValue(14);
  }

  public Physics(final int x, final int y) {
    super((byte)0, 4, 1, x, y);
    // 384 is 24 pixels shifted left by 4, so fixedX / cellWidth gives a tile column; for example,
    // fixedX 800 lies in column 2.
    this.cellWidth = 384;
    this.cellHeight = 384;
    this.walkSpeed = (short)GameCanvas.scaleValue(48);
    this.airSpeed = (short)GameCanvas.scaleValue(16);
    this.invulnerable = false;
    this.inputOverridden = false;
    this.inputBits = -1;
    this.frameDelay = 150;
    this.recoverDelay = 200;
    this.partner = Actor.createAttached(GameWorld.tierSpriteIds[GameWorld.powerLevel], this, x + Physics.frameOffsets[super.frameIndex][0], y + Physics.frameOffsets[super.frameIndex][1]);
    this.partner.isLinked = true;
    super.velX = 0;
    super.velY = 0;
    // hitbox extents in fixed point (4 fractional bits)
    this.hitboxRight = (short)((this.width() << 4) - 1);
    // For a sprite 24 px tall, hitboxBottom is 383, the last fixed-point unit inside it, and
    // hitboxHeight is 384.
    this.hitboxBottom = (short)((this.height() << 4) - 1);
    this.midHitboxBottom = (short)((this.height() / 2 << 4) - 1);
    this.hitboxHeight = (short)(this.height() << 4);
    this.state = 0;
    super.setFrames(this.currentSequence = Physics.seqIdleRight);
    super.setFrame(0);
    this.facing = 8;
    this.isPlayerTarget = false;
    this.isEnemyTarget = true;
    this.lastFrameTime = Actor.world.time;
  }
  
  /**
   * While input is overridden, the right world edge clamp in think is skipped.
   */
  public final void setInput(final int bits) {
    this.inputBits = bits;
    this.inputOverridden = true;
  }
  
  public final void clearInput() {
    this.inputOverridden = false;
  }
  
  public final void think(final int step) {
    final byte prevState = this.state;
    final byte prevFacing = this.facing;
    int keys;
    if (this.inputOverridden) {
      keys = this.inputBits;
    }
    else {
      keys = GameScreen.canvas.keyState;
    }
    // Once below the last tile row (numCellsY * 24 pixels), the player is no longer updated.
    if (super.posY >= Actor.world.numCellsY * 24) {
      return;
    }
    // Dying applies only capped gravity, with no collision, so the player falls until the row
    // check above stops updates.
    if (this.state == 5) {
      super.velY += Physics.gravity;
      if (super.velY > Physics.maxVelocity) {
        super.velY = Physics.maxVelocity;
      }
      super.fixedY += super.velY;
      super.posY = (short)(super.fixedY >> 4);
      return;
    }

    // blink while invulnerable
    if (this.invulnerable) {
      // Visibility toggles on each think until 3000 ms have passed since lastHitTime.
      if (Actor.world.time - this.lastHitTime >= 3000L) {
        this.visible = true;
        this.invulnerable = false;
      }
      else {
        this.visible = !this.visible;
      }
    }
    // Tiles covered by the current hitbox; for example, fixedX 760 with hitboxRight 383 spans
    // columns 1 and 2.
    final int rightCol = (super.fixedX + this.hitboxRight) / this.cellWidth;
    final int leftCol = super.fixedX / this.cellWidth;
    final int topRow = super.fixedY / this.cellHeight;
    int bottomRow = (super.fixedY + this.hitboxBottom) / this.cellHeight;
    int newRightCol = rightCol;
    int newLeftCol = leftCol;
    // The partner moves 8 px forward and down and gets the tier's throw speed through setJump,
    // negated when facing left; both timers restart so the throw pose and the respawn delay count
    // from now.
    if ((keys & 0x20) != 0x0 && this.partner != null) {
      if (this.facing == 4) {
        this.partner.setPosition(this.partner.posX - 8, this.partner.posY + 8);
        this.partner.setJump(-Physics.throwSpeeds[GameWorld.powerLevel], true);
      }
      else if (this.facing == 8) {
        this.partner.setPosition(this.partner.posX + 8, this.partner.posY + 8);
        this.partner.setJump(Physics.throwSpeeds[GameWorld.powerLevel], true);
      }
      this.state = 4;
      this.partner = null;
      super.velX = 0;
      this.lastStateTime = Actor.world.time;
      this.lastSpawnTime = Actor.world.time;
    }
    // diagonal jump keys act as direction plus jump
    if ((keys & 0x40) != 0x0) {
      keys |= 0x4;
      keys |= 0x10;
      this.facing = 4;
      // Releasing the key makes each diagonal press act once instead of on every frame it is held.
      GameScreen.canvas.releaseKey(64);
    }
    else if ((keys & 0x80) != 0x0) {
      keys |= 0x8;
      keys |= 0x10;
      this.facing = 8;
      GameScreen.canvas.releaseKey(128);
    }
    // A jump needs a charge. Charges refill to GameWorld.skillLevel every frame in states 0, 2 and
    // 3, so only jumps after the first in the air cost a real charge.
    if ((keys & 0x10) != 0x0 && this.jumpCharges > 0) {
      this.state = 1;
      if ((keys & 0x4) != 0x0) {
        super.velX = (short)(-this.walkSpeed);
      }
      else if ((keys & 0x8) != 0x0) {
        super.velX = this.walkSpeed;
      }
      super.velY = (short)(-Physics.maxVelocity);
      if (this.jumpCharges < GameWorld.skillLevel) {
        // Only jumps made with fewer than skillLevel charges, which are air jumps, add a sprite 27
        // puff centred across the player's width.
        final int dustOffset = (this.width() - Actor.world.loadSprite((byte)27).width()) / 2;
        Actor.createTimed((byte)27, super.posX + dustOffset, super.posY, 100);
      }
      --this.jumpCharges;
      // Clearing the jump bit stops a held key from jumping again.
      GameScreen.canvas.releaseKey(16);
    }
    switch (this.state) {
      case 0:
      case 2: {
        this.jumpCharges = GameWorld.skillLevel;
        if ((keys & 0x4) != 0x0) {
          this.facing = 4;
          // velX reaches plus or minus walkSpeed at once; reversing first adds the opposite speed,
          // so moving right at walkSpeed and pressing left gives 0 for one frame.
          super.velX -= this.walkSpeed;
          if (super.velX < -this.walkSpeed) {
            super.velX = (short)(-this.walkSpeed);
          }
        }
        else if ((keys & 0x8) != 0x0) {
          this.facing = 8;
          super.velX += this.walkSpeed;
          if (super.velX > this.walkSpeed) {
            super.velX = this.walkSpeed;
          }
        }
        else {
          super.velX = 0;
        }
        // Up while off a column boundary walks toward a climbable tile at head height on either
        // side; the grab into state 3 happens in the horizontal pass below. Up always ends this
        // case, so down is ignored while up is held.
        if ((keys & 0x1) != 0x0) {
          if (super.fixedX % this.cellWidth != 0) {
            if (Actor.world.isSolid((byte)1, leftCol, topRow)) {
              super.velX = (short)(-this.walkSpeed);
              this.facing = 4;
              super.velY = 0;
              this.state = 0;
              break;
            }
            if (Actor.world.isSolid((byte)1, rightCol, topRow)) {
              super.velX = this.walkSpeed;
              this.facing = 8;
              super.velY = 0;
              this.state = 0;
              break;
            }
          }
          break;
        }
        // Down does the same for climbable tiles in the row below the feet.
        if ((keys & 0x2) != 0x0 && super.fixedX % this.cellWidth != 0) {
          if (Actor.world.isSolid((byte)1, leftCol, bottomRow + 1)) {
            super.velX = (short)(-this.walkSpeed);
            this.facing = 4;
            super.velY = 0;
            this.state = 0;
            break;
          }
          if (Actor.world.isSolid((byte)1, rightCol, bottomRow + 1)) {
            super.velX = this.walkSpeed;
            this.facing = 8;
            super.velY = 0;
            this.state = 0;
            break;
          }
          break;
        }
        break;
      }
      case 1: {
        // Air steering adds airSpeed per frame but caps at airSpeed; with walkSpeed 48 and
        // airSpeed 16, velX -48 while holding right goes -32, -16, 0, 16 and stays there. Without
        // a direction key velX is kept.
        if ((keys & 0x4) == 0x0 && (keys & 0x40) == 0x0) {
          if (((keys & 0x8) != 0x0 || (keys & 0x80) != 0x0) && super.velX < this.walkSpeed) {
            this.facing = 8;
            super.velX += this.airSpeed;
            if (super.velX > this.airSpeed) {
              super.velX = this.airSpeed;
            }
          }
          break;
        }
        if (super.velX > -this.walkSpeed) {
          this.facing = 4;
          super.velX -= this.airSpeed;
          if (super.velX < -this.airSpeed) {
            super.velX = (short)(-this.airSpeed);
          }
        }
        break;
      }
      case 3: {
        this.jumpCharges = GameWorld.skillLevel;
        // Climbing allows no sideways motion; up and down set velY to minus or plus walkSpeed.
        super.velX = 0;
        if ((keys & 0x4) != 0x0) {
          this.facing = 4;
        }
        else if ((keys & 0x8) != 0x0) {
          this.facing = 8;
        }
        if ((keys & 0x1) != 0x0) {
          super.velY = (short)(-this.walkSpeed);
          break;
        }
        if ((keys & 0x2) != 0x0) {
          super.velY = this.walkSpeed;
          break;
        }
        super.velY = 0;
        break;
      }
      case 4: {
        // The throw pose ends after recoverDelay, 200 ms.
        if (Actor.world.time - this.lastStateTime >= this.recoverDelay) {
          this.state = 0;
          this.lastStateTime = Actor.world.time;
          break;
        }
        break;
      }
    }
    // Fall speed is capped at maxVelocity, the same size as the upward speed a jump starts with.
    if (this.state != 3) {
      super.velY += Physics.gravity;
      if (super.velY > Physics.maxVelocity) {
        super.velY = Physics.maxVelocity;
      }
    }
    // horizontal motion inherited from platforms this frame
    int platformDx = 0;
    // Riding must be proven again each frame: state 2 drops to 1, and only a platform overlap
    // below sets it back.
    if (this.state == 2) {
      this.state = 1;
    }
    // Every entry in platforms is cast to MovePlatform.
    for (int i = 0; i < Actor.world.platforms.count; ++i) {
      final MovePlatform movePlatform = (MovePlatform)Actor.world.platforms.get(i);
      int nextY = super.fixedY + super.velY;
      // Player top above the platform's middle counts as standing on it; below the middle counts
      // as bumping its underside.
      if (super.posY < (movePlatform.posY + movePlatform.height() / 2)) {
        if (this.overlaps(movePlatform, super.fixedX + movePlatform.velX, nextY)) {
          // velY is rewritten so the hitbox bottom meets the platform top, which overlaps places
          // 192 units (12 px) below fixedY, and the platform's velX is added so the rider moves
          // with it.
          nextY = movePlatform.fixedY + 192 - this.hitboxHeight;
          super.velY = (short)(nextY - super.fixedY);
          super.velX += movePlatform.velX;
          platformDx += movePlatform.velX;
          this.state = 2;
        }
      }
      else if (super.posY > (movePlatform.posY + movePlatform.height() / 2) && this.overlaps(movePlatform, super.fixedX + movePlatform.velX, nextY)) {
        nextY = movePlatform.fixedY + this.hitboxHeight;
        super.velY = (short)(nextY - super.fixedY);
      }
      // A side overlap after those moves sets velX to stop exactly at the platform's left or right
      // edge.
      if (this.overlaps(movePlatform, super.fixedX + super.velX, nextY)) {
        if (super.posX < (movePlatform.posX + movePlatform.width() / 2)) {
          super.velX = (short)(movePlatform.fixedX - (this.width() << 4) - super.fixedX);
        }
        else if (super.posX > (movePlatform.posX + movePlatform.width() / 2)) {
          super.velX = (short)(movePlatform.fixedX + (movePlatform.width() << 4) - super.fixedX);
        }
      }
    }
    if (this.state != 3 && this.state != 4) {
      final int nextX = super.fixedX + super.velX;
      newRightCol = (nextX + this.hitboxRight) / this.cellWidth;
      newLeftCol = nextX / this.cellWidth;
      if (super.velX > 0) {
        // Moving right with up or down held into a new column that has a climbable tile at head
        // height, or below feet resting exactly on a row boundary, snaps fixedX to that column and
        // enters state 3.
        if (((keys & 0x2) != 0x0 || (keys & 0x1) != 0x0) && leftCol != newLeftCol && (Actor.world.isSolid((byte)1, newLeftCol, topRow) || ((super.fixedY + (this.height() << 4)) % this.cellHeight == 0 && Actor.world.isSolid((byte)1, newLeftCol, bottomRow + 1)))) {
          super.velX = 0;
          super.velY = 0;
          newRightCol = newLeftCol;
          super.fixedX = newLeftCol * this.cellWidth;
          this.state = 3;
        }
        // Clamps the left edge to the last column; for example, with numCellsX 10, moving into
        // column 10 targets fixedX 9 * 384 = 3456.
        if (newRightCol >= Actor.world.numCellsX && !this.inputOverridden) {
          newLeftCol = --newRightCol;
          super.velX = (short)((short)(newRightCol * this.cellWidth) - super.fixedX);
        }
      }
      else if (super.velX < 0) {
        if (((keys & 0x2) != 0x0 || (keys & 0x1) != 0x0) && rightCol != newRightCol && (Actor.world.isSolid((byte)1, newRightCol, topRow) || ((super.fixedY + (this.height() << 4)) % this.cellHeight == 0 && Actor.world.isSolid((byte)1, newRightCol, bottomRow + 1)))) {
          super.velX = 0;
          super.velY = 0;
          newLeftCol = newRightCol;
          super.fixedX = newRightCol * this.cellWidth;
          this.state = 3;
        }
        // The left bound is -cameraX pixels, converted to fixed point.
        if (nextX <= -Actor.world.cameraX << 4) {
          super.fixedX = -Actor.world.cameraX << 4;
          newLeftCol = leftCol;
          newRightCol = leftCol;
          super.velX = 0;
        }
      }
      else if ((keys & 0x1) != 0x0) {
        if (super.fixedX % this.cellWidth == 0 && Actor.world.isSolid((byte)1, newLeftCol, topRow)) {
          super.velY = 0;
          super.velX = 0;
          this.state = 3;
        }
      }
      else if ((keys & 0x2) != 0x0 && super.fixedX % this.cellWidth == 0 && (super.fixedY + (this.height() << 4)) % this.cellHeight == 0 && Actor.world.isSolid((byte)1, newLeftCol, bottomRow + 1)) {
        super.velY = 0;
        super.velX = 0;
        this.state = 3;
      }
    }
    if (super.velY > 0) {
      final int nextY = super.fixedY + super.velY;
      final int newTopRow = nextY / this.cellHeight;
      final int newBottomRow = (nextY + this.hitboxBottom) / this.cellHeight;
      // Walking with no solid tile under either new column starts a fall and uses one jump charge.
      if (this.state == 0) {
        if (!Actor.world.isSolid((byte)0, newLeftCol, newBottomRow) && !Actor.world.isSolid((byte)0, newRightCol, newBottomRow)) {
          this.state = 1;
          --this.jumpCharges;
        }
        else if (super.velX < 0 && !Actor.world.isSolid((byte)0, leftCol, newBottomRow) && Actor.world.isSolid((byte)0, newLeftCol, newBottomRow)) {
          bottomRow = newBottomRow;
          this.state = 1;
          --this.jumpCharges;
        }
        else if (super.velX > 0 && !Actor.world.isSolid((byte)0, rightCol, newBottomRow) && Actor.world.isSolid((byte)0, newRightCol, newBottomRow)) {
          bottomRow = newBottomRow;
          this.state = 1;
          --this.jumpCharges;
        }
      }
      // Climbing down off all climbable tiles starts a fall; solid ground with no climbable tile
      // at the feet lands the player.
      if (this.state == 3) {
        final boolean ladderAtFeet = Actor.world.isSolid((byte)1, newLeftCol, newBottomRow);
        if (!Actor.world.isSolid((byte)1, newLeftCol, newTopRow) && !ladderAtFeet) {
          super.velY = 0;
          this.state = 1;
          --this.jumpCharges;
        }
        else if (Actor.world.isSolid((byte)0, newLeftCol, newBottomRow) && !ladderAtFeet) {
          // Shift binds looser than subtraction, so this is (newBottomRow * 24 - height) << 4; row
          // 5 with height 24 gives 1536, which is posY 96.
          super.fixedY = newBottomRow * 24 - this.height() << 4;
          super.velY = 0;
          this.state = 0;
        }
      }
      else if (bottomRow != newBottomRow && (Actor.world.isSolid((byte)0, newLeftCol, newBottomRow) || Actor.world.isSolid((byte)0, newRightCol, newBottomRow) || (newRightCol >= Actor.world.numCellsX && newBottomRow >= Actor.world.numCellsY - 1))) {
        if (this.state != 4) {
          this.state = 0;
        }
        super.fixedY = newBottomRow * 24 - this.height() << 4;
        super.velY = 0;
      }
    }
    else if (super.velY < 0) {
      final int nextY = super.fixedY + super.velY;
      final int newTopRow = nextY / this.cellHeight;
      final int newBottomRow = (nextY + this.hitboxBottom) / this.cellHeight;
      // Climbing up past the last climbable tile leaves state 3 for the air and uses a charge.
      if (this.state == 3 && !Actor.world.isSolid((byte)1, newLeftCol, newTopRow) && !Actor.world.isSolid((byte)1, newLeftCol, newBottomRow)) {
        this.state = 1;
        --this.jumpCharges;
      }
    }
    // Velocities take effect only here, after every collision pass has adjusted them.
    super.fixedX += super.velX;
    super.fixedY += super.velY;
    super.posX = (short)(super.fixedX >> 4);
    super.posY = (short)(super.fixedY >> 4);
    byte[] sequence = this.currentSequence;
    int animate = 1;
    switch (this.state) {
      case 0:
      case 2: {
        // platformDx is removed so a player carried by a platform without walking shows the idle
        // sequence.
        if (super.velX - platformDx == 0) {
          if (this.facing == 8) {
            sequence = Physics.seqIdleRight;
            break;
          }
          sequence = Physics.seqIdleLeft;
          break;
        }
        if (this.facing == 8) {
          sequence = Physics.seqRunRight;
          break;
        }
        sequence = Physics.seqRunLeft;
        break;
      }
      case 1: {
        if (this.facing == 4) {
          if (super.velY <= 0) {
            sequence = Physics.seqJumpLeft;
            break;
          }
          sequence = Physics.seqFallLeft;
          break;
        }
        if (this.facing != 8) {
          break;
        }
        if (super.velY <= 0) {
          sequence = Physics.seqJumpRight;
          break;
        }
        sequence = Physics.seqFallRight;
        break;
      }
      case 3: {
        sequence = Physics.seqClimb;
        // Climbing frames hold still while velY is 0.
        if (super.velY == 0) {
          animate = 0;
          break;
        }
        break;
      }
      case 4: {
        if (this.facing == 4) {
          sequence = Physics.seqThrowLeft;
          break;
        }
        if (this.facing == 8) {
          sequence = Physics.seqThrowRight;
          break;
        }
        break;
      }
    }
    // A new sequence restarts at its first frame; otherwise frames advance every frameDelay ms,
    // 150 by default.
    if (this.currentSequence != sequence) {
      super.setFrames(this.currentSequence = sequence);
      super.setFrame(0);
      this.lastFrameTime = Actor.world.time;
    }
    else if (animate != 0 && super.frameCount() > 1 && Actor.world.time - this.lastFrameTime >= this.frameDelay) {
      super.advanceFrame();
      this.lastFrameTime = Actor.world.time;
    }
    if (this.partner == null) {
      // Without a partner, a new one appears once spawnIntervals[powerLevel] ms have passed since
      // the throw.
      if (Actor.world.time - this.lastSpawnTime >= Physics.spawnIntervals[GameWorld.powerLevel]) {
        this.spawnPartner();
        this.lastSpawnTime = Actor.world.time;
      }
    }
    else {
      // Offset and partner frame are looked up by the player's current frame number.
      final byte frame = this.currentSequence[super.frameIndex];
      this.partner.offsetX = Physics.frameOffsets[frame][0];
      this.partner.offsetY = Physics.frameOffsets[frame][1];
      this.partner.setFrame(Physics.frameMirror[frame]);
    }
    // dust puff on landing or when turning on the ground
    final boolean onGround = this.state == 0;
    if ((prevState == 1 && onGround) || (onGround && prevFacing != this.facing)) {
      final Actor dust = Actor.createTimed((byte)33, super.posX, super.posY, 100);
      // The puff sits behind the player, 5 px past the trailing edge, with its bottom on the
      // player's bottom.
      if (this.facing == 4) {
        dust.setPosition(super.posX + this.width() - dust.width() + 5, super.posY + this.height() - dust.height());
      }
      else {
        dust.setPosition(super.posX - 5, super.posY + this.height() - dust.height());
      }
    }
  }
  
  /**
   * An existing partner is deactivated first so only one stays attached; Bonus sets powerLevel
   * before calling this so the new partner uses the new tier.
   */
  public final void spawnPartner() {
    if (this.partner != null) {
      this.partner.deactivate();
    }
    final byte frame = this.currentSequence[super.frameIndex];
    this.partner = Actor.createAttached(GameWorld.tierSpriteIds[GameWorld.powerLevel], this, super.posX + Physics.frameOffsets[frame][0], super.posY + Physics.frameOffsets[frame][1]);
    this.partner.isLinked = true;
  }
  
  public final boolean overlaps(final MovePlatform movePlatform, final int x, final int y) {
    // Box test in fixed point, with the player cellWidth wide and hitboxHeight tall and the
    // platform top taken 192 units (12 px) below its fixedY; edges that only touch do not count.
    if (x < movePlatform.fixedX + (movePlatform.width() << 4) && y < movePlatform.fixedY + (movePlatform.height() << 4) && x + this.cellWidth > movePlatform.fixedX && y + this.hitboxHeight > movePlatform.fixedY + 192) {
      return true;
    }
    return false;
  }
  
  public final void draw(final Graphics graphics, final int x, final int y) {
    // The throw pose is drawn 2 px forward in the facing direction.
    if (this.state == 4) {
      if (this.facing == 4) {
        super.draw(graphics, x - 2, y);
      }
      else if (this.facing == 8) {
        super.draw(graphics, x + 2, y);
      }
    }
    else {
      super.draw(graphics, x, y);
    }
  }

  public final void onHit(final int hitX, final int hitY) {
    // Hits count only in gameState 0, and are ignored while invulnerable or already dying.
    if (Actor.world.gameState != 0 || this.invulnerable || this.state == 5) {
      return;
    }
    // A coin takes the hit: it drops as a stationary kind-6 bonus pushed away from the hit side,
    // and think blinks the player from lastHitTime. When hitX equals posX, no push is set.
    if (GameWorld.coins > 0) {
      --GameWorld.coins;
      this.invulnerable = true;
      final Actor bonus = new Bonus((byte)6, super.posX, super.posY, true, true);
      if (hitX < super.posX) {
        bonus.velX = Bonus.pushSpeed;
      }
      else if (hitX > super.posX) {
        bonus.velX = (short)(-Bonus.pushSpeed);
      }
      this.lastHitTime = Actor.world.time;
      Actor.world.hudDirty = true;
      return;
    }
    // With no coin left, the player enters state 5 with the death frame, the partner gets setJump
    // with speed 0, and the player starts upward at maxVelocity before falling.
    this.state = 5;
    super.setFrames(Physics.seqDeath);
    this.currentSequence = Physics.seqDeath;
    super.setFrame(0);
    if (this.partner != null) {
      this.partner.setJump(0, true);
    }
    super.velY = (short)(-Physics.maxVelocity);
  }
}
