/*
 * Encodes the exporter's bitmap as a PNG. Each row becomes a filter byte and RGBA bytes, and the
 * block is deflated through ZStream at the exporter's quality level. The signature, IHDR, IDAT and
 * IEND chunks then go to the exporter's output in that order.
 */
package unnamed;

import app.ImageExporter;
import com.jcraft.jzlib.CRC32;
import com.jcraft.jzlib.JZlib;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes the exporter's canvas as an 8-bit RGBA PNG, its IDAT deflated through ZStream.
 */
public final class PngEncoder
{

    public static void encode() throws IOException
    {
        int width = ImageExporter.bitmap.pixelWidth;
        int height = ImageExporter.bitmap.pixelHeight;
        int pixels[] = ImageExporter.bitmap.pixels;
        // Each row starts with filter type 0, then 4 bytes a pixel.
        byte raw[] = new byte[height * (1 + 4 * width)];
        int k = 0;
        // For width 3 and height 2, raw holds 2 × (1 + 12) = 26 bytes; filter bytes go in at i = 0
        // and i = 3.
        for(int i = 0; i < width * height; i++)
        {
            if(i % width == 0)
                raw[k++] = 0;
            // The ARGB int is split into R, G, B, then A; >>> keeps the alpha byte.
            raw[k++] = (byte)(pixels[i] >> 16);
            raw[k++] = (byte)(pixels[i] >> 8);
            raw[k++] = (byte)pixels[i];
            raw[k++] = (byte)(pixels[i] >>> 24);
        }
        ZStream z = new ZStream();
        z.deflateState = new InputSource(ImageExporter.quality);
        z.next_in = raw;
        z.avail_in = raw.length;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte out[] = new byte[4096];
        int status;
        // Each pass offers a fresh 4096-byte window and keeps what was filled; the first status
        // other than Z_OK, normally Z_STREAM_END, ends the loop.
        do
        {
            z.next_out = out;
            z.next_out_index = 0;
            z.avail_out = out.length;
            status = z.deflate(JZlib.Z_FINISH);
            idat.write(out, 0, out.length - z.avail_out);
        } while(status == JZlib.Z_OK);
        byte header[] = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        // Bit depth 8 and colour type 6, truecolour with alpha; the compression, filter and
        // interlace bytes stay 0.
        header[8] = 8;
        header[9] = 6;
        ImageExporter.output.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
        writeChunk("IHDR", header);
        writeChunk("IDAT", idat.toByteArray());
        writeChunk("IEND", new byte[0]);
    }

    private static void putInt(byte buf[], int pos, int value)
    {
        // Big-endian, as PNG requires.
        buf[pos] = (byte)(value >> 24);
        buf[pos + 1] = (byte)(value >> 16);
        buf[pos + 2] = (byte)(value >> 8);
        buf[pos + 3] = (byte)value;
    }

    private static void writeChunk(String type, byte data[]) throws IOException
    {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length.
        crc.update(type.getBytes(), 0, 4);
        crc.update(data, 0, data.length);
        ImageExporter.writeInt(data.length);
        ImageExporter.output.write(type.getBytes());
        ImageExporter.output.write(data);
        ImageExporter.writeInt((int)crc.getValue());
    }
}
