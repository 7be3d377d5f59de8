/*
 * Holds the digits 1 to 9 and hands out fresh copies of a leading run of them.
 */
package jp.co.evvetro.ppsdk.core.ids;

public final class IntSamples {
    public static final int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    // Returns the values 1..length.
    public static int[] copyPrefix(int length) {
        final int[] out = new int[length];
        // A length above 9 makes arraycopy throw, and a negative length fails earlier at the array
        // allocation.
        System.arraycopy(digits, 0, out, 0, length);
        return out;
    }
}
