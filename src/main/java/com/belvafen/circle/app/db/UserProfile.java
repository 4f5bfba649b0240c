package com.belvafen.circle.app.db;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.LocaleController;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Turns the profile codes the server sends (status id, relation, gender, birthday) into what the
 * screens show or store.
 */
public class UserProfile {
	private static final int STATUS_OFFLINE = 0;
	private static final int STATUS_ONLINE = 1;
	private static final int STATUS_EXCLUSIVE = 7;

	/**
	 * Relations: 1 follows me, 2 I follow, 3 both.
	 */
	private static final int RELATION_FOLLOWER = 1;
	private static final int RELATION_FOLLOWING = 2;
	private static final int RELATION_MUTUAL = 3;

	private final Context context;

	public UserProfile() {
		this(MainApplication.applicationContext);
	}

	public UserProfile(Context context) {
		this.context = context != null ? context : MainApplication.applicationContext;
	}

	/**
	 * The presence label of a status id, or "" for an id not known.
	 */
	public String StatusID(int statusId) {
		switch (statusId) {
			case STATUS_OFFLINE:
				return LocaleController.getString("offline", R.string.offline);
			case STATUS_ONLINE:
				return LocaleController.getString("online", R.string.online);
			case STATUS_EXCLUSIVE:
				return LocaleController.getString("exclusive", R.string.exclusive);
			default:
				return "";
		}
	}

	/**
	 * The presence icon of a status id, or null for an id not known.
	 */
	public Drawable statusIDImage(int statusId) {
		switch (statusId) {
			case STATUS_OFFLINE:
				return ContextCompat.getDrawable(context, R.drawable.offline);
			case STATUS_ONLINE:
				return ContextCompat.getDrawable(context, R.drawable.online);
			case STATUS_EXCLUSIVE:
				return ContextCompat.getDrawable(context, R.drawable.exclusive);
			default:
				return null;
		}
	}

	/**
	 * The relation label, or null when there is no relation (0) or it is not known.
	 */
	public String RelationID(int relation) {
		switch (relation) {
			case RELATION_FOLLOWER:
				return LocaleController.getString("follow_follower", R.string.follow_follower);
			case RELATION_FOLLOWING:
				return LocaleController.getString("follow_following", R.string.follow_following);
			case RELATION_MUTUAL:
				return LocaleController.getString("follow_following", R.string.follow_following) + ", "
						+ LocaleController.getString("follow_follower", R.string.follow_follower);
			default:
				return null;
		}
	}

	public boolean isFollowing(int relation) {
		return relation == RELATION_FOLLOWING || relation == RELATION_MUTUAL;
	}

	/**
	 * The stored form of the server's gender ("M"/"F", or the word): "Male" or "Female", the words
	 * the profile editor stores and reads. Anything else is returned unchanged.
	 */
	public String Gender(String gender) {
		if (gender == null) {
			return null;
		}
		if (gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase("Male")) {
			return "Male";
		}
		if (gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase("Female")) {
			return "Female";
		}
		return gender;
	}

	/**
	 * A "yyyy-MM-dd" birthday as a long date in the user's locale. "null" and text that is not
	 * such a date are returned unchanged.
	 */
	public String Birthday(String birthday) {
		if (birthday == null || birthday.equalsIgnoreCase("null")) {
			return "null";
		}
		try {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			parser.setLenient(false);
			return DateFormat.getDateInstance(DateFormat.LONG).format(parser.parse(birthday));
		} catch (ParseException e) {
			return birthday;
		}
	}
}
