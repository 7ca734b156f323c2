package com.bp.sdkplatform.view;

/**
 * What the game hears from BpBindPhoneDialog. A failure carries the server's result code, or 0
 * when no answer could be read.
 */
public interface BpPhoneVerifyListener {

	void onGetVerifycodeSucceed();

	void onGetVerifycodeFailed(int code);

	void onVerifyPhoneSucceed();

	void onVerifyPhoneFailed(int code);
}
