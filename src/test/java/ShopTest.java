/*
 * Drives the game through the Phone harness to check the pause menu, the shop and the home
 * services. Each test starts a game with play(), opens an overlay through the pause menu with
 * open(), then presses keys and asserts fields read by path, screen pixels and the caption.
 * Purchases are checked through buy() or heal(), whose expected money amounts assume cash() was
 * pressed the shown number of times. end() fails a test if the harness recorded any error, then
 * stops it.
 */
import static org.junit.Assert.*;
import org.junit.*;
import java.util.Arrays;

public class ShopTest {
    static final String G = "GameScreen.instance.", S = "GameState.";
    Phone p;

    /**
     * Bare names are read under the game screen instance; names already beginning with S are used
     * as full game-state paths.
     */
    int i(String f) { return p.i(f.startsWith(S) ? f : G + f); }

    int px(int x, int y) { return p.screen().getRGB(x, y) & 0xffffff; }

    /**
     * Bottom 20 rows of the 240-pixel-wide screen, from y 300, as one array, so two frames can be
     * compared for the scrolling caption.
     */
    int[] band() { return p.screen().getRGB(0, 300, 240, 20, null, 0, 240); }

    String caption() { return (String) p.get(G + "caption"); }

    String text(String f) { return (String) p.get("Texts." + f); }

    String text(String f, int k) { return ((String[]) p.get("Texts." + f))[k]; }

    /**
     * Cheat key sequence. The expected amounts below follow from each call adding 5000 to money,
     * e.g. 5000 minus the 3000 lens leaves 2000.
     */
    void cash() { p.press(42, 35, 42, 35, 51); }

    /** New game from a fresh start, intro skipped, until the level is playing. */
    void play() throws Exception {
        p = Phone.start("MIDlet-Name: Paparazzo", "MIDlet-Version: 1.0.0");
        // The do-while presses Enter before its first check, so a fresh start's language prompt is
        // answered too; it stops at the title menu, gameState 1.
        do p.press(-5); while (i("gameState") != 1);
        p.press(-5, -7);
        assertTrue(p.until(G + "renderer.state", 3, 300));
        p.waitFrames(2);
    }

    /** Pause menu, cursor down n times, Enter. */
    void open(int n) {
        p.press(-7);
        for (int k = 0; k < n; k++) p.press(-2);
        p.press(-5);
    }

    @After public void end() {
        assertEquals("[]", p.errors.toString());
        p.stop();
    }

    @Test public void pauseMenuOpensShopsAndLeaves() throws Exception {
        play();
        p.press(-7);
        // Pausing freezes tick, so it must still equal the value read right after the pause key.
        int t = i("tick");
        p.waitFrames(10);
        assertEquals(1, i("paused"));
        assertEquals(t, i("tick"));
        assertEquals(1, i("pauseSelection"));
        assertEquals(0xffffff, px(121, 300)); // cursor on Shop (bottom line)
        // Selection toggles between 1 and 2 in both directions, wrapping at each end.
        int[] down = {2, 1, 2}, up = {1, 2, 1};
        for (int k = 0; k < 3; k++) {
            p.press(-2);
            assertEquals(down[k], i("pauseSelection"));
        }
        assertEquals(0xffffff, px(121, 280)); // cursor on Home
        for (int k = 0; k < 3; k++) {
            p.press(-1);
            assertEquals(up[k], i("pauseSelection"));
        }
        p.press(-7);
        assertEquals(0, i("paused"));
        p.waitFrames(5);
        assertTrue(i("tick") > t);
        // n 0 opens overlay 1 (the shop) and n 1 overlay 2 (home); each freezes tick until -7
        // closes it.
        for (int n = 0; n < 2; n++) {
            open(n);
            assertEquals(n + 1, i("overlay"));
            t = i("tick");
            p.waitFrames(5);
            assertEquals(t, i("tick"));
            p.press(-7);
            assertEquals(0, i("overlay"));
            assertEquals(0, i("loading"));
            p.waitFrames(5);
            assertTrue(i("tick") > t);
            assertEquals(0xffffff, px(121, 200)); // street drawn again
        }
        // Pause again and -6 leaves to the title menu, where level reads 1.
        p.press(-7, -6);
        assertEquals(1, i("gameState"));
        assertEquals(2, i("renderer.state"));
        assertEquals(1, i("level"));
    }

    /** Moves with key (0: stay), Enter; checks the count, the money and the message (null: bought). */
    void buy(int key, String field, int count, int money, String msg) {
        if (key != 0) p.press(key);
        p.press(-5);
        // field doubles as the assertion message, so a failure names the counter.
        assertEquals(field, count, i(S + field));
        assertEquals(money, i("money"));
        assertEquals(text(msg == null ? "boughtText" : msg), caption());
    }

