/*
 * Turns lines, rectangles, ellipses and cubic Bézier curves into calls to plot, each with an
 * integer pixel position and a brightness from 0 to 1. The antialias and lineWidth fields are read
 * at each draw call, so a setter affects only shapes drawn afterwards, and only drawLine reads
 * lineWidth. With antialiasing on, an edge lying between two pixels is shared between them by its
 * fractional position; with it off, pixels get full brightness. Line and ellipse code swap x and y
 * so the loop steps along the larger extent, then swap them back in each plot call.
 */
package unnamed;

public class CurveRasterizer {

    /**
     * Thickness in pixels measured across the line; drawLine turns it into a per-column pixel
     * count W.
     */
    private int lineWidth = 1;
    /**
     * When false, every plotted pixel in every method gets brightness 1; when true, edge pixels
     * get fractional values.
     */
    private boolean antialias = true;

    public final void setAntialias(boolean on) {
        antialias = on;
    }

    public final void setLineWidth(int width) {
        lineWidth = width;
    }

    /**
     * Rysuje linie od punktu (x1, y1) do (x2, y2).
     *
     * @param x1 wspolrzedna x punktu startowego
     * @param y1 wspolrzedna y punktu startowego
     * @param x2 wspolrzedna x punktu koncowego
     * @param y2 wspolrzedna y punktu koncowego
     */
    public final void drawLine(double x1, double y1, double x2, double y2) {

        // Both deltas are swapped with the axes and recomputed after the endpoint swap, so they
        // always describe the line in the loop's own frame.
        double dx = x2 - x1;
        double dy = y2 - y1;
        boolean steep;
        int x, y;
        double m, xend, yend, yf, W;

        // linia o zerowej dlugosci nie jest rysowana
        if (dx == 0 && dy == 0)
            return;

        // dla linii stromej (|dy| >= |dx|) zamieniamy osie
        if (Math.abs(dx) > Math.abs(dy)) {
            steep = false;
        } else {
            // Equal |dx| and |dy| (a 45° line) also lands here. After the swap the loop axis has
            // the larger extent, so |m| ≤ 1 below and dx cannot be zero.
            steep = true;
            double tmp;
            tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = y2;
            y2 = tmp;
            tmp = dx;
            dx = dy;
            dy = tmp;
        }

        // punkt poczatkowy (x1, y1) ma mniejsza wspolrzedna x od punktu
        // koncowego (x2, y2)
        if (x1 > x2) {
            // Ordering the endpoints lets the loop walk upward in x; dx is then strictly positive,
            // because the zero-length case already returned.
            double tmp;
            tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
            dx = x2 - x1;
            dy = y2 - y1;
        }

        // Slope in the loop frame, within [-1, 1]; yf advances by exactly m per column.
        m = dy / dx;

        xend = x1 + 0.5;
        // yend is the line's y at column floor(x1 + 0.5), extrapolated from the true start.
        // Example: x1 = 2.3, y1 = 1, m = 0.5 give xend = 2.8, column 2 and yend = 1 + 0.5·(2 −
        // 2.3) = 0.85.
        yend = y1 + m * ((int) Math.floor(xend) - x1);

        // Endpoint columns are rounded to nearest with floor(v + 0.5), so x1i is the column yend
        // was computed for; both end columns are drawn inclusively.
        int x1i = (int) Math.floor(x1 + 0.5);
        int x2i = (int) Math.floor(x2 + 0.5);
        // grubosc linii korygowana o jej nachylenie
        W = lineWidth * Math.sqrt(1 + m * m);
        // The loop starts at column x1i, whose y is yend. The antialiased pair below covers the
        // pixel before the one it is given, so that path starts one pixel on.
        yf = yend + (antialias ? 1 : 0);
        // Example for W: lineWidth 3 at m = 1 gives W ≈ 4.24, so (int)W = 4 pixels per column; at
        // m = 0, W equals lineWidth.
        for (int xIter = x1i; xIter <= x2i; xIter++) {

            if (steep) {
                // The cast truncates yf. In the steep branch the band spreads along screen x
                // because the axes were swapped.
                x = (int) yf;
                y = xIter;
                // w is the parity of (int)W. The loop runs i from 1 (even) or 0 (odd) up to (int)W
                // − w, placing pixels from −(int)W/2 upward, and the plot at +(int)W/2 completes
                // the band. Example: (int)W = 3 gives offsets −1, 0 then +1; (int)W = 4 gives −1,
                // 0, 1 then +2; (int)W = 1 skips the loop and plots only offset 0.
                int w = (int) W % 2;
                for (int i = Math.abs(w - 1); i < (int) W - w; i++)
                    plot(x + i - (int) W / 2, y, 1);
                // The fractional part of yf splits one unit of coverage: the pixel at +(int)W/2
                // gets frac and the pixel just past the band's low side gets 1 − frac. With (int)W
                // = 1 these are (int)yf and (int)yf − 1; for example, yf = 4.85 puts 0.85 on 4 and
                // 0.15 on 3, matching a true y of 3.85.
                if (antialias) {
                    plot(x + (int) W / 2, y, yf - (int) Math.floor(yf));
                    plot(x - (int) W / 2 - w, y, 1 - (yf - (int) Math.floor(yf)));
                } else {
                    // Without antialiasing only the cap at +(int)W/2 is added, at full brightness.
                    plot(x + (int) W / 2, y, 1);
                }
            } else {
                x = xIter;
                y = (int) yf;
                // Same band layout as the steep branch, spread along screen y.
                int w = (int) W % 2;
                for (int i = Math.abs(w - 1); i < (int) W - w; i++)
                    plot(x, y + i - (int) W / 2, 1);
                if (antialias) {
                    plot(x, y + (int) W / 2, yf - (int) Math.floor(yf));
                    plot(x, y - (int) W / 2 - w, 1 - (yf - (int) Math.floor(yf)));
                } else {
                    plot(x, y + (int) W / 2, 1);
                }
            }

            // The next column's y is this one's plus the slope, so no multiplication is needed per
            // column.
            yf += m;
        }
    }

