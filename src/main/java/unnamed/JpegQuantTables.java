/*
 * Builds the two 8×8 JPEG quantization tables, luminance in slot 0 and chrominance in slot 1,
 * scaled for a quality from 1 to 100, plus a table of reciprocal divisors for each. The
 * constructor allocates the four arrays and fills them once through buildTables. Callers read the
 * results through quantTables (int[] elements) and divisorTables (double[] elements). Each divisor
 * folds the AAN factors of its row and column and a factor of 8 into 1/q, so quantizing becomes a
 * multiplication rather than a division.
 */
package unnamed;

final class JpegQuantTables {

    /**
     * The four arrays below hold blockSize² entries in row-major order.
     */
    public int blockSize = 8;
    public Object[] quantTables;
    public Object[] divisorTables;

    private int[] lumaQuant;
    private double[] lumaDivisors;
    private int[] chromaQuant;
    private double[] chromaDivisors;

    /**
     * Quality is clamped inside buildTables, so any int is accepted.
     */
    public JpegQuantTables(JpegHeader jpegHeader, int jpegQuality) {
        quantTables = new Object[2];
        divisorTables = new Object[2];

        lumaQuant = new int[blockSize * blockSize];
        lumaDivisors = new double[blockSize * blockSize];
        chromaQuant = new int[blockSize * blockSize];
        chromaDivisors= new double[blockSize * blockSize];

        buildTables(jpegQuality);
    }

