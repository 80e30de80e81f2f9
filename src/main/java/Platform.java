/*
 * Plays one MIDI resource at a time. playSound first stops the current player and returns if music
 * is off; otherwise it loads /sound<id>.mid (id 3 gives /sound3.mid) with loop count repeat.
 * screen must be set before it is called.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Platform {
    public GameScreen screen;
    private Player player;

    public final void playSound(int id, int repeat) {
        stopSound();
        if (!screen.musicEnabled) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + id + ".mid"), "audio/midi");
            player.setLoopCount(repeat);
            player.start();
        } catch (Exception e) {
            // Closes the player if setup failed part way, so none is left open.
            stopSound();
        }
    }

    public final void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
