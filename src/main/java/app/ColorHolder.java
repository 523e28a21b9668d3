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
                int rgb = color & ((int)(alpha * 255D) << 24 | 0xffffff);
                canvas.blendPixel(x, y, rgb);
                canvas.drawPixel(x, y);
            }
        }
    }

    public final void drawGradientLine(int minArgb, int maxArgb, int startX, int startY, int endX, int endY, int gradientType)
    {
        int pixelWidth = canvas.pixelWidth;
        int pixelHeight = canvas.pixelHeight;
        float dx1 = startX;
        float dy1 = startY;
        float dx2 = endX;
        float dy2 = endY;
        if(dx1 > dx2)
        {
            float dx3 = dx1;
            dx1 = dx2;
            dx2 = dx3;
            float dy3 = dy1;
            dy1 = dy2;
            dy2 = dy3;
        }
        float gradX = dx2 - dx1;
        float gradY = dy2 - dy1;
        float gradLengthSq;
        if((gradLengthSq = gradX * gradX + gradY * gradY) >= 1.401298E-045F)
        {
            gradX /= gradLengthSq;
            gradY /= gradLengthSq;
        }
        for(int y = 0; y < pixelHeight; y++)
        {
            int x = 0;
            float g;
            int i = pixelWidth;
            for(g = (0.0F - dx1) * gradX + (y - dy1) * gradY; (double)g <= 0.0D; g += gradX)
            {
                if(canvas.selection[x + y * pixelWidth])
                    canvas.blendPixel(x, y, minArgb);
                x++;
                if(--i <= 0)
                    break;
            }

            for(; (double)g < 1.0D && --i >= 0; g += gradX)
            {
                if(canvas.selection[x + y * pixelWidth])
                    switch(gradientType)
                    {
                    case 0:
                        canvas.blendPixel(x, y, ColorMath.blend(smoothstep(g), minArgb, maxArgb));
                        break;

                    case 1:
                        canvas.blendPixel(x, y, ColorMath.blend(smoothstep(2.0F * zigzag(g)), minArgb, maxArgb));
                        break;
                    }
                x++;
            }

            if(i > 0)
            {
                do
                {
                    if(canvas.selection[x + y * pixelWidth])
                        switch(gradientType)
                        {
                        case 0:
                            canvas.blendPixel(x, y, maxArgb);
                            break;

                        case 1:
                            canvas.blendPixel(x, y, minArgb);
                            break;
                        }
                    x++;
                    if(--i <= 0)
                        break;
                } while(true);
            }
        }

    }

    public final void setSize(int width, int height)
    {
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
