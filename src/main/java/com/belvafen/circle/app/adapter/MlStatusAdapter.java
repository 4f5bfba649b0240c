/*
 * Binds each FollowDetails entry to a status row showing the sender's nickname and avatar, the
 * status text with tappable links, an optional attached image, a relative time and an action bar.
 * Entries named "SELF" stand for the signed-in user; their nickname, avatar and status come from
 * the ActionApi profile loaded in the constructor. getView parses each description into a Kast to
 * get the body, image and display time. It then wires listeners that start activities or pass a
 * fragment to the host activity through switchFragment, whose target depends on RequestType. Rows
 * are recycled through a ViewHolderItem kept in the view's tag, so per-row settings are applied
 * again on every bind.
 */
package com.belvafen.circle.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.FullImageViewActivity;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.QuickPoke;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.fragment.CoreCommentReceivedFragment;
import com.belvafen.circle.app.fragment.MLStatusFragmentDialog;
import com.belvafen.circle.app.fragment.SharePointsFragment;
import com.belvafen.circle.app.utils.DateUtils;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.view.LinkEnabledTextView;
import com.belvafen.circle.view.TextLinkClickListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MlStatusAdapter extends BaseAdapter {

	private int flags = 786440;

	private Activity activity;
	/**
	 * Backs the list; getCount reports its size and getView reads the entry at the row's position.
	 */
	private ArrayList<FollowDetails> data;
	/**
	 * Holds the entry of the row being bound; being a field, it keeps the last-bound entry, so the
	 * listeners copy what they need into final locals first.
	 */
	private FollowDetails data_details;
	private WebURLApi WebURL;
	private UserProfile userProfile;
	private ActionApi actionAPI;
	private PreferencesWrapper prefs;
	private AQuery aq;
	/**
	 * The signed-in user's nickname, or empty when ActionApi has none; only the "SELF" nickname
	 * display reads it, because a final local of the same name shadows it later in getView.
	 */
	private String nick;
	private LayoutInflater inflater = null;
	private SimpleDateFormat dateformat;

	private static String THIS_FILE = "ML Status Adapter";

	/**
	 * switchFragment compares this with "HomeFragent" to choose which host activity receives the
	 * fragment; a null value makes that comparison throw.
	 */
	public String RequestType;

	private LinearLayout home_user_tops_list_layout;

	/**
	 * Set by the owner before rows are bound: any true flag shows the bottom action bar, and each
	 * flag controls its own button as traced in getView.
	 */
	public Boolean showKastButton = false;
	public Boolean showKomButton = false;
	public Boolean showTransferButton = false;

	/**
	 * getUserProfile fills actionAPI.nickname and actionAPI.statusid, which "SELF" rows read. The
	 * date format parses timestamps that contain a space.
	 */
	public MlStatusAdapter(Activity a, ArrayList<FollowDetails> d,
			String RequestType) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		userProfile = new UserProfile(activity);
		WebURL = new WebURLApi(activity);
		aq = new AQuery(activity);
		actionAPI = new ActionApi(activity);
		actionAPI.getUserProfile();
		dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		prefs = new PreferencesWrapper(activity);

		this.RequestType = RequestType;
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself as the item, not the FollowDetails; getItemId likewise returns
	 * the position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public LinearLayout getTopLinearLayout() {
		return home_user_tops_list_layout;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds or recycles a row, then sets name, action bar, text, links, status, time, avatar,
	 * listeners and image for the entry at position, in that order.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolderItem viewHolder;

		Logger.d("mlstatusAdapter", "Show kast");
		// A new row is inflated and its child views are looked up once and cached in the holder; a
		// recycled row reuses the holder from its tag.
		if (convertView == null) {

			vi = inflater.inflate(R.layout.latest_mlstatus_list_new, null);
			viewHolder = new ViewHolderItem();
			viewHolder.mlstatus_container = (RelativeLayout) vi
					.findViewById(R.id.mlstatus_container);
			viewHolder.nickname = (TextView) vi
					.findViewById(R.id.mlstatus_from);
			viewHolder.mlstatus = (LinkEnabledTextView) vi
					.findViewById(R.id.mlstatus_description);
			viewHolder.thumb_image = (ImageView) vi
					.findViewById(R.id.mlstatus_profilepic);
			viewHolder.timestamp = (TextView) vi.findViewById(R.id.mlstatus_time);
			viewHolder.rekast = (RelativeLayout) vi
					.findViewById(R.id.list_who_opt_mlstatus_butt);
			viewHolder.kom = (RelativeLayout) vi
					.findViewById(R.id.list_who_opt_kom_butt);
			viewHolder.like_butt = (ImageButton) vi
					.findViewById(R.id.list_who_opt_like_butt);
			viewHolder.mlstatus_top = (RelativeLayout) vi
					.findViewById(R.id.mlstatus_content_top);
			viewHolder.statusid = (ImageView) vi
					.findViewById(R.id.mlstatus_statusid);
			viewHolder.transfer = (RelativeLayout) vi
					.findViewById(R.id.list_who_opt_transfer_butt);
			viewHolder.mlstatus_bottom = (RelativeLayout) vi
					.findViewById(R.id.mlstatus_content_bott);
			viewHolder.mlstatus_image = (ImageView) vi
					.findViewById(R.id.mlstatus_image_view);
			viewHolder.mlstatus_image_layout = (RelativeLayout) vi
					.findViewById(R.id.mlstatus_image_rela_layout);

			vi.setTag(viewHolder);
		} else {

			Logger.d("View", "Existing View Date");

			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// The entry is read only when the list is not empty, and a failure is only logged, so
		// data_details then keeps the previous row's entry.
		try {
			if (data.size() > 0)
				data_details = (FollowDetails) data.get(position);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (actionAPI.nickname != null) {
			nick = actionAPI.nickname;
		} else {
			nick = "";
		}

		// Name matching is case-insensitive: "self" or "Self" also selects the signed-in user's
		// nickname.
		if (data_details.getName().equalsIgnoreCase("SELF")) {
			viewHolder.nickname.setText(General.parseNickname(nick, true));
		} else {
			viewHolder.nickname.setText(General.parseNickname(data_details
					.getName().toString(), true));
		}

		Log.d("data_details", data_details.getDesc() + " "
				+ data_details.getTo() + data_details.getSync());

		// Rekast and comment are first hidden and transfer shown, then each flag re-shows its own
		// button. Example: only showKomButton true gives comment and transfer visible and rekast
		// gone, since transfer is made visible whenever the bar shows.
		if (showKastButton || showKomButton || showTransferButton) {

			viewHolder.mlstatus_bottom.setVisibility(View.VISIBLE);
			viewHolder.rekast.setVisibility(View.GONE);
			viewHolder.kom.setVisibility(View.GONE);
			viewHolder.transfer.setVisibility(View.VISIBLE);

			if (showKastButton)
				viewHolder.rekast.setVisibility(View.VISIBLE);
			if (showKomButton)
				viewHolder.kom.setVisibility(View.VISIBLE);
			if (showTransferButton)
				viewHolder.transfer.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mlstatus_bottom.setVisibility(View.GONE);
		}

		// A tapped link string is parsed as a Uri and opened with ACTION_VIEW from the
		// application-wide activity.
		viewHolder.mlstatus
				.setOnTextLinkClickListener(new TextLinkClickListener() {

					@Override
					public void onTextLinkClick(View textView, String clickedString) {

						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(clickedString));
						MainApplication.applicationActivity.startActivity(browserIntent);

					}
				});

		viewHolder.mlstatus.setSoundEffectsEnabled(false);
		final RelativeLayout mlstatusTop = viewHolder.mlstatus_top;

		// A tap on the text briefly shows the top area as pressed, then forwards the click to it
		viewHolder.mlstatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mlstatusTop.setPressed(true);
				mlstatusTop.invalidate();

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						mlstatusTop.setPressed(false);
						mlstatusTop.invalidate();
						mlstatusTop.performClick();

					}
				}, 100);
			}
		});

		Logger.d(THIS_FILE, "Desc: " + data_details.getDesc());

		// Kast splits the raw description into body text, an optional image URL and an optional
		// display timestamp, all used below.
		Kast kast = new Kast(data_details.getDesc());

		// Only the body is scanned for links, so an image URL held in the Kast does not become a
		// text link.
		if (kast.getBody() != null)
			viewHolder.mlstatus.gatherLinksForText(kast.getBody());

		final MovementMethod m = viewHolder.mlstatus.getMovementMethod();

		// A null m is never an instance of anything, so the first test holds for any m and only
		// getLinksClickable decides whether LinkMovementMethod is installed.
		if ((m != null || !(m instanceof LinkMovementMethod))
				&& viewHolder.mlstatus.getLinksClickable()) {

			viewHolder.mlstatus.setMovementMethod(LinkMovementMethod
					.getInstance());
		}

		String status_id = data_details.getStatus_id();

		// Reset to visible because a recycled row may have been hidden by an earlier entry with
		// status "0".
		viewHolder.mlstatus_container.setVisibility(View.VISIBLE);
		// For other users, a status id of "0" hides the whole row. The id also picks the status
		// icon, and when its name equals the localized "offline" the comment button is disabled
		// and faded to half opacity.
		if (!data_details.getName().equalsIgnoreCase("SELF")) {
			if (status_id != null) {

				if (status_id.equalsIgnoreCase("0")) {
					viewHolder.mlstatus_container.setVisibility(View.GONE);

				} else {
					viewHolder.mlstatus_container.setVisibility(View.VISIBLE);
				}

				// Integer.valueOf throws NumberFormatException for a non-numeric status id, and
				// nothing in getView catches it.
				viewHolder.statusid.setImageDrawable(userProfile
						.statusIDImage(Integer.valueOf(status_id)));

				viewHolder.statusid.setVisibility(View.GONE);

				if (userProfile.StatusID(Integer.valueOf(status_id))
						.equalsIgnoreCase(
								LocaleController.getString("offline",
										R.string.offline))) {
					viewHolder.kom.setEnabled(false);
					// setAlpha exists only from API 11, hence the version check.
					if (Build.VERSION.SDK_INT > 10) {
						viewHolder.kom.setAlpha(0.5f);
					}

				} else {
					viewHolder.kom.setEnabled(true);
					if (Build.VERSION.SDK_INT > 10) {
						viewHolder.kom.setAlpha(1f);
					}
				}
			} else {

				viewHolder.statusid.setVisibility(View.GONE);

			}
		} else if (data_details.getName().equalsIgnoreCase("SELF")) {
			viewHolder.statusid.setImageDrawable(userProfile
					.statusIDImage(Integer.valueOf(actionAPI.statusid)));
		}

		if (prefs.getOperator().equalsIgnoreCase("umobile")
				| prefs.getOperator().equalsIgnoreCase("aircel")
				| prefs.getOperator().equalsIgnoreCase("robi")) {
			viewHolder.statusid.setVisibility(View.GONE);
		} else {
			viewHolder.statusid.setVisibility(View.GONE);
		}

		try {

			// Strict parsing makes out-of-range fields such as month 13 fail with a ParseException
			// instead of rolling over.
			dateformat.setLenient(false);
			Date date = new Date();
			Logger.d("Test Timestamp", data_details.getTime());
			String timestamp = data_details.getTime();
			// The Kast's own display time, when present, takes precedence over the entry's time.
			if(kast.getDisplayTimeStamp() != null){
				timestamp = kast.getDisplayTimeStamp();
			}

			long current_time = 0;

			// A value without a space is taken as epoch milliseconds, for example "12345" gives
			// 12345; a value with a space is parsed with the yyyy-MM-dd HH:mm:ss format.
			if (!timestamp.contains(" ")) {
				current_time = Long.valueOf(timestamp);

			} else {
				current_time = dateformat.parse(timestamp).getTime();

			}

			// Timestamps in the future are shown as just before now
			if (current_time > System.currentTimeMillis()) {

				// Example: a time 10,000 ms ahead gives a difference of 10,000, so current_time
				// becomes about now minus 2,000, shown as a couple of seconds ago.
				long difference = (current_time - System.currentTimeMillis());
				current_time = current_time - difference - 2000;
			} else {

				current_time = current_time;
			}

			String TIME = DateUtils.getTimeAgo(current_time,
					MainApplication.applicationContext);
			Logger.d("TIME TIME", TIME);

			viewHolder.timestamp.setText(TIME);

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
			viewHolder.timestamp.setText("");
		}

		Log.e("check", "name: " + data_details.getName() + " from "
				+ data_details + " dec:" + data_details.getDesc());
		// Capitalizes the name, for example "sTAR" becomes "Star" and "SELF" becomes "Self"; an
		// empty name throws here. This final local shadows the nick field for every listener
		// below.
		final String nick = data_details.getName().substring(0, 1)
				.toUpperCase()
				+ data_details.getName().substring(1).toLowerCase();
		final String msisdn = data_details.getSub();
		final String message = data_details.getDesc();

		ImageApi imageApi = new ImageApi(activity);

		// Writes "" back into the entry so the trim below cannot meet a null.
		if (data_details.getSub() == null)
			data_details.setSub("");

		// Without a subscriber number, the preset is the default thumbnail for "" and the fallback
		// is chosen by nickname; otherwise both are keyed by the number.
		if (data_details.getSub().trim().equalsIgnoreCase(""))
		{
			imageApi.preset(BitmapFactory.decodeResource(
					activity.getResources(), ImageApi.getDefaultUserThumbnail(
							data_details.getSub(), "")));
			imageApi.fallback(ImageApi
					.getDefaultUserThumbnailByNickName(data_details.getName()
							.toString()));
		} else {
			imageApi.preset(BitmapFactory.decodeResource(
					activity.getResources(), ImageApi.getDefaultUserThumbnail(
							data_details.getSub().toString(), "")));

			imageApi.fallback(ImageApi.getDefaultUserThumbnail(data_details
					.getSub().toString(), ""));
		}

		// The signed-in user's avatar URL is thumb_url plus the upper-cased own nickname, loaded
		// with Picasso from the big image; other users use their upper-cased name and AQuery's
		// small image.
		if (data_details.getName().equalsIgnoreCase("SELF")) {

			imageApi.url(MainApplication.getWebURLApi().thumb_url
					+ actionAPI.nickname.toUpperCase());
			imageApi.refresh(true);
			Picasso.with(viewHolder.thumb_image.getContext()).load(imageApi.getBigImage(0).getUrl()).into( viewHolder.thumb_image);
			Logger.d("update",
					MainApplication.getWebURLApi().thumb_url
							+ actionAPI.nickname.toUpperCase());
		} else {
			MainApplication mApplication = ((MainApplication) activity
					.getApplication());

			imageApi.url(MainApplication.getWebURLApi().thumb_url
					+ data_details.getName().toString().toUpperCase());

			aq.id( viewHolder.thumb_image).image(imageApi
					.getSmallImage(0));
			mApplication = ((MainApplication) activity.getApplication());
			Logger.d("update",
					MainApplication.getWebURLApi().thumb_url
							+ data_details.getName().toString().toUpperCase());
		}

		// Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. The extras carry the
		// capitalized nickname, the subscriber number and the raw description.
		viewHolder.mlstatus_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(
						MainApplication.applicationContext,
						HomeActivitywithoutTabLayout.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.putExtra("nickname", nick);
				intent.putExtra("msisdn", msisdn);
				intent.putExtra("message", message);
				intent.putExtra("following", true);
				MainApplication.applicationContext.startActivity(intent);
			}
		});

		final String rekast_nickname = data_details.getName().toUpperCase();

		// Both puts use the key "kastmessage", so the second replaces the first and the intent
		// ends up holding only the raw message.
		viewHolder.rekast.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				activity.getIntent().putExtra("kastmessage",
						rekast_nickname + " " + message);
				activity.getIntent().putExtra("kastmessage", message);
				MLStatusFragmentDialog newFragment = new MLStatusFragmentDialog();
				newFragment.show(activity.getFragmentManager(),
						"MLStatusFragmentDialog");
			}
		});

		// Clears any "groupchat" extra so the comment screen does not receive it. "SELF" rows pass
		// the user's own nickname, other rows the capitalized name.
		viewHolder.kom.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				activity.getIntent().removeExtra("groupchat");

				if (nick.equalsIgnoreCase("SELF"))
					activity.getIntent().putExtra("comment", actionAPI.nickname);
				else
					activity.getIntent().putExtra("comment", nick);

				switchFragment(new CoreCommentReceivedFragment());
			}
		});

		viewHolder.transfer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				activity.getIntent().putExtra("nickname", nick);

				switchFragment(new SharePointsFragment());
			}
		});

		// Transfer is disabled for the user's own rows, whether named "SELF" or matching the own
		// nickname; equalsIgnoreCase is needed because nick has been re-capitalized.
		if (nick.equalsIgnoreCase("SELF")
				|| nick.equalsIgnoreCase(actionAPI.nickname)) {

			viewHolder.transfer.setEnabled(false);
			if (Build.VERSION.SDK_INT > 10) {
				viewHolder.transfer.setAlpha(0.5f);
			}
		} else {

			viewHolder.transfer.setEnabled(true);
			if (Build.VERSION.SDK_INT > 10) {
				viewHolder.transfer.setAlpha(1f);
			}
		}



		final TextView poke_nickname = viewHolder.nickname;
		// Taken after the null subscriber number was replaced with "", so QuickPoke never receives
		// null here.
		final String poke_msisdn = data_details.getSub();

		viewHolder.thumb_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuickPoke quickPoke = new QuickPoke(activity, poke_nickname,
						poke_msisdn);
				quickPoke.show();
			}
		});

		// The image is loaded through the shared AQuery, and tapping it opens
		// FullImageViewActivity with the URL. Without an image both views are hidden, so a
		// recycled row does not keep an earlier picture.
		if (kast.getImage() != null) {

			MainApplication.getAquery().id(viewHolder.mlstatus_image)
					.image(kast.getImage());

			final String image_url = kast.getImage();
			viewHolder.mlstatus_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							MainApplication.applicationActivity,
							FullImageViewActivity.class);
					intent.putExtra("image", image_url);
					MainApplication.applicationActivity.startActivity(intent);
				}
			});
			viewHolder.mlstatus_image.setVisibility(View.VISIBLE);
			viewHolder.mlstatus_image_layout.setVisibility(View.VISIBLE);
		} else{
			viewHolder.mlstatus_image.setVisibility(View.GONE);
			viewHolder.mlstatus_image_layout.setVisibility(View.GONE);
		}


		return vi;
	}

	/**
	 * A null activity returns at once. "HomeFragent" sends the fragment to a HomeActivity and any
	 * other value to a HomeActivitywithoutTabLayout, with tag "50"; if the activity is not of the
	 * expected type, nothing happens.
	 */
	private void switchFragment(Fragment fragment) {
		if (activity == null)
			return;

		if (RequestType.equals("HomeFragent")){

			if (activity instanceof HomeActivity) {
				((HomeActivity) activity).switchContent(fragment, "50");
			}
		} else {

			if (activity instanceof HomeActivitywithoutTabLayout) {
				((HomeActivitywithoutTabLayout) activity).switchContent(fragment, "50");
			}
		}

	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolderItem {
		TextView nickname;
		LinkEnabledTextView mlstatus;
		TextView timestamp;
		RelativeLayout rekast;
		RelativeLayout kom;
		ImageButton like_butt;
		RelativeLayout mlstatus_top;
		ImageView mlstatus_image;

		ImageView thumb_image;
		ImageView statusid;
		RelativeLayout transfer;
		RelativeLayout mlstatus_bottom;
		RelativeLayout mlstatus_container;
		RelativeLayout mlstatus_image_layout;
	}
}
