/*
 * Checks the menus end to end in the emulator. Each test starts the MIDlet with chosen JAD lines,
 * presses keys, and compares menu ids, selections, item labels, soft-key labels and pixels with
 * the expected result. Settings and saved levels are checked across restarts, which keep the
 * record store. Exits are checked by waiting for the MIDlet to be gone.
 */
import static org.junit.Assert.*;
import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Phone p;

    private int i(String f) {
        return p.i("GameScreen.instance." + f);
    }

    private String[] items() {
        return (String[]) p.get("GameScreen.instance.menuItems");
    }

    /** Starts with the JAD lines (name and version by default), picks English and skips the title splash. */
    private void start(String... jad) throws Exception {
        // More than one argument replaces the JAD. Zero or one argument keeps the default name and
        // version and adds that line, or an empty line.
        p = jad.length > 1 ? Phone.start(jad) : Phone.start("MIDlet-Name: Paparazzo", "MIDlet-Version: 1.0.0", jad.length > 0 ? jad[0] : "");
        p.waitFrames(3);
        // The first fire picks the language and the second skips the title splash.
        p.press(-5, -5);
        assertEquals(1, i("gameState"));
        assertEquals(0, i("menuId"));
    }

    private void newGame() {
        // Without a saved game, up stops at New game at index 1. Fire starts it, the right soft
        // key skips the intro, and the left soft key goes back to the menu once play runs.
        p.press(-1, -1, -1, -1, -1, -5, -7);
        assertTrue(p.until("GameScreen.instance.renderer.state", 3, 200));
        p.press(-6);
    }

    private boolean ink(int x0, int y0, int x1, int y1) {
        java.awt.image.BufferedImage s = p.screen();
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if ((s.getRGB(x, y) & 0xFFFFFF) != 0) return true;
        return false;
    }

    /** A key that ends the MIDlet (pressed without Phone.press, which needs the display afterwards). */
    private void bye(int key) {
        p.da().keyPressed(key);
        // Waits up to 20 frames for the MIDlet to report itself gone.
        for (int k = 0; k < 20 && !p.exited(); k++) p.waitFrames(1);
        assertTrue(p.exited());
    }

    @After public void end() {
        assertEquals("[]", p.errors.toString());
        p.stop();
    }

    @Test public void mainMenuShowsContinueOnlyWithAGame() throws Exception {
        start();
        // Index 0 stays an empty label until a game exists, so up from New game stays at 1 and six
        // downs stop at About.
        assertArrayEquals(new String[] {"", "New game", "High scores", "Options", "Help", "About"}, items());
        p.press(-1);
        assertEquals(1, i("selection"));
        p.press(-2, -2, -2, -2, -2, -2);
        assertEquals(5, i("selection"));
        assertEquals("Exit", p.get("GameScreen.instance.rightCommand.label"));
        p.press(-6);
        assertEquals(1, i("gameState"));
        newGame();
        assertEquals("Continue", items()[0]);
        // From Continue, three downs reach Options. One more down reaches the music entry, two
        // fires switch music off and back on, and the right soft key goes back.
        p.press(-2, -2, -2, -5, -2, -5, -5, -7);
        p.waitFrames(2);
        assertNotNull(p.get("GameScreen.instance.platform.player"));
        p.press(-1, -1, -1, -1);
        assertEquals(0, i("selection"));
        p.press(-5);
        assertEquals(4, i("gameState"));
        assertNull(p.get("GameScreen.instance.platform.player"));
    }

    @Test public void exitAsksThenNoReturnsAndYesSavesTheLevelAndCloses() throws Exception {
        start();
        newGame();
        p.press(-7);
        assertEquals(10, i("gameState"));
        assertEquals(12, i("renderer.state"));
        // The dialog draws text across the middle and labels in both bottom corners, but leaves
        // the bottom centre empty.
        assertTrue(ink(0, 150, 240, 170) && ink(0, 300, 40, 320) && ink(200, 300, 240, 320) && !ink(60, 290, 180, 320));
        p.press(-7);
        assertEquals(1, i("gameState"));
        // Back on the menu, the right soft key asks again and the left one confirms and ends the
        // MIDlet.
        p.press(-7);
        bye(-6);
        p.restart();
        p.press(-5);
        assertEquals("Continue", items()[0]);
        assertEquals(0, i("selection"));
        p.press(-5);
        assertEquals(4, i("gameState"));
        assertEquals(1, i("level"));
    }

    @Test public void optionsChangeLanguageMusicVibrationAndKeepThem() throws Exception {
        start();
        p.press(-2, -2, -5);
        assertArrayEquals(new String[] {"Language", "Music: on", "Vibration: on"}, items());
        p.press(-2, -5);
        assertEquals("Music: off", items()[1]);
        assertNull(p.get("GameScreen.instance.platform.player"));
        p.press(-5);
        p.waitFrames(2);
        assertNotNull(p.get("GameScreen.instance.platform.player"));
        p.press(-5, -2, -5);
        assertArrayEquals(new String[] {"Language", "Music: off", "Vibration: off"}, items());
        assertNull(p.get("GameScreen.instance.platform.player"));
        // Up twice reaches Language, and the entry four steps down from the first language gives
        // the Italian labels.
        p.press(-1, -1, -5, -2, -2, -2, -2, -5);
        assertArrayEquals(new String[] {"Lingua", "Musica: no", "Vibrazione: no"}, items());
        assertEquals("Indietro", p.get("GameScreen.instance.rightCommand.label"));
        p.press(-7);
        assertEquals("Nuova partita", items()[1]);
        p.restart();
        p.waitFrames(3);
        assertNull(p.get("GameScreen.instance.platform.player"));
        // Language, music and vibration all survive the restart, and one fire now reaches the
        // Italian menu.
        assertEquals(0, i("musicEnabled") + i("vibrationEnabled"));
        p.press(-5);
        assertEquals("Nuova partita", items()[1]);
    }

    @Test public void helpPagesScrollToTheirLastLineAndBackLeadsHome() throws Exception {
        start();
        p.press(-2, -2, -2, -5);
        String[] topics = items();
        assertArrayEquals(new String[] {"Controls", "Photos and fame", "Shop and home", "Dangers"}, topics);
        for (int t = 0; t < 4; t++) {
            p.press(-5);
            assertEquals(topics[t], p.get("GameScreen.instance.title"));
            for (int k = 0; k < 40 && (k == 0 || i("scroll") < i("maxScroll")); k++) p.press(-2);
            assertEquals(i("maxScroll"), i("scroll"));
            int h = p.i("GameScreen2.defaultFontHeight");
            // y is the top of the last line: a header of h + 4 plus one row for each line still
            // below the scroll. For example, h = 16, 20 lines and scroll 12 give 16 + 4 + 6 * 16 =
            // 116.
            int y = h + 4 + (i("lineCount") - 2 - i("scroll")) * h;
            assertTrue("last line drawn", y + h < 290);
            assertTrue(ink(0, y, 236, y + h));
            p.press(-1);
            // Up moves the scroll one line back, never below 0.
            assertEquals(Math.max(0, i("maxScroll") - 1), i("scroll"));
            p.press(-7);
            assertEquals(5, i("menuId"));
            p.press(-2);
        }
        p.press(-7);
        assertEquals(0, i("menuId"));
        assertEquals(4, i("selection"));
    }

    @Test public void aboutShowsNameAndVersionFromTheJad() throws Exception {
        start("MIDlet-Name: Snapshot", "MIDlet-Version: 2.3");
        p.press(-2, -2, -2, -2, -5);
        assertEquals(3, i("menuId"));
        assertEquals("About", p.get("GameScreen.instance.title"));
        String text = new String((char[]) p.get("GameScreen.instance.textChars"));
        assertTrue(text, text.startsWith("Snapshot v2.3 \u00a92005 Studio www.studio.example"));
        p.press(-7);
        assertEquals(5, i("selection"));
    }

    @Test public void highScoresShowFiveDefaultEntries() throws Exception {
        start();
        p.press(-2, -5);
        assertEquals(1, i("menuId"));
        assertEquals("High scores", p.get("GameScreen.instance.title"));
        String[][] s = (String[][]) p.get("GameScreen.instance.scores");
        assertEquals(5, s.length);
        for (int k = 0; k < 5; k++) {
            assertEquals("0000000", s[k][1]);
            // Each default row has a zero score padded to seven digits and a name ending in its
            // rank.
            assertTrue(s[k][0].endsWith(" " + (k + 1)));
        }
        p.press(-7);
        assertEquals(2, i("selection"));
    }

    @Test public void moreGamesRequestsTheJadUrl() throws Exception {
        start("vakadownload: http://games.example/more");
        // The JAD download key adds a seventh item, and seven downs stop on it.
        assertEquals("More games", items()[6]);
        p.press(-2, -2, -2, -2, -2, -2, -2);
        assertEquals(6, i("selection"));
        p.press(-5);
        assertEquals("[http://games.example/more]", p.urls.toString());
    }

    @Test public void exitShowsTheEndingFromTheJadOnlyWhenSet() throws Exception {
        start("Ending-Text: See you soon");
        p.press(-7, -6);
        // With Ending-Text set, Yes shows state 13 with the text drawn mid-screen until fire
        // closes the MIDlet.
        assertEquals(13, i("renderer.state"));
        assertEquals("See you soon", p.get("GameScreen2.messageText"));
        assertTrue(ink(0, 140, 240, 180));
        bye(-5);
        start("Ending-Image: /splash.png");
        p.press(-7, -6);
        assertNotNull(p.get("GameScreen2.backgroundImage"));
        bye(-5);
        start();
        p.press(-7);
        bye(-6);
    }
}
