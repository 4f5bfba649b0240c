package com.belvafen.circle.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Every layout of the app inflates with the app theme, its custom views included. */
	@Test
	public void everyLayoutInflates() throws Exception {
		ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(themed);
		int count = 0;
		for (Field layout : R.layout.class.getFields()) {
			// R also holds the libraries' layouts: inflate the app's own
			if (!new File("../src/main/res/layout/" + layout.getName() + ".xml").exists()) {
				continue;
			}
			count++;
			try {
				assertNotNull(inflater.inflate(layout.getInt(null), new FrameLayout(themed), false));
			} catch (RuntimeException e) {
				throw new AssertionError("layout " + layout.getName() + " does not inflate", e);
			}
		}
		assertTrue(count > 80);
	}
}