    private void buildTables(int quality) {
        int i, j, index, value, scale;
        // wspolczynniki skalujace AAN
        final double AAN_SCALE[] = new double[]{
            1.0, 1.387039845, 1.306562965, 1.175875602,
            1.0, 0.785694958, 0.541196100, 0.275899379};

        // Clamping to 1..100 also keeps 5000 / quality from dividing by zero.
        if (quality <= 0)
            quality = 1;

        if (quality > 100)
            quality = 100;

        // dla jakosci < 50 wykorzystywany jest wzor 5000 / jakosc
        // lub 200 - 2 * jakosc dla jakosci >= 50

        if (quality < 50)
            scale = 5000 / quality;
        else
            scale = 200 - (quality << 1);

// 16 11 10 16 24 40 51 61
// 12 12 14 19 26 58 60 55
// 14 13 16 24 40 57 69 56
// 14 17 22 29 51 87 80 62
// 18 22 37 56 68 109 103 77
// 24 35 55 64 81 104 113 92
// 49 64 78 87 103 121 120 101
// 72 92 95 98 112 100 103 99

        lumaQuant[0] = 16; lumaQuant[1] = 11; lumaQuant[2] = 10; lumaQuant[3] = 16; lumaQuant[4] = 24; lumaQuant[5] = 40; lumaQuant[6] = 51; lumaQuant[7] = 61;
        // Base values are written row-major, eight per source line, matching the grid in the
        // comment above.
        lumaQuant[8] = 12; lumaQuant[9] = 12; lumaQuant[10] = 14; lumaQuant[11] = 19; lumaQuant[12] = 26; lumaQuant[13] = 58; lumaQuant[14] = 60; lumaQuant[15] = 55;
        lumaQuant[16] = 14; lumaQuant[17] = 13; lumaQuant[18] = 16; lumaQuant[19] = 24; lumaQuant[20] = 40; lumaQuant[21] = 57; lumaQuant[22] = 69; lumaQuant[23] = 56;
        lumaQuant[24] = 14; lumaQuant[25] = 17; lumaQuant[26] = 22; lumaQuant[27] = 29; lumaQuant[28] = 51; lumaQuant[29] = 87; lumaQuant[30] = 80; lumaQuant[31] = 62;
        lumaQuant[32] = 18; lumaQuant[33] = 22; lumaQuant[34] = 37; lumaQuant[35] = 56; lumaQuant[36] = 68; lumaQuant[37] = 109; lumaQuant[38] = 103; lumaQuant[39] = 77;
        lumaQuant[40] = 24; lumaQuant[41] = 35; lumaQuant[42] = 55; lumaQuant[43] = 64; lumaQuant[44] = 81; lumaQuant[45] = 104; lumaQuant[46] = 113; lumaQuant[47] = 92;
        lumaQuant[48] = 49; lumaQuant[49] = 64; lumaQuant[50] = 78; lumaQuant[51] = 87; lumaQuant[52] = 103; lumaQuant[53] = 121; lumaQuant[54] = 120; lumaQuant[55] = 101;
        lumaQuant[56] = 72; lumaQuant[57] = 92; lumaQuant[58] = 95; lumaQuant[59] = 98; lumaQuant[60] = 112; lumaQuant[61] = 100; lumaQuant[62] = 103; lumaQuant[63] = 99;

        // Integer arithmetic turns each entry into (base × scale + 50) / 100, rounded to nearest.
        // Example: quality 50 gives scale 100 and keeps the base table; quality 75 gives scale 50,
        // so base 16 becomes 850 / 100 = 8; quality 100 gives scale 0, and every entry is raised
        // from 0 to 1; quality 1 gives scale 5000 and caps every entry at 255.
        for (i = 0; i < 8 * 8; ++i) {
            // skalowanie wartosci wedlug jakosci, wynik ograniczony
            // do przedzialu [1, 255]
            if ((value = (lumaQuant[i] * scale + 50) / 100) <= 0)
                value = 1;
            if (value > 255)
                value = 255;
            lumaQuant[i] = value;
        }

        // Entry index = 8·i + j takes the AAN factor of row i and of column j. Example: entry 0
        // has both factors 1.0, so its divisor is 1/(8·q).
        for (i = 0, index = 0; i < 8; ++i)
            for (j = 0; j < 8; ++j, ++index)
                lumaDivisors[index] = 1.0 / (lumaQuant[index] * AAN_SCALE[i] * AAN_SCALE[j] * 8);

// 17 18 24 47 99 99 99 99
// 18 21 26 66 99 99 99 99
// 24 26 56 99 99 99 99 99
// 47 66 99 99 99 99 99 99
// 99 99 99 99 99 99 99 99
// 99 99 99 99 99 99 99 99
// 99 99 99 99 99 99 99 99
// 99 99 99 99 99 99 99 99

        chromaQuant[0] = 17; chromaQuant[1] = 18; chromaQuant[2] = 24; chromaQuant[3] = 47; chromaQuant[4] = 99; chromaQuant[5] = 99; chromaQuant[6] = 99; chromaQuant[7] = 99;
        chromaQuant[8] = 18; chromaQuant[9] = 21; chromaQuant[10] = 26; chromaQuant[11] = 66; chromaQuant[12] = 99; chromaQuant[13] = 99; chromaQuant[14] = 99; chromaQuant[15] = 99;
        chromaQuant[16] = 24; chromaQuant[17] = 26; chromaQuant[18] = 56; chromaQuant[19] = 99; chromaQuant[20] = 99; chromaQuant[21] = 99; chromaQuant[22] = 99; chromaQuant[23] = 99;
        chromaQuant[24] = 47; chromaQuant[25] = 66; chromaQuant[26] = 99; chromaQuant[27] = 99; chromaQuant[28] = 99; chromaQuant[29] = 99; chromaQuant[30] = 99; chromaQuant[31] = 99;
        chromaQuant[32] = 99; chromaQuant[33] = 99; chromaQuant[34] = 99; chromaQuant[35] = 99; chromaQuant[36] = 99; chromaQuant[37] = 99; chromaQuant[38] = 99; chromaQuant[39] = 99;
        chromaQuant[40] = 99; chromaQuant[41] = 99; chromaQuant[42] = 99; chromaQuant[43] = 99; chromaQuant[44] = 99; chromaQuant[45] = 99; chromaQuant[46] = 99; chromaQuant[47] = 99;
        chromaQuant[48] = 99; chromaQuant[49] = 99; chromaQuant[50] = 99; chromaQuant[51] = 99; chromaQuant[52] = 99; chromaQuant[53] = 99; chromaQuant[54] = 99; chromaQuant[55] = 99;
        chromaQuant[56] = 99; chromaQuant[57] = 99; chromaQuant[58] = 99; chromaQuant[59] = 99; chromaQuant[60] = 99; chromaQuant[61] = 99; chromaQuant[62] = 99; chromaQuant[63] = 99;

        // Same rounding and [1, 255] clamp as the luma loop.
        for (i = 0; i < 8 * 8; ++i) {
            if ((value = (chromaQuant[i] * scale + 50) / 100) <= 0)
                value = 1;
            if (value >= 255)
                value = 255;
            chromaQuant[i] = value;
        }

        for (i = 0, index = 0; i < 8; ++i)
            for (j = 0; j < 8; ++j, ++index)
                chromaDivisors[index] = 1.0 / (chromaQuant[index] * AAN_SCALE[i] * AAN_SCALE[j] * 8);

        // The slots hold references to the arrays themselves, so any later write to these fields'
        // contents shows through quantTables and divisorTables.
        quantTables[0] = lumaQuant;
        divisorTables[0] = lumaDivisors;
        quantTables[1] = chromaQuant;
        divisorTables[1] = chromaDivisors;
    }

}
