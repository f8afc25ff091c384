/*
 * Hosts the game on a full-screen Canvas: the constructor loads configuration and strings, makes
 * an off-screen frame and starts a thread running the loop. Each pass of the loop runs one update
 * of the ScriptRunner and, unless loading, paints it into the frame; paint only copies that frame
 * to the screen. Key and pointer events go straight to KeyInput, and reset swaps in a new runner
 * while the loop keeps running.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvasHost extends Canvas implements Runnable {
    /** volume index: 0 off, 1 low, 2 high */
    public static int soundMode = 2;
    /** the logos have been shown once */
    public static boolean started;
    public static boolean vibrateOn;
    private MIDlet midlet;
    ScriptRunner game;
    /**
     * Non-zero while loading; the loop then skips drawing and the last frame stays on screen.
     */
    private byte status;
    // frames persist between ticks: the poem draws on top of the previous frame
    private Image frame;
    private Graphics frameGraphics;
    boolean running = true;

    public GameCanvasHost(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        GameConfig.load();
        ResourceCache.loadStrings();
        SmsPayer.init2(midlet);
        frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        frameGraphics = frame.getGraphics();
        game = new ScriptRunner(this);
        new Thread(this).start();
    }

    // game loop: one logic tick and one frame, GameConfig.fontHeight ticks per second
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                game.update();
                if (status == 0) {
                    // Undoes any translation and clip left by the previous paint, so each frame
                    // starts at the origin with the full screen.
                    frameGraphics.translate(-frameGraphics.getTranslateX(), -frameGraphics.getTranslateY());
                    frameGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    game.paint(frameGraphics);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // serviceRepaints waits for paint to finish, so the frame is not drawn into while it
            // is being copied.
            repaint();
            serviceRepaints();
            // Each pass is padded to 1000/fontHeight ms, e.g. 83 ms when fontHeight is 12; a pass
            // that runs over still sleeps 1 ms.
            long wait = 1000 / GameConfig.fontHeight - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        Painter.beginViewport(g);
        g.drawImage(frame, 0, 0, 0);
        Painter.endViewport(g);
        KeyInput.drawTouchIcon(g);
    }

    protected void keyPressed(int keyCode) {
        KeyInput.setKeyState(true, keyCode);
    }

    protected void keyReleased(int keyCode) {
        KeyInput.setKeyState(false, keyCode);
    }

    protected void pointerPressed(int x, int y) {
        KeyInput.updateKey(x, y, true);
    }

    protected void pointerReleased(int x, int y) {
        KeyInput.updateKey(x, y, false);
    }

    /** 1 while the engine is loading, 0 otherwise */
    public void setStatus(byte status) {
        this.status = status;
    }

    public void requestRepaint() {
        repaint();
    }

    // restart the engine; the new runner's init goes to the title menu
    public void reset() {
        Sound.stopAll();
        KeyInput.clearKeys();
        ResourceCache.clearAll();
        // The loop uses the new runner on its next pass.
        game = new ScriptRunner(this);
    }

    public void quit() {
        running = false;
        Sound.stopAll();
        midlet.notifyDestroyed();
    }

    public String getProperty(String key) {
        return midlet.getAppProperty(key);
    }
}
