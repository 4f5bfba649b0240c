/*
 * Copies one file's bytes into another through an 8 KB buffer. It returns false and logs any
 * IOException instead of throwing it, and both streams are closed in every case.
 */
package com.belvafen.circle.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy helper.
 */
public class FileUtilities {
	private static final String THIS_FILE = "FileUtilities";

	/**
	 * Copies source over destination.
	 *
	 * @return true when the whole file was copied.
	 */
	public boolean copyFile(File source, File destination) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(destination);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Closing the output before returning true means a failure on close also counts as a
			// failed copy. Setting out to null keeps the finally block from closing it again.
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			Logger.e(THIS_FILE, "Copy failed: " + e.getMessage());
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Logger.e(THIS_FILE, "Close failed: " + e.getMessage());
			}
		}
	}
}
