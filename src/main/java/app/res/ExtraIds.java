/*
 * Exposes one generated view identifier from R as a constant.
 */
package app.res;

import com.SeibundoShinkosha.android.tenmonguide.R;

public final class ExtraIds
{
    public static final int extraId = R.id.extra_id;
}
