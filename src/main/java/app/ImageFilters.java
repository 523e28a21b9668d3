package app;

/**
 * Colour adjustments of PixelBuffer.previewPixels (previewWidth by previewHeight). Alpha is kept
 * and every channel stays within 0..255.
 */
public final class ImageFilters
{

    /**
     * Reduces the colours to at most the given number with ColorMath's octree. Quality 0 gives
     * each pixel its own leaf's colour, 1 the nearest palette colour.
     */
    public static void quantize(int colors, int quality)
    {
        // leafColor is static and stays set after this call, so later reductions, such as a GIF
        // export, use it too.
        ColorQuantizer.leafColor = quality == 0;
        reduce(PixelBuffer.previewPixels, PixelBuffer.previewWidth, colors);
    }

    /**
     * Gives each pixel, rows width long, its palette colour from ColorMath's octree of at most
     * colors leaves; alpha is kept.
     */
    static void reduce(int pixels[], int width, int colors)
    {
        // pixels.length must be a multiple of width, because the octree takes the pixels as rows.
        int rows[][] = new int[pixels.length / width][width];
        for(int i = 0; i < pixels.length; i++)
            rows[i / width][i % width] = pixels[i];
        ColorMath quantizer = new ColorMath(rows, colors);
        quantizer.insertPixels();
        quantizer.reduceTree();
        quantizer.mapPixels();
        // After mapPixels the rows hold palette indices, which are looked up here. The original
        // pixel's alpha is kept.
        for(int i = 0; i < pixels.length; i++)
            pixels[i] = pixels[i] & 0xff000000 | quantizer.palette[rows[i / width][i % width]];
    }

    public static void invert(boolean r, boolean g, boolean b)
    {
        // XOR with 0xff gives 255 - c, so 0x30 becomes 0xcf. Alpha is untouched.
        int mask = (r ? 0xff0000 : 0) | (g ? 0xff00 : 0) | (b ? 0xff : 0);
        int pixels[] = PixelBuffer.previewPixels;
        for(int i = 0; i < pixels.length; i++)
            pixels[i] ^= mask;
    }

    public static void contrast(float k)
    {
        int pixels[] = PixelBuffer.previewPixels;
        for(int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            // Each channel is stretched about 128. k 2 takes 100 to 72, k 0 makes everything 128,
            // and k 1 changes nothing. The cast truncates toward zero.
            pixels[i] = ColorMath.argb(ColorMath.alpha(p), ColorMath.clamp255((int)((ColorMath.red(p) - 128) * k + 128)), ColorMath.clamp255((int)((ColorMath.green(p) - 128) * k + 128)), ColorMath.clamp255((int)(((p & 0xff) - 128) * k + 128)));
        }
    }

    public static void brightness(int value)
    {
        // value is a percentage of 255, so 50 gives 127 and -100 gives -255.
        int delta = 255 * value / 100;
        balance(delta, delta, delta);
    }

    public static void sepia()
    {
        int pixels[] = PixelBuffer.previewPixels;
        for(int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            int r = ColorMath.red(p);
            int g = ColorMath.green(p);
            int b = p & 0xff;
            // The first two row sums exceed 1, so bright colours hit the limit. White gives 344,
            // 306 and 238 before the first two are clamped to 255.
            pixels[i] = ColorMath.argb(ColorMath.alpha(p), ColorMath.clamp255((int)(0.393 * r + 0.769 * g + 0.189 * b)), ColorMath.clamp255((int)(0.349 * r + 0.686 * g + 0.168 * b)), ColorMath.clamp255((int)(0.272 * r + 0.534 * g + 0.131 * b)));
        }
    }

    /**
     * Each channel goes to the nearest of levels evenly spaced values from 0 to 255.
     */
    public static void posterize(int levels)
    {
        int pixels[] = PixelBuffer.previewPixels;
        for(int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            pixels[i] = ColorMath.argb(ColorMath.alpha(p), level(ColorMath.red(p), levels), level(ColorMath.green(p), levels), level(p & 0xff, levels));
        }
    }

    static int level(int c, int levels)
    {
        // levels must be at least 2. Adding 127 rounds to the nearest step, so levels 4 and c 100
        // give step 1, which is 85.
        return (c * (levels - 1) + 127) / 255 * 255 / (levels - 1);
    }

    public static void balance(int dr, int dg, int db)
    {
        int pixels[] = PixelBuffer.previewPixels;
        for(int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            pixels[i] = ColorMath.argb(ColorMath.alpha(p), ColorMath.clamp255(ColorMath.red(p) + dr), ColorMath.clamp255(ColorMath.green(p) + dg), ColorMath.clamp255((p & 0xff) + db));
        }
    }
}
