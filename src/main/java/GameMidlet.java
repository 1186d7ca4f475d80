/*
 * MIDlet entry point that, on first start, builds one GameCanvas and makes it the current screen.
 * On destroy it stops the canvas loop and clears both static references, so a later startApp would
 * build them again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	/**	引用*/
    public static GameMidlet instance;
    /**	游戏核心*/
    public static GameCanvas gameCanvas;

    public final void destroyApp(boolean unconditional) {
    	gameCanvas.stopLoop();
    	gameCanvas = null;
    	instance = null;
    }
    public final void pauseApp() {
    }
    public final void startApp() {
        // startApp also runs again when the app resumes after a pause, so this guard keeps a
        // second canvas from being created.
        if (instance == null) {
            instance = this;
            try{
            	System.out.println("start app");
            	gameCanvas = new GameCanvas(this); 
            	Display.getDisplay(this).setCurrent(gameCanvas);
            }catch(Exception e){
            	System.out.println("errstartapp");
            	e.printStackTrace();
            }
        }

    }

}
