/**
 * Runs one enemy as whichever of four kinds its create factory flagged: a walker that turns at
 * ledges, a chaser that faces the player and throws projectiles, a flyer that climbs up and down
 * beside a wall, or a bouncer that hops in place. Each factory sets the kind and hit points, then
 * calls reset, which runs that kind's init. Each frame think runs the kind's update and then hurts
 * the player on contact. The shared onHit either starts the kind's blink timer or removes the
 * enemy, scoring it and spawning bonuses.
 */
final class Enemy extends Actor {

	byte value;
	byte hitsLeft = 1;
	short blinkTime = 400;
	byte state = 0; //0 - initial, 1 - blinking, 2 - dead (walker) or attacking (chaser)

	//walker atributes
	static private final byte[] leftFrames = {0,1,2,3};
	static private final byte[] rightFrames = {4,5,6,7};
	private byte[] currentFrames;
	short speed = (short)GameCanvas.scaleValue(16);
	long frameStamp;
	int dir; //1 - up, 2 - down, 4 - left, 8 - right
	int startDir;
	boolean exploded = false;
	boolean isPatroller = false;

	//chaser attributes
	private static final byte[] leftStill = {0};
	private static final byte[] rightStill = {0};
	private static final byte[] leftAlert = {1,1,2};
	private static final byte[] rightAlert = {1,1,2};
	short idleTime = 2000;
	short attackInterval = 200;
	short throwSpeed = (short)GameCanvas.scaleValue(80);
	long stateStamp;
	long attackStamp;
	long blinkStamp;
	boolean isChaser = false;
	
	//flying attributes
	private static final byte[] walkRight = {0,1};
	private static final byte[] walkLeft = {2,3};
	private static final byte[] turnRight = {4,5};
	private static final byte[] turnLeft = {6,7};
	static final short flySpeed = (short)GameCanvas.scaleValue(16);
	int wallDir; //4 - wall on the right, 8 - wall on the left
	boolean waiting = false;
	long flipStamp;
	boolean isFlyer = false;
	byte kind;
	
	//bouncer
	static final byte[][] bouncerFrames = {{0,1},{2,3},{4,5}};
	static final short bounceJump = (short)GameCanvas.scaleValue(160);
	static final int gravity = GameCanvas.scaleValue(16);
	boolean isBouncer = false;
	
	Enemy(byte id, int x, int y) {
		super(id, 1, 2, x, y);
	}

	/**
	 * Contact is checked after the move, so it uses the new position, and it ignores visible and
	 * state.
	 */
	public void think(int delta) {
		if (isPatroller) updateWalker(delta);
		else if (isChaser) updateChaser(delta);
		else if (isFlyer) updateFlyer(delta);
		else if (isBouncer) updateBouncer(delta);
		
		//collision with player
		if (overlaps(Actor.world.player))
			Actor.world.player.onHit(posX, posY);
	}


	/**
	 * After the Actor reset, the kind's init restores hit points, direction and timers, so a
	 * respawned enemy starts over.
	 */
	public void reset() {
		super.reset();
		if (isPatroller) initWalker();
		else if (isChaser) initChaser();
		else if (isFlyer) initFlyer();
		else if (isBouncer) initBouncer();
	}
	
	static final Enemy createWalker (byte id, int x, int y, int w, int hp) {
		Enemy ret = new Enemy(id, x, y);
		ret.isPatroller = true;
		ret.value = (byte)hp;
		// Walkers always start heading left; hp serves as both hit count and score value.
		ret.startDir = 4;
		ret.isPlayerTarget = true;
		ret.isEnemyTarget = false;
		ret.reset();
		return ret;
	}

	void initWalker () {
		frameStamp = world.time;
		state = 0;
		dir = startDir;
		hitsLeft = value;
	}
	
