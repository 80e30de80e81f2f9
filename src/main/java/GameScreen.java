/*
 * Runs the game's menus and its play on a 3×3 grid of player cells. update, reached through run,
 * plays the one queued sound, advances tick and checks hazard and shot hits. paint adds the
 * once-per-second logic (level end, spawn table, target search, celebrity) and the
 * once-per-five-ticks sprite moves and return fire, then lets the renderer draw. spawnTable holds
 * four-int records (item, lane, slot, bonus) saying which items are on show, and aiming, photos
 * and shots all read it. keyPressed routes keys by gameState to the menu, play, pause, upgrade and
 * shop handlers, and progress is kept as a 20-byte highScores record 0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Runnable, CommandListener {
    /**
     * The chaser currently walking its route. updateSprites sets it when a chaser respawns, which
     * also sets eventMode to 2, and sets it back to null when the chaser robs the player or
     * leaves. buildEventSpawns reads its step while eventMode is 2.
     */
    public static Sprite chaser = null;
    public static HighScoreScreen highScores;
    /**
     * Two thrown-object launchers, used only while throwsEnabled is set. Entry 0 throws from the
     * left side lane while the player stands in column 0, and entry 1 throws from the right side
     * lane for column 2.
     */
    public final Sprite[] photoTargets = new Sprite[2];
    /**
     * Nine reusable shot slots. Volleys, photo return fire, the crowd wave and the finale all
     * re-arm entries through placeShot instead of creating new shots.
     */
    public final Shot[] shots = new Shot[9];
    public int pauseSelection = 0;
    /**
     * Size of a volley. An idle-time volley in updateReactions uses volleySize >> 1 shots, which
     * is 2 for the default 4. Photo return fire uses one aimed shot plus volleySize - 1 others.
     */
    public int volleySize = 4;
    /**
     * Number of shots still in flight. updateReactions recounts it and starts a new volley only
     * when it is zero, and takePhoto triggers return fire only when it is zero.
     */
    public int activeShots = 0;
    /**
     * spawnTick is tick / 5 and lastSpawnTick is its previous value. paint runs updateReactions
     * and updateSprites only when the two differ, so that work happens once per five ticks.
     */
    public int lastSpawnTick;
    public int spawnTick;
    /**
     * second and lastSecond do the same job per second (tick / 20). They gate the spawn-table
     * rebuild, the level-end test and the target search.
     */
    public int lastSecond;
    public int second;
    /**
     * Which special event owns the spawn table: -1 none, 0 the crowd wave, 1 the finale, 2 a
     * chaser on its route, 3 a celebrity crossing the centre lane.
     */
    public int eventMode = -1;
    public int chaserCount = 0;
    public int walkerCount = 0;
    public int spriteCount = 0;
    public int selection = 0;
    public int menuId = 0;
    public int fame;
    /**
     * 0 while playing, 1 for the upgrade screen and 2 for the shop; the value is copied from the
     * pause selection. handleGameKey picks the key handler by it, and update only scrolls the shop
     * view while it is non-zero.
     */
    public int overlay = 0;
    /**
     * Index into GameResources.items of the centre-lane item currently crossing, or -1 when none
     * is.
     */
    public int celebrityIndex = -1;
    /**
     * Progress through the debug key sequence handled in keyPressed; -1 means no sequence is under
     * way.
     */
    private int cheatStep = -1;
    public int level = -1;
    /**
     * Room for 23 records of four ints each: item index, lane (0, 1 or 2), slot, and bonus (-1 for
     * none). Record i starts at i << 2, which is what the spawnItem, spawnLane, spawnSlot and
     * spawnBonus accessors compute.
     */
    private final int[] spawnTable = new int[92];
    /**
     * Level length in ticks (seconds * 20). It is used to skip to the end from the pause menu and
     * to check that a shop purchase still leaves time in the level.
     */
    private int levelTicks;
    /**
     * Tick to resume from. handleEvent(5) and resetLevel copy it into tick, and loadData rebuilds
     * it from the saved bytes.
     */
    public int startTick;
    public int tick;
    /**
     * Tick seen by the previous paint. Work meant to happen once per tick is skipped when paint is
     * called again within the same tick.
     */
    private int lastPaintTick;
    public int requiredFame;
    public int money = 0;
    /**
     * Photo rewards not yet shown. paint moves them into money and fame a step at a time so the
     * counters visibly run up, and checkLevelEnd adds whatever is left all at once.
     */
    private int pendingMoney = 0;
    private int pendingFame = 0;
    /**
     * Selects the top-level screen for keyPressed: 0 start screen, 1 menus, 2 the screen after
     * choosing a new game, 3 loading, 4 playing, 6 run won, 7 game over, 8 level complete, 9 first
     * language choice, 10 the quit screen reached from the main menu, 11 ending. It starts at 9,
     * and the constructor sets it to 0 when a language is already stored.
     */
    public int gameState = 9;
    public int spawnCount;
    public long startTime = -1L;
    public int levelSeconds;
    private int initState = 1;
    public final Board board;
    public final GameScreen2 renderer;
    private final Lane[] lanes;
    /**
     * Which soft-key pair is installed: 0 blank, 1 in-game, 2 back, 7 main menu. setEmptyCommands,
     * setGameCommands and setMenuCommands return early when the mode already matches, so the
     * commands are not removed and added again on every call.
     */
    private int softKeyMode;
    public boolean paused;
    /**
     * Stops paint from being entered again while a frame is still being drawn.
     */
    private boolean painting;
    /**
     * Set by startLevel and completeLevel so that the next paint clears the renderer's layers
     * once.
     */
    private boolean levelStarting;
    /**
     * Which of the four pause-menu entries can be selected. The pause key enables only entries 1
     * and 2, and the cursor loops in handleGameKey skip the rest.
     */
    public final boolean[] pauseOptions;
    public final boolean[] laneEnabled;
    public boolean loading;
    private boolean running;
    /**
     * Set when music is switched on in the options. Continuing a level from the main menu then
     * stops the sound and clears this flag.
     */
    private boolean restartMusic;
    public boolean throwsEnabled;
    public boolean musicEnabled;
    public boolean vibrationEnabled;
    public boolean hasSave;
    public boolean captionScrolls;
    /**
     * Allows one lens purchase per shop visit: buyUpgrade sets it and choosing a pause-menu entry
     * clears it. It is also stored in byte 11 of the save.
     */
    public boolean lensBought;
    private static Canvas canvas;
    /**
     * Ring of up to 64 photos from this level, each an int[7] of score, film used, x, y, subject,
     * angle and bonus, written at photoCount % 64. startLevel clears it, and the level-complete
     * replay cycles through it.
     */
    private final int[][] photoLog;
    private int photoCount;
    public Sprite[] sprites;
    public static MainMIDlet midlet;
    /**
     * Score table rows from highScores; setScores pads column 1 to seven digits.
     */
    public String[][] scores;
    public String[] menuItems;
    public String caption;
    public String title;
    /**
     * textChars, lineCount, maxScroll, scroll and lineBreaks are the output of wrapText for the
     * text pages. lineBreaks[0] is 0 and each later entry is the end index of a line.
     */
    public char[] textChars;
    public int lineCount;
    public int maxScroll;
    public int scroll;
    public int[] lineBreaks;
    public int captionColor;
    public int captionX;
    public int captionWidth;
    public long captionEndTime;
    /**
     * Tick bounds of the crowd wave and the tick at which the finale starts, all set by
     * setLevelDuration.
     */
    private int crowdStart;
    private int crowdEnd;
    private int finaleStart;
    /**
     * True on the level-complete screen. update then only steps the photo replay, every
     * replayInterval frames, and skips all other game updates.
     */
    private boolean replaying;
    public Platform platform;
    /**
     * Nine blocks of four cells, one block per player cell. After a photo taken from cell c, the
     * next four cells the player moves to are stored at (c << 2) + 0..3. Items with behaviour 2
     * aim their repeated shots at these cells, so they follow the player's escape path.
     */
    public final int[] photoFollowCells;
    /**
     * The cell the current follow record belongs to (-1 before any photo), and how many of its
     * four entries are filled.
     */
    public int followCell;
    public int followCount;
    public final TextPopup targetText;
    public final TextPopup spareText;
    public final TextPopup hintText;
    public final TextPopup hintTitle;
    public final TextPopup emoteText;
    public final TextPopup lossText;
    public final TextPopup commentText;
    public Command leftCommand;
    public Command rightCommand;
    public static GameScreen instance;
    /**
     * A single pending sound request. queueSound only records it and update plays it, so a second
     * request made before the next update replaces the first.
     */
    public static boolean soundPending;
    public static int soundId;
    public static int soundRepeat;
    /**
     * Cursor positions remembered between visits: row and column for the upgrade screen, column
     * for the shop.
     */
    private int savedUpgradeRow;
    private int savedUpgradeColumn;
    private int savedItemColumn;
    public static GameState state;

    /*
     * Reads the language, music and vibration settings and opens either the start screen or the language menu.
     */
    public GameScreen(Canvas canvas, MainMIDlet midlet, Platform platform) {
        initState = 0;
        lanes = new Lane[3];
        softKeyMode = -1;
        paused = false;
        painting = false;
        levelStarting = false;
        pauseOptions = new boolean[4];
        laneEnabled = new boolean[3];
        loading = false;
        running = false;
        restartMusic = false;
        throwsEnabled = false;
        musicEnabled = true;
        vibrationEnabled = true;
        captionScrolls = true;
        lensBought = false;
        photoLog = new int[64][1];
        photoCount = 0;
        scores = null;
        menuItems = null;
        caption = "";
        title = "";
        textChars = null;
        captionColor = 0;
        captionX = 0;
        replaying = false;
        photoFollowCells = new int[36];
        followCell = -1;
        followCount = 0;
        targetText = new TextPopup(this);
        spareText = new TextPopup(this);
        hintText = new TextPopup(this);
        hintTitle = new TextPopup(this);
        emoteText = new TextPopup(this);
        lossText = new TextPopup(this);
        commentText = new TextPopup(this);
        platform.screen = this;
        for (int i1 = 0; i1 < 9; i1++) {
            shots[i1] = new Shot();
        }
        hintText.linked = hintTitle;
        photoTargets[0] = new Sprite();
        photoTargets[1] = new Sprite();
        GameScreen.midlet = midlet;
        GameScreen.highScores = new HighScoreScreen(GameScreen.midlet, this);
        // Any record 0 of at least 10 bytes counts as a save. Game over, a new game and the end of
        // a run overwrite it with a single byte, so this check then fails.
        hasSave = GameScreen.highScores.readRecord(0).length >= 10;
        selection = 0;
        this.platform = platform;
        GameScreen.canvas = canvas;
        GameState.screen = this;
        setEmptyCommands();
        musicEnabled = GameScreen.highScores.isMusicEnabled();
        vibrationEnabled = GameScreen.highScores.isVibrationEnabled();
        instance = this;
        // A negative language means none has been chosen yet, which sends the first run to the
        // language list.
        int language = GameScreen.highScores.getLanguage();
        board = new Board(3, 3);
        GameResources.setupHud(this);
        // With a language already stored, the start screen opens. The menu cursor starts on
        // continue (0) when there is a save, otherwise on new game (1).
        if (language >= 0) {
            renderer = new GameScreen2(this);
            Texts.loadLanguage(language);
            gameState = 0;
            renderer.state = 0;
            selection = hasSave ? 0 : 1;
            return;
        }
        // First run: the language list is built as menu 8 while gameState keeps its initial value
        // 9, so keyPressed routes keys to the language menu until one is chosen.
        showLanguageMenu();
        renderer = new GameScreen2(this);
        renderer.initMenu(false);
        GameScreen2.menuReset = true;
    }

    public static boolean hasLanguage() {
        if (Texts.getLanguage() >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Accepts null because the first setEmptyCommands call runs before any command exists.
     */
    private static void removeCommand(Command command) {
        if (command != null) {
            canvas.removeCommand(command);
        }
    }

    private static void addCommand(Command command) {
        canvas.addCommand(command);
    }

    /**
     * The right-hand command gets type 4 (Command.OK) and priority 1, the left-hand one type 2
     * (Command.BACK) and priority 0.
     */
    private static Command createCommand(String label, boolean isOk) {
        return new Command(label, isOk ? 4 : 2, isOk ? 1 : 0);
    }

    /*
     * Hides the "continue" entry of the main menu when there is no game to continue.
     */
    private void updateMainMenu() {
        // Only the main menu (menuId 0) has the continue entry. With no save and no level in
        // progress it is blanked and minIndex is raised to 1 so the cursor cannot reach it. The
        // more-games entry adds one to both the item count and the last index.
        if (menuId == 0) {
            if (!hasSave && level <= 0) {
                menuItems[0] = "";
                GameScreen2.totalItems = 5;
                GameScreen2.maxIndex = 5;
                GameScreen2.minIndex = 1;
            } else {
                menuItems[0] = Texts.menuTexts[0];
                GameScreen2.totalItems = 6;
                GameScreen2.maxIndex = 5;
                GameScreen2.minIndex = 0;
            }
            if (midlet.hasGetMoreGames()) {
                GameScreen2.totalItems++;
                GameScreen2.maxIndex++;
            }
        }
    }

    private static void queueSound(int id, int repeat) {
        soundPending = true;
        soundId = id;
        soundRepeat = repeat;
    }

    /**
     * Called once per frame through run. The queued sound plays first, then the renderer advances
     * its frame, and nothing more happens while loading. tick only advances while the game runs
     * unpaused, so timings measured in ticks stop during pause, menus and the shop.
     */
    public final void update() {
        if (soundPending) {
            platform.playSound(soundId, soundRepeat);
            soundPending = false;
        }
        renderer.nextFrame();
        if (loading) {
            return;
        }
        if (running && !paused) {
            tick++;
            if (GameState.hazardActive) {
                // The hazard sweeps down the celebrity's column. (tick - appearTime) % 20 / 6
                // gives 0 to 3, clamped to row 2. For example, 47 ticks after appearing gives 7 /
                // 6 = 1, so the hazard is on row 1, at cell column + 3.
                int min = Math.min(2, (tick - GameResources.items[celebrityIndex].appearTime) % 20 / 6);
                int cell;
                GameState.hazardCell = cell = GameResources.items[celebrityIndex].column + min * 3;
                // Standing in the hazard costs 4 health every tick. The sound and vibration fire
                // only on every third tick so they do not repeat each frame.
                if (cell == GameState.playerCell) {
                    if (tick % 3 == 0) {
                        queueSound(2, 1);
                        triggerEffect();
                    }
                    GameState.health -= 4;
                }
            }
        }
        // Moves the scrolling caption one pixel left per frame, even while paused.
        captionX--;
        // During the level-complete replay a new photo is shown every replayInterval renderer
        // frames, and shots and idle counting are skipped.
        if (replaying) {
            if (renderer.stateFrame % GameState.replayInterval == 0) {
                nextReplayPhoto();
            }
            return;
        }
        // While the shop or upgrade screen is open, shopTicks counts up and scrollX moves toward
        // scrollTarget in steps of 9 until it is within 10 pixels. Shots are not checked
        // meanwhile.
        if (overlay != 0) {
            GameState.shopTicks++;
            if (Math.abs(GameState.scrollTarget - GameState.scrollX) > 10) {
                GameState.scrollLeft = GameState.scrollTarget < GameState.scrollX;
                GameState.scrollX += GameState.scrollLeft ? -9 : 9;
                return;
            }
            return;
        }
        // Shot hits are checked on even ticks only. updateShots accepts a four-tick landing
        // window, so no landing is missed.
        if (tick % 2 == 0) {
            updateShots();
        }
        // idleTicks counts update calls since the last play key. handlePlayKey resets it, and
        // updateReactions waits on it before starting volleys and throws.
        GameState.idleTicks++;
    }

    /**
     * Only starts a vibration countdown of 5; other code reads vibrateTicks.
     */
    private void triggerEffect() {
        if (vibrationEnabled) {
            GameState.vibrateTicks = 5;
        }
    }

    /**
     * Board slot 0 is the player (type 0), slots 1 to chasers hold the chasers (type 2) and the
     * remaining slots hold the walkers (type 1). sprites[] uses the same order shifted by one, so
     * sprite i sits in board slot i + 1.
     */
    public final void setupSprites(int chasers, int walkers) {
        chaserCount = chasers;
        walkerCount = walkers;
        spriteCount = chaserCount + walkerCount + 0;
        sprites = new Sprite[spriteCount];
        board.setSlotCount(spriteCount + 1);
        board.setSlotType(0, 0);
        for (int i2 = 0; i2 < chaserCount; i2++) {
            board.setSlotType(i2 + 1, 2);
            sprites[i2] = Sprite.createChaser();
            sprites[i2].route = 0;
        }
        for (int i2 = chaserCount; i2 < spriteCount; i2++) {
            board.setSlotType(i2 + 1, 1);
            sprites[i2] = Sprite.createWalker();
            if (i2 >= chaserCount && i2 < chaserCount + walkerCount) {
                sprites[i2].respawnDelay = 0;
                sprites[i2].exitsAfterRoute = false;
            } else {
                sprites[i2].respawnDelay = 1200;
            }
            // index counts walkers from 0. The offset of two ticks per walker makes each walker's
            // move and wait a little longer than the one before: the walker with index 2 gets 4
            // extra ticks.
            sprites[i2].index = i2 - chaserCount;
            int offset = i2 - chaserCount << 1;
            sprites[i2].moveDuration += offset;
            sprites[i2].route += offset;
            sprites[i2].waitDuration += offset;
            // Walkers alternate between routes 0 and 1 by sprite index.
            sprites[i2].route = i2 % 2;
        }
        renderer.setSprites(sprites);
    }

    public final void setLanes(boolean left, boolean center, boolean right) {
        laneEnabled[0] = left;
        laneEnabled[1] = center;
        laneEnabled[2] = right;
    }

    /**
     * Clears the photo log, hands level setup to GameResources and shows the level caption.
     * inputLockTime 9999 keeps game keys blocked until handleEvent(5) unlocks them when play
     * begins. Renderer state 5 is the same state handleEvent(4) uses while loading.
     */
    public final void startLevel(int level) {
        setEmptyCommands();
        GameResources.restoreImageCache(null);
        for (int i1 = 0; i1 < photoLog.length; i1++) {
            photoLog[i1] = null;
        }
        photoCount = 0;
        this.level = level;
        this.level = level;
        levelStarting = true;
        overlay = 0;
        eventMode = -1;
        GameResources.startLevel(level, this);
        GameState.inputLockTime = 9999;
        running = false;
        renderer.setState(5);
        showLevelCaption();
        loading = false;
    }

    /**
     * Tip and status texts are picked by (level - 1) modulo their array lengths, so level 1 uses
     * entry 0 and later levels wrap round when there are more levels than texts.
     */
    private void showLevelCaption() {
        showCaption(new StringBuffer().append(Texts.tipTexts[(level - 1) % Texts.tipTexts.length]).append(" ")
                .append(Texts.statusTexts[(level - 1) % Texts.statusTexts.length]).toString(), 16750848, false);
    }

    /**
     * Called by the canvas to draw, and also drives the slower game logic. That logic only runs
     * while playing (gameState 4), with no shop open and the renderer in play state 3. checkLimits
     * still runs while the shop is open.
     */
    public final synchronized void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        if (loading) {
            renderer.drawLoading(graphics);
            return;
        }
        painting = true;
        if (levelStarting) {
            levelStarting = false;
            renderer.clearLayers();
        }
        if (lastPaintTick != tick) {
            // Pending rewards are counted up step by step.
            if (pendingMoney > 0) {
                // The step shrinks with the amount left. 2000 pending moves 1234, leaving 766;
                // then 226 per tick brings it down to 88, steps of 33 take it to 22, then steps of
                // 3, and finally single units.
                if (pendingMoney > 1500) {
                    money += 1234;
                    pendingMoney -= 1234;
                } else if (pendingMoney > 250) {
                    money += 226;
                    pendingMoney -= 226;
                } else if (pendingMoney > 33) {
                    money += 33;
                    pendingMoney -= 33;
                } else if (pendingMoney >= 3) {
                    money += 3;
                    pendingMoney -= 3;
                } else {
                    money++;
                    pendingMoney--;
                }
            }
            // Fame is counted up by one per tick.
            if (pendingFame > 0) {
                pendingFame--;
                fame++;
            }
        }
        if (gameState == 4 && overlay == 0 && renderer.state == 3) {
            running = true;
            // Once per second of level time, in this order: sickness drains 4 health, then the
            // level-end test, the spawn-table rebuild and the target search. updateCelebrity runs
            // last because it overwrites the first four spawn records with the celebrity and its
            // escort.
            second = getSecond();
            if (lastSecond != second) {
                if (GameState.sick) {
                    GameState.health -= 4;
                    triggerEffect();
                }
                checkLevelEnd();
                lastSecond = second;
                buildSpawnTable();
                findTarget();
                if (celebrityIndex > 0) {
                    updateCelebrity(GameResources.items[celebrityIndex], celebrityIndex);
                } else {
                    GameState.hazardActive = false;
                }
            }
            // The sprite and return-fire logic runs once every five ticks.
            spawnTick = tick / 5;
            if (lastSpawnTick != spawnTick) {
                lastSpawnTick = spawnTick;
                updateReactions();
                updateSprites();
            }
            // The target item's animation advances at most once per tick.
            if (lastPaintTick != tick) {
                animateTarget();
            }
        }
        if (gameState == 4) {
            checkLimits();
        }
        lastPaintTick = tick;
        renderer.paint(graphics);
        painting = false;
    }

    /**
     * The level ends once getSecond passes levelSeconds. Pending rewards are added first so the
     * fame check counts every photo. Reaching requiredFame on level 8 or later wins the game, on
     * earlier levels completes the level, and falling short is game over.
     */
    private void checkLevelEnd() {
        if (getSecond() > levelSeconds) {
            fame += pendingFame;
            pendingFame = 0;
            money += pendingMoney;
            pendingMoney = 0;
            if (fame >= requiredFame) {
                if (level >= 8) {
                    winGame();
                    return;
                }
                completeLevel();
                return;
            }
            gameOver();
        }
    }

    /**
     * Sets level to -1 and overwrites the save with one byte, so neither continue path (a level in
     * progress, or a record of at least 10 bytes) is open afterwards. The menu cursor is put on
     * new game.
     */
    private void gameOver() {
        running = false;
        GameState.hintTime = -999;
        gameState = 7;
        renderer.setState(7);
        setEmptyCommands();
        level = -1;
        highScores.writeRecord(0, new byte[1]);
        selection = 1;
        queueSound(0, 1);
    }

    private void winGame() {
        running = false;
        gameState = 6;
        renderer.setState(6);
        queueSound(7, 1);
    }

    /*
     * Handles a lost life and keeps health, money and fame within their limits.
     */
    private void checkLimits() {
        // With a spare life, losing all health refills health, uses up the life, clears sickness
        // and impairment, and halts the level under an input lock that lasts until handleEvent(5)
        // resets it. With no spare life it is game over.
        if (GameState.health <= 0) {
            if (GameState.lives > 1) {
                GameState.health = 100;
                GameState.lives--;
                GameState.sick = false;
                GameState.impaired = false;
                GameState.inputLockTime = 9999999;
                running = false;
                renderer.setState(9);
                queueSound(6, 1);
                clearCaption();
                showLevelCaption();
            } else {
                gameOver();
            }
        } else if (GameState.health > 100) {
            GameState.health = 100;
        }
        // Money is kept at 0 or more, and going above 99999 ends the run through winGame. Fame is
        // capped at 999.
        if (money < 0) {
            money = 0;
        } else if (money > 99999) {
            winGame();
        }
        if (fame > 999) {
            fame = 999;
        }
    }

    /**
     * Steps the aimed-at item along its path every 8 ticks. path holds an x, y pair per frame,
     * scaled by Figure.scale / 10, and the next point wraps to the start: with frameCount 4 and
     * frame 3, the next point is read from indexes 8 % 8 = 0 and 9 % 8 = 1. Mirroring flips on
     * every frame.
     */
    private void animateTarget() {
        int index;
        if ((index = GameState.targetIndex) < 0) {
            targetText.setText("");
            return;
        }
        Figure item = GameResources.items[index];
        int now = tick;
        if (item.frameTime + 8 <= now) {
            item.frameTime = now;
            item.frame++;
            // frame becomes 0 here only when it was -1, as set by resetTargetAnimation, so
            // onCycleStart runs once per newly aimed target. Wrapping at the end of the path sets
            // 0 after this check.
            if (item.frame == 0) {
                Figure.onCycleStart();
            }
            Figure.setMirrored(item.frame % 2 == 0);
            if (item.frame > item.frameCount - 1) {
                item.frame = 0;
            }
            int pathIndex = item.frame << 1;
            int scale = Figure.scale;
            item.offsetX = item.path[pathIndex] * scale / 10;
            item.offsetY = item.path[pathIndex + 1] * scale / 10;
            item.nextOffsetX = item.path[(pathIndex + 2) % (item.frameCount << 1)] * scale / 10;
            item.nextOffsetY = item.path[(pathIndex + 3) % (item.frameCount << 1)] * scale / 10;
            item.updatePosition();
        }
    }

    /*
     * Moves the walking sprites along their routes, lets them react to treats and to the player.
     */
    private void updateSprites() {
        // Runs once every five ticks from paint. Each sprite is in one of three phases: away (off
        // the board, waiting to respawn), moving between cells, or standing on a cell.
        if (this.spriteCount == 0) {
            return;
        }
        int now = tick;
        // A walker's mark lasts 140 ticks, then the cell is free again.
        if (board.markedCell >= 0 && board.markTime + 140 < now) {
            board.markedCell = -1;
        }
        int spriteCount = this.spriteCount;
        int playerCell = board.getCell(0);
        for (int i1 = 0; i1 < spriteCount; i1++) {
            Sprite sprite;
            // kind 0 is a walker and kind 1 a chaser.
            int isWalker = (sprite = sprites[i1]).kind == 0 ? 1 : 0;
            int isChaser = sprite.kind == 1 ? 1 : 0;
            if (sprite.away) {
                // A sprite returns to its start point after respawnDelay ticks. A walker gets a
                // random route 0 to 3. A chaser gets route 2 or 3, becomes the active chaser and
                // switches the spawn table to the chaser event.
                if (sprite.awayTime + sprite.respawnDelay < now) {
                    sprite.away = false;
                    sprite.stateTime = now;
                    sprite.step = -1;
                    sprite.cell = -1;
                    sprite.targetCell = -1;
                    sprite.posX = sprite.startX;
                    sprite.posY = sprite.startY;
                    sprite.moving = false;
                    if (isWalker != 0) {
                        sprite.route = GameResources.getNextRandom() % 4;
                    } else if (isChaser != 0) {
                        sprite.route = 2 + GameResources.getNextRandom() % 2;
                        chaser = sprite;
                        eventMode = 2;
                    }
                }
            } else if (sprite.moving) {
                // A walker must not end its move on the player's cell. It is given a new random
                // cell that is neither the player's nor the marked one. Its position is first
                // moved to where it has got to, so the new move starts from there instead of
                // jumping back.
                if (isWalker != 0 && sprite.targetCell == playerCell) {
                    do {
                        sprite.targetCell = GameResources.getNextRandom() % board.cellCount;
                    } while (sprite.targetCell == playerCell || sprite.targetCell == board.markedCell);
                    // With moveDuration 20 and 5 ticks gone, the walker is moved a quarter of dx
                    // and dy before the new move starts.
                    int elapsed = Math.min(now - sprite.stateTime, sprite.moveDuration);
                    sprite.posX += sprite.dx * elapsed / sprite.moveDuration;
                    sprite.posY += sprite.dy * elapsed / sprite.moveDuration;
                    sprite.targetX = board.cellX(sprite.targetCell);
                    sprite.targetY = board.cellY(sprite.targetCell);
                    sprite.startMove();
                    sprite.stateTime = now;
                } else if (sprite.stateTime + sprite.moveDuration < now) {
                    sprite.cell = sprite.targetCell;
                    sprite.posX = sprite.targetX;
                    sprite.posY = sprite.targetY;
                    sprite.moving = false;
                    sprite.stateTime = now;
                    // A walker arriving on a side-column cell leaves a mark there if marks are
                    // allowed, no mark is already on the board and it is not leaving. The player
                    // becomes sick on stepping onto a marked cell.
                    if (sprite.cell >= 0 && isWalker != 0 && !GameState.noMarks && board.markedCell < 0 && sprite.step != -2
                            && sprite.cell % 3 != 1) {
                        emoteText.setText("~~~");
                        board.markedCell = sprite.cell;
                        board.markTime = now;
                        board.markX = board.cellX(board.markedCell);
                        board.markY = board.cellY(board.markedCell);
                        sprite.markTime = now;
                    }
                    int treatSlot = -1;
                    if (isWalker != 0) {
                        // Within 20 ticks of a throw, the treat just thrown (lastTreatSlot) is
                        // ignored, so a walker standing on the landing cell does not take it at
                        // once.
                        int recentTreat = GameState.treatTime + 20 > tick ? 1 : 0;
                        if (GameState.treatCount > 0) {
                            for (int i6 = 2; i6 >= 0; i6--) {
                                if (sprite.cell == GameState.treatCells[i6] && (recentTreat == 0 || GameState.lastTreatSlot != i6)) {
                                    treatSlot = i6;
                                    break;
                                }
                            }
                        }
                    }
                    // Eating uses up the treat. The walker then walks off sideways by the dog
                    // sprite's width plus 10, marked as leaving with target -2.
                    if (isWalker != 0 && treatSlot >= 0) {
                        emoteText.setText("^_^");
                        sprite.targetX += 10 + GameResources.dogSprite.width;
                        sprite.treatTime = now;
                        GameState.treatCount--;
                        GameState.treatCells[treatSlot] = -1;
                        sprite.step = -2;
                        sprite.targetCell = -2;
                        sprite.cell = -1;
                        sprite.step = 10;
                    } else if (sprite.step == -2) {
                        sprite.away = true;
                        sprite.awayTime = now;
                    }
                }
            } else if ((isWalker == 0 || sprite.bumpTime + 20 <= tick) && (isWalker == 0 || sprite.treatTime + 160 <= tick)) {
                // While any treat is on the board, an idle walker heads for the highest-numbered
                // treat slot that holds one.
                if (isWalker != 0 && GameState.treatCount > 0) {
                    sprite.stateTime = now;
                    for (int i4 = 2; i4 >= 0; i4--) {
                        if (GameState.treatCells[i4] >= 0) {
                            sprite.targetCell = GameState.treatCells[i4];
                            break;
                        }
                    }
                    sprite.targetX = board.cellX(sprite.targetCell);
                    sprite.targetY = board.cellY(sprite.targetCell);
                    sprite.cell = -1;
                    sprite.startMove();
                    sprite.moving = true;
                    continue;
                }
                // A chaser that reaches the player's cell takes a tenth of the money when the tool
                // is 0 or 3, so 1234 loses 123. Either way it then walks off to its end point and
                // the chaser event ends.
                if (isChaser != 0 && sprite.cell == playerCell) {
                    if (GameState.tool == 0 || GameState.tool == 3) {
                        queueSound(2, 1);
                        triggerEffect();
                        money -= money / 10;
                        lossText.setText("$10%");
                        GameState.robbedTime = now;
                    }
                    chaser = null;
                    eventMode = -1;
                    sprite.stateTime = now;
                    sprite.step = -2;
                    sprite.targetCell = -2;
                    sprite.targetX = sprite.endX;
                    sprite.targetY = sprite.endY;
                    sprite.cell = -1;
                    sprite.startMove();
                    sprite.moving = true;
                } else if (sprite.stateTime + sprite.waitDuration < now) {
                    sprite.step++;
                    sprite.stateTime = now;
                    sprite.moving = true;
                    sprite.cell = -1;
                    if (!sprite.exitsAfterRoute && sprite.step >= 7 && !sprite.exitsAfterRoute) {
                        sprite.step = 0;
                    }
                    if (sprite.step >= 7) {
                        sprite.step = -2;
                        sprite.targetCell = -2;
                        sprite.targetX = sprite.endX;
                        sprite.targetY = sprite.endY;
                        sprite.startMove();
                        if (isChaser != 0) {
                            chaser = null;
                            eventMode = -1;
                        }
                    } else {
                        // The walkers replace the route target. Within 40 ticks of a photo they
                        // crowd the centre column, each on a different row: after a photo from
                        // cell 5 (row 1), the first walker goes to cell 4 and the second to cell
                        // 7. Otherwise they pick a random row in the side column of a random spawn
                        // record's lane.
                        sprite.targetCell = GameResources.routeCells[sprite.route][sprite.step];
                        if (isWalker != 0 && i1 >= chaserCount && i1 < chaserCount + walkerCount) {
                            if (GameState.photoTime + 40 > tick) {
                                sprite.targetCell = (GameState.photoCell / 3 + i1 - chaserCount) % 3 * 3 + 1;
                            } else if (spawnCount > 0) {
                                // A record in lane 0 sends the walker to column 0; any other lane
                                // sends it to column 2.
                                int column = spawnLane(GameResources.getNextRandom() % spawnCount) == 0 ? 0 : 2;
                                sprite.targetCell = GameResources.getNextRandom() % 3 * 3 + column;
                            }
                        }
                        sprite.targetX = board.cellX(sprite.targetCell);
                        sprite.targetY = board.cellY(sprite.targetCell);
                        sprite.startMove();
                    }
                }
            }
        }
    }

    /*
     * Height of a flying shot at the current tick, either along an arc or eased from its start.
     */
    public final int shotY(Shot shot) {
        // Before delay ticks the shot stays at startY. After that, progress over span = duration -
        // delay maps to a table index from 0 to 63: with duration 20 and delay 4, 12 ticks give
        // progress 8 and index 8 * 64 / 16 = 32, halfway. Arcing shots move linearly toward
        // targetY, raised by easeDownTable scaled by 40 / easeDownMin. Other shots move from
        // startY by deltaY along easeUpTable.
        int elapsed = tick - shot.startTime;
        int span = shot.duration - shot.delay;
        if (elapsed < shot.delay) {
            return shot.startY;
        }
        int progress;
        int min = Math.min(Math.max((progress = elapsed - shot.delay) * 64 / span, 0), 63);
        if (shot.arcs) {
            int lift = GameResources.easeDownTable[min] * 40 / GameResources.easeDownMin;
            int y = (shot.startY * (span - progress) + shot.targetY * progress) / span;
            return y - lift;
        }
        int ease = GameResources.easeUpTable[min];
        return shot.startY + shot.deltaY * ease / GameResources.easeUpMax;
    }

    /**
     * Shows a hint only at health 30 or less. The alert text is entry 1 when the money covers the
     * medium heal (the absolute value of its cost), otherwise entry 0.
     */
    private void showLowHealthHint() {
        if (GameState.health > 30) {
            return;
        }
        int i1 = money >= Math.abs(GameResources.upgradeCostsMedium[0]) ? 1 : 0;
        GameState.hintTime = tick;
        hintText.setText(Texts.alertTexts[i1]);
        hintTitle.setText(Texts.hintTitles[1]);
    }

    /**
     * A hit counts when the landing tick (startTime + duration) falls in the last four ticks,
     * which fits this being called every second tick. hitDone and resolved make sure each throw or
     * shot hurts only once. A throw costs 20 health.
     */
    private void updateShots() {
        int now = tick;
        if (throwsEnabled) {
            for (int i1 = 1; i1 >= 0; i1--) {
                Sprite target;
                int landTime;
                if (!(target = photoTargets[i1]).hitDone && target.enabled && (landTime = target.startTime + target.duration) + 3 >= now
                        && landTime <= now && target.aimCell == GameState.playerCell) {
                    target.hitDone = true;
                    GameState.health -= 20;
                    showLowHealthHint();
                    triggerEffect();
                    GameState.hitTime = now;
                    queueSound(2, 1);
                }
            }
        }
        int playerCell = GameState.playerCell;
        // Shots are checked against the player's cell at landing, so stepping away before then
        // avoids them.
        for (int i1 = 8; i1 >= 0; i1--) {
            Shot shot;
            int landTime;
            if (!(shot = shots[i1]).inactive && !shot.resolved && (landTime = shot.startTime + shot.duration) + 3 >= now && landTime <= now
                    && shot.targetCell == playerCell) {
                shot.resolved = true;
                // An active shield absorbs the hit only while tool 1 is selected, using one
                // charge. When the charges run out the shield switches off.
                if (GameState.shieldActive && GameState.tool == 1 && GameState.shields > 0) {
                    GameState.shields--;
                    queueSound(3, 1);
                    if (GameState.shields <= 0) {
                        GameState.shieldActive = false;
                    }
                } else {
                    // Otherwise the source item sets the damage. Hazard type 7 also impairs the
                    // player, which halves photo value until a repair kit is used.
                    GameState.health -= shot.source.damage;
                    if (shot.hazardType == 7) {
                        GameState.impaired = true;
                        GameState.hintTime = tick;
                        hintText.setText(Texts.warningTexts[7]);
                        hintTitle.setText(Texts.hintTitles[2]);
                    }
                    showLowHealthHint();
                    GameState.hitTime = tick;
                    queueSound(2, 1);
                    triggerEffect();
                }
            }
        }
    }

    /*
     * Collects the items each lane shows in the current time window into the spawn table.
     */
    private void buildSpawnTable() {
        // Special events fill the table themselves; otherwise it is rebuilt from the lanes every
        // second.
        if (buildEventSpawns()) {
            return;
        }
        int count = 0;
        // Lanes are read in windows of spacing + 5 seconds. With spacing 3 the window is 8, so at
        // second 21 the scan covers positions 16 to 25. A side-lane item is taken while its
        // position lies within span of the window start; centre-lane items are always taken.
        int start = getSecond() / (Lane.spacing + 5) * (Lane.spacing + 5);
        Figure[] items = GameResources.items;
        for (int lane = 0; lane < 3; lane++) {
            int isCenter = lane == 1 ? 1 : 0;
            if (isLaneEnabled(lane)) {
                Lane laneData = this.lanes[lane];
                for (int i5 = 0; i5 < 10; i5++) {
                    int position = start + i5;
                    int itemIndex;
                    Figure item;
                    if ((itemIndex = laneData.itemAt(position)) >= 0 && ((item = items[itemIndex]).span + start >= position || isCenter != 0)) {
                        // A centre-lane item starts a new celebrity crossing only when its last
                        // one began more than (8 + spacing) * 20 ticks ago, so it does not restart
                        // on every rebuild.
                        if (isCenter != 0 && item.appearTime + (8 + Lane.spacing) * 20 < tick) {
                            item.appearTime = tick;
                            celebrityIndex = itemIndex;
                            eventMode = 3;
                        }
                        // Records are packed from index 0, and readers only look at the first
                        // spawnCount of them.
                        int base = count << 2;
                        spawnTable[base] = itemIndex;
                        spawnTable[base + 1] = lane;
                        spawnTable[base + 2] = laneData.slotAt(position);
                        spawnTable[base + 3] = laneData.bonusAt(position);
                        count++;
                    }
                }
            }
        }
        spawnCount = count;
    }

    /*
     * Fills the spawn table for the special events (chaser, crowd wave, finale); returns true while one is running.
     */
    private boolean buildEventSpawns() {
        // While a celebrity crosses, updateCelebrity owns the table, so nothing is rebuilt.
        if (eventMode == 3) {
            return true;
        }
        if (eventMode == 2) {
            int step;
            // During a chaser's route, steps 1 to 5 show two items in one side lane and steps 6
            // and later show none. Step 0 or less returns false, so the normal lanes are used.
            // Route 3 swaps the lanes: otherwise steps 1 and 2 use lane 2 and later steps use lane
            // 0.
            if ((step = chaser.step) > 0) {
                if (step >= 6) {
                    spawnCount = 0;
                } else {
                    int early = step <= 2 ? 1 : 0;
                    int reversed = chaser.route == 3 ? 1 : 0;
                    int lane;
                    if (reversed != 0) {
                        if (early == 0) {
                            lane = 2;
                        } else {
                            lane = 0;
                        }
                    } else if (early != 0) {
                        lane = 2;
                    } else {
                        lane = 0;
                    }
                    int firstSlot;
                    int secondSlot;
                    int itemOffset;
                    // Slots follow the chaser: step 1 gives slots 4 and 7, steps 2 and 3 give 5
                    // and 8, step 4 gives 4 and 7, and step 5 gives 3 and 6. The later steps show
                    // the second pair of items from levelIndices.
                    if (step <= 2) {
                        firstSlot = 3 + step;
                        secondSlot = 6 + step;
                        itemOffset = 0;
                    } else {
                        firstSlot = 8 - step;
                        secondSlot = 11 - step;
                        itemOffset = 2;
                    }
                    spawnTable[0] = GameResources.levelIndices[itemOffset];
                    spawnTable[4] = GameResources.levelIndices[itemOffset + 1];
                    spawnTable[1] = lane;
                    spawnTable[5] = lane;
                    spawnTable[2] = firstSlot;
                    spawnTable[6] = secondSlot;
                    spawnTable[3] = -1;
                    spawnTable[7] = -1;
                    spawnCount = 2;
                }
                return true;
            }
            return false;
        }
        // Events are flagged 20 ticks (one second) early. During that lead-in this method still
        // returns false, so the normal lanes keep showing, while updateReactions already holds
        // back new volleys. The crowd wave needs level 3 or higher and the finale level 4 or
        // higher.
        if (tick >= crowdStart - 20 && tick < crowdEnd && level > 2) {
            eventMode = 0;
        } else if (tick >= finaleStart - 20 && level > 3) {
            eventMode = 1;
        } else {
            eventMode = -1;
        }
        // Crowd wave: one phase per 20 ticks and a new row every three phases, so the 160-tick
        // wave covers rows 0, 1 and 2. The side lane swaps between 0 and 2 on each new row. Odd
        // levels place the three items in a column of slots (row, row + 3, row + 6), even levels
        // in a row of slots.
        if (eventMode == 0 && tick >= crowdStart && tick < crowdEnd) {
            int phase;
            int row;
            int lane = (row = (phase = (tick - crowdStart) / 20) / 3) % 2 == 0 ? 0 : 2;
            spawnTable[0] = 8;
            spawnTable[4] = 7;
            spawnTable[8] = 2;
            spawnTable[1] = lane;
            spawnTable[5] = lane;
            spawnTable[9] = lane;
            spawnTable[3] = -1;
            spawnTable[7] = -1;
            spawnTable[11] = -1;
            int vertical;
            if ((vertical = level % 2 == 1 ? 1 : 0) != 0) {
                spawnTable[2] = row;
                spawnTable[6] = row + 3;
                spawnTable[10] = row + 6;
            } else {
                int base = row * 3;
                spawnTable[2] = base;
                spawnTable[6] = base + 1;
                spawnTable[10] = base + 2;
            }
            spawnCount = 3;
            Shot[] shots = this.shots;
            // At the start of each row all shots are cleared and three are fired along one line of
            // cells. In the vertical case row 0 hits cells 8, 7 and 6; in the other case row 0
            // hits cells 8, 5 and 2.
            if (phase % 3 == 0) {
                int firstCell;
                if (vertical != 0) {
                    firstCell = row == 0 ? 8 : row == 1 ? 5 : 2;
                } else {
                    firstCell = 2 - row;
                }
                for (int i6 = 8; i6 >= 0; i6--) {
                    shots[i6].inactive = true;
                }
                activeShots = 3;
                for (int i6 = 0; i6 < 3; i6++) {
                    if (vertical != 0) {
                        placeShot(shots[i6], i6, firstCell - i6);
                    } else {
                        placeShot(shots[i6], i6, firstCell + (2 - i6) * 3);
                    }
                }
            }
            return true;
        }
        if (eventMode == 1 && tick >= finaleStart) {
            int phase;
            // Finale: in its first two seconds the two combo patterns, each made of item and slot
            // pairs, fill lane 0 and then lane 2, and a warning is shown. At phase 10 the table is
            // replaced by items 0 to 8 in lane 0, with item i in slot i.
            if ((phase = (tick - finaleStart) / 20) <= 1) {
                GameState.hintTime = tick;
                hintText.setText(Texts.warningTexts[5]);
                hintTitle.setText(Texts.hintTitles[2]);
                int[] pattern;
                for (int i2 = ((pattern = GameResources.comboPatterns[0]).length >> 1) - 1; i2 >= 0; i2--) {
                    int base = i2 << 2;
                    spawnTable[base] = pattern[i2 << 1];
                    spawnTable[base + 1] = 0;
                    spawnTable[base + 2] = pattern[(i2 << 1) + 1];
                    spawnTable[base + 3] = -1;
                }
                int offset = pattern.length >> 1;
                int[] secondPattern;
                for (int i3 = ((secondPattern = GameResources.comboPatterns[1]).length >> 1) - 1; i3 >= 0; i3--) {
                    int base = i3 + offset << 2;
                    spawnTable[base] = secondPattern[i3 << 1];
                    spawnTable[base + 1] = 2;
                    spawnTable[base + 2] = secondPattern[(i3 << 1) + 1];
                    spawnTable[base + 3] = -1;
                }
            } else if (phase == 10) {
                for (int i2 = 0; i2 < 9; i2++) {
                    int base = i2 << 2;
                    spawnTable[base] = i2;
                    spawnTable[base + 1] = 0;
                    spawnTable[base + 2] = i2;
                    spawnTable[base + 3] = -1;
                }
            }
            // The finale always reports nine records. Before phase 10, five shots hit the even
            // cells (0, 2, 4, 6, 8) and four hit the odd cells (1, 3, 5, 7) on alternate seconds.
            // From phase 10 every cell is hit each second. placeShot sets duration 20, so these
            // shots land after 15 ticks.
            spawnCount = 9;
            Shot[] shots = this.shots;
            if ((phase >> 1) >= 5) {
                activeShots = 9;
                for (int i3 = 0; i3 < 9; i3++) {
                    placeShot(shots[i3], i3, i3);
                    shots[i3].duration = shots[i3].duration * 3 / 4;
                }
            } else {
                activeShots = phase % 2 == 0 ? 4 : 5;
                if (activeShots == 5) {
                    placeShot(shots[0], 0, 0);
                    placeShot(shots[1], 1, 2);
                    placeShot(shots[2], 2, 4);
                    placeShot(shots[3], 3, 6);
                    placeShot(shots[4], 4, 8);
                } else {
                    placeShot(shots[0], 5, 1);
                    placeShot(shots[1], 6, 3);
                    placeShot(shots[2], 7, 5);
                    placeShot(shots[3], 8, 7);
                }
                for (int i3 = 0; i3 < activeShots; i3++) {
                    shots[i3].duration = shots[i3].duration * 3 / 4;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Arms a shot from spawn record index, aimed at targetCell; a record with a negative item,
     * lane or slot leaves the shot untouched. The delay is (6 - behaviour) * 2 ticks because the
     * shift is applied after the subtraction: behaviour 1 waits 10 ticks and behaviour 2 waits 8.
     * Shots from slots 3 and above arc. Duration is reset to 20 and repeats to 0, so callers that
     * want other values set them afterwards.
     */
    private void placeShot(Shot shot, int index, int targetCell) {
        int base = index << 2;
        if (spawnTable[base] >= 0 && spawnTable[base + 1] >= 0 && spawnTable[base + 2] >= 0) {
            shot.startTime = tick;
            shot.inactive = false;
            shot.source = GameResources.items[spawnTable[base]];
            shot.hazardType = randomHazard();
            shot.source.startTime = tick;
            shot.setOrigin(spawnTable[base + 1], spawnTable[base + 2]);
            shot.targetCell = targetCell;
            shot.targetX = board.cellX(shot.targetCell);
            shot.targetY = board.cellY(shot.targetCell) - GameResources.speechSprite.height;
            shot.delay = 5 - (shot.source.behaviour - 1) << 1;
            shot.prepare();
            shot.duration = 20;
            shot.repeats = 0;
            shot.arcs = spawnTable[base + 2] >= 3;
            shot.resolved = false;
            return;
        }
    }

    /**
     * Record accessors: record i occupies spawnTable[4i] to spawnTable[4i + 3].
     */
    public final int spawnItem(int index) {
        return spawnTable[index << 2];
    }

    public final int spawnLane(int index) {
        return spawnTable[(index << 2) + 1];
    }

    public final int spawnSlot(int index) {
        return spawnTable[(index << 2) + 2];
    }

    private int spawnBonus(int index) {
        return spawnTable[(index << 2) + 3];
    }

    /*
     * Starts new volleys and thrown objects and repeats the throws of items that are still on screen.
     */
    private void updateReactions() {
        // During the crowd wave and the finale, buildEventSpawns places the shots, so this method
        // does nothing then.
        if (eventMode != 0 && eventMode != 1) {
            if (activeShots < 0) {
                activeShots = 0;
            }
            // A new volley needs no shots in flight, more than 80 ticks since the last volley,
            // idleTicks above 60 and at least one spawn record. The first shot aims at the player
            // and the rest at random cells, taking their sources from the records in turn.
            if (activeShots == 0 && GameState.volleyTime + 80 < tick && GameState.idleTicks > 60 && this.spawnCount > 0) {
                GameState.volleyTime = tick;
                int count = volleySize >> 1;
                for (int i2 = 0; i2 < count; i2++) {
                    placeShot(this.shots[i2], i2 % this.spawnCount, i2 == 0 ? GameState.playerCell : GameResources.getNextRandom() % 9);
                }
                activeShots = count;
            }
            // A launcher throws only at a player in its side column, and only once its last throw
            // started more than 100 ticks ago. The start slot row is min(1, 2 - row): rows 0 and 1
            // use slot row 1, row 2 uses slot row 0. startTime is set 20 ticks ahead so the throw
            // is shown before it flies, aimed at where the player stands now.
            if (throwsEnabled && GameState.idleTicks > 40) {
                Sprite target = null;
                int launch = 0;
                if (GameState.playerCell % 3 == 0) {
                    if ((target = photoTargets[0]).startTime + 100 < tick) {
                        int min = Math.min(1, 2 - GameState.playerCell / 3);
                        target.startX = GameResources.getSlotX(0, min) - 10;
                        target.startY = GameResources.getSlotY(0, min) - 37;
                        launch = 1;
                    }
                } else if (GameState.playerCell % 3 == 2 && (target = photoTargets[1]).startTime + 100 < tick) {
                    int min = Math.min(1, 2 - (GameState.playerCell - 2) / 3);
                    target.startX = GameResources.getSlotX(2, min) + 10 - GameResources.dogIcons[0].width;
                    target.startY = GameResources.getSlotY(2, min) - 37;
                    launch = 1;
                }
                if (launch != 0) {
                    target.endX = GameState.playerX;
                    target.endY = GameState.playerY;
                    target.aimCell = GameState.playerCell;
                    target.showTime = tick;
                    target.startTime = tick + 20;
                    target.hitDone = false;
                    target.dx = target.endX - target.startX;
                    target.dy = target.endY - target.startY;
                }
            }
            Figure[] items = GameResources.items;
            // Recounts the shots in flight and deals with each finished one. A finished shot with
            // repeats left is thrown again, but only while its source item is still in the spawn
            // table. Otherwise it is retired with startTime -999 so it no longer counts as flying.
            if (activeShots > 0) {
                Figure item = null;
                int spawnCount = this.spawnCount;
                activeShots = 0;
                for (int i1 = 0; i1 < 9; i1++) {
                    Shot shot;
                    int flying;
                    if ((flying = (shot = this.shots[i1]).startTime + shot.duration >= tick ? 1 : 0) != 0) {
                        activeShots++;
                    }
                    if (!shot.inactive && flying == 0) {
                        int slot = -1;
                        if (shot.repeats > 0) {
                            for (int i4 = spawnCount - 1; i4 >= 0; i4--) {
                                if ((item = items[spawnItem(i4)]) == shot.source) {
                                    slot = i4;
                                    break;
                                }
                            }
                        }
                        if (slot >= 0) {
                            int behaviour = item.behaviour;
                            int targetCell = GameState.playerCell;
                            // Behaviour 1 items sometimes aim beside a player in a side column,
                            // when a random value mod 5 is above 2. Behaviour 2 items aim at the
                            // cells recorded after the photo, starting from item.lastCell and
                            // cycling through its four entries.
                            if (behaviour == 1) {
                                if (GameState.playerCell % 3 != 1 && GameResources.getNextRandom() % 5 > 2) {
                                    targetCell = pickNearbyCell(GameState.playerCell, GameResources.getNextRandom() % 3);
                                }
                            }
                            if (behaviour == 2) {
                                targetCell = photoFollowCells[(item.lastCell % 9 << 2) + shot.throwCount % 4];
                            }
                            placeShot(shot, slot, targetCell);
                            shot.throwCount++;
                            activeShots++;
                        } else {
                            shot.startTime = -999;
                            shot.repeats = 0;
                            shot.resolved = true;
                            shot.inactive = true;
                        }
                    }
                }
            }
            return;
        }
    }

    /*
     * Picks a target cell next to the given player cell.
     */
    private static int pickNearbyCell(int playerCell, int choice) {
        // choice picks one of the cells next to a corner or side-middle cell; for example cell 3
        // with choice 1 gives 4. Centre-column cells (1, 4, 7) get a random cell. For cells 2, 6
        // and 8 any choice other than 0 picks the second neighbour, and cell 0 goes by the parity
        // of choice.
        int cell;
        switch (playerCell) {
            case 0:
                cell = choice % 2 == 0 ? 1 : 3;
                break;
            case 2:
                cell = choice == 0 ? 1 : 5;
                break;
            case 3:
                cell = choice == 0 ? 0 : choice == 1 ? 4 : 6;
                break;
            case 5:
                cell = choice == 0 ? 2 : choice == 1 ? 4 : 8;
                break;
            case 6:
                cell = choice == 0 ? 3 : 7;
                break;
            case 8:
                cell = choice == 0 ? 5 : 7;
                break;
            default:
                cell = GameResources.getNextRandom() % 9;
                break;
        }
        return cell;
    }

    /*
     * Randomly picks the hazard type of a new shot.
     */
    private static int randomHazard() {
        // A roll of 0 or 1 gives hazard 6. A roll of 9 gives 8 or 7 from a second roll (8 for
        // values above 3). Rolls 2 to 8 give a hazard from 0 to 5.
        int roll;
        int hazard;
        if ((roll = GameResources.getNextRandom() % 10) > 1) {
            if (roll > 8) {
                hazard = GameResources.getNextRandom() % 10 > 3 ? 8 : 7;
            } else {
                hazard = 0 + GameResources.getNextRandom() % 6;
            }
        } else {
            hazard = 6;
        }
        return hazard;
    }

    /**
     * Level timing in ticks, at 20 per second. The crowd wave starts at the halfway point and
     * lasts 160 ticks, and the finale starts 280 ticks before the end. A 60-second level gives
     * 1200 ticks, a wave from 600 to 760 and a finale from 920.
     */
    public final void setLevelDuration(int seconds) {
        levelTicks = seconds * 20;
        this.levelSeconds = seconds;
        crowdStart = levelTicks >> 1;
        crowdEnd = crowdStart + 160;
        finaleStart = levelTicks - 280;
    }

    /*
     * Switches between the start screen, the main menu, loading, the game, game over and the next level.
     */
    public final void handleEvent(int event) {
        // 0 shows renderer state 1 and plays music. 1 opens the main menu. 4 starts loading a new
        // game on a background thread. 5 begins play. 6 and 7 end a run. 8 moves on to the next
        // level after the replay. 9 returns the renderer to state 5.
        switch (event) {
            case 0:
                setEmptyCommands();
                renderer.setState(1);
                queueSound(7, 1);
                return;
            case 1:
                showMainMenu();
                renderer.setState(2);
                gameState = 1;
                return;
            case 4:
                platform.stopSound();
                GameResources.homeScreenBuilt = false;
                loading = true;
                gameState = 3;
                renderer.setState(5);
                loadGameInBackground();
                return;
            // Play begins: input is unlocked, tick is set to startTick so a loaded game resumes at
            // its saved tick, and the in-game soft keys are installed.
            case 5:
                renderer.prepareFrame();
                renderer.backgroundDirty = true;
                GameState.inputLockTime = -999;
                running = true;
                renderer.setState(3);
                gameState = 4;
                setGameCommands();
                tick = startTick;
                clearCaption();
                return;
            case 6:
            case 7:
                // A qualifying score goes to name entry, with the soft keys removed. Otherwise the
                // save is cleared and the main menu comes back.
                if (highScores.isHighScore(money)) {
                    removeCommand(rightCommand);
                    removeCommand(leftCommand);
                    highScores.showNameEntry(money);
                    return;
                }
                highScores.writeRecord(0, new byte[1]);
                hasSave = false;
                level = -1;
                queueSound(7, 1);
                renderer.setState(2);
                gameState = 1;
                showMainMenu();
                break;
            // The replay flag is cleared first so that update runs the normal play logic for the
            // next level.
            case 8:
                replaying = false;
                queueSound(3, 1);
                startLevel(level + 1);
                gameState = 4;
                renderer.setState(5);
                return;
            case 9:
                renderer.setState(5);
                return;
            default:
                break;
        }
    }

    /**
     * Runs on its own thread so drawing carries on. Because loading is true, paint only draws the
     * loading screen and update does nothing beyond the renderer frame. Home-screen images are
     * released and garbage-collected, with a one-second pause, before the game images load. The
     * starting inventory matches startNewGame, and the old save is overwritten.
     */
    private void loadGameInBackground() {
        new Thread() {
            public final void run() {
                GameResources.removeImage("/paparazzo_home1.png");
                GameResources.removeImage("/paparazzo_home2.png");
                GameResources.removeImage("/paparazzo_homeshop_bg.png");
                GameResources.removeImage("/head2.png");
                System.gc();
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                GameResources.loadImage("/Antione_1.png");
                GameResources.loadImage("/paparazzo_shop_graphic_1.png");
                GameResources.loadImage("/star_small_4.png");
                GameResources.loadImage("/room_big3.png");
                GameResources.loadImage("/dog_misc_2.png");
                GameResources.loadImage("/building_small-room_2-2.png");
                GameResources.loadImage("/building.png");
                GameResources.loadImage("/star_big_2.png");
                GameResources.initGameData();
                GameScreen.this.level = 1;
                GameScreen.this.startLevel(1);
                GameState.film = 16;
                GameState.lives = 1;
                GameState.health = 100;
                GameState.lensLevel = 0;
                GameState.shields = 3;
                GameState.repairKits = 1;
                GameState.treats = 1;
                GameScreen.highScores.writeRecord(0, new byte[1]);
                GameScreen.this.hasSave = false;
                GameScreen.this.money = 0;
                GameScreen.this.fame = 0;
                GameScreen.this.startTime = -1L;
                GameScreen.this.running = true;
                GameScreen.this.paused = false;
                GameScreen.this.loading = false;
            }
        }.start();
    }

    /*
     * Routes key presses to the current screen. Typing *#*# starts a debug key sequence.
     */
    public final void keyPressed(int keyCode) {
        // The star key (code 42) always starts the debug sequence and is consumed. A broken
        // sequence also consumes the key that broke it, because each step returns after its check.
        if (cheatStep == -1) {
            cheatStep = keyCode == 42 ? 0 : -1;
            if (cheatStep == 0) {
                return;
            }
            switch (gameState) {
                // Any key except star leaves the start screen for the main menu.
                case 0:
                    renderer.setState(2);
                    gameState = 1;
                    showMainMenu();
                    return;
                case 1:
                    break;
                // After choosing a new game, only key code -7 moves on, to loading.
                case 2:
                    if (keyCode == -7) {
                        handleEvent(4);
                        return;
                    }
                    return;
                case 4:
                    handleGameKey(keyCode);
                    return;
                // The first-run language list is rebuilt on every key before the key is handled.
                // menuId is already 8 then, so resetMenuList keeps the scroll position.
                case 9:
                    showLanguageMenu();
                    break;
                // Key -6 ends the app, first showing the ending screen when
                // MainMIDlet.isEndingSplashEnabled is set. Key -7 goes back to the main menu.
                case 10:
                    if (keyCode == -6) {
                        if (MainMIDlet.isEndingSplashEnabled) {
                            showEnding();
                            gameState = 11;
                            renderer.setState(13);
                            return;
                        }
                        midlet.notifyDestroyed();
                        return;
                    }
                    if (keyCode == -7) {
                        renderer.setState(2);
                        gameState = 1;
                        showMainMenu();
                        return;
                    }
                    return;
                case 11:
                    MenuCanvas.running = false;
                    midlet.notifyDestroyed();
                    return;
                default:
                    return;
            }
            handleMenuKey(keyCode);
            return;
        }
        // After star, the keys pound (35), star, pound reach step 3. Then 3 adds 5000 money, 7
        // adds 20 fame, 9 moves tick back 500 (more level time), and 1 continues with 3, 4, 8 to
        // start the next level.
        switch (cheatStep) {
            case 0:
            case 2:
                cheatStep = keyCode == 35 ? cheatStep + 1 : -1;
                return;
            case 1:
                cheatStep = keyCode == 42 ? cheatStep + 1 : -1;
                return;
            case 3:
                switch (keyCode) {
                    case 49:
                        cheatStep++;
                        return;
                    case 51:
                        money += 5000;
                        cheatStep = -1;
                        return;
                    case 55:
                        fame += 20;
                        cheatStep = -1;
                        return;
                    case 57:
                        tick -= 500;
                        cheatStep = -1;
                        return;
                    default:
                        cheatStep = -1;
                        return;
                }
            case 4:
                cheatStep = keyCode == 51 ? cheatStep + 1 : -1;
                return;
            case 5:
                cheatStep = keyCode == 52 ? cheatStep + 1 : -1;
                return;
            case 6:
                if (keyCode == 56) {
                    startLevel(++level);
                }
                break;
            default:
                return;
        }
        cheatStep = -1;
    }

    /**
     * Keys are ignored until inputLockTime + inputLockDuration has passed. running follows whether
     * the shop is closed, so tick only advances while play is on screen.
     */
    private void handleGameKey(int keyCode) {
        if (GameState.inputLockTime + GameState.inputLockDuration > tick) {
            return;
        }
        int action = mapKey(keyCode);
        running = overlay == 0;
        if (overlay == 0) {
            // Key -7 toggles pause and opens the pause menu with only entries 1 and 2 selectable
            // and the cursor on 1.
            if (keyCode == -7) {
                paused = !paused;
                pauseOptions[0] = false;
                pauseOptions[1] = true;
                pauseOptions[2] = true;
                pauseOptions[3] = false;
                pauseSelection = 1;
                renderer.backgroundDirty = true;
                hintText.setText("");
                hintTitle.setText("");
                return;
            }
            // Key -6 returns to the main menu without clearing level, so the continue entry
            // resumes this level.
            if (keyCode == -6) {
                restartMusic = false;
                gameState = 1;
                renderer.setState(2);
                running = false;
                paused = false;
                showMainMenu();
                selection = 0;
                hintText.setText("");
                hintTitle.setText("");
                return;
            }
        } else if (keyCode == -7) {
            loading = true;
            clearCaption();
            GameState.hintTime = -999;
            overlay = 0;
            GameResources.removeImage("/Antione_1.png");
            GameResources.removeImage("/paparazzo_shop_graphic_1.png");
            GameResources.removeImage("/building_small-room_2-2.png");
            setGameCommands();
            GameResources.restoreImageCache(this);
            paused = false;
            return;
        }
        if (paused) {
            // UP moves the pause cursor forward and DOWN moves it back, both wrapping round and
            // skipping disabled entries. The loops end because the pause key always enables
            // entries 1 and 2.
            switch (action) {
                case 1:
                    do {
                        pauseSelection = (pauseSelection + 1) % 4;
                    } while (!pauseOptions[pauseSelection]);
                    break;
                case 6:
                    do {
                        pauseSelection = (4 + pauseSelection - 1) % 4;
                    } while (!pauseOptions[pauseSelection]);
                    return;
                // Choosing entry 3 sets tick just past levelTicks; checkLevelEnd then ends the
                // level once getSecond exceeds levelSeconds, 19 ticks later. Any other entry opens
                // that overlay and restores its saved cursor.
                case 8:
                    paused = false;
                    if (pauseSelection == 3) {
                        tick = levelTicks + 1;
                        return;
                    }
                    queueSound(3, 1);
                    Runtime.getRuntime().gc();
                    overlay = pauseSelection;
                    if (overlay != 0) {
                        openShop();
                        if (overlay == 1) {
                            GameState.shopColumn = savedUpgradeColumn;
                            GameState.shopRow = savedUpgradeRow;
                        } else {
                            GameState.shopColumn = savedItemColumn;
                        }
                    } else {
                        reloadScene();
                    }
                    running = overlay == 0;
                    pauseSelection = 0;
                    lensBought = false;
                    setBackCommands();
                    GameState.toolSwitchTime = -999;
                    return;
                default:
                    break;
            }
            return;
        }
        switch (overlay) {
            case 0:
                hintText.setText("");
                hintTitle.setText("");
                handlePlayKey(keyCode);
                return;
            case 1:
                handleUpgradeKey(keyCode);
                break;
            case 2:
                handleShopKey(keyCode);
                return;
            default:
                break;
        }
    }

    /**
     * The shop has three columns: LEFT selects 0, RIGHT selects 2 and DOWN selects 1. The choice
     * is kept in savedItemColumn and its header is shown.
     */
    private void handleShopKey(int keyCode) {
        clearCaption();
        int action;
        if ((action = mapKey(keyCode)) == 2 && (GameState.shopColumn == 2 || GameState.shopColumn == 1)) {
            GameState.shopColumn = 0;
            savedItemColumn = 0;
        }
        if (action == 5 && (GameState.shopColumn == 0 || GameState.shopColumn == 1)) {
            GameState.shopColumn = 2;
            savedItemColumn = 2;
        }
        if (action == 6 && (GameState.shopColumn == 0 || GameState.shopColumn == 2)) {
            GameState.shopColumn = 1;
            savedItemColumn = 1;
        }
        if (action == 2 || action == 5 || action == 6) {
            showCaption(Texts.headerTexts[GameState.shopColumn], 16750848, true);
        }
        // A purchase needs the price (index 0), a reason to buy (health below 100, or sickness for
        // the cure) and more remaining level time than its cost in index 2, counted in seconds.
        // Since tick is frozen in the shop, that time is charged by moving tick forward: a cost of
        // 5 seconds adds 100 ticks and needs more than 100 left. Input then stays locked for 60
        // ticks plus inputLockDuration.
        if (action == 8) {
            int failed = 0;
            String message = null;
            switch (GameState.shopColumn) {
                case 0:
                    if (money >= GameResources.upgradeCostsMedium[0] && GameState.health < 100
                            && levelTicks - tick > GameResources.upgradeCostsMedium[2] * 20) {
                        money -= GameResources.upgradeCostsMedium[0];
                        GameState.health += 100;
                        tick += GameResources.upgradeCostsMedium[2] * 20;
                        GameState.purchaseType = 0;
                        GameState.shopTicks = 0;
                        failed = 0;
                        message = Texts.healedText;
                        GameState.inputLockTime = tick + 60;
                        break;
                    }
                    message = GameState.health >= 100 ? Texts.notNeededTexts[GameState.shopColumn]
                            : money < GameResources.upgradeCostsMedium[0] ? Texts.noMoneyText : Texts.noTimeText;
                    // Failure messages are checked in order: not needed, then not enough money,
                    // otherwise not enough time.
                    failed = 1;
                    break;
                case 1:
                    if (money >= GameResources.upgradeCostsSmall[0] && GameState.health < 100
                            && levelTicks - tick > GameResources.upgradeCostsSmall[2] * 20) {
                        GameState.purchaseType = 1;
                        GameState.shopTicks = 0;
                        money -= GameResources.upgradeCostsSmall[0];
                        GameState.health += 50;
                        tick += GameResources.upgradeCostsSmall[2] * 20;
                        failed = 0;
                        message = Texts.healedText;
                        GameState.inputLockTime = tick + 60;
                        break;
                    }
                    message = GameState.health >= 100 ? Texts.notNeededTexts[GameState.shopColumn]
                            : money < GameResources.upgradeCostsSmall[0] ? Texts.noMoneyText : Texts.noTimeText;
                    failed = 1;
                    break;
                case 2:
                    if (money >= GameResources.cureCosts[0] && GameState.sick && levelTicks - tick > GameResources.cureCosts[2] * 20) {
                        GameState.purchaseType = 2;
                        GameState.shopTicks = 0;
                        GameState.sick = false;
                        money -= GameResources.cureCosts[0];
                        GameState.health += GameResources.cureCosts[1];
                        tick += GameResources.cureCosts[2] * 20;
                        failed = 0;
                        message = Texts.curedText;
                        GameState.inputLockTime = tick + 60;
                        break;
                    }
                    failed = 1;
                    message = GameState.sick ? money < GameResources.cureCosts[0] ? Texts.noMoneyText : Texts.noTimeText
                            : Texts.notNeededTexts[GameState.shopColumn];
                    break;
                default:
                    break;
            }
            // The caption stays for two seconds, and failures use a different colour.
            showCaptionFor(message, failed != 0 ? 16711680 : 16750848, failed == 0, System.currentTimeMillis() + 2000L);
        }
    }

    /**
     * The upgrade grid has two columns and three rows. Each move is clamped to the grid and
     * remembered for the next visit, and FIRE buys the item at column * 3 + row.
     */
    private void handleUpgradeKey(int keyCode) {
        clearCaption();
        switch (mapKey(keyCode)) {
            case 1:
                savedUpgradeRow = GameState.shopRow = Math.max(0, GameState.shopRow - 1);
                return;
            case 2:
                savedUpgradeColumn = GameState.shopColumn = Math.max(0, GameState.shopColumn - 1);
                return;
            case 5:
                savedUpgradeColumn = GameState.shopColumn = Math.min(1, GameState.shopColumn + 1);
                return;
            case 6:
                savedUpgradeRow = GameState.shopRow = Math.min(2, GameState.shopRow + 1);
                return;
            case 8:
                buyUpgrade();
                break;
            default:
                break;
        }
    }

    /**
     * Saves progress for the next level with the tick and fame bytes (12 to 16) set to zero, so a
     * game continued from this save starts at tick 0 with no fame. replayInterval spreads 140
     * frames over the photos: 6 photos give 140 / 7 = 20 frames each, and no photos give 140.
     */
    private void completeLevel() {
        if (fame >= requiredFame) {
            GameState.hintTime = -999;
            setEmptyCommands();
            gameState = 8;
            renderer.setState(8);
            replaying = true;
            hasSave = true;
            GameState.impaired = false;
            GameState.sick = false;
            GameState.health = 100;
            byte[] data = saveData(level + 1);
            data[12] = data[13] = data[14] = data[15] = data[16] = 0;
            highScores.writeRecord(0, data);
            queueSound(1, 1);
            running = false;
            GameState.replayInterval = 140 / Math.max(Math.min(photoLog.length, photoCount + 1), 1);
            levelStarting = true;
        }
    }

    public final void clearCaption() {
        caption = null;
    }

    /**
     * The end time is set after showCaption because showCaption resets it to -1.
     */
    private void showCaptionFor(String text, int color, boolean scrolls, long endTime) {
        showCaption(text, color, scrolls);
        this.captionEndTime = endTime;
    }

    /**
     * Width decides scrolling whatever scrolls says. A caption at least as wide as the room banner
     * scrolls, starting a fifth of the banner's width past its offset; a narrower one stays at x
     * 0.
     */
    private void showCaption(String caption, int color, boolean scrolls) {
        this.caption = caption;
        captionColor = color;
        this.captionScrolls = scrolls;
        GameScreen2.marqueeX = 0;
        GameScreen2.lastMarqueeStep = System.currentTimeMillis();
        GameScreen2.marqueeWidth = GameScreen2.smallFont.stringWidth(caption);
        captionWidth = GameScreen2.smallFont.stringWidth(caption);
        if (captionWidth >= GameResources.roomBanner.width) {
            this.captionScrolls = true;
            captionX = GameResources.roomBanner.offsetX + GameResources.roomBanner.width / 5;
        } else {
            this.captionScrolls = false;
            captionX = 0;
        }
        captionEndTime = -1L;
    }

    /**
     * The item index is column * 3 + row. 0 and 3 are lens levels 1 and 2, one lens per visit. 1
     * adds 8 film, up to 24. 2 adds a treat and 4 a repair kit, each up to 3. 5 adds a shield, up
     * to 12. Money is taken only after a success.
     */
    private void buyUpgrade() {
        String message = Texts.noMoneyText;
        int index = GameState.shopColumn * 3 + GameState.shopRow;
        int price = GameResources.upgradeCostsLarge[index];
        int affordable = money >= price ? 1 : 0;
        int maxed = 0;
        int failed = 0;
        switch (index) {
            case 0:
                if (affordable != 0 && GameState.lensLevel < 1 && !lensBought) {
                    GameState.lensLevel = 1;
                    lensBought = true;
                    break;
                }
                failed = 1;
                break;
            case 1:
                if (affordable != 0 && GameState.film < 24) {
                    GameState.film += 8;
                    GameState.film = Math.min(24, GameState.film);
                    break;
                }
                failed = 1;
                break;
            case 2:
                if (affordable != 0 && GameState.treats < 3) {
                    GameState.treats++;
                    break;
                }
                failed = 1;
                break;
            case 3:
                if (affordable != 0 && GameState.lensLevel < 2 && !lensBought) {
                    GameState.lensLevel = 2;
                    lensBought = true;
                    break;
                }
                failed = 1;
                break;
            case 4:
                if (affordable != 0 && GameState.repairKits < 3) {
                    GameState.repairKits++;
                    break;
                }
                failed = 1;
                break;
            case 5:
                if (affordable != 0 && GameState.shields < 12) {
                    GameState.shields++;
                    break;
                }
                failed = 1;
                break;
            default:
                break;
        }
        // The message defaults to not enough money. An affordable lens that fails is already
        // owned, and any other affordable item that fails is at its maximum.
        if (index != 0 && index != 3) {
            maxed = affordable != 0 && failed != 0 ? 1 : 0;
        } else if (failed != 0 && affordable != 0) {
            message = Texts.alreadyOwnedText;
        }
        if (maxed != 0) {
            message = Texts.maxedText;
        }
        if (failed != 0) {
            showCaptionFor(message, 16711680, false, System.currentTimeMillis() + 2000L);
            return;
        }
        queueSound(3, 1);
        showCaptionFor(Texts.boughtText, 16750848, false, System.currentTimeMillis() + 2000L);
        money -= price;
    }

    /*
     * Maps the number keys 2, 4, 6, 8 and 5 to game actions; other keys use the canvas mapping.
     */
    private static final int mapKey(int keyCode) {
        // Keys 2, 4, 6, 8 and 5 give the Canvas game actions UP (1), LEFT (2), RIGHT (5), DOWN (6)
        // and FIRE (8). Key codes -6 and -7 give 0, so they never count as a direction.
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 52) {
            return 2;
        }
        if (keyCode == 54) {
            return 5;
        }
        if (keyCode == 56) {
            return 6;
        }
        if (keyCode == 53) {
            return 8;
        }
        if (keyCode != -6 && keyCode != -7) {
            return canvas.getGameAction(keyCode);
        }
        return 0;
    }

    /**
     * A side lane is clear when no spawn record in it uses a slot in the third column (slot % 3 ==
     * 2). It is called with a player cell, so only cells 0 and 2 can be clear; any other value
     * gives false.
     */
    private boolean isLaneClear(int lane) {
        if (lane != 0 && lane != 2) {
            return false;
        }
        int side = lane == 0 ? 0 : 2;
        for (int i3 = spawnCount - 1; i3 >= 0; i3--) {
            if (spawnSlot(i3) % 3 == 2 && spawnLane(i3) == side) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any key here resets idleTicks, which holds off volleys and throws. tryMove refuses a move
     * onto a walker.
     */
    private void handlePlayKey(int keyCode) {
        GameState.idleTicks = 0;
        int action;
        int cell = neighbourCell(action = mapKey(keyCode));
        boolean aimCenter = action == 1;
        if (cell >= 0 && tryMove(0, cell)) {
            renderer.lastSortTime = -1;
            GameState.playerCell = board.getCell(0);
            int playerCell = GameState.playerCell;
            GameState.playerX = board.cellX(playerCell);
            GameState.playerY = board.cellY(playerCell);
            int column = GameState.playerCell % 3;
            // Cells 4 and 7 never aim. In a disabled side column only the top cell aims, and it
            // aims at the centre lane; the other cells of that column lose aim.
            if (playerCell != 4 && playerCell != 7 && (laneEnabled[0] || column != 0 || !laneEnabled[0] && GameState.playerCell == 0)
                    && (laneEnabled[2] || column != 2 || !laneEnabled[2] && GameState.playerCell == 2)) {
                if (!laneEnabled[0] && GameState.playerCell == 0 || !laneEnabled[2] && GameState.playerCell == 2) {
                    aimCenter = true;
                }
                // A move against the grid edge returns the player's own cell, so repeated presses
                // cycle through the three aim steps. Arriving on a new cell starts at step 2, and
                // cycleAim then looks for a slot that holds an item.
                if (GameState.playerCell == GameState.aimCell) {
                    GameState.aimStep = (GameState.aimStep + 1) % 3;
                    aim(aimCenter);
                } else {
                    GameState.aimCell = GameState.playerCell;
                    GameState.aimStep = 2;
                    int newCell = GameState.playerCell;
                    if (celebrityIndex >= 0) {
                        // The centre lane is chosen when the celebrity is in this column, the side
                        // lane is clear, or aimCenter is set (an UP move, or the top cell of a
                        // disabled column).
                        aim(GameResources.items[celebrityIndex].column == newCell || isLaneClear(newCell) || aimCenter);
                        cycleAim(isLaneClear(newCell));
                    } else {
                        aim(isLaneClear(newCell));
                        cycleAim(isLaneClear(newCell));
                    }
                }
            } else {
                GameState.aimLane = 0;
                GameState.aimCell = -1;
                GameState.aimStep = -1;
            }
            if (GameState.aimCell >= 0) {
                findTarget();
                resetTargetAnimation();
            }
            // Stepping onto a walker's mark makes the player sick, which drains 4 health per
            // second, and removes the mark.
            if (GameState.playerCell == board.markedCell) {
                GameState.hintTime = tick;
                hintText.setText(Texts.alertTexts[2]);
                hintTitle.setText(Texts.hintTitles[1]);
                GameState.sick = true;
                board.markedCell = -1;
            }
            // Records up to four cells after a photo, for behaviour-2 items to aim at.
            if (followCell >= 0 && followCount < 4) {
                photoFollowCells[(followCell << 2) + followCount] = GameState.playerCell;
                followCount++;
            }
        }
        // Key code 48 (the 0 key) cycles the tool 0, 3, 1, 2, 0. Going from tool 3 to tool 1 also
        // turns the shield off.
        if (keyCode == 48) {
            renderer.backgroundDirty = true;
            queueSound(3, 1);
            GameState.toolSwitchTime = tick;
            switch (GameState.tool) {
                case 0:
                    GameState.tool = 3;
                    break;
                case 1:
                    GameState.tool = 2;
                    break;
                case 2:
                    GameState.tool = 0;
                    break;
                case 3:
                    GameState.tool = 1;
                    GameState.shieldActive = false;
                    break;
                default:
                    break;
            }
        }
        if (action == 8) {
            useTool();
        }
    }

    /**
     * Restarts the animation when the target changes: frame -1 and frameTime -999 make
     * animateTarget step straight to frame 0. Indices 9 to 11 are left alone.
     */
    private void resetTargetAnimation() {
        if (GameState.targetIndex < 0) {
            return;
        }
        if (GameState.targetIndex >= 9 && GameState.targetIndex < 12) {
            return;
        }
        if (GameState.targetIndex != GameState.animatedTarget) {
            GameState.animatedTarget = GameState.targetIndex;
            Figure item;
            (item = GameResources.items[GameState.targetIndex]).frame = -1;
            item.frameTime = -999;
            animateTarget();
        }
    }

    /**
     * Tries the next three aim steps and stops at the first whose lane and slot hold a spawn
     * record. If none does, the centre lane stays on slot 1. In a side lane, three steps bring
     * aimStep back to where it began, so one more step is taken: a start at step 2 ends on step 0.
     */
    private void cycleAim(boolean aimCenter) {
        for (int i1 = 0; i1 < 3; i1++) {
            GameState.aimStep = (GameState.aimStep + 1) % 3;
            aim(aimCenter);
            for (int i2 = spawnCount - 1; i2 >= 0; i2--) {
                if (spawnLane(i2) == GameState.aimLane && spawnSlot(i2) == GameState.aimSlot) {
                    return;
                }
            }
        }
        if (GameState.aimLane == 1) {
            GameState.aimSlot = 1;
            GameState.aimStep = 1;
            return;
        }
        GameState.aimStep = (GameState.aimStep + 1) % 3;
        aim(aimCenter);
    }

    /*
     * Uses the selected tool: camera, shield, treat or repair kit.
     */
    private void useTool() {
        // Tool 0 is the camera, 1 the shield, 2 the treat and 3 the repair kit. Treats and repair
        // kits switch back to the camera after use, even when none were left.
        renderer.backgroundDirty = true;
        int available = 1;
        int nextTool = -1;
        switch (GameState.tool) {
            case 0:
                takePhoto();
                return;
            case 1:
                if (GameState.shields > 0) {
                    if (!GameState.shieldActive) {
                        queueSound(3, 1);
                    }
                    GameState.shieldActive = true;
                    break;
                }
                available = 0;
                break;
            case 2:
                if (GameState.treats > 0) {
                    queueSound(3, 1);
                    GameState.treats--;
                    int cell;
                    // The treat lands next to the player: one cell right from column 0, one cell
                    // left from columns 1 and 2. It goes into the highest empty slot, or else into
                    // the slot after the last one used.
                    int treatCell = (cell = board.getCell(0)) + (cell % 3 >= 1 ? -1 : 1);
                    int slot = (GameState.lastTreatSlot + 1) % 3;
                    for (int i5 = GameState.treatCells.length - 1; i5 >= 0; i5--) {
                        if (GameState.treatCells[i5] == -1) {
                            slot = i5;
                            break;
                        }
                    }
                    GameState.treatCount = Math.min(3, GameState.treatCount + 1);
                    GameState.treatCells[slot] = treatCell;
                    GameState.treatX[slot] = board.cellX(treatCell);
                    GameState.treatY[slot] = board.cellY(treatCell);
                    GameState.throwX = GameState.playerX;
                    GameState.throwY = GameState.playerY;
                    GameState.lastTreatSlot = slot;
                    GameState.treatTime = tick;
                } else {
                    available = 0;
                }
                nextTool = 0;
                break;
            case 3:
                if (GameState.repairKits > 0) {
                    queueSound(3, 1);
                    GameState.repairKits--;
                    GameState.impaired = false;
                } else {
                    available = 0;
                }
                nextTool = 0;
                break;
            default:
                break;
        }
        // A tool with nothing left shows the warning text at the tool's own index.
        if (available == 0) {
            GameState.hintTime = tick;
            hintText.setText(Texts.warningTexts[GameState.tool]);
            hintTitle.setText(Texts.hintTitles[0]);
        }
        if (nextTool >= 0) {
            GameState.tool = nextTool;
        }
    }

    /*
     * Takes a photo: scores the target by how centred it is, costs film and provokes the items to throw back.
     */
    private void takePhoto() {
        // At most one photo per 20 ticks. Cells 4 and 7 cannot take photos, and neither can the
        // lower cells of a disabled side column.
        if (GameState.photoTime + 20 > tick) {
            return;
        }
        if (GameState.playerCell != 4 && GameState.playerCell != 7) {
            if (!laneEnabled[0] && GameState.playerCell % 3 == 0 && GameState.playerCell >= 3) {
                return;
            }
            if (!laneEnabled[2] && GameState.playerCell % 3 == 2 && GameState.playerCell >= 3) {
                return;
            }
            // Each photo uses lensLevel + 1 film and multiplies its score by the same amount.
            int filmCost = GameState.lensLevel + 1;
            if (GameState.film - filmCost < 0) {
                GameState.hintTime = tick;
                hintText.setText(Texts.warningTexts[0]);
                hintTitle.setText(Texts.hintTitles[0]);
                queueSound(3, 1);
                return;
            }
            queueSound(5, 1);
            Figure target = GameState.targetItem;
            int photoX = 0;
            int photoY = 0;
            // A photo still scores the last target just after the item leaves the aim, through
            // lastTargetIndex.
            if (GameState.targetIndex >= 0 || GameState.lastTargetIndex >= 0) {
                photoX = target.x;
                photoY = target.y;
            }
            GameState.photoX = photoX;
            GameState.photoY = photoY;
            GameState.photoSubject = GameState.targetIndex;
            if (GameState.photoSubject < 0) {
                GameState.photoSubject = GameState.lastTargetIndex;
            }
            int value = 0;
            if (GameState.photoSubject >= 0) {
                // Focus measures the item against the same centre point used by
                // updateItemPosition. It takes the larger of the x and y distances as a percentage
                // of (frame width - 8) / 2. For a frame 108 wide that half-width is 50, so a
                // distance of 20 gives focus 60 and a value of 70% of the item's value.
                int offsetX = photoX - (GameResources.roomBigFrame.offsetX - 22 + (GameResources.roomBigFrame.width >> 1));
                int offsetY = photoY - (GameResources.roomBigFrame.offsetY - 24 + (GameResources.roomBigFrame.height >> 1));
                int focus = 100 - Math.min(100,
                        Math.max(Math.max(Math.abs(offsetX), Math.abs(offsetY)) * 100 / (GameResources.roomBigFrame.width - 8 >> 1), 0));
                if (target != null) {
                    value = (focus + 10) * target.value / 100;
                    // A bonus of 5 or less adds 20% plus 2, a higher bonus 30% plus 3: value 40
                    // with bonus 6 becomes 40 * 13 / 10 + 3 = 55. Impairment halves the value,
                    // which is then rounded down to an even number.
                    if (GameState.targetBonus >= 0) {
                        int bonus = GameState.targetBonus <= 5 ? 2 : 3;
                        value = value * (10 + bonus) / 10 + bonus;
                    }
                    followCell = GameState.playerCell;
                    followCount = 0;
                }
                if (GameState.impaired) {
                    value >>= 1;
                }
                value = value >> 1 << 1;
            }
            // Each point is worth 29 money and one fame, counted in later by paint. Value 40 at
            // lens level 1 scores 80, giving 2320 money and 80 fame.
            int score = value * filmCost;
            pendingMoney += score * 29;
            pendingFame += score;
            GameState.photoScore = score;
            GameState.photoFilm = filmCost;
            if (target != null) {
                int targetSlot = GameState.targetSlot;
                // A photo comment appears at most once per 100 ticks.
                if (GameState.commentTime + 100 < tick) {
                    GameState.commentTime = tick;
                    commentText.setText(Texts.photoComments[(GameState.photoSubject + Texts.photoComments.length) % Texts.photoComments.length]);
                    Frame frame = GameResources.roomBigFrame;
                    int offset = target.lifted ? frame.width : GameScreen2.bannerHeight + (GameScreen2.smallFontHeight >> 1) - 2;
                    commentText.setPosition(frame.offsetX + (frame.width >> 1), frame.offsetY + offset);
                }
                // Side-lane subjects (index below 9) fire back only when nothing is in flight. The
                // subject throws one shot at the player that repeats up to min(3, level / 2)
                // times. The other records throw volleySize - 1 shots at nearby cells, each
                // landing 2 ticks after the one before. lastCell keeps the photo cell for
                // behaviour-2 repeats.
                if (GameState.photoSubject < 9 && activeShots == 0) {
                    target.lastCell = GameState.playerCell;
                    Shot[] shots;
                    Shot first = (shots = this.shots)[0];
                    int spawnCount = this.spawnCount;
                    int others = volleySize - 1;
                    if (targetSlot >= 0) {
                        placeShot(first, targetSlot, GameState.playerCell);
                        first.repeats = Math.min(3, level >> 1);
                        first.duration = Figure.throwDuration * 8 / 10 - (5 - first.delay);
                        activeShots = 1;
                        first.throwCount = 0;
                    }
                    if (spawnCount > 1) {
                        for (int i7 = 0; i7 < others; i7++) {
                            Shot shot = shots[i7 + 1];
                            placeShot(shot, i7 % spawnCount, pickNearbyCell(GameState.playerCell, i7));
                            shot.duration = Figure.throwDuration + (i7 << 1) - (5 - shot.delay);
                        }
                        activeShots = others + 1;
                    }
                }
            }
            GameState.film -= filmCost;
            if (GameState.film < 0) {
                GameState.film = 0;
            }
            // Hints at buying the next lens once money, counting pending rewards, exceeds its
            // price.
            if (GameState.lensLevel == 0 && money + pendingMoney > GameResources.upgradeCostsLarge[0]
                    || GameState.lensLevel == 1 && money + pendingMoney > GameResources.upgradeCostsLarge[3]) {
                GameState.hintTime = tick;
                hintText.setText(Texts.warningTexts[4]);
                hintTitle.setText(Texts.hintTitles[0]);
            }
            GameState.photoTime = tick;
            GameState.photoCell = GameState.playerCell;
            GameState.photoFlash = true;
            // For the centre lane photoAngle is 1, or -1 when nothing was aimed at; for side lanes
            // it comes from the slot's row and column.
            if (GameState.aimLane == 1) {
                GameState.photoAngle = GameState.targetIndex < 0 && GameState.lastTargetIndex < 0 ? -1 : 1;
            } else {
                GameState.photoAngle = (GameState.aimSlot / 3 + GameState.aimSlot % 3) % 6;
            }
            // The log is a ring, so after 64 photos the oldest entries are overwritten.
            photoLog[photoCount % photoLog.length] = new int[]{GameState.photoScore, GameState.photoFilm, GameState.photoX,
                    GameState.photoY, GameState.photoSubject, GameState.photoAngle, GameState.targetBonus};
            photoCount++;
            // Expiring the walkers' waits makes them move at the next update, while the photo is
            // under 40 ticks old, so they head for the centre column.
            for (int i6 = chaserCount; i6 < spriteCount; i6++) {
                sprites[i6].stateTime = -999;
            }
            return;
        }
    }

    /*
     * Moves the player unless a walker stands on the cell; bumping into one makes it angry.
     */
    private boolean tryMove(int slot, int cell) {
        // Only walkers (kind 0) block a cell; chasers do not. A blocked move keeps that walker
        // standing for 20 ticks through bumpTime, and the first bump (while firstBumpTime is still
        // negative) shows a hint.
        int spriteCount = this.spriteCount;
        for (int i3 = 0; i3 < spriteCount; i3++) {
            Sprite sprite;
            if ((sprite = sprites[i3]).kind == 0 && sprite.cell == cell) {
                sprite.bumpTime = tick;
                GameState.bumpTime = sprite.bumpTime;
                emoteText.setText("@#$%");
                if (GameState.firstBumpTime < 0) {
                    GameState.firstBumpTime = tick;
                    GameState.hintTime = tick;
                    hintText.setText(Texts.warningTexts[6]);
                    hintTitle.setText(Texts.hintTitles[2]);
                }
                queueSound(4, 1);
                triggerEffect();
                return false;
            }
        }
        board.moveTo(slot, cell);
        return true;
    }

    /**
     * Searches the spawn records from last to first for one in the aimed lane and slot. A
     * centre-lane record counts only when the celebrity is in the player's cell column and in
     * reach. The previous target is kept in lastTargetIndex so a photo can still score it.
     */
    private void findTarget() {
        if (GameState.targetIndex >= 0) {
            GameState.lastTargetIndex = GameState.targetIndex;
        }
        GameState.targetIndex = -1;
        if (GameState.playerCell != 4 && GameState.playerCell != 7) {
            int spawnCount = this.spawnCount;
            int slot = GameState.aimSlot;
            int lane = GameState.aimLane;
            int found = 0;
            int i3 = spawnCount - 1;
            while (i3 >= 0) {
                int slotHere;
                int laneHere;
                if ((slotHere = spawnSlot(i3)) == slot && (laneHere = spawnLane(i3)) == lane) {
                    if (laneHere == 1) {
                        Figure item;
                        if ((item = GameResources.items[spawnItem(i3)]).column == GameState.playerCell && GameState.celebrityInReach) {
                            found = 1;
                        }
                    } else {
                        found = 1;
                    }
                }
                if (found == 0) {
                    i3--;
                    continue;
                }
                GameState.targetSlot = i3;
                GameState.targetIndex = spawnItem(i3);
                GameState.targetItem = GameResources.items[GameState.targetIndex];
                GameState.targetBonus = spawnBonus(i3);
                break;
            }
            if (found == 0) {
                targetText.setText("");
            }
            return;
        }
    }

    /*
     * Sets the lane and slot the camera points at from the player cell and the aim step.
     */
    private static void aim(boolean aimCenter) {
        // offset is aimStep * 3, so each side cell steps through one column of slots. Top-row
        // cells (0, 2) use slots 8, 5, 2, middle-row cells (3, 5) use 7, 4, 1, and bottom-row
        // cells (6, 8) use 6, 3, 0 for steps 0, 1 and 2. Cell 1, and a top cell told to aim at the
        // centre, use the centre lane's slot 1.
        int offset = GameState.aimStep * 3;
        switch (GameState.aimCell) {
            case 0:
                if (aimCenter) {
                    GameState.aimLane = 1;
                    GameState.aimSlot = 1;
                    GameState.aimStep = 1;
                    break;
                }
                GameState.aimLane = 0;
                GameState.aimSlot = 8 - offset;
                break;
            case 1:
                GameState.aimLane = 1;
                GameState.aimSlot = 1;
                GameState.aimStep = 1;
                break;
            case 2:
                if (aimCenter) {
                    GameState.aimLane = 1;
                    GameState.aimSlot = 1;
                    GameState.aimStep = 1;
                    break;
                }
                GameState.aimLane = 2;
                GameState.aimSlot = 8 - offset;
                break;
            case 3:
                GameState.aimLane = 0;
                GameState.aimSlot = 7 - offset;
                break;
            case 5:
                GameState.aimLane = 2;
                GameState.aimSlot = 7 - offset;
                break;
            case 6:
                GameState.aimLane = 0;
                GameState.aimSlot = 6 - offset;
                break;
            case 8:
                GameState.aimLane = 2;
                GameState.aimSlot = 6 - offset;
                break;
            default:
                break;
        }
        // Both target indexes are cleared, so findTarget has to run again before a photo can
        // score.
        GameState.targetIndex = -1;
        GameState.lastTargetIndex = -1;
        GameState.aimOffset = GameState.aimSlot << 1;
    }

    /**
     * Moves are clamped to the grid, so a move off the edge returns the player's own cell. Actions
     * that are not directions return -1.
     */
    private static int neighbourCell(int action) {
        int playerCell;
        int column = (playerCell = GameState.playerCell) % 3;
        int row = playerCell / 3;
        switch (action) {
            case 1:
                row = Math.max(0, row - 1);
                break;
            case 2:
                column = Math.max(0, column - 1);
                break;
            case 5:
                column = Math.min(2, column + 1);
                break;
            case 6:
                row = Math.min(2, row + 1);
                break;
            default:
                return -1;
        }
        return column + row * 3;
    }

    /**
     * The first ending property names an image to show. If it is absent, the second gives a text,
     * which is wrapped to 220 pixels.
     */
    private void showEnding() {
        String appProperty;
        if ((appProperty = midlet.getAppProperty(MainMIDlet.endingProperties[0])) != null) {
            try {
                GameScreen2.backgroundImage = Image.createImage(appProperty);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        GameScreen2.messageText = midlet.getAppProperty(MainMIDlet.endingProperties[1]);
        wrapText(new StringBuffer().append(GameScreen2.messageText).append(" \n\n").toString(), 220, GameScreen2.smallFont);
        GameScreen2.lineBreaks = lineBreaks;
    }

    /**
     * The menu texts are copied before the more-games entry is added and entry 0 may be blanked,
     * so Texts.menuTexts itself stays intact.
     */
    private void showMainMenu() {
        setMenuCommands();
        menuItems = Texts.copyStrings(Texts.menuTexts);
        if (midlet.hasGetMoreGames()) {
            String[] items = new String[menuItems.length + 1];
            for (int i1 = 0; i1 < menuItems.length; i1++) {
                items[i1] = menuItems[i1];
            }
            items[items.length - 1] = Texts.moreGamesText;
            menuItems = items;
        }
        menuId = 0;
        updateMainMenu();
        renderer.initMenu(false);
        GameScreen2.menuReset = true;
    }

    /**
     * Menu 8 is the first-run list and cannot be left with key -7; menu 9 is the same list opened
     * from the options, and it returns there.
     */
    private void showLanguageMenu() {
        menuItems = Texts.copyStrings(Texts.languageNames);
        resetMenuList();
        menuId = 8;
    }

    private void showLanguageOptions() {
        menuItems = Texts.copyStrings(Texts.languageNames);
        resetMenuList();
        menuId = 9;
        setBackCommands();
        renderer.initMenu(false);
        GameScreen2.menuReset = true;
    }

    /*
     * Key handling for the menus: main menu, scores, text pages, options, help and languages.
     */
    private void handleMenuKey(int keyCode) {
        // Menu ids: 0 main menu, 1 scores, 3 about, 4 options, 5 help topics, 6 and 7 help pages,
        // 8 and 9 language lists. Keys -6 and -7 are checked first, and the rest navigate by
        // canvas game action.
        int gameAction = canvas.getGameAction(keyCode);
        menu: switch (menuId) {
            case 0:
                if (keyCode == -6) {
                    return;
                }
                // Leaving the main menu with key -7 saves a level in progress and moves to
                // gameState 10, where -6 quits and -7 comes back.
                if (keyCode == -7) {
                    if (level > 0) {
                        highScores.writeRecord(0, saveData(level));
                    }
                    gameState = 10;
                    renderer.setState(12);
                    return;
                }
                switch (gameAction) {
                    case 1:
                        renderer.selectPrevious();
                        return;
                    case 6:
                        renderer.selectNext();
                        return;
                    case 8:
                        switch (selection) {
                            case 0:
                                // Continue: a level still in memory resumes at once; otherwise a
                                // stored save of at least 10 bytes is loaded.
                                if (level != -1) {
                                    renderer.backgroundDirty = true;
                                    if (restartMusic) {
                                        platform.stopSound();
                                        restartMusic = false;
                                    }
                                    gameState = 4;
                                    renderer.setState(3);
                                    running = true;
                                    paused = false;
                                    setGameCommands();
                                    return;
                                }
                                if (highScores.readRecord(0).length >= 10) {
                                    platform.stopSound();
                                    GameResources.initGameData();
                                    loadData(highScores.readRecord(0));
                                    setGameCommands();
                                    return;
                                }
                                break;
                            case 1:
                                showMainMenu();
                                startNewGame();
                                return;
                            case 2:
                                pushMenu();
                                showScores();
                                return;
                            case 3:
                                GameScreen2.textOffset = 0;
                                GameScreen2.menuReset = true;
                                selection = 0;
                                showOptions();
                                return;
                            case 4:
                                GameScreen2.textOffset = 0;
                                GameScreen2.menuReset = true;
                                showHelpMenu();
                                selection = 0;
                                setBackCommands();
                                return;
                            case 5: {
                                GameScreen2.textOffset = 0;
                                GameScreen2.menuReset = true;
                                menuId = 3;
                                // The about page uses the selected menu label as its title and
                                // wraps the about text to 210 pixels.
                                title = new StringBuffer().append(menuItems[selection]).append("").toString();
                                pushMenu();
                                wrapText(new StringBuffer().append(Texts.getAboutText()).append("\n").toString(), 210, GameScreen2.textFont);
                                setBackCommands();
                                return;
                            }
                            case 6:
                                ((MenuCanvas) canvas).openMoreGames();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 3:
            case 6:
            case 7:
                if (keyCode == -6) {
                    return;
                }
                // Key -7 returns to the menu that opened the page, with the cursor on its entry:
                // scores to main-menu entry 2, about to entry 5, help pages to the help list.
                if (keyCode == -7) {
                    GameScreen2.textOffset = 0;
                    GameScreen2.menuReset = true;
                    switch (menuId) {
                        case 1:
                            selection = 2;
                            showMainMenu();
                            break;
                        case 3:
                            selection = 5;
                            showMainMenu();
                            break menu;
                        case 6:
                        case 7:
                            showHelpMenu();
                            break menu;
                        default:
                            break;
                    }
                    return;
                }
                // UP and DOWN scroll by one line, kept between 0 and maxScroll.
                switch (gameAction) {
                    case 1:
                        scroll = Math.max(0, scroll - 1);
                        break menu;
                    case 6:
                        scroll = Math.min(maxScroll, scroll + 1);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
            case 5:
            case 8:
            case 9:
                if (keyCode == -6) {
                    return;
                }
                // Key -7 goes from the options to main-menu entry 3, from help to entry 4, and
                // from the options' language list back to the options. The first-run list ignores
                // it.
                if (keyCode == -7 && menuId != 8) {
                    GameScreen2.textOffset = 0;
                    GameScreen2.menuReset = true;
                    if (menuId == 9) {
                        selection = 0;
                        showOptions();
                        return;
                    }
                    selection = menuId == 4 ? 3 : 4;
                    showMainMenu();
                    return;
                }
                switch (gameAction) {
                    case 1:
                        renderer.selectPrevious();
                        break menu;
                    case 6:
                        renderer.selectNext();
                        break menu;
                    case 8: {
                        if (menuId != 8 && menuId != 9) {
                            if (menuId == 4) {
                                if (selection == 0) {
                                    GameScreen2.textOffset = 0;
                                    GameScreen2.menuReset = true;
                                    showLanguageOptions();
                                } else if (selection == 1) {
                                    // Turning music on queues it and marks it to be stopped when a
                                    // game is continued. Toggling vibration calls triggerEffect,
                                    // which vibrates only when the new setting is on.
                                    musicEnabled = !musicEnabled;
                                    if (musicEnabled) {
                                        queueSound(7, 1);
                                        restartMusic = true;
                                    } else {
                                        platform.stopSound();
                                    }
                                } else {
                                    vibrationEnabled = !vibrationEnabled;
                                    triggerEffect();
                                }
                                // Music and vibration changes are saved and the options rebuilt so
                                // the labels update; the language entry opens menu 9 instead.
                                if (selection != 0) {
                                    saveSettings();
                                    showOptions();
                                    break menu;
                                }
                                break;
                            }
                            GameScreen2.textOffset = 0;
                            GameScreen2.menuReset = true;
                            title = new StringBuffer().append(menuItems[selection]).append("").toString();
                            // Help entries 0 to 3 open their page. Page 0 becomes menu 6 and the
                            // others menu 7, and both lead back to the help list.
                            if (selection == 0) {
                                wrapText(Texts.helpIntro, 210, GameScreen2.textFont);
                                menuId = 6;
                            } else if (selection == 1) {
                                wrapText(Texts.helpPageTwo, 210, GameScreen2.textFont);
                                menuId = 7;
                            } else if (selection == 2) {
                                wrapText(Texts.helpPageThree, 210, GameScreen2.textFont);
                                menuId = 7;
                            } else if (selection == 3) {
                                wrapText(Texts.helpPageFour, 210, GameScreen2.textFont);
                                menuId = 7;
                            }
                            setBackCommands();
                            break;
                        }
                        GameScreen2.textOffset = 0;
                        GameScreen2.menuReset = true;
                        int result = 0;
                        // The list order differs from the language ids: entries 0 to 4 load
                        // languages 0, 4, 1, 3 and 2. A negative result leaves everything as it
                        // was.
                        switch (selection) {
                            case 0:
                                result = Texts.loadLanguage(0);
                                break;
                            case 1:
                                result = Texts.loadLanguage(4);
                                break;
                            case 2:
                                result = Texts.loadLanguage(1);
                                break;
                            case 3:
                                result = Texts.loadLanguage(3);
                                break;
                            case 4:
                                result = Texts.loadLanguage(2);
                                break;
                            default:
                                break;
                        }
                        if (result >= 0) {
                            // After the first-run choice the start screen opens, with the cursor
                            // on continue or new game; from the options, the options come back.
                            if (menuId == 8) {
                                instance.triggerEffect();
                                renderer.setState(0);
                                selection = hasSave ? 0 : 1;
                                gameState = 0;
                            } else if (menuId == 9) {
                                selection = 0;
                                showOptions();
                            }
                            saveSettings();
                        }
                        break menu;
                    }
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Stores the list's visible range so the renderer can bring it back when the player returns.
     */
    private static void pushMenu() {
        GameScreen2.savedFirstIndices.addElement(new Integer(GameScreen2.firstVisible));
        GameScreen2.savedLastIndices.addElement(new Integer(GameScreen2.lastVisible));
        GameScreen2.restoreSavedPosition = true;
    }

    private void setEmptyCommands() {
        if (softKeyMode == 0) {
            return;
        }
        softKeyMode = 0;
        removeCommand(leftCommand);
        removeCommand(rightCommand);
        leftCommand = createCommand(" ", false);
        rightCommand = createCommand(" ", true);
        addCommand(leftCommand);
        addCommand(rightCommand);
    }

    private void setGameCommands() {
        if (softKeyMode == 1) {
            return;
        }
        softKeyMode = 1;
        removeCommand(leftCommand);
        removeCommand(rightCommand);
        leftCommand = createCommand(new StringBuffer().append(Texts.labels[8]).append("").toString(), false);
        rightCommand = createCommand(new StringBuffer().append(Texts.commandLabels[4]).append("").toString(), true);
        addCommand(leftCommand);
        addCommand(rightCommand);
    }

    private void setMenuCommands() {
        if (softKeyMode == 7) {
            return;
        }
        softKeyMode = 7;
        removeCommand(leftCommand);
        removeCommand(rightCommand);
        leftCommand = createCommand(" ", false);
        rightCommand = createCommand(Texts.labels[3], true);
        addCommand(leftCommand);
        addCommand(rightCommand);
    }

    private void setBackCommands() {
        softKeyMode = 2;
        removeCommand(leftCommand);
        removeCommand(rightCommand);
        leftCommand = createCommand(" ", false);
        rightCommand = createCommand(Texts.labels[2], true);
        addCommand(leftCommand);
        addCommand(rightCommand);
    }

    private void showHelpMenu() {
        setBackCommands();
        menuItems = Texts.copyStrings(Texts.helpTopics);
        resetMenuList();
        renderer.initMenu(true);
        GameScreen2.menuReset = true;
        menuId = 5;
    }

    /**
     * Music, vibration and language are written through highScores, and the constructor reads them
     * back at the next start.
     */
    private void saveSettings() {
        highScores.saveMusicEnabled(musicEnabled);
        highScores.saveVibrationEnabled(vibrationEnabled);
        highScores.saveLanguage(Texts.getLanguage());
    }

    /**
     * Labels 4/5 and 6/7 give the on or off text for music and vibration. The menu layout is reset
     * only when the caller set menuReset, and the flag is then cleared, so a refresh after a
     * toggle keeps the cursor where it was.
     */
    private void showOptions() {
        menuId = 4;
        int musicLabel = musicEnabled ? 4 : 5;
        int vibrationLabel = vibrationEnabled ? 6 : 7;
        menuItems = new String[]{Texts.labels[9], new StringBuffer().append(Texts.labels[musicLabel]).append("").toString(),
                Texts.labels[vibrationLabel]};
        setBackCommands();
        resetMenuList();
        if (GameScreen2.menuReset) {
            renderer.initMenu(true);
        }
        GameScreen2.menuReset = false;
    }

    public final boolean isLaneEnabled(int lane) {
        return laneEnabled[lane];
    }

    /**
     * Level time in seconds, at 20 ticks per second.
     */
    public final int getSecond() {
        return tick / 20;
    }

    /**
     * Both launchers follow the same switch as throwsEnabled.
     */
    public final void setThrowsEnabled(boolean enabled) {
        photoTargets[0].enabled = enabled;
        photoTargets[1].enabled = enabled;
        throwsEnabled = enabled;
    }

    /*
     * Packs the progress into 20 bytes, two decimal digits per byte for the larger numbers.
     */
    private byte[] saveData(int level) {
        // Money (bytes 0 to 3), tick (12 to 14) and fame (15 and 16) are stored in base 100, low
        // digits first, so each byte holds 0 to 99 and fits in a signed byte; 123456 money is
        // stored as 56, 34, 12, 0. The counters, level, lens flag, health and tool are stored
        // directly. Byte 18 packs sick, impaired and shield as bits 0, 1 and 2.
        byte[] data;
        (data = new byte[20])[0] = (byte) (money % 100);
        data[1] = (byte) (money / 100 % 100);
        data[2] = (byte) (money / 10000 % 100);
        data[3] = (byte) (money / 1000000 % 100);
        data[4] = (byte) GameState.lives;
        data[5] = (byte) GameState.film;
        data[6] = (byte) GameState.lensLevel;
        data[7] = (byte) GameState.repairKits;
        data[8] = (byte) GameState.treats;
        data[9] = (byte) GameState.shields;
        data[10] = (byte) level;
        data[11] = (byte) (lensBought ? 1 : 0);
        data[12] = (byte) (tick % 100);
        data[13] = (byte) (tick / 100 % 100);
        data[14] = (byte) (tick / 10000 % 100);
        data[15] = (byte) (fame % 100);
        data[16] = (byte) (fame / 100 % 100);
        data[17] = (byte) GameState.health;
        data[18] = (byte) ((GameState.sick ? 1 : 0) + ((GameState.impaired ? 1 : 0) << 1) + ((GameState.shieldActive ? 1 : 0) << 2));
        data[19] = (byte) GameState.tool;
        return data;
    }

    /**
     * Needs a full 20-byte record. startLevel runs first and the saved values are applied after
     * it. tick resumes from startTick once handleEvent(5) starts play.
     */
    private boolean loadData(byte[] data) {
        if (data == null) {
            return false;
        }
        if (data.length < 20) {
            return false;
        }
        level = data[10];
        startLevel(level);
        // Reverses the base-100 packing used by saveData.
        money = data[0] + data[1] * 100 + data[2] * 10000 + data[3] * 1000000;
        GameState.lives = data[4];
        GameState.film = data[5];
        GameState.lensLevel = data[6];
        GameState.repairKits = data[7];
        GameState.treats = data[8];
        GameState.shields = data[9];
        GameState.health = data[17];
        GameState.sick = data[18] % 2 == 1;
        GameState.impaired = (data[18] >> 1) % 2 == 1;
        GameState.shieldActive = (data[18] >> 2) % 2 == 1;
        GameState.tool = data[19];
        lensBought = data[11] == 1;
        fame = data[15] + data[16] * 100;
        gameState = 4;
        running = false;
        renderer.setState(5);
        startTick = data[12] + data[13] * 100 + data[14] * 10000;
        showLevelCaption();
        return true;
    }

    /**
     * Pads each score to seven characters from the right: 345 becomes 0000345, and longer values
     * keep only their last seven characters.
     */
    private void setScores(String[][] scores) {
        this.scores = scores;
        for (int i1 = this.scores.length - 1; i1 >= 0; i1--) {
            String padded;
            int length = (padded = new StringBuffer().append("0000000").append(this.scores[i1][1]).toString()).length();
            this.scores[i1][1] = padded.substring(length - 7, length);
        }
    }

    /**
     * Clears the per-level counters. The -999 and -998 pairs make the first paint see a new second
     * and a new spawn tick at once.
     */
    public final void resetLevel() {
        celebrityIndex = -1;
        pendingMoney = 0;
        pendingFame = 0;
        fame = 0;
        renderer.lastSortTime = -999;
        renderer.stateFrame = -100;
        lastSpawnTick = -999;
        spawnTick = -998;
        lastSecond = -999;
        second = -998;
        tick = startTick;
        GameState.reset();
        activeShots = 0;
        board.markedCell = -1;
        board.markTime = -999;
        for (int i1 = 0; i1 < 9; i1++) {
            Shot shot;
            (shot = shots[i1]).startTime = -999;
            shot.inactive = true;
        }
        spawnCount = 0;
    }

    /*
     * Moves a celebrity across the centre lane and fills the spawn table for its escort.
     */
    private void updateCelebrity(Figure item, int index) {
        // A crossing lasts 160 ticks (8 seconds), and elapsed counts whole seconds from 0 to 7.
        // The celebrity holds the spawn table for seconds 0 to 6 and can be photographed in
        // seconds 3 to 6.
        if (item.appearTime + 160 > tick) {
            int elapsed = (tick - item.appearTime) / 20;
            eventMode = elapsed < 7 ? 3 : -1;
            GameState.celebrityInReach = elapsed >= 3 & elapsed <= 6;
            // Item 9's column in seconds 1 to 7 is 0, 0, 1, 1, 2, 2, 2, because the right shift
            // rounds (elapsed - 3) / 2 down. The other item gets 2 minus that, crossing the other
            // way.
            int fromRight = index == 9 ? 1 : 0;
            item.column = Math.min((elapsed - 3 >> 1) + 1, 2);
            if (fromRight == 0) {
                item.column = 2 - item.column;
            }
            // The hazard sweep runs in seconds 1, 4 and 7 with pattern 0, and in seconds 3 and 6
            // with pattern 1.
            if (elapsed > 0) {
                if (GameState.celebrityPattern == 0) {
                    GameState.hazardActive = (elapsed - 1) % 3 == 0;
                } else {
                    GameState.hazardActive = elapsed % 3 == 0;
                }
            } else {
                GameState.hazardActive = false;
            }
            // Seconds 1 to 6 fill four records. Three escort items go in one side lane, in slots 0
            // to 2 for pattern 0 or 6 to 8 for pattern 1, and they change lane after second 4. The
            // fourth record is the celebrity itself, in lane 1, slot 1, with bonus 6.
            if (elapsed != 0) {
                if (elapsed < 7) {
                    spawnCount = 4;
                    int lane;
                    if (elapsed <= 4) {
                        if (fromRight == 0) {
                            lane = 2;
                        } else {
                            lane = 0;
                        }
                    } else if (fromRight != 0) {
                        lane = 2;
                    } else {
                        lane = 0;
                    }
                    int slotBase = GameState.celebrityPattern * 6;
                    int[] levelIndices = GameResources.levelIndices;
                    spawnTable[0] = levelIndices[GameState.celebrityPattern];
                    spawnTable[4] = levelIndices[GameState.celebrityPattern + 1];
                    spawnTable[8] = levelIndices[GameState.celebrityPattern + 2];
                    spawnTable[1] = lane;
                    spawnTable[5] = lane;
                    spawnTable[9] = lane;
                    spawnTable[2] = slotBase;
                    spawnTable[6] = slotBase + 1;
                    spawnTable[10] = slotBase + 2;
                    spawnTable[3] = -1;
                    spawnTable[7] = -1;
                    spawnTable[11] = -1;
                    spawnTable[12] = index;
                    spawnTable[13] = 1;
                    spawnTable[14] = 1;
                    spawnTable[15] = 6;
                }
                return;
            }
            // The pattern for this crossing is chosen in second 0.
            GameState.celebrityPattern = GameResources.getNextRandom() % 2;
        } else {
            // Once the crossing is over, the celebrity, its hazard and its reach are all cleared.
            celebrityIndex = -1;
            GameState.hazardActive = false;
            GameState.celebrityInReach = false;
            eventMode = -1;
        }
    }

    /**
     * Places the item around the big room frame's offset plus half its size, less 22 and 24, the
     * same point takePhoto scores focus against. After moveDelay ticks it adds 2 * speed * t /
     * moveTime minus speed * t * t / moveTimeDivisor, with t held at moveTime. x is mirrored while
     * Figure.mirrored is set.
     */
    public final void updateItemPosition(Figure item) {
        int elapsed = tick - item.frameTime;
        int x = item.offsetX;
        int y = item.offsetY;
        if (elapsed > Figure.moveDelay) {
            int t;
            if ((t = elapsed - Figure.moveDelay) > Figure.moveTime) {
                t = Figure.moveTime;
            }
            int divisor = Figure.moveTimeDivisor;
            int squared = t * t;
            int dropX = item.speedX * squared / divisor;
            x += (item.speedX * t / Figure.moveTime << 1) - dropX;
            int dropY = item.speedY * squared / divisor;
            y += (item.speedY * t / Figure.moveTime << 1) - dropY;
        }
        if (Figure.mirrored) {
            x *= -1;
        }
        int screenX = x + (GameResources.roomBigFrame.offsetX - 22 + (GameResources.roomBigFrame.width >> 1));
        int screenY = y + (GameResources.roomBigFrame.offsetY - 24 + (GameResources.roomBigFrame.height >> 1));
        item.x = screenX;
        item.y = screenY;
    }

    /**
     * Steps the replay to the next logged photo, wrapping after photoCount, and copies its values
     * into GameState for the renderer. With more than 64 photos the index also wraps onto the
     * ring.
     */
    private void nextReplayPhoto() {
        if (photoCount == 0) {
            return;
        }
        GameState.replayFrames++;
        GameState.replayIndex = (GameState.replayIndex + 1) % photoCount;
        GameState.replayPhoto = photoLog[GameState.replayIndex % photoLog.length];
        if (GameState.replayPhoto == null) {
            return;
        }
        int[] photo;
        GameState.photoScore = (photo = GameState.replayPhoto)[0];
        GameState.photoFilm = photo[1];
        GameState.photoX = photo[2];
        GameState.photoY = photo[3];
        GameState.photoSubject = photo[4];
        GameState.photoAngle = photo[5];
        GameState.targetBonus = photo[6];
    }

    /**
     * Saves only while a level is in progress.
     */
    public final void save() {
        if (level > 0) {
            highScores.writeRecord(0, saveData(level));
        }
    }

    private static void replaceChar(char[] chars, char searchChar, char replaceChar) {
        for (int i1 = 0; i1 < chars.length; i1++) {
            if (chars[i1] == searchChar) {
                chars[i1] = replaceChar;
            }
        }
    }

    /*
     * Splits text into lines no wider than the given width and returns the end index of each line.
     */
    public final int[] wrapText(String text, int width, Font font) {
        // breaks is sized from an estimate of characters per line, using the width of W, doubled
        // with 5 to spare, and filled with -1. Each line adds character widths until it reaches
        // width or meets a newline. A line that does not end the text is then cut after its last
        // space, or two characters short when it has none. An exception stops wrapping early,
        // keeping the lines found so far.
        this.textChars = text.toCharArray();
        char[] chars;
        int length = (chars = this.textChars).length;
        int height = GameScreen2.defaultFontHeight;
        int[] breaks = new int[(length / (width / font.charWidth('W')) + 1) * 2 + 5];
        int visibleHeight = 320 - height;
        int start = 0;
        int line = 1;
        for (int i7 = 0; i7 < breaks.length; i7++) {
            breaks[i7] = -1;
        }
        breaks[0] = 0;
        try {
            do {
                if (start >= length) {
                    break;
                }
                int count = 0;
                int lineWidth = font.charWidth(chars[start]);
                int end;
                for (end = start; end < length - 2 && lineWidth < width && chars[end] != '\n'; end++) {
                    lineWidth += font.charWidth(chars[end + 1]);
                    count++;
                }
                if (chars[end] != '\n') {
                    if (end == length - 1) {
                        count++;
                    } else {
                        int space;
                        for (space = count - 1; space > 0 && chars[start + space] != ' '; space--) {}
                        if (space > 0) {
                            space++;
                        }
                        if (space == 0) {
                            space = count - 2;
                        }
                        count = space;
                    }
                }
                breaks[line++] = count + start;
                start = count + start + 1;
            } while (breaks[line - 1] + 2 < length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Newlines become spaces after wrapping so they are drawn blank. Underscores are never
        // break points, since only ' ' is searched for, and they are drawn as spaces, so they keep
        // words together on one line.
        for (int i7 = 0; i7 < chars.length; i7++) {
            if (chars[i7] == '\n') {
                chars[i7] = ' ';
            }
        }
        lineCount = line;
        // lineCount counts the leading 0 entry as well, so it is one more than the number of
        // lines. maxScroll is 1 + lineCount minus the lines that fit in 320 - fontHeight pixels,
        // and never below 0.
        maxScroll = Math.max(0, 1 + line - visibleHeight / height);
        replaceChar(this.textChars, '\n', ' ');
        replaceChar(this.textChars, '_', ' ');
        scroll = 0;
        lineBreaks = breaks;
        return breaks;
    }

    /**
     * The score table shows five lines and does not scroll.
     */
    public final void showScores() {
        lineCount = 5;
        scroll = 0;
        maxScroll = 0;
        title = Texts.menuTexts[2];
        setScores(highScores.getScores());
        renderer.setState(2);
        gameState = 1;
        menuId = 1;
        setBackCommands();
        renderer.initMenu(true);
    }

    public static void show() {
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /**
     * Runnable entry point; each run is one update.
     */
    public final void run() {
        update();
    }

    public final void createState() {
        state = new GameState();
        renderer.backgroundDirty = true;
    }

    /*
     * Builds the side lanes for the level; the centre lane only holds the two celebrity appearances.
     */
    public final void setupLanes(int duration) {
        // Lane difficulty is (level + 1) / 2: levels 1 and 2 give 1, levels 3 and 4 give 2. The
        // side lanes get opposite random sides, or both get side -1 when either lane is disabled.
        int level;
        Lane.difficulty = (level = this.level) + 1 >> 1;
        Lane.setDuration(duration);
        int side = GameResources.getNextRandom() % 2;
        lanes[0] = new Lane();
        lanes[1] = new Lane();
        lanes[2] = new Lane();
        lanes[0].side = side;
        lanes[2].side = 1 - side;
        if (!laneEnabled[0] || !laneEnabled[2]) {
            lanes[0].side = -1;
            lanes[2].side = -1;
        }
        lanes[0].build();
        lanes[2].build();
        Lane center;
        (center = lanes[1]).itemTable = null;
        center.slotTable = null;
        center.bonusTable = null;
        int[] items = new int[100];
        int[] slots = new int[100];
        int[] bonuses = new int[100];
        for (int i3 = 99; i3 >= 0; i3--) {
            items[i3] = -1;
            slots[i3] = -1;
            bonuses[i3] = -1;
        }
        // The centre lane has 100 positions and only two items, both in slot 1: item 10 at
        // position 49 with bonus 6, and item 9 at position 99 with bonus 7.
        items[99] = 9;
        items[49] = 10;
        slots[99] = 1;
        slots[49] = 1;
        bonuses[99] = 7;
        bonuses[49] = 6;
        center.itemTable = items;
        center.slotTable = slots;
        center.bonusTable = bonuses;
        center.length = 100;
    }

    /**
     * Any command on a Canvas ends the MIDlet. For the command labelled with exit label 1, it
     * first asks the platform to open the URL stored in an application property and waits two
     * seconds; if that throws, it still ends.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof Canvas) {
            if (command.getLabel().equals(Texts.exitLabels[1])) {
                try {
                    midlet.platformRequest(midlet.getAppProperty("vakadownload"));
                    Thread.sleep(2000L);
                    midlet.notifyDestroyed();
                    return;
                } catch (Exception e) {
                }
            }
            midlet.notifyDestroyed();
        }
    }

    private void openShop() {
        GameResources.snapshotImageKeys();
    }

    private void reloadScene() {
        loading = true;
        GameResources.restoreImageCache(this);
    }

    /**
     * Starts a fresh run with the starting inventory (16 film, one life, full health, 3 shields,
     * one repair kit and one treat) and erases the save. It then waits in gameState 2 until key -7
     * starts loading.
     */
    private void startNewGame() {
        GameResources.clearImageCache();
        platform.stopSound();
        GameResources.buildHomeScreen(true);
        level = 1;
        GameState.sick = false;
        GameState.impaired = false;
        GameState.tool = 0;
        GameState.shieldActive = false;
        GameState.film = 16;
        GameState.lives = 1;
        GameState.health = 100;
        GameState.lensLevel = 0;
        GameState.shields = 3;
        GameState.repairKits = 1;
        GameState.treats = 1;
        highScores.writeRecord(0, new byte[1]);
        hasSave = false;
        money = 0;
        fame = 0;
        gameState = 2;
        startTime = System.currentTimeMillis();
        renderer.setState(4);
        running = true;
        paused = false;
    }

    /**
     * Sets the renderer's list bounds to cover the whole menu. The first visible entry is kept
     * when the current menuId is 8, and callers that switch menus call this before changing
     * menuId.
     */
    private void resetMenuList() {
        GameScreen2.totalItems = menuItems.length;
        GameScreen2.maxIndex = menuItems.length - 1;
        GameScreen2.minIndex = 0;
        if (menuId != 8) {
            GameScreen2.firstVisible = 0;
        }
    }
}
