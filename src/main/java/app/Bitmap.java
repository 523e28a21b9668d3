/*
 * Displays and edits an ARGB bitmap on a full-screen canvas, with a cursor over a scrollable,
 * zoomable viewport and the active tool applied on the 5 key. keyPressed sets direction flags and
 * starts a thread. Its run loop moves the cursor, scrolls or wraps the view by copying screen
 * areas and drawing only the exposed rows, columns or blocks, then repaints the status bar.
 * Shapes, fills and gradients go to the ColorHolder painter. Selections are kept here as a
 * per-pixel flag array with inclusive bounds and a shape code. Drawing state sits in static fields
 * shared with the static helpers.
 */
package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The constructor stores the instance in a static field; the Runnable side is the cursor-moving
 * loop that keyPressed starts.
 */
public final class Bitmap extends GameCanvas implements Runnable 
{    
    private Font font; // the font displayed on the canvas
    /**
     * Height of the small bold monospace font; the status bar, the color swatches and the vertical
     * space reserved below the viewport are all sized from it.
     */
    private int fontHeight; 
    /**
     * Static so the static drawCursor can draw with it; obtained once in the constructor, and
     * nothing drawn on it shows until redraw calls flushGraphics.
     */
    private static Graphics graphics; // the graphics object used to draw to the canvas
    public int screenWidth, screenHeight; // the canvas size
    
    /**
     * Set by the constructor and returned by getInstance, so the most recently constructed canvas
     * is the one returned.
     */
    private static Bitmap instance;
    
    // color schemes for the background:
    private static final int colorSchemes[] = { 0x000000, 0x888888, 0xffffff };
    /**
     * Cycled 0, 1, 2, 0 by key code -8; the chosen entry fills transparent areas and is the base
     * that translucent pixels are blended with.
     */
    public static int colorSchemeIndex; // index for the colorSchemes array
    
    /**
     * Created with two colors; paletteIndex flips between 0 and 1 and 1 - paletteIndex is read as
     * the other color, so the array needs at least two entries.
     */
    public int palette[]; // color palette
    public int paletteIndex; // index of the active color in the palette
    
    public ColorHolder painter; // used to draw lines, ellipses, rectangles, etc.
    
    public int gradientType; // the gradient tool's type: 0 linear, 1 bilinear
    public boolean antialias; // true if antialiased edges are to be drawn
    public boolean smoothFill; // true if the flood fill softens its border
    public int diameter; // the line width handed to the painter
    public int newWidth, newHeight; // the size the New form proposes
    
    /**
     * Row-major: the pixel at (x, y) is at index x + y * pixelWidth, as toIndex and getPixel
     * compute.
     */
    public int[] pixels; // the pixels of the actual bitmap in ARGB32 format
    public int pixelWidth, pixelHeight; // the width and height of the bitmap
    /**
     * One flag per bitmap pixel with the same row-major index as pixels; setSelection and the
     * elliptical branch of keyPressed rewrite every flag.
     */
    public boolean[] selection; // the selection
    /**
     * Inclusive bounds, so a one-pixel selection has min equal to max.
     */
    public int selMinX, selMinY; // minimum x and y values of the selection
    public int selMaxX, selMaxY; // maximum x and y values of the selection
    /**
     * Read by redraw to choose drawRect or drawArc for the outline, and by eraseSelectionOutline
     * to choose how to repaint it.
     */
    private int selectionShape; // 0 = rectangle, 1 = ellipse
    
    /**
     * Replaced by keyPressed only when null or no longer alive, so one cursor loop runs at a time.
     */
    private static Thread thread; // this thread periodically paints the cursor
    /**
     * Set by keyPressed, cleared by keyReleased and hideNotify; the run loop ends after a pass in
     * which all four are false.
     */
    private static boolean left, right, up, down; // variables for moving the cursor
    /**
     * After each pass of run these lie within 0..viewWidth-1 and 0..viewHeight-1; the cursor's
     * bitmap coordinate is viewX + cursorX, viewY + cursorY.
     */
    private static int cursorX, cursorY; // the position of the cursor (relative to the viewport)
    /**
     * Bitmap coordinate of the top-left visible pixel.
     */
    private static int viewX, viewY; // the position of the viewport
    /**
     * Counted in bitmap pixels, not screen pixels; each bitmap pixel covers zoom by zoom screen
     * pixels.
     */
    private static int viewWidth, viewHeight; // the size of the viewport
    /**
     * Set by updateViewport when the zoomed bitmap does not fit; redraw then draws the matching
     * scroll bar.
     */
    private static boolean vScrollVisible, hScrollVisible;
    /**
     * Thumb lengths in screen pixels, computed in updateViewport.
     */
    private static int vScrollLength, hScrollLength;
    /**
     * Kept within 1..6 when changed by key codes -37 and -36; setZoom narrows any int to a byte
     * without that check.
     */
    private static byte zoom; // the zoom factor
    
    public boolean active;
    
    // variables for completing a multipart instruments:
    private static boolean anchorSet, anchor2Set, anchor3Set;
    /**
     * Bitmap points fixed by earlier 5-key presses of a multi-press tool; each flag marks its pair
     * as valid, and only the Bezier tool uses the second and third pairs.
     */
    private static int anchorX, anchorY;
    private static int anchor2X, anchor2Y;
    private static int anchor3X, anchor3Y;
    
    public int gridStep;
    
    /**
     * Values 0 to 10 select, in keyPressed, plot, line, ellipse outline, filled ellipse, Bezier,
     * rectangle outline, filled rectangle, rectangular select, elliptical select, flood fill and
     * gradient.
     */
    public int toolMode; // the active tool, decides what the 5 key does
    
    /**
     * When true, showNotify does a full redraw instead of refreshing only the status bar, then
     * clears the flag.
     */
    public boolean repaintPending;
    
    public Bitmap() 
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them in favour of getKeyStates polling.
        super(false);
        setFullScreenMode(true);
        
