import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

class Sprite {

	public static final int TRANS_MIRROR_V = 0x0002;
	public static final int TRANS_MIRROR_H = 0x0001;
	public static final int TRANS_FLIP = 0x0003; //flip both horizontally, vertically
	public static final int TRANS_ROT90 = 0x0010;
	public static final int TRANS_ROT180 = 0x0011;
	public static final int TRANS_ROT270 = 0x0012;
	public static final int TRANS_NONE = 0;
	
   public FrameImage[] images;
   private byte[] sequence;
   public short frameIndex = 0;
   public short baseX = 0;
   public short baseY = 0;
   public boolean visible = true;
   protected short layer = 0;
   
   public int boxX, boxY, boxW, boxH;
      
	/*
	  Sprite file format, one byte each:
	  number of frames
	  cell width
	  cell height
	  then for every frame:
	  image index
	  transform type
	*/
	Sprite (String name) throws Exception {
		InputStream manFile = GameCanvas.openResource(name + ".sprite");
		//read general info
		byte framesCount = (byte)manFile.read();
		byte cellWidth = (byte)manFile.read();
		byte cellHeight = (byte)manFile.read();
		images = new FrameImage[framesCount];
		//read & split sheet
		FrameImage[] elements = new FrameImage[framesCount];
		// The sheet is cut row-major into cellWidth-by-cellHeight cells. Any exception, including a
		// sheet with more cells than framesCount, falls back to one file per frame. A frame file
		// that fails to load leaves that entry and all later ones null.
		try {
			FrameImage sheet = new FrameImage(name + ".png");
			int cellsHorz = sheet.frameWidth / cellWidth;
			int cellsVert = sheet.frameHeight / cellHeight;
			int index = 0;
			for (int y = 0; y < cellsVert; y++) {
				for (int x = 0; x < cellsHorz; x++) {
					elements[index] = new FrameImage(sheet, x, y, cellWidth, cellHeight);
					index++;
				}
			}
		}
		catch (Exception e) { //try to load each individual frame, when not nexisting
			try {
				for (int i = 0; i < framesCount; i++) {
					elements[i] = new FrameImage(name + "_" + i + ".png");
				}
			}
			catch (Exception ee) {}
		}
		//read frames & transformations
		for (int i = 0; i < framesCount; i++) {
			int index = manFile.read();
			int transform = manFile.read();
			if (transform == TRANS_NONE)
				images[i] = elements[index];
			else {
				System.out.println("e");
				images[i] = new FrameImage(elements[index], transform);
			}
		}

		manFile.close();
				
		//animation sequence, default is frame0, frame1, frame2... 
		sequence = new byte[framesCount];
		for (byte i = 0; i < framesCount; i++)
			sequence[i] = i;
		boxX = 0;
		boxY = 0;
		boxW = cellWidth;
		boxH = cellHeight;
	}

	/**
	 * The copy shares the images and sequence arrays with ori.
	 */
	Sprite (Sprite ori, short layer) {
		images = ori.images;
		sequence = ori.sequence;
		frameIndex = ori.frameIndex;
		baseX = ori.baseX;
		baseY = ori.baseY;
		visible = ori.visible;
		boxX = ori.boxX;
		boxY = ori.boxY;
		boxW = ori.boxW;
		boxH = ori.boxH;
		this.layer = layer;
	}
	
	/**
	 * Each value is truncated to a byte, so 200 becomes -56.
	 */
	void setBox (int x, int y, int w, int h) {
		boxX = (byte)x;
		boxY = (byte)y;
		boxW = (byte)w;
		boxH = (byte)h;
	}
	
	/**
	 * Only the collision box changes, never the image. Type 8 mirrors it vertically and type 16
	 * swaps its axes.
	 */
	void transform (int type) {
		if (type == 4) {			
			int newBoxX = width() - boxY - boxH;
			int newBoxY = height() - boxX - boxW;
			boxX = newBoxX;
			boxY = newBoxY;
			int swap = boxW;
			boxW = boxH;
			boxH = swap;
		}
	else 	if (type == 8) {
			boxY = height() - boxY - boxH;
		}
	else	if (type == 16) { //swap axes
			int newBoxX = boxY;
			int newBoxY = boxX;
			boxX = newBoxX;
			boxY = newBoxY;
			int swap = boxW;
			boxW = boxH;
			boxH = swap;
		}
	else	if (type == Sprite.TRANS_MIRROR_H) {
			// E.g. width 24, boxX 16, boxW 8 gives boxX 0.
			boxX = (byte)(width() - boxX - boxW );
		}
	else
			if (type == Sprite.TRANS_MIRROR_V) {
			boxY = (byte)(height() - boxY - boxH);
			}
	}
	
	boolean overlaps(Sprite other) {
		int left = baseX  + boxX;
		int top = baseY + boxY;
		int otherLeft = other.baseX + other.boxX;
		int otherTop = other.baseY + other.boxY;

		// Boxes that only touch along an edge do not overlap.
		if (top >= otherTop + other.boxH || top + boxH <= otherTop) //above or below
			return false;
		else if (left >= otherLeft + other.boxW || left + boxW <= otherLeft) //left or right
			return false;
		else
			return true;
	}

	short frameCount() {
		return (short)sequence.length;
	}

	/**
	 * Size comes from frame 0, so all frames must share one size.
	 */
	short width() {
		return (short)images[0].frameWidth;
	}

	short height() {
		return (short)images[0].frameHeight;
	}

	void setFrame(int newFrameIndex) {
		// The index is truncated to a byte first, so indices above 127 wrap.
		frameIndex = (short)((byte)newFrameIndex);
	}
	
	void setPosition(int newX, int newY) {
		baseX = (short)newX;
		baseY = (short) newY;
	}

	void advanceFrame() {
		frameIndex++;
		if (frameIndex >= sequence.length)
			frameIndex = 0;
	}

	/**
	 * The array is kept as given, not copied, and playback restarts at its first entry.
	 */
	void setFrames(byte[] newSequence) {
		this.sequence = newSequence;
		frameIndex = 0;
	}

	void draw(Graphics g, int offx, int offy) {
		if (visible) {
			int posX = baseX + offx;
			int posY = baseY + offy;
			// Sequence entries are indices into images.
			images[sequence[frameIndex]].draw(g, posX, posY);
		}
	}
}
