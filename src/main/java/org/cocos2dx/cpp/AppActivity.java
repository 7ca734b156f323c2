package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's main screen and the launcher, which the notifications open. The cocos2d-x engine
 * that draws the game is not part of this project; the screen starts NotificationService so
 * that its timer and the daily notifications run.
 */
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Id -1 does nothing to the queue: the service only starts.
		Intent intent = new Intent(this, NotificationService.class);
		intent.putExtra("com.ea.product.alpaca.message", new NotificationMessage(-1, "", 0));
		startService(intent);
	}
}
