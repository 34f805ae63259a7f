/*
 * Converts dp to whole pixels using the context's screen density.
 */
package imsdk.image;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp 与像素的换算。
 */
public final class DensityUtils {
	public static int dpToPx(Context context, float valueInDp) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    // Adding 0.5 before the cast rounds: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
	    return (int) (valueInDp * displayMetrics.density + 0.5);
	}
}
