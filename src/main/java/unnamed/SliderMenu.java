/*
 * Shows a list of labelled sliders, each with its label, bar, minimum, maximum, value, and a flag
 * for whether to show the number. These are kept in parallel arrays that addSlider grows together,
 * one element per call, so they stay the same length. keyPressed changes the selection and then
 * starts a thread that runs run(). run() steps the selected value with the left/right codes and
 * redraws, repeating faster while the key is held, until keyReleased clears keyCode or a newer
 * press replaces the thread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SliderMenu extends MenuCanvas implements Runnable
{
    private String[] labels;
    private boolean[] showValue;
  
    private int[] maxValues = new int[0];
    private int[] minValues = new int[0];
    private int[] values;

    private int selectedIndex;

    private int keyCode;
    private long delay;
    private Thread thread;

    public SliderMenu(String title)
    {
    	super(title);
    	labels = new String[0];
        values = new int[0];
        showValue = new boolean[0];
    }

    public final void showNotify()
    {
    	paintFrame();
      graphics.setClip(0, fontHeight + 5, width, height - 2 * fontHeight - 10);
      drawMenu();
    }

    public final int getValue(int i)
    {
    	return values[i];
    }

    public final void addSlider(String label, int min, int max, boolean valueShown, int value)
    {
        // Each array is copied into a new array one longer, and the new slider's value is placed
        // in the last slot. The same index therefore refers to the same slider across all five
        // arrays.
        int[] arrayMax = new int[maxValues.length + 1];
        System.arraycopy(maxValues, 0, arrayMax, 0, maxValues.length);
        arrayMax[maxValues.length] = max;
        maxValues = arrayMax;
        System.gc();
        
        int[] arrayMin = new int[minValues.length + 1];
        System.arraycopy(minValues, 0, arrayMin, 0, minValues.length);
        arrayMin[minValues.length] = min;
        minValues = arrayMin;
        System.gc();

    	String[] arrayLabel = new String[labels.length + 1];
        System.arraycopy(labels, 0, arrayLabel, 0, labels.length);
        arrayLabel[labels.length] = label;
        labels = arrayLabel;
    	System.gc();

        boolean[] arrayShowValue = new boolean[showValue.length + 1];
        System.arraycopy(showValue, 0, arrayShowValue, 0, showValue.length);
        arrayShowValue[showValue.length] = valueShown;
        showValue = arrayShowValue;
        System.gc();
        
        int[] arrayValue = new int[values.length + 1];
        System.arraycopy(values, 0, arrayValue, 0, values.length);
        arrayValue[values.length] = value;
        values = arrayValue;
        System.gc();
    }
  
    public final void setValue(int idx, int value)
    {
    	values[idx] = value;
    }
  
    private void drawMenu()
    {
    	graphics.setColor(0xffffff);
    	graphics.fillRect(0, 0, width, height);
    	graphics.setColor(0x40af40);
    	// Each item takes two rows of 3*fontHeight/2 pixels: odd rows hold the label, even rows
    	// the bar, so the highlight starts at row 2*index+1.
    	drawBorder(2, 3 * fontHeight / 2 * (2 * selectedIndex + 1) + 1, width - 5, 2 * fontHeight + 8);
    	graphics.setColor(0x93ea93);
    	graphics.fillRect(4, 3 * fontHeight / 2 * (2 * selectedIndex + 1) + 3, width - 8, 2 * fontHeight + 6);

    	for(int i = 0; i < labels.length; i = i + 1)
    	{
      	graphics.setColor(0);
      	if(i == selectedIndex)graphics.setFont(boldFont);
      	else graphics.setFont(normalFont);
      	// When showValue is set, the number is appended directly to the label, so "Level " with
      	// value 7 gives "Level 7".
      	graphics.drawString(showValue[i]?labels[i] + values[i]:labels[i], 13, 3 * fontHeight / 2 * (i * 2 + 1) + 4, Graphics.TOP | Graphics.LEFT);
      	drawBorder(13, 3 * fontHeight / 2 * (i * 2 + 2) + 2, width - 26, fontHeight / 2 + 2);
      	graphics.setColor(0xffffff);
      	graphics.fillRect(15, 3 * fontHeight / 2 * (i * 2 + 2) + 4, width - 29, fontHeight / 2);
      	graphics.setColor(0x40af40);
      	// The fill width scales (value - min)/(max - min) to the bar width, so max must differ
      	// from min. Example: width 240, min 0, max 10, value 5 gives 211*5/10 = 105 pixels.
      	graphics.fillRect(15, 3 * fontHeight / 2 * (i * 2 + 2) + 4, (width - 29) * (values[i] - minValues[i]) / (maxValues[i] - minValues[i]), fontHeight / 2);
    	}
    	
    	flushGraphics();
    }

    public final void run()
    {
    	delay = 150L;
    	do
    	{
    		switch(keyCode)
    		{
    			default:
    				break;
    			case -3:
    			case KEY_NUM4:
    				// Values stay within [min, max]; a step at a limit is skipped.
    				if(values[selectedIndex] > minValues[selectedIndex])values[selectedIndex]--;
    				break;
    			case -4:
    			case KEY_NUM6:
    				if(values[selectedIndex] < maxValues[selectedIndex])values[selectedIndex]++;
    				break;
    		}
    		drawMenu();
    		try
    		{
    			Thread.sleep(delay);
    		}catch(InterruptedException ignored){}
    		// the value changes faster the longer the key is held
    		if(delay > 5L)delay -= 5L;
    }while(keyCode != 0 && thread == Thread.currentThread());
    }

    public final void keyPressed(int i)
    {
    	switch(i)
    	{
    		default:
    			break;
    		case -7:
    		case -11:
    		case -22:
    			pressRight();
    			return;
    		case -6:
    		case -21:
    			pressLeft();
    			return;
    		case -2:
    		case KEY_NUM8:
    			selectedIndex++;
    			break;
    		case -1:
    		case KEY_NUM2:
    			selectedIndex--;
    			break;
    	}
    	// The selection wraps between the first and last slider.
    	if(selectedIndex >= labels.length)selectedIndex = 0;
    	if(selectedIndex < 0)selectedIndex = labels.length - 1;
    	// keyCode is set before the thread starts so that run sees this press on its first step.
    	keyCode = i;
    	// The newest press's thread takes over; an older one ends at its next check.
    	thread = new Thread(this);
    	thread.start();
    }

    public final void keyReleased(int i)
    {
    	keyCode = 0;
    }
}
