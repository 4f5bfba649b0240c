/*
 * Shows the stored send mode as a checked radio button and writes each new choice straight to the
 * default shared preferences.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

/**
 * How actions are sent (GlobalVar.MO_MODE, read by ActionApi and the home): by SMS only, by data
 * only, or by data with SMS as the fallback.
 */
public class SettingsFragment extends Fragment {

	private static final String THIS_FILE = "Settings Fragment";
	/**
	 * The position in this array is the mode value: the SMS button is 0, the data button 1 and the
	 * hybrid button 2.
	 */
	private static final int[] MODE_BUTTONS = { R.id.settings_mo_sms, R.id.settings_mo_data, R.id.settings_mo_hybrid };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		getActivity().setTitle(LocaleController.getString("menu_settings", R.string.menu_settings));
		RadioGroup modes = (RadioGroup) view.findViewById(R.id.settings_mo_mode);
		// The stored mode is used directly as an array index, so it must be 0, 1 or 2.
		modes.check(MODE_BUTTONS[new PreferencesWrapper(getActivity()).getMO_MODE()]);
		// The listener is attached after the initial check, so showing the saved mode does not
		// write it back.
		modes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button id back to its index. Exactly one entry matches, and
				// apply saves without blocking the UI thread.
				for (int mode = 0; mode < MODE_BUTTONS.length; mode++) {
					if (MODE_BUTTONS[mode] == checkedId) {
						Logger.d(THIS_FILE, "MO mode " + mode);
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(GlobalVar.MO_MODE, mode).apply();
					}
				}
			}
		});
		return view;
	}
}
