/*
 * Application subclass whose onCreate only defers to MainApplication's.
 */
package com.belvafen.circle.app.application;

public class MainDebugApplication extends MainApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