    /**
     * Outlines the rectangle with the given opposite corners, both inclusive; sorting the corners
     * first makes argument order irrelevant.
     */
    public final void drawRect(int x1, int y1, int x2, int y2) {

        int t;

        if (x1 > x2) {
            t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y1 > y2) {
            t = y1;
            y1 = y2;
            y2 = t;
        }

        // Vertical edges include the corner rows, and the horizontal loop runs from x1 + 1 to x2 −
        // 1, so each corner is plotted once. Example: (0,0)-(2,1) plots six pixels. When x1 == x2
        // (or y1 == y2) both plots of a pair hit the same pixel.
        for (t = y1; t <= y2; t++) {
            plot(x1, t, 1);
            plot(x2, t, 1);
        }
        for (t = x1 + 1; t < x2; t++) {
            plot(t, y1, 1);
            plot(t, y2, 1);
        }
    }

    /**
     * Fills the inclusive rectangle row by row at brightness 1; (0,0)-(2,1) plots 3 × 2 = 6
     * pixels.
     */
    public final void fillRect(int x1, int y1, int x2, int y2) {

        int t;

        if (x1 > x2) {
            t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y1 > y2) {
            t = y1;
            y1 = y2;
            y2 = t;
        }

        for (int y = y1; y <= y2; y++)
            for (int x = x1; x <= x2; x++)
                plot(x, y, 1);
    }

