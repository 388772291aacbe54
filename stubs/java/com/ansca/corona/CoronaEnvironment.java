// Stand-in for the Corona runtime's CoronaEnvironment. The host hands it the application context;
// it raises no runtime events, so a listener is not kept.
package com.ansca.corona;

import android.content.Context;

public final class CoronaEnvironment {
	private static Context applicationContext;

	private CoronaEnvironment() {
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static void setApplicationContext(Context context) {
		applicationContext = context;
	}
}
