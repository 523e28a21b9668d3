/*
 * Turns the current screen capture into three float planes, luma Y and chroma Cb and Cr, for a
 * JPEG-style encoder. The constructor fixes 8-bit, three-plane settings, the full spectral range 0
 * to 63 with zero approximation bits, and the frame size taken from the capture. initPlanes then
 * derives the padded plane sizes and the 8x8 block counts, and fills the planes.
 */
package unnamed;

import app.ImageExporter;

final class ColorPlanes
{

    public ColorPlanes(JpegHeader header)
    {
        bitDepth = 8;
        planeCount = 3;
        spectralStart = 0;
        spectralEnd = 63;
        approximationHigh = 0;
        approximationLow = 0;
        planes = new Object[planeCount];
        paddedWidth = new int[planeCount];
        paddedHeight = new int[planeCount];
        blocksAcross = new int[planeCount];
        blocksDown = new int[planeCount];
        frameWidth = ImageExporter.ScreenCapture.width;
        frameHeight = ImageExporter.ScreenCapture.height;
        appName = "GrafShot";
        // Field initialisers such as the sampling factors run before this body, so initPlanes can
        // read them, and the size arrays above must be allocated before the call.
        initPlanes();
    }

    private void initPlanes()
    {
        maxHoriz = 1;
        maxVert = 1;
        for(int n = 0; n < planeCount; n++)
        {
            // With the default factors of 1 both maxima stay 1, so every plane keeps full
            // resolution.
            maxHoriz = Math.max(maxHoriz, horizontalFactors[n]);
            maxVert = Math.max(maxVert, verticalFactors[n]);
        }

        for(int n = 0; n < planeCount; n++)
        {
            // pad to a multiple of 8 only when the size is not already one
            paddedWidth[n] = frameWidth % 8 != 0 ? (int)Math.ceil(frameWidth / 8.0) << 3 : frameWidth;
            // Example: width 100 pads to 104, giving 13 blocks of 8 per row.
            paddedWidth[n] = paddedWidth[n] / maxHoriz;
            // With factor 1 and width 100 this stays 104, which differs from 100, so the last
            // block column is marked padded and blocksAcross becomes 13.
            paddedWidth[n] *= horizontalFactors[n];
            if(paddedWidth[n] != frameWidth / maxHoriz * horizontalFactors[n])
                lastColumnPadded[n] = true;
            blocksAcross[n] = (int)Math.ceil(paddedWidth[n] / 8.0);
            paddedHeight[n] = frameHeight % 8 != 0 ? (int)Math.ceil(frameHeight / 8.0) << 3 : frameHeight;
            paddedHeight[n] = paddedHeight[n] / maxVert;
            paddedHeight[n] *= verticalFactors[n];
            if(paddedHeight[n] != frameHeight / maxVert * verticalFactors[n])
                lastRowPadded[n] = true;
            blocksDown[n] = (int)Math.ceil(paddedHeight[n] / 8.0);
        }

        // All three planes take plane 0's padded size, and cells beyond the frame width or height
        // keep their default zero.
        float yFull[][] = new float[paddedHeight[0]][paddedWidth[0]];
        float cbFull[][] = new float[paddedHeight[0]][paddedWidth[0]];
        float crFull[][] = new float[paddedHeight[0]][paddedWidth[0]];
        int pixIdx = 0;
        for(int i = 0; i < frameHeight; i++)
        {
            for(int j = 0; j < frameWidth; j++)
            {
                // Pixels are read row-major as packed RGB, and the top byte is ignored.
                int redVal = ImageExporter.ScreenCapture.pixels[pixIdx] >> 16 & 0xff;
                int grnVal = ImageExporter.ScreenCapture.pixels[pixIdx] >> 8 & 0xff;
                int bluVal = ImageExporter.ScreenCapture.pixels[pixIdx] & 0xff;
                // Example: white, 255 in each channel, gives Y 255 and Cb and Cr 128, because each
                // set of chroma coefficients sums to zero.
                yFull[i][j] = (float)(0.299 * redVal + 0.587 * grnVal + 0.114 * bluVal);
                cbFull[i][j] = 128F + (float)(-0.16874 * redVal - 0.33126 * grnVal + 0.5 * bluVal);
                crFull[i][j] = 128F + (float)(0.5 * redVal - 0.41869 * grnVal - 0.08131 * bluVal);
                pixIdx++;
            }

        }

        planes[0] = yFull;
        planes[1] = cbFull;
        planes[2] = crFull;
    }
    String appName;
    public int bitDepth;
    public int planeCount;
    public int frameHeight;
    public int frameWidth;
    private int maxHoriz;
    private int maxVert;
    public Object planes[];
    public int componentIds[] = {
        1, 2, 3
    };
    public int horizontalFactors[] = {
        1, 1, 1
    };
    public int verticalFactors[] = {
        1, 1, 1
    };
    /**
     * Luma uses quantisation table 0 while both chroma planes share table 1, and the DC and AC
     * table ids follow the same split.
     */
    public int quantTableIds[] = {
        0, 1, 1
    };
    public int dcTableIds[] = {
        0, 1, 1
    };
    public int acTableIds[] = {
        0, 1, 1
    };
    private int paddedWidth[];
    private int paddedHeight[];
    private boolean lastColumnPadded[] = {
        false, false, false
    };
    private boolean lastRowPadded[] = {
        false, false, false
    };
    public int spectralStart;
    public int spectralEnd;
    public int approximationHigh;
    public int approximationLow;
    public int blocksAcross[];
    public int blocksDown[];

}
