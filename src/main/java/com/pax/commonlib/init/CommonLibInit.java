package com.pax.commonlib.init;

import android.content.Context;

public class CommonLibInit {
	private static Context appContext;

	// keeps the application context for the library
	public static void init(Context context) {
		// The application context is stored, so an activity passed in is not held by this static.
		appContext = context.getApplicationContext();
	}
}
