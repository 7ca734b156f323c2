/*
 * Declares the Java entry point through which native code receives the account initialization
 * result as a string.
 */
package org.cocos2dx.cpp;

public class BPMiniJniCallback {

	// 账号初始化结果的本地回调
	public static native void nativeInitAccountCallback(String result);

}
