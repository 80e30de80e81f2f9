/*
 * Describes one drawable frame that paint renders in one way, chosen in this order: a filled
 * triangle from the polygon points, a set of tiles, a solid colour rectangle when srcX is negative
 * (as setColorRect leaves it), or a single image region at the offset. The image is fetched from
 * GameResources by path on each paint. A null path gives no image, and drawRegion then skips it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame {
	public int srcX, srcY, width, height, offsetX, offsetY, color, flipOffset;
	private String imagePath;
	private int[][] points;
	private int[][] tiles;

	public final void setImagePath(String path) {
		imagePath = path;
	}

	public final void setRegion(int sx, int sy, int w, int h, int x, int y) {
		srcX = sx;
		srcY = sy;
		width = w;
		height = h;
		offsetX = x;
		offsetY = y;
	}

	public final void setImageRegion(String path, int sx, int sy, int w, int h, int x, int y) {
		setImagePath(path);
		setRegion(sx, sy, w, h, x, y);
	}

	public final void setColorRect(int c, int w, int h, int x, int y) {
		color = c;
		setRegion(-1, -1, w, h, x, y);
	}

	// moves the frame; polygon points are stored in screen coordinates, so they move too
	public final void setOffset(int dx, int dy) {
		offsetX += dx;
		offsetY += dy;
		if (points != null) {
			for (int i = 0; i < points.length; i++) {
				points[i][0] += dx;
				points[i][1] += dy;
			}
		}
	}

	public final void setPolygon(int[][] p) {
		points = p;
	}

	// rows {srcX, srcY, w, h, x1, y1, x2, y2, ...}
	public final void setTiles(int[][] t) {
		tiles = t;
	}

	public final Image getImage() {
		return imagePath == null ? null : GameResources.loadImage(imagePath);
	}

	public final void paint(Graphics g) {
		if (points != null) {
			g.setColor(color);
			g.setClip(0, 0, 240, 320);
			// Only the first three points are used.
			g.fillTriangle(points[0][0], points[0][1], points[1][0], points[1][1], points[2][0], points[2][1]);
		} else if (tiles != null) {
			Image img = getImage();
			for (int i = 0; i < tiles.length; i++) {
				int[] t = tiles[i];
				// Each pair after the four region values is one placement relative to the offset.
				// For example, the row {0,0,16,16,10,20,30,20} draws the same 16×16 region at
				// offset+(10,20) and offset+(30,20).
				for (int j = 4; j < t.length; j += 2) {
					DrawUtil.drawRegion(g, img, t[0], t[1], t[2], t[3], offsetX + t[j], offsetY + t[j + 1], 20);
				}
			}
		} else if (srcX < 0) {
			g.setColor(color);
			DrawUtil.drawShape(g, offsetX, offsetY, width, height, 0, true);
		} else {
			DrawUtil.drawRegion(g, getImage(), srcX, srcY, width, height, offsetX, offsetY, 20);
		}
	}
}
