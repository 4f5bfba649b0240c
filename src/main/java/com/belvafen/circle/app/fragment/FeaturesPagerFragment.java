package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One page of the features carousel (FeaturesAdapter): the feature whose key it is given, shown by
 * the string resource of that name ("status", "message", "matchme").
 */
public class FeaturesPagerFragment extends Fragment {

	private static final String KEY_CONTENT = "content";

	public static FeaturesPagerFragment newInstance(String content) {
		FeaturesPagerFragment fragment = new FeaturesPagerFragment();
		Bundle args = new Bundle();
		args.putString(KEY_CONTENT, content);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String content = getArguments().getString(KEY_CONTENT);
		int id = getResources().getIdentifier(content, "string", getActivity().getPackageName());
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setTextSize(24);
		text.setText(id != 0 ? getString(id) : content);
		return text;
	}
}
