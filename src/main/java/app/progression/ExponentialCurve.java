/*
 * Computes an exponential value curve, where each index maps to scale times ratio raised to that
 * index.
 */
package app.progression;

public class ExponentialCurve implements ValueCurve {

    private final long scale;
    private final int  ratio;

    public ExponentialCurve(long scale, int ratio) {
        this.scale = scale;
        this.ratio = ratio;
    }

    // scale * ratio^index
    @Override
    public long valueAt(int index) {
        // Example: scale 3, ratio 2, index 4 gives 48, and index -1 gives 1.5, which truncates to
        // 1.
        return (long)((double)scale * Math.pow(ratio, index));
    }
}
