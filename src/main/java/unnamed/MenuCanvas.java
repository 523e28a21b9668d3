/*
 * Full-screen canvas base that draws a shared frame: a white background, shaded title and soft-key
 * bars, a centered title and the two soft-key labels. Subclasses paint inside it using the cached
 * graphics, fonts and screen size. Soft-key presses go to the listener as 1 for left and -1 for
 * right, only when that key has a label.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MenuCanvas extends GameCanvas {

  public Graphics graphics;
  public int width;
  public int height;
  public int fontHeight;
  public Font normalFont, boldFont;
  private String title;
  public String leftLabel, rightLabel;
  /**
   * Starting color of both bars' gradient, brightened line by line in paintFrame.
   */
  private int gradientR = 0x40;
  private int gradientG = 0xaf;
  private int gradientB = 0x40;
  private int accentR = 0;

  private int accentG = 0;

  private int accentB = 0;
  public DisplayListener listener;

  /**
   * Graphics, fonts and size are read once after switching to full-screen mode, and later drawing
   * uses these cached values.
   */
  public MenuCanvas(String title) {
    super(false);
    setFullScreenMode(true);
    graphics = getGraphics();
    this.title = title;
    normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontHeight = boldFont.getHeight();
    width = getWidth();
    height = getHeight();
  }


  public void setTitle (String title) {
    this.title = title;
  }


  /**
   * Clears the screen and draws the gradient title and soft-key bars with
   * their labels.
   */
  public final void paintFrame() {
    int r = gradientR;
    int g = gradientG;
    int b = gradientB;
    graphics.setClip(0, 0, width, height);
    graphics.setFont(boldFont);
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, width, height);
    // Each of fontHeight + 4 passes draws one bottom-bar line going down and one top-bar line
    // going up from fontHeight + 3, raising each channel by 6 while it stays under 255, so green
    // can climb from 175 to at most 253.
    for (int i = 0; i < fontHeight + 4; i++) {
      graphics.setColor(r, g, b);
      graphics.drawLine(0, height - fontHeight + i - 4, width, height - fontHeight + i - 4);
      graphics.drawLine(0, fontHeight - i + 3, width, fontHeight - i + 3);
      r = (r + 6 < 255) ? r + 6 : r;
      g = (g + 6 < 255) ? g + 6 : g;
      b = (b + 6 < 255) ? b + 6 : b;
    }
    // With the default colors, each separator channel ends 19 below its last gradient value.
    r = gradientR - 19 < 0 ? 0 : r - 19;
    g = gradientG - 19 < 0 ? 0 : g - 19;
    b = gradientR - 19 < 0 ? 0 : b - 19;
    graphics.setColor(r, g, b);
    graphics.drawLine(0, height - (fontHeight + 5), width, height - (fontHeight + 5));
    graphics.drawLine(0, fontHeight + 4, width, fontHeight + 4);
    graphics.setColor(0, 0, 0);
    if (leftLabel != null) {
      graphics.drawString(leftLabel, 5, height - (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
    }
    if (rightLabel != null) {
      graphics.drawString(rightLabel, width - (boldFont.stringWidth(rightLabel) + 5), height - (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
    }
    graphics.drawString(title, (width - (boldFont.stringWidth(title) + 5)) / 2, 2, Graphics.TOP | Graphics.LEFT);
  }


  /**
   * Draws four 2-pixel-thick edges in the current color; the bottom and right edges start at y + h
   * and x + w - 1.
   */
  public final void drawBorder(int x, int y, int w, int h) {
    graphics.fillRect(x + 1, y, w - 1, 2);
    graphics.fillRect(x + 1, y + h, w - 1, 2);
    graphics.fillRect(x, y + 1, 2, h);
    graphics.fillRect(x + w - 1, y + 1, 2, h);
  }


  /**
   * A non-negative index sets the left label and a negative one the right, matching the 1 and -1
   * event codes.
   */
  public final void setSoftLabel(int index, String label) {
    if (index >= 0) {
      leftLabel = label;
    }
    else {
      rightLabel = label;
    }
  }


  /**
   * listener must be set before a press, because only the label is checked.
   */
  public final void pressLeft() {
    if (leftLabel != null) {
      listener.onDisplayEvent(this, 1);
    }
  }


  public final void pressRight() {
    if (rightLabel != null) {
      listener.onDisplayEvent(this, -1);
    }
  }
}
