/*
 * Runs a side-scrolling platform game. Each level's tiles, map and objects are loaded from
 * resources, and its actors are filed into a coarse spatial grid. On every 50 ms tick, the actors
 * near the player move into an active list and are updated, then the exit, bonus and death checks
 * run and the camera is clamped. paint draws background, tiles, actors, messages and the HUD from
 * that shared state. The expected order is: constructor, load() for the splash, then resetGame and
 * loadResources into loadLevel before update and paint run. High scores live in a record and can
 * be posted over HTTP on a background thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

/**
 * Serves as the game screen, as the command listener of the high-score name form, and as the
 * Runnable that performs the upload; the constructor points static Actor.world at the instance.
 */
public final class GameWorld
extends GameScreen
implements CommandListener, Runnable {

    /** HUD 图标图片宽度 */
    public int hudIconWidth;
    /** HUD 图标图片高度 */
    public int hudIconHeight;
    /**
     * Width of one spatial grid cell in pixels; loadLevel recomputes it from the level's object
     * count, so 150 only holds before the first level is loaded.
     */
    public static int cellWidth = 150;
    /**
     * Height of a grid cell; loadLevel sets it to the full world height, so the grid has a single
     * row.
     */
    public static int cellHeight = 150;
    /**
     * Number of grid columns, rounded up so the last partial column of the world still gets a
     * cell.
     */
    public static int gridCols;
    /**
     * Number of grid rows, rounded up like gridCols.
     */
    public static int gridRows;
    /**
     * Horizontal half-extent of the activation window around the player, set to twice the view
     * width; with a 240 px view, actors within 480 px left or right become active.
     */
    public int queryRangeX;
    /**
     * Vertical half-extent of the activation window, one and a half view heights.
     */
    public int queryRangeY;
    /**
     * Loaded sprites indexed by slot (the index into spriteNames), filled lazily by ensureSprite
     * and replaced by a fresh empty array whenever the tileset changes.
     */
    public Sprite[] tileSprites;

    /**
     * Resource base names of the sprite slots; ensureSprite builds a Sprite from the name at the
     * slot that spriteIndexMap gives for an object type.
     */
    public static final String[] spriteNames;
    /** 对象类型 → 精灵槽位索引 的映射表 */
    public static final byte[] spriteIndexMap;
    /**
     * Object type of the weapon sprite for each powerLevel; for example, powerLevel 1 selects type
     * 8, which spriteIndexMap sends to slot 2, named "axe1".
     */
    public static final byte[] tierSpriteIds;
    /**
     * Per-tileset base name of the .prop property file and the tile sprite; tilesets 0 and 1 share
     * a name and differ only in background.
     */
    public static final String[] tilesetNames;
    /**
     * Per-tileset background image name; load() also uses entry 0 for the splash background.
     */
    public static final String[] backgroundNames;
    /**
     * Display names of the three stages, one per tileset, looked up in TextTable when the class
     * initialises.
     */
    public static final String[] stageNames;
    /**
     * For each tileset, the pair of tile ids that the two FrameAnimators alternate between.
     */
    public static final byte[][] tilesetFrames;
    /** 关卡→铺设索引 的映射表 */
    public static final byte[] levelTileset;
    /**
     * Tileset whose images are currently loaded; -1 means none, which forces loadLevel to reload
     * tile images and properties.
     */
    public byte currentTileset = -1;
    /**
     * Tile property table indexed [tileId][property]; it has one extra row for emptyTileId, so map
     * cells holding the empty id can be looked up like any other tile.
     */
    public boolean[][] tileProperties;
    /**
     * Property row shared by the empty tile; only property 3 is true.
     */
    public static final boolean[] defaultProperties;
    /**
     * Width of the play area; loadResources reduces it by viewOffsetX.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Offset at which paint translates the play area inside the screen.
     */
    public int viewOffsetX;
    public int viewOffsetY;
    /**
     * Centre of the play area, used to centre the camera target, messages and splash images.
     */
    public int viewCenterX;
    public int viewCenterY;
    /**
     * World width in pixels, numCellsX times 24.
     */
    public short worldWidth;
    /**
     * World height in pixels; loadLevel adds one extra 24 px row after building the grid, which
     * lets the camera scroll one tile below the map.
     */
    public short worldHeight;
    /**
     * Camera offset added to world coordinates to get view coordinates; clampCamera keeps it
     * between viewWidth - worldWidth and 0.
     */
    public short cameraX;
    /**
     * Vertical camera offset, kept between viewHeight - worldHeight and 0.
     */
    public short cameraY;
    public short tileWidth;
    public short tileHeight;
    /**
     * Map size in tiles, read from the level's .map file.
     */
    public short numCellsX;
    public short numCellsY;
    /**
     * Tiles needed to cover the view horizontally, rounded up so a partial tile at the edge is
     * still drawn.
     */
    public int viewTilesX;
    /**
     * Tiles needed to cover the view vertically, rounded up the same way.
     */
    public int viewTilesY;
    /**
     * Background image that drawBackground tiles horizontally; it is either the splash background
     * or the current tileset's entry in tilesetImages.
     */
    private FrameImage backgroundImage;
    /**
     * Background images indexed by tileset; loadLevel keeps only the current one and clears the
     * previous one on a tileset change.
     */
    public FrameImage[] tilesetImages;
    /**
     * Width of one background copy, which sets the tiling step in drawBackground.
     */
    private int bgTileWidth;
    public FrameImage infoBubble;
    public FrameImage topPanel;
    public FrameImage gameOverImage;
    /**
     * Frame images of the current tile sprite, indexed by tile id.
     */
    public FrameImage[] tileImages;
    public FrameImage hudIcons;
    /**
     * Set whenever a HUD value changes; paint clears it and still redraws the HUD on every frame.
     */
    public boolean hudDirty = true;
    public Random random;
    /**
     * Tile ids indexed [column][row]; cells stored as -1 in the data file hold emptyTileId
     * instead.
     */
    public byte[][] tileMap;
    /**
     * Screen state: 4 is the splash sequence, 0 normal play, 2 the end-of-level time bonus, 1 game
     * over, and 3 opens an info dialog from update.
     */
    public byte gameState;
    private int score = 0;
    /**
     * Countdown that loadLevel starts at 300; it drops by one per 1000 ms of game clock and is
     * converted into score during state 2.
     */
    public int timeLeft;
    /**
     * Score as eight zero-padded digits, rebuilt by addScore.
     */
    public String scoreText;
    /**
     * Game-clock time of the last bonus step or level change; the level exit waits 1000 ms past
     * it.
     */
    public long lastActionTime;
    /**
     * Game-clock time of the last death, used to delay the restart (1000 ms) or the game-over menu
     * (1500 ms).
     */
    public long lastFallTime;
    /**
     * Game clock in milliseconds, advanced by 50 per update tick rather than read from the system
     * clock, so all timings here count ticks.
     */
    public long time = 0L;
    /**
     * Current level index 0 to 8; static so it survives the screen's reloads.
     */
    public static int level = 0;
    public static short bonusCount = 0;
    public static byte skillLevel = 0;
    public static byte powerLevel = 0;
    public static byte coins = 0;
    public static byte lives = 0;
    /**
     * Highest level reached; it is stored in the settings record and limits the entries of the
     * level-select menu.
     */
    public int bestLevel;
    public FrameAnimator firstTileAnimator;
    public FrameAnimator secondTileAnimator;
    public Physics player;
    public ItemList platforms;
    public MovePlatform startBoat;
    public MovePlatform endBoat;
    /**
     * While this is non-null, update only advances it instead of the world, and paint draws it
     * after everything else.
     */
    public Bullet activeDialog;
    public boolean messageVisible;
    /**
     * Lines of the current centred message, produced by wrapText for the view width.
     */
    public String[] messageLines;
    public int messageDuration;
    public long messageStartTime;
    /**
     * Set when the player starts off the left edge with forced input 8; update clears the input
     * once posX reaches 48.
     */
    public boolean clearInputPending;
    /**
     * Dormant actors per grid cell, indexed [column][row]; update moves an actor out of its cell
     * into activeActors once it overlaps the activation window.
     */
    public ItemList[][] spatialGrid;
    /**
     * Set on death with lives left; update reloads the level in restart mode 1000 ms later.
     */
    public boolean restartPending;
    /**
     * Blink flag toggled every five splash ticks once the splash animation has finished.
     */
    public boolean blinkOn;
    public int blinkTimer;
    /**
     * Width of each of the 15 black bars drawn over the splash image; it shrinks by one per tick
     * to reveal the image.
     */
    public int splashWidth;
    public int splashTimer;
    public FrameImage splashImage;
    /**
     * Game-clock time at which the current brand image appeared; each one stays 2500 ms.
     */
    public int brandStartTime;
    /**
     * Splash step: 0 cycles the brand images, 1 shows the splash image and waits for a key.
     */
    public int splashPhase;
    /**
     * Set once loadResources has loaded the HUD images; clearLevelData resets it so those images
     * are reloaded.
     */
    public boolean resourcesLoaded;
    /**
     * Tick countdown that loadLevel sets to 5; update decrements it each tick.
     */
    public int startDelay;
    public Menu menuDialog;
    public FrameImage[] brandImages;
    public int brandCount;
    public int brandIndex;
    /**
     * Anchor of the top HUD panel; the digit positions in drawHud are offsets from it.
     */
    public int hudX = 0;
    public int hudY = 240 + 48;
    /**
     * Digit sequences typed during play: the first toggles cheat mode, the second unlocks every
     * level in level select.
     */
    public static final String[] cheatCodes;
    /**
     * Digits typed so far; kept only while it is still a prefix of some cheat code.
     */
    public StringBuffer cheatBuffer = new StringBuffer();
    public boolean cheatEnabled = false;
    /**
     * Cleared by the cheat code so a cheated score never reaches checkHighScore; resetGame sets it
     * again.
     */
    public static boolean highScoreEnabled = true;
    /**
     * Set by focus return, the menu key or a splash key press; the next update shows the main menu
     * instead of running a tick.
     */
    public boolean menuRequested = false;
    private Command confirmCommand;
    private Command deleteCommand;
    /**
     * Actors inside the activation window, kept in ascending type order; update calls each one's
     * update.
     */
    public ItemList activeActors = new ItemList(100);
    /**
     * The same active actors kept in ascending layer order, which is the order paint draws them.
     */
    public ItemList sortedActors = new ItemList(100);
    /**
     * Actors queued for removal; update removes them from both active lists after all actors have
     * been updated, so neither list shrinks during that loop.
     */
    public ItemList pendingActors = new ItemList(20);
    /**
     * Bounds of the activation window around the player for the current tick, in world pixels.
     */
    public int queryLeft;
    public int queryRight;
    public int queryTop;
    public int queryBottom;
    /**
     * Actor the camera follows; loadLevel sets it to the player.
     */
    private Actor cameraTarget;
    /**
     * When set, clampCamera leaves cameraX unchanged and only moves the camera vertically.
     */
    public boolean cameraLocked = false;
    /**
     * Vertical offsets of the three cloud bands drawn over tileset 2; they grow by 2 per step and
     * wrap at 180.
     */
    public int[] cloudLayerY;
    /**
     * Horizontal swing of the three cloud bands, moving one pixel per step between -12 and 12.
     */
    public int[] cloudLayerX;
    /**
     * Swing direction of each cloud band: true moves left, false moves right.
     */
    public boolean[] cloudLayerRising;
    /**
     * Full main-menu labels; menuAction identifies the chosen entry by comparing its label with
     * these.
     */
    public String[] menuItems;
    /**
     * Labels actually shown: menuItems itself, or a copy without entry 3 when uploads are
     * disabled.
     */
    public String[] activeMenuItems;
    public Menu settingsDialog;
    public Menu levelSelectDialog;
    public Menu loadingDialog;
    public Menu infoDialog;
    /**
     * Set when a settings toggle changes, so that leaving the settings menu writes the record only
     * if needed.
     */
    public boolean settingsChanged = false;
    public String portalCode = "ExamplePortal";
    public String gameCode = "GAME_CODE";
    public String highScoreUrl = "http://scores.example/connectx/in";
    /**
     * Upload switch read from an app property; 0 hides the online-score entry and skips the upload
     * prompt after name entry.
     */
    public static int uploadEnabled = 1;
    /**
     * Score names indexed [table][rank]: table 0 is the local list, table 1 the list returned by
     * the server.
     */
    public String[][] highScoreNames;
    /**
     * Score values matching highScoreNames, ten ranks per table.
     */
    public int[][] highScoreValues;
    public Form nameForm;
    /**
     * Rank at which checkHighScore placed the newest score; name entry and uploads use this entry.
     */
    public int highScoreIndex;
    public TextField nameField;
    public String playerName;
    /**
     * High-score mode: 0 for the local table, 1 for the online table.
     */
    public byte uploadState;
    /**
     * Screen that score dialogs return to when closed.
     */
    public GameScreen returnScreen;
    public Menu uploadStatusDialog;
    public Menu uploadErrorDialog;
    /**
     * Request body built by startUpload and read by run on the upload thread.
     */
    private ByteArrayOutputStream uploadBuffer;
    private DataOutputStream uploadStream;
    private String uploadUrl;
    /**
     * Request kind passed back to onUploadResponse: 1 submits a score, 2 fetches the online table.
     */
    public int uploadKind;
    /**
     * Byte offset where the key/value part of the request starts; run masks only bytes from here
     * on.
     */
    public int uploadPayloadStart;

    static {
        // Slot names; the slot index is what spriteIndexMap values and tileSprites indices refer
        // to.
        spriteNames = new String[] {
            "anime0",
            "pickups",
            "axe1",
            "axe2",
            "troll0",
            "troll1",
            "spider0",
            "spider1",
            "spider2",
            "fish",
            "shooter0",
            "shooter1",
            "npc",
            "boat",
            "explosion",
            "pickupfx",
            "smoke",
            "shot",
            "dragonhead",
            "dragonneck",
            "fireball",
            "axe0",
            "puff"
        };
        // Maps object type to sprite slot; several types share a slot, such as types 1 to 7, which
        // all use slot 1, so one Sprite serves them all.
        spriteIndexMap = new byte[] {
            0,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            9,
            9,
            10,
            11,
            12,
            12,
            12,
            12,
            13,
            18,
            19,
            14,
            15,
            16,
            17,
            20,
            21,
            22
        };
        // Indexed by powerLevel (0 to 2), giving the weapon object type preloaded by loadLevel.
        tierSpriteIds = new byte[] {
            32,
            8,
            9
        };
        // Three tilesets; levelTileset values index these arrays.
        tilesetNames = new String[] { "tiles0", "tiles0", "tiles1" };
        backgroundNames = new String[] { "bg0", "bg1", "bg2" };
        // Filled while the class initialises, so TextTable must be able to answer at that point.
        stageNames = new String[] {
            TextTable.getText(11),
            TextTable.getText(12),
            TextTable.getText(13)
        };
        // Tile id pairs per tileset; loadLevel feeds each pair to two animators in opposite order.
        tilesetFrames = new byte[][]
        {
            {
                14,
                15 },
                {
                    14,
                    15 },
                    {
                        12,
                        13 }
        };
        // Nine levels, three per tileset, so levelIndex / 3 equals the tileset here; levelIndex %
        // 3 gives the level's place inside its stage.
        levelTileset = new byte[] {
            0,
            0,
            0,
            1,
            1,
            1,
            2,
            2,
            2
        };
        // Property answers isSolid gives for cells outside the map; only property 3 is true, so
        // outside cells count for property 3 and for no other.
        solidFlags = new boolean[] {
            false,
            false,
            false,
            true,
            false
        };
        // Used as the row of the empty tile, so empty cells answer like out-of-map cells.
        defaultProperties = new boolean[] {
            false,
            false,
            false,
            true,
            false
        };
        // Resets the static progress values each time the class is initialised; resetGame sets the
        // starting values of a new game.
        level = 0;
        bonusCount = 0;
        skillLevel = 0;
        powerLevel = 0;
        coins = 0;
        lives = 0;
        // Typed during play through onKey; compared as decimal digit strings.
        cheatCodes = new String[] { "1234567890", "0987654321" };
        highScoreEnabled = true;
        uploadEnabled = 1;
    }

    /**
     * Sets view metrics from the canvas size, reads app properties and stored records, and builds
     * the main and settings menus; Actor.world is assigned here, before any level loads actors.
     */
    public GameWorld()
    throws Exception {
        this.tileWidth = 24;
        this.tileHeight = 24;
        this.scoreText = "00000000";
        this.lastActionTime = 0L;
        this.lastFallTime = 0L;
        this.platforms = new ItemList(2);
        this.activeDialog = null;
        this.messageVisible = false;
        this.messageLines = new String[0];
        this.messageDuration = 1500;
        this.clearInputPending = false;
        this.cloudLayerY = new int[] { 0, 70, 140 };
        this.cloudLayerX = new int[] { 0, 0, 0 };
        this.cloudLayerRising = new boolean[] { true, false, true };
        this.settingsChanged = false;
        this.playerName = "";
        this.viewWidth = super.width;
        this.viewHeight = super.height;
        this.viewCenterX = this.viewWidth >> 1;
        this.viewCenterY = this.viewHeight >> 1;
        // With a 240 px view, actors up to 480 px left or right of the player are activated.
        this.queryRangeX = this.viewWidth * 2;
        // With a 288 px view, the vertical window reaches 432 px above and below the player.
        this.queryRangeY = this.viewHeight + this.viewHeight / 2;
        random = new Random();
        menuItems = new String[] {
            TextTable.getText(15),
            TextTable.getText(16),
            TextTable.getText(17),
            TextTable.getText(18),
            TextTable.getText(19),
            TextTable.getText(20),
            TextTable.getText(21),
            TextTable.getText(22)
        };
        confirmCommand = new Command(TextTable.getText(23), Command.OK, 1);
        deleteCommand = new Command(TextTable.getText(55), Command.BACK, 1);
        Actor.world = this;
        // initHighScores can change uploadEnabled from an app property, so it has to run before
        // the menu filtering below.
        initHighScores();
        loadSettings();
        // Without uploads, entry 3 (online scores) is dropped: entries 0 to 2 are copied, then
        // entries 4 to 7 go to positions 3 to 6, giving 7 labels.
        if (uploadEnabled == 0) {
            activeMenuItems = new String[menuItems.length - 1];
            System.arraycopy(menuItems, 0, this.activeMenuItems, 0, 3);
            System.arraycopy(
                menuItems,
                4,
                this.activeMenuItems,
                3,
                menuItems.length - 4);
        } else {
            this.activeMenuItems = this.menuItems;
        }
        menuDialog = new Menu();
        // The main menu has no title and no toggles; it shows only the labels kept above.
        menuDialog.showMenu(null, this.activeMenuItems, false);
        settingsDialog = new Menu();
        settingsDialog.showMenu(
            TextTable.getText(19),
            GameScreen.canvas.menuLabels,
            true);
        // Enables the settings menu's button 0 so the choice can be confirmed.
        settingsDialog.setEnabled((byte)0, true);
        // Each settings entry is a toggle whose initial state mirrors the canvas channel switch
        // loaded by loadSettings.
        for (int i = 0; i < settingsDialog.toggleable.length; ++i) {
            settingsDialog.toggleable[i] = true;
            settingsDialog.toggled[i] = GameCanvas.channelEnabled[i];
        }
    }

    public final void loadResources()
    throws Exception {
        // Stops menu music and drops splash images, since gameplay needs neither.
        SoundPlayer.stopMenuSound();
        brandImages = null;
        splashImage = null;
        System.out.println(
            "Resource initlization is processing.......................~"
            + resourcesLoaded);
        // HUD images and view metrics are built only once per resource cycle; clearLevelData
        // resets resourcesLoaded, forcing this branch again.
        if (!resourcesLoaded) {
            this.topPanel = new FrameImage("toppanel.png");
            this.hudIcons = new FrameImage("hud_icons.png");
            // drawHud positions the time digits from these icon dimensions.
            this.hudIconWidth = hudIcons.frameWidth;
            this.hudIconHeight = hudIcons.frameHeight;
            // The play area shrinks by the view offsets, so the camera and tile counts use the
            // reduced size.
            this.viewWidth = super.width - viewOffsetX;
            this.viewHeight = super.height - viewOffsetY;
            this.viewCenterY = this.viewHeight >> 1;
            this.viewCenterX = this.viewWidth >> 1;
            System.out.println("ooo:");
            this.infoBubble = new FrameImage("info_bubble.png");
            System.out.println("p");
            this.gameOverImage = new FrameImage("gameover.png", true);
            System.out.println("q");
            // A fresh array with one slot per tileset; loadLevel fills the slot it needs, and it
            // must exist before loadLevel indexes it.
            tilesetImages = new FrameImage[backgroundNames.length];
            // Rounds the tile count up: a 250 px view with 24 px tiles gives 10 plus 1 for the
            // partial tile, while 240 px gives exactly 10.
            this.viewTilesX = this.viewWidth / this.tileWidth;
            this.viewTilesY = this.viewHeight / this.tileHeight;
            if (this.viewWidth % this.tileWidth != 0) {
                ++this.viewTilesX;
            }
            if (this.viewHeight % this.tileHeight != 0) {
                ++this.viewTilesY;
            }
            resourcesLoaded = true;
        } else {
            // On later calls, only the height and vertical centre are recomputed.
            this.viewHeight = (super.height - viewOffsetY);
            this.viewCenterY = (this.viewHeight >> 1);
        }
        // A failed level load is printed and swallowed; the state below still switches to play.
        try {
            loadLevel(level, false);
        } catch (Exception e) {
            System.out.println("load level err:");
            e.printStackTrace();
        }
        this.gameState = 0;
        // Starts the level's action timer from the system clock, while the rest of update compares
        // it with the 50 ms game clock.
        this.lastActionTime = System.currentTimeMillis();
        System.out.println(
            "Resource initlization is ok.......................~");
    }

    /**
     * Prepares the splash sequence: it clears all level data, enters state 4, loads brand images
     * on first entry, and loads the splash image and first background for drawBackground.
     */
    public final void load()
    throws Exception {
        try {
            clearLevelData();
            this.gameState = 4;
            this.backgroundImage = null;
            if (this.splashPhase == 0) {
                this.brandIndex = 0;
                this.brandImages = new FrameImage[3];
                // 依次加载品牌图片，直到文件不存在或数组已满
                try {
                    // Loads brand0.png, brand1.png and so on until a file cannot be opened or the
                    // fourth slot overflows the three-element array; either exception ends the
                    // loop with brandCount holding the number loaded.
                    do {
                        this.brandImages[this.brandCount] =
                        new FrameImage("brand" + this.brandCount + ".png");
                        ++this.brandCount;
                    } while (true);
                } catch (Exception ex) {
                }
            }
            this.splashImage = new FrameImage("splash0.png");
            // The splash is covered by 15 bars, one per 16 px column, each as wide as one
            // fifteenth of the image.
            this.splashWidth = splashImage.frameWidth / 15;
            this.backgroundImage = new FrameImage(backgroundNames[0]
                                                  + ".png");
            this.bgTileWidth = backgroundImage.frameWidth;
            // clearLevelData dropped the tile images, so -1 makes the next loadLevel reload the
            // tileset.
            this.currentTileset = -1;
            // During the splash, the background fills the whole screen height.
            this.viewHeight = super.height;
            return;
        } catch (Exception err) {
            System.out.println("inti splash:err");
            err.printStackTrace();
        }
    }

    /**
     * Sets the starting values of a new game: level 0, skill 1, no weapon upgrade, no coins and
     * three lives; addScore(0) rebuilds scoreText as eight zeros.
     */
    public final void resetGame() {
        highScoreEnabled = true;
        cheatEnabled = false;
        activeDialog = null;
        level = 0;
        bonusCount = 0;
        skillLevel = 1;
        powerLevel = 0;
        coins = 0;
        lives = 3;
        score = 0;
        addScore(0);
    }

    public final void enter() {
        // Forces a HUD refresh whenever the screen is shown again.
        this.hudDirty = true;
    }

    /**
     * Regaining focus during play opens the pause menu on the next update; during the splash,
     * nothing happens.
     */
    public final void onFocus(boolean focus) {
        if (!focus) {
            return;
        }
        if (gameState == 4) {
            return;
        }
        this.menuRequested = true;
    }

    /**
     * Collects digit keys typed in play state and checks them against cheatCodes after each key.
     */
    public final void onKey(int key, int gameAction) {
        if (gameState != 0) {
            return;
        }
        boolean prefixMatched = false;
        // Subtracting the code of '0' turns the number keys into the digits 0 to 9; any other key
        // appends a string that matches no code and empties the buffer.
        cheatBuffer.append(key - 48);
        String code = cheatBuffer.toString();
        for (int i = 0; i < cheatCodes.length; ++i) {
            if (code.equals(cheatCodes[i])) {
                // Code 0 toggles cheat mode and disables high-score entry for the rest of this
                // game; code 1 sets bestLevel to 8, listing all nine levels in level select.
                if (i == 0) {
                    cheatEnabled = !cheatEnabled;
                    highScoreEnabled = false;
                } else if (i == 1) {
                    bestLevel = 8;
                }
            } else if (cheatCodes[i].startsWith(code)) {
                prefixMatched = true;
            }
        }
        // A full match sets no prefix flag, so the buffer is emptied after a code fires as well as
        // after a wrong digit.
        if (!prefixMatched) {
            cheatBuffer = new StringBuffer();
        }
    }

    /**
     * Files an actor into the grid cell containing its top-left corner; actors already in that
     * cell, or far enough outside the grid that cellAt returns null, are left untouched.
     */
    public final void addActor(Actor actor) {
        ItemList cell = cellAt(actor.posX, actor.posY);
        if (cell != null && actor.target != cell) {
            actor.target = cell;
            cell.add(actor);
        }
    }

    /**
     * Inserts before the first entry whose type is at least the new actor's type; inserting type 5
     * into types [2,5,5,9] puts it at index 1, ahead of the existing fives.
     */
    private void insertSorted(ItemList list, Actor inserted) {
        for (int size = list.count, i = 0; i < size; i++) {
            Actor theActor = list.get(i);
            if (inserted.type <= theActor.type) {
                list.insert(inserted, i);
                return;
            }
        }
        list.add(inserted);
    }

    /**
     * Places the actor before the first entry whose layer is at least its own, so lower layers
     * come first and are drawn underneath.
     */
    private void insertSortedSprite(Actor sprite)
    {
        int n = this.sortedActors.count;
        for (int i = 0; i < n; i++)
        {
            Sprite other = this.sortedActors.get(i);
            if (sprite.layer > other.layer) continue;
            this.sortedActors.insert(sprite, i);
            return;
        }
        this.sortedActors.add(sprite);
    }

    /**
     * Java division truncates toward zero, so x from -149 to -1 still maps to column 0 with 150 px
     * cells; only coordinates a full cell or more outside the grid return null.
     */
    public final ItemList cellAt(int x, int y)
    {
        int col = x / cellWidth;
        int row = y / cellHeight;
        if ((col < 0) || (row < 0) || (col >= this.spatialGrid.length) || (row >= this.spatialGrid[0].length)) {
            return null;
        }
        return this.spatialGrid[col][row];
    }

    /**
     * 根据对象类型获取对应的精灵
     */
    public final Sprite loadSprite(byte id) {
        // Performs no loading and no null check, so ensureSprite must have been called for the
        // same type first.
        return tileSprites[spriteIndexMap[id]];
    }

    /**
     * 如果精灵尚未加载，则按索引加载对应名称的精灵
     */
    public final void ensureSprite(byte id) throws Exception {
        // Types sharing a slot load it once; later calls for any of them find the slot filled.
        byte index = spriteIndexMap[id];
        if (tileSprites[index] == null) {
            tileSprites[index] = new Sprite(spriteNames[index]);
        }
    }

    /**
     * 清理当前关卡的所有运行时数据，释放内存：
     * 清空活跃角色、排序集合、待移除队列、道具列表、空间网格、移动平台、瓦片地图、
     * 玩家引用、相机目标、图片精灵、背景等
     */
    public final void clearLevelData()
    {
        // Besides the level data, this drops the HUD and tileset images and resets
        // resourcesLoaded, so loadResources must run again before the next loadLevel.
        this.activeActors.clear();
        this.sortedActors.clear();
        this.pendingActors.clear();
        this.platforms.clear();
        this.spatialGrid = null;
        this.startBoat = null;
        this.endBoat = null;
        this.tileMap = null;
        this.player = null;
        this.cameraTarget = null;
        this.tileImages = null;
        this.backgroundImage = null;
        this.firstTileAnimator = null;
        this.secondTileAnimator = null;
        this.tilesetImages = null;
        this.tileSprites = null;
        this.topPanel = null;
        this.hudIcons = null;
        this.infoBubble = null;
        this.gameOverImage = null;
        this.resourcesLoaded = false;
    }

    /**
     * 加载指定关卡：读取地图文件、瓦片数据、初始化玩家、敌人、NPC 和移动平台。
     * 若铺设类型变化则重新加载瓦片纹理和属性。
     * @param levelIndex 要加载的关卡索引
     * @param restarting 是否为重启模式（若为 true，则跳过已获得的道具）
     * @throws Exception 加载资源失败时抛出
     */
    public final void loadLevel(int levelIndex, boolean restarting)
    throws Exception {
        // Sounds are freed at the start of each level load.
        SoundPlayer.freeAllSound();
        System.out.println(
            "freeAllSound~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        // Runtime data is cleared on every load; tile images and properties are rebuilt only when
        // the new level uses another tileset.
        this.activeActors.clear();
        this.sortedActors.clear();
        this.pendingActors.clear();
        this.platforms.clear();
        this.spatialGrid = null;
        this.player = null;
        this.cameraTarget = null;
        this.startBoat = null;
        this.endBoat = null;
        this.tileMap = null;
        System.out.println("" + this.currentTileset + "-" +
                           levelTileset[levelIndex]);
        // Levels of the same stage share a tileset, so moving from level 0 to 1 skips this block,
        // while moving from 2 to 3 reloads it.
        if (this.currentTileset != levelTileset[levelIndex]) {
            byte tileset = levelTileset[levelIndex];
            this.tileImages = null;
            this.backgroundImage = null;
            this.firstTileAnimator = null;
            this.secondTileAnimator = null;
            // Only the current tileset's background is kept, releasing the previous one.
            if (this.currentTileset != -1) {
                this.tilesetImages[this.currentTileset] = null;
            }
            // All sprite slots are dropped with the tileset, so every object sprite is reloaded by
            // ensureSprite below.
            this.tileSprites = new Sprite[spriteNames.length];
            if (this.tilesetImages[tileset] == null) {
                System.out.println("w:" + backgroundNames[tileset]
                                   + ".png");
                this.tilesetImages[tileset] =
                new FrameImage(backgroundNames[tileset] + ".png");
            }
            this.backgroundImage = tilesetImages[tileset];
            this.bgTileWidth = backgroundImage.frameWidth;
            System.out.println(tilesetNames[tileset] + ".prop");
            // Property file layout: short tile count, short property count not including the last
            // property, then one byte per tile and stored property, nonzero meaning true.
            InputStream in = GameCanvas.openResource(tilesetNames[tileset] +
                                                 ".prop");
            DataInputStream dis = new DataInputStream(in);
            short numTiles = dis.readShort();
            System.out.println("numTiles:" + numTiles);
            // The first id after the real tiles marks empty cells; with 40 tiles, empty cells
            // become 40 and index the extra property row.
            emptyTileId = (byte)numTiles;
            short numProperties = (short)(dis.readShort() + 1);
            System.out.println("numProperties:" + numProperties);
            this.tileProperties =
            new boolean[numTiles + 1][numProperties];
            for (short tnum = 0; tnum < numTiles; ++tnum) {
                for (short pnum = 0; pnum < numProperties; ++pnum) {
                    // The last property is not read from the file; it is true only for tiles 4 and
                    // 7.
                    if (pnum == numProperties - 1) {
                        if ((tnum == 4) || (tnum == 7)) {
                            this.tileProperties[tnum][pnum] = true;
                        } else {
                            this.tileProperties[tnum][pnum] = false;
                        }
                    } else {
                        this.tileProperties[tnum][pnum] =(dis.readByte() != 0);
                    }
                }
            }
            dis.close();
            // The extra row shares the defaultProperties array itself.
            this.tileProperties[emptyTileId] = defaultProperties;
            System.out.println("creating title::::::   " +
                               tilesetNames[tileset]);
            Sprite tileSprite = new Sprite(tilesetNames[tileset]);
            System.out.println("tileSprite.spriteImages:" +
                               tileSprite.images.length);
            this.tileImages = tileSprite.images;
            // The second animator gets the same two frames in reverse order, so the two animated
            // tile ids show opposite frames at any moment.
            FrameImage[] animation = new FrameImage[2];
            animation[0] = this.tileImages[tilesetFrames[tileset][0]];
            animation[1] = this.tileImages[tilesetFrames[tileset][1]];
            this.firstTileAnimator =
            new FrameAnimator(this, animation, tilesetFrames[tileset][0],
                                  200);
            animation = new FrameImage[2];
            animation[0] = this.tileImages[tilesetFrames[tileset][1]];
            animation[1] = this.tileImages[tilesetFrames[tileset][0]];
            this.secondTileAnimator =
            new FrameAnimator(this, animation, tilesetFrames[tileset][1],
                                  200);
            this.currentTileset = tileset;
        }
        // Map file layout: int width, int height, a width-by-height byte block that is skipped, an
        // int count of 4-byte records that are skipped, an int object count, then the object
        // records.
        DataInputStream dis = new DataInputStream(GameCanvas.openResource(levelIndex +
                ".map"));
        this.numCellsX = (short)dis.readInt();
        System.out.println("numCellsX=" + this.numCellsX);
        this.numCellsY = (short)dis.readInt();
        System.out.println("numCellsY=" + this.numCellsY);
        this.tileMap = new byte[this.numCellsX][this.numCellsY];
        dis.skip(this.numCellsX * this.numCellsY);
        // Tiles come from a separate data file, stored column by column to match the [x][y] loop
        // order.
        DataInputStream tileData = new DataInputStream(GameCanvas.openResource("map" +
                levelIndex + ".data"));
        for (short cx = 0; cx < this.numCellsX; ++cx) {
            for (short cy = 0; cy < this.numCellsY; ++cy) {
                this.tileMap[cx][cy] = tileData.readByte();
                if (this.tileMap[cx][cy] == -1) {
                    this.tileMap[cx][cy] = emptyTileId;
                }
            }
        }
        tileData.close();
        // Tiles are 24 px, so a 100-column map is 2400 px wide.
        this.worldWidth = (short)(this.numCellsX * 24);
        this.worldHeight = (short)(this.numCellsY * 24);
        dis.skip(dis.readInt() * 4);
        int numObjects = dis.readInt();
        // 按对象数量把世界横向划分为若干网格列
        int columns = numObjects / 5 + 1;
        // One row spanning the whole world height, so gridRows works out to 1.
        cellHeight = worldHeight;
        cellWidth = worldWidth / columns;
        gridCols = worldWidth / cellWidth;
        if (worldWidth % cellWidth != 0) {
            gridCols += 1;
        }
        gridRows = worldHeight / cellHeight;
        if (worldHeight % cellHeight != 0) {
            gridRows += 1;
        }
        this.spatialGrid = new ItemList[gridCols][gridRows];
        for (short x = 0; x < gridCols; ++x) {
            for (short y = 0; y < gridRows; ++y) {
                this.spatialGrid[x][y] = new ItemList(50);
            }
        }
        // Preloads the player, the weapon for the current powerLevel and the shared pickup and
        // effect slots, which may appear even when the map has no such object.
        ensureSprite((byte)0);
        ensureSprite(tierSpriteIds[powerLevel]);
        ensureSprite((byte)27);
        ensureSprite((byte)28);
        ensureSprite((byte)1);
        ensureSprite((byte)30);
        ensureSprite((byte)29);
        ensureSprite((byte)33);
        // Each record is a byte type and short x and y; types 10 to 23 and 25 carry one more short
        // read by their case, and other types carry none.
        for (short objectIndex = 0; objectIndex < numObjects; ++objectIndex) {
            byte objectType = dis.readByte();
            short objectX = dis.readShort();
            short objectY = dis.readShort();
            // Loads the object's sprite before its constructor runs.
            ensureSprite(objectType);
            switch (objectType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                new Bonus(objectType, objectX, objectY, false,
                              false);
                break;
            case 7:
                // When restarting after a death, items 7, 8 and 9 reappear only if the player no
                // longer holds their effect: skill still 1, or powerLevel below 1 or below 2.
                if (!(restarting) || (skillLevel == 1)) {
                    new Bonus(objectType, objectX, objectY, false,
                                  false);
                }
                break;
            case 8:
                if (!(restarting) || (powerLevel < 1)) {
                    new Bonus(objectType, objectX, objectY, false,
                                  false);
                }
                break;
            case 9:
                if (!(restarting) || (powerLevel < 2)) {
                    new Bonus(objectType, objectX, objectY, false,
                                  false);
                }
                break;
            case 10:
            case 11:
                // Walkers are placed 6 px lower than their map position.
                Enemy.createWalker(objectType, objectX, objectY + 6, 8,
                                       dis.readShort());
                break;
            case 12:
            case 13:
            case 14:
                Enemy.createFlyer(objectType, objectX, objectY, 2,
                                dis.readShort());
                break;
            case 15:
            case 16:
            case 17:
                Enemy.createBouncer(objectType, objectX, objectY, dis.readShort());
                break;
            case 18:
            case 19:
                Enemy.createChaser(objectType, objectX, objectY,
                                          dis.readShort());
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                // Type 20 to 23 objects are created 4 px lower than their map position.
                new Bullet(objectType, objectX, objectY + 4,
                               dis.readShort(), false);
                break;
            case 25:
                // The boss also needs the slots of types 26 and 31.
                ensureSprite((byte)26);
                ensureSprite((byte)31);
                new Boss(objectX, objectY, dis.readShort());
                break;
            default:
                break;
            }
        }
        dis.close();
        System.out.println("level:" + levelIndex);
        this.clearInputPending = false;
        // The first level of each stage (0, 3, 6) starts the player on a boat entering from
        // off-screen left; with a 12-row map, the boat's y is 11 * 24 - 8 = 256.
        if (levelIndex % 3 == 0) {
            ensureSprite((byte)24);
            this.startBoat = new MovePlatform(-loadSprite((byte)24).width(),
                                              (this.numCellsY - 1) *
                                              this.tileHeight - 8, 0,1, 1);
            this.player = new Physics(this.startBoat.posX +
                                            this.startBoat.width() - 28,
                                            this.startBoat.posY -
                                            loadSprite((byte)0).height() +
                                            8);
            // Clears the player's input while the boat carries it in.
            this.player.setInput(0);
        } else {
            // Levels 2 and 5 end with a boat five columns from the right edge; level 8 gets none.
            if ((levelIndex != 8) && (levelIndex % 3 == 2)) {
                ensureSprite((byte)24);
                this.endBoat = new MovePlatform((this.numCellsX -
                                                   5) * 24,
                                                  (this.numCellsY -
                                                   1) *
                                                  this.tileHeight -
                                                  8, 0, 1, 1);
            }
            // Other levels place the player one pixel inside the left edge of the screen, off-map,
            // standing on the bottom row.
            this.player =
            new Physics(-loadSprite((byte)0).width() + 1,
                        (this.numCellsY - 1) * this.tileHeight -
                        loadSprite((byte)0).height());
            // The player walks right on forced input 8 until update releases it at x 48.
            this.player.setInput(8);
            this.clearInputPending = true;
        }
        // Every level opens with its stage name as a timed message.
        showMessage(levelName(levelIndex));
        this.cameraTarget = this.player;
        // The grid was built with the unextended height, but the camera and death checks use this
        // height plus one tile.
        this.worldHeight += 24;
        this.cameraLocked = false;
        centerCamera();
        // Each level gives 300 time units.
        this.timeLeft = 300;
        this.startDelay = 5;
    }

    /**
     * Levels that open a stage show only the stage name; others add their number inside the stage,
     * so level 4 reads as the second stage's name plus " . 2".
     */
    public final String levelName(int levelIndex) {
        if (levelIndex % 3 == 0) {
            return stageNames[levelTileset[levelIndex]];
        }
        return stageNames[levelTileset[levelIndex]] + " . " +
        (levelIndex % 3 + 1);
    }

    /**
     * Pads the score to eight digits: 1250 becomes "1250", and then "0000" plus "1250" gives
     * "00001250".
     */
    public final void addScore(int points) {
        this.score += points;
        this.scoreText = "" + this.score;
        this.scoreText = "00000000".substring(0,
                                              "00000000".length() -
                                              this.scoreText.length()) +
        this.scoreText;
        this.hudDirty = true;
    }

    /**
     * The message is stamped with the game clock and hidden by update once messageDuration (1500
     * ms, 30 ticks) has passed.
     */
    public final void showMessage(String msg) {
        this.messageVisible = true;
        this.messageLines = wrapText(msg, viewWidth, GameCanvas.boldFont);
        this.messageStartTime = time;
    }

    /**
     * 游戏主循环的每帧逻辑更新：
     * 处理按键输入、菜单触发、启动延迟、关卡通关判定、玩家死亡/重生、
     * 摄像机居中、以及空间网格中角色的更新和移除。
     * @throws Exception 逻辑更新中可能抛出异常
     */
    public final void update()
    throws Exception {
        // A menu request shows the main menu and skips this tick's logic; the menu's listeners
        // call back into menuAction.
        if (this.menuRequested) {
            menuDialog.resetState();
            menuDialog.setListeners(this, this, GameScreen.canvas, this);
            GameScreen.canvas.showDisplayable(menuDialog);
            this.menuRequested = false;
            return;
        }
        // Nothing advances while another displayable, such as a menu or the name form, is shown,
        // which pauses the game.
        if (!GameScreen.canvas.isShown()) {
            return;
        }
        if (startDelay > 0) {
            --startDelay;
        }
        // The splash advances the same 50 ms clock used in play.
        if (gameState == 4) {
            time += 50L;
            if (splashPhase == 0) {
                // Each brand image stays 2500 ms (50 ticks) and is released when the next one
                // appears; after the last, or with none loaded, the splash image phase begins.
                if (time - brandStartTime >= 2500L) {
                    if (brandIndex >= brandCount - 1) {
                        splashPhase = 1;
                        brandImages = null;
                    } else {
                        brandImages[brandIndex] = null;
                        brandIndex += 1;
                        brandStartTime = (int)time;
                    }
                }
                // Scrolls the shared menu background that paint uses behind the splash.
                ++Menu.backgroundOffset;
            } else if (splashPhase == 1) {
                // The bars over the splash shrink one pixel per tick; then splashTimer shrinks by
                // a quarter, at least 1, so 20 would step 15, 12, 9, 7, 6, 5, 4, 3, 2, 1, 0.
                if (splashWidth > 0) {
                    --splashWidth;
                } else if (splashTimer > 0) {
                    int delta = splashTimer / 4;
                    if (delta < 1) {
                        delta = 1;
                    }
                    splashTimer -= delta;
                } else {
                    // Once both reach zero, the blink flag flips every five ticks, and any held
                    // key requests the main menu.
                    if (--blinkTimer <= 0) {
                        blinkOn = !blinkOn;
                        blinkTimer = 5;
                    }
                    if (GameScreen.canvas.keyState != 0) {
                        menuRequested = true;
                        return;
                    }
                }
            }
            GameScreen.canvas.repaintNow();
            return;
        } else {
            // State 3 creates and shows an info text dialog; its callback runs load().
            if (gameState == 3) {
                infoDialog = new Menu();
                infoDialog.showText(TextTable.getText(9));
                infoDialog.setListeners(this, null, null, this);
                GameScreen.canvas.showDisplayable(infoDialog);
                return;
            }
            // Held key bit 256 opens the pause menu.
            if (GameScreen.canvas.isKeyHeld(256)) {
                menuRequested = true;
                return;
            }
            if (activeDialog == null) {
                try {
                    time += 50L;
                    // During the end bonus, each tick turns five time units into 200 points (40
                    // per unit); a remainder of 3 gives 120 and ends the countdown.
                    if (gameState == 2) {
                        if (timeLeft > 0) {
                            if (timeLeft >= 5) {
                                addScore(200);
                                timeLeft -= 5;
                            } else {
                                addScore(timeLeft * 40);
                                timeLeft = 0;
                            }
                            hudDirty = true;
                            // Refreshing lastActionTime on every bonus step makes the level exit
                            // wait 1000 ms after the countdown ends.
                            lastActionTime = time;
                        }
                    } else if (timeLeft > 0 && time % 1000L == 0L) {
                        --timeLeft;
                        hudDirty = true;
                    }
                    if (messageVisible && time - messageStartTime >=
                            messageDuration) {
                        messageVisible = false;
                    }
                    // Activation window around the player: with x 1000 and a 480 px half-width, it
                    // spans 520 to 1480, so 480 px cells give columns 1 to 3 after clamping.
                    queryLeft = (player.posX - queryRangeX);
                    queryRight = (player.posX + queryRangeX);
                    queryTop = (player.posY - queryRangeY);
                    queryBottom = (player.posY + queryRangeY);
                    int startCol = queryLeft / cellWidth;
                    if (startCol < 0) {
                        startCol = 0;
                    }
                    int startRow = queryTop / cellHeight;
                    if (startRow < 0) {
                        startRow = 0;
                    }
                    int endCol = queryRight / cellWidth;
                    if (endCol >= gridCols) {
                        endCol = gridCols - 1;
                    }
                    int endRow = queryBottom / cellHeight;
                    if (endRow >= gridRows) {
                        endRow = gridRows - 1;
                    }
                    // 把进入查询范围的角色从网格移入活跃列表
                    for (int col = startCol; col <= endCol; ++col) {
                        for (int row = startRow; row <= endRow; ++row) {
                            final ItemList cell =
                            spatialGrid[col][row];
                            for (int rows = cell.count, k = 0;
                                    k < rows; k++) {
                                final Actor sprite = cell.get(k);
                                if ((queryRight > sprite.posX) &&
                                        (queryBottom > sprite.posY) &&
                                        (queryLeft <
                                         (sprite.posX +
                                          sprite.width())) &&
                                        (queryTop <
                                         (sprite.posY +
                                          sprite.height()))) {
                                    // After the removal, the index and bound are decremented so
                                    // that the scan stays aligned with the list.
                                    sprite.target.remove(sprite);
                                    insertSorted(activeActors, sprite);
                                    insertSortedSprite(sprite);
                                    sprite.target = activeActors;
                                    k--;
                                    rows--;
                                }
                            }
                        }
                    }

                    // The active count is read once before the loop, and each active actor's
                    // update runs in type order.
                    int col = 0;
                    for (endCol = this.activeActors.count;
                            col < endCol; col++) {
                        this.activeActors.get(col).update();
                    }
                    // Removals queued during the updates are applied now, outside the update loop.
                    col = 0;
                    for (endCol = this.pendingActors.count;
                            col < endCol; col++) {
                        Actor actor = this.pendingActors.get(col);
                        this.activeActors.remove(actor);
                        this.sortedActors.remove(actor);
                    }
                    this.pendingActors.clear();

                    // Both tile animators and the shared pickup motion advance once per tick.
                    this.firstTileAnimator.advance();
                    this.secondTileAnimator.advance();
                    Bonus.oscillate();
                    // Releases the auto-walk once the player is two tiles into the map.
                    if ((this.clearInputPending) &&
                            (this.player.posX >= 48)) {
                        this.player.clearInput();
                        this.clearInputPending = false;
                    }

                    // The level ends when the player is two tiles past the right edge, the time
                    // bonus is used up and 1000 ms have passed; with 100 columns, that is x 2448
                    // or more.
                    if ((this.player.posX >=
                            (this.numCellsX + 2) * this.tileWidth) &&
                            (this.timeLeft == 0) &&
                            (time - this.lastActionTime >= 1000L)) {
                        //level up
                        showMessage(TextTable.getText(51));
                        hudDirty = true;
                        GameScreen.canvas.repaintNow();
                        ++level;
                        // A new best level is stored at once, so level select offers it even if
                        // the game is left here.
                        if (level > this.bestLevel) {
                            this.bestLevel = level;
                            saveSettings();
                        }
                        // Loading the next level resets timeLeft to 300 and places a new player.
                        loadLevel(level, false);
                        hudDirty = true;
                        gameState = 0;
                        this.lastActionTime = time;
                        return;
                    }
                    // Reaching the last two columns within the bottom three rows, with player
                    // state 0 or 2, starts the end bonus and makes the player walk right.
                    if ((this.gameState != 2) &&
                            ((this.player.state == 0) ||
                             (this.player.state == 2)) &&
                            (this.player.posY >=
                             (this.numCellsY - 3) * this.tileHeight) &&
                            (this.player.posX >=
                             (this.numCellsX - 2) * this.tileWidth)) {
                        showMessage(TextTable.getText(50));
                        this.gameState = 2;
                        this.player.setInput(8);
                        this.lastActionTime = time;
                    }

                    // After game over, the menu appears 1500 ms later; a score that makes the
                    // table goes to name entry first.
                    if (this.gameState == 1) {
                        if (time - this.lastFallTime >= 1500L) {
                            this.menuDialog.resetState();
                            this.menuDialog.setListeners(this,
                                                         null, null,
                                                         this);
                            if ((highScoreEnabled) &&
                                    (checkHighScore(this.score,
                                                    this.menuDialog)))
                                return;
                            GameScreen.canvas.showDisplayable(this.menuDialog);
                            return;
                        }
                    } else if (this.restartPending) {
                        // A pending restart reloads the same level in restart mode 1000 ms after
                        // the fall, keeping the player's items.
                        if (time - this.lastFallTime >= 1000L) {
                            this.restartPending = false;
                            loadLevel(level, true);
                        }
                    } else {
                        // The player dies when falling below the bottom of the current view, or
                        // into the extra row below the map; viewHeight - cameraY is the world y of
                        // the view's bottom edge.
                        if ((this.player.posY >=
                                (this.viewHeight - this.cameraY)) ||
                                (this.player.posY >= this.worldHeight - 24)) {
                            //player die
                            if (this.player.state != 5) {
                                // The fall sound is skipped for player state 5.
                                GameCanvas.playSound(2, 1);
                            }
                            this.hudDirty = true;
                            // Coins are lost on every death; the last life ends the game, and
                            // otherwise one life is spent and a restart is scheduled.
                            coins = 0;
                            if (lives <= 0) {
                                this.gameState = 1;
                            } else {
                                this.restartPending = true;
                                --lives;
                            }
                            this.lastFallTime = time;
                        }
                    }
                    // The camera stops following while the player is in state 5.
                    if (player.state != 5) {
                        centerCamera();
                    }
                } catch (Exception e) {
                    System.out.println(
                        "tick game logic:------------------err:");
                    e.printStackTrace();
                }
            } else {
                // While a dialog actor is active, only it advances; the world and the game clock
                // stand still.
                activeDialog.update();
            }
            GameScreen.canvas.repaintNow();
            return;
        }
    }

    /**
     * Aims the camera at the centre of the target's box.
     */
    private void centerCamera() {
        clampCamera(this.cameraTarget.posX + this.cameraTarget.width() / 2,
                    this.cameraTarget.posY + this.cameraTarget.height() / 2);
    }

    /**
     * Centres the given world point in the view, then clamps so no area outside the world shows.
     */
    public final void clampCamera(int x, int y)
    {
        if (!this.cameraLocked)
        {
            // With a 240 px view and a 2400 px world, target x 100 gives 20, clamped to 0; target
            // x 2350 gives -2230, clamped to -2160.
            this.cameraX = ((short)(this.viewCenterX - x));
            if (this.cameraX > 0) {
                this.cameraX = 0;
            } else if (this.cameraX < this.viewWidth - this.worldWidth) {
                this.cameraX = ((short)(this.viewWidth - this.worldWidth));
            }
        }
        // Vertical clamping is applied even when the horizontal camera is locked.
        this.cameraY = ((short)(this.viewCenterY - y));
        if (this.cameraY > 0) {
            this.cameraY = 0;
        } else if (this.cameraY < this.viewHeight - this.worldHeight) {
            this.cameraY = ((short)(this.viewHeight - this.worldHeight));
        }
    }

    /**
     * 绘制背景：先填充底色，再横向平铺背景图；
     * 铺设 2 时额外分层绘制左右摆动的背景条带。
     * @param g       图形上下文
     * @param cameraX 背景横向滚动偏移量
     * @param bottomY 背景区域底边的Y坐标
     */
    public final void drawBackground(Graphics g, int cameraX, int bottomY)
    {
        // Fills the area above bottomY with the tileset colour, then tiles the background
        // horizontally from a start offset of cameraX modulo the image width.
        int count;
        if (this.currentTileset != -1) {
            g.setColor(GameCanvas.colors[this.currentTileset]);
        } else {
            g.setColor(GameCanvas.colors[0]);
        }
        g.fillRect(0, 0, this.viewWidth, bottomY);
        // One extra copy covers the partial start offset and another the remainder; a 240 px view
        // with 100 px images gives 2 + 1 + 1 = 4 copies.
        count = this.viewWidth / this.bgTileWidth + 1;
        if (this.viewWidth % this.bgTileWidth != 0) {
            count += 1;
        }

        // For negative cameraX this lies between minus the image width and 0, so the first copy
        // starts at or left of the view edge.
        int x = cameraX % this.bgTileWidth;
        for (int i = 0; i < count; i++)
        {
            // The background sits 32 px above bottomY.
            this.backgroundImage.draw(g, x, bottomY -
                                      this.backgroundImage.frameHeight - 32);
            // Tileset 2 also draws three layers of four clipped bands over each copy, each band
            // shifted by a growing fraction of its layer's swing.
            if (this.currentTileset == 2)
            {
                for (int layer = 0; layer < 3; layer++)
                {
                    for (int band = 1; band < 5; band++)
                    {
                        // Band 1 is clipped to 40 px starting 5 px below the layer line, and band
                        // 4 to 10 px starting 20 px below, so higher-numbered bands are thinner
                        // and move further.
                        g.setClip(0,
                                  bottomY - this.cloudLayerY[layer] + 5 *
                                  band,
                                  super.width,
                                  10 * (5 - band));
                        this.backgroundImage.draw(g,
                                                  x +
                                                  this.cloudLayerX[layer] *
                                                  band / 4,
                                                  bottomY -
                                                  this.backgroundImage.frameHeight);
                    }
                    // The swing and rise step inside the copy loop, so each layer moves once for
                    // every background copy drawn in a frame.
                    if (this.cloudLayerRising[layer])
                    {
                        this.cloudLayerX[layer]--;
                        if (this.cloudLayerX[layer] <= -12) {
                            this.cloudLayerRising[layer] = false;
                        }
                    }
                    else
                    {
                        this.cloudLayerX[layer]++;
                        if (this.cloudLayerX[layer] >= 12) {
                            this.cloudLayerRising[layer] = true;
                        }
                    }
                    this.cloudLayerY[layer] += 2;
                    if (this.cloudLayerY[layer] >= 180) {
                        this.cloudLayerY[layer] = 0;
                    }
                }
                // Restores the full-screen clip removed by the band clipping.
                g.setClip(0, 0, super.width, super.height);
            }
            x += this.bgTileWidth;
        }
    }

    /**
     * 绘制视口内的地图瓦片（最底行除外），跳过空瓦片；
     * 瓦片 8 会先绘制其上方的瓦片作为底图。
     * @param g 图形上下文
     */
    private void drawTiles(Graphics g)
    {
        // Works out the visible tile range from the camera: cameraX -130 gives start column 5 and
        // a first draw x of -130 % 24 = -10.
        short endTileX;
        short startTileX = (short)(-this.cameraX / this.tileWidth);
        short startTileY = (short)(-this.cameraY / this.tileHeight);
        if (startTileX < 0) {
          startTileX = 0;
        }
        if (startTileY < 0) {
          startTileY = 0;
        }
        endTileX = (short)(startTileX + this.viewTilesX);
        short endTileY = (short)(startTileY + this.viewTilesY);
        if (endTileX >= this.numCellsX) {
          endTileX = (short)(this.numCellsX - 1);
        }
        // The bottom map row is left out here; drawGroundRow draws it after the actors.
        if (endTileY >= this.numCellsY - 1) {
          endTileY = (short)(this.numCellsY - 2);
        }
        int drawX = this.cameraX < 0 ? this.cameraX % this.tileWidth : this.cameraX;
        int drawY = this.cameraY < 0 ? this.cameraY % this.tileHeight : this.cameraY;
        for (short ty = startTileY; ty <= endTileY; ty = (short)(ty + 1))
        {
          int rowX = drawX;
          for (short tx = startTileX; tx <= endTileX; tx = (short)(tx + 1))
          {
            // For tile 8, the tile above is drawn first as its backdrop, so tile 8 must not appear
            // in row 0.
            if (this.tileMap[tx][ty] == 8) {
              this.tileImages[this.tileMap[tx][(ty - 1)]].draw(g, rowX, drawY);
            }
            // Ids of emptyTileId and above are not drawn.
            if (this.tileMap[tx][ty] < emptyTileId) {
              this.tileImages[this.tileMap[tx][ty]].draw(g, rowX, drawY);
            }
            rowX += this.tileWidth;
          }
          drawY += this.tileHeight;
        }
      }

    /**
     * 绘制地面层底部的一个固定行（当镜头足够向下滚动时，确保地面可见）。
     * 扫描可见列，对每个填充瓦片位置进行绘制。
     * @param g 图形上下文
     */
    private void drawGroundRow(Graphics g)
    {
        // World row at the view's bottom edge: viewHeight 288 and cameraY -24 give 312 / 24 = 13,
        // so a 14-row map shows its last row.
        short lastVisibleRow = (short)((this.viewHeight - this.cameraY) / this.tileHeight);
        if (lastVisibleRow >= this.numCellsY - 1)
        {
          int groundRow = this.numCellsY - 1;
          int startCol = (short)(-this.cameraX / this.tileWidth);
          if (startCol < 0) {
            startCol = 0;
          }
          int endCol = (short)(startCol + this.viewTilesX);
          if (endCol >= this.numCellsX) {
            endCol = (short)(this.numCellsX - 1);
          }
          int drawX = this.cameraX < 0 ? this.cameraX % this.tileWidth : this.cameraX;
          // Draw y of the last row in view coordinates.
          int drawY = groundRow * this.tileHeight + this.cameraY;
          for (int col = startCol; col <= endCol; col = (short)(col + 1))
          {
            // Only real tiles are drawn, the same test drawTiles uses.
            if (this.tileMap[col][groundRow] < emptyTileId) {
              this.tileImages[this.tileMap[col][groundRow]].draw(g, drawX, drawY);
            }
            drawX += this.tileWidth;
          }
        }
      }

    /**
     * 游戏主绘制方法：分发渲染状态：
     * 启动画面（品牌图片、闪屏图片）；
     * 正常游戏（背景、地图瓦片、角色、消息、结束图片、HUD）；
     * 同时绘制确认图标和作弊提示。
     * @param g 图形上下文
     */
    public final void paint(Graphics g)
{
    int i;
    // The splash draws the scrolling background, then a full white screen with the centred brand
    // image in phase 0, or the splash image under shrinking black bars in phase 1.
    if (gameState == 4)
    {
        try {
            g.setColor(0x000000);
            g.fillRect(0, 0, 20, 20);
            this.drawBackground(g, -Menu.backgroundOffset, this.viewHeight);
            if (this.splashPhase == 0) {
                g.setColor(255, 255, 0xff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.brandImages[this.brandIndex] != null) {
                    this.brandImages[this.brandIndex].draw(g, this.viewCenterX - this.brandImages[this.brandIndex].frameWidth / 2, this.viewCenterY - this.brandImages[this.brandIndex].frameHeight / 2);
                }
            }
            if (this.splashPhase == 1) {
                // Menu music is started from every phase-1 paint.
                SoundPlayer.playMenuSound();
                this.splashImage.draw(g, 0, 0);
                g.setColor(0x000000);
                // Fifteen bars on a 16 px pitch, each splashWidth wide; when splashWidth reaches
                // 0, the image is fully visible.
                for (int bar = 0; bar < 15; ++bar) {
                    g.fillRect(bar * 16, 0, this.splashWidth, GameCanvas.screenHeight);
                }
            }
            return;
        }
        catch (Exception e) {
            // A splash error is written onto the screen and another repaint is requested.
            System.out.println("splash err:");
            e.printStackTrace();
            g.setColor(0x000000);
            g.drawString(e.toString(), 0, 0, 20);
            GameScreen.canvas.repaintNow();
            return;
        }
    }
    // Play is drawn in view coordinates, offset and clipped to the play area.
    g.translate(this.viewOffsetX, this.viewOffsetY);
    g.setClip(0, 0, this.viewWidth, this.viewHeight);

    // Half the camera offset scrolls the background at half speed for parallax.
    this.drawBackground(g, this.cameraX >> 1, this.viewHeight);
    // Menu music still playing when play is first drawn is stopped here.
    if (SoundPlayer.players[0].getState() == Player.STARTED) {
        SoundPlayer.stopMenuSound();
    }
    this.drawTiles(g);
    int index = 0;
    // Actors are drawn in layer order; the active dialog is skipped here and drawn last.
    for (i = this.sortedActors.count; index < i; ++index) {
        Sprite sprite = this.sortedActors.get(index);
        if (sprite == this.activeDialog) continue;
        sprite.draw(g, this.cameraX, this.cameraY);
    }
    // The bottom map row is drawn after the actors, so it covers anything below the ground line.
    this.drawGroundRow(g);
    if (this.activeDialog != null) {
        this.activeDialog.draw(g, this.cameraX, this.cameraY);
    }
    if (this.messageVisible) {
        g.setFont(GameCanvas.boldFont);
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        // Centres the message block: two lines at a 16 px spacing in a 288 px view start at y 128.
        i = (this.viewHeight - this.messageLines.length * GameCanvas.boldLineSpacing) / 2;
        for (int lineIndex = 0; lineIndex < this.messageLines.length; ++lineIndex) {
            // Each line is drawn black and then white one pixel up and left, giving a shadow;
            // anchor 17 is HCENTER | TOP.
            g.setColor(0xFF000000);
            g.drawString(this.messageLines[lineIndex], this.viewCenterX, i, 17);
            g.setColor(0xFFFFFFFF);
            g.drawString(this.messageLines[lineIndex], this.viewCenterX - 1, i - 1, 17);
            i += GameCanvas.boldLineSpacing;
        }
    }
    // Game over shows its image in the view centre until the menu appears.
    if (this.gameState == 1) {
            this.gameOverImage.drawAnchored(g, this.viewCenterX, this.viewCenterY, 3);
     }
    // Undoes the translation so the HUD, the confirm icon and the cheat notice use screen
    // coordinates.
    g.translate(-this.viewOffsetX, -this.viewOffsetY);
    g.setClip(0, 0, super.width, super.height);
    // The flag is cleared, but the HUD is redrawn on every paint regardless.
    this.hudDirty = false;
    this.drawHud(g);
    if (this.gameState != 2) {
        // The confirm icon is hidden during the end-of-level bonus.
        Menu.confirmImage.drawAnchored(g, 1, super.height - 2, 36);
    }
    if (this.cheatEnabled) {
        g.setFont(GameCanvas.defaultFont);
        GameCanvas.drawShadowedText(g, "cheat on", super.width, 1, 24);
    }
}

    /**
     * 绘制HUD（抬头显示）：面板、金币、生命、奖励数、剩余时间、分数。
     * 使用画布的 drawDigits 绘制数字。
     * @param g 图形上下文
     */
    public final void drawHud(Graphics g)
    {
        // Draws the panel, then coins, lives and a two-digit bonus count at fixed offsets from
        // hudX and hudY.
        this.topPanel.drawAnchored(g, this.hudX, this.hudY, 20);

        String countStr = "" + coins;
        GameScreen.canvas.drawDigits(g, countStr,
                hudX + 106, hudY + 11);

        countStr = "" + lives;
        GameScreen.canvas.drawDigits(g, countStr,
                hudX + 186, hudY + 11);

        countStr = "";
        // Only the last two digits are shown, zero-padded: 7 shows as 07 and 123 as 23.
        int bonusCountNum = bonusCount % 100;
        if (bonusCountNum < 10) {
            countStr = "0";
        }
        countStr += bonusCountNum;
        GameScreen.canvas.drawDigits(g, countStr,
                hudX + 30, hudY + 11);

        // Time icon and digits sit at x 96, with the digits placed right of the icon and near its
        // bottom.
        this.hudIcons.draw(g, 24 * 4, 4);
        String timeStr = "" + timeLeft;
        GameScreen.canvas.drawDigits(g, timeStr,
                24 * 4 + this.hudIconWidth + 3, 4 + this.hudIconHeight - 11 - 3);

        // The score is right-aligned with a 4 px margin; if that would reach into the time area,
        // it moves to the top-left instead.
        int scoreX = super.width -
                GameScreen.canvas.textWidth(this.scoreText) - 4;
        if (scoreX <= 24 * 4 + this.hudIconWidth + this.hudIconWidth) {
            GameScreen.canvas.drawDigits(g, this.scoreText, 4, 8);
        } else {
            GameScreen.canvas.drawDigits(g, this.scoreText, scoreX, 11);
        }
    }

    /**
     * Per-property answers for cells outside the map, set in the static block.
     */
    public static final boolean[] solidFlags;
    /**
     * Id that marks an empty cell, equal to the tileset's tile count; set by loadLevel.
     */
    public static byte emptyTileId;

    /**
     * Looks up one property of a map cell; for any coordinate outside the map, the answer comes
     * from solidFlags instead of a tile.
     */
    public final boolean isSolid(byte property, int cellX, int cellY)
    {
        if ((cellY < 0) || (cellY >= this.numCellsY) || (cellX < 0) || (cellX >= this.numCellsX)) {
            return solidFlags[property];
        }
        return this.tileProperties[this.tileMap[cellX][cellY]][property];
    }

    public final void leave() {
        // Drops the level data when the screen is left; loadLevel must rebuild it before update or
        // paint run again.
        this.tileProperties = null;
        this.random = null;
        this.tileMap = null;
        this.player = null;
        this.platforms = null;
        this.tileSprites = null;
        this.backgroundImage = null;
        this.tileImages = null;
        this.spatialGrid = null;
        this.activeActors = null;
    }

    /**
     * 将一段文本按指定宽度和字体换行，返回换行后的字符串数组。
     * 按空格、句号、宽字符和换行符断行，单个过长的词按字符截断。
     * @param text     原始文本
     * @param maxWidth 最大行宽
     * @param f        用于测量的字体
     * @return 换行后的字符串数组
     */
    public static final String[] wrapText(String text, int maxWidth, Font f)
    {
        // The outer loop makes one line per pass; the inner loop extends it word by word until the
        // width is exceeded, a newline is met or the text ends.
        Vector lines = new Vector();
        int startPos = 0;
        int textLength = text.length();
        String tempStr = null;
        int line;
        do
        {
            line = startPos;
            int lineBreak = text.indexOf('\n', line);
            do
            {
                int wordStart = line;
                String previousStr = tempStr;
                // Extends the candidate line by one word, but never past a pending newline.
                line = wordEnd(text, line);
                if ((lineBreak > -1) && (lineBreak < line)) {
                    line = lineBreak;
                }
                // Trimming drops the space that ends each word, so a line's width is measured
                // without it.
                tempStr = text.substring(startPos, line).trim();
                // With "Hello world" and room for only "Hello", adding "world" overflows, so the
                // line falls back to "Hello" and the next line starts at "world".
                if (f.stringWidth(tempStr) > maxWidth) {
                    if (wordStart == startPos) {
                        // 单个词过长：截断到能放下的长度
                        for (int k = tempStr.length() - 1; k > 0; k--) {
                            String s = tempStr.substring(0, k);
                            if (f.stringWidth(s) <= maxWidth) {
                                line = wordStart + k;
                                tempStr = s;
                                break;
                            }
                        }
                    } else {
                        line = wordStart;
                        tempStr = previousStr;
                    }
                    break;
                }
                // A newline ends the line, and the index steps past it so the next line starts
                // after the newline.
                if (line == lineBreak) {
                    line++;
                    break;
                }
            } while (line < textLength);
            lines.addElement(tempStr);
            startPos = line;
        } while (line < textLength);
        // Empty input still yields one line, because the loop body runs before its test.
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * 根据文本起始位置找到该单词的结束位置，
     * 用于逐词换行计算。
     * @param text  原始文本
     * @param start 起始位置索引
     * @return 单词结束位置（下一个空格之后、句号之后或宽字符之前）
     */
    private static int wordEnd(String text, int start)
    {
        // A wide character or a period forms a one-character word; otherwise the word runs to just
        // past the next space.
        char c = text.charAt(start);
        if ((!isWideChar(c)) && (!isPeriod(c)))
        {
            int space;
            // This repeats only when the space found sits at index 0, which happens only for a
            // leading space at the very start of the text.
            while ((space = text.indexOf(' ', start)) == 0) {
                start++;
            }
            int end = space;
            if (space == -1) {
                end = text.length();
            } else {
                end++;
            }
            // A period inside the word ends it just after the period, and a wide character ends it
            // just before; "Hi.there" from 0 ends at 3.
            for (int i = start + 1; i < end; i++)
            {
                c = text.charAt(i);
                if (isPeriod(c)) {
                    return i + 1;
                }
                if (isWideChar(c)) {
                    return i;
                }
            }
            return end;
        }
        return start + 1;
    }

    /**
     * 判断给定字符是否为句号。
     * @param c 字符编码
     * @return 是句号返回true
     */
    private static boolean isPeriod(int c)
    {
        // 46 is the character code of '.'.
        return c == 46;
    }

    /**
     * 判断字符是否为宽字符（中文等多字节字符），
     * 用于换行时避免在单词内部换行。
     * @param c 字符编码
     * @return 是宽字符返回true
     */
    private static boolean isWideChar(int c)
    {
        // Bounds in hex are 0x2E80 to 0xAC00, 0xF900 to 0xFB00 and 0xFF00 to 0xFFE0, covering the
        // CJK ideograph area, compatibility ideographs and fullwidth forms, where a line may break
        // before any character.
        return ((c >= 11904) && (c < 44032)) || ((c >= 63744) && (c < 64256)) || ((c >= 65280) && (c < 65504));
    }

    /**
     * 处理菜单项的动作响应：
     * 设置菜单、关卡选择、开始游戏、高分、设置、帮助、关于、退出。
     * @param menu   当前菜单
     * @param index  被选中的索引
     * @param label  被选中菜单项的标签文本
     * @param action 动作类型
     * @throws Exception 处理动作时可能抛出异常
     */
    public final void menuAction(Menu menu, int index, String label, byte action)
    throws Exception
    {
        // In settings, action 0 on entry 0 or 1 flips that channel switch; any other action closes
        // the menu and saves the record if something changed.
        if (menu == this.settingsDialog) {
            if (action == 0) {
                if (index < 2) {
                    this.settingsChanged = true;
                    if (menu.toggleable[index]) {
                        menu.toggled[index] = (!menu.toggled[index]);
                        GameCanvas.channelEnabled[index] = menu.toggled[index];
                        // Turning channel 0 off restarts audio at once.
                        if (index == 0) {
                            if (!menu.toggled[0]) {
                                GameCanvas.restartAudio();
                                return;
                            }
                            if (gameState == 4) {
                                return;
                            }
                            if (gameState == 0) {
                                return;
                            }
                        }
                    }
                }
            } else {
                if (this.settingsChanged) {
                    saveSettings();
                }
                this.settingsChanged = false;
            }
        } else if (menu == this.levelSelectDialog) {
            // Level select starts a new game at the chosen level with the upgrades it would have:
            // levels 4 to 6 give powerLevel 1, levels 7 and 8 give 2, and levels above 4 give
            // skill 2.
            if (action == 0) {
                menu.loading = true;
                GameScreen.canvas.repaintNow();
                GameCanvas.restartAudio();
                resetGame();
                level = index;
                if (level > 6) {
                    powerLevel = 2;
                } else if (level > 3) {
                    powerLevel = 1;
                }
                if (level > 4) {
                    skillLevel = 2;
                }
                loadResources();
                GameScreen.canvas.showDisplayable(this);
            }
        } else {
            // The loading dialog confirms a new game from level 0; it is cleared first so this
            // branch runs once.
            if (menu == this.loadingDialog) {
                System.out.println("enter into loading resource............");
                this.loadingDialog = null;
                menu.loading = true;
                GameScreen.canvas.repaintNow();
                GameCanvas.restartAudio();
                resetGame();
                loadResources();
                GameScreen.canvas.showDisplayable(this);
                return;
            }
            // Closing the info dialog starts the splash sequence.
            if (menu == this.infoDialog) {
                this.infoDialog = null;
                load();
                GameScreen.canvas.showDisplayable(this);
                GameCanvas.playSound(0, 0);
                return;
            }
            // In the upload prompt or error dialog, action 0 submits the newest score (kind 1)
            // behind a progress dialog, while action 1 shows the local table instead.
            if ((menu == this.uploadStatusDialog) ||
                    (menu == this.uploadErrorDialog)) {
                if (action == 0) {
                    this.uploadState = 1;
                    Menu progressDialog = new Menu();
                    progressDialog.showInfo(TextTable.getText(38),
                                  TextTable.getText(41));
                    progressDialog.setListeners(this, null, null, this);
                    GameScreen.canvas.showDisplayable(progressDialog);
                    try {
                        startUpload(this.highScoreUrl, 1, this.gameCode, this.portalCode,
                                this.highScoreNames[0][this.highScoreIndex], "default",
                                "" + this.highScoreValues[0][this.highScoreIndex]);
                    } catch (Exception err) {
                        System.out.println("sadsfssdfsdings:");
                    }
                } else if (action == 1) {
                    this.uploadState = 0;
                    showHighScoreTable((byte) 0, this.returnScreen, false);
                }
            } else if (action == 0) {
                Menu infoMenu;
                // Main-menu entries are identified by label, so the filtered activeMenuItems still
                // match their menuItems entries.
                if (label.equals(this.menuItems[0])) {
                    //start game
                    this.loadingDialog = new Menu();
                    this.loadingDialog.setListeners(this, null, null, this);
                    this.loadingDialog.showText(TextTable.getText(8));
                    GameScreen.canvas.showDisplayable(loadingDialog);
                } else if (label.equals(this.menuItems[1])) {
                    // Level select lists levels 0 to bestLevel by their names.
                    String[] levelNames = new String[this.bestLevel + 1];
                    for (int h = 0; h < this.bestLevel + 1; h++) {
                        levelNames[h] = levelName(h);
                    }
                    this.levelSelectDialog = new Menu();
                    this.levelSelectDialog.showMenu(TextTable.getText(16), levelNames, false);
                    this.levelSelectDialog.setListeners(this, menu, GameScreen.canvas, this);
                    GameScreen.canvas.showDisplayable(this.levelSelectDialog);
                } else if (label.equals(this.menuItems[2])) {
                    // Entry 2 shows the local table, and entry 3 fetches the online table.
                    showHighScoreEntry((byte) 0, menu);
                } else if (label.equals(this.menuItems[3])) {
                    showHighScoreEntry((byte) 1, menu);
                } else if (label.equals(this.menuItems[4])) {
                    this.settingsDialog.setListeners(this, menu, GameScreen.canvas, this);
                    GameScreen.canvas.showDisplayable(this.settingsDialog);
                } else if (label.equals(this.menuItems[5])) {
                    infoMenu = new Menu();
                    infoMenu.setListeners(null, menu, GameScreen.canvas, this);
                    infoMenu.showInfo(TextTable.getText(20),
                                  GameScreen.canvas.getKeyHelp() +
                                  TextTable.getText(26));
                    GameScreen.canvas.showDisplayable(infoMenu);
                } else if (label.equals(this.menuItems[6])) {
                    infoMenu = new Menu();
                    infoMenu.setListeners(null, menu, GameScreen.canvas, this);
                    infoMenu.showInfo(TextTable.getText(21),
                                  TextTable.getText(27));
                    GameScreen.canvas.showDisplayable(infoMenu);
                } else if (label.equals(this.menuItems[7])) {
                    // The exit entry stops the canvas loop.
                    GameScreen.canvas.stopLoop();
                }
            }
        }
    }

    /**
     * Record layout: byte 0 holds one bit per channel switch (both on gives 3), and byte 1 holds
     * bestLevel; a failed save is only printed.
     */
    public final void saveSettings()
    {
        try
        {
            byte[] data = new byte[2];
            data[0] = 0;
            data[1] = ((byte)this.bestLevel);
            for (int i = 0; i < 2; i++) {
                if (GameCanvas.channelEnabled[i]) {
                    data[0] = ((byte)(data[0] | 1 << i));
                }
            }
            GameScreen.canvas.saveRecord("settings", data);
        }
        catch (Exception err)
        {
            System.out.println("saveSettings:");
        }
    }

    /**
     * A missing or short record throws, which is caught, so the defaults are kept.
     */
    public final void loadSettings()
    {
        try
        {
            byte[] data = GameScreen.canvas.loadRecord("settings");
            for (int i = 0; i < 2; i++) {
                GameCanvas.channelEnabled[i] = ((data[0] & 1 << i) != 0);
            }
            // bestLevel is read back from a signed byte, which holds the 0 to 8 range used here.
            this.bestLevel = data[1];
        }
        catch (Exception err)
        {
            System.out.println("loadSettings:");
        }
    }

    /**
     * 初始化高分表：从应用属性读取游戏代码、门户代码和上传URL，
     * 并从RMS加载本地高分记录。
     */
    public final void initHighScores()
    throws Exception
    {
        // App properties override the upload settings defaults; a missing property keeps the
        // default, and an unparsable upload switch is caught and printed.
        try
        {
            String str = GameScreen.canvas.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (str != null) {
                this.gameCode = str.trim();
            }
            str = GameScreen.canvas.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (str != null) {
                this.portalCode = str.trim();
            }
            str = GameScreen.canvas.midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (str != null) {
                this.highScoreUrl = str.trim();
            }
            str = GameScreen.canvas.midlet.getAppProperty("ms-highscoreUpload");
            if (str != null) {
                uploadEnabled = Integer.parseInt(str.trim());
            }
        }
        catch (Exception err)
        {
            System.out.println("initHighScore:");
        }
        // Both tables start as ten placeholder rows with score 0, so any positive score ranks.
        this.highScoreNames = new String[2][10];
        this.highScoreValues = new int[2][10];
        int i;
        for (int j = 0; j < 10; j++)
        {
            this.highScoreValues[0][j] = 0;
            this.highScoreNames[0][j] = "- - -";
            this.highScoreValues[1][j] = 0;
            this.highScoreNames[1][j] = "- - -";
        }
        try
        {
            // Record layout: ten pairs of int score and UTF name for the local table, then the
            // last player name; a short record keeps the rows read before the error.
            ByteArrayInputStream bais =
            new ByteArrayInputStream(GameScreen.canvas.loadRecord("hiscore"));
            DataInputStream dis = new DataInputStream(bais);
            for (i = 0; i < 10; i++)
            {
                this.highScoreValues[0][i] = dis.readInt();
                this.highScoreNames[0][i] = dis.readUTF();
            }

            this.playerName = dis.readUTF();
            dis.close();
        }
        catch (Exception err)
        {
            System.out.println("ByteArrayInputStream:");
        }
    }

    /**
     * 处理姓名输入屏幕的命令按钮（确认/删除）。
     * 验证并保存玩家姓名到高分表和RMS。
     * @param command      触发的命令
     * @param displayable  当前可显示对象
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Delete removes the last character of the name field, and an empty field is left
        // unchanged.
        String newName;
        if (command == this.deleteCommand)
        {
            newName = this.nameField.getString();
            if (newName.length() <= 0) {
                return;
            }
            this.nameField.setString(newName.substring(0, newName.length() - 1));
        }
        else if (command == this.confirmCommand)
        {
            try
            {
                // An empty name shows an alert whose listeners lead back to the name form;
                // otherwise, the name fills the slot reserved by checkHighScore and the whole
                // table is saved.
                this.playerName = this.nameField.getString().trim();
                if (this.playerName.length() <= 0)
                {
                    Menu alert = new Menu();
                    alert.showInfo(null,
                                   TextTable.getText(37));
                    alert.setListeners(null, this.returnScreen, this.nameForm, this);

                    GameScreen.canvas.showDisplayable(alert);
                    return;
                }
                this.nameForm = null;
                this.nameField = null;
                this.highScoreNames[0][this.highScoreIndex] = this.playerName;
                // Writes the same layout that initHighScores reads: ten score/name pairs, then the
                // player name.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (byte b = 0; b < 10; b = (byte)(b + 1))
                {
                    dos.writeInt(this.highScoreValues[0][b]);
                    dos.writeUTF(this.highScoreNames[0][b]);
                }
                dos.writeUTF(this.playerName);
                byte[] data = baos.toByteArray();
                dos.close();
                GameScreen.canvas.saveRecord("hiscore", data);
            }
            catch (Exception err)
            {
                System.out.println("ee3324:");
            }
            // Without uploads, the updated local table is shown; otherwise, the player is asked
            // whether to submit the score.
            if (uploadEnabled == 0) {
                showHighScoreTable((byte)0, this.returnScreen, false);
                return;
            }
            this.uploadStatusDialog = new Menu();
            this.uploadStatusDialog.setListeners(this, null, null, this);
            this.uploadStatusDialog.showInfo(TextTable.getText(38), TextTable.getText(39));
            this.uploadStatusDialog.setEnabled((byte)0, true);
            GameScreen.canvas.showDisplayable(this.uploadStatusDialog);
        }
    }

    /**
     * 检查当前分数是否高于高分表中的任何一条记录：
     * 如果高于，则插入相应位置，设置姓名输入表单，并转向姓名输入。
     * @param score 当前分数
     * @param returnTo 用于返回的菜单
     * @return 进入姓名输入则返回true，否则false
     */
    public final boolean checkHighScore(int score, GameScreen returnTo)
    {
        // Finds the first rank with a strictly lower score, shifts the lower ranks down one and
        // drops the tenth.
        for (byte b = 0; b < 10; b = (byte)(b + 1)) {
            // Ties rank below existing scores: with scores 500, 300, 100, a new 300 takes rank
            // index 2.
            if (score > this.highScoreValues[0][b])
            {
                for (byte c = 9; c > b; c = (byte)(c - 1))
                {
                    this.highScoreValues[0][c] = this.highScoreValues[0][(c - 1)];
                    this.highScoreNames[0][c] = this.highScoreNames[0][(c - 1)];
                }
                this.highScoreIndex = b;
                this.highScoreValues[0][b] = score;
                this.nameForm = new Form(TextTable.getText(35));
                String[] messageArgs = new String[2];
                messageArgs[0] = ("" + (b + 1));
                messageArgs[1] = ("" + score);
                // The name field is prefilled with the last name used and holds at most 10
                // characters.
                this.nameField =
                new TextField(TextTable.formatText(36, messageArgs),this.playerName, 10, TextField.ANY);
                this.nameForm.append(this.nameField);
                this.nameForm.addCommand(this.confirmCommand);
                this.nameForm.addCommand(this.deleteCommand);
                this.nameForm.setCommandListener(this);
                GameScreen.canvas.showDisplayable(this.nameForm);
                // Later score dialogs return to returnTo once the name is confirmed.
                this.returnScreen = returnTo;
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 1 shows a waiting dialog and requests the online table (kind 2); mode 0 shows the local
     * table directly.
     */
    public final void showHighScoreEntry(byte mode, GameScreen returnTo)
    {
        this.uploadState = mode;
        this.returnScreen = returnTo;
        if (this.uploadState == 1)
        {
            Menu confirm = new Menu();
            confirm.showInfo(TextTable.getText(18),
                             TextTable.getText(42));
            confirm.setListeners(this, returnTo, GameScreen.canvas, this);
            GameScreen.canvas.showDisplayable(confirm);
            try
            {
                // The fetch still sends the name and score at highScoreIndex.
                startUpload(this.highScoreUrl, 2, this.gameCode, this.portalCode,
                        this.highScoreNames[0][this.highScoreIndex], "default",
                        "" +
                        this.highScoreValues[0][this.highScoreIndex]);
            }
            catch (Exception err)
            {
                System.out.println("abecdef:");
            }
        }
        else
        {
            showHighScoreTable((byte)0, returnTo, true);
        }
    }

    /**
     * Lists ten rows as rank, name and score separated by " - ", one row per line; playerOnly
     * false enables only button 0.
     */
    public final void showHighScoreTable(byte mode, GameScreen returnTo, boolean playerOnly)
    {
        String title;
        if (mode == 0) {
            title = TextTable.getText(17);
        } else {
            title = TextTable.getText(18);
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++)
        {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(this.highScoreNames[mode][i]);
            buffer.append(" - ");
            buffer.append(this.highScoreValues[mode][i]);
            buffer.append('\n');
        }
        Menu scores = new Menu();
        scores.showInfo(title, buffer.toString());
        scores.setListeners(this, returnTo, GameScreen.canvas, this);
        if (!playerOnly)
        {
            scores.setEnabled((byte)0, true);
            scores.setEnabled((byte)1, false);
        }
        GameScreen.canvas.showDisplayable(scores);
    }

    /**
     * 处理分数上传的响应：
     * 解析服务器返回的高分列表，显示高分表；
     * 如果上传失败，显示错误信息。
     * @param kind      请求类型（1 或 2）
     * @param response  服务器响应数据
     */
    public final void onUploadResponse(int kind, byte[] response)
    {
        // Response layout: a long, then an int status; status 1 is followed by an int, a UTF
        // string, an int count and up to ten pairs of UTF name and UTF score.
        try
        {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
            dis.readLong();
            int status = dis.readInt();
            switch (status)
            {
                case 1:
                    dis.readInt();
                    dis.readUTF();
                    int count = dis.readInt();
                    // At most ten entries are read, the size of the table.
                    if (count > 10) {
                        count = 10;
                    }
                    for (int l = 0; l < count; l++)
                    {
                        this.highScoreNames[1][l] = dis.readUTF();
                        // Scores arrive as text and are parsed; a bad number throws and leads to
                        // the error dialogs below.
                        this.highScoreValues[1][l] = Integer.parseInt(dis.readUTF());
                    }
                    showHighScoreTable((byte)1, this.returnScreen, false);
                    return;
                default:
                    break;
            }
        }
        catch (Exception err)
        {
            System.out.println("ddddd:");
        }
        // Any other status, a parse error or a null response shows an error matching the request
        // kind; a failed submit (kind 1) gets a dialog offering retry or the local table.
        Menu errorDialog;
        if (kind == 2)
        {
            errorDialog = new Menu();
            errorDialog.showInfo(TextTable.getText(18),
                                 TextTable.getText(43));

            errorDialog.setListeners(this, this.returnScreen, GameScreen.canvas, this);
            GameScreen.canvas.showDisplayable(errorDialog);
        }
        else if (kind == 1)
        {
            this.uploadErrorDialog = new Menu();
            this.uploadErrorDialog.showInfo(TextTable.getText(38),
                                             TextTable.getText(40));

            this.uploadErrorDialog.setListeners(this, null, null, this);
            this.uploadErrorDialog.setEnabled((byte)0, true);
            this.uploadErrorDialog.setEnabled((byte)1, true);
            GameScreen.canvas.showDisplayable(this.uploadErrorDialog);
        }
    }

    /**
     * 启动分数上传：准备请求参数并启动后台线程。
     * @param url          服务器URL
     * @param kind         操作类型
     * @param gameCode     游戏代码
     * @param portalCode   门户代码
     * @param playerName   玩家姓名
     * @param playList     （未使用）
     * @param score        分数
     */
    public final void startUpload(String url, int kind, String gameCode, String portalCode, String playerName, String playList, String score)
    throws Exception
    {
        // Request layout: int kind, UTF portal code and UTF game code, then UTF key/value pairs
        // for the name and score.
        this.uploadKind = kind;
        this.uploadUrl = url;
        this.uploadBuffer = new ByteArrayOutputStream();
        this.uploadStream = new DataOutputStream(this.uploadBuffer);
        this.uploadStream.writeInt(kind);
        this.uploadStream.writeUTF(portalCode);
        this.uploadStream.writeUTF(gameCode);
        // Marks where the key/value part begins, so run can mask only that part and leave the
        // header readable.
        this.uploadPayloadStart = this.uploadBuffer.size();
        this.uploadStream.writeUTF("playerName");
        this.uploadStream.writeUTF(playerName);
        this.uploadStream.writeUTF("score");
        this.uploadStream.writeUTF(score);
        // run reads these fields on the new thread, so they must stay set until it has built the
        // request.
        new Thread(this).start();
    }

    /**
     * Builds a reply in the server's format with status -1, so onUploadResponse treats it as a
     * failure.
     */
    private byte[] buildErrorPacket(int errorCode, String errorMessage)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeLong(-1L);
            dos.writeInt(-1);
            dos.writeInt(errorCode);
            dos.writeUTF(errorMessage);
            return baos.toByteArray();
        }
        catch (Exception err)
        {
            System.out.println("getError:");
            err.printStackTrace();
        }
        return null;
    }

    /**
     * 上传线程的运行方法：将请求数据POST到HTTP服务器，
     * 解析响应，回调onUploadResponse处理结果。
     */
    public final void run()
    {
        // Posts the request, reads the reply and hands it to onUploadResponse on this upload
        // thread; any failure is turned into an error reply with code 1001.
        HttpConnection hc = null;
        byte[] response = null;
        try
        {
            byte[] requestData = this.uploadBuffer.toByteArray();
            this.uploadBuffer.close();
            this.uploadStream.close();
            hc = (HttpConnection)Connector.open(this.uploadUrl);
            this.uploadUrl = null;
            String encKey = "XOR_KEY";
            if (encKey.length() > 0)
            {
                byte[] keyBytes = encKey.getBytes();
                // Each payload byte is XORed with the key byte at its absolute index modulo the
                // key length, so the mask does not restart at uploadPayloadStart.
                for (int i = this.uploadPayloadStart; i < requestData.length; i++) {
                    requestData[i] = ((byte)(requestData[i] ^ keyBytes[(i % keyBytes.length)]));
                }
            }
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("Content-Length", Integer.toString(requestData.length));
            hc.setRequestProperty("Connection", "close");
            OutputStream os = hc.openOutputStream();
            os.write(requestData);
            os.flush();
            os.close();

            // The stream is opened before the status check; any status but 200 throws and becomes
            // an error reply.
            DataInputStream dis = hc.openDataInputStream();
            int responseCode = hc.getResponseCode();
            if (responseCode != 200) {
                throw new Exception("" + responseCode);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            // Reads the body byte by byte until end of stream.
            while ((b = dis.read()) != -1) {
                baos.write(b);
            }
            response = baos.toByteArray();
            baos.close();
            dis.close();
        }
        catch (Exception err)
        {
            System.out.println("ccccc:");
            response = buildErrorPacket(1001, err.toString());
            err.printStackTrace();
        }
        finally
        {
            // The connection is closed on both success and failure before the result is handled.
            if (hc != null) {
                try
                {
                    hc.close();
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                }
            }
        }
        // The callback builds and shows menus from this upload thread.
        onUploadResponse(this.uploadKind, response);
    }
}
