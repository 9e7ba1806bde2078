package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: the members the game calls. Rotations are
 * counter-clockwise and may be ORed with the flips, which apply first.
 */
public interface DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	public void drawImage(Image img, int x, int y, int anchor, int manipulation);

	public void drawPixels(short[] pixels, boolean transparency, int offset,
			int scanlength, int x, int y, int width, int height,
			int manipulation, int format);
}
