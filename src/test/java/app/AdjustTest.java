/*
 * Drives the adjustments through Phone. Each test draws a two-colour picture, selects a box, opens
 * one adjustment from the list, applies it with fire, and checks the new colours inside the box
 * and the originals outside it. The quantizer test instead counts the distinct colours left in a
 * picture of 256.
 */
package app;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ListMenu;

public class AdjustTest
{
    static final int COLOUR = 0xff64c880, OTHER = 0x80fa1e00;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    /** A 6x4 picture of two colours, the box (1, 1)-(4, 2) selected. */
    static Bitmap picture() throws Exception
    {
        Bitmap canvas = Phone.newPicture(6, 4);
        for(int i = 0; i < canvas.pixels.length; i++)
            canvas.pixels[i] = i % 2 == 0 ? COLOUR : OTHER;
        // Tool (1, 0) is rectangular selection, and the two presses of 5 mark opposite corners.
        Phone.tool(1, 0);
        Phone.fiveAt(1, 1, 4, 2);
        return canvas;
    }

    static PixelBuffer adjustment(int type) throws Exception
    {
        Phone.other(3);
        ListMenu list = Phone.waitFor(ListMenu.class);
        assertEquals("Quantizer", list.getItem(0));
        Phone.choose(list, type);
        return Phone.waitFor(PixelBuffer.class);
    }

    static void apply() throws Exception
    {
        Phone.press(Phone.FIRE);
        Phone.waitFor(Bitmap.class);
    }

    /** Checks the two colours inside the selected box and that nothing outside it changed. */
    static void assertAdjusted(Bitmap canvas, int colour, int other)
    {
        for(int i = 0; i < canvas.pixels.length; i++)
        {
            // The width 6 matches picture(); i = 7 is (1, 1), inside and odd, so it must hold
            // other.
            int x = i % 6, y = i / 6;
            boolean inside = x >= 1 && x <= 4 && y >= 1 && y <= 2;
            int expected = i % 2 == 0 ? (inside ? colour : COLOUR) : (inside ? other : OTHER);
            assertEquals("pixel " + i, Integer.toHexString(expected), Integer.toHexString(canvas.pixels[i]));
        }
    }

    @Test
    public void quantizerLeavesAtMostTheNumberOfColoursAtEitherQuality() throws Exception
    {
        for(int quality = 0; quality < 2; quality++)
        {
            Bitmap canvas = Phone.newPicture(16, 16);
            for(int i = 0; i < 256; i++)
                canvas.pixels[i] = 0xff000000 | (i % 16) * 16 << 16 | (i / 16) * 16 << 8 | (i * 7 % 256);
            PixelBuffer form = adjustment(0);
            // The fields are edited between two presses of star: field 0 to 8 colours, field 1 to
            // the quality.
            Phone.press(Phone.STAR);
            Phone.edit(form, 0, 8);
            Phone.edit(form, 1, quality);
            Phone.press(Phone.STAR);
            apply();
            Set<Integer> colours = new HashSet<Integer>();
            for(int p : canvas.pixels)
                colours.add(p);
            assertTrue("quality " + quality + ": " + colours.size() + " colours", colours.size() <= 8 && colours.size() > 1);
        }
    }

    @Test
    public void invertTurnsEachChosenChannelTo255Less() throws Exception
    {
        Bitmap canvas = picture();
        adjustment(1);
        apply();
        // Each channel becomes 255 minus itself and alpha is kept: (100, 200, 128) gives (155, 55,
        // 127).
        assertAdjusted(canvas, 0xff9b377f, 0x8005e1ff);
    }

    @Test
    public void contrastSpreadsTheChannelsAbout128() throws Exception
    {
        Bitmap canvas = picture();
        adjustment(2);
        apply();
        // Both colours fit a factor of 1.5 about 128: 100 gives 86 and 200 gives 236, 128 stays,
        // and 250 and 30 clamp to 255 and 0.
        assertAdjusted(canvas, 0xff56ec80, 0x80ff0000);
    }

    @Test
    public void brightnessAddsAShareOf255() throws Exception
    {
        Bitmap canvas = picture();
        adjustment(3);
        apply();
        // 25 is added to each channel and clamped: 100 gives 125, and 250 gives 255.
        assertAdjusted(canvas, 0xff7de199, 0x80ff3719);
    }

    @Test
    public void sepiaMixesTheChannels() throws Exception
    {
        Bitmap canvas = picture();
        adjustment(4);
        apply();
        // (100, 200, 128): .393r + .769g + .189b and so on.
        assertAdjusted(canvas, 0xffd9c196, 0x80796b54);
    }

    @Test
    public void posterizeTakesTheNearestOfTheLevels() throws Exception
    {
        Bitmap canvas = picture();
        adjustment(5);
        // 100 is nearest 9 × 10.625 = 95.625, stored as 95; 128 is nearest 127.5, stored as 127.
        apply();
        // 25 levels 10.625 apart.
        assertAdjusted(canvas, 0xff5fc97f, 0x80ff1f00);
    }

    @Test
    public void balanceEditedWithStarReappliesWithTheNewValues() throws Exception
    {
        Bitmap canvas = picture();
        PixelBuffer form = adjustment(6);
        Phone.press(Phone.STAR);
        Phone.edit(form, 0, 10);
        Phone.edit(form, 2, -20);
        Phone.press(Phone.STAR);
        apply();
        // Red gains 10, blue loses 20 and green is unchanged; OTHER's channels clamp at 255 and 0.
        assertAdjusted(canvas, 0xff6ec86c, 0x80ff1e00);
    }

    @Test
    public void backLeavesThePictureAndSixStepsToTheNext() throws Exception
    {
        Bitmap canvas = picture();
        adjustment(1);
        // Key 6 steps the adjustment type from 1 to 2 without applying anything.
        Phone.press(54);
        assertEquals(2, EditorController.adjustmentType);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Quantizer", Phone.waitFor(ListMenu.class).getItem(0));
        assertAdjusted(canvas, COLOUR, OTHER);
    }
}
