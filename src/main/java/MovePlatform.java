/**
 * Moves a platform back and forth with an oscillating velocity kept in fixed point (pixels << 4).
 * Each think adds the step dx/dy to velX/velY, reverses the step once the speed's magnitude
 * reaches range, then converts fixedX/fixedY back to posX/posY. reset restores range and steps
 * from the values computed at construction and stops the platform. The platforms held as
 * world.startBoat and world.endBoat get extra handling: startBoat pushes forward until a solid
 * tile lies ahead and then drops the player off, and endBoat moves on and shows a message while
 * touching the player.
 */
public final class MovePlatform extends Actor {

    public int range;

    public int dx, dy;

    public int amplitudeX, amplitudeY;

    public int initialRange;

    public MovePlatform(int x, int y, int mx, int my, int range) {
        super((byte) 24, 5, 0, x, y);
        // The shift puts range in the same fixed-point units as velX and velY, which it is
        // compared against.
        initialRange = GameCanvas.scaleValue(range << 4);
        amplitudeX = (short) GameCanvas.scaleValue(mx << 2);
        amplitudeY = (short) GameCanvas.scaleValue(my << 2);
        world.platforms.add(this);

        isPlayerTarget = true;
        isEnemyTarget = true;
        reset();
    }

    public final void reset() {
        super.reset();
        range = initialRange;
        dx = amplitudeX;
        dy = amplitudeY;

        velX = velY = 0;
    }

    public final void think(int dir) {
    	int x, y;
    	if (this == world.startBoat) {
            y = (posY + height()) / 24;
            x = (posX + width()) / 24;

            // Checks the tile column just right of the platform, at the rows of its bottom and top
            // edges, with tiles 24 pixels wide.
            if (world.isSolid((byte) 0, x+1, y) || world.isSolid((byte) 0, x+1, posY / 24)) {
                // blocked: drop the player off the platform
                world.startBoat = null;
                world.player.clearInput();
                world.player.facing = 8;
                world.player.state = 1;
                world.player.velX = world.player.walkSpeed;
                world.player.velY = (short) -Physics.maxVelocity;

                world.player.jumpCharges -= 1;
                // Refresh platform's position
                this.startX = this.posX;
                this.startY = this.posY;

                this.velX = 0;
            } else {

                // 16 fixed-point units is one pixel per tick before dx is added below.
                velX = 16;
            }
        } else if (this == world.endBoat && overlaps(world.player)) {
        	System.out.println("MovePlatform  colliding...");
            velX = 16;

            world.player.setInput(0);
            world.showMessage(TextTable.getText(50));
        }
        velX += dx;
        velY += dy;

        if (Math.abs(velX) >= range) {
            dx = -dx;
        }
        if (Math.abs(velY) >= range) {
            dy = -dy;
        }

        fixedX += velX;
        fixedY += velY;
        posX = (short) (fixedX >> 4);
        posY = (short) (fixedY >> 4);
        
    	
    }

}
