package com.bp.sdkplatform.util;

import android.content.Context;

public class BPCommonUtil {

	/** Converts density-independent pixels to the screen's pixels, rounded. */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
