/*
 * Reads game data from numbered resource packs stored as class-path files. An id's low 10 bits
 * pick an entry and the higher bits pick a pack. loadPack reads that pack's header: entry sizes,
 * entry types and, because hasExtra is set, every entry's bytes. getBytes, getStream and getImage
 * then slice the bulk array at offsets from getOffset. When not bulk-loaded, getBytes reads a
 * per-entry file instead. loadedPack is static and shared by every instance, while the tables
 * belong to each instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    private static int loadedPack = -1;
    private boolean hasExtra;
    private boolean bulkLoaded;
    private int[] sizes;
    private byte[] bulkData;
    private byte[] types;
    private static StringBuffer pathBuffer = new StringBuffer(8);

    public final Image getImage(int resourceId)
    {
        loadPack(resourceId);
        resourceId &= 0x3FF;
        byte[] data = getData(resourceId);
        int offset;
        Resources.copyBytes(data, offset = getOffset(resourceId), null);
        Image img = Resources.loadImage(data, offset, sizes[resourceId]);
        Resources.copyBytes(data, offset, null);
        return img;
    }

    /**
     * Returns a fresh copy of one entry, so id 3077 gives entry 5 of pack 3; a read failure is
     * rethrown as a RuntimeException.
     */
    public final byte[] getBytes(int resourceId)
    {
        loadPack(resourceId);
        resourceId &= 0x3FF;
        byte[] bytes = new byte[sizes[resourceId]];

        if (bulkLoaded) {
            System.arraycopy(bulkData, getOffset(resourceId), bytes, 0, bytes.length);
        } else {
            byte[] target = bytes;
            DataInputStream is = openResource(buildPath(loadedPack, resourceId));
            try {
                is.readFully(target, 0, target.length);
            } catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            } finally {
                try { is.close(); } catch (Exception e) {}
            }
        }
        return bytes;
    }

    public final DataInputStream getStream(int resourceId)
    {
        loadPack(resourceId);
        resourceId &= 0x3FF;
        return Resources.openByteStream(getData(resourceId), getOffset(resourceId), sizes[resourceId]);
    }

    /**
     * In bulk mode an entry begins after all earlier ones: with sizes 100, 40 and 7, entry 2
     * starts at 140.
     */
    private int getOffset(int resourceId)
    {
        int offset = 0;
        if (bulkLoaded) {
            while (--resourceId >= 0) {
                offset += sizes[resourceId];
            }
            return offset;
        }
        return offset;
    }

    public final byte getType(int resourceId)
    {
        loadPack(resourceId);
        return types[resourceId & 1023];
    }

    public final int getSize(int resourceId)
    {
        loadPack(resourceId);
        return sizes[resourceId & 1023];
    }

    private byte[] getData(int resourceId)
    {
        loadPack(resourceId);
        return bulkLoaded ? bulkData : getBytes(resourceId);
    }

    private void loadPack(int resourceId)
    {
        // The bits above the low 10 select the pack.
        int packIndex;
        // Pack bits of 0 keep the tables already loaded, and a pack equal to loadedPack is not
        // reread. loadedPack takes packIndex after the attempt even if the header failed to open
        // or parse, so the next call does not reread that pack.
        if ((packIndex = resourceId >> 10) != 0 && packIndex != loadedPack) {
            clear();

            if (packIndex > 0) {
                try {
                    bulkLoaded = true;
                    hasExtra = true;
                    DataInputStream dis;
                    if ((dis = openResource(buildPath(packIndex, -1))) != null) {
                        readHeader(dis);
                        dis.close();
                    }
                } catch (Exception e) {}

                loadedPack = packIndex;
            }
        }
    }

    private boolean readHeader(DataInputStream dis)
    {
        clear();
        loadedPack = 0;

        try {
            // Entry sizes are stored big-endian, 2 or 4 bytes wide.
            int sizeWidth = 1 + (dis.read() & 1) << 1;
            char count = dis.readChar();
            byte[] rawSizes = new byte[sizeWidth * count];
            dis.readFully(rawSizes);
            sizes = new int[count];

            int offset = 0;
            for (int i = 0; i < count; i++) {
                // Builds each size high byte first: 0x01 then 0x2C give 300.
                for (int bit = sizeWidth - 1; bit >= 0; bit--) {
                    int part = rawSizes[offset++] & 0xFF;
                    sizes[i] |= part << (bit << 3);
                }
            }

            types = new byte[count];
            dis.readFully(types);

            if (hasExtra) {
                bulkData = new byte[dis.readInt()];
                dis.readFully(bulkData);
            }
            return true;
        } catch (Exception e) {
            clear();
            return false;
        }
    }

    public final void clear()
    {
        sizes = null;
        types = null;
        bulkData = null;
        loadedPack = -1;
    }

    public final DataInputStream openResource(String path)
    {
        InputStream is;
        if ((is = getClass().getResourceAsStream(path)) != null) {
            return new DataInputStream(is);
        }
        return null;
    }

    /**
     * Produces "/RP", the pack number, "part" and the entry number unless resourceId is -1 (the
     * pack header), then ".rp", reusing one static buffer cleared on each call.
     */
    private static String buildPath(int packIndex, int resourceId)
    {
        pathBuffer.setLength(0);
        pathBuffer.append('/');
        pathBuffer.append("RP");
        BaseCanvas.appendNumber(pathBuffer, packIndex);

        if (resourceId != -1) {
            pathBuffer.append("part");
            BaseCanvas.appendNumber(pathBuffer, resourceId);
        }

        pathBuffer.append('.');
        pathBuffer.append("rp");
        return pathBuffer.toString();
    }
}