    /**
     * Draws the outline of the ellipse inscribed in the given bounding box, whose corners may come
     * in any order.
     */
    public final void drawEllipse(double x1, double y1, double x2, double y2) {

        double t;

        if (x2 < x1) {
            t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y2 < y1) {
            t = y1;
            y1 = y2;
            y2 = t;
        }

        // gdy elipsa ma szerokosc wieksza niz wysokosc
        boolean steep;
        // After this choice the loop frame's x extent is never larger than its y extent (a square
        // box counts as steep); steep-branch plot calls swap the coordinates back.
        if (x2 - x1 < y2 - y1) {
            steep = false;
        } else {
            steep = true;
            double tmp;
            tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = y2;
            y2 = tmp;
        }

        // polos wzdluz osi x
        double w = (x2 - x1) / 2;
        // polos wzdluz osi y
        double h = (y2 - y1) / 2;
        // srodek elipsy
        double xd = (x1 + x2) / 2;
        double yd = (y1 + y2) / 2;

        // t1 = w²/√(w²+h²) is the x offset from the centre where the outline's slope is ±1.
        // Columns within it, where the curve moves at most about one row per column, are drawn
        // here; the steeper left and right ends are drawn row by row in the second loop. floor and
        // ceil widen this range outward.
        double t1 = w * w / Math.sqrt(w * w + h * h);
        int xiLo = (int) Math.floor(xd - t1);
        int xiHi = (int) Math.ceil(xd + t1);
        double deltaYLow, deltaYHigh;
        double yUpper, yLower;
        int yiUpper, yiLower;

        // kroki wzdluz osi x
        for (int xi = xiLo; xi <= xiHi; xi++) {

            t = (xi - xd) / w;
            double tt = 1 - t * t;
            // Columns pushed past the ellipse by the outward rounding have |t| > 1 and are
            // skipped.
            if (tt < 0)
                continue;
            // g is the half-height at this column, from (x/w)² + (y/h)² = 1.
            double g = h * Math.sqrt(tt);

            yUpper = yd + g;
            yiUpper = (int) Math.ceil(yUpper);
            // deltaYHigh in [0, 1) is how far the upper curve lies below row ceil(yd + g).
            // Example: yd + g = 5.3 gives row 6 and delta 0.7; antialiasing puts 0.3 on row 6 and
            // 0.7 on row 5, and the plain path picks row 6 − round(0.7) = 5.
            deltaYHigh = yiUpper - yd - g;

            yLower = yd - g;
            yiLower = (int) Math.floor(yLower);
            // The lower curve mirrors this: delta is its distance above floor(yd − g), and row
            // yiLower gets 1 − delta while the row above gets delta.
            deltaYLow = yd - g - yiLower;

            if (!steep) {
                if (antialias) {
                    plot(xi, yiUpper, (1 - deltaYHigh));
                    plot(xi, yiUpper - 1, deltaYHigh);
                    plot(xi, yiLower + 1, deltaYLow);
                    plot(xi, yiLower, (1 - deltaYLow));
                } else {
                    plot(xi, yiUpper - round(deltaYHigh), 1);
                    plot(xi, yiLower + round(deltaYLow), 1);
                }
            } else {
                if (antialias) {
                    plot(yiUpper, xi, (1 - deltaYHigh));
                    plot(yiUpper - 1, xi, deltaYHigh);
                    plot(yiLower + 1, xi, deltaYLow);
                    plot(yiLower, xi, (1 - deltaYLow));
                } else {
                    plot(yiUpper - round(deltaYHigh), xi, 1);
                    plot(yiLower + round(deltaYLow), xi, 1);
                }
            }
        }

        // kroki wzdluz osi y

        t1 = h * h / Math.sqrt(w * w + h * h);
        // For rows, t1 = h²/√(w²+h²) is the y offset where the slope is ±1, and floor and ceil
        // here round the row range inward.
        int yiHi = (int) Math.floor(yd + t1);
        int yiLo = (int) Math.ceil(yd - t1);

        for (int yi = yiLo; yi <= yiHi; yi++) {

            t = (yi - yd) / h;
            double tt = 1 - t * t;
            if (tt < 0)
                continue;
            // g is the half-width at this row; the left and right crossings are split over pixel
            // pairs the same way the column pass splits rows.
            double g = w * Math.sqrt(tt);

            int xiLower, xiUpper;
            double deltaXLow, deltaXHigh;
            double xUpper, xLower;

            xLower = xd - g;
            xiLower = (int) Math.floor(xLower);
            deltaXLow = xd - g - xiLower;

            xUpper = xd + g;
            xiUpper = (int) Math.ceil(xUpper);
            deltaXHigh = xiUpper - xd - g;

            if (!steep) {
                if (antialias) {
                    plot(xiLower, yi, 1 - deltaXLow);
                    plot(xiLower + 1, yi, deltaXLow);
                    plot(xiUpper, yi, 1 - deltaXHigh);
                    plot(xiUpper - 1, yi, deltaXHigh);
                } else {
                    plot(xiLower + round(deltaXLow), yi, 1);
                    plot(xiUpper - round(deltaXHigh), yi, 1);
                }
            } else {
                if (antialias) {
                    plot(yi, xiLower, 1 - deltaXLow);
                    plot(yi, xiLower + 1, deltaXLow);
                    plot(yi, xiUpper, 1 - deltaXHigh);
                    plot(yi, xiUpper - 1, deltaXHigh);
                } else {
                    plot(yi, xiLower + round(deltaXLow), 1);
                    plot(yi, xiUpper - round(deltaXHigh), 1);
                }
            }
        }
    }

