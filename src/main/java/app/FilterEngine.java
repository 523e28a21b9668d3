/*
 * Image effects that rewrite PixelBuffer.previewPixels in place. Neighbourhood effects first call
 * source(), which both copies the pixels and stores the box's width and height in static fields;
 * at() and the index x + y * width depend on those fields, so source() must run before any read.
 * Effects that only look at a pixel itself loop over the array without source(), except that
 * dither sets width itself. rgb and grey keep the alpha of a given pixel and clamp each channel,
 * so sums that overflow, such as Sobel magnitudes, saturate at 255 instead of spilling into the
 * next byte.
 */
package app;

import java.util.Random;

import unnamed.MathUtil;

/**
 * The effects, on PixelBuffer.previewPixels (previewWidth by previewHeight). Neighbours are read
 * from a copy, the edge pixel stands for neighbours beyond the box, alpha is kept and every
 * channel stays within 0..255. L is a pixel's luminance, ColorMath.luminance.
 */
public final class FilterEngine
{
    /**
     * Set by source() and shared by every effect; an effect that reads them without calling
     * source() sees the size from the last one that did.
     */
    private static int width, height;
    private static Random random = new Random();
    /**
     * The 4x4 Bayer order, indexed by (x % 4) + (y % 4) * 4, giving thresholds 0..15.
     */
    private static final int bayer[] = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

    /** Returns a copy of the preview pixels and takes the box's size. */
    private static int[] source()
    {
        // Reading the size from PixelBuffer here keeps width and height in step with the copy made
        // below.
        width = PixelBuffer.previewWidth;
        height = PixelBuffer.previewHeight;
        int src[] = new int[PixelBuffer.previewPixels.length];
        System.arraycopy(PixelBuffer.previewPixels, 0, src, 0, src.length);
        return src;
    }

    /** The pixel at (x, y), the nearest edge pixel for points beyond the box. */
    private static int at(int src[], int x, int y)
    {
        // Clamping both coordinates makes points past a corner take the corner pixel.
        x = x < 0 ? 0 : x > width - 1 ? width - 1 : x;
        y = y < 0 ? 0 : y > height - 1 ? height - 1 : y;
        return src[x + y * width];
    }

    private static int rgb(int alphaOf, int r, int g, int b)
    {
        return ColorMath.argb(ColorMath.alpha(alphaOf), ColorMath.clamp255(r), ColorMath.clamp255(g), ColorMath.clamp255(b));
    }

    private static int grey(int alphaOf, int v)
    {
        return rgb(alphaOf, v, v, v);
    }

