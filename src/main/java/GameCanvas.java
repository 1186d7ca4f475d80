/*
 * Runs a full-screen MIDP canvas with its own thread: the constructor starts the thread, and run
 * loads the menu, clears the loading flag, then calls update on the current GameScreen about every
 * 60 ms until stopLoop clears loopActive. After the loop ends, run stops audio, lets the stage
 * leave and destroys the MIDlet. Paint and key events are forwarded to the same current stage, and
 * key presses build up as bit masks in keyState, which show, hide and stage changes clear. Static
 * flags such as paused, hasError and errorText are shared between the loop thread and the event
 * and paint callbacks, alongside helpers for fonts, sound gating, record storage and resource
 * loading.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * When true, playSound honours the channel switches; when false, every requested sound plays.
   */
  public static boolean gameReady = true;
  
  public static final int[] colors = { 0x080A54, 0x502514, 0x5B3114 };

  /**
   * defaultFont is the same Font object as plainFont, so their metrics below are equal.
   */
  public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), defaultFont = plainFont, boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  
  /**
   * Each line spacing is the font's baseline plus 4 pixels of gap.
   */
  public static final int plainBaseline = plainFont.getBaselinePosition(),
  plainLineSpacing = plainBaseline + 4,
  defaultBaseline = defaultFont.getBaselinePosition(),
  defaultLineSpacing = defaultBaseline + 4,  
  boldBaseline = boldFont.getBaselinePosition(), 
  boldLineSpacing = boldBaseline + 4; 
  
  public static int playBottom = 230;
  public static int screenWidth, screenHeight;

  public MIDlet midlet;
  private static Display display;
  private boolean loopActive = true;
  public boolean showLoading = true;
  private GameScreen currentStage;
  public int keyState = 0;
  private FrameImage[] digitSprites;

  public static boolean[] channelEnabled = { true, true };
  public String[] menuLabels;
  /**
   * Set by showDisplayable just before another Displayable replaces this canvas, so hideNotify can
   * tell a deliberate switch from an interruption; hideNotify resets it each time.
   */
  public boolean switchingAway;
  /**
   * Set when the canvas is hidden by something other than showDisplayable; while set, the loop
   * skips update, paint shows a pause text and only the star key clears it.
   */
  public static boolean paused;
  public static boolean hasError = false;
  public static String errorText = "";
  /**
   * Milliseconds the last update call took, used to shorten the following sleep.
   */
  public int frameTime;

  public static String[] soundNames = {
    "menuSound", "eatFruit", "die" };

  /**
   * Indexed by sound id in playSound: ids 10 and 11 are type 1, ids 0 to 9 type 0.
   */
  public static final byte[] soundTypeFlags = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};

  public static SoundPlayer audioManager;

  public final String getKeyHelp()
  {
    return TextTable.getText(53);
  }

  /**
   * Screen size is fixed at 240x320 rather than read from the canvas; any exception is printed and
   * not rethrown.
   */
  public GameCanvas(MIDlet midlet)
  throws Exception
  {
    try
    {
      super.setFullScreenMode(true);
      
      this.midlet = midlet;

      display = Display.getDisplay(midlet);

      screenWidth = 240;
      screenHeight = 320;

      // Derived from the width, so 240 - 10 gives 230, the same as the initial value.
      playBottom = screenWidth - 10;

      // Screens reach the canvas through this static, so it is set before the thread can start
      // loading them.
      GameScreen.canvas = this;
      new Thread(this).start();
    }catch(Exception e){
    	System.out.println("err12:");
    	e.printStackTrace();
    }
  }

  public final void initGame()
  throws Exception
  {
    System.out.println("init game........................................");
    

    menuLabels = new String[] { TextTable.getText(28)
    ,TextTable.getText(29)
    };

    audioManager = new SoundPlayer(this);
    SoundPlayer.loadSounds();

    // The frames are indexed by digit value, which drawDigits relies on.
    Sprite sprite = new Sprite("numbers");
    digitSprites = sprite.images;

    GameWorld world = new GameWorld();
    world.load();

    System.out.println("init game........................................ok");
    
    // The world becomes the stage only after load returns without throwing.
    currentStage = world;
  }

  /**
   * Multiplies by 1.5 with an arithmetic shift, rounding toward minus infinity: 10 gives 240 >> 4
   * = 15, 7 gives 168 >> 4 = 10, -7 gives -168 >> 4 = -11.
   */
  public static final int scaleValue(int value) {
    return value * 24 >> 4;
  }

  /**
   * Each store holds one record: the first save adds it as record 1 and later saves overwrite
   * record 1. The finally block closes the store even when the write fails.
   */
  public final void saveRecord(String name, byte[] data)
  throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
    } finally {
      store.closeRecordStore();
    }
  }

  public final byte[] loadRecord(String name)
  throws Exception
  {
    // Opened without create, so a store that was never saved makes this throw instead of returning
    // null.
    RecordStore store = RecordStore.openRecordStore(name, false);
    try {
      return store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }

  public final void showNotify()
  {
    keyState = 0;
    if (currentStage != null)
      currentStage.enter();
  }

  /**
   * An interruption pauses the game and calls onFocus(true); a switch made through showDisplayable
   * calls onFocus(false) and does not pause.
   */
  public final void hideNotify()
  {
    keyState = 0;
    if (currentStage != null)
    {
      if (!switchingAway) {
        paused = true;
        currentStage.onFocus(true);
      } else {
        currentStage.onFocus(false);
      }
    }
    switchingAway = false;
  }

  public final int textWidth(String text)
  {
    // Assumes 8 pixels per character for any font, the same advance drawDigits uses.
    return text.length() * 8;
  }

  /**
   * Each character must be '0' to '9'; "305" draws frames 3, 0 and 5 at x, x+8 and x+16, while a
   * '-' gives index -3 and throws.
   */
  public final void drawDigits(Graphics g, String digits, int x, int y) {
    int i = 0; int length = digits.length(); int digitX = x;
    while (i < length) {
      digitSprites[(digits.charAt(i) - '0')].draw(g, digitX, y);
      digitX += 8; i++;
    }
  }

  /**
   * A black copy one pixel down and to the right, then white text over it.
   */
  public static final void drawShadowedText(Graphics g, String text, int x, int y, int anchor) {
    g.setColor(0);
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(16777215);
    g.drawString(text, x, y, anchor);
  }

  public static final void drawFadedText(Graphics g, String text, int x, int y, int anchor, int fade, int fromColor, int toColor) {
    // Precedence groups each channel as ((c >> fade) + base) << shift. From fade = 24 upward the
    // shifted terms are 0, leaving channels 158, 142, 117.
    g.setColor((16777057 >> fade) + 158 << 16 | (16777076 >> fade) + 142 << 8 | (16777098 >> fade) + 117);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Dereferences currentStage, so a stage must already be set; the old stage gets onFocus(false)
   * before the new one enters.
   */
  public final void setStage(GameScreen stage) {
    keyState = 0;
    currentStage.onFocus(false);
    stage.enter();
    currentStage = stage;
  }

  public final void showDisplayable(Displayable d)
  {
    // Does nothing when d is already showing; switchingAway is raised only when leaving this
    // canvas.
    Displayable current = display.getCurrent();
    if (current != d)
    {
      if (current == this) {
        switchingAway = true;
      }
      display.setCurrent(d);
    }
  }

  /**
   * A GameScreen is shown by making it the stage with this canvas current.
   */
  public final void showDisplayable(GameScreen screen)
  {
    setStage(screen);
    showDisplayable(this);
  }

  public final void repaintNow() {
    this.repaint();
    // serviceRepaints blocks until the pending paint has finished.
    this.serviceRepaints();
  }

  public final void paint(Graphics g)
  {
	  try{
		  if (showLoading)
		  {
			  try
			  {
				  g.setColor(0xFFFFFF);
				  g.fillRect(0, 0, screenWidth, screenHeight);
				  g.setFont(boldFont);
				  g.setColor(0);
				  // Before the text table is loaded, a built-in loading string is drawn instead.
				  if ( TextTable.texts != null )
				  {
					  // Anchor 17 is HCENTER | TOP.
					  g.drawString(TextTable.getText(51), screenWidth / 2, screenHeight / 2, 17);
				  }else g.drawString("游戏装载中...", screenWidth / 2, screenHeight / 2, 17);

				  g.setColor(0);
				  g.setClip(0, 0, 176, 208);
			  }
			  catch (Exception e) {
				  System.out.println("curGameStage.paintScreen(g) err:");
				  e.printStackTrace();
				  hasError = true;
				  errorText = ("p:" + e.toString());
				  repaintNow();
			  }
		  }
		  else if (paused)
		  {
			  g.setFont(boldFont);
			  g.setColor(0);
			  g.fillRect(0, 0, screenWidth, screenHeight);
			  g.setColor(0xFFFFFF);
			  // Subtraction binds before the shift, so the y is (screenHeight - boldBaseline) / 2.
			  g.drawString(TextTable.getText(57), screenWidth >> 1, screenHeight - boldBaseline >> 1, 
					  17);
		  }
		  else
		  {
			  try
			  {
				  currentStage.paint(g);
				  if (hasError)
				  {
					  g.setColor(0);
					  g.setClip(0, 0, 176, 208);
					  // Anchor 20 is LEFT | TOP; the last error is drawn over the stage each frame
					  // once hasError is set.
					  g.drawString(errorText, 0, 40, 20);
				  }
			  }
			  catch (Exception e) {
				  System.out.println("curGameStage.paintScreen(g) err:");
				  e.printStackTrace();
				  hasError = true;
				  errorText = ("p:" + e.toString());
				  repaintNow();
			  }
		  }
	  }catch(Exception e){
		  System.out.println("paint err:");
		  e.printStackTrace();
	  }
  }

  // Maps raw key codes and standard game actions to the game's key bit masks
  public final int getGameAction(int signal)
  {
    // The raw codes -7 and -6 map to 512 and 256. Keys 2, 8, 4 and 6 share the bits of up, down,
    // left and right (1, 2, 4, 8). Keys with no case use the platform game action, so KEY_NUM5
    // gives 16 only if the platform maps it to FIRE; anything unmatched gives 1024, as star does.
    switch (signal)
    {
    case -7:
      return 512;
    case -6:
      return 256;
    case KEY_POUND:
      return 16;
    case KEY_STAR:
      return 1024;
    case KEY_NUM0:
      return 32;
    case KEY_NUM1:
      return 64;
    case KEY_NUM2:
      return 1;
    case KEY_NUM3:
      return 128;
    case KEY_NUM4:
      return 4;
    case KEY_NUM6:
      return 8;
    case KEY_NUM8:
      return 2;
    default:
      switch (super.getGameAction(signal))
      {
      case UP:
        return 1;
      case LEFT:
        return 4;
      case RIGHT:
        return 8;
      case DOWN:
        return 2;
      case FIRE:
        return 16;
      default:
        return 1024;
      }
    }
  }

  public final void keyPressed(int key) {
    // While paused, the star press only unpauses and is not passed on; other keys are dropped.
    if (paused) {
      if (key == KEY_STAR)
        paused = false;
      return;
    }

    int gameAction = getGameAction(key);
    keyState |= gameAction;

    if (currentStage != null)
      currentStage.onKey(key, gameAction);
  }

  public final void keyReleased(int key)
  {
    // Releases still clear bits while paused, so no key stays stuck across a pause.
    releaseKey(getGameAction(key));
  }

  public final void releaseKey(int mask)
  {
    // Only the bits in mask are cleared, so other held keys stay set.
    keyState &= ~mask;
  }

  public final boolean isKeyHeld(int mask) {
    // True if any bit of mask is held: mask 1 | 2 is true for up or down.
    return (keyState & mask) != 0;
  }

  public final void clearKeys()
  {
    keyState = 0;
  }

  public final void showFatalError(String s)
  {
    // The loop is stopped first so no further updates run behind the alert, which stays until
    // dismissed.
    stopLoop();
    Alert a = new Alert("fatal error!", s, null, AlertType.ERROR);
    a.setTimeout(Alert.FOREVER);
    display.setCurrent(a);
  }

  public final void stopLoop()
  {
    loopActive = false;
  }

  public final void run()
  {
    try
    {
      try
      {
        gameReady = true;
        Menu.loadImages();
        Menu menu = new Menu();
        menu.load();
        currentStage = menu;
        menu.menuListener.menuAction(menu, 0, "aaa", (byte) 0);
      }catch(Exception e){
      	System.out.println("run.paintScreen(g) err:");
      	e.printStackTrace();
      	hasError = true;
      	errorText = ("r:"+e.toString());
      	repaintNow();
      }

      // Cleared even if menu setup failed, so paint moves on and shows the stored error.
      showLoading = false;
      while (loopActive)
      {
        long currentTime = System.currentTimeMillis();

        if (!paused)
         try{ currentStage.update();}catch(Exception e){hasError = true;errorText = ("r:"+e.toString());repaintNow();}
        

        frameTime = (int)(System.currentTimeMillis() - currentTime);
        // Aims for 60 ms per frame with at least 5 ms of sleep: a 20 ms update sleeps 40, a 58 ms
        // update still sleeps 5.
        int delay = 60 - frameTime;
        if (delay < 5) delay = 5;
        if (delay > 0)
          try { Thread.sleep(delay);
          } catch (Exception e) {
          }
      }
      
      // Reached only after stopLoop; afterwards the stage leaves and the MIDlet is destroyed.
      shutdownAudio();
      if ( currentStage != null ) currentStage.leave();
      midlet.notifyDestroyed();
      GameMidlet.instance = null;
    }catch(Exception e){
      System.out.println("err run()");
      e.printStackTrace();
      showFatalError(e.toString());
    }
  }

  public static final void playSound(int sound, int volume)
  {
    if (gameReady) {
      // soundTypeFlags is indexed by sound. Type 1 is gated by channelEnabled[0] and type 0 by
      // channelEnabled[1]. When gameReady is false, everything plays.
      if (((soundTypeFlags[sound] == 1) && channelEnabled[0]) || ((soundTypeFlags[sound] == 0) && channelEnabled[1]))
        audioManager.playTrack(sound, volume);
    } else {
      audioManager.playTrack(sound, volume);
    }
  }

  public static final void shutdownAudio() {
    audioManager.stopSound();
  }

  public static final void restartAudio() {
    audioManager.stopSound();
  }

  /**
   * Reads the whole resource under /res/, sizing the buffer from available(). Any failure,
   * including a missing resource, is printed and null is returned.
   */
  public static final byte[] readResource(String resourceName) {
    byte[] data = null;
    try {
      InputStream in = GameMidlet.instance.getClass().getResourceAsStream("/res/" + resourceName);
      DataInputStream dis = new DataInputStream(in);
      data = new byte[in.available()];
      dis.readFully(data, 0, data.length);
      dis.close();
    }
    catch (Exception e)
    {
      System.out.println("getResourceAsBytes(String resourceName) err： " + "/res/" + resourceName);
      e.printStackTrace();
    }
    return data;
  }

  public static final InputStream openResource(String resourceName)
  throws Exception
  {
    // When readResource returns null, the ByteArrayInputStream constructor throws
    // NullPointerException.
    return new ByteArrayInputStream(readResource(resourceName));
  }
}
