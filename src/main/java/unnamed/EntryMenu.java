/*
 * Shows a form of labelled entry fields, each with a bold label line and a boxed line of text
 * beneath it. addField appends labels to items, and texts holds the entry strings by index in a
 * fixed array of 10, so setText must fill each slot before it is drawn or typed into. Digit keys
 * edit the selected entry, the keys grouped with the up and down codes move the selection with
 * wrap-around, and every handled key except the soft keys redraws.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EntryMenu extends MenuCanvas
{
    private Vector items;
    private String[] texts;
    private int selectedIndex;
    
    private int maxLength;

    public EntryMenu(String title)
    {
    	super(title);
    	items = new Vector();
    	texts = new String[10];
    	selectedIndex = 0;
    	maxLength = 4;
    }

    public final void showNotify()
    {
    	paintFrame();
    	graphics.clipRect(0, fontHeight + 5, width, height - 2 * fontHeight - 10);
    	drawMenu();
    }

    private void drawMenu()
    {
    	graphics.setColor(0xffffff);
    	graphics.fillRect(0, 0, width, height);
    	graphics.setColor(0x40af40);
    	// Each item uses two rows of fontHeight + 6 pixels: the label row, then the entry row,
    	// which gets its own inner box.
    	drawBorder(2, fontHeight + 6 + (fontHeight + 6) * (2 * selectedIndex), width - 5, 2 * fontHeight + 13);
    	graphics.setColor(0x93ea93);
    	// Example: with fontHeight 14, each row is 20 pixels high, so selected item 1 has its box
    	// starting near y = 14 + 8 + 40 = 62.
    	graphics.fillRect(4, fontHeight + 8 + (fontHeight + 6) * (2 * selectedIndex), width - 8, 2 * fontHeight + 11);
    	graphics.setColor(0x656565);
    	drawBorder(5, fontHeight + 6 + (fontHeight + 6) * (2 * selectedIndex + 1), width - 11, fontHeight + 4);
    	graphics.setColor(0x86b486);
    	graphics.fillRect(7, fontHeight + 8 + (fontHeight + 6) * (2 * selectedIndex + 1), width - 14, fontHeight + 2);
    	graphics.setColor(0);

    	for(int i = 0; i < items.size(); i = i + 1)
    	{
      	graphics.setFont(boldFont);
      	// Labels sit at y = fontHeight + 9 + 2(fontHeight + 6)i; the entry text sits one row
      	// lower.
      	graphics.drawString((String)items.elementAt(i), 9, fontHeight + 9 + 2 * (fontHeight + 6) * i, Graphics.TOP | Graphics.LEFT);
      	graphics.setFont(normalFont);
      	graphics.drawString(texts[i], 9, fontHeight + 9 + (fontHeight + 6) * (i * 2 + 1), Graphics.TOP | Graphics.LEFT);
    	}
    	
    	flushGraphics();
    }

    public final void addField(String label)
    {
    	items.addElement(label);
    }

    public final void setText(String text, int i)
    {
    	texts[i] = text;
    }

    public final String getText(int i)
    {
    	return texts[i];
    }

    public final void keyPressed(int i)
    {
    	switch(i)
    	{
    		case -6:
    		case -5:
    		case -21:
    			pressLeft();
    			return;
    		case -7:
    		case -11:
    		case -22:
    			pressRight();
    			return;
    		case -2:
    			selectedIndex++;
    			if(selectedIndex > items.size() - 1)selectedIndex = 0;
    			break;
    		case -1:
    			selectedIndex--;
    			if(selectedIndex < 0)selectedIndex = items.size() - 1;
    			break;
    		case KEY_NUM0: case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4:
    		case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
    			// digit keys append; a full entry starts over with the new digit
    			if(texts[selectedIndex].length() < maxLength)texts[selectedIndex] += (char)i;
    			else texts[selectedIndex] = "" + (char)i;
    			break;
    	}
    	drawMenu();
    }

}
