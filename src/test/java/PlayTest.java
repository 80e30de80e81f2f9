import static org.junit.Assert.*;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

/** Jobs 5, 6, 13, 13a-13d: new game, intro, moving, aiming, photos, tools. */
public class PlayTest {
    Phone p;

    /**
     * Names starting with a capital letter are taken as a full path; anything else is read as a
     * field of GameScreen.instance.
     */
    int i(String f) { return p.i(Character.isUpperCase(f.charAt(0)) ? f : "GameScreen.instance." + f); }
    int g(String f) { return p.i("GameState." + f); }
    Object o(String f) { return p.get("GameScreen.instance." + f); }
    String[] t(String f) { return (String[]) p.get("Texts." + f); }
    /**
     * Reads a public field by reflection: a boolean gives 1 or 0, and anything else is cast to
     * Integer, so other field types throw.
     */
    static int f(Object o, String f) throws Exception { Object v = o.getClass().getField(f).get(o); return v instanceof Boolean ? (Boolean) v ? 1 : 0 : (Integer) v; }

    /** (Start and pick the language,) main menu, New game; the intro is left running. */
    void newGame() throws Exception {
        // Only the first call starts the phone and answers the first-start prompts. A later call,
        // such as after a game over, reuses the running phone from its menu.
        if (p == null) {
            p = Phone.start("MIDlet-Name: Paparazzo", "MIDlet-Version: 1.0.0");
            p.press(-5, -5);
        }
        // Wait for the main menu (gameState 1). Then -5 starts the intro (gameState 2, renderer
        // state 4).
        assertTrue(p.until("GameScreen.instance.gameState", 1, 50));
        p.press(-5);
        assertEquals(2, i("gameState"));
        assertEquals(4, i("renderer.state"));
    }

    /** New game with the intro skipped, up to play in level 1 (or the level the cheat reaches). */
    void play(int level) throws Exception {
        newGame();
        // -7 skips the intro straight to loading (gameState 3).
        p.press(-7);
        assertEquals(3, i("gameState"));
        for (int l = 1; l <= level; l++) {
            assertTrue(p.until("GameScreen.instance.gameState", 4, 300));
            assertTrue(p.until("GameScreen.instance.renderer.state", 3, 100));
            // Star, pound, star, pound, then digits: the level-skip cheat. It runs only between
            // levels, so the last loop only waits for play.
            if (l < level) p.press(42, 35, 42, 35, 49, 51, 52, 56);
        }
        assertEquals(level, i("level"));
    }

    @After public void end() {
        if (p != null) {
            // Any error the phone logged during the test fails it here.
            assertEquals("[]", p.errors.toString());
            p.stop();
        }
    }

    static int nonWhite(BufferedImage im) {
        int n = 0;
        // Counts non-white pixels in a 150 x 70 box, so at most 10500.
        for (int x = 75; x < 225; x++) for (int y = 60; y < 130; y++) if ((im.getRGB(x, y) & 0xffffff) != 0xffffff) n++;
        return n;
    }

    @Test public void newGameShowsIntroLoadingBannerThenPlay() throws Exception {
        newGame();
        // These keys leave the intro running: it is still gameState 2 afterwards.
        p.press(-5, 53, -6);
        assertEquals(2, i("gameState"));
        assertTrue(p.until("GameScreen.instance.renderer.animPhase", 1, 60));
        int first = nonWhite(p.screen());
        assertTrue(p.until("GameScreen.instance.renderer.animPhase", 2, 60));
        int second = nonWhite(p.screen());
        // Two intro phases must both draw something small in the box, and must differ.
        assertTrue(first > 0 && second > 0 && first < 3000 && second < 3000 && first != second);
        assertTrue(p.until("GameScreen.instance.renderer.animPhase", 5, 60));
        assertNotEquals(0xffffff, p.screen().getRGB(200, 120) & 0xffffff);
        assertTrue(p.until("GameScreen.instance.gameState", 3, 60));
        assertEquals(1, i("loading"));
        assertTrue(p.until("GameScreen.instance.loading", 0, 100));
        assertEquals(5, i("renderer.state"));
        assertEquals(t("tipTexts")[0] + " " + t("statusTexts")[0], o("caption"));
        assertTrue(p.until("GameScreen.instance.gameState", 4, 40));
        assertEquals(3, i("renderer.state"));
        assertEquals(1, i("level"));
        assertEquals(4, g("playerCell"));
        int[] start = {g("film"), g("health"), g("shields"), g("repairKits"), g("treats"), g("tool"), i("money"), i("fame")};
        assertArrayEquals(new int[] {16, 100, 3, 1, 1, 0, 0, 0}, start);
    }

