package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bp.sdkplatform.util.BPUserInfo;
import com.bp.sdkplatform.view.BpBindPhoneDialog;
import com.bp.sdkplatform.view.BpPhoneVerifyListener;
import com.bp.sdkplatform.view.Finger;
import com.sydelia.p1317.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

/**
 * The app's start: Robolectric, the app's host, creates MxApplication from the manifest and
 * sets up the launcher AppActivity, as a device would. Then it does what the game's C++ side
 * would: queues one training message and opens the phone-binding dialog, against the SDK server
 * stand-in. It prints what happens and asserts nothing; it is not in the default test run.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BPUserInfo info = BPUserInfo.getInstance();
		say("Application " + app.getClass().getName() + ": channel " + info.getChannelId()
				+ ", version " + info.getGameVersion() + ", mac " + info.getMacAddress());

		Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		say("AppActivity started " + started.getComponent().getClassName());
		ServiceController<NotificationService> service = Robolectric
				.buildService(NotificationService.class, started).create().startCommand(0, 1);

		say("Queueing a training message due in 3 seconds");
		service.withIntent(new Intent(app, NotificationService.class).putExtra(
				"com.ea.product.alpaca.message",
				new NotificationMessage(1001, "赵云训练完成", System.currentTimeMillis() + 3000)))
				.startCommand(0, 2);
		NotificationManager manager = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = null;
		for (int i = 0; i < 150 && n == null; i++) {
			Thread.sleep(100);
			n = shadowOf(manager).getNotification(1);
		}
		say("Notification 1: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		n.contentIntent.send();
		say("Its tap opens " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		SdkServer server = new SdkServer("10001", "t0k3n");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.start(0)));
		System.setProperty("javax.net.ssl.trustStore", SdkServer.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", SdkServer.KEYSTORE_PASSWORD);
		info.setUid("10001");
		info.setToken("t0k3n");
		BpBindPhoneDialog dialog = new BpBindPhoneDialog(activity, new BpPhoneVerifyListener() {
			public void onGetVerifycodeSucceed() {
				say("listener: onGetVerifycodeSucceed");
			}

			public void onGetVerifycodeFailed(int code) {
				say("listener: onGetVerifycodeFailed " + code);
			}

			public void onVerifyPhoneSucceed() {
				say("listener: onVerifyPhoneSucceed");
			}

			public void onVerifyPhoneFailed(int code) {
				say("listener: onVerifyPhoneFailed " + code);
			}
		});
		dialog.show();
		say("Dialog shown over AppActivity: " + dialog.isShowing());
		((EditText) dialog.findViewById(R.id.et_phone)).setText("13800138000");
		tap(dialog, R.id.tv_get_verify_code_text);
		((EditText) dialog.findViewById(R.id.et_verify_code_input))
				.setText(server.sentCode("13800138000"));
		tap(dialog, R.id.btn_bind);
		say("Dialog shown: " + dialog.isShowing() + "; phone bound to uid 10001: "
				+ server.boundPhone("10001"));

		server.stop();
		service.withIntent(new Intent(app, NotificationService.class).putExtra(
				"com.ea.product.alpaca.message", new NotificationMessage(-3, "", 0)))
				.startCommand(0, 3);
	}

	/** Taps the view as a finger does and runs the main thread until the dialog's toast shows. */
	private static void tap(BpBindPhoneDialog dialog, int id) throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		Finger.tap(dialog, id);
		while (ShadowToast.shownToastCount() == toasts) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		say("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void say(String line) {
		System.out.println(">> " + line);
	}
}
