/*
 * Checks the first start: a fresh phone opens the language menu (gameState 9), choosing a language
 * passes through gameState 0 to the title menu in that language, and a restart keeps the chosen
 * language and begins at gameState 0 without asking again.
 */
import static org.junit.Assert.*;
import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone p;

    private int i(String f) {
        return p.i("GameScreen.instance." + f);
    }

    private String[] items() {
        return (String[]) p.get("GameScreen.instance.menuItems");
    }

    private void fresh() throws Exception {
        p = Phone.start("MIDlet-Name: Paparazzo", "MIDlet-Version: 1.0.0");
        p.waitFrames(3);
        assertEquals(9, i("gameState"));
        assertEquals(11, i("renderer.state"));
    }

    @After public void end() {
        assertEquals("[]", p.errors.toString());
        p.stop();
    }

    @Test public void firstStartAsksLanguageThenRestartGoesToTitle() throws Exception {
        fresh();
        assertArrayEquals(new String[] {"English", "Espa\u00f1ol", "Fran\u00e7ais", "Deutsch", "Italiano"}, items());
        // Two steps down select the third entry, Français.
        p.press(-2, -2, -5);
        assertEquals(0, i("gameState"));
        p.waitFrames(30);
        assertEquals(1, i("renderer.state"));
        assertEquals(13511746, p.screen().getRGB(5, 200) & 0xFFFFFF);
        assertTrue(p.until("GameScreen.instance.gameState", 1, 80));
        assertEquals(0, i("menuId"));
        assertEquals("Nouvelle partie", items()[1]);
        assertEquals(0, p.screen().getRGB(5, 200) & 0xFFFFFF);
        // After a restart the stored language code is kept, so the language menu is not shown.
        p.restart();
        assertEquals(0, i("gameState"));
        assertTrue(i("renderer.state") <= 1);
        assertEquals("fr", p.get("Texts.languageCode"));
        p.press(-3);
        assertEquals(1, i("gameState"));
        assertArrayEquals(new String[] {"", "Nouvelle partie", "Meilleurs scores", "Options", "Aide", "\u00c0 propos"}, items());
    }

    @Test public void languageMenuIgnoresSoftKeysAndKeepsCursorInList() throws Exception {
        fresh();
        // Both soft keys and up leave the language menu and cursor unchanged.
        p.press(-6, -7, -1);
        assertEquals(9, i("gameState"));
        assertEquals(0, i("selection"));
        // Six steps down stop at 4, the last of five entries; Enter then picks Italiano.
        p.press(-2, -2, -2, -2, -2, -2);
        assertEquals(4, i("selection"));
        p.press(-5, -5);
        assertEquals(1, i("gameState"));
        assertEquals("Nuova partita", items()[1]);
    }
}
