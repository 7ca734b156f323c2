package com.bp.sdkplatform.util;

/**
 * The values that the BP SDK sends with its requests: the signed-in account, set by the SDK's
 * sign-in, and the app's channel, version and MAC address, set by BPApplication.
 */
public class BPUserInfo {

	private static final BPUserInfo instance = new BPUserInfo();

	private String uid;
	private String token;
	private String channelId;
	private String gameVersion;
	private String macAddress;

	public static BPUserInfo getInstance() {
		return instance;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getGameVersion() {
		return gameVersion;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}
