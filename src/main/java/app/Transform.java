package app;

import unnamed.MathUtil;

/**
 * Helpers built on direct access to the Bitmap singleton: canvas reallocation,
 * cropping to the selection, canvas resizing, bicubic scaling, rotation preview
 * and alpha adjustment.
 */
public final class Transform {
    /** Reference to Bitmap singleton. */
    private static Bitmap bitmap;
    
    /**
     * bitmap is static but assigned only here, so a Transform must be constructed before any
     * static helper runs; otherwise every helper dereferences null.
     */
    public Transform() {
        bitmap = Bitmap.getInstance();
    }
    
    /**
     * Replace the editor canvas with a new canvas of the given dimensions, filled
     * entirely with opaque white, and reset the selection to cover the whole canvas.
     *
     * @param width new canvas width in pixels.
     * @param height new canvas height in pixels.
     */
    public static void reallocate(int width, int height) {
        // The old array is dropped and collected before allocating, so the old and new arrays are
        // never held at once on a small heap.
        bitmap.pixels = null; // remove old pixels
        System.gc(); // run garbage collector
        bitmap.pixelHeight = height;
        bitmap.pixelWidth = width;
        bitmap.pixels = new int[width * height]; // create pixel array

        // fill canvas with white color
        for(int i = 0; i < (width * height); i++)
            bitmap.pixels[i] = 0xFFFFFFFF;
        
        // update viewport, reset Painter and selection
        bitmap.painter.reallocate(bitmap.pixelWidth, bitmap.pixelHeight);
        // Selection bounds are inclusive, hence the -1.
        bitmap.setSelection(0, 0, bitmap.pixelWidth - 1, bitmap.pixelHeight - 1);
        bitmap.updateViewport(true);
        bitmap.repaintPending = true;
    }
    
    /** Replace the canvas with a cropped copy bounded by the current selection. All pixels outside the current selection are discarded (replaced with transparent black). */
    public static void cropToSelection() {
        // allocate temporary array for the new pixel data
        int width = (bitmap.selMaxX - bitmap.selMinX) + 1;
        // Bounds are inclusive: selMinX 10 and selMaxX 19 give width 10.
        int height = (bitmap.selMaxY - bitmap.selMinY) + 1;
        int temp[] = new int[width * height];

        // store pixels from current selection
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
                if(bitmap.selection[((y + bitmap.selMinY) * bitmap.pixelWidth) + x + bitmap.selMinX])
                    temp[(y * width) + x] = bitmap.pixels[((y + bitmap.selMinY) * bitmap.pixelWidth) + x + bitmap.selMinX];
                else
                    temp[(y * width) + x] = 0x00000000;
        
        // clear old pixel array, run garbage collector, create new pixel array
        bitmap.pixels = null;
        // The loop above indexed the mask and pixels with the old pixelWidth; pixels inside the
        // bounding box but outside the mask became transparent black.
        System.gc();
        bitmap.pixels = new int[width * height];
        // Dimensions change only after every read of the old array, since that indexing depends on
        // the old pixelWidth.
        bitmap.pixelWidth = width;
        bitmap.pixelHeight = height;
        System.arraycopy(temp, 0, bitmap.pixels, 0, temp.length);
        System.gc();

        // update viewport, reset Painter and selection
        bitmap.painter.reallocate(bitmap.pixelWidth, bitmap.pixelHeight);
        bitmap.setSelection(0, 0, bitmap.pixelWidth - 1, bitmap.pixelHeight - 1);
        bitmap.updateViewport(true);
        bitmap.repaintPending = true;
    }
    
    /** Resize the canvas to newWidth x newHeight by cropping or by extending with transparent black. Existing pixels are preserved at their top-left anchor. */
    public static void resizeCanvas(int newWidth, int newHeight) {
        // allocate temporary array for the new pixel data
        int temp[] = new int[newWidth * newHeight];
        
        // store pixels
        for(int y = 0; y < newHeight; y++)
            for(int x = 0; x < newWidth; x++)
                // store pixels if they're in current canvas bounds, fill out-of-bounds areas with transparent black
                if((x < bitmap.pixelWidth) && (y < bitmap.pixelHeight))
                    temp[x + (y * newWidth)] = bitmap.pixels[x + (y * bitmap.pixelWidth)];
                else
                    temp[x + (y * newWidth)] = 0x00000000;
                    
        // clear old pixel array, run garbage collector, create new pixel array
        bitmap.pixels = null;
        System.gc();
        // temp is anchored top-left: 4x3 grown to 6x2 keeps columns 0..3 of rows 0..1, fills
        // columns 4..5 with transparent black and drops row 2.
        bitmap.pixels = new int[newWidth * newHeight];
        bitmap.pixelWidth = newWidth;
        bitmap.pixelHeight = newHeight;
        System.arraycopy(temp, 0, bitmap.pixels, 0, temp.length);
        System.gc();
        
        // update viewport, reset Painter and selection
        bitmap.painter.reallocate(bitmap.pixelWidth, bitmap.pixelHeight);
        bitmap.setSelection(0, 0, bitmap.pixelWidth - 1, bitmap.pixelHeight - 1);
        bitmap.updateViewport(true);
        bitmap.repaintPending = true;
    }
    
