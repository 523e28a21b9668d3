/*
 * Paints into a Bitmap's pixels with a current colour, and only pixels inside the bitmap's boolean
 * selection mask are touched. The flood fill and its smoothing pass both go through plot, which
 * scales the colour's alpha and hands the result to the bitmap's blend and draw calls. The
 * gradient routine blends directly into every selected pixel of the bitmap. reallocate swaps in a
 * new, empty selection mask and zeroes PasteCanvas.selX and selY.
 */
package app;

import unnamed.CurveRasterizer;

public final class ColorHolder extends CurveRasterizer
{

    public Bitmap canvas;
    public int color;

    public ColorHolder(Bitmap canvas)
    {
        this.canvas = canvas;
    }

    public final void plot(int x, int y, double alpha)
    {
        if(x >= 0 && x <= canvas.pixelWidth - 1 && y >= 0 && y <= canvas.pixelHeight - 1)
        {
            int pos = x + y * canvas.pixelWidth;
            if(canvas.selection[pos])
            {
                // alpha is a 0..1 weight on the colour's own alpha, and the result is truncated:
                // an alpha byte of 255 at weight 0.5 gives 127. The low 24 bits pass through
                // unchanged.
                int rgb = (int)((color >>> 24) * alpha) << 24 | color & 0xffffff;
                canvas.blendPixel(x, y, rgb);
                canvas.drawPixel(x, y);
            }
        }
    }

    public final void setColor(int color)
    {
        this.color = color;
    }

    /**
     * Fills the area joined to (x, y) by left, right, up and down steps whose pixels have exactly
     * the colour of (x, y), inside the selection. A stack of positions replaces recursion. With
     * smooth set, each unfilled pixel next to the area gets the colour at half strength.
     */
    public final void fill(int x, int y, boolean smooth)
    {
        int w = canvas.pixelWidth;
        int h = canvas.pixelHeight;
        if(x < 0 || x > w - 1 || y < 0 || y > h - 1)
            return;
        // target is the colour being replaced. A click on a pixel that already has the fill
        // colour, or that lies outside the selection, changes nothing.
        int target = canvas.pixels[x + y * w];
        if(target == color || !canvas.selection[x + y * w])
            return;
        // Positions are marked filled when they are pushed, not when they are popped. Each pixel
        // therefore enters the stack at most once, so w*h slots always suffice.
        boolean filled[] = new boolean[w * h];
        int stack[] = new int[w * h];
        int top = 0;
        stack[top++] = x + y * w;
        filled[x + y * w] = true;
        while(top > 0)
        {
            int pos = stack[--top];
            int px = pos % w;
            int py = pos / w;
            plot(px, py, 1D);
            for(int n = 0; n < 4; n++)
            {
                int nx = px + (n == 0 ? -1 : n == 1 ? 1 : 0);
                int ny = py + (n == 2 ? -1 : n == 3 ? 1 : 0);
                if(nx < 0 || nx > w - 1 || ny < 0 || ny > h - 1)
                    continue;
                int next = nx + ny * w;
                // Neighbours are compared with the original target colour. Pixels that were
                // already plotted are kept out by the filled mask, not by their new colour.
                if(!filled[next] && canvas.selection[next] && canvas.pixels[next] == target)
                {
                    filled[next] = true;
                    stack[top++] = next;
                }
            }
        }
        if(!smooth)
            return;
        for(int pos = 0; pos < w * h; pos++)
        {
            int px = pos % w;
            int py = pos / w;
            // Only the four direct neighbours count. The px and py tests stop pos - 1 and pos + 1
            // from wrapping into the adjacent row.
            if(!filled[pos] && (px > 0 && filled[pos - 1] || px < w - 1 && filled[pos + 1] || py > 0 && filled[pos - w] || py < h - 1 && filled[pos + w]))
                plot(px, py, 0.5D);
        }
    }

