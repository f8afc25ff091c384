/*
 * Shows a black end screen with a centred white message chosen from the first party member: game
 * over when it is knocked out, game cleared otherwise. After a fixed number of update frames it
 * queues a reset command on the runner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ResultScreen extends GameState {
    private int resultState;
    private int frames;

    public ResultScreen(ScriptRunner runner) {
        super(runner);
    }

    /**
     * Party element 0 must be a Fighter; the two checks together set exactly one of the two
     * states.
     */
    public final void onActiveChanged(boolean active) {
        Sound.stopAll();
        if (active) {
            Fighter fighter;
            if ((fighter = (Fighter) this.game.party.elementAt(0)).knockedOut) {
                this.resultState = 0;
            }
            if (!fighter.knockedOut) {
                this.resultState = 1;
            }
        }
    }

    public final void update() {
        // Fires once at frame fontHeight*2, 24 when fontHeight is 12, since frames only grows and
        // is compared with ==.
        if (this.resultState == 0 && this.frames == GameConfig.fontHeight << 1) {
            this.game.pushCommands(new String[]{"reset"}, true);
        }
        if (this.resultState == 1 && this.frames == GameConfig.fontHeight << 1) {
            this.game.pushCommands(new String[]{"reset"}, true);
        }
        ++this.frames;
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        String label;
        if (this.resultState == 0) {
            graphics.setColor(16777215);
            label = "游戏结束";
            // Centres horizontally by string width and vertically using charSpacing as the text
            // height.
            graphics.drawString(label, (GameConfig.screenWidth - Painter.stringWidth(label)) / 2, (GameConfig.screenHeight - GameConfig.charSpacing) / 2, 0);
        }
        if (this.resultState == 1) {
            graphics.setColor(16777215);
            label = "游戏通关";
            graphics.drawString(label, (GameConfig.screenWidth - Painter.stringWidth(label)) / 2, (GameConfig.screenHeight - GameConfig.charSpacing) / 2, 0);
        }
    }
}
