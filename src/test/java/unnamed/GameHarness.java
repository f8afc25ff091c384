package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/** Starts the MIDlet once per JVM the way MicroEmulator does, then drives the game tick by tick. */
final class GameHarness {
    /**
     * These are key codes as KeyInput receives them. AUTO is the character code of key 7.
     */
    static final int OK = -6, CANCEL = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, AUTO = '7';
    static GameMIDlet midlet;
    /** what the title screen showed while the MIDlet started, e.g. "LoadingScreen,SoundPrompt,GameScreen" */
    static String boot = "";
    private static Graphics g;

    static synchronized void start() throws Exception {
        // The MIDlet starts once per JVM, and its state carries over between tests. Each test
        // resets through toTitle or newGame.
        if (midlet != null) return;
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device",
                "org/microemu/device/large/device.xml", "unnamed.GameMIDlet" });
        // This polls for up to 5 s (100 × 50 ms). If the canvas never appears, the next line
        // throws NullPointerException.
        for (int i = 0; i < 100 && (midlet == null || midlet.canvas == null); i++) {
            Thread.sleep(50);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        // Clears the canvas's running flag before the harness calls update itself. The sleep lets
        // a frame in progress end.
        midlet.canvas.running = false;
        Thread.sleep(300);
        g = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight).getGraphics();
        // Runs up to 1000 ticks, until GameScreen is the last recorded screen.
        for (int i = 0; i < 1000 && !boot.endsWith(",GameScreen"); i++) {
            tick();
            String seen = titleView().getClass().getSimpleName();
            // A GameScreen whose intro has not finished is logged as SoundPrompt.
            if (seen.equals("GameScreen") && !((Boolean) field(titleView(), "introDone")).booleanValue()) seen = "SoundPrompt";
            // A name is added only when the screen changes, so many ticks on one screen give one
            // entry.
            if (!boot.endsWith(seen)) boot += (boot.length() > 0 ? "," : "") + seen;
            if (seen.equals("SoundPrompt")) press(OK);
        }
        // A view other than the title shows up in boot, so StartTest's exact match fails.
        if (game().view != 0) boot += ",view " + game().view;
    }

    static ScriptRunner game() { return midlet.canvas.game; }

    /** the view TitleView (screen 0) shows */
    static GameState titleView() throws Exception { return (GameState) field(field(game(), "title"), "current"); }

    static SelectionMenu menu(Object screen, String field) throws Exception {
        return (SelectionMenu) field(screen instanceof String ? field(game(), (String) screen) : screen, field);
    }

    static int volume() throws Exception { return ((Integer) field(Sound.class, "volume")).intValue(); }

    static void tick() {
        ScriptRunner game = game();
        game.update();
        // Resets translation and clip each tick, so a paint that leaves them changed does not
        // shift the next frame.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        game.paint(g);
    }

    static void ticks(int n) { for (int i = 0; i < n; i++) tick(); }

    /** holds a key until the game consumes it (at most 60 ticks) */
    static void press(int key) {
        KeyInput.setKeyState(true, key);
        // Ticks while any key is still down. It stops once the game consumes the key, or after 60
        // ticks.
        for (int i = 0; i < 60 && KeyInput.firstKeyDown() >= 0; i++) tick();
        KeyInput.setKeyState(false, key);
        // One more tick so the game sees the release.
        tick();
    }

    /** holds a key for n ticks */
    static void hold(int key, int n) {
        KeyInput.setKeyState(true, key);
        ticks(n);
        KeyInput.setKeyState(false, key);
        tick();
    }

    /** moves the menu's cursor to index with the key next, then confirms */
    static void pick(SelectionMenu m, int index, int next) {
        // Stack field 1 at the current depth is the cursor. If index is not reached within 30
        // steps, OK confirms wherever the cursor is.
        for (int i = 0; i < 30 && m.getStackField(m.depth, (byte) 1) != index; i++) hold(next, 1);
        press(OK);
    }

    static boolean dialogOpen() { return !game().isDialogClosed(); }

    static int queued() throws Exception { return ((RingBuffer) field(game(), "bStack")).size; }

    /** the text of the open dialog, null when none is open */
    static String message() throws Exception {
        return dialogOpen() ? (String) field(field(game(), "textBox"), "text") : null;
    }

    static Object field(Object o, String name) throws Exception {
        // A Class argument reads a static field. getDeclaredField finds only fields declared in
        // that exact class, not inherited ones.
        Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** runs a script; each choose takes the next of choices, other dialogs are confirmed */
    static void run(String script, int... choices) throws Exception {
        game().pushCommands(Collision.split(script, ';', ' '), false);
        settle(choices);
    }

    /** ticks until the script queue is idle, answering dialogs and fighting battles in auto mode */
    static void settle(int... choices) throws Exception {
        int next = 0;
        for (int i = 0; i < 5000; i++) {
            tick();
            if (dialogOpen()) {
                // Non-null options mark a choose. Choice k presses RIGHT k times, and once the
                // choices run out OK takes the first option.
                if (field(field(game(), "textBox"), "options") != null && next < choices.length) {
                    for (int k = choices[next++]; k > 0; k--) press(RIGHT);
                }
                press(OK);
            } else if (game().view == 3) {
                // Switches auto mode on if it is off, then keeps confirming.
                if (((Integer) field(field(game(), "battleScreen"), "autoMode")).intValue() == 0) hold(AUTO, 1);
                hold(OK, 1);
            } else if (game().pending == 0 && queued() == 0) {
                return;
            }
        }
        throw new AssertionError("script did not finish");
    }

    /** restarts the engine (the `reset` command) and waits in the title menu */
    static void toTitle() throws Exception {
        start();
        run("reset");
        ticks(Painter.slideDuration(Painter.waveOffsets) + 1); // the title menu slides in before it takes keys
    }

    /** a new game through the title's own action (event 0), waiting on the map */
    static void newGame() throws Exception {
        toTitle();
        run("trigger 0");
    }
}
