package app;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.GifEncoder;
import unnamed.JpegHeader;
import unnamed.PngEncoder;

/**
 * Writes the editing canvas to a file through JSR-75: format 0 BMP, 1 PNG, 2 GIF, 3 JPEG.
 */
public final class ImageExporter
{
    /** Export quality 1..9: the PNG deflate level, and a tenth of the JPEG quality. */
    public static int quality = 9;
    public static Bitmap bitmap;
    public static DataOutputStream output;

    /**
     * The pixels, as 0xRRGGBB, that the GIF and JPEG encoders read.
     */
    public static final class ScreenCapture
    {
        public static int width;
        public static int height;
        public static int pixels[];
    }

    public static void writeInt(int i) throws IOException
    {
        output.writeInt(i);
    }

    public static void writeShort(short s) throws IOException
    {
        output.writeShort(s);
    }

    /**
     * Saves to file:/// + path, creating the file or emptying it first. An I/O error leaves the
     * file as far as it was written.
     */
    public static void save(String path, int format)
    {
        bitmap = Bitmap.getInstance();
        FileConnection fc = null;
        try
        {
            fc = (FileConnection)Connector.open("file:///" + path, Connector.READ_WRITE);
            // An existing file is emptied first, so a shorter image leaves no old bytes at its
            // end.
            if(fc.exists())
                fc.truncate(0);
            else
                fc.create();
            output = new DataOutputStream(fc.openOutputStream());
            // Any other format writes nothing, leaving an empty file.
            switch(format)
            {
            case 0:
                PixelWriter.writeBmp();
                break;
            case 1:
                PngEncoder.encode();
                break;
            case 2:
                capture(true);
                GifEncoder.encode();
                break;
            case 3:
                capture(false);
                new JpegHeader().encode();
                break;
            }
            output.close();
        }
        catch(IOException e)
        {
            // Errors are only printed, and the caller gets no sign of failure.
            System.out.println("save error: " + e);
        }
        finally
        {
            // The statics are cleared however save ends, so the stream and the capture array are
            // not held after it.
            output = null;
            ScreenCapture.pixels = null;
            try
            {
                if(fc != null)
                    fc.close();
            }
            catch(IOException e) { }
            System.gc();
        }
    }

    /**
     * Fills ScreenCapture with the canvas's RGB. For GIF a transparent pixel becomes 0xff00ff,
     * the encoder's transparent colour, and more than 255 other colours are first reduced to 255
     * by the octree quantizer.
     */
    private static void capture(boolean gif)
    {
        int width = bitmap.pixelWidth;
        int height = bitmap.pixelHeight;
        int pixels[] = new int[width * height];
        Hashtable colors = new Hashtable();
        for(int i = 0; i < pixels.length; i++)
        {
            // Alpha is dropped because the encoders read plain 0xRRGGBB.
            pixels[i] = bitmap.pixels[i] & 0xffffff;
            // Counting stops at 256, which is enough to tell whether there are more than 255.
            // Transparent pixels are not counted. The table serves as a set, and its values are
            // unused.
            if(gif && colors.size() < 256 && bitmap.pixels[i] >>> 24 != 0)
                colors.put(new Integer(pixels[i]), colors);
        }
        // Reducing to 255 leaves room for the transparent colour.
        if(gif && colors.size() > 255)
            ImageFilters.reduce(pixels, width, 255);
        // The marker is set after the reduction, so the quantizer never changes it. Transparent
        // pixels still enter the octree with their RGB.
        if(gif)
            for(int i = 0; i < pixels.length; i++)
                if(bitmap.pixels[i] >>> 24 == 0)
                    pixels[i] = 0xff00ff;
        ScreenCapture.width = width;
        ScreenCapture.height = height;
        ScreenCapture.pixels = pixels;
    }
}
