/*
 * Checks the rectangular and elliptical selection tools and the selection menu (items 0 to 4: cut,
 * copy, paste, clear, clear buffer) through the Phone harness. A test makes a picture and presses
 * five at two cells to set the selection. It then opens the menu with the pound key and waits for
 * the canvas or the paste screen before asserting. Selections are read from the Bitmap's selection
 * flags by selected(), and pixels through Phone.draw against black; both are compared with row
 * strings from DrawTest.rows. The copy buffer outlives a picture, so the greyed-items test first
 * empties it.
 */
package app;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ListMenu;

public class SelectTest
{
    static final int BLACK = 0xff000000;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    /** Which cells are selected: '#' selected, '.' not. */
    static String selected(Bitmap canvas)
    {
        // A newline follows the last cell of each row, so a 7 x 5 picture gives five lines of
        // seven marks.
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < canvas.selection.length; i++)
        {
            b.append(canvas.selection[i] ? '#' : '.');
            if(i % canvas.pixelWidth == canvas.pixelWidth - 1)
                b.append('\n');
        }
        return b.toString();
    }

    /** # with a selection tool, then the item of the selection menu. */
    static void selectionMenu(int item) throws Exception
    {
        Phone.press(Phone.POUND);
        Phone.choose(Phone.waitFor(ListMenu.class), item);
    }

    /** A 7x5 picture with a black 2x2 block at (1, 1), the rectangular selection tool chosen. */
    static Bitmap block() throws Exception
    {
        Bitmap canvas = Phone.newPicture(7, 5);
        // Indices 8, 9, 15 and 16 of a 7-wide picture are cells (1,1), (2,1), (1,2) and (2,2).
        for(int i : new int[] { 8, 9, 15, 16 })
            canvas.pixels[i] = BLACK;
        Phone.tool(1, 0);
        return canvas;
    }

    @Test
    public void rectangularSelectionTakesTheBoxBetweenTwoPressesAndAThirdSelectsAll() throws Exception
    {
        Bitmap canvas = Phone.newPicture(7, 5);
        Phone.tool(1, 0);
        // Presses at (4,3) then (2,1) select columns 2 to 4 and rows 1 to 3 inclusive, so the
        // corners may come in either order.
        Phone.fiveAt(4, 3, 2, 1);
        assertEquals(DrawTest.rows(".......", "..###..", "..###..", "..###..", "......."), selected(canvas));
        int screen[] = Phone.screen(176, 220);
        // The outline lies one screen pixel outside the cells, over the white column 1.
        for(int y = 7; y <= 10; y++)
            assertEquals("outline", 0, screen[7 + y * 176]);
        Phone.fiveAt(0, 0);
        // A third press selects all 7 x 5 = 35 cells.
        assertEquals(35, selected(canvas).replace("\n", "").replace(".", "").length());
    }

    @Test
    public void ellipticalSelectionTakesTheCellsInsideTheEllipse() throws Exception
    {
        Bitmap canvas = Phone.newPicture(7, 5);
        Phone.tool(1, 1);
        // Opposite corners (0,0) and (6,4) bound a 7 x 5 ellipse; the second pair makes it four
        // rows tall.
        Phone.fiveAt(0, 0, 6, 4);
        assertEquals(DrawTest.rows("...#...", ".#####.", "#######", ".#####.", "...#..."), selected(canvas));
        Phone.fiveAt(0, 0, 6, 3);
        assertEquals("four rows tall, centred between rows 1 and 2", DrawTest.rows("...#...", ".#####.", ".#####.", "...#...", "......."), selected(canvas));
    }

    @Test
    public void cutThenPasteMovedLeavesTheOldPlaceTransparent() throws Exception
    {
        Bitmap canvas = block();
        Phone.fiveAt(1, 1, 2, 2);
        selectionMenu(0);
        Phone.waitFor(Bitmap.class);
        // The OR is 0 only when both cut cells are 0.
        assertEquals(0, canvas.pixels[8] | canvas.pixels[16]);
        selectionMenu(2);
        Phone.waitFor(PasteCanvas.class);
        // Keys 6, 6 and 8 move the pasted block, and fire places it two cells right and one down,
        // at (3,2); the '?' marks stand where the cut block was.
        Phone.press(54, 54, 56);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Bitmap.class);
        assertEquals(DrawTest.rows(".......", ".??....", ".??##..", "...##..", "......."), Phone.draw(canvas, BLACK));
        assertEquals(0, canvas.pixels[8] | canvas.pixels[16]);
    }

    @Test
    public void copyThenBackOutOfPasteChangesNothing() throws Exception
    {
        Bitmap canvas = block();
        Phone.fiveAt(1, 1, 2, 2);
        // Kept before copying so the backed-out paste can be shown to leave every pixel as it was.
        int before[] = canvas.pixels.clone();
        selectionMenu(1);
        Phone.waitFor(Bitmap.class);
        selectionMenu(2);
        Phone.waitFor(PasteCanvas.class);
        Phone.press(54, 56);
        // The right soft key leaves the paste screen after moving and returns to the same canvas.
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(canvas, Phone.waitFor(Bitmap.class));
        assertArrayEquals(before, canvas.pixels);
    }

    @Test
    public void copyLeavesCellsOutsideTheSelectionTransparentAndANewPicturePastesAt00() throws Exception
    {
        Bitmap canvas = Phone.newPicture(7, 5);
        java.util.Arrays.fill(canvas.pixels, BLACK);
        Phone.tool(1, 1);
        Phone.fiveAt(0, 0, 6, 4);
        selectionMenu(1);
        // The copy holds the whole picture under an elliptical selection, and the new picture is
        // blank. The rectangular tool is chosen so that pound opens the selection menu. Pressing 5
        // places the paste unmoved at (0,0). Only the ellipse cells come out black, so the corners
        // outside the old selection were copied as transparent.
        canvas = Phone.newPicture(7, 5);
        Phone.tool(1, 0);
        selectionMenu(2);
        Phone.waitFor(PasteCanvas.class);
        Phone.press(53);
        Phone.waitFor(Bitmap.class);
        assertEquals(DrawTest.rows("...#...", ".#####.", "#######", ".#####.", "...#..."), Phone.draw(canvas, BLACK));
    }

    @Test
    public void clearMakesTheSelectedPixelsTransparent() throws Exception
    {
        Bitmap canvas = block();
        // The box (2,2) to (3,3) holds only one black cell, 16; clearing turns all four selected
        // cells into '?' in the draw map.
        Phone.fiveAt(2, 2, 3, 3);
        selectionMenu(3);
        Phone.waitFor(Bitmap.class);
        assertEquals(DrawTest.rows(".......", ".##....", ".#??...", "..??...", "......."), Phone.draw(canvas, BLACK));
        assertEquals(0, canvas.pixels[16] | canvas.pixels[17]);
    }

    @Test
    public void pasteAndClearBufferCannotBeChosenWhileTheBufferIsEmpty() throws Exception
    {
        block();
        Phone.press(Phone.POUND);
        ListMenu menu = Phone.waitFor(ListMenu.class);
        // Item 4 empties the buffer; when it held something the app returns to the canvas,
        // otherwise the greyed item leaves the menu up.
        Phone.choose(menu, 4);
        if(Phone.current() instanceof Bitmap)
        {
            // The buffer held something: it is empty now.
            Phone.press(Phone.POUND);
            Phone.waitFor(ListMenu.class);
        }
        // The first menu object is reused, so the assertions hold only if pound shows that same
        // menu again.
        Phone.choose(menu, 2);
        assertSame("Paste greyed", menu, Phone.current());
        Phone.choose(menu, 4);
        assertSame("Clear buffer greyed", menu, Phone.current());
        // Copying fills the buffer, after which paste opens the paste screen.
        Phone.choose(menu, 1);
        Phone.waitFor(Bitmap.class);
        selectionMenu(2);
        Phone.waitFor(PasteCanvas.class);
    }
}
