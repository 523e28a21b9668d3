/*
 * Computes the Adler-32 checksum. s1 sums the bytes and s2 sums the running s1 values, both modulo
 * 65521, and the result packs s2 into the high 16 bits and s1 into the low 16. The previous
 * checksum is passed in and the new one returned, so data can be fed in pieces.
 */
package unnamed;

final class Adler32
{

    static long update(long adler, byte buf[], int index, int len)
    {
        // A null buffer returns 1, the starting value of an Adler-32 checksum.
        if(buf == null)
            return 1L;
        long s1 = adler & 65535L;
        long s2 = adler >> 16 & 65535L;
        while(len > 0)
        {
            // Reducing only once per chunk of at most 5552 bytes keeps the sums small between
            // reductions.
            int k = len >= 5552 ? 5552 : len;
            len -= k;
            for(; k >= 16; k -= 16)
            {
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
            }

            // Bytes left over after the 16-byte passes are summed one at a time.
            if(k != 0)
            {
                do
                {
                    s1 += buf[index++] & 0xff;
                    s2 += s1;
                } while(--k != 0);
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }

        // Example: adler 1 and a single byte of value 1 give s1 2 and s2 2, so the result is 2 <<
        // 16 plus 2, which is 131074.
        return (s2 << 16) + s1;
    }
}