    public static void oilPaint(int brush, int smoothness)
    {
        int src[] = source();
        // With smoothness 2 the buckets are 8 levels of L wide, giving 256 / 8 + 1 = 33 buckets; L
        // = 255 falls in bucket 31.
        int bucketWidth = 4 * smoothness;
        int buckets = 256 / bucketWidth + 1;
        int count[] = new int[buckets];
        int sumR[] = new int[buckets];
        int sumG[] = new int[buckets];
        int sumB[] = new int[buckets];
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                // The histogram is cleared per pixel because every pixel has its own window.
                for(int i = 0; i < buckets; i++)
                    count[i] = sumR[i] = sumG[i] = sumB[i] = 0;
                for(int dy = -brush; dy <= brush; dy++)
                    for(int dx = -brush; dx <= brush; dx++)
                    {
                        int p = at(src, x + dx, y + dy);
                        int i = ColorMath.luminance(p) / bucketWidth;
                        count[i]++;
                        sumR[i] += ColorMath.red(p);
                        sumG[i] += ColorMath.green(p);
                        sumB[i] += p & 0xff;
                    }
                // Ties go to the darker bucket, since only a strictly larger count replaces best;
                // best always has at least the centre pixel, so count[best] is nonzero.
                int best = 0;
                for(int i = 1; i < buckets; i++)
                    if(count[i] > count[best])
                        best = i;
                PixelBuffer.previewPixels[x + y * width] = rgb(src[x + y * width], sumR[best] / count[best], sumG[best] / count[best], sumB[best] / count[best]);
            }
    }

    public static void edgeDetect()
    {
        int src[] = source();
        int c[] = new int[3];
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                for(int k = 0; k < 3; k++)
                {
                    int shift = 16 - 8 * k;
                    // Sobel kernels per channel: gx weighs the right column minus the left one by
                    // 1, 2, 1, and gy the lower row minus the upper one.
                    int gx = (at(src, x + 1, y - 1) >> shift & 0xff) + 2 * (at(src, x + 1, y) >> shift & 0xff) + (at(src, x + 1, y + 1) >> shift & 0xff)
                        - (at(src, x - 1, y - 1) >> shift & 0xff) - 2 * (at(src, x - 1, y) >> shift & 0xff) - (at(src, x - 1, y + 1) >> shift & 0xff);
                    int gy = (at(src, x - 1, y + 1) >> shift & 0xff) + 2 * (at(src, x, y + 1) >> shift & 0xff) + (at(src, x + 1, y + 1) >> shift & 0xff)
                        - (at(src, x - 1, y - 1) >> shift & 0xff) - 2 * (at(src, x, y - 1) >> shift & 0xff) - (at(src, x + 1, y - 1) >> shift & 0xff);
                    // The magnitude can reach about 1442; rgb clamps it to 255.
                    c[k] = (int)Math.sqrt(gx * gx + gy * gy);
                }
                PixelBuffer.previewPixels[x + y * width] = rgb(src[x + y * width], c[0], c[1], c[2]);
            }
    }

    /**
     * L ahead of the pixel along the angle less L behind it, the steps rounded to whole pixels.
     */
    private static int difference(int src[], int x, int y, int angle)
    {
        double radians = Math.toRadians(angle);
        // Rounding makes the step one of the eight neighbours: angle 0 gives (1, 0), and 45 gives
        // (1, 1), that is down and right since y grows downwards.
        int dx = MathUtil.round(Math.cos(radians));
        int dy = MathUtil.round(Math.sin(radians));
        return ColorMath.luminance(at(src, x + dx, y + dy)) - ColorMath.luminance(at(src, x - dx, y - dy));
    }

    public static void emboss(int angle)
    {
        int src[] = source();
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
                PixelBuffer.previewPixels[x + y * width] = grey(src[x + y * width], 128 + difference(src, x, y, angle));
    }

    public static void frostedGlass(int radius)
    {
        int src[] = source();
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                // Each axis moves by an offset drawn uniformly from -radius to radius, clamped at
                // the edges.
                int p = at(src, x + random.nextInt(2 * radius + 1) - radius, y + random.nextInt(2 * radius + 1) - radius);
                PixelBuffer.previewPixels[x + y * width] = src[x + y * width] & 0xff000000 | p & 0xffffff;
            }
    }

    public static void relief(int angle)
    {
        int src[] = source();
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                int p = src[x + y * width];
                int d = difference(src, x, y, angle);
                // The same luminance difference is added to all three channels, so relief keeps
                // the colours and shades them.
                PixelBuffer.previewPixels[x + y * width] = rgb(p, ColorMath.red(p) + d, ColorMath.green(p) + d, (p & 0xff) + d);
            }
    }

    /**
     * A separable Gaussian of 2 * radius + 1 taps with sigma radius / 2.
     */
    public static void gaussianBlur(int radius)
    {
        int src[] = source();
        double weights[] = new double[2 * radius + 1];
        double sigma = radius / 2.0;
        double total = 0;
        // The weights are normalised afterwards, so the exponent alone suffices; radius 2 gives
        // sigma 1 and raw weights of about 0.135, 0.607, 1, 0.607, 0.135.
        for(int i = -radius; i <= radius; i++)
            total += weights[i + radius] = exp(-(i * i) / (2 * sigma * sigma));
        for(int i = 0; i < weights.length; i++)
            weights[i] /= total;
        int pass[] = new int[src.length];
        for(int step = 0; step < 2; step++)
        {
            // The first step blurs rows from src into pass and the second blurs columns of pass
            // into the preview.
            int in[] = step == 0 ? src : pass;
            int out[] = step == 0 ? pass : PixelBuffer.previewPixels;
            for(int y = 0; y < height; y++)
                for(int x = 0; x < width; x++)
                {
                    double r = 0, g = 0, b = 0;
                    for(int i = -radius; i <= radius; i++)
                    {
                        int p = step == 0 ? at(in, x + i, y) : at(in, x, y + i);
                        r += weights[i + radius] * ColorMath.red(p);
                        g += weights[i + radius] * ColorMath.green(p);
                        b += weights[i + radius] * (p & 0xff);
                    }
                    // Alpha comes from src in both steps, so the intermediate pass never changes
                    // it.
                    out[x + y * width] = rgb(src[x + y * width], MathUtil.round(r), MathUtil.round(g), MathUtil.round(b));
                }
        }
    }

    /**
     * CLDC has no Math.exp: the power series, with terms enough for the arguments above, 0 to -2.
     */
    private static double exp(double x)
    {
        double term = 1, sum = 1;
        // Terms up to x^29 / 29!; for |x| at most 2 the truncation is far below the precision
        // needed here.
        for(int n = 1; n < 30; n++)
            sum += term *= x / n;
        return sum;
    }

    /**
     * Cells scale pixels wide, seeded by grid: 1 a random point, 2 the centre, 3 the centre with
     * every other row shifted by half a cell, 4 the centre and the top left corner. Each pixel
     * takes the colour at its nearest seed; with fade, pixels nearly as close to a second seed
     * become black.
     */
    public final void crystallize(int grid, int scale, boolean fade)
    {
        int src[] = source();
        // Five extra cells per axis cover the two-cell margin on each side used by the search
        // below.
        int columns = width / scale + 5;
        int rows = height / scale + 5;
        // Two seeds per cell at most; cells run from -2 so that the search never leaves the table.
        double seeds[] = new double[columns * rows * 4];
        for(int row = 0; row < rows; row++)
            for(int column = 0; column < columns; column++)
            {
                int k = (column + row * columns) * 4;
                double left = (column - 2) * scale;
                double top = (row - 2) * scale;
                double centre = (scale - 1) / 2.0;
                // With grid 1 the seed lands at a random pixel of its cell, otherwise at its
                // centre, (scale - 1) / 2 in from the corner.
                seeds[k] = left + (grid == 1 ? random.nextInt(scale) : centre);
                seeds[k + 1] = top + (grid == 1 ? random.nextInt(scale) : centre);
                if(grid == 3 && row % 2 == 1)
                    seeds[k] += scale / 2.0;
                // NaN marks that a cell has no second seed; the search skips it.
                seeds[k + 2] = grid == 4 ? left : Double.NaN;
                seeds[k + 3] = top;
            }
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                double nearest = Double.MAX_VALUE;
                double second = Double.MAX_VALUE;
                double seedX = x, seedY = y;
                // A pixel at x lies in table column x / scale + 2, so this range covers two cells
                // on each side of it; with scale 10 and x = 37, columns 3 to 7 hold cells from
                // left 10 to 50.
                for(int row = y / scale; row <= y / scale + 4; row++)
                    for(int column = x / scale; column <= x / scale + 4; column++)
                        for(int s = 0; s < 4; s += 2)
                        {
                            int k = (column + row * columns) * 4 + s;
                            if(Double.isNaN(seeds[k]))
                                continue;
                            double d = Math.sqrt((seeds[k] - x) * (seeds[k] - x) + (seeds[k + 1] - y) * (seeds[k + 1] - y));
                            // A new nearest pushes the old one down to second, so both distances
                            // stay correct whatever order the seeds come in.
                            if(d < nearest)
                            {
                                second = nearest;
                                nearest = d;
                                seedX = seeds[k];
                                seedY = seeds[k + 1];
                            }
                            else if(d < second)
                                second = d;
                        }
                int p = at(src, MathUtil.round(seedX), MathUtil.round(seedY));
                // Pixels within one pixel of being equally near two seeds lie on a cell border and
                // turn black.
                if(fade && second - nearest <= 1)
                    p = 0;
                PixelBuffer.previewPixels[x + y * width] = src[x + y * width] & 0xff000000 | p & 0xffffff;
            }
    }

    /**
     * Threads 6 pixels wide every 8 run across and down, shaded darker towards their edges; the
     * gaps are black.
     */
    public static void weave()
    {
        int src[] = source();
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                // Rows 0 to 5 of each 8 belong to a horizontal thread and columns 0 to 5 to a
                // vertical one; rows and columns 6 and 7 are gaps.
                boolean across = y % 8 < 6;
                boolean down = x % 8 < 6;
                int p = src[x + y * width];
                int shade;
                // Where threads cross, a checkerboard of 8-pixel blocks picks which one is on top.
                if(across && (!down || (x / 8 + y / 8) % 2 == 0))
                    shade = 60 - 6 * Math.abs(2 * (y % 8) - 5);
                else if(down)
                    shade = 60 - 6 * Math.abs(2 * (x % 8) - 5);
                else
                    shade = 0;
                PixelBuffer.previewPixels[x + y * width] = rgb(p, ColorMath.red(p) * shade / 60, ColorMath.green(p) * shade / 60, (p & 0xff) * shade / 60);
            }
    }

    /**
     * At one random point for every 16 pixels, mixes that point's colour half and half onto the
     * result along a shape: 0 a cross, 1 a line along the angle, 2 a filled circle, 3 a filled
     * square.
     */
    public static void smear(int shape, int distance, int angle)
    {
        int src[] = source();
        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));
        // Later smears read previewPixels, which by then may hold earlier smears, so overlaps
        // build up.
        for(int n = width * height / 16; n > 0; n--)
        {
            int px = random.nextInt(width);
            int py = random.nextInt(height);
            int color = src[px + py * width];
            for(int j = -distance; j <= distance; j++)
                for(int i = -distance; i <= distance; i++)
                {
                    boolean on;
                    int x = px + i;
                    int y = py + j;
                    switch(shape)
                    {
                    case 0:
                        on = i == 0 || j == 0;
                        break;
                    case 1:
                        on = j == 0;
                        x = px + MathUtil.round(i * cos);
                        y = py + MathUtil.round(i * sin);
                        break;
                    case 2:
                        on = i * i + j * j <= distance * distance;
                        break;
                    default:
                        // The square spans distance pixels: distance 5 gives i and j from -2 to 2.
                        on = i >= -distance / 2 && i < distance - distance / 2 && j >= -distance / 2 && j < distance - distance / 2;
                        break;
                    }
                    // Points off the box are skipped, not clamped, so smears are cut at the edges.
                    if(!on || x < 0 || x >= width || y < 0 || y >= height)
                        continue;
                    int q = PixelBuffer.previewPixels[x + y * width];
                    PixelBuffer.previewPixels[x + y * width] = rgb(q, (ColorMath.red(q) + ColorMath.red(color)) / 2, (ColorMath.green(q) + ColorMath.green(color)) / 2, ((q & 0xff) + (color & 0xff)) / 2);
                }
        }
    }

    public final void median()
    {
        int src[] = source();
        int c[] = new int[3];
        int values[] = new int[9];
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                for(int k = 0; k < 3; k++)
                {
                    int n = 0;
                    for(int dy = -1; dy <= 1; dy++)
                        for(int dx = -1; dx <= 1; dx++)
                        {
                            int v = at(src, x + dx, y + dy) >> 16 - 8 * k & 0xff;
                            // Insertion sort of the nine samples, so values[4] is the median.
                            int i = n++;
                            for(; i > 0 && values[i - 1] > v; i--)
                                values[i] = values[i - 1];
                            values[i] = v;
                        }
                    c[k] = values[4];
                }
                PixelBuffer.previewPixels[x + y * width] = rgb(src[x + y * width], c[0], c[1], c[2]);
            }
    }

    public final void chrome()
    {
        int pixels[] = PixelBuffer.previewPixels;
        for(int i = 0; i < pixels.length; i++)
            pixels[i] = grey(pixels[i], (int)(127.5 * (1 - Math.cos(2 * Math.PI * ColorMath.luminance(pixels[i]) / 255))));
    }

    public static void threshold(int lower, int upper)
    {
        int pixels[] = PixelBuffer.previewPixels;
        for(int i = 0; i < pixels.length; i++)
        {
            int l = ColorMath.luminance(pixels[i]);
            // Between the bounds L is stretched linearly: lower 50 and upper 150 send L = 100 to
            // 127; when upper is not above lower every L at or above lower becomes white.
            pixels[i] = grey(pixels[i], l < lower ? 0 : l > upper || upper <= lower ? 255 : (l - lower) * 255 / (upper - lower));
        }
    }

    public final void solarize()
    {
        int pixels[] = PixelBuffer.previewPixels;
        for(int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            // 0 gives 256, clamped to 255, 128 gives 0 and 255 gives 254.
            pixels[i] = rgb(p, 2 * Math.abs(ColorMath.red(p) - 128), 2 * Math.abs(ColorMath.green(p) - 128), 2 * Math.abs((p & 0xff) - 128));
        }
    }

    /**
     * Ordered dithering with the 4x4 Bayer matrix to levels evenly spaced values per channel, or
     * of L to a grey.
     */
    public final void dither(boolean color, int levels)
    {
        int pixels[] = PixelBuffer.previewPixels;
        width = PixelBuffer.previewWidth;
        for(int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            // Row and column are taken from the array index, since this loop has no x or y.
            int t = bayer[i % width % 4 + i / width % 4 * 4];
            if(color)
                pixels[i] = rgb(p, order(ColorMath.red(p), levels, t), order(ColorMath.green(p), levels, t), order(p & 0xff, levels, t));
            else
                pixels[i] = grey(p, order(ColorMath.luminance(p), levels, t));
        }
    }

    private static int order(int c, int levels, int t)
    {
        // The work is in sixteenths of a step between levels so the threshold can compare against
        // t: with levels 2 and c = 128 the remainder is 2048, which passes t = 0 (limit 127) and
        // gives 255 but fails t = 15 (limit 3952) and gives 0.
        int scaled = c * (levels - 1) * 16;
        int base = scaled / (255 * 16);
        if(scaled - base * 255 * 16 > (2 * t + 1) * 255 / 2)
            base++;
        return base * 255 / (levels - 1);
    }

    /**
     * Error diffusion: each pixel becomes the nearest palette colour, and each channel's error
     * passes 7/16 right, 3/16 lower left, 5/16 down and 1/16 lower right.
     */
    public final void floydSteinbergDither(int palette[])
    {
        diffuse(palette, 0, true);
    }

    public static void diffusion(boolean color, int levels)
    {
        diffuse(null, levels, color);
    }

    /**
     * With a palette, the nearest palette colour in squared RGB distance; without, levels evenly
     * spaced values per channel, or of L to a grey when color is false.
     */
    private static void diffuse(int palette[], int levels, boolean color)
    {
        int src[] = source();
        // Two rows of width + 2 pixels by three channels; the extra slot at each end lets x - 1
        // and x + 1 be written without bounds checks, so pixel x uses slot x + 1.
        float error[] = new float[3 * (width + 2) * 2];
        for(int y = 0; y < height; y++)
        {
            // Rows alternate between the two halves of the buffer; the half for the next row is
            // cleared before it takes any error.
            int row = y % 2 * (width + 2) * 3;
            int next = (y + 1) % 2 * (width + 2) * 3;
            for(int i = 0; i < (width + 2) * 3; i++)
                error[next + i] = 0;
            for(int x = 0; x < width; x++)
            {
                int p = src[x + y * width];
                float c[] = new float[3];
                for(int k = 0; k < 3; k++)
                    c[k] = (color ? p >> 16 - 8 * k & 0xff : ColorMath.luminance(p)) + error[row + (x + 1) * 3 + k];
                int out;
                if(palette != null)
                {
                    // Starting from the first entry keeps out defined when every distance is
                    // infinite; the palette must not be empty.
                    out = palette[0];
                    float best = Float.MAX_VALUE;
                    for(int n = 0; n < palette.length; n++)
                    {
                        float d = 0;
                        for(int k = 0; k < 3; k++)
                            d += (c[k] - (palette[n] >> 16 - 8 * k & 0xff)) * (c[k] - (palette[n] >> 16 - 8 * k & 0xff));
                        if(d < best)
                        {
                            best = d;
                            out = palette[n];
                        }
                    }
                }
                else
                {
                    out = 0;
                    for(int k = 0; k < 3; k++)
                    {
                        // Accumulated error can push a channel outside 0..255, so it is clamped
                        // before quantising.
                        int v = c[k] < 0 ? 0 : c[k] > 255 ? 255 : (int)c[k];
                        out |= ImageFilters.level(v, levels) << 16 - 8 * k;
                    }
                }
                for(int k = 0; k < 3; k++)
                {
                    // The error is taken from the unclamped value, so clamped overshoot still
                    // spreads to neighbours.
                    float e = c[k] - (out >> 16 - 8 * k & 0xff);
                    error[row + (x + 2) * 3 + k] += e * 7 / 16;
                    error[next + x * 3 + k] += e * 3 / 16;
                    error[next + (x + 1) * 3 + k] += e * 5 / 16;
                    error[next + (x + 2) * 3 + k] += e / 16;
                }
                PixelBuffer.previewPixels[x + y * width] = p & 0xff000000 | out & 0xffffff;
            }
        }
    }

    /**
     * Each pixel becomes the mean of 8 samples on the line to the box's centre, at fractions 0,
     * f/8, ..., 7f/8 of the way, with f = radius / 200.
     */
    public static void zoomBlur(int radius)
    {
        int src[] = source();
        // Radius 200 gives f = 1, so samples reach 7/8 of the way to the centre; radius 100
        // reaches 7/16.
        double f = radius / 200.0;
        double centreX = (width - 1) / 2.0;
        double centreY = (height - 1) / 2.0;
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                int r = 0, g = 0, b = 0;
                for(int n = 0; n < 8; n++)
                {
                    // n = 0 is the pixel itself, so every result includes it with weight 1/8.
                    double t = f * n / 8;
                    int p = at(src, MathUtil.round(x + (centreX - x) * t), MathUtil.round(y + (centreY - y) * t));
                    r += ColorMath.red(p);
                    g += ColorMath.green(p);
                    b += p & 0xff;
                }
                PixelBuffer.previewPixels[x + y * width] = rgb(src[x + y * width], r / 8, g / 8, b / 8);
            }
    }

    public static void sharpen()
    {
        int src[] = source();
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                int p = src[x + y * width];
                int c[] = new int[3];
                for(int k = 0; k < 3; k++)
                {
                    int shift = 16 - 8 * k;
                    // Five times the centre less its four edge neighbours: flat areas keep their
                    // value because the weights sum to 1.
                    c[k] = 5 * (p >> shift & 0xff) - (at(src, x - 1, y) >> shift & 0xff) - (at(src, x + 1, y) >> shift & 0xff)
                        - (at(src, x, y - 1) >> shift & 0xff) - (at(src, x, y + 1) >> shift & 0xff);
                }
                PixelBuffer.previewPixels[x + y * width] = rgb(p, c[0], c[1], c[2]);
            }
    }

    /**
     * L averaged over a square scale pixels wide is cut into levels bands; a pixel whose band
     * differs from its right or lower neighbour's becomes black.
     */
    public static void contour(float levels, float scale)
    {
        int src[] = source();
        // The averaging square runs from -size / 2 to size - size / 2 - 1, so even sizes lean up
        // and left: size 4 covers -2 to 1.
        int size = (int)scale;
        int band[] = new int[src.length];
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                int sum = 0;
                for(int dy = -size / 2; dy < size - size / 2; dy++)
                    for(int dx = -size / 2; dx < size - size / 2; dx++)
                        sum += ColorMath.luminance(at(src, x + dx, y + dy));
                // The mean is an integer before scaling: levels 4 and mean L 200 give 200 * 4 /
                // 256 = 3.125, band 3.
                band[x + y * width] = (int)(sum / (size * size) * levels / 256);
            }
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
            {
                int i = x + y * width;
                if(x < width - 1 && band[i + 1] != band[i] || y < height - 1 && band[i + width] != band[i])
                    PixelBuffer.previewPixels[i] = src[i] & 0xff000000;
            }
    }

    /**
     * A pixel whose red exceeds the larger of its green and blue by more than
     * 255 * (100 - tolerance) / 100 loses that excess times saturation / 100 of its red.
     */
    public final void redEyeRemove(int tolerance, int saturation)
    {
        int pixels[] = PixelBuffer.previewPixels;
        for(int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            int excess = ColorMath.red(p) - Math.max(ColorMath.green(p), p & 0xff);
            // Tolerance 60 sets the limit at 102, so red must exceed both green and blue by more
            // than 102; saturation 100 then brings red down to the larger of the two.
            if(excess > 255 * (100 - tolerance) / 100)
                pixels[i] = rgb(p, ColorMath.red(p) - excess * saturation / 100, ColorMath.green(p), p & 0xff);
        }
    }
}
