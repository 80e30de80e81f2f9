import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Speech bubble whose bottom centre sits at (posX, posY). paint draws a white rounded box with a
 * grey border and the text, adds a second line from linked when set, and shifts everything
 * sideways to stay on screen. setText caches the pixel width, so assigning text directly leaves
 * textWidth stale. Empty text draws nothing.
 */
public final class TextPopup {
	private static final Font font = GameScreen2.smallFont;
	private static final int lineHeight = GameScreen2.smallFontHeight;

	public int textColor = 0xff4400;

	public int textWidth = 0;

	public int posX = 0;
	public int posY = 0;

	public String text = "";

	public TextPopup linked = null;

	public TextPopup(GameScreen g) {

	}

	public final void setText(String text) {
		this.text = text;

		textWidth = font.stringWidth(this.text);
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}	

	public final void paint(Graphics g) {
		int lines = 0;
		int h = 0;
		int w = 0;
		int textW = 0;

		if (text.length() == 0)
			return;

		if (linked == null)
			lines = 1;
		else
			lines = 2;

		// Each line takes the font height plus 4 pixels.
		h = lines * (4 + lineHeight);

		textW = textWidth;
		if (lines == 2) {
			textW = Math.max(textW, linked.textWidth);
		}

		w = textW + DrawUtil.borderPadding;

		int xx = posX - (w >> 1);
		int yy = posY - h;
		int dx = 0;

		// keep the bubble inside the 240 pixel wide screen
		if (xx < 0) {
			// Example: a text width of 60 plus padding 8 gives w 68. At posX 20, xx is -14, so dx
			// 14 moves the box and the text to x 0.
			dx = -xx;
		} else if (xx + w > 240) {
			dx = -(xx + w - 240);
		}

		g.setColor(0xffffff);
		DrawUtil.drawShape(g, xx + dx, yy, w, h, 4, true);
		g.setColor(0x333333);
		DrawUtil.drawShape(g, xx + dx, yy, w, h, 5, true);
		g.setColor(this.textColor);

		// both lines start at the left edge of the widest line
		DrawUtil.drawText(g, text, dx + posX - (textW >> 1), posY - ((lines - 1) * (4 + lineHeight)) - 2, 
					   Graphics.BOTTOM|Graphics.LEFT, true, font);

		if (lines == 2) {
			DrawUtil.drawText(g, linked.text, dx + posX - (textW >> 1), posY - 2, 
						   Graphics.BOTTOM|Graphics.LEFT, true, font);
		}
	}
}
