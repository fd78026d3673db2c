/*
 * Immutable cursor over a ValueCurve: advance and reset return new cursors and never change this
 * one.
 */
package app.progression;

public class ValueCursor {

    private final int index;
    private final ValueCurve curve;
    private final Offset offset;

    public ValueCursor(int index, ValueCurve curve, Offset offset) {
        this.index = index;
        this.curve = curve;
        this.offset = offset;
    }

    public ValueCursor(ValueCurve curve, Offset offset) {
        this(0, curve, offset);
    }

    /**
     * Reads the curve at the stored index, which starts at 0 unless given.
     */
    public long currentValue() {
        return curve.valueAt(index);
    }

    public ValueCursor reset() {
        return new ValueCursor(curve, offset);
    }

    /**
     * Example: a cursor at index 2 yields one at index 3.
     */
    public ValueCursor advance() {
        return new ValueCursor(index + 1, curve, offset);
    }
}
