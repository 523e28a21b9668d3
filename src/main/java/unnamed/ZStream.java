/*
 * Carries the input and output cursors and the running totals of a compression stream. deflate
 * hands this stream to the attached state, and read_buf moves that state's pending output bytes
 * into next_out.
 */
package unnamed;

import com.jcraft.jzlib.JZlib;

public final class ZStream
{

    byte next_in[];
    int next_in_index;
    int avail_in;
    long total_in;
    byte next_out[];
    int next_out_index;
    int avail_out;
    long total_out;
    ZStream()
    {
    }

    /**
     * Returns Z_STREAM_ERROR when no deflate state is attached; otherwise the state does the work
     * on this stream.
     */
    final int deflate(int flush)
    {
        if(deflateState == null)
            return JZlib.Z_STREAM_ERROR;
        else
            return deflateState.deflate(this, flush);
    }

    final void read_buf()
    {
        // Copies the smaller of pending and avail_out: with 100 bytes pending and 40 available, 40
        // bytes move and 60 stay pending.
        int len = deflateState.pending;
        if(len > avail_out)
            len = avail_out;
        if(len == 0)
            return;
        byte input[] = deflateState.buffer;
        byte output[] = next_out;
        // Out-of-range offsets or lengths print the sizes before the copy.
        if(input.length <= deflateState.pendingOut || output.length <= next_out_index || input.length < deflateState.pendingOut + len || output.length < next_out_index + len)
        {
            System.out.println((new StringBuffer()).append(input.length).append(", ").append(deflateState.pendingOut).append(", ").append(output.length).append(", ").append(next_out_index).append(", ").append(len).toString());
            System.out.println((new StringBuffer()).append("avail_out=").append(avail_out).toString());
        }
        System.arraycopy(input, deflateState.pendingOut, output, next_out_index, len);
        next_out_index += len;
        deflateState.pendingOut += len;
        total_out += len;
        avail_out -= len;
        deflateState.pending -= len;
        // Once all pending bytes are drained, the read position returns to the start of the
        // state's buffer.
        if(deflateState.pending == 0)
            deflateState.pendingOut = 0;
    }

    InputSource deflateState;
    long bytesRead;
    Adler32 adler = new Adler32();
}
