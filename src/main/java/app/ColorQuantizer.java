package app;

/**
 * Settings of the octree colour quantizer that ColorMath holds.
 */
final class ColorQuantizer
{
    /** Side of the RGB cube that a node covers at each level: 256 at the root, halving per level. */
    static final int cubeSizes[] = { 256, 128, 64, 32, 16, 8, 4, 2, 1 };
    /** True: each pixel takes its own leaf's colour; false: the nearest palette colour. */
    static boolean leafColor;
}
