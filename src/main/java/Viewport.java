public final class Viewport {
	// the screen size and centre; the drawing helpers use the 240x320 screen directly
	public static void setBounds(int w, int h, int cx, int cy) {
	}
}
