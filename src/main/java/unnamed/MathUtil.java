/*
 * Static numeric helpers: half-up rounding, integer powers by repeated multiplication, and a
 * 15-term power series used by atan and acos.
 */
package unnamed;

public final class MathUtil {

    public static final int round(double a) {
        return (int) Math.floor(a + 0.5);
    }

   /**
    * Multiplies |y| times, then inverts for negative y; y = 0 returns 1, and x = 0 with y < 0
    * gives infinity.
    */
   public static double pow(double x, int y) {

        double t = 1;

        for (int i = 0; i < Math.abs(y); i++)
            t *= x;

        if (y < 0)
            t = 1 / t;

        return t;
    }

   public static double atan(double u) {

        // szereg potegowy liczony dla |u|, 15 wyrazow
        double x = u;
        if (u < 0)
            x = -u;
        double a = x;
        int N = 1;
        double C = x;

        int i = 0;
        while (i < 15) {

            // Each step multiplies C by (2N+1)/(2N)·x² and adds C/(2N+1)².
            C = (C * (2 + (double) 1 / (double) N)) * 0.5 * x * x;
            a += C / (N * 2 + 1) / (N * 2 + 1);
            N++;

            i++;
        }
        if (u < 0)
            a = -a;
        return a;
    }

    public static double acos(double x) {

        return Math.PI / 2 - atan(x);
    }

}
