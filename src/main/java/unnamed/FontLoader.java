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
    public char[] textData;
    private static DataInputStream input;

    FontLoader() {
    }
    
    public final void drawRun(final Graphics graphics, final int n, final int x, final int y, final int flags) {
        final int n2 = this.lineStarts[n];
        int n3 = n2 >>> 16;
        final int n4 = n3 + (n2 & 0xFF);
        while (n3 < n4) {
            // each entry packs the frame index, x and y offsets and flip bits
            final int v2 = this.lineCounts[n3++];
            final int n5 = v2 << 10 >> 22;
            final int n6 = v2 << 20 >> 22;
            final int n7 = v2 >>> 22;
            final TileFrame tileFrame = this.frames[n7];
            tileFrame.srcX += n5;
            final TileFrame tileFrame2 = tileFrame;
            tileFrame2.srcY += n6;
            tileFrame.paint(graphics, x, y, (v2 & 0x3) ^ flags);
            final TileFrame tileFrame3 = tileFrame;
            tileFrame3.srcX -= n5;
            final TileFrame tileFrame4 = tileFrame;
            tileFrame4.srcY -= n6;
        }
    }
    
    public final void setFrames(final TileFrame[] frames) {
        this.frames = frames;
    }
    
    static FontLoader load() {
        final FontLoader slf = new FontLoader();
        int n = 0;
        try {
            FontLoader.input = Resources.openStream(2048);
            FontLoader.input.read();
            final int glyphCount = FontLoader.input.readChar();
            slf.glyphIndex = new int[glyphCount];
            final int offsets = readOffsets(slf.glyphIndex);
            for (int i = 0; i < glyphCount; ++i) {
                final FontLoader fontLoader = slf;
                fontLoader.glyphIndex[i] |= (readSigned() & 0x3F) << 10;
            }
            slf.advances = new byte[offsets];
            slf.glyphOffsets = new int[offsets];
            int j = 0;
            while (j < offsets) {
                n = readUnsigned();
                slf.advances[j] = (byte)n;
                slf.glyphOffsets[j] = n >> 8;
                ++j;
            }
            readPacked(slf.glyphOffsets);
            final char lineCount = FontLoader.input.readChar();
            slf.charMap = new char[lineCount];
            slf.lineStarts = new int[lineCount];
            final int offsets2 = readOffsets(slf.lineStarts);
            slf.lineCounts = new int[offsets2];
            int n2 = 0;
            int n3 = 0;
            for (int k = 0; k < offsets2; ++k) {
                // four 2-bit values are packed into each byte read
                if (n3 == 0) {
                    n = readUnsigned();
                    n3 = 8;
                }
                n3 -= 2;
                slf.lineCounts[k] = (n >> n3 & 0x3);
            }
            readPacked(slf.lineCounts);
            for (int l = 0; l < lineCount; ++l) {
                n = readUnsigned();
                final FontLoader fontLoader2 = slf;
                fontLoader2.lineStarts[l] |= n << 8;
                slf.charMap[l] = (char)n2;
                n2 += n;
            }
            slf.kerning = new int[n2];
            slf.kerningChars = new char[n2];
            int index = 0;
            while (index < n2) {
            	slf.kerning[index++] = readSigned() << 21;
            }
            int index2 = 0;
            while (index2 < n2) {
            	final int[] kerning = slf.kerning;
            	final int n4 = index2++;
            	kerning[n4] |= readSigned() << 21 >>> 11;
            }
            int index3 = 0;
            while (index3 < n2) {
            	final int[] kerning2 = slf.kerning;
            	final int n5 = index3++;
            	kerning2[n5] |= readUnsigned();
            }
            int index4 = 0;
            while (index4 < n2) {
            	slf.kerningChars[index4++] = (char)(readUnsigned() << 6);
            }
            int index5 = 0;
            while (index5 < n2) {
            	final char[] kerningChars = slf.kerningChars;
            	final int n6 = index5++;
            	kerningChars[n6] |= (char)readUnsigned();
            }
            final int textLength = FontLoader.input.readChar();
            slf.textData = new char[textLength];
            for (int n7 = 0; n7 < textLength; ++n7) {
            	slf.textData[n7] = (char)readUnsigned();
            }
        }
        catch (Exception ex) {}
        FontLoader.input = null;
        return slf;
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
    
    private static int readOffsets(final int[] array) throws IOException {
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            final int readUnsigned = readUnsigned();
            array[i] = (n << 16 | readUnsigned);
            n += readUnsigned;
        }
        return n;
    }
    
    private static void readPacked(final int[] array) throws IOException {
        final int length = array.length;
        int n = 0;
        while (n < length) {
            final int n2 = n++;
            array[n2] |= readUnsigned() << 22;
        }
        int n3 = 0;
        while (n3 < length) {
            final int n4 = n3++;
            array[n4] |= readSigned() << 22 >>> 10;
        }
        int n5 = 0;
        while (n5 < length) {
            final int n6 = n5++;
            array[n6] |= readSigned() << 22 >>> 20;
        }
    }
}
