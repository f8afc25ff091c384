/*
 * Holds device settings as static fields, filled once by load from the bundled "/device.bin"
 * resource. The reads must follow the file's layout exactly: a skipped int, then the key and touch
 * block, screen geometry, the font choice, and the text, display and touch values. Derived values
 * (screen size, panel offsets, line height, frame delay and colours) are computed as the raw
 * fields are read. load throws if the resource cannot be opened; read errors are swallowed,
 * leaving later fields as they were.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class GameConfig {
    /**
     * Holds keyCount groups of ten codes, read from the file or filled with the digit codes
     * '0'..'9'.
     */
    public static int[] keyCodes;
    public static int keyCount;
    public static int upKey;
    public static int downKey;
    public static int leftKey;
    public static int rightKey;
    public static int selectKey;
    private static int rawHorizontal;
    private static int rawVertical;
    public static int primaryKey;
    public static int secondaryKey;
    public static int primaryDirection;
    public static int secondaryDirection;
    public static boolean leftSoftConfirms;
    /**
     * Five shorts per touch region; it is left unassigned when the file lists no regions.
     */
    public static short[] regions;
    public static boolean touchRegionsEnabled;
    public static boolean showTouchImage;
    public static short touchImageX;
    public static short touchImageY;
    public static boolean hasBackground;
    public static boolean hasMargins;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int contentX;
    public static int contentY;
    public static int panelLeft;
    public static int panelTop;
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int fontHeight;
    public static Font font = null;
    public static int charHeight;
    public static int charWidth;
    public static int charSpacing;
    public static int askSound;
    private static boolean smallFont;
    private static boolean lowFps;
    public static boolean useAltColors;
    public static byte frameDelay;
    public static int lineHeight;
    public static int textOffsetY;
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
        // load cannot go on without the resource, so a failed open throws a RuntimeException with
        // no message.
        if (!Collision.openStream("/device.bin")) {
            throw new RuntimeException();
        } else {
            DataInputStream input = Collision.stream;

            try {
                // The leading four-byte value is read only to skip it.
                input.readInt();
                readConfigBlock(input);
                DataInputStream screenData = input;
                hasBackground = input.readBoolean();
                hasMargins = screenData.readBoolean();
                canvasWidth = screenData.readInt();
                canvasHeight = screenData.readInt();
                contentX = screenData.readInt();
                contentY = screenData.readInt();
                marginLeft = screenData.readInt();
                marginTop = screenData.readInt();
                marginRight = screenData.readInt();
                marginBottom = screenData.readInt();
                // The screen size is the span between the margins. With margins 0 and 240 the
                // width is 240, and a content width of 176 gives panelLeft (240-176)/2 = 32.
                screenWidth = marginRight - marginLeft;
                screenHeight = marginBottom - marginTop;
                panelLeft = (screenWidth - contentX) / 2;
                panelTop = (screenHeight - contentY) / 2;
                DataInputStream fontData = input;
                // MIDP Font.getFont(face, style, size) with the system face and plain style, and
                // size 16 large, 0 medium or 8 small; any other byte leaves font unchanged.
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
                // Three pixels of leading: a charHeight of 12 gives a lineHeight of 15.
                lineHeight = charHeight + 3;
                textOffsetY = fontData.readByte();
                askSound = fontData.readByte();
                // Both flags are stored inverted, so a false byte in the file turns on the small
                // font or the low frame rate.
                smallFont = !fontData.readBoolean();
                lowFps = !fontData.readBoolean();
                useAltColors = fontData.readBoolean();
                itemHeight = fontData.readInt();
                // Only the value 40 is raised, to 50; any other item height is kept.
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
                    // The small font also copies speed entry 3 over entry 2.
                    ProtocolConstants.moveSpeeds[2] = ProtocolConstants.moveSpeeds[3];
                } else {
                    fontHeight = 18;
                }

                // Without the alternative colours, Painter's default palette is overwritten with
                // this set.
                if (!useAltColors) {
                    Painter.textColor = 16711679;
                    Painter.colorPalette[0] = 16449011;
                    Painter.highlightColor = 13565952;
                    Painter.outlineColor = 15789020;
                    Painter.panelFill[0] = 5597458;
                }

                // frameDelay is 5 at the low frame rate and 10 otherwise.
                frameDelay = (byte)(lowFps ? 5 : 10);
            } catch (Exception e) {
            }

            // Reached whether or not reading finished, so the stream is always closed; fields read
            // before an error keep their new values.
            Collision.closeStream();
            System.gc();
        }
    }

    /**
     * Reads the key table, the direction and select codes, the soft-key assignment and the touch
     * regions, in that fixed order.
     */
    private static void readConfigBlock(DataInputStream stream) throws IOException {
        keyCount = stream.readByte();
        byte keyMode;
        // A mode of 0 or less forces keyCount to 1, giving ten fallback codes. Otherwise
        // keyCount*10 unsigned bytes are read, so a keyCount of 2 reads 20.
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

        upKey = stream.readByte();
        downKey = stream.readByte();
        leftKey = stream.readByte();
        rightKey = stream.readByte();
        selectKey = stream.readByte();
        rawHorizontal = stream.readByte();
        rawVertical = stream.readByte();
        // leftSoftConfirms swaps the two raw codes together with their directions: true gives
        // primaryKey = rawHorizontal with direction 1, false gives rawVertical with direction 3.
        if (leftSoftConfirms = stream.readBoolean()) {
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

        touchRegionsEnabled = stream.readBoolean();
        showTouchImage = stream.readBoolean();
        touchImageX = stream.readShort();
        touchImageY = stream.readShort();
        int regionCount;
        // Up to 255 regions, each stored as five consecutive shorts at index*5 through index*5+4,
        // so region 2 fills slots 10 to 14.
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