    /**
     * Fills the ellipse inscribed in the bounding box: the two boundary passes of drawEllipse,
     * each keeping only the outer pixel of a pair, then a solid interior.
     */
    public final void fillEllipse(double x1, double y1, double x2,
            double y2) {

        double t;

        if (x2 < x1) {
            t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y2 < y1) {
            t = y1;
            y1 = y2;
            y2 = t;
        }

        // gdy elipsa ma szerokosc wieksza niz wysokosc
        boolean steep;
        if (x2 - x1 < y2 - y1) {
            steep = false;
        } else {
            steep = true;
            double tmp;
            tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = y2;
            y2 = tmp;
        }

        // polos wzdluz osi x
        double w = (x2 - x1) / 2;
        // polos wzdluz osi y
        double h = (y2 - y1) / 2;
        // srodek elipsy
        double xd = (x1 + x2) / 2;
        double yd = (y1 + y2) / 2;

        double t1 = w * w / Math.sqrt(w * w + h * h);
        int xiLo = (int) Math.floor(xd - t1);
        int xiHi = (int) Math.ceil(xd + t1);
        double deltaYLow, deltaYHigh;
        double yUpper, yLower;
        int yiUpper, yiLower;

        // brzeg: kroki wzdluz osi x
        for (int xi = xiLo; xi <= xiHi; xi++) {

            t = (xi - xd) / w;
            double tt = 1 - t * t;
            if (tt < 0)
                continue;
            double g = h * Math.sqrt(tt);

            yUpper = yd + g;
            yiUpper = (int) Math.ceil(yUpper);
            deltaYHigh = yiUpper - yd - g;

            yLower = yd - g;
            yiLower = (int) Math.floor(yLower);
            deltaYLow = yd - g - yiLower;

            // Only the pixel outside the curve is plotted; the inside one belongs to the interior
            // fill. Without antialiasing it is kept only when the curve covers at least half of
            // it, i.e. delta < 0.5.
            if (!steep) {
                if (antialias) {
                    plot(xi, yiUpper, (1 - deltaYHigh));
                } else {
                    if (deltaYHigh < 0.5)
                        plot(xi, yiUpper, 1);
                }
                if (antialias) {
                    plot(xi, yiLower, (1 - deltaYLow));
                } else {
                    if (deltaYLow < 0.5)
                        plot(xi, yiLower, 1);
                }
            } else {
                if (antialias) {
                    plot(yiUpper, xi, (1 - deltaYHigh));
                } else {
                    if (deltaYHigh < 0.5)
                        plot(yiUpper, xi, 1);
                }
                if (antialias) {
                    plot(yiLower, xi, (1 - deltaYLow));
                } else {
                    if (deltaYLow < 0.5)
                        plot(yiLower, xi, 1);
                }
            }
        }

        // brzeg: kroki wzdluz osi y

        t1 = h * h / Math.sqrt(w * w + h * h);
        int yiHi = (int) Math.floor(yd + t1);
        int yiLo = (int) Math.ceil(yd - t1);

        for (int yi = yiLo; yi <= yiHi; yi++) {

            t = (yi - yd) / h;
            double tt = 1 - t * t;
            if (tt < 0)
                continue;
            double g = w * Math.sqrt(tt);

            int xiLower, xiUpper;
            double deltaXLow, deltaXHigh;
            double xUpper, xLower;

            xLower = xd - g;
            xiLower = (int) Math.floor(xLower);
            deltaXLow = xd - g - xiLower;

            xUpper = xd + g;
            xiUpper = (int) Math.ceil(xUpper);
            deltaXHigh = xiUpper - xd - g;

            if (!steep) {
                if (antialias) {
                    plot(xiLower, yi, 1 - deltaXLow);
                } else {
                    if (deltaXLow < 0.5)
                        plot(xiLower, yi, 1);
                }
                if (antialias) {
                    plot(xiUpper, yi, 1 - deltaXHigh);
                } else {
                    if (deltaXHigh < 0.5)
                        plot(xiUpper, yi, 1);
                }
            } else {
                if (antialias) {
                    plot(yi, xiLower, 1 - deltaXLow);
                } else {
                    if (deltaXLow < 0.5)
                        plot(yi, xiLower, 1);
                }
                if (antialias) {
                    plot(yi, xiUpper, 1 - deltaXHigh);
                } else {
                    if (deltaXHigh < 0.5)
                        plot(yi, xiUpper, 1);
                }
            }
        }

        // wypelnienie wnetrza

        xiLo = (int) Math.ceil(xd - w);
        xiHi = (int) Math.floor(xd + w);

        // Interior: each column within [xd − w, xd + w] gets rows ceil(yd − g) through floor(yd +
        // g) at full brightness. Example: yd = 5, g = 2.4 fills rows 3 to 7, while the boundary
        // passes put 0.4 on rows 8 and 2 with antialiasing, or nothing there without it.
        for (int xi = xiLo; xi <= xiHi; xi++) {
            t = (xi - xd) / w;
            double tt = 1 - t * t;
            if (tt < 0)
                continue;
            double g = h * Math.sqrt(tt);
            int yiMax = (int) Math.ceil(yd - g);
            int yiMin = (int) Math.floor(yd + g);
            if (!steep)
                for (int yi = yiMax; yi <= yiMin; yi++)
                    plot(xi, yi, 1);
            else
                for (int yi = yiMax; yi <= yiMin; yi++)
                    plot(yi, xi, 1);
        }
    }

