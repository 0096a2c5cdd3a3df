/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: ARGB 4444 pixel
 * blocks and translucent polygons, drawn as MIDP 2.0 RGB images on the wrapped Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /** Draws w x h pixels in ARGB 4444; the manipulation may flip the block. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int w, int h, int manipulation, int format)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        }
        // format is ignored and read as ARGB 4444, and of the manipulations only the flips apply;
        // Nokia's also rotates.
        int[] rgb = new int[w * h];
        for (int row = 0; row < h; row++)
        {
            int dy = (manipulation & FLIP_VERTICAL) != 0 ? h - 1 - row : row;
            for (int col = 0; col < w; col++)
            {
                int dx = (manipulation & FLIP_HORIZONTAL) != 0 ? w - 1 - col : col;
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int argb = ((p >> 12) & 15) << 24 | ((p >> 8) & 15) << 16 | ((p >> 4) & 15) << 8 | (p & 15);
                rgb[dy * w + dx] = argb * 17;
            }
        }
        draw(rgb, x, y, w, h, transparency);
    }

    /** Fills a polygon (even-odd rule) with an ARGB colour, blending its alpha. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
    {
        int x0 = g.getClipX(), y0 = g.getClipY();
        int x1 = g.getClipX() + g.getClipWidth(), y1 = g.getClipY() + g.getClipHeight();
        int w = x1 - x0, h = y1 - y0;
        if (w <= 0 || h <= 0 || nPoints < 3)
        {
            return;
        }
        int[] rgb = new int[w * h];
        for (int py = 0; py < h; py++)
        {
            double cy = y0 + py + 0.5;
            for (int px = 0; px < w; px++)
            {
                double cx = x0 + px + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
                {
                    double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > cy) != (yj > cy) && cx < (xj - xi) * (cy - yi) / (yj - yi) + xi)
                    {
                        inside = !inside;
                    }
                }
                if (inside)
                {
                    rgb[py * w + px] = argbColor;
                }
            }
        }
        draw(rgb, x0, y0, w, h, true);
    }

    /** Through an image, since the host's drawRGB ignores the clip and the alpha. */
    private void draw(int[] rgb, int x, int y, int w, int h, boolean alpha)
    {
        g.drawImage(Image.createRGBImage(rgb, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
