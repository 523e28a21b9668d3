package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.MenuCanvas;

/**
 * Full-screen preview/edit view for effects, warps and adjustments. Up to three
 * slider parameters are displayed on-screen; some modes also have a movable pivot
 * point. A background thread repeats held keys and repaints the screen.
 */
public final class PixelBuffer extends MenuCanvas implements Runnable {
    /** Temporary pixel array used for filter previewing. */
    public static int[] previewPixels;
    /** Reference to Bitmap singleton. */
    private static Bitmap document;
    /** Reference to PixelBuffer instance. */
    private static PixelBuffer instance;
    /** Worker thread that repeats held keys and redraws the screen. */
    private static Thread worker;
    /** Index of the last key the user pressed. */
    private int lastKey;
    /** Width of the preview effect. */
    public static int previewWidth;
    /** Height of the preview effect. */
    public static int previewHeight;
    /** X coordinate of the effect preview. */
    public static int previewX;
    /** Y coordinate of the effect preview. */
    public static int previewY;
    /** Flag for enabling editing mode. */
    private boolean editing;
    /** Array of slider parameters. */
    private int[] values;
    /** Pivot point position is stored here while moving pivot point to preserve original position in case user decides to cancel pivot operation. */
    private int savedCenterX;
    /** Pivot point position is stored here while moving pivot point to preserve original position in case user decides to cancel pivot operation. */
    private int savedCenterY;
    /** Pivot point X-position of the effect. */
    private int centerX;
    /** Pivot point Y-position of the effect. */
    private int centerY;
    /** Pivot point radius. */
    private int radius;
    /** Offset of PixelBuffer canvas on X axis. Needed for moving pivot point. */
    private int offsetX;
    /** Offset of PixelBuffer canvas on Y axis. Needed for moving pivot point. */
    private int offsetY;
    /** Flag indicating whether pivot point moving mode is active. */
    private boolean moving;
    /** Operation mode (1..4) selecting which EditorController operations are used. */
    private byte mode;
    /** Whether the canvas is in full view mode. */
    private boolean fullView;
    /** Flag indicating whether the effect has a center point. */
    private boolean hasCenter;
    /** Slider values at the time editing started. */
    private int[] initialValues;
    /** Slider values increment/decrement steps. */
    private int[] steps;
    /** Minimum possible slider values. */
    private int[] minValues;
    /** Maximum possible slider values. */
    private int[] maxValues;
    /** Labels of slider parameters. */
    private String[] labels;
    /** Boolean associations for slider parameters. */
    private boolean[] enabled;
    /** Boolean associations which show/hide slider parameter values near corresponding sliders. */
    private boolean[] showValues;
    /** Pivot marker shape: 0 = cross, 1 = circle. */
    private byte shape;

    /** Build a new PixelBuffer for the given editing mode. */
    public PixelBuffer(byte mode) {
        super("");
        this.mode = mode;
        
        // resetPreview and setRegion dereference instance, so a PixelBuffer must exist before
        // either is called.
        instance = this;
        document = Bitmap.getInstance();
        
        // create arrays of slider parameters
        steps = new int[4];
        minValues = new int[4];
        maxValues = new int[4];
        initialValues = new int[4];
        values = new int[4];
        labels = new String[4];
        enabled = new boolean[4];
        // Four slots exist but keys drive only 0..2; keep the fourth disabled so the slider count
        // in drawScreen stops.
        showValues = new boolean[4];
        
        setSoftLabel(1, Labels.translate("select")); // set left softkey title
        setSoftLabel(-1, Labels.translate("back")); // set right softkey title
    }
    
    public final void showNotify() {
        if(!fullView) {
            paintFrame();
            // Framed mode clips out the title and soft-key bars: height 320 and fontHeight 16 give
            // a clip starting at y 21, 278 pixels high.
            graphics.setClip(0, (this.fontHeight + 5), this.width, (this.height - 2 * this.fontHeight - 10)); // set clipping area
        } else
            graphics.setClip(0, 0, this.width, this.height); // set clipping area
        
        drawScreen();
    }
    
