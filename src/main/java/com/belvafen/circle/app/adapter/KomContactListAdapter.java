package com.belvafen.circle.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.MimeType;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.JSONMessage;
import com.belvafen.circle.app.fragment.CoreCommentReceivedFragment;
import com.belvafen.circle.app.utils.DateUtils;
import com.belvafen.circle.app.utils.Utilities;
import com.belvafen.circle.view.Emoji;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation list (KomConversationListFragment builds the rows: groupchat, "0" for a one to
 * one chat; nickname, the peer or the group's name; mlstatus, the last message; groupuser, its
 * sender in a group; timestamp; read, the unread count; type, its mime type). A tap opens the
 * thread, named on the activity's intent as the chat screen reads it (comment; groupchat for a group).
 */
public class KomContactListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater;

	public KomContactListAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		this.activity = activity;
		this.data = data;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.list_kom_contact, parent, false);
		final HashMap<String, String> chat = data.get(position);
		final String nickname = chat.get("nickname") != null ? chat.get("nickname") : "";
		final String groupId = chat.get("groupchat") != null ? chat.get("groupchat") : "0";
		boolean group = !groupId.equals("0");

		((TextView) row.findViewById(R.id.kom_contact_name)).setText(group ? nickname : General.parseNickname(nickname, true));

		TextView message = (TextView) row.findViewById(R.id.kom_contact_message);
		CharSequence body = chat.get("mlstatus") != null ? chat.get("mlstatus") : "";
		if ("json".equals(chat.get("type"))) {
			// a kom stored as JSONMessage JSON: its text, else its kind
			try {
				JSONObject kom = new JSONObject(body.toString());
				body = kom.isNull(JSONMessage.body_key) ? "[" + kom.optString(JSONMessage.mimetype_key, MimeType.TEXT) + "]"
						: kom.getString(JSONMessage.body_key);
			} catch (JSONException e) {
				body = "";
			}
		}
		if (chat.get("groupuser") != null) {
			body = chat.get("groupuser") + ": " + body;
		}
		message.setText(Emoji.replaceEmoji(body, message.getPaint().getFontMetricsInt(), Utilities.dp(16)));

		TextView time = (TextView) row.findViewById(R.id.kom_contact_time);
		try {
			time.setText(DateUtils.getTimeAgo(Long.parseLong(chat.get("timestamp")), activity));
		} catch (NumberFormatException e) {
			time.setText("");
		}

		TextView unread = (TextView) row.findViewById(R.id.kom_contact_unread);
		String count = chat.get("read");
		boolean hasUnread = count != null && !count.equals("0");
		unread.setText(hasUnread ? count : "");
		unread.setVisibility(hasUnread ? View.VISIBLE : View.INVISIBLE);

		ImageApi image = new ImageApi(activity);
		if (group) {
			image.ISGROUP = true;
			image.groupId = groupId;
			image.url(MainApplication.getWebURLApi().group_thumb_url + groupId);
		} else {
			image.url(MainApplication.getWebURLApi().thumb_url + nickname.toUpperCase());
			image.fallback(ImageApi.getDefaultUserThumbnailByNickName(nickname));
		}
		new AQuery(activity).id((ImageView) row.findViewById(R.id.kom_contact_image)).image(image.getSmallImage(0));

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.getIntent().putExtra("comment", nickname);
				// a one-to-one chat is opened without "groupchat", as every other screen opens it
				if (group) {
					activity.getIntent().putExtra("groupchat", groupId);
				} else {
					activity.getIntent().removeExtra("groupchat");
				}
				MainApplication.switchFragment(new CoreCommentReceivedFragment());
			}
		});
		return row;
	}
}