    /** True when the viewfinder frame is drawn at its corner. */
    boolean viewfinder() { return (p.screen().getRGB(80, 62) & 0xffffff) == 0; }

    @Test public void moveOnTheGridAimFollowsAndCyclesAtTheEdge() throws Exception {
        play(1);
        int[] xs = (int[]) o("board.xs"), ys = (int[]) o("board.ys");
        // key, cell reached; level 1 has no left building, so cells 3 and 6 (like 4 and 7) cannot aim
        int[][] steps = {{50, 1}, {-1, 1}, {-3, 0}, {54, 1}, {-4, 2}, {56, 5}, {-2, 8}, {52, 7}, {-1, 4}, {-3, 3}, {56, 6}, {-3, 6}};
        for (int[] s : steps) {
            p.press(s[0]);
            int c = g("playerCell");
            assertEquals(s[1], c);
            assertEquals(c, ((int[]) o("board.cells"))[0]);
            assertEquals(xs[c], g("playerX"));
            assertEquals(ys[c], g("playerY"));
            // Aiming works only from the right column (cell % 3 == 2) or from top-row cells 0 and
            // 1. Elsewhere aimCell is -1 and no viewfinder is drawn.
            assertEquals(c % 3 == 2 || c < 2 ? c : -1, g("aimCell"));
            assertEquals(g("aimCell") >= 0, viewfinder());
        }
        // Right, right, up, up from cell 6 leads to cell 2; walls keep the extra presses from
        // moving further.
        p.press(54, 54, -1, -1);
        assertEquals(2, g("playerCell"));
        p.press(56);
        int first = g("aimSlot");
        assertEquals(2, g("aimLane"));
        int seen = 0;
        // At the right edge, each further right press stays on cell 5 and steps aimSlot through
        // the lane's slots.
        for (int k = 0; k < 3; k++) {
            seen |= 1 << g("aimSlot");
            p.press(-4);
            assertEquals(5, g("playerCell"));
        }
        // Lane 2 holds slots 1, 4 and 7; three presses visit each once and wrap back to the first.
        assertEquals(1 << 1 | 1 << 4 | 1 << 7, seen);
        assertEquals(first, g("aimSlot"));
    }

    /** Walks the right column until the camera locks on the figure in a window (level 1 shows one at a time). */
    void aimAtFigure() {
        for (int k = 0; g("targetIndex") < 0; k++) {
            assertTrue(k < 30);
            // Sweeps the column: right first, then down, up, up, down, down and so on around the
            // starting row.
            p.press(k == 0 ? -4 : k % 4 == 1 || k % 4 == 0 ? -2 : -1);
            // Two frames let the lock-on update before targetIndex is read again.
            p.waitFrames(2);
        }
    }

    Object item(int n) { return ((Object[]) p.get("GameResources.items"))[n]; }

    /** The score a photo should get from how far its subject is from the viewfinder centre, its value, bonus and film. */
    int score(int[] ph) throws Exception {
        // Focus falls by 100/36 per pixel of the larger offset from (98, 48). For example, an
        // offset of 9 gives 25, so focus is 75.
        int focus = 100 - Math.min(100, Math.max(Math.abs(ph[2] - 98), Math.abs(ph[3] - 48)) * 100 / 36);
        // With focus 75 and an item value of 20: (75 + 10) * 20 / 100 = 17. The bonus is 2 for
        // ph[6] from 0 to 5, 3 above, and none when negative.
        int value = (focus + 10) * f(item(ph[4]), "value") / 100, b = ph[6] < 0 ? 0 : ph[6] <= 5 ? 2 : 3;
        // With bonus 2: 17 * 12 / 10 + 2 = 22. The shift clears the lowest bit, so an odd 17
        // without bonus gives 16. The result is then multiplied by the film cost.
        return ((b > 0 ? value * (10 + b) / 10 + b : value) >> 1 << 1) * ph[1];
    }

    int[] photo(int n) { return ((int[][]) o("photoLog"))[n]; }

