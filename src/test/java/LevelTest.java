/*
 * Checks the player's moves and the flow through the levels by driving the emulated phone.
 * Phone.newGame or loadLevel starts play, key presses and holds move the player, and waits poll
 * fields of the GameWorld and its player. ashore waits out the opening boat of level 0. Other
 * tests cover the in-game menu, the pause while the canvas is hidden, and digit codes typed during
 * play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** New Game, the player's moves, the level flow and what the in-game keys do. */
public class LevelTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    private static Physics player() {
        return Phone.world().player;
    }

    /** Level 0 starts on the boat; waits until it has put the player ashore. */
    private static GameWorld ashore() throws Exception {
        GameWorld world = Phone.newGame();
        Phone.waitUntil("the boat to drop the player", () -> world.startBoat == null && player().state == 0);
        return world;
    }

    /**
     * Item 15 opens the story as a Menu in mode 2 that scrolls upward; its text is compared with
     * text 8 ignoring spaces, since splitting it into lines changes them. FIRE skips to level 0,
     * shown with its name, 3 lives and the grey HUD panel at pixel (2, 300).
     */
    @Test
    public void newGameScrollsTheStoryThenShowsLevelZeroWithItsNameAndHud() throws Exception {
        Phone.start();
        Menu menu = Phone.toMainMenu();
        Phone.choose(menu, TextTable.getText(15));
        Phone.waitUntil("the story", () -> Phone.stage() != menu);
        Menu story = (Menu) Phone.stage();
        assertEquals(2, story.mode);
        assertEquals(TextTable.getText(8).replace(" ", ""), String.join("", story.items).replace(" ", ""));
        int scrollY = story.scrollY;
        Thread.sleep(300);
        assertTrue("the story scrolls up", story.scrollY < scrollY);
        Phone.press(Phone.FIRE);
        GameWorld world = Phone.playing();
        assertEquals(0, GameWorld.level);
        assertTrue(world.messageVisible);
        assertEquals(world.levelName(0), world.messageLines[0]);
        assertEquals(3, GameWorld.lives);
        Image screen = Image.createImage(240, 320);
        world.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 2, 300, 1, 1);
        assertEquals("the HUD panel", 0x464646, pixel[0] & 0xFFFFFF);
    }

    /**
     * Walks both ways, jumps with FIRE and lands back on groundY, then jumps up-right with '3'
     * from x 234 over the gap to beyond x 288. Climbs the ladder at column 14 to y 160 and takes
     * the extra jump, with skillLevel going from 1 to 2.
     */
    @Test
    public void playerWalksJumpsClimbsAndTakesTheExtraJump() throws Exception {
        GameWorld world = ashore();
        Physics player = player();
        int groundY = player.posY;
        int x = player.posX;
        Phone.hold(Phone.RIGHT, 300);
        assertTrue("walks right", player.posX > x);
        x = player.posX;
        Phone.hold(Phone.LEFT, 200);
        assertTrue("walks left", player.posX < x);

        Phone.press(Phone.FIRE);
        assertEquals(1, player.state);
        assertTrue(player.posY < groundY);
        Phone.waitUntil("the landing", () -> player.state == 0);
        assertEquals(groundY, player.posY);
        Phone.walkRight("the gap", () -> player.posX >= 10 * 24 - 6);
        Thread.sleep(100);
        x = player.posX;
        Phone.press('3');
        assertEquals(1, player.state);
        Phone.waitUntil("the landing", () -> player.state == 0);
        assertTrue("jumps up-right over the gap", player.posX > 12 * 24);
        assertEquals(groundY, player.posY);

        // The ladder at column 14 leads to the platform that holds the extra jump.
        Phone.walkRight("the ladder", () -> player.posX >= 14 * 24 - 8);
        Phone.holdUntil(Phone.UP, "the top of the ladder", () -> player.posY == 8 * 24 - 32 && player.state == 0);
        assertEquals(1, GameWorld.skillLevel);
        Phone.holdUntil(Phone.RIGHT, "the extra jump", () -> GameWorld.skillLevel == 2);
        Phone.waitUntil("the ground", () -> player.state == 0);
        int platformY = player.posY;
        Thread.sleep(200);
        // With the extra jump, pressing '#' at the top of a jump gives a second upward push,
        // making velY negative, but a third press does nothing.
        Phone.press('#');
        Phone.waitUntil("the top of the jump", () -> player.velY >= 0);
        int top = player.posY;
        Phone.press('#');
        assertTrue("jumps again in the air", player.velY < 0);
        Phone.waitUntil("the top of the second jump", () -> player.velY >= 0);
        assertTrue(player.posY < top);
        Phone.press('#');
        assertTrue("no third jump", player.velY >= 0);
        Phone.waitUntil("the landing", () -> player.state == 0);
        assertEquals(platformY, player.posY);

        // Back over the ladder, within 8 pixels of column 14's start, DOWN brings him to the
        // ground row.
        Phone.holdUntil(Phone.LEFT, "the ladder", () -> player.posX <= 14 * 24 + 8);
        Phone.holdUntil(Phone.DOWN, "the foot of the ladder", () -> player.state == 0 && player.posY == groundY);
    }

    /**
     * '0' takes the partner away at once: player.partner becomes null, and the thrown partner is
     * unlinked and flies right. The partner that comes back is a new object.
     */
    @Test
    public void thrownPartnerComesBackAfterAWhile() throws Exception {
        ashore();
        Physics player = player();
        Actor partner = player.partner;
        assertNotNull(partner);
        Phone.press('0');
        assertNull(player.partner);
        assertFalse(partner.isLinked);
        int x = partner.posX;
        Thread.sleep(100);
        assertTrue("the partner flies", partner.posX > x);
        Phone.waitUntil("a new partner", () -> player.partner != null);
        assertNotSame(partner, player.partner);
    }

    /**
     * Reaching the end sets gameState 2 and shows text 50, then the time left turns into score:
     * with 50 time units left, the score must grow by at least 50 * 40 - 200 = 1800. Reaching
     * level 1 raises bestLevel to 1 and saves it as byte 1 of the settings record.
     */
    @Test
    public void levelEndTurnsTimeIntoScoreAndLoadsTheNextLevel() throws Exception {
        GameWorld world = ashore();
        Physics player = player();
        Phone.walkRight("the gap", () -> player.posX >= 10 * 24 - 6);
        Phone.press('3');
        Phone.waitUntil("the landing", () -> player.state == 0);
        Phone.walkRight("the level's end", () -> world.gameState == 2);
        assertEquals(TextTable.getText(50), world.messageLines[0]);
        int time = world.timeLeft;
        String score = world.scoreText;
        Phone.waitUntil("the next level", () -> GameWorld.level == 1 && world.gameState == 0);
        assertTrue(Integer.parseInt(world.scoreText) >= Integer.parseInt(score) + time * 40 - 200);
        assertEquals(1, world.bestLevel);
        assertEquals(1, GameMidlet.gameCanvas.loadRecord("settings")[1]);
    }

    /**
     * From 3 lives, each fall, seen as state 1 while holding right, brings a new player object and
     * one life less. The first run picks up the extra jump before the gap, and after each restart
     * no cell spatialGrid[i][0] may hold a Bonus of kind 7. A fourth fall with 0 lives gives
     * gameState 1 and then the name form.
     */
    @Test
    public void fallingIntoAGapCostsALifeAndRestartsWithoutTheUpgrades() throws Exception {
        Phone.loadLevel(1);
        GameWorld world = Phone.world();
        for (int life = 3; life > 0; life--) {
            Physics player = Phone.playing().player;
            Phone.holdUntil(Phone.RIGHT, "the gap", () -> player.state == 1);
            if (life == 3) {
                assertEquals("the extra jump was taken", 2, GameWorld.skillLevel);
            }
            Phone.waitUntil("the restart", () -> world.player != null && world.player != player);
            assertEquals(life - 1, GameWorld.lives);
            for (int i = 0; i < world.spatialGrid.length; i++) {
                ItemList cell = world.spatialGrid[i][0];
                for (int j = 0; j < cell.count; j++) {
                    assertFalse("no extra jump after a restart", cell.get(j) instanceof Bonus && ((Bonus) cell.get(j)).kind == 7);
                }
            }
        }
        Physics player = Phone.playing().player;
        Phone.holdUntil(Phone.RIGHT, "the gap", () -> player.state == 1);
        Phone.waitUntil("game over", () -> world.gameState == 1);
        Phone.waitUntil("the high-score check", () -> world.nameForm != null);
    }

    /**
     * Loading level 4 gives a level list of 9 entries, partner and extra jump at level 1, and 3
     * lives. -cameraX is the world x of the screen's left edge: with cameraX at -48 he stops at x
     * 48.
     */
    @Test
    public void loadGameStartsAChosenLevelWithItsPartnerAndJumps() throws Exception {
        Phone.loadLevel(4);
        assertEquals("every level up to the best one", 9, Phone.world().levelSelectDialog.items.length);
        assertEquals(1, GameWorld.powerLevel);
        assertEquals(1, GameWorld.skillLevel);
        assertEquals(3, GameWorld.lives);
        GameWorld world = Phone.world();
        Physics player = world.player;
        Phone.waitUntil("the walk in", () -> !player.inputOverridden);
        Phone.holdUntil(Phone.LEFT, "the left edge", () -> player.posX <= -world.cameraX);
        Thread.sleep(200);
        assertEquals("the screen's left edge stops him", -world.cameraX, player.posX);
    }

    @Test
    public void levelThreeBoatLeavesTheHeroStandingWithHisLives() throws Exception {
        Phone.loadLevel(3);
        GameWorld world = Phone.world();
        Physics player = world.player;
        // The test waits only for the boat to go and for the player to leave state 1; a second
        // later the same player object must still be there, standing, with 3 lives.
        Phone.waitUntil("the boat to drop the hero", () -> world.startBoat == null);
        Phone.waitUntil("the landing", () -> player.state != 1);
        Thread.sleep(1000);
        assertSame(player, world.player);
        assertEquals(0, player.state);
        assertEquals(3, GameWorld.lives);
    }

    /**
     * LEFT_SOFT opens the menu with the level behind it; world.time stays still while the menu
     * shows and runs again after RIGHT_SOFT.
     */
    @Test
    public void leftSoftKeyOpensTheMenuOverTheLevelAndBackReturns() throws Exception {
        GameWorld world = Phone.newGame();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("the menu", () -> Phone.stage() == world.menuDialog);
        assertSame(world, world.menuDialog.backgroundWorld);
        long time = world.time;
        Thread.sleep(200);
        assertEquals("the level waits", time, world.time);
        Phone.waitUntil("the menu to open", () -> world.menuDialog.state == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the level", () -> Phone.stage() == world);
        Thread.sleep(200);
        assertTrue(world.time > time);
    }

    /**
     * Showing another Form hides the canvas and sets GameCanvas.paused. Showing the canvas again
     * and pressing FIRE leave the game paused with world.time unchanged; only '*' clears the
     * pause, after which the menu opens.
     */
    @Test
    public void hidingTheCanvasPausesUntilStarThenOpensTheMenu() throws Exception {
        GameWorld world = Phone.newGame();
        Display display = Display.getDisplay(GameMidlet.instance);
        display.setCurrent(new Form("call"));
        Phone.waitUntil("the pause", () -> GameCanvas.paused);
        display.setCurrent(GameMidlet.gameCanvas);
        Phone.waitUntil("the canvas", () -> GameMidlet.gameCanvas.isShown());
        long time = world.time;
        Phone.press(Phone.FIRE);
        Thread.sleep(200);
        assertTrue(GameCanvas.paused);
        assertEquals(time, world.time);
        Phone.press('*');
        assertFalse(GameCanvas.paused);
        Phone.waitUntil("the menu", () -> Phone.stage() == world.menuDialog);
    }

    /**
     * "129" changes nothing. "1234567890" turns the cheat on and high scores off, and typing it
     * again turns the cheat off. A wrong digit in between restarts the match without changing the
     * cheat state. "0987654321" raises bestLevel from 0 to 8.
     */
    @Test
    public void digitCodesTurnTheCheatOnAndOffAndOpenEveryLevel() throws Exception {
        GameWorld world = Phone.newGame();
        Phone.type("129");
        Phone.type("1234567890");
        assertTrue(world.cheatEnabled);
        assertFalse(GameWorld.highScoreEnabled);
        Phone.type("125");
        assertTrue("a wrong digit starts the code again", world.cheatEnabled);
        Phone.type("1234567890");
        assertFalse(world.cheatEnabled);
        assertEquals(0, world.bestLevel);
        Phone.type("0987654321");
        assertEquals(8, world.bestLevel);
    }
}
