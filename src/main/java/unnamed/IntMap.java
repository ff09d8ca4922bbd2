/*
 * A chained hash table shell with 64 buckets, plus static 16.16 fixed-point arithmetic helpers.
 * copyValues writes every chained value into a caller array, walking the buckets from last to
 * first and each chain from head to tail. The array must hold at least size values.
 */
package unnamed;

public final class IntMap {
    public ListNode[] buckets;
    public int size;
    public int threshold;

    public final void copyValues(Object[] out) {
        int idx = 0;
        int len = this.buckets.length;

        while(len-- > 0) {
            for(ListNode ln = this.buckets[len]; ln != null; ln = ln.next) {
                out[idx++] = ln.value;
            }
        }
    }

    public IntMap(byte capacity) {
        // The capacity argument is not used, so every map gets 64 buckets and a threshold of 48,
        // three quarters of that.
        int cap = Math.max(1, 64);
        this.buckets = new ListNode[cap];
        this.threshold = cap * 3 >> 2;
    }

    // 16.16 fixed point to int, rounding toward zero for negative values
    public static int fixedToInt(int f) {
        if(f >= 0) {
            return f >> 16;
        } else {
            // Adding 65535 before the shift makes it round toward zero. For example, -1.5 is
            // -98304: adding 65535 gives -32769, and shifting gives -1 rather than -2.
            return f + 65535 >> 16;
        }
    }

    public static int fixedMul(int a, int b) {
        // Multiplying as longs keeps the full product before the shift: 2.0 (131072) times 3.0
        // (196608) gives 6.0 (393216).
        return (int)((long)a * (long)b >> 16);
    }

    public static int fixedDiv(int a, int b) {
        // The dividend is widened before the shift so its top bits are kept. A b of zero throws
        // ArithmeticException.
        return (int)(((long)a << 16) / (long)b);
    }

    public static int fixedAbs(int i) {
        int j = i >> 31;
        // j is 0 or -1, so this computes (i+j)^j: -5 gives -6^-1 = 5. Integer.MIN_VALUE comes back
        // unchanged.
        return i + j ^ j;
    }

    private IntMap() {
    }
}
