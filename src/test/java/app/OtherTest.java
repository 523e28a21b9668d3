/*
 * Tests the items of the Other menu, opened from the canvas with the down key: image scale, canvas
 * size, image size, rotation, the three warps, background and opacity. Most tests start from a
 * marked picture whose pixels each encode their own place, then use moved to count how many pixels
 * in a rectangle no longer hold their original colour. Each test makes a new picture through the
 * main menu first, so the tests do not depend on one another's canvas.
 */
package app;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.EntryMenu;
import unnamed.ListMenu;
import unnamed.SliderMenu;

public class OtherTest
{
    static final int BLACK = 0xff000000;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    /** A picture whose every pixel has a colour of its own. */
    static Bitmap marked(int width, int height) throws Exception
    {
        Bitmap canvas = Phone.newPicture(width, height);
        for(int i = 0; i < canvas.pixels.length; i++)
            canvas.pixels[i] = BLACK | (i % width) * 2 << 16 | (i / width) * 2 << 8 | 77;
        return canvas;
    }

    /** How many pixels in the box differ from the marked picture. */
    static int moved(Bitmap canvas, int x1, int y1, int x2, int y2)
    {
        int n = 0;
        for(int y = y1; y <= y2; y++)
            for(int x = x1; x <= x2; x++)
                if(canvas.pixels[x + y * canvas.pixelWidth] != (BLACK | x * 2 << 16 | y * 2 << 8 | 77))
                    n++;
        return n;
    }

    @Test
    public void imageScaleSetsTheZoom() throws Exception
    {
        Phone.newPicture(4, 4);
        Phone.other(0);
        SliderMenu form = Phone.waitFor(SliderMenu.class);
        Phone.slide(form, 0, 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Bitmap.class);
        // Zoom follows slider 0 applied with the left soft key: 3 and then back to 1.
        assertEquals(3, Bitmap.getZoom());
        Phone.other(0);
        Phone.slide(Phone.waitFor(SliderMenu.class), 0, 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Bitmap.class);
        assertEquals(1, Bitmap.getZoom());
    }

    @Test
    public void canvasSizeKeepsThePictureTopLeftWithNewCellsTransparent() throws Exception
    {
        Bitmap canvas = marked(4, 3);
        Phone.other(1);
        EntryMenu form = Phone.waitFor(EntryMenu.class);
        // The form opens with the current width, 4.
        assertEquals("4", form.getText(0));
        Phone.fill(form, 6, 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Bitmap.class);
        assertEquals(6, canvas.pixelWidth);
        assertEquals(2, canvas.pixelHeight);
        // The old 4x3 picture cut to two rows keeps its top-left 4x2 unchanged; the new columns 4
        // and 5 (indices 4, 5, 10, 11) are all zero, and the last pixel counts as selected.
        assertEquals(0, moved(canvas, 0, 0, 3, 1));
        assertEquals(0, canvas.pixels[4] | canvas.pixels[5] | canvas.pixels[10] | canvas.pixels[11]);
        assertTrue(canvas.selection[11]);
    }

    @Test
    public void canvasSizeWithPartSelectedCropsToExactlyTheBox() throws Exception
    {
        Bitmap canvas = marked(7, 5);
        Phone.tool(1, 0);
        Phone.fiveAt(2, 1, 4, 3);
        Phone.other(1);
        // With part of the picture selected, no form appears and the canvas goes straight back to
        // Bitmap.
        Phone.waitFor(Bitmap.class);
        assertEquals(3, canvas.pixelWidth);
        assertEquals(3, canvas.pixelHeight);
        for(int i = 0; i < 9; i++)
            assertEquals(BLACK | (2 + i % 3) * 2 << 16 | (1 + i / 3) * 2 << 8 | 77, canvas.pixels[i]);
    }

