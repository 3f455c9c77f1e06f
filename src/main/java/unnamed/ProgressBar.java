/*
 * Tracks a loading value from 1 up to a maximum and draws it as a gradient bar with a centred
 * percentage label near the bottom of the owner's screen. GameScreen calls reset before each
 * loading stage, advance or complete while work goes on, and render on every frame. Because
 * progress is static, all instances share one value.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    private Vector items;
    private int maxValue;
    private GameScreen owner;
    /**
     * Static, so it is shared and readable without an instance; reset sets it to 1, not 0.
     */
    public static int progress;

    public ProgressBar(GameScreen owner) {
        this.owner = owner;
        this.items = new Vector();
        new Random();
    }

    public final void reset(int max) {
        maxValue = max;
        progress = 1;
        items.removeAllElements();
    }

    public final void advance(int delta) {
        // Clamped to maxValue from above; nothing limits it from below.
        progress += delta;
        if (progress > maxValue) {
            progress = maxValue;
        }
    }

    public final void complete() {
        progress = maxValue;
    }

    public final void render(Graphics g) {
        int width = this.owner.screenWidth;
        int height = this.owner.screenHeight;
        int fullWidth = width - 20;
        int y = height - 20;
        // Pixels per unit in 8-bit fixed point; e.g. a 176-pixel screen gives fullWidth 156, so
        // with a maximum of 100 the step is 39936/100 = 399, and progress 50 fills 399*50 >> 8 =
        // 77 pixels.
        int progressWidth = (fullWidth << 8) / maxValue;
        int x0 = (progressWidth * progress) >> 8;

        if (x0 > fullWidth) {
            x0 = fullWidth;
        }
        // Rounding can leave the bar short (399*100 >> 8 is 155, not 156), so at the maximum it is
        // forced to full width.
        if (progress >= maxValue) {
            x0 = fullWidth;
        }
        // The label uses the same fixed-point method: with a maximum of 100, scale is 25600/100 =
        // 256, so percent equals progress.
        int scale = (100 << 8) / maxValue;
        int percent = (scale * progress) >> 8;
        String pctStr = percent + "%";
        int pctStrWidth = GameWorld.smallFont.measureText(pctStr);
        int[] color1 = {0xFD, 0x5C, 0x1E};
        int[] color2 = {0xE3, 0xB7, 0x65};
        int[] rgbTemp = null;

        // The background gradient and logo are painted only when percent is 1, which after
        // reset(100) is the first value; later frames draw only the bar over them.
        if (percent == 1) {
            for (int row = 0; row <= height; row++) {
                rgbTemp = interpolateColor(color1, color2, height, row);
                g.setColor(rgbTemp[0], rgbTemp[1], rgbTemp[2]);
                g.fillRect(0, row - 1, width, 1);
            }
            g.drawImage(GameWorld.titleImage, (this.owner.screenWidth >> 1) - (GameWorld.titleImage.getWidth() >> 1), 20, 0);
        }

        g.setColor(0xFFFFFF);
        GameWorld.drawFrameBox(g, (width >> 1) - (pctStrWidth >> 1) - 3, y, (pctStrWidth + 4), 9);

        g.setColor(0);
        g.fillRect(8, y + 3, fullWidth + 4, 3);
        g.setColor(0xFFFFFF);
        GameWorld.drawFrameBox(g, 8, y + 2, fullWidth + 4, 4);

        g.setColor(0);
        g.fillRect((width >> 1) - (pctStrWidth >> 1) - 2, y + 1, pctStrWidth + 3, 8);
        g.setColor(0xFFFFFF);
        g.fillRect((width >> 1) - (pctStrWidth >> 1), y, pctStrWidth, 8);
        int[] color3 = {0xFF, 0x64, 0};
        int[] color4 = {0xF6, 0xD7, 0x04};
        int[] currentColor = null;

        // Each column up to x0 gets its own colour, interpolated across the full bar width.
        for (int column = 0; column < x0; column++) {
            currentColor = GameWorld.interpolateColor(color3, color4, fullWidth, column);
            g.setColor(currentColor[0], currentColor[1], currentColor[2]);

            int lineX = 10 + column;
            // full-height line behind the percentage label, thin line elsewhere
            if (lineX >= (width >> 1) - (pctStrWidth >> 1)
                    && lineX < (width >> 1) + (pctStrWidth >> 1)) {

                g.drawLine(lineX, y + 1, lineX, y + 7);
            } else {
                g.drawLine(lineX, y + 4, lineX, y + 4);
            }

            if (percent > 40 && percent < 60) {
                GameWorld.smallFont.drawText(g, pctStr, (width >> 1) - (pctStrWidth >> 1), y + 1);
            }
        }

        GameWorld.smallFont.drawText(g, pctStr, (width >> 1) - (pctStrWidth >> 1), y + 1);
        g.setColor(0);
        g.drawLine((width >> 1) - (pctStrWidth >> 1) - 1, y + 1, (width >> 1) - (pctStrWidth >> 1) - 1, y + 7);
        g.setColor(0xFFFFFF);
        g.drawLine((width >> 1) - (pctStrWidth >> 1) - 1, y + 9, (width >> 1) + (pctStrWidth >> 1), y + 9);                
    }

    /**
     * Per channel, computes an 8-bit fixed-point step of difference / total and adds step * i;
     * total must be non-zero. E.g. red from 0xFD to 0xE3 over 200 rows gives diff -26 and step
     * -6656/200 = -33, so row 100 is 253 + (-3300 >> 8) = 240.
     */
    private static int[] interpolateColor(int[] rgb1, int[] rgb2, int total, int i) {
        int[] out = new int[3];

        int r = 0;
        int g = 0;
        int b = 0;

        for (r = 0; r < 3; r++) {
            int cdiff = rgb2[r] - rgb1[r];
            int cstep = (cdiff << 8) / total;
            out[r] = rgb1[r] + ((cstep * i) >> 8);
        }
        return out;
    }
}
