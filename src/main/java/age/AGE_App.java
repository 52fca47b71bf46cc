/*
 * Base MIDlet that creates the game engine and its painter, forwards the MIDlet lifecycle calls to
 * the engine and leaves the game hooks to subclasses. It also stores one preferences byte record
 * in a record store. It keeps a fixed-size stack of integer states, and each change is reported to
 * the subclass through onStateExited and onStateChanged.
 */
package age;

import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameEngine;
import unnamed.Painter;
import unnamed.ResourceGroup;

public abstract class AGE_App extends MIDlet {

    public static Painter canvas;
    public static GameEngine engine;
    private static Random random;

    /**
     * Static and shared. It holds up to 32 states, and slot 0 is the bottom, which is never
     * popped. The stack starts with state 0 in that slot.
     */
    private static int[] stateStack = new int[32];
    private static int stackTop;

    public AGE_App() {
        // The painter is built from the engine and then handed back to it, so both calls must stay
        // in this order.
        engine = new GameEngine(this);
        canvas = new Painter(engine);
        engine.setPainter(canvas);
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    public void startApp() { engine.start(); }

    public void pauseApp() { engine.pause(); }

    public void destroyApp(boolean unconditional) { engine.stop(); }

    public void terminateApp() { destroyApp(true); notifyDestroyed(); }

    public static void SavePrefs(byte[] prefs) {
        RecordStore recordStore = null;
        try {
            // Only one record is written, so its id is 1. Once it exists, setRecord overwrites it;
            // otherwise addRecord creates it.
            if ((recordStore = RecordStore.openRecordStore("prefs", true)).getNumRecords() > 0) {
                recordStore.setRecord(1, prefs, 0, prefs.length);
            } else {
                recordStore.addRecord(prefs, 0, prefs.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            try {
                // If openRecordStore failed, recordStore is still null here, and the resulting
                // exception is swallowed by the inner catch.
                recordStore.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }
    }

    public static byte[] LoadPrefs() {
        try {
            RecordStore recordStore;
            byte[] prefs = null;
            if ((recordStore = RecordStore.openRecordStore("prefs", true)).getNumRecords() > 0) {
                prefs = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            return prefs;
        } catch (Exception ignored) {
        }
        return null;
    }

    public abstract void initGame();

    public abstract void onHide();

    public abstract void onShow();

    public abstract boolean handleKeyPressed(int key);

    public abstract void updateFrame(int msElapsed);

    public abstract void paintGame();

    public abstract void onScreenChanged(ResourceGroup pack, int group);

    public int PeekState(int position) {
        // Position 0 is the top. For example, with stackTop 2, position 1 returns stateStack[1];
        // any position deeper than the bottom returns -1.
        if (position <= stackTop) return stateStack[stackTop - position];
        else return -1;
    }

    /**
     * Replaces the top state without changing the depth. The old state's exit callback runs before
     * the change callback.
     */
    public void SetState(int state) {
        int old = stateStack[stackTop];
        stateStack[stackTop] = state;
        onStateExited(old);
        onStateChanged(state, old);
    }

    public void PushState(int state) {
        int old = stateStack[stackTop];
        // No exit callback is made here, because the old state stays on the stack below the new
        // one.
        if (stackTop < 31) stateStack[++stackTop] = state;
        onStateChanged(state, old);
    }

    public void PopState() {
        // At the bottom slot this does nothing and makes no callbacks.
        if (stackTop > 0) {
            int old = stateStack[stackTop];
            int now = stateStack[--stackTop];
            onStateExited(old);
            onStateChanged(now, old);
        }
    }

    public abstract void onStateChanged(int newState, int oldState);

    public abstract void onStateExited(int state);

    public int Rand(int bound) {
        // Result lies in 0..bound-1; bound must be positive. Math.abs of Integer.MIN_VALUE stays
        // negative, so that one draw gives a negative result.
        return Math.abs(random.nextInt()) % bound;
    }

}
