/*
 * Lists three presence modes (online, offline and exclusive), each with a localized label and
 * icon. Tapping a row pops the support fragment back stack, then sends that mode's localized name
 * through ActionApi.sendMode. The row position alone selects the mode, with 0, 1 and 2 mapping in
 * the same order in the label switch and the click switch, so the two must stay aligned.
 */
package com.belvafen.circle.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.utils.LocaleController;

public class StatusIDAdapter extends BaseAdapter {

	private AppCompatActivity activity;

	private LayoutInflater inflater = null;

	private ActionApi actionapi;

	public StatusIDAdapter(AppCompatActivity a) {
		activity = a;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		// Fixed at three to match the three switch cases; any further position would keep a
		// recycled row's old label and icon.
		return 3;
	}

	@Override
	public Object getItem(int i) {

		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;
	
	
		
		
		// Recycled rows are reused as they are, and their children are looked up again on every
		// bind because there is no holder.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.statusid_list, null);
		}

		RelativeLayout statusidlayout = (RelativeLayout) vi
				.findViewById(R.id.statusid_layout);
		TextView statusidlabel = (TextView) vi
				.findViewById(R.id.statusid_label);// title
		ImageView statusidimg = (ImageView) vi
				.findViewById(R.id.statusid_img);
		// One ActionApi is made on the first bind and shared by this adapter's listeners.
		if (actionapi == null) {
			actionapi = new ActionApi(activity);
		}

		switch (position) {
		case 0:
			statusidlabel.setText(LocaleController.getString("online",
					R.string.online));
			statusidimg.setImageResource(R.drawable.online);

			break;

		case 1:
			statusidlabel.setText(LocaleController.getString("offline",
					R.string.offline));
			statusidimg.setImageResource(R.drawable.offline);

			break;

		case 2:
			statusidlabel.setText(LocaleController.getString("exclusive",
					R.string.exclusive));
			statusidimg.setImageResource(R.drawable.exclusive);

			break;

		}

		// A new listener is set on every bind and captures this row's final position, so a
		// recycled row acts for its current position.
		statusidlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The back stack is popped before the mode is sent.
				activity.getSupportFragmentManager().popBackStack();

				switch (position) {
				case 0:

					actionapi.sendMode(LocaleController.getString("online",
							R.string.online));

					break;

				case 1:

					actionapi.sendMode(LocaleController.getString("offline",
							R.string.offline));

					break;

				case 2:
					actionapi.sendMode(LocaleController.getString("exclusive",
							R.string.exclusive));

					break;

				}

			}
		});

		return vi;
	}
}
