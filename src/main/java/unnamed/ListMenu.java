/*
 * Draws and drives a scrollable single-selection list on a MenuCanvas. Items live in parallel
 * Vectors, labels, thumbnails and enabled flags, which share one index, while extension icons pair
 * extensions with extImages. The cursor is selectedRow within the visible window plus
 * scrollOffset. keyPressed moves it, wraps at either end and redraws through drawAll, and the
 * select keys reach pressLeft only for enabled items.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu extends MenuCanvas
{

    public ListMenu(String title)
    {
        super(title);
        thumbnails = new Vector();
        labels = new Vector();
        extensions = new Vector();
        enabled = new Vector();
        extImages = new Vector();
    }

    protected final void showNotify()
    {
        paintFrame();
        // The clip leaves a band of fontHeight plus 5 pixels at the top and the bottom outside the
        // list area.
        graphics.setClip(0, fontHeight + 5, width, height - 2 * fontHeight - 10);
        graphics.setFont(normalFont);
        drawAll();
    }

    public final void drawAll()
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x40af40);
        // Rows are fontHeight*3/2 apart, starting one step down: with fontHeight 12 the step is 18
        // and the first row's text sits at y 22.
        drawBorder(2, (fontHeight * 3) / 2 * (selectedRow + 1) + 1, width - 5, fontHeight + 4);
        graphics.setColor(0x93ea93);
        graphics.fillRect(4, (fontHeight * 3) / 2 * (selectedRow + 1) + 3, width - 8, fontHeight + 2);
        graphics.setColor(0);
        int i = 0;
        for(int row = scrollOffset; row < visibleRows + scrollOffset; row++)
        {
            int xOffset = 0;
            // Once any icon is registered, thumbnails are no longer drawn, and the first extension
            // that the lower-cased label ends with picks the icon.
            if(hasExtImages)
                for(int n = 0; n < extensions.size(); n++)
                {
                    if(!labels.elementAt(row).toString().toLowerCase().endsWith(extensions.elementAt(n).toString()))
                        continue;
                    xOffset = ((Image)extImages.elementAt(n)).getWidth();
                    graphics.drawImage((Image)extImages.elementAt(n), 7, (fontHeight * 3) / 2 * (i + 1) + 4 + (fontHeight - xOffset) / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            else
            if(row < thumbnails.size() && thumbnails.elementAt(row) != null)
            {
                xOffset = ((Image)thumbnails.elementAt(row)).getWidth();
                graphics.drawImage((Image)thumbnails.elementAt(row), 7, (fontHeight * 3) / 2 * (i + 1) + 4 + (fontHeight - xOffset) / 2, Graphics.TOP | Graphics.LEFT);
            }
            // Disabled rows are drawn grey and cannot be activated.
            if(((Boolean)enabled.elementAt(row)).booleanValue())
                graphics.setColor(0);
            else
                graphics.setColor(0x888888);
            graphics.drawString((String)labels.elementAt(row), 13 + xOffset, (fontHeight * 3) / 2 * (i + 1) + 4, Graphics.TOP | Graphics.LEFT);
            i++;
        }

        flushGraphics();
    }

    public final void addItem(String label, Image image)
    {
        labels.addElement(label);
        thumbnails.addElement(image);
        enabled.addElement(new Boolean(true));
        // Counts the rows that fit between the bars, capped at the item count. Example: height 320
        // and fontHeight 12 give (320-24-8)/18 = 16.
        visibleRows = (height - 2 * fontHeight - 4 - 4) / ((fontHeight * 3) / 2);
        if(labels.size() < visibleRows)
            visibleRows = labels.size();
    }

    public final void insertItem(String label, Image image, int position)
    {
        labels.insertElementAt(label, position);
        thumbnails.insertElementAt(null, position);
        enabled.insertElementAt(new Boolean(true), position);
        visibleRows = (height - 2 * fontHeight - 4 - 4) / ((fontHeight * 3) / 2);
        if(labels.size() < visibleRows)
            visibleRows = labels.size();
    }

    public final void clear()
    {
        // The cursor is reset along with the items so that no old index points into the emptied
        // vectors; the icons are kept.
        selectedRow = 0;
        visibleRows = 0;
        scrollOffset = 0;
        thumbnails.removeAllElements();
        labels.removeAllElements();
        enabled.removeAllElements();
    }

    public final void setItemEnabled(boolean show, int index)
    {
        // Replaces the flag by removing it and reinserting at the same index, so the other items
        // keep their positions.
        enabled.removeElementAt(index);
        enabled.insertElementAt(new Boolean(show), index);
    }

    public final void addIcon(String ext, Image img)
    {
        extensions.addElement(ext);
        extImages.addElement(img);
        hasExtImages = true;
    }

    public final int getSelectedIndex()
    {
        // The absolute item index is the window row plus the scroll offset.
        return selectedRow + scrollOffset;
    }

    public final String getItem(int row)
    {
        return (String)labels.elementAt(row);
    }

    private Vector thumbnails;
    private Vector labels;
    private Vector extensions;
    private Vector enabled;
    private Vector extImages;
    private int selectedRow;
    private int scrollOffset;
    private int visibleRows;
    private boolean hasExtImages;

    public final void keyPressed(int keyCode)
    {
        switch(keyCode)
        {
        case -21: 
        case -6: 
        case -5: 
        case KEY_NUM5: 
            // The select keys, number key 5 among them, act only when the list is non-empty and
            // the current item is enabled.
            if(!enabled.isEmpty() && ((Boolean)enabled.elementAt(getSelectedIndex())).booleanValue())
                pressLeft();
            return;

        case -22: 
        case -11: 
        case -7: 
            pressRight();
            return;

        case -1: 
        case KEY_NUM2: 
            // Moving up onto row 0 while scrolled instead keeps the cursor on row 1 and scrolls,
            // leaving one row of context above.
            selectedRow--;
            if(selectedRow == 0 && scrollOffset != 0)
            {
                selectedRow++;
                scrollOffset--;
            }
            break;

        case -2: 
        case KEY_NUM8: 
            selectedRow++;
            // Moving down keeps the cursor off the last window row by scrolling, unless that row
            // holds the final item.
            if(selectedRow == visibleRows - 1 && selectedRow != labels.size() - scrollOffset - 1)
            {
                selectedRow--;
                scrollOffset++;
            }
            break;
        }
        // Moving past the last item wraps to the top.
        if(scrollOffset + selectedRow > labels.size() - 1)
        {
            selectedRow = 0;
            scrollOffset = 0;
        }
        // Moving above the first item wraps to the end: with 20 items and 16 visible rows the
        // cursor goes to row 15 with offset 4, which is item 19.
        if(selectedRow < 0)
        {
            selectedRow = visibleRows - 1;
            scrollOffset = labels.size() - visibleRows;
        }
        drawAll();
    }

    public final void keyRepeated(int keyCode)
    {
        // A held key repeats the same move.
        keyPressed(keyCode);
    }
}
