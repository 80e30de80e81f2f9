/**
 * Describes one throw: who throws, from where to where, when and for how long, and what it
 * carries. setOrigin places the start half a sprite below a slot, and prepare caches the
 * start-to-target deltas.
 */
public final class Shot {
	public static int spriteHeight;

	public Figure source;
	public int startTime = -999;
	public int duration;
	public int delay;
	public int startX;
	public int startY;
	public int targetX;
	public int targetY;
	public int dx;
	public int deltaY;
	public int targetCell;
	public int hazardType;
	public boolean inactive = true;
	public boolean resolved;
	public boolean arcs;
	public int repeats;
	public int throwCount;

	public final void setOrigin(int lane, int slot) {
		startX = GameResources.getSlotX(lane, slot);
		startY = GameResources.getSlotY(lane, slot) + (spriteHeight >> 1);
	}

	public final void prepare() {
		dx = targetX - startX;
		deltaY = targetY - startY;
	}
}
