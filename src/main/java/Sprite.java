/**
 * Mutable state for one moving figure. The factories give chasers and walkers their move, wait and
 * respawn timings, and startMove turns the current position and the target into a pending delta.
 */
public final class Sprite {
	public int kind;
	public int route;
	public int step = -1;
	public int cell = -1;
	public int targetCell = -1;
	public int posX;
	public int posY;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int targetX;
	public int targetY;
	public int dx;
	public int dy;
	public boolean moving;
	public int stateTime;
	public int moveDuration;
	public int waitDuration;
	public int respawnDelay;
	public boolean exitsAfterRoute;
	public boolean away;
	public int awayTime;
	public int index;
	public int markTime = -999;
	public int treatTime = -999;
	public int bumpTime = -999;
	public int x;
	public int y;
	public boolean facingLeft;
	public boolean enabled;
	public int startTime = -999;
	public int duration = 20;
	public int showTime = -999;
	public int aimCell;
	public boolean hitDone;

	public Sprite() {
		// walkers and the chaser enter and leave below the street
		posX = startX = endX = 120;
		posY = startY = endY = 340;
	}

	public final void startMove() {
		dx = targetX - posX;
		dy = targetY - posY;
		if (dx != 0) {
			// A purely vertical move (dx 0) keeps the previous facing.
			facingLeft = dx < 0;
		}
	}

	public static Sprite createChaser() {
		Sprite sprite = new Sprite();
		// Kind 1 marks the chaser; walkers keep the default kind 0 and leave exitsAfterRoute
		// false.
		sprite.kind = 1;
		sprite.moveDuration = 20;
		sprite.waitDuration = 20;
		sprite.respawnDelay = 1200;
		sprite.exitsAfterRoute = true;
		return sprite;
	}

	public static Sprite createWalker() {
		Sprite sprite = new Sprite();
		sprite.moveDuration = 30;
		sprite.waitDuration = 40;
		return sprite;
	}
}
