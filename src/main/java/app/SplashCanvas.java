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
        g = getGraphics();
        new EditorController();
        pulseColorB = 0xffffff;
        pulseColorA = 0xffffff;
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(32, 1, 8);
        g.setFont(font);
        try
        {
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
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(logo != null)
            g.drawImage(logo, (screenWidth - 120) / 2, (screenHeight - 120) / 2, 20);
        g.setColor(0);
        drawOutlinedText(title, 0x88ffff, 0, (screenWidth - font.stringWidth(title)) / 2, screenHeight - font.getHeight() - 2);
        drawOutlinedText("Press any key", pulseColorA, pulseColorB, (screenWidth - font.stringWidth("Press any key")) / 2, screenHeight - 3 * font.getHeight() - 5);
    }

    public final void run()
    {
        while(!stopped) 
        {
            if(!fadeIn)
            {
                pulseColorA -= 0x100010;
                pulseColorB -= 0x101010;
            } else
            {
                pulseColorA += 0x100010;
                pulseColorB += 0x101010;
            }
            if(pulseColorB < 0)
            {
                pulseColorB = 0;
                pulseColorA = 0xff00;
                fadeIn = true;
            }
            if(pulseColorB > 0xffffff)
            {
                pulseColorB = 0xffffff;
                pulseColorA = 0xffffff;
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
        logo = null;
        System.gc();
    }

    private void drawOutlinedText(String text, int outlineColor, int textColor, int x, int y)
    {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.drawString(text, x, y - 1, 20);
        g.setColor(textColor);
        g.drawString(text, x, y, 20);
    }

    public final void keyPressed(int i)
    {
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
    private Graphics g;
    private static int pulseColorA;
    private static int pulseColorB;
    private Font font;
    private Thread thread;

    static 
    {
        title = new String(titleBytes);
    }
}