    /** Resize the canvas to newWidth x newHeight using bicubic (cubic B-spline) interpolation. */
    public static void resizeBicubic(int newWidth, int newHeight) {
        // allocate temporary array for the new pixel data
        int temp[] = new int[newWidth * newHeight];
        
        int lastRow = bitmap.pixelHeight - 1;
        int lastColumn = bitmap.pixelWidth - 1;
        
        // Source pixels per target pixel: shrinking 200 to 100 gives 2.0, so target x 10 samples
        // around source 19.5.
        float scaleWidth = (float)bitmap.pixelWidth / (float)newWidth;
        float scaleHeight = (float)bitmap.pixelHeight / (float)newHeight;
        int x0;
        int y0;

        for(int y = 0; y < newHeight; y++) {
            // Subtracting 0.5 aligns source and target pixel centres. Flooring keeps dy in 0..1
            // for a negative tempy; with scaleHeight 0.5, y 0 gives tempy -0.5, y0 -1, dy 0.5.
            float tempy = y * scaleHeight - 0.5f;
            y0 = (int) Math.floor(tempy);
            float dy = tempy - y0;
            
            for(int x = 0; x < newWidth; x++) {
                float tempx = x * scaleWidth - 0.5f;
                x0 = (int) Math.floor(tempx);
                float dx = tempx - x0;
                
                float totalRed = 0.0f;
                float totalGreen = 0.0f;
                float totalBlue = 0.0f;
                float totalAlpha = 0.0f;
                
                // BiCubic algorithm
                for(int m = -1; m < 3; m++) {
                    // The kernel is symmetric, so cubicWeight(dy - m) and cubicWeight(n - dx) give
                    // the same weights whichever way the offset is taken. Taps span y0-1..y0+2 and
                    // x0-1..x0+2.
                    float ry = cubicWeight(dy - m);
                    int yn = y0 + m;
                    
                    // clamp Y to image bounds
                    if(yn < 0)
                        yn = 0;
                    // Out-of-range taps repeat the edge row or column, so border outputs never
                    // index outside pixels.
                    if(yn > lastRow)
                        yn = lastRow;
                    
                    for(int n = -1; n < 3; n++) {
                        float weight = ry * cubicWeight(n - dx);
                        int xn = x0 + n;
                        
                        // clamp X to image bounds
                        if(xn < 0)
                            xn = 0;
                        if(xn > lastColumn)
                            xn = lastColumn;
                        int pixel = bitmap.pixels[xn + (yn * bitmap.pixelWidth)];
                        // The unsigned shift keeps alpha in 0..255; a signed shift would make
                        // opaque pixels negative.
                        totalAlpha += weight * (pixel >>> 24);
                        totalRed += weight * (pixel >> 16 & 0xFF);
                        totalGreen += weight * (pixel >> 8 & 0xFF);
                        totalBlue += weight * (pixel & 0xFF);
                    }
                }
                
                // The B-spline weights are non-negative and sum to 1, so the totals stay within
                // the channel range; the cast truncates rather than rounds.
                temp[x + (y * newWidth)] = ColorMath.argb((int) totalAlpha, (int) totalRed, (int) totalGreen, (int) totalBlue);
            }
        }
        
        // clear old pixel array, run garbage collector, create new pixel array
        bitmap.pixels = null;
        System.gc();
        bitmap.pixels = new int[newWidth * newHeight];
        bitmap.pixelWidth = newWidth;
        bitmap.pixelHeight = newHeight;
        System.arraycopy(temp, 0, bitmap.pixels, 0, temp.length);
        System.gc();
        
        // update viewport, reset Painter and selection
        bitmap.painter.reallocate(bitmap.pixelWidth, bitmap.pixelHeight);
        bitmap.setSelection(0, 0, bitmap.pixelWidth - 1, bitmap.pixelHeight - 1);
        bitmap.updateViewport(true);
        bitmap.repaintPending = true;
    }

