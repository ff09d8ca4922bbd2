/*
 * Turns a numbered resource into a level. The bytes are read as text and split into '&'-separated
 * fields for the label and the hit and dart counts. A grid of tile characters is then walked
 * column by column. Each non-empty tile other than the start marker becomes a SpriteObject, stored
 * in the map's piece table under a key built from its column and row. The start marker only
 * updates the static startX and startY, which callers can read after loadMap returns.
 */
package unnamed;

public final class MapLoader {
    /**
     * Pixel position of the '4' tile from the most recently parsed map. These are not cleared
     * before parsing, so a map without that tile leaves the previous values in place.
     */
    public static int startX = 0;
    public static int startY = 0;

    public static Sprite loadMap(int mapID) {
        // The bytes are decoded with the platform default charset before parsing.
        String raw = new String(Resources.loadBytes(mapID));
        Sprite mapData = new Sprite();
        parseMapData(raw, mapData);
        Config.keyHeld = false;
        return mapData;
    }

    private static void parseMapData(String raw, Sprite mapData) {
        // Fields are "name=value" pairs joined by '&'; the first value is skipped, then label, hits
        // and darts follow, and the last '=' starts the grid.
        int cursor;
        int next = raw.indexOf("&");
        // Example: "v=1&n=Foo&h=3&d=5&g=0100..." yields label Foo, hitsNeeded 3, darts 5 and a
        // grid beginning "0100". Each '=' must come before the following '&' for the substrings to
        // be valid.
        String remaining  = raw.substring(next + 1);
        cursor            = remaining.indexOf("=");
        next              = remaining.indexOf("&");
        mapData.label     = remaining.substring(cursor + 1, next);
        remaining         = remaining.substring(next + 1);
        cursor            = remaining.indexOf("=");
        next              = remaining.indexOf("&");
        mapData.hitsNeeded = Integer.parseInt(remaining.substring(cursor + 1, next));
        remaining         = remaining.substring(next + 1);
        cursor            = remaining.indexOf("=");
        next              = remaining.indexOf("&");
        mapData.darts     = Integer.parseInt(remaining.substring(cursor + 1, next));
        remaining         = remaining.substring(next + 1);
        cursor            = remaining.indexOf("=");
        String gridData   = remaining.substring(cursor + 1);

        int tileIndex = 0;
        int solidCount = 0;

        // The grid string is column-major, 12 columns of 9 characters. The tile at column c, row r
        // is character c*9+r, so at least 108 characters are needed. Columns are 8 pixels apart
        // and rows 10 pixels apart; each tile character is also echoed to standard output.
        for (int col = 0; col < 12; col++) {
            for (int row = 0; row < 9; row++, tileIndex++) {
                char tile = gridData.charAt(tileIndex);
                System.out.print(tile);
                if (tile == '4') {
                    startX = col << 3;
                    startY = row * 10;
                } else if (tile != '0') {
                    SpriteObject obj = new SpriteObject((col << 3) + SpriteObject.pieceOffsetX, (row * 10) + SpriteObject.pieceOffsetY, tile);
                    // Only these tile codes are counted as solid; the total is breakableCount.
                    switch (tile) {
                        case '1':
                        case '2':
                        case '3':
                        case '5':
                        case '6':
                        case '8':
                        case '9':
                        case 'a':
                            solidCount++;
                            break;
                    }
                    obj.column = col;
                    obj.row = row;
                    // The row fits in the low eight bits, so every cell has its own key. For
                    // example, column 3, row 5 gives (3<<8)+5 = 773.
                    int key = (obj.column << 8) + obj.row;
                    IntMap table = mapData.pieces;
                    // hashtable put: replace an existing key, grow the table when full, else prepend a new entry
                    insert:
                    while (true) {
                        ListNode[] buckets = table.buckets;
                        // Masking clears the sign bit so the remainder is never negative.
                        int slot = (key & 0x7fffffff) % buckets.length;
                        for (ListNode entry = buckets[slot]; entry != null; entry = entry.next) {
                            if (entry.key == key) {
                                entry.value = obj;
                                break insert;
                            }
                        }
                        if (table.size >= table.threshold) {
                            int oldLength = table.buckets.length;
                            ListNode[] oldBuckets = table.buckets;
                            // Each growth makes the table 2n+1 long; for example, 11 buckets
                            // become 23 and the threshold becomes 23*3/4 = 17.
                            int newLength = (oldLength << 1) + 1;
                            ListNode[] newBuckets = new ListNode[newLength];
                            table.threshold = newLength * 3 >> 2;
                            table.buckets = newBuckets;
                            int bucket = oldLength;
                            while (bucket-- > 0) {
                                ListNode entry = oldBuckets[bucket];
                                while (entry != null) {
                                    ListNode moved = entry;
                                    entry = entry.next;
                                    int index = (moved.key & 0x7fffffff) % newLength;
                                    moved.next = newBuckets[index];
                                    newBuckets[index] = moved;
                                }
                            }
                            // Restarts the insert so the slot is recomputed against the new bucket
                            // array instead of the old one.
                            continue;
                        }
                        ListNode entry = new ListNode();
                        entry.key = key;
                        entry.value = obj;
                        entry.next = buckets[slot];
                        buckets[slot] = entry;
                        table.size++;
                        break;
                    }
                }
            }
        }
        mapData.breakableCount = solidCount;
    }
}
