/*
 * Wraps a fixed three-byte array that is allocated when the object is constructed.
 */
package app;

final class Rgb
{

    public Rgb(Bitmap workspace)
    {
        rgb = new byte[3];
    }

    public final byte rgb[];
}