        instance = this;
        
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The size proposed for a new bitmap starts as the screen size.
        newWidth = screenWidth;
        newHeight = screenHeight;
        
        graphics = getGraphics();
        
        painter = new ColorHolder(this);
        
        gradientType = 0;
        antialias = true;
        diameter = 1;
        
        active = true;
        gridStep = 1;
        zoom = 1;
        
        colorSchemeIndex = 0;
        
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        
        paletteIndex = 0;
        // Opaque black and opaque white in ARGB; the entry at paletteIndex is handed to the
        // painter.
        palette = new int[] { 0xff000000, 0xffffffff };
        painter.setColor(palette[paletteIndex]);
    }
    
    public static final Bitmap getInstance()
    {
        return instance;
    }
    
    public final void showNotify()
    {
        // A full redraw only when one was requested; otherwise only the status bar, selection
        // outline and cursor markers are refreshed.
        redraw(repaintPending);
        repaintPending = false;
        System.gc();
    }
    
    public final void hideNotify()
    {
        // clears the anchor markers and stops the cursor movement
        if(anchorSet)
        {
            // drawPixel paints the marked cell in its bitmap color, removing the red marker; any
            // unfinished multi-press shape is dropped.
            drawPixel(anchorX, anchorY);
            anchorSet = false;
        }
        if(anchor2Set)
        {
            drawPixel(anchor2X, anchor2Y);
            anchor2Set = false;
        }
        if(anchor3Set)
        {
            drawPixel(anchor3X, anchor3Y);
            anchor3Set = false;
        }
        // Clearing the flags makes the run loop end after its current pass, so the cursor does not
        // keep moving on a release that arrives while hidden.
        up = false;
        down = false;
        left = false;
        right = false;
    }
    
    public final void setZoom(int value)
    {
        // The cast keeps only the low byte, so values above 127 wrap to negatives; the viewport is
        // then refitted and the whole screen redrawn.
        zoom = (byte)value;
        updateViewport(false);
        redraw(true);
    }
    
    public static int getZoom()
    {
        return zoom;
    }
    
    public final void updateViewport(boolean resetView)
    {
        // Leaves 14 screen pixels around the viewport for margins and the vertical scroll bar;
        // e.g. screenWidth 240, zoom 1, pixelWidth 300: 300 > 226, so viewWidth becomes 226 and
        // the horizontal bar shows.
        if(zoom * pixelWidth > screenWidth - 14)
        {
            viewWidth = (screenWidth - 14) / zoom;
            hScrollVisible = true;
        }
        else
        {
            viewWidth = pixelWidth;
            hScrollVisible = false;
        }
        // Height also reserves the status bar: fontHeight plus 12 pixels for margins and the
        // horizontal scroll bar.
        if(zoom * pixelHeight > screenHeight - (fontHeight + 6 + 6))
        {
            viewHeight = (screenHeight - (fontHeight + 6 + 6)) / zoom;
            vScrollVisible = true;
        }
        else
        {
            viewHeight = pixelHeight;
            vScrollVisible = false;
        }
        // Thumb length is the visible fraction of the track viewWidth*zoom; with the numbers
        // above, 226*226/300 = 170, plus 1 gives 171. When the whole bitmap fits it equals
        // viewWidth*zoom+1, but no bar is drawn.
        hScrollLength = viewWidth * viewWidth * zoom / pixelWidth + 1;
        vScrollLength = viewHeight * viewHeight * zoom / pixelHeight + 1;
        // resetView puts cursor and viewport at the bitmap's top-left corner; otherwise the cursor
        // keeps its bitmap position where possible.
        if(resetView)
        {
            cursorX = 0;
            cursorY = 0;
            viewX = 0;
            viewY = 0;
        }
        else
        {
            // A larger zoom shrinks the view; a cursor now past its edge is pulled back inside and
            // the view shifts by the excess, so the same bitmap pixel stays under it.
            if(cursorX > viewWidth - 1)
            {
                viewX += cursorX - viewWidth + 1;
                cursorX = viewWidth - 1;
            }
            if(cursorY > viewHeight - 1)
            {
                viewY += cursorY - viewHeight + 1;
                cursorY = viewHeight - 1;
            }
            // A smaller zoom can make the view run past the bitmap's right edge; e.g. pixelWidth
            // 300, viewX 100, new viewWidth 250: viewX becomes 50 and cursorX grows by 50, keeping
            // the bitmap position.
            if(pixelWidth < viewX + viewWidth)
            {
                cursorX += viewX + viewWidth - pixelWidth;
                viewX = pixelWidth - viewWidth;
            }
            if(pixelHeight < viewY + viewHeight)
            {
                cursorY += viewY + viewHeight - pixelHeight;
                viewY = pixelHeight - viewHeight;
            }
        }
    }
    
    private void redraw(boolean update)
    {
        // Full redraw: green fills the screen, the visible block is drawn at (6,6) and a black
        // frame one pixel outside it; a partial redraw clears only the status-bar strip at the
        // bottom.
        if(update)
        {
            graphics.setColor(0x14ed51);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawPixelBlock(0, 0, viewX, viewY, viewWidth, viewHeight);
            graphics.setColor(0x000000);
            graphics.drawRect(5, 5, viewWidth * zoom + 1, viewHeight * zoom + 1);
        }
        else
        {
            graphics.setColor(0x14ed51);
            graphics.fillRect(0, screenHeight - (fontHeight + 5), screenWidth, 2 * fontHeight);
        }
        
        // Clipping stops outline parts of a selection that extends beyond the view from drawing
        // over the margins or scroll bars.
        graphics.setClip(6, 6, viewWidth * zoom, viewHeight * zoom); // clip to the viewport
        // A solid white shape is drawn first and the same shape dotted in black over it, so the
        // outline shows on dark and light pixels alike.
        graphics.setColor(0xffffff);
        if(selectionShape == 0)
        {
            // The outline sits one screen pixel outside the selected cells; eraseSelectionOutline
            // repaints the cells under it.
            graphics.drawRect(6 + (selMinX - viewX) * zoom - 1, 6 + (selMinY - viewY) * zoom - 1, (selMaxX - selMinX + 1) * zoom + 1, (selMaxY - selMinY + 1) * zoom + 1);
        }
        else
        {
            graphics.drawArc(6 + (selMinX - viewX) * zoom - 1, 6 + (selMinY - viewY) * zoom - 1, (selMaxX - selMinX + 1) * zoom, (selMaxY - selMinY + 1) * zoom, 0, 360);
        }
        
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.setColor(0x000000);
        if(selectionShape == 0)
        {
            graphics.drawRect(6 + (selMinX - viewX) * zoom - 1, 6 + (selMinY - viewY) * zoom - 1, (selMaxX - selMinX + 1) * zoom + 1, (selMaxY - selMinY + 1) * zoom + 1);
        }
        else
        {
            graphics.drawArc(6 + (selMinX - viewX) * zoom - 1, 6 + (selMinY - viewY) * zoom - 1, (selMaxX - selMinX + 1) * zoom, (selMaxY - selMinY + 1) * zoom, 0, 360);
        }
        
        // Clip and stroke are restored because graphics is shared by every later draw.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setStrokeStyle(Graphics.SOLID);
        
        if(vScrollVisible)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(viewWidth * zoom + 6, 5, 3, viewHeight * zoom + 1);
            graphics.setColor(0x000000);
            graphics.drawRect(viewWidth * zoom + 6, 5, 3, viewHeight * zoom + 1);
            graphics.setColor(0x777777);
            // Thumb offset is viewY scaled from bitmap rows to track pixels,
            // viewY*viewHeight*zoom/pixelHeight, plus 1 for the frame and 5 for the track's top.
            graphics.fillRect(viewWidth * zoom + 6 + 1, viewY * viewHeight * zoom / pixelHeight + 1 + 5, 2, vScrollLength);
        }
        
        if(hScrollVisible)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(5, viewHeight * zoom + 6, viewWidth * zoom + 1, 3);
            graphics.setColor(0x000000);
            graphics.drawRect(5, viewHeight * zoom + 6, viewWidth * zoom + 1, 3);
            graphics.setColor(0x777777);
            graphics.fillRect(viewX * viewWidth * zoom / pixelWidth + 1 + 5, viewHeight * zoom + 6 + 1, hScrollLength, 2);
        }
        
        // The active palette color fills the larger swatch; the other color fills the smaller,
        // lower swatch beside it.
        graphics.setColor(palette[paletteIndex]);
        graphics.fillRect(5 + 1, screenHeight - fontHeight, 2 * (fontHeight - 2) - 1, fontHeight - 3);
        
        graphics.setColor(palette[1 - paletteIndex]);
        graphics.fillRect(5 + 1 + 2 * fontHeight, screenHeight - fontHeight / 2 - 1, 2 * (fontHeight - 2), fontHeight / 2 - 2);
        
        graphics.setColor(0x000000);
        graphics.drawRoundRect(5, screenHeight - fontHeight - 1, 2 * (fontHeight - 2), fontHeight - 2, 4, 4);
        graphics.drawRoundRect(5 + 2 * fontHeight, screenHeight - fontHeight / 2 - 2, 2 * (fontHeight - 2) + 1, fontHeight / 2 - 1, 5, 5);
        
        // Shows the cursor's bitmap coordinates as x:y to the right of the swatches.
        graphics.drawString("" + (viewX + cursorX) + ":" + (viewY + cursorY), 6 + 4 * fontHeight + 4, screenHeight - (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
        
        // Cursor and anchor markers are drawn last so they sit above the bitmap; drawCursor skips
        // any point outside the view.
        drawCursor(viewX + cursorX, viewY + cursorY, 0xff0000);
        if(anchorSet)
        {
            drawCursor(anchorX, anchorY, 0xff0000);
        }
        if(anchor2Set)
        {
            drawCursor(anchor2X, anchor2Y, 0xff0000);
        }
        if(anchor3Set)
        {
            drawCursor(anchor3X, anchor3Y, 0xff0000);
        }
        
        flushGraphics();
    }
    
    // this writes a block of pixels from the viewport to the canvas graphics object
    private void drawPixelBlock(int dx, int dy, int sx, int sy, int width, int height)
    {
        // dx and dy arrive as viewport cells and sx, sy as bitmap coordinates; the viewport's
        // top-left cell is at screen (6,6).
        dx = 6 + dx * zoom;
        dy = 6 + dy * zoom;
        if(zoom == 1)
        {
            // drawRGB with alpha processing blends over what is already there, so the scheme color
            // is laid down first and shows through transparent pixels.
            graphics.setColor(colorSchemes[colorSchemeIndex]);
            graphics.fillRect(dx, dy, width, height);
            graphics.drawRGB(pixels, sx + sy * pixelWidth, pixelWidth, dx, dy, width, height, true);
        }
        else
        {
            // Above zoom 1 each pixel becomes a zoom-by-zoom rectangle whose color is pre-blended
            // with the background, since setColor takes only an RGB value.
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    graphics.setColor(blendWithBackground(pixels[x + sx + pixelWidth * (y + sy)]));
                    graphics.fillRect(dx + x * zoom, dy + y * zoom, zoom, zoom);
                }
            }
        }
    }
    
    // this writes a column of pixels from the pixels array to the canvas graphics object
    private void drawColumn(int x, int y, int dx)
    {
        // x is the bitmap column, y the first bitmap row and dx the screen offset inside the view;
        // viewHeight pixels are always drawn, so y + viewHeight must not exceed pixelHeight.
        if(zoom == 1)
        {
            graphics.setColor(colorSchemes[colorSchemeIndex]);
            graphics.fillRect(6 + dx, 6, 1, viewHeight);
            graphics.drawRGB(pixels, x + y * pixelWidth, pixelWidth, 6 + dx, 6, 1, viewHeight, true);
        }
        else
        {
            int cnt = 0;
            for(int i = y; i < y + viewHeight; i++)
            {
                graphics.setColor(blendWithBackground(pixels[x + i * pixelWidth]));
                graphics.fillRect(6 + dx, 6 + cnt * zoom, zoom, zoom);
                cnt++;
            }
        }
    }
    
    // this writes a row of pixels from the pixels array to the canvas graphics object
    private void drawRow(int y, int x, int dy)
    {
        // y is the bitmap row, x the first bitmap column and dy the screen offset inside the view;
        // viewWidth pixels are always drawn, so x + viewWidth must not exceed pixelWidth.
        if(zoom == 1)
        {
            graphics.setColor(colorSchemes[colorSchemeIndex]);
            graphics.fillRect(6, 6 + dy, viewWidth, 1);
            graphics.drawRGB(pixels, x + y * pixelWidth, pixelWidth, 6, 6 + dy, viewWidth, 1, true);
        }
        else
        {
            int cnt = 0;
            for(int i = x; i < x + viewWidth; i++)
            {
                graphics.setColor(blendWithBackground(pixels[i + y * pixelWidth]));
                graphics.fillRect(6 + cnt * zoom, 6 + dy, zoom, zoom);
                cnt++;
            }
        }
    }
    
    private static void drawCursor(int x, int y, int color)
    {
        // Draws only when viewX <= x < viewX + viewWidth and likewise for y; points outside are
        // skipped.
        if(x - viewX < viewWidth && viewX <= x && y - viewY < viewHeight && viewY <= y)
        {
            graphics.setColor(color);
            graphics.fillRect(6 + (x - viewX) * zoom, 6 + (y - viewY) * zoom, zoom, zoom);
        }
    }
    
    public final void drawPixel(int x, int y)
    {
        // Same view test as drawCursor; painting a cell in its own blended color is how markers
        // and outlines are erased.
        if(x - viewX < viewWidth && viewX <= x && y - viewY < viewHeight && viewY <= y)
        {
            graphics.setColor(blendWithBackground(getPixel(x, y)));
            graphics.fillRect(6 + (x - viewX) * zoom, 6 + (y - viewY) * zoom, zoom, zoom);
        }
    }
    
    public final void blendPixel(int x, int y, int color)
    {
        // Stores the ColorMath.composite result over the old pixel; nothing is redrawn here, and x
        // and y must lie inside the bitmap.
        pixels[x + y * pixelWidth] = ColorMath.composite(pixels[x + y * pixelWidth], color);
    }
    
    public final void run()
    {
        // The delay drops 10 ms per pass down to 10 ms, so a held key speeds the cursor up: sleeps
        // run 130, 120, ... 10, then stay at 10.
        long delay = 140;
        // the loop:
        while(true)
        {
            // Repaints the cell under the old cursor position in its bitmap color before moving;
            // redraw(false) draws the cursor at its new spot.
            drawCursor(cursorX + viewX, cursorY + viewY, blendWithBackground(getPixel(cursorX + viewX, cursorY + viewY)));
            // Diagonal keys set two flags, so both coordinates change in one pass.
            if(up) cursorY--;
            if(down) cursorY++;
            if(left) cursorX--;
            if(right) cursorX++;
            
            // Moving past the right edge either scrolls one column or, if the view already shows
            // the last column, wraps cursor and view back to x = 0.
            if(cursorX > viewWidth - 1)
            {
                if(pixelWidth < viewWidth + viewX + 1)
                {
                    // If the whole width fits, the picture is unchanged and only the cursor wraps.
                    if(pixelWidth > viewWidth)
                    {
                        if(2 * viewWidth > pixelWidth)
                        {
                            // Where old and new views overlap, the overlap is shifted right on
                            // screen and only the uncovered left part is drawn; e.g. pixelWidth
                            // 300, viewWidth 226: 152 columns move right by 74 and columns 0..73
                            // are drawn.
                            graphics.copyArea(6, 6, (2 * viewWidth - pixelWidth) * zoom, viewHeight * zoom, 6 + (pixelWidth - viewWidth) * zoom, 6, Graphics.TOP | Graphics.LEFT);
                            drawPixelBlock(0, 0, 0, viewY, pixelWidth - viewWidth, viewHeight);
                        }
                        else
                        {
                            drawPixelBlock(0, 0, 0, viewY, viewWidth, viewHeight);
                        }
                    }
                    cursorX = 0;
                    viewX = 0;
                }
                else
                {
                    // One-column scroll: the view moves left by one zoomed cell on screen and only
                    // the new rightmost column is drawn.
                    graphics.copyArea(6 + zoom, 6, (viewWidth - 1) * zoom, viewHeight * zoom, 6, 6, Graphics.TOP | Graphics.LEFT);
                    viewX++;
                    cursorX = viewWidth - 1;
                    drawColumn(viewWidth + viewX - 1, viewY, (viewWidth - 1) * zoom);
                }
            }
            if(cursorX < 0)
            {
                // At the left edge the view scrolls one column, or at x = 0 wraps to the bitmap's
                // last columns.
                if(viewX > 0)
                {
                    graphics.copyArea(6, 6, (viewWidth - 1) * zoom, viewHeight * zoom, 6 + zoom, 6, Graphics.TOP | Graphics.LEFT);
                    cursorX = 0;
                    viewX--;
                    drawColumn(viewX, viewY, 0);
                }
                else
                {
                    viewX = pixelWidth - viewWidth;
                    cursorX = viewWidth - 1;
                    if(pixelWidth > viewWidth)
                    {
                        if(2 * viewWidth > pixelWidth)
                        {
                            // Mirror of the right-edge wrap: the overlap moves left on screen, and
                            // the uncovered cells at the right show bitmap columns viewWidth to
                            // pixelWidth-1.
                            graphics.copyArea(6 + (pixelWidth - viewWidth) * zoom, 6, (2 * viewWidth - pixelWidth) * zoom, viewHeight * zoom, 6, 6, Graphics.TOP | Graphics.LEFT);
                            drawPixelBlock(2 * viewWidth - pixelWidth, 0, viewWidth, viewY, viewWidth - (2 * viewWidth - pixelWidth), viewHeight);
                        }
                        else
                        {
                            drawPixelBlock(0, 0, viewX, viewY, viewWidth, viewHeight);
                        }
                    }
                }
            }
            // Same scroll-or-wrap logic as horizontally, applied to rows.
            if(cursorY > viewHeight - 1)
            {
                if(pixelHeight < viewHeight + viewY + 1)
                {
                    if(pixelHeight > viewHeight)
                    {
                        if(2 * viewHeight > pixelHeight)
                        {
                            graphics.copyArea(6, 6, viewWidth * zoom, (2 * viewHeight - pixelHeight) * zoom, 6, 6 + (pixelHeight - viewHeight) * zoom, Graphics.TOP | Graphics.LEFT);
                            drawPixelBlock(0, 0, viewX, 0, viewWidth, pixelHeight - viewHeight);
                        }
                        else
                        {
                            drawPixelBlock(0, 0, viewX, 0, viewWidth, viewHeight);
                        }
                    }
                    cursorY = 0;
                    viewY = 0;
                }
                else
                {
                    graphics.copyArea(6, 6 + zoom, viewWidth * zoom, (viewHeight - 1) * zoom, 6, 6, Graphics.TOP | Graphics.LEFT);
                    viewY++;
                    cursorY = viewHeight - 1;
                    drawRow(viewHeight + viewY - 1, viewX, (viewHeight - 1) * zoom);
                }
            }
            if(cursorY < 0)
            {
                if(viewY > 0)
                {
                    graphics.copyArea(6, 6, viewWidth * zoom, (viewHeight - 1) * zoom, 6, 6 + zoom, Graphics.TOP | Graphics.LEFT);
                    cursorY = 0;
                    viewY--;
                    drawRow(viewY, viewX, 0);
                }
                else
                {
                    viewY = pixelHeight - viewHeight;
                    cursorY = viewHeight - 1;
                    if(pixelHeight > viewHeight)
                    {
                        if(2 * viewHeight > pixelHeight)
                        {
                            graphics.copyArea(6, 6 + (pixelHeight - viewHeight) * zoom, viewWidth * zoom, (2 * viewHeight - pixelHeight) * zoom, 6, 6, Graphics.TOP | Graphics.LEFT);
                            // The uncovered rows at the bottom of the new view are bitmap rows
                            // viewHeight to pixelHeight-1.
                            drawPixelBlock(0, 2 * viewHeight - pixelHeight, viewX, viewHeight, viewWidth, viewHeight - (2 * viewHeight - pixelHeight));
                        }
                        else
                        {
                            drawPixelBlock(0, 0, viewX, viewY, viewWidth, viewHeight);
                        }
                    }
                }
            }
            
            // Redraws the status bar, outline and cursor at the new position and flushes the
            // buffer.
            redraw(false);
            if(delay > 10) delay -= 10;
            try { Thread.sleep(delay); }
            catch(InterruptedException ex) { System.out.println("thread error: " + ex); }
            // Tested after the pass, so a press that sets no direction, such as 5 or the palette
            // swap, still gets one pass that refreshes the cursor before the thread ends.
            if(!(up || down || left || right)) break;
        }
    }
    
    public final void keyPressed(int keyCode) 
    {
        // Cases that return open a screen or change state without the cursor thread; cases that
        // break reach the thread start at the end.
        switch(keyCode) 
        {
            case KEY_STAR:
                EditorController.showEffects();
                return;
            case KEY_POUND:
                // Opens the EditorController screen matching the current tool; modes 0, 5, 6 have
                // no case and do nothing.
                switch(toolMode)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        EditorController.showPrimitive();
                        break;
                    case 7:
                    case 8:
                        EditorController.showSelect();
                        break;
                    case 9:
                        EditorController.showFloodFill();
                        break;
                    case 10:
                        EditorController.showGradient();
                        break;
                }
                return;
                
            // Keypad keys set direction flags; 1, 3, 7 and 9 set two for diagonal moves.
            case KEY_NUM1:
                up = true;
                left = true;
                break;
            case KEY_NUM2:
                up = true;
                break;
            case KEY_NUM3:
                up = true;
                right = true;
                break;
                
            case KEY_NUM4:
                left = true;
                break;
            case KEY_NUM5:
                
                // Applies the current tool at the cursor's bitmap position; two-point tools store
                // an anchor on the first press and draw on the second.
                switch(toolMode)
                {
                    case 0:
                        painter.plot(viewX + cursorX, viewY + cursorY, 1d);
                        break;
                    case 1:
                        if(anchorSet)
                        {
                            painter.drawLine(anchorX, anchorY, viewX + cursorX, viewY + cursorY);
                            anchorSet = false;
                        }
                        else
                        {
                            anchorSet = true;
                            anchorX = viewX + cursorX;
                            anchorY = viewY + cursorY;
                        }
                        break;
                    case 2:
                        if(anchorSet)
                        {
                            painter.drawEllipse(anchorX, anchorY, viewX + cursorX, viewY + cursorY);
                            // Repaints the anchor cell so its red marker disappears once the shape
                            // is drawn.
                            drawPixel(anchorX, anchorY);
                            anchorSet = false;
                        }
                        else
                        {
                            anchorSet = true;
                            anchorX = viewX + cursorX;
                            anchorY = viewY + cursorY;
                        }
                        break;
                    case 3:
                        if(anchorSet)
                        {
                            painter.fillEllipse(anchorX, anchorY, viewX + cursorX, viewY + cursorY);
                            drawPixel(anchorX, anchorY);
                            anchorSet = false;
                        }
                        else
                        {
                            anchorSet = true;
                            anchorX = viewX + cursorX;
                            anchorY = viewY + cursorY;
                        }
                        break;
                    // Four presses: three stored points, then the cursor as end point, passed in
                    // the order pressed.
                    case 4:
                        if(anchorSet) // anchor
                        {
                            if(anchor2Set) // anchor2
                            {
                                if(anchor3Set) // anchor3
                                {
                                    painter.drawBezier(anchorX, anchorY, anchor2X, anchor2Y, anchor3X, anchor3Y, viewX + cursorX, viewY + cursorY);
                                    drawPixel(anchorX, anchorY);
                                    drawPixel(anchor2X, anchor2Y);
                                    drawPixel(anchor3X, anchor3Y);
                                    anchorSet = false;
                                    anchor2Set = false;
                                    anchor3Set = false;
                                }
                                else
                                {
                                    anchor3Set = true;
                                    anchor3X = viewX + cursorX;
                                    anchor3Y = viewY + cursorY;
                                }
                            }
                            else
                            {
                                anchor2Set = true;
                                anchor2X = viewX + cursorX;
                                anchor2Y = viewY + cursorY;
                            }
                        }
                        else
                        {
                            anchorSet = true;
                            anchorX = viewX + cursorX;
                            anchorY = viewY + cursorY;
                        }
                        break;
                    case 5:
                        if(anchorSet)
                        {
                            painter.drawRect(anchorX, anchorY, viewX + cursorX, viewY + cursorY);
                            anchorSet = false;
                        }
                        else
                        {
                            anchorSet = true;
                            anchorX = viewX + cursorX;
                            anchorY = viewY + cursorY;
                        }
                        break;
                    case 6:
                        if(anchorSet)
                        {
                            painter.fillRect(anchorX, anchorY, viewX + cursorX, viewY + cursorY);
                            anchorSet = false;
                        }
                        else
                        {
                            anchorSet = true;
                            anchorX = viewX + cursorX;
                            anchorY = viewY + cursorY;
                        }
                        break;
                    // With the whole bitmap selected, a press sets the first corner and the next
                    // selects the box; with a smaller selection, a press first resets it to the
                    // whole bitmap.
                    case 7:
                        if(anchorSet)
                        {
                            setSelection(anchorX, anchorY, viewX + cursorX, viewY + cursorY);
                            drawPixel(anchorX, anchorY);
                            anchorSet = false;
                        }
                        else if(selMinX == 0 && selMinY == 0 && selMaxX == pixelWidth - 1 && selMaxY == pixelHeight - 1)
                        {
                            anchorSet = true;
                            anchorX = viewX + cursorX;
                            anchorY = viewY + cursorY;
                        }
                        else
                        {
                            // eraseSelectionOutline reads the old bounds and shape, so it must run
                            // before setSelection replaces them.
                            eraseSelectionOutline();
                            setSelection(0, 0, pixelWidth - 1, pixelHeight - 1);
                        }
                        break;
                        
                    case 8:
                        if(anchorSet)
                        {
                            // The box between anchor and cursor bounds the ellipse; its cells are
                            // marked span by span from the ellipse equation.
                            int swap;
                            int minX, maxX, minY, maxY;
                            int x1 = anchorX, y1 = anchorY;
                            int x2 = viewX + cursorX, y2 = viewY + cursorY;
                            if(x1 < x2) { minX = x1; maxX = x2; } else { minX = x2; maxX = x1; }
                            if(y1 < y2) { minY = y1; maxY = y2; } else { minY = y2; maxY = y1; }
                            selMinX = minX; selMaxX = maxX;
                            selMinY = minY; selMaxY = maxY;
                            for(int i = 0; i < selection.length; i++)
                            {
                                selection[i] = false;
                            }
                            boolean swapXY = false;
                            if(x2 < x1)
                            {
                                swap = x1;
                                x1 = x2;
                                x2 = swap;
                            }
                            if(y2 < y1)
                            {
                                swap = y1;
                                y1 = y2;
                                y2 = swap;
                            }
                            // When the box is at least as wide as tall, x and y are exchanged so
                            // the outer loop walks the shorter side; swapXY records this so the
                            // index is built with x and y exchanged.
                            if(x2 - x1 < y2 - y1)
                            {
                                swapXY = false;
                            }
                            else
                            {
                                swap = x1;
                                x1 = y1;
                                y1 = swap;
                                swap = x2;
                                x2 = y2;
                                y2 = swap;
                                swapXY = true;
                            }
                            
                            // Centre and half-axes; e.g. a box from x 2 to 6 gives mx 4 and rx 2,
                            // so px runs 2..6.
                            double rx = (x2 - x1) / 2d, ry = (y2 - y1) / 2d;
                            double mx = (x1 + x2) / 2d, my = (y1 + y2) / 2d;
                            
                            for(double px = Math.ceil(mx - rx); px <= mx + rx; px++)
                            {
                                if(1d - ((px - mx) / rx) * ((px - mx) / rx) < 0d)
                                {
                                    continue;
                                }
                                else
                                {
                                    // Half-length of the span at px is ry*sqrt(1 -
                                    // ((px-mx)/rx)^2); with rx 2, mx 4 and px 3, ty =
                                    // ry*sqrt(0.75).
                                    double ty = ry * Math.sqrt(1d - ((px - mx) / rx) * ((px - mx) / rx));
                                    if(!swapXY)
                                    {
                                        for(int py = (int)Math.ceil(my - ty); py <= my + ty; py++)
                                        {
                                            selection[(int)px + py * pixelWidth] = true;
                                        }
                                    }
                                    else
                                    {
                                        for(int py = (int)Math.ceil(my - ty); py <= (int)(my + ty); py++)
                                        {
                                            selection[py + (int)px * pixelWidth] = true;
                                        }
                                    }
                                }
                            }
                            
                            // Marks the selection as elliptical, so redraw draws an arc around its
                            // bounds.
                            selectionShape = 1;
                            
                            drawPixel(anchorX, anchorY);
                            
                            anchorSet = false;
                        }
                        else if(selMinX == 0 && selMinY == 0 && selMaxX == pixelWidth - 1 && selMaxY == pixelHeight - 1)
                        {
                            anchorSet = true;
                            anchorX = viewX + cursorX;
                            anchorY = viewY + cursorY;
                        }
                        else
                        {
                            eraseSelectionOutline();
                            setSelection(0, 0, pixelWidth - 1, pixelHeight - 1);
                        }
                        break;
                        
                    case 9:
                        // smoothFill is passed through to the painter's fill.
                        painter.fill(viewX + cursorX, viewY + cursorY, smoothFill);
                        break;
                        
                    case 10:
                        if(anchorSet)
                        {
                            // Gradient from the active to the inactive color between anchor and
                            // cursor, with gradientType 0 or 1 as its type; a full redraw follows
                            // on both presses.
                            painter.drawGradientLine(palette[paletteIndex], palette[1 - paletteIndex], anchorX, anchorY, viewX + cursorX, viewY + cursorY, gradientType);
                            anchorSet = false;
                        }
                        else
                        {
                            anchorSet = true;
                            anchorX = viewX + cursorX;
                            anchorY = viewY + cursorY;
                        }
                        redraw(true);
                        break;
                }
                
                // Refreshes the status bar, selection outline and cursor markers after the tool
                // action.
                redraw(false);
                
                break;
                
            case KEY_NUM6:
                right = true;
                break;
                
            case KEY_NUM7:
                down = true;
                left = true;
                break;
            case KEY_NUM8:
                down = true;
                break;
            case KEY_NUM9:
                down = true;
                right = true;
                break;
                
            // Key codes -11 and KEY_NUM0 both open the main menu.
            case -11: case KEY_NUM0:
                EditorController.showMainMenu();
                return;
            case -2:
                EditorController.showOtherMenu();
                break;
            case -1:
                // Swaps which palette color is active and hands it to the painter.
                paletteIndex = 1 - paletteIndex;
                painter.setColor(palette[paletteIndex]);
                redraw(false);
                break;
            case -5:
                // pick
                palette[paletteIndex] = getPixel(viewX + cursorX, viewY + cursorY);
                painter.setColor(palette[paletteIndex]);
                redraw(false);
                return;
            case -8:
                colorSchemeIndex++;
                // Wraps past the last scheme to the first; a full redraw follows because every
                // transparent area changes color.
                if(colorSchemeIndex > colorSchemes.length - 1)
                {
                    colorSchemeIndex = 0;
                }
                redraw(true);
                return;
            
            case -21: case -6:
                EditorController.showInstruments();
                return;
            
            case -22: case -7:
                EditorController.showColorPicker();
                return;
            
            case -37:
                // Zoom steps stay within 1..6; the viewport is refitted so the cursor keeps its
                // bitmap position.
                if(zoom > 1)
                {
                    zoom--;
                    updateViewport(false);
                    redraw(true);
                }
                return;
            case -36:
                if(zoom < 6)
                {
                    zoom++;
                    updateViewport(false);
                    redraw(true);
                }
                return;
            default:
                return;
        }
        // Starts the cursor loop only if none is running; a running loop reads the new flags on
        // its next pass.
        if(thread == null || ! thread.isAlive()) 
        {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    public final void keyReleased(int keyCode)
    {
        // Clears the flags the matching press set; once all four are clear the run loop stops
        // after its current pass.
        switch(keyCode)
        {
            case KEY_NUM1:
                up = false;
                left = false;
                break;
            case KEY_NUM2:
                up = false;
                break;
            case KEY_NUM3:
                up = false;
                right = false;
                break;
                
            case KEY_NUM7:
                down = false;
                left = false;
                break;
            case KEY_NUM8:
                down = false;
                break;
            case KEY_NUM9:
                down = false;
                right = false;
                break;
                
            case KEY_NUM4:
                left = false;
                break;
            case KEY_NUM6:
                right = false;
                break;
        }
        System.gc();
    }
    
    /**
     * Row-major index shared by pixels and selection.
     */
    public final int toIndex(int x, int y)
    {
        return x + pixelWidth * y;
    }
    
    public final int getPixel(int x, int y)
    {
        return pixels[x + pixelWidth * y];
    }
    
    public final int getSelectedPixel(int x, int y)
    {
        // A pixel is returned only inside the bounds with its selection flag set; anything else
        // reads as fully transparent 0.
        if(x >= selMinX && y >= selMinY && x <= selMaxX && y <= selMaxY && selection[x + y * pixelWidth])
        {
            return pixels[x + pixelWidth * y];
        }
        else
        {
            return 0x00000000;
        }
    }
    
    private static int blendWithBackground(int pixel)
    {
        // Alpha is the top byte; the unsigned shift keeps it within 0..255.
        int alpha = pixel >>> 24;
        if(alpha == 255) // opaque
        {
            return pixel;
        }
        else if(alpha == 0) // transparent
        {
            return colorSchemes[colorSchemeIndex];
        }
        else // translucent
        {
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            int br = (colorSchemes[colorSchemeIndex] >> 16) & 0xff;
            int bg = (colorSchemes[colorSchemeIndex] >> 8) & 0xff;
            int bb = colorSchemes[colorSchemeIndex] & 0xff;
            // Per channel bg - (bg - c)*alpha/255; e.g. 0x80FF0000 on white: red stays 255, green
            // and blue become 255 - 255*128/255 = 127, giving 0xFF7F7F.
            return (br - (br - r) * alpha / 255) << 16 | (bg - (bg - g) * alpha / 255) << 8 | (bb - (bb - b) * alpha / 255);
        }
    }
    
    public final void setSelection(int x1, int y1, int x2, int y2) 
    {
        // Corners may come in any order; bounds are sorted so min <= max, and the box is inclusive
        // on all sides.
        if(x1 < x2)
        {
            selMinX = x1;
            selMaxX = x2;
        }
        else
        {
            selMinX = x2;
            selMaxX = x1;
        }
        if(y1 < y2)
        {
            selMinY = y1;
            selMaxY = y2;
        }
        else
        {
            selMinY = y2;
            selMaxY = y1;
        }
        // Every flag is rewritten; index i maps back to x = i % pixelWidth, y = i / pixelWidth.
        for(int i = 0; i < pixelHeight * pixelWidth; i++)
        {
            int x = i % pixelWidth, y = i / pixelWidth;
            if(x >= selMinX && x <= selMaxX && y >= selMinY && y <= selMaxY)
            {
                selection[i] = true;
            }
            else
            {
                selection[i] = false;
            }
        }
        selectionShape = 0;
    }
    
    // repaints the pixels under the outline of the current selection
    private void eraseSelectionOutline()
    {
        // The rectangle outline lies one screen pixel outside the selected cells, over the
        // neighbouring columns and rows, which are redrawn across the full view; at a bitmap edge
        // that side has no neighbour and is skipped.
        if(selectionShape == 0)
        {
            if(selMinX > 0)
            {
                // Screen offset within the view of the column left of selMinX; drawColumn places
                // it at 6 plus this.
                drawColumn(selMinX - 1, viewY, (selMinX - viewX - 1) * zoom);
            }
            if(selMaxX < pixelWidth - 1)
            {
                drawColumn(selMaxX + 1, viewY, (selMaxX - viewX + 1) * zoom);
            }
            if(selMinY > 0)
            {
                drawRow(selMinY - 1, viewX, (selMinY - viewY - 1) * zoom);
            }
            if(selMaxY < pixelHeight - 1)
            {
                drawRow(selMaxY + 1, viewX, (selMaxY - viewY + 1) * zoom);
            }
        }
        else
        {
            // Same swap and half-axis setup as the elliptical selection, on the box widened by one
            // on the low side to match the arc drawn one screen pixel up and left.
            double swap;
            double x1 = selMinX - 1, x2 = selMaxX;
            double y1 = selMinY - 1, y2 = selMaxY;
            if(x2 < x1)
            {
                swap = x1;
                x1 = x2;
                x2 = swap;
            }
            if(y2 < y1)
            {
                swap = y1;
                y1 = y2;
                y2 = swap;
            }
            boolean swapXY = false;
            if(x2 - x1 < y2 - y1)
            {
                swapXY = false;
            }
            else
            {
                swapXY = true;
                swap = x1;
                x1 = y1;
                y1 = swap;
                swap = x2;
                x2 = y2;
                y2 = swap;
            }
            
            double rx = (x2 - x1) / 2, ry = (y2 - y1) / 2;
            double mx = (x1 + x2) / 2, my = (y1 + y2) / 2;
            // tx is the offset from the centre where the ellipse slope is 45 degrees,
            // rx²/sqrt(rx²+ry²); inside it each column step changes the row by at most one, so
            // walking columns covers the arcs at both ends of y.
            double tx = rx * rx / Math.sqrt(rx * rx + ry * ry);
            
            int xMin = (int)Math.floor(mx - tx), xMax = (int)Math.ceil(mx + tx);
            for(double px = xMin; px <= xMax; px++)
            {
                if(1d - ((px - mx) / rx) * ((px - mx) / rx) < 0d)
                {
                    continue;
                }
                else
                {
                    double ty = ry * Math.sqrt(1d - ((px - mx) / rx) * ((px - mx) / rx));
                    // Two cells are redrawn at each end because rounding can put the arc between
                    // them: ceil and ceil-1 at the far end, floor and floor+1 at the near end.
                    int top = (int)Math.ceil(my + ty);
                    if(!swapXY)
                    {
                        drawPixel((int)px, top);
                        drawPixel((int)px, top - 1);
                    }
                    else
                    {
                        drawPixel(top, (int)px);
                        drawPixel(top - 1, (int)px);
                    }
                    int bottom = (int)Math.floor(my - ty);
                    if(!swapXY)
                    {
                        drawPixel((int)px, bottom + 1);
                        drawPixel((int)px, bottom);
                    }
                    else
                    {
                        drawPixel(bottom + 1, (int)px);
                        drawPixel(bottom, (int)px);
                    }
                }
            }
            // A second pass walks rows where the slope is steeper than 45 degrees, redrawing the
            // side arcs that a column walk would leave with gaps.
            double ty = ry * ry / Math.sqrt(rx * rx + ry * ry);
            int yMin = (int)Math.ceil(my - ty), yMax = (int)Math.floor(my + ty);
            for(double py = yMin; py <= yMax; py++)
            {
                if(1 - ((py - my) / ry) * ((py - my) / ry) < 0)
                {
                    continue;
                }
                else
                {
                    tx = rx * Math.sqrt(1 - ((py - my) / ry) * ((py - my) / ry));
                    int leftX = (int)Math.floor(mx - tx);
                    if(!swapXY)
                    {
                        drawPixel(leftX, (int)py);
                        drawPixel(leftX + 1, (int)py);
                    }
                    else
                    {
                        drawPixel((int)py, leftX);
                        drawPixel((int)py, leftX + 1);
                    }
                    int rightX = (int)Math.ceil(mx + tx);
                    if(!swapXY)
                    {
                        drawPixel(rightX, (int)py);
                        drawPixel(rightX - 1, (int)py);
                    }
                    else
                    {
                        drawPixel((int)py, rightX);
                        drawPixel((int)py, rightX - 1);
                    }
                }
            }
        }
    }
}
