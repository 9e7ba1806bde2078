package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics that draws through the
 * MIDP 2.0 Graphics it wraps.
 */
public class DirectUtils {
	// MIDP Sprite transforms by clockwise quarter turns, plain and mirrored
	private static final int[] PLAIN = { 0, 5, 3, 6 };
	private static final int[] MIRRORED = { 2, 7, 1, 4 };

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor,
					int manipulation) {
				int flips = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
				int angle = manipulation & ~flips;
				if (angle != 0 && angle != ROTATE_90 && angle != ROTATE_180
						&& angle != ROTATE_270) {
					throw new IllegalArgumentException();
				}
				// A vertical flip is a horizontal one turned 180 degrees; counter-clockwise
				// quarter turns become clockwise ones.
				int turns = (4 - angle / 90 + ((flips & FLIP_VERTICAL) != 0 ? 2 : 0)) % 4;
				boolean mirror = flips == FLIP_HORIZONTAL || flips == FLIP_VERTICAL;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
						mirror ? MIRRORED[turns] : PLAIN[turns], x, y, anchor);
			}

			public void drawPixels(short[] pixels, boolean transparency,
					int offset, int scanlength, int x, int y, int width,
					int height, int manipulation, int format) {
				// Only the plain orientation is stood in for: the game draws no other.
				if (format != TYPE_USHORT_4444_ARGB || manipulation != 0) {
					throw new IllegalArgumentException();
				}
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						// Each 4-bit channel n becomes the 8-bit n * 17.
						int argb = 0;
						for (int shift = 12; shift >= 0; shift -= 4) {
							argb = argb << 8 | ((p >> shift) & 0xf) * 17;
						}
						rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
					}
				}
				g.drawRGB(rgb, 0, width, x, y, width, height, true);
			}
		};
	}
}
