// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
// only the members GameCanvas calls. DirectUtils.getDirectGraphics gives one that draws on a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    // manipulation 0 draws the image as it is, FLIP_HORIZONTAL draws the whole image mirrored
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    // MIDP colours have no alpha: the colour is kept, the alpha is dropped
    void setARGBColor(int argb);
}