    @Test public void photoScoresByCentringCountsUpAndTheSubjectThrowsBack() throws Exception {
        play(1);
        aimAtFigure();
        p.press(53, -5);
        assertEquals(15, g("film"));
        assertEquals(1, i("photoCount"));
        // score, film cost, x, y, subject, angle, bonus
        int[] ph = photo(0);
        Object subject = item(ph[4]);
        int score = score(ph);
        assertTrue(score > 0);
        assertEquals(score, ph[0]);
        assertEquals(t("photoComments")[ph[4]], o("commentText.text"));
        // Money counts up over frames to 29 times the score, so it must not be there yet.
        assertTrue(i("money") < score * 29);
        assertTrue(p.until("GameScreen.instance.money", score * 29, 40));
        assertEquals(score, i("fame"));
        Object shot = ((Object[]) o("shots"))[0];
        assertEquals(g("playerCell"), f(shot, "targetCell"));
        // The subject's throw-back costs exactly its damage value in health.
        assertTrue(p.until("GameState.health", 100 - f(subject, "damage"), 40));
        // with money for it (cheat) a photo says a better lens is affordable; with lens 1 a photo uses 2 film and counts double
        p.press(42, 35, 42, 35, 51);
        aimAtFigure();
        p.press(53);
        assertEquals(t("warningTexts")[4], o("hintText.text"));
        p.press(-7, -5);
        assertEquals(1, i("overlay"));
        p.press(-5, -7);
        assertEquals(1, g("lensLevel"));
        aimAtFigure();
        // Frames waited before shooting again.
        p.waitFrames(20);
        p.press(53);
        ph = photo(2);
        assertEquals(2, ph[1]);
        // 15 - 1 - 2: the hinted shot also used one film, and the lens-1 shot used two.
        assertEquals(12, g("film"));
        assertEquals(score(ph), ph[0]);
        p.set("GameState.film", 1); // stands for the many photos a player takes to use up the film
        p.waitFrames(21);
        // With lens 1 a shot needs 2 film, so with 1 left it is refused: no photo is logged, film
        // stays, and the out-of-film warning shows.
        p.press(53);
        assertEquals(3, i("photoCount"));
        assertEquals(1, g("film"));
        assertEquals(t("warningTexts")[0], o("hintText.text"));
    }

    /** Pixels of the orange tool name shown under the viewfinder after a switch. */
    int toolLabel() {
        BufferedImage im = p.screen();
        int n = 0;
        for (int x = 0; x < 240; x++) for (int y = 145; y < 170; y++) if ((im.getRGB(x, y) & 0xffffff) == 0xff9900) n++;
        return n;
    }

    void hint(int tool) {
        assertEquals(t("warningTexts")[tool], o("hintText.text"));
        assertEquals(0, g("tool"));
    }

    @Test public void zeroSwitchesToolsAndEachIsUsedUntilNoneIsLeft() throws Exception {
        play(1);
        aimAtFigure();
        assertEquals(0, toolLabel());
        // From the camera, the 0 key steps through tools in the order 3, 1, 2, then back to 0.
        for (int tool : new int[] {3, 1, 2, 0}) {
            p.press(48);
            assertEquals(tool, g("tool"));
            assertTrue(toolLabel() > 0);
        }
        // The orange tool name is gone 40 frames after the last switch.
        p.waitFrames(40);
        assertEquals(0, toolLabel());
        // the shield takes the figure's throw-back instead of the player, once per charge
        for (int k = 2; k >= 0; k--) {
            // Each round waits until no throw-back is in flight, so the shield catches the next
            // one.
            assertTrue(p.until("GameScreen.instance.activeShots", 0, 20));
            // Shoot, switch to the shield (tool 1) and raise it.
            p.press(53, 48, 48, 53);
            assertEquals(1, g("shieldActive"));
            assertTrue(p.until("GameState.shields", k, 40));
            assertEquals(100, g("health"));
            // Back to tool 0 for the next round.
            p.press(48, 48);
        }
        assertEquals(0, g("shieldActive"));
        // With no shields left, using the shield shows warning 1 and the tool drops back to 0.
        p.press(48, 48, 53);
        assertEquals(t("warningTexts")[1], o("hintText.text"));
        // a treat lands on the next cell towards the centre; the tool goes back to the camera
        p.press(48, 53);
        assertEquals(0, g("treats"));
        // The treat is placed one cell left of the player, in treatCells[2].
        assertEquals(g("playerCell") - 1, ((int[]) p.get("GameState.treatCells"))[2]);
        assertEquals(0, g("tool"));
        p.press(48, 48, 48, 53);
        hint(2);
        p.set("GameState.impaired", true); // stands for a rare hit by an object that breaks the camera
        p.press(48, 53);
        // The repair kit clears impaired and is used up.
        assertEquals(0, g("impaired"));
        assertEquals(0, g("repairKits"));
        assertEquals(0, g("tool"));
        p.press(48, 53);
        hint(3);
    }

