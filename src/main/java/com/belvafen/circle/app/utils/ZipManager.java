/*
 * Unpacks a zip file in two passes over its entries. The first pass only checks that each entry's
 * canonical path stays inside the target folder; the second creates folders and copies each file's
 * bytes. A later failure throws IOException and may leave entries already written in place.
 */
package com.belvafen.circle.app.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks downloaded content packages.
 */
public class ZipManager {
	private static final String THIS_FILE = "ZipManager";

	/**
	 * Extracts every entry of zip into targetDir, keeping the entries' folders. All entry paths
	 * are checked first: if any would land outside targetDir (such as "../x"), an IOException is
	 * thrown and nothing is written.
	 */
	public static void commons_unzip(File zip, File targetDir) throws IOException {
		String target = targetDir.getCanonicalPath();
		// Adding the separator stops a sibling such as "/data/pack2" from passing as inside
		// "/data/pack".
		String root = target + File.separator;
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String path = new File(targetDir, entry.getName()).getCanonicalPath();
				// An entry that resolves to the target folder itself, such as "./", is allowed.
				if (!path.startsWith(root) && !path.equals(target)) {
					throw new IOException("Zip entry outside the target folder: " + entry.getName());
				}
			}
			if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
				throw new IOException("Cannot create " + targetDir);
			}
			byte[] buffer = new byte[8192];
			// The enumeration is fetched again because the checking pass has already used up the
			// first one.
			entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					if (!out.isDirectory() && !out.mkdirs()) {
						throw new IOException("Cannot create " + out);
					}
					continue;
				}
				// Parent folders are made here too, since a zip may list a file without a separate
				// entry for its folder.
				File parent = out.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Cannot create " + parent);
				}
				InputStream in = zipFile.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					int read;
					while ((read = in.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
				} finally {
					in.close();
					os.close();
				}
				Logger.d(THIS_FILE, "Unzipped " + entry.getName());
			}
		} finally {
			zipFile.close();
		}
	}
}
