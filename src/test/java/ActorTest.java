/*
 * Plays the game on the emulated phone and checks how the actors in the levels behave. Each test
 * first reaches a known start through ashore, levelSevenWithTheShield, theBossFight or
 * Phone.loadLevel. It then alternates key presses with Phone.waitUntil or holdUntil polls, and
 * reads fields of the world, the player and single actors. find scans the world's active actor
 * list on every call, so it works inside a wait predicate, and throwAt is a predicate with a side
 * effect that keeps throwing while a wait runs. The game's counters are static fields of
 * GameWorld, read and set directly.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** What lives in the levels: bonuses, enemies, notes, boats and the boss. */
public class ActorTest {
    /**
     * Runs after each test, also when the test fails, so a game still running cannot carry on into
     * the next test.
     */
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /** The first active actor of that kind that the test accepts, or null. */
    private static <T extends Actor> T find(Class<T> kind, Predicate<T> test) {
        // The list is read afresh on each call, so inside a wait predicate find sees actors that
        // have appeared since the last poll.
        ItemList actors = Phone.world().activeActors;
        for (int i = 0; i < actors.count; i++) {
            Actor actor = actors.get(i);
            // An actor that is in the list but has its active flag cleared is skipped, and the
            // test predicate only ever sees actors already of the asked kind.
            if (kind.isInstance(actor) && actor.active && test.test(kind.cast(actor))) {
                return kind.cast(actor);
            }
        }
        // Callers wait on find(...) != null, so having no match must give null.
        return null;
    }

    /** Throws the partner, when the player holds one, at an enemy in front of him; always false, to wait on. */
    private static boolean throwAt(Enemy enemy) throws Exception {
        Physics player = Phone.world().player;
        // As the right operand of || in a wait, each poll that finds the partner back in hand
        // presses '0' again, so throws repeat until the left operand holds; once it holds, || no
        // longer calls this.
        if (player.partner != null && enemy.posX > player.posX) {
            Phone.press('0');
        }
        return false;
    }

    private static Physics ashore() throws Exception {
        GameWorld world = Phone.newGame();
        // Both must hold: the start boat is gone, and the player is in state 0, which the tests
        // use as standing on the ground.
        Phone.waitUntil("the boat to drop the player", () -> world.startBoat == null && world.player.state == 0);
        return world.player;
    }

    /** Level 7 starts with a shield at column 2; a walker of two hits patrols the ground past the gap at column 5. */
    private static Physics levelSevenWithTheShield() throws Exception {
        Phone.loadLevel(7);
        GameWorld world = Phone.world();
        // coins == 1 is taken as holding the shield; the shield test sees it fall to 0 when the
        // shield absorbs a hit.
        Phone.waitUntil("the shield", () -> GameWorld.coins == 1);
        Physics player = world.player;
        // No key is held until inputOverridden clears after the level's walk in.
        Phone.waitUntil("the walk in", () -> !player.inputOverridden);
        // 4 * 24 + 2 is 98, two pixels into column 4, the last column before the gap, with columns
        // counted 24 pixels wide.
        Phone.holdUntil(Phone.RIGHT, "the gap", () -> player.posX >= 4 * 24 + 2);
        return player;
    }