	void updateWalker (int delta) {
		if (state == 2)
			return;
		else if (state == 1) {  //blinking
			//check time stamp
			if (world.time - frameStamp >= blinkTime) {
				visible = true;
				state = 0;
			}
			else
				visible = !visible;
			return;
		}
		
		//check the ground ahead
		if (posX % 24 == 0) {
			int cellX = posX / 24;
			int cellY = posY / 24;
			if (dir == 8) {
				if (!world.isSolid((byte)0, cellX + 1, cellY + 2))
					dir = 4;
			}
			else if (dir == 4) {
				if (!world.isSolid((byte)0, cellX - 1, cellY + 2))
					dir = 8;
			}
			else dir = 0;
		}
		
		velY = 0;
		switch (dir) {
			case 4:
				velX = (short)-speed;
				dir = 4;
			break;
			case 8:
				velX = speed;
				dir = 8;
			break;						
			default:
				velX = 0;
			break;
			}
		fixedX += velX;
		fixedY += velY;
		// Fixed coordinates hold 16 steps per position unit, so fixedX 800 gives posX 50.
		posX = (short)(fixedX >> 4);
		posY = (short)(fixedY >> 4);
		
		//change frames if needed
		byte[] newFrames = currentFrames;
		if (dir == 4) newFrames = leftFrames;
		else if (dir == 8) newFrames = rightFrames; 
		
		// A direction change restarts the animation; otherwise the frame advances every 100 ms.
		if (currentFrames != newFrames) {
			setFrames(newFrames);
			currentFrames = newFrames;
			setFrame(0);
			frameStamp = world.time;
		}
		else {
			if (world.time - frameStamp >= 100) {
				advanceFrame();
				frameStamp = world.time;
			}
		}
	}

	
	/**
	 * hitX and hitY are ignored; every counted hit removes one point. The score is 200 per point
	 * of value, e.g. value 3 gives 600, and at most 3 particles spawn, once only.
	 */
	public void onHit(int hitX, int hitY) {
		//damage, a bouncer takes it only while jumping
		if (!isBouncer || state == 1)
			hitsLeft--;
		if (hitsLeft <= 0) { //big explosion
				world.addScore(200 * value);
				visible = false;
				active = false;
				if (isPatroller) state = 2;
				Actor spark = createTimed((byte)29, posX, posY, 100);
				// Centres the spark on the enemy.
				spark.setPosition(posX + (width() - spark.width()) /2, posY +  (height() - spark.height()) / 2);
				if (!exploded) {
					byte max = (value < 3) ? value : 3;
					for (int i = 0; i < max; i++)
						Bonus.spawnBonus(posX + (world.random.nextInt() % width()), posY);
					// Even if onHit runs again after death, the bonuses still spawn only once.
					exploded = true;
				}
		}
		else if (!isBouncer || state == 1) { //blink
			 // One handler serves every kind. Walker and chaser blink on state 1, flyer and
			 // bouncer on waiting, and each kind reads its own stamp. A sitting bouncer is not hit.
			 waiting = true;
			 state = 1;
			 flipStamp = world.time;
			frameStamp = world.time;
			blinkStamp = world.time;
		}
	}
	
	static final Enemy createChaser (byte id, int x, int y, int hp) {
		Enemy ret = new Enemy(id, x, y);
		ret.isChaser = true;
		ret.value = (byte)hp;
		ret.isPlayerTarget = true;
		ret.isEnemyTarget = false;
		ret.reset();
		return ret;
	}
	
	void initChaser () {
		state = 0;
		currentFrames = leftStill;
		setFrame(0);
		hitsLeft = value;
		dir = 4;
		
		stateStamp = world.time;
		attackStamp = world.time;
	}
	
	void updateChaser (int delta) {
		switch (state) {
			case 0: //idle, watching left & right
				byte[] newFrames = currentFrames;
				// After 2000 ms idle, the chaser switches to the alert frames for the side it
				// faces and starts an attack.
				if (world.time - stateStamp >= idleTime) {
					if (dir == 4) {
						newFrames = leftAlert;
					}
					else if (dir == 8) {
						newFrames = rightAlert;
					}
					//start attacking
					state = 2;
					stateStamp = world.time;
					attackStamp = world.time;
				}
				else {
					//watch left or right
					if (world.player.baseX < posX) {
						dir = 4;
						newFrames = leftStill;
					}
					else if (world.player.baseX > posX) {
						dir = 8;
						newFrames = rightStill;
					}
				}
				//change frames if needed
				if (currentFrames != newFrames) {
					setFrames(newFrames);
					setFrame(0);
					currentFrames = newFrames;
				}
			break;
			case 1: //blinking
				// Ending the blink resets both stamps, so a full idle wait follows.
				if (world.time - blinkStamp >= blinkTime) {
					visible = true;
					state = 0;
					stateStamp = world.time;
					attackStamp = world.time;
				}
				else
					visible = !visible;
				break;
			case 2: { //attack
					// Every 200 ms the alert frames advance. Index 1 does nothing, index 2 throws,
					// and the wrap to 0 ends the attack, so each attack throws exactly one
					// projectile. Because stateStamp was set when the attack began, the next idle
					// phase waits only the rest of the 2000 ms.
					if (world.time - attackStamp >= attackInterval) {
						advanceFrame();
						if (frameIndex == 0) {
							state = 0;
						}
						else if (frameIndex == currentFrames.length - 1) {
							//create projectile
							Actor skull = Actor.createAttached((byte)30, this, posX, posY);
							// The projectile is centred horizontally on the chaser at its top and
							// thrown toward dir.
							skull.setPosition(posX + (width() - skull.width()) / 2,  posY);
							if (dir == 4)
								skull.setJump(-throwSpeed, true);
							else if (dir == 8)
								skull.setJump(throwSpeed, true);
						}
							
						attackStamp = world.time;
					}
				}
			break;
			
		}
	}
	
	static final Enemy createFlyer(byte id, int x, int y, int movement, int hp) {
		Enemy ret = new Enemy(id, x, y);
		ret.isFlyer = true;
		ret.kind = id;
		ret.startDir = movement;
		ret.value = (byte)hp;
		ret.isPlayerTarget = true;
		ret.isEnemyTarget = false;
		ret.reset();
		return ret;
	}
	
