package unnamed;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.GZIPException;
import com.jcraft.jzlib.JZlib;

/**
 * Deflate state behind ZStream.deflate. JZlib compresses; the compressed bytes wait in buffer,
 * pending of them from index pendingOut on, until ZStream.read_buf moves them out.
 */
final class InputSource
{
    byte buffer[] = new byte[8192];
    int pendingOut;
    int pending;
    private Deflater deflater;

    InputSource(int level) throws GZIPException
    {
        deflater = new Deflater(level);
    }

    /**
     * When nothing is pending, deflates the stream's input into buffer; then moves out what fits.
     * Returns Z_STREAM_END once the deflate has finished and everything is moved out, else Z_OK.
     */
    final int deflate(ZStream z, int flush)
    {
        // A new deflate runs only once the previous output is fully moved out, because it rewrites
        // buffer from index 0.
        if(pending == 0 && !deflater.finished())
        {
            deflater.setInput(z.next_in, z.next_in_index, z.avail_in, false);
            deflater.setOutput(buffer, 0, buffer.length);
            deflater.deflate(flush);
            // Counts only the input bytes JZlib consumed in this call.
            z.total_in += z.avail_in - deflater.avail_in;
            z.next_in_index = deflater.next_in_index;
            z.avail_in = deflater.avail_in;
            pendingOut = 0;
            // The bytes written this time, all still to be moved out.
            pending = deflater.next_out_index;
        }
        z.read_buf();
        // Z_STREAM_END comes only after the last pending byte has left buffer.
        if(deflater.finished() && pending == 0)
        {
            deflater.end();
            return JZlib.Z_STREAM_END;
        }
        return JZlib.Z_OK;
    }
}
