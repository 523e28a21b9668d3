/*
 * Tests the picture effects that the star key lists, each on a small box of known pixels inside a
 * one-pixel green frame. picture builds the framed canvas and selects exactly the box. effect then
 * opens the list, picks an effect by its index, applies it from the preview and copies the box
 * back out, checking on the way that the frame stayed green. Each test compares that box with
 * values worked out from its input. picture and effect share the static width and height, so
 * effect must follow the picture call for the same box.
 */
package app;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ListMenu;

public class EffectTest
{
    /**
     * Opaque green for the frame; effect fails if any frame pixel changes, so every effect is held
     * to the selection.
     */
    static final int GREEN = 0xff00ff00;
    /**
     * Set by picture and read by effect; a second picture call before effect would make effect
     * split the canvas wrongly.
     */
    static int width, height;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    static int grey(int v)
    {
        // Packs v into red, green and blue with full alpha, so grey(0x20) is 0xff202020; v must
        // stay within 0 to 255 or it spills into the next channel.
        return 0xff000000 | v << 16 | v << 8 | v;
    }

    /** A green frame one pixel wide around a selected box of the given pixels, row by row. */
    static Bitmap picture(int w, int h, int... box) throws Exception
    {
        width = w;
        height = h;
        Bitmap canvas = Phone.newPicture(w + 2, h + 2);
        for(int i = 0; i < canvas.pixels.length; i++)
        {
            // Maps a canvas index to box coordinates, because each canvas row is w + 2 wide and
            // the box starts one pixel in; with w = 6, i = 0 gives -1,-1 (frame) and i = 9 gives
            // 0,0.
            int x = i % (w + 2) - 1, y = i / (w + 2) - 1;
            canvas.pixels[i] = x < 0 || y < 0 || x >= w || y >= h ? GREEN : box[x + y * w];
        }
        // Group 1, item 0 of the Instruments list, then 5 at canvas points 1,1 and w,h, the first
        // and last pixels of the box, so the selection is exactly the box.
        Phone.tool(1, 0);
        Phone.fiveAt(1, 1, w, h);
        return canvas;
    }

    static int[] flat(int w, int h, int colour)
    {
        int box[] = new int[w * h];
        java.util.Arrays.fill(box, colour);
        return box;
    }

    /** A box dark on its left half and light on its right. */
    static int[] step(int w, int h)
    {
        int box[] = new int[w * h];
        for(int i = 0; i < box.length; i++)
            box[i] = i % w < w / 2 ? grey(0x20) : grey(0xe0);
        return box;
    }

