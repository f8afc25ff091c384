/*
 * Shows three logo images one after another, centred on a white screen, then pushes a stage
 * command to the script runner. Becoming active loads the images and restarts at the first logo
 * with a zero timer. Becoming inactive evicts them and calls System.gc. update counts frames and
 * paint draws the current logo.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends GameState {
    private int timer;
    private int index;
    private String[] logos;

    public LoadingScreen(ScriptRunner runner) {
        super(runner);
        this.logos = new String[]{ResourceCache.pathOther0, ResourceCache.pathOther1, ResourceCache.pathOther2};
    }

    public final void onActiveChanged(boolean active) {
        if (active) {
            for (int i = 0; i < this.logos.length; ++i) {
                ResourceCache.getImage(this.logos[i], -1, -1, 1);
            }
            this.index = 0;
            this.timer = 0;
        } else {
            for (int i = 0; i < this.logos.length; ++i) {
                ResourceCache.evictImage(this.logos[i]);
            }
            System.gc();
        }
    }

    public final void update() {
        int limit = this.index == 2 ? 4 : 2; // the third logo stays twice as long
        // The time on screen scales with GameConfig.fontHeight: with fontHeight 10, the first two
        // logos switch once timer passes 20 and the third once it passes 40.
        if (this.timer > GameConfig.fontHeight * limit) {
            if (this.index < this.logos.length - 1) {
                ++this.index;
                this.timer = 0;
            } else {
                // timer is not reset on the last logo, so this command is pushed again on every
                // later update.
                this.game.pushCommands(new String[]{"stage", String.valueOf(0), String.valueOf(1)}, false);
            }
        }
        ++this.timer;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        SpriteSheet spriteSheet;
        // A null image leaves only the white fill on screen for that frame.
        if ((spriteSheet = ResourceCache.getImage(this.logos[this.index], -1, -1, 1)) != null) {
            spriteSheet.draw(graphics, (GameConfig.screenWidth - spriteSheet.getFrameWidth()) / 2, (GameConfig.screenHeight - spriteSheet.getFrameHeight()) / 2);
        }
    }
}