    @Test
    public void imageSizeResizesWithTheBicubicFilter() throws Exception
    {
        Bitmap canvas = Phone.newPicture(4, 4);
        java.util.Arrays.fill(canvas.pixels, 0xff408060);
        canvas.pixels[0] = BLACK;
        Phone.other(2);
        Phone.fill(Phone.waitFor(EntryMenu.class), 8, 6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Bitmap.class);
        assertEquals(8, canvas.pixelWidth);
        assertEquals(6, canvas.pixelHeight);
        // The black corner leaves pixel 0 with green below 0x80 and pixel 1 greener; the last
        // pixel, 47, must stay within a distance of 1 of the original colour.
        assertTrue("the dark corner spreads smoothly", (canvas.pixels[0] >> 8 & 0xff) < 0x80 && (canvas.pixels[1] >> 8 & 0xff) > (canvas.pixels[0] >> 8 & 0xff));
        assertTrue("far from it the colour stays", SaveTest.distance(0x408060, canvas.pixels[47]) <= 1);
        // The edges take the full weight of the four taps like the inside, whose float weights
        // may add up just under 1 before the cast truncates.
        for(int i = 0; i < 6; i++)
        {
            // Index i is row 0 for i up to 5, and i * 8 walks column 0 of the 8-wide picture.
            assertTrue("row 0 stays opaque at " + i, canvas.pixels[i] >>> 24 >= 254);
            assertTrue("column 0 stays opaque at " + i, canvas.pixels[i * 8] >>> 24 >= 254);
        }
    }

