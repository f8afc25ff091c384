/*
 * Keeps a 12-slot table of pressed logical keys that game code polls by slot number. Raw key codes
 * reach it through setKeyState, which checks direct codes from GameConfig and keypad groups in
 * GameConfig.keyCodes in a fixed order; touch presses reach it through updateKey, which turns a
 * screen point into a key code first. drawTouchIcon loads an overlay image on first use and draws
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyInput {								// 输入
    /**
     * Slots 2 to 5 take the four direction groups, 6 the primary group, 7 the secondary group and
     * 8 to 10 three more keypad groups; 0 and 1 mark the exact primary and secondary codes, and no
     * path here sets slot 11.
     */
    private static boolean[] keyStates;
    private static Image touchImage;
    private static boolean imageOk;

    public static void setKeyState(boolean pressed, int keyCode) {
        int slot = -1;
        // Checks run in order, so a code listed in several groups lands only in the first matching
        // slot.
        if (KeyInput.isKeyMapped(2, keyCode) || keyCode == GameConfig.upKey) {
            slot = 2;
        } else if (keyCode == GameConfig.downKey || KeyInput.isKeyMapped(8, keyCode)) {
            slot = 3;
        } else if (keyCode == GameConfig.leftKey || KeyInput.isKeyMapped(4, keyCode)) {
            slot = 4;
        } else if (keyCode == GameConfig.rightKey || KeyInput.isKeyMapped(6, keyCode)) {
            slot = 5;
        } else if (keyCode == GameConfig.primaryKey || KeyInput.isKeyMapped(GameConfig.primaryDirection, keyCode) || KeyInput.isKeyMapped(5, keyCode) || keyCode == GameConfig.selectKey) {
            // The exact primary code also sets slot 0, so callers can tell it apart from other
            // keys that share slot 6.
            if (keyCode == GameConfig.primaryKey) {
                keyStates[0] = pressed;
            }
            slot = 6;
        } else if (keyCode == GameConfig.secondaryKey || KeyInput.isKeyMapped(GameConfig.secondaryDirection, keyCode)) {
            if (keyCode == GameConfig.secondaryKey) {
                keyStates[1] = pressed;
            }
            slot = 7;
        } else if (KeyInput.isKeyMapped(7, keyCode)) {
            slot = 8;
        } else if (KeyInput.isKeyMapped(9, keyCode)) {
            slot = 9;
        } else if (KeyInput.isKeyMapped(0, keyCode)) {
            slot = 10;
        }
        // Unmapped codes leave every slot unchanged.
        if (slot >= 0) {
            keyStates[slot] = pressed;
        }
    }
    public static boolean isKeyDown(int key) {
        return keyStates[key];
    }
    /**
     * Returns the lowest pressed slot, so slot 0 wins over slot 6 while the primary key is held;
     * -1 means nothing is down.
     */
    public static byte firstKeyDown() {
        for (byte index = 0; index < keyStates.length; ++index) {
            if (keyStates[index]) {
                return index;
            }
        }
        return -1;
    }
    /**
     * SelectionMenu calls this after confirm and back, so one held press is acted on only once.
     */
    public static void clearKeys() {
        for (int i = 0; i < 12; ++i) {
            keyStates[i] = false;
        }
    }
    /**
     * keyCodes holds keyCount codes per group, group g at indexes g*keyCount up to
     * g*keyCount+keyCount-1; with keyCount 2, group 4 uses indexes 8 and 9.
     */
    private static boolean isKeyMapped(int group, int key) {
        for (int slot = 0; slot < GameConfig.keyCount; slot++) {
            if (key == GameConfig.keyCodes[group * GameConfig.keyCount + slot]) return true;
        }
        return false;
    }


    // regions hold five shorts each: four hit-test values and the key code
    public static void updateKey(int px, int py, boolean hit) {
        if (!GameConfig.touchRegionsEnabled) {
            return;
        }
        short[] regions = GameConfig.regions;
        int length = regions.length;
        int offset = 0;
        short key;
        while (true) {
            // Running off the end gives key 0, which never calls setKeyState; a region whose key
            // is 0 does nothing either.
            if (offset >= length) {
                key = 0;
                break;
            }
            if (Collision.hitTest(px, py, regions[offset], regions[offset + 1], regions[offset + 2], regions[offset + 3])) {
                key = regions[offset + 4];
                break;
            }
            offset += 5;
        }
        if (key != 0) {
            KeyInput.setKeyState(hit, key);
        }
    }

    public static void drawTouchIcon(Graphics graphics) {
        if (GameConfig.showTouchImage) {
            if (KeyInput.imageOk) {
                // Loaded on first draw; a failed load clears imageOk, so loading is not retried
                // and nothing is drawn from then on.
                if (KeyInput.touchImage == null && KeyInput.imageOk) {
                    try {
                        KeyInput.touchImage = Image.createImage("/touch.png");
                    } catch (Exception ex) {
                        KeyInput.imageOk = false;
                        return;
                    }
                }
                // MIDP treats anchor 0 as top-left.
                graphics.drawImage(KeyInput.touchImage, GameConfig.touchImageX, GameConfig.touchImageY, 0);
            }
        }
    }

    static {
        KeyInput.keyStates = new boolean[12];
        KeyInput.touchImage = null;
        KeyInput.imageOk = true;
    }
}
