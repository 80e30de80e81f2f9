/**
 * Keeps a screen position for each of the columns×rows cells and, for each slot, its cell, a type
 * and a facing flag. setSlotCount reallocates all slot arrays, so earlier slot cells, types and
 * flags are lost; the constructor starts with one slot.
 */
public final class Board {
	public final int cellCount;
	public int markedCell = -1;
	public int markTime;
	public int markX;
	public int markY;
	public boolean[] facingFlags;

	private final int columns;
	private final int[] xs;
	private final int[] ys;
	private int[] cells;
	private int[] types;

	public Board(int columns, int rows) {
		this.columns = columns;
		cellCount = columns * rows;
		xs = new int[cellCount];
		ys = new int[cellCount];
		setSlotCount(1);
	}

	public final void setSlotPosition(int cell, int x, int y) {
		xs[cell] = x;
		ys[cell] = y;
	}

	public final int cellX(int cell) {
		return xs[cell];
	}

	public final int cellY(int cell) {
		return ys[cell];
	}

	public final void setSlotCount(int count) {
		cells = new int[count];
		types = new int[count];
		facingFlags = new boolean[count];
	}

	public final void setSlotType(int slot, int type) {
		types[slot] = type;
	}

	/**
	 * Facing changes only when the column changes: with 4 columns, a move from cell 5 to 7 sets it
	 * true, while a move from 5 to 9 leaves it as it was.
	 */
	public final void moveTo(int slot, int cell) {
		int from = cells[slot] % columns;
		int to = cell % columns;
		if (to != from) {
			facingFlags[slot] = to > from;
		}
		cells[slot] = cell;
	}

	public final int getCell(int slot) {
		return cells[slot];
	}
}