    @Test
    public void rotateBy90TurnsTheSelectionAboutItsCentre() throws Exception
    {
        Bitmap canvas = Phone.newPicture(5, 5);
        // The mark at 4,2 is two right of the centre 2,2; a 90-degree turn must bring it to 2,0,
        // index 2, and leave white (-1) in its place.
        canvas.pixels[4 + 2 * 5] = BLACK;
        Phone.other(5);
        PixelBuffer form = Phone.waitFor(PixelBuffer.class);
        // Star enters and leaves slider editing around setting slider 0; fire then applies.
        Phone.press(Phone.STAR);
        Phone.edit(form, 0, 90);
        Phone.press(Phone.STAR);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Bitmap.class);
        assertEquals("the mark right of the centre goes above it", BLACK, canvas.pixels[2]);
        assertEquals("and leaves its place", -1, canvas.pixels[4 + 2 * 5]);
    }

    @Test
    public void rotateBackDiscardsThePreview() throws Exception
    {
        Bitmap canvas = marked(5, 5);
        Phone.other(5);
        PixelBuffer form = Phone.waitFor(PixelBuffer.class);
        Phone.press(Phone.STAR);
        Phone.edit(form, 0, 3);
        Phone.press(Phone.STAR);
        // The right soft key leaves for the list without applying, so every marked pixel must
        // still hold its colour.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(ListMenu.class);
        assertEquals(0, moved(canvas, 0, 0, 4, 4));
    }

    /** Opens a warp of the warp list in the preview screen. */
    static PixelBuffer warp(int type) throws Exception
    {
        // The index counts from the warp list: 0 is Water, 1 Bulge and 2 Sphere, as the last warp
        // test checks.
        Phone.other(4);
        Phone.choose(Phone.waitFor(ListMenu.class), type);
        return Phone.waitFor(PixelBuffer.class);
    }

    static void apply() throws Exception
    {
        Phone.press(Phone.FIRE);
        Phone.waitFor(Bitmap.class);
    }

    @Test
    public void waterMovesPixelsInsideItsRadiusOnly() throws Exception
    {
        Bitmap canvas = marked(100, 100);
        PixelBuffer form = warp(0);
        Phone.press(Phone.STAR);
        Phone.edit(form, 0, 30);
        Phone.press(Phone.STAR);
        apply();
        assertTrue(moved(canvas, 40, 40, 60, 60) > 100);
        // With a radius of 30, columns 0 to 15 and 85 to 99 must keep every pixel, while more than
        // 100 pixels of the middle 21x21 must move.
        assertEquals(0, moved(canvas, 0, 0, 15, 99) + moved(canvas, 85, 0, 99, 99));
    }

    @Test
    public void bulgeMovesPixelsInsideItsRadiusOnly() throws Exception
    {
        Bitmap canvas = marked(100, 60);
        warp(1);
        apply();
        assertTrue(moved(canvas, 40, 20, 60, 40) > 100);
        assertEquals("outside the radius of 30", 0, moved(canvas, 0, 0, 15, 59) + moved(canvas, 85, 0, 99, 59));
    }

    @Test
    public void sphereMovesPixelsInsideItsRadiusOnly() throws Exception
    {
        Bitmap canvas = marked(100, 100);
        PixelBuffer form = warp(2);
        Phone.press(Phone.STAR);
        Phone.edit(form, 0, 35);
        Phone.press(Phone.STAR);
        apply();
        assertTrue(moved(canvas, 40, 40, 60, 60) > 100);
        // A radius of 35 widens the part that may move, so only columns 0 to 12 and 88 to 99 must
        // stay as they were.
        assertEquals(0, moved(canvas, 0, 0, 12, 99) + moved(canvas, 88, 0, 99, 99));
    }

    @Test
    public void thePivotMovedRightMovesTheWarpAndFourSixStepTheWarps() throws Exception
    {
        Bitmap canvas = marked(100, 100);
        PixelBuffer form = warp(0);
        Phone.press(Phone.STAR);
        Phone.edit(form, 0, 30);
        Phone.press(Phone.STAR);
        // 0 (key 48) before and after the hold brackets moving the pivot; 6 is held until centerX
        // reaches 90 or more.
        Phone.press(48);
        Phone.hold(54, () -> Phone.intField(PixelBuffer.class, form, "centerX") >= 90, PixelBuffer.class, "worker");
        Phone.press(48);
        int centre = Phone.intField(PixelBuffer.class, form, "centerX");
        apply();
        // The area the warp covered before the pivot moved is untouched, while the area around the
        // new centre has moved.
        assertEquals("the old centre is left alone", 0, moved(canvas, 35, 40, 55, 60));
        assertTrue(moved(canvas, centre - 10, 40, centre + 10, 60) > 100);
        warp(0);
        // From Water, one 6 gives Bulge, and two presses of 4 from Bulge give Sphere.
        Phone.press(54);
        assertEquals("Bulge", 1, EditorController.warpType);
        Phone.press(52, 52);
        assertEquals("Sphere", 2, EditorController.warpType);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back returns to the warp list", "Water", Phone.waitFor(ListMenu.class).getItem(0));
    }

    @Test
    public void backgroundShowsBehindTransparentPixels() throws Exception
    {
        Bitmap canvas = Phone.newPicture(3, 3);
        // Pixel 4 is the centre of the 3x3 picture, made fully transparent.
        canvas.pixels[4] = 0;
        String names[] = { "Black", "Grey", "White" };
        int shown[] = { 0, 0x888888, 0xffffff };
        Phone.press(-36);
        for(int i = 2; i >= 0; i--)
        {
            // Background index 2 down to 0 is chosen in turn; each must set colorSchemeIndex and
            // show its colour at screen point 8,8.
            Phone.other(6);
            ListMenu menu = Phone.waitFor(ListMenu.class);
            assertEquals(names[i], menu.getItem(i));
            Phone.choose(menu, i);
            Phone.waitFor(Bitmap.class);
            assertEquals(i, Bitmap.colorSchemeIndex);
            assertEquals(shown[i], Phone.screen(176, 220)[8 + 8 * 176]);
        }
        Phone.press(-37);
    }

    @Test
    public void opacityAddsToTheAlphaOfTheSelectedPixelsWithin0To255() throws Exception
    {
        Bitmap canvas = Phone.newPicture(4, 1);
        Phone.tool(1, 0);
        Phone.fiveAt(1, 0, 2, 0);
        Phone.other(7);
        // A new picture is white (-1); -128 on selected columns 1 and 2 leaves alpha 0x7f there,
        // and +128 brings it back to 0xff without carrying past 255.
        Phone.slide(Phone.waitFor(SliderMenu.class), 0, -128);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Bitmap.class);
        assertArrayEquals(new int[] { -1, 0x7fffffff, 0x7fffffff, -1 }, canvas.pixels);
        Phone.other(7);
        Phone.slide(Phone.waitFor(SliderMenu.class), 0, 128);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Bitmap.class);
        assertArrayEquals(new int[] { -1, -1, -1, -1 }, canvas.pixels);
    }
}
