package com.bp.sdkplatform.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bp.sdkplatform.util.BPUserInfo;
import com.sydelia.p1317.R;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class BpBindPhoneDialogTest {

	private static final String UID = "10001";
	private static final String TOKEN = "t0k3n";
	private static final String PHONE = "13800138000";

	private final List<String> calls = new ArrayList<String>();
	private final BpPhoneVerifyListener listener = new BpPhoneVerifyListener() {
		public void onGetVerifycodeSucceed() {
			calls.add("code sent");
		}

		public void onGetVerifycodeFailed(int code) {
			calls.add("code failed " + code);
		}

		public void onVerifyPhoneSucceed() {
			calls.add("bound");
		}

		public void onVerifyPhoneFailed(int code) {
			calls.add("bind failed " + code);
		}
	};
	private SdkServer server;
	private Activity activity;
	private BpBindPhoneDialog dialog;

	@Before
	public void openDialog() throws Exception {
		server = new SdkServer(UID, TOKEN);
		int port = server.start(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
		System.setProperty("javax.net.ssl.trustStore", SdkServer.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", SdkServer.KEYSTORE_PASSWORD);
		BPUserInfo.getInstance().setUid(UID);
		BPUserInfo.getInstance().setToken(TOKEN);
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		dialog = new BpBindPhoneDialog(activity, listener);
		dialog.show();
	}

	@After
	public void closeDialog() {
		dialog.dismiss();
		server.stop();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	@Test
	public void opensOverTheGameAndTheBackArrowClosesIt() {
		assertTrue(dialog.isShowing());
		assertEquals("手机验证", text(R.id.tv_title));
		assertEquals("请输入手机号", ((EditText) dialog.findViewById(R.id.et_phone)).getHint().toString());
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(dialog.findViewById(R.id.et_phone), 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		dialog.findViewById(R.id.iv_left_btn).performClick();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void getsACodeAndCountsDown() {
		enter(R.id.et_phone, PHONE);
		assertEquals("验证码已发送给手机，请稍候", click(R.id.iv_get_verify_code));
		assertEquals(Arrays.asList("code sent"), calls);
		assertNotNull(server.sentCode(PHONE));
		assertEquals("90秒后重新获取", text(R.id.tv_get_verify_code_text));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("80秒后重新获取", text(R.id.tv_get_verify_code_text));
		assertEquals("请等待倒计时结束后再次获取验证码", click(R.id.iv_get_verify_code));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
		assertEquals("获取验证码", text(R.id.tv_get_verify_code_text));
	}

	@Test
	public void getCodeErrors() {
		enter(R.id.et_phone, "1380013800");
		assertEquals("请输入正确的手机号码", click(R.id.iv_get_verify_code));

		enter(R.id.et_phone, PHONE);
		BPUserInfo.getInstance().setToken("expired");
		assertEquals("Token已过期，请重新登陆", click(R.id.iv_get_verify_code));

		server.stop();
		assertEquals("请检查网络或请求失败", click(R.id.iv_get_verify_code));
		assertEquals(Arrays.asList("code failed -15", "code failed 0"), calls);
	}

	@Test
	public void bindsThePhoneWithTheCodeReceived() {
		enter(R.id.et_phone, PHONE);
		click(R.id.iv_get_verify_code);
		enter(R.id.et_verify_code_input, server.sentCode(PHONE));

		assertEquals("手机号已通过验证", click(R.id.btn_bind));
		assertEquals(Arrays.asList("code sent", "bound"), calls);
		assertFalse(dialog.isShowing());
		assertEquals(PHONE, server.boundPhone(UID));
	}

	@Test
	public void bindErrors() {
		enter(R.id.et_phone, PHONE);
		assertEquals("请输入验证码", click(R.id.btn_bind));

		enter(R.id.et_verify_code_input, "123456");
		assertEquals("验证码不正确，请检查输入", click(R.id.btn_bind));
		enter(R.id.et_phone, "1380013800x");
		assertEquals("手机号不正确，请检查输入", click(R.id.btn_bind));
		assertEquals(Arrays.asList("bind failed -25", "bind failed -30"), calls);

		enter(R.id.et_phone, PHONE);
		click(R.id.iv_get_verify_code);
		String wrong = server.sentCode(PHONE).equals("123456") ? "654321" : "123456";
		enter(R.id.et_verify_code_input, wrong);
		assertEquals("验证码不正确，请检查输入", click(R.id.btn_bind));
		enter(R.id.et_verify_code_input, server.sentCode(PHONE));
		server.stop();
		assertEquals("请检查网络或请求失败", click(R.id.btn_bind));
		assertEquals(Arrays.asList("bind failed -25", "bind failed -30", "code sent",
				"bind failed 0"), calls);
		assertNull(server.boundPhone(UID));
	}

	private void enter(int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Taps the view as a finger does (the get-code control at its label) and waits for the toast
	 * that answers it.
	 */
	private String click(int id) {
		int shown = ShadowToast.shownToastCount();
		Finger.tap(dialog, id == R.id.iv_get_verify_code ? R.id.tv_get_verify_code_text : id);
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
