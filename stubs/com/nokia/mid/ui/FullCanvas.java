// Stand-in for the Nokia UI API's FullCanvas (not the real one): a full-screen MIDP 2 Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
