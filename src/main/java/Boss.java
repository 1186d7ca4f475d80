import javax.microedition.lcdui.Graphics;

public final class Boss extends Actor
{
	
	
	
	public static final int SPEED = GameCanvas.scaleValue(64);

	/**
	 * In each pose, the first pair is the head offset from the start point and the next four are
	 * body-part offsets. SEQUENCE, ATTACK_FRAMES and SHOOT_FRAMES index these six poses.
	 */
	public static short[][][] POSES = {
		{ { 0, -70 }, { 32, -53 }, { 40, -40 }, { 52, -32 }, { 64, -25 } },
		{ { 0, -55 }, { 32, -43 }, { 42, -31 }, { 54, -19 }, { 66, -17 } },
		{ { 0, -33 }, { 34, -25 }, { 48, -15 }, { 62, -8 }, { 76, -6 } },
		{ { 0, 0 }, { 36, 5 }, { 52, 5 }, { 64, 5 }, { 78, 5 } },
		{ { 5, 5 }, { 40, 5 }, { 55, 6 }, { 66, 10 }, { 80, 8 } },
		{ { 0, 32 }, { 34, 30 }, { 48, 26 }, { 62, 18 }, { 76, 17 } } };

	public static final byte[] SEQUENCE = { 2, 1, 0, 0, 1, 2, 4, 5, 5, 4 };
	public static final byte[] ATTACK_FRAMES = { 0, 5 };
	public static final byte[] SHOOT_FRAMES = { 2, 3 };

	public short poseTimer;
	private byte poseIndex, nextPose;

	public byte[] poseSequence = SEQUENCE;

	private long stateTime, attackTime, shootTime, hitTime;

	private boolean isHit = false;
	public boolean fightStarted;
	public int hitsLeft;
	public int phase;
	public byte state;

	public Sprite[] bodyParts;

	public Boss(int x, int y, int health)
	{
		super((byte) 25, 0, 5, x, y);
		// Two hits per health point, so health 3 takes 6 hits.
		hitsLeft = health * 2;
		state = 0;
		poseIndex = 0;
		nextPose = 1;
		setPosition(POSES[poseSequence[poseIndex]][0][0] + x, POSES[poseSequence[poseIndex]][0][1] + y);

		bodyParts = new Sprite[4];
		for (int i = 0; i < bodyParts.length; i++)
		{
			bodyParts[i] = new Sprite(world.loadSprite((byte) 26), (short) 0);
			bodyParts[i].setPosition(POSES[poseSequence[poseIndex]][i + 1][0] + x, POSES[poseSequence[poseIndex]][i + 1][1] + y);
		}

		isPlayerTarget = true;
		isEnemyTarget = false;
	}