    /** Make sure the preview buffer matches the size of the whole document. */
    public static final void resetPreview() {
        if(document == null)
            document = Bitmap.getInstance();
        // The buffer is reused, not cleared, when its size already matches the document. Offsets
        // centre the document: screen width 240 and document width 200 give offsetX 20; a larger
        // document gives a negative offset.
        if(previewPixels == null || previewWidth != document.pixelWidth || previewHeight != document.pixelHeight) {
            PixelBuffer.previewPixels = new int[document.pixels.length];
            PixelBuffer.previewWidth = document.pixelWidth;
            PixelBuffer.previewHeight = document.pixelHeight;
            PixelBuffer.previewX = 0;
            PixelBuffer.previewY = 0;
            instance.offsetX = (instance.width - document.pixelWidth) / 2;
            instance.offsetY = (instance.height - document.pixelHeight) / 2;
        }
    }
      
    /** Snapshot the rectangular region (x, y, w, h) of the current document into PixelBuffer.previewPixels. */
    public static final void setRegion(int x, int y, int w, int h) {
        if(document == null)
            document = Bitmap.getInstance();
        // Reallocates only when the region changes but always recopies. The region must lie inside
        // the document, since no index here is checked.
        if(previewPixels == null || previewWidth != w || previewHeight != h || previewX != x || previewY != y) {
            PixelBuffer.previewPixels = new int[w * h];
            PixelBuffer.previewWidth = w;
            PixelBuffer.previewHeight = h;
            PixelBuffer.previewX = x;
            PixelBuffer.previewY = y;
            instance.offsetX = (instance.width - document.pixelWidth) / 2;
            instance.offsetY = (instance.height - document.pixelHeight) / 2;
        }
        for(int py = 0; py < h; py++)
            for(int px = 0; px < w; px++)
                PixelBuffer.previewPixels[px + (py * w)] = document.pixels[x + px + ((y + py) * document.pixelWidth)];
    }
    
    public static final int previewIndex(int x, int y) {
        // Maps preview coordinates to a document index; valid only once previewX and previewY are
        // set for the current buffer.
        return x + previewX + ((y + previewY) * document.pixelWidth);
    }

    /** Repaint the preview canvas, including the document, the preview overlay, the pivot-point marker (in moving mode), and any active slider parameter widgets. */
    private void drawScreen() {
        // if not currently previewing/editing an effect, draw the image
        if(!editing) {
            // clear the screen first
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, this.width, this.height);
            
            // draw the image
            graphics.drawRGB(document.pixels, 0, document.pixelWidth, offsetX, offsetY, document.pixelWidth, document.pixelHeight, true);
            // The white fill under the preview area hides the document pixels there, so
            // transparent preview pixels show white rather than the unmodified image.
            graphics.fillRect(offsetX + previewX, offsetY + previewY, previewWidth, previewHeight);
            graphics.drawRGB(PixelBuffer.previewPixels, 0, PixelBuffer.previewWidth, offsetX + previewX, offsetY + previewY, previewWidth, previewHeight, true);
            // The pivot marker is drawn only while it is being moved.
            if(hasCenter && moving) {
                graphics.setColor(0x00FF0000); // set color to red
                switch(shape) {
                    case 0: // cross
                        graphics.drawLine(offsetX + centerX - 7, offsetY + centerY, offsetX + centerX + 7, offsetY + centerY);
                        graphics.drawLine(offsetX + centerX, offsetY + centerY - 7, offsetX + centerX, offsetY + centerY + 7);
                        break;
                    case 1: // circle
                        graphics.drawArc(offsetX + centerX - radius, offsetY + centerY - radius, 2 * radius, 2 * radius, 0, 360);
                        break;
                }
            }
        } else {
            // count how many slider parameters are enabled
            int enabledCount;
            // Counting stops at the first disabled slot, so enabled sliders must fill indices from
            // 0 without gaps, and at least one slot must stay disabled or the loop runs past the
            // array.
            for(enabledCount = 0; enabled[enabledCount]; enabledCount++)
                ;
            
            // v = specific height to fit each parameter
            final int v = 2 * fontHeight + 2;
            
            // paint a box in the middle of the screen
            super.graphics.setColor(0x00000000);
            graphics.drawRect(fontHeight - 1, (this.height / 2) - 2, this.width - (2 * fontHeight) + 1, (v * enabledCount) + 1);
            graphics.setColor(0x0040AF40);
            graphics.fillRect(fontHeight, (this.height / 2) - 1, this.width - (2 * fontHeight), v * enabledCount);
            
            for(int i = 0; i < enabledCount; i++) {
                // get color operations parameters
                String label = labels[i];
                int min = minValues[i];
                int max = maxValues[i];
                int value = values[i];

                graphics.setColor(0x00000000);          
                if(showValues[i])
                    label = label + value;
                graphics.drawString(label, fontHeight * 3 / 2, (this.height / 2) + (i * ((2 * fontHeight) + 2)), Graphics.TOP | Graphics.LEFT);

                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(fontHeight * 3 / 2, (this.height / 2) + (i * ((2 * fontHeight) + 2)) + fontHeight + 3, this.width - 3 * fontHeight, fontHeight / 2 - 1);
                
                // draw a box around the slider bar, then fill it with the correct amount
                graphics.setColor(0x00000000);
                drawBorder((fontHeight * 3 / 2) - 1, (this.height / 2) + (i * ((2 * fontHeight) + 2)) + fontHeight + 2, this.width - ((fontHeight * 3 / 2) * 2), fontHeight / 2);
                
                graphics.setColor(0x000055FF);
                // The fill width is proportional to the value: bar width 192, min 0, max 100 and
                // value 50 give 96 - 3 = 93. max must differ from min.
                graphics.fillRect((fontHeight * 3 / 2) + 1, (this.height / 2) + (i * ((2 * fontHeight) + 2)) + fontHeight + 4, ((this.width - ((fontHeight * 3 / 2) * 2)) * (value - min) / (max - min)) - 3, (fontHeight / 2) - 2);
            }
        }
        
