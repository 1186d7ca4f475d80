import javax.microedition.lcdui.Graphics;

abstract class GameScreen {

	int width;
	int height;
	int centerX;
        static GameCanvas canvas;

	/**
	 * Screen size is read once here and does not follow later changes to GameCanvas.
	 */
	GameScreen() {
		width = GameCanvas.screenWidth;
		height = GameCanvas.screenHeight;
		centerX = width >> 1;
	}

	void onFocus(boolean focused) {
		//default handler, ignore
	}
	
	void onTouch(int x, int y) {
		//default handler, ignore
	}

	//called to notify state start
	abstract void enter();

	//called to notify exit from state
	void leave() {
		//default handler, ignore
	}

	abstract void load() throws Exception;
	
	abstract void paint(Graphics g);

	abstract void update() throws Exception;

	void onKey(int key, int gameAction) {
		//default handler, ignore
	}

    void menuAction(Menu menu, int action, String actionText, byte actionType) throws Exception {
		//default handler, ignore
	}
}
