package app;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.EntryMenu;
import unnamed.ListMenu;
import unnamed.SliderMenu;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless host, the phone's files under
 * target/phone, and presses keys through the host.
 */
final class Phone
{
    /**
     * Soft keys and arrows use MicroEmulator's negative codes; STAR and POUND are the character
     * codes of '*' and '#'. Digit keys elsewhere are pressed as their character codes 48 to 57,
     * '0' to '9'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = 42, POUND = 35;
    private static File files;

    /** Starts the MIDlet once per test JVM and returns the phone's file system folder. */
    static synchronized File start() throws Exception
    {
        // Only the first call starts the MIDlet, so all test classes in one JVM share one running
        // app and one file system, and state carries from class to class.
        if(files == null)
        {
            File home = new File("target/phone").getAbsoluteFile();
            // Emptying the folder first means every JVM run starts with an empty phone file
            // system.
            delete(home);
            // Set before the host starts, because the host keeps its .microemulator folder under
            // user.home, as the path below shows.
            System.setProperty("user.home", home.getPath());
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "app.GrafShotMIDlet" });
            files = new File(home, ".microemulator/filesystem");
            // Callers then start from a known screen, the splash.
            waitFor(SplashCanvas.class);
        }
        return files;
    }

    static void delete(File f)
    {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // failed deletes are ignored.
        File list[] = f.listFiles();
        for(int i = 0; list != null && i < list.length; i++)
            delete(list[i]);
        f.delete();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return display().getCurrent();
    }

    /** Waits until the events queued so far have been handled. */
    static void sync() throws InterruptedException
    {
        // Two rounds: work queued while the first round's events ran is waited for by the second.
        for(int i = 0; i < 2; i++)
        {
            final CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(new Runnable()
            {
                public void run()
                {
                    done.countDown();
                }
            });
            // The result is ignored: after 10 seconds the test goes on rather than failing here.
            done.await(10, TimeUnit.SECONDS);
        }
    }

    static void press(int key) throws InterruptedException
    {
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
    }

    static void press(int... keys) throws InterruptedException
    {
        for(int key : keys)
            press(key);
    }

    static <T> T waitFor(Class<T> type) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for up to 10 seconds, then syncs so the new screen's pending events
        // have run before it is checked.
        while(!type.isInstance(current()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        sync();
        if(!type.isInstance(current()))
            throw new AssertionError("expected " + type.getSimpleName() + ", showing " + current());
        return type.cast(current());
    }

    /** Chooses the command with this label on the form shown. */
    static void command(String label) throws InterruptedException
    {
        // The first command whose label matches is taken; none matching fails the test.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for(int i = 0; i < commands.size(); i++)
        {
            Command c = ((CommandUI)commands.elementAt(i)).getCommand();
            if(c.getLabel().equals(label))
            {
                display().commandAction(c, current());
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** What the screen shows, as 0xRRGGBB pixels, once the canvas's cursor thread has drawn. */
    static int[] screen(int width, int height) throws Exception
    {
        // The paint must not race the cursor thread, so this waits until Bitmap's static thread is
        // unset or has ended.
        until("the cursor thread", () -> {
            Thread t = (Thread)field(Bitmap.class, null, "thread");
            return t == null || !t.isAlive();
        });
        Image image = Image.createImage(width, height);
        display().paint(image.getGraphics());
        int rgb[] = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        // Alpha is dropped so pixels compare as 0xRRGGBB.
        for(int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    /** Reads a field that the screens keep private, such as a cursor position. */
    static Object field(Class<?> type, Object of, String name) throws Exception
    {
        // Finds only fields declared in that class itself; of is null for a static field.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    static int intField(Class<?> type, Object of, String name) throws Exception
    {
        return ((Number)field(type, of, name)).intValue();
    }

    static void until(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before the deadline, so one met on the last poll still passes.
        while(!condition.met())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    interface Condition
    {
        boolean met() throws Exception;
    }

    /**
     * Holds a key until the condition is met, then releases it and waits for the thread it started.
     * It first waits for the thread of an earlier press to end, as a press that comes while that
     * thread is leaving its loop starts none.
     */
    static void hold(final int key, Condition condition, final Class<?> owner, final String thread) throws Exception
    {
        Condition ended = new Condition()
        {
            public boolean met() throws Exception
            {
                Thread t = (Thread)field(owner, null, thread);
                return t == null || !t.isAlive();
            }
        };
        // The order matters: the earlier thread must end before the press, and this press's thread
        // must end before the next hold, or the next press starts no thread.
        until("the last key's thread", ended);
        display().keyPressed(key);
        until("key " + key, condition);
        display().keyReleased(key);
        until("key release", ended);
        sync();
    }

    static boolean isMainMenu(Displayable d)
    {
        // The main menu is told apart from other lists by its first item, "New".
        return d instanceof ListMenu && "New".equals(((ListMenu)d).getItem(0));
    }

    /** Backs out of whatever is shown to the main menu. */
    static ListMenu mainMenu() throws Exception
    {
        // At most 10 steps back; if a list other than the main menu is showing then, it is still
        // returned.
        for(int i = 0; i < 10 && !isMainMenu(current()); i++)
        {
            Displayable d = current();
            // '0' leaves the canvas and a moving preview; '*' is checked before moving, as it
            // leaves slider editing.
            if(d instanceof Bitmap)
                press(48);
            else if(d instanceof SplashCanvas)
                press(FIRE);
            else if(d instanceof javax.microedition.lcdui.Form)
                command("Cancel");
            else if(d instanceof PixelBuffer && ((Boolean)field(PixelBuffer.class, d, "editing")).booleanValue())
                press(STAR);
            else if(d instanceof PixelBuffer && ((Boolean)field(PixelBuffer.class, d, "moving")).booleanValue())
                press(48);
            else
                press(RIGHT_SOFT);
            Thread.sleep(20);
            sync();
        }
        return waitFor(ListMenu.class);
    }

    /** Moves a list's cursor to the item and selects it. */
    static void choose(ListMenu menu, int index) throws Exception
    {
        while(menu.getSelectedIndex() != index)
            press(menu.getSelectedIndex() < index ? DOWN : UP);
        press(FIRE);
    }

    /** Types the values into an entry form's fields, starting each one over. */
    static void fill(EntryMenu form, int... values) throws Exception
    {
        for(int k = 0; k < values.length; k++)
        {
            // The value typed is that of the field selected, not the k-th, so values stay in field
            // order wherever the cursor starts.
            int field = intField(EntryMenu.class, form, "selectedIndex");
            // Zeros fill the field to four characters before the value's digits are typed.
            while(form.getText(field).length() < 4)
                press(48);
            String digits = String.valueOf(values[field]);
            for(int i = 0; i < digits.length(); i++)
                press(digits.charAt(i));
            press(DOWN);
        }
    }

    /** Sets a slider of a slider form with the 2/8 and 4/6 keys, held while far from the value. */
    static void slide(final SliderMenu form, final int index, final int value) throws Exception
    {
        while(intField(SliderMenu.class, form, "selectedIndex") != index)
        {
            // '8' steps down to the next slider.
            press(56);
            Thread.sleep(200);
        }
        while(form.getValue(index) != value)
        {
            final int before = form.getValue(index);
            // '6' raises and '4' lowers the value.
            int key = before < value ? 54 : 52;
            display().keyPressed(key);
            // Released once the value has moved and is at most half as far from the target: from 0
            // toward 100, anywhere from 50 to 150. An overshoot is corrected by the next round.
            until("slider", () -> form.getValue(index) != before && Math.abs(form.getValue(index) - value) <= Math.abs(before - value) / 2);
            display().keyReleased(key);
            Thread.sleep(200);
        }
        sync();
    }

    /** Sets a slider of the preview screen, in slider editing, with 1/3, 4/6 or 7/9. */
    static void edit(final PixelBuffer form, final int slider, final int value) throws Exception
    {
        while(form.getSliderValue(slider) != value)
        {
            final int before = form.getSliderValue(slider);
            // Slider 0 uses '1' to lower and '3' to raise, slider 1 '4' and '6', slider 2 '7' and
            // '9'.
            hold(49 + 3 * slider + (before < value ? 2 : 0), () -> form.getSliderValue(slider) != before
                && Math.abs(form.getSliderValue(slider) - value) <= Math.abs(before - value) / 2, PixelBuffer.class, "worker");
        }
    }

    /** Chooses an item of the Other menu, opened from the canvas with the down key. */
    static void other(int item) throws Exception
    {
        waitFor(Bitmap.class);
        press(DOWN);
        choose(waitFor(ListMenu.class), item);
    }

    /** A new white picture of the given size, made through the main menu. */
    static Bitmap newPicture(int width, int height) throws Exception
    {
        choose(mainMenu(), 0);
        fill(waitFor(EntryMenu.class), width, height);
        press(LEFT_SOFT);
        return waitFor(Bitmap.class);
    }

    static int cursorX() throws Exception
    {
        // The screen cursor plus the view's offset gives picture coordinates.
        return intField(Bitmap.class, null, "cursorX") + intField(Bitmap.class, null, "viewX");
    }

    static int cursorY() throws Exception
    {
        return intField(Bitmap.class, null, "cursorY") + intField(Bitmap.class, null, "viewY");
    }

    /** Moves the canvas's cursor one step at a time, diagonally while both coordinates differ. */
    static void moveTo(final int x, final int y) throws Exception
    {
        while(cursorX() != x || cursorY() != y)
        {
            final int oldX = cursorX(), oldY = cursorY();
            // Keypad directions: 1 2 3 up-left, up, up-right; 4 and 6 left and right; 7 8 9
            // down-left, down, down-right. From (0, 0) to (2, 1) this presses 9 once, then 6.
            int key = x > oldX ? (y > oldY ? 57 : y < oldY ? 51 : 54) : x < oldX ? (y > oldY ? 55 : y < oldY ? 49 : 52) : y > oldY ? 56 : 50;
            hold(key, new Condition()
            {
                public boolean met() throws Exception
                {
                    return cursorX() != oldX || cursorY() != oldY;
                }
            }, Bitmap.class, "thread");
        }
    }

    /** Chooses a tool in the Instruments list: the group, then its item. */
    static Bitmap tool(int group, int item) throws Exception
    {
        press(LEFT_SOFT);
        unnamed.CheckListMenu menu = waitFor(unnamed.CheckListMenu.class);
        while(menu.getSelectedGroup() != group || menu.getSelectedItem() != item)
        {
            // On the header of a collapsed group, which has item -1, FIRE opens it; otherwise the
            // cursor moves down.
            if(menu.getSelectedGroup() == group && menu.getSelectedItem() == -1 && !menu.expanded[group])
                press(FIRE);
            else
                press(DOWN);
        }
        press(FIRE);
        return waitFor(Bitmap.class);
    }

    /** Moves the cursor to each point and presses 5 there. */
    static void fiveAt(int... points) throws Exception
    {
        // Points come as x, y pairs.
        for(int i = 0; i < points.length; i += 2)
        {
            moveTo(points[i], points[i + 1]);
            press(53);
        }
    }

    /** The picture as rows of characters: '.' white, '#' the colour given, '?' anything else. */
    static String draw(Bitmap canvas, int color)
    {
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < canvas.pixels.length; i++)
        {
            int p = canvas.pixels[i];
            // -1 is opaque white; transparent 0 shows as '?' unless it is the colour given.
            b.append(p == -1 ? '.' : p == color ? '#' : '?');
            if(i % canvas.pixelWidth == canvas.pixelWidth - 1)
                b.append('\n');
        }
        return b.toString();
    }

    /** Sets the active colour's red, green and blue through the colour picker. */
    static void ink(int rgb) throws Exception
    {
        press(RIGHT_SOFT);
        ColorPickerCanvas picker = waitFor(ColorPickerCanvas.class);
        for(int bar = 0; bar < 3; bar++)
        {
            while(intField(ColorPickerCanvas.class, picker, "selectedBar") != bar)
                press(DOWN);
            // Bar 0 is red at shift 16, bar 1 green at 8, bar 2 blue at 0.
            int shift = 16 - 8 * bar;
            int now = intField(ColorPickerCanvas.class, null, "color") >> shift & 0xff;
            int want = rgb >> shift & 0xff;
            for(int i = Math.abs(want - now); i > 0; i--)
                display().keyRepeated(now < want ? 54 : 52);
            sync();
        }
        press(FIRE);
        waitFor(Bitmap.class);
    }

    /** Sets the active and the other colour, swapping with the up key between them. */
    static void colours(int active, int other) throws Exception
    {
        // The other colour is set first, so the up key's swap moves it out of the active place
        // before the active one is set.
        ink(other);
        press(UP);
        ink(active);
    }
}
