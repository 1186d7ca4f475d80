import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an Image with a frame size and a source offset. Images loaded by file name are shared
 * through the static cache.
 */
public final class FrameImage {

    public static Hashtable cache = new Hashtable();

    public Image image;

    private boolean isCopy;

    public short frameWidth, frameHeight;

    private short srcX, srcY;
    /**
     * Slices image into 'frameWidth x frameHeight' cells 
     * @param imgCopy
     * @param frameCol is column in the imgCopy
     * @param frameRow is row in the imgCopy 
     * @param frameWidth
     * @param frameHeight
     */
    public FrameImage(FrameImage imgCopy, int frameCol, int frameRow,
            int frameWidth, int frameHeight) {
        this.frameWidth = (short)frameWidth; 
        this.frameHeight = (short) frameHeight;
        // Pixel offset of the cell. Column 2 with 16-pixel frames gives srcX 32.
        srcX = (short) (frameCol * frameWidth);
        srcY = (short) (frameRow * frameHeight);
        image = imgCopy.image;
        isCopy = true;
    }
    
    /**
     * Copies every field of dup and shares the same Image object.
     */
    public FrameImage(FrameImage dup, int transform)
    {
    	this.image = dup.image;
        this.frameWidth = dup.frameWidth;
        this.frameHeight = dup.frameHeight;
        this.srcX = dup.srcX;
        this.srcY = dup.srcY;
        this.isCopy = dup.isCopy;
    }
    /**
     * This constructor will take full image as it is and set frameWidth, frameHeight same as image
     * @param fileName
     * @throws Exception
     */
    public FrameImage(String fileName) throws Exception {
        try {
            // The cache key is the file name, so repeated loads return the same Image.
            image = (Image) cache.get(fileName);
            if (image == null) {
                image = Image.createImage("/res/" + fileName);
                cache.put(fileName, image);
            }
        } catch (Exception e) {
            throw e;
        }
        frameWidth = (short) image.getWidth();
        frameHeight = (short) image.getHeight();
        isCopy = false;

    }

    /**
     * This constructor will take full image as it is and set frameWidth, frameHeight same as image
     * @param fileName
     * @throws Exception
     */
    public FrameImage(String fileName, boolean nc) throws Exception{
            // This constructor bypasses the cache, so each call creates a new Image.
            image = Image.createImage("/res/" + fileName);
        frameWidth = (short) image.getWidth();
        frameHeight = (short) image.getHeight();
        isCopy = false;
    }

    public final void draw(Graphics g, int x, int y) {
        // Draws only when the frame rectangle, taken from its top-left corner, overlaps the
        // screen.
        if (x < GameCanvas.screenWidth && x + frameWidth >= 0
                && y < GameCanvas.screenHeight && y + frameHeight >= 0) {
            g.drawRegion(image, srcX, srcY, frameWidth, frameHeight, 0, x, y, Graphics.TOP|Graphics.LEFT);
        }
    }

    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        if (x < GameCanvas.screenWidth && x + frameWidth >= 0
                && y < GameCanvas.screenHeight && y + frameHeight >= 0) {
            g.drawImage(image, x, y, anchor);
        }
    }

}
