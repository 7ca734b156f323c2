package com.bp.sdkplatform.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Taps a dialog's views as a finger does, for the tests and the start run. */
public class Finger {

	/**
	 * Lets the main looper lay the dialog out, then sends a touch down and up at the centre of
	 * the view to the dialog's decor view.
	 */
	public static void tap(Dialog dialog, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		View view = dialog.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View decor = dialog.getWindow().getDecorView();
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
