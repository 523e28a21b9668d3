/*
 * Drives the drawing screen through Phone and checks pixels, tool settings and the screen. Before
 * each test a 1 × 1 picture is made and the colours set to black active and white other, so each
 * new picture starts white and draws black. Helpers set the # forms, build expected row strings
 * for Phone.draw and count drawn cells outside a box. The tests cover the tool menu, each shape
 * tool, selection clipping, the cursor keys and scrolling, flood fill and its smoothing,
 * gradients, the swatches, the colour picker and zoom.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CheckListMenu;
import unnamed.SliderMenu;

public class DrawTest
{
    static final int BLACK = 0xff000000, RED = 0xffff0000;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Before
    public void blackOnWhite() throws Exception
    {
        Phone.newPicture(1, 1);
        Phone.colours(0, 0xffffff);
    }

    /** Sets the primitive settings through # and the form's OK. */
    static void primitives(int antialias, int diameter) throws Exception
    {
        Phone.press(Phone.POUND);
        SliderMenu form = Phone.waitFor(SliderMenu.class);
        // Slider 0 is antialiasing, 0 or 1, and slider 1 the diameter; left soft confirms the
        // form.
        Phone.slide(form, 0, antialias);
        Phone.slide(form, 1, diameter);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Bitmap.class);
    }

    /** Sets the fill tool's smoothing through # and the form's OK. */
    static void smoothFill(int on) throws Exception
    {
        Phone.press(Phone.POUND);
        // The fill form's slider 0 turns smoothing off or on.
        Phone.slide(Phone.waitFor(SliderMenu.class), 0, on);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Bitmap.class);
    }

    static String rows(String... rows)
    {
        StringBuilder b = new StringBuilder();
        // Each row ends in a newline, the form Phone.draw's result is compared in.
        for(String row : rows)
            b.append(row).append('\n');
        return b.toString();
    }

    /** Changed pixels of the picture outside the box, inclusive. */
    static int outside(Bitmap canvas, int x1, int y1, int x2, int y2)
    {
        int n = 0;
        for(int i = 0; i < canvas.pixels.length; i++)
        {
            int x = i % canvas.pixelWidth, y = i / canvas.pixelWidth;
            // -1 is opaque white, the blank colour; a box wholly off the picture, such as (9, 9,
            // 9, 9), counts every drawn cell.
            if((x < x1 || x > x2 || y < y1 || y > y2) && canvas.pixels[i] != -1)
                n++;
        }
        return n;
    }

    @Test
    public void instrumentsListOpensGroupsChoosesAToolAndBackLeavesIt() throws Exception
    {
        Bitmap canvas = Phone.newPicture(8, 7);
        Phone.tool(0, 0);
        Phone.press(Phone.LEFT_SOFT);
        CheckListMenu menu = Phone.waitFor(CheckListMenu.class);
        assertEquals("Drawing", menu.entries[0][0]);
        assertEquals("Select area", menu.entries[1][0]);
        assertEquals("Fill", menu.entries[2][0]);
        // Steps down until group 2's header, item -1, is selected, whatever row the menu opened
        // on.
        while(menu.getSelectedGroup() != 2 || menu.getSelectedItem() != -1)
            Phone.press(Phone.DOWN);
        boolean open = menu.expanded[2];
        // Fire on a header toggles its group, so the check compares with the state before.
        Phone.press(Phone.FIRE);
        assertEquals("select opens and closes a group", !open, menu.expanded[2]);
        // Right soft leaves with no tool chosen, so toolMode stays 0.
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(canvas, Phone.waitFor(Bitmap.class));
        assertEquals(0, canvas.toolMode);
        // tool(group, item) picks from the menu; gradient gives mode 10 and rectangular selection
        // mode 7.
        Phone.tool(2, 1);
        assertEquals("gradient", 10, canvas.toolMode);
        Phone.tool(1, 0);
        assertEquals("rectangular selection", 7, canvas.toolMode);
    }

    @Test
    public void penSetsThePixelUnderTheCursor() throws Exception
    {
        Bitmap canvas = Phone.newPicture(5, 4);
        Phone.tool(0, 0);
        // Moves the cursor to (2, 3) and presses 5 once; the pen marks that one cell.
        Phone.fiveAt(2, 3);
        assertEquals(rows(".....", ".....", ".....", "..#.."), Phone.draw(canvas, BLACK));
    }

    @Test
    public void lineJoinsItsTwoEndsEitherWayWithOrWithoutAntialiasing() throws Exception
    {
        Bitmap canvas = Phone.newPicture(8, 8);
        Phone.tool(0, 1);
        primitives(1, 1);
        // The first press only sets the start, so no cell is drawn yet.
        Phone.fiveAt(1, 1);
        assertEquals("nothing on the first press", 0, outside(canvas, 9, 9, 9, 9));
        // (6, 1) ends the first line; (6, 3) then (1, 3) draw a second right to left, which must
        // match the first.
        Phone.fiveAt(6, 1, 6, 3, 1, 3);
        primitives(0, 1);
        // Without antialiasing, the diagonal from (2, 4) to (5, 7) covers one cell a row.
        Phone.fiveAt(2, 4, 5, 7);
        assertEquals(rows("........", ".######.", "........", ".######.", "..#.....", "...#....", "....#...", ".....#.."), Phone.draw(canvas, BLACK));
    }

    @Test
    public void theDiameterAndAntialiasingReachThePainter() throws Exception
    {
        Bitmap canvas = Phone.newPicture(8, 7);
        Phone.tool(0, 1);
        primitives(1, 1);
        Phone.press(Phone.POUND);
        SliderMenu form = Phone.waitFor(SliderMenu.class);
        assertEquals("antialiasing shown as set", 1, form.getValue(0));
        // Right soft leaves the form unchanged.
        Phone.press(Phone.RIGHT_SOFT);
        primitives(0, 3);
        assertFalse(canvas.antialias);
        assertEquals(3, canvas.diameter);
        // With diameter 3 the line at y = 3 covers rows 2 to 4, yet still only x = 1 to 6.
        Phone.fiveAt(1, 3, 6, 3);
        assertEquals(rows("........", "........", ".######.", ".######.", ".######.", "........", "........"), Phone.draw(canvas, BLACK));
    }

    @Test
    public void ellipseStaysInItsBoxAndTouchesEachSide() throws Exception
    {
        Bitmap canvas = Phone.newPicture(9, 8);
        Phone.tool(0, 2);
        Phone.fiveAt(1, 1, 7, 6);
        assertEquals(0, outside(canvas, 1, 1, 7, 6));
        // (4, 3) is the box's middle and stays white, as only the outline is drawn.
        assertEquals("hollow", -1, canvas.pixels[4 + 3 * 9]);
        // The bitwise AND of the four side-middle cells stays -1 only if all four are still white.
        assertNotEquals(-1, canvas.pixels[1 + 3 * 9] & canvas.pixels[7 + 3 * 9] & canvas.pixels[4 + 1 * 9] & canvas.pixels[4 + 6 * 9]);
    }

    @Test
    public void filledEllipseFillsItsMiddleInItsBox() throws Exception
    {
        Bitmap canvas = Phone.newPicture(9, 8);
        Phone.tool(0, 3);
        Phone.fiveAt(1, 1, 7, 6);
        assertEquals(0, outside(canvas, 1, 1, 7, 6));
        assertEquals(BLACK, canvas.pixels[4 + 3 * 9]);
        assertEquals(BLACK, canvas.pixels[2 + 3 * 9]);
        // (1, 1) is the box's corner, outside the ellipse.
        assertEquals("corner", -1, canvas.pixels[1 + 1 * 9]);
    }

    @Test
    public void curveTakesFourPointsAndRunsFromFirstToLast() throws Exception
    {
        Bitmap canvas = Phone.newPicture(8, 7);
        Phone.tool(0, 4);
        // The first three presses give the start and the two control points.
        Phone.fiveAt(0, 0, 2, 6, 5, 0);
        assertEquals("nothing before the fourth press", 0, outside(canvas, 9, 9, 9, 9));
        Phone.fiveAt(7, 6);
        // Indices 0 and 8 are (0, 0) and (0, 1) on the 8-wide picture; at least one must be drawn.
        assertNotEquals(-1, canvas.pixels[0] & canvas.pixels[8]);
        assertNotEquals(-1, canvas.pixels[7 + 6 * 8] & canvas.pixels[6 + 6 * 8]);
        // An AND with -1 equals -1 only if both cells, (7, 0) and (0, 6), are white.
        assertEquals("two corners far from the curve", -1, canvas.pixels[7] & canvas.pixels[6 * 8]);
    }

    @Test
    public void curvePixelsLieWithinOneOfTheCurveAlongEitherAxis() throws Exception
    {
        Bitmap canvas = Phone.newPicture(12, 10);
        Phone.tool(0, 4);
        primitives(0, 1);
        // x, y pairs of the four points, in the order pressed.
        double c[] = { 1, 8, 3, 0, 8, 0, 10, 8 };
        Phone.fiveAt(1, 8, 3, 0, 8, 0, 10, 8);
        for(int i = 0; i < canvas.pixels.length; i++)
        {
            if(canvas.pixels[i] == -1)
                continue;
            // 99 exceeds any distance within a 12 × 10 picture.
            double nearest = 99;
            // Samples the cubic Bézier at about 1000 values of t with the Bernstein weights a, b,
            // d and e and keeps the least Euclidean distance to the cell.
            for(double t = 0; t <= 1; t += 0.001)
            {
                double a = (1 - t) * (1 - t) * (1 - t), b = 3 * (1 - t) * (1 - t) * t, d = 3 * (1 - t) * t * t, e = t * t * t;
                nearest = Math.min(nearest, Math.hypot(a * c[0] + b * c[2] + d * c[4] + e * c[6] - i % 12, a * c[1] + b * c[3] + d * c[5] + e * c[7] - i / 12));
            }
            assertTrue("pixel " + i % 12 + ", " + i / 12 + " is " + nearest + " off", nearest < 1);
        }
    }

    @Test
    public void rectangleAndFilledRectangleTakeTheCorners() throws Exception
    {
        Bitmap canvas = Phone.newPicture(7, 5);
        Phone.tool(0, 5);
        // Corners given bottom right first give the same outline as the other order.
        Phone.fiveAt(5, 3, 1, 1);
        assertEquals(rows(".......", ".#####.", ".#...#.", ".#####.", "......."), Phone.draw(canvas, BLACK));
        canvas = Phone.newPicture(7, 5);
        Phone.tool(0, 6);
        Phone.fiveAt(1, 1, 5, 3);
        assertEquals(rows(".......", ".#####.", ".#####.", ".#####.", "......."), Phone.draw(canvas, BLACK));
    }

    @Test
    public void drawingChangesOnlyTheSelection() throws Exception
    {
        Bitmap canvas = Phone.newPicture(7, 5);
        Phone.tool(1, 0);
        Phone.fiveAt(2, 1, 4, 3);
        Phone.tool(0, 6);
        // A filled rectangle over the whole picture changes only the selected box (2, 1)-(4, 3).
        Phone.fiveAt(0, 0, 6, 4);
        assertEquals(rows(".......", "..###..", "..###..", "..###..", "......."), Phone.draw(canvas, BLACK));
    }

    @Test
    public void cursorKeysMoveByOneAndAHeldKeyRepeatsAndScrollsTheView() throws Exception
    {
        // At 300 cells the picture is wider than the 176-pixel screen, so moving right far enough
        // must scroll.
        Phone.newPicture(300, 6);
        // Keys 9, 3, 7 and 1 move diagonally; dx and dy hold each key's expected step.
        int keys[] = { 57, 51, 55, 49 }, dx[] = { 1, 1, -1, -1 }, dy[] = { 1, -1, 1, -1 };
        Phone.moveTo(2, 2);
        for(int k = 0; k < 4; k++)
        {
            final int x = Phone.cursorX(), y = Phone.cursorY();
            // The key is held until the cursor moves, so the asserts check that the first step is
            // one cell on each axis.
            Phone.hold(keys[k], new Phone.Condition()
            {
                public boolean met() throws Exception
                {
                    return Phone.cursorX() != x || Phone.cursorY() != y;
                }
            }, Bitmap.class, "thread");
            assertEquals(x + dx[k], Phone.cursorX());
            assertEquals(y + dy[k], Phone.cursorY());
        }
        // Holding 6 until x reaches 170 must scroll the view, read through the private field
        // viewX.
        Phone.hold(54, new Phone.Condition()
        {
            public boolean met() throws Exception
            {
                return Phone.cursorX() >= 170;
            }
        }, Bitmap.class, "thread");
        assertTrue("the view scrolled", Phone.intField(Bitmap.class, null, "viewX") > 0);
    }

    @Test
    public void floodFillFillsTheJoinedAreaAndSmoothSoftensItsBorder() throws Exception
    {
        Bitmap canvas = Phone.newPicture(8, 7);
        Phone.tool(0, 5);
        // A black outline from (1, 1) to (6, 5), then red ink and the fill tool.
        Phone.fiveAt(1, 1, 6, 5);
        Phone.ink(RED);
        Phone.tool(2, 0);
        smoothFill(0);
        Phone.fiveAt(3, 3);
        String inside = rows("........", ".######.", ".#RRRR#.", ".#RRRR#.", ".#RRRR#.", ".######.", "........");
        // Cells Phone.draw shows as '?' are counted as red.
        assertEquals(inside, Phone.draw(canvas, BLACK).replace('?', 'R'));
        assertEquals(RED, canvas.pixels[3 + 3 * 8]);
        // Filling a region already in the painter's colour leaves it unchanged.
        Phone.fiveAt(4, 3);
        assertEquals("the painter's colour already: no change", inside, Phone.draw(canvas, BLACK).replace('?', 'R'));
        smoothFill(1);
        assertTrue(canvas.smoothFill);
        // From (0, 0) the fill covers the white outside; the black outline keeps it from the red
        // inside.
        Phone.fiveAt(0, 0);
        assertEquals("outside filled", RED, canvas.pixels[0]);
        assertEquals("inside untouched", RED, canvas.pixels[3 + 3 * 8]);
        int border = canvas.pixels[1 + 1 * 8];
        // 0x7f is about half of 255: red at half strength over black.
        assertEquals("the border takes red at half strength", 0xff7f0000, border);
    }

    @Test
    public void aTranslucentColourAtHalfCoverageGivesHalfItsAlpha() throws Exception
    {
        Bitmap canvas = Phone.newPicture(3, 1);
        canvas.pixels[0] = 0x80ff0000;
        canvas.pixels[2] = BLACK;
        // Fire with the cursor at (0, 0) takes that cell's colour, alpha included, as the
        // painter's colour.
        Phone.press(Phone.FIRE);
        assertEquals(0x80ff0000, canvas.painter.color);
        Phone.tool(2, 0);
        smoothFill(1);
        Phone.fiveAt(2, 0);
        // Half coverage turns alpha 0x80 into 0x40; over white, green and blue keep 255 - 64 =
        // 191, 0xbf.
        assertEquals("red at alpha 0x40 over white", 0xffffbfbf, canvas.pixels[1]);
        // The picker keeps a colour's alpha, so the other tests get an opaque one back.
        canvas.pixels[2] = BLACK;
        Phone.press(Phone.FIRE);
    }

    @Test
    public void floodFillOfA200By200AreaNeedsNoDeepStack() throws Exception
    {
        Bitmap canvas = Phone.newPicture(200, 200);
        Phone.tool(2, 0);
        // Key 5 fills the whole white picture, 40 000 cells; the test fails if filling throws, a
        // stack overflow among others.
        Phone.press(53);
        for(int i = 0; i < canvas.pixels.length; i++)
            assertEquals(BLACK, canvas.pixels[i]);
    }

    @Test
    public void gradientRunsFromTheActiveToTheOtherColourLinearOrBilinear() throws Exception
    {
        Bitmap canvas = Phone.newPicture(11, 2);
        Phone.tool(2, 1);
        for(int type = 0; type < 2; type++)
        {
            Phone.press(Phone.POUND);
            // Item 0 of the # list is linear and item 1 bilinear.
            Phone.choose(Phone.waitFor(unnamed.ListMenu.class), type);
            Phone.waitFor(Bitmap.class);
            Phone.fiveAt(0, 0, 10, 0);
            // Blue channel of the middle cell, x = 5.
            int middle = canvas.pixels[5] & 0xff;
            assertEquals(BLACK, canvas.pixels[0]);
            // Index 11 is (0, 1): the second row takes the same gradient along x.
            assertEquals(BLACK, canvas.pixels[11]);
            if(type == 0)
            {
                assertEquals(-1, canvas.pixels[10]);
                assertTrue(middle > 0 && middle < 255);
            }
            else
            {
                assertEquals("bilinear returns to the active colour", BLACK, canvas.pixels[10]);
                // Bilinear reaches white near the middle, so the blue there exceeds 200.
                assertTrue(middle > 200);
            }
        }
        Phone.press(Phone.POUND);
        Phone.choose(Phone.waitFor(unnamed.ListMenu.class), 0);
        Phone.waitFor(Bitmap.class);
        // Dragged from x = 10 to 0, the gradient runs the other way.
        Phone.fiveAt(10, 0, 0, 0);
        assertEquals("drawn right to left, the active colour is on the right", BLACK, canvas.pixels[10]);
        assertEquals(-1, canvas.pixels[0]);
    }

    /** The screen pixel of the large (active) and the small (other) swatch. */
    static int[] swatches() throws Exception
    {
        int fh = Phone.intField(Bitmap.class, Bitmap.getInstance(), "fontHeight");
        int screen[] = Phone.screen(176, 220);
        // Both points are read off the 176 × 220 screen, placed from the font height, and come
        // back as 0xRRGGBB with no alpha.
        return new int[] { screen[8 + (220 - fh + 2) * 176], screen[8 + 2 * fh + (220 - fh / 2) * 176] };
    }

    @Test
    public void upSwapsTheColoursAndFireTakesTheOneUnderTheCursor() throws Exception
    {
        Bitmap canvas = Phone.newPicture(3, 1);
        canvas.pixels[2] = 0xff123456;
        // Up swaps the colours: white becomes active, shown as 0xffffff, and black, shown as 0,
        // the other.
        Phone.press(Phone.UP);
        assertEquals(-1, canvas.palette[canvas.paletteIndex]);
        assertArrayEquals(new int[] { 0xffffff, 0 }, swatches());
        Phone.moveTo(2, 0);
        // Fire at (2, 0) puts 0xff123456 in the palette slot and in the painter.
        Phone.press(Phone.FIRE);
        assertEquals(0xff123456, canvas.palette[canvas.paletteIndex]);
        assertEquals(0xff123456, canvas.painter.color);
        assertArrayEquals(new int[] { 0x123456, 0 }, swatches());
    }

    @Test
    public void thePickerChangesTheActiveColourOnSelectAndNotOnBack() throws Exception
    {
        Bitmap canvas = Phone.newPicture(3, 1);
        Phone.ink(0x0a0b0c);
        Phone.press(Phone.RIGHT_SOFT);
        ColorPickerCanvas picker = Phone.waitFor(ColorPickerCanvas.class);
        int fh = picker.fontHeight;
        // (20, fh + 12) is a pixel of the picker's swatch.
        assertEquals("the swatch", 0x0a0b0c, Phone.screen(176, 220)[20 + (fh + 12) * 176]);
        while(Phone.intField(ColorPickerCanvas.class, picker, "selectedBar") != 0)
            Phone.press(50);
        // 6 raises the bar by one and 8 moves to the next: red +1, green +2; then 4 and its repeat
        // lower blue by two, so 0x0a0b0c becomes 0x0b0d0a.
        Phone.press(54, 56, 54, 54, 56, 52);
        Phone.display().keyRepeated(52);
        Phone.sync();
        assertEquals("the swatch follows", 0x0b0d0a, Phone.screen(176, 220)[20 + (fh + 12) * 176]);
        // Back returns without applying the change.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Bitmap.class);
        assertEquals("back leaves it", 0xff0a0b0c, canvas.palette[canvas.paletteIndex]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(ColorPickerCanvas.class);
        // Right raises the selected bar and select applies it.
        Phone.press(Phone.RIGHT, 53);
        Phone.waitFor(Bitmap.class);
        // Bar 0 adds 0x100 << 16 >> 8 = 0x10000, one in red; bar 2 adds 1, one in blue.
        int expected = 0xff0a0b0c + (0x100 << 8 * (2 - Phone.intField(ColorPickerCanvas.class, picker, "selectedBar")) >> 8);
        assertEquals(Integer.toHexString(expected), Integer.toHexString(canvas.palette[canvas.paletteIndex]));
        assertEquals(expected, canvas.painter.color);
    }

    @Test
    public void zoomKeysStayWithin1To6AndClearStepsTheBackground() throws Exception
    {
        Bitmap canvas = Phone.newPicture(4, 3);
        // Cell (0, 1) is transparent and cell (1, 1) black.
        canvas.pixels[4] = 0;
        canvas.pixels[5] = BLACK;
        int scheme = Bitmap.colorSchemeIndex;
        // The background shown for a transparent cell under each colour scheme.
        int shown[] = { 0, 0x888888, 0xffffff };
        // The canvas blends transparent cells itself from zoom 2; at zoom 1 the host's drawRGB
        // copies the alpha instead of blending it.
        Phone.press(-36);
        assertEquals(2, Bitmap.getZoom());
        for(int i = 1; i <= 3; i++)
        {
            Phone.press(-8);
            // -8 steps colorSchemeIndex through its three values, so three presses bring it back.
            assertEquals((scheme + i) % 3, Bitmap.colorSchemeIndex);
            assertEquals("cell (0, 1)", shown[(scheme + i) % 3], Phone.screen(176, 220)[6 + 8 * 176]);
        }
        // Seven presses from zoom 2 would pass 6, so the zoom stops at 6.
        for(int i = 0; i < 7; i++)
            Phone.press(-36);
        assertEquals(6, Bitmap.getZoom());
        int screen[] = Phone.screen(176, 220);
        // At zoom 6, cell (1, 1) covers screen pixels 12 to 17; both corners are black, so their
        // OR is 0.
        assertEquals("cell (1, 1) six pixels wide", 0, screen[12 + 12 * 176] | screen[17 + 17 * 176]);
        // (11, 17) lies in cell (0, 1), transparent, so it shows the starting scheme's background.
        assertEquals(shown[scheme], screen[11 + 17 * 176]);
        // Seven presses out stop at zoom 1.
        for(int i = 0; i < 7; i++)
            Phone.press(-37);
        assertEquals(1, Bitmap.getZoom());
        assertEquals(0, Phone.screen(176, 220)[7 + 7 * 176]);
    }
}
