/*
 * Implementers are told whether they are currently marked as recycled.
 */
package app.pool;

public interface StateHolder {
    void setRecycled(boolean isRecycled);
}