    @Test public void aDogInTheWayBlocksAndComplainsAndATreatLuresIt() throws Exception {
        play(2);
        Object dog = ((Object[]) o("sprites"))[0];
        // level 2 has one dog, roaming the left column: when it has just sat down, walk the middle column next to it and push into it
        for (int k = 0; g("firstBumpTime") < 0; k++) {
            assertTrue(k < 400);
            int c = f(dog, "cell"), pc = g("playerCell");
            // Push only within 20 ticks of the dog settling in the left column; otherwise wait a
            // frame.
            if (c < 0 || c % 3 != 0 || i("tick") - f(dog, "stateTime") > 20) p.waitFrames(1);
            else p.press(c + 1 < pc ? 50 : c + 1 > pc ? 56 : -3);
        }
        int cell = f(dog, "cell");
        assertEquals(cell + 1, g("playerCell"));
        assertEquals("@#$%", o("emoteText.text"));
        assertEquals(t("warningTexts")[6], o("hintText.text"));
        assertEquals(f(dog, "bumpTime"), g("bumpTime"));
        // A second push keeps the player in place without a new complaint (bumpTime unchanged) and
        // clears the hint.
        p.press(52);
        assertEquals(cell + 1, g("playerCell"));
        assertEquals(f(dog, "bumpTime"), g("bumpTime"));
        // Tool 0 to 3 is the treat; it is thrown onto the dog's cell and eaten.
        assertEquals("", o("hintText.text"));
        p.press(48, 48, 48, 53);
        assertEquals(cell, ((int[]) p.get("GameState.treatCells"))[2]);
        assertTrue(p.until("GameState.treatCount", 0, 100));
        assertEquals("^_^", o("emoteText.text"));
        assertTrue(f(dog, "treatTime") > 0);
    }

    @Test public void aDogWalkingIntoThePhotographersCellStaysOnTheStreet() throws Exception {
        play(2);
        Object dog = ((Object[]) o("sprites"))[0];
        int c;
        for (int k = 0; ; k++) {
            assertTrue(k < 600);
            c = f(dog, "targetCell");
            int pc = g("playerCell");
            // Act only while the dog has just started a sideways move into the left column, with
            // the player beside its target.
            if (c < 0 || c % 3 != 0) p.waitFrames(1);
            else if (c + 1 != pc) p.press(c + 1 < pc ? 50 : 56);
            else if (f(dog, "moving") == 1 && f(dog, "dx") != 0 && i("tick") - f(dog, "stateTime") < 15) break;
            else p.waitFrames(1);
        }
        // step into the cell the dog heads for and shoot at once, as a quick player does (both keys before the next tick)
        p.sync(() -> { p.da().keyPressed(52); p.da().keyPressed(53); return null; });
        assertEquals(c, g("playerCell"));
        assertEquals(1, i("photoCount"));
        // For 20 frames the dog stays inside the street area x 0 to 240, y 200 to 340, and is not
        // pushed off by the player.
        for (int k = 0; k < 20; k++) {
            p.waitFrames(1);
            assertTrue(f(dog, "x") > 0 && f(dog, "x") < 240 && f(dog, "y") > 200 && f(dog, "y") < 340);
        }
    }

    @Test public void theCelebrityIsAimedFromTheTopRowWhileInReach() throws Exception {
        play(6);
        p.press(50);
        // At 20 ticks a second, the tick jumps straight to the celebrity's entrance time.
        p.set("GameScreen.instance.tick", 39 * 20); // stands for the 39 s a player waits for the first celebrity of level 6
        assertTrue(p.until("GameScreen.instance.celebrityIndex", 10, 40));
        assertEquals(-1, g("targetIndex"));
        assertTrue(p.until("GameState.targetIndex", 10, 100));
        assertEquals(1, g("celebrityInReach"));
        assertEquals(1, g("aimLane"));
        assertTrue(viewfinder());
        p.press(53);
        int[] ph = photo(0);
        assertEquals(10, ph[4]);
        assertTrue(ph[0] > 0);
    }

    @Test public void aNewGameAfterAGameOverStartsWithoutTheOldAilments() throws Exception {
        play(1);
        p.press(48, 48, 53);
        assertEquals(1, g("tool"));
        assertEquals(1, g("shieldActive"));
        p.set("GameState.sick", true); // stands for stepping into a dog's mess (levels 4 on)
        p.set("GameState.impaired", true); // and for a hit that broke the camera
        p.set("GameState.health", 4); // and for the hits that brought health this low
        // Low health ends the game (gameState 7), then it returns to the menu (gameState 1).
        assertTrue(p.until("GameScreen.instance.gameState", 7, 40));
        assertTrue(p.until("GameScreen.instance.gameState", 1, 200));
        // Reuses the same phone, so any leftover state from the first game would show here.
        play(1);
        assertEquals(0, g("sick") + g("impaired") + g("tool") + g("shieldActive"));
        p.waitFrames(30);
        // Health is back to 100 after the start of the new game.
        assertEquals(100, g("health"));
    }
}
