/**
 * Holds one moving figure: the value it is worth, which is also copied into initial at
 * construction, its lift flag, behaviour, damage and speed, and a frame path taken from a shared
 * table of offsets. It also holds the current frame, offsets and screen position. Static fields
 * hold the scale, mirroring and movement timing shared by every figure.
 */
public final class Figure {
	public static int scale;
	public static final int throwDuration = 20;
	public static final int moveDelay = 2;
	public static final int moveTime = 6;
	public static final int moveTimeDivisor = moveTime * moveTime;
	public static boolean mirrored;

	public int value;
	public final int initial;
	public final boolean lifted;
	public final int behaviour;
	public final int damage;
	public int span;
	public final int baseSpeed;
	public final int[] path;
	public final int frameCount;
	public int frame;
	public int frameTime;
	public int offsetX;
	public int offsetY;
	public int nextOffsetX;
	public int nextOffsetY;
	public int speedX;
	public int speedY;
	public int x;
	public int y;
	public int appearTime;
	public int column;
	public int startTime;
	public int lastCell;

	public Figure(int value, boolean lifted, int behaviour, int baseSpeed, int damage, int pathIndex, String name) {
		this.value = initial = value;
		this.lifted = lifted;
		this.behaviour = behaviour;
		this.baseSpeed = baseSpeed;
		this.damage = damage;
		path = GameResources.directionOffsets[pathIndex];
		// Offsets come in x,y pairs, so a path of 8 entries gives 4 frames.
		frameCount = path.length >> 1;
	}

	public final void updatePosition() {
		speedX = nextOffsetX - offsetX;
		speedY = nextOffsetY - offsetY;
	}

	public static void setMirrored(boolean mirrored) {
		Figure.mirrored = mirrored;
	}

	public static void onCycleStart() {
	}
}
