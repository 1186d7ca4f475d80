/*
 * Shows a note as a paged text popup: an idle note draws a bobbing arrow until a non-invulnerable
 * player overlaps it, then it becomes world.activeDialog and each key press turns one page until
 * the last page closes it. The constructor fixes the page layout from the font's baseline height
 * and a 52-pixel text area, and think and draw share firstLine.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class Bullet extends Actor {

	private String text;
	//paged version
	private short firstLine = 0;
	private String[] lines;
	int linesPerPage;
	int lineGap = 3;
	private boolean triggered = false;
	private boolean showing = false;
	private boolean closeWhenDone = false;
	private Font font = GameCanvas.defaultFont;
	int topMargin;
	int arrowBob;
	int arrowTimer;
	
	/**
	 * With show true the popup opens at once, the sprite itself is never drawn and the actor
	 * deactivates after the last page; otherwise the frame is id minus 20.
	 */
	public Bullet (byte id, int x, int y, int index, boolean show) {
	super(id, 0, 5, x, y);
	if (show) {
		this.closeWhenDone = show;
		showing = true;
		triggered = true;
	}
	else {
		setFrame(id - 20);
	}
	text = TextTable.getText(index);
	isPlayerTarget = false; //cannot be hit
	isEnemyTarget = false;
	
	//paged version	
	int lineHeight = font.getBaselinePosition();
	int popupHeight = (52 - lineGap);
	// With a baseline of 12: 49 / 15 gives 3 lines, the gap grows to (52 - 36) / 4 = 4, and
	// topMargin is (52 - 36 - 8) / 2 = 4.
	linesPerPage = popupHeight / (lineHeight + lineGap);
	lineGap = (52 - linesPerPage * lineHeight) / ( linesPerPage + 1);
	topMargin = (52 - linesPerPage * font.getBaselinePosition() - (linesPerPage - 1) *  lineGap) / 2 ;		
	lines = GameWorld.wrapText(text, GameCanvas.playBottom - 14 -topMargin * 2, font);
	
	}
	
	public void think (int delta) {
		//text popup ?
		if (showing) { //showing, wait for next key press
			if (world.activeDialog != this)
				world.activeDialog = this;
			if (GameScreen.canvas.keyState != 0) {
				short nextLine = (short)(firstLine + linesPerPage);
				// When the next page would start past the last wrapped line, the popup closes
				// instead.
				if (nextLine >= lines.length) {
					//nothing more, remove note
					world.activeDialog = null;
					showing = false;
					if (closeWhenDone)
						deactivate();
				}
				else {
					firstLine = nextLine;
				}
				GameScreen.canvas.keyState = 0; //ignore further input events
			}
		}
		else if (!triggered) {
			if (!world.player.invulnerable && overlaps(world.player)) { //collide with player?
				world.activeDialog = this;
				triggered = true;
				showing = true;
				GameScreen.canvas.keyState = 0; //ignore further input events
			}
			// arrowBob flips between 0 and 1 every 5 think calls, moving the arrow by one pixel.
			if (--arrowTimer <= 0) {
				if (arrowBob == 0)
					arrowBob = 1;
				else
					arrowBob = 0;
				arrowTimer = 5;
			}
		}
	}
	
	public void draw (Graphics g, int offX, int offY) {
		if (!closeWhenDone)
			super.draw(g, offX, offY);
		//not yet opened, draw arrow
		if (!triggered) {
			world.infoBubble.draw(g, baseX + offX, baseY + offY - world.infoBubble.frameHeight + arrowBob);
		}
		//show text popup
		if (showing) {
			g.setColor (0x555555);
			g.fillRect(5, 40, GameCanvas.playBottom, 66);
			g.setColor(0xffffff);
			g.drawRect(5, 40, GameCanvas.playBottom, 66);
			g.setClip(0, 0, world.width, world.height);
			
			g.setFont(font);
			g.setColor(0xffffffff);
			
			int lastLine = firstLine + linesPerPage;
			if (lastLine >=lines.length)
				lastLine =  lines.length;
			int line = 40 + topMargin + 7;			
			for (int i = firstLine; i < lastLine; i++) {
				g.drawString(lines[i], 12 + topMargin, line, Graphics.LEFT | Graphics.TOP);
				line += font.getBaselinePosition() + lineGap;
			}
			Menu.backImage.drawAnchored(g, 1, world.height - 2, Graphics.BOTTOM | Graphics.LEFT);	
		}
	}
}
