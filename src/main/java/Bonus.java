/**
 * Pickup actors that arc under gravity or bob in place, and that the player collects by overlap
 * for score, coins, jump charges, a power tier or lives. A launched bonus moves in fixed point
 * with 4 fractional bits on each think until it lands on a solid tile. After landing it bobs
 * around startY using the static offset that oscillate advances for every bonus at once.
 * Stationary bonuses are dropped items: they never land and cannot be collected, they blink, and
 * they vanish after 3000 ms or when they leave the screen. The constructor writes the shared
 * static timers, so creating any bonus restarts both clocks.
 */
public final class Bonus extends Actor {
  public static final int gravity;
  public static final short launchVelocity;
  public static final short pushSpeed;
  public static int oscillateStep;
  public static short oscillateOffset;
  public static long lastOscillateTime;
  public byte kind;
  public boolean launched;
  public boolean stationary;
  public static long createdTime;

  static {
    // Scaled velY gain per think; launchVelocity is negative, so a launched bonus first rises and
    // then falls once gravity has added up past it.
    gravity = GameCanvas.scaleValue(14);
    launchVelocity = (short)GameCanvas.scaleValue(-80);
    pushSpeed = (short)GameCanvas.scaleValue(32);
    Bonus.oscillateStep = 1;
    Bonus.oscillateOffset = 0;
    Bonus.lastOscillateTime = 0L;
  }

  public Bonus(final byte kind, final int x, final int y, final boolean launched, final boolean stationary) {
    super(kind, 1, 6, x, y);
    this.kind = kind;
    this.launched = launched;
    this.stationary = stationary;
    if (launched) {
      super.velY = Bonus.launchVelocity;
    }
    // Kinds 8, 9 and 32 show frame 0; every other kind shows frame kind - 1, so kind 1 shows frame
    // 0 and kind 5 frame 4.
    if (kind != 8 && kind != 9 && kind != 32) {
      this.setFrame(kind - 1);
    }
    else {
      this.setFrame(0);
    }
    this.isPlayerTarget = false;
    this.isEnemyTarget = false;
    Bonus.lastOscillateTime = Actor.world.time;
    Bonus.createdTime = Actor.world.time;
  }

  public static final void spawnBonus(final int x, final int y) {
    // Picks a kind from 1 to 5, all of which reach the default collect branch in think, and
    // launches it upward.
    new Bonus((byte)(Math.abs(Actor.world.random.nextInt()) % 5 + 1), x, y, true, false);
  }

  public final void think(final int step) {
    if (this.stationary) {
      // createdTime is static, so this 3000 ms count runs from the most recent Bonus constructed,
      // not from this one.
      if (Actor.world.time - Bonus.createdTime >= 3000L) {
        this.deactivate();
        return;
      }
      this.visible = !this.visible;
    }
    else if (Actor.world.player.state != 5 && this.overlaps(Actor.world.player)) {
      Actor.world.hudDirty = true;
      switch (this.kind) {
        case 6: {
          Actor.world.addScore(1000);
          ++GameWorld.coins;
          GameCanvas.playSound(1, 1);
          break;
        }
        case 7: {
          ++GameWorld.skillLevel;
          GameCanvas.playSound(1, 1);
          break;
        }
        case 8: {
          // The current partner's sprite kind is dropped as a bonus before powerLevel changes.
          // powerLevel indexes the three-entry tables in Physics.
          final Actor bonus = new Bonus(GameWorld.tierSpriteIds[GameWorld.powerLevel], Actor.world.player.posX, Actor.world.player.posY, true, true);
          // The dropped partner is pushed against the player's facing: facing 8 (right) gives it a
          // negative velX.
          if (Actor.world.player.facing == 8) {
            bonus.velX = (short)(-Bonus.pushSpeed);
          }
          else {
            bonus.velX = Bonus.pushSpeed;
          }
          // powerLevel must change before spawnPartner, which builds the new partner from
          // tierSpriteIds[powerLevel].
          GameWorld.powerLevel = 1;
          Actor.world.player.spawnPartner();
          GameCanvas.playSound(1, 1);
          break;
        }
        case 9: {
          final Actor bonus2 = new Bonus(GameWorld.tierSpriteIds[GameWorld.powerLevel], Actor.world.player.posX, Actor.world.player.posY, true, true);
          if (Actor.world.player.facing == 8) {
            bonus2.velX = (short)(-Bonus.pushSpeed);
          }
          else {
            bonus2.velX = Bonus.pushSpeed;
          }
          GameWorld.powerLevel = 2;
          Actor.world.player.spawnPartner();
          GameCanvas.playSound(1, 1);
          break;
        }
        default: {
          Actor.world.addScore(50);
          ++GameWorld.bonusCount;
          // every hundredth coin gives an extra life
          if (GameWorld.bonusCount % 100 == 0) {
            ++GameWorld.lives;
            // The hundredth coin skips the sound; for example, bonusCount going from 199 to 200
            // adds a life silently.
            break;
          }
          GameCanvas.playSound(1, 1);
          break;
        }
      }
      this.deactivate();
      Actor.createTimed((byte)28, super.posX, super.posY, 100);
    }
    if (this.launched) {
      super.velY += Bonus.gravity;
      super.fixedY += super.velY;
      super.fixedX += super.velX;
      // Shifting right by 4 turns fixed point into pixels; for example, fixedY 1000 gives posY 62.
      super.posY = (short)(super.fixedY >> 4);
      super.posX = (short)(super.fixedX >> 4);
      // Leaving the world on the right, on the bottom or more than 24 px past x 0 removes the
      // bonus; there is no top limit.
      if (super.posX >= Actor.world.worldWidth || super.posX + 24 < 0 || super.posY >= Actor.world.worldHeight) {
        this.deactivate();
        return;
      }
      if (!this.stationary) {
        // Tests the 24-pixel tile row holding the bottom pixel in both columns spanned; landing
        // sets posY and startY to (row - 1) * 24, so feet in row 5 put the top at 96.
        final short row = (short)((super.posY + this.height() - 1) / 24);
        final short leftCol = (short)(super.posX / 24);
        final short rightCol = (short)((super.posX + this.width() - 1) / 24);
        if (Actor.world.isSolid((byte)0, leftCol, row) || Actor.world.isSolid((byte)0, rightCol, row)) {
          super.startY = super.posY = (short)((row - 1) * 24);
          this.launched = false;
        }
      }
      else if (super.posX + Actor.world.cameraX >= Actor.world.viewWidth || super.posX + Actor.world.cameraX < 0 || super.posY + Actor.world.cameraY >= Actor.world.viewHeight || super.posY + Actor.world.cameraY < 0) {
        this.deactivate();
      }
    }
    else {
      // A landed bonus sits at startY plus the shared offset of -1, 0 or 1.
      super.posY = (short)(super.startY + Bonus.oscillateOffset);
    }
  }

  public static final void oscillate() {
    // Every 150 ms the offset moves one step, and the step flips at -1 and at 1, giving 0, 1, 0,
    // -1, 0 and so on, so all landed bonuses bob together.
    if (Actor.world.time - Bonus.lastOscillateTime >= 150L) {
      Bonus.oscillateOffset += Bonus.oscillateStep;
      if (Bonus.oscillateStep < 0) {
        if (Bonus.oscillateOffset <= -1) {
          Bonus.oscillateStep = -Bonus.oscillateStep;
        }
      }
      else if (Bonus.oscillateStep > 0 && Bonus.oscillateOffset >= 1) {
        Bonus.oscillateStep = -Bonus.oscillateStep;
      }
      Bonus.lastOscillateTime = Actor.world.time;
    }
  }
}