	public final void think(int dir)
	{
		if (!fightStarted)
		{
			if (posX - world.player.posX <= world.viewWidth)
			{
				// Meeting either condition starts the fight once. After that, fightStarted stays
				// true and this block is skipped.
				if ( -world.cameraX >= posX - 130 || world.viewWidth - world.cameraX - posX >= width() + bodyParts[0].width() * 3 / 2)
				{
					new Bullet((byte) 25, posX, posY, 5, true);
					world.cameraLocked = true;
					fightStarted = true;
					setFrame(1);
					state = 5;
					return;
				}
				// don't try to go back
				world.player.setInput(8);
			}
			return;
		}

		if (state == 5)
		{
			// State 5 waits for world.activeDialog to clear. The first pass resets the player, and later
			// passes return to state 0 after 500.
			if (world.activeDialog == null)
			{
				if (phase == 0)
				{
					setFrame(0);
					setPoseSequence(SEQUENCE);
					world.player.clearInput();
					phase = 1;
					stateTime = world.time;
				}
				else if (world.time - stateTime >= 500)
				{
					state = 0;
					stateTime = attackTime = shootTime = hitTime = world.time;
				}
			}
			return;
		}

		// The boss blinks for 500 time units after a hit.
		if (isHit)
			if (world.time - hitTime >= 500)
			{
				isHit = false;
				visible = true;
			}
			else
				visible = !visible;

		// animation
		if (poseSequence != null)
		{
			poseTimer++;
			// The boss moves to the next pose every 6 ticks. In between, positions are
			// interpolated linearly: at poseTimer 3 the motion from x 0 to 32 is at 16.
			if (poseTimer >= 6)
			{
				poseIndex = nextPose;
				nextPose++;
				if (nextPose >= poseSequence.length)
					nextPose = 0;
				poseTimer = 0;
				posX = POSES[poseSequence[poseIndex]][0][0] + startX;
				posY = POSES[poseSequence[poseIndex]][0][1] + startY;
				for (int i = 0; i < bodyParts.length; i++)
					bodyParts[i].setPosition(POSES[poseSequence[poseIndex]][i + 1][0] + startX, POSES[poseSequence[poseIndex]][i + 1][1] + startY);
			}
			else
			{
				// interpolation between poseIndex and nextPose
				posX = (POSES[poseSequence[nextPose]][0][0] - POSES[poseSequence[poseIndex]][0][0]) * poseTimer / 6 + POSES[poseSequence[poseIndex]][0][0] + startX;
				posY = (POSES[poseSequence[nextPose]][0][1] - POSES[poseSequence[poseIndex]][0][1]) * poseTimer / 6
						+ POSES[poseSequence[poseIndex]][0][1] + startY;

				for (int i = 0; i < bodyParts.length; i++)
					bodyParts[i].setPosition((POSES[poseSequence[nextPose]][i + 1][0] - POSES[poseSequence[poseIndex]][i + 1][0]) * poseTimer / 6
							+ POSES[poseSequence[poseIndex]][i + 1][0] + startX, (POSES[poseSequence[nextPose]][i + 1][1] - POSES[poseSequence[poseIndex]][i + 1][1])
							* poseTimer / 6 + POSES[poseSequence[poseIndex]][i + 1][1] + startY);
			}
		}

		switch (state)
		{
		case 0: // attack
				// aim at player
			int py = world.player.posY;
			// Attack when the boss is within 15 pixels of the player vertically and 500 has
			// passed, or on entering pose 0 or 5.
			if ((world.time - attackTime >= 500 && posY > py - 15 && posY < py + 15)
							|| (poseTimer == 0 && (poseSequence[poseIndex] == 0 || poseSequence[poseIndex] == 5)))
			{
				// A null poseSequence freezes the pose while state 1 waits.
				poseSequence = null;
				state = 1;
				setFrame(1);
				attackTime = world.time;
			}

			// Shooting starts at most every 10000, and only when the current SEQUENCE slot holds
			// pose 2.
			if (SEQUENCE[poseIndex] == SHOOT_FRAMES[0] && world.time
					- shootTime >= 10000)
			{
				state = 2;
				setFrame(1);
				setPoseSequence(SHOOT_FRAMES);
				shootTime = world.time;
			}
			break;

		case 1: // attack
			if (world.time - attackTime >= 500)
			{
				Actor a = Actor.createAttached((byte) 31, this, posX,
						posY + 4);
				a.setJump(-SPEED, false);
				state = 0;

				poseSequence = SEQUENCE;
				setFrame(0);

				attackTime = world.time;
			}
			break;

		case 2: // shoot
			if (poseSequence == SHOOT_FRAMES)
			{
				// back to reload complete
				if (world.time - shootTime >= 600)
				{
					setPoseSequence(ATTACK_FRAMES);
					// A random frame phase and attack delay spread the volley timing.
					poseTimer = (short) (Math.abs(world.random.nextInt()) % 6);
					attackTime = world.time
							- Math.abs(world.random.nextInt()) % 800;
				}
			}
			else
			{
				if (world.time - attackTime >= 800)
				{
					Actor a = Actor.createAttached((byte) 31, this,
							posX, posY + 4);
					// Negative velocity sends the bullet left, at 1.5 times the normal speed
					// during a volley.
					a.setJump(-SPEED * 3 / 2, false);
					attackTime = world.time;
				}

				if (world.time - shootTime >= 6000)
				{
					// return to normal
					state = 0;
					setFrame(0);
					poseSequence = SEQUENCE;
					shootTime = world.time;
					attackTime = world.time;
				}
			}
			break;

		case 3: // death: fall until near the ground
			posY += 2;
			for (int i = 0; i < bodyParts.length; i++)
				bodyParts[i].setPosition(bodyParts[i].baseX, bodyParts[i].baseY + 2);
			if (world.time - stateTime >= 300)
			{
				stateTime = world.time;
			}

			// The fall ends at the bottom of the map and moves to state 4.
			if (posY >= world.numCellsY * world.tileHeight)
			{
				state = 4;
				stateTime = world.time;
			}
			break;

		case 4: // wait until the death animation finishes
			if (world.time - stateTime >= 1000) world.gameState = 3;
			break;

		default:
		}

		// collision with player
		if (overlaps(world.player))
		{
			world.player.onHit(posX, posY);
			System.out.println("BossDragon collid......");
		}
	}

	/**
	 * With a one-entry array, nextPose wraps to 0 so the pose repeats.
	 */
	void setPoseSequence(byte[] poseSequence)
	{
		poseTimer = 0;
		this.poseSequence = poseSequence;
		poseIndex = 0;
		nextPose = 1;
		if (nextPose >= poseSequence.length) nextPose = 0;
	}

	public final void draw(Graphics g, int x, int y)
	{
		for (int i = 0; i < bodyParts.length; i++)
			bodyParts[i].draw(g, x, y);
		super.draw(g, x, y);
		if (world.activeDialog != null) world.activeDialog.draw(g, x, y);
	}

	public final void onHit(int hitX, int hitY)
	{
		// The boss can be damaged only while frameIndex is 1 and it still has hits left. Each
		// accepted hit removes exactly one from hitsLeft.
		if (super.frameIndex == 1 && hitsLeft > 0)
		{
			hitsLeft--;
			if (hitsLeft <= 0)
			{
				world.addScore(5000);
				state = 3;
				poseSequence = null;
			}

			isHit = true;
			hitTime = world.time;
		}
	}

}
