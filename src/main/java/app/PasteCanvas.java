/*
 * Keeps a pixel clipboard and a paste screen for placing it. copy fills the buffer from the
 * bitmap's selection and starts it over the copied box. The paste screen draws the centred picture
 * with the buffer on top, moves the buffer a pixel per key, and on select blends each buffer cell
 * onto the picture pixel beneath it. The buffer, its size and selX/selY are static, so they
 * outlive any one PasteCanvas and are shared by all of them.
 */
package app;

import unnamed.MenuCanvas;

/**
 * Paste screen and clipboard: the picture with the paste buffer drawn over it at (selX, selY).
 * 2/4/6/8 and the arrows move the buffer; select composites it onto the picture and tells the
 * listener 1, back tells it -1.
 */
public final class PasteCanvas extends MenuCanvas
{
    public static int selX, selY;
    /**
     * Row-major, bufferWidth cells a row; null means nothing has been copied.
     */
    private static int buffer[];
    private static int bufferWidth, bufferHeight;
    private Bitmap bitmap;

    public PasteCanvas()
    {
        super(Labels.translate("paste"));
        bitmap = Bitmap.getInstance();
        setSoftLabel(1, Labels.translate("select"));
        setSoftLabel(-1, Labels.translate("back"));
    }

    /**
     * Copies the box (x, y, w, h) into the buffer; cells outside the selection become transparent.
     */
    public final void copy(int x, int y, int w, int h)
    {
        // For w = 3 and h = 2 the buffer holds 6 cells, and cell (i, j) sits at i + 3j.
        buffer = new int[w * h];
        bufferWidth = w;
        bufferHeight = h;
        for(int j = 0; j < h; j++)
            for(int i = 0; i < w; i++)
                buffer[i + j * w] = bitmap.getSelectedPixel(x + i, y + j);
        // The paste starts exactly over the copied box, so selecting at once puts it back in
        // place.
        selX = x;
        selY = y;
    }

    /**
     * Makes the selected pixels transparent.
     */
    public final void clearSelection()
    {
        // Selection and pixels share one index; cleared cells get 0, transparent black.
        for(int i = 0; i < bitmap.pixels.length; i++)
            if(bitmap.selection[i])
                bitmap.pixels[i] = 0;
    }

    public final boolean isBufferEmpty()
    {
        return buffer == null;
    }

    public final void clearBuffer()
    {
        buffer = null;
        System.gc();
    }

    protected final void showNotify()
    {
        paintFrame();
        // The clip leaves fontHeight + 5 pixels at the top and the bottom, so the frame paintFrame
        // just drew survives drawScreen's white fill.
        graphics.setClip(0, fontHeight + 5, width, height - 2 * fontHeight - 10);
        drawScreen();
    }

    private void drawScreen()
    {
        // The picture is centred as in the preview screen.
        int offsetX = (width - bitmap.pixelWidth) / 2;
        // With width 176 and pixelWidth 100, offsetX is 38; a picture larger than the screen gets
        // a negative offset.
        int offsetY = (height - bitmap.pixelHeight) / 2;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        graphics.drawRGB(bitmap.pixels, 0, bitmap.pixelWidth, offsetX, offsetY, bitmap.pixelWidth, bitmap.pixelHeight, true);
        // selX/selY are picture coordinates and may lie outside the picture.
        graphics.drawRGB(buffer, 0, bufferWidth, offsetX + selX, offsetY + selY, bufferWidth, bufferHeight, true);
        flushGraphics();
    }

    public final void keyPressed(int key)
    {
        switch(key)
        {
            case -21:
            case -6:
            case -5:
            case KEY_NUM5:
                for(int j = 0; j < bufferHeight; j++)
                    for(int i = 0; i < bufferWidth; i++)
                    {
                        int x = selX + i;
                        int y = selY + j;
                        // Cells moved off the picture are skipped; with selX = -2 the buffer's
                        // first two columns are dropped.
                        if(x >= 0 && x < bitmap.pixelWidth && y >= 0 && y < bitmap.pixelHeight)
                            bitmap.pixels[x + y * bitmap.pixelWidth] = ColorMath.composite(bitmap.pixels[x + y * bitmap.pixelWidth], buffer[i + j * bufferWidth]);
                    }
                pressLeft();
                return;
            case -22:
            case -7:
            case -11:
                pressRight();
                return;
            case -1:
            case KEY_NUM2:
                selY--;
                break;
            case -2:
            case KEY_NUM8:
                selY++;
                break;
            case -3:
            case KEY_NUM4:
                selX--;
                break;
            case -4:
            case KEY_NUM6:
                selX++;
                break;
        }
        drawScreen();
    }

    public final void keyRepeated(int key)
    {
        // A held key moves the buffer one pixel per repeat.
        keyPressed(key);
    }
}
