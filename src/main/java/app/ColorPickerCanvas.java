/*
 * Shows and edits one colour held in a static field that is shared by every instance and set from
 * outside through setColor. showNotify paints the frame, clips drawing to the band between the
 * header and the footer, and draws the picker. Each key press first changes selectedBar or one
 * byte of the colour, or writes the colour into the Bitmap's current palette slot and painter, and
 * then redraws. Leaving, with or without keeping the colour, hands the display back to the Bitmap
 * singleton.
 */
package app;

import javax.microedition.lcdui.Graphics;

import unnamed.MenuCanvas;

/**
 * Colour picker: the active colour as a swatch and its red, green and blue as three bars 0..255.
 * 2/8 choose the bar, 4/6 change it by one; select makes it the active colour.
 */
public final class ColorPickerCanvas extends MenuCanvas
{
    /**
     * Kept between openings of the picker; the top byte is masked off when drawing, and setColor
     * may leave any value in it.
     */
    private static int color;
    /**
     * 0 is red, 1 green and 2 blue, matching both the row order and the shift 16 - 8 *
     * selectedBar.
     */
    private int selectedBar;

    public ColorPickerCanvas()
    {
        super(Labels.translate("color"));
        setSoftLabel(1, Labels.translate("select"));
        setSoftLabel(-1, Labels.translate("back"));
    }

    public static void setColor(int value)
    {
        color = value;
    }

    protected final void showNotify()
    {
        paintFrame();
        graphics.setClip(0, fontHeight + 5, width, height - 2 * fontHeight - 10);
        drawPicker();
    }

    private void drawPicker()
    {
        String names[] = { Labels.translate("r_channel"), Labels.translate("g_channel"), Labels.translate("b_channel") };
        int top = fontHeight + 8;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(color & 0xffffff);
        graphics.fillRect(9, top, width - 18, 2 * fontHeight);
        graphics.setColor(0);
        graphics.drawRect(8, top - 1, width - 17, 2 * fontHeight + 1);
        for(int i = 0; i < 3; i++)
        {
            // Shifts 16, 8 and 0 pick red, green and blue: for i = 1 and color 0x3080c0 the value
            // is 0x80 = 128.
            int value = color >> 16 - 8 * i & 0xff;
            // Each row is 2 * fontHeight + 8 high and starts below the swatch, which takes 2 *
            // fontHeight + 8 as well.
            int rowTop = top + 2 * fontHeight + 8 + i * (2 * fontHeight + 8);
            if(i == selectedBar)
            {
                graphics.setColor(0x40af40);
                drawBorder(2, rowTop - 2, width - 5, 2 * fontHeight + 4);
                graphics.setColor(0x93ea93);
                graphics.fillRect(4, rowTop, width - 8, 2 * fontHeight + 2);
            }
            graphics.setColor(0);
            graphics.setFont(i == selectedBar ? boldFont : normalFont);
            graphics.drawString(names[i] + value, 9, rowTop + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawRect(9, rowTop + fontHeight + 2, width - 19, fontHeight / 2);
            graphics.setColor(0xff << 16 - 8 * i);
            // The fill is proportional: 255 fills all width - 20 pixels and 128 fills just over
            // half.
            graphics.fillRect(10, rowTop + fontHeight + 3, (width - 20) * value / 255, fontHeight / 2 - 1);
        }
        flushGraphics();
    }

    public final void keyPressed(int key)
    {
        Bitmap bitmap = Bitmap.getInstance();
        int shift = 16 - 8 * selectedBar;
        int value = color >> shift & 0xff;
        switch(key)
        {
            case -21:
            case -6:
            case -5:
            case KEY_NUM5:
                bitmap.palette[bitmap.paletteIndex] = color;
                bitmap.painter.setColor(color);
                GrafShotMIDlet.display.setCurrent(bitmap);
                return;
            case -22:
            case -7:
            case -11:
                GrafShotMIDlet.display.setCurrent(bitmap);
                return;
            case -1:
            case KEY_NUM2:
                // Adding 2 modulo 3 steps up with wrap-around, so 0 goes to 2.
                selectedBar = (selectedBar + 2) % 3;
                break;
            case -2:
            case KEY_NUM8:
                selectedBar = (selectedBar + 1) % 3;
                break;
            case -3:
            case KEY_NUM4:
                // Without the guard, subtracting 1 << shift at 0 would borrow from the channel
                // above; the increment below likewise stops at 255 so it cannot carry into it.
                if(value > 0)
                    color -= 1 << shift;
                break;
            case -4:
            case KEY_NUM6:
                if(value < 255)
                    color += 1 << shift;
                break;
        }
        drawPicker();
    }

    public final void keyRepeated(int key)
    {
        // Holding a key repeats its step, so a channel can sweep through its range.
        keyPressed(key);
    }
}
