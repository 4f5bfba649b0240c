package com.belvafen.circle.host;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start in its host (README, "Start"): the server replacement, MainApplication, the launcher activity and
 * the activities it leads to; prints the activity reached and its texts, and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity reached = AppHarness.launch();
		assertNotNull(reached);
		File png = new File("target/start-screen.png").getAbsoluteFile();
		AppHarness.screenshot(reached, png);
		System.out.println("== Activity reached: " + reached.getClass().getName());
		System.out.println("== Texts on screen:\n" + AppHarness.texts(reached));
		System.out.println("== Screenshot: " + png);
	}
}
