package app.progression;

/**
 * An offset that a cursor carries along with its curve.
 */
public interface Offset {
}