    /** Runs an effect of the Effects list (opened with *) and applies it; returns the box. */
    static int[] effect(Bitmap canvas, int index) throws Exception
    {
        Phone.press(Phone.STAR);
        ListMenu list = Phone.waitFor(ListMenu.class);
        // Checks the first item so that the index passed in counts from the Effects list and not
        // from some other list.
        assertEquals("Oil Painting", list.getItem(0));
        Phone.choose(list, index);
        Phone.waitFor(PixelBuffer.class);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Bitmap.class);
        // The canvas passed in is read again after the effect is applied, so the effect's result
        // is expected in that same Bitmap's pixels.
        int box[] = new int[width * height];
        for(int i = 0; i < canvas.pixels.length; i++)
        {
            int x = i % (width + 2) - 1, y = i / (width + 2) - 1;
            if(x < 0 || y < 0 || x >= width || y >= height)
                assertEquals("outside the selection " + i, GREEN, canvas.pixels[i]);
            else
                box[x + y * width] = canvas.pixels[i];
        }
        return box;
    }

    static void assertFlat(int box[], int colour)
    {
        for(int i = 0; i < box.length; i++)
            assertEquals("pixel " + i, Integer.toHexString(colour), Integer.toHexString(box[i]));
    }

    @Test
    public void oilPaintingGivesEachPixelTheCommonestColourOfItsNeighbourhood() throws Exception
    {
        // Dark and light split on a diagonal, with odd pixels flipped; the brush of 2 reaches 5x5.
        int box[] = new int[35];
        for(int i = 0; i < 35; i++)
            box[i] = i % 7 + i / 7 > 4 ^ (i % 7 * 3 + i / 7 * 5) % 7 == 0 ? grey(0xe0) : grey(0x20);
        int result[] = effect(picture(7, 5, box), 0);
        for(int i = 0; i < 35; i++)
        {
            int light = 0;
            // Counts light pixels over the 5x5 square around the pixel, clamping coordinates to
            // 0..6 and 0..4 so that edge pixels are counted again in place of the missing ones.
            for(int dy = -2; dy <= 2; dy++)
                for(int dx = -2; dx <= 2; dx++)
                    light += box[Math.min(6, Math.max(0, i % 7 + dx)) + 7 * Math.min(4, Math.max(0, i / 7 + dy))] == grey(0xe0) ? 1 : 0;
            // 25 samples leave no tie: 13 or more light gives light, otherwise dark.
            assertEquals("pixel " + i, grey(light > 12 ? 0xe0 : 0x20), result[i]);
        }
    }

    @Test
    public void edgeDetectGivesBlackOnFlatAreasAndABrightLineOnAStep() throws Exception
    {
        int box[] = effect(picture(6, 3, step(6, 3)), 1);
        // All three rows are the same step, so each pixel is checked against its column; columns 2
        // and 3 border the step and go to 255, and the others are black.
        int expected[] = { 0, 0, 255, 255, 0, 0 };
        for(int i = 0; i < box.length; i++)
            assertEquals("pixel " + i, grey(expected[i % 6]), box[i]);
    }

    @Test
    public void embossGives128OnFlatAreasAndLightAtAStep() throws Exception
    {
        int box[] = effect(picture(6, 3, step(6, 3)), 2);
        // Column 0 of row 0 and column 5 of row 1 are flat and give 128; column 2 of row 1, the
        // last dark one, gives 255.
        assertEquals(grey(128), box[0]);
        assertEquals(grey(128), box[5 + 6]);
        assertEquals(grey(255), box[2 + 6]);
    }

    @Test
    public void frostedGlassMovesEachPixelWithinItsRadius() throws Exception
    {
        // Each pixel's colour tells where it stood; the radius is 2.
        int box[] = new int[63];
        for(int i = 0; i < 63; i++)
            box[i] = 0xff000055 | i % 9 * 20 << 16 | i / 9 * 20 << 8;
        int result[] = effect(picture(9, 7, box), 3);
        int moved = 0;
        for(int i = 0; i < 63; i++)
        {
            // Decodes the origin of each result pixel; the next checks need the whole pixel copied
            // from there, not blended, and no more than 2 away on each axis.
            int x = (result[i] >> 16 & 0xff) / 20, y = (result[i] >> 8 & 0xff) / 20;
            assertEquals("pixel " + i, box[x + 9 * y], result[i]);
            assertTrue("pixel " + i + " from " + x + "," + y, Math.abs(x - i % 9) <= 2 && Math.abs(y - i / 9) <= 2);
            moved += result[i] != box[i] ? 1 : 0;
        }
        // Requires at least one pixel away from its own place, so an effect that changed nothing
        // would fail.
        assertTrue(moved > 0);
    }

    @Test
    public void reliefAddsTheDifferenceToTheColour() throws Exception
    {
        int box[] = effect(picture(6, 3, step(6, 3)), 4);
        // Column 0 of row 1 stays 0x20; column 2, also dark, gets the 0xc0 step added and becomes
        // 0xe0; column 3, already 0xe0, comes out at 0xff.
        assertEquals("flat", grey(0x20), box[6]);
        assertEquals("before the step", grey(0xe0), box[2 + 6]);
        assertEquals("at the step", grey(0xff), box[3 + 6]);
    }

    @Test
    public void gaussianBlurKeepsFlatPartsAndSoftensAStep() throws Exception
    {
        int box[] = effect(picture(8, 2, step(8, 2)), 5);
        assertEquals(grey(0x20), box[0]);
        assertEquals(grey(0xe0), box[7]);
        // On an 8-wide step, columns 3 and 4 are the last dark and the first light; after the blur
        // both must lie strictly between the two greys, still rising.
        int a = box[3] & 0xff, b = box[4] & 0xff;
        assertTrue(a + " " + b, 0x20 < a && a < b && b < 0xe0);
    }

    @Test
    public void crystallizeOnItsCentreGridGivesOneColourPerCell() throws Exception
    {
        // 13 wide: the last column is a cell of its own, cut by the box.
        int box[] = new int[156];
        for(int i = 0; i < 156; i++)
            box[i] = 0xff000000 | i * 3 % 256 << 16 | i / 13 * 20 << 8 | i % 13 * 19;
        box = effect(picture(13, 12, box), 6);
        for(int i = 0; i < 156; i++)
        {
            // Index of the top-left pixel of the pixel's 6x6 cell: column 0, 6 or 12, plus 78 (six
            // rows of 13) per cell row; pixel 20 at 7,1 maps to box[6].
            int cell = i % 13 / 6 * 6 + i / 13 / 6 * 78;
            assertEquals("pixel " + i, box[cell], box[i]);
        }
        // Neighbouring cells must differ, including the one-column cell at column 12, so the test
        // fails if the whole box became one colour.
        assertTrue(box[0] != box[6] && box[0] != box[78] && box[6] != box[84] && box[12] != box[6]);
    }

    @Test
    public void weaveBlacksOutItsGapsAndShadesItsThreads() throws Exception
    {
        int box[] = effect(picture(10, 10, flat(10, 10, grey(200))), 7);
        // 6,6 and 7,7 lie in the gaps and must be black.
        assertEquals("gap", grey(0), box[6 + 6 * 10]);
        assertEquals("gap", grey(0), box[7 + 7 * 10]);
        for(int i = 0; i < 100; i++)
            if(i % 10 % 8 < 6 || i / 10 % 8 < 6)
                assertTrue("thread " + i, (box[i] & 0xff) >= 100 && (box[i] & 0xff) <= 200);
    }

    @Test
    public void smearMixesColoursOfTheBoxHalfAndHalf() throws Exception
    {
        int box[] = new int[144];
        for(int i = 0; i < 144; i++)
            box[i] = (i % 12 + i / 12) % 2 == 0 ? grey(0) : grey(254);
        box = effect(picture(12, 12, box), 8);
        int mixed = 0;
        for(int i = 0; i < 144; i++)
        {
            int v = box[i] & 0xff;
            assertEquals("grey", grey(v), box[i]);
            mixed += v != 0 && v != 254 ? 1 : 0;
        }
        assertTrue(mixed > 0);
    }

    @Test
    public void medianRemovesASingleOddPixel() throws Exception
    {
        int box[] = flat(5, 5, 0xff336699);
        // Index 12 is the centre of the 5x5 box.
        box[12] = 0xffffffff;
        assertFlat(effect(picture(5, 5, box), 9), 0xff336699);
    }

    @Test
    public void chromeMapsBlackAndWhiteToBlackAndMidGreyToWhite() throws Exception
    {
        int box[] = effect(picture(3, 1, grey(0), grey(127), grey(255)), 10);
        // Worked values: 0 gives 0, 127 gives 254 and 255 gives 0.
        assertArrayEquals(new int[] { grey(0), grey(254), grey(0) }, box);
    }

    @Test
    public void thresholdGivesBlackBelowWhiteAboveAndGreyBetween() throws Exception
    {
        int box[] = effect(picture(3, 1, grey(5), grey(75), grey(200)), 11);
        // Worked values: 5 gives 0, 75 gives 127 and 200 gives 255.
        assertArrayEquals(new int[] { grey(0), grey(127), grey(255) }, box);
    }

    @Test
    public void solarizeFoldsTheChannelsAbout128() throws Exception
    {
        int box[] = effect(picture(3, 1, grey(0), grey(128), 0xffff4000), 12);
        // Each channel folds on its own: 0 gives 255 and 128 gives 0, so 0xff4000 becomes
        // 0xfe80ff.
        assertArrayEquals(new int[] { grey(255), grey(0), 0xfffe80ff }, box);
    }

    /**
     * Runs the effect on a flat grey 64, between the levels 42 and 85 of the default 7, and
     * checks that only those two come out; returns the box.
     */
    static int[] betweenTwoLevels(int index) throws Exception
    {
        int box[] = effect(picture(8, 8, flat(8, 8, grey(64))), index);
        for(int i = 0; i < 64; i++)
            assertTrue("pixel " + i + " " + Integer.toHexString(box[i]), box[i] == grey(42) || box[i] == grey(85));
        return box;
    }

    @Test
    public void ditherMixesTheTwoNearestLevelsHalfAndHalfInEach4x4Tile() throws Exception
    {
        int box[] = betweenTwoLevels(13);
        int tile = 0;
        for(int i = 0; i < 64; i++)
        {
            // Compares each pixel with the one at the same place in the top-left 4x4 tile (column
            // i % 4, row i / 8 % 4), so the pattern repeats every 4 on both axes.
            assertEquals("the pattern repeats every 4 at " + i, box[i % 4 + i / 8 % 4 * 8], box[i]);
            // Counts 85s in the top-left tile, columns 0 to 3 of rows 0 to 3; 8 of its 16 pixels
            // means half and half.
            tile += i % 8 < 4 && i < 32 && box[i] == grey(85) ? 1 : 0;
        }
        assertEquals(8, tile);
    }

    @Test
    public void floydSteinbergTurnsMidGreyIntoAboutHalfBlackHalfWhite() throws Exception
    {
        int box[] = effect(picture(12, 12, flat(12, 12, grey(128))), 14);
        int white = 0;
        for(int i = 0; i < box.length; i++)
        {
            assertTrue(box[i] == grey(0) || box[i] == grey(255));
            white += box[i] == grey(255) ? 1 : 0;
        }
        // 144 pixels; half is 72, and 61 to 83 white are accepted.
        assertTrue(white + " white", white > 60 && white < 84);
    }

    @Test
    public void zoomBlurKeepsTheCentreAndBlendsTowardsIt() throws Exception
    {
        int box[] = new int[135];
        for(int i = 0; i < 135; i++)
            box[i] = grey(i);
        int result[] = effect(picture(15, 9, box), 15);
        // 67 is column 7, row 4 of the 15x9 box, its middle pixel, which must keep its value.
        assertEquals("the centre", box[67], result[67]);
        // The corner starts black (grey 0), so any brightness there shows a blend towards the
        // brighter centre.
        assertTrue("a corner moves towards it", (result[0] & 0xff) > 0);
    }

    @Test
    public void diffusionMixesTheTwoNearestLevelsKeepingTheMeanGrey() throws Exception
    {
        int box[] = betweenTwoLevels(16);
        int sum = 0;
        for(int i = 0; i < 64; i++)
            sum += box[i] & 0xff;
        // The mean of the 64 results must stay within 2 of the input 64.
        assertTrue("mean " + sum / 64.0, Math.abs(sum / 64.0 - 64) < 2);
    }

    @Test
    public void sharpenLeavesAFlatPictureAndStrengthensAnOddPixel() throws Exception
    {
        int box[] = flat(5, 5, grey(50));
        box[12] = grey(100);
        box = effect(picture(5, 5, box), 17);
        // The raised centre is pushed to 255, its left neighbour to 0, and the far corner keeps
        // 50.
        assertEquals(grey(255), box[12]);
        assertEquals(grey(0), box[11]);
        assertEquals(grey(50), box[0]);
    }

    @Test
    public void contourBlacksTheBandEdgesAndKeepsTheRest() throws Exception
    {
        int box[] = effect(picture(12, 2, step(12, 2)), 18);
        assertEquals(grey(0x20), box[0]);
        assertEquals(grey(0xe0), box[11]);
        int black = 0;
        for(int i = 0; i < box.length; i++)
            black += box[i] == grey(0) ? 1 : 0;
        // The two ends keep their greys, and at least one black pixel must appear somewhere.
        assertTrue(black > 0);
    }

    @Test
    public void redEyeRemovalLowersRedOnlyInRedPixels() throws Exception
    {
        int box[] = effect(picture(3, 1, 0xffc83228, 0xff646464, 0xff965a5a), 19);
        // Only the first pixel, whose red 200 stands far above green 50 and blue 40, loses red (to
        // 0x41); the grey one and 0x965a5a are left as they are.
        assertArrayEquals(new int[] { 0xff413228, 0xff646464, 0xff965a5a }, box);
    }
}
