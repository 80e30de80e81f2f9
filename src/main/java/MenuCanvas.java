/*
 * Full-screen canvas that drives the game loop on its own thread while running is true. Each tick
 * queues GameScreen.instance on the display's serial queue, plays any pending vibration, and
 * repaints, waiting for the paint to finish. Paint and key events pass straight to
 * GameScreen.instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements Runnable {
    public static boolean running;

    public MenuCanvas() {
        setFullScreenMode(true);
    }

    public final void run() {
        Display display = Display.getDisplay(GameScreen.midlet);
        try {
            while (running) {
                long start = System.currentTimeMillis();
                display.callSerially(GameScreen.instance);
                if (GameState.vibrateTicks > 0) {
                    // Each tick means 50 ms, so 3 ticks vibrate for 150 ms. Clearing the count
                    // makes one request vibrate only once.
                    display.vibrate(GameState.vibrateTicks * 50);
                    GameState.vibrateTicks = 0;
                }
                repaint();
                serviceRepaints();
                // Keeps ticks about 50 ms apart: a 20 ms tick sleeps 30 ms, a 70 ms tick sleeps 1
                // ms.
                Thread.sleep(Math.max(1, start + 50 - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
        }
    }

    public final void paint(Graphics g) {
        GameScreen.instance.paint(g);
    }

    public final void keyPressed(int keyCode) {
        GameScreen.instance.keyPressed(keyCode);
    }

    public final void openMoreGames() {
        try {
            // A true result means the MIDlet must exit before the platform handles the request.
            // Any exception is ignored.
            if (GameScreen.midlet.platformRequest(GameScreen.midlet.getAppProperty("vakadownload"))) {
                GameScreen.midlet.notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }
}
