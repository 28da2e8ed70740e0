// Stand-in for the Nokia UI API's DirectUtils (not the real one): draws on a MIDP 2 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Adapts a MIDP 2 Graphics to Nokia-style drawing calls.
 */
public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;
        private int[] rgb = new int[0];

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // Only horizontal flip is honoured here; Nokia's API also applies other flips and
            // rotations.
            if (manipulation == FLIP_HORIZONTAL) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
            } else {
                g.drawImage(img, x, y, anchor);
            }
        }

        // Only format 444 (0x0RGB shorts, no alpha); drawRGB is unreliable in MicroEmulator,
        // so the pixels go through an RGB image.
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            // The manipulation argument is ignored here, unlike Nokia's API, which flips or
            // rotates the pixels.
            if (width <= 0 || height <= 0) {
                return;
            }
            int n = width * height;
            if (rgb.length < n) {
                rgb = new int[n];
            }
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    rgb[row * width + col] = 0xFF000000 | ((p >> 8) & 0xF) * 0x110000
                            | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                }
            }
            g.drawImage(Image.createRGBImage(rgb, width, height, false), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
