/*
 * Builds small zip files in a temporary folder and checks that ZipManager.commons_unzip extracts
 * entries, subfolders included, into the target folder, and that an archive with any entry
 * resolving outside that folder fails with an IOException and writes nothing.
 */
package com.belvafen.circle.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry's content is its own name in UTF-8, so the bytes read back identify which entry
	 * landed at a path.
	 */
	private File zip(String... names) throws IOException {
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		return zip;
	}

	/** A sticker package unpacks into its folder; one entry leaving the folder refuses the whole archive. */
	@Test
	public void unpacksIntoTheFolderAndRefusesEntriesOutsideIt() throws Exception {
		File target = new File(tmp.getRoot(), "pkg");
		ZipManager.commons_unzip(zip("1.png", "sub/2.png"), target);
		assertEquals("sub/2.png", new String(Files.readAllBytes(new File(target, "sub/2.png").toPath()), "UTF-8"));

		File other = new File(tmp.getRoot(), "other");
		try {
			// "../evil.png" resolves to the temporary root, outside "other".
			ZipManager.commons_unzip(zip("3.png", "../evil.png"), other);
			fail("an entry outside the folder was accepted");
		} catch (IOException expected) {
			assertFalse(new File(tmp.getRoot(), "evil.png").exists());
			// Not even the valid first entry is written, so the whole archive must be checked
			// before anything is extracted.
			assertFalse(new File(other, "3.png").exists());
		}
		// The earlier unpack into "pkg" must be untouched by the refused archive.
		assertTrue(new File(target, "1.png").isFile());
	}
}
