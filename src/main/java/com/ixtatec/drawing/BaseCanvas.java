/*
 * Abstract base for full-screen Nokia canvases, with static helpers that set a clip rectangle and
 * draw an image top-left anchored, optionally flipped horizontally through the Nokia
 * DirectGraphics extension.
 */
package com.ixtatec.drawing;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends FullCanvas {
	static void clipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static void drawMirrored(Graphics g, Image img, int x, int y,
			boolean mirrored) {
		// Zero passes no transform, so the image is drawn unflipped unless mirrored is set.
		int mirrorVal = 0;
		if (mirrored) {
			mirrorVal = DirectGraphics.FLIP_HORIZONTAL;
		}
		DirectUtils.getDirectGraphics(g).drawImage(img, x, y,
				Graphics.TOP | Graphics.LEFT, mirrorVal);
	}
}
