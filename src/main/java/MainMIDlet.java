/*
 * The first startApp creates the canvas, attaches a GameScreen as its command listener, shows it
 * and starts the loop thread; later calls only show the screen again. destroyApp stops the loop
 * and saves. The ending splash is enabled when either application property is present.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {
    public static String[] endingProperties = {"Ending-Image", "Ending-Text"};
    public static boolean isEndingSplashEnabled;
    private MenuCanvas canvas;

    public final void startApp() {
        if (canvas == null) {
            isEndingSplashEnabled = getAppProperty(endingProperties[0]) != null || getAppProperty(endingProperties[1]) != null;
            canvas = new MenuCanvas();
            canvas.setCommandListener(new GameScreen(canvas, this, new Platform()));
            // the Display must exist before the loop thread asks for it, or two get made
            GameScreen.show();
            // This must be set before the thread starts, or run would see false and exit at once.
            MenuCanvas.running = true;
            new Thread(canvas).start();
            return;
        }
        GameScreen.show();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        MenuCanvas.running = false;
        GameScreen.instance.save();
    }

    public final boolean hasGetMoreGames() {
        return getAppProperty("vakadownload") != null;
    }
}
