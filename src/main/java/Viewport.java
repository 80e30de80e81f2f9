public final class Viewport {
	public static int width, height, centerX, centerY;

	public static void setBounds(int w, int h, int cx, int cy) {
		width = w;
		height = h;
		centerX = cx;
		centerY = cy;
	}
}