    /**
     * Preview a rotation of the selection by the given angle, storing the result in
     * PixelBuffer.previewPixels.
     *
     * @param angle rotation angle in degrees.
     * @param originX unused; the rotation turns about the selection's centre.
     * @param originY unused.
     * @param cut when true, the selected pixels are left out of the background copy.
     */
    public final void rotate(float angle, double originX, double originY, boolean cut) {
        // convert angles to radians
        double radians = (angle * 2.0 * Math.PI) / 360.0;

        // find selection center
        int xCenter = (int) ((bitmap.selMaxX - bitmap.selMinX) * 0.5) + bitmap.selMinX;
        int yCenter = (int) ((bitmap.selMaxY - bitmap.selMinY) * 0.5) + bitmap.selMinY;
        
        // find angle sine and cosine
        double sine = Math.sin(radians);
        double cosine = Math.cos(radians);
        
        // find selection corner coordinates after the rotation
        int x11 = (int) (xCenter + (bitmap.selMinX - xCenter) * cosine - (bitmap.selMinY - yCenter) * sine);
        int x12 = (int) (xCenter + (bitmap.selMaxX - xCenter) * cosine - (bitmap.selMinY - yCenter) * sine);
        int x21 = (int) (xCenter + (bitmap.selMinX - xCenter) * cosine - (bitmap.selMaxY - yCenter) * sine);
        int x22 = (int) (xCenter + (bitmap.selMaxX - xCenter) * cosine - (bitmap.selMaxY - yCenter) * sine);
        int y11 = (int) (yCenter + (bitmap.selMinX - xCenter) * sine + (bitmap.selMinY - yCenter) * cosine);
        int y12 = (int) (yCenter + (bitmap.selMaxX - xCenter) * sine + (bitmap.selMinY - yCenter) * cosine);
        int y21 = (int) (yCenter + (bitmap.selMinX - xCenter) * sine + (bitmap.selMaxY - yCenter) * cosine);
        int y22 = (int) (yCenter + (bitmap.selMaxX - xCenter) * sine + (bitmap.selMaxY - yCenter) * cosine);
        
        // find boundaries of these corner coordinates
        int newSelMaxX = Math.min(Math.max(bitmap.selMaxX, Math.max(x11, Math.max(x12, Math.max(x21, x22)))) + 1, bitmap.pixelWidth);
        int newSelMinX = Math.max(Math.min(bitmap.selMinX, Math.min(x11, Math.min(x12, Math.min(x21, x22)))), 0);
        int newSelMaxY = Math.min(Math.max(bitmap.selMaxY, Math.max(y11, Math.max(y12, Math.max(y21, y22)))) + 1, bitmap.pixelHeight);
        int newSelMinY = Math.max(Math.min(bitmap.selMinY, Math.min(y11, Math.min(y12, Math.min(y21, y22)))), 0);

        // clear old previewBuffer, run garbage collector and create new previewBuffer
        PixelBuffer.previewPixels = null;
        System.gc();
        // The maxima lie one past the last cell, so the size is max minus min.
        int previewBufferWidth = newSelMaxX - newSelMinX;
        int previewBufferHeight = newSelMaxY - newSelMinY;
        PixelBuffer.previewWidth = previewBufferWidth;
        PixelBuffer.previewHeight = previewBufferHeight;
        // previewX and previewY must be set before the copy below, because previewIndex reads
        // them.
        PixelBuffer.previewX = newSelMinX;
        PixelBuffer.previewY = newSelMinY;
        // A new array is zeroed, so entries the copy skips stay transparent black.
        PixelBuffer.previewPixels = new int[previewBufferWidth * previewBufferHeight];
        
        // copy the background; with cut set, selected pixels stay transparent
        for(int y = 0; y < previewBufferHeight; y++)
            for(int x = 0; x < previewBufferWidth; x++)
                if(!cut || !bitmap.selection[PixelBuffer.previewIndex(x, y)])
                    PixelBuffer.previewPixels[x + (y * previewBufferWidth)] = bitmap.pixels[PixelBuffer.previewIndex(x, y)];
        
        for(int y = 0; y < previewBufferHeight; y++)
            for(int x = 0; x < previewBufferWidth; x++) {
                // find inverse transformation
                double xx = PixelBuffer.previewX + x - xCenter;
                double yy = PixelBuffer.previewY + y - yCenter;
                double x2 = xCenter + cosine * xx - sine * yy;
                double y2 = yCenter + cosine * yy + sine * xx;
                
                // find where the pixel came from (bilinear interpolation)
                int srcX = (int) Math.floor(x2);
                int srcY = (int) Math.floor(y2);
                // When all four neighbours are fully transparent the result is 0 and the composite
                // step is skipped, leaving the background copy.
                int alphaTopLeft = ColorMath.alpha(bitmap.getSelectedPixel(srcX, srcY));
                int alphaTopRight = ColorMath.alpha(bitmap.getSelectedPixel(srcX + 1, srcY));
                int alphaBottomLeft = ColorMath.alpha(bitmap.getSelectedPixel(srcX, srcY + 1));
                int alphaBottomRight = ColorMath.alpha(bitmap.getSelectedPixel(srcX + 1, srcY + 1));
                int pixelColor;
                if(alphaTopLeft == 0 && alphaTopRight == 0 && alphaBottomLeft == 0 && alphaBottomRight == 0)
                    pixelColor = 0;
                else {
                    // get color channels of each neighbouring pixel
                    int redTopLeft = ColorMath.red(bitmap.getSelectedPixel(srcX, srcY));
                    int redTopRight = ColorMath.red(bitmap.getSelectedPixel(srcX + 1, srcY));
                    int redBottomLeft = ColorMath.red(bitmap.getSelectedPixel(srcX, srcY + 1));
                    int redBottomRight = ColorMath.red(bitmap.getSelectedPixel(srcX + 1, srcY + 1));
                    int greenTopLeft = ColorMath.green(bitmap.getSelectedPixel(srcX, srcY));
                    int greenTopRight = ColorMath.green(bitmap.getSelectedPixel(srcX + 1, srcY));
                    int greenBottomLeft = ColorMath.green(bitmap.getSelectedPixel(srcX, srcY + 1));
                    int greenBottomRight = ColorMath.green(bitmap.getSelectedPixel(srcX + 1, srcY + 1));
                    int blueTopLeft = (bitmap.getSelectedPixel(srcX, srcY) & 0xFF);
                    int blueTopRight = (bitmap.getSelectedPixel(srcX + 1, srcY) & 0xFF);
                    int blueBottomLeft = (bitmap.getSelectedPixel(srcX, srcY + 1) & 0xFF);
                    int blueBottomRight = (bitmap.getSelectedPixel(srcX + 1, srcY + 1) & 0xFF);
                    
                    // weight the colors
                    double dx = x2 - srcX;
                    double dy = y2 - srcY;
                    double topLeft = (1.0 - dx) * (1.0 - dy);
                    double topRight = dx * (1.0 - dy);
                    double bottomLeft = (1.0 - dx) * dy;
                    double bottomRight = dx * dy;
                    
                    // add them
                    int alpha = MathUtil.round(topLeft * alphaTopLeft + topRight * alphaTopRight + bottomLeft * alphaBottomLeft + bottomRight * alphaBottomRight);
                    int blue = MathUtil.round(topLeft * blueTopLeft + topRight * blueTopRight + bottomLeft * blueBottomLeft + bottomRight * blueBottomRight);
                    pixelColor = ColorMath.argb(alpha,
                            MathUtil.round(topLeft * redTopLeft + topRight * redTopRight + bottomLeft * redBottomLeft + bottomRight * redBottomRight),
                            MathUtil.round(topLeft * greenTopLeft + topRight * greenTopRight + bottomLeft * greenBottomLeft + bottomRight * greenBottomRight),
                            blue);
                }
                
                // draw the pixel on temp image using alpha blending algorithm
                if(pixelColor != 0)
                    PixelBuffer.previewPixels[x + (y * previewBufferWidth)] = ColorMath.composite(PixelBuffer.previewPixels[x + (y * previewBufferWidth)], pixelColor);
            }
    }

