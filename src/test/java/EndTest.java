import static org.junit.Assert.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.*;

public class EndTest {
    static final String G = "GameScreen.instance.";
    Phone p;

    int i(String f) { return p.i(G + f); }

    // New game from the main menu, intro skipped, level 1 running
    void play() throws Exception {
        // One phone per test; a second call reuses it, with the menu already showing after the
        // game ends.
        if (p == null) {
            p = Phone.start("MIDlet-Name: Paparazzo", "MIDlet-Version: 1.0.0");
            // Fire is pressed while gameState is 9 (the language choice), at most 20 times.
            for (int k = 0; k < 20 && i("gameState") == 9; k++) p.press(-5); // English
            p.press(-5); // skip the title
        }
        // With no saved game the empty Continue entry is skipped, so New game is selected.
        assertEquals(1, i("selection"));
        // Fire starts New game and the right soft key skips the intro.
        p.press(-5, -7);
        assertTrue(p.until(G + "renderer.state", 3, 200));
    }

    void cheat(int... k) {
        p.press(42, 35, 42, 35);
        p.press(k);
    }

    // the banner text (roundLabels, orange) in its place
    boolean banner() {
        java.awt.image.BufferedImage s = p.screen();
        // Looks only in the band x 60..180, y 185..205, for the exact orange 0xFF9900.
        for (int y = 185; y < 205; y++) for (int x = 60; x < 180; x++) if ((s.getRGB(x, y) & 0xFFFFFF) == 0xFF9900) return true;
        return false;
    }

    Object rms(int r) {
        return p.sync(() -> new String(RecordStore.openRecordStore("paparazzo", false).getRecord(r), "UTF-8"));
    }

    // the Form on screen; the canvas may paint once more before it goes and then asks again with a new Form
    Form form() {
        for (int k = 0; k < 150; k++) {
            Object f = p.get("HighScoreScreen.form");
            // Only a Form that the display currently shows counts. The field alone may hold one
            // that is no longer shown.
            if (f != null && f == p.sync(() -> p.da().getCurrent())) return (Form) f;
            p.waitFrames(1);
        }
        throw new AssertionError("no name entry");
    }

    // types the name and presses OK, the way the phone delivers the softkey of a Form
    void enter(Form f, String name) {
        Command ok = (Command) p.get("GameScreen.highScores.saveCommand");
        // The save command is labelled with the first entry of Texts.labels.
        assertEquals(((String[]) p.get("Texts.labels"))[0], ok.getLabel());
        p.sync(() -> {
            ((TextField) f.get(1)).setString(name);
            // Runs on the event thread, as a real softkey would.
            p.da().commandAction(ok, f);
            return null;
        });
        p.waitFrames(2);
    }

    String[] row(int r) { return ((String[][]) p.get(G + "scores"))[r]; }

    @After public void end() {
        assertEquals("[]", p.errors.toString());
        p.stop();
    }

    @Test public void gameOver() throws Exception {
        play();
        p.press(-6, -7, -7); // to the menu, Exit (saves the level), No
        // Record 6 holds the saved level. Exit leaves it at 10 or more characters, and game over
        // cuts it to 1.
        assertTrue(((String) rms(6)).length() >= 10);
        p.press(-5); // Continue
        assertEquals(3, i("renderer.state"));
        // Moves the tick past levelTicks so the level ends at once.
        p.set(G + "tick", i("levelTicks") + 10); // stands for the 50 s of level 1 run out with no photo
        assertTrue(p.until(G + "gameState", 7, 20));
        assertEquals(7, i("renderer.state"));
        assertTrue(banner());
        assertEquals(1, ((String) rms(6)).length());
        assertTrue(p.until(G + "gameState", 1, 120)); // $0 ties the fifth record: no name asked
        assertEquals(0, i("menuId"));
        assertEquals("", ((String[]) p.get(G + "menuItems"))[0]); // no Continue
        assertEquals(1, i("selection"));
        play();
        p.set("GameState.health", 0); // stands for a long run of hits
        assertTrue(p.until(G + "gameState", 7, 3));
        assertEquals(7, i("renderer.state"));
        assertTrue(banner());
    }

