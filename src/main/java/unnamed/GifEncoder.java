/*
 * Encodes the current screen capture as a GIF. Pixels are mapped to palette indices and the
 * indices are LZW-compressed. Header, palette, control block, compressed data and a closing byte
 * are then joined and written to ImageExporter.output. encode drives the work and calls writeCode
 * for each code, and writeCode packs variable-width codes into length-prefixed byte packets,
 * widening the code size as the table fills. All coding state is static and shared, and encode
 * resets it before compressing, so calls must not overlap.
 */
package unnamed;

import app.ImageExporter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class GifEncoder
{

    public GifEncoder()
    {
    }

    /**
     * Marks all 5003 hash slots empty with -1, whatever the argument.
     */
    private static final void clearTable(int i)
    {
        int m;
        for(m = 0; m < 5003; m++)
            htab[m] = -1;

    }

    private static final void writeCode(int code, OutputStream stream)
    throws IOException
    {
        // Codes are packed low bit first: masks[curBits] keeps the bits still waiting in curAccum,
        // and the new code goes above them. Example: code 256 at width 9 into an empty accumulator
        // emits byte 0 and leaves the value 1 in one pending bit.
        curAccum &= masks[curBits];
        if(curBits > 0)
            curAccum |= code << curBits;
        else
            curAccum = code;
        for(curBits += codeWidth; curBits >= 8; curBits -= 8)
        {
            packet[packetSize++] = (byte)curAccum;
            // A full packet is written as a length byte followed by up to 254 data bytes.
            if(packetSize >= 254)
            {
                stream.write(packetSize);
                stream.write(packet, 0, packetSize);
                packetSize = 0;
            }
            curAccum >>= 8;
        }

        // The width grows once freeEntry passes maxCode, for example to 10 bits when entry 512 is
        // reached at 9 bits. After a clear code it returns to initBits, and the clear code itself
        // has already been written at the old width.
        if(freeEntry > maxCode || clearFlag)
        {
            if(clearFlag)
            {
                maxCode = (1 << (codeWidth = initBits)) - 1;
                clearFlag = false;
            } else
            {
                codeWidth++;
                if(codeWidth == maxBits)
                    maxCode = maxMaxCode;
                else
                    maxCode = (1 << codeWidth) - 1;
            }
        }
        // The end code flushes any remaining bits and any partial packet.
        if(code == eofCode)
        {
            for(; curBits > 0; curBits -= 8)
            {
                packet[packetSize++] = (byte)curAccum;
                if(packetSize >= 254)
                {
                    stream.write(packetSize);
                    stream.write(packet, 0, packetSize);
                    packetSize = 0;
                }
                curAccum >>= 8;
            }

            if(packetSize > 0)
            {
                stream.write(packetSize);
                stream.write(packet, 0, packetSize);
                packetSize = 0;
            }
        }
    }

    public static final void encode()
    {
        int width = ImageExporter.ScreenCapture.width;
        int height = ImageExporter.ScreenCapture.height;
        // Works on a copy of the pixels, which is overwritten in place with palette indices.
        int indices[] = new int[width * height];
        System.arraycopy(ImageExporter.ScreenCapture.pixels, 0, indices, 0, width * height);
        int colors[] = new int[256];
        for(int i = 0; i < 256; i++)
            colors[i] = 15728655;

        // Slot 0 holds 0xff00ff, and every pixel of that colour maps to index 0. Any other colour
        // gets the next free slot the first time it appears, found by a linear search of slots 0
        // to j.
        colors[0] = 0xff00ff;
        int j = 0;
        for(int k = 0; k < width * height; k++)
            if(indices[k] != 0xff00ff)
            {
                for(int kk = 0; kk < j + 1; kk++)
                    if(indices[k] == colors[kk])
                    {
                        indices[k] = kk;
                        break;
                    }
                    else
                    if(indices[k] != colors[kk] && kk == j)
                    {
                        j++;
                        colors[j] = indices[k];
                        indices[k] = j;
                        break;
                    }

            } else
            {
                indices[k] = 0;
            }
        byte data[] = new byte[768 + width * height];
        for(int k = 0; k < 256; k++)
        {
            data[k * 3] = (byte)(colors[k] >> 16 & 0xff);
            data[k * 3 + 1] = (byte)(colors[k] >> 8 & 0xff);
            data[k * 3 + 2] = (byte)(colors[k] & 0xff);
        }

        int k = 768;
        for(int kk = 0; k < 768 + width * height; kk++)
        {
            data[k] = (byte)indices[kk];
            k++;
        }

        int paletteSize = 2;
        // Doubles from 2 up to 256, so paletteBytes is 768, the palette length.
        for(; 255 > paletteSize; paletteSize *= 2);
        // Sizes are little-endian: the low byte, then the high byte.
        controlBlock[13] = (byte)width;
        controlBlock[14] = (byte)(width >> 8);
        gifHeader[6] = (byte)width;
        gifHeader[7] = (byte)(width >> 8);
        controlBlock[15] = (byte)height;
        controlBlock[16] = (byte)(height >> 8);
        gifHeader[8] = (byte)height;
        gifHeader[9] = (byte)(height >> 8);
        gifHeader[10] = -9;
        int paletteBytes = paletteSize * 3;
        // A failure before the final write ends encoding with nothing written.
        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The leading 8 is the bit size of the indices: the clear code 256 is 1 << 8 and the
            // end code is 257.
            output.write(8);
            int pos = 0;
            initBits = 9;
            clearFlag = false;
            codeWidth = initBits;
            maxCode = (1 << codeWidth) - 1;
            eofCode = 257;
            freeEntry = 258;
            packetSize = 0;
            curAccum = 0;
            curBits = 0;
            int ent = indices[pos++] & 0xff;
            int h_size_bits = 0;
            int gsize = 5003;
            // The loop counts the doublings of 5003 that stay below 65536, which is four, so
            // h_shift is 4 and key << 4 XOR ent stays below 4096, inside the table.
            for(int hashSize = gsize; hashSize < 65536; hashSize *= 2)
                h_size_bits++;

            int h_shift = 8 - h_size_bits;
            clearTable(gsize);
            writeCode(256, output);
nextPixel:
            while(pos < width * height)
            {
                int hsize = 5003;
                int key = indices[pos++] & 0xff;
                // fcode packs the prefix code ent and the next index key into one value that
                // identifies the extended string.
                int fcode = (key << maxBits) + ent;
                int i = key << h_shift ^ ent;
                if(htab[i] == fcode)
                {
                    ent = codeTab[i];
                    continue;
                }
                if(htab[i] >= 0)
                {
                    // A collision probes backwards by a fixed step of hsize minus i, wrapping at
                    // the table start, and an empty (negative) slot ends the search.
                    int disp = hsize - i;
                    if(i == 0)
                        disp = 1;
                    do
                    {
                        if((i -= disp) < 0)
                            i += hsize;
                        if(htab[i] == fcode)
                        {
                            ent = codeTab[i];
                            continue nextPixel;
                        }
                    } while(htab[i] >= 0);
                }
                // With no match, the code for the known prefix is emitted, the next string starts
                // from this index, and the new string is stored in the slot where the probe
                // stopped.
                writeCode(ent, output);
                ent = key;
                if(freeEntry < maxMaxCode)
                {
                    codeTab[i] = freeEntry++;
                    htab[i] = fcode;
                } else
                {
                    // Once 4096 entries exist, the table is cleared and a clear code is sent
                    // instead of growing past 12 bits.
                    clearTable(hsize);
                    freeEntry = 258;
                    clearFlag = true;
                    writeCode(256, output);
                }
            }
            writeCode(ent, output);
            writeCode(eofCode, output);
            output.write(0);
            // The one extra byte is for the closing byte set after the data.
            byte gif[] = new byte[paletteBytes + gifHeader.length + controlBlock.length + output.size() + 1];
            pos = 0;
            System.arraycopy(gifHeader, 0, gif, pos, gifHeader.length);
            pos += gifHeader.length;
            System.arraycopy(data, 0, gif, pos, 768);
            pos += paletteBytes;
            System.arraycopy(controlBlock, 0, gif, pos, controlBlock.length);
            pos += controlBlock.length;
            System.arraycopy(output.toByteArray(), 0, gif, pos, output.size());
            pos += output.size();
            try
            {
                output.close();
            }
            catch(Exception ee) { }
            gif[pos] = 59;
            ImageExporter.output.write(gif);
        }
        catch(Exception ee) { }
    }

    private static int codeWidth;
    private static int maxBits = 12;
    private static int maxCode;
    private static int maxMaxCode = 4096;
    private static int htab[] = new int[5003];
    private static int codeTab[] = new int[5003];
    private static int freeEntry = 0;
    private static boolean clearFlag = false;
    private static int initBits;
    private static int eofCode;
    private static int curAccum = 0;
    private static int curBits = 0;
    private static int masks[] = {
        0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 
        1023, 2047, 4095, 8191, 16383, 32767, 65535
    };
    private static int packetSize;
    private static byte packet[] = new byte[256];
    private static byte gifHeader[] = {
        71, 73, 70, 56, 57, 97, 0, 0, 0, 0, 
        0, 0, 0
    };
    private static byte controlBlock[] = {
        33, -7, 4, 1, 0, 0, 0, 0, 44, 0,
         0, 0, 0, 0, 0, 0, 0, 0
    };

}
