/*
 * Loads an image stream into the shared Bitmap. Format 0 is parsed byte by byte as BMP; any other
 * format is decoded through MIDP Image and its ARGB pixels are copied. On success the painter's
 * selection mask is resized to the image, the whole image is selected, the viewport is refreshed
 * and a repaint is flagged. On failure it returns false and skips those steps.
 */
package app;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{

    public ImageLoader()
    {
    }

    public static final boolean load(InputStream is, int format)
    {
        if(surface == null)
            surface = Bitmap.getInstance();
        switch(format)
        {
        case 0:
            if(!loadBmp(is))
                return false;
            break;

        default:
            try
            {
                // The old pixel array is dropped and a collection is requested before the new
                // array is allocated, so both need not be held at once.
                if(surface.pixels != null)
                {
                    surface.pixels = null;
                    System.gc();
                }
                Image image = Image.createImage(is);
                is.close();
                surface.pixelWidth = image.getWidth();
                surface.pixelHeight = image.getHeight();
                surface.pixels = new int[surface.pixelWidth * surface.pixelHeight];
                image.getRGB(surface.pixels, 0, surface.pixelWidth, 0, 0, surface.pixelWidth, surface.pixelHeight);
            }
            catch(Exception e)
            {
                return false;
            }
            catch(OutOfMemoryError e1)
            {
                return false;
            }
            break;
        }
        surface.painter.reallocate(surface.pixelWidth, surface.pixelHeight);
        surface.setSelection(0, 0, surface.pixelWidth - 1, surface.pixelHeight - 1);
        surface.updateViewport(true);
        surface.repaintPending = true;
        return true;
    }

    private static boolean loadBmp(InputStream is)
    {
        try
        {
            // The non-short-circuit | reads both signature bytes even when the first is wrong. The
            // 16 bytes skipped after them bring the stream to offset 18, where width and height
            // are stored.
            if(is.read() != 66 | is.read() != 77)
                return false;
            for(int i = 0; i < 16; i++)
                is.read();

            int width = combineBytes(is.read(), is.read(), is.read(), is.read());
            int height = combineBytes(is.read(), is.read(), is.read(), is.read());
            // Zero and negative sizes are rejected, including files with a negative height. So is
            // a pixel count too large for an int array.
            if(width <= 0 || height <= 0 || (long)width * (long)height > Integer.MAX_VALUE)
                return false;
            surface.pixelWidth = width;
            surface.pixelHeight = height;
            if(surface.pixels != null)
            {
                surface.pixels = null;
                System.gc();
            }
            surface.pixels = new int[surface.pixelWidth * surface.pixelHeight];
            // Each row of 24-bit pixels is padded to a multiple of 4 bytes.
            int pad = (4 - surface.pixelWidth * 3 % 4) % 4;
            // Skipping 28 more bytes reaches offset 54, and the pixel rows are read from there as
            // 24-bit data.
            for(int i = 0; i < 28; i++)
                is.read();

            // Rows are stored bottom-up in blue, green, red order, and every pixel is made fully
            // opaque.
            for(int i = surface.pixelHeight - 1; i >= 0; i--)
            {
                for(int j = 0; j < surface.pixelWidth; j++)
                    surface.pixels[j + surface.pixelWidth * i] = is.read() | is.read() << 8 | is.read() << 16 | 0xff000000;

                for(int j = 0; j < pad; j++)
                    is.read();

            }

            is.close();
        }
        catch(IOException e)
        {
            return false;
        }
        catch(OutOfMemoryError e)
        {
            surface.pixels = null;
            System.gc();
            return false;
        }
        return true;
    }

    private static int combineBytes(int a, int b, int c, int d)
    {
        // Little-endian, with the first byte lowest: 0x20, 0x03, 0, 0 gives 800.
        return d << 24 | c << 16 | b << 8 | a;
    }

    private static Bitmap surface;
}
