package com.belvafen.circle.app.utils;

import android.content.Context;

import java.io.File;

/**
 * Loads the native libraries packaged with the app, once per process. The app ships none of its
 * own today, so this usually finds nothing to load.
 */
public class NativeLoader {
	private static final String THIS_FILE = "NativeLoader";
	private static boolean loaded = false;

	public static synchronized void initNativeLibs(Context context) {
		if (loaded) {
			return;
		}
		loaded = true;
		String dir = context.getApplicationInfo().nativeLibraryDir;
		File[] libs = dir != null ? new File(dir).listFiles() : null;
		if (libs == null) {
			Logger.d(THIS_FILE, "No native library folder");
			return;
		}
		for (File lib : libs) {
			if (lib.getName().endsWith(".so")) {
				try {
					System.load(lib.getAbsolutePath());
					Logger.d(THIS_FILE, "Loaded " + lib.getName());
				} catch (UnsatisfiedLinkError e) {
					Logger.e(THIS_FILE, "Cannot load " + lib.getName() + ": " + e.getMessage());
				}
			}
		}
	}
}
