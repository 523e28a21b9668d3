package unnamed;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.GZIPException;

/**
 * Deflate state behind ZStream.inflate. JZlib compresses; the compressed bytes wait in buffer,
 * bytesRead of them from loc, until ZStream.read_buf moves them out.
 */
final class InputSource
{
    byte buffer[] = new byte[8192];
    int loc;
    int bytesRead;
    private Deflater deflater;

    InputSource(int level) throws GZIPException
    {
        deflater = new Deflater(level);
    }

    /**
     * When nothing is pending, deflates the stream's input into buffer; then moves out what fits.
     * Returns 1 once the deflate has finished and everything is moved out, else 0.
     */
    final int inflate(ZStream z, int flush)
    {
        if(bytesRead == 0 && !deflater.finished())
        {
            deflater.setInput(z.next_in, z.next_in_index, z.avail_in, false);
            deflater.setOutput(buffer, 0, buffer.length);
            deflater.deflate(flush);
            z.total_in += z.avail_in - deflater.avail_in;
            z.next_in_index = deflater.next_in_index;
            z.avail_in = deflater.avail_in;
            loc = 0;
            bytesRead = deflater.next_out_index;
        }
        z.read_buf();
        if(deflater.finished() && bytesRead == 0)
        {
            deflater.end();
            return 1;
        }
        return 0;
    }
}