    @Test public void shopUpgrades() throws Exception {
        play();
        cash();
        open(0);
        assertEquals(0, i(S + "shopColumn") + i(S + "shopRow"));
        assertEquals(0x535353, px(100, 288)); // shop counter drawn
        buy(0, "lensLevel", 1, 2000, null);
        p.waitFrames(2);
        assertEquals(0x2e2e2e, px(100, 250)); // message box
        // Moving right to lens 2 with 2000 left is refused and nothing changes.
        buy(-4, "lensLevel", 1, 2000, "noMoneyText");
        cash();
        // The cursor is still on lens 2 and 7000 would cover it, yet it is refused.
        buy(0, "lensLevel", 1, 7000, "alreadyOwnedText"); // one lens a visit
        // Repair kits cost 300 each and stop at 3; shields below cost 100 each.
        buy(-2, "repairKits", 2, 6700, null);
        buy(0, "repairKits", 3, 6400, null);
        buy(0, "repairKits", 3, 6400, "maxedText");
        buy(-2, "shields", 4, 6300, null);
        buy(-2, "shields", 5, 6200, null); // row stays at the bottom
        // Treats cost 500 each and stop at 3; film costs 500 to go from 16 to 24, its maximum.
        buy(-3, "treats", 2, 5700, null);
        buy(-3, "treats", 3, 5200, null); // column stays at the left
        buy(0, "treats", 3, 5200, "maxedText");
        buy(-1, "film", 24, 4700, null);
        buy(0, "film", 24, 4700, "maxedText");
        // Returns the cursor to lens 2 before closing, so the reopened shop starts there.
        p.press(-1, -1, -4, -7);
        assertEquals(0, i("overlay"));
        assertEquals(4700, i("money"));
        // Two cheats give 4700 + 10000 = 14700; lens 2 then costs 6000, leaving 8700.
        cash();
        cash();
        open(0);
        assertEquals(1, i(S + "shopColumn")); // cursor kept: lens 2
        assertEquals(0, i(S + "shopRow"));
        buy(0, "lensLevel", 2, 8700, null);
        buy(0, "lensLevel", 2, 8700, "alreadyOwnedText");
        buy(-3, "lensLevel", 2, 8700, "alreadyOwnedText");
        p.press(-7);
        assertEquals(8700, i("money"));
    }

    /** Home: Enter on the selected service; checks the message, health, money and level time taken. */
    void heal(int health, int money, int ticks, String msg) {
        // Overlays freeze tick, so the difference measured here is exactly the level time the
        // service used.
        int t = i("tick");
        p.press(-5);
        assertEquals(msg, caption());
        p.waitFrames(1);
        assertEquals(health, i(S + "health"));
        assertEquals(money, i("money"));
        assertEquals(ticks, i("tick") - t);
    }

    @Test public void homeServices() throws Exception {
        play();
        open(1);
        assertEquals(2, i("overlay"));
        int[] keys = {-4, -2, -3};
        for (int c = 0; c < 3; c++) {
            // The three keys visit columns 2, 1 and 0 in turn, each showing its header as caption.
            p.press(keys[c]);
            assertEquals(2 - c, i(S + "shopColumn"));
            assertEquals(text("headerTexts", 2 - c), caption());
        }
        int[] a = band();
        p.waitFrames(25);
        assertFalse(Arrays.equals(a, band())); // caption scrolls in the bottom band
        cash();
        cash();
        // health low and sick stand for being hit and stepping into dog mess
        p.set(S + "health", 40);
        p.set(S + "sick", true);
        // The service picked first heals from 40 to 100 for 5000 (10000 to 5000) and 400 ticks.
        heal(100, 5000, 400, text("healedText"));
        assertEquals(0, i(S + "purchaseType"));
        assertEquals(0xff9933, px(140, 313)); // health bar full (during the purchase scene)
        p.press(-4, -7); // locked while the purchase is shown
        assertEquals(0, i(S + "shopColumn"));
        // Waits for the purchase scene to end before selecting the next service.
        assertTrue(p.until(S + "purchaseType", -1, 60));
        p.set(S + "health", 40);
        p.press(-2);
        // This service costs 250 and 300 ticks and raises health from 40 to 90.
        heal(90, 4750, 300, text("healedText"));
        assertTrue(p.until(S + "purchaseType", -1, 60));
        p.press(-4);
        // The cure costs 100 and 80 ticks and clears sick.
        heal(100, 4650, 80, text("curedText"));
        assertEquals(0, i(S + "sick"));
        assertTrue(p.until(S + "purchaseType", -1, 60));
        int t = i("tick");
        p.press(-7);
        assertEquals(0, i("overlay"));
        p.waitFrames(5);
        assertTrue(i("tick") > t);
        open(1);
        assertEquals(2, i(S + "shopColumn")); // cursor kept
    }

    @Test public void homeRefusals() throws Exception {
        play();
        open(1);
        int[] keys = {-3, -2, -4};
        for (int c = 0; c < 3; c++) {
            p.press(keys[c]);
            // At full health and not sick, every service refuses with its own notNeededTexts
            // entry, costing no money or time.
            heal(100, 0, 0, text("notNeededTexts", c));
        }
        p.set(S + "health", 40); // hurt and sick, as after hits and dog mess
        p.set(S + "sick", true);
        for (int c = 0; c < 3; c++) {
            p.press(keys[c]);
            heal(40, 0, 0, text("noMoneyText"));
        }
        cash();
        // With 80 ticks left all three refuse, the 80-tick cure from homeServices included.
        p.set(G + "tick", i("levelTicks") - 80); // time nearly up
        for (int c = 0; c < 3; c++) {
            p.press(keys[c]);
            heal(40, 5000, 0, text("noTimeText"));
        }
    }
}
