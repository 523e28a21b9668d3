/*
 * Combines static helpers that split, build, mix and average packed ARGB ints with an octree
 * colour quantizer that works on a 2D pixel array. The quantizer's calls must come in order. First
 * construct it with the pixels and a colour limit, then call insertPixels to build the tree and
 * reduceTree to cut the leaves down to the limit. Last comes mapPixels, which overwrites each
 * pixel in place with a palette index.
 */
package app;

public class ColorMath
{
    int[][] pixels;
    int maxColors;
    int[] palette;
    OctreeNode root;
    int depth;
    int leafCount;
    int nodeCount;

    public ColorMath()
    {
    }

    public static final int alpha(int i)
    {
        return i >>> 24;
    }

    public static final int red(int i)
    {
        return i >> 16 & 0xff;
    }

    public static final int green(int i)
    {
        return i >> 8 & 0xff;
    }

    /**
     * Components are shifted without masking, so each must already be in 0..255 or it spills into
     * the next channel.
     */
    public static final int argb(int alpha, int r, int g, int b)
    {
        return alpha << 24 | r << 16 | g << 8 | b;
    }

    /**
     * For a positive modulus the result lies in 0..modulus−1. For example, floorMod(-1, 5) first
     * gets a remainder of -1, which then becomes 4.
     */
    public static int floorMod(int i, int modulus)
    {
        int result;
        if((result = i - i / modulus * modulus) < 0)
            result += modulus;
        return result;
    }

    public static int clamp(int a, int min, int max)
    {
        if(a < 0)
            return 0;
        if(a > max)
            return max;
        else
            return a;
    }

    public static int clamp255(int a)
    {
        if(a < 0)
            return 0;
        if(a > 255)
            return 255;
        else
            return a;
    }

    /**
     * amount 0 gives minArgb and amount 1 gives maxArgb. Each channel is interpolated on its own
     * and truncated, so halfway between red 0 and red 255 gives 127.
     */
    public static int blend(float amount, int minArgb, int maxArgb)
    {
        return argb(lerp(amount, alpha(minArgb), alpha(maxArgb)), lerp(amount, red(minArgb), red(maxArgb)), lerp(amount, green(minArgb), green(maxArgb)), lerp(amount,  minArgb & 0xff, maxArgb & 0xff));
    }

    private static int lerp(float amount, int min, int max)
    {
        return (int)(min + amount * (max - min));
    }

    // Blends the two colors, weighting each by the alpha of the other; the larger alpha is kept.
    public static int composite(int bottom, int top)
    {
        int bottomA = bottom >>> 24;
        // With a bottom alpha of 255 and a top alpha of 128, the bottom alpha wins and red becomes
        // bottomR − (bottomR − topR)·128/255, about halfway. Fully opaque and fully clear tops
        // skip the arithmetic.
        if((top >>> 24) == 255)
            return top; else
        if((top >>> 24) == 0)
            return bottom;
        int bottomR = bottom >> 16 & 0xff;
        int bottomG = bottom >> 8 & 0xff;
        int bottomB = bottom & 0xff;
        int topR = top >> 16 & 0xff;
        int topG = top >> 8 & 0xff;
        int topB = top & 0xff;
        if(bottomA > top >>> 24)
            return bottomA << 24 | bottomR - (bottomR - topR) * (top >>> 24) / 255 << 16 | bottomG - (bottomG - topG) * (top >>> 24) / 255 << 8 | bottomB - (bottomB - topB) * (top >>> 24) / 255;
        else
            return (top >>> 24) << 24 | topR - (topR - bottomR) * bottomA / 255 << 16 | topG - (topG - bottomG) * bottomA / 255 << 8 | topB - (topB - bottomB) * bottomA / 255;
    }

    /**
     * Takes the plain mean of red, green and blue and ignores alpha: 0xff306090 gives (48 + 96 +
     * 144) / 3 = 96.
     */
    public static int luminance(int i)
    {
        return ((i >> 16 & 0xff) + (i >> 8 & 0xff) + (i & 0xff)) / 3;
    }

