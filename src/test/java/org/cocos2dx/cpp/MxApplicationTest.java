package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.bp.sdkplatform.util.BPUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MxApplicationTest {

	@Test
	public void appStartsWithSdkValuesAndLauncherStartsNotificationService() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(MxApplication.class, app.getClass());

		BPUserInfo info = BPUserInfo.getInstance();
		assertEquals("1.0", info.getGameVersion());
		assertEquals("bp1317", info.getChannelId());
		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		assertEquals(wifi.getConnectionInfo().getMacAddress(), info.getMacAddress());

		Robolectric.buildActivity(AppActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		NotificationMessage message = (NotificationMessage) started
				.getSerializableExtra("com.ea.product.alpaca.message");
		assertEquals(-1, message.getId());
	}
}
