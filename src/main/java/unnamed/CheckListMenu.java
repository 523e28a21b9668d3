package unnamed;

/**
 * Collapsible list: entries[g][0] is a group title and the other elements are its items, shown
 * only while expanded[g] is true.
 */
public final class CheckListMenu extends MenuCanvas
{
    public String[][] entries;
    public boolean[] expanded;
    public int cursorOffset;
    private int scrollOffset;
    private int visibleRows;

    public CheckListMenu(String s)
    {
    	super(s);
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
    	// i counts every logical row from the top, k counts rows actually drawn after skipping the
    	// first scrollOffset.
    	int i = 0;
    	int k = 0;
    	graphics.setColor(0xffffff);
    	graphics.fillRect(0, 0, width, height);
    	graphics.setColor(0);
    	for(int l = 0; l < entries.length; l = l + 1)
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
    			graphics.drawString(entries[l][0], 8 + fontHeight, 3 * fontHeight / 2 * k + 3 * fontHeight / 2 + 4, 20);
    			// Marker sits left of the title, an 8-pixel box centred vertically in the line.
    			int i1 = (fontHeight - 8) / 2 + 3;
    			boolean flag = expanded[l];
    			int k1 = 3 * fontHeight / 2 * k + 3 * fontHeight / 2 + (fontHeight - 8) / 2 + 4;
    			int l1 = i1;
    			// expand/collapse marker: minus when expanded, plus when collapsed
    			graphics.drawRoundRect(l1, k1, 8, 8, 4, 4);
    			graphics.drawLine(l1 + 2, k1 + 4, l1 + 6, k1 + 4);
    			if(!flag)graphics.drawLine(l1 + 4, k1 + 2, l1 + 4, k1 + 6);
    		}
    		if(expanded[l])
    		{
    			graphics.setFont(normalFont);
    			// Leaves the last visible row free while listing items.
    			for(int j1 = 1; j1 < entries[l].length && k < visibleRows - 1; j1++)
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
    					graphics.drawString(entries[l][j1], 8 + fontHeight, 3 * fontHeight / 2 * k + 3 * fontHeight / 2 + 4, 20);
    			}
    		}
    		if(i >= scrollOffset)
    			k++;
    		i++;
    	}
    	
    	flushGraphics();
    }

    /**
     * Walks rows in the same order as drawing to find the group holding the absolute row
     * cursorOffset + scrollOffset; falls back to 0.
     */
    public final int getSelectedGroup()
    {
    	int i = 0;
    	int k = 0;
    	for(int j = 0; j < entries.length; j = j + 1)
    	{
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

    /**
     * Returns the item index inside its group, or -1 when the cursor is on a group title.
     */
    public final int getSelectedItem()
    {
    	int i = 0;
    	int k = 0;
    	for(int j = 0; j < entries.length; j = j + 1)
    	{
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

    public final void keyPressed(int i)
    {
    	// number of rows currently shown (group headers plus items of expanded groups)
    	int j = 0;
    	for(int k = 0; k < entries.length; k = k + 1)
    	{
    		if(expanded[k])
    			for(int l = 1; l < entries[k].length; l++)
    				j++;
    		j++;
    	}

    	// Select on an item calls pressLeft; on a group title it toggles that group open or closed.
    	switch (i) {
			case -21:
			case -6:
			case -5:
			case 53:
				int i1 = 0;
				int j1 = cursorOffset + scrollOffset;
				int k1 = 0;
				for(int l1 = 0; l1 < entries.length; l1 = l1 + 1)
				{
					if(k1 == j1)
					{
						i1 = -1;
						break;
					}
					if(expanded[l1])
						for(int i2 = 1; i2 < entries[l1].length; i2++)
						{
							k1++;
							if(k1 == j1)
							{
								i1 = i2 - 1;
								break;
							}
						}
					k1++;
				}
				
				if(i1 != -1)
				{
					pressLeft();
					return;
				}

				int j2 = 0;
				int k = cursorOffset + scrollOffset;
				int l2 = 0;
				for(int i3 = 0; i3 < entries.length; i3 = i3 + 1)
				{
					if(l2 == k)
					{
						j2 = i3;
						break;
					}
					if(expanded[i3])
						for(int j3 = 1; j3 < entries[i3].length; j3++)
						{
							l2++;
							if(l2 == k)
							{
								j2 = i3;
								break;
							}
						}
					l2++;
				}
				
				expanded[j2] = !expanded[j2];
				break;
			default:
				break;
			case -22:
			case -7:
			case -11:
				pressRight();
				return;
			case -2:
			case 56: // '8'
				cursorOffset++;
				// Moving onto the last visible row scrolls instead, unless that row is the last
				// one in the list.
				if(cursorOffset == visibleRows - 1 && cursorOffset != j - scrollOffset - 1)
				{
					cursorOffset--;
					scrollOffset++;
				}
				break;
			case -1:
			case 50: // '2'
				cursorOffset--;
				// Moving onto the first row scrolls back while earlier rows are hidden.
				if(cursorOffset == 0 && scrollOffset != 0)
				{
					cursorOffset++;
					scrollOffset--;
				}
				break;
		}

    	// Past the end wraps to the top.
    	if(cursorOffset + scrollOffset > j - 1)
    	{
    		cursorOffset = 0;
    		scrollOffset = 0;
    	}
    	// Above the top wraps to the end, scrolled so the last row sits at the bottom when the
    	// list is longer than the screen.
    	if(cursorOffset < 0)
    		if(j > visibleRows)
    		{
    			cursorOffset = visibleRows - 1;
    			scrollOffset = j - visibleRows;
    		}
    		else
    		{
    			cursorOffset = j - 1;
    			scrollOffset = 0;
    		}
    	drawMenu();
    }

    public final void keyRepeated(int i)
    {
    	keyPressed(i);
    }
}
