package com.torberio.game.proxy;

import android.app.Application;

/**
 * Stand-in for the game proxy SDK's Application, an outside library that this project does not
 * have. It adds nothing to android.app.Application; MxApplication extends it.
 */
public class XMApplication extends Application {
}
