/*
 * A dialog where a logged-in user verifies a phone number in two steps: request an SMS code, then
 * send that code with the number. Each button click queues a task on BPThreadPool. The task checks
 * the input, builds a signed parameter map from BPUserInfo, and posts the server reply or an error
 * code to the main-thread handler. The handler parses the JSON, calls the BpPhoneVerifyListener
 * and shows a toast. mCountFlag is shared between the pool thread, the handler and the countdown
 * timer, and it blocks repeat code requests while one is pending or counting down.
 */
package com.bp.sdkplatform.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bp.sdkplatform.util.BPBasicHttp;
import com.bp.sdkplatform.util.BPCommonUtil;
import com.bp.sdkplatform.util.BPThreadPool;
import com.bp.sdkplatform.util.BPToast;
import com.bp.sdkplatform.util.BPUserInfo;
import com.bp.sdkplatform.util.Log;
import com.bp.sdkplatform.util.MD5Utils;
import com.bp.sdkplatform.util.MResource;

import java.util.HashMap;

import org.json.JSONObject;

public class BpBindPhoneDialog extends Dialog {

	private Context context = null;
	private EditText telNumEditText = null;
	private EditText verifyCodeEditText = null;
	private TextView tv_getVerifyCode = null;
	private int orientation = 0;
	/**
	 * Set true when a code request starts and again after a successful reply while the 90-second
	 * countdown runs. Cleared when a reply is parsed, on message 6, in TimeCount.onFinish and in
	 * dismiss.
	 */
	private boolean mCountFlag = false;// 用来标识倒计时
	private TimeCount time = null;

	/**
	 * Message codes: 0 and 1 carry the raw reply string for the code and bind requests, 2 to 5 are
	 * input-check toasts, and 6 and 7 report an exception in the code or bind task. Because the
	 * handler is bound to the main looper, listener callbacks and toasts run on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String json;
			switch (msg.what) {
			case 0:
				// A null reply becomes the text "null", which is not a JSON object, so parsing
				// throws and the parse method's catch reports failure code 0.
				json = String.valueOf(msg.obj);
				parseGetVerifyCode(json);
				break;
			case 1:
				json = String.valueOf(msg.obj);
				parseBindPhone(json);
				break;
			case 2:
				BPToast.makeText(context, "请输入正确的手机号码");
				break;
			case 3:
				BPToast.makeText(context, "请输入验证码");
				break;
			case 4:
				BPToast.makeText(context, "验证码不正确，请检查输入");
				break;
			case 5:
				BPToast.makeText(context, "请等待倒计时结束后再次获取验证码");
				break;
			case 6:
				// Clearing the flag lets the user retry after a failed request instead of waiting
				// on a countdown that never started.
				mCountFlag = false;
				if (phoneVerifyListener != null) {
					phoneVerifyListener.onGetVerifycodeFailed(0);
				}
				BPToast.makeText(context, "请检查网络或请求失败");
				break;
			case 7:
				if (phoneVerifyListener != null) {
					phoneVerifyListener.onVerifyPhoneFailed(0);
				}
				BPToast.makeText(context, "请检查网络或请求失败");
			}
		}
	};
	/**
	 * Filled from the "vcode" field of a successful code reply. When present, bindPhone compares
	 * the typed code against it before sending anything.
	 */
	private String serverVerifyCode = null;

	public BpPhoneVerifyListener phoneVerifyListener = null;

	public BpBindPhoneDialog(Context context,
			BpPhoneVerifyListener phoneVerifyListener) {
		// The dialog theme is looked up by name through MResource, like every layout, view,
		// drawable and string here.
		super(context, MResource.findStyle(context, "BPLoginDialog"));

		this.context = context;
		this.phoneVerifyListener = phoneVerifyListener;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(MResource.findLayout(this.context, "bp_view_password_bind_phone"));

		// Orientation is read once, so show sizes the window for the orientation the dialog was
		// created in.
		this.orientation = this.context.getResources().getConfiguration().orientation;

		initViews();//初始化view
	}

