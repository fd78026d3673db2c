/*
 * Implements Offset by storing a single fixed integer given at construction.
 */
package app.progression;

public class FixedOffset implements Offset {

    private final int offset;

    public FixedOffset(int offset) {
        this.offset = offset;
    }
}
