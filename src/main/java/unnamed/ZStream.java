package unnamed;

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
     * Returns -2 when no input source is attached; otherwise the source does the work on this
     * stream.
     */
    final int inflate(int paramInt)
    {
        if(istream == null)
            return -2;
        else
            return istream.inflate(this, paramInt);
    }

    /**
     * Moves up to avail_out pending bytes from the source buffer into next_out and advances both
     * positions and the totals. Does nothing when either count is 0.
     */
    final void read_buf()
    {
        int len = istream.bytesRead;
        if(len > avail_out)
            len = avail_out;
        if(len == 0)
            return;
        byte input[] = istream.buffer;
        byte output[] = next_out;
        if(input.length <= istream.loc || output.length <= next_out_index || input.length < istream.loc + len || output.length < next_out_index + len)
        {
            System.out.println((new StringBuffer()).append(input.length).append(", ").append(istream.loc).append(", ").append(output.length).append(", ").append(next_out_index).append(", ").append(len).toString());
            System.out.println((new StringBuffer()).append("avail_out=").append(avail_out).toString());
        }
        System.arraycopy(input, istream.loc, output, next_out_index, len);
        next_out_index += len;
        istream.loc += len;
        total_out += len;
        avail_out -= len;
        istream.bytesRead -= len;
        // Once the source buffer is drained, its read position restarts at 0 for the next fill.
        if(istream.bytesRead == 0)
            istream.loc = 0;
    }

    InputSource istream;
    long bytesRead;
    Adler32 adler = new Adler32();
}
