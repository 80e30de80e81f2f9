import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.log.*;

/** MainMIDlet in MicroEmulator inside the test JVM: headless, 240x320, fresh in-memory RMS and fresh game classes per start. */
public final class Phone implements EmulatorContext {
    static Phone current;
    static final InputMethod im = new J2SEInputMethod();
    /**
     * Vector, because other threads append to these lists.
     */
    public final List<String> errors = new Vector<String>(), urls = new Vector<String>();
    public MIDlet midlet;
    final NoUiDisplayComponent dc = new NoUiDisplayComponent();
    final DeviceDisplay dd = new J2SEDeviceDisplay(this);
    final FontManager fm = new J2SEFontManager();
    final Common common = new Common(this);
    int frames;

    public DisplayComponent getDisplayComponent() { return dc; }
    public InputMethod getDeviceInputMethod() { return im; }
    public DeviceDisplay getDeviceDisplay() { return dd; }
    public FontManager getDeviceFontManager() { return fm; }
    public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
    public boolean platformRequest(String url) { urls.add(url); return false; }

    /** jad: "Key: value" lines, read by getAppProperty. Stops the previous phone. */
    public static Phone start(String... jad) throws IOException {
        // Only one phone runs at a time: current and the default exception handler are static.
        if (current != null) current.stop();
        File f = File.createTempFile("phone", ".jad");
        f.deleteOnExit();
        PrintWriter w = new PrintWriter(f, "UTF-8");
        for (String l : jad) w.println(l);
        w.close();
        Phone p = current = new Phone();
        Logger.removeAllAppenders();
        // Only ERROR-level events carry a message, and error() drops the others.
        Logger.addAppender(e -> p.error(e.getLevel() == LoggingEvent.ERROR ? e.getMessage() : null, e.getThrowable()));
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> p.error(t.getName(), e));
        // Each repaint counts a frame and wakes waitFrames.
        p.dc.addDisplayRepaintListener(i -> { synchronized (p) { p.frames++; p.notifyAll(); } });
        // RMS lives in memory inside common, so it outlives restart() but not a new start().
        p.common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "MainMIDlet",
                "--propertiesjad", f.getPath())), new DeviceEntry("", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        p.restart();
        return p;
    }

    void error(String m, Throwable t) {
        if (m == null) return;
        errors.add(m + (t == null ? "" : " " + t));
        System.err.println("Phone: " + m);
        if (t != null) t.printStackTrace();
    }

    /** Closes the running MIDlet (destroyApp(true)) and starts MainMIDlet again with fresh classes; keeps RMS and JAD. */
    public void restart() {
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (exited() || !midlet.getClass().getName().equals("MainMIDlet")) throw new IllegalStateException("MainMIDlet did not start " + errors);
        waitFrames(1);
    }

    public void stop() {
        if (!exited()) try { MIDletBridge.getMIDletAccess(midlet).destroyApp(true); } catch (Exception e) { throw new RuntimeException(e); }
        current = null;
    }

    /** True once the MIDlet is gone (notifyDestroyed or stop). */
    public boolean exited() { return MIDletBridge.getMIDletContext(midlet) == null; }

    /** Waits for n more painted frames (20 per second); false if painting stopped. */
    public synchronized boolean waitFrames(int n) {
        // Allows 100 ms per frame, twice the rate of 20 per second, plus 2 s. For n = 20 that is 4
        // s.
        long end = System.currentTimeMillis() + 100 * n + 2000;
        // The target is counted from the frames painted when the call begins.
        for (int f = frames + n; frames < f; ) {
            long t = end - System.currentTimeMillis();
            if (t <= 0) return false;
            try { wait(t); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return true;
    }

    /** Waits up to n frames until the int at path equals v. */
    public boolean until(String path, int v, int n) {
        // The value is checked before each wait, so a match returns true at once. After n waits it
        // returns false.
        for (int k = 0; i(path) != v; k++) if (k == n || !waitFrames(1)) return false;
        return true;
    }

    DisplayAccess da() {
        if (exited()) throw new IllegalStateException("MIDlet exited");
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Runs c on the LCDUI event thread after the events queued before it (in series with keys, paint and the game tick). */
    public <T> T sync(Callable<T> c) {
        FutureTask<T> t = new FutureTask<T>(c);
        // Once the MIDlet has exited there is no display, so c runs on the caller's thread.
        if (exited()) t.run();
        else da().getDisplay().callSerially(t);
        // Polls every 20 ms so an exit is noticed, and gives up after 5 s.
        for (long end = System.currentTimeMillis() + 5000; ; ) try {
            return t.get(20, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // If the MIDlet exits while waiting, the result is null.
            if (exited()) return null;
            if (System.currentTimeMillis() > end) throw new IllegalStateException("event thread stuck " + errors);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Raw key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys, 48..57, 42 '*', 35 '#'. One frame after each. */
    public void press(int... keys) {
        for (int k : keys) {
            DisplayAccess d = da();
            d.keyPressed(k);
            d.keyReleased(k);
            // Returns only after the key events have been handled.
            sync(() -> null);
            if (!exited()) waitFrames(1);
        }
    }

    /** Copy of the painted screen, 240x320 RGB. */
    public BufferedImage screen() {
        return sync(() -> {
            BufferedImage r = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            r.getGraphics().drawImage(((J2SEMutableImage) dc.getDisplayImage()).getImage(), 0, 0, null);
            return r;
        });
    }

    Object[] walk(String path) throws Exception {
        String[] s = path.split("\\.");
        // Goes through the MIDlet's class loader, so each start sees its own fresh statics.
        Class<?> c = Class.forName(s[0], true, midlet.getClass().getClassLoader());
        Object o = null;
        Field f = null;
        for (int i = 1; i < s.length; i++) {
            // After the first name, each step reads the previous field and goes on from the class
            // of its value at runtime.
            if (i > 1) c = (o = f.get(o)).getClass();
            // Searches up the superclasses, so private and inherited fields are found too.
            for (f = null; f == null; c = c.getSuperclass()) try {
                f = c.getDeclaredField(s[i]);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
            f.setAccessible(true);
        }
        return new Object[] {f, o};
    }

    /** Field in the running game: "GameScreen.instance.gameState" = static field of a game class, then fields of its value. */
    public Object get(String path) { return sync(() -> { Object[] w = walk(path); return ((Field) w[0]).get(w[1]); }); }

    /**
     * Booleans come back as 1 or 0.
     */
    public int i(String path) { Object o = get(path); return o instanceof Boolean ? (Boolean) o ? 1 : 0 : ((Number) o).intValue(); }

    public void set(String path, Object v) { sync(() -> { Object[] w = walk(path); ((Field) w[0]).set(w[1], v); return null; }); }
}
