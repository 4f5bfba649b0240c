package com.belvafen.circle.app.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.DownloadUpdateActivity;
import com.belvafen.circle.app.activity.MainActivity;
import com.belvafen.circle.app.activity.PopupActivity;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Comment;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.utils.ConnectionDetector;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and posts the app's status-bar notifications, toasts and popups, and broadcasts reload
 * actions so open views refresh after a notification is posted.
 */
public class ResponseApi {
	private static final String THIS_FILE = "Response API";
	private Context context;
	private WebURLApi WebURL;
	/**
	 * Reset at the start of each notification. Cases that do not assign it play no sound. 0 means
	 * no sound, 1 is a marker value, and any other value is a raw resource
	 * id.
	 */
	private int soundFile = 0;
    private static final String ANDROID_CHANNEL_ID = "CIRCLE_CHANNEL_ID";
    private static final CharSequence ANDROID_CHANNEL_NAME = "CIRCLE_CHANNEL_NAME";

	public ResponseApi(Context c) {
		this.context = c;
		this.WebURL = new WebURLApi(c);

	}

	/*
	 * Opens the main activity on the given fragment
	 */
	public void displayView(final String[] parts, int fragment) {

		Intent i = new Intent(this.context, MainActivity.class);
		i.putExtra("message", Utilities.parseString(parts, 1));
		i.putExtra("fragment", fragment);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);


	}

	/*
	 * Displaying Toast Alert
	 */
	public void displayToast(final String[] parts, final int start_position) {
		android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
          @Override
          public void run() {
        	  Toast.makeText(MainApplication.applicationContext, Utilities.parseString(parts, start_position), Toast.LENGTH_LONG).show();
          }
        });


	}

	/*
	 * Displaying popup dialog with the message
	 */
	public void displayDialog(final String message) {

		Intent i = new Intent(this.context, PopupActivity.class);
		i.putExtra("message", message);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(i);

	}

	/*
	 * Display Notification on Device status bar
	 * */
	public void setNotification(final int type, final String nickname, String message, final int fragment, final String[] parts) {

		// Turns a pushed event into a notification. The fragment code picks the title, text and
		// extras; the large icon comes from the cache or is fetched before posting.
		String title = nickname;
		soundFile = 0;
		long when = System.currentTimeMillis();
		Intent i = new Intent(this.context, MainActivity.class);
		Bitmap largeIcon = null;
		// The nickname is upper-cased for the user image URL, but group codes 111 and 112 replace
		// it with the group URL, which is not upper-cased.
		String image_url = WebURL.image_url + nickname.toUpperCase();
		int unreadCount = 0;
		String[] events = null;

		i.putExtra("nickname", nickname);

		if (parts != null) {
			i.putExtra("message", Utilities.parseString(parts, 2));
		}

		i.putExtra("fragment", fragment);
		i.putExtra("timestamp", when);
		Logger.d(THIS_FILE, "title : " + nickname);

		switch (fragment) {
			case 101: // comment
				title = General.parseNickname(nickname, true);
				// The array is null when fewer than two comments are unread. Otherwise slot 0
				// holds the count and slots 1..n hold the lines, e.g. three rows give {"3", a, b,
				// c}, and the first unread line becomes the text.
				events = getUnreadCommentMessages(nickname, Message.MESSAGE_TYPE_COMMENT);
				if (events != null){
					unreadCount = Integer.valueOf(events[0]);
					message = events[1];
				}

				soundFile = R.raw.comment;

				break;

			case 111: // group comment
			case 112:
				image_url = WebURL.group_image_url + nickname;
				if (fragment == 112) {
					Logger.d(THIS_FILE, "GRoup image URL : " + image_url);
				}

				GroupApi groups = new GroupApi(this.context);
				groups.getGroupInfo(nickname);

				// For a group named "Group Chat", the title comes from the chat object inside
				// element 3 of the JSON array in parts[1]. If that parse fails, title keeps the
				// nickname.
				if (groups.groupName.equalsIgnoreCase("Group Chat")) {
					try {
						JSONArray listArray = new JSONArray(
								Utilities.parseString(parts, 1).trim());
						JSONObject parts_props = new JSONObject(
								listArray.getString(3));
						JSONObject chatObject = parts_props
								.getJSONObject(Message.MSG_CHAT_KEY);

						if (!chatObject.isNull("name")) {
							title = chatObject.getString("name");
							title = General.parseNickname(title, true);
						} else {
							title = General.parseNickname(groups.groupName, true);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					title = General.parseNickname(groups.groupName, true);
				}

				i.putExtra("groupname", title);


				events = getUnreadCommentMessages(nickname, Message.MESSAGE_TYPE_COMMENT);
				if (events != null){
					unreadCount = Integer.valueOf(events[0]);
					message = events[1];

				}

				soundFile = R.raw.comment;

				break;

			case 102: // ml status

				title = LocaleController.getString("app_name", R.string.app_name);
				// This array is never null when rows exist. With zero rows it is just {"0"}, so
				// events[1] is read only when it exists.
				events = getUnreadMlStatusMessages(Message.MESSAGE_TYPE_MLSTATUS);
				if (events != null){
					unreadCount = Integer.valueOf(events[0]);
					if (events.length > 1)
						message = events[1];

				}
				soundFile = R.raw.comment;
				break;

			case 104:

				i.removeExtra("message");
				// The result is discarded, so the title stays the nickname for this code, unlike
				// 105 to 109.
				General.parseNickname(message, true);

				message = LocaleController.formatString("follow_notification1", R.string.follow_notification1, message);
				soundFile = 1;
				break;

			case 105:

				i.removeExtra("message");
				title = General.parseNickname(message, true);

				message = LocaleController.formatString("follow_notification2", R.string.follow_notification2, message);
				soundFile = 1;
				break;

			case 106:

				i.removeExtra("message");
				title = General.parseNickname(message, true);

				message = LocaleController.formatString("follow_notification3", R.string.follow_notification3, message);
				soundFile = 1;
				break;

			case 107:

				i.removeExtra("message");
				title = General.parseNickname(message, true);

				message = LocaleController.formatString("follow_notification4", R.string.follow_notification4, message);
				soundFile = 1;
				break;

			case 108:

				i.removeExtra("message");
				title = General.parseNickname(message, true);

				message = LocaleController.formatString("follow_notification5", R.string.follow_notification5, message);
				soundFile = 1;
				break;

			case 109:

				i.removeExtra("message");
				title = General.parseNickname(message, true);

				message = LocaleController.formatString("follow_notification6", R.string.follow_notification6, message);
				soundFile = 1;
				break;

			case 113: // app update available

				// Replaces the MainActivity intent, so none of the extras put above reach the
				// store page.
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"market://details?id=" + context.getPackageName()));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				title = LocaleController.getString("update_avail_tile", R.string.update_avail_tile);
				message = LocaleController.getString("update_avail_msg", R.string.update_avail_msg);

				break;

			case 115: // low points

				title = LocaleController.getString("buy_low_points", R.string.buy_low_points);
				message = LocaleController.formatString("buy_low_points_purchase", R.string.buy_low_points_purchase, message);
				break;

			case 119: // no points

				title = LocaleController.getString("buy_low_points", R.string.buy_low_points);
				message = LocaleController.getString("buy_no_points_purchase", R.string.buy_no_points_purchase);
				break;

			case 114: // points

				title = General.parseNickname(LocaleController.getString("point_label", R.string.point_label), true);
				message = Utilities.parseString(parts, 1);
				soundFile = R.raw.comment;
				break;

			case 116: // points bought

				// Expects parts[1] to parts[3] to exist; a shorter array throws here.
				title = LocaleController.formatString("buy_point_successfull_title", R.string.buy_point_successfull_title,parts[2],LocaleController.getString("point_label", R.string.point_label),LocaleController.getString("currency", R.string.currency),parts[1]);
				message = LocaleController.formatString("buy_point_successfull_desc", R.string.buy_point_successfull_desc,parts[3],LocaleController.getString("point_label", R.string.point_label));
				break;

			case 117: // points purchase failed

				title = LocaleController.getString("buy_point_fail_title", R.string.buy_point_fail_title);
				message = LocaleController.getString("buy_point_fail_desc", R.string.buy_point_fail_desc);
				break;

			case 810: // own location
				Logger.d("kchek_Here", message.toString());
				String[] myarray =  message.split(" ");
				// Both tokens must parse as numbers before coordinates are attached, e.g. "14.5
				// 121.0" passes and "here now" adds nothing.
				if ((myarray.length > 1) && (isNumberParseInt(myarray[0].toString())) && (isNumberParseInt(myarray[1].toString()))){
					i.putExtra("mylatitude", myarray[0].toString());
					i.putExtra("mylongitude", myarray[1].toString());
				}
				soundFile = 1;
				break;
			case 811: // nearby friends
				Logger.d("kchek_Here_list_fren", message.toString());
				String[] mylistarray =  message.split(" ");
				title = LocaleController.getString("kchek_you_r_nearby", R.string.kchek_you_r_nearby) + ": " +message;
				// Copies the space-separated names so the receiving activity gets them as a string
				// array under "nearbylist".
				String[] myArrString = new String[mylistarray.length];
				for(int x=0;x < mylistarray.length;x++) {
					myArrString[x] =mylistarray[x].toString();
					Logger.d("Listc", myArrString[x].toString());
				}
				Logger.d("Listc", "END");
				Bundle mybundle = new Bundle();
				mybundle.putStringArray("nearbylist", myArrString);
				i.putExtras(mybundle);
				soundFile = 1;
				break;

				case 812: // friend at location
					Logger.d("kchek_Here_frens", message.toString());
					// Expected layout is "nickname lat lon words...". Words from index 3 are
					// joined with spaces for the text and without spaces for desc, e.g. "ann 1.2
					// 3.4 at the park" gives "at the park" and "atthepark".
					String[] words =  message.split(" ");
					String nicknameLoc = words.length > 0 ? words[0] : "";
					i.putExtra("nicknameLoc", nicknameLoc);
					if (words.length > 2) {
						i.putExtra("latitude", words[1].toString());
						i.putExtra("longitude", words[2].toString());
					}
					String desc = "";
					message = "";
					for (int k = 3; k < words.length; k++) {
						message = message + words[k].toString() + " ";
					}
					message = message.trim();
					for (int k = 3; k < words.length; k++) {
						desc = desc + words[k].toString();
					}
					title = General.parseNickname(nicknameLoc, true) + " " + LocaleController.getString("kchek", R.string.kchek).toLowerCase();
					i.putExtra("desc", desc.toString());
					soundFile = 1;
					break;
		}


		// NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK makes
		// the tap start a fresh task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		AQuery aq = new AQuery(this.context);
		ConnectionDetector cd = new ConnectionDetector(this.context);

		// Purchase and update codes never carry an avatar, so no image lookup is made for them.
		if (fragment != 113 && fragment != 116 && fragment != 115 && fragment != 117) {

				if (!cd.isConnectingToInternet()) {
					largeIcon = aq.getCachedImage(image_url);

				} else {
					largeIcon = aq.getCachedImage(image_url);
				}

		} else {
			largeIcon = null;
		}

		// A cached bitmap posts at once. Otherwise the image is fetched and the notification is
		// posted from the callback, even when the bitmap comes back null.
		if (largeIcon != null) {
			this.setNotificationManager(title, message, fragment, largeIcon,
					unreadCount, i, events);
		} else {

			// Copies into finals because the anonymous callback can capture only effectively final
			// locals.
			final String title2 = title;
			final String message2 = message;
			final int unread_final = unreadCount;
			final Intent notificationIntent_final = i;
			final String[] events_final = events;

			AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>() {
				@Override
				public void callback(String url, Bitmap bitmap, AjaxStatus status) {
					setNotificationManager(title2, message2, fragment, bitmap,
							unread_final, notificationIntent_final,events_final);
				}
			};

			aq.ajax(image_url, Bitmap.class, 0, cb);
		}

	}

	public void setNotificationManager(String title, String message,
			int fragment, Bitmap largeIcon, int unreadCount, Intent intent,
			String[] inboxstyleitems) {


		// Title plus fragment code is the notification identity. A second event with the same pair
		// replaces the first instead of stacking.
		String uniqueId = title + " " + String.valueOf(fragment);

		long when = System.currentTimeMillis();

		NotificationCompat.Builder mBuilder;

		NotificationManager notificationManager = (NotificationManager) MainApplication.applicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Needed on Android O and later before a notification can use ANDROID_CHANNEL_ID.
		// Recreating an existing channel does not reset user changes to it.
		createChannels(notificationManager);

		String tickerText = title + " : " + message;

		if (fragment != 113
				&& fragment != 116
				&& fragment != 115
				&& fragment != 117) {

			if (largeIcon != null) {
				Resources res = MainApplication.applicationContext.getResources();
				int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
				int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
				// Scales to the platform large icon size so large avatars are not posted at full
				// resolution.
				largeIcon = Bitmap.createScaledBitmap(largeIcon, width, height,false);
				// The badge number is shown only when more than one item is unread.
				if (unreadCount > 1) {
					mBuilder = new NotificationCompat.Builder(MainApplication.applicationContext, ANDROID_CHANNEL_ID)
							.setSmallIcon(R.drawable.ic_notification_small)
							.setContentTitle(title)
							.setLargeIcon(largeIcon).setAutoCancel(true)
							.setWhen(when).setTicker(tickerText)
							.setNumber(unreadCount).setContentText(message);
				} else {

					mBuilder = new NotificationCompat.Builder(MainApplication.applicationContext, ANDROID_CHANNEL_ID)
							.setSmallIcon(R.drawable.ic_notification_small)
							.setContentTitle(title)
							.setLargeIcon(largeIcon).setAutoCancel(true)
							.setTicker(tickerText).setWhen(when)
							.setContentText(message);

				}

			} else {
				if (unreadCount > 1) {

					mBuilder = new NotificationCompat.Builder(MainApplication.applicationContext, ANDROID_CHANNEL_ID)
							.setSmallIcon(R.drawable.ic_notification_small)
							.setContentTitle(title)
							.setAutoCancel(true).setWhen(when)
							.setTicker(tickerText).setNumber(unreadCount)
							.setContentText(message);
				} else {
					mBuilder = new NotificationCompat.Builder(MainApplication.applicationContext, ANDROID_CHANNEL_ID)
							.setSmallIcon(R.drawable.ic_notification_small)
							.setContentTitle(title)
							.setAutoCancel(true).setTicker(tickerText)
							.setWhen(when).setContentText(message);

				}

			}

		} else {
			mBuilder = new NotificationCompat.Builder(MainApplication.applicationContext, ANDROID_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_notification_small)
					.setContentTitle(title).setAutoCancel(true).setWhen(when)
					.setTicker(tickerText).setNumber(unreadCount)
					.setContentText(message);

		}

		// On Android O and later the channel decides the sound, so these calls matter mainly on
		// older releases.
		if (soundFile != 0) {
			if (soundFile != 1) {
				mBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
						+ "://" + MainApplication.applicationContext.getPackageName() + "/"
						+ soundFile));
			} else {
				mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			}

		}

		// Uses the same hash as the notification id. FLAG_UPDATE_CURRENT swaps in the newest
		// extras for a repeat of the same title and code.
		PendingIntent contentIntent = PendingIntent.getActivity(MainApplication.applicationContext, uniqueId.hashCode(),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);

		if (inboxstyleitems != null) {

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			// Moves events into the big view
			for (int i1 = 1; i1 < inboxstyleitems.length; i1++) {
				inboxStyle.addLine(inboxstyleitems[i1]);
			}

			// Slot 0 normally holds the count, so this branch runs only when a caller puts
			// "multiple" there; it then drops the avatar and uses the app name.
			if (inboxstyleitems[0].equalsIgnoreCase("multiple")) {
				inboxStyle.setBigContentTitle(LocaleController.getString("app_name", R.string.app_name));
				mBuilder.setLargeIcon(null);
			} else {
				inboxStyle.setBigContentTitle(title);
			}
			if (fragment == 101
					|| fragment == 111
					|| fragment == 112) {
				// The summary counts the lines after slot 0, e.g. {"3", a, b, c} gives 3.
				inboxStyle.setSummaryText(LocaleController.formatString("notification_summary_messages", R.string.notification_summary_messages, inboxstyleitems.length - 1 ));
			} else if (fragment == 102) {
				inboxStyle.setSummaryText(LocaleController.formatString("notification_summary_mlstatus", R.string.notification_summary_mlstatus, inboxstyleitems.length - 1 ));
			} else {
				inboxStyle.setSummaryText(LocaleController.formatString("notification_summary_events", R.string.notification_summary_events, inboxstyleitems.length - 1 ));
			}

			mBuilder.setStyle(inboxStyle);

		}

		notificationManager.notify(uniqueId.hashCode(), mBuilder.build());

		this.resendBroadcast(fragment, uniqueId);

	}

	public void createChannels(final NotificationManager notificationManager) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);
			notificationChannel.setLightColor(Color.GREEN);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(notificationChannel);
		}

	}

	/**
	 * Codes without their own action, including location and points codes, fall back to the
	 * comment reload action.
	 */
	public void resendBroadcast(int fragment, String uniqueId) {

		// Ask listening views to reload
		Intent i = new Intent();

		i.putExtra("uniqeID", uniqueId);

		switch (fragment) {

		case 101:
			i.setAction("com.belvafen.circle.app.action.reload.comment");
			break;

		case 111:
		case 112:
			i.setAction("com.belvafen.circle.app.action.reload.comment");
			break;

		case 104:

			i.setAction("com.belvafen.circle.app.fragment.frenprofile.userinfo");

			break;

		case 105:

			i.setAction("com.belvafen.circle.app.fragment.frenprofile.userinfo");

			break;

		case 106:

			i.setAction("com.belvafen.circle.app.fragment.frenprofile.userinfo");

			break;

		case 107:

			i.setAction("com.belvafen.circle.app.fragment.frenprofile.userinfo");

			break;

		case 108:

			i.setAction("com.belvafen.circle.app.fragment.frenprofile.userinfo");

			break;

		case 109:

			i.setAction("com.belvafen.circle.app.fragment.frenprofile.userinfo");

			break;

		case 102:

			i.setAction("com.belvafen.circle.app.action.reload.mlstatus");

			break;

		default:

			i.setAction("com.belvafen.circle.app.action.reload.comment");

			break;

		}



		context.sendBroadcast(i);
	}

	/**
	 * Uses the current time as both notification id and request code, so each call adds a separate
	 * notification instead of replacing one.
	 */
	public void setUpdateNotification(final int type, final String nickname,
			String message) {

		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this.context,
				DownloadUpdateActivity.class);
		notificationIntent.putExtra("nickname", nickname);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this.context,
				(int) when, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		createChannels(notificationManager);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this.context, ANDROID_CHANNEL_ID);
		mBuilder.setSmallIcon(R.drawable.ic_notification_small);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentTitle(nickname);
		mBuilder.setContentText(message);
		mBuilder.setContentIntent(contentIntent);
		notificationManager.notify((int) when, mBuilder.build());

	}

	public void removeNotification(String nickname) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only a notification whose id is this nickname's hash. Ids from
		// setNotificationManager hash title plus fragment instead.
		notificationManager.cancel(nickname.hashCode());
	}

	public SpannableStringBuilder buf;

	private String[] getUnreadCommentMessages(String nickname, int type) {

		Cursor unreadComments = MainApplication.database.getUnreadCommentByNickname(nickname,type);

		String[] notificationCommentItems = null;

		try {

			// move to first row
			unreadComments.moveToFirst();

			int someCount = unreadComments.getCount();

			// One unread comment returns null, so the caller keeps the pushed message and shows no
			// inbox list.
			if (someCount < 2) {
				return null;
			}

			// Slot 0 holds the count and each row i goes to slot i + 1. A row whose JSON fails to
			// parse leaves its slot null.
			notificationCommentItems = new String[someCount + 1];

			notificationCommentItems[0] = String.valueOf(someCount);

			for (int i = 0; i < unreadComments.getCount(); i++) {

				try {
					JSONObject row = new JSONObject( unreadComments.getString( unreadComments.getColumnIndex(Message.FIELD_BODY)));
					Comment thisComment = new Comment(row.toString());

					if (thisComment.getDestruct() != null) {
						// Self-destructing comments show a placeholder instead of their body.
						if (Integer.valueOf(thisComment.getDestruct()) > 0) {
							notificationCommentItems[i + 1] = LocaleController.getString("comment_sd_new_msg", R.string.comment_sd_new_msg);

						} else {
							notificationCommentItems[i + 1] = thisComment
									.getBody();

						}
					} else {
						notificationCommentItems[i + 1] = thisComment.getBody();

					}



				} catch (JSONException e) {
					e.printStackTrace();
				}

				unreadComments.moveToNext();
			}
		} finally {
			if (unreadComments != null) {
				unreadComments.close();
			}
		}


		return notificationCommentItems;

	}

	private String[] getUnreadMlStatusMessagesByNickname(String nickname, int type) {
		Cursor unreadMlStatus = MainApplication.database.getUnreadMlStatusByNickname(nickname,type);

		String[] notificationCommentItems = null;

		try {

			// move to first row
			unreadMlStatus.moveToFirst();

			int someCount = unreadMlStatus.getCount();

			if (someCount < 2) {
				return null;
			}

			notificationCommentItems = new String[someCount + 1];

			notificationCommentItems[0] = String.valueOf(someCount);

			for (int i = 0; i < unreadMlStatus.getCount(); i++) {
				String message = unreadMlStatus.getString( unreadMlStatus.getColumnIndex(Message.FIELD_BODY));
				notificationCommentItems[i + 1] = message;
				unreadMlStatus.moveToNext();
			}
		} finally {
			if (unreadMlStatus != null) {
				unreadMlStatus.close();
			}
		}


		return notificationCommentItems;
	}

	private String[] getUnreadMlStatusMessages(int type) {
		Cursor unreadMlStatus = MainApplication.database.getUnreadMlStatus(type);

		String[] notificationCommentItems = null;

		try {

			// move to first row
			unreadMlStatus.moveToFirst();

			int someCount = unreadMlStatus.getCount();

			// There is no minimum count here, unlike the comment lookup. Each line is prefixed
			// with the sender's parsed nickname.
			notificationCommentItems = new String[someCount + 1];

			notificationCommentItems[0] = String.valueOf(someCount);

			for (int i = 0; i < unreadMlStatus.getCount(); i++) {
				Logger.d(THIS_FILE, unreadMlStatus.getString( unreadMlStatus.getColumnIndex(Message.FIELD_BODY)));
				Kast thisKast = new Kast(unreadMlStatus.getString( unreadMlStatus.getColumnIndex(Message.FIELD_BODY)));
				String message = General.parseNickname(
						unreadMlStatus.getString( unreadMlStatus.getColumnIndex(Message.FIELD_FROM)), true) + ": "
						+ thisKast.getBody();
				notificationCommentItems[i + 1] = message;
				unreadMlStatus.moveToNext();
			}
		} finally {
			if (unreadMlStatus != null) {
				unreadMlStatus.close();
			}
		}


		return notificationCommentItems;

	}

	/**
	 * Accepts any float as well as an integer, e.g. "3.14" and "-2" return true and "abc" returns
	 * false.
	 */
	public static boolean isNumberParseInt(String strNum) {
		try {
			float f = Float.parseFloat (strNum);
		}
		catch (NumberFormatException nfe) {
			try {
				int i = Integer.parseInt (strNum);
			}
			catch (NumberFormatException nfe1) {
				return false;
			}
		}
		return true;
	}

}
