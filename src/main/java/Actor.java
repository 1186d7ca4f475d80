/**
 * Base for every moving object. The constructor registers each instance with the shared static
 * world, so world must be set before any Actor is created.
 */
public class Actor
	extends Sprite
{

	// instances that need to be accessed by this class
	public static GameWorld world;

	public boolean isPlayerTarget = false; // is this object a valid target for the player's bullets?
	public boolean isEnemyTarget = false; // is this object a valid target for enemy bullets?
	public boolean active = true; // active = move and process if visible
	// on
	// screen

	// movement
	public int posX, posY; // object position
	public int startX, startY; // initial spawn position
	/**
	 * Each position is held twice: whole pixels in posX/posY, and sixteenths of a pixel in
	 * fixedX/fixedY. Velocities are added to the fixed values, so pixel 10 is fixed 160.
	 */
	public int fixedX, fixedY; // object position (fixed point, << 4)

	public short velX,velY;

	public byte type; // extra info (enemy id, etc)
	public ItemList target = null; // linked list to which the object will be
	// added when destroyed/spawned

	private long spawnTime;
	private short lifetime;
	public boolean isTimed = false;

	public static final short MAX_FALL_SPEED = (short) GameCanvas
	.scaleValue(160);
	public static final short JUMP_POWER = (short) GameCanvas.scaleValue(96);
	public static final int GRAVITY = GameCanvas.scaleValue(16);
	public Actor owner;
	public short offsetX = 0;
	public short offsetY = 0;
	public boolean hasJump;
	public boolean isLinked = false;
	private boolean isExploding = false;
	private long explodeStart;
	public boolean isAttached = false;

	public Actor(byte spriteId, int animFrame, int type, int x, int y) {
		super(world.loadSprite(spriteId), (short) animFrame);
		// Spawn coordinates pass through a short, so values outside the short range wrap.
		startX = (short) x;
		startY = (short) y;
		setPosition(startX, startY);
		this.type = (byte) type;
		world.addActor(this);
	}

	public final void setPosition(int x, int y) {
		posX = (short) x;
		posY = (short) y;
		fixedX = x << 4;
		fixedY = y << 4;

		super.setPosition(x, y);
	}

	/**
	 * The off-screen test below runs even while the actor is inactive.
	 */
	public final void update() {
		if (active) {
			think(0);
			super.setPosition(posX, posY);
		}
		if (posX > world.queryRight || posY > world.queryBottom
		|| posX + width() < world.queryLeft || posY + height() < world.queryTop)
		{
			// attached to player: remove bullet
			if (isAttached) {
				reset();
				return;
			}
			// spawn point is off screen as well
			if (startX > world.queryRight || startY > world.queryBottom
			|| startX + width() < world.queryLeft
			|| startY + height() < world.queryTop) {
				reset();
				// re-add the actor and mark it as dead
				if (target == world.activeActors) {
					world.addActor(this);
					world.pendingActors.add(this);
				}
			}
		}
	}

	public final void deactivate() {
		target = null;
		visible = false;
		active = false;
		world.pendingActors.add(this);
	}

	/**
	 * Timed and attached actors are removed here instead of respawning at their start point.
	 */
	public void reset() {
		if (isTimed) {
			expire();
			return;
		}

		if (isAttached) {
			detach();
			return;
		}
		setPosition(startX, startY);
		visible = true;
		active = true;
	}

	public void onHit(int hitX, int hitY) {}

	public void think(int dir) {
		if (isTimed) {
			updateTimed();
			return;
		}
		if (isAttached) {
			updateMovement();
			return;
		}
	}

	public static final Actor createTimed(byte spriteId, int x, int y, int lifetime) {
		Actor act = new Actor(spriteId, 100, 5, x, y);
		act.isTimed = true;
		act.lifetime = (short) lifetime;
		act.spawnTime = world.time;
		act.isPlayerTarget = false;
		act.isEnemyTarget = false;
		return act;
	}

	public final void expire() {
		deactivate();
	}

	public final void updateTimed() {
		// Each time lifetime elapses, the animation takes one step and the timer restarts. The
		// actor is removed when frameIndex comes back to 0, so lifetime 100 means one frame per 100
		// time units.
		if (world.time - spawnTime >= lifetime) {
			advanceFrame();
			if (frameIndex == 0) {
				deactivate();
			}
			spawnTime = world.time;
		}
	}

	public static final Actor createAttached(byte spriteId, Actor owner, int x, int y) {
		Actor act = new Actor(spriteId, 6, 3, x, y);
		act.isAttached = true;
		act.owner = owner;
		act.isPlayerTarget = false;
		act.isEnemyTarget = false;
		act.explodeStart = world.time;
		return act;
	}

	public final void detach() {
		deactivate();
	}

	public final void setJump(int dirX, boolean isEnemy) {
		isLinked = false;
		velX = (short) dirX;
		hasJump = isEnemy;
		if (isEnemy) {
			velY = (short) -JUMP_POWER;
		} else {
			velY = 0;
		}
	}

	public final void updateMovement() {

		if (isExploding) {
			// An exploding bullet stays in place for 2000 time units before it is removed.
			if (world.time - explodeStart >= 2000) {
				deactivate();
			}
			return;
		}
		if (!isLinked) {

			Actor a;
			// The owner decides which flag counts. Player bullets hit isPlayerTarget actors and
			// all other bullets hit isEnemyTarget actors. The first hit ends the scan.
			for (int i = 0; i < world.activeActors.count; i++) {
				a = world.activeActors.get(i);
				if (a != this && a.active) {
					if (owner == world.player) {
						// player bullet

						if (a.isPlayerTarget && a.overlaps(this)) {
							deactivate();
							a.onHit(posX, posY);
							// This centres the sprite-27 effect on the bullet. For a width of 16
							// and an effect width of 24, px is -4.
							final int px = (width() - world
                                        .loadSprite((byte) 27)
                                        .width()) / 2;
							final int py = (height() - world
                                        .loadSprite((byte) 27)
                                        .height()) / 2;

							createTimed((byte) 27, posX + px, posY + py,
								100);
							return;
						}
					} else {
						if (a.isEnemyTarget && a.overlaps(this)) {
							deactivate();
							a.onHit(posX, posY);
							final int px = (width() - world
                                        .loadSprite((byte) 27)
                                        .width()) / 2;
							final int py = (height() - world
                                        .loadSprite((byte) 27)
                                        .height()) / 2;

							createTimed((byte) 27, posX + px, posY + py,
								100);
							return;
						}

					}
				}
			}
			// gravity
			if (hasJump) {
				// Gravity applies only after setJump(..., true), and the fall speed is capped at
				// MAX_FALL_SPEED.
				velY += GRAVITY;
				if (velY > MAX_FALL_SPEED) {
					velY = MAX_FALL_SPEED;
				}
			}

			// outside the level: remove
			if (posX >= world.worldWidth || posX + 24 < 0) {
				deactivate();
				return;
			}
			if (posY >= world.worldHeight) {
				deactivate();
				return;
			}

			if (velY > 0) {

				// Size in fixed point minus one keeps the far edge inside its own tile. A width of
				// 24 gives 383, which stays in the same 384-wide tile.
				final short w = (short) ((width() << 4) - 1);
				final short h = (short) ((height() << 4) - 1);
				final int newy = fixedY + velY;

				// tile rows (tiles are 24 pixels, 384 in fixed point)
				final short y0 = (short) ((fixedY + h) / 384);
				final short y = (short) ((newy + h) / 384);

				final int newx = fixedX + velX;

				final short x0 = (short) (newx / 384),
				x1 = (short) ((newx + w) / 384);

				// Ground is checked only when the bottom edge crosses into a new tile row while
				// falling.
				if (y0 != y) {
					if (world.isSolid((byte) 0, x0, y)
						|| world.isSolid((byte) 0, x1, y)) {
						// Player bullets stay and explode. Enemy bullets are removed at once.
						isExploding = true;
						final int px = (width() - world
                                    .loadSprite((byte) 27).width()) / 2;
						final int py = (height() - world
                                    .loadSprite((byte) 27).height()) / 2;

						createTimed((byte) 27, (newx >> 4) + px, (newy >> 4)
                                + py, 100);
						explodeStart = world.time;
						if (owner != world.player) {
							deactivate();
							return;
						}
					}
				}
			}
			advanceFrame();

			fixedX += velX;
			fixedY += velY;

			// The shift right floors toward negative infinity, so fixed -1 becomes pixel -1.
			posX = (short) (fixedX >> 4);
			posY = (short) (fixedY >> 4);
			return;
		}
		// linked bullet follows its owner
		posX = (short) (owner.baseX + offsetX);
		posY = (short) (owner.baseY + offsetY);

		// The fixed values are rebuilt from pixels, so an unlinked bullet resumes from where it is
		// now.
		fixedX = posX << 4;
		fixedY = posY << 4;
	}

}
