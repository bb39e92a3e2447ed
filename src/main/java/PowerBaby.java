/*
 * Shows a GameCanvas and runs it on a new thread held in the static GameCanvas.gameThread field,
 * which destroyApp clears.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PowerBaby extends MIDlet {
    public void startApp() {
        GameCanvas canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // The canvas is the thread's Runnable.
        GameCanvas.gameThread = new Thread(canvas);
        GameCanvas.gameThread.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.gameThread = null;
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
