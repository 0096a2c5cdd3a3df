package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{
    public static int[] pixelBuffer = new int[16384];
    int frameCount;
    byte[] originX;
    byte[] originY;
    byte[] frameWidth;
    byte[] frameHeight;
    byte[] partCounts;
    short[] partStart;
    byte[] partTable;
    byte[] anchorType;
    short[] anchorStart;
    byte[] anchorTable;
    int[][] palettes;
    int paletteCount;
    int currentPalette;
    boolean hasTransparency;
    short encoding;
    byte[] pixelData;
    int[] pixelOffsets;
    Image[][] imageCache;
    static int textWidth;
    static int textHeight;
    byte[] charMap;
    private int lineSpacing = 0;
    static int textStart = -1;
    static int textEnd = -1;

    SpriteSheet()
    {
    }

    final void load(byte[] data, int pos)
    {
        try
        {
            System.gc();
            pos++;  // skipped header byte
            pos++;  // skipped header byte
            int flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)
                + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);

            // Frame count
            frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (frameCount > 0)
            {
                if ((flags & 2) != 0)
                {
                    originX = new byte[frameCount];
                    originY = new byte[frameCount];
                }
                frameWidth = new byte[frameCount];
                frameHeight = new byte[frameCount];
                for (int frame = 0; frame < frameCount; frame++)
                {
                    if ((flags & 2) != 0)
                    {
                        originX[frame] = data[pos++];
                        originY[frame] = data[pos++];
                    }
                    frameWidth[frame] = data[pos++];
                    frameHeight[frame] = data[pos++];
                }
            }

            // Part table
            int partTableCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (partTableCount > 0)
            {
                partTable = new byte[partTableCount << 2];
                System.arraycopy(data, pos, partTable, 0, partTable.length);
                pos += partTable.length;
            }

            // Part index table
            int partIndexCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (partIndexCount > 0)
            {
                partCounts = new byte[partIndexCount];
                partStart = new short[partIndexCount];
                for (int i = 0; i < partIndexCount; i++)
                {
                    partCounts[i] = data[pos++];
                    pos++; // skipped byte
                    partStart[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
                pos += partIndexCount << 2; // skip remaining bytes
            }

            // Anchor table
            int anchorTableCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (anchorTableCount > 0)
            {
                anchorTable = new byte[anchorTableCount * 5];
                System.arraycopy(data, pos, anchorTable, 0, anchorTable.length);
                pos += anchorTable.length;
            }

            // Anchor index table
            int anchorIndexCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (anchorIndexCount > 0)
            {
                anchorType = new byte[anchorIndexCount];
                anchorStart = new short[anchorIndexCount];
                for (int i = 0; i < anchorIndexCount; i++)
                {
                    anchorType[i] = data[pos++];
                    anchorStart[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }

            // If no frames, done
            if (frameCount <= 0)
            {
                System.gc();
                return;
            }

            // Palettes
            pos++;
            pos++;

            paletteCount = data[pos++] & 0xff;
            int paletteSize = data[pos++] & 0xff;
            if (paletteSize == 0)
            {
                paletteSize = 256;
            }

            palettes = new int[16][];
            for (int pal = 0; pal < paletteCount; pal++)
            {
                palettes[pal] = new int[paletteSize];
                for (int c = 0; c < paletteSize; c++)
                {
                    int low = data[pos++] & 0xff;
                    int hexColor = low + ((data[pos++] & 0xff) << 8);
                    int rgb;
                    if ((hexColor & 0xf000) == 61440)
                    {
                        rgb = 0xFF000000;
                    }
                    else
                    {
                        hasTransparency = true;
                        rgb = (hexColor & 0xf000) << 16;
                    }
                    rgb |= ((hexColor & 0xf000) << 12)
                        | ((hexColor & 0xf00) << 12)
                        | ((hexColor & 0xf00) << 8)
                        | ((hexColor & 0xf0) << 8)
                        | ((hexColor & 0xf0) << 4)
                        | ((hexColor & 0xf) << 4)
                        | (hexColor & 0xf);
                    palettes[pal][c] = rgb;
                }
            }

            // Pixel encoding type: 10225, 5632 or 22258
            encoding = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

            if (frameCount > 0)
            {
                pixelOffsets = new int[frameCount];
                int totalLen = 0;
                int ptr = pos;
                for (int f = 0; f < frameCount; f++)
                {
                    int frameLen = (data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8);
                    pixelOffsets[f] = totalLen;
                    ptr += frameLen;
                    totalLen += frameLen;
                }
                pixelData = new byte[totalLen];
                for (int f = 0; f < frameCount; f++)
                {
                    int frameLen = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    System.arraycopy(data, pos, pixelData, pixelOffsets[f], frameLen);
                    pos += frameLen;
                }
            }

            System.gc();
        }
        catch (Exception e)
        {
        }
    }

    // Build pre-rendered images of a frame range for one palette
    final void buildImages(int palIdx, int startFrame, int endFrame, int sharedPalIdx)
    {
        if (frameCount == 0)
        {
            return;
        }
        if (endFrame == -1)
        {
            endFrame = frameCount - 1;
        }
        if (imageCache == null)
        {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[palIdx] == null)
        {
            imageCache[palIdx] = new Image[frameCount];
        }
        if (sharedPalIdx >= 0)
        {
            for (int f = startFrame; f <= endFrame; f++)
            {
                imageCache[palIdx][f] = imageCache[sharedPalIdx][f];
            }
        }
        else
        {
            int savedPal = currentPalette;
            currentPalette = palIdx;
            System.gc();
            for (int f = startFrame; f <= endFrame; f++)
            {
                int w = frameWidth[f] & 0xff;
                int h = frameHeight[f] & 0xff;
                int[] argb;
                if (w > 0 && h > 0 && (argb = decodePixels(f)) != null)
                {
                    boolean hasAlpha = false;
                    int len = w * h;
                    for (int i = 0; i < len; i++)
                    {
                        if ((argb[i] & 0xFF000000) != 0xFF000000)
                        {
                            hasAlpha = true;
                            break;
                        }
                    }
                    imageCache[palIdx][f] = Image.createRGBImage(argb, w, h, hasAlpha);
                }
            }
            System.gc();
            currentPalette = savedPal;
        }
        System.gc();
    }

    // Draw a part from the anchor table
    final void drawAnchored(Graphics g, int anchorIdx, int partIdx, int screenX, int screenY, int flags, int offsetX, int offsetY)
    {
        int entry = (anchorStart[anchorIdx] + partIdx) * 5;
        int partRef = anchorTable[entry] & 0xff;
        int dx;
        if ((flags & 1) != 0)
        {
            dx = offsetX + anchorTable[entry + 2];
        }
        else
        {
            dx = offsetX - anchorTable[entry + 2];
        }
        int dy;
        if ((flags & 2) != 0)
        {
            dy = offsetY + anchorTable[entry + 3];
        }
        else
        {
            dy = offsetY - anchorTable[entry + 3];
        }
        drawAllParts(g, partRef,
            screenX - dx,
            screenY - dy,
            flags ^ anchorTable[entry + 4] & 0xf,
            dx, dy);
    }

    // Draw all sub-parts of a part group
    final void drawAllParts(Graphics g, int partGroup, int screenX, int screenY, int flags, int offsetX, int offsetY)
    {
        int count = partCounts[partGroup] & 0xff;
        for (int i = 0; i < count; i++)
        {
            drawPart(g, partGroup, i, screenX, screenY, flags);
        }
    }

    // Draw a single part of a part group
    private void drawPart(Graphics g, int partGroup, int partIdx, int screenX, int screenY, int flags)
    {
        int entry = (partStart[partGroup] + partIdx) << 2;
        int extraFlags = partTable[entry + 3] & 0xff;
        int frame = partTable[entry] & 0xff;
        if ((flags & 1) != 0)
        {
            screenX -= partTable[entry + 1];
        }
        else
        {
            screenX += partTable[entry + 1];
        }
        if ((flags & 2) != 0)
        {
            screenY -= partTable[entry + 2];
        }
        else
        {
            screenY += partTable[entry + 2];
        }
        if ((flags & 1) != 0)
        {
            screenX -= frameWidth[frame] & 0xff;
        }
        if ((flags & 2) != 0)
        {
            screenY -= frameHeight[frame] & 0xff;
        }
        drawFrame(g, frame, screenX, screenY, flags ^ extraFlags & 0xf);
    }

    // Draw a full frame from the sprite sheet
    final void drawFrame(Graphics g, int frameIdx, int screenX, int screenY, int flags)
    {
        int w = frameWidth[frameIdx] & 0xff;
        int h = frameHeight[frameIdx] & 0xff;
        if (w <= 0 || h <= 0)
        {
            return;
        }

        Image img = null;

        if (imageCache != null && imageCache[currentPalette] != null)
        {
            img = imageCache[currentPalette][frameIdx];
        }
        if (img == null)
        {
            int[] argb;
            if ((argb = decodePixels(frameIdx)) == null)
            {
                return;
            }
            img = Image.createRGBImage(argb, w, h, hasTransparency);
        }
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        if ((flags & 1) != 0)
        {
            if ((flags & 2) != 0)
            {
                g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_ROT180, screenX, screenY, 0);
            }
            else
            {
                g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR, screenX, screenY, 0);
            }
        }
        else if ((flags & 2) != 0)
        {
            g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR_ROT180, screenX, screenY, 0);
        }
        else
        {
            g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_NONE, screenX, screenY, 0);
        }
    }

    // Decompress a frame's pixel data into the shared pixel buffer
    private int[] decodePixels(int frameIdx)
    {
        if (pixelData == null || pixelOffsets == null)
        {
            return null;
        }
        int w = frameWidth[frameIdx] & 0xff;
        int h = frameHeight[frameIdx] & 0xff;
        int[] output = pixelBuffer;
        int[] pal;
        if ((pal = palettes[currentPalette]) == null)
        {
            return null;
        }
        byte[] gfx = pixelData;
        int ptr = pixelOffsets[frameIdx];
        int destPos = 0;
        int total = w * h;
        if (encoding == 10225)   // high bit set: run of one color, else a single index
        {
            while (destPos < total)
            {
                int control;
                if ((control = gfx[ptr++] & 0xff) > 127)
                {
                    int repeatColor = pal[gfx[ptr++] & 0xff];
                    for (int cnt = control - 128; cnt > 0; cnt--)
                    {
                        output[destPos++] = repeatColor;
                    }
                }
                else
                {
                    output[destPos++] = pal[control];
                }
            }
        }
        else if (encoding == 5632)   // two 4-bit indices per byte
        {
            while (destPos < total)
            {
                output[destPos++] = pal[gfx[ptr] >> 4 & 0xf];
                output[destPos++] = pal[gfx[ptr] & 0xf];
                ptr++;
            }
        }
        else if (encoding == 22258)  // high bit set: literal indices, else a run of one color
        {
            while (destPos < total)
            {
                int control;
                if ((control = gfx[ptr++] & 0xff) > 127)
                {
                    control -= 128;
                    for (; control > 0; control--)
                    {
                        output[destPos++] = pal[gfx[ptr++] & 0xff];
                    }
                }
                else
                {
                    int repeatColor = pal[gfx[ptr++] & 0xff];
                    for (; control > 0; control--)
                    {
                        output[destPos++] = repeatColor;
                    }
                }
            }
        }
        return output;
    }

    // Derive extra line spacing from the first frame's height
    final void computeLineSpacing()
    {
        lineSpacing = (frameHeight[0] & 0xff) >> 1;
    }

    // Measure text width and height for layout
    private void measureText(String text)
    {
        textWidth = 0;
        textHeight = frameHeight[0] & 0xff;
        int lineW = 0;
        int[] charWidths = { 7, 7, 7, 8, 7, 7, 7, 5, 8, 8, 7, 7, 4, 7, 7, 7, 7, 7, 7 };
        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : text.length();
        for (int i = start; i < end; i++)
        {
            char ch;
            if ((ch = text.charAt(i)) == '^')
            {
                int num = (text.charAt(i + 1) - '0') * 100
                    + (text.charAt(i + 2) - '0') * 10
                    + (text.charAt(i + 3) - '0');
                i += 4;
                int advance;
                if (num == 100)
                {
                    advance = charWidths[0];
                }
                else
                {
                    num += 93;
                    advance = charWidths[num - 193];
                }
                lineW += advance;
            }
            else if (ch > ' ')
            {
                int partNum;
                if (ch > '\u00ff')
                {
                    System.out.println("Unknown char: " + (int) ch);
                    ch = 0;
                }
                if (charMap == null)
                {
                    System.out.println("ERROR: _map_char is null !!!");
                    break;
                }
                partNum = charMap[ch] & 0xff;
                int frameIdx = partTable[(partNum << 2)] & 0xff;
                lineW += ((frameWidth[frameIdx] & 0xff) - partTable[(partNum << 2) + 1]) + partTable[1];
            }
            else if (ch == ' ')
            {
                lineW += (frameWidth[0] & 0xff) + partTable[1];
            }
            else if (ch == '\n')
            {
                if (lineW > textWidth) { textWidth = lineW; }
                lineW = 0;
                textHeight += lineSpacing + (frameHeight[0] & 0xff);
            }
            else if (ch == '\u0001')
            {
                i++;
            }
            else if (ch == '\u0002')
            {
                i++;
                int partNum = text.charAt(i);
                int frameIdx = partTable[(partNum << 2)] & 0xff;
                lineW += (frameWidth[frameIdx] & 0xff) - partTable[(partNum << 2) + 1] + partTable[1];
            }
        }
        if (lineW > textWidth) { textWidth = lineW; }
        if (textWidth > 0)
        {
            textWidth -= partTable[1];
        }
    }

    // Draw text at position with alignment flags
    final void drawText(Graphics g, String text, int screenX, int screenY, int flags)
    {
        int[] charWidths = { 7, 7, 7, 8, 7, 7, 7, 5, 8, 8, 7, 7, 4, 7, 7, 7, 7, 7, 7 };
        int startX = screenX;
        int startY = screenY;
        startY -= partTable[2];
        if ((flags & 43) != 0)
        {
            measureText(text);
            if ((flags & 8) != 0)
            {
                startX -= textWidth;
            }
            else if ((flags & 1) != 0)
            {
                startX -= textWidth >> 1;
            }
            if ((flags & 32) != 0)
            {
                startY -= textHeight;
            }
            else if ((flags & 2) != 0)
            {
                startY -= textHeight >> 1;
            }
        }
        int cx = startX;
        int cy = startY;
        int savedPalette = currentPalette;
        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : text.length();
        for (int i = start; i < end; i++)
        {
            char ch;
            if ((ch = text.charAt(i)) == '^')
            {
                int num = (text.charAt(i + 1) - '0') * 100
                    + (text.charAt(i + 2) - '0') * 10
                    + (text.charAt(i + 3) - '0');
                i += 4;
                int advance;
                if (num == 100)
                {
                    num = '\u00a7';
                    advance = charWidths[0];
                }
                else
                {
                    num += 93;
                    advance = charWidths[num - 193];
                }
                drawPart(g, 0, num, cx, cy, 0);
                cx += advance;
            }
            else if (ch > ' ')
            {
                int partNum;
                if (ch == '\u00a9')
                {
                    ch = '%';
                }
                partNum = charMap[ch] & 0xff;
                int frameIdx = partTable[(partNum << 2)] & 0xff;
                drawPart(g, 0, partNum, cx, cy, 0);
                cx += ((frameWidth[frameIdx] & 0xff) - partTable[(partNum << 2) + 1]) + partTable[1];
            }
            else if (ch == ' ')
            {
                cx += (frameWidth[0] & 0xff) + partTable[1];
            }
            else if (ch == '\n')
            {
                cx = startX;
                cy += lineSpacing + (frameHeight[0] & 0xff);
            }
            else if (ch == '\u0001')
            {
                i++;
                currentPalette = text.charAt(i);
            }
            else if (ch == '\u0002')
            {
                i++;
                int partNum = text.charAt(i);
                int frameIdx = partTable[(partNum << 2)] & 0xff;
                drawPart(g, 0, partNum, cx, cy, 0);
                cx += ((frameWidth[frameIdx] & 0xff) - partTable[(partNum << 2) + 1]) + partTable[1];
            }
        }
        currentPalette = savedPalette;
    }

    // Draw multi-line text with alignment
    final void drawMultiLineText(Graphics g, String text, int screenX, int screenY, int flags)
    {
        int lineCount = 0;
        int length = text.length();
        int[] lineEnds = new int[100];
        for (int i = 0; i < length; i++)
        {
            if (text.charAt(i) == '\n')
            {
                lineEnds[lineCount++] = i;
            }
        }
        lineEnds[lineCount++] = length;
        int lineH = lineSpacing + (frameHeight[0] & 0xff);
        if ((flags & 32) != 0)
        {
            screenY -= lineH * (lineCount - 1);
        }
        else if ((flags & 2) != 0)
        {
            screenY -= lineH * (lineCount - 1) >> 1;
        }
        for (int line = 0; line < lineCount; line++)
        {
            textStart = (line > 0) ? lineEnds[line - 1] + 1 : 0;
            textEnd = lineEnds[line];
            drawText(g, text, screenX, screenY + line * lineH, flags);
        }
        textStart = -1;
        textEnd = -1;
    }
}
