import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the resource packs /RP<n>.rp that the game reads, from the plain sources beside this
 * file: the string tables (strings/*.txt), the maps (maps.txt) and the sprite sets below, whose
 * art is a blank placeholder, one flat colour per frame. Run by the build:
 * java PackBuilder.java <source folder> <output folder>.
 */
public class PackBuilder
{
    /** Resource id to its bytes; id >> 10 is the pack, id & 1023 the entry. */
    static TreeMap<Integer, byte[]> entries = new TreeMap<>();

    public static void main(String[] args) throws IOException
    {
        // Both arguments are required; with fewer, args[0] or args[1] throws before anything is
        // written.
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();

        // sprite sets: id, sheet id, then frames as width, height, srcX, srcY
        sprites(2049, 2053, repeat(2, 7, 4, 0, 0));
        sprites(2050, 2054, repeat(30, 8, 10, 0, 0));
        // Frames need not share a size; each is four ints: width, height, srcX, srcY.
        sprites(2051, 2055, frames(6, 6, 0, 0, 10, 8, 0, 0, 10, 8, 0, 0, 24, 24, 0, 0));
        sprites(2052, 2056, frames(100, 40, 14, 40));
        entries.put(3072, new byte[0]);
        sprites(3073, 3074, frames(4, 14, 0, 0, 2, 14, 0, 0, 4, 14, 0, 0, 8, 8, 0, 3, 8, 8, 0, 3));
        entries.put(4096, new byte[0]);
        sprites(4097, 4098, frames(14, 14, 0, 0, 14, 14, 0, 0, 14, 14, 0, 0, 5, 8, 0, 0));
        sprites(5120, 5176, repeat(23, 12, 12, 0, 0));
        sprites(5121, 5177, repeat(19, 5, 5, 0, 0));
        // Twenty 10x10 frames, except the last.
        int[] base = repeat(20, 10, 10, 0, 0);
        // Index 19 * 4 is the width of frame 19, so the sheet is 19 * 10 + 8 = 198 pixels wide.
        base[19 * 4] = 8;
        sprites(5122, 5178, base);
        sprites(7168, 7170, frames(96, 40, 0, 0, 96, 48, 0, 0, 64, 12, 0, 0, 64, 12, 0, 0));
        sprites(7169, 7171, repeat(4, 10, 8, 0, 0));
        // A bare sheet with no sprite set; seeds 1 and 2 only pick its colour.
        entries.put(10240, png(new int[] {100, 20}, 1));
        entries.put(19456, png(new int[] {96, 64}, 2));
        entries.put(2048, intro());

        // sounds: short MIDI tunes, type 0
        int[][] tunes = {{60, 64, 67, 72}, {72, 76, 79, 84}, {55, 52, 48}, {67, 71}};
        for (int i = 0; i < tunes.length; i++) {
            // Pack 8, entries 0 to 3.
            entries.put(8192 + i, midi(tunes[i]));
        }

        String[] languages = {"en", "fr", "it", "de", "es"};
        for (int i = 0; i < languages.length; i++) {
            // Pack 8, entries 4 to 8, in the order of this list; a missing file stops the build.
            entries.put(8196 + i, strings(new File(src, "strings/" + languages[i] + ".txt")));
        }

        List<String> maps = Files.readAllLines(new File(src, "maps.txt").toPath(), StandardCharsets.UTF_8);
        int level = 0;
        for (int line = 0; line < maps.size(); line++) {
            String header = maps.get(line);
            // Grid lines do not start with "f=", so only headers begin a level.
            if (!header.startsWith("f=")) {
                continue;
            }
            // the drawing is row by row; the game reads the grid column by column
            StringBuilder grid = new StringBuilder();
            // Each header needs nine lines after it, each at least 12 characters long, or this
            // throws. The grid is 108 characters, with index col * 9 + row.
            for (int col = 0; col < 12; col++) {
                for (int row = 0; row < 9; row++) {
                    grid.append(maps.get(line + 1 + row).charAt(col));
                }
            }
            // Levels take ids 5126 upward; a 51st header would reach 5176 and replace that sheet.
            // Characters outside Latin-1 become '?'.
            entries.put(5126 + level++, (header + "&grid=" + grid).getBytes(StandardCharsets.ISO_8859_1));
        }

        TreeMap<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        for (int id : entries.keySet()) {
            // For example, 5126 goes to pack 5, entry 6.
            packs.computeIfAbsent(id >> 10, k -> new TreeMap<>()).put(id & 1023, entries.get(id));
        }
        for (int pack : packs.keySet()) {
            TreeMap<Integer, byte[]> items = packs.get(pack);
            // Entry indices run 0 to 1023, so the two-byte count never wraps.
            int count = items.lastKey() + 1;
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(out, "RP" + pack + ".rp")));
            // 4-byte sizes, the entry count, the sizes, a type byte each, then the bulk data
            file.write(1);
            file.writeChar(count);
            for (int i = 0; i < count; i++) {
                // Gaps below the highest entry are written as zero-length entries.
                byte[] data = items.getOrDefault(i, new byte[0]);
                file.writeInt(data.length);
                blob.write(data);
            }
            // Every type byte is zero.
            file.write(new byte[count]);
            file.writeInt(blob.size());
            blob.writeTo(file);
            file.close();
        }
    }

    static int[] repeat(int count, int w, int h, int x, int y)
    {
        int[] f = new int[count * 4];
        for (int i = 0; i < count; i++) {
            f[i * 4] = w;
            f[i * 4 + 1] = h;
            f[i * 4 + 2] = x;
            f[i * 4 + 3] = y;
        }
        return f;
    }

    static int[] frames(int... f)
    {
        return f;
    }

    /**
     * A sprite set as Resources.readSprites reads it: all ten fields present, two bytes wide,
     * stored field by field; the frames sit side by side on one sheet.
     */
    static void sprites(int id, int sheetId, int[] f) throws IOException
    {
        int count = f.length / 4;
        // Only fields 0, 1, 2, 4 and 5 are set; the other five stay zero.
        short[][] fields = new short[10][count];
        int regionX = 0;
        for (int i = 0; i < count; i++) {
            fields[0][i] = (short) f[i * 4 + 2];
            fields[1][i] = (short) f[i * 4 + 3];
            // Field 2 is the frame's left edge on the sheet, the running sum of widths; widths 6,
            // 10, 10, 24 give 0, 6, 16, 26.
            fields[2][i] = (short) regionX;
            fields[4][i] = (short) f[i * 4];
            fields[5][i] = (short) f[i * 4 + 1];
            regionX += f[i * 4];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeChar(sheetId);
        data.writeByte(0);
        // Twenty bytes per frame plus the four bytes of the two chars that follow; four frames
        // give 84.
        data.writeShort(count * 10 * 2 + 4);
        data.writeChar(0);
        data.writeChar(count);
        // All values of field 0 come first, then all of field 1, and so on.
        for (short[] field : fields) {
            for (short value : field) {
                data.writeShort(value);
            }
        }
        entries.put(id, bytes.toByteArray());
        // The sheet's colours are seeded by the sprite id, so sets sharing frame sizes still
        // differ.
        entries.put(sheetId, png(f, id));
    }

    /**
     * A blank placeholder sheet: each frame one flat colour, side by side.
     */
    static byte[] png(int[] f, int seed) throws IOException
    {
        int width = 0;
        // An empty frame list gives width 0, which BufferedImage rejects.
        int height = 1;
        for (int i = 0; i < f.length; i += 4) {
            width += f[i];
            height = Math.max(height, f[i + 1]);
        }
        // Pixels left unset stay transparent, such as below a frame shorter than the tallest.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (int i = 0; i < f.length; i += 4) {
            // Hue steps 0.137 per frame. Seed 1, frame 0 gives 7 * 0.137 = 0.959.
            int rgb = Color.HSBtoRGB(((seed * 7 + i / 4) * 0.137f) % 1f, 0.6f, 0.95f);
            for (int px = x; px < x + f[i]; px++) {
                for (int py = 0; py < f[i + 1]; py++) {
                    img.setRGB(px, py, rgb);
                }
            }
            x += f[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * The intro animation in FontLoader's form: one animation of one frame that plays once and
     * draws run 0, which places frame 0 of 2052 at no offset.
     */
    static byte[] intro()
    {
        return new byte[] {0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 100};
    }

    static byte[] midi(int[] notes) throws IOException
    {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then program change on channel 0 to program 0.
        track.write(new byte[] {0, (byte) 0xC0, 0});
        for (int note : notes) {
            // Note on at velocity 100, then note off after 48 ticks, half a beat at 96 ticks per
            // beat. Notes must be 0 to 127.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        // End-of-track meta event.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("MThd");
        data.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(96);
        data.writeBytes("MTrk");
        data.writeInt(track.size());
        track.writeTo(data);
        return bytes.toByteArray();
    }

    /**
     * A string table: the count and each string as UTF, from lines "<id>=<text>".
     */
    static byte[] strings(File file) throws IOException
    {
        TreeMap<Integer, String> table = new TreeMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            // Lines with no '=' or a leading '=' are skipped; the text keeps any later '='. A
            // non-numeric id throws, and a repeated id keeps the last line.
            if (eq > 0) {
                table.put(Integer.parseInt(line.substring(0, eq).trim()), line.substring(eq + 1));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // A file with no entries throws here, since the table has no last key.
        data.writeShort(table.lastKey() + 1);
        for (int i = 0; i <= table.lastKey(); i++) {
            // Missing ids become "", so getString indices match the file's ids.
            data.writeUTF(table.getOrDefault(i, ""));
        }
        return bytes.toByteArray();
    }
}
