package unnamed;

import javax.microedition.lcdui.Displayable;

public interface DisplayListener
{

    /**
     * Called with a displayable and an int value chosen by the caller.
     */
    public abstract void onDisplayEvent(Displayable displayable, int i);
}