    @Test public void win() throws Exception {
        play();
        // The cheat below adds one, so this lands on level 8, the last.
        p.set(G + "level", 7); // stands for levels 1-7 played through
        cheat(49, 51, 52, 56); // next level
        assertEquals(8, i("level"));
        assertTrue(p.until(G + "renderer.state", 3, 40));
        p.set(G + "fame", i("requiredFame")); // stands for playing level 8 to its goal
        p.set(G + "tick", i("levelTicks") + 10); // and to its end
        assertTrue(p.until(G + "renderer.state", 6, 20));
        assertEquals(7, i("soundId"));
        assertTrue(banner());
        assertTrue(p.until(G + "gameState", 1, 90)); // $0: straight to the menu
        assertEquals("", ((String[]) p.get(G + "menuItems"))[0]);
        play();
        p.set(G + "money", 95000); // stands for a rich game
        cheat(51);
        assertEquals(6, i("renderer.state"));
        assertEquals(7, i("soundId"));
        p.waitFrames(20);
        assertEquals(6, i("renderer.state"));
        assertTrue(i("renderer.stateFrame") >= 20); // the banner runs on
        form();
    }

    @Test public void nameEntry() throws Exception {
        play();
        // Records 1 to 4 are kept, to check they move down one place.
        Object[] old = {rms(1), rms(2), rms(3), rms(4)};
        cheat(51);
        p.set("GameState.health", 0); // stands for a long run of hits
        Form f = form();
        assertEquals(p.get("Texts.nameFormText"), ((StringItem) f.get(0)).getText());
        TextField t = (TextField) f.get(1);
        assertEquals(p.get("Texts.nameFieldLabel"), t.getLabel());
        assertEquals(5, t.getMaxSize());
        enter(f, "ANNA");
        assertTrue(p.sync(() -> p.da().getCurrent()) instanceof Canvas);
        assertEquals(1, i("gameState"));
        assertEquals(1, i("menuId"));
        // Scores are shown zero-padded to seven digits.
        assertArrayEquals(new String[] {"ANNA", "0005000"}, row(0));
        assertEquals("ANNA\0" + "5000", rms(1));
        for (int r = 0; r < 4; r++) assertEquals(old[r], rms(r + 2));
        // The old record 4 is now the fifth row, and the old fifth one is gone.
        assertEquals(((String) old[3]).split("\0")[0], row(4)[0]);
        p.press(-7); // Back
        assertEquals(0, i("menuId"));
        assertEquals("", ((String[]) p.get(G + "menuItems"))[0]);
    }

    @Test public void tableRules() throws Exception {
        play();
        p.sync(() -> { // stands for five earlier games
            RecordStore s = RecordStore.openRecordStore("paparazzo", false);
            for (int r = 1; r <= 5; r++) {
                // Scores 25000, 20000, 15000, 10000 and 5000 for records 1 to 5.
                byte[] b = ("P" + r + "\0" + (30000 - 5000 * r)).getBytes("UTF-8");
                s.setRecord(r, b, 0, b.length);
            }
            return null;
        });
        cheat(51); // $5000 = the fifth score
        p.set("GameState.health", 0);
        assertTrue(p.until(G + "gameState", 1, 120)); // not asked for a name
        assertEquals("P5\0" + "5000", rms(5));
        play();
        cheat(51);
        cheat(51);
        // 15000 ties P3, and the new entry goes below the older equal score.
        cheat(51); // $15000 = the third score
        p.set("GameState.health", 0);
        enter(form(), "NEW");
        String[] want = {"P1", "P2", "P3", "NEW", "P4"};
        for (int r = 0; r < 5; r++) assertEquals(want[r], row(r)[0]);
        assertEquals("0015000", row(3)[1]);
    }
}
