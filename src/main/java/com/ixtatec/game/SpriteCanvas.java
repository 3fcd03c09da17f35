/*
 * Abstract MIDP canvas base offering static helpers that pass drawing and clipping through to
 * Graphics, plus a switch into full-screen mode.
 */
package com.ixtatec.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class SpriteCanvas extends Canvas
{
    public static void drawMirrored(Graphics gfx, Image sprite, int x, int y, boolean mirrored)
    {
        // Draws the whole image with its top-left corner at (x, y); mirroring flips it
        // horizontally within the same bounds.
        gfx.drawRegion(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(),
                mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws part (sx, sy, w, h) of an image with a Sprite transform; SpriteSet and TileMap draw
     * through it.
     */
    static void drawRegion(Graphics gfx, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        gfx.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    public final void enableFullScreen()
    {
        setFullScreenMode(true);
    }

    static void setClipRect(Graphics gfx, int x, int y, int width, int height)
    {
        // Replaces the current clip rather than intersecting it, so any earlier clip is lost until
        // set again.
        gfx.setClip(x, y, width, height);
    }
}