        flushGraphics(); // copy the buffer to the screen
    }
    
    public final void addSlider(String label, int number, int min, int max, int value, int step, boolean labelValue) {
        // set parameter values
        labels[number] = label;
        steps[number] = step;
        minValues[number] = min;
        maxValues[number] = max;
        showValues[number] = labelValue;
        values[number] = value;
        // The snapshot lets leaving edit mode skip re-applying when nothing changed.
        initialValues[number] = value;
        
        enabled[number] = true; // enable this parameter
    }
    
    public final void clearSliders() {
        for(int i = 0; i < enabled.length; i++)
            enabled[i] = false;
        
        // The pivot is cleared too, so a new operation without a centre shows no marker and
        // ignores key 0.
        hasCenter = false;
    }
    
    public final void setCenter(float x, float y, byte shape) {
        // The pivot resets to the document centre, and the saved copy is synced so a cancel
        // restores the same point.
        this.shape = shape;
        
        // pivot point is always in the middle of the image by default
        centerX = (int)(0.5f * document.pixelWidth);
        savedCenterX = centerX;
        centerY = (int)(0.5f * document.pixelHeight);
        savedCenterY = centerY;
        hasCenter = true;
    }
    
    public final void setRadius(int value) {
        radius = value;
    }
    
    /** Return the current value of the slider parameter with the given index. */
    public final int getSliderValue(int number) {
        return values[number];
    }
    
    /** Return the pivot point's X coordinate as a fraction of the document's width. */
    public final float getCenterX() {
        // There is no clamp, so after pivot moves the result can fall outside 0..1; centerX 50 of
        // width 200 gives 0.25.
        return (float)centerX / (float)document.pixelWidth;
    }
    
    /** Return the pivot point's Y coordinate as a fraction of the document's height. */
    public final float getCenterY() {
        return (float)centerY / (float)document.pixelHeight;
    }
    
    public final void keyPressed(int key) {     
        // update index of the last key user has pressed
        lastKey = key;
        
        if(!editing && !moving) {
            switch(key) {
                case -22:
                case -7:
                    // discard the preview and go back; a worker still in its loop ends it
                    lastKey = 0;
                    PixelBuffer.previewPixels = null;
                    System.gc();
                    listener.onDisplayEvent(this, -1);
                    return;
                case -21:
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    // Preview rows are previewWidth wide and are written back at previewX,
                    // previewY into document rows pixelWidth wide.
                    if(!moving) {
                        // apply selection
                        for(int y = 0; y < PixelBuffer.previewHeight; y++)
                            for(int x = 0; x < PixelBuffer.previewWidth; x++)
                                document.pixels[previewX + x + ((previewY + y) * document.pixelWidth)] = PixelBuffer.previewPixels[x + (y * PixelBuffer.previewWidth)];
                        
                        // clear old previewBuffer and run garbage collector; a worker still in
                        // its loop ends it and draws no more
                        lastKey = 0;
                        PixelBuffer.previewPixels = null;
                        System.gc();

                        // The flag is set before the document is shown so it redraws with the
                        // applied pixels.
                        document.repaintPending = true;
                        GrafShotMIDlet.display.setCurrent(document); // return to editing
                    }
                    return;
                case Canvas.KEY_POUND:
                    fullView = !fullView;
                    
                    if(!fullView) {
                        paintFrame();
                        graphics.setClip(0, (this.fontHeight + 5), this.width, (this.height - 2 * this.fontHeight - 10));
                    } else
                        graphics.setClip(0, 0, this.width, this.height);
                    break;
                case Canvas.KEY_NUM4:
                    // Keys 4 and 6 cycle the type with wraparound: effects 0..19, warps 0..2,
                    // adjustments 0..6; mode 4 has no cycle. These keys act here only while
                    // neither editing nor moving; in those states the worker thread handles them.
                    switch (mode) {
                        case 1: // effects
                            EditorController.effectType--;
                            if(EditorController.effectType < 0)
                                EditorController.effectType = 19;
                            
                            EditorController.setupEffect();
                            EditorController.applyEffect();
                            break;
                        case 2: // warps
                            EditorController.warpType--;
                            if(EditorController.warpType < 0)
                                EditorController.warpType = 2;
                            
                            EditorController.setupWarp();
                            EditorController.applyWarp();
                            break;
                        case 3: // adjustments
                            EditorController.adjustmentType--;
                            if(EditorController.adjustmentType < 0)
                                EditorController.adjustmentType = 6;
                            
                            EditorController.setupAdjustment();
                            EditorController.applyAdjustment();
                            break;
                    }
                    
                    if(!fullView) {
                        // The clip is opened to the full screen so paintFrame can draw the bars,
                        // then narrowed again.
                        graphics.setClip(0, 0, this.width, this.height);
                        paintFrame();
                        graphics.setClip(0, (this.fontHeight + 5), this.width, (this.height - 2 * this.fontHeight - 10));
                    }
                    break;
                case Canvas.KEY_NUM6:
                    switch (mode) {
                        case 1: // effects
                            EditorController.effectType++;
                            if(EditorController.effectType > 19)
                                EditorController.effectType = 0;
                            
                            EditorController.setupEffect();
                            EditorController.applyEffect();
                            break;
                        case 2: // warps
                            EditorController.warpType++;
                            if(EditorController.warpType > 2)
                                EditorController.warpType = 0;
                            
                            EditorController.setupWarp();
                            EditorController.applyWarp();
                            break;
                        case 3: // adjustments
                            EditorController.adjustmentType++;
                            if(EditorController.adjustmentType > 6)
                                EditorController.adjustmentType = 0;
                            
                            EditorController.setupAdjustment();
                            EditorController.applyAdjustment();
                            break;
                    }

                    if(!fullView) {
                        graphics.setClip(0, 0, this.width, this.height);
                        paintFrame();
                        graphics.setClip(0, (this.fontHeight + 5), this.width, (this.height - 2 * this.fontHeight - 10));
                    }
                    break;
            }
        }
        
        // toggle pivot moving mode when not editing sliders
        if(hasCenter && !editing && key == Canvas.KEY_NUM0) {
            // Leaving pivot mode reapplies the warp only if the centre moved.
            if(moving) {
                moving = false;
                if((savedCenterX != centerX) || (savedCenterY != centerY))
                    EditorController.applyWarp();
            } else {
                // save coordinates
                savedCenterX = centerX;
                savedCenterY = centerY;
                
                moving = true;
            }
        }
        
        if(key == Canvas.KEY_STAR) {
            // check whether any slider parameters are enabled
            boolean allow = false;
            for(int i = 0; i < 3; i++)
                allow |= enabled[i];
            
            // The pivot must be fixed before the sliders can be edited.
            if(allow && !moving) {          
                // switch to editing interface
                editing = !editing;

                // apply the effect
                if(!editing)        
                    for(int i = 0; i < 3; i++) {
                        // Leaving edit mode runs at most one apply, triggered by the first slider
                        // that differs from its snapshot; the loop breaks after it.
                        if(values[i] != initialValues[i]) {
                            switch (mode) {
                                case 1:
                                    EditorController.applyEffect();
                                    break;
                                case 2:
                                    EditorController.applyWarp();
                                    // After a warp the marker radius follows slider 0.
                                    radius = values[0]; // pivot marker radius follows the first slider
                                    break;
                                case 3:
                                    EditorController.applyAdjustment();
                                    break;
                                case 4:
                                    EditorController.applyRotate();
                                    break;
                            }
                            
                            initialValues[i] = values[i]; // update snapshot of slider parameters
                            System.gc(); // invoke garbage collector
                            break;
                        }
                    }
            }
        }
        
        // start drawing thread if it isn't already running
        if(worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }
    }
    
    public final void keyReleased(int key) {
        // Zero ends the run loop after its current pass.
        lastKey = 0;
        System.gc(); // run garbage collector
    }

    public final void run() {
        // time for which the thread should sleep
        long sleepTime = 150;
        
        // do-while, so a single press repaints at least once even if the key is already released.
        do {
            // Sliders wrap: stepping below min jumps to max, and above max to min. Keys 1/3, 4/6
            // and 7/9 drive sliders 0, 1 and 2.
            if(editing)
                // define actions for each key
                switch (lastKey) {
                    case Canvas.KEY_NUM1:
                        if(enabled[0]) {
                            values[0] -= steps[0];
                            if(values[0] < minValues[0])
                                values[0] = maxValues[0];
                        }
                        break;
                    case Canvas.KEY_NUM3:
                        if(enabled[0]) {
                            values[0] += steps[0];
                            if(values[0] > maxValues[0])
                                values[0] = minValues[0];
                        }
                        break;
                    case Canvas.KEY_NUM4:
                        if(enabled[1]) {
                            values[1] -= steps[1];
                            if(values[1] < minValues[1])
                                values[1] = maxValues[1];
                        }
                        break;
                    case Canvas.KEY_NUM6:
                        if(enabled[1]) {
                            values[1] += steps[1];
                            if(values[1] > maxValues[1])
                                values[1] = minValues[1];
                        }
                        break;
                    case Canvas.KEY_NUM7:
                        if(enabled[2]) {
                            values[2] -= steps[2];
                            if(values[2] < minValues[2])
                                values[2] = maxValues[2];
                        }
                        break;
                    case Canvas.KEY_NUM9:
                        if(enabled[2]) {
                            values[2] += steps[2];
                            if(values[2] > maxValues[2])
                                values[2] = minValues[2];
                        }
                        break;
                }
            else if(moving)
                // define actions for each key
                switch(lastKey) {
                    case Canvas.KEY_NUM2:
                        // The pivot moves 2 pixels per pass; within 10% of a screen edge the image
                        // scrolls 2 pixels the other way to keep the marker visible, a margin of
                        // 24 on a 240-wide screen.
                        centerY -= 2;
                        if(offsetY + centerY < (this.height / 10))
                            offsetY += 2;
                        break;
                    case Canvas.KEY_NUM4:
                        centerX -= 2;
                        if(offsetX + centerX < (this.width / 10))
                            offsetX += 2;
                        break;
                    case Canvas.KEY_NUM6:
                        centerX += 2;
                        if(offsetX + centerX > (this.width - (this.width / 10)))
                            offsetX -= 2;
                        break;
                    case Canvas.KEY_NUM8:
                        centerY += 2;
                        if(offsetY + centerY > (this.height - (this.height / 10)))
                            offsetY -= 2;
                        break;
                }
            else
                // scroll the image with the raw arrow key codes
                switch(lastKey) {
                    // These raw codes shift the image offset by 2 pixels per pass.
                    case -4:
                        offsetX -= 2;
                        break;
                    case -3:
                        offsetX += 2;
                        break;
                    case -2:
                        offsetY -= 2;
                        break;
                    case -1:
                        offsetY += 2;
                        break;
                }
            
            // update the screen
            drawScreen();

            // pause the thread
            if(editing && sleepTime > 20)
                sleepTime -= 7;
            else if(sleepTime > 2)
                sleepTime -= 15;
            else
                sleepTime = 2;

            // Key repeat speeds up: while editing the sleeps run 143, 136, ... 24, 17, then 2 ms;
            // otherwise 135, 120, ... 15, 0, then 2 ms.
            try {
                // An interruption is only logged; the loop continues.
                Thread.sleep(sleepTime);
            } catch(InterruptedException e) {
                System.out.println("thread error: " + e);
            }
        } while(lastKey != 0);
    }
}