    /**
     * Setting bonusCount to 99 makes the next coin the hundredth, so one walk checks both the
     * 50-point coin score and the extra life, with lives going from the starting 3 to 4.
     */
    @Test
    public void coinsScoreAndCountInTheHudAndEveryHundredthGivesALife() throws Exception {
        Physics player = ashore();
        GameWorld world = Phone.world();
        int score = Integer.parseInt(world.scoreText);
        GameWorld.bonusCount = 99;
        Phone.walkRight("the next coin", () -> GameWorld.bonusCount == 100);
        assertEquals(score + 50, Integer.parseInt(world.scoreText));
        assertEquals("the hundredth coin gives a life", 4, GameWorld.lives);
        // Paints one frame into an offscreen 240 by 320 image and samples a pixel at a fixed
        // offset from the HUD origin; the mask drops the alpha byte of the ARGB value that getRGB
        // returns.
        Image screen = Image.createImage(240, 320);
        world.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, world.hudX + 30, world.hudY + 13, 1, 1);
        assertEquals("the coin count is drawn in the HUD", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    /**
     * The note is the first active Bullet, and its arrow must animate before the player reaches
     * it. While its dialog is open, world.time must not move. The FIRE presses needed to close it
     * must equal the page count of its private lines array, rounded up: 5 lines at 2 a page give
     * (5 + 1) / 2 = 3 presses.
     */
    @Test
    public void notesShowTheirTextPageByPageWhileTheGameWaits() throws Exception {
        Physics player = ashore();
        GameWorld world = Phone.world();
        Bullet note = find(Bullet.class, any -> true);
        assertNotNull(note);
        int arrow = note.arrowBob;
        Phone.waitUntil("the arrow to bob", () -> note.arrowBob != arrow);
        Phone.holdUntil(Phone.RIGHT, "the note", () -> world.activeDialog != null);
        assertSame(note, world.activeDialog);
        long time = world.time;
        // 200 ms is long enough for a running loop to move world.time, so an unchanged value shows
        // that the game is held.
        Thread.sleep(200);
        assertEquals("the game waits", time, world.time);
        Field field = Bullet.class.getDeclaredField("lines");
        field.setAccessible(true);
        int lines = ((String[]) field.get(note)).length;
        int pages = 0;
        while (world.activeDialog != null) {
            Phone.press(Phone.FIRE);
            pages++;
        }
        assertEquals("one key a page", (lines + note.linesPerPage - 1) / note.linesPerPage, pages);
        // Passes when the note has gone inactive or is no longer the open dialog.
        assertFalse("the note is read", note.active && world.activeDialog == note);
        Thread.sleep(200);
        assertTrue(world.time > time);
    }

    /**
     * The walker is placed two columns ahead of the player's column: at posX 100 the column is 4
     * and the walker starts at x 144. Its sprite is loaded first with ensureSprite. State 5 is the
     * death the test waits for, and the restart shows as a new player object, with lives down from
     * 3 to 2.
     */
    @Test
    public void touchingAnEnemyWithoutAShieldKillsThePlayer() throws Exception {
        Physics player = ashore();
        Phone.world().ensureSprite((byte) 10);
        Enemy.createWalker((byte) 10, (player.posX / 24 + 2) * 24, 12 * 24 - 42, 8, 1);
        Phone.waitUntil("the touch", () -> player.state == 5);
        Phone.waitUntil("the restart", () -> Phone.world().player != player);
        assertEquals(2, GameWorld.lives);
    }

    /**
     * powerLevel reaching 1 marks the partner bonus as taken. The new partner must share its
     * images with sprite 8, and the old one must come back as a stationary Bonus of kind 32 that
     * later goes inactive.
     */
    @Test
    public void thePartnerBonusGivesTheNextPartnerAndDropsTheOldOne() throws Exception {
        Phone.loadLevel(2);
        Physics player = Phone.world().player;
        Actor old = player.partner;
        Phone.waitUntil("the partner bonus", () -> GameWorld.powerLevel == 1);
        assertNotSame(old, player.partner);
        assertSame(Phone.world().loadSprite((byte) 8).images, player.partner.images);
        Phone.waitUntil("the old partner to drop", () -> find(Bonus.class, b -> b.kind == 32) != null);
        Bonus dropped = find(Bonus.class, b -> b.kind == 32);
        assertTrue(dropped.stationary);
        Phone.waitUntil("the dropped partner to go", () -> !dropped.active);
    }

    /**
     * The flyer starts with dir 2 and wallDir 4. It turns to dir 1 within 2 pixels of y 144, then
     * climbs above y 120 without leaving x 264, column 11.
     */
    @Test
    public void flyersClimbTheirWallAndTurnAtTheLedge() throws Exception {
        Phone.loadLevel(2);
        Enemy flyer = find(Enemy.class, e -> e.isFlyer);
        assertEquals(2, flyer.dir);
        assertEquals(4, flyer.wallDir);
        Phone.waitUntil("the turn above the ledge", () -> flyer.dir == 1);
        assertEquals(6 * 24, flyer.posY, 2);
        Phone.waitUntil("the climb", () -> flyer.posY < 5 * 24);
        assertEquals(11 * 24, flyer.posX);
    }

    /**
     * After the jump over the gap with '3', the walker's hit shows as invulnerable turning on. The
     * shield is used up, coins going to 0, and comes back as a stationary Bonus of kind 6. The
     * player is not killed, blinks by toggling visible, and ends visible with all 3 lives.
     */
    @Test
    public void theShieldAbsorbsAHitAndLeavesThePlayerBlinkingAndUnhurt() throws Exception {
        Physics player = levelSevenWithTheShield();
        GameWorld world = Phone.world();
        assertTrue(Integer.parseInt(world.scoreText) >= 1000);
        Phone.press('3');
        Phone.waitUntil("the walker's hit", () -> player.invulnerable);
        assertEquals(0, GameWorld.coins);
        Phone.waitUntil("the shield to drop", () -> find(Bonus.class, b -> b.kind == 6 && b.stationary) != null);
        // visible is sampled once and the wait looks for any change from it, so blinking is caught
        // whichever phase it started in.
        boolean shown = player.visible;
        Thread.sleep(100);
        assertTrue(player.state != 5);
        Phone.waitUntil("the blinking", () -> player.visible != shown);
        Phone.waitUntil("the end of the blinking", () -> !player.invulnerable);
        assertTrue(player.visible);
        assertEquals(3, GameWorld.lives);
    }

    /**
     * Two throws kill the walker: after the first it has one hit left and is in state 1, the
     * blinking state. Its death adds at least 400 points and drops coins. The level's chaser,
     * facing dir 4, throws skulls, found as actors it owns, which move left and fall.
     */
    @Test
    public void thrownPartnersMakeAnEnemyBlinkThenExplodeIntoCoinsAndChasersThrowSkulls() throws Exception {
        Physics player = levelSevenWithTheShield();
        GameWorld world = Phone.world();
        Enemy walker = find(Enemy.class, e -> e.isPatroller);
        // From the gap's edge, facing the walker, so that the coins it drops fall clear of the player.
        Phone.waitUntil("the walker to come near", () -> walker.posX - player.posX <= 100);
        int score = Integer.parseInt(world.scoreText);
        int coins = GameWorld.bonusCount;
        // The left operand is tested first, so throwAt stops pressing once the first hit has
        // landed.
        Phone.waitUntil("the first hit", () -> walker.hitsLeft == 1 || throwAt(walker));
        assertEquals("it blinks", 1, walker.state);
        Phone.waitUntil("the last hit", () -> !walker.active || throwAt(walker));
        assertTrue(Integer.parseInt(world.scoreText) >= score + 400);
        // A coin that falls onto the player is taken at once; any other falls, settles and bobs.
        Predicate<Bonus> dropped = b -> !b.stationary && (b.launched || b.startY == 11 * 24);
        // Either a coin is seen, or bonusCount grew, which means a coin landed on the player and
        // was taken before it could be found.
        Phone.waitUntil("coins to drop", () -> find(Bonus.class, dropped) != null || GameWorld.bonusCount > coins);
        Bonus coin = find(Bonus.class, dropped);
        // When every coin was taken at once, the settle and bob checks are skipped.
        if (coin != null) {
            Phone.waitUntil("the coin to settle", () -> !coin.launched);
            assertEquals(11 * 24, coin.startY);
            Phone.waitUntil("the coin to bob", () -> coin.posY != coin.startY);
        }

        Enemy chaser = find(Enemy.class, e -> e.isChaser);
        assertEquals("the chaser watches the player", 4, chaser.dir);
        Phone.waitUntil("a skull", () -> find(Actor.class, a -> a.owner == chaser) != null);
        Actor skull = find(Actor.class, a -> a.owner == chaser);
        // The start position is kept so that the waits can check movement to the left and
        // downward.
        int x = skull.posX, y = skull.posY;
        Phone.waitUntil("the skull to fly towards the player", () -> skull.posX < x);
        Phone.waitUntil("the skull to fall", () -> skull.posY > y);
    }

    /**
     * startY below 200 picks the upper walker of level 1. It turns from dir 4 to 8 on column 8,
     * the last tile of its ground, and back to 4 within 3 pixels of x 264.
     */
    @Test
    public void walkersTurnAtTheEdgeOfTheirGround() throws Exception {
        Phone.loadLevel(1);
        Enemy walker = find(Enemy.class, e -> e.isPatroller && e.startY < 200);
        assertEquals(4, walker.dir);
        Phone.waitUntil("the turn", () -> walker.dir == 8);
        assertEquals("turns on the last ground tile", 8, walker.posX / 24);
        Phone.waitUntil("the turn back", () -> walker.dir == 4);
        assertEquals(11 * 24, walker.posX, 3);
    }

    /**
     * The bouncer's jump must rise more than one tile above startY and land exactly on it. A
     * partner is then thrown right after a landing, and the next jump must start no more than 1100
     * flipStamp units after that landing.
     */
    @Test
    public void bouncersJumpAndLandWhereTheyStarted() throws Exception {
        Phone.loadLevel(4);
        Enemy bouncer = find(Enemy.class, e -> e.isBouncer);
        Phone.waitUntil("the jump", () -> bouncer.state == 1 && bouncer.posY < bouncer.startY - 24);
        Phone.waitUntil("the landing", () -> bouncer.state == 0);
        assertEquals(bouncer.startY, bouncer.posY);

        Physics player = Phone.world().player;
        Phone.holdUntil(Phone.RIGHT, "throwing range", () -> player.posX >= 88);
        Phone.waitUntil("the next jump", () -> bouncer.state == 1);
        Phone.waitUntil("the next landing", () -> bouncer.state == 0);
        long landed = bouncer.flipStamp;
        Actor partner = player.partner;
        Phone.press('0');
        Phone.waitUntil("the hit", () -> !partner.active);
        Phone.waitUntil("the jump after the hit", () -> bouncer.state == 1 && bouncer.posY < bouncer.startY - 24);
        assertTrue("a hit while it sits does not hold it down", bouncer.flipStamp - landed <= 1100);
    }

    /**
     * On level 2 the player jumps the gap from x 90 and walks to x 308, then jumps into the end
     * boat with '3', which gives state 2. Text 50 shows from boarding on, the boat carries him
     * right, and the game passes through gameState 2 to level 3.
     */
    @Test
    public void theEndBoatShowsTheLevelEndAndCarriesThePlayerOut() throws Exception {
        Phone.loadLevel(2);
        GameWorld world = Phone.world();
        Physics player = world.player;
        Phone.waitUntil("the walk in", () -> !player.inputOverridden);
        Thread.sleep(100);
        Phone.holdUntil(Phone.RIGHT, "the gap", () -> player.posX >= 4 * 24 - 6);
        Phone.press('3');
        Phone.waitUntil("the landing", () -> player.state == 0);
        // holdUntil also stops when a dialog opens on the way; the inner loop pages it shut with
        // FIRE, and the outer loop walks on until the edge is reached.
        while (player.posX < 13 * 24 - 4) {
            Phone.holdUntil(Phone.RIGHT, "the water's edge", () -> player.posX >= 13 * 24 - 4 || world.activeDialog != null);
            while (world.activeDialog != null) {
                Phone.press(Phone.FIRE);
            }
        }
        Thread.sleep(100);
        Phone.press('3');
        Phone.waitUntil("the boat", () -> player.state == 2);
        assertEquals(TextTable.getText(50), world.messageLines[0]);
        int x = player.posX;
        Thread.sleep(300);
        assertTrue("the boat carries him", player.posX > x);
        Phone.waitUntil("the level end", () -> world.gameState == 2);
        assertEquals(TextTable.getText(50), world.messageLines[0]);
        Phone.waitUntil("level 3", () -> GameWorld.level == 3);
    }

    /** Level 8 over its gap to the boss, through the boss's note until the fight runs. */
    private static Boss theBossFight() throws Exception {
        // The player jumps the gap from x 66, then holds right until inputOverridden turns on,
        // which the test takes as the game taking over the walk to the boss. The camera must be
        // locked while the boss's note is open; after the note is paged out, state 0 marks the
        // fight.
        Phone.loadLevel(8);
        GameWorld world = Phone.world();
        Physics player = world.player;
        Boss boss = find(Boss.class, any -> true);
        Phone.waitUntil("the walk in", () -> !player.inputOverridden);
        Thread.sleep(100);
        Phone.holdUntil(Phone.RIGHT, "the gap", () -> player.posX >= 3 * 24 - 6);
        Phone.press('3');
        Phone.waitUntil("the landing", () -> player.state == 0);
        Phone.holdUntil(Phone.RIGHT, "the walk to the boss", () -> player.inputOverridden);
        Phone.waitUntil("the boss's note", () -> world.activeDialog != null);
        assertTrue(world.cameraLocked);
        while (world.activeDialog != null) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitUntil("the fight", () -> boss.state == 0);
        return boss;
    }

    /**
     * bodyParts[2] is placed in world coordinates, so the camera offset is added to reach its
     * screen pixel, 4 pixels in, which must be 0x960000. Each round waits for an open mouth (state
     * 1) below y 230 while the partner is in hand, then throws; all the hits together must give
     * exactly 5000 points.
     */
    @Test
    public void theBossFightsWithItsNeckDrawnAndFallsAfterItsLastHit() throws Exception {
        Boss boss = theBossFight();
        GameWorld world = Phone.world();
        Physics player = world.player;

        Image screen = Image.createImage(240, 320);
        world.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, boss.bodyParts[2].baseX + world.cameraX + 4, boss.bodyParts[2].baseY + world.cameraY + 4, 1, 1);
        assertEquals("the neck is drawn", 0x960000, pixel[0] & 0xFFFFFF);

        Phone.holdUntil(Phone.RIGHT, "the boss", () -> player.posX >= 345);
        int score = Integer.parseInt(world.scoreText);
        while (boss.hitsLeft > 0) {
            Phone.waitUntil("an open mouth low down", () -> boss.state == 1 && boss.posY > 230 && player.partner != null);
            int hits = boss.hitsLeft;
            Phone.press('0');
            // A miss shows as the partner coming back and a hit as hitsLeft falling; either one
            // ends the round, and the loop checks hitsLeft again.
            Phone.waitUntil("the partner to land", () -> player.partner != null || boss.hitsLeft < hits);
        }
        assertEquals(score + 5000, Integer.parseInt(world.scoreText));
        Phone.waitUntil("the closing text", () -> Phone.stage() == world.infoDialog);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the splash", () -> Phone.stage() == world && world.gameState == 4);
    }

    /**
     * Each poll that finds the player standing jumps again, so he hops right until he is beyond
     * the boss's right edge or has died and been replaced. The later wait ends on a new player or
     * a level end; gameState still being 0 shows that it ended by a death, with the level still 8.
     */
    @Test
    public void aHeroWhoJumpsPastTheBossFindsNoLevelEndBehindIt() throws Exception {
        Boss boss = theBossFight();
        GameWorld world = Phone.world();
        Physics player = world.player;
        Phone.holdUntil(Phone.RIGHT, "the jump past the boss", () -> {
            if (player.state == 0) {
                Phone.press('3');
            }
            return player.posX > boss.posX + boss.width() || world.player != player;
        });
        assertTrue("past the boss", player.posX > boss.posX + boss.width());
        Phone.waitUntil("a fall or a level end", () -> world.player != player || world.gameState == 2);
        assertEquals("no level end", 0, world.gameState);
        assertEquals(8, GameWorld.level);
    }
}
