/*
 * Checks the first-run preferences on a bare Application: nothing set up and the default operator
 * reported, then, once an operator is stored and defaults are reset, setup done and the short code
 * and SMS port taken from that operator.
 */
package com.belvafen.circle.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belvafen.circle.app.intentfilter.GlobalVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the manifest's, so no app start-up code writes preferences before
 * the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesWrapperTest {

	@Test
	public void firstRunDefaultsFollowTheStoredOperator() {
		PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication());
		assertFalse(prefs.hasAlreadySetup());
		assertEquals(GlobalVar.BELVAFEN, prefs.getOperator());

		// The operator is stored before the reset, which is expected to read it when choosing the
		// short code and port.
		prefs.setPreferenceStringValue(GlobalVar.OPERATOR, GlobalVar.ROBI);
		prefs.resetAllDefaultValues();

		assertTrue(prefs.hasAlreadySetup());
		assertEquals(GlobalVar.ROBI, prefs.getOperator());
		assertEquals(GlobalVar.ROBI_SHORTCODE, prefs.getShortCode());
		assertEquals(GlobalVar.ROBI_SMS_PORT, prefs.getSmsPort());
	}
}
