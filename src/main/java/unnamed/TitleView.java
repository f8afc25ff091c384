/*
 * Screen 0 holds three sub-views and passes update and paint to the one chosen on activation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// screen 0: shows the view chosen by switchView(0, sub): 0 logos, 1 title menu, 2 end of game
public final class TitleView extends GameState {
    private GameState[] views;
    private GameState current;

    public TitleView(ScriptRunner runner) {
        super(runner);
        views = new GameState[] { new LoadingScreen(runner), new GameScreen(runner), new ResultScreen(runner) };
    }

    public final void onActiveChanged(boolean active) {
        if (active) {
            // stateTimer picks the sub-view; a value outside 0..2 falls back to 1, the title menu.
            current = views[stateTimer >= 0 && stateTimer < views.length ? stateTimer : 1];
        }
        // Deactivation goes to the sub-view chosen last.
        current.setActive(active, stateTimer);
    }

    public final void update() {
        current.update();
    }

    public final void paint(Graphics g) {
        current.paint(g);
    }
}
