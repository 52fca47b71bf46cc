/*
 * Runs the game loop on its own thread and draws each frame through an off-screen image. run calls
 * app.initGame once, then each frame advances any pending resource load and calls app.updateFrame
 * while holding lock; the paint, key and show/hide callbacks take the same lock, so none runs in
 * the middle of a step. Key and show/hide callbacks do nothing until initGame has run, and until
 * then paint only copies the buffer. Sounds live in two parallel Vectors: a name and its
 * prefetched Player share an index, which is the sound's id.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import age.AGE_App;

/**
 * The full-screen Canvas the game runs on. Its thread loads one resource a frame, steps the game
 * and repaints it; keys reach the game as its own codes: keypad 0-9, 13 select, 14 back, 15 up,
 * 16 down, 17 left, 18 right. The bottom 16 pixels show the soft-key labels.
 */
public final class GameEngine extends Canvas implements Runnable {

    /**
     * Target frame length; the loop sleeps for what is left of it, but at least 1 ms: a 15 ms
     * frame sleeps 25 ms, a 60 ms frame sleeps 1 ms.
     */
    private static final int FRAME_MS = 40;

    public int screenHeight;
    private AGE_App app;
    private Painter painter;
    private Image buffer;
    private final Object lock = new Object();
    /**
     * pause clears this, and run exits once it no longer sees its own thread, so the current frame
     * finishes first; a later start makes a new thread.
     */
    private volatile Thread thread;
    private boolean started;
    private ResourceGroup loading;
    private int loadingGroup;
    private String leftLabel = "";
    private String rightLabel = "";
    private Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Vector soundNames = new Vector();
    private Vector sounds = new Vector();

    public GameEngine(AGE_App app) {
        this.app = app;
        setFullScreenMode(true);
        screenHeight = getHeight();
        buffer = Image.createImage(getWidth(), screenHeight);
    }

    public final void setPainter(Painter painter) {
        this.painter = painter;
    }

    public final void start() {
        Display.getDisplay(app).setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void pause() {
        thread = null;
    }

    public final void stop() {
        pause();
        stopMusic();
    }

    public final void run() {
        Thread me = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (thread == me) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                // initGame runs on the loop thread, under the lock, before the first step.
                if (!started) {
                    started = true;
                    app.initGame();
                }
                // The first elapsed time is near 0, since last is taken just before the loop.
                step((int) (now - last));
            }
            last = now;
            repaint();
            // Waits until paint has run, so each frame is drawn before the thread sleeps.
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    private void step(int elapsed) {
        if (loading != null) {
            ResourceGroup group = loading;
            group.loadNext(loadingGroup);
            if (group.getProgress(loadingGroup) == 100) {
                // loading is cleared before onScreenChanged, so that callback may call showScreen
                // to start another group.
                loading = null;
                app.onScreenChanged(group, loadingGroup);
            }
        }
        // Runs every frame, including while a group is still loading.
        app.updateFrame(elapsed);
    }

    /**
     * Starts loading the group, one item a frame; the app hears of it when all is loaded.
     */
    public final void showScreen(ResourceGroup resources, int group) {
        loading = resources;
        loadingGroup = group;
    }

    public final int getLoadProgress() {
        return loading == null ? 100 : loading.getProgress(loadingGroup);
    }

    public final TextRenderer loadFont(int size) {
        return new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public final void showMessage(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    protected final void paint(Graphics g) {
        synchronized (lock) {
            if (started) {
                Graphics bg = buffer.getGraphics();
                // The shared painter draws into the buffer only during paintGame and is detached
                // afterwards.
                painter.setGraphics(bg);
                app.paintGame();
                painter.setGraphics(null);
                // Resetting the clip lets the label bar draw whatever clip the game's painting
                // left.
                bg.setClip(0, 0, getWidth(), screenHeight);
                bg.setColor(0);
                // A 16-pixel black bar; the white labels sit 2 pixels in from each side and 1
                // pixel up from the bottom.
                bg.fillRect(0, screenHeight - 16, getWidth(), 16);
                bg.setColor(0xFFFFFF);
                bg.setFont(labelFont);
                bg.drawString(leftLabel, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                bg.drawString(rightLabel, getWidth() - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int keyCode) {
        int key = toGameKey(keyCode);
        // Codes that map to -1 are dropped.
        if (key >= 0) {
            synchronized (lock) {
                if (started) {
                    app.handleKeyPressed(key);
                }
            }
        }
    }

    private int toGameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        // Raw codes -6 and -7 are checked before game actions and become 13 and 14.
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        try {
            switch (getGameAction(keyCode)) {
                case FIRE:
                    return 13;
                case UP:
                    return 15;
                case DOWN:
                    return 16;
                case LEFT:
                    return 17;
                case RIGHT:
                    return 18;
                default:
                    return -1;
            }
        } catch (IllegalArgumentException e) {
            // getGameAction throws this for a code that is not a valid key; such keys are dropped.
            return -1;
        }
    }

    protected final void showNotify() {
        synchronized (lock) {
            if (started) {
                app.onShow();
            }
        }
    }

    protected final void hideNotify() {
        synchronized (lock) {
            if (started) {
                app.onHide();
            }
        }
    }

    public static boolean hasAudio() {
        try {
            // Probes for the Mobile Media API by class name, so a device without it reports no
            // audio.
            Class.forName("javax.microedition.media.Manager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isLocked() {
        return false;
    }

    /**
     * Returns the id of the sound resource, made ready to play, or -1 when it cannot be had. A
     * name asked for again gets the same id.
     */
    public final int resolveName(String name) {
        // indexOf compares with equals, so a repeated name reuses its id; entries are never
        // removed, so ids stay valid.
        int id = soundNames.indexOf(name);
        if (id == -1) {
            try {
                InputStream in = getClass().getResourceAsStream(name);
                // Names ending in .mid play as MIDI; any other name plays as WAV.
                Player player = Manager.createPlayer(in, name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
                player.prefetch();
                // Name and player are added only after prefetch succeeds, keeping the two Vectors
                // aligned; any failure leaves id at -1.
                soundNames.addElement(name);
                sounds.addElement(player);
                id = sounds.size() - 1;
            } catch (Exception e) {
            }
        }
        return id;
    }

    public final void playSound(int id) {
        if (id >= 0) {
            try {
                Player player = (Player) sounds.elementAt(id);
                // Stopping and rewinding first makes a sound that is already playing restart from
                // the beginning.
                player.stop();
                player.setMediaTime(0);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public final void stopMusic() {
        for (int i = 0; i < sounds.size(); i++) {
            // Only .mid players are stopped; other sounds are left to finish.
            if (((String) soundNames.elementAt(i)).endsWith(".mid")) {
                try {
                    ((Player) sounds.elementAt(i)).stop();
                } catch (Exception e) {
                }
            }
        }
    }
}
