/*
 * Reads a binary resource into packed int and char tables and draws runs of tile frames from them.
 * load() sets the shared static stream, reads values through readUnsigned and readSigned, and lets
 * readOffsets and readPacked fill start-and-count pairs and bit-packed fields, then drops the
 * stream. drawRun unpacks one run's part entries and paints each through the TileFrame array given
 * to setFrames, which must be set before drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FontLoader
{
    private TileFrame[] frames;
    public int[] glyphIndex;
    public byte[] advances;
    public int[] glyphOffsets;
    private char[] charMap;
    private int[] lineStarts;
    private int[] lineCounts;
    private int[] kerning;
    private char[] kerningChars;
    public char[] durations;
    private static DataInputStream input;

    FontLoader() {
    }
    
    /**
     * Takes the run's first part index from the top 16 bits of lineStarts and the part count from
     * its low 8 bits, then paints each part at the same x, y.
     */
    public final void drawRun(final Graphics graphics, final int run, final int x, final int y, final int flags) {
        final int start = this.lineStarts[run];
        int part = start >>> 16;
        final int end = part + (start & 0xFF);
        while (part < end) {
            // each entry packs the frame index, x and y offsets and flip bits
            final int entry = this.lineCounts[part++];
            // Bits 12..21 and 2..11 hold signed 10-bit offsets; shifting them to the top and
            // arithmetic-shifting back restores the sign, so a stored -3 comes back as -3.
            final int dx = entry << 10 >> 22;
            final int dy = entry << 20 >> 22;
            final TileFrame tileFrame = this.frames[entry >>> 22];
            // The shared frame's source is moved only for this paint and restored afterward, so
            // other users of the same TileFrame see it unchanged; the entry's flip bits are XORed
            // with the caller's flags.
            tileFrame.srcX += dx;
            tileFrame.srcY += dy;
            tileFrame.paint(graphics, x, y, (entry & 0x3) ^ flags);
            tileFrame.srcX -= dx;
            tileFrame.srcY -= dy;
        }
    }
    
    public final void setFrames(final TileFrame[] frames) {
        this.frames = frames;
    }
    
    /**
     * Any read failure is swallowed, so the caller may get a loader with partly filled or null
     * tables.
     */
    static FontLoader load() {
        final FontLoader loader = new FontLoader();
        int value = 0;
        try {
            FontLoader.input = Resources.openStream(2048);
            FontLoader.input.read();
            final int glyphCount = FontLoader.input.readChar();
            loader.glyphIndex = new int[glyphCount];
            final int frameCount = readOffsets(loader.glyphIndex);
            for (int i = 0; i < glyphCount; ++i) {
                // A 6-bit field from the stream is ORed into bits 10..15 of each glyph entry.
                loader.glyphIndex[i] |= (readSigned() & 0x3F) << 10;
            }
            loader.advances = new byte[frameCount];
            loader.glyphOffsets = new int[frameCount];
            int j = 0;
            while (j < frameCount) {
                value = readUnsigned();
                loader.advances[j] = (byte)value;
                // Each value is split: its low byte becomes the advance and the remaining bits
                // start the offset entry, which readPacked then extends.
                loader.glyphOffsets[j] = value >> 8;
                ++j;
            }
            readPacked(loader.glyphOffsets);
            final char lineCount = FontLoader.input.readChar();
            loader.charMap = new char[lineCount];
            loader.lineStarts = new int[lineCount];
            final int partCount = readOffsets(loader.lineStarts);
            loader.lineCounts = new int[partCount];
            int total = 0;
            int bitsLeft = 0;
            for (int k = 0; k < partCount; ++k) {
                // four 2-bit values are packed into each byte read
                if (bitsLeft == 0) {
                    value = readUnsigned();
                    bitsLeft = 8;
                }
                bitsLeft -= 2;
                loader.lineCounts[k] = (value >> bitsLeft & 0x3);
            }
            readPacked(loader.lineCounts);
            for (int l = 0; l < lineCount; ++l) {
                value = readUnsigned();
                loader.lineStarts[l] |= value << 8;
                // charMap keeps a running prefix sum, so line l's entries start at charMap[l];
                // counts 3, 0, 2 give starts 0, 3, 3 and a total of 5.
                loader.charMap[l] = (char)total;
                total += value;
            }
            loader.kerning = new int[total];
            loader.kerningChars = new char[total];
            int index = 0;
            while (index < total) {
            	// Each kerning entry is built in three passes: an 11-bit signed field on top,
            	// another at bits 10..20, then an unsigned value in the low bits.
            	loader.kerning[index++] = readSigned() << 21;
            }
            int index2 = 0;
            while (index2 < total) {
            	loader.kerning[index2++] |= readSigned() << 21 >>> 11;
            }
            int index3 = 0;
            while (index3 < total) {
            	loader.kerning[index3++] |= readUnsigned();
            }
            int index4 = 0;
            while (index4 < total) {
            	loader.kerningChars[index4++] = (char)(readUnsigned() << 6);
            }
            int index5 = 0;
            while (index5 < total) {
            	loader.kerningChars[index5++] |= readUnsigned();
            }
            final int textLength = FontLoader.input.readChar();
            loader.durations = new char[textLength];
            for (int i = 0; i < textLength; ++i) {
            	loader.durations[i] = (char)readUnsigned();
            }
        }
        catch (Exception ex) {}
        FontLoader.input = null;
        return loader;
    }

    
    // a byte of 255 is followed by the real 16-bit value
    private static int readUnsigned() throws IOException {
    	int n;
        if ((n = FontLoader.input.read()) == 255) {
            n = FontLoader.input.readChar();
        }
        return n;
    }
    
    // a byte of -128 is followed by the real 16-bit value
    private static int readSigned() throws IOException {
    	byte readByte;
        if ((readByte = FontLoader.input.readByte()) == -128) {
            return FontLoader.input.readShort();
        }
        return readByte;
    }
    
    /**
     * Each slot gets the running start in its high 16 bits and its count in the low 16; counts 3
     * and 2 give 0x00000003 and 0x00030002, returning 5.
     */
    private static int readOffsets(final int[] array) throws IOException {
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            final int count = readUnsigned();
            array[i] = (n << 16 | count);
            n += count;
        }
        return n;
    }
    
    /**
     * Fields are stored column by column: every entry's index for bits 22..31, then every signed
     * offset for bits 12..21, then every one for bits 2..11, matching what drawRun unpacks.
     */
    private static void readPacked(final int[] array) throws IOException {
        final int length = array.length;
        int n = 0;
        while (n < length) {
            array[n++] |= readUnsigned() << 22;
        }
        int n3 = 0;
        while (n3 < length) {
            array[n3++] |= readSigned() << 22 >>> 10;
        }
        int n5 = 0;
        while (n5 < length) {
            array[n5++] |= readSigned() << 22 >>> 20;
        }
    }
}
