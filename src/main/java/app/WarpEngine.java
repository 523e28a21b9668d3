/*
 * Builds distorted previews of the shared Bitmap and leaves its pixels unchanged. Each destination
 * pixel is traced back to a source position, sampled bilinearly from the four surrounding pixels
 * and written into PixelBuffer.previewPixels at the same spot. water makes circular ripples around
 * a point, and sphere makes a lens-like bulge inside an ellipse. Both reset the preview first, and
 * source positions that fall off the image wrap to the opposite edge.
 */
package app;

import unnamed.MathUtil;

public final class WarpEngine
{

    public WarpEngine()
    {
        surface = Bitmap.getInstance();
    }

    public final void water(float originX, float originY, int radius, float amplitude, int wavelength)
    {
        PixelBuffer.resetPreview();
        // originX and originY are fractions of the image size, so 0.5, 0.5 is the centre.
        float centerX = surface.pixelWidth * originX;
        float centerY = surface.pixelHeight * originY;
        // A radius of 0 means the distance from the centre to the left or top edge, whichever is
        // closer.
        if(radius == 0)
            radius = (int)Math.min(centerX, centerY);
        int radiusSq = radius * radius;
        int width = surface.pixelWidth;
        int height = surface.pixelHeight;
        float pos[] = new float[2];
        int y = 0;
        do
        {
            if(y >= height)
                break;
            for(int x = 0; x < width; x++)
            {
                float dx = x - centerX;
                float dy = y - centerY;
                float distSq;
                if((distSq = dx * dx + dy * dy) > radiusSq)
                {
                    pos[0] = x;
                    pos[1] = y;
                } else
                {
                    // Inside the radius the point moves along the line from the centre.
                    // Multiplying by wavelength/dist gives the offset a length of wavelength, so
                    // the shift is wavelength × amplitude × sin(2π·dist/wavelength − 1) × (radius
                    // − dist)/radius pixels, which fades to zero at the rim. At the centre dist is
                    // 0, the division is skipped, and dx = dy = 0 leaves the point in place.
                    float dist = (float)Math.sqrt(distSq);
                    float t = amplitude * (float)Math.sin(dist / wavelength * 6.2831855F - 1.0F);
                    float theta = t * ((radius - dist) / radius);
                    if(dist != 0.0F)
                        theta *= wavelength / dist;
                    pos[0] = x + dx * theta;
                    pos[1] = y + dy * theta;
                }
                // floor is used rather than a cast, so −0.5 becomes −1 with fraction 0.5 instead
                // of 0.
                int px = (int)Math.floor(pos[0]);
                int py = (int)Math.floor(pos[1]);
                float fx = pos[0] - px;
                float fy = pos[1] - py;
                int v1;
                int v2;
                int v3;
                int v4;
                // The fast path needs px + 1 and py + 1 inside the image too, hence the width − 1
                // and height − 1 tests. Any other position, including a negative one, goes through
                // pixelAt.
                if(px < 0 || px >= width - 1 || py < 0 || py >= height - 1)
                {
                    v1 = pixelAt(px, py, width, height);
                    v2 = pixelAt(px + 1, py, width, height);
                    v3 = pixelAt(px, py + 1, width, height);
                    v4 = pixelAt(px + 1, py + 1, width, height);
                } else
                {
                    int idx = width * py + px;
                    v1 = surface.pixels[idx];
                    v2 = surface.pixels[idx + 1];
                    v3 = surface.pixels[idx + width];
                    v4 = surface.pixels[idx + width + 1];
                }
                PixelBuffer.previewPixels[x + y * width] = bilinear(fx, fy, v1, v2, v3, v4);
            }

            y++;
        } while(true);
    }