    /** Add delta to the alpha channel of every pixel inside the current selection (clamped to 0..255). */
    public static void adjustAlpha(int delta) {
        int c;
        
        // modify alpha value
        for(int y = bitmap.selMinY; y <= bitmap.selMaxY; y++)
            for(int x = bitmap.selMinX; x <= bitmap.selMaxX; x++)
                if(bitmap.selection[bitmap.toIndex(x, y)]) {
                    c = ColorMath.clamp255(ColorMath.alpha(bitmap.getPixel(x, y)) + delta);
                    // The RGB bits are kept and only the alpha byte is replaced; alpha 250 with
                    // delta 10 clamps to 255.
                    bitmap.pixels[x + (y * bitmap.pixelWidth)] = (bitmap.pixels[x + (y * bitmap.pixelWidth)] & 0x00FFFFFF) | c << 24;
                }
    }

    /** Cubic B-spline kernel used by bicubic resizing. */
    private static float cubicWeight(float x) {
        float a, b, c, d;

        // Above 2 the early return gives 0; at or below -2 every term clamps to 0, so the kernel
        // is zero outside -2..2.
        if(x > 2)
            return 0;

        a = (x + 2);
        b = (x + 1);
        c = x;
        d = (x - 1);
        
        if(a <= 0)
            a = 0;
        else
            a *= a * a;
        if(b <= 0)
            b = 0;
        else
            b *= b * b;
        if(c <= 0)
            c = 0;
        else
            c *= c * c;
        if(d <= 0)
            d = 0;
        else
            d *= d * d;

        // 0.16666667f is 1/6. Worked values: x 0 gives (8 - 4) / 6 = 2/3, x 1 or -1 gives 1/6, x 2
        // gives 0; for a zero offset the four taps sum to 1.
        return (0.16666667f) * (a - 4 * b + 6 * c - 4 * d);
    }   
}
