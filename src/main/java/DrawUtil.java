/*
 * Static drawing helpers for a fixed 240×320 screen. Text and shapes can reset the clip first.
 * Image regions go through draw, which turns the anchor into a top-left corner, clips to the
 * region and offsets the full image so only that part shows. drawRegionInClip narrows a clip given
 * by the caller instead of replacing it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image regions are drawn by clipping to the destination and shifting the whole image.
// The boolean of drawText/drawChars/drawShape: true = reset the clip to the whole screen first.
public final class DrawUtil {
	public static int borderPadding = 8;

	public static void clearScreen(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	public static void finishFrame(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Null entries are skipped, so an empty or all-null array gives 0.
	 */
	public static int maxWidth(String[] s, Font f) {
		int max = 0;
		for (int i = 0; i < s.length; i++) {
			if (s[i] != null) {
				max = Math.max(max, f.stringWidth(s[i]));
			}
		}
		return max;
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor, boolean resetClip, Font f) {
		if (resetClip) {
			g.setClip(0, 0, 240, 320);
		}
		g.setFont(f);
		g.drawString(s, x, y, anchor);
	}

	public static void drawChars(Graphics g, char[] c, int off, int len, int x, int y, int anchor, boolean resetClip, Font f) {
		if (resetClip) {
			g.setClip(0, 0, 240, 320);
		}
		g.setFont(f);
		g.drawChars(c, off, len, x, y, anchor);
	}

	public static void drawShape(Graphics g, int x, int y, int w, int h, int shape, boolean resetClip) {
		if (resetClip) {
			g.setClip(0, 0, 240, 320);
		}
		// Only shapes 0, 1, 3, 4 and 5 are handled; any other value draws nothing. The rounded
		// shapes use 8-pixel corner arcs.
		switch (shape) {
		case 0:
			g.fillRect(x, y, w, h);
			break;
		case 1:
			g.drawRect(x, y, w, h);
			break;
		case 3:
			g.drawArc(x, y, w, h, 0, 360);
			break;
		case 4:
			g.fillRoundRect(x, y, w, h, 8, 8);
			break;
		case 5:
			g.drawRoundRect(x, y, w, h, 8, 8);
		}
	}

	public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int anchor) {
		if (img != null) {
			draw(g, img, srcX, srcY, w, h, x, y, anchor, false);
		}
	}

	// no call shows a visible effect of b
	public static void drawRegionChecked(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int anchor, boolean b) {
		drawRegion(g, img, srcX, srcY, w, h, x, y, anchor);
	}

	public static void drawRegionInClip(Graphics g, int cx, int cy, int cw, int ch, Image img, int srcX, int srcY, int w, int h, int x, int y, int anchor) {
		if (img != null) {
			g.setClip(cx, cy, cw, ch);
			draw(g, img, srcX, srcY, w, h, x, y, anchor, true);
		}
	}

	/**
	 * Anchor 20, which the callers pass, is TOP|LEFT, so no shift happens. With HCENTER, w 30 and
	 * x 100 the region starts at 85; with BOTTOM, h 40 and y 200 it starts at 160.
	 */
	private static void draw(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int anchor, boolean inClip) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		// clipRect intersects with the clip that drawRegionInClip set, so the image is cut to both
		// rectangles; setClip discards any earlier clip.
		if (inClip) {
			g.clipRect(x, y, w, h);
		} else {
			g.setClip(x, y, w, h);
		}
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}
}
