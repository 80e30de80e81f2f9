/*
 * Keeps what a running level needs in static fields that the game reads and writes directly. As an
 * instance it serves either as a drawing surface or as one high-score entry. Time fields start at
 * -999 and index fields at -1, the same values reset puts back. Score entries round-trip through a
 * name, a zero character and the decimal score.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Three roles: the static play state, an off-screen layer, a high-score entry.
public final class GameState {
	public static GameScreen screen;
	public static int playerCell, playerX, playerY;
	public static int lives, health, film, lensLevel, shields, treats, repairKits, tool;
	public static boolean sick, impaired, shieldActive;
	public static int aimCell = -1, aimStep = -1, aimLane, aimSlot, aimOffset;
	public static int targetIndex = -1, lastTargetIndex = -1;
	public static Figure targetItem;
	public static int targetSlot = -1, targetBonus = -1, animatedTarget = -1;
	public static int photoTime = -999;
	public static boolean photoFlash;
	public static int photoSubject = -1, photoX, photoY, photoAngle = -1, photoScore, photoFilm, photoCell;
	public static int commentTime = -999;
	public static final int[] treatCells = {-1, -1, -1};
	public static final int[] treatX = new int[3];
	public static final int[] treatY = new int[3];
	public static int treatCount, lastTreatSlot = -1, treatTime = -999, throwX, throwY;
	public static boolean hazardActive;
	public static int hazardCell = -1;
	public static boolean celebrityInReach;
	public static int celebrityPattern;
	public static boolean noMarks;
	public static int hitTime = -999, bumpTime = -999, firstBumpTime = -1, robbedTime = -999, volleyTime = -999;
	public static int idleTicks, vibrateTicks, hintTime = -999, inputLockTime = -999, inputLockDuration, toolSwitchTime = -999;
	public static int shopColumn, shopRow, shopTicks, purchaseType = -1;
	public static int scrollX, scrollTarget;
	public static boolean scrollLeft;
	public static int replayInterval = 1, replayIndex = -1, replayFrames;
	public static int[] replayPhoto;
	public static final Frame powerBarFrame = new Frame();
	public static final Frame powerBar = new Frame();
	public static int shownPower;

	public Image image;
	public Graphics buffer;
	public int width, height;
	public int stamp = -1;

	public String playerName;
	public int score;

	public GameState() {
	}

	/**
	 * Creates a mutable image of the given size and keeps its Graphics, so drawing through buffer
	 * lands in image.
	 */
	public GameState(int w, int h) {
		width = w;
		height = h;
		image = Image.createImage(w, h);
		buffer = image.getGraphics();
	}

	public GameState(String name, int score) {
		playerName = name;
		this.score = score;
	}

	// record text "name\0score"
	public GameState(byte[] rec) {
		String t = HighScoreScreen.toText(rec);
		int i = t.indexOf('\0');
		playerName = t.substring(0, i);
		// Everything after the first zero character is the score, so the text "ANNA\05000" gives
		// the name ANNA and the score 5000.
		score = Integer.parseInt(t.substring(i + 1));
	}

	public final byte[] toRecord() {
		// Builds the same layout the record constructor reads: the name, a zero character, then
		// the score in decimal.
		return HighScoreScreen.toBytes(playerName + '\0' + score);
	}

	public final boolean isBetterThan(GameState o) {
		// Strict comparison: an equal score does not count as better, so 5000 against 5000 gives
		// false.
		return score > o.score;
	}

	public final boolean isBetterThan(int s) {
		// Unlike the overload above, a tie counts here: 5000 against 5000 gives true.
		return score >= s;
	}

	// per-level fields; the inventory, noMarks, inputLockTime and the player position survive
	public static void reset() {
		aimCell = -1;
		aimStep = -1;
		aimLane = 0;
		targetIndex = -1;
		lastTargetIndex = -1;
		animatedTarget = -1;
		targetSlot = -1;
		targetBonus = -1;
		targetItem = null;
		photoTime = -999;
		photoFlash = false;
		photoSubject = -1;
		photoAngle = -1;
		commentTime = -999;
		// All three treat slots go back to empty, together with the count below.
		treatCells[0] = treatCells[1] = treatCells[2] = -1;
		treatCount = 0;
		lastTreatSlot = -1;
		treatTime = -999;
		hazardActive = false;
		hazardCell = -1;
		celebrityInReach = false;
		hitTime = bumpTime = robbedTime = volleyTime = hintTime = toolSwitchTime = -999;
		idleTicks = 0;
		purchaseType = -1;
		replayIndex = -1;
		replayFrames = 0;
		replayPhoto = null;
	}
}
