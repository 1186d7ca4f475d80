import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GameMidlet in MicroEmulator's headless host inside the test's own process and drives it
 * through GameCanvas key events, as the phone does.
 */
final class Phone {
    private static boolean ran;
    private static String[] lastArgs;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet and waits for the splash; extra arguments go to the host before the class. */
    /** Starts the MIDlet with these app properties, given to the host in a JAD file. */
    static GameCanvas startWith(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            for (String property : properties) {
                out.write(property + "\n");
            }
        }
        return start("--propertiesjad", jad.getPath());
    }

    static GameCanvas start(String... hostArgs) throws Exception {
        lastArgs = hostArgs;
        String[] args = new String[hostArgs.length + 5];
        args[0] = "--rms";
        args[1] = "memory";
        args[2] = "--appclassloader";
        args[3] = "system";
        System.arraycopy(hostArgs, 0, args, 4, hostArgs.length);
        args[args.length - 1] = "GameMidlet";
        newVm();
        Headless.main(args);
        return started();
    }

    /** Starts the MIDlet again as Headless does, with the last start's arguments and the record stores it left. */
    static GameCanvas restart() throws Exception {
        RecordStoreManager records = MIDletBridge.getRecordStoreManager();
        List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
        args.addAll(Arrays.asList(lastArgs));
        args.add("GameMidlet");
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        newVm();
        Common emulator = (Common) field.get(new Headless());
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(records);
        emulator.initMIDlet(true);
        return started();
    }

    private static GameCanvas started() throws Exception {
        waitUntil("the splash", () -> stage() instanceof GameWorld && world().gameState == 4);
        return GameMidlet.gameCanvas;
    }

    /** Presses any key through the splash and waits for the main menu. */
    static Menu toMainMenu() throws Exception {
        waitUntil("the splash's blinking", () -> world().splashPhase == 1 && world().splashWidth == 0);
        press('5');
        waitUntil("the main menu", () -> stage() == world().menuDialog && world().menuDialog.state == 1);
        return world().menuDialog;
    }

    /** A phone starts a new VM for each run: the statics a run changes go back to their first values. */
    private static void newVm() {
        if (!ran) {
            ran = true;
            return;
        }
        GameCanvas.paused = false;
        GameCanvas.hasError = false;
        GameCanvas.channelEnabled[0] = GameCanvas.channelEnabled[1] = true;
        GameWorld.uploadEnabled = 1;
    }

    /** Chooses New Game (starting the MIDlet if none runs), skips the story with fire and waits for level 0 to play. */
    static GameWorld newGame() throws Exception {
        if (GameMidlet.instance == null) {
            start();
        }
        Menu menu = toMainMenu();
        choose(menu, TextTable.getText(15));
        waitUntil("the story", () -> stage() != menu && ((Menu) stage()).mode == 2);
        press(FIRE);
        return playing();
    }

    static GameWorld playing() throws Exception {
        waitUntil("a level to play", () -> stage() == world() && world().gameState == 0 && world().player != null);
        return world();
    }

    /** Starts a new game and opens the level through the level select, after the code that lists them all. */
    static void loadLevel(int level) throws Exception {
        GameWorld world = newGame();
        type("0987654321");
        press(LEFT_SOFT);
        choose(world.menuDialog, TextTable.getText(16));
        waitUntil("the level list", () -> stage() == world.levelSelectDialog);
        choose(world.levelSelectDialog, world.levelName(level));
        waitUntil("level " + level, () -> GameWorld.level == level && stage() == world);
        playing();
    }

    /** Runs the hero into the first gap of level 1 until no life is left. */
    static void loseEveryLife() throws Exception {
        GameWorld world = world();
        while (world.gameState != 1) {
            Physics player = playing().player;
            holdUntil(RIGHT, "the gap", () -> player.state == 1);
            waitUntil("the restart or the end", () -> world.player != player || world.gameState == 1);
        }
    }

    /** Gives the command with that label to the screen's listener on the host's event thread, as a soft key does. */
    static void command(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                CommandListener target = (CommandListener) listener.invoke(screen);
                boolean[] done = { false };
                Display.getDisplay(GameMidlet.instance).callSerially(() -> {
                    target.commandAction((Command) command, screen);
                    done[0] = true;
                });
                waitUntil("the command " + label, () -> done[0]);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Walks right, paging through any note on the way, until the check holds. */
    static void walkRight(String what, Check check) throws Exception {
        GameWorld world = world();
        while (!check.holds()) {
            holdUntil(RIGHT, what, () -> check.holds() || world.activeDialog != null);
            while (world.activeDialog != null) {
                press(FIRE);
            }
        }
    }

    /** Holds the key down until the check holds, then lets it go. */
    static void holdUntil(int key, String what, Check check) throws Exception {
        GameMidlet.gameCanvas.keyPressed(key);
        try {
            waitUntil(what, check);
        } finally {
            GameMidlet.gameCanvas.keyReleased(key);
        }
    }

    /** Types the digits as key presses. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static GameScreen stage() throws Exception {
        GameCanvas canvas = GameMidlet.gameCanvas;
        if (canvas == null) {
            return null;
        }
        Field f = GameCanvas.class.getDeclaredField("currentStage");
        f.setAccessible(true);
        return (GameScreen) f.get(canvas);
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    static GameWorld world() {
        return Actor.world;
    }

    /** Holds the key for two frames, then lets it go. */
    static void press(int key) throws Exception {
        hold(key, 130);
    }

    static void hold(int key, long millis) throws Exception {
        GameMidlet.gameCanvas.keyPressed(key);
        Thread.sleep(millis);
        GameMidlet.gameCanvas.keyReleased(key);
        Thread.sleep(130);
    }

    /** Chooses the menu item with the given label from a menu that is showing. */
    static void choose(Menu menu, String label) throws Exception {
        waitUntil("the menu to open", () -> stage() == menu && menu.state == 1);
        while (!menu.items[menu.selected].equals(label)) {
            press(DOWN);
            waitUntil("the menu to settle", () -> menu.scrollOffset == 0);
        }
        press(FIRE);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Stops the game loop as the main menu's Exit does and waits for the MIDlet to end, so the next start is a new one. */
    static void stop() throws Exception {
        if (GameMidlet.gameCanvas != null) {
            GameMidlet.gameCanvas.stopLoop();
            waitUntil("the MIDlet to be destroyed", () -> GameMidlet.instance == null);
        }
    }
}
