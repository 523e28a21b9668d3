/*
 * Shows a full-screen splash with a logo, a title and a fading prompt. showNotify draws it once
 * and starts a thread that redraws every 50 ms while stopped is false. Any key press sets stopped
 * and shows the main menu. The thread then exits after its current frame and drops the logo.
 */
package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas
    implements Runnable
{

    public SplashCanvas()
    {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        new EditorController();
        promptColor = 0xffffff;
        promptOutline = 0xffffff;
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        try
        {
            // A missing or unreadable logo leaves logo null, and drawSplash then skips it. The
            // image is centred as if it were 120 pixels square.
            logo = Image.createImage("/res/logo.png");
        }
        catch(Exception e) { }
    }

    public final void showNotify()
    {
        drawSplash();
        // One animation thread: a screen shown again keeps the one that runs.
        if(thread == null || !thread.isAlive())
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void drawSplash()
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(logo != null)
            graphics.drawImage(logo, (screenWidth - 120) / 2, (screenHeight - 120) / 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        drawOutlinedText(title, 0x88ffff, 0, (screenWidth - font.stringWidth(title)) / 2, screenHeight - font.getHeight() - 2);
        drawOutlinedText("Press any key", promptOutline, promptColor, (screenWidth - font.stringWidth("Press any key")) / 2, screenHeight - 3 * font.getHeight() - 5);
    }

    public final void run()
    {
        while(!stopped) 
        {
            if(!fadeIn)
            {
                // Each frame moves the prompt 16 per channel, while the outline changes in red and
                // blue only. From white the prompt falls below zero after 16 steps, is clamped to
                // black with a green outline and turns round. Rising past white clamps it back, so
                // one sweep takes about 16 frames, roughly 0.8 s.
                promptOutline -= 0x100010;
                promptColor -= 0x101010;
            } else
            {
                promptOutline += 0x100010;
                promptColor += 0x101010;
            }
            if(promptColor < 0)
            {
                promptColor = 0;
                promptOutline = 0xff00;
                fadeIn = true;
            }
            if(promptColor > 0xffffff)
            {
                promptColor = 0xffffff;
                promptOutline = 0xffffff;
                fadeIn = false;
            }
            try
            {
                Thread.sleep(50L);
            }
            catch(Exception e) { }
            drawSplash();
            flushGraphics();
        }
        // Once the loop stops, the logo is dropped so its memory can be reclaimed.
        logo = null;
        System.gc();
    }

    /**
     * Four copies shifted one pixel left, right, up and down form the outline, and the text drawn
     * last covers their middle.
     */
    private void drawOutlinedText(String text, int outlineColor, int textColor, int x, int y)
    {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int keyCode)
    {
        // stopped is static, so once it is set it also ends any later instance's animation loop at
        // once.
        stopped = true;
        EditorController.showMainMenu();
    }

    private static byte titleBytes[] = {
        119, 119, 119, 46, 109, 97, 107, 101, 114, 46, 
        101, 120, 97, 109, 112, 108, 101
    };
    private static final String title;
    private static boolean stopped;
    private static boolean fadeIn;
    private static int screenWidth;
    private static int screenHeight;
    private Image logo;
    private Graphics graphics;
    private static int promptOutline;
    private static int promptColor;
    private Font font;
    private Thread thread;

    /**
     * title is built once from the byte table when the class loads.
     */
    static 
    {
        title = new String(titleBytes);
    }
}
