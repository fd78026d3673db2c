/*
 * Exposes the generated identifier of the back action as a constant.
 */
package app.res;

import com.SeibundoShinkosha.android.tenmonguide.R;

/*
 * 雑定義
 */
public final class MiscIds
{
    public static final int miscId = R.id.action_back;
}
