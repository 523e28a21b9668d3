/*
 * Shows groups of strings as a collapsible checklist: entries[g][0] is a group title and
 * entries[g][1..] are its items, which are shown only while expanded[g] is true. The shown rows
 * form one flat sequence, with each title followed by its items if the group is expanded.
 * cursorOffset is the cursor's place inside the window and scrollOffset is the first row shown, so
 * the selected flat row is their sum. getSelectedGroup and getSelectedItem map that row back to a
 * group and an item, and keyPressed moves the cursor, toggles groups, and redraws. Both public
 * arrays must be set, with equal lengths, before the first paint or key press.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckListMenu extends MenuCanvas
{
    public String[][] entries;
    public boolean[] expanded;
    public int cursorOffset;
    private int scrollOffset;
    private int visibleRows;

    public CheckListMenu(String title)
    {
    	super(title);
    	// Rows fit between header and footer, each 3*fontHeight/2 high.
    	visibleRows = (height - 2 * fontHeight - 8) / (3 * fontHeight / 2);
    }

    protected final void showNotify()
    {
    	paintFrame();
    	graphics.clipRect(0, fontHeight + 5, width, height - 2 * fontHeight - 10);
    	drawMenu();
    }

    private void drawMenu()
    {
    	// i counts flat rows from the top, while k counts only rows at or after scrollOffset,
    	// which are the ones actually drawn.
    	int i = 0;
    	int k = 0;
    	graphics.setColor(0xffffff);
    	graphics.fillRect(0, 0, width, height);
    	graphics.setColor(0);
    	for(int group = 0; group < entries.length; group = group + 1)
    	{
    		if(k >= visibleRows)
    			break;
    		graphics.setFont(boldFont);
    		if(i == cursorOffset)
    		{
    			graphics.setColor(0x40af40);
    			drawBorder(2, 3 * fontHeight / 2 * (i + 1) + 1, width - 5, fontHeight + 4);
    			graphics.setColor(0x93ea93);
    			graphics.fillRect(4, 3 * fontHeight / 2 * (cursorOffset + 1) + 3, width - 8, fontHeight + 2);
    			graphics.setColor(0);
    		}
    		if(i >= scrollOffset)
    		{
    			// Row k is drawn at y = 3*fontHeight/2*(k+1)+4, so drawing starts one row below
    			// the top.
    			graphics.drawString(entries[group][0], 8 + fontHeight, 3 * fontHeight / 2 * k + 3 * fontHeight / 2 + 4, Graphics.TOP | Graphics.LEFT);
    			// The 8-pixel marker is centred in the row height; with fontHeight 16 it sits at x
    			// = 7.
    			int markerX = (fontHeight - 8) / 2 + 3;
    			int markerY = 3 * fontHeight / 2 * k + 3 * fontHeight / 2 + (fontHeight - 8) / 2 + 4;
    			// expand/collapse marker: minus when expanded, plus when collapsed
    			graphics.drawRoundRect(markerX, markerY, 8, 8, 4, 4);
    			graphics.drawLine(markerX + 2, markerY + 4, markerX + 6, markerY + 4);
    			if(!expanded[group])graphics.drawLine(markerX + 4, markerY + 2, markerX + 4, markerY + 6);
    		}
    		if(expanded[group])
    		{
    			graphics.setFont(normalFont);
    			// Stopping at visibleRows - 1 keeps the item rows inside the window, because the
    			// title's own row is counted after this loop.
    			for(int item = 1; item < entries[group].length && k < visibleRows - 1; item++)
    			{
    				if(i >= scrollOffset)
    					k++;
    				i++;
    				if(i == cursorOffset)
    				{
    					graphics.setColor(0x40af40);
    					drawBorder(2, 3 * fontHeight / 2 * (i + 1) + 1, width - 5, fontHeight + 4);
    					graphics.setColor(0x93ea93);
    					graphics.fillRect(4, 3 * fontHeight / 2 * (cursorOffset + 1) + 3, width - 8, fontHeight + 2);
    					graphics.setColor(0);
    				}
    				if(i >= scrollOffset)
    					graphics.drawString(entries[group][item], 8 + fontHeight, 3 * fontHeight / 2 * k + 3 * fontHeight / 2 + 4, Graphics.TOP | Graphics.LEFT);
    			}
    		}
    		if(i >= scrollOffset)
    			k++;
    		i++;
    	}
    	
    	flushGraphics();
    }

    public final int getSelectedGroup()
    {
    	int i = 0;
    	int k = 0;
    	for(int j = 0; j < entries.length; j = j + 1)
    	{
    		// Walks the rows in the same order as drawMenu until the counter reaches the selected
    		// flat row, whether that row is a title or one of its items. If nothing matches, the
    		// result stays 0.
    		if(i == cursorOffset + scrollOffset)
    		{
    			k = j;
    			break;
    		}
    		if(expanded[j])
    			for(int l = 1; l < entries[j].length; l++)
    			{
    				i++;
    				if(i == cursorOffset + scrollOffset)
    				{
    					k = j;
    					break;
    				}
    			}
    		i++;
    	}
    	
    	return k;
    }

    public final int getSelectedItem()
    {
    	int i = 0;
    	int k = 0;
    	for(int j = 0; j < entries.length; j = j + 1)
    	{
    		// A title row yields -1, and an item row yields its zero-based index within the group.
    		// Example: group 0 is expanded with two items and the selected row is 2; l = 2 brings
    		// i to 2, so the result is 1. Once the inner break fires, i only grows, so no later
    		// row can replace the result.
    		if(i == cursorOffset + scrollOffset)
    		{
    			k = -1;
    			break;
    		}
    		if(expanded[j])
    			for(int l = 1; l < entries[j].length; l++)
    			{
    				i++;
    				if(i == cursorOffset + scrollOffset)
    				{
    					k = l - 1;
    					break;
    				}
    			}
    		i++;
    	}
    	
    	return k;
    }

    public final void keyPressed(int keyCode)
    {
    	// number of rows currently shown (group headers plus items of expanded groups)
    	int rowCount = 0;
    	// A collapsed group counts as one row, and an expanded group adds one row per item.
    	for(int k = 0; k < entries.length; k = k + 1)
    	{
    		if(expanded[k])
    			for(int l = 1; l < entries[k].length; l++)
    				rowCount++;
    		rowCount++;
    	}

    	// Select on an item calls pressLeft; on a group title it toggles that group open or closed.
    	switch (keyCode) {
			case -21:
			case -6:
			case -5:
			case KEY_NUM5:
				// item starts at 0, so if no row matches, the press is treated like an item and
				// calls pressLeft.
				int item = 0;
				int cursorRow = cursorOffset + scrollOffset;
				int itemRow = 0;
				for(int group = 0; group < entries.length; group = group + 1)
				{
					if(itemRow == cursorRow)
					{
						item = -1;
						break;
					}
					if(expanded[group])
						for(int n = 1; n < entries[group].length; n++)
						{
							itemRow++;
							if(itemRow == cursorRow)
							{
								item = n - 1;
								break;
							}
						}
					itemRow++;
				}
				
				if(item != -1)
				{
					pressLeft();
					return;
				}

				int selectedGroup = 0;
				int groupRow = 0;
				for(int g = 0; g < entries.length; g = g + 1)
				{
					if(groupRow == cursorRow)
					{
						selectedGroup = g;
						break;
					}
					if(expanded[g])
						for(int n = 1; n < entries[g].length; n++)
						{
							groupRow++;
							if(groupRow == cursorRow)
							{
								selectedGroup = g;
								break;
							}
						}
					groupRow++;
				}
				
				// Selecting a title row flips that group; the next drawMenu shows or hides its
				// items.
				expanded[selectedGroup] = !expanded[selectedGroup];
				break;
			default:
				break;
			case -22:
			case -7:
			case -11:
				pressRight();
				return;
			case -2:
			case KEY_NUM8:
				cursorOffset++;
				// Moving down into the last window slot scrolls instead, unless that row is the
				// final row. Example: with visibleRows 11 and rowCount 20, cursor 9 becomes 10,
				// which equals 10 and is not 19, so the cursor stays at 9 and scrollOffset becomes
				// 1.
				if(cursorOffset == visibleRows - 1 && cursorOffset != rowCount - scrollOffset - 1)
				{
					cursorOffset--;
					scrollOffset++;
				}
				break;
			case -1:
			case KEY_NUM2:
				cursorOffset--;
				// Moving up onto slot 0 while scrolled shifts the window up one row and keeps the
				// cursor on slot 1.
				if(cursorOffset == 0 && scrollOffset != 0)
				{
					cursorOffset++;
					scrollOffset--;
				}
				break;
		}

    	// Going past the last row wraps to the top.
    	if(cursorOffset + scrollOffset > rowCount - 1)
    	{
    		cursorOffset = 0;
    		scrollOffset = 0;
    	}
    	// Going above the first row wraps to the last row. With rowCount 20 and visibleRows 11,
    	// the cursor becomes 10 and scrollOffset becomes 9, so the last row sits at the bottom of
    	// the window.
    	if(cursorOffset < 0)
    		if(rowCount > visibleRows)
    		{
    			cursorOffset = visibleRows - 1;
    			scrollOffset = rowCount - visibleRows;
    		}
    		else
    		{
    			cursorOffset = rowCount - 1;
    			scrollOffset = 0;
    		}
    	drawMenu();
    }

    public final void keyRepeated(int keyCode)
    {
    	// A held key repeats the same action as a single press.
    	keyPressed(keyCode);
    }
}
