package com.bp.sdkplatform.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.bp.sdkplatform.util.BPUserInfo;

/**
 * The BP SDK's hook into the game's Application: reads from the running app the values that the
 * SDK sends with its requests.
 */
public class BPApplication {

	/** The manifest meta-data that names the app's channel. */
	public static final String META_CHANNEL_ID = "BP_CHANNEL_ID";

	public static void onAppCreate(Application application) {
		BPUserInfo userInfo = BPUserInfo.getInstance();
		PackageManager pm = application.getPackageManager();
		String packageName = application.getPackageName();
		try {
			userInfo.setGameVersion(pm.getPackageInfo(packageName, 0).versionName);
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				userInfo.setChannelId(String.valueOf(appInfo.metaData.get(META_CHANNEL_ID)));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		WifiManager wifiManager = (WifiManager) application
				.getSystemService(Context.WIFI_SERVICE);
		userInfo.setMacAddress(wifiManager.getConnectionInfo().getMacAddress());
	}
}
