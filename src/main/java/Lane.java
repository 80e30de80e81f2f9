/**
 * Builds a 256-entry timeline of items, slots and bonuses from random combo patterns, spaced by
 * the static spacing and difficulty that all lanes share. The accessors return -1 for any position
 * outside 0..length-1.
 */
public final class Lane {
	public static int spacing;
	public static int difficulty;

	public int side;
	public int[] itemTable;
	public int[] slotTable;
	public int[] bonusTable;
	public int length;

	public static void setDuration(int seconds) {
		spacing = seconds;
	}

	public final int itemAt(int position) {
		return position >= 0 && position < length ? itemTable[position] : -1;
	}

	public final int slotAt(int position) {
		return position >= 0 && position < length ? slotTable[position] : -1;
	}

	public final int bonusAt(int position) {
		return position >= 0 && position < length ? bonusTable[position] : -1;
	}

	/*
	 * Lays one of the combo patterns 2..11 into each window the lane is active in; later levels show more of it.
	 */
	public final void build() {
		int length = this.length = 256;
		int[] items = itemTable = new int[length];
		int[] slots = slotTable = new int[length];
		int[] bonuses = bonusTable = new int[length];
		for (int i = length - 1; i >= 0; i--) {
			items[i] = -1;
		}
		// With spacing 10 each window is 15 positions long. count is 1 at difficulty 0–1, 2 at 2–3
		// and 3 from 4 up.
		int window = spacing + 5;
		int count = Math.min(3, 1 + difficulty / 2);
		for (int w = 0; w * window + count <= length; w++) {
			// A negative side fills every window; side 0 or 1 fills only the even or the odd
			// windows.
			if (side < 0 || w % 2 == side) {
				int[] pattern = GameResources.comboPatterns[2 + GameResources.getNextRandom() % 10];
				for (int i = 0; i < count; i++) {
					int position = w * window + i;
					int bonus = GameResources.getNextRandom() % 18;
					// Patterns store item and slot in pairs, so entry i uses indices 2i and 2i+1.
					items[position] = pattern[i << 1];
					slots[position] = pattern[(i << 1) + 1];
					// A roll of 0–5 is kept as the bonus; a roll of 6–17 gives none.
					bonuses[position] = bonus < 6 ? bonus : -1;
				}
			}
		}
	}
}
