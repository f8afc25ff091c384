package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class GameConfig {
    public static int[] keyCodes;
    public static int keyCount;
    public static int iconWidth;
    public static int iconHeight;
    public static int gridX;
    public static int gridY;
    public static int gridStep;
    private static int rawHorizontal;
    private static int rawVertical;
    public static int primaryKey;
    public static int secondaryKey;
    public static int primaryDirection;
    public static int secondaryDirection;
    public static boolean swapAxes;
    public static short[] regions;
    public static boolean vibrateEnabled;
    public static boolean fullscreen;
    public static short leftBound;
    public static short rightBound;
    public static boolean hasBackground;
    public static boolean hasSound;
    public static int screenLeft;
    public static int screenTop;
    public static int screenWidth;
    public static int screenHeight;
    public static int contentX;
    public static int contentY;
    public static int contentWidth;
    public static int contentHeight;
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int fontHeight;
    public static Font font = null;
    public static int charHeight;
    public static int charWidth;
    public static int charSpacing;
    public static int lineSpacing;
    private static boolean smallFont;
    private static boolean lowFps;
    public static boolean useAltColors;
    public static byte frameDelay;
    public static int lineHeight;
    public static int wrapWidth;
    public static int maxLines = 5;
    public static int itemHeight;
    public static int listHeight;
    public static boolean touchEnabled;
    public static int pointerCount;
    public static boolean reverseKeys;
    public static int pointerX;
    public static int pointerY;
    public static int flags;
    public static final int imageEvictBatch = 5;
    public static final int imageCacheMax = 40;
    public static final int imageCacheKeep = 20;

    public static void load() {
        if (!Collision.openStream("/device.bin")) {
            throw new RuntimeException();
        } else {
            DataInputStream input = Collision.stream;

            try {
                input.readInt();
                readConfigBlock(input);
                DataInputStream screenData = input;
                hasBackground = input.readBoolean();
                hasSound = screenData.readBoolean();
                screenLeft = screenData.readInt();
                screenTop = screenData.readInt();
                contentX = screenData.readInt();
                contentY = screenData.readInt();
                marginLeft = screenData.readInt();
                marginTop = screenData.readInt();
                marginRight = screenData.readInt();
                marginBottom = screenData.readInt();
                screenWidth = marginRight - marginLeft;
                screenHeight = marginBottom - marginTop;
                contentWidth = (screenWidth - contentX) / 2;
                contentHeight = (screenHeight - contentY) / 2;
                DataInputStream fontData = input;
                switch(input.readByte()) {
                case 1:
                    font = Font.getFont(0, 0, 16);
                    break;
                case 2:
                    font = Font.getFont(0, 0, 0);
                    break;
                case 3:
                    font = Font.getFont(0, 0, 8);
                }

                charWidth = fontData.readByte();
                charHeight = fontData.readByte();
                charSpacing = fontData.readByte();
                lineHeight = charHeight + 3;
                wrapWidth = fontData.readByte();
                lineSpacing = fontData.readByte();
                smallFont = !fontData.readBoolean();
                lowFps = !fontData.readBoolean();
                useAltColors = fontData.readBoolean();
                itemHeight = fontData.readInt();
                if (itemHeight == 40) {
                    itemHeight = 50;
                }

                touchEnabled = fontData.readBoolean();
                pointerCount = fontData.readUnsignedByte();
                reverseKeys = fontData.readBoolean();
                flags = fontData.readInt();
                pointerX = fontData.readShort();
                pointerY = fontData.readShort();
                listHeight = Collision.clamp(itemHeight - 20, itemHeight);
                if (smallFont) {
                    fontHeight = 14;
                    ProtocolConstants.moveSpeeds[2] = ProtocolConstants.moveSpeeds[3];
                } else {
                    fontHeight = 18;
                }

                if (!useAltColors) {
                    Painter.textColor = 16711679;
                    Painter.colorPalette[0] = 16449011;
                    Painter.highlightColor = 13565952;
                    Painter.outlineColor = 15789020;
                    Painter.panelFill[0] = 5597458;
                }

                frameDelay = (byte)(lowFps ? 5 : 10);
            } catch (Exception e) {
            }

            Collision.closeStream();
            System.gc();
        }
    }

    private static void readConfigBlock(DataInputStream stream) throws IOException {
        keyCount = stream.readByte();
        byte keyMode;
        if ((keyMode = stream.readByte()) <= 0) {
            // fall back to the key codes of the digits '0'..'9'
            keyCount = 1;
            keyCodes = new int[keyCount * 0xa];
            keyCodes[0] = 48;
            keyCodes[1] = 49;
            keyCodes[2] = 50;
            keyCodes[3] = 51;
            keyCodes[4] = 52;
            keyCodes[5] = 53;
            keyCodes[6] = 54;
            keyCodes[7] = 55;
            keyCodes[8] = 56;
            keyCodes[9] = 57;
        } else {
            keyCodes = new int[keyCount * 0xa];

            for(int index = 0; index < keyCount * 0xa; ++index) {
                keyCodes[index] = stream.readUnsignedByte();
            }
        }

        iconWidth = stream.readByte();
        iconHeight = stream.readByte();
        gridX = stream.readByte();
        gridY = stream.readByte();
        gridStep = stream.readByte();
        rawHorizontal = stream.readByte();
        rawVertical = stream.readByte();
        if (swapAxes = stream.readBoolean()) {
            primaryKey = rawHorizontal;
            secondaryKey = rawVertical;
            primaryDirection = 1;
            secondaryDirection = 3;
        } else {
            primaryKey = rawVertical;
            secondaryKey = rawHorizontal;
            primaryDirection = 3;
            secondaryDirection = 1;
        }

        vibrateEnabled = stream.readBoolean();
        fullscreen = stream.readBoolean();
        leftBound = stream.readShort();
        rightBound = stream.readShort();
        int regionCount;
        if ((regionCount = stream.readUnsignedByte()) > 0) {
            regions = new short[regionCount * 5];

            for(int index = 0; index < regionCount; ++index) {
                regions[index * 5] = stream.readShort();
                regions[index * 5 + 1] = stream.readShort();
                regions[index * 5 + 2] = stream.readShort();
                regions[index * 5 + 3] = stream.readShort();
                regions[index * 5 + 4] = stream.readShort();
            }
        }

    }
}
