/*
 * Application subclass that runs the parent application's startup first, then hands itself to
 * BPApplication.onAppCreate.
 */
package org.cocos2dx.cpp;

import com.bp.sdkplatform.application.BPApplication;
import com.torberio.game.proxy.XMApplication;

public class MxApplication extends XMApplication {

	@Override
    public void onCreate() {
        super.onCreate();
        BPApplication.onAppCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
