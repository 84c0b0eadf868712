/*
 * Loads tagged text files and PNG resources from the application jar, then draws bitmap-font text,
 * numbers, frames, dividers and clipped images on a MIDP Graphics. Text lives in numbered slots:
 * initialize sizes the per-slot arrays, allocateEntry gives a slot its buffer, loadText fills it,
 * and parseValues, readLine and readLines walk it with a per-slot cursor that each call leaves
 * where the next should start. Fonts are images laid out as 32-column grids, loaded by
 * loadImageSlot and drawn one cell at a time through the clip rectangle. splitRows word-wraps
 * bytes into fixed-width rows for paging. Once beginPalette and swapColor have registered colour
 * pairs, loadImage and createEntryImage rewrite each PNG's palette chunk and its CRC before
 * decoding.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteTextRenderer
{

    int screenWidth;
    int screenHeight;
    /**
     * Half the screen width, used to size the divider lines.
     */
    int centerX;

    /**
     * Loop counter shared with drawImageRepeated; after a call it holds that call's tile count.
     */
    int index;

    /**
     * One byte buffer per slot, filled by loadText and followed by a 0 byte; textLengths holds the
     * byte count without that terminator.
     */
    byte textData[][];
    /**
     * Numbers parsed from the most recent tag line of each slot; positions the line does not fill
     * keep defaultValue.
     */
    public int values[][];
    /**
     * Count of LF bytes in each slot, set by countLines.
     */
    int lineCounts[];
    int textLengths[];
    int valueCounts[];
    /**
     * Read position per slot, moved by parseValues, readLine, parseNumber, seekChar and findTag.
     */
    int cursors[];
    /**
     * Length of the last line that readLine returned for each slot.
     */
    int lineLengths[];

    /**
     * Must run before any slot, font or wrap call, because those index these arrays; slotCount
     * fixes the valid entry numbers at 0 to slotCount-1, and calling it again drops every loaded
     * slot.
     */
    public final void initialize(int width, int height, int slotCount, int defaultVal)
    {
        screenWidth = width;
        screenHeight = height;
        centerX = screenWidth >> 1;
        textData = new byte[slotCount][];
        values = new int[slotCount][];
        lineCounts = new int[slotCount];
        textLengths = new int[slotCount];
        valueCounts = new int[slotCount];

        cursors = new int[slotCount];

        lineLengths = new int[slotCount];

        defaultValue = defaultVal;
        rand = new Random();
        separatorSet = false;
        rowWidth = 0;
        rowCount = 0;
    }

    /**
     * size must exceed the text file's length by at least one byte for loadText's terminator; each
     * call replaces the slot's earlier buffer and values array.
     */
    public final void allocateEntry(int entry, int size, int valueCount)
    {
        textData[entry] = null;
        textData[entry] = new byte[size];
        valueCounts[entry] = valueCount;
        values[entry] = null;
        values[entry] = new int[valueCounts[entry]];
    }

    /**
     * On a read error the message is printed, and line counting still runs over whatever
     * textLengths already held; the cursor returns to 0 in both cases.
     */
    public final void loadText(String fileName, int entry)
    {
        try
        {
            final InputStream resourceAsStream = getClass().getResourceAsStream(fileName);
            // Reads until the stream ends. The buffer from allocateEntry must be at least the file
            // size + 1, because a 0 terminator is written right after the bytes read.
            int total = 0;
            int read;
            while ((read = resourceAsStream.read(textData[entry], total, textData[entry].length - total)) > 0)
            {
                total += read;
            }
            textLengths[entry] = total;
            textData[entry][textLengths[entry]] = 0;
            resourceAsStream.close();
        }
        catch (Exception exception)
        {
            System.out.println("util read() error = " + exception + "    (" + fileName + ")");
        }
        countLines(entry);
        cursors[entry] = 0;
    }
    /**
     * Filler written into every values position before a tag is parsed, so unread positions hold
     * it.
     */
    int defaultValue;

    /**
     * Finds the line that starts with '<' and the tag number, then reads each number that follows
     * a '+' on it. For "<5+3+-2" ending in CR LF, findTag returns 0, seekChar stops on each '+',
     * parseNumber reads 3 and then -2, the last seekChar stops on the CR, and the cursor moves 2
     * past it to the next line; the result is 2. A missing tag returns -1 with the cursor at 0.
     */
    public final int parseValues(int tag, int entry)
    {
        int i = 0;
        for (int j = 0; j < valueCounts[entry]; ++j)
        {
            values[entry][j] = defaultValue;
        }
        cursors[entry] = findTag(tag, entry);
        if (cursors[entry] == -1)
        {
            cursors[entry] = 0;
            return -1;
        }
        while (seekChar('+', entry))
        {
            // parseNumber starts on the '+' and skips it as a non-digit, leaving the cursor on the
            // byte after the number so the next seekChar continues from there.
            values[entry][i] = parseNumber(cursors[entry], entry);
            ++i;
        }
        // Skips the CR and LF that seekChar stopped before, so a following readLine starts on the
        // next line.
        cursors[entry] += 2;
        return i;
    }

    /**
     * Returns a copy of the bytes from the cursor up to, but not including, the next CR, and moves
     * the cursor past the CR LF. If a '<' followed by a digit comes first, the cursor stays on
     * that tag and null is returned, so a section's lines end at the next tag. Reaching the end of
     * the text without a CR also returns null.
     */
    public final byte[] readLine(int entry)
    {
        int tempCursor = 0;
        byte[] line = null;
        tempCursor = cursors[entry];
        while (tempCursor < textLengths[entry])
        {
            if (textData[entry][tempCursor] == (byte) 60)
            {
                // A '<' counts as a tag only when a digit (48 to 57) follows it; any other '<'
                // stays part of the line.
                if ((textData[entry][tempCursor + 1] >= 48) && (textData[entry][tempCursor + 1] <= 57))
                {
                    cursors[entry] = tempCursor;
                    return null;
                }
            }
            if (textData[entry][tempCursor] == (byte) 13)
            {
                line = new byte[tempCursor - cursors[entry]];
                System.arraycopy(textData[entry], cursors[entry], line, 0, tempCursor - cursors[entry]);
                lineLengths[entry] = tempCursor - cursors[entry];
                break;
            }
            tempCursor++;
        }
        // Assumes CR LF line endings: the +2 lands on the byte after the LF.
        cursors[entry] = tempCursor + 2;
        return line;
    }

    /**
     * Counts LF bytes only, so a final line without an LF is not counted.
     */
    private void countLines(int entry)
    {
        lineCounts[entry] = 0;
        for (int j = 0; j < textLengths[entry]; ++j)
        {
            if (textData[entry][j] == (byte) 0x0A)
            {
                ++lineCounts[entry];
            }
        }

    }

    /**
     * Skips bytes until a digit or '-', then builds the decimal value; a '-' anywhere in that run
     * makes the whole number negative. It stops at any other byte or at the end of the text,
     * stores that stop position as the slot cursor, and returns 0 when no digit comes before the
     * end.
     */
    public final int parseNumber(int start, int entry)
    {

        int number = 0;
        boolean negative = false;
        while (start < textLengths[entry])
        {
            if ((textData[entry][start] >= 48) && (textData[entry][start] <= 57))
            {
                break;
            }
            if (textData[entry][start] == 45)
            {
                break;
            }
            ++start;
        }

        while (start < textLengths[entry])
        {
            if ((textData[entry][start] >= 48) && (textData[entry][start] <= 57))
            {
                // Decimal accumulation: for "42" the value goes 4, then 4*10+2 = 42.
                number = number * 10 + textData[entry][start] - 48;
                ++start;
            }
            else
            {
                if (textData[entry][start] == 45)
                {
                    negative = true;
                    ++start;
                }
                else
                {
                    break;
                }
            }
        }
        if (negative)
        {
            number *= -1;
        }
        cursors[entry] = start;


        return number;
    }

    /**
     * Moves the cursor to the next target byte on the current line and returns true when one is
     * found.
     */
    private boolean seekChar(char target, int entry)
    {
        int pos;
        for (pos = cursors[entry]; pos < textLengths[entry]; ++pos)
        {
            // The search never crosses a line. It returns false with the cursor one byte before
            // the LF, or at the end of the text.
            if (textData[entry][pos] == (byte) 0x0A)
            {
                cursors[entry] = pos - 1;
                return false;
            }
            if (textData[entry][pos] == target)
            {
                break;
            }
        }
        cursors[entry] = pos;
        // True only when the loop broke on the target before the end of the text.
        return pos < textLengths[entry];
    }

    /**
     * Tries every '<' from the start and returns the index of the first whose following number
     * equals tag, or -1. Each try moves the slot cursor through parseNumber, so callers must reset
     * the cursor afterwards, as parseValues does.
     */
    private int findTag(int tag, int entry)
    {
        int tagNumber = 0;

        for (int j = 0; j < textLengths[entry]; ++j)
        {
            if (textData[entry][j] == 60)
            {
                tagNumber = parseNumber(j, entry);
                if (tagNumber == tag)
                {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Reads a whole resource into an array sized to its exact length by regrowing it after every
     * chunk: if reads return 4096 and then 904 bytes, the first chunk becomes a 4096-byte array
     * and the second copies it into a 5000-byte one. Returns null when nothing was read; an
     * exception after some chunks returns the bytes gathered so far.
     */
    public final byte[] readResource(String fileName)
    {
        byte[] data = null;
        byte[] previous = null;
        int readTotal = 0;
        int read = 0;
        try
        {
            final InputStream resourceAsStream = getClass().getResourceAsStream(fileName);
            byte[] chunk = new byte[4096];
            while ((read = resourceAsStream.read(chunk)) > 0)
            {
                readTotal += read;
                if (data != null)
                {
                    previous = null;
                    previous = new byte[data.length];
                    System.arraycopy(data, 0, previous, 0, previous.length);
                    data = null;
                    data = new byte[readTotal];
                    System.arraycopy(previous, 0, data, 0, previous.length);
                    System.arraycopy(chunk, 0, data, readTotal - read, read);
                    previous = null;
                }
                else
                {
                    data = new byte[read];
                    System.arraycopy(chunk, 0, data, 0, data.length);
                }
            }
            resourceAsStream.close();
        }
        catch (Exception exception)
        {
            // The resource was not found or an IO error happened
        }
        return data;
    }
    //	for font images
    Image[] images;
    /**
     * Cell size per font, taken from the image: its width split into 32 columns and its height
     * split into the row count given at load.
     */
    int[] charWidths;
    int[] charHeights;

    /**
     * Replaces the whole font table, dropping every font loaded before.
     */
    public final void allocateImages(int count)
    {
        images = null;
        images = new Image[count];
        charWidths = new int[count];
        charHeights = new int[count];
    }

    /**
     * Cell size comes from the image: a 256 by 48 image with rows 6 gives 8 by 8 cells.
     */
    public final void loadImageSlot(String fileName, int slot, int rows)
    {
        images[slot] = null;
        images[slot] = loadImage(fileName);
        charWidths[slot] = images[slot].getWidth() / 32;
        charHeights[slot] = images[slot].getHeight() / rows;
    }

    /**
     * String.getBytes() uses the platform default encoding, and each resulting byte becomes one
     * glyph.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor, int font)
    {
        drawBytes(g, text.getBytes(), x, y, anchor, font);
    }

    /**
     * In anchor, bit 1 centres horizontally, bit 8 right-aligns, bit 2 centres vertically and bit
     * 32 bottom-aligns, matching MIDP's HCENTER, RIGHT, VCENTER and BOTTOM; any other bits leave x
     * and y as the top-left corner. Text width is cellWidth times the byte count, since every
     * glyph has the same advance.
     */
    public final void drawBytes(Graphics g, byte[] text, int x, int y, int anchor, int font)
    {
        int code = 0;
        int glyph = 0;
        int glyphCol = 0;
        int glyphRow = 0;
        int cellWidth = charWidths[font];
        int cellHeight = charHeights[font];
        if ((anchor & 1) == 1)
        {
            x -= (cellWidth * text.length) / 2;
        }
        else
        {
            if ((anchor & 8) == 8)
            {
                x -= cellWidth * text.length;
            }
        }
        if ((anchor & 2) == 2)
        {
            y -= cellHeight / 2;
        }
        else
        {
            if ((anchor & 32) == 32)
            {
                y -= cellHeight;
            }
        }
        for (int charIndex = 0; charIndex < text.length; ++charIndex)
        {
            code = text[charIndex] & 255;
            // Glyphs are numbered from code 32 in rows of 32: 'A' (65) is glyph 33, column 1, row
            // 1. Codes of 128 and above shift back another 32, so 128 shares glyph 64 with code 96
            // and 255 is glyph 191, the last cell of six rows. Codes below 32 give negative glyphs
            // and are skipped, but still take up a cell.
            glyph = code - 32;
            if (code >= 128)
            {
                glyph -= 32;
            }
            glyphCol = glyph % 32;
            glyphRow = glyph / 32;
            if ((glyph >= 0) && (glyph < 192))
            {
                // Clips to the destination cell, then draws the whole font image shifted left and
                // up by the glyph's column and row so that only that cell shows.
                g.setClip(x + cellWidth * charIndex, y, cellWidth, cellHeight);
                g.drawImage(images[font], x + cellWidth * charIndex - glyphCol * cellWidth, y - glyphRow * cellHeight, (Graphics.LEFT | Graphics.TOP));

            }
        }
        // Restores the full-screen clip, because each glyph narrowed it.
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * Builds the path "/ImgQVGA/<name>.png". With palette pairs registered, it reads the raw
     * bytes, recolours them and decodes from the array. Otherwise it decodes from the path, where
     * the name court05 is loaded from court04. Errors print a message and return null.
     */
    public final Image loadImage(String fileName)
    {
        Image image = null;
        byte[] pngData = null;

        if (palIndex > 0)
        {
            pngData = null;
            pngData = readResource("/ImgQVGA/" + fileName + ".png");
            applyPalette(pngData);
            try
            {
                image = Image.createImage(pngData, 0, pngData.length);
            }
            catch (Exception exception)
            {
                System.out.println("Ooops .. Error reading Image file and change color : " + fileName);
            }
        }
        else
        {
            try
            {
                if (fileName.equals("court05"))
                {
                    fileName = "court04";
                }
                image = Image.createImage(new String("/ImgQVGA/" + fileName + ".png"));
            }
            catch (Exception exception)
            {
                System.out.println("Ooops .. Error reading Image file : " + fileName);
            }
        }
        return image;
    }

    /**
     * Decodes the file on every call, with no palette change and no caching in this class.
     */
    public final void drawImageFile(Graphics g, String fileName, int x, int y, int anchor)
    {
        try
        {
            final Image image = Image.createImage(new String("/ImgQVGA/" + fileName + ".png"));
            g.drawImage(image, x, y, anchor);
        }
        catch (Exception exception)
        {
            System.out.println("Error reading " + fileName);
        }
    }

    /**
     * drawRect with width+1 covers width+2 pixels, so the clip matches the outline; a height of 0
     * gives a band two pixels tall.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.setClip(x, y, width + 2, height + 2);
        g.drawRect(x, y, width + 1, height + 1);
    }

    /**
     * Leaves the clip set to the filled area; the other drawing calls set their own clip before
     * drawing.
     */
    public final void fillArea(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public final void fillScreen(Graphics g, int color)
    {
        fillArea(g, 0, 0, screenWidth, screenHeight, color);
    }
    /**
     * Packed resource held by loadEntries; each entry is a slice given by entrySizes and
     * entryOffsets.
     */
    byte[] resourceData;
    int[] entrySizes;
    int[] entryOffsets;

    /**
     * Little-endian: bytes 01 00 00 00 give 1, unlike readInt, which is big-endian as PNG data
     * needs.
     */
    private static int readIntLe(byte[] data, int pos)
    {
        return ((data[pos + 3] & 0xFF) << 24) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 1] & 0xFF) << 8) + (data[pos] & 0xFF);
    }

    /**
     * Header layout: the entry count at byte 0, then a size and an offset for each entry, 8 bytes
     * per entry, so entry 2's size is at 20 and its offset at 24. Offsets are absolute positions
     * in the resource.
     */
    public final int loadEntries(String resource)
    {
        byte[] data = readResource(resource);
        resourceData = data;
        int count = readIntLe(data, 0);
        entrySizes = new int[count];
        entryOffsets = new int[count];
        for (int entry = 0; entry < count; ++entry)
        {
            entrySizes[entry] = readIntLe(resourceData, 4 + (entry * 8));
            entryOffsets[entry] = readIntLe(resourceData, 8 + (entry * 8));
        }
        return count;
    }

    /**
     * After this, createEntryImage and getEntryBytes need another loadEntries first.
     */
    public final void releaseEntries()
    {
        resourceData = null;
        entrySizes = null;
        entryOffsets = null;
    }

    /**
     * The palette path recolours a copy, so the shared resourceData keeps its original colours for
     * later entries; the plain path decodes straight from the shared buffer. Any exception gives
     * null.
     */
    public final Image createEntryImage(int entry)
    {
        Image image = null;
        try
        {
            if (palIndex > 0)
            {
                byte[] entryBytes = getEntryBytes(entry);
                applyPalette(entryBytes);
                image = Image.createImage(entryBytes, 0, entryBytes.length);
            }
            else
            {
                image = Image.createImage(resourceData, entryOffsets[entry], entrySizes[entry]);
            }
        }
        catch (Exception exception)
        {
        }
        return image;
    }

    public final byte[] getEntryBytes(int entry)
    {
        byte[] bytes = new byte[entrySizes[entry]];
        System.arraycopy(resourceData, entryOffsets[entry], bytes, 0, entrySizes[entry]);
        return bytes;
    }

    public final void drawSegments(Graphics g, int x, int y, int width, int color)
    {
        drawFrame(g, x, y, (width >> 2) * 3, 0, color);
        drawFrame(g, x + ((width >> 2) * 3), y, 0, 5, color);
        drawFrame(g, x + ((width >> 2) * 3), y + 5, width >> 2, 0, color);
    }

    /**
     * Fills the rectangle, then paints a 2 by 2 square of cornerColor in each corner.
     */
    public final void drawPanel(Graphics g, int x, int y, int width, int height, int color, int cornerColor)
    {
        fillArea(g, x, y, width, height, color);
        fillArea(g, x, y, 2, 2, cornerColor);
        fillArea(g, x + width - 2, y, 2, 2, cornerColor);
        fillArea(g, x, y + height - 2, 2, 2, cornerColor);
        fillArea(g, x + width - 2, y + height - 2, 2, 2, cornerColor);
    }

    /**
     * 0 to 9 give 1 and 1234 gives 4; negative numbers give 1, because the loop needs i >= 10.
     */
    public final int countDigits(int number)
    {
        int digits = 0;

        for (int i = number; i >= 10; i = i / 10)
        {
            digits++;
        }

        digits++;


        return digits;
    }


    /**
     * Draws digits from right to left, the ones digit at x and each further digit cellWidth-1
     * pixels more to the left. With commas, every third digit adds half a cell of offset and a ','
     * just right of that digit: for 1234, '4', '3' and '2' step left, then ',' and '1' are drawn
     * half a cell further out.
     */
    public final void drawNumber(Graphics g, int num, int x, int y, int font, boolean withCommas)
    {
        int digit = 0;
        int commaOffset = 0;
        int digitCount = countDigits(num);
        String comma = null;
        int cellWidth = charWidths[font];
        for (int i = 0; i < digitCount; i++)
        {
            int value = num;

            // Divides i times to bring digit i down to the ones place.
            for (int j = i; j > 0; j--)
            {
                value = value / 10;
            }

            if (withCommas == true)
            {
                if (((i % 3) == 0) && (i != 0))
                {
                    comma = ",";
                    commaOffset += cellWidth >> 1;
                    drawText(g, comma, x - ((i - 1) * (cellWidth - 1) + commaOffset + 1), y, (Graphics.RIGHT | Graphics.TOP), font);
                }
            }
            digit = value % 10;
            drawText(g, digit + "", x - (i * (cellWidth - 1) + commaOffset), y, (Graphics.RIGHT | Graphics.TOP), font);
        }
    }

    /**
     * Places an item relative to the cursor. In style 0 the cursor item is right-aligned to the
     * screen edge and vertically centred (anchor 10 is bits 8 and 2), the item one before the
     * cursor is centred at x-10, and earlier items use x and the caller's anchor. Style 2 centres
     * the cursor item at x and puts the one before it at the left edge, vertically centred
     * (drawBytes ignores bit 4 of anchor 6). Style 1 centres the cursor item on 0. Items after the
     * cursor, and other styles, are drawn with top-left at 0.
     */
    public final void drawAligned(Graphics g, byte[] text, int x, int y, int anchor, int font, int itemIndex, int cursorIndex, int style)
    {
        int drawX = 0;
        int drawAnchor = 0;
        if (style == 0)
        {
            if (cursorIndex == itemIndex)
            {
                drawX = screenWidth;
                drawAnchor = 10;
            }
            else if (cursorIndex == (itemIndex + 1))
            {
                drawX = x - 10;
                drawAnchor = 3;
            }
            else if (cursorIndex > itemIndex)
            {
                drawX = x;
                drawAnchor = anchor;
            }
        }
        else if (style == 2)
        {
            if (cursorIndex == itemIndex)
            {
                drawX = x;
                drawAnchor = 3;
            }
            else if (cursorIndex == (itemIndex + 1))
            {
                drawX = 0;
                drawAnchor = 6;
            }
            else if (cursorIndex > itemIndex)
            {
                drawX = 0;
                drawAnchor = anchor;
            }
        }
        else if (style == 1)
        {
            if (cursorIndex == itemIndex)
            {
                drawX = 0;
                drawAnchor = 3;
            }
            else if (cursorIndex == (itemIndex + 1))
            {
                drawX = 0;
                drawAnchor = 6;
            }
            else if (cursorIndex > itemIndex)
            {
                drawX = x;
                drawAnchor = anchor;
            }
        }
        drawBytes(g, text, drawX, y, drawAnchor, font);
    }

    /**
     * Draws 1-pixel lines in 0xF5D712 above and below a text row of font 0. For the cursor item
     * and the one before it, the top line starts at 0 and the bottom line ends at the right edge:
     * with screenWidth 240 (centerX 120) the cursor item gets 30-pixel lines at 0 to 30 and 210 to
     * 240. Other items get lines centerX+55 wide, centred on pointX.
     */
    public final void drawDivider(Graphics g, int pointX, int y, int itemIndex, int cursorIndex)
    {
        int lineWidth = 0;
        int x = 0;
        int topY = y - (charHeights[0] >> 1) - 4;
        if ((cursorIndex == itemIndex) || (cursorIndex == (itemIndex + 1)))
        {
            lineWidth = centerX >> 2;
            if (cursorIndex == (itemIndex + 1))
            {
                lineWidth = centerX + 55;
            }
        }
        else
        {
            lineWidth = centerX + 55;
            x = pointX - (lineWidth >> 1);
        }

        fillArea(g, x, topY, lineWidth, 1, 0xF5D712);
        if ((cursorIndex == itemIndex) || (cursorIndex == (itemIndex + 1)))
        {
            x = screenWidth - lineWidth;
        }

        fillArea(g, x, y + (charHeights[0] >> 1) + 2, lineWidth, 1, 0xF5D712);
    }
    /**
     * Same as drawDivider, but rectWidth replaces centerX+55 as the full line width.
     */
    public final void drawSizedDivider(Graphics g, int pointX, int y, int itemIndex, int cursorIndex,int rectWidth)
    {
        int lineWidth = 0;
        int x = 0;
        int topY = y - (charHeights[0] >> 1) - 4;
        if ((cursorIndex == itemIndex) || (cursorIndex == (itemIndex + 1)))
        {
            lineWidth = centerX >> 2;
            if (cursorIndex == (itemIndex + 1))
            {
                lineWidth = rectWidth;
            }
        }
        else
        {
            lineWidth = rectWidth;
            x = pointX - (lineWidth >> 1);
        }

        fillArea(g, x, topY, lineWidth, 1, 0xF5D712);
        if ((cursorIndex == itemIndex) || (cursorIndex == (itemIndex + 1)))
        {
            x = screenWidth - lineWidth;
        }

        fillArea(g, x, y + (charHeights[0] >> 1) + 2, lineWidth, 1, 0xF5D712);
    }

    /**
     * Characters per row and rows counted by the latest splitRows.
     */
    private int rowWidth;
    private int rowCount;
    private char separator;
    /**
     * Only after setSeparator does measureToken treat the separator byte as a forced row break.
     */
    private boolean separatorSet;

    /**
     * Returns the zero-based index of the last page: with height 100, lineHeight 12 and lineGap 4
     * a page holds 6 rows, so 14 rows give 13 / 6 = 2, meaning pages 0 to 2. Returns 0 before any
     * splitRows.
     */
    public final int getPageCount(int height, int lineHeight, int lineGap)
    {
        if (rows == null)
        {
            return 0;
        }
        return (rowCount - 1) / computeSpan(height, lineHeight, lineGap);
    }

    /**
     * Rows per page, rounded down; also 0 before any splitRows.
     */
    public final int computeSpan(int height, int lineHeight, int lineGap)
    {
        if (rows == null)
        {
            return 0;
        }
        return height / (lineHeight + lineGap);
    }

    public final void setSeparator(char separatorChar)
    {
        separatorSet = true;
        this.separator = separatorChar;
    }
    byte[][] rows = null;
    /**
     * Runs scanRows twice, once to count rows and once to copy them. Every row is rowWidth bytes,
     * and a shorter row keeps the new array's 0 bytes after its text. Width 120 with charWidth 6
     * gives 20 characters per row.
     */
    public final byte[][] splitRows(byte[] text, int width, int charWidth)
    {
        rowWidth = width / charWidth;
        rowCount = scanRows(text, false);
        if (rows != null)
        {
            rows = null;
        }
        rows = new byte[rowCount][rowWidth];

        scanRows(text, true);
        return rows;
    }

    // Counts the rows (fill == false) or copies them into rows (fill == true)
    private int scanRows(byte[] text, boolean fill)
    {
        int pos = 0;
        int nextWordLength = 0;
        int rowIndex = 0;
        int rowAdder = 0;
        int lineCount = 0;
        int textLength = text.length;


        // Each step looks at one space-separated token, and pos skips the token plus the byte
        // after it. With rowWidth 10 and "aaa bbb cccc", aaa and bbb build up rowAdder 8; cccc
        // would reach 12, so the 8 bytes "aaa bbb " close a row without moving pos; then cccc is
        // the text's last word and closes a second row.
        while (pos <= textLength)
        {
            nextWordLength = measureToken(text, pos);
            // the word ends at a separator and still fits: the row closes after it
            if (nextWordLength >= 10000 && (rowAdder + (nextWordLength - 10000)) <= rowWidth)
            {
                nextWordLength -= 10000;
                if (fill)
                {
                    // Copies the row so far plus the word, leaving out the separator, which pos
                    // then skips.
                    System.arraycopy(text, pos - rowAdder, rows[rowIndex++], 0, rowAdder + nextWordLength);
                }
                else
                {
                    ++lineCount;
                }
                pos += (nextWordLength + 1);
                rowAdder = 0;
                continue;
            }
            // Removes the separator flag so that a flagged word which did not fit is measured by
            // its plain length.
            int wordLength = nextWordLength >= 10000 ? nextWordLength - 10000 : nextWordLength;
            // a single word wider than a row is cut to the row width
            if (wordLength > rowWidth && rowAdder == 0)
            {
                if (fill)
                {
                    System.arraycopy(text, pos, rows[rowIndex++], 0, rowWidth);
                }
                else
                {
                    ++lineCount;
                }
                pos += (wordLength + 1);
                rowAdder = 0;
                if (fill)
                {
                    // Only the filling pass prints this console notice, with the row index and the
                    // word length.
                    System.out.println("==================================================================");
                    System.out.println("==================================================================");
                    System.out.println("===========" + rowIndex
                            + " \u00b9\u00f8\u00c2\u00b0 \u00c7\u00e0\u00bf\u00a1 \u00b4\u00dc\u00be\u00ee\u00b0\u00a1 "
                            + wordLength
                            + " \u00c0\u00da\u00b7\u00ce \u00b9\u00fc\u00c0\u00a7\u00b8\u00a6 \u00c3\u00ca\u00b0\u00fa\u00c7\u00df\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.!!!!!"
                            + "===========");
                    System.out.println("==================================================================");
                    System.out.println("==================================================================");
                }
                continue;
            }
            // Closes the row with what has built up and leaves pos alone, so the word starts the
            // next row. A flagged word still carries its 10000 here, so it always ends up in this
            // branch.
            if ((rowAdder + nextWordLength) > rowWidth)
            {
                if (fill)
                {
                    System.arraycopy(text, pos - rowAdder, rows[rowIndex++], 0, rowAdder);
                }
                else
                {
                    ++lineCount;
                }
                rowAdder = 0;
                continue;
            }
            // Keeps adding words unless the row is exactly full or one short, or the word ends the
            // text; those cases fall through and close the row with the word included.
            if ((rowAdder + nextWordLength) != (rowWidth) && (rowAdder + nextWordLength + 1) != (rowWidth) && (pos + nextWordLength) < textLength)
            {
                pos += (nextWordLength + 1);
                rowAdder += (nextWordLength + 1);
                continue;
            }
            if (fill)
            {
                System.arraycopy(text, pos - rowAdder, rows[rowIndex++], 0, rowAdder + nextWordLength);
            }
            else
            {
                ++lineCount;
            }
            pos += (nextWordLength + 1);
            rowAdder = 0;
        }
        return lineCount;
    }

    /**
     * Returns the byte count from pos to the next space or the end of the text, or that count plus
     * 10000 as a flag when the separator comes first: with separator '|', "ab|cd" at pos 0 gives
     * 10002.
     */
    private int measureToken(byte[] text, int pos)
    {
        int offset = pos;
        boolean seekSpace = true;
        while (seekSpace)
        {
            if (offset >= text.length)
            {
                return offset - pos;
            }
            if (text[offset] == ' ')
            {
                return offset - pos;
            }
            if (separatorSet)
            {
                if (text[offset] == separator)
                {
                    return offset - pos + 10000; // 구분자임을 알려준다.
                }
            }
            offset++;
        }

        return offset - pos;
    }

    /**
     * The first number on the tag line gives the line count. A missing tag or a line without
     * numbers leaves defaultValue there, and a negative count becomes 1. Lines come from readLine,
     * so entries become null once the next tag or the end of the text is reached.
     */
    public final byte[][] readLines(int tag, int entry)
    {
        parseValues(tag, entry);
        int lineCount = values[entry][0];
        if (lineCount < 0)
        {
            lineCount = 1;
        }
        byte[][] data = new byte[lineCount][];
        for (int j = 0; j < lineCount; ++j)
        {
            data[j] = readLine(entry);
        }
        return data;
    }

    public final int getFirstValue(int entry)
    {
        return values[entry][0];
    }

    // utility

    public final int random(int min, int max)
    {
        // Inclusive range: >>> 1 makes the random value non-negative, so random(3, 5) takes it
        // modulo 3 and adds 3, giving 3, 4 or 5.
        return ((rand.nextInt() >>> 1) % (max - min + 1)) + min;
    }
    private Random rand;

    final int abs(int value)
    {
        if (value < 0)
        {
            value = -value;
        }
        return value;
    }

    public final void fillBytes(byte[] bytes, byte value)
    {
        for (int i = 0; i < bytes.length; ++i)
        {
            bytes[i] = value;
        }
    }

    /**
     * Shows the width by height region at srcX, srcY of img with its top-left at x, y, and leaves
     * the clip set to that area.
     */
    public final void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height)
    {
        if (g == null || img == null)
        {
            return;
        }
        g.setClip(x, y, width, height);
        g.drawImage(img, x - srcX, y - srcY, (Graphics.LEFT | Graphics.TOP));
    }

    /**
     * Draws one-pixel columns in reverse source order, flipping the region horizontally.
     */
    final void drawImageMirrored(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height)
    {

        for (int col = 0; col < width; col++)
        {
            drawImageClipped(g, img, x + col, y, srcX + width - col - 1, srcY, 1, height);
        }
    }

    public final void drawImageRepeated(Graphics g, Image img, int x, int y, int srcX, int srcY, int len, int height)
    {

        // This is the ceiling of the remaining width over len. For example, width 240 from
        // x = 0 with len 50 gives 5 tiles. The last tile is cut at the screen edge. It uses the shared
        // index field as the loop counter.
        int drawCount = (screenWidth - x) / len + ((screenWidth - x) % len == 0 ? 0 : 1);
        for (index = 0; index < drawCount; index++)
        {
            drawImageClipped(g, img, x + len * index, y, srcX, srcY, len, height);
        }
    }

    /**
     * Anchor bit 32 shifts left by half the width and bit 8 by the full width; bit 16 shifts up by
     * half the height and bit 2 by the full height. The clip and the image move together, so the
     * same source region is placed relative to the anchor point.
     */
    public final void drawImageAligned(Graphics g, Image img, int drawX, int drawY, int imgX, int imgY, int width, int height, int anchor)
    {
        int offsetX = 0;
        int offsetY = 0;
        if (g == null || img == null)
        {
            return;
        }
        if ((anchor & 32) == 32)
        {
            offsetX = width >> 1;
        }
        else
        {
            if ((anchor & 8) == 8)
            {
                offsetX = width;
            }
        }
        if ((anchor & 16) == 16)
        {
            offsetY = height >> 1;
        }
        else
        {
            if ((anchor & 2) == 2)
            {
                offsetY = height;
            }
        }
        g.setClip(drawX - offsetX, drawY - offsetY, width, height);
        g.drawImage(img, drawX - imgX - offsetX, drawY - imgY - offsetY, (Graphics.LEFT | Graphics.TOP));
    }

    /**
     * Only the clip moves by the anchor offset; the image stays at drawX-imgX, drawY-imgY. With
     * bit 32 and width 20, the window therefore shows the source starting 10 pixels left of imgX.
     */
    public final void drawImageAnchored(Graphics g, Image img, int drawX, int drawY, int imgX, int imgY, int width, int height, int anchor)
    {
        int offsetX = 0;
        int offsetY = 0;

        if (g == null || img == null)
        {
            return;
        }

        if ((anchor & 32) == 32)
        {
            offsetX = width >> 1;
        }
        else
        {
            if ((anchor & 8) == 8)
            {
                offsetX = width;
            }
        }
        if ((anchor & 16) == 16)
        {
            offsetY = height >> 1;
        }
        else
        {
            if ((anchor & 2) == 2)
            {
                offsetY = height;
            }
        }

        g.setClip(drawX - offsetX, drawY - offsetY, width, height);
        g.drawImage(img, drawX - imgX, drawY - imgY, (Graphics.LEFT | Graphics.TOP));
    }
    /**
     * Number of registered colour pairs; while it is above zero the image loaders take the
     * recolouring path.
     */
    int palIndex = 0;
    int paletteSize;
    int[] paletteFrom;
    int[] paletteTo;

    /**
     * length caps how many pairs swapColor can hold; earlier pairs are cleared first.
     */
    public final void beginPalette(int length)
    {
        paletteSize = length;
        endPalette();
        initCrcTable();
    }

    /**
     * beginPalette must run first, because paletteSize fixes the array lengths here. The arrays are
     * created on the first add only. Once palIndex is above zero, images load through the
     * recolouring path.
     */
    public final void swapColor(int fromColor, int toColor)
    {
        if (paletteFrom == null)
        {
            paletteFrom = new int[paletteSize];
            paletteTo = new int[paletteSize];
        }
        paletteFrom[palIndex] = fromColor;
        paletteTo[palIndex++] = toColor;
    }

    public final void endPalette()
    {
        paletteFrom = null;
        paletteTo = null;
        palIndex = 0;
        crctable = null;
    }

    // Replaces matching colors in the PNG's PLTE chunk and rewrites the chunk CRC
    private void applyPalette(byte[] png)
    {
        int chunkLength = 0;
        int colorCount = 0;
        int pos = 0;
        int crc = 0;
        int mapping;
        int paletteEntry = 0;

        // The chunk length is the big-endian int just before the "PLTE" bytes, and the RGB triples
        // start 4 bytes after them; a length of 12 means 4 colours.
        pos = findString(png, "PLTE");
        int plteStart = pos;
        chunkLength = readInt(png, pos - 4);
        colorCount = chunkLength / 3;
        pos += 4;
        for (paletteEntry = 0; paletteEntry < colorCount; paletteEntry++)
        {
            // Reading 4 bytes and shifting right by 8 keeps the first three as 0xRRGGBB. The first
            // matching pair wins.
            int rgb = readInt(png, pos) >>> 8;
            for (mapping = 0; mapping < palIndex; mapping++)
            {
                if (rgb == paletteFrom[mapping])
                {
                    png[pos] = (byte)((paletteTo[mapping] >>> 16) & 0xFF);
                    png[pos + 1] = (byte)((paletteTo[mapping] >>> 8) & 0xFF);
                    png[pos + 2] = (byte)(paletteTo[mapping] & 0xFF);
                    break;
                }
            }
            pos += 3;
        }
        // A PNG chunk CRC covers the 4-byte chunk type plus the data, not the length field. That
        // is why it starts at plteStart, where the "PLTE" bytes sit, and runs for data length + 4.
        crc = computeCrc(png, plteStart, colorCount * 3 + 4);
        // The new CRC is stored right after the palette data, at the type offset plus 4 plus the
        // data length.
        writeInt(png, plteStart + colorCount * 3 + 4, crc);
    }

    /**
     * Big-endian, as PNG stores lengths and CRCs.
     */
    public static final int readInt(byte[] data, int pos)
    {
        int result = 0;
        result += (data[pos] & 0xFF) << 24;
        result += (data[pos + 1] & 0xFF) << 16;
        result += (data[pos + 2] & 0xFF) << 8;
        result += data[pos + 3] & 0xFF;
        return result;
    }

    /**
     * Writes value big-endian, the inverse of readInt.
     */
    public static final void writeInt(byte[] data, int pos, int value)
    {
        data[pos + 3] = (byte)(value & 0xFF);
        data[pos + 2] = (byte)((value >> 8) & 0xFF);
        data[pos + 1] = (byte)((value >> 16) & 0xFF);
        data[pos] = (byte)((value >> 24) & 0xFF);
    }

    final int findString(byte[] src, String text)
    {
        byte[] byteString = text.getBytes();
        return findBytes(src, byteString);
    }

    /**
     * Returns the first start index where every pattern byte matches, or -1.
     */
    final int findBytes(byte[] src, byte[] pattern)
    {
        for (int start = 0; start < src.length; start++)
        {
            int j = 0;
            while (src[start + j] == pattern[j])
            {
                j++;
                if (j == pattern.length)
                {
                    return start;
                }
            }
        }
        return -1;
    }
    int[] crctable;

    /**
     * Builds the standard CRC-32 lookup table (reflected polynomial 0xEDB88320) that PNG uses for
     * its chunk checksums. endPalette drops this table, so beginPalette rebuilds it right after
     * clearing.
     */
    private void initCrcTable()
    {
        crctable = new int[256];

        for (int n = 0; n < 256; n++)
        {
            int c = n;
            for (int k = 0; k < 8; k++)
            {
                if ((c & 1) == 1)
                {
                    // >>> binds tighter than ^, so this is the polynomial XOR (c >>> 1).
                    c = 0xEDB88320 ^ c >>> 1;
                }
                else
                {
                    c = c >>> 1;
                }
            }
            crctable[n] = c;
        }
    }

    /**
     * Table-driven CRC step: each byte picks a table entry by the low byte of crc XOR data, then
     * XORs it with crc shifted right by 8.
     */
    private int updateCrc(int crc, byte[] data, int offset, int length)
    {
        int result = crc;
        for (int j = 0; j < length; j++)
        {
            result = crctable[(result ^ data[j + offset]) & 0xFF] ^ result >>> 8;
        }
        return result;
    }

    /**
     * Starts from all ones and inverts the result, as the PNG CRC requires.
     */
    private int computeCrc(byte[] data, int offset, int length)
    {
        int result = 0xFFFFFFFF;
        result = updateCrc(result, data, offset, length);
        return ~result;
    }

}