    /**
     * depth is one more than the number of times maxColors can be divided by 4 before it reaches
     * 1, kept within 2..8. So 256 gives 5, 16 gives 3, and 0 gives 2.
     */
    ColorMath(int pixels[][], int maxColors)
    {
        this.pixels = pixels;
        this.maxColors = maxColors;
        int temp;
        depth = 1;
        for(temp = maxColors; temp != 0; temp /= 4)
            depth++;
        if(depth > 1)
            depth--;
        if(depth > 8)
            depth = 8;
        else
            if(depth < 2)
                depth = 2;
        root = new OctreeNode(this);
    }

    void insertPixels()
    {
        int pixelHeight = pixels.length;
        int pixelWidth = pixels[0].length;
        for(int y = pixelHeight; y-- > 0;)
        {
            for(int x = pixelWidth; x-- > 0;)
            {
                int pixel = pixels[y][x];
                int r = pixel >> 16 & 0xff;
                int g = pixel >> 8 & 0xff;
                int b = pixel & 0xff;
                // Past this node count, root.pruneLeaves runs and depth drops by one, so later
                // pixels descend one level less.
                if(nodeCount > 266817)
                {
                    System.out.println("pruning");
                    root.pruneLeaves();
                    depth--;
                }
                OctreeNode node = root;
                int level = 1;
                // Each pixel descends depth levels from the root and creates any missing children.
                // Every node it passes adds that level's cubeSizes entry to its error, and the
                // bottom node counts the pixel and sums its channels.
                do
                {
                    if(level > depth)
                        break;
                    // Child octant: one bit per channel above the node's center.
                    int childIndex = 0;
                    if(r > node.centerR)
                        childIndex |= 1;
                    if(g > node.centerG)
                        childIndex |= 2;
                    if(b > node.centerB)
                        childIndex |= 4;
                    if(node.children[childIndex] == null)
                        new OctreeNode(node, childIndex, level);
                    node = node.children[childIndex];
                    node.error += ColorQuantizer.cubeSizes[level];
                    level++;
                } while(true);
                node.pixels++;
                node.sumR += r;
                node.sumG += g;
                node.sumB += b;
            }

        }

    }

    void reduceTree()
    {
        int pruneThreshold = 1;
        // leafCount is zeroed before each pass and is counted again only through pruneByError. The
        // threshold that call returns feeds the next pass, and passes repeat until at most
        // maxColors leaves remain.
        while(leafCount > maxColors)
        {
            leafCount = 0;
            pruneThreshold = root.pruneByError(pruneThreshold, Integer.MAX_VALUE);
        }

    }

    void mapPixels()
    {
        // palette is sized from the leaf count that reduceTree left, and leafCount restarts at 0
        // before buildPalette runs.
        palette = new int[leafCount];
        leafCount = 0;
        root.buildPalette();
        int pixelHeight = pixels.length;
        int pixelWidth = pixels[0].length;
        NearestMatch bestMatch = new NearestMatch();
        for(int y = pixelHeight; y-- > 0;)
        {
            for(int x = pixelWidth; x-- > 0;)
            {
                int pixel = pixels[y][x];
                int r = pixel >> 16 & 0xff;
                int g = pixel >> 8 & 0xff;
                int b = pixel & 0xff;
                OctreeNode node = root;
                // This descent creates no nodes. It stops at the first missing child, so node ends
                // as the deepest existing node on the pixel's path.
                do
                {
                    int childIndex = 0;
                    if(r > node.centerR)
                        childIndex |= 1;
                    if(g > node.centerG)
                        childIndex |= 2;
                    if(b > node.centerB)
                        childIndex |= 4;
                    if(node.children[childIndex] == null)
                        break;
                    node = node.children[childIndex];
                } while(true);
                // The pixel takes either the palette index stored on that node or the nearest
                // palette colour found from its parent. bestDistance is reset for each pixel so
                // that an earlier pixel's match cannot win.
                if(ColorQuantizer.leafColor)
                {
                    pixels[y][x] = node.paletteIndex;
                } else
                {
                    bestMatch.bestDistance = Integer.MAX_VALUE;
                    node.parent.findNearest(r, g, b, bestMatch);
                    pixels[y][x] = bestMatch.bestIndex;
                }
            }

        }

    }
}
