package unnamed;

import javax.microedition.lcdui.Displayable;

public interface DisplayListener
{

    /**
     * Called with a displayable and the soft key pressed on it: 1 the left, -1 the right.
     */
    public abstract void onDisplayEvent(Displayable displayable, int softKey);
}
