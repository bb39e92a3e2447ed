import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

// Starts the real MIDlet in MicroEmulator's headless phone, then steps its frames in the test's thread
public class Phone {
    /**
     * Key codes passed to keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static GameCanvas canvas;
    // GameCanvas keeps the game in statics: what they hold in a new JVM, restored before each start
    private static final Map<Field, Object> FRESH = new HashMap<Field, Object>();

    static {
        // field.get initializes GameCanvas first, so these are its values right after its static
        // initializers.
        for (Field field : GameCanvas.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                try {
                    FRESH.put(field, field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // Starts PowerBaby as the phone does; keepData keeps the record stores of the last run
    public static GameCanvas start(boolean keepData) throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            // The first start boots MicroEmulator headless with record stores in memory; later
            // starts reuse it.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "PowerBaby"});
        } else {
            MIDletAccess previous = MIDletBridge.getMIDletAccess();
            if (previous != null) {
                previous.destroyApp(true);
            }
            // The old game thread must end before the statics are reset, or it could write into
            // the fresh ones.
            stopGameThread();
            if (!keepData) {
                ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            }
            for (Map.Entry<Field, Object> entry : FRESH.entrySet()) {
                entry.getKey().set(null, entry.getValue());
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // The new MIDlet's own thread is stopped too, so only the test thread steps frames.
        stopGameThread();
        Display display = Display.getDisplay(GameCanvas.midlet);
        // the phone makes the canvas current in its event thread
        for (int wait = 0; wait < 500 && display.getCurrent() == null; wait++) {
            Thread.sleep(10);
        }
        canvas = (GameCanvas) display.getCurrent();
        return canvas;
    }

    // Starts a new phone and steps to the title menu
    public static GameCanvas title() throws Exception {
        start(false);
        framesUntil(10);
        return canvas;
    }

    // Starts a new phone and a new game on the level at that index of levelMaps
    public static GameCanvas play(int level) throws Exception {
        title();
        press(FIRE);
        // Set after New game is picked but before state 20, so the new game loads that level.
        GameCanvas.levelIndex = level;
        framesUntil(20);
        return canvas;
    }

    private static void stopGameThread() throws InterruptedException {
        Thread thread = GameCanvas.gameThread;
        GameCanvas.gameThread = null;
        if (thread != null) {
            thread.join();
        }
    }

    public static void frames(int count) {
        for (int frame = 0; frame < count; frame++) {
            canvas.updateState();
        }
    }

    // Steps until GameCanvas.state is that state, at most 500 frames
    public static void framesUntil(int state) {
        for (int frame = 0; frame < 500 && GameCanvas.state != state; frame++) {
            canvas.updateState();
        }
        if (GameCanvas.state != state) {
            throw new AssertionError("state " + GameCanvas.state + ", not " + state);
        }
    }

    // Presses a key for one frame, then lets it go
    public static void press(int key) {
        hold(key, 1);
    }

    // Steps the frame of state 900 that ends the MIDlet. Its last repaint waits for a display that no longer
    // paints: like the phone, the thread the destroyed MIDlet leaves behind is interrupted.
    public static void exitFrame() throws InterruptedException {
        Thread frame = new Thread(new Runnable() {
            public void run() {
                canvas.updateState();
            }
        });
        // A daemon thread, so a frame stuck in its repaint cannot keep the JVM alive.
        frame.setDaemon(true);
        frame.start();
        // Waits up to 10 seconds for the phone to drop the MIDlet.
        for (int wait = 0; wait < 1000 && MIDletBridge.getCurrentMIDlet() == GameCanvas.midlet; wait++) {
            Thread.sleep(10);
        }
        frame.interrupt();
        frame.join(2000);
    }

    // Holds a key down for that many frames, then lets it go
    public static void hold(int key, int count) {
        for (int frame = 0; frame < count; frame++) {
            canvas.keyPressed(key);
            canvas.updateState();
        }
        canvas.keyReleased(key);
    }

    // Walks right until something stops the player
    public static void walkRightUntilBlocked() {
        int lastX = -1;
        // Stops when two frames of RIGHT leave playerX unchanged, or after 300 tries.
        for (int frame = 0; frame < 300 && GameCanvas.playerX != lastX; frame++) {
            lastX = GameCanvas.playerX;
            hold(RIGHT, 2);
        }
    }

    // Lets the open dialog finish opening, closes it with that key and steps until the game is back in that state
    public static void closeDialog(int key, int backTo) {
        frames(10);
        press(key);
        framesUntil(backTo);
    }

    // One strike, played out
    public static void strike() {
        press(FIRE);
        // Ten frames let the strike and what it hit play out.
        frames(10);
    }
}
