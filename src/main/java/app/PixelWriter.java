/*
 * Writes ImageExporter's bitmap to ImageExporter's output as an uncompressed 24-bit BMP. The file
 * holds a 54-byte header, then bottom-up rows in blue, green, red order with alpha dropped.
 */
package app;

import java.io.IOException;

public class PixelWriter
{

    public PixelWriter(Bitmap workspace)
    {
    }

    public PixelWriter()
    {
    }

    public static void writeBmp()
        throws IOException
    {
        int width = ImageExporter.bitmap.pixelWidth;
        int height = ImageExporter.bitmap.pixelHeight;
        // Each row of 24-bit pixels is padded to a multiple of 4 bytes.
        int padding = (4 - width * 3 % 4) % 4;
        // fileSize adds the 54 header bytes to the padded rows. For width 3, each row is 9 bytes
        // plus 3 bytes of padding, so the size is 54 + 12 per row.
        int fileSize = 54 + height * (padding + width * 3);
        ImageExporter.output.write(66);
        ImageExporter.output.write(77);
        // Header fields go through reverseInt or reverseShort before writing. The zero fields are
        // written directly, since reversing zero changes nothing.
        ImageExporter.writeInt(reverseInt(fileSize));
        ImageExporter.writeInt(0);
        ImageExporter.writeInt(reverseInt(54));
        ImageExporter.writeInt(reverseInt(40));
        ImageExporter.writeInt(reverseInt(width));
        ImageExporter.writeInt(reverseInt(height));
        ImageExporter.writeShort(reverseShort((short)1));
        ImageExporter.writeShort(reverseShort((short)24));
        // Six zero ints follow: compression, image size, the two resolutions, colours used and
        // important colours.
        ImageExporter.writeInt(0);
        ImageExporter.writeInt(0);
        ImageExporter.writeInt(0);
        ImageExporter.writeInt(0);
        ImageExporter.writeInt(0);
        ImageExporter.writeInt(0);
        for(int i = height - 1; i >= 0; i--)
        {
            for(int j = 0; j < width; j++)
            {
                int pixel = ImageExporter.bitmap.pixels[j + width * i];
                ImageExporter.output.write(pixel & 0xff);
                ImageExporter.output.write(pixel >>> 8 & 0xff);
                ImageExporter.output.write(pixel >>> 16 & 0xff);
            }

            for(int j = 0; j < padding; j++)
                ImageExporter.output.write(0);
        }

    }

    /**
     * Reverses the four bytes, so 54 (0x00000036) becomes 0x36000000.
     */
    private static int reverseInt(int i)
    {
        int a = i & 0xff;
        int b = i >> 8 & 0xff;
        int c = i >> 16 & 0xff;
        int d = i >>> 24;
        return a << 24 | b << 16 | c << 8 | d;
    }

    private static short reverseShort(short s)
    {
        short s1 = (short)(s & 0xff);
        short s2 = (short)(s >> 8 & 0xff);
        return (short)(s1 << 8 | s2);
    }

    public float left;
    public float top;
    public float right;
    public float bottom;
    public float scale;
}
