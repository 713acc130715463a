/*
 * Loads a bitmap font resource into parallel arrays of character codes and glyph bitmaps, then
 * draws text with it on an MIDP Graphics, falling back to the device font for characters it lacks.
 * The constructor reads the file once, and every drawing and measuring method then reads those
 * arrays and one of two size classes chosen by isWide, which splits characters at U+007F. Glyphs
 * are found by binary search, decoded bit by bit and drawn as horizontal line runs, while the
 * width helpers and anchor handling share a fixed 2-pixel gap and a 13-pixel line height.
 */
package com.fs.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    public  static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Glyph table size; glyphChars and glyphData are parallel arrays of this length, and findGlyph
     * searches them expecting glyphChars sorted ascending.
     */
    private int         glyphCount  = 0;
    private int         narrowWidth = 0;
    private int         narrowRows  = 0;
    /**
     * Pixel count (width times rows) that drawChar decodes for characters above U+007F;
     * wideCellBytes plays the same part for all other characters.
     */
    private int         narrowCellBytes = 0;
    /**
     * Stored bitmap length for each character above U+007F; narrowBytes is the length for all
     * other characters.
     */
    private int         wideBytes   = 0;
    private int         wideWidth   = 0;
    private int         wideRows    = 0;
    private int         wideCellBytes = 0;
    private int         narrowBytes = 0;
    private char[]      glyphChars = null;
    private byte[][]    glyphData   = null;

    public BitmapFont()
    {
        this.loadFont("font.dat");
    }

    private void loadFont(String file)
    {
        try
        {
            // Opens the font as an absolute resource path, so "font.dat" becomes "/font.dat".
            DataInputStream in = Globals.game.openResource(new StringBuffer().append("/").append(file).toString());

            // Header order is fixed: glyph count (short), narrow width and rows (bytes), wide
            // bitmap length (short), wide width and rows (bytes), narrow bitmap length (short),
            // then an int that is read and ignored.
            this.glyphCount = in.readShort();
            this.glyphChars = new char[this.glyphCount];
            this.glyphData = new byte[this.glyphCount][];
            this.narrowWidth = in.read();
            this.narrowRows  = in.read();
            this.narrowCellBytes = this.narrowWidth * this.narrowRows;
            this.wideBytes   = in.readShort();
            this.wideWidth   = in.read();
            this.wideRows    = in.read();
            this.wideCellBytes = this.wideWidth * this.wideRows;

            this.narrowBytes = in.readShort();
            in.readInt();
            
            int chunk = 0;
            for (int i = 0; i < this.glyphCount; ++i)
            {
                // Each record is a 16-bit character code followed by its bitmap, whose length
                // depends on whether the code is above U+007F.
                this.glyphChars[i] = (char)in.readShort();
                chunk = this.narrowBytes;

                if (isWide(this.glyphChars[i]))
                {
                    chunk = this.wideBytes;
                }

                this.glyphData[i] = new byte[chunk];
                // readFully blocks until the whole chunk is read and throws if the stream ends
                // early, so a truncated file ends loading here.
                in.readFully(this.glyphData[i]);
            }

            in.close();
        }
        catch (Exception e)
        {
            // On any failure the trace is printed and the fields keep whatever was read so far;
            // nothing is rethrown to the constructor.
            e.printStackTrace();
        }
    }

    private static boolean isWide(char c)
    {
        if (c > '\u007f')
        {
            return true;
        }
        return false;
    }

    /**
     * Draws from chars[0] onward, advancing by the same step charWidth returns, so the drawn width
     * matches charsWidth for the same characters.
     */
    public final void drawChars(Graphics g, char[] chars, int offset, int len, int x, int y)
    {
        int px = x;
        for (int i = 0; i < len; ++i)
        {
            char c = chars[i];
            drawChar(g, c, px, y);

            if (isWide(c))
            {
                px += this.narrowWidth + 2;
            }
            else
            {
                px += this.wideWidth + 2;
            }
        }
    }

    public final int drawWrapped(Graphics g, String str, int x, int y, int width)
    {
        if (str == null || str.length() == 0)
        {
            return 0;
        }

        char[] chars = str.toCharArray();
        int lineWidth = 0;

        int px = x;
        int py = y;
        int i = 0;
        while (i < chars.length)
        {
            if (lineWidth + charWidth(chars[i]) > width)
            {
                px = x;
                py += 13;
                lineWidth = 0;
            }

            drawChar(g, chars[i], px, py);
            lineWidth += charWidth(chars[i]);
            px += charWidth(chars[i]);
            ++i;
        }
        py += 13;
        return (py - y);
    }

    /**
     * Characters missing from the table fall back to the device font, drawn with TOP|LEFT
     * anchoring (20).
     */
    public final void drawChar(Graphics g, char c, int x, int y)
    {
        byte[] bitmap = findGlyph(c, 0, this.glyphCount - 1);
        if (bitmap == null)
        {
            g.drawChar(c, x, y, 20);
            return;
        }

        // Characters up to U+007F use the wide size and those above use the narrow size; width
        // controls row wrapping and maxPix stops decoding after width times rows bits.
        int width  = this.wideWidth;
        int maxPix = this.wideCellBytes;
        if (isWide(c))
        {
            width  = this.narrowWidth;
            maxPix = this.narrowCellBytes;
        }

        // the bitmap is a 1-bit row-major image; horizontal runs of set pixels are drawn as lines
        int        len        = bitmap.length;
        // px is the column within the current row, k counts bits consumed, and runStart and
        // runLength describe the open run of set pixels; y moves down one row each time px reaches
        // width.
        int        px         = 0;
        int        k          = 0;
        int        runStart   = 0;
        int        runLength  = 0;
        boolean    drawing    = false;
        int        startX = x;

        for (int offset = 0; offset < len; ++offset)
        {
            int value = bitmap[offset] & 0xFF;

            // A zero byte skips 8 blank pixels at once, closing any open run and carrying px over
            // row ends, e.g. with width 6 and px 0 it becomes 8, then 2 on the next row.
            if (value == 0)
            {
                if (drawing)
                {
                    g.drawLine(runStart + startX, y, runStart + runLength + startX, y);
                    drawing    = false;
                    runLength  = 0;
                }
                px += 8;
                k += 8;

                while (px >= width)
                {
                    px -= width;
                    ++y;
                }
            }
            else
            {
                // Bits are read most significant first; with width 6 the byte 0xFC opens a run at
                // column 0, grows it to length 5, draws a line from column 0 to 5 when px reaches
                // 6, and puts its two clear bits on the next row.
                for (int bit = 7; bit >= 0; --bit)
                {
                    ++k;

                    // Bits past width times rows are padding: any open run is drawn and the glyph
                    // is finished.
                    if (k > maxPix)
                    {
                        if (drawing)
                        {
                            g.drawLine(runStart + startX, y, runStart + startX + runLength, y);
                        }
                        return;
                    }
                    ++px;

                    boolean set = (value >> bit & 1) != 0;
                    if (set)
                    {
                        if (drawing)
                        {
                            ++runLength;
                            int end = runStart + runLength;

                            if (px == width)
                            {
                                g.drawLine(runStart + startX, y, end + startX, y);
                                drawing  = false;
                                ++y;
                                end  = (runLength = runStart = 0);
                                px = 0;
                            }
                        }
                        else
                        {
                            // Opens a new run at the current column with length 0, so a lone set
                            // pixel is drawn as a one-point line.
                            runLength = (drawing = true) ? 0 : 0; 
                            runStart = px - 1;

                            // A run that starts in the last column is drawn at once because the
                            // row ends here.
                            if (px == width)
                            {
                                g.drawLine(runStart + startX, y, runStart + startX, y);
                                drawing  = false;
                                ++y;
                                px = 0;
                            }
                        }
                    }
                    else
                    {
                        // A clear bit closes the open run, whose line ends on the last set pixel.
                        if (drawing)
                        {
                            g.drawLine(runStart + startX, y, runStart + runLength + startX, y);
                            drawing    = false;
                            runLength  = (runStart = 0);
                        }

                        if (px == width)
                        {
                            ++y;
                            px = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Horizontal advance for one character: the glyph width of its size class plus a 2-pixel gap.
     */
    public final int charWidth(char c)
    {
        if (isWide(c))
        {
            return this.narrowWidth + 2;
        }
        else
        {
            return this.wideWidth + 2;
        }
    }

    /**
     * Anchors are Graphics flag sums: 17 top and horizontal centre, 24 top right, 33 bottom and
     * centre, 36 bottom left, 40 bottom right. Bottom anchors lift the text by the 13-pixel line
     * height, and any other value treats x and y as the top left corner.
     */
    public final void drawString(Graphics g, String str, int x, int y, int anchor)
    {
        char[] chars = str.toCharArray();
        int    width = charsWidth(str.toCharArray(), 0, chars.length);

        switch (anchor)
        {
            case 17:
                // Halving the width centres the text, e.g. a 30-pixel string centred at x 100
                // starts at 85.
                x -= (width >> 1);
                break;
            case 24:
                x -= width;
                break;
            case 33:
                x -= (width >> 1);
                y -= 13;
                break;
            case 36:
                y -= 13;
                break;
            case 40:
                x -= width;
                y -= 13;
        }

        drawChars(g, chars, 0, chars.length, x, y);
    }

    public final int stringWidth(String str)
    {
        char[] chars = str.toCharArray();
        return charsWidth(chars, 0, chars.length);
    }

    /**
     * Sums charWidth over the first len characters of the array, e.g. three ASCII characters with
     * wideWidth 6 give 24.
     */
    public final int charsWidth(char[] chars, int offset, int len)
    {
        int      value = 0;

        for (int i = 0; i < len; ++i)
        {
            value += charWidth(chars[i]);
        }

        return value;
    }

    /**
     * Binary search that also checks both ends each step; it returns null when c is absent, which
     * sends drawChar to the device font.
     */
    private byte[] findGlyph(char c, int left, int right)
    {
        while (left <= right)
        {
            if (this.glyphChars[left] == c)
            {
                return this.glyphData[left];
            }

            if (this.glyphChars[right] == c)
            {
                return this.glyphData[right];
            }

            int mid = (left + right) / 2;

            if (this.glyphChars[mid] == c)
            {
                return this.glyphData[mid];
            }

            if (this.glyphChars[mid] > c)
            {
                right = mid - 1;
            }
            else
            {
                left = mid + 1;
            }
        }

        return null;
    }
}
