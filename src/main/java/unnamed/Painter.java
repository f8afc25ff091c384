/*
 * Static drawing helpers for a game built on the MIDP lcdui API, all sharing state through static
 * fields. A screen-sized off-screen cache works as a wrapping buffer. Tiles are painted into it at
 * positions shifted by scrollX and scrollY, and drawCache copies it to the screen in four pieces
 * so the picture appears continuous. Boxes are built from colour and inset triples plus four
 * corner sprites. Text uses a bitmap font with inline colour markup and wrapping, alongside
 * numbers, bars, scroll bars, soft-key icons and a sliding menu. init must run before any cache
 * drawing, and the begin/end translate helpers must be called in pairs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
	private static Image			cacheImage;
	public static Graphics			cacheGraphics;
	/**
	 * scrollX and scrollY are the wrap point inside the cache. Cache columns from scrollX onward
	 * hold screen columns 0 onward, and the columns before scrollX hold the rightmost screen
	 * columns; rows work the same way with scrollY.
	 */
	private static int				cacheWidth, cacheHeight, scrollX, scrollY;
	/**
	 * Scratch rectangle (left, top, right, bottom) reused by the wrapped-drawing code, so those
	 * methods are not reentrant.
	 */
	private static int[]			clipRect			= new int[4];
	private static Image			panelImage;
	public static Graphics			panelGraphics;
	/**
	 * Fixed by createPanel to 5 and 4; drawPanel adds them to the position it is given.
	 */
	private static int				panelOffsetX, panelOffsetY;
	public static int				panelWidth, panelHeight;
	private static int				savedColor			= 0;
	/**
	 * One save slot shared by saveState and restoreState, so a save must be restored before the
	 * next save or the first one is lost.
	 */
	private static int[]			savedClip			= new int[4];
	/**
	 * Colours for the 1, 2 and 1 pixel wide columns that make up the 4 pixel scroll bar; the thumb
	 * colours below follow the same layout.
	 */
	private static int[]			scrollTrackColors	= {
			6447165, 9604962, 15986885
														};
	private static int[]			scrollThumbColors	= {
			15986885, 13881487, 7960396
														};
	/**
	 * Digits are written least significant first by the number-drawing methods, so only values
	 * with at most nine digits fit.
	 */
	private static byte[]			digitBuffer			= new byte[9];
	private static int				counter				= 0;
	/**
	 * Scratch slots for left, right, top and bottom line lists, filled by the border methods and
	 * then passed to drawBorder.
	 */
	private static final int[][]	borderLayers		= new int[4][];
	public static byte[]			waveOffsets			= {
			10, 25, 89, 84, 89, 87, 89
														};
	/**
	 * Upward shift of the menu row at each slide step; the last value is the resting position once
	 * the slide is over.
	 */
	private static byte[]			menuSlideOffsets	= {
			10, 22, 29
														};
	private static byte[]			menuFrames			= {
			0, 1, 2, 3, 4
														};
	private static byte				menuBufferWidth		= 70;
	private static byte				menuBufferHeight	= 125;
	private static int				menuBufferColor		= 15984308;
	/**
	 * Each slide offset is held for this many ticks, so the default slide lasts 2 × 3 = 6 ticks.
	 */
	private static int				ticksPerSlideStep	= 2;
	private static Image			menuBuffer			= null;
	private static Graphics			menuBufferGraphics	= null;
	/**
	 * Counts drawMenu calls; the cursor is shown when it reaches 7 or 8, and it goes back to 0 at
	 * 8.
	 */
	private static int				menuBlinkCounter	= 0;
	public static int[]				colorPalette		= {
			16449011, 4829183, 6618880, 15029503, 16748848, 8422528
														};
	// each layer is a triple of colour, x inset and y inset
	public static final int[]		panelFill			= {
			5597458, 0, 0, 7375131, 10, 10, 9021217, 30, 30
														};
	/**
	 * Border line lists are triples of colour, x inset and y inset, one line per triple;
	 * drawBorder skips a negative colour.
	 */
	private static int[]			frameTopBorder		= {
			342789, 0, 0, 8037418, 0, 1, 342789, 0, 2, 9087005, 0, 3
														};
	private static int[]			frameBottomBorder	= {
			342789, 0, 0, 8037418, 0, 1, 342789, 0, 2
														};
	private static int[]			frameSideBorder		= {
			342789, 0, 0, 13823016, 1, 0, 13823016, 2, 0, 9815831, 3, 0, 342789, 4, 0
														};
	private static int[]			defaultFill			= {
			9087005, 0, 0
														};
	private static int[]			insetFill			= {
			9087005, 0, 0
														};
	private static int[]			windowHorizontalBorder	= {
			342789, 0, 0, 8037418, 0, 1, 342789, 0, 2, 3758613, 0, 3, 5865232, 0, 4, 5865232, 0, 5, 9875994,
			0, 6, 5865232, 0, 7
														};
	private static int[]			windowVerticalBorder	= {
			342789, 0, 0, 8037418, 1, 0, 342789, 2, 0, 3758613, 3, 0, 5865232, 4, 0, 5865232, 5, 0, 9875994,
			6, 0, 5865232, 7, 0
														};
	/**
	 * The leading -1 leaves the outermost line undrawn, so the visible dialog edge starts one
	 * pixel inside the box.
	 */
	private static int[]			dialogHorizontalBorder	= {
			-1, 0, 0, 342789, 0, 1, 8037418, 0, 2, 342789, 0, 3, 8626453, 0, 4
														};
	private static int[]			dialogVerticalBorder	= {
			-1, 0, 0, 342789, 1, 0, 12181799, 2, 0, 8037418, 3, 0, 342789, 4, 0, 8626453, 5, 0
														};
	public static int				textColor			= 16777215;
	public static int				highlightColor		= 16773250;
	private static int				accentColor			= 5693665;
	public static int				outlineColor		= 3358240;

	/**
	 * Must run before scroll, the tile-drawing methods or drawCache, since they all write through
	 * cacheGraphics.
	 */
	public static void init() {
		createCache();
	}

	public static void createCache() {
		if(cacheImage == null) {
			cacheWidth = GameConfig.screenWidth;
			cacheHeight = GameConfig.screenHeight;
			// A 16-bit-per-pixel estimate: w × h is shifted left by one. For a 240 × 320 screen
			// that is 153600 bytes; if less is free, the code collects garbage and waits four
			// seconds before allocating.
			if(Runtime.getRuntime().freeMemory() < cacheWidth * cacheHeight << 1) {
				System.gc();
				try {
					Thread.sleep(4000L);
				} catch(Exception exception) {
				}
			}
			cacheImage = Image.createImage(cacheWidth, cacheHeight);
			cacheGraphics = cacheImage.getGraphics();
			cacheGraphics.setFont(GameConfig.font);
			clearCache();
		}
	}

	public static void releaseCache() {
		cacheImage = null;
		cacheGraphics = null;
	}

	/**
	 * Keeps each offset in 0..width (or 0..height) by applying a single correction per axis, so
	 * steps should not be larger than the buffer. Example: width 240, scrollX 230, dx 20 gives
	 * 250, which becomes 10.
	 */
	public static void scroll(int dx, int dy) {
		scrollX += dx;
		scrollY += dy;
		// wrap the scroll offset inside the cache buffer
		if(scrollX > cacheWidth)
			scrollX -= cacheWidth;
		else if(scrollX < 0)
			scrollX += cacheWidth;
		if(scrollY > cacheHeight)
			scrollY -= cacheHeight;
		else if(scrollY < 0)
			scrollY += cacheHeight;
	}

	// draws a frame into the wrapped cache buffer, split into up to four parts
	private static void drawTileWrapped(SpriteSheet sprite, int frame, int x, int y) {
		// x and y are screen coordinates. The frame is cut along scrollX and scrollY into up to
		// four rectangles, and each is copied to the cache position that drawCache will show at
		// that screen spot; rectangles of zero or negative size are skipped.
		int frameWidth = sprite.getFrameWidth();
		int frameHeight = sprite.getFrameHeight();

		// Left and top piece: screen columns before scrollX sit at the right end of the cache,
		// moved by cacheWidth - scrollX. Example: cacheWidth 240, scrollX 100, a 16-wide frame at
		// x 90 gives columns 90..100 placed at 230..240.
		clipRect[0] = Math.max(x, 0);
		clipRect[1] = Math.max(y, 0);
		clipRect[2] = Math.min(x + frameWidth, scrollX);
		clipRect[3] = Math.min(y + frameHeight, scrollY);
		int width = clipRect[2] - clipRect[0];
		int height = clipRect[3] - clipRect[1];
		if(width > 0 && height > 0) {
			int srcX = clipRect[0] - x;
			int srcY = clipRect[1] - y;
			int destX = clipRect[0] + cacheWidth - scrollX;
			int destY = clipRect[1] + cacheHeight - scrollY;
			// drawClippedRegion gets the position of the whole frame (dest minus the source
			// offset) plus the source sub-rectangle, so only that slice lands in the cache.
			sprite.drawClippedRegion(cacheGraphics, frame, destX - srcX, destY - srcY, srcX, srcY, width, height);
		}
		// Right and top piece: columns from scrollX onward shift left by scrollX. In the example
		// above, columns 100..106 come from source x 10 and land at cache x 0.
		clipRect[0] = Math.max(x, scrollX);
		clipRect[1] = Math.max(y, 0);
		clipRect[2] = Math.min(x + frameWidth, cacheWidth);
		clipRect[3] = Math.min(y + frameHeight, scrollY);
		width = clipRect[2] - clipRect[0];
		height = clipRect[3] - clipRect[1];
		if(width > 0 && height > 0) {
			int srcX = clipRect[0] - x;
			int srcY = clipRect[1] - y;
			int destX = clipRect[0] - scrollX;
			int destY = clipRect[1] + cacheHeight - scrollY;
			sprite.drawClippedRegion(cacheGraphics, frame, destX - srcX, destY - srcY, srcX, srcY, width, height);
		}
		// Left and bottom piece: wraps in x but not in y.
		clipRect[0] = Math.max(x, 0);
		clipRect[1] = Math.max(y, scrollY);
		clipRect[2] = Math.min(x + frameWidth, scrollX);
		clipRect[3] = Math.min(y + frameHeight, cacheHeight);
		width = clipRect[2] - clipRect[0];
		height = clipRect[3] - clipRect[1];
		if(width > 0 && height > 0) {
			int srcX = clipRect[0] - x;
			int srcY = clipRect[1] - y;
			int destX = clipRect[0] + cacheWidth - scrollX;
			int destY = clipRect[1] - scrollY;
			sprite.drawClippedRegion(cacheGraphics, frame, destX - srcX, destY - srcY, srcX, srcY, width, height);
		}
		// Right and bottom piece: shifts by the scroll offsets with no wrapping.
		clipRect[0] = Math.max(x, scrollX);
		clipRect[1] = Math.max(y, scrollY);
		clipRect[2] = Math.min(x + frameWidth, cacheWidth);
		clipRect[3] = Math.min(y + frameHeight, cacheHeight);
		width = clipRect[2] - clipRect[0];
		height = clipRect[3] - clipRect[1];
		if(width > 0 && height > 0) {
			int srcX = clipRect[0] - x;
			int srcY = clipRect[1] - y;
			int destX = clipRect[0] - scrollX;
			int destY = clipRect[1] - scrollY;
			sprite.drawClippedRegion(cacheGraphics, frame, destX - srcX, destY - srcY, srcX, srcY, width, height);
		}
	}

	/**
	 * Reverses the mapping used when tiles are written. Each quadrant is drawn only when its size
	 * is positive, so a zero offset skips the wrapped pieces. width and height give the screen
	 * extent of the right and bottom quadrants.
	 */
	public static void drawCache(Graphics graphics, int x, int y, int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// draw the screen separated in four sections
		// the drawing of each section happens inside a clip
		// calculated to not draw outside the screen
		if(scrollX > 0 && scrollY > 0) {
			// The cache is offset so that its last scrollX columns and scrollY rows fill the
			// top-left corner of the screen.
			graphics.setClip(Math.max(clipX, 0), Math.max(clipY, 0), Math.min(scrollX, clipWidth), Math.min(scrollY, clipHeight));
			graphics.drawImage(cacheImage, -(cacheWidth - scrollX), -(cacheHeight - scrollY), 0);
		}
		if(width - scrollX > 0 && scrollY > 0) {
			graphics.setClip(Math.max(clipX, scrollX), Math.max(clipY, 0), Math.min(width - scrollX, clipWidth), Math.min(scrollY, clipHeight));
			graphics.drawImage(cacheImage, scrollX, -(cacheHeight - scrollY), 0);
		}
		if(scrollX > 0 && height - scrollY > 0) {
			graphics.setClip(Math.max(clipX, 0), Math.max(clipY, scrollY), Math.min(scrollX, clipWidth), Math.min(height - scrollY, clipHeight));
			graphics.drawImage(cacheImage, -(cacheWidth - scrollX), scrollY, 0);
		}
		if(width - scrollX > 0 && height - scrollY > 0) {
			graphics.setClip(Math.max(clipX, scrollX), Math.max(clipY, scrollY), Math.min(width - scrollX, clipWidth), Math.min(height - scrollY, clipHeight));
			graphics.drawImage(cacheImage, scrollX, scrollY, 0);
		}
	}

	/**
	 * Resets the wrap point along with the contents, since black cache contents no longer match
	 * any earlier scroll position.
	 */
	public static void clearCache() {
		scrollX = 0;
		scrollY = 0;
		cacheGraphics.setColor(0);
		cacheGraphics.setClip(0, 0, cacheWidth, cacheHeight);
		cacheGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
	}

	/**
	 * Creates the panel only once; later calls keep the first size even if the arguments differ. x
	 * and y are not stored.
	 */
	public static void createPanel(int x, int y, int width, int height) {
		if(panelImage == null) {
			if(Runtime.getRuntime().freeMemory() < width * height << 1) {
				System.gc();
				try {
					Thread.sleep(4000L);
				} catch(Exception exception) {
				}
			}
			panelWidth = width;
			panelHeight = height;
			panelOffsetX = 5;
			panelOffsetY = 4;
			panelImage = Image.createImage(width, height);
			panelGraphics = panelImage.getGraphics();
			panelGraphics.setFont(GameConfig.font);
		}
	}

	/**
	 * Draws the panel inside the given clip, then resets the clip to the full screen instead of to
	 * the caller's earlier clip.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(panelImage, x + panelOffsetX, y + panelOffsetY, 0);
		graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}

	/**
	 * Stores colour and clip in the single static slot; restoreState writes them back.
	 */
	private static void saveState(Graphics graphics) {
		savedColor = graphics.getColor();
		savedClip[0] = graphics.getClipX();
		savedClip[1] = graphics.getClipY();
		savedClip[2] = graphics.getClipWidth();
		savedClip[3] = graphics.getClipHeight();
	}

	private static void restoreState(Graphics graphics) {
		graphics.setColor(savedColor);
		graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	/**
	 * Each triple is drawn as a filled rectangle shrunk by its inset on both sides. Later triples
	 * paint over earlier ones, which gives nested layers. Example with panelFill and width 100:
	 * the third layer starts at x+30 and is 40 pixels wide.
	 */
	private static void fillLayers(Graphics graphics, int x, int y, int width, int height, int layers[]) {
		if(layers == null) {
			return;
		}
		saveState(graphics);
		for(int index = 0, length = layers.length; index < length; index += 3) {
			int layerX = x + layers[index + 1];
			int layerY = y + layers[index + 2];
			int layerWidth = width - 2 * layers[index + 1];
			int layerHeight = height - 2 * layers[index + 2];
			int color;
			// Only positive colours are filled, so 0 and negative entries take up a slot without
			// drawing.
			if((color = layers[index]) > 0) {
				graphics.setColor(color);
				graphics.fillRect(layerX, layerY, layerWidth, layerHeight);
			}
		}

		restoreState(graphics);
	}

	// sides are 0 (left), 1 (right), 2 (top) and 3 (bottom)
	private static void drawBorder(Graphics graphics, int x, int y, int width, int height, int sides[][], SpriteSheet corners, int style) {
		// Lines on the left and right sides are shortened by the corner sprite height at both
		// ends, and top and bottom lines by its width, so the lines stop where the corners start.
		// With no corners, both sizes are 0.
		saveState(graphics);
		int cornerWidth = 0;
		int cornerHeight = 0;
		if(corners != null) {
			cornerWidth = corners.getFrameWidth();
			cornerHeight = corners.getFrameHeight();
		}
		for(int side = 0, sideCount = sides.length; side < sideCount; side++) {
			int lines[];
			if((lines = sides[side]) == null) {
				continue;
			}
			for(int index = 0; index < lines.length; index += 3) {
				int lineX = 0;
				int lineY = 0;
				int lineWidth = 0;
				int lineHeight = 0;
				switch(side) {
				case 0:
				case 1:
					lineX = x + lines[index + 1];
					lineY = y + cornerHeight + lines[index + 2];
					lineWidth = width - (lines[index + 1] << 1);
					// The shift binds looser than +, so this subtracts 2 × (cornerHeight + inset).
					lineHeight = height - (cornerHeight + lines[index + 2] << 1);
					break;

				case 2:
				case 3:
					lineX = x + cornerWidth + lines[index + 1];
					lineY = y + lines[index + 2];
					lineWidth = width - (cornerWidth + lines[index + 1] << 1);
					lineHeight = height - (lines[index + 2] << 1);
					break;

				default:
					break;
				}
				int color = lines[index];
				// Negative colours mark lines that are skipped.
				if(side >= 0 && color >= 0) {
					graphics.setColor(color);
					switch(side) {
					case 0:
						graphics.drawLine(lineX, lineY, lineX, lineY + lineHeight);
						break;

					case 1:
						// Right and bottom lines sit inset from the far edge: with x inset 1, the
						// right line is at x + width - 2, mirroring the left one at x + 1.
						graphics.drawLine(lineX + lineWidth - 1, lineY, lineX + lineWidth - 1, lineY + lineHeight);
						break;

					case 2:
						graphics.drawLine(lineX, lineY, lineX + lineWidth, lineY);
						break;

					case 3:
						graphics.drawLine(lineX, lineY + lineHeight - 1, lineX + lineWidth, lineY + lineHeight - 1);
						break;

					default:
						break;
					}
				}
			}

		}

		// Corner frames 0 to 3 go top-left, top-right, bottom-left and bottom-right, drawn after
		// the lines so they cover the line ends.
		if(corners != null) {
			switch(style) {
			case 0:
				corners.drawFrame(graphics, 0, x, y);
				corners.drawFrame(graphics, 1, x + width - cornerWidth, y);
				corners.drawFrame(graphics, 2, x, y + height - cornerHeight);
				corners.drawFrame(graphics, 3, x + width - cornerWidth, y + height - cornerHeight);
				break;

			default:
				corners.drawFrame(graphics, 0, x, y);
				corners.drawFrame(graphics, 1, x + width - cornerWidth, y);
				corners.drawFrame(graphics, 2, x, y + height - cornerHeight);
				corners.drawFrame(graphics, 3, x + width - cornerWidth, y + height - cornerHeight);
				break;
			}
		}
		restoreState(graphics);
	}

	/**
	 * The outline is the glyph drawn in outlineColor one pixel up, down, left and right, then the
	 * glyph in the caller's colour on top. restoreState then brings back the original colour and
	 * clip.
	 */
	public static void drawChar(Graphics graphics, char c1, int x, int y, boolean outline) {
		saveState(graphics);
		if(outline) {
			int color = graphics.getColor();
			graphics.setColor(outlineColor);
			graphics.drawChar(c1, x, y + GameConfig.textOffsetY + 1, 0);
			graphics.drawChar(c1, x, y + GameConfig.textOffsetY - 1, 0);
			graphics.drawChar(c1, x + 1, y + GameConfig.textOffsetY, 0);
			graphics.drawChar(c1, x - 1, y + GameConfig.textOffsetY, 0);
			graphics.setColor(color);
		}
		graphics.drawChar(c1, x, y + GameConfig.textOffsetY, 0);
		restoreState(graphics);
	}

	/**
	 * Same outline method as drawChar, applied to a whole string with the system font.
	 */
	public static void drawString(Graphics graphics, String s1, int x, int y, boolean outline) {
		saveState(graphics);
		if(outline) {
			int color = graphics.getColor();
			graphics.setColor(outlineColor);
			graphics.drawString(s1, x, y + GameConfig.textOffsetY + 1, 0);
			graphics.drawString(s1, x, y + GameConfig.textOffsetY - 1, 0);
			graphics.drawString(s1, x + 1, y + GameConfig.textOffsetY, 0);
			graphics.drawString(s1, x - 1, y + GameConfig.textOffsetY, 0);
			graphics.setColor(color);
		}
		graphics.drawString(s1, x, y + GameConfig.textOffsetY, 0);
		restoreState(graphics);
	}

	// draws a character from the bitmap font, falling back to the system font
	public static final boolean drawGlyph(char c1, Graphics graphics, int x, int y, boolean outline) {
		// Characters '!' through 255 map to font-sheet frame c - 33, so '!' is frame 0. Space,
		// control characters and anything above 255 return false so the caller handles them. In
		// range, the result is true even when the sheet is missing and the system font is used
		// instead.
		if(c1 >= '!' && c1 <= '\u00ff') {
			SpriteSheet sprite;
			if((sprite = ResourceCache.getImage(ResourceCache.fontSheet, 9, 18, -1)) != null) {
				// Centres the bitmap glyph vertically in a text line of GameConfig.fontHeight.
				sprite.drawFrame(graphics, c1 - 33, x, y + (GameConfig.fontHeight - 16) / 2);
				return true;
			}
			drawChar(graphics, c1, x, y, outline);
			return true;
		}
		return false;
	}

	/**
	 * Fills the width with the fill image, then puts an end cap at each side, each reaching one
	 * pixel past the span.
	 */
	public static void drawTitleBar(Graphics graphics, int x, int y, int width) {
		SpriteSheet sprite = ResourceCache.getImage(ResourceCache.titleBarFill, -1, -1, 1);
		ResourceCache.getImage(ResourceCache.titleBarFill, -1, -1, 1).drawClipped(graphics, x, y, 0, 0, width, sprite.getFrameHeight());
		SpriteSheet caps = ResourceCache.getImage(ResourceCache.titleBarCaps, -1, -1, 2);
		caps.drawFrame(graphics, 0, x - 1, y);
		caps.drawFrame(graphics, 1, x + width - caps.getFrameWidth() + 1, y);
	}

	/**
	 * total must be nonzero because the thumb position and size are divided by it.
	 */
	public static void drawScrollBar(Graphics graphics, int x, int y, int height, int position, int visible, int total) {
		graphics.setColor(scrollTrackColors[0]);
		graphics.fillRect(x, y, 1, height);
		graphics.setColor(scrollTrackColors[1]);
		graphics.fillRect(x + 1, y, 2, height);
		graphics.setColor(scrollTrackColors[2]);
		graphics.fillRect(x + 3, y, 1, height);
		int thumbY = position * height / total;
		int thumbHeight = visible * height / total;
		// Integer division can leave the thumb a pixel short of the bottom. Example: height 100,
		// total 30, visible 10, position 20 gives thumbY 66 and height 33 (ending at 99), which is
		// stretched to 34.
		if(Math.abs(thumbY + thumbHeight - height) < 2) {
			thumbHeight = height - thumbY;
		}
		graphics.setColor(scrollThumbColors[0]);
		graphics.fillRect(x, y + thumbY, 1, thumbHeight);
		graphics.setColor(scrollThumbColors[1]);
		graphics.fillRect(x + 1, y + thumbY, 2, thumbHeight);
		graphics.setColor(scrollThumbColors[2]);
		graphics.fillRect(x + 3, y + thumbY, 1, thumbHeight);
	}

	/**
	 * Draws at the graphics origin: black clear, default fill, text inset 30 pixels left and right
	 * and 12 top and bottom, scroll bar 8 pixels from the right edge, and the window border on
	 * top. It returns the total wrapped line count so the caller can limit firstLine.
	 */
	public static int drawTextPage(Graphics graphics, int x, int y, int width, int height, String s1, int firstLine) {
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		int textWidth = width - 30 - 30;
		int textHeight = height - 12 - 12;
		int visibleLines = textHeight / GameConfig.lineHeight;
		drawFill(graphics, 0, 0, width, height, 0);
		int lineCount = drawText(s1, textWidth, firstLine, visibleLines, graphics, 30, 12, GameConfig.useAltColors);
		drawScrollBar(graphics, width - 8, 0, height, firstLine, visibleLines, lineCount);
		drawWindowBorder(graphics, 0, 0, width, height, 0);
		return lineCount;
	}

	/**
	 * With setting 6 on, both icons are drawn, swapped when the left soft key does not confirm.
	 * Otherwise only frame 1 is drawn, on the right when the left key confirms and on the left
	 * when it does not.
	 */
	public static void drawSoftKeys(Graphics graphics) {
		SpriteSheet sprite = ResourceCache.getImage(ResourceCache.softKeyIcons, -1, -1, 2);
		if(Settings.isEnabled((byte) 6)) {
			int leftFrame = 0;
			int rightFrame = 1;
			if(!GameConfig.leftSoftConfirms) {
				leftFrame = 1;
				rightFrame = 0;
			}
			sprite.drawFrame(graphics, leftFrame, 0, GameConfig.screenHeight - sprite.getFrameHeight());
			sprite.drawFrame(graphics, rightFrame, GameConfig.screenWidth - sprite.getFrameWidth(), GameConfig.screenHeight - sprite.getFrameHeight());
		} else if(GameConfig.leftSoftConfirms) {
			sprite.drawFrame(graphics, 1, GameConfig.screenWidth - sprite.getFrameWidth(), GameConfig.screenHeight - sprite.getFrameHeight());
		} else {
			sprite.drawFrame(graphics, 1, 0, GameConfig.screenHeight - sprite.getFrameHeight());
		}
	}

	// tiles are 16x16, a tile value of 0 or less is empty
	public static void drawTileRegion(SpriteSheet sprite, byte tiles[], int originX, int originY, int mapWidth, int startCol, int startRow, int endCol, int endRow) {
		// Tiles are stored row by row, mapWidth per row, and endCol and endRow are exclusive.
		// Empty tiles are skipped, not cleared, so the cache keeps whatever was there before.
		int offsetX = startCol << 4;
		int tileY = originY + (startRow << 4);
		for(int row = startRow; row < endRow; row++) {
			int tileX = originX + offsetX;
			int rowStart = row * mapWidth;
			for(int col = startCol; col < endCol; col++) {
				byte tile;
				// Tile bytes of 0 or below mean empty, so only frames 1..127 can be drawn.
				if((tile = tiles[rowStart + col]) > 0) {
					drawTileWrapped(sprite, tile, tileX, tileY);
				}
				tileX += 16;
			}

			tileY += 16;
		}
	}

	// draws a single row (horizontal) or column of tiles, clearing empty ones
	public static void drawTileLine(SpriteSheet sprite, boolean horizontal, byte tiles[], int originX, int originY, int mapWidth, int start, int end, int line) {
		// horizontal draws row line over columns start..end; otherwise it draws column line over
		// rows start..end. This is meant for the edge strip newly exposed by scrolling.
		int lineOffset = line << 4;
		for(int index = start; index < end; index++) {
			int tileIndex;
			int tileX;
			int tileY;
			if(horizontal) {
				tileIndex = line * mapWidth + index;
				tileX = originX + (index << 4);
				tileY = originY + lineOffset;
			} else {
				tileIndex = index * mapWidth + line;
				tileX = originX + lineOffset;
				tileY = originY + (index << 4);
			}
			byte tile;
			if((tile = tiles[tileIndex]) > 0) {
				drawTileWrapped(sprite, tile, tileX, tileY);
			} else {
				// Empty tiles are filled black in the same four wrapped pieces as drawTileWrapped,
				// so old cache contents do not show through the new strip.
				cacheGraphics.setColor(0);
				clipRect[0] = Math.max(tileX, 0);
				clipRect[1] = Math.max(tileY, 0);
				clipRect[2] = Math.min(tileX + 16, scrollX);
				clipRect[3] = Math.min(tileY + 16, scrollY);
				int width = clipRect[2] - clipRect[0];
				int height = clipRect[3] - clipRect[1];
				if(width > 0 && height > 0) {
					int destX = clipRect[0] + cacheWidth - scrollX;
					int destY = clipRect[1] + cacheHeight - scrollY;
					cacheGraphics.fillRect(destX, destY, width, height);
				}
				clipRect[0] = Math.max(tileX, scrollX);
				clipRect[1] = Math.max(tileY, 0);
				clipRect[2] = Math.min(tileX + 16, cacheWidth);
				clipRect[3] = Math.min(tileY + 16, scrollY);
				width = clipRect[2] - clipRect[0];
				height = clipRect[3] - clipRect[1];
				if(width > 0 && height > 0) {
					int destX = clipRect[0] - scrollX;
					int destY = clipRect[1] + cacheHeight - scrollY;
					cacheGraphics.fillRect(destX, destY, width, height);
				}
				clipRect[0] = Math.max(tileX, 0);
				clipRect[1] = Math.max(tileY, scrollY);
				clipRect[2] = Math.min(tileX + 16, scrollX);
				clipRect[3] = Math.min(tileY + 16, cacheHeight);
				width = clipRect[2] - clipRect[0];
				height = clipRect[3] - clipRect[1];
				if(width > 0 && height > 0) {
					int destX = clipRect[0] + cacheWidth - scrollX;
					int destY = clipRect[1] - scrollY;
					cacheGraphics.fillRect(destX, destY, width, height);
				}
				clipRect[0] = Math.max(tileX, scrollX);
				clipRect[1] = Math.max(tileY, scrollY);
				clipRect[2] = Math.min(tileX + 16, cacheWidth);
				clipRect[3] = Math.min(tileY + 16, cacheHeight);
				width = clipRect[2] - clipRect[0];
				height = clipRect[3] - clipRect[1];
				if(width > 0 && height > 0) {
					int destX = clipRect[0] - scrollX;
					int destY = clipRect[1] - scrollY;
					cacheGraphics.fillRect(destX, destY, width, height);
				}
			}
		}
	}

	/**
	 * Stripes are 26 pixels tall and alternate between two colours. The pattern is shifted by tick
	 * % 52 - 52, which is -52..-1, so it moves down and repeats every 52 ticks. Fifteen stripes
	 * cover 390 pixels, enough for screens up to 338 pixels tall. The translate must be undone by
	 * endScreen.
	 */
	public static void beginScreen(Graphics graphics, int tick, boolean drawStripes) {
		if(GameConfig.hasBackground) {
			if(drawStripes) {
				int screenHeight = GameConfig.screenHeight;
				int stripeOffset = tick % 52 - 52;
				graphics.setClip(0, 0, GameConfig.screenWidth, screenHeight);
				for(int row = 0; row < 15; row++) {
					graphics.setColor(row % 2 == 0 ? 2306571 : 3754260);
					graphics.fillRect(0, row * 26 + stripeOffset, GameConfig.screenWidth, 26);
				}
			}
			graphics.translate(GameConfig.panelLeft, GameConfig.panelTop);
		}
	}

	/**
	 * Undoes the beginScreen translate; it only runs when beginScreen translated.
	 */
	public static void endScreen(Graphics graphics) {
		if(GameConfig.hasBackground) {
			graphics.translate(-GameConfig.panelLeft, -GameConfig.panelTop);
		}
	}

	public static void beginViewport(Graphics graphics) {
		if(GameConfig.hasMargins) {
			graphics.translate(GameConfig.marginLeft, GameConfig.marginTop);
		}
	}

	/**
	 * After undoing the beginViewport translate, paints the four margin strips black over the full
	 * canvas so nothing drawn outside the viewport stays visible.
	 */
	public static void endViewport(Graphics graphics) {
		if(GameConfig.hasMargins) {
			graphics.translate(-GameConfig.marginLeft, -GameConfig.marginTop);
			graphics.setClip(0, 0, GameConfig.canvasWidth, GameConfig.canvasHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameConfig.marginLeft, GameConfig.canvasHeight);
			// marginRight and marginBottom are used as absolute canvas positions where the right
			// and bottom strips begin; the overly large rectangles are cut off by the canvas clip.
			graphics.fillRect(GameConfig.marginRight, 0, GameConfig.canvasWidth, GameConfig.canvasHeight);
			graphics.fillRect(0, 0, GameConfig.canvasWidth, GameConfig.marginTop);
			graphics.fillRect(0, GameConfig.marginBottom, GameConfig.canvasWidth, GameConfig.canvasHeight);
		}
	}

	/**
	 * Loads the 16 by 16 tile sheet at path and draws one frame into the wrapped cache.
	 */
	public static void drawTile(String path, int x, int y, int frame) {
		drawTileWrapped(ResourceCache.getImage(path, 16, 16, -1), frame, x, y);
	}

	/**
	 * Characters from 256 up use the CJK-style spacing, bitmap glyphs use a fixed 9 pixels, and
	 * system font glyphs use GameConfig.charWidth.
	 */
	public static int charWidth(char c1, boolean bitmapFont) {
		if(c1 >= '\u0100') {
			return GameConfig.charSpacing;
		}
		if(bitmapFont)
			return 9;
		return GameConfig.charWidth;
	}

	/**
	 * Markup characters '|', '(' and ')' take no width; every other character counts at the bitmap
	 * width. Example: "(Hi)" measures 18.
	 */
	public static int stringWidth(String s1) {
		if(s1 == null) {
			return 0;
		}
		int width = 0;
		for(int index = 0; index < s1.length(); index++) {
			char c1;
			if((c1 = s1.charAt(index)) != '|' && c1 != ')' && c1 != '(') {
				width += charWidth(c1, true);
			}
		}

		return width;
	}

	/**
	 * When a character pushes the width past maxWidth, index is stepped back so that character is
	 * measured again at the start of the new line. Example with maxWidth 20: "abc" reaches 27 at
	 * 'c', so it wraps and returns 2. maxWidth must be at least 9, or no single character fits and
	 * the loop never ends.
	 */
	public static int lineCount(String s1, int maxWidth) {
		if(s1 == null) {
			return 0;
		}
		int width = 0;
		int lines = 1;
		for(int index = 0; index < s1.length(); index++) {
			char c1;
			if((c1 = s1.charAt(index)) == '|') {
				lines++;
				width = 0;
			} else if(c1 != ')' && c1 != '(' && (width += charWidth(c1, true)) > maxWidth) {
				// Undone by the loop's index++ so the same character is processed again.
				index--;
				lines++;
				width = 0;
			}
		}

		return lines;
	}

	// draws the number right-aligned to x
	public static void drawNumber(int value, boolean flag, int unused, Graphics graphics, int x, int y) {
		// Nothing is drawn when the font sheet is not available. The sign is dropped, and the flag
		// and unused arguments have no effect.
		SpriteSheet sprite;
		if((sprite = ResourceCache.getImage(ResourceCache.fontSheet, 9, 18, -1)) == null) {
			return;
		}
		int remaining = Math.abs(value);
		int digits = 0;
		if(remaining == 0) {
			digitBuffer[digits++] = 0;
		} else {
			// Example: 305 fills the buffer as 5, 0, 3; the loop below reads it backwards and
			// draws 3, 0, 5.
			for(; remaining > 0; remaining /= 10) {
				digitBuffer[digits++] = (byte) (remaining % 10);
			}
		}
		// Right-aligns by starting digits × charWidth to the left of x.
		int digitX = x - GameConfig.charWidth * digits;
		for(int index = digits - 1; index >= 0; index--) {
			drawGlyph((char) (digitBuffer[index] + 48), graphics, digitX, y, GameConfig.useAltColors);
			digitX += GameConfig.charWidth;
		}

	}

	// align: 1 centres, 2 right-aligns, anything else left-aligns
	public static void drawSpriteNumber(int value, int align, SpriteSheet sprite, Graphics graphics, int x, int y) {
		// Digit d is drawn as sprite frame d, so the sheet must hold the digits 0..9 as frames 0
		// to 9.
		int remaining = Math.abs(value);
		int digits = 0;
		if(remaining == 0) {
			digitBuffer[digits++] = 0;
		} else {
			for(; remaining > 0; remaining /= 10) {
				digitBuffer[digits++] = (byte) (remaining % 10);
			}
		}
		// Neighbouring digits overlap by one pixel. Example: with 8-pixel frames the step is 7, so
		// centring "42" moves x left by 7.
		int digitWidth = sprite.getFrameWidth() - 1;
		if(align == 1) {
			x -= digitWidth * digits / 2;
		} else if(align == 2) {
			x -= digitWidth * digits;
		}
		for(int index = digits - 1; index >= 0; index--) {
			sprite.drawFrame(graphics, digitBuffer[index], x, y);
			x += digitWidth;
		}

	}

	/**
	 * The flag selects which pair of stats is shown. The current value is drawn at x, followed by
	 * frame 10 as a separator and then the maximum. With 8-pixel frames the separator goes at x+27
	 * and the maximum at x+35, leaving four digit slots for the current value.
	 */
	public static void drawStatValue(Fighter combatant, boolean flag, boolean hideMaximum, Graphics graphics, SpriteSheet sprite, int x, int y) {
		int current;
		int maximum;
		if(flag) {
			current = combatant.getStat(3, 0);
			maximum = combatant.getStat(2, 3);
		} else {
			current = combatant.getStat(5, 0);
			maximum = combatant.getStat(4, 3);
		}
		drawSpriteNumber(current, 0, sprite, graphics, x, y);
		if(!hideMaximum) {
			int digitWidth = sprite.getFrameWidth() - 1;
			// Frame 10 is the one after the ten digit frames.
			sprite.drawFrame(graphics, 10, x + (digitWidth << 2) - 1, y);
			drawSpriteNumber(maximum, 0, sprite, graphics, x + digitWidth * 5, y);
		}
	}

	/**
	 * The bar is current / maximum of width, rounded down; maximum must be nonzero. Up to four
	 * one-pixel rows are drawn, one per colour.
	 */
	public static void drawStatBar(Fighter combatant, boolean flag, Graphics graphics, int x, int y, int width, int rows) {
		int current;
		int maximum;
		int colors[];
		if(flag) {
			current = combatant.getStat(3, 0);
			maximum = combatant.getStat(2, 3);
			colors = new int[] {
					15776710, 14843041, 11417194, 11353197
			};
		} else {
			current = combatant.getStat(5, 0);
			maximum = combatant.getStat(4, 3);
			colors = new int[] {
					10021344, 6085571, 2255447, 2255447
			};
		}
		int barWidth = 0;
		// A nonzero value always shows at least one pixel. Example: current 30, maximum 100, width
		// 54 gives 16.
		if(combatant != null && (barWidth = current * width / maximum) < 1 && current != 0) {
			barWidth = 1;
		}
		for(int row = 0; row < rows && row < colors.length; row++) {
			graphics.setColor(colors[row]);
			if(row == 0) {
				// The top row is one pixel shorter than the rows below it.
				graphics.fillRect(x, y + row, barWidth - 1, 1);
			} else {
				graphics.fillRect(x, y + row, barWidth, 1);
			}
		}

	}

	/**
	 * Same as drawStatBar with the first stat pair, a fixed 54-pixel length and four rows.
	 */
	public static void drawHealthBar(Fighter combatant, Graphics graphics, int x, int y, int width, int rows) {
		int current = combatant.getStat(3, 0);
		int maximum = combatant.getStat(2, 3);
		int colors[] = {
				15460584, 13224393, 12040118, 8026488
		};
		int barWidth = 0;
		if(combatant != null && (barWidth = current * 54 / maximum) < 1 && current != 0) {
			barWidth = 1;
		}
		for(int row = 0; row < 4 && row < colors.length; row++) {
			graphics.setColor(colors[row]);
			graphics.fillRect(x, y + row, barWidth, 1);
		}

	}

	/**
	 * Style 0 draws a single image at x, y, style 1 fills the nested panelFill layers, and any
	 * other style draws nothing.
	 */
	public static void drawBackground(Graphics graphics, int x, int y, int width, int height, int style) {
		switch(style) {
		case 0: {
			SpriteSheet sprite = ResourceCache.getImage("/other/109", -1, -1, 1);
			sprite.draw(graphics, x, y);
			return;
		}

		case 1:
			fillLayers(graphics, x, y, width, height, panelFill);
			break;

		default:
			break;
		}
	}

	/**
	 * Fills the shared side slots and picks a corner sheet before calling drawBorder.
	 */
	public static void drawFrameBorder(Graphics graphics, int x, int y, int width, int height, int style) {
		SpriteSheet sprite = null;
		switch(style) {
		case 0:
			borderLayers[0] = frameSideBorder;
			borderLayers[1] = frameSideBorder;
			borderLayers[2] = frameTopBorder;
			borderLayers[3] = frameBottomBorder;
			sprite = ResourceCache.getImage(ResourceCache.frameCorners, 29, 24, -1);
			break;

		case 1:
			borderLayers[0] = dialogVerticalBorder;
			borderLayers[1] = dialogVerticalBorder;
			borderLayers[2] = dialogHorizontalBorder;
			borderLayers[3] = dialogHorizontalBorder;
			sprite = ResourceCache.getImage(ResourceCache.dialogCorners, 20, 18, -1);
			break;

		// Any other style keeps the side lists stored by the previous border call and draws no
		// corners.
		default:
			break;
		}
		drawBorder(graphics, x, y, width, height, borderLayers, sprite, style);
	}

	/**
	 * Styles 3 and default fill one pixel inside the box so a border drawn later can cover the
	 * edge. Style 2 stacks five copies of an image, style 4 draws nothing, and styles 5 to 7 draw
	 * single images.
	 */
	public static void drawFill(Graphics graphics, int x, int y, int width, int height, int style) {
		switch(style) {
		case 2: {
			SpriteSheet sprite = ResourceCache.getImage("/other/107", -1, -1, 1);
			for(int index = 0; index < 5; index++) {
				sprite.draw(graphics, x, y + sprite.getFrameHeight() * index);
			}
			return;
		}

		case 3:
			fillLayers(graphics, x + 1, y + 1, width - 2, height - 2, insetFill);
			return;

		case 4:
			return;

		case 5: {
			SpriteSheet sprite = ResourceCache.getImage("/other/109", -1, -1, 1);
			sprite.draw(graphics, x, y);
			return;
		}

		case 6: {
			SpriteSheet sprite = ResourceCache.getImage("/other/109", -1, -1, 1);
			// Screens narrower than 310 pixels draw the image one pixel higher.
			if(GameConfig.screenWidth < 310) {
				sprite.draw(graphics, x + 4, y - 1);
				return;
			}
			sprite.draw(graphics, x + 4, y);
			return;
		}

		case 7: {
			SpriteSheet sprite = ResourceCache.getImage("/other/110", -1, -1, 1);
			sprite.draw(graphics, x, y);
			return;
		}

		default:
			fillLayers(graphics, x + 1, y + 1, width - 2, height - 2, defaultFill);
			return;
		}
	}

	/**
	 * Styles 1 and 4 both use the dialog border, and styles 2 and 6 both use the frame border. Any
	 * other style reuses the previous side lists with no corners.
	 */
	public static void drawWindowBorder(Graphics graphics, int x, int y, int width, int height, int style) {
		SpriteSheet sprite = null;
		switch(style) {
		case 0:
			borderLayers[0] = windowVerticalBorder;
			borderLayers[1] = windowVerticalBorder;
			borderLayers[2] = windowHorizontalBorder;
			borderLayers[3] = windowHorizontalBorder;
			sprite = ResourceCache.getImage(ResourceCache.windowCorners, -1, -1, 4);
			break;

		case 1:
			borderLayers[0] = dialogVerticalBorder;
			borderLayers[1] = dialogVerticalBorder;
			borderLayers[2] = dialogHorizontalBorder;
			borderLayers[3] = dialogHorizontalBorder;
			sprite = ResourceCache.getImage(ResourceCache.dialogCorners, 20, 18, -1);
			break;

		case 2:
			borderLayers[0] = frameSideBorder;
			borderLayers[1] = frameSideBorder;
			borderLayers[2] = frameTopBorder;
			borderLayers[3] = frameBottomBorder;
			sprite = ResourceCache.getImage(ResourceCache.frameCorners, 29, 24, -1);
			break;

		case 4:
			borderLayers[0] = dialogVerticalBorder;
			borderLayers[1] = dialogVerticalBorder;
			borderLayers[2] = dialogHorizontalBorder;
			borderLayers[3] = dialogHorizontalBorder;
			sprite = ResourceCache.getImage(ResourceCache.dialogCorners, 20, 18, -1);
			break;

		case 6:
			borderLayers[0] = frameSideBorder;
			borderLayers[1] = frameSideBorder;
			borderLayers[2] = frameTopBorder;
			borderLayers[3] = frameBottomBorder;
			sprite = ResourceCache.getImage(ResourceCache.frameCorners, 29, 24, -1);
			// On narrow screens the box is pinned to the left edge, 81 pixels above the bottom,
			// whatever position the caller gave.
			if(GameConfig.screenWidth < 310) {
				x = 0;
				y = GameConfig.screenHeight - 81;
			}
			break;

		default:
			break;
		}
		// drawBorder always gets style 0 here; the value only changes corner placement, and both
		// of its branches place corners the same way.
		drawBorder(graphics, x, y, width, height, borderLayers, sprite, 0);
	}

	/**
	 * Created once and filled with menuBufferColor. If less than 70 × 125 × 2 = 17500 bytes are
	 * free, the resource cache is trimmed, garbage is collected, and the code waits a second
	 * first.
	 */
	public static void createMenuBuffer() {
		if(menuBuffer == null) {
			if(Runtime.getRuntime().freeMemory() < menuBufferWidth * menuBufferHeight << 1) {
				ResourceCache.trimCache(true);
				System.gc();
				try {
					Thread.sleep(1000L);
				} catch(Exception exception) {
				}
			}
			menuBuffer = Image.createImage(menuBufferWidth, menuBufferHeight);
			menuBufferGraphics = menuBuffer.getGraphics();
			menuBufferGraphics.setFont(GameConfig.font);
			menuBufferGraphics.setColor(menuBufferColor);
			menuBufferGraphics.fillRect(0, 0, menuBufferWidth, menuBufferHeight);
		}
	}

	/**
	 * Ticks the menu slide-in lasts: ticksPerSlideStep × the number of slide offsets, which is 6
	 * by default.
	 */
	public static int menuSlideDuration() {
		byte offsets[] = menuSlideOffsets;
		return ticksPerSlideStep * offsets.length;
	}

	/**
	 * Same duration rule for any list of offsets.
	 */
	public static int slideDuration(byte offsets[]) {
		return ticksPerSlideStep * offsets.length;
	}

	// slides the menu items in, then highlights the selected one with a blinking cursor
	public static void drawMenu(Graphics graphics, int tick, int selected, int unusedX, int unusedY) {
		// Items sit 48 pixels apart, with the row's base 70 pixels above the bottom of the screen.
		// The blink counter goes up on every call, including during the slide.
		byte frames[] = menuFrames;
		int baseY = GameConfig.screenHeight - 70;
		menuBlinkCounter++;
		SpriteSheet items = ResourceCache.getImage(ResourceCache.menuItems, 48, 19, -1);
		SpriteSheet selectedItems = ResourceCache.getImage(ResourceCache.menuItemsSelected, 48, 25, -1);
		SpriteSheet cursor = ResourceCache.getImage(ResourceCache.menuCursor, -1, -1, 1);
		int length = frames.length;
		int itemX = 0;
		// During the slide, tick / 2 picks offsets 10, 22 and 29 in turn, so the row rises in
		// three steps and no selection is shown.
		if(tick < menuSlideDuration()) {
			byte offset = menuSlideOffsets[tick / ticksPerSlideStep];
			for(int index = 0; index < length; index++) {
				items.drawFrame(graphics, frames[index], itemX, baseY - offset);
				itemX += 48;
			}

			return;
		}
		for(int index = 0; index < length; index++) {
			if(index == selected) {
				selectedItems.drawFrame(graphics, frames[index], itemX, baseY - 6 - menuSlideOffsets[2]);
				// The counter runs 1..8, so the cursor shows on calls 7 and 8 of each cycle of
				// eight.
				if(menuBlinkCounter % 7 == 0 || menuBlinkCounter % 8 == 0) {
					cursor.draw(graphics, itemX + 1, baseY - 5 - menuSlideOffsets[2]);
					if(menuBlinkCounter % 8 == 0) {
						menuBlinkCounter = 0;
					}
				}
			} else {
				items.drawFrame(graphics, frames[index], itemX, baseY - menuSlideOffsets[2]);
			}
			itemX += 48;
		}

	}

	/**
	 * Drops both references so the buffer can be collected, then asks for a collection right away.
	 */
	public static void releaseMenuBuffer() {
		menuBuffer = null;
		menuBufferGraphics = null;
		System.gc();
	}

	/**
	 * Draws at a fixed x of 5 and 6 pixels below y, 10 pixels narrower than width; the x argument
	 * is not used.
	 */
	public static void drawInsetTitleBar(Graphics graphics, int x, int y, int width) {
		drawTitleBar(graphics, 5, y + 6, width - 10);
	}

	/**
	 * Lays out the text from its first character.
	 */
	public static int drawText(String s1, int width, int firstLine, int lineCount, Graphics graphics, int x, int y, boolean outline) {
		return drawTextFrom(s1, width, 0, firstLine, lineCount, graphics, x, y, outline);
	}

	// '(' and ')' toggle the highlight colour, '[' switches to the accent colour, '|' breaks the line
	public static int drawTextFrom(String s1, int width, int startIndex, int firstLine, int lineCount, Graphics graphics, int x, int y, boolean outline) {
		// Lines are counted from 0, including wraps and '|' breaks, and only lines
		// firstLine..firstLine+lineCount-1 are drawn. Earlier lines do not move y, so line
		// firstLine appears at the given y. Characters before startIndex are neither drawn nor
		// given width, but their markup still changes the colour. Returns the total line count.
		int line = 0;
		int charX = x;
		// A width or line count of 0 means no limit and is replaced by 999.
		if(width == 0) {
			width = 999;
		}
		if(lineCount == 0) {
			lineCount = 999;
		}
		graphics.setColor(textColor);
		for(int index = 0; index < s1.length(); index++) {
			char c1;
			switch(c1 = s1.charAt(index)) {
			case '(':
				graphics.setColor(highlightColor);
				break;

			case ')':
				graphics.setColor(textColor);
				break;

			case '[':
				graphics.setColor(accentColor);
				break;

			case '|':
				charX = x;
				if(line >= firstLine) {
					y += GameConfig.lineHeight;
				}
				line++;
				break;

			default:
				// Wrapping is checked with the 9-pixel bitmap width before the character is
				// placed.
				if(charX + charWidth(c1, true) > x + width) {
					charX = x;
					if(line >= firstLine) {
						y += GameConfig.lineHeight;
					}
					line++;
				}
				// Spaces are never drawn but still take up width below.
				if(line >= firstLine && line <= firstLine + lineCount - 1 && c1 != ' ' && index >= startIndex) {
					if(drawGlyph(c1, graphics, charX, y, outline)) {
						charX += 9;
						break;
					}
					drawChar(graphics, c1, charX, y, outline);
				}
				// Reached only when no bitmap glyph was drawn; the advance then uses the system
				// font width.
				if(index >= startIndex) {
					charX += charWidth(c1, false);
				}
				break;
			}
		}

		// Counts the last line too, so one line of text with no breaks returns 1.
		return line + 1;
	}

	/**
	 * Draws two arrow frames with their bottom edges at y, one at each screen edge, swapped
	 * depending on which soft key confirms. Nothing is drawn if the sheet cannot be loaded.
	 */
	public static void drawMenuArrows(Graphics graphics, int y) {
		SpriteSheet sprite;
		if((sprite = ResourceCache.getImage(ResourceCache.menuArrows, -1, -1, 2)) == null) {
			return;
		}
		if(GameConfig.leftSoftConfirms) {
			sprite.drawFrame(graphics, 0, 0, y - sprite.getFrameHeight());
			sprite.drawFrame(graphics, 1, GameConfig.screenWidth - sprite.getFrameWidth(), y - sprite.getFrameHeight());
		} else {
			sprite.drawFrame(graphics, 1, 0, y - sprite.getFrameHeight());
			sprite.drawFrame(graphics, 0, GameConfig.screenWidth - sprite.getFrameWidth(), y - sprite.getFrameHeight());
		}
	}
}
