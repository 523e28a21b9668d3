/*
 * Checks what the app shows from its start: the splash, the main menu's items and soft keys before
 * any picture exists, the New form, Cancel on it, and the scrolling About text. The class setup
 * records the first displayable and a 176 x 220 screen capture before any test presses a key. This
 * lets the splash test check them whatever runs first. Name order keeps the New test after the
 * tests that expect no picture.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.EntryMenu;
import unnamed.ListMenu;
import unnamed.TextMenu;

// By name: the start runs before New makes the first picture.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    private static Displayable first;
    private static int splash[];

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        first = Phone.current();
        splash = Phone.screen(176, 220);
    }

    @Test
    public void firstTheSplashThenAKeyShowsTheMainMenuWithSaveGreyed() throws Exception
    {
        assertTrue(first instanceof SplashCanvas);
        int dark = 0;
        for(int i = 0; i < splash.length; i++)
            if(splash[i] != 0xffffff)
                dark++;
        assertTrue("title and prompt drawn", dark > 50);
        ListMenu menu = Phone.mainMenu();
        String items[] = { "New", "Open", "Save", "About", "Exit" };
        for(int i = 0; i < items.length; i++)
            assertEquals(items[i], menu.getItem(i));
        assertEquals("Select", menu.leftLabel);
        assertNull("no Back without a picture", menu.rightLabel);
        Phone.choose(menu, 2);
        assertSame("Save greyed", menu, Phone.current());
    }

    @Test
    public void newMakesAWhitePictureOfTheSizeWholeSelected() throws Exception
    {
        Phone.choose(Phone.mainMenu(), 0);
        EntryMenu form = Phone.waitFor(EntryMenu.class);
        assertEquals("176", form.getText(0));
        assertEquals("220", form.getText(1));
        // Width 7 and height 0 are typed; the height is raised to 1, giving one row of seven
        // cells.
        Phone.fill(form, 7, 0);
        Phone.press(Phone.LEFT_SOFT);
        Bitmap canvas = Phone.waitFor(Bitmap.class);
        assertEquals(7, canvas.pixelWidth);
        assertEquals("a size of 0 becomes 1", 1, canvas.pixelHeight);
        for(int i = 0; i < 7; i++)
        {
            // Each cell starts opaque white and selected.
            assertEquals(0xffffffff, canvas.pixels[i]);
            assertTrue(canvas.selection[i]);
        }
        // Key code 48 is the 0 key; it opens a menu that, now that a picture exists, offers Back
        // to the same canvas.
        Phone.press(48);
        ListMenu menu = Phone.waitFor(ListMenu.class);
        assertEquals("Back", menu.rightLabel);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(canvas, Phone.waitFor(Bitmap.class));
    }

    @Test
    public void cancelOnTheNewFormReturnsToTheMainMenu() throws Exception
    {
        Phone.choose(Phone.mainMenu(), 0);
        Phone.waitFor(EntryMenu.class);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.isMainMenu(Phone.current()));
    }

    @Test
    public void aboutShowsTheTextScrollsAndGoesBack() throws Exception
    {
        Phone.choose(Phone.mainMenu(), 3);
        Phone.waitFor(TextMenu.class);
        int page[] = Phone.screen(176, 220);
        // Code 56, the 8 key, must change the page, and 50, the 2 key, must restore it exactly.
        Phone.press(56);
        assertFalse("8 scrolls", java.util.Arrays.equals(page, Phone.screen(176, 220)));
        Phone.press(50);
        assertArrayEquals("2 scrolls back", page, Phone.screen(176, 220));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.isMainMenu(Phone.current()));
    }
}
