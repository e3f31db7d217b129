/*
 * Shows two full-screen logos in turn, each centered on white for about 1.5 seconds, while
 * blocking the calling thread. showSplash makes the canvas current and switches the shared static
 * logoIndex between timed repaint loops, and paint uses that index to pick the image. Afterwards
 * it drops the image array and requests garbage collection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas {
    private Image[] logos;
    /**
     * Static, so showSplash can set it and paint can read it. 0 selects the first logo and 1 the
     * second.
     */
    private static int logoIndex;

    public SplashScreen() {
        try {
            logos = new Image[2];
            
            logos[0] = Image.createImage("/sprite/splogo.png");
            logos[1] = Image.createImage("/sprite/logo.png");

        } catch (Exception e) {
            e.printStackTrace();
        }
        setFullScreenMode(true);
    }

    public static void showSplash(Display display) {
        SplashScreen splash = new SplashScreen();
        long startTime = System.currentTimeMillis();

        display.setCurrent(splash);

        logoIndex = 0;
        // Asks for a repaint every 100 ms until 1500 ms pass, which is about 15 repaint requests
        // per logo.
        while (System.currentTimeMillis() - startTime < 1500) {
            try { 
					splash.repaint();
					Thread.sleep(100); 
				} 
				catch (Exception e) {
					e.printStackTrace(); 
				}
        }

        logoIndex = 1;
        startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < 1500) {
            try { 
					splash.repaint(); 
					Thread.sleep(100); 
				} 
				catch (Exception e) {
					e.printStackTrace(); 
				}
        }

        splash.logos = null;
        System.gc();
        
try { Thread.sleep(200); } catch (Exception e) {}
System.gc();

    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Shifting right by one halves each size, so on a 240x320 screen the image centers at
        // (120, 160).
        g.drawImage(logos[logoIndex], getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER|Graphics.HCENTER);
    }
}