	private void initViews() {
		this.telNumEditText = ((EditText) findViewById(MResource.findViewId(this.context,
				"et_phone")));
		this.telNumEditText.setHint("请输入手机号");

		this.verifyCodeEditText = ((EditText) findViewById(MResource.findViewId(this.context,
				"et_verify_code_input")));
		// Any exception here, such as the tips view not being found, is printed and skipped so the
		// remaining views still get wired up.
		try {
			if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
				((TextView) findViewById(MResource.findViewId(this.context,
						"tv_tips1"))).setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.tv_getVerifyCode = ((TextView) findViewById(MResource.findViewId(this.context,
				"tv_get_verify_code_text")));

		((TextView) findViewById(MResource.findViewId(this.context, "tv_title")))
				.setText("手机验证");

		ImageView mBackBtn = (ImageView) findViewById(MResource.findViewId(this.context,
				"iv_left_btn"));
		mBackBtn.setImageResource(MResource.findDrawable(this.context,
				"bp_public_selector_cancel"));
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();

				dismiss();
			}
		});

		ImageView getVerifyCodeImageView = (ImageView) findViewById(MResource.findViewId(this.context,
				"iv_get_verify_code"));
		getVerifyCodeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getVerifyCode();
			}
		});

		Button bindBtn = (Button) findViewById(MResource.findViewId(this.context, "btn_bind"));
		bindBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindPhone();
			}
		});
	}

	/**
	 * Runs on a pool thread because BPBasicHttp.sendMsgToServer blocks until the reply arrives.
	 * Results reach the UI only through the handler.
	 */
	private void getVerifyCode() {
		BPThreadPool.add(new Runnable() {

			@Override
			public void run() {
				try {
					String phone = telNumEditText.getText().toString();
					// Only length is checked: fewer than 11 characters is rejected, while longer
					// input or input with non-digits goes through.
					if ((phone == null) || ("".equals(phone))
							|| (phone.length() < 11)) {
						handler.sendEmptyMessage(2);
					} else {
						if (mCountFlag) {
							handler.sendEmptyMessage(5);
						} else {

							// Holds off further requests until this one is answered.
							mCountFlag = true;
							String url = "https://sdk.example/index.php?";
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("action", "user");
							params.put("operation", "sendVCode");
							String uid = BPUserInfo.getInstance().getUid();
							String token = BPUserInfo.getInstance().getToken();
							String rTime = System.currentTimeMillis() / 1000L
									+ "";

							params.put("uid", uid);
							params.put("token", token);
							params.put("type", "1");
							params.put("val", phone);
							params.put("rtime", rTime);
							// The signature is the MD5 of uid, token, type "1", phone and rtime,
							// each followed by ";". For uid "7", token "t", phone "13800000000"
							// and rtime "100", the hashed text is "7;t;1;13800000000;100;". The
							// field order must stay as it is to give the same hash.
							params.put(
									"sign",
									MD5Utils.toMD5(uid + ";" + token + ";" + "1" + ";" + phone + ";"
											+ rTime + ";"));
							params.put("channelId", BPUserInfo.getInstance()
									.getChannelId());
							params.put("version", BPUserInfo.getInstance()
									.getGameVersion());
							params.put("mac", BPUserInfo.getInstance()
									.getMacAddress());

							String result = BPBasicHttp.sendMsgToServer(url,
									params);

							handler.obtainMessage(0, result).sendToTarget();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception thrown inside the task lands here. Message 6 clears
					// mCountFlag, which was already set true above.
					handler.sendEmptyMessage(6);
				}
			}
		});
	}

	private void parseGetVerifyCode(String json) {
		// Cleared first, so an error reply or unparseable JSON always frees the button. Only the
		// success case sets the flag again.
		this.mCountFlag = false;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// A reply without a non-null "result" falls through silently: no listener call and no
			// toast.
			if (!jsonObject.isNull("result")) {

				int resultCode = jsonObject.getInt("result");
				switch (resultCode) {
				case 1:
					if (!jsonObject.isNull("vcode")) {
						this.serverVerifyCode = jsonObject.getString("vcode");
					}
					if (null != this.phoneVerifyListener) {
						this.phoneVerifyListener.onGetVerifycodeSucceed();
					}

					this.mCountFlag = true;
					// Counts 90000 ms in 1000 ms ticks. onTick shows whole seconds left, and
					// onFinish clears the flag and restores the label.
					this.time = new TimeCount(90000L, 1000L);
					this.time.start();
					BPToast.makeText(this.context, "验证码已发送给手机，请稍候");
					break;
				default:
					if (null != this.phoneVerifyListener) {
						this.phoneVerifyListener.onGetVerifycodeFailed(resultCode);
					}
					// -15 gets the token-expired toast. Every other non-1 code gets the generic
					// failure toast, and the listener receives the raw code in both cases.
					if (-15 == resultCode) {
						BPToast.makeText(context, "Token已过期，请重新登陆");
					} else {
						BPToast.makeText(context, "获取验证码失败,请重试");
					}
					break;

				}
				Log.i("bpsdk", String.valueOf(resultCode));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("bpsdk", "getverifycode json exception");
			if (null != this.phoneVerifyListener) {
				this.phoneVerifyListener.onGetVerifycodeFailed(0);
			}
		}
	}

	/**
	 * The checks run in order: phone length, then an empty code, then a mismatch with the stored
	 * server code. Each failure posts its own toast message and stops before any request is sent.
	 */
	private void bindPhone() {
		BPThreadPool.add(new Runnable() {

			@Override
			public void run() {
				try {
					String phone = telNumEditText.getText().toString();
					if ((phone == null) || ("".equals(phone))
							|| (phone.length() < 11)) {
						handler.sendEmptyMessage(2);
					} else {
						String verifyCode = verifyCodeEditText.getText().toString();
						if ((verifyCode == null) || ("".equals(verifyCode))) {
							handler.sendEmptyMessage(3);
						} else if (serverVerifyCode != null && !"".equals(serverVerifyCode)
								&& !serverVerifyCode.equals(verifyCode)) {
							handler.sendEmptyMessage(4);
						} else {

							String url = "https://sdk.example/index.php?";
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("action", "user");
							params.put("operation", "verifyPhoneBound");
							String uid = BPUserInfo.getInstance().getUid();
							String token = BPUserInfo.getInstance().getToken();
							String rTime = System.currentTimeMillis() / 1000L
									+ "";

							params.put("uid", uid);
							params.put("token", token);
							params.put("rtime", rTime);
							params.put("vcode", verifyCode);
							params.put("phone", phone);
							// The signature covers uid, token, the typed code, phone and rtime in
							// that order, each followed by ";".
							params.put(
									"sign",
									MD5Utils.toMD5(uid + ";" + token + ";" + verifyCode + ";" + phone + ";"
											+ rTime + ";"));

							String result = BPBasicHttp.sendMsgToServer(url,
									params);

							handler.obtainMessage(1, result).sendToTarget();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The listener receives 0 here, the same value used when a bind reply cannot
					// be parsed.
					handler.sendEmptyMessage(7);
				}
			}
		});
	}

	private void parseBindPhone(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("result")) {

				int resultCode = jsonObject.getInt("result");
				// On success dismiss also cancels any running countdown. Codes -15, -25 and -30
				// get their own toasts, and other codes get a generic one.
				switch (resultCode) {
				case 1:
					if (null != this.phoneVerifyListener) {
						this.phoneVerifyListener.onVerifyPhoneSucceed();
					}
					BPToast.makeText(this.context, "手机号已通过验证");

					dismiss();
					break;
				default:
					if (null != this.phoneVerifyListener) {
						this.phoneVerifyListener.onVerifyPhoneFailed(resultCode);
					}
					if (-15 == resultCode) {
						BPToast.makeText(this.context, "Token已过期，请重新登陆");
					} else if (-25 == resultCode) {
						BPToast.makeText(this.context, "验证码不正确，请检查输入");
					} else if (-30 == resultCode) {
						BPToast.makeText(this.context, "手机号不正确，请检查输入");
					} else {
						BPToast.makeText(this.context, "手机号验证失败，请稍候重试");
					}
					break;
				}
				// This log line is skipped when JSON parsing throws, because the catch branch logs
				// its own message instead.
				Log.i("bpsdk", resultCode + " :bindphone");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("bpsdk", "bindphone json exception");
			if (null != this.phoneVerifyListener) {
				this.phoneVerifyListener.onVerifyPhoneFailed(0);
			}
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The phone field's window token is used to hide the soft keyboard for the whole dialog
		// window.
		imm.hideSoftInputFromWindow(this.telNumEditText.getWindowToken(), 0);
	}

	public void show() {
		super.show();

		// Landscape gets a fixed 480 by 220 dp window. Portrait wraps its width and keeps a 220 dp
		// height, with dip2px converting both to pixels.
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params.width = BPCommonUtil.dip2px(this.context, 480.0F);
			params.height = BPCommonUtil.dip2px(this.context, 220.0F);
		} else {
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = BPCommonUtil.dip2px(this.context, 220.0F);
		}
		window.setAttributes(params);
	}

	public BpPhoneVerifyListener getPhoneVerifyListener() {
		return this.phoneVerifyListener;
	}

	public void setPhoneVerifyListener(BpPhoneVerifyListener phoneVerifyListener) {
		this.phoneVerifyListener = phoneVerifyListener;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancelling the timer stops onTick from writing to the label after the dialog closes.
	 * Resetting the flag lets a reopened dialog request a code straight away.
	 */
	public void dismiss() {
		super.dismiss();
		if (this.time != null) {
			this.time.cancel();
			this.time = null;
		}
		this.mCountFlag = false;
	}

	/**
	 * An inner class, so each tick writes to this dialog's label and onFinish clears its
	 * mCountFlag.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			mCountFlag = false;
			tv_getVerifyCode.setText(MResource.findString(context,
					"password_bind_phone_layout_string_get_verify_code"));
		}

		public void onTick(long millisUntilFinished) {
			// Whole seconds left are prefixed to the "again" string. For example, 45300 ms gives
			// "45" followed by that text.
			String ts = millisUntilFinished / 1000L
					+ context.getResources().getString(MResource.findString(context,
							"password_bind_phone_layout_string_get_verify_code_again"));
			tv_getVerifyCode.setText(ts);
		}
	}
}
