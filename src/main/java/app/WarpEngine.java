package app;

import unnamed.MathUtil;

public final class WarpEngine
{

    public WarpEngine()
    {
        surface = Bitmap.getInstance();
    }

    public final void swirl(float originX, float originY, int radius, float rotation, int period)
    {
        PixelBuffer.resetPreview();
        float centerX = surface.pixelWidth * originX;
        float centerY = surface.pixelHeight * originY;
        if(radius == 0)
            radius = (int)Math.min(centerX, centerY);
        int i = radius * radius;
        int width = surface.pixelWidth;
        int height = surface.pixelHeight;
        int pw = width;
        int ph = height;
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
                if((distSq = dx * dx + dy * dy) > (float)i)
                {
                    pos[0] = x;
                    pos[1] = y;
                } else
                {
                    float dist = (float)Math.sqrt(distSq);
                    float t = rotation * (float)Math.sin(dist / period * 6.2831855F - 1.0F);
                    float theta = t * ((radius - dist) / radius);
                    if(dist != 0.0F)
                        theta *= period / dist;
                    pos[0] = x + dx * theta;
                    pos[1] = y + dy * theta;
                }
                int px = (int)Math.floor(pos[0]);
                int py = (int)Math.floor(pos[1]);
                float fx = pos[0] - (float)px;
                float fy = pos[1] - (float)py;
                int v1;
                int v2;
                int v3;
                int v4;
                if(px < 0 || px >= pw - 1 || py < 0 || py >= ph - 1)
                {
                    v1 = pixelAt(px, py, pw, ph);
                    v2 = pixelAt(px + 1, py, pw, ph);
                    v3 = pixelAt(px, py + 1, pw, ph);
                    v4 = pixelAt(px + 1, py + 1, pw, ph);
                } else
                {
                    int idx = pw * py + px;
                    v1 = surface.pixels[idx];
                    v2 = surface.pixels[idx + 1];
                    v3 = surface.pixels[idx + pw];
                    v4 = surface.pixels[idx + pw + 1];
                }
                PixelBuffer.previewPixels[x + y * pw] = bilinear(fx, fy, v1, v2, v3, v4);
            }

            y++;
        } while(true);
    }

    public final void bulge(float originX, float originY, float factor, int rx, int ry)
    {
        PixelBuffer.resetPreview();
        int width = surface.pixelWidth;
        int height = surface.pixelHeight;
        float centerX = width * originX;
        float centerY = height * originY;
        if(rx == 0)
            rx = width / 2;
        if(ry == 0)
            ry = height / 2;
        int rxSq = rx * rx;
        int rySq = ry * ry;
        int i = width;
        int j = height;
        int pw = width;
        int ph = height;
        float pos[] = new float[2];
        int y = 0;
        do
        {
            if(y >= j)
                break;
            for(int x = 0; x < i; x++)
            {
                float dx = x - centerX;
                float dy = y - centerY;
                float dxSq = dx * dx;
                float dySq;
                if((dySq = dy * dy) >= rySq - rySq * dxSq / rxSq)
                {
                    pos[0] = x;
                    pos[1] = y;
                } else
                {
                    // Height of the ellipsoid above this point, used as the lens depth.
                    float invFactor = 1.0F / factor;
                    float z = (float)Math.sqrt((1.0F - dxSq / rxSq - dySq / rySq) * (rx * ry));
                    float zSq = z * z;
                    float angle = (float)MathUtil.acos(dx / Math.sqrt(dxSq + zSq));
                    pos[0] = x - (float)Math.tan(1.5707964F - angle - (float)MathUtil.atan(Math.sin(1.5707964F - angle) * invFactor)) * z;
                    angle = (float)MathUtil.acos(dy / Math.sqrt(dySq + zSq));
                    pos[1] = y - (float)Math.tan(1.5707964F - angle - (float)MathUtil.atan(Math.sin(1.5707964F - angle) * invFactor)) * z;
                }
                int px = (int)Math.floor(pos[0]);
                int py = (int)Math.floor(pos[1]);
                float fx = pos[0] - (float)px;
                float fy = pos[1] - (float)py;
                int v1;
                int v2;
                int v3;
                int v4;
                if(px < 0 || px >= pw - 1 || py < 0 || py >= ph - 1)
                {
                    v1 = pixelAt(px, py, pw, ph);
                    v2 = pixelAt(px + 1, py, pw, ph);
                    v3 = pixelAt(px, py + 1, pw, ph);
                    v4 = pixelAt(px + 1, py + 1, pw, ph);
                } else
                {
                    int i2 = pw * py + px;
                    v1 = surface.pixels[i2];
                    v2 = surface.pixels[i2 + 1];
                    v3 = surface.pixels[i2 + pw];
                    v4 = surface.pixels[i2 + pw + 1];
                }
                PixelBuffer.previewPixels[pw * y + x] = bilinear(fx, fy, v1, v2, v3, v4);
            }

            y++;
        } while(true);
    }

    // Pixels outside the image wrap around to the opposite edge.
    private final int pixelAt(int x, int y, int pw, int ph)
    {
        if(x >= 0 && x < pw && y >= 0 && y < ph)
            return surface.pixels[y * pw + x];
        else
            return surface.pixels[ColorMath.floorMod(y, ph) * pw + ColorMath.floorMod(x, pw)];
    }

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
        int alpha5 = (int)(a2 * (a1 * (float)alpha1 + fx * (float)alpha2) + fy * (a1 * (float)alpha3 + fx * (float)alpha4));
        int red5 = (int)(a2 * (a1 * (float)red1 + fx * (float)red2) + fy * (a1 * (float)red3 + fx * (float)red4));
        int green5 = (int)(a2 * (a1 * (float)green1 + fx * (float)green2) + fy * (a1 * (float)green3 + fx * (float)green4));
        int blue5 = (int)(a2 * (a1 * (float)blue1 + fx * (float)blue2) + fy * (a1 * (float)blue3 + fx * (float)blue4));
        return ColorMath.argb(alpha5, red5, green5, blue5);
    }

    public Bitmap surface;
}
