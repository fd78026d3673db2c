package jp.co.dalvozo.mecl;

/**
 * A colour for the characters whose text numbers lie from mStart to mEnd, both included.
 */
public class RangeColor {

    /**
     * Both ends are included, so mStart equal to mEnd colours exactly one character.
     */
    public int mStart;
    public int mEnd;
    public int mColor;

}
