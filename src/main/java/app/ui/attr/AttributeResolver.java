/*
 * Resolves a styled attribute to a ColorStateList or Drawable, preferring AppCompatResources when
 * the attribute holds a resource id. If the index has no value, the id is 0 (for instance a
 * literal color), or AppCompat returns null, each method falls back to the TypedArray's own getter
 * for that index.
 */
package app.ui.attr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import android.support.v7.content.res.AppCompatResources;

/** TypedArray の属性値からリソースを解決するための補助クラス。 */
public class AttributeResolver {
	/** カラーステートリストの解決を行う。 */
	public static ColorStateList resolveColorStateList(Context context, TypedArray attrs, int index) {
		if (attrs.hasValue(index)) {
			int resourceId = attrs.getResourceId(index, 0);
			if (resourceId != 0) {
				ColorStateList stateList = AppCompatResources.getColorStateList(context, resourceId);
				if (stateList != null) {
					return stateList;
				}
			}
		}
		return attrs.getColorStateList(index);
	}
	public static Drawable resolveDrawable(Context context, TypedArray attrs, int index) {
		if (attrs.hasValue(index)) {
			int resourceId = attrs.getResourceId(index, 0);
			if (resourceId != 0) {
				Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
				if (drawable != null) {
					return drawable;
				}
			}
		}
		return attrs.getDrawable(index);
	}
}
