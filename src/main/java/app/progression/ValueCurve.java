/*
 * Maps an integer index to a long value, as ExponentialCurve does.
 */
package app.progression;

public interface ValueCurve {
    long valueAt(int index);
}
