/*
 * Starts the game: the first startApp creates the canvas with its game thread, and later calls
 * only show it again; destroyApp ends the loop and stops sound.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    GameCanvasHost canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvasHost(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
        Sound.stopAll();
    }
}
