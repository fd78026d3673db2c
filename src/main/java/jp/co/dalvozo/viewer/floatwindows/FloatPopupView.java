package jp.co.dalvozo.viewer.floatwindows;

import android.content.Context;

/**
 * Float window of a window link: the same content as FloatLinkView, in a frame that stays where
 * the viewer places it.
 */
public class FloatPopupView extends FloatLinkView
{
    public FloatPopupView(Context context)
    {
        super(context);
    }

    /**
     * The frame can be neither moved nor resized by the user.
     */
    @Override
    public boolean canMove() { return false; }

    @Override
    public boolean canResize() { return false; }
}
