package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Loads the localization strings from /res/lang.txt and displays the
 * SplashCanvas.
 */
public class GrafShotMIDlet extends MIDlet {
    public static Display display;     // global display variable accessible by all canvases
    public static GrafShotMIDlet midlet; // global MIDlet reference

    public GrafShotMIDlet() {
        display = Display.getDisplay(this); // create Display object
    }

    public void startApp() {
        // Strings load before any canvas is built, because canvases look up their soft-key labels
        // through Labels when constructed.
        Labels.load(this.getClass().getResourceAsStream("/res/lang.txt")); // load localization strings from file
        SplashCanvas splash = new SplashCanvas(); // show splash screen
        // SplashCanvas is built before this assignment, so its constructor still sees midlet
        // unset.
        midlet = this;
        display.setCurrent(splash);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // clear the references that could prevent garbage collection
        display = null;
        midlet = null;

        notifyDestroyed(); // notify the system that this MIDlet has been destroyed
    }
}
