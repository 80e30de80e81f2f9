/*
 * Drives whole levels through the phone emulator. Each test starts a game, jumps ahead with
 * star-hash cheat codes or by setting fields, then watches game fields, texts and screen pixels
 * for the result. Helpers poll one frame at a time up to a bound, so a missing event fails as a
 * timeout. Reflection reaches both static game fields and the fields of the objects they hold.
 */
import static org.junit.Assert.*;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import org.junit.*;

public class LevelTest {
    static final String G = "GameScreen.instance.";
    Phone p;

    int g(String f) { return p.i(G + f); }
    int s(String f) { return p.i("GameState." + f); }
    Object at(String f, int k) { return ((Object[]) p.get(G + f))[k]; }
    /**
     * Reads a public int field of any game object on the event thread, for example a figure's cell
     * or a shot's startTime.
     */
    int oi(Object o, String f) { return p.sync(() -> o.getClass().getField(f).getInt(o)); }
    String text(String f) { return (String) p.get(G + f + ".text"); }
    String texts(String f, int k) { return ((String[]) p.get("Texts." + f))[k]; }

    /**
     * Checks c before each frame and fails with "timeout" once n frames pass without it holding.
     */
    void on(BooleanSupplier c, int n) {
        for (int k = 0; !c.getAsBoolean(); k++) {
            assertTrue("timeout", k < n);
            p.waitFrames(1);
        }
    }

    void w(String f, int v, int n) { assertTrue(f + "=" + v, p.until(G + f, v, n)); }

    /** English, skip the splash, New game, skip the intro: level 1 in play. */
    void play() throws Exception {
        p = Phone.start("MIDlet-Name: Paparazzo", "MIDlet-Version: 1.0.0");
        p.press(-5);
        w("gameState", 0, 50);
        p.press(-5);
        w("gameState", 1, 50);
        p.press(-5);
        w("gameState", 2, 50);
        p.press(-7);
        w("renderer.state", 3, 200);
    }

    /**
     * Every cheat starts with star, hash, star, hash; the digits that follow pick the effect.
     */
    void cheat(int... k) {
        p.press(42, 35, 42, 35);
        p.press(k);
    }

    void next(int n) {
        while (n-- > 0) cheat(49, 51, 52, 56);
        w("renderer.state", 3, 100);
    }

    void go(int c) {
        on(() -> {
            int pc = s("playerCell");
            if (pc != c) {
                // Columns first, then rows: cell c sits in column c % 3. From cell 5 to cell 0 the
                // player goes left twice, to 4 and then 3, and then up once.
                p.press(c % 3 < pc % 3 ? -3 : c % 3 > pc % 3 ? -4 : c < pc ? -1 : -2);
                if (s("playerCell") == pc) p.waitFrames(25);  // a dog in the way
            }
            return pc == c;
        }, 30);
    }

    void put(Object o, String f, int v) {
        p.sync(() -> {
            java.lang.reflect.Field x = o.getClass().getField(f);
            x.setAccessible(true);
            x.setInt(o, v);
            return null;
        });
    }

    /** Waits until a figure throws at the player: shots[0] flies to the player's cell. */
    Object volley() {
        // Remembers the last throw time and waits up to 300 frames for a new one.
        int v = s("volleyTime");
        on(() -> s("volleyTime") != v, 300);
        return at("shots", 0);
    }

    void hit() {
        int t = s("hitTime");
        on(() -> s("hitTime") != t, 80);
    }

