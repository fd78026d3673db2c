/*
 * Exposes two generated view identifiers from R as named constants.
 */
package app.res;

import com.SeibundoShinkosha.android.tenmonguide.R;

public final class ViewIds
{
    public static final int viewIdFirst = R.id.view_id_2;

    public static final int viewIdSecond = R.id.view_id_3;
}
