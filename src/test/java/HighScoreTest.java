/*
 * Ends a level 1 game so that the score check opens the name form, then sends the form's commands
 * by their TextTable labels. It checks the table Menu, the stored "hiscore" record and, after
 * Phone.restart, the table shown again. One test fills the table arrays directly and calls
 * checkHighScore.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The local high-score table, the name form and its checks. */
public class HighScoreTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /** Plays level 1 until no life is left, taking a coin on each life, and waits for the name form. */
    private static Form nameForm() throws Exception {
        // Starts with the ms-highscoreUpload property set to 0.
        Phone.startWith("ms-highscoreUpload: 0");
        Phone.loadLevel(1);
        Phone.loseEveryLife();
        GameWorld world = Phone.world();
        // The form must exist and also be the current displayable.
        Phone.waitUntil("the name form", () -> world.nameForm != null && Phone.current() == world.nameForm);
        return world.nameForm;
    }

    @Test
    public void aNewHighScoreIsNamedSavedAndShownAndReadBackAfterARestart() throws Exception {
        Form form = nameForm();
        GameWorld world = Phone.world();
        assertEquals(TextTable.getText(35), form.getTitle());
        // The label is text 36 filled with the rank 1 and the score 200, and the field starts
        // empty.
        assertEquals(TextTable.formatText(36, new String[] { "1", "200" }), world.nameField.getLabel());
        assertEquals("", world.nameField.getString());
        world.nameField.setString("Ann");
        Phone.command(form, TextTable.getText(23));
        Phone.waitUntil("the table", () -> Phone.stage() instanceof Menu && ((Menu) Phone.stage()).title.equals(TextTable.getText(17)));
        Menu table = (Menu) Phone.stage();
        assertEquals("1. Ann - 200", table.items[0]);
        // An empty slot shows "- - - -" with a score of 0.
        assertEquals("2. - - - - 0", table.items[1]);

        // The record starts with the top score as an int, followed by its name as a UTF string.
        DataInputStream stored = new DataInputStream(new ByteArrayInputStream(GameMidlet.gameCanvas.loadRecord("hiscore")));
        assertEquals(200, stored.readInt());
        assertEquals("Ann", stored.readUTF());
        Phone.waitUntil("the table to open", () -> table.state == 1);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> Phone.stage() == world.menuDialog);
        Phone.stop();

        // After the restart, the table must still hold Ann's entry and playerName must be the
        // saved name.
        Phone.restart();
        Menu menu = Phone.toMainMenu();
        Phone.choose(menu, TextTable.getText(17));
        Phone.waitUntil("the table", () -> Phone.stage() != menu);
        assertEquals("1. Ann - 200", ((Menu) Phone.stage()).items[0]);
        assertEquals("Ann", Phone.world().playerName);
    }

    @Test
    public void clearRemovesTheLastCharacterAndAnEmptyNameIsRefused() throws Exception {
        Form form = nameForm();
        GameWorld world = Phone.world();
        world.nameField.setString("Bo");
        // Command 55 removes one character per use; used on an empty field it leaves it empty.
        Phone.command(form, TextTable.getText(55));
        assertEquals("B", world.nameField.getString());
        Phone.command(form, TextTable.getText(55));
        Phone.command(form, TextTable.getText(55));
        assertEquals("", world.nameField.getString());
        // A name of spaces only is refused with the alert of text 37; RIGHT_SOFT returns to the
        // form, and a real name is then accepted at rank 1.
        world.nameField.setString("  ");
        Phone.command(form, TextTable.getText(23));
        Phone.waitUntil("the empty-name box", () -> Phone.stage() instanceof Menu && ((Menu) Phone.stage()).state == 1);
        Menu alert = (Menu) Phone.stage();
        assertEquals(TextTable.getText(37), alert.items[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the name form again", () -> Phone.current() == form);
        world.nameField.setString("Cy");
        Phone.command(form, TextTable.getText(23));
        Phone.waitUntil("the table", () -> Phone.stage() instanceof Menu && "1. Cy - 200".equals(((Menu) Phone.stage()).items[0]));
    }

    @Test
    public void aGameAfterTheCheatGoesStraightBackToTheMenu() throws Exception {
        // With the cheat code typed during play, losing every life leads back to the main menu,
        // and no name form is created.
        Phone.loadLevel(1);
        Phone.type("1234567890");
        Phone.loseEveryLife();
        GameWorld world = Phone.world();
        Phone.waitUntil("the main menu", () -> Phone.stage() == world.menuDialog);
        assertNull(world.nameForm);
    }

    @Test
    public void aNewScoreGoesInAtItsRankAndMovesTheLowerOnesDown() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        GameWorld world = Phone.world();
        // Ten descending scores fill table 0. A score of 10 equals the lowest entry and is
        // refused. 600 goes in at index 2 and each lower entry moves down one: 500 with n2 to
        // index 3, and 30 with n8 to index 9, so the old 10 drops out.
        int[] scores = { 900, 700, 500, 300, 100, 90, 70, 50, 30, 10 };
        for (int i = 0; i < 10; i++) {
            world.highScoreValues[0][i] = scores[i];
            world.highScoreNames[0][i] = "n" + i;
        }
        assertFalse("below the table", world.checkHighScore(10, world.menuDialog));
        assertTrue(world.checkHighScore(600, world.menuDialog));
        assertEquals(2, world.highScoreIndex);
        assertEquals(600, world.highScoreValues[0][2]);
        assertEquals(500, world.highScoreValues[0][3]);
        assertEquals("n2", world.highScoreNames[0][3]);
        assertEquals(30, world.highScoreValues[0][9]);
        assertEquals("n8", world.highScoreNames[0][9]);
    }
}
