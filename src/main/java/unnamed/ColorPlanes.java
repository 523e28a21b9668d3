package unnamed;

import app.ImageExporter;

final class ColorPlanes
{

    /**
     * Reads the current screen capture size and converts the whole capture to Y, Cb and Cr planes
     * during construction.
     */
    public ColorPlanes(JpegHeader header)
    {
        bitDepth = 8;
        planeCount = 3;
        leftEdgeOffset = 0;
        safetyBand = 63;
        horizCursor = 0;
        vertCursor = 0;
        planes = new Object[planeCount];
        planeHeight = new int[planeCount];
        planeWidth = new int[planeCount];
        bytesPerRowLuminance = new int[planeCount];
        bytesPerRowChroma = new int[planeCount];
        frameWidth = ImageExporter.ScreenCapture.width;
        frameHeight = ImageExporter.ScreenCapture.height;
        appName = "GrafShot";
        initPlanes();
    }

    private void initPlanes()
    {
        maxHoriz = 1;
        maxVert = 1;
        for(int n = 0; n < planeCount; n++)
        {
            // With all factors 1, both maxima stay 1, so the divide and multiply below leave the
            // sizes unchanged.
            maxHoriz = Math.max(maxHoriz, horizontalFactors[n]);
            maxVert = Math.max(maxVert, verticalFactors[n]);
        }

        for(int n = 0; n < planeCount; n++)
        {
            // pad to a multiple of 8 only when the size is not already one
            planeHeight[n] = frameWidth % 8 != 0 ? (int)Math.ceil(frameWidth / 8.0) << 3 : frameWidth;
            // planeHeight follows frameWidth and planeWidth follows frameHeight. Example: width
            // 100 pads to 104, giving 13 blocks of 8 per row.
            planeHeight[n] = planeHeight[n] / maxHoriz;
            planeHeight[n] *= horizontalFactors[n];
            // Marks a plane whose padded size differs from the unpadded one.
            if(planeHeight[n] != frameWidth / maxHoriz * horizontalFactors[n])
                extendedLuminance[n] = true;
            bytesPerRowLuminance[n] = (int)Math.ceil(planeHeight[n] / 8.0);
            planeWidth[n] = frameHeight % 8 != 0 ? (int)Math.ceil(frameHeight / 8.0) << 3 : frameHeight;
            planeWidth[n] = planeWidth[n] / maxVert;
            planeWidth[n] *= verticalFactors[n];
            if(planeWidth[n] != frameHeight / maxVert * verticalFactors[n])
                extendedChrominance[n] = true;
            bytesPerRowChroma[n] = (int)Math.ceil(planeWidth[n] / 8.0);
        }

        // Arrays are [padded height][padded width], indexed [row][column], and padding cells stay
        // 0. All three planes use plane 0's size.
        float yFull[][] = new float[planeWidth[0]][planeHeight[0]];
        float cbFull[][] = new float[planeWidth[0]][planeHeight[0]];
        float crFull[][] = new float[planeWidth[0]][planeHeight[0]];
        int pixIdx = 0;
        for(int i = 0; i < frameHeight; i++)
        {
            for(int j = 0; j < frameWidth; j++)
            {
                // Pixels are read row by row as 0xRRGGBB; bits above 23 are ignored.
                int redVal = ImageExporter.ScreenCapture.pixels[pixIdx] >> 16 & 0xff;
                int grnVal = ImageExporter.ScreenCapture.pixels[pixIdx] >> 8 & 0xff;
                int bluVal = ImageExporter.ScreenCapture.pixels[pixIdx] & 0xff;
                // BT.601 full-range conversion, with Cb and Cr shifted by 128 into 0..255.
                // Example: white gives Y 255 and Cb, Cr 128.
                yFull[i][j] = (float)(0.299 * (float)redVal + 0.587 * (float)grnVal + 0.114 * (float)bluVal);
                cbFull[i][j] = 128F + (float)(-0.16874 * (float)redVal - 0.33126 * (float)grnVal + 0.5 * (float)bluVal);
                crFull[i][j] = 128F + (float)(0.5 * (float)redVal - 0.41869 * (float)grnVal - 0.08131 * (float)bluVal);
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
    public int hSampling[] = {
        1, 2, 3
    };
    public int horizontalFactors[] = {
        1, 1, 1
    };
    public int verticalFactors[] = {
        1, 1, 1
    };
    public int hOffsets[] = {
        0, 1, 1
    };
    public int vOffsets[] = {
        0, 1, 1
    };
    public int tableIds[] = {
        0, 1, 1
    };
    private int planeHeight[];
    private int planeWidth[];
    private boolean extendedLuminance[] = {
        false, false, false
    };
    private boolean extendedChrominance[] = {
        false, false, false
    };
    public int leftEdgeOffset;
    public int safetyBand;
    public int horizCursor;
    public int vertCursor;
    public int bytesPerRowLuminance[];
    public int bytesPerRowChroma[];

}