    /**
     * Samples the cubic Bézier curve of four control points densely in t, emitting a pixel (or an
     * antialiased pair) each time the curve has moved nearly a full pixel along its current main
     * direction.
     */
    public final void drawBezier(double x1, double y1, double x2,
            double y2, double x3, double y3, double x4, double y4) {
        double x, y, xPrev, yPrev, xLast, yLast, t, yIntersect;
        double decimation = 60;
        int PIXEL_RES = 1;
        double cfB1, cfB2, cfB3, cfB4;
        // krok parametru t zalezny od rozmiaru krzywej
        double times = (Math.max(Math.max(Math.max(x1, x2), x3), x4) + Math
                .max(Math.max(Math.max(y1, y2), y3), y4));
        // The step shrinks with the largest x plus the largest y of the control points. Example:
        // maxima 100 and 50 give 1/(60·150) = 1/9000, about 9000 samples. If that sum is 0 the
        // step is infinite, the loop runs once at t = 0 and nothing is plotted.
        double timestep = 1 / (decimation * Math.abs(times));

        t = 0;
        // poprzedni punkt krzywej
        xPrev = xLast = x1;
        // xPrev/yPrev hold the previous sample and pick the direction; xLast/yLast hold the last
        // sample that produced a pixel and set the spacing.
        yPrev = yLast = y1;

        while (t < 1.0) {

            // Cubic Bernstein weights; they sum to 1 for every t, so t = 0 gives the first control
            // point.
            cfB1 = (1 - t) * (1 - t) * (1 - t);
            cfB2 = 3 * (1 - t) * (1 - t) * t;
            cfB3 = 3 * (1 - t) * t * t;
            cfB4 = t * t * t;

            // krok po krzywej Beziera
            x = cfB1 * x1 + cfB2 * x2 + cfB3 * x3 + cfB4 * x4;
            y = cfB1 * y1 + cfB2 * y2 + cfB3 * y3 + cfB4 * y4;

            // kierunek kroku wybiera os, wzdluz ktorej stawiane sa piksele
            if ((Math.abs(x - xPrev) > Math.abs(y - yPrev))) {
                // piksel stawiany dopiero po przesunieciu o prawie
                // cala kolumne od ostatnio narysowanego
                if (Math.abs(x - xLast) > (1 - 0.05)) {
                    // y where the chord from the last plotted sample to this one meets column
                    // floor(x). Example: last (10, 5) and current (11, 5.5) give 5.5, so
                    // antialiasing puts 0.5 on rows 5 and 6 of column 11.
                    yIntersect = (Math.floor(x) - xLast) * (y - yLast)
                            / (x - xLast) + yLast;
                    if (antialias) {
                        plot((int) Math.floor(x), (int) yIntersect,
                                (PIXEL_RES * (1 - (yIntersect - (int) Math
                                                .floor(yIntersect)))));
                        plot((int) Math.floor(x), (int) yIntersect + 1,
                                (PIXEL_RES * (yIntersect - (int) Math
                                                .floor(yIntersect))));
                    } else {
                        plot((int) Math.floor(x), (int) yIntersect,
                                PIXEL_RES);
                    }
                    // Only a plotted sample resets the spacing reference, so small steps add up
                    // until one exceeds 0.95 pixel.
                    xLast = x;
                    yLast = y;
                }
            } else {
                // piksel stawiany dopiero po przesunieciu o prawie
                // caly rzad od ostatnio narysowanego
                if (Math.abs(y - yLast) > (1 - 0.05)) {
                    // In this branch yIntersect holds an x: the chord's x at row ceil(y), reached
                    // from the current point along the chord direction.
                    yIntersect = (Math.ceil(y) - y) * (x - xLast)
                            / (y - yLast) + x;
                    if (antialias) {
                        // Coverage is split between column (int)yIntersect and the one to its
                        // right by the fractional part, as in the column branch.
                        plot((int) yIntersect, (int) Math.ceil(y), (PIXEL_RES
                                * (1 - (yIntersect - (int) Math
                                                .floor(yIntersect)))));
                        plot((int) yIntersect + 1, (int) Math.ceil(y),
                                (PIXEL_RES * (yIntersect - (int) Math
                                                .floor(yIntersect))));
                    } else {
                        plot((int) yIntersect, (int) Math.ceil(y), PIXEL_RES);
                    }
                    xLast = x;
                    yLast = y;
                }
            }
            xPrev = x;
            yPrev = y;
            t += timestep;
        }
    }

    /**
     * Receives each pixel with brightness from 0 to 1; the body is empty, so output only appears
     * through an overriding subclass. Coordinates can be negative, and one pixel can arrive more
     * than once.
     */
    protected void plot(int x, int y, double brightness) {
    }

    /**
     * Rounds half up: 0.7 gives 1, 0.5 gives 1, −0.5 gives 0.
     */
    private static int round(double a) {
        return (int) Math.floor(a + 0.5);
    }

}
