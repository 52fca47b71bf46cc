package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import age.AGE_App;

/**
 * Boots the game headless in this JVM and drives it through GameEngine's key handling.
 */
final class Phone {

    /**
     * Raw key codes passed to keyPressed for select and back.
     */
    static final int SELECT = -6;
    static final int BACK = -7;
    static StarWars_BFTR app;

    static StarWars_BFTR boot(String rms) {
        // A previous instance is stopped first, as only one runs at a time.
        if (app != null) {
            app.destroyApp(true);
        }
        // The --rms value picks the store: "memory" starts empty, "file" keeps records across
        // boots.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "unnamed.StarWars_BFTR"});
        app = (StarWars_BFTR) MIDletBridge.getCurrentMIDlet();
        // The state stack is static; the menu colours show that this app's initGame has run.
        long end = System.currentTimeMillis() + 20000;
        while (app.menu.selectedTextColor == 0 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        return app;
    }

    static StarWars_BFTR toMainMenu() {
        boot("memory");
        // Boot passes screens 1 and 2, then waits on 54 until SELECT.
        waitFor(54);
        press(SELECT);
        waitFor(18);
        return app;
    }

    /**
     * Opens the play menu's entry: 0 the campaign's level list (20), 1 the battle setup (21).
     */
    static StarWars_BFTR toPlayMenu(int entry) {
        toMainMenu();
        choose(0);
        waitFor(19);
        choose(entry);
        // The screen reached is 20 plus the entry.
        waitFor(20 + entry);
        return app;
    }

    static StarWars_BFTR startSkirmish() {
        toPlayMenu(1);
        choose(0);
        waitFor(5);
        return app;
    }

    /**
     * Picks the level at index in the level list and pages through its briefing into the battle.
     */
    static void startLevel(int index) {
        choose(index);
        waitFor(36);
        // Each SELECT pages the briefing until it leaves state 36.
        while (app.PeekState(0) == 36) {
            press(SELECT);
        }
        waitFor(5);
    }

    static void press(int keyCode) {
        AGE_App.engine.keyPressed(keyCode);
        // A frame is painted after every key, so drawing errors fail the test too.
        paint();
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static int key(int gameAction) {
        return AGE_App.engine.getKeyCode(gameAction);
    }

    /**
     * Moves down to the menu entry at index and selects it.
     */
    static void choose(int index) {
        // choose moves down from the current selection, so callers must know where it is.
        press(key(Canvas.DOWN), index);
        press(SELECT);
    }

    static void waitFor(int state) {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 seconds, then asserts so a timeout reports the wrong
        // state.
        while (app.PeekState(0) != state && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(state, app.PeekState(0));
        paint();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Draws one frame, as the phone would, into an image of the screen's size.
     */
    static Image paint() {
        Image screen = Image.createImage(AGE_App.engine.getWidth(), AGE_App.engine.screenHeight);
        AGE_App.engine.paint(screen.getGraphics());
        return screen;
    }

    static boolean running() {
        // After the app quits, another or no MIDlet is current.
        return MIDletBridge.getCurrentMIDlet() == app;
    }
}
