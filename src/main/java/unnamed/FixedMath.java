/*
 * Fixed-point helpers with 12 fractional bits: 1.0 is stored as 4096, and rounding adds half of
 * that before shifting back.
 */
package unnamed;

public abstract class FixedMath {
    private static int shift = 12;
    private static int digits = 0;
    private static int scale = 1 << shift;
    private static int half = scale >> 1;
    private static int pow10 = 1;

    static {
        // Counts the decimal digits of 4096 in four passes, so digits ends at 4 and pow10 at
        // 10000.
        for (int v = scale; v != 0; v /= 10) {
            digits++;
            pow10 *= 10;
        }
    }

    public static int toFixed(int value) {
        return value << shift;
    }

    public static int fromFixedRounded(int value) {
        return (value + half) >> shift;
    }

    public static int divFixed(int num, int den) {
        return (int) ((((long) num << shift) + (half)) / den);
    }
}
