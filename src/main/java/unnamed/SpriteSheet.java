/*
 * Wraps one image read from a stream and splits it into equal frames numbered row by row. Every
 * draw method clips to one frame-sized rectangle at the target point, then draws the whole image
 * shifted so the chosen frame's origin lands there, and finally restores the previous clip.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private short[] frameXs;
    private short[] frameYs;
    private static int[] clipState = new int[4];

    /**
     * Frame origins go row by row: a 64x32 image with 16x16 frames has 4 columns and 2 rows, and
     * frame 5 starts at (16,16). Pixels left over by the integer division get no frame.
     */
    private void computeFrames() {
        int cols = image.getWidth() / frameWidth;
        int rows = image.getHeight() / frameHeight;
        frameXs = new short[cols * rows];
        frameYs = new short[cols * rows];

        int index = 0;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                frameXs[index] = (short) (col * frameWidth);
                frameYs[index] = (short) (row * frameHeight);
                index++;
            }
        }
    }

    /**
     * A negative frameCount takes the given width and height. Otherwise the image is cut across
     * into frameCount full-height frames, so 96 pixels with 3 frames gives 32-wide frames.
     */
    public SpriteSheet(DataInputStream stream, int unused, int width, int height, int frameCount) {
        this.image = readImage(stream, -1);
        if (frameCount < 0) {
            this.frameWidth = width;
            this.frameHeight = height;
        } else {
            this.frameWidth = this.image.getWidth() / frameCount;
            this.frameHeight = this.image.getHeight();
        }

        this.computeFrames();
    }

    /**
     * Reads into the shared Collision.buffer and decodes only the bytes returned by that one read
     * call; a positive maxLength caps the count, and any read error becomes a RuntimeException.
     */
    private static Image readImage(DataInputStream stream, int maxLength) {
        int length = 0;

        try {
            if (maxLength > 0) {
                length = stream.read(Collision.buffer, 0, maxLength);
            } else {
                length = stream.read(Collision.buffer);
            }
        } catch (Exception ex) {
            throw new RuntimeException();
        }

        return Image.createImage(Collision.buffer, 0, length);
    }

    public final int getFrameWidth() {
        return this.frameWidth;
    }

    public final int getFrameHeight() {
        return this.frameHeight;
    }

    public final void draw(Graphics g, int x, int y) {
        this.drawClippedRegion(g, 0, x, y, 0, 0, this.frameWidth, this.frameHeight);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        int width = this.frameWidth;
        this.drawClippedRegion(g, frame, x, y, 0, 0, width, this.frameHeight);
    }

    // draws one frame through a clip rectangle, then restores the previous clip
    public final void drawClippedRegion(Graphics g, int frame, int x, int y, int offsetX, int offsetY, int width, int height) {
        try {
            // With zero offsets the clip is exactly the frame rectangle at x,y, trimmed to the
            // requested width and height.
            int clipX = Math.max(x, x + offsetX);
            int clipY = Math.max(y, y + offsetY);
            int clipWidth = Math.min(this.frameWidth - offsetX, width);
            int clipHeight = Math.min(this.frameHeight - offsetY, height);
            Graphics previous = g;
            clipState[0] = previous.getClipX();
            clipState[1] = previous.getClipY();
            clipState[2] = previous.getClipWidth();
            clipState[3] = previous.getClipHeight();
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // Drawn with anchor 0 (top-left in MIDP), so the frame at (16,16) placed at (100,50)
            // puts the image origin at (84,34).
            g.drawImage(this.image, x - this.frameXs[frame], y - this.frameYs[frame], 0);
            g.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
        } catch (Exception e) {
        }
    }

    /**
     * Draws frame 0 clipped to width by height, with each side capped at the frame's size.
     */
    public final void drawClipped(Graphics g, int x, int y, int unusedA, int unusedB, int width, int height) {
        this.drawClippedRegion(g, 0, x, y, 0, 0, width, height);
    }
}
