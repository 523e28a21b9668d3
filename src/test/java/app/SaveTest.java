/*
 * Drives the Save form through the Phone test harness and reads each written file back with
 * ImageIO. The checks are that BMP and PNG keep the pixels exactly, that GIF keeps a small palette
 * and its transparent cells and stays close with many colours, and that JPEG stays within a few
 * levels per channel. Each test first makes the current picture with Phone.newPicture and fills
 * its pixels. save() then fills the form, presses Save and waits until a Bitmap is shown again.
 * The format index picks both the choice on the form and the extension of the File that save()
 * returns.
 */
package app;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest
{
    /**
     * Made once for the class under the directory Phone.start returns; save() builds its result
     * here, so that File names what the app wrote only when the form's path is "e/out/".
     */
    private static File folder;

    @BeforeClass
    public static void folder() throws Exception
    {
        folder = new File(Phone.start(), "e/out");
        folder.mkdirs();
    }

    /** A new picture whose pixels the test sets: the colour of each cell from its place. */
    static Bitmap picture(int width, int height, boolean transparent) throws Exception
    {
        Bitmap canvas = Phone.newPicture(width, height);
        // Channels come from the cell's place: red is the column times 7, green the row times 11
        // and blue the index mod 5 times 50. With transparent set, each index where i % 7 == 3
        // gets alpha 0 but keeps its colour. For width 10, i = 13 is column 3, row 1: red 21,
        // green 11, blue 150, giving 0xff150b96.
        for(int i = 0; i < canvas.pixels.length; i++)
            canvas.pixels[i] = (transparent && i % 7 == 3 ? 0 : 0xff000000) | (i % width) * 7 << 16 | (i / width) * 11 << 8 | i % 5 * 50;
        return canvas;
    }

    /** Saves through the Save form into the test's folder and returns the file. */
    static File save(String name, int format, int gauge) throws Exception
    {
        // The path matches the folder made in the class setup, so the returned File is the one
        // written.
        return save("e/out/", name, format, gauge);
    }

    static File save(String path, String name, int format, int gauge) throws Exception
    {
        // Item 2 of the main menu is Save.
        Phone.choose(Phone.mainMenu(), 2);
        // The form's items are taken by position: path, name, format choice (0 BMP, 1 PNG, 2 GIF,
        // 3 JPEG, as the extension table below maps them) and quality gauge.
        Form form = Phone.waitFor(Form.class);
        ((TextField)form.get(0)).setString(path);
        ((TextField)form.get(1)).setString(name);
        ((ChoiceGroup)form.get(2)).setSelectedIndex(format, true);
        ((Gauge)form.get(3)).setValue(gauge);
        Phone.command("Save");
        // Waiting for a Bitmap lets the save finish before the caller reads the file; a failed
        // save must also end on the canvas for this wait to be met.
        Phone.waitFor(Bitmap.class);
        // The File is built here rather than reported by the app, so with any path other than
        // "e/out/" it points at a file this save did not write.
        return new File(folder, name + new String[] { ".bmp", ".png", ".gif", ".jpg" }[format]);
    }

    /**
     * Cells are compared in row-major order, index i at (i % width, i / width); with alpha false
     * both sides are masked to RGB, and hex strings make a failure show the colours.
     */
    static void assertSamePixels(Bitmap canvas, BufferedImage image, boolean alpha)
    {
        assertEquals(canvas.pixelWidth, image.getWidth());
        assertEquals(canvas.pixelHeight, image.getHeight());
        for(int i = 0; i < canvas.pixels.length; i++)
        {
            int expected = canvas.pixels[i];
            int actual = image.getRGB(i % canvas.pixelWidth, i / canvas.pixelWidth);
            if(!alpha)
            {
                expected &= 0xffffff;
                actual &= 0xffffff;
            }
            assertEquals("pixel " + i, Integer.toHexString(expected), Integer.toHexString(actual));
        }
    }

    @Test
    public void bmpKeepsThePixelsOfAWidthNotAMultipleOf4() throws Exception
    {
        // Width 10 gives rows whose pixel count is not a multiple of 4; BMP is compared without
        // alpha.
        Bitmap canvas = picture(10, 7, false);
        assertSamePixels(canvas, ImageIO.read(save("bmp", 0, 8)), false);
    }

    @Test
    public void pngKeepsThePixelsAndTheirAlpha() throws Exception
    {
        Bitmap canvas = picture(33, 9, true);
        // Every seventh cell is transparent, so comparing with alpha checks that PNG keeps alpha 0
        // next to the cell's colour.
        assertSamePixels(canvas, ImageIO.read(save("png", 1, 8)), true);
    }

    @Test
    public void theQualityReachesTheDeflateAndTheGaugeReopensWhereItWas() throws Exception
    {
        Bitmap canvas = picture(64, 64, false);
        // Gauge 0 and gauge 8 must give the same pixels but different file sizes, which shows the
        // gauge value changes the compression.
        File fast = save("fast", 1, 0);
        long fastSize = fast.length();
        File best = save("best", 1, 8);
        assertSamePixels(canvas, ImageIO.read(fast), true);
        assertSamePixels(canvas, ImageIO.read(best), true);
        assertTrue(fastSize + " against " + best.length(), best.length() != fastSize);
        // After a save at 4, reopening the form must show the gauge at 4, and Cancel must lead
        // back to the main menu.
        save("mid", 1, 4);
        Phone.choose(Phone.mainMenu(), 2);
        assertEquals(4, ((Gauge)Phone.waitFor(Form.class).get(3)).getValue());
        Phone.command("Cancel");
        assertTrue(Phone.isMainMenu(Phone.current()));
    }

    @Test
    public void aFolderThatIsNotThereLeavesTheAppOnTheCanvas() throws Exception
    {
        Bitmap canvas = picture(4, 4, false);
        // Neither folder is made by the test; the save fails and the same canvas object must still
        // be current.
        for(String path : new String[] { "e/missing/", "e:/other/" })
        {
            save(path, "lost", 0, 8);
            assertSame(canvas, Phone.current());
        }
    }

    @Test
    public void gifKeepsTheColoursAndTheTransparentPixels300Wide() throws Exception
    {
        Bitmap canvas = Phone.newPicture(300, 4);
        // Five values repeat along each 300-wide row; the last, 0, is the transparent one.
        int colours[] = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff123456, 0 };
        for(int i = 0; i < canvas.pixels.length; i++)
            canvas.pixels[i] = colours[i % 5];
        // The second GIF of a run starts from a fresh bit accumulator too.
        for(String name : new String[] { "gif", "again" })
        {
            BufferedImage image = ImageIO.read(save(name, 2, 8));
            assertEquals(300, image.getWidth());
            assertEquals(4, image.getHeight());
            for(int i = 0; i < canvas.pixels.length; i++)
            {
                int actual = image.getRGB(i % 300, i / 300);
                // Transparent cells need only read back with alpha 0; every other cell must come
                // back with its exact ARGB.
                if(canvas.pixels[i] == 0)
                    assertEquals("transparent " + i, 0, actual >>> 24);
                else
                    assertEquals("pixel " + i, Integer.toHexString(canvas.pixels[i]), Integer.toHexString(actual));
            }
        }
    }

    @Test
    public void aGifOfMoreThan255ColoursReadsBack() throws Exception
    {
        // The 1200 cells carry more than 255 distinct colours; the check lets fewer than 1200 / 20
        // = 60 cells differ by more than 60 in a channel.
        Bitmap canvas = picture(40, 30, false);
        BufferedImage image = ImageIO.read(save("many", 2, 8));
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());
        int far = 0;
        for(int i = 0; i < canvas.pixels.length; i++)
            far += distance(canvas.pixels[i], image.getRGB(i % 40, i / 40)) > 60 ? 1 : 0;
        assertTrue("colours near the original: " + far + " far", far < canvas.pixels.length / 20);
    }

    @Test
    public void jpegAtTheTopQualityKeepsTheSizeAndNearlyTheColours() throws Exception
    {
        Bitmap canvas = Phone.newPicture(21, 13);
        // A blank 21 x 13 picture checks only that a size not made of whole 8 x 8 blocks survives.
        BufferedImage image = ImageIO.read(save("jpeg", 3, 8));
        assertEquals(21, image.getWidth());
        assertEquals(13, image.getHeight());
        // Whole 8x8 blocks: the encoder pads partial ones with zeros, which rings at the edges.
        canvas = Phone.newPicture(24, 16);
        for(int i = 0; i < canvas.pixels.length; i++)
            canvas.pixels[i] = (i == 5 ? 0 : 0xff000000) | (i % 24) * 8 << 16 | (i / 24) * 12 << 8 | 200;
        image = ImageIO.read(save("jpeg", 3, 8));
        int worst = 0;
        for(int i = 0; i < canvas.pixels.length; i++)
            worst = Math.max(worst, distance(canvas.pixels[i], image.getRGB(i % 24, i / 24)));
        assertTrue("off by " + worst, worst <= 8);
    }

    /** The largest difference of one channel. */
    static int distance(int a, int b)
    {
        // Shifts 0, 8 and 16 cover blue, green and red, and the alpha byte is never compared. For
        // 0xff102030 against 0xff122a30 the differences are 0, 10 and 2, so the result is 10.
        int d = 0;
        for(int shift = 0; shift < 24; shift += 8)
            d = Math.max(d, Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)));
        return d;
    }
}
