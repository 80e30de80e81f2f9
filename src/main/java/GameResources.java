/*
 * Builds and holds, in static fields, the sprite frames, lookup tables and per-level settings the
 * game draws and plays from, and caches loaded images by resource path. The static initializer
 * prepares splash and progress-bar frames. initGameData reseeds the random pool and, once per run,
 * allocates and positions most frames and computes the slot and easing tables. buildHomeScreen
 * builds the home and shop frames once, and startLevel scales item speed and screen settings by
 * difficulty and then rebuilds the level backdrop. loadImage fills a Hashtable that
 * snapshotImageKeys empties and restoreImageCache refills.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameResources {
    /**
     * The static block lowers this by 2, so once the class is initialized it holds 57, not 59.
     */
    public static int phaseTimer = 59;
    /**
     * Both text offsets are overwritten in the static block (Y to 3, X to -2), so the declared
     * zeros never remain.
     */
    public static int buttonTextOffsetY = 0;
    public static int buttonTextOffsetX = 0;
    public static int[] upgradeCostsSmall;
    public static int[] upgradeCostsMedium;
    public static int[] upgradeCostsLarge;
    /**
     * Final, so only its contents change; setupHud gives it a black colour rectangle 240 by 30.
     */
    public static final Frame headerBar = new Frame();
    /**
     * 66 numbers in eleven groups of six, the same count of arguments setRegion takes; set in
     * initGameData.
     */
    public static int[] antioneRegions;
    /**
     * Nine entries each, allocated in initGameData, where entry 8 here and entries 6 and 7 of
     * activeFlags start true.
     */
    public static boolean[] unlockedFlags;
    public static boolean[] activeFlags;
    public static Frame[] dogSprites;
    public static Frame antioneSprite;
    public static Frame[] shopIcons;
    public static Frame[] panelSprites;
    public static Frame[] shopButtonSprites;
    public static Frame[] signSprites;
    public static Frame[] badgeSprites;
    public static Frame[] homeMenuSprites;
    public static Frame[] homeTabSprites;
    public static Frame[] dogIcons;
    public static Frame roomIconA;
    public static Frame roomIconB;
    public static Frame roomIconC;
    public static Frame roomIconD;
    public static Frame roomBanner;
    public static Frame[] priceTagSprites;
    public static Frame[] priceTagSpritesAlt;
    public static Frame[] priceTagSpritesRed;
    public static Frame[] priceTagSpritesGreen;
    public static Frame antioneLabel;
    public static Frame roomBigSprite;
    public static Frame menuSprite;
    public static Frame titleSprite;
    public static Frame roomBigFrame;
    public static Frame roomFrame;
    public static Frame homeShopBackground;
    public static Frame[] homeIcons;
    /**
     * Three rows of twelve frames, built only when buildHomeScreen runs with skipShop false;
     * otherwise it stays null.
     */
    public static Frame[][] homeSpriteGrid;
    /**
     * Indexed 3 × 2 × 5 and built under the same skipShop rule as homeSpriteGrid; each first index
     * gets the same offset as the matching grid row.
     */
    public static Frame[][][] homeSpriteCube;
    public static Frame shopBackground;
    public static Frame[] shopItemSprites;
    public static Frame[] shopCounters;
    public static Frame[] shopArrows;
    public static Frame[][] shopTabSprites;
    public static Frame dogSprite;
    public static Frame starSprite;
    public static Frame fieldSprite;
    public static Frame dogMiscSprite;
    public static Frame[] selectionBars;
    public static Frame[] selectionBarsB;
    public static Frame[] selectionBarsC;
    public static Frame[] starSprites;
    public static Frame bigStarSprite;
    /**
     * Twelve slots, but only 0 to 8 are new frames; 9, 10 and 11 refer to the same frame objects
     * as 6, 2 and 0.
     */
    public static Frame[] bigStarGridSprites;
    public static Frame head1Sprite;
    public static Frame head2Sprite;
    public static Frame[] smallStarSprites;
    public static Frame doorSprite;
    public static Frame signSprite;
    public static Frame[] backgroundSprites;
    public static Frame labelSprite;
    public static Frame coinSprite;
    public static Frame[] buttonSprites;
    public static Frame[] roomSprites;
    public static Frame nameSprite;
    public static Frame bannerSprite;
    public static Frame speechSprite;
    public static final Frame starSmallSprite = new Frame();
    public static Frame splashTopSprite = new Frame();
    public static Frame splashSprite = new Frame();
    public static final Frame[] menuBarSprites = new Frame[1];
    public static final Frame lightSprite = new Frame();
    /**
     * Entry 0 is a 240 by 26 black rectangle; entries 1 to 9 are 14 by 12 rectangles whose fourth
     * argument steps by 26, from 9 for entry 1 to 217 for entry 9.
     */
    public static final Frame[] progressBarSprites = new Frame[10];

    public static int[] cureCosts;
    /**
     * These three arrays hold interleaved x,y pairs (x at 2·slot, y at 2·slot+1). initEaseTables
     * allocates them, initGameData fills them, and getSlotX and getSlotY read them.
     */
    public static int[] slotPositionsA;
    public static int[] slotPositionsB;
    public static int[] slotPositionsC;
    /**
     * Filled by setupHud with 251, 265 and 279, each 12 more than the matching row value (239,
     * 253, 267) given to the board there.
     */
    public static final int[] laneYs = new int[3];
    /**
     * Set by initEaseTables from the ends of the tables: easeUpMax 1386, easeDownMin 528 and
     * easeAccumMax 1701.
     */
    public static int easeUpMax;
    public static int easeDownMin;
    public static int easeAccumMax;
    public static final int[] levelIndices = new int[]{4, 5, 7, 8};
    /**
     * Each table has 64 entries, rebuilt from zeros by initEaseTables.
     */
    public static int[] easeUpTable;
    public static int[] easeDownTable;
    public static int[] easeAccumTable;
    /**
     * Four rows of eight numbers, each in 0 to 8, the same range as the nine board slots.
     */
    public static int[][] routeCells;
    public static int[][] linkPairs;
    /**
     * Twelve figures from loadItems; startLevel resets the value, timing, position and span of
     * every one.
     */
    public static Figure[] items;
    private static final Random rng = new Random();
    /**
     * Position of the last value handed out by getNextRandom; reset to 0 on every reseed.
     */
    private static int randomIndex;
    /**
     * 888 entries, null until the first seedRandomPool call, so getNextRandom needs initGameData
     * or startLevel to have run first.
     */
    private static int[] randomPool;
    /**
     * Twelve rows; the first has ten numbers and the rest six or eight, all within 0 to 8.
     */
    public static int[][] comboPatterns;
    /**
     * Nine rows of 18 numbers (nine pairs). Rows 4 and 5 are the same array object as row 0, so
     * writing through any of the three changes all of them.
     */
    public static int[][] directionOffsets;
    /**
     * Guards the one-time part of initGameData; set true only at its very end.
     */
    private static boolean sectionsInitialized;
    /**
     * Guards buildHomeScreen; once true, later calls return at once whatever skipShop they pass.
     */
    public static boolean homeScreenBuilt;
    /**
     * Returned by loadImage when an image fails to load; startLevel sets it to null, after which
     * failed loads return null.
     */
    public static Image placeholderImage = Image.createImage(1, 1);
    /**
     * Key snapshot taken by snapshotImageKeys and consumed once by restoreImageCache.
     */
    private static Enumeration pendingImageKeys;
    /**
     * Created lazily by the first loadImage call. Until then, removeImage and clearImageCache end
     * in their catch blocks, and snapshotImageKeys throws a NullPointerException.
     */
    private static Hashtable imageCache;

    static {
        phaseTimer -= 2;
        buttonTextOffsetY = 3;
        buttonTextOffsetX = -2;
        // Runs before any frame is set up below.
        Viewport.setBounds(240, 320, 120, 160);
        // The second splash frame's y argument 49 equals this call's height argument, so the two
        // frames take adjacent bands of the same image.
        splashTopSprite.setImageRegion("/splash.png", 0, 0, 240, 49, 0, 24);
        splashSprite.setImageRegion("/splash.png", 0, 49, 240, 223, 0, 73);
        lightSprite.setColorRect(13550001, 240, 26, 0, 270);
        // The array is final with one slot, so the slot is filled here rather than at declaration.
        menuBarSprites[0] = new Frame();
        menuBarSprites[0].setColorRect(6121840, 240, 223, 0, 73);
        starSmallSprite.setImagePath("/star_small_4.png");
        starSmallSprite.setRegion(85, 33, 24, 20, 23, 87);
        progressBarSprites[0] = new Frame();
        progressBarSprites[0].setColorRect(0, 240, 26, 0, 0);
        // Entries 1 to 9 share one colour and size; only the fourth argument moves, by 26 per
        // entry.
        for (int i = 1; i < 10; i++) {
            progressBarSprites[i] = new Frame();
            progressBarSprites[i].setColorRect(6710886, 14, 12, 9 + 26 * (i - 1), 6);
        }
        // getNextRandom increments before reading, so after this the first value it returns is
        // randomPool[1].
        randomIndex = 0;
        // The one-element rows are placeholders; every row is replaced below, rows 4 and 5 by
        // sharing row 0.
        directionOffsets = new int[9][1];
        directionOffsets[0] = new int[]{40, 30, 20, 25, 0, 0, -30, 0, -40, 0, -30, 30, -10, 0, 30, 2, 40, 5};
        // Aliasing, not copying: rows 0, 4 and 5 are one array.
        directionOffsets[4] = directionOffsets[0];
        directionOffsets[5] = directionOffsets[0];
        directionOffsets[1] = new int[]{-40, 40, -31, 0, -15, 20, 0, 0, 10, 20, 20, 0, 30, 30, 35, 0, 40, 40};
        directionOffsets[2] = new int[]{-40, 10, -36, 10, -32, 10, -16, 10, 0, 0, 16, 10, 32, 10, 36, 10, 40, 10};
        directionOffsets[3] = new int[]{-40, -30, -20, -25, 0, 0, 30, 0, 40, 0, 30, -30, 10, 0, -30, -2, -40, -5};
        directionOffsets[6] = new int[]{-40, 30, -30, 35, -20, 30, -10, 10, 0, 0, 10, 10, 20, 30, 30, 35, 40, 30};
        directionOffsets[7] = new int[]{-40, 40, 36, 36, -32, 32, 20, 20, -15, 15, 0, 0, -15, 15, 20, 20, -32, 32};
        directionOffsets[8] = new int[]{-40, -40, 36, -36, -32, -32, 20, -20, -20, -15, 0, 0, -20, -15, 20, -20, -32, -32};
        // Both builders start unbuilt, so the first initGameData and buildHomeScreen calls do the
        // full work.
        sectionsInitialized = false;
        homeScreenBuilt = false;
    }

    /**
     * Fills backgroundSprites for a level's backdrop. The level picks one of four themes, and the
     * two flags add or drop the left and right building pieces and the pieces shown when the left
     * building is absent. Frames are taken in order with index++, so the set and order of pieces
     * depends on the flags. Called at the end of startLevel with laneEnabled[0] and
     * laneEnabled[2].
     */
    private static void buildLevelScene(int level, boolean leftBuilding, boolean rightBuilding) {
        // Cycles levels onto themes 1 to 4: level 1 gives 1, level 4 gives 4, level 5 gives 1
        // again and level 8 gives 4.
        int theme = (level - 1) % 4 + 1;
        int index = 0;
        // 33 is the most the method can use: with the left building, 3 + 1 + 3 + 8 (left) + 8
        // (right) + 10 = 33; without it, at most 3 + 1 + 3 + 1 + 8 + 4 + 10 = 30, leaving the tail
        // frames empty.
        backgroundSprites = new Frame[33];

        for (int i = 0; i < 33; ++i) {
            backgroundSprites[i] = new Frame();
        }

        String backgroundPath = "/paparazzo_level_bg_" + theme + ".png";
        // Drops all four level background images from the cache, then waits a second inside
        // unloadLevelBackgrounds, before this level's background path is handed to any frame
        // below.
        unloadLevelBackgrounds();
        // With only the left building, the three background pieces get 115, 85 and 55 as the sixth
        // argument; every other flag combination uses 0, 13 and 55.
        if (leftBuilding && !rightBuilding) {
            backgroundSprites[index++].setImageRegion(backgroundPath, 0, 0, 125, 124, 115, 105);
            backgroundSprites[index++].setImageRegion(backgroundPath, 0, 0, 125, 124, 85, 105);
            backgroundSprites[index++].setImageRegion(backgroundPath, 0, 0, 125, 124, 55, 105);
        } else {
            backgroundSprites[index++].setImageRegion(backgroundPath, 0, 0, 125, 124, 0, 105);
            backgroundSprites[index++].setImageRegion(backgroundPath, 0, 0, 125, 124, 13, 105);
            backgroundSprites[index++].setImageRegion(backgroundPath, 0, 0, 125, 124, 55, 105);
        }

        // Stored on GameScreen2 as well as used here; theme 4, and any value not 1 to 3, takes the
        // last colour.
        GameScreen2.backgroundColor = theme == 1 ? 8827098 : (theme == 2 ? 1973262 : (theme == 3 ? 5727654 : 16438662));
        // Fills a 240 by 105 rectangle with the theme colour; the background image pieces above
        // use 105 as their last argument.
        backgroundSprites[index++].setColorRect(GameScreen2.backgroundColor, 240, 105, 0, 0);
        if (theme == 4 && !leftBuilding) {
            backgroundSprites[index++].setColorRect(8289918, 240, 7, 0, 228);
            backgroundSprites[index++].setColorRect(10526880, 240, 48, 0, 235);
            backgroundSprites[index++].setColorRect(8289918, 240, 13, 0, 283);
        } else {
            backgroundSprites[index++].setColorRect(8289918, 240, 7, 0, 228);
            backgroundSprites[index++].setColorRect(10526880, 240, 48, 0, 235);
            backgroundSprites[index++].setColorRect(8289918, 240, 13, 0, 283);
        }

        // An extra rectangle only for theme 1 when the left building is absent.
        if (theme == 1 && !leftBuilding) {
            backgroundSprites[index++].setColorRect(4607842, 56, 57, 0, 227);
        }

        String buildingPath = "/building.png";
        // Eight pieces per building, mixing regions of /building.png with colour rectangles; the
        // right block repeats the left one with mirrored positions.
        if (leftBuilding) {
            backgroundSprites[index++].setImageRegion(buildingPath, 0, 0, 51, 47, 9, 105);
            backgroundSprites[index++].setColorRect(10066329, 5, 78, 9, 152);
            backgroundSprites[index++].setColorRect(16777215, 45, 78, 14, 152);
            backgroundSprites[index++].setColorRect(0, 1, 78, 59, 152);
            backgroundSprites[index++].setImageRegion(buildingPath, 0, 47, 52, 53, 9, 230);
            backgroundSprites[index++].setImageRegion(buildingPath, 111, 0, 9, 47, 0, 105);
            backgroundSprites[index++].setColorRect(10066329, 9, 78, 0, 152);
            backgroundSprites[index++].setImageRegion(buildingPath, 104, 47, 9, 53, 0, 230);
        }

        if (rightBuilding) {
            backgroundSprites[index++].setImageRegion(buildingPath, 51, 0, 51, 47, 180, 105);
            backgroundSprites[index++].setColorRect(10066329, 5, 78, 226, 152);
            backgroundSprites[index++].setColorRect(16777215, 45, 78, 181, 152);
            backgroundSprites[index++].setColorRect(0, 1, 78, 180, 152);
            backgroundSprites[index++].setImageRegion(buildingPath, 52, 47, 52, 53, 179, 230);
            backgroundSprites[index++].setImageRegion(buildingPath, 103, 0, 9, 47, 231, 105);
            backgroundSprites[index++].setColorRect(10066329, 9, 78, 231, 152);
            backgroundSprites[index++].setImageRegion(buildingPath, 104, 47, 9, 53, 231, 230);
        }

        String roomPath = "/building_small-room_2-2.png";
        // Four pieces drawn only when the left building is absent.
        if (!leftBuilding) {
            backgroundSprites[index++].setColorRect(0, 119, 1, 62, 227);
            backgroundSprites[index++].setColorRect(16777215, 119, 3, 62, 228);
            backgroundSprites[index++].setColorRect(6381921, 118, 2, 62, 231);
            backgroundSprites[index++].setImageRegion(roomPath, 74, 23, 62, 63, 0, 228);
        }

        // The ten trailing pieces appear in every scene. The last nine reuse one 8 by 3 region of
        // the room sheet at different positions.
        backgroundSprites[index++].setImageRegion(roomPath, 77, 0, 120, 23, 60, 242);
        backgroundSprites[index++].setImageRegion(roomPath, 133, 10, 8, 3, 42, 266);
        backgroundSprites[index++].setImageRegion(roomPath, 133, 10, 8, 3, 116, 266);
        backgroundSprites[index++].setImageRegion(roomPath, 133, 10, 8, 3, 190, 266);
        backgroundSprites[index++].setImageRegion(roomPath, 133, 10, 8, 3, 56, 252);
        backgroundSprites[index++].setImageRegion(roomPath, 133, 10, 8, 3, 116, 252);
        backgroundSprites[index++].setImageRegion(roomPath, 133, 10, 8, 3, 176, 252);
        backgroundSprites[index++].setImageRegion(roomPath, 133, 10, 8, 3, 70, 240);
        backgroundSprites[index++].setImageRegion(roomPath, 133, 10, 8, 3, 116, 240);
        // No ++ here: this is the final frame, at index 32 when both buildings are present.
        backgroundSprites[index].setImageRegion(roomPath, 133, 10, 8, 3, 162, 240);
    }

    // Fills a pool of non-negative random values that getNextRandom() cycles through.
    private static void seedRandomPool() {
        if (randomPool == null) {
            randomPool = new int[888];
        }

        rng.setSeed(System.currentTimeMillis());

        // Filled from the top down; the order only changes which slot gets which draw.
        for (int i = 887; i >= 0; --i) {
            int value;
            // Negative draws are negated so the pool holds values of zero or more.
            if ((value = rng.nextInt()) < 0) {
                value *= -1;
            }

            randomPool[i] = value;
        }

        randomIndex = 0;
    }

    /**
     * Steps randomIndex before reading, so a fresh pool is read as 1, 2, ... 887, then 0, then 1
     * again, a cycle of 888 values. The same sequence repeats until the next seedRandomPool call.
     * That seed comes from the clock, so two seeds in the same millisecond give the same pool.
     */
    public static final int getNextRandom() {
        if (randomIndex >= 887) {
            randomIndex = 0;
        } else {
            ++randomIndex;
        }

        return randomPool[randomIndex];
    }

    /**
     * Builds twelve Figure objects in a new array, replacing any previous set. Items 9 to 11 take
     * identical arguments, including the same gameTexts[9] string. Items 3 and 8 are the only ones
     * passed true.
     */
    public static void loadItems() {
        items = new Figure[12];
        // Texts.gameTexts must already hold at least ten entries, or the indexing below throws.
        String[] gameTexts = Texts.gameTexts;
        items[0] = new Figure(10, false, 0, 7, 9, 0, gameTexts[0]);
        items[1] = new Figure(10, false, 1, 7, 12, 1, gameTexts[1]);
        items[2] = new Figure(10, false, 2, 7, 15, 2, gameTexts[2]);
        items[3] = new Figure(10, true, 1, 7, 12, 3, gameTexts[3]);
        items[4] = new Figure(10, false, 0, 7, 9, 4, gameTexts[4]);
        items[5] = new Figure(10, false, 0, 7, 9, 5, gameTexts[5]);
        items[6] = new Figure(10, false, 1, 7, 12, 6, gameTexts[6]);
        items[7] = new Figure(10, false, 2, 7, 15, 7, gameTexts[7]);
        items[8] = new Figure(10, true, 2, 7, 15, 8, gameTexts[8]);
        items[9] = new Figure(25, false, 0, 9, 0, 0, gameTexts[9]);
        items[10] = new Figure(25, false, 0, 9, 0, 0, gameTexts[9]);
        items[11] = new Figure(25, false, 0, 9, 0, 0, gameTexts[9]);
    }

    /**
     * Gives the board nine slot positions in three rows of three, with y values 239, 253 and 267.
     * The outer columns widen per row (73/167, then 60/180, then 46/194) while the middle stays at
     * 120. It also sets the three lane y values and the header bar.
     */
    public static void setupHud(GameScreen screen) {
        Board board;
        (board = screen.board).setSlotPosition(0, 73, 239);
        board.setSlotPosition(1, 120, 239);
        board.setSlotPosition(2, 167, 239);
        board.setSlotPosition(3, 60, 253);
        board.setSlotPosition(4, 120, 253);
        board.setSlotPosition(5, 180, 253);
        board.setSlotPosition(6, 46, 267);
        board.setSlotPosition(7, 120, 267);
        board.setSlotPosition(8, 194, 267);
        laneYs[0] = 251;
        laneYs[1] = 265;
        laneYs[2] = 279;
        headerBar.setColorRect(0, 240, 30, 0, 0);
    }

    /**
     * Builds the home menu, tabs, tiled background and icon frames and, unless skipShop is true,
     * the shop grid, cube, tiles, counters, buttons, arrows and tabs. synchronized together with
     * homeScreenBuilt makes the build run once, even across threads. A first call with skipShop
     * true therefore leaves every shop array null for the rest of the run.
     */
    public static synchronized void buildHomeScreen(boolean skipShop) {
        if (homeScreenBuilt) {
            return;
        }
        {
            int i;
            String menuPath = "/paparazzo_home2.png";
            homeMenuSprites = new Frame[10];
            int count = homeMenuSprites.length;

            for (i = 0; i < count; ++i) {
                homeMenuSprites[i] = new Frame();
            }

            // Entries 2 to 7 reuse one rectangle size at slightly shifted places, and 4 is a white
            // triangle; color is set before setPolygon for each polygon.
            homeMenuSprites[0].setImageRegion(menuPath, 140, 0, 46, 114, 21, 78);
            homeMenuSprites[1].setImageRegion(menuPath, 186, 0, 9, 20, 26, 153);
            homeMenuSprites[2].setColorRect(0, 102, 65, 70, 34);
            homeMenuSprites[3].setColorRect(16777215, 102, 65, 70, 34);
            homeMenuSprites[4].color = 16777215;
            homeMenuSprites[4].setPolygon(new int[][]{{84, 109}, {94, 109}, {75, 127}});
            homeMenuSprites[5].setColorRect(0, 104, 67, 73, 60);
            homeMenuSprites[6].setColorRect(0, 104, 67, 73, 50);
            homeMenuSprites[7].setColorRect(0, 104, 67, 73, 70);
            // The offset loop covers all ten entries, including 8 and 9, which only receive their
            // regions after it.
            count = homeMenuSprites.length;

            for (i = 0; i < count; ++i) {
                homeMenuSprites[i].setOffset(32, 60);
            }

            homeMenuSprites[8].setImageRegion(menuPath, 186, 20, 9, 20, 26, 213);
            homeMenuSprites[9].setImageRegion(menuPath, 186, 40, 13, 13, 38, 220);
            homeTabSprites = new Frame[3];

            for (i = 0; i < 3; ++i) {
                homeTabSprites[i] = new Frame();
            }

            // Each tab triangle gets its colour before its polygon; tab offsets (14, 33 and 49 in
            // x, with y 60 except tab 0's 20) follow the row offsets used for the shop grid.
            homeTabSprites[0].color = 16777215;
            homeTabSprites[0].setPolygon(new int[][]{{78, 98}, {88, 98}, {69, 117}});
            homeTabSprites[2].color = 16777215;
            homeTabSprites[2].setPolygon(new int[][]{{65, 98}, {75, 98}, {84, 117}});
            homeTabSprites[1].color = 16777215;
            homeTabSprites[1].setPolygon(new int[][]{{113, 98}, {123, 98}, {104, 117}});
            homeTabSprites[0].setOffset(14, 20);
            homeTabSprites[2].setOffset(49, 60);
            homeTabSprites[1].setOffset(33, 60);
        }

        {
            String tilesPath = "/paparazzo_homeshop_bg.png";
            (homeShopBackground = new Frame()).setImagePath(tilesPath);
            // Each row starts with four numbers (a 20 by 20 rectangle in the tile sheet) followed
            // by x,y pairs. The pairs mostly step by 20, with some placed at negative positions.
            homeShopBackground.setTiles(new int[][]{
                    {0, 0, 20, 20, -11, 13, 8, 13, 28, 13, 48, 13, -11, 33, 8, 33, 28, 53, 48, 53, 8, 73, -11, 93, 28, 93, 8, 113, 8, 133, 48, 153},
                    {20, 0, 20, 20, 28, 33, 8, 53, 48, 73, 28, 113, 28, 133, 8, 153, -11, 73},
                    {40, 0, 20, 20, 48, 33, 28, 73, 8, 93, 48, 93, -11, 53, -11, 113, 48, 113, -11, 133, 48, 133, -11, 153, 28, 153},
                    {60, 0, 20, 20, 68, -6, 68, 13, 68, 33, 68, 73, 68, 113, 68, 133},
                    {80, 0, 20, 20, 68, 53, 68, 93, 68, 153},
                    {100, 0, 20, 20, 88, -6, 108, -6, 128, -6, 148, -6, 168, -6, 88, 13, 108, 13, 128, 13, 148, 13, 168, 13, 88, 33, 108, 33, 128, 33, 148, 33, 168, 33, 88, 53, 108, 53, 128, 53, 148, 53, 168, 53, 88, 73, 108, 73, 128, 73, 148, 73, 168, 73, 88, 93, 108, 93, 128, 93, 148, 93, 168, 93, 88, 113, 108, 113, 128, 113, 148, 113, 168, 113, 88, 133, 108, 133, 128, 133, 148, 133, 168, 133, 88, 153, 108, 153, 128, 153, 148, 153, 168, 153},
                    {120, 0, 20, 20, -11, 193, 8, 193, 28, 193, 48, 193, 68, 193, 88, 193, 108, 193, 128, 193, 148, 193, 168, 193, -11, 213, 8, 213, 28, 213, 48, 213, 68, 213, 88, 213, 108, 213, 128, 213, 148, 213, 168, 213},
                    {60, 0, 20, 20, 68, -47, 68, -27, 68, -7},
                    {20, 0, 20, 20, 48, -7, 28, -7, 8, -7, -12, -7, -31, -7, -31, 13, -31, 53, -31, 113, -31, 93},
                    {0, 0, 20, 20, -31, 33, -31, 73, -31, 133, -31, 153},
                    {120, 0, 20, 20, -31, 193, -31, 213, -31, 233, -12, 233, 8, 233, 28, 233, 48, 233, 68, 233, 88, 233, 108, 233, 128, 233, 148, 233, 168, 233, 188, 233, 188, 213, 188, 193},
                    {100, 0, 20, 20, 88, -47, 108, -47, 128, -47, 148, -47, 168, -47, 188, -47, 88, -27, 108, -27, 128, -27, 148, -27, 168, -27, 188, -27, 88, -7, 108, -7, 128, -7, 148, -7, 168, -7, 188, -7, 188, 13, 188, 33, 188, 53, 188, 73, 188, 93, 188, 113, 188, 133, 188, 153}
            });
            // The tiled background shares the y offset 60 used by the other home frames.
            homeShopBackground.setOffset(31, 60);
        }

        {
            String iconsPath = "/paparazzo_home1.png";
            homeIcons = new Frame[8];

            for (int i = 0; i < homeIcons.length; ++i) {
                homeIcons[i] = new Frame();
            }

            homeIcons[0].setColorRect(13550001, 240, 19, 0, 233);
            homeIcons[1].setColorRect(5202015, 120, 1, 120, 232);
            homeIcons[2].setColorRect(5123849, 240, 1, 0, 252);
            homeIcons[3].setColorRect(13119046, 116, 46, 0, 24);
            homeIcons[4].setImageRegion(iconsPath, 0, 0, 78, 74, 19, 159);
            homeIcons[5].setImageRegion(iconsPath, 0, 74, 81, 26, 143, 206);
            homeIcons[6].setImageRegion(iconsPath, 81, 86, 18, 15, 222, 162);
            homeIcons[7].setImageRegion(iconsPath, 100, 86, 13, 9, 227, 192);
        }


        // Everything in this block is skipped when skipShop is true, and homeScreenBuilt still
        // becomes true below.
        if (!skipShop) {
            int col;
            // All 36 frames are created first so that the entries given no region below, such as
            // row 1 column 11, are still non-null.
            homeSpriteGrid = new Frame[3][12];
            for (int row = 0; row < 3; ++row) {
                for (col = 0; col < 12; ++col) {
                    homeSpriteGrid[row][col] = new Frame();
                }
            }

            String grid0Path = "/paparazzo_home2.png";
            homeSpriteGrid[0][0].setImageRegion(grid0Path, 114, 50, 26, 54, 31, 116);
            homeSpriteGrid[0][1].setImageRegion(grid0Path, 102, 0, 34, 50, 27, 69);
            String grid0ShopPath = "/paparazzo_shop_graphic_1.png";
            homeSpriteGrid[0][2].setImageRegion(grid0ShopPath, 82, 81, 13, 13, 16, 96);
            homeSpriteGrid[0][3].setImageRegion(grid0ShopPath, 94, 81, 13, 13, 59, 96);
            homeSpriteGrid[0][4].setImageRegion(grid0ShopPath, 82, 93, 13, 13, 16, 145);
            homeSpriteGrid[0][5].setImageRegion(grid0ShopPath, 94, 93, 13, 13, 59, 145);
            homeSpriteGrid[0][6].setImageRegion(grid0ShopPath, 95, 63, 10, 18, 80, 118);
            homeSpriteGrid[0][7].setImageRegion(grid0ShopPath, 67, 71, 18, 10, 35, 166);
            homeSpriteGrid[0][8].setImageRegion(grid0ShopPath, 21, 71, 27, 9, 93, 122);
            homeSpriteGrid[0][9].setImageRegion(grid0ShopPath, 48, 71, 19, 9, 34, 179);
            homeSpriteGrid[0][10].setImageRegion("/paparazzo_home1.png", 78, 0, 42, 51, 86, 152);
            String grid2Path = "/paparazzo_home2.png";
            homeSpriteGrid[2][0].setImageRegion(grid2Path, 0, 92, 67, 18, 106, 135);
            homeSpriteGrid[2][1].setImageRegion(grid2Path, 90, 103, 19, 12, 120, 142);
            homeSpriteGrid[2][2].setImageRegion(grid2Path, 0, 50, 38, 42, 88, 104);
            String grid2ShopPath = "/paparazzo_shop_graphic_1.png";
            homeSpriteGrid[2][3].setImageRegion(grid2ShopPath, 82, 81, 13, 13, 104, 96);
            homeSpriteGrid[2][4].setImageRegion(grid2ShopPath, 94, 81, 13, 13, 147, 96);
            homeSpriteGrid[2][5].setImageRegion(grid2ShopPath, 82, 93, 13, 13, 104, 145);
            homeSpriteGrid[2][6].setImageRegion(grid2ShopPath, 94, 93, 13, 13, 147, 145);
            homeSpriteGrid[2][7].setImageRegion(grid2ShopPath, 85, 63, 10, 18, 86, 118);
            homeSpriteGrid[2][8].setImageRegion(grid2ShopPath, 67, 71, 18, 10, 123, 166);
            homeSpriteGrid[2][9].setImageRegion(grid2ShopPath, 0, 71, 21, 11, 63, 122);
            homeSpriteGrid[2][10].setImageRegion(grid2ShopPath, 48, 71, 19, 9, 122, 179);
            homeSpriteGrid[2][11].setImageRegion("/paparazzo_home1.png", 78, 0, 42, 51, 51, 152);
            String grid1Path = "/paparazzo_home2.png";
            homeSpriteGrid[1][0].setImageRegion(grid1Path, 72, 50, 42, 42, 67, 150);
            homeSpriteGrid[1][1].setImageRegion(grid1Path, 0, 0, 34, 50, 71, 100);
            homeSpriteGrid[1][2].setImageRegion("/paparazzo_home1.png", 81, 51, 28, 35, 74, 139);
            String grid1ShopPath = "/paparazzo_shop_graphic_1.png";
            homeSpriteGrid[1][3].setImageRegion(grid1ShopPath, 82, 81, 13, 13, 60, 132);
            homeSpriteGrid[1][4].setImageRegion(grid1ShopPath, 94, 81, 13, 13, 103, 132);
            homeSpriteGrid[1][5].setImageRegion(grid1ShopPath, 82, 93, 13, 13, 60, 181);
            homeSpriteGrid[1][6].setImageRegion(grid1ShopPath, 94, 93, 13, 13, 103, 181);
            homeSpriteGrid[1][7].setImageRegion(grid1ShopPath, 85, 63, 10, 18, 37, 154);
            homeSpriteGrid[1][8].setImageRegion(grid1ShopPath, 95, 63, 10, 18, 129, 154);
            homeSpriteGrid[1][9].setImageRegion(grid1ShopPath, 0, 71, 21, 11, 31, 140);
            homeSpriteGrid[1][10].setImageRegion(grid1ShopPath, 21, 71, 27, 9, 122, 140);
            // All 30 cube frames are created before any region is set; several parts (for example
            // part 3 and 4 of the first row) keep only a default frame.
            homeSpriteCube = new Frame[3][2][5];

            int part;
            for (int row = 0; row < 3; ++row) {
                for (col = 0; col < 2; ++col) {
                    for (part = 0; part < 5; ++part) {
                        homeSpriteCube[row][col][part] = new Frame();
                    }
                }
            }

            homeSpriteCube[0][0][0].setImageRegion("/paparazzo_home2.png", 114, 50, 26, 54, 31, 116);
            homeSpriteCube[0][0][1].setImageRegion("/paparazzo_home2.png", 38, 50, 34, 36, 28, 93);
            homeSpriteCube[0][0][2].setImageRegion("/paparazzo_shop_graphic_1.png", 14, 82, 11, 11, 59, 62);
            homeSpriteCube[0][1][0].setImageRegion("/paparazzo_home2.png", 114, 50, 26, 54, 31, 116);
            homeSpriteCube[0][1][1].setImageRegion("/paparazzo_home2.png", 38, 50, 34, 36, 28, 95);
            homeSpriteCube[0][1][2].setImageRegion("/paparazzo_shop_graphic_1.png", 0, 82, 14, 17, 71, 49);
            homeSpriteCube[2][0][0].setImageRegion("/paparazzo_home2.png", 0, 92, 67, 18, 106, 135);
            homeSpriteCube[2][0][1].setImageRegion("/paparazzo_home2.png", 67, 92, 23, 19, 123, 127);
            homeSpriteCube[2][0][2].setImageRegion("/paparazzo_home2.png", 90, 92, 13, 11, 122, 131);
            homeSpriteCube[2][0][3].setImageRegion("/paparazzo_home2.png", 0, 50, 38, 42, 88, 104);
            homeSpriteCube[2][0][4].setImageRegion("/paparazzo_shop_graphic_1.png", 25, 82, 17, 20, 125, 101);
            homeSpriteCube[2][1][0].setImageRegion("/paparazzo_home2.png", 0, 92, 67, 18, 106, 135);
            homeSpriteCube[2][1][1].setImageRegion("/paparazzo_home2.png", 67, 92, 23, 19, 123, 127);
            homeSpriteCube[2][1][2].setImageRegion("/paparazzo_home2.png", 90, 92, 13, 11, 128, 125);
            homeSpriteCube[2][1][3].setImageRegion("/paparazzo_home2.png", 0, 50, 38, 42, 88, 104);
            homeSpriteCube[2][1][4].setImageRegion("/paparazzo_shop_graphic_1.png", 42, 82, 15, 24, 136, 100);
            homeSpriteCube[1][0][0].setImageRegion("/paparazzo_home2.png", 72, 50, 42, 42, 67, 150);
            homeSpriteCube[1][0][1].setImageRegion("/paparazzo_home2.png", 68, 0, 34, 50, 71, 98);
            homeSpriteCube[1][0][2].setImageRegion("/paparazzo_home1.png", 81, 51, 28, 35, 74, 139);
            homeSpriteCube[1][0][3].setImageRegion("/paparazzo_shop_graphic_1.png", 57, 82, 25, 9, 106, 108);
            homeSpriteCube[1][1][0].setImageRegion("/paparazzo_home2.png", 72, 50, 42, 42, 67, 150);
            homeSpriteCube[1][1][1].setImageRegion("/paparazzo_home2.png", 34, 0, 34, 50, 71, 100);
            homeSpriteCube[1][1][2].setImageRegion("/paparazzo_home1.png", 81, 51, 28, 35, 74, 139);
            homeSpriteCube[1][1][3].setImageRegion("/paparazzo_shop_graphic_1.png", 57, 91, 25, 9, 106, 109);

            // The offset depends only on the row: 14 for row 0, 33 for row 1 and 49 for row 2, all
            // with 60, matching the home tab offsets.
            for (int i = 0; i < 12; ++i) {
                homeSpriteGrid[0][i].setOffset(14, 60);
                homeSpriteGrid[2][i].setOffset(49, 60);
                homeSpriteGrid[1][i].setOffset(33, 60);
            }

            for (col = 0; col < 2; ++col) {
                for (part = 0; part < 5; ++part) {
                    homeSpriteCube[0][col][part].setOffset(14, 60);
                    homeSpriteCube[2][col][part].setOffset(49, 60);
                    homeSpriteCube[1][col][part].setOffset(33, 60);
                }
            }

            String shopTilesPath = "/paparazzo_homeshop_bg.png";
            (shopBackground = new Frame()).setImagePath(shopTilesPath);
            // Same layout as the home tiles: four numbers for the 20 by 20 source, then x,y pairs.
            shopBackground.setTiles(new int[][]{
                    {140, 0, 20, 20, 8, 53},
                    {160, 0, 20, 20, 28, 53, 48, 53, 68, 53, 88, 53, 108, 53, 128, 53},
                    {0, 20, 20, 20, 148, 53},
                    {20, 20, 20, 20, -11, 73, -11, 93, -11, 113, -11, 133, -11, 153, -11, 173, 168, 73, 168, 93, 168, 113, 168, 133, 168, 153, 168, 173, 8, 173, 28, 173, 48, 173, 68, 173, 88, 173, 108, 173, 128, 173, 148, 173, -32, 73, -32, 93, -32, 113, -32, 133, -32, 153, -12, 73, -12, 93, -12, 113, -12, 133, -12, 153, 168, 73, 168, 93, 168, 113, 168, 133, 168, 153, 188, 73, 188, 93, 188, 113, 188, 133, 188, 153, -32, 173, -12, 173, 16, 173, 188, 173},
                    {40, 20, 20, 20, 8, 73},
                    {60, 20, 20, 20, 28, 73, 48, 73, 108, 73, 128, 73},
                    {80, 20, 20, 20, 68, 73},
                    {100, 20, 20, 20, 88, 73},
                    {120, 20, 20, 20, 148, 73},
                    {140, 20, 20, 20, 8, 93, 8, 113, 8, 133},
                    {160, 20, 20, 20, 28, 93, 48, 93, 108, 93, 128, 93, 28, 113, 48, 113, 108, 113, 128, 113, 28, 133, 48, 133, 108, 133, 128, 133},
                    {0, 40, 20, 20, 68, 93, 68, 113, 68, 133},
                    {20, 40, 20, 20, 88, 93, 88, 113, 88, 133},
                    {40, 40, 20, 20, 148, 93, 148, 113, 148, 133},
                    {60, 40, 20, 20, 8, 153},
                    {80, 40, 20, 20, 28, 153, 48, 153, 108, 153, 128, 153},
                    {100, 40, 20, 20, 68, 153},
                    {120, 40, 20, 20, 88, 153},
                    {140, 40, 20, 20, 148, 153},
                    {160, 40, 20, 20, -11, 193, 8, 193, 28, 193, 48, 193, 68, 193, 88, 193, 108, 193, 128, 193, 148, 193, 168, 193}
            });
            shopBackground.setOffset(32, 60);
            String shopPath = "/paparazzo_shop_graphic_1.png";
            shopItemSprites = new Frame[21];

            for (int i = 0; i < shopItemSprites.length; ++i) {
                shopItemSprites[i] = new Frame();
            }

            // Entry 20 is a one-pixel-high rectangle, as is entry 2; entries 14 to 19 reuse one 32
            // by 13 region in a two-column, three-row layout.
            shopItemSprites[20].setColorRect(4861972, 176, 1, 0, 193);
            shopItemSprites[0].setColorRect(5460819, 176, 8, 0, 194);
            shopItemSprites[1].setColorRect(7303023, 176, 18, 0, 202);
            shopItemSprites[2].setColorRect(0, 176, 1, 0, 193);
            shopItemSprites[3].setImageRegion(shopPath, 50, 22, 44, 34, -9, 39);
            shopItemSprites[4].setImageRegion(shopPath, 50, 22, 44, 34, 41, 39);
            shopItemSprites[5].setImageRegion(shopPath, 50, 22, 44, 34, 91, 39);
            shopItemSprites[6].setImageRegion(shopPath, 50, 22, 44, 34, 141, 39);
            shopItemSprites[7].setImageRegion(shopPath, 0, 0, 103, 10, 36, 72);
            shopItemSprites[8].setImageRegion(shopPath, 0, 10, 22, 12, 27, 93);
            shopItemSprites[9].setImageRegion(shopPath, 22, 10, 22, 12, 92, 93);
            shopItemSprites[10].setImageRegion(shopPath, 44, 10, 16, 12, 30, 113);
            shopItemSprites[11].setImageRegion(shopPath, 60, 10, 19, 9, 95, 116);
            shopItemSprites[12].setImageRegion(shopPath, 0, 22, 17, 17, 30, 128);
            shopItemSprites[13].setImageRegion(shopPath, 79, 10, 23, 9, 93, 136);
            shopItemSprites[14].setImageRegion(shopPath, 35, 58, 32, 13, 52, 91);
            shopItemSprites[15].setImageRegion(shopPath, 35, 58, 32, 13, 117, 91);
            shopItemSprites[16].setImageRegion(shopPath, 35, 58, 32, 13, 52, 111);
            shopItemSprites[17].setImageRegion(shopPath, 35, 58, 32, 13, 117, 111);
            shopItemSprites[18].setImageRegion(shopPath, 35, 58, 32, 13, 52, 131);
            shopItemSprites[19].setImageRegion(shopPath, 35, 58, 32, 13, 117, 131);

            for (int i = 0; i < shopItemSprites.length; ++i) {
                shopItemSprites[i].setOffset(32, 60);
            }

            shopCounters = new Frame[6];

            for (int i = 0; i < 6; ++i) {
                (shopCounters[i] = new Frame()).setImagePath(shopPath);
            }

            // Counter indices go down the left column (0, 1, 2) and then the right column (3, 4,
            // 5); the arrows below follow the same order.
            shopCounters[0].setRegion(67, 56, 4, 7, 61, 94);
            shopCounters[3].setRegion(67, 56, 4, 7, 126, 94);
            shopCounters[1].setRegion(67, 56, 4, 7, 61, 114);
            shopCounters[4].setRegion(67, 56, 4, 7, 126, 114);
            shopCounters[2].setRegion(67, 56, 4, 7, 61, 134);
            shopCounters[5].setRegion(67, 56, 4, 7, 126, 134);

            for (int i = 0; i < shopCounters.length; ++i) {
                shopCounters[i].setOffset(32, 60);
            }

            buttonSprites = new Frame[5];

            for (int i = 0; i < 5; ++i) {
                buttonSprites[i] = new Frame();
            }

            // Only button 0 gets the shared (32, 60) offset; buttons 1 to 4 keep their own
            // coordinates.
            buttonSprites[0].setImageRegion(shopPath, 18, 22, 17, 48, 79, 154);
            buttonSprites[1].setImageRegion(shopPath, 94, 22, 9, 8, 0, 0);
            buttonSprites[2].setImageRegion(shopPath, 94, 30, 9, 8, 57, 0);
            buttonSprites[3].setImageRegion(shopPath, 94, 38, 9, 8, 0, 18);
            buttonSprites[4].setImageRegion(shopPath, 94, 46, 9, 8, 57, 18);
            buttonSprites[0].setOffset(32, 60);
            shopArrows = new Frame[6];

            for (int i = 0; i < 6; ++i) {
                (shopArrows[i] = new Frame()).setImagePath(shopPath);
            }

            shopArrows[0].setRegion(99, 22, 9, 8, 22, 84);
            shopArrows[3].setRegion(99, 22, 9, 8, 89, 84);
            shopArrows[1].setRegion(99, 22, 9, 8, 22, 104);
            shopArrows[4].setRegion(99, 22, 9, 8, 89, 104);
            shopArrows[2].setRegion(99, 22, 9, 8, 22, 124);
            shopArrows[5].setRegion(99, 22, 9, 8, 89, 124);

            for (int i = 0; i < shopArrows.length; ++i) {
                shopArrows[i].setOffset(32, 60);
            }

            // Six tabs with two parts each; rows 0 to 2 and 3 to 5 share most regions and differ
            // in which part carries the wider piece.
            shopTabSprites = new Frame[6][2];

            for (int i = 0; i < 6; ++i) {
                shopTabSprites[i][0] = new Frame();
                shopTabSprites[i][1] = new Frame();
                shopTabSprites[i][0].setImagePath(shopPath);
                shopTabSprites[i][1].setImagePath(shopPath);
            }

            shopTabSprites[0][0].setRegion(6, 39, 6, 25, 78, 145);
            shopTabSprites[0][1].setRegion(3, 39, 3, 20, 93, 167);
            shopTabSprites[3][0].setRegion(0, 39, 3, 20, 79, 167);
            shopTabSprites[3][1].setRegion(12, 39, 6, 25, 91, 145);
            shopTabSprites[1][0].setRegion(35, 22, 15, 18, 68, 152);
            shopTabSprites[1][1].setRegion(3, 39, 3, 20, 93, 167);
            shopTabSprites[4][0].setRegion(0, 39, 3, 20, 79, 167);
            shopTabSprites[4][1].setRegion(35, 40, 15, 18, 92, 152);
            shopTabSprites[2][0].setRegion(35, 22, 15, 18, 68, 152);
            shopTabSprites[2][1].setRegion(3, 39, 3, 20, 93, 167);
            shopTabSprites[5][0].setRegion(0, 39, 3, 20, 79, 167);
            shopTabSprites[5][1].setRegion(35, 40, 15, 18, 92, 152);

            for (int i = 0; i < shopTabSprites.length; ++i) {
                for (int j = 0; j < shopTabSprites[i].length; ++j) {
                    shopTabSprites[i][j].setOffset(32, 60);
                }
            }
        }

        // Set only after every frame above is built; an exception midway leaves it false, so the
        // next call rebuilds from the start.
        homeScreenBuilt = true;
    }

    /**
     * Drops the splash image path from the frame, the frame itself and the cached image. The null
     * check makes further calls do nothing. splashTopSprite is left unchanged.
     */
    public static void releaseSplash() {
        if (splashSprite != null) {
            splashSprite.setImagePath((String) null);
            splashSprite = null;
            removeImage("/splash.png");
            System.gc();
        }
    }

    /**
     * Removes all four themed background images from the cache whichever theme is active, asks for
     * garbage collection, then blocks the calling thread for one second. Because buildLevelScene
     * calls this, every startLevel takes at least that second. An interrupted sleep is swallowed.
     */
    private static void unloadLevelBackgrounds() {
        removeImage("/paparazzo_level_bg_1.png");
        removeImage("/paparazzo_level_bg_2.png");
        removeImage("/paparazzo_level_bg_3.png");
        removeImage("/paparazzo_level_bg_4.png");
        System.gc();

        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }

    }

    /**
     * Copies the cache's keys into a Vector before clearing, so the key list survives after the
     * Hashtable is emptied. The copy's enumeration waits in pendingImageKeys for
     * restoreImageCache. Calling this twice before a restore replaces the first snapshot.
     */
    public static void snapshotImageKeys() {
        Vector keys = new Vector();
        for (Enumeration e = imageCache.keys(); e.hasMoreElements();) {
            keys.addElement(e.nextElement());
        }
        pendingImageKeys = keys.elements();
        clearImageCache();
    }

    /**
     * Removes the home-screen images and /head2.png from the cache, then reloads every path saved
     * by snapshotImageKeys. The pending keys may include those same paths, in which case they load
     * again here. The snapshot is used only once, and clearing the screen's loading flag happens
     * even when no snapshot was pending.
     */
    public static void restoreImageCache(GameScreen screen) {
        removeImage("/paparazzo_home1.png");
        removeImage("/paparazzo_home2.png");
        removeImage("/paparazzo_homeshop_bg.png");
        removeImage("/head2.png");

        if (pendingImageKeys != null) {
            while (pendingImageKeys.hasMoreElements()) {
                String key = (String) pendingImageKeys.nextElement();
                // loadImage already caches a successful load, so this put only repeats the same
                // entry; a failed load stores whatever loadImage returned.
                imageCache.put(key, loadImage(key));
            }

            pendingImageKeys = null;
        }

        if (screen != null) {
            screen.loading = false;
        }

    }

    /**
     * Reseeds the random pool on every call, but builds items, frames and tables only on the first
     * call (until sectionsInitialized is set at the end). Repeat calls keep the existing frames
     * and flags and refresh only the random values.
     */
    public static void initGameData() {
        seedRandomPool();
        if (sectionsInitialized) {
            return;
        }
        // loadItems runs only in this first-time path; startLevel later resets the same items.
        loadItems();
        unlockedFlags = new boolean[9];
        activeFlags = new boolean[9];
        dogSprites = new Frame[9];
        antioneSprite = new Frame();
        shopIcons = new Frame[7];
        panelSprites = new Frame[2];
        shopButtonSprites = new Frame[15];
        signSprites = new Frame[6];
        badgeSprites = new Frame[6];
        dogIcons = new Frame[4];
        roomBanner = new Frame();
        roomIconA = new Frame();
        roomIconB = new Frame();
        roomIconC = new Frame();
        roomIconD = new Frame();
        priceTagSprites = new Frame[4];
        priceTagSpritesAlt = new Frame[4];
        priceTagSpritesRed = new Frame[4];
        priceTagSpritesGreen = new Frame[4];
        antioneLabel = new Frame();
        roomBigSprite = new Frame();
        menuSprite = new Frame();
        new Frame();
        titleSprite = new Frame();
        roomBigFrame = new Frame();
        roomFrame = new Frame();
        new Frame();
        dogSprite = new Frame();
        starSprite = new Frame();
        new Frame();
        fieldSprite = new Frame();
        dogMiscSprite = new Frame();
        selectionBars = new Frame[4];
        selectionBarsB = new Frame[4];
        selectionBarsC = new Frame[4];
        starSprites = new Frame[12];
        smallStarSprites = new Frame[8];
        doorSprite = new Frame();
        signSprite = new Frame();
        labelSprite = new Frame();
        coinSprite = new Frame();
        roomSprites = new Frame[15];
        nameSprite = new Frame();
        bannerSprite = new Frame();
        speechSprite = new Frame();
        // Must run before the slot loops near the end of this method, because it allocates
        // slotPositionsA, B and C.
        initEaseTables();
        // Four routes of eight cells each, all in 0 to 8; three routes end on the cell they
        // revisit (7 or 1).
        routeCells = new int[][]{
                {0, 1, 2, 5, 3, 6, 7, 8},
                {2, 1, 0, 5, 8, 7, 3, 1},
                {7, 8, 5, 2, 0, 3, 6, 7},
                {7, 6, 3, 0, 2, 5, 8, 7}
        };
        // Pairs and triples of cells in 0 to 8; the sixth entry repeats cell 3.
        linkPairs = new int[][]{
                {4, 5},
                {0, 6},
                {1, 7},
                {2, 0},
                {8, 3},
                {3, 3},
                {1, 2, 3},
                {6, 7, 8},
                {0, 6, 8}
        };
        comboPatterns = new int[][]{
                {4, 3, 5, 4, 6, 1, 7, 5, 8, 7},
                {0, 0, 1, 2, 2, 6, 3, 8},
                {4, 0, 5, 1, 8, 7},
                {3, 0, 8, 8, 0, 4},
                {0, 4, 6, 2, 3, 6},
                {1, 0, 4, 4, 7, 8},
                {7, 0, 0, 4, 2, 6},
                {7, 0, 2, 2, 6, 4},
                {1, 4, 0, 6, 8, 8},
                {2, 0, 7, 1, 8, 2},
                {6, 3, 4, 4, 1, 5},
                {0, 6, 4, 7, 5, 8}
        };
        int[] layoutOffsets = new int[]{13, 208, 29, 192, 45, 176};
        // Each of these cost arrays holds three numbers, the first much larger than the other two.
        cureCosts = new int[]{100, 10, 4};
        upgradeCostsSmall = new int[]{250, 20, 15};
        upgradeCostsMedium = new int[]{5000, 40, 20};
        fieldSprite.setRegion(-1, -1, 122, 200, 59, 30);
        // Six costs filled out of index order; the result is {3000, 500, 500, 6000, 300, 100}.
        upgradeCostsLarge = new int[6];
        upgradeCostsLarge[1] = 500;
        upgradeCostsLarge[5] = 100;
        upgradeCostsLarge[2] = 500;
        upgradeCostsLarge[4] = 300;
        upgradeCostsLarge[0] = 3000;
        upgradeCostsLarge[3] = 6000;
        String antionePath = "/Antione_1.png";
        antioneSprite.setRegion(0, 0, 29, 45, -11, 0);
        antioneSprite.flipOffset = 50;
        antioneSprite.setImagePath(antionePath);
        // Reads antioneSprite's width and height, so it must stay after that sprite's setRegion
        // call above.
        speechSprite.setRegion(-1, -1, antioneSprite.width >> 1, antioneSprite.height * 4 / 5, 0, 0);
        // 66 numbers, eleven groups of six; several groups repeat the same four leading values
        // with different last two.
        antioneRegions = new int[]{145, 47, 12, 11, -8, -25, 156, 47, 12, 11, -2, -25, 145, 58, 9, 21, -5, -25, 145, 58, 9, 21, 2, -25, 154, 58, 7, 13, -4, -21, 154, 58, 7, 13, 4, -21, 161, 63, 12, 11, -20, -31, 161, 63, 12, 11, -20, 3, 179, 45, 11, 11, -8, -25, 190, 45, 13, 9, -4, -38, 190, 54, 13, 9, -4, -38};
        String shopPath = "/paparazzo_shop_graphic_1.png";

        int i;
        // Every shop icon shares the shop sheet; the regions below repeat ones used for
        // buttonSprites and shopTabSprites in buildHomeScreen.
        for (i = shopIcons.length - 1; i >= 0; --i) {
            shopIcons[i] = new Frame();
            shopIcons[i].setImagePath(shopPath);
        }

        shopIcons[0].setRegion(18, 22, 17, 48, 79, 154);
        shopIcons[1].setRegion(6, 39, 6, 25, 78, 145);
        shopIcons[2].setRegion(35, 40, 15, 18, 92, 152);
        shopIcons[3].setRegion(3, 39, 3, 20, 93, 167);
        shopIcons[4].setRegion(0, 39, 3, 20, 79, 167);
        shopIcons[5].setRegion(35, 22, 15, 18, 68, 152);
        shopIcons[6].setRegion(12, 39, 6, 25, 91, 145);

        for (i = panelSprites.length - 1; i >= 0; --i) {
            panelSprites[i] = new Frame();
            panelSprites[i].setImagePath(shopPath);
        }

        for (i = shopButtonSprites.length - 1; i >= 0; --i) {
            shopButtonSprites[i] = new Frame();
            shopButtonSprites[i].setImagePath(shopPath);
        }

        // Several button entries reuse one region at nearby positions (for example 7 to 9, and 10
        // and 11).
        shopButtonSprites[0].setRegion(0, 100, 15, 15, 36, 154);
        shopButtonSprites[1].setRegion(0, 115, 15, 15, 36, 154);
        shopButtonSprites[2].setRegion(0, 115, 15, 15, 34, 156);
        shopButtonSprites[3].setRegion(16, 100, 13, 36, 41, 166);
        shopButtonSprites[4].setRegion(28, 100, 17, 9, 34, 169);
        shopButtonSprites[5].setRegion(28, 109, 16, 11, 35, 167);
        shopButtonSprites[6].setRegion(28, 120, 13, 14, 39, 168);
        shopButtonSprites[7].setRegion(45, 100, 14, 16, 14, 168);
        shopButtonSprites[8].setRegion(45, 100, 14, 16, 26, 162);
        shopButtonSprites[9].setRegion(45, 100, 14, 16, 28, 156);
        shopButtonSprites[10].setRegion(45, 108, 14, 8, 26, 170);
        shopButtonSprites[11].setRegion(45, 108, 14, 8, 28, 164);
        shopButtonSprites[12].setRegion(45, 111, 14, 5, 26, 173);
        shopButtonSprites[13].setRegion(45, 111, 14, 5, 28, 167);
        shopButtonSprites[14].setRegion(47, 116, 8, 7, 31, 162);

        for (i = signSprites.length - 1; i >= 0; --i) {
            signSprites[i] = new Frame();
            signSprites[i].setImagePath(shopPath);
        }

        signSprites[0].setRegion(59, 100, 25, 30, 101, 172);
        signSprites[1].setRegion(83, 100, 15, 15, 108, 163);
        signSprites[2].setRegion(83, 115, 15, 15, 110, 165);
        signSprites[3].setRegion(83, 115, 15, 15, 110, 166);
        signSprites[4].setRegion(98, 100, 5, 7, 127, 162);
        signSprites[5].setRegion(98, 107, 7, 7, 132, 154);

        for (i = badgeSprites.length - 1; i >= 0; --i) {
            badgeSprites[i] = new Frame();
            badgeSprites[i].setImagePath(shopPath);
        }

        badgeSprites[0].setRegion(105, 100, 14, 15, 180, 171);
        badgeSprites[1].setRegion(105, 115, 24, 11, 196, 174);
        badgeSprites[2].setRegion(126, 107, 7, 7, 198, 173);
        badgeSprites[3].setRegion(126, 107, 7, 7, 194, 177);
        badgeSprites[4].setRegion(119, 100, 7, 11, 193, 169);
        badgeSprites[5].setRegion(126, 100, 5, 7, 200, 168);
        panelSprites[0].setRegion(0, 136, 17, 48, 56, 171);
        panelSprites[1].setRegion(34, 136, 17, 48, 169, 171);
        String smallStarPath = "/star_small_4.png";

        for (i = 0; i < 8; ++i) {
            smallStarSprites[i] = new Frame();
            smallStarSprites[i].setImagePath(smallStarPath);
        }

        // Entries 0 to 3 and 4 to 7 use neighbouring 7-wide regions with the x positions negated
        // (-4 against 4, 7 against -7).
        smallStarSprites[0].setRegion(95, 0, 7, 17, -4, 1);
        smallStarSprites[1].setRegion(102, 0, 7, 15, 7, -10);
        smallStarSprites[2].setRegion(95, 17, 7, 15, -4, 32);
        smallStarSprites[3].setRegion(102, 15, 7, 18, 7, 18);
        smallStarSprites[4].setRegion(88, 0, 7, 17, 4, 1);
        smallStarSprites[5].setRegion(81, 0, 7, 15, -7, -10);
        smallStarSprites[6].setRegion(88, 17, 7, 15, 4, 32);
        smallStarSprites[7].setRegion(81, 15, 7, 18, -7, 18);
        roomBigSprite.setImageRegion("/room_big3.png", 0, 0, 80, 80, 80, 32);
        roomBigFrame.setRegion(-1, -1, 80, 80, 80, 32);
        roomFrame.setColorRect(0, 82, 82, 79, 31);
        String dogMiscPath = "/dog_misc_2.png";
        dogMiscSprite.setImagePath(dogMiscPath);
        dogMiscSprite.setRegion(63, 48, 15, 18, 4, 3);

        for (i = dogIcons.length - 1; i >= 0; --i) {
            dogIcons[i] = new Frame();
            dogIcons[i].setImagePath(dogMiscPath);
        }

        dogIcons[0].setRegion(143, 22, 9, 35, 0, 0);
        dogIcons[1].setRegion(161, 22, 14, 8, 0, 10);
        dogIcons[2].setRegion(161, 38, 4, 13, 0, 10);
        dogIcons[3].setRegion(93, 54, 17, 6, 0, 10);
        dogSprite.setImagePath(dogMiscPath);
        dogSprite.setRegion(0, 0, 25, 22, -11, 0);
        antioneLabel.setImagePath(antionePath);
        antioneLabel.setRegion(145, 79, 11, 10, -1, -1);
        String roomPath = "/building_small-room_2-2.png";
        // Height follows the default font height, and the y value 350 minus that height keeps the
        // bar's bottom edge at 350 for any font size.
        roomBanner.setColorRect(0, 240, GameScreen2.defaultFontHeight, 0, 350 - GameScreen2.defaultFontHeight);
        // The four room icons use different regions at the same position 176, 54.
        roomIconA.setImageRegion(roomPath, 42, 37, 16, 14, 176, 54);
        roomIconC.setImageRegion(roomPath, 59, 37, 16, 14, 176, 54);
        roomIconD.setImageRegion(roomPath, 62, 0, 16, 14, 176, 54);
        roomIconB.setImageRegion(roomPath, 62, 14, 16, 14, 176, 54);

        for (i = 0; i < priceTagSprites.length; ++i) {
            priceTagSprites[i] = new Frame();
            priceTagSpritesAlt[i] = new Frame();
            priceTagSpritesRed[i] = new Frame();
            priceTagSpritesGreen[i] = new Frame();
        }

        // Four colour sets of four nested rectangles each, with identical sizes and positions
        // across sets; only the colours differ.
        priceTagSprites[0].setColorRect(4416000, 59, 16, 174, 53);
        priceTagSprites[1].setColorRect(10545664, 57, 14, 175, 54);
        priceTagSprites[2].setColorRect(9502799, 34, 10, 195, 56);
        priceTagSprites[3].setColorRect(16724641, 32, 8, 196, 57);
        priceTagSpritesAlt[0].setColorRect(21848, 59, 16, 174, 53);
        priceTagSpritesAlt[1].setColorRect(63231, 57, 14, 175, 54);
        priceTagSpritesAlt[2].setColorRect(8924672, 34, 10, 195, 56);
        priceTagSpritesAlt[3].setColorRect(16739104, 32, 8, 196, 57);
        priceTagSpritesRed[0].setColorRect(6043136, 59, 16, 174, 53);
        priceTagSpritesRed[1].setColorRect(16754688, 57, 14, 175, 54);
        priceTagSpritesRed[2].setColorRect(32821, 34, 10, 195, 56);
        priceTagSpritesRed[3].setColorRect(3735438, 32, 8, 196, 57);
        priceTagSpritesGreen[0].setColorRect(5111887, 59, 16, 174, 53);
        priceTagSpritesGreen[1].setColorRect(16515327, 57, 14, 175, 54);
        priceTagSpritesGreen[2].setColorRect(10051072, 34, 10, 195, 56);
        priceTagSpritesGreen[3].setColorRect(16766976, 32, 8, 196, 57);
        String starPath = "/star_small_4.png";

        // Region x is 9·(i mod 9), so entries 9, 10 and 11 would reuse x 0, 9 and 18; 9 and 10 are
        // repointed to the room sheet just below.
        for (i = 0; i < 12; ++i) {
            starSprites[i] = new Frame();
            starSprites[i].setRegion(9 * (i % 9), 0, 9, 28, -1, -1);
            starSprites[i].flipOffset = 28;
            starSprites[i].setImagePath(starPath);
        }

        // Read from entry 0 before entries 9 and 10 are changed, so it reflects the 9 by 28 star
        // region.
        Shot.spriteHeight = starSprites[0].height;
        {
            String roomSheetPath = "/building_small-room_2-2.png";
            starSprites[9].setImagePath(roomSheetPath);
            starSprites[10].setImagePath(roomSheetPath);
            starSprites[9].setRegion(136, 48, 48, 12, 176, 125);
            starSprites[10].setRegion(136, 48, 48, 12, 176, 125);
        }

        starSprite.setImagePath("/star_small_4.png");
        starSprite.setRegion(0, 56, 25, 31, -9, 0);
        String roomSpritePath = "/building_small-room_2-2.png";

        for (i = 0; i < roomSprites.length; ++i) {
            roomSprites[i] = new Frame();
            roomSprites[i].setImagePath(roomSpritePath);
        }

        nameSprite.setImageRegion(roomSpritePath, 62, 60, 8, 10, 41, 56);
        bannerSprite.setImageRegion(roomSpritePath, 44, 60, 18, 12, 70, 277);
        GameState.powerBarFrame.setColorRect(2039583, 60, 8, 20, 2);
        GameState.powerBar.setColorRect(16750899, 56, 4, 22, 4);
        roomSprites[0].setImageRegion(roomSpritePath, 0, 60, 16, 16, 7, 31);
        roomSprites[3].setImageRegion(roomSpritePath, 16, 60, 12, 16, 175, 31);
        roomSprites[6].setImageRegion(roomSpritePath, 28, 60, 16, 16, 7, 53);
        roomSprites[1].setColorRect(2039583, 42, 16, 24, 31);
        roomSprites[4].setColorRect(2039583, 44, 16, 189, 31);
        roomSprites[7].setColorRect(2039583, 42, 16, 24, 53);
        roomSprites[2].setColorRect(6710886, 40, 14, 25, 32);
        roomSprites[5].setColorRect(6710886, 42, 14, 190, 32);
        roomSprites[8].setColorRect(6710886, 40, 14, 25, 54);
        roomSprites[9].setRegion(0, 76, 6, 10, 27, 34);
        roomSprites[10].setRegion(0, 76, 6, 10, 192, 34);
        roomSprites[11].setRegion(0, 76, 6, 10, 27, 56);
        roomSprites[12].setRegion(60, 76, 6, 10, -1, -1);
        roomSprites[13].setRegion(66, 76, 8, 10, 41, 34);
        roomSprites[14].setRegion(62, 60, 8, 10, 41, 56);
        // Only room sprite 11 gets a flip offset; its region matches entries 9 and 10 apart from
        // position.
        roomSprites[11].flipOffset = 2;
        // Starting flags: entry 8 unlocked, entries 6 and 7 active, all others false.
        unlockedFlags[8] = true;
        activeFlags[6] = true;
        activeFlags[7] = true;
        String dogPath = "/dog_misc_2.png";

        // Nine 7-wide dog frames taken side by side, x = 7·i, so entry 8 starts at 56.
        for (i = 0; i < 9; ++i) {
            dogSprites[i] = new Frame();
            dogSprites[i].setImagePath(dogPath);
            dogSprites[i].setRegion(i * 7, 44, 7, 22, 10, 0);
        }

        // Three parallel sets of four frames; entries 0 to 2 share regions and positions across
        // sets, and only entry 3 and the colours below differ.
        for (i = 0; i < selectionBars.length; ++i) {
            selectionBars[i] = new Frame();
            selectionBarsB[i] = new Frame();
            selectionBarsC[i] = new Frame();
            selectionBars[i].setImagePath(dogPath);
            selectionBarsB[i].setImagePath(dogPath);
            selectionBarsC[i].setImagePath(dogPath);
        }

        selectionBars[0].setRegion(-1, -1, 240, 112, 0, 22);
        selectionBars[1].setRegion(-1, -1, 240, 15, 0, 133);
        selectionBars[2].setRegion(-1, -1, 240, 21, 0, 148);
        selectionBars[3].setRegion(93, 44, 49, 15, 59, 119);
        selectionBarsB[0].setRegion(-1, -1, 240, 112, 0, 22);
        selectionBarsB[1].setRegion(-1, -1, 240, 15, 0, 133);
        selectionBarsB[2].setRegion(-1, -1, 240, 21, 0, 148);
        selectionBarsB[3].setRegion(93, 59, 49, 15, 108, 119);
        selectionBarsC[0].setRegion(-1, -1, 240, 112, 0, 22);
        selectionBarsC[1].setRegion(-1, -1, 240, 15, 0, 133);
        selectionBarsC[2].setRegion(-1, -1, 240, 21, 0, 148);
        selectionBarsC[3].setRegion(0, 120, 49, 15, 132, 119);
        selectionBars[0].color = 11190768;
        selectionBars[1].color = 5269397;
        selectionBars[2].color = 13746058;
        selectionBarsB[0].color = 16029591;
        selectionBarsB[1].color = 14642798;
        selectionBarsB[2].color = 15436911;
        selectionBarsC[0].color = 2570590;
        selectionBarsC[1].color = 2898001;
        selectionBarsC[2].color = 7695965;
        {
            String titlePath = "/building_small-room_2-2.png";
            titleSprite.setImagePath(titlePath);
            titleSprite.setRegion(62, 0, 98, 24, 35, 174);
            labelSprite.setImagePath(titlePath);
            labelSprite.setRegion(107, 10, 8, 3, 27, 201);
            String doorPath = "/building_small-room_2-2.png";
            doorSprite.setImagePath(doorPath);
            doorSprite.setRegion(0, 0, 7, 30, -1, -1);
            signSprite.setImagePath(doorPath);
            signSprite.setRegion(42, 0, 10, 37, -1, -1);
        }

        // x = 26 + 14·(i mod 3), y = 157 − 14·(i mod 3) + 37·(i / 3). Slot 0 gives (26, 157) and
        // slot 4 gives (40, 180). Slot 8 gives (54, 203).
        for (i = 0; i < 9; ++i) {
            int offset = i << 1;
            slotPositionsA[offset] = 31 + i % 3 * 14 - 14 + 9;
            slotPositionsA[offset + 1] = 87 - i % 3 * 14 + i / 3 * 37 + 1 + 69;
        }

        // Mirrors group A: x = 222 − 14·(i mod 3), y = 147 − 14·(i mod 3) + 37·(i / 3). Slot 0
        // gives (222, 147) and slot 4 (208, 170).
        for (i = 0; i < 9; ++i) {
            int offset = i << 1;
            slotPositionsB[offset] = 153 - i % 3 * 14 + 14 + 55;
            slotPositionsB[offset + 1] = 77 - i % 3 * 14 + i / 3 * 37 + 1 + 69;
        }

        // Every slot gets x 44; the y values 40, 60, 80 from this loop are all overwritten just
        // below.
        for (i = 0; i < 3; ++i) {
            slotPositionsC[i << 1] = 44;
            slotPositionsC[(i << 1) + 1] = 40 + i * 20;
        }

        // Final y values run downward by slot: slot 0 is 212, slot 1 is 182 and slot 2 is 152.
        slotPositionsC[5] = 152;
        slotPositionsC[3] = 182;
        slotPositionsC[1] = 212;
        coinSprite.setRegion(6, 0, 76, 102, 0, 160);
        coinSprite.color = 0;
        String bigStarPath = "/star_big_2.png";
        bigStarGridSprites = new Frame[12];

        // The source grid has five columns of 44 by 63: x = 44·(i mod 5), y = 63·(i / 5). Entry 7,
        // for example, reads from (88, 63).
        for (i = 0; i < 9; ++i) {
            bigStarGridSprites[i] = new Frame();
            bigStarGridSprites[i].setRegion(44 * (i % 5), 63 * (i / 5), 44, 63, -1, -1);
            bigStarGridSprites[i].setImagePath(bigStarPath);
        }

        // Aliases, not copies: changing frame 0, 2 or 6 also changes 11, 10 or 9.
        bigStarGridSprites[11] = bigStarGridSprites[0];
        bigStarGridSprites[10] = bigStarGridSprites[2];
        bigStarGridSprites[9] = bigStarGridSprites[6];
        bigStarSprite = new Frame();
        bigStarSprite.setImagePath(bigStarPath);
        // Uses the cell at (176, 63), the next cell after entry 8 in the same five-column grid.
        bigStarSprite.setRegion(176, 63, 44, 63, -1, -1);
        head1Sprite = new Frame();
        head1Sprite.setImageRegion("/head1.png", 0, 0, 46, 66, -3, 240);
        head2Sprite = new Frame();
        head2Sprite.setImageRegion("/head2.png", 0, 0, 42, 66, 200, 240);
        // Set last, so an exception anywhere above leaves the one-time part to run again on the
        // next call.
        sectionsInitialized = true;
    }

    /**
     * Allocates the slot arrays and builds the three 64-entry easing tables from running sums of
     * steps that grow by one. Each table starts at 0, and the matching max or min field records
     * its computed end value.
     */
    private static void initEaseTables() {
        slotPositionsA = new int[18];
        slotPositionsB = new int[18];
        slotPositionsC = new int[6];
        easeUpTable = new int[64];
        easeDownTable = new int[64];
        easeAccumTable = new int[64];
        int step = -10;

        for (int i = 0; i < 64; ++i) {
            if (i > 0) {
                ++step;
                // Entry i is the sum of (k − 10) for k = 1..i, that is i(i+1)/2 − 10i. It dips to
                // −45 at entries 9 and 10, then rises to 1386 at entry 63.
                easeUpTable[i] = easeUpTable[i - 1] + step;
            } else {
                easeUpTable[0] = 0;
            }
        }

        int downStep = 0;

        // Builds the second half and mirrors it onto the first half.
        for (int i = 32; i < 64; ++i) {
            // With n = i − 31, entry i becomes −n(n+1)/2. Entry 32 is −1, entry 33 is −3 and entry
            // 63 is −528, and each value is copied to 64 − i. Entry 31 is still 0 when entry 32 is
            // computed, because the mirror writes reach it only on the next pass.
            --downStep;
            easeDownTable[i] = easeDownTable[i - 1] + downStep;
            easeDownTable[64 - i] = easeDownTable[i];
        }

        // shift is 528. Adding it to entries 1 to 63 gives 0 at entries 1 and 63, a peak of 527 at
        // entry 32, and 525 at entries 31 and 33; entry 0 stays 0.
        int shift = -easeDownTable[63];
        easeDownTable[0] = 0;

        for (int i = 1; i < 64; ++i) {
            easeDownTable[i] += shift;
        }

        easeDownMin = shift;
        step = -5;

        // Entry 0 keeps its default 0. Entry i is i(i+1)/2 − 5i, dipping to −10 at entries 4 and 5
        // and reaching 1701 at entry 63.
        for (int i = 0; i < 64; ++i) {
            if (i > 0) {
                ++step;
                easeAccumTable[i] = easeAccumTable[i - 1] + step;
            }
        }

        easeUpMax = easeUpTable[63];
        easeAccumMax = easeAccumTable[63];
    }

    /**
     * Prepares a level. It reseeds the random pool, clamps the number to a difficulty of at most 9
     * and derives a speed percentage. That percentage rescales every item's span and the lane
     * setup. Difficulty then picks the screen's volley size, duration, sprite set, lanes and fame
     * goal, and the player is placed on cell 4. The backdrop is rebuilt last, from the unclamped
     * level number and the lane flags just set.
     */
    public static void startLevel(int levelNumber, GameScreen screen) {
        int sceneLevel = levelNumber;
        seedRandomPool();
        Figure.scale = 8;
        // Levels above 9 all play as difficulty 9 but keep their own number for the backdrop
        // theme.
        int difficulty = Math.min(9, levelNumber);
        // From here on, failed image loads yield null instead of the 1×1 placeholder.
        placeholderImage = null;
        // speedPercent = 70 + 30·(10 − difficulty)/9 with integer division: difficulty 1 gives
        // 100, difficulty 5 gives 86, difficulty 9 gives 73.
        int speedPercent = 70 + 30 * (9 - difficulty + 1) / 9;

        // Every item gets its initial value back and is parked at −999 so nothing from the last
        // level carries over. Its span is baseSpeed scaled by speedPercent; at difficulty 9 a
        // baseSpeed of 10 gives 7.
        for (int i = 0; i < items.length; ++i) {
            Figure item;
            (item = items[i]).value = item.initial;
            item.appearTime = -999;
            item.startTime = 0;
            item.x = -999;
            item.y = -999;
            item.span = item.baseSpeed * speedPercent / 100;
        }

        GameState.noMarks = difficulty <= 3;
        screen.resetLevel();
        // difficulty/2 with a floor of 1: difficulties 1 to 3 give 1, and 8 and 9 give 4.
        screen.volleySize = Math.max(1, difficulty >> 1);
        // 60 + (difficulty − 3)·30, so difficulty 9 gets 240. Difficulties 1 and 2 would get 0 and
        // 30, but the switch below resets them to 50 and 60.
        screen.setLevelDuration(60 + (difficulty - 3) * 30);
        // First argument is 1 only for difficulties 4, 8 and 9. The second is 0 for 1 and 3, 1 for
        // 2 and 4 to 7, and 2 for 8 and 9.
        screen.setupSprites(difficulty <= 7 && difficulty != 4 ? 0 : 1, difficulty != 1 && difficulty != 3 ? 1 + difficulty / 8 : 0);
        screen.setThrowsEnabled(false);
        // The outer lanes are off only at difficulty 1 (first) and difficulty 2 (third). The
        // middle lane turns on from difficulty 6, except at 8.
        screen.setLanes(difficulty != 1, difficulty >= 6 && difficulty != 8, difficulty != 2);

        // 7 scaled by speedPercent: difficulty 1 passes 7, difficulty 9 passes 5 (511 / 100).
        screen.setupLanes(7 * speedPercent / 100);
        int goal = 0;
        // Fame goal per difficulty, rising from 30 to 990. A difficulty below 1 matches no case
        // and keeps goal 0.
        switch (difficulty) {
            case 1:
                screen.setLevelDuration(50);
                goal = 30;
                break;
            case 2:
                screen.setLevelDuration(60);
                goal = 50;
                break;
            case 3:
                goal = 70;
                break;
            case 4:
                goal = 110;
                break;
            case 5:
                goal = 180;
                break;
            case 6:
                goal = 340;
                break;
            case 7:
                goal = 490;
                break;
            case 8:
                goal = 740;
                break;
            case 9:
                goal = 990;
        }

        screen.requiredFame = goal;
        // Cell 4 is the middle of the nine board slots; the player's coordinates are read back
        // from the board after the move.
        screen.board.moveTo(0, 4);
        GameState.playerX = screen.board.cellX(4);
        GameState.playerY = screen.board.cellY(4);
        GameState.playerCell = 4;
        // Must come after setLanes, since the left and right building flags are read from the lane
        // flags it sets.
        buildLevelScene(sceneLevel, screen.laneEnabled[0], screen.laneEnabled[2]);
    }

    /**
     * Removes one cached image by path. A missing path does nothing, and any exception, including
     * the one from a cache not yet created, is swallowed.
     */
    public static void removeImage(String path) {
        try {
            if (imageCache.containsKey(path)) {
                imageCache.remove(path);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Empties the cache key by key through removeImage, then requests garbage collection; any
     * exception stops the loop quietly, possibly leaving some entries.
     */
    public static void clearImageCache() {
        try {
            Enumeration keys = imageCache.keys();

            while (keys.hasMoreElements()) {
                removeImage((String) keys.nextElement());
            }

            System.gc();
        } catch (Exception e) {
        }

    }

    /**
     * Returns the cached image for a path, loading and caching it on first use. A failed load
     * prints the stack trace and returns placeholderImage, which is not cached, so the next call
     * for that path tries again.
     */
    public static Image loadImage(String path) {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }

        if (imageCache.containsKey(path)) {
            return (Image) imageCache.get(path);
        } else {
            Image image;
            try {
                image = Image.createImage(path);
                imageCache.put(path, image);
            } catch (IOException e) {
                e.printStackTrace();
                image = placeholderImage;
            }

            return image;
        }
    }

    /**
     * Maps a group number to its slot array: 1 gives group C (three slots) and 2 gives group B.
     * Group 0 and any other number give group A (nine slots).
     */
    public static int[] getSlotArray(int group) {
        switch (group) {
            case 0:
                return slotPositionsA;
            case 1:
                return slotPositionsC;
            case 2:
                return slotPositionsB;
            default:
                return slotPositionsA;
        }
    }

    /**
     * Reads the x half of an interleaved pair: group 0, slot 4 reads index 8, which is 40.
     */
    public static int getSlotX(int group, int slot) {
        return getSlotArray(group)[slot << 1];
    }

    /**
     * Reads the y half at index 2·slot + 1: group 0, slot 4 reads index 9, which is 180; group 1
     * only has slots 0 to 2.
     */
    public static int getSlotY(int group, int slot) {
        return getSlotArray(group)[(slot << 1) + 1];
    }
}
