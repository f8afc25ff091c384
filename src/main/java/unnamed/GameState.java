/*
 * Base for a screen state tied to a ScriptRunner. Subclasses supply update and paint; the other
 * hooks default to doing nothing or returning false, except isMenuLevelShown, which returns true
 * for every level.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameState {
    public ScriptRunner game;
    public int stateTimer;
    public boolean visible = true;
    boolean active;

    public GameState(ScriptRunner game) {
        this.game = game;
    }

    /**
     * onActiveChanged fires only on a real change, but stateTimer is set and garbage collection
     * requested on every call.
     */
    public final void setActive(boolean enabled, int type) {
        if (active != enabled) {
            active = enabled;
            onActiveChanged(enabled);
        }
        stateTimer = type;
        System.gc();
    }

    public void onActiveChanged(boolean enabled) {
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public boolean isMenuLevelShown(int level) {
        return true;
    }

    public boolean paintExtra(Graphics g, int state) {
        return false;
    }

    public boolean drawMenuRow(Graphics g, int key, MenuEntry entry, int count, int position, int state) {
        return false;
    }

    public void drawItem(Graphics g, int key, MenuEntry entry, int count, int position) {
    }

    public boolean drawCursorDescription(Graphics g, MenuEntry entry, int controls) {
        return false;
    }
}