    int count(int rgb, int y0, int y1) {
        BufferedImage im = p.screen();
        int n = 0;
        // Counts exact colour matches across the full 240-pixel width, from row y0 inclusive to y1
        // exclusive.
        for (int y = y0; y < y1; y++) for (int x = 0; x < 240; x++) if ((im.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    int bar() { return count(0xff9933, 312, 313); }  // health bar, 56 px at full health

    int banner() { return count(0xff9900, 0, 320); }  // orange banner text

    @After public void end() {
        assertEquals("[]", p.errors.toString());
        p.stop();
    }

    @Test public void cheatCodes() throws Exception {
        play();
        cheat(51);
        assertEquals(5000, g("money"));
        cheat(55);
        assertEquals(20, g("fame"));
        int t = g("tick");
        cheat(57);
        // Code 9 winds the tick back by at least 490.
        assertTrue(g("tick") <= t - 490);
        cheat(50);
        // Neither code 2 nor the sequence 1,3,5 may change money, fame or level.
        p.press(42, 35, 42, 35, 49, 51, 53);
        assertEquals(5000, g("money"));
        assertEquals(20, g("fame"));
        assertEquals(1, g("level"));
        cheat(49, 51, 52, 56);
        assertEquals(2, g("level"));
        assertEquals(5, g("renderer.state"));
        assertTrue(banner() > 0);
        w("renderer.state", 3, 40);
        assertEquals(4, g("gameState"));
    }

    @Test public void leaveToMenuAndContinue() throws Exception {
        play();
        go(5);
        p.waitFrames(10);
        p.press(-6);
        assertEquals(1, g("gameState"));
        assertEquals(0, g("menuId"));
        assertEquals(0, g("selection"));
        assertEquals(texts("menuTexts", 0), ((String[]) p.get(G + "menuItems"))[0]);
        int t = g("tick");
        p.waitFrames(20);
        assertEquals(t, g("tick"));
        assertEquals(0, bar());
        p.press(-5);
        assertEquals(4, g("gameState"));
        assertEquals(3, g("renderer.state"));
        assertEquals(5, s("playerCell"));
        p.waitFrames(5);
        // Continue brings back the same cell and restarts the clock, which gains fewer than 20
        // ticks in 5 frames.
        assertTrue(g("tick") > t && g("tick") < t + 20);
        assertEquals(56, bar());
    }

    @Test public void continueAfterRestart() throws Exception {
        play();
        cheat(51);
        next(1);
        on(() -> g("tick") > 60, 100);
        // The record store survives the restart, so Continue resumes level 2 with a tick between
        // 60 and 100 and the money kept.
        p.restart();
        p.press(-5);
        w("gameState", 1, 50);
        assertEquals(0, g("selection"));
        assertEquals(texts("menuTexts", 0), ((String[]) p.get(G + "menuItems"))[0]);
        p.press(-5);
        assertEquals(2, g("level"));
        assertEquals(5, g("renderer.state"));
        w("renderer.state", 3, 40);
        assertTrue(g("tick") > 60 && g("tick") < 100);
        assertEquals(5000, g("money"));
    }

    @Test public void levelComplete() throws Exception {
        play();
        go(5);
        p.press(-5);
        p.waitFrames(25);
        p.press(-5);
        // Two fire presses 25 frames apart at cell 5 give two photos.
        assertEquals(2, g("photoCount"));
        cheat(55);
        cheat(55);
        p.set(G + "tick", 990);  // stands for the rest of the 50 s level
        w("gameState", 8, 60);
        assertEquals(8, g("renderer.state"));
        assertTrue(banner() > 0);
        Object h = p.get("GameScreen.highScores");
        byte[] r = p.sync(() -> (byte[]) h.getClass().getMethod("readRecord", int.class).invoke(h, 0));
        // The saved record holds 2 at byte 10, and bytes 12 to 16 add up to zero, which the
        // message ties to starting the next level from its start.
        assertEquals(2, r[10]);
        assertEquals("next level from its start", 0, r[12] + r[13] + r[14] + r[15] + r[16]);
        Object first = at("photoLog", 0);
        on(() -> p.get("GameState.replayPhoto") == first, 67);
        w("renderer.state", 5, 40);
        assertEquals(2, g("level"));
        assertTrue(banner() > 0);
        w("renderer.state", 3, 40);
        assertEquals(0, g("fame"));
        assertTrue(g("tick") < 20);
    }

    @Test public void dangersOnLevel4() throws Exception {
        play();
        cheat(51);
        next(3);
        assertEquals(4, g("level"));
        go(0);  // the thief's first stop
        on(() -> g("money") < 5000, 200);
        // The thief takes 10 percent: 5000 becomes 4500.
        assertEquals(4500, g("money"));
        assertEquals("$10%", text("lossText"));
        Object shot = volley();
        put(shot, "hazardType", 7);  // stands for waiting for the rare object that breaks the camera
        hit();
        assertTrue(bar() < 56);
        assertEquals(2, p.i("GameScreen.soundId"));
        assertEquals(1, s("impaired"));
        assertEquals(texts("warningTexts", 7), text("hintText"));
        Object dog = at("sprites", 1);
        // Waits for a marked cell that the dog is not standing on, then walks onto it to get sick.
        on(() -> g("board.markedCell") >= 0 && oi(dog, "cell") != g("board.markedCell"), 300);
        go(g("board.markedCell"));
        assertEquals(1, s("sick"));
        assertEquals(texts("alertTexts", 2), text("hintText"));
        int[] h = {s("health")};
        // The left operand reads the old health before the assignment stores the new one, so
        // readings of 96 and then 92 yield 4.
        on(() -> h[0] - (h[0] = s("health")) == 4, 60);  // sick: -4 a second
        volley();
        p.set("GameState.health", 30);  // stands for the hits of the next half minute
        hit();
        assertTrue(s("health") <= 21);
        assertEquals(texts("alertTexts", 0), text("hintText"));
    }

    @Test public void celebrityAndFinalBarrage() throws Exception {
        play();
        next(5);
        assertEquals(6, g("level"));
        p.set(G + "tick", 795);  // stands for the first 40 s: then the celebrity comes
        int[] h = {0};
        // Tick 795 brings the celebrity's hazard; this waits until the hazard is in cell 1 while
        // the player still has health.
        on(() -> (h[0] = s("health")) > 0 && s("hazardActive") == 1 && s("hazardCell") == 1, 200);
        on(() -> s("hazardCell") == 7, 20);  // the hazard crossed the player's cell 4
        // Crossing the player's cell must cost at least 24 health.
        assertTrue(h[0] - s("health") >= 24);
        p.set(G + "tick", 2715);  // stands for the wait until the last 14 s: everyone throws
        hit();
        assertEquals(texts("warningTexts", 5), text("hintText"));
    }

    @Test public void shieldSparesMoneyAndHealth() throws Exception {
        play();
        cheat(51);
        next(3);
        // Fire switches the chosen tool on; tool 1 is the value checked afterwards.
        p.press(48, 48, -5);  // camera -> repair kit -> shield, switched on
        assertEquals(1, s("tool"));
        go(0);
        Object thief = at("sprites", 0);
        // Once the thief reaches step -2, the shield must have kept the money whole and left the
        // loss text empty.
        on(() -> oi(thief, "step") == -2, 200);
        assertEquals(5000, g("money"));
        assertEquals("", text("lossText"));
        on(() -> s("shields") < 3, 300);
        assertEquals(100, s("health"));
    }

    @Test public void sideThrowerThrowsAgain() throws Exception {
        play();
        next(1);  // from level 2 on, a photographed figure throws again
        for (Object it : (Object[]) p.get("GameResources.items"))  // stands for waiting for a figure that throws beside you
            put(it, "behaviour", 1);
        on(() -> g("spawnCount") > 0, 40);
        // Maps the third spawn entry modulo 3 to a cell: 0 to 6, 1 to 3 and 2 to 0, so a value of
        // 4 gives cell 3.
        go(new int[] {6, 3, 0}[((int[]) p.get(G + "spawnTable"))[2] % 3]);
        on(() -> {
            boolean seen = s("targetIndex") >= 0;
            if (!seen) p.press(-3);  // against the edge: next window
            return seen;
        }, 20);
        p.press(-5);
        Object shot = at("shots", 0);
        int t = oi(shot, "startTime");
        assertTrue(t > 0);
        // A later startTime on the same shot shows that the photographed figure threw again.
        on(() -> oi(shot, "startTime") > t, 60);
    }
}
