package app;

final class Rgb
{

    public Rgb(Workspace workspace)
    {
        rgb = new byte[3];
    }

    public final byte rgb[];
}
