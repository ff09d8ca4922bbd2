/*
 * Static front for a shared ResourceLoader. Most methods pass an index straight through, readBytes
 * drains a named resource into a byte array, and loadSprites decodes a packed frame table into
 * TileFrame objects. Read failures are swallowed and turn into a null result. The decoder keeps
 * its flag, width and value arrays in static fields that every call overwrites.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Resources {
    private static final ResourceLoader loader = new ResourceLoader();
    private static boolean[] flags;
    private static byte[] types;
    private static short[] values;

    private Resources() {
    }

    /**
     * Returns null if the resource cannot be opened or read.
     */
    public static byte[] readBytes(String path) {
        byte[] result = null;

        try {
            InputStream is = loader.openResource(path);
            result = readStream(is);
            is.close();
        } catch (Exception e) {
        }

        return result;
    }

    private static byte[] readStream(InputStream stream) {
        try {
            int capacity = stream.available();
            // available() only sizes the buffer, with 1024 used when it reports zero; bytes are
            // copied one at a time until the end of the stream.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(capacity > 0 ? capacity : 1024);
            int current;

            while ((current = stream.read()) != -1) {
                buffer.write(current);
            }

            return buffer.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static TileFrame[] loadSprites(int index) {
        return readSprites(index);
    }

    private static TileFrame[] readSprites(int index) {
        try {
            DataInputStream streamData = loader.getStream(index);
            char spriteIndex = streamData.readChar();
            streamData.readByte();
            // The stored length counts the two 16-bit flag words that follow, hence the 4
            // subtracted to size the frame data.
            byte[] rawData = new byte[streamData.readShort() - 4];
            char flagsA = streamData.readChar();
            char flagsB = streamData.readChar();
            streamData.readFully(rawData);
            if (flags == null) {
                flags = new boolean[20];
                types = new byte[10];
                values = new short[10];
            }

            // the top four bits of flagsB become flags 16..19
            int mask = 32768;

            int count;
            for (count = 0; count < 4; ++count) {
                flags[count + 16] = (flagsB & mask) != 0;
                mask >>= 1;
            }

            // the low twelve bits of flagsB hold the frame count
            int frameCount = flagsB & 4095;

            for (count = 0; count < 16; ++count) {
                // A clear bit in flagsA sets the flag, so flags 0..15 are the inverted bits.
                flags[count] = (flagsA >> count & 1) == 0;
            }

            // field widths: 0 = absent, 1 = one byte, 2 = two bytes
            count = 0;
            // Ten fields in three groups of 2, 4 and 4. A group is present when flag 0, 1 or 2 is
            // set, and each present field then takes its width flag in order from flag 5 upward.
            int typeIndex = 5;

            int index2;
            for (index2 = 0; index2 < 3; ++index2) {
                for (int innerIndex = 0; innerIndex < (index2 == 0 ? 2 : 4); ++innerIndex) {
                    types[count++] = flags[index2] ? (flags[typeIndex++] ? (byte) 2 : 1) : 0;
                }
            }

            TileFrame[] sprites = new TileFrame[frameCount];

            for (index2 = 0; index2 < frameCount; ++index2) {
                sprites[index2] = new TileFrame();
            }

            TileFrame.setSheet(sprites, spriteIndex);

            for (index2 = 0; index2 < frameCount; ++index2) {
                int rawOffset = 0;

                // Frame data is stored field by field, with each present field holding all frames'
                // values back to back. Example with 3 frames and a one-byte field 0: frame 1 reads
                // byte 1, and rawOffset becomes 1 + 2 = 3, the start of the next field.
                for (int field = 0; field < values.length; ++field) {
                    short value = 0;
                    int shift = types[field] - 1;
                    if (shift >= 0) {
                        int pos = rawOffset + (index2 << shift);
                        if (shift == 0) {
                            value = rawData[pos];
                            // One-byte fields 0, 1, 6 and 7 stay signed (-128..127), while the
                            // others are read as 0..255. Two-byte values are big-endian.
                            if (field > 1 && field != 6 && field != 7) {
                                value &= 255;
                            }
                        } else {
                            value = (short) ((rawData[pos] & 255) << 8 | rawData[pos + 1] & 255);
                        }

                        rawOffset = pos + (frameCount - index2 << shift);
                    }

                    values[field] = value;
                }

                // The same static values array is passed for every frame.
                sprites[index2].setData(values);
            }

            return sprites;
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public static Image loadImage(int index) {
        return loader.getImage(index);
    }

    public static Image loadImageAlt(int index) {
        return loader.getImage(index);
    }

    public static void copyBytes(byte[] source, int offset, byte[] target) {
    }

    public static byte[] loadBytes(int index) {
        return loader.getBytes(index);
    }

    public static DataInputStream openStream(int index) {
        return loader.getStream(index);
    }

    public static byte readByte(int index) {
        return loader.getType(index);
    }

    public static int readInt(int index) {
        return loader.getSize(index);
    }

    public static void clearCache() {
        loader.clear();
    }

    public static FontLoader getAppState() {
        return FontLoader.load();
    }

    public static DataInputStream openByteStream(byte[] data, int offset, int len) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, len));
    }
}
