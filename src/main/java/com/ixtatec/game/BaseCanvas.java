package com.ixtatec.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends FullCanvas {
    
    /**
     * Sets the Graphics object's clip region
     * @param g the object to set the clip region of
     * @param x the x-position of the clip
     * @param y the y-position of the clip
     * @param width width of the clip
     * @param height height of the clip
     */
    static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void drawMirrored(Graphics g, Image image, int x, int y, boolean mirrored) {
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, mirrored ? DirectGraphics.FLIP_HORIZONTAL : 0);
    }
}