    public final void drawGradientLine(int startColor, int endColor, int startX, int startY, int endX, int endY, int gradientType)
    {
        int pixelWidth = canvas.pixelWidth;
        int pixelHeight = canvas.pixelHeight;
        float x1 = startX;
        float y1 = startY;
        float x2 = endX;
        float y2 = endY;
        // Swapping so that x1 <= x2 makes gradX non-negative, so g never falls as x moves right.
        // Each row then splits into at most three runs: before the start, along the ramp and past
        // the end.
        if(x1 > x2)
        {
            float swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
            // The linear colours follow their ends; the bilinear gradient is the same both ways.
            if(gradientType == 0)
            {
                int c = startColor;
                startColor = endColor;
                endColor = c;
            }
        }
        float gradX = x2 - x1;
        float gradY = y2 - y1;
        float gradLengthSq;
        // Dividing by the squared length turns g into the projection fraction, 0 at the start
        // point and 1 at the end. From (0,0) to (10,0), gradX is 0.1, so pixel x = 5 gets g = 0.5.
        // A zero-length line leaves both steps at 0, so g stays 0 and every row is painted
        // startColor.
        if((gradLengthSq = gradX * gradX + gradY * gradY) >= Float.MIN_VALUE)
        {
            gradX /= gradLengthSq;
            gradY /= gradLengthSq;
        }
        for(int y = 0; y < pixelHeight; y++)
        {
            int x = 0;
            float g;
            int remaining = pixelWidth;
            for(g = (0.0F - x1) * gradX + (y - y1) * gradY; g <= 0.0F; g += gradX)
            {
                if(canvas.selection[x + y * pixelWidth])
                    canvas.blendPixel(x, y, startColor);
                x++;
                if(--remaining <= 0)
                    break;
            }

            // Once g reaches 1, the && stops before --remaining, so the pixel that ended the ramp
            // is still counted for the final run.
            for(; g < 1.0F && --remaining >= 0; g += gradX)
            {
                if(canvas.selection[x + y * pixelWidth])
                    switch(gradientType)
                    {
                    case 0:
                        canvas.blendPixel(x, y, ColorMath.blend(smoothstep(g), startColor, endColor));
                        break;

                    case 1:
                        // Type 1 folds g with zigzag and doubles it, so the ramp reaches endColor
                        // at g = 0.5 and returns to startColor at both ends. At g = 0.25 it gives
                        // smoothstep(0.5), which is halfway.
                        canvas.blendPixel(x, y, ColorMath.blend(smoothstep(2.0F * zigzag(g)), startColor, endColor));
                        break;
                    }
                x++;
            }

            if(remaining > 0)
            {
                do
                {
                    if(canvas.selection[x + y * pixelWidth])
                        switch(gradientType)
                        {
                        case 0:
                            canvas.blendPixel(x, y, endColor);
                            break;

                        case 1:
                            canvas.blendPixel(x, y, startColor);
                            break;
                        }
                    x++;
                    if(--remaining <= 0)
                        break;
                } while(true);
            }
        }

    }

    public final void reallocate(int width, int height)
    {
        // The new mask is all false, so neither plot nor the gradient paints anything until a
        // selection is set. ImageLoader sets one covering the whole image right after this call.
        canvas.selection = new boolean[width * height];
        PasteCanvas.selX = 0;
        PasteCanvas.selY = 0;
    }

    // Distance of the fractional part of x to the nearest whole number (0 to 0.5).
    private static float zigzag(float x)
    {
        float frac = x - (int)x;
        if(frac < 0.0F)
            frac += 1.0F;
        return frac < 0.5F ? frac : 1.0F - frac;
    }

    /**
     * Returns 0 below 0 and 1 at or above 1, and 3x² − 2x³ in between. So 0.5 maps to 0.5 and 0.25
     * maps to 0.15625.
     */
    private static float smoothstep(float x)
    {
        float edge0 = 0.0F;
        float edge1 = 1.0F;
        if(x < edge0)
            return 0.0F;
        if(x >= edge1)
        {
            return 1.0F;
        } else
        {
            x = (x - edge0) / (edge1 - edge0);
            return x * x * (3.0F - 2.0F * x);
        }
    }
}
