package com.bp.sdkplatform.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The SDK's short messages to the player.
 */
public class BPToast {

	public static void makeText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