	void initFlyer () {
		flipStamp = world.time;
		hitsLeft = value;
		dir = startDir;
		//collision box
		int colW;
		if (kind == 14)
			colW = width() * 1 / 3;
		else
			colW = width() / 2;
		// The box starts on the sprite's right side. For example, with width 24 and kind 14, colW
		// is 8 and boxX is 16; the mirror below turns that into boxX 0.
		setBox(width() - colW, 0, colW, height());
		//pick frames from the wall beside the start cell
		int cellX = posX / 24;
		int cellY = posY / 24;
		// The wall beside the start cell sets wallDir and the frames; a wall on the left also
		// mirrors the box.
		if (world.isSolid((byte)4, cellX + 1, cellY)) {
			if (dir == 1) {
				currentFrames = turnRight;
			}
			else if (dir == 2) {
				currentFrames = walkRight;
			}
			wallDir = 4;
			setFrames(currentFrames);
		}
		else if (world.isSolid((byte)4, cellX - 1, cellY)) {
			if (dir == 1) {
				currentFrames = turnLeft;
			}
			else if (dir == 2) {
				currentFrames = walkLeft;
			}
			wallDir = 8;
			this.setFrames(currentFrames);
			transform(Sprite.TRANS_MIRROR_H);
		}
	}
	
	void updateFlyer (int delta) {
		if (waiting) { //blinking after being hit
			if (world.time - flipStamp >= 400) {
				visible = true;
				waiting = false;
			}
			else
				visible = !visible;
			return;
		}
	
		int cellX = posX / 24;
		int cellY = posY / 24;
		// Only at a cell-aligned posY does the flyer reverse: going down at a solid cell below,
		// going up at the top row or a solid cell above.
		if (posY % 24 == 0) {				
			//check for walls, turn up / down
			if (dir == 2) {
				if (world.isSolid((byte)0, cellX, cellY + 1)) {
					dir = 1;
				}				
			}
			else if (dir == 1) {
				if (cellY <= 0 || world.isSolid((byte)0, cellX, cellY - 1)) { //screen top or wall
					dir = 2;	
				}
			}
			//switch sides when the wall beside ends
			if (wallDir == 4) {
				if (!world.isSolid((byte)4, cellX + 1, cellY)) {
					wallDir = 8;
				}
			}
			else if (wallDir == 8) {
				if (!world.isSolid((byte)4, cellX - 1, cellY)) {
					wallDir = 4;
				}					
			}
		}
		//find animation frames based on direction
		byte[] newFrames = null;
		// Moving up uses the turn frames and moving down the walk frames, picked by wall side.
		if (wallDir == 4) {
			if (dir == 1) {
				velY = (short)-flySpeed;
				newFrames = turnRight;
			}
			else if (dir == 2) {
				velY = flySpeed;
				newFrames = walkRight;
			}
		}
		else if (wallDir == 8) {
			if (dir == 1) {
				velY = (short)-flySpeed;
				newFrames = turnLeft;
			}
			else if (dir == 2) {
				velY = flySpeed;
				newFrames = walkLeft;
			}
		}
		//animate
		if (currentFrames != newFrames) {
			setFrames(newFrames);
			currentFrames = newFrames;
			setFrame(0);
			flipStamp = world.time;
		}
		else {
			// Frames advance every 200 ms unless the sequence changed.
			if (world.time - flipStamp >= 200) {
				advanceFrame();
				flipStamp = world.time;
			}
		}
		//move
		fixedX += velX;
		fixedY += velY;
		posX = (short)(fixedX >> 4);
		posY = (short)(fixedY >> 4);
	}
	
	static final Enemy createBouncer(byte id, int x, int y, int hp) {
		Enemy ret = new Enemy(id, x, y);
		ret.isBouncer = true;
		// The frame pair is bouncerFrames[id - 15], so ids 15 to 17 select the three pairs.
		ret.setFrames(Enemy.bouncerFrames[id - 15]);
		ret.value = (byte)hp;
		ret.isPlayerTarget = true;
		ret.isEnemyTarget = false;
		ret.reset();
		return ret;
	}
	
	void initBouncer () {
		state = 0;
		waiting = false;
		hitsLeft = value;
		flipStamp = world.time;
	}
	
	void updateBouncer(int delta) {
		switch (state) {
		case 0: //idle
			// After 1000 ms on the ground, the bouncer launches upward.
			if (world.time - flipStamp >= 1000) {
				velY = (short)(-bounceJump);
				state = 1;
				flipStamp = world.time;
			}
		break;
		case 1: { //jumping
				// Unlike the other kinds, the bouncer keeps moving while it blinks for 200 ms.
				if (waiting) { //blinking after being hit
					if (world.time - flipStamp >= 200) {
						waiting = false;
						visible = true;
					}
					else
						visible = !visible;
				}
				velY += gravity;
				fixedY += velY;
				posY = (short)(fixedY >> 4);
				// On landing the bouncer snaps to startY and resyncs fixedY (posY 100 gives 1600),
				// then the idle wait restarts.
				if (posY >= startY) { //landed
					posY = startY;
					fixedY = (short)(posY << 4);
					state = 0;
					flipStamp = world.time;
				}
				//set frame based on velocity
				if (velY <= 0) { // going up
					setFrame(0);
				}
				else {
					setFrame(1);
				}
			}
		break;
		}
	}
}
