/*
 * Holds image regions ("parts") cut from one shared image, plus named animation sequences.
 * loadSprite fills it: loadParts reads the part table, the image is loaded, then a sequence file
 * builds one Director per entry; the arrays stay null until that succeeds. A part index selects
 * matching entries in the parallel offset, size and source arrays, and drawPart places that region
 * relative to a base point, mirrored horizontally on request.
 */
package com.ixtatec.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {
	/**
	 * Per-part displacement from the base point, added when unflipped and used to mirror when
	 * flipped.
	 */
	public short[] offsetX;

	public short[] offsetY;

	public short[] widths;

	public short[] heights;

	/**
	 * Top-left corner of each part inside the image.
	 */
	public short[] srcX;

	public short[] srcY;

	private Image image;

	private int count;

	private int duration;

	private Director[] sequences;

	private int originX;

	private int originY;

	/**
	 * When false, positionX ignores offsets and flipping and returns the base x unchanged.
	 */
	private boolean mirrorEnabled = true;

	public final int getHeight(int index) {
		return heights[index];
	}

	public final int getOriginY() {
		return originY;
	}

	public final int getOriginX() {
		return originX;
	}

	public final Director getSequence(int index) {
		return sequences[index];
	}

	public final int getSequenceCount() {
		return sequences.length;
	}

	public final int getWidth(int index) {
		return widths[index];
	}

	public final int getCount() {
		return count;
	}

	public final int offsetYOf(int baseY, int index) {
		return baseY + offsetY[index];
	}

	public final void setMirrored(boolean mirrored) {
		mirrorEnabled = mirrored;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Layout: count and duration as shorts, origin x and y as unsigned bytes, then per part offset
	 * x and y as shorts, width and height as unsigned bytes, source x and y as shorts. If opening
	 * fails the old values stay; a read error midway leaves the new arrays partly zero with no
	 * signal.
	 */
	public final void loadParts(String filename) {
		DataInputStream dis = null;
		try {
			dis = IsoGameCanvas.openResource(filename);
		} catch (Throwable _ex) {
			return;
		}
		try {
			count = dis.readShort();
			duration = dis.readShort();
			originX = dis.readByte() & 0xFF;
			originY = dis.readByte() & 0xFF;
			offsetX = new short[count];
			offsetY = new short[count];
			widths = new short[count];
			heights = new short[count];
			srcX = new short[count];
			srcY = new short[count];
			for (int i = 0; i < count; i++) {
				offsetX[i] = dis.readShort();
				offsetY[i] = dis.readShort();
				widths[i] = (short) (dis.readByte() & 0xFF);
				heights[i] = (short) (dis.readByte() & 0xFF);
				srcX[i] = dis.readShort();
				srcY[i] = dis.readShort();
			}
			return;
		} catch (Throwable _ex) {
			return;
		} finally {
			try {
				dis.close();
				return;
			} catch (Throwable _ex) {
			}
		}
	}

	/**
	 * Results are cast to short, so values beyond its range wrap.
	 */
	public final void shift(int dx, int dy) {
		for (int i = 0; i < offsetX.length; i++) {
			offsetX[i] = (short) (offsetX[i] - dx);
			offsetY[i] = (short) (offsetY[i] - dy);
		}
	}

	/**
	 * Returns the first sequence whose name matches, or -1 when none does.
	 */
	public final int sequenceIndexOf(String name) {
		int len = sequences.length;
		for (int i = 0; i < len; i++) {
			if (sequences[i].getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public final int getDuration() {
		return duration;
	}

	/**
	 * Anchor 1 centres the part on (x, y), anchor 2 puts its bottom centre there, any other value
	 * treats (x, y) as top-left; a 20x30 part at (50, 60) with anchor 2 is drawn from (40, 30).
	 * Part offsets are not applied here.
	 */
	public final void drawPartAnchored(Graphics g, int frame, int x, int y,
			int anchor) {
		if (frame >= 0) {
			int ox = x;
			int oy = y;
			short crop_x = srcX[frame];
			short crop_y = srcY[frame];
			short crop_width = widths[frame];
			short crop_height = heights[frame];
			switch (anchor) {
			case 1:
				ox -= (crop_width >> 1);
				oy -= (crop_height >> 1);
				break;
			case 2:
				ox -= (crop_width >> 1);
				oy -= crop_height;
				break;
			}
			SpriteCanvas.drawRegion(g, image, crop_x, crop_y, crop_width,
					crop_height, 0, ox, oy, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawPart(Graphics g, int frame, int x, int y,
			boolean flipped) {
		if (frame >= 0) {
			short crop_x = srcX[frame];
			short crop_y = srcY[frame];
			short crop_width = widths[frame];
			short crop_height = heights[frame];
			SpriteCanvas.drawRegion(g, image, crop_x, crop_y, crop_width,
					crop_height, 0, positionX(x, frame, flipped), offsetYOf(y,
							frame), Graphics.TOP | Graphics.LEFT);
		}
	}

	public final int positionX(int baseX, int index, boolean flipped) {
		if (mirrorEnabled) {
			if (!flipped) {
				return baseX + offsetX[index];
			}
			// Mirrors about baseX: offset 4, width 10 at baseX 100 spans 104..114 unflipped and
			// 86..96 flipped.
			return baseX - offsetX[index] - widths[index];
		}
		return baseX;
	}

	public final boolean loadSprite(String filename, String pngFilename,
			String spbFilename) {
		// loadParts swallows its own errors, so this catch only returns false when loading the
		// image throws.
		try {
			loadParts(spbFilename);
			image = IsoGameCanvas.loadImage(pngFilename);
		} catch (Throwable th) {
			return false;
		}
		DataInputStream dis = null;
		try {
			dis = IsoGameCanvas.openResource(filename);
		} catch (Throwable _ex) {
			return false;
		}
		try {
			// Counts are unsigned bytes (0 to 255); adding 256 undoes the sign of readByte.
			int len = dis.readByte();
			if (len < 0) {
				len += 256;
			}
			sequences = new Director[len];
			for (int i = 0; i < len; i++) {
				String name = dis.readUTF();
				Director sequence = new Director(name);
				sequence.setDuration(dis.readShort());
				sequence.setLoopType(dis.readShort());
				int frameCount = dis.readByte();
				if (frameCount < 0) {
					frameCount += 256;
				}
				sequence.frameIds = new int[frameCount];
				for (int j = 0; j < frameCount; j++) {
					int val = dis.readByte();
					if (val < 0) {
						val += 256;
					}
					sequence.frameIds[j] = val;
				}
				int labelCount = dis.readByte();
				if (labelCount < 0) {
					labelCount += 256;
				}
				if (labelCount > 0) {
					// labels are indexed by frame position
					sequence.labels = new String[frameCount];
					// A key at or past frameCount throws, so loadSprite returns false.
					for (int j = 0; j < labelCount; j++) {
						int key = dis.readByte();
						if (key < 0) {
							key += 256;
						}
						sequence.labels[key] = dis.readUTF();
					}
				}
				sequences[i] = sequence;
			}
			return true;
		} catch (Throwable _ex) {
			return false;
		} finally {
			try {
				dis.close();
			} catch (Throwable _ex) {
			}
		}
	}
}
