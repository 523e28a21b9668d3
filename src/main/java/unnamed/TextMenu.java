package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 *  Special-purpose component that accepts a string and then paints itself one
 *  screenful at a time, with optional Up/Down scrolling on pressing keys 2 and
 *  8.
 *
 */
public final class TextMenu extends MenuCanvas {

  /**
   * Lines of pre-wrapped text.
   */
  private Vector lines;

  /**
   * Text being wrapped.
   */
  private String text;

  /**
   * Character position, used for wrapping the text.
   */
  private int parsePos;

  /**
   *  Line number of the top line on the screen.
   */
  private int topLine;

  /**
   * Number of lines that fit on the screen.
   */
  private int linesPerScreen;



  public TextMenu(String title) {
    super(title);
    // Full screen, so the whole display is available to paintFrame and the text.
    setFullScreenMode(true);
    graphics = getGraphics();
    lines = new Vector();
  }






  /**
   *  Paints the frame, clips the graphics for displaying the text area, sets
   * font and paints the page.
   *
   */
  protected final void showNotify() {
    paintFrame();

    graphics.clipRect(0, fontHeight + 5, width, height - 2 * fontHeight - 10);
    graphics.setFont(normalFont);
    paintPage();
  }





  /**
   * Wraps a given string to make it fit in the assigned area.
   *
   * @param text String to wrap around visible screen width and then parse for
   * paging.
   */
  public final void setText(String text) {
    lines.removeAllElements();
    topLine = 0;
    // Example: height 320 and font height 12 give (320 - 24 - 8) / 16 = 18 lines.
    linesPerScreen = (height - 2 * fontHeight - 8) / (fontHeight + 4);

    this.text = text;
    // A 5-pixel margin on each side, matching the x of 5 in paintPage.
    int maxWidth = width - 10;

    parsePos = 0;
    String line = "";
    while (true) {
      String word = "";



      // A space or newline is read as a one-character word on its own.
      if (parsePos < this.text.length() &&
          (this.text.charAt(parsePos) == ' ' || this.text.charAt(parsePos) == '\n')) {
        parsePos++;

        word += this.text.charAt(parsePos - 1);
      }
      else {
        while (parsePos < this.text.length() &&
            this.text.charAt(parsePos) != ' ' && this.text.charAt(parsePos) != '\n') {
          word += this.text.charAt(parsePos);
          parsePos++;
        }
      }


      // An empty word happens only at the end of the text; the last line is stored even when
      // empty.
      if (word.equals("")) {
        lines.addElement(line);
        this.text = null;
        System.gc();
        return;
      }


      // A word joins the line only while the result stays strictly narrower than maxWidth. A
      // single word wider than that is not split.
      if (normalFont.stringWidth(line + word) < maxWidth && word.charAt(0) != '\n') {
        line += word;
      }
      else {
        lines.addElement(line);



        // A newline ends the line and is dropped, so two in a row give an empty line. Any other
        // word that does not fit, a space included, starts the next line, which can then begin
        // with a space.
        if (word.charAt(0) == '\n') {
          line = "";
        }
        else {
          line = word;
        }
      }
    }
  }





  /**
   * Paints a new screenful, starting from topLine.
   */
  private void paintPage() {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, width, height);
    graphics.setColor(0x000000);
    for (int i = 0; i < linesPerScreen; i++) {
      if (topLine + i < lines.size()) {
        // Font height 12 puts the first line at y 22 and each later one 16 lower.
        graphics.drawString(lines.elementAt(topLine + i).toString(), 5, 4 + 3 * fontHeight / 2 + (fontHeight + 4) * i, Graphics.TOP | Graphics.LEFT);
      }
    }
    flushGraphics();
  }





  /**
   * Handles key presses: keys [2] and [8] (or Up and Down) scroll the text by
   * one line; the right soft key or [#] and the left soft key or [*] notify the
   * listener.
   *
   * @param key Key pressed.
   */
  public final void keyPressed(int key) {
    switch (key) {
      case -22:
      case -7:
      case KEY_POUND:
        // A soft key only notifies when its label is set: right sends -1, left sends 1.
        if (listener != null && rightLabel != null) {
          listener.onDisplayEvent(this, -1);
        }
        return;
      case -21:
      case -6:
      case KEY_STAR:
        if (listener != null && leftLabel != null) {
          listener.onDisplayEvent(this, 1);
        }
        return;
      case KEY_NUM8:
      case -2:
        // Scrolling stops when the last line reaches the bottom; with no more lines than a screen
        // there is none.
        if (topLine < lines.size() - linesPerScreen) {
          topLine++;
        }
        break;
      case KEY_NUM2:
      case -1:
        if (topLine > 0) {
          topLine--;
        }
        break;
      default:
        break;
    }
    paintPage();
  }




  /**
   *  Routes repeated keys to keyPressed.
   *
   * @param key Key pressed
   */
  public final void keyRepeated(int key) {
    keyPressed(key);
  }
}
