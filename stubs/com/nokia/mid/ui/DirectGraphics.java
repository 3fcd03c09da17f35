// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
