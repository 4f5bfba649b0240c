/*
 * Fills the shared help layout from three intent extras, turning each name into a resource by
 * looking it up by name in this package.
 */
package com.belvafen.circle.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;

/**
 * One help entry, named by HelpFragment on the activity's intent: the extras help_image (a
 * drawable name), help_title and help_desc (string names).
 */
public class HelpDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_help_list, container, false);
		Intent intent = getActivity().getIntent();
		// The resolved title is used both as the activity title and as the label text.
		String title = text(intent.getStringExtra("help_title"));
		getActivity().setTitle(title);
		((ImageView) view.findViewById(R.id.logo)).setImageResource(
				getResources().getIdentifier(intent.getStringExtra("help_image"), "drawable", getActivity().getPackageName()));
		((TextView) view.findViewById(R.id.label)).setText(title);
		((TextView) view.findViewById(R.id.label2)).setText(text(intent.getStringExtra("help_desc")));
		return view;
	}

	/**
	 * Resolves a string resource by its name. getIdentifier returns 0 when nothing matches, and
	 * then the raw name itself is shown, so a missing resource displays its key.
	 */
	private String text(String name) {
		int id = getResources().getIdentifier(name, "string", getActivity().getPackageName());
		return id != 0 ? getString(id) : name;
	}
}
