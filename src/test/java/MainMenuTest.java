/*
 * Starts the emulated phone, waits for the main menu and drives it with key presses, checking the
 * Menu fields for the pointer, scrolling and the dialog each item opens. Settings are checked
 * again after Phone.restart, and the exit item must destroy the MIDlet and stop the loop.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** The start and the main menu's jobs. */
public class MainMenuTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /**
     * Right after start the splash is in phase 0; the main menu's eight items are texts 15 to 22,
     * in order.
     */
    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
        Phone.start();
        assertEquals(0, Phone.world().splashPhase);
        Menu menu = Phone.toMainMenu();
        assertArrayEquals(new String[] { TextTable.getText(15), TextTable.getText(16), TextTable.getText(17),
                TextTable.getText(18), TextTable.getText(19), TextTable.getText(20), TextTable.getText(21), TextTable.getText(22) }, menu.items);
    }

    @Test
    public void pointerMovesAndWrapsAround() throws Exception {
        Phone.start();
        Menu menu = Phone.toMainMenu();
        // The pointer starts at 0, so UP wraps to 7, the last of eight items, and DOWN from 7
        // wraps to 0.
        Phone.press(Phone.UP);
        assertEquals(7, menu.selected);
        Phone.press(Phone.DOWN);
        assertEquals(0, menu.selected);
        Phone.press(Phone.DOWN);
        assertEquals(1, menu.selected);
    }

    @Test
    public void helpShowsTheKeysAndBackReturnsToMenu() throws Exception {
        Phone.start();
        Menu menu = Phone.toMainMenu();
        Phone.choose(menu, TextTable.getText(20));
        Phone.waitUntil("the help box", () -> Phone.stage() != menu);
        Menu help = (Menu) Phone.stage();
        assertEquals(TextTable.getText(20), help.title);
        assertEquals(1, help.mode);
        // The help text is the canvas key help followed by text 26, compared without spaces.
        assertTrue(String.join("", help.items).replace(" ", "").equals((GameMidlet.gameCanvas.getKeyHelp() + TextTable.getText(26)).replace(" ", "")));
        Phone.waitUntil("the box to open", () -> help.state == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the main menu", () -> Phone.stage() == menu);
    }

    @Test
    public void messageBoxScrollsLineByLineAndStopsAtItsEnds() throws Exception {
        Phone.start();
        Menu menu = Phone.toMainMenu();
        Phone.choose(menu, TextTable.getText(17));
        Phone.waitUntil("the score table", () -> Phone.stage() != menu && ((Menu) Phone.stage()).state == 1);
        Menu table = (Menu) Phone.stage();
        assertEquals(1, table.mode);
        // last is the highest firstVisible: 12 items with 6 visible give 6. The loop presses DOWN
        // once more than that, and the extra press must leave firstVisible at last.
        int last = table.items.length - table.visibleCount;
        assertTrue(last > 0);
        Phone.press(Phone.UP);
        assertEquals(0, table.firstVisible);
        for (int i = 1; i <= last + 1; i++) {
            Phone.press(Phone.DOWN);
            // Each step animates through scrollOffset, so the next key waits until it is back at
            // 0.
            Phone.waitUntil("the line to settle", () -> table.scrollOffset == 0);
            assertEquals(Math.min(i, last), table.firstVisible);
        }
        Phone.press(Phone.UP);
        assertEquals(last - 1, table.firstVisible);
        Phone.waitUntil("the line to settle", () -> table.scrollOffset == 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the main menu", () -> Phone.stage() == menu);
    }

    @Test
    public void leftSoftKeyOpensAboutAndBackReturns() throws Exception {
        Phone.start();
        Menu menu = Phone.toMainMenu();
        // Six DOWN presses move the pointer to index 6, text 21, which LEFT_SOFT then opens.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("the about box", () -> Phone.stage() != menu);
        assertEquals(TextTable.getText(21), ((Menu) Phone.stage()).title);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the main menu", () -> Phone.stage() == menu);
    }

    @Test
    public void settingsToggleAreSavedAndReadBackOnTheNextStart() throws Exception {
        Phone.start();
        Menu menu = Phone.toMainMenu();
        Phone.choose(menu, TextTable.getText(19));
        Menu settings = Phone.world().settingsDialog;
        Phone.waitUntil("the settings", () -> Phone.stage() == settings && settings.state == 1);
        // Both settings start on. FIRE on item 0 turns it off and turns channel 0 off in
        // GameCanvas at once; after the restart the toggle and the channel are still off, and item
        // 1 is still on.
        assertTrue(settings.toggled[0] && settings.toggled[1]);
        Phone.press(Phone.FIRE);
        assertFalse(settings.toggled[0]);
        assertFalse(GameCanvas.channelEnabled[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the main menu", () -> Phone.stage() == menu);
        Phone.stop();

        Phone.restart();
        Phone.toMainMenu();
        assertFalse(GameCanvas.channelEnabled[0]);
        assertFalse(Phone.world().settingsDialog.toggled[0]);
        assertTrue(Phone.world().settingsDialog.toggled[1]);
    }

    @Test
    public void exitStopsTheLoopAndDestroysTheMidlet() throws Exception {
        Phone.start();
        Menu menu = Phone.toMainMenu();
        Phone.choose(menu, TextTable.getText(22));
        Phone.waitUntil("the MIDlet to be destroyed", () -> GameMidlet.instance == null);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        // elapsed counting no further over 300 ms shows that the menu's loop no longer runs.
        int elapsed = menu.elapsed;
        Thread.sleep(300);
        assertEquals("the loop has stopped", elapsed, menu.elapsed);
    }
}
