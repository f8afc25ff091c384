/*
 * Draws screen-wide effects from static fields that other code sets, so setGame must run first
 * because the effects read game.view or game.sceneScreen. paintEffects draws a colour flash,
 * pulsing bars, a letterbox and a spotlight. paintOverlay draws a menu box, a full-screen timed
 * message and column wipes. The message and both wipes advance once per paint call. Once finished,
 * the message and the uncovering wipe each give back one count of game.pending and game.lockCount,
 * and the covering wipe gives back its counts once, at its finishing step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Transition {
    public static int flashTicks;
    public static int flashR;
    public static int flashG;
    public static int flashB;
    public static boolean spotlight = false;
    public static int spotlightRadius = 6;
    public static String imagePath = "";
    public static int imageX;
    public static int imageY;
    public static int imageTargetX;
    public static int imageTargetY;
    public static int imageStep = 2;
    public static int imageSpeedX;
    public static int imageSpeedY;
    public static int wipeProgress;
    private static ScriptRunner game;
    public static String[] menuItems;
    public static int menuOffset;
    private static int pulse;
    public static boolean pulseRising;
    public static boolean letterbox;
    public static int messageTimer;
    public static String[] messageLines;

    private Transition() {}

    public static void setGame(ScriptRunner game) {
        Transition.game = game;
    }

    public static void paintEffects(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (flashTicks > 0) {
            --flashTicks;
            g.setColor(flashR, flashG, flashB);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        // Collision.clamp keeps pulse within 7, so the bars reach 21 pixels. Bars, letterbox and
        // spotlight appear only in view 4.
        if (pulseRising) {
            ++pulse;
        } else {
            --pulse;
        }
        pulse = Collision.clamp(pulse, 7);
        if (pulse > 0 && game.view == 4) {
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, pulse * 3);
            g.fillRect(0, GameConfig.screenHeight - pulse * 3, GameConfig.screenWidth, pulse * 3);
        }
        if (letterbox && game.view == 4) {
            // Leaves a 96-pixel band: a 160-pixel-high screen gets 32-pixel bars.
            int bh = (GameConfig.screenHeight - 96) / 2;
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, bh);
            g.fillRect(0, GameConfig.screenHeight - bh, GameConfig.screenWidth, bh);
        }
        if (spotlight && game.view == 4) {
            g.setColor(0);
            Actor bot = game.sceneScreen.findSpriteById(0);
            int cx = bot.pixelX + game.sceneScreen.camX + 8;
            int cy = bot.pixelY + game.sceneScreen.camY + 8;
            // A radius of -1 means 4. Each unit is 16 pixels, so the default 6 leaves a 192-pixel
            // square around the centre of actor 0's tile.
            if (spotlightRadius == -1) {
                spotlightRadius = 4;
            }
            int radius = spotlightRadius << 4;
            int y1 = Math.min(0, cy - radius);
            int x1 = Math.min(0, cx - radius);
            int x2 = Math.max(GameConfig.screenWidth, cx + radius);
            int y2 = Math.max(GameConfig.screenHeight, cy + radius);
            // darken everything around the square centred on the first actor
            g.fillRect(x1, y1, cx - radius - x1, 320);
            g.fillRect(cx + radius, y1, x2 - (cx + radius), 320);
            g.fillRect(0, y1 - 16, GameConfig.screenWidth, cy - radius);
            g.fillRect(0, cy + radius - 16, GameConfig.screenWidth, y2);
            SpriteSheet img = ResourceCache.getImage(ResourceCache.pathOther103, -1, -1, 1);
            img.draw(g, cx - 64, cy - 80);
        }
    }

    public static void paintOverlay(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (menuItems != null) {
            g.setColor(Painter.textColor);
            // Item 0 is skipped. The rest start at x = 30 + (screenWidth - 60 - menuOffset) / 2,
            // and the box sits above the message popup.
            int h = GameConfig.screenWidth - 60;
            int bh = GameConfig.lineHeight * (menuItems.length - 1) + 60;
            int y = GameConfig.screenHeight - bh - MessagePopup.getPopupHeight();
            int startY = y + 30;
            Painter.drawBackground(g, 0, y, GameConfig.screenWidth, bh, 1);
            for (int i = 1; i < menuItems.length; ++i) {
                Painter.drawString(g, menuItems[i], 30 + (h - menuOffset) / 2, startY + (i - 1) * GameConfig.lineHeight, GameConfig.useAltColors);
            }
            Painter.drawFrameBorder(g, 0, y, GameConfig.screenWidth, bh, 0);
        }
        if (messageTimer > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            if (!imagePath.equals("")) {
                SpriteSheet img2 = ResourceCache.getImage(imagePath, -1, -1, 1);
                // The image moves by its speed until it exactly equals the target, so each speed
                // must divide the distance.
                if (imageTargetX != imageX) {
                    imageX += imageSpeedX;
                }
                if (imageTargetY != imageY) {
                    imageY += imageSpeedY;
                }
                int w2 = (GameConfig.screenWidth - img2.getFrameWidth()) / 2;
                int h2 = (GameConfig.screenHeight - img2.getFrameHeight()) / 2;
                img2.draw(g, w2 + imageX, h2 + imageY);
            }
            g.setColor(Painter.textColor);
            int th = GameConfig.lineHeight * (messageLines.length - 2);
            for (int j = 2; j < messageLines.length; ++j) {
                Painter.drawText(messageLines[j], 999, 0, 0, g, (GameConfig.screenWidth - Painter.stringWidth(messageLines[j])) / 2, (GameConfig.screenHeight - th) / 2 + (j - 2) * (GameConfig.charHeight + 5) - 3, GameConfig.useAltColors);
            }
            SpriteSheet img3 = ResourceCache.getImage("/other/124", -1, -1, 3);
            for (int k = 0; k < 4; ++k) {
                // The frame changes every third tick and is tiled four times, 100 pixels apart.
                img3.drawFrame(g, messageTimer / 3 % 3, k * 100, GameConfig.screenHeight - img3.getFrameHeight());
            }
            --messageTimer;
            if (messageTimer <= 0) {
                --game.pending;
                --game.lockCount;
                messageLines = null;
            }
        }
        // Column i is (progress - i) * 4 pixels wide, capped at 16, so each column starts one
        // frame after its neighbour and fills in four frames.
        if (wipeProgress > 0) {
            g.setColor(0);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // Rounds up, so a 250-pixel screen gets 16 columns.
            int wx = GameConfig.screenWidth / 16;
            if (GameConfig.screenWidth % 16 != 0) {
                ++wx;
            }
            for (int i = 0; i < wx; ++i) {
                int h3 = i << 4;
                int w3 = wipeProgress - i << 2;
                if (w3 > 16) {
                    w3 = 16;
                }
                if (w3 > 0) {
                    g.fillRect(h3, 0, w3, GameConfig.screenHeight);
                }
            }
            // Completion fires once, at wx + 5. Progress is not reset, so the screen stays covered
            // while the count keeps rising.
            if (++wipeProgress == wx + 5) {
                --game.pending;
                --game.lockCount;
            }
        }
        // Uncovers in the same column order by shrinking each column's black part toward its right
        // edge, then resets to 0 at -wx - 5.
        if (wipeProgress < 0) {
            g.setColor(0);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            int wx = GameConfig.screenWidth / 16;
            if (GameConfig.screenWidth % 16 != 0) {
                ++wx;
            }
            for (int i = 0; i < wx; ++i) {
                int h3 = i + 1 << 4;
                int w3 = -wipeProgress - i << 2;
                if (w3 > 16) {
                    w3 = 16;
                }
                if (w3 < 0) {
                    w3 = 0;
                }
                int ww = 16 - w3;
                if (ww > 0) {
                    g.fillRect(h3 - ww, 0, ww, GameConfig.screenHeight);
                }
            }
            if (--wipeProgress == -wx - 5) {
                wipeProgress = 0;
                --game.pending;
                --game.lockCount;
            }
        }
    }
}
