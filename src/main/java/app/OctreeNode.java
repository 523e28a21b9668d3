package app;

/**
 * A node of ColorMath's octree: a cube of the RGB space around its centre. Child i lies above the
 * centre in red when bit 0 of i is set, in green for bit 1 and in blue for bit 2.
 */
final class OctreeNode
{
    /**
     * Shared by every node of one tree: it holds nodeCount, leafCount, depth and palette.
     */
    ColorMath owner;
    OctreeNode parent;
    OctreeNode children[] = new OctreeNode[8];
    int id;
    int level;
    int centerR, centerG, centerB;
    /** Sum of cubeSizes[level] over every pixel that passed through this node. */
    int error;
    /** Count and colour sums of the pixels that end in this node. */
    int pixels;
    int sumR, sumG, sumB;
    int paletteIndex;

    /** The root, covering the whole space; it is its own parent. */
    OctreeNode(ColorMath owner)
    {
        this.owner = owner;
        // pruneByError tells the root by parent == this, so the root is never folded and never
        // offered as the next threshold.
        parent = this;
        centerR = centerG = centerB = 127;
    }

    OctreeNode(OctreeNode parent, int id, int level)
    {
        this.owner = parent.owner;
        this.parent = parent;
        this.id = id;
        this.level = level;
        // The child's centre lies half of its own level's cube size away from the parent's centre
        // on each axis, on the side its id bits pick.
        int offset = ColorQuantizer.cubeSizes[level] >> 1;
        centerR = parent.centerR + ((id & 1) != 0 ? offset : -offset);
        centerG = parent.centerG + ((id & 2) != 0 ? offset : -offset);
        centerB = parent.centerB + ((id & 4) != 0 ? offset : -offset);
        parent.children[id] = this;
        owner.nodeCount++;
        // Only nodes at the tree's depth count as leaves when created; pruning keeps leafCount in
        // step.
        if(level == owner.depth)
            owner.leafCount++;
    }

    /**
     * Folds the leaves at the tree's depth into their parents.
     */
    void pruneLeaves()
    {
        // Children go first, so every leaf at the depth is folded before its parent is reached.
        for(int i = 0; i < 8; i++)
            if(children[i] != null)
                children[i].pruneLeaves();
        if(level == owner.depth)
        {
            // The leaf's pixels join its parent's, which counts as one colour.
            if(parent.pixels > 0)
                owner.leafCount--;
            prune();
        }
    }

    /**
     * Folds every node whose error is at most the threshold into its parent, counts the nodes left
     * holding pixels in leafCount, and returns the smallest error left above the threshold.
     */
    int pruneByError(int threshold, int next)
    {
        for(int i = 0; i < 8; i++)
            if(children[i] != null)
                next = children[i].pruneByError(threshold, next);
        // The root has no parent to take its pixels, so whatever reaches it stays as a colour.
        if(parent != this && error <= threshold)
        {
            prune();
            return next;
        }
        if(pixels > 0)
            owner.leafCount++;
        // next ends as the smallest error among the nodes left, so raising the threshold to it
        // folds at least one more node.
        if(parent != this && error < next)
            next = error;
        return next;
    }

    private void prune()
    {
        // Only the count and the sums move up; error stays where it was gathered.
        parent.pixels += pixels;
        parent.sumR += sumR;
        parent.sumG += sumG;
        parent.sumB += sumB;
        // The parent's child loop has already called index id, so unlinking here does not disturb
        // that loop.
        parent.children[id] = null;
        owner.nodeCount--;
    }

    /**
     * Gives each node holding pixels the mean of its pixels as its palette colour.
     */
    void buildPalette()
    {
        for(int i = 0; i < 8; i++)
            if(children[i] != null)
                children[i].buildPalette();
        if(pixels > 0)
        {
            // Indices are handed out from leafCount upward in child-first order, so leafCount ends
            // as the palette size only when it starts at zero.
            paletteIndex = owner.leafCount++;
            // Integer division drops the fraction: a red sum of 5 over 2 pixels gives 2. The
            // colour is packed as 0xRRGGBB with no alpha.
            owner.palette[paletteIndex] = (sumR / pixels) << 16 | (sumG / pixels) << 8 | sumB / pixels;
        }
    }

    /**
     * Searches this node's subtree for the palette colour nearest in squared RGB distance.
     */
    void findNearest(int r, int g, int b, NearestMatch match)
    {
        for(int i = 0; i < 8; i++)
            if(children[i] != null)
                children[i].findNearest(r, g, b, match);
        if(pixels > 0)
        {
            int color = owner.palette[paletteIndex];
            int dr = (color >> 16 & 0xff) - r;
            int dg = (color >> 8 & 0xff) - g;
            int db = (color & 0xff) - b;
            // At most 3 × 255² = 195075, well inside an int; on a tie the colour found first is
            // kept.
            int distance = dr * dr + dg * dg + db * db;
            if(distance < match.bestDistance)
            {
                match.bestDistance = distance;
                match.bestIndex = paletteIndex;
            }
        }
    }
}