    public final void sphere(float originX, float originY, float refractionIndex, int rx, int ry)
    {
        PixelBuffer.resetPreview();
        int width = surface.pixelWidth;
        int height = surface.pixelHeight;
        float centerX = width * originX;
        float centerY = height * originY;
        // A zero semi-axis defaults to half the image width or height.
        if(rx == 0)
            rx = width / 2;
        if(ry == 0)
            ry = height / 2;
        int rxSq = rx * rx;
        int rySq = ry * ry;
        float pos[] = new float[2];
        int y = 0;
        do
        {
            if(y >= height)
                break;
            for(int x = 0; x < width; x++)
            {
                float dx = x - centerX;
                float dy = y - centerY;
                float dxSq = dx * dx;
                float dySq;
                // This is dx²/rx² + dy²/ry² >= 1 rearranged, so points on or outside the ellipse
                // keep their own pixel.
                if((dySq = dy * dy) >= rySq - rySq * dxSq / rxSq)
                {
                    pos[0] = x;
                    pos[1] = y;
                } else
                {
                    // Height of the ellipsoid above this point, used as the lens depth.
                    float invFactor = 1.0F / refractionIndex;
                    float z = (float)Math.sqrt((1.0F - dxSq / rxSq - dySq / rySq) * (rx * ry));
                    float zSq = z * z;
                    // Each axis is bent on its own. angle is the angle between that axis and the
                    // vector (d, z). Dividing the sine of its complement by refractionIndex and
                    // taking atan gives a refracted angle, and the tangent of the difference,
                    // times z, is how far the sample moves. At the centre angle is π/2 and the
                    // shift is 0.
                    float angle = (float)MathUtil.acos(dx / Math.sqrt(dxSq + zSq));
                    pos[0] = x - (float)Math.tan(1.5707964F - angle - (float)MathUtil.atan(Math.sin(1.5707964F - angle) * invFactor)) * z;
                    angle = (float)MathUtil.acos(dy / Math.sqrt(dySq + zSq));
                    pos[1] = y - (float)Math.tan(1.5707964F - angle - (float)MathUtil.atan(Math.sin(1.5707964F - angle) * invFactor)) * z;
                }
                int px = (int)Math.floor(pos[0]);
                int py = (int)Math.floor(pos[1]);
                float fx = pos[0] - px;
                float fy = pos[1] - py;
                int v1;
                int v2;
                int v3;
                int v4;
                if(px < 0 || px >= width - 1 || py < 0 || py >= height - 1)
                {
                    v1 = pixelAt(px, py, width, height);
                    v2 = pixelAt(px + 1, py, width, height);
                    v3 = pixelAt(px, py + 1, width, height);
                    v4 = pixelAt(px + 1, py + 1, width, height);
                } else
                {
                    int idx = width * py + px;
                    v1 = surface.pixels[idx];
                    v2 = surface.pixels[idx + 1];
                    v3 = surface.pixels[idx + width];
                    v4 = surface.pixels[idx + width + 1];
                }
                PixelBuffer.previewPixels[width * y + x] = bilinear(fx, fy, v1, v2, v3, v4);
            }

            y++;
        } while(true);
    }

    // Pixels outside the image wrap around to the opposite edge.
    private final int pixelAt(int x, int y, int width, int height)
    {
        // With width 100, x = −1 reads column 99 and x = 100 reads column 0.
        if(x >= 0 && x < width && y >= 0 && y < height)
            return surface.pixels[y * width + x];
        else
            return surface.pixels[ColorMath.floorMod(y, height) * width + ColorMath.floorMod(x, width)];
    }

    /**
     * Each channel is weighted by distance and truncated. With fx = 0.25 and fy = 0, the result is
     * 0.75 of v1 plus 0.25 of v2.
     */
    private static int bilinear(float fx, float fy, int v1, int v2, int v3, int v4)
    {
        int alpha1 = v1 >>> 24;
        int red1 = v1 >> 16 & 0xff;
        int green1 = v1 >> 8 & 0xff;
        int blue1 = v1 & 0xff;
        int alpha2 = v2 >>> 24;
        int red2 = v2 >> 16 & 0xff;
        int green2 = v2 >> 8 & 0xff;
        int blue2 = v2 & 0xff;
        int alpha3 = v3 >>> 24;
        int red3 = v3 >> 16 & 0xff;
        int green3 = v3 >> 8 & 0xff;
        int blue3 = v3 & 0xff;
        int alpha4 = v4 >>> 24;
        int red4 = v4 >> 16 & 0xff;
        int green4 = v4 >> 8 & 0xff;
        int blue4 = v4 & 0xff;
        float a1 = 1.0F - fx;
        float a2 = 1.0F - fy;
        int alpha = (int)(a2 * (a1 * alpha1 + fx * alpha2) + fy * (a1 * alpha3 + fx * alpha4));
        int red = (int)(a2 * (a1 * red1 + fx * red2) + fy * (a1 * red3 + fx * red4));
        int green = (int)(a2 * (a1 * green1 + fx * green2) + fy * (a1 * green3 + fx * green4));
        int blue = (int)(a2 * (a1 * blue1 + fx * blue2) + fy * (a1 * blue3 + fx * blue4));
        return ColorMath.argb(alpha, red, green, blue);
    }

    public Bitmap surface;
}
