/*
 * Finds a header value in a Vector of alternating name and value strings, matching names without
 * regard to case; the first match wins, and null means absent.
 */
package unnamed;

import java.util.Vector;

public final class HttpHeaderUtil
{
    static String[] DATE_WORDS;
    static int baseYear;
    static int[] DATE_WORD_VALUES;

    static String findHeader(String key, Vector pairs)
    {
        String result = null;
        int size = pairs.size();

        for (int i = 0; i < size; i += 2) {
            if (key.equalsIgnoreCase((String) pairs.elementAt(i))) {
                result = (String) pairs.elementAt(i + 1);
                break;
            }
        }

        return result;
    }
}
