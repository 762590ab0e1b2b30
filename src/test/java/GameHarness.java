/*
 * Drives one shared copy of the game from JUnit. game() boots the MIDlet once in the headless
 * emulator and keeps its GameCanvas for every later test. press hands a key code straight to
 * keyPressed, with a wait on each side until the game thread has taken the key, and waitForScreen
 * polls screenState until a deadline. screen paints into a TextRecorder, a Graphics that ignores
 * every drawing call except drawString, and returns the strings it collected. Because all tests
 * share the one canvas, the screen and game state one test leaves behind carry over into the next.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host, presses keys through
 * GameCanvas.keyPressed and reads the texts that paint draws.
 */
public final class GameHarness {
    /**
     * The soft keys and the joystick use negative codes, the values keyPressed receives for them.
     * STAR and POUND are the character codes of '*' and '#'. Digits are pressed as their
     * characters, for example press('5').
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int STAR = 42, POUND = 35;

    /**
     * Set on the first game() call and never replaced here, so every test in the run drives the
     * same MIDlet.
     */
    private static Midlet midlet;

    /** A Graphics that keeps the strings drawn through it. */
    public static class TextRecorder extends Graphics {
        public final Vector texts = new Vector();

        public void drawString(String text, int x, int y, int anchor) {
            texts.addElement(text);
        }

        public void setFont(Font font) { }
        public void setColor(int rgb) { }
        public void setColor(int red, int green, int blue) { }
        public void translate(int x, int y) { }
        public void clipRect(int x, int y, int width, int height) { }
        public void setClip(int x, int y, int width, int height) { }
        public void drawImage(Image image, int x, int y, int anchor) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawRect(int x, int y, int width, int height) { }
        public void fillRect(int x, int y, int width, int height) { }
        public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { }
        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { }
        public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) { }
        public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) { }
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
        public void drawRegion(Image image, int x, int y, int width, int height, int transform, int dx, int dy, int anchor) { }
    }

    private GameHarness() { }

    public static synchronized GameCanvas game() {
        if (midlet == null) {
            // Starts the emulator on the class named Midlet, using the system class loader.
            // MIDletBridge then hands back the instance the emulator created.
            Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
            midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet.engine;
    }

    public static Midlet midlet() {
        game();
        return midlet;
    }

    /** From the language menu: chooses English and waits for the title screen. */
    public static GameCanvas toTitle() {
        GameCanvas game = game();
        waitForScreen(1, 5000);
        // Key '1' on the language screen (1) picks English. Loading until the title screen (6) may
        // take up to 20 s.
        press('1');
        waitForScreen(6, 20000);
        return game;
    }

    /** Presses a key as the phone does and waits until the game thread has handled it. */
    public static void press(int key) {
        GameCanvas game = game();
        // keyCode reads -2000 once the game thread has taken the last key. Waiting before and
        // after the call keeps a key from landing while the previous one is still queued.
        waitIdle(game);
        game.keyPressed(key);
        waitIdle(game);
        pause(60);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++)
            press(key);
    }

    private static void waitIdle(GameCanvas game) {
        // Gives up silently after 500 × 10 ms = 5 s, so a stuck key shows up later as a failed
        // assertion rather than here.
        for (int i = 0; i < 500 && game.keyCode != -2000; i++)
            pause(10);
    }

    /** Waits until the game shows the screen, or fails after the timeout. */
    public static void waitForScreen(int screen, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (game().screenState != screen) {
            // The failure message names the screen that was actually reached.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + screen + " not reached, at " + game().screenState);
            pause(20);
        }
    }

    /** Paints the current screen and returns its texts, one per line. */
    public static String screen() {
        GameCanvas game = game();
        TextRecorder recorder = new TextRecorder();
        // Locks the canvas while its graphics field is pointed at the recorder and paint runs, so
        // code synchronized on the same canvas cannot run in between.
        synchronized (game) {
            game.graphics = recorder;
            game.paint(recorder);
        }
        // Texts come out in drawing order, each followed by a newline, so callers can search for a
        // whole label between two newlines.
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < recorder.texts.size(); i++)
            all.append(recorder.texts.elementAt(i)).append('\n');
        return all.toString();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
