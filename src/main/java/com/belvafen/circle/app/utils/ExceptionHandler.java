package com.belvafen.circle.app.utils;

import android.app.Activity;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Logs;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught-exception handler: stores the stack trace in the log table (uploaded later by
 * ReportApi.updateLogs), then hands the exception to the handler that was in place before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String THIS_FILE = "ExceptionHandler";

	private final String screen;
	private final Thread.UncaughtExceptionHandler previous;

	public ExceptionHandler(Activity activity) {
		this.screen = activity.getClass().getSimpleName();
		this.previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			Logger.e(THIS_FILE, "Crash in " + screen, throwable);
			if (MainApplication.database != null) {
				MainApplication.database.insertLog(new Logs(screen + " " + thread.getName() + "\n" + trace,
						System.currentTimeMillis()));
			}
		} catch (Exception e) {
			Logger.e(THIS_FILE, "Crash not stored: " + e.getMessage());
		}
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
