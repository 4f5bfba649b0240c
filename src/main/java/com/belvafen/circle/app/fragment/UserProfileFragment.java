/*
 * Shows the signed-in user's own profile as a header above a list of their status posts, and lets
 * them change profile photo, banner, presence mode and birthday. onCreateView fills the header
 * from the fields ActionApi loads, wires click handlers that swap in other fragments, and attaches
 * the header and MlStatusAdapter to the list. On every resume, a short background delay leads to
 * updateProfileUI. That method asks UserApi to refresh the user, which answers through
 * onUpdateUserInfo and updateUI, and asks FollowApi to refresh status posts, which answers through
 * drawKast refilling mList. New pictures come from the camera, the gallery or a social login
 * download, pass through onActivityResult and the cropper, and end in UploadApi, whose completion
 * clears cached images and refetches the profile.
 */
package com.belvafen.circle.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.activity.PermissionActivity;
import com.belvafen.circle.app.adapter.MlStatusAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.MlStatusApi;
import com.belvafen.circle.app.api.OnUpdateUser;
import com.belvafen.circle.app.api.UploadApi;
import com.belvafen.circle.app.api.UserApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.imageCrop.CropImage;
import com.belvafen.circle.app.imageCrop.CropImageView;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.local_image_upload.GellaryImageLoadActivity;
import com.belvafen.circle.app.utils.DateUtils;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.view.CircleImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnUpdateUser so that UserApi, registered in getUserProfile, can report a finished
 * server refresh back through onUpdateUserInfo.
 */
public class UserProfileFragment extends Fragment implements OnUpdateUser {
	private UserProfile userprofile;
	private TextView name, nickname, gender, friends_num, following_num,
			follower_num, mlstatus_num, mlstatus, user_kast_nickname,
			user_kast_timestamp, points, rank_fren_text, statusID;
	private LinearLayout nameLayout, nicknameLayout, genderLayout,
			birthdayLayout, profile_rank_layout, profile_kast, pointLayout,
			following_layout, follower_layout, friends_layout, statusidLayout;

	private ImageView user_kast_thumb, thumb_banner, user_rank, statusID_img;
	private AQuery aq;
	/**
	 * Static so the static DatePickerFragment can read the stored birthday; it is assigned in
	 * onCreateView, so the date picker relies on a view having been created first.
	 */
	private static ActionApi actionAPI;
	private CircleImageView thumb;
	private RelativeLayout user_profile_thumb_sub_layout, mlstatusLayout;
	private WebURLApi WebURL;
	private MlStatusAdapter mlstatusAdapter;
	private PreferencesWrapper prefs;
	private UploadApi uploadfile;
	private Bitmap bitmap;
	/**
	 * Log tag passed to Logger.d for this screen's messages.
	 */
	private static String THIS_FILE = "Subscriber Profle Fragment";
	private ListView listView;
	private View headerView, primaryView;
	private ArrayList<FollowDetails> mList;
	private JSONObject json_data = null;
	private String msisdn;
	private Account account;
	/**
	 * Static so DatePickerFragment.onDateSet can write the chosen date; it points at the view from
	 * the most recent onCreateView.
	 */
	private static TextView birthday;
	private Dialog alertfullname;
	private AlertDialog alertgender;
	private ImageView gender_image;
	/**
	 * Set true in onActivityResult just before a gallery or cropped image is handed to
	 * UploadApi.uploadImage.
	 */
	public static boolean PICK_IMAGE_Image = false;
	private String uploadpath;
	public Uri cameraUri ;
	ProgressDialog mDialog;

	/**
	 * Camera output location chosen in showCameraApp; it stays null until then, and the
	 * CAMERA_CAPTURE branch of onActivityResult only crops when it is set.
	 */
	private Uri fileUri;

	public UserProfileFragment() {
	}

	/**
	 * Parses the argument as JSON and discards the result; a parse failure is only printed, so
	 * construction never fails because of it.
	 */
	public UserProfileFragment(String nickname) {
		try {
			new JSONObject(nickname);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	private Button fbBtn;
	CallbackManager callbackManager;
	private Button updateBtn;
	LoginButton loginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A builder with no detections enabled replaces the process-wide VM policy, so no VM-level
        // StrictMode checks are active after this fragment is created.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list is the root; the profile header is inflated separately below and added with
		// addHeaderView so it scrolls with the status posts.
		primaryView = inflater.inflate(R.layout.activity_profle, null, false);
		listView = (ListView) primaryView.findViewById(R.id.profile_listview);
		RelativeLayout comment_message_layout = (RelativeLayout) primaryView
				.findViewById(R.id.comment_message_layout);
		comment_message_layout.setVisibility(View.GONE);
		headerView = inflater.inflate(R.layout.activity_user_profile, null,
				false);
		// The SDK must be initialised before the CallbackManager is created and the LoginButton is
		// used; the same callbackManager receives activity results in onActivityResult.
		FacebookSdk.sdkInitialize(getContext());
		callbackManager = CallbackManager.Factory.create();
		fbBtn = headerView.findViewById(R.id.fb_btn);
		updateBtn = headerView.findViewById(R.id.update_btn);
		loginButton = (LoginButton)headerView.findViewById(R.id.facebook_Login_btn);
		// The login asks only for the basic public profile, which is enough for the id read in the
		// Graph callback below.
		loginButton.setReadPermissions(Arrays.asList("public_profile"));
		fbBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Storage access is asked first because DownloadPhotoTask writes the downloaded
				// picture to external storage; request code 12 is answered in
				// onRequestPermissionsResult, which clicks the login button when granted.
				if (ActivityCompat.checkSelfPermission(getActivity(),
						Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

					requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
							12);
				}
				else
				loginButton.performClick();
			}
		});
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Fragment f = new UpdateProfileFragment();
				Bundle b = new Bundle();
				MainApplication app = ((MainApplication)getActivity().getApplication());
				// The image URL is image_url followed by the upper-cased nickname; for nickname
				// "amy" it ends in "AMY", the same form used for the thumbnail below.
				b.putString("image_url",app.getWebURLApi().image_url+actionAPI.nickname.toUpperCase());
				f.setArguments(b);
				FragmentManager manager = getActivity().
						getSupportFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				// Replaces the shared content frame and adds the change to the back stack, so Back
				// returns to this profile.
				transaction.replace(R.id.content_frame, f);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		// A successful login triggers a Graph "me" request; its callback turns the user id into a
		// 250x250 picture URL and downloads it with DownloadPhotoTask. Cancel and error are
		// ignored.
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								Log.d("login_btn", response.toString());
								try {
									// Stored in the url field; a missing "id" key throws
									// JSONException, which is only printed, so no download starts.
									url = new URL("https://graph.facebook.com/" + object.getString("id") + "/picture?width=250&height=250");
									new DownloadPhotoTask().execute(url);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});

				// Requests only id and name; only the id is used to build the picture URL.
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name");
				request.setParameters(parameters);
				// Runs off the UI thread; onCompleted fires later, possibly after this view is
				// gone.
				request.executeAsync();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {

			}
		});

		// ActionApi must load the stored profile before any of its public fields (nickname, name,
		// counts, rank, birthday, statusid) are read further down this method.
		WebURL = new WebURLApi(getActivity());
		prefs = new PreferencesWrapper(getActivity());
		actionAPI = new ActionApi(getActivity());
		actionAPI.getUserProfile();
		account = new Account();
		// The Account loaded here supplies the nickname used by the upload-complete handler to
		// find cached image files.
		account.LoadProfileFromDB(getActivity());
		mList = new ArrayList<FollowDetails>();
		// The adapter keeps a reference to mList; drawKast refills that same list in place and
		// then notifies the adapter.
		mlstatusAdapter = new MlStatusAdapter(getActivity(), mList,
				"UserProfileFragment");

		getActivity()
				.setTitle(
						LocaleController.getString("my_profile_fragment_title",
								R.string.my_profile_fragment_title));

		userprofile = new UserProfile(getActivity());

		mlstatusLayout = (RelativeLayout) headerView
				.findViewById(R.id.layout_user_profile_bomm);
		// Opens the status list screen through switchFragment, which does nothing if the host
		// activity is not one of the two home activities.
		mlstatusLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment f = new MLStatusFragment();
				switchFragment(f);
			}
		});

		profile_kast = (LinearLayout) headerView
				.findViewById(R.id.profile_kast);

		statusidLayout = (LinearLayout) headerView.findViewById(R.id.profile_statusid_layout);
		statusidLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A local dialog that shadows the alertgender field. Each button sends the
				// lower-cased localized label through sendMode and updates the text and icon at
				// once, without waiting for any server reply, so the value sent depends on the
				// current locale.
				final AlertDialog alertgender = new AlertDialog.Builder(
						getActivity()).create();
				alertgender
						.setTitle(LocaleController.getString("user_changeusermode",
								R.string.user_changeusermode));

				alertgender.setButton(AlertDialog.BUTTON_NEGATIVE,
						LocaleController.getString("offline",
					R.string.offline),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								actionAPI.sendMode(LocaleController.getString("offline",
										R.string.offline).toLowerCase());
								statusID.setText(LocaleController.getString("offline",
										R.string.offline));
								statusID_img.setImageResource(R.drawable.offline);
							}
						});

				alertgender.setButton(AlertDialog.BUTTON_POSITIVE,
						LocaleController.getString("online",
					R.string.online),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								actionAPI.sendMode(LocaleController.getString("online",
										R.string.online).toLowerCase());
								statusID.setText(LocaleController.getString("online",
										R.string.online));
								statusID_img.setImageResource(R.drawable.online);
							}
						});

				alertgender.setButton(AlertDialog.BUTTON_NEUTRAL,
						LocaleController.getString("exclusive",
					R.string.exclusive),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								actionAPI.sendMode(LocaleController.getString("exclusive",
										R.string.exclusive).toLowerCase());
								statusID.setText(LocaleController.getString("exclusive",
										R.string.exclusive));
								statusID_img.setImageResource(R.drawable.exclusive);
							}
						});
				alertgender.show();
			}
		});

		pointLayout = (LinearLayout) headerView
				.findViewById(R.id.profile_point_layout);
		pointLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the stored operator equals one specific value, ignoring case, the store
				// fragment opens; every other operator gets the points purchase fragment.
				if (MainApplication.getPrefs().getOperator()
						.equalsIgnoreCase("umobile")) {
					Fragment f = new BuyStoreFragment();
					switchFragment(f);
				} else {
					Fragment f = new BuyPointsFragment();
					switchFragment(f);
				}
			}
		});

		nickname = (TextView) headerView.findViewById(R.id.user_nickname);
		nicknameLayout = (LinearLayout) headerView
				.findViewById(R.id.profile_nickname_layout);
		nicknameLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		// An empty nickname leaves whatever text the layout already shows.
		if (!actionAPI.nickname.equalsIgnoreCase("")) {
			nickname.setText(actionAPI.nickname);
		}

		name = (TextView) headerView.findViewById(R.id.user_name);
		nameLayout = (LinearLayout) headerView
				.findViewById(R.id.profile_name_layout);
		// A name that trims to the literal text "null", or is empty, shows the localized no-name
		// placeholder; for example " null " becomes the placeholder.
		if (actionAPI.name.trim().equalsIgnoreCase("null")) {
			name.setText(LocaleController.getString("user_noname", R.string.user_noname));
		}else if (!actionAPI.name.equalsIgnoreCase("")) {
			name.setText(actionAPI.name);
		} else {
			name.setText(LocaleController.getString("user_noname", R.string.user_noname));
		}

		genderLayout = (LinearLayout) headerView
				.findViewById(R.id.profile_gender_layout);

		following_layout = (LinearLayout) headerView
				.findViewById(R.id.user_profile_following_layout);
		follower_layout = (LinearLayout) headerView
				.findViewById(R.id.user_profile_follower_layout);
		friends_layout = (LinearLayout) headerView
				.findViewById(R.id.user_profile_friends_layout);

		following_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Puts the current account nickname into the host activity's Intent under
				// nickname_follow before switching to the following list.
				getActivity().getIntent().putExtra("nickname_follow",MainApplication.getAccount().getNickname());
				
				Fragment f = new OthersFollowingListFragment();
				switchFragment(f);
			}
		});

		follower_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same hand-off as the following list: the nickname goes into the host Intent
				// under nickname_follow before the follower list opens.
				getActivity().getIntent().putExtra("nickname_follow", MainApplication.getAccount().getNickname());
				Fragment f = new OthersFollowerListFragment();
				switchFragment(f);
			}
		});

		friends_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		mlstatus = (TextView) headerView.findViewById(R.id.user_profile_mlstatus);
		user_kast_nickname = (TextView) headerView
				.findViewById(R.id.user_profile_kast_nickname);
		user_kast_timestamp = (TextView) headerView
				.findViewById(R.id.user_profile_kast_timestamp);

		// The status block is filled only when a status exists. The time is parsed strictly as
		// yyyy-MM-dd HH:mm:ss; a value with month 13 throws ParseException, which is caught and
		// leaves the timestamp blank.
		if (!actionAPI.mlstatus.equalsIgnoreCase("")) {
			mlstatus.setText(actionAPI.mlstatus);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setLenient(false);
			Date lastdate = null;
			try {
				if (actionAPI.mlstatustime != null) {
					lastdate = sdf.parse(actionAPI.mlstatustime);
					user_kast_timestamp.setText(DateUtils.getTimeAgo(
							lastdate.getTime(), MainApplication.applicationContext));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			user_kast_nickname.setText(actionAPI.nickname);
		}
		thumb = (CircleImageView) headerView.findViewById(R.id.user_profile_thumb);
		thumb_banner = (ImageView) headerView.findViewById(R.id.user_profile_thumb_banner);
		String bannerUrl;
		try{
			// The banner comes from the web server keyed by msisdn. Memory and network caching are
			// both disabled, so every view creation fetches it again, and a failed load shows the
			// default cover drawable.
			bannerUrl=WebURL.webserver+"/appapi/appbanner.php?msisdn="+actionAPI.msisdn;
			Log.d("bannerUrl",bannerUrl);
			Picasso.with(getActivity())
					.load(bannerUrl)
					.memoryPolicy(MemoryPolicy.NO_CACHE)
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.error(R.drawable.myprofile_cover_background)
					.noFade()
					.into(thumb_banner);
		}catch(Exception e){
			e.printStackTrace();
		}

		
		user_profile_thumb_sub_layout = (RelativeLayout) headerView
				.findViewById(R.id.user_profile_thumb_sub_layout);
		user_kast_thumb = (ImageView) headerView
				.findViewById(R.id.user_profile_kast_thumb);

		aq = new AQuery(getActivity());

		// The profile image URL is image_url plus the upper-cased nickname, with a default
		// thumbnail chosen from msisdn and gender as fallback; the big image goes into the round
		// thumb via Picasso and the small one into the status thumb via AQuery.
		ImageApi imgapi=new ImageApi(getActivity());
		MainApplication app = ((MainApplication)getActivity().getApplication());
		imgapi.url(app.getWebURLApi().image_url+actionAPI.nickname.toUpperCase());
		imgapi.fallback(ImageApi.getDefaultUserThumbnail(actionAPI.msisdn, actionAPI.gender));

         Picasso.with(thumb.getContext())
				.load(imgapi.getBigImage(0).getUrl())
				.into(thumb);
		aq.id(user_kast_thumb).image(imgapi.getInstantSmallImage(0));

		// UploadApi receives all three image views so it can update them itself after an upload.
		uploadfile = new UploadApi(getActivity());
		uploadfile.setThumb(thumb);
		uploadfile.setThumb2(user_kast_thumb);
		uploadfile.setBannerthumb(thumb_banner);
		uploadfile.setOnUploadPhotoCompleteListener(new UploadApi.onUploadImageListener() {

			@Override
			public void onUploadComplete() {
				Logger.d(THIS_FILE, "on upload picture complete");
				// The background part clears AQuery's bitmap cache and deletes the cached
				// thumbnail and full image files for this nickname, so the next load fetches the
				// new picture. The UI-thread part refetches the profile and broadcasts "propic"
				// locally.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						BitmapAjaxCallback.clearCache();
						String urler = null;
						String img = null;
						try {
							MainApplication app = (MainApplication) MainApplication.applicationActivity
									.getApplication();
							urler = app.getWebURLApi().thumb_url
									+ account.nickname.toUpperCase();
							app = (MainApplication) MainApplication.applicationActivity
									.getApplication();

							img = app.getWebURLApi().image_url
									+ account.nickname.toUpperCase();
						} catch (Exception e) {
							Log.d("account_error",
									e.getMessage() + " " + account.nickname);
							e.printStackTrace();
						}

						// getCachedFile returns null when nothing is cached for the URL, so the
						// delete happens only when a file exists.
						if(MainApplication.getAquery().getCachedFile(urler) != null){
							MainApplication.getAquery().getCachedFile(urler).delete();
						}
						if(MainApplication.getAquery().getCachedFile(img) != null){
							MainApplication.getAquery().getCachedFile(img).delete();
						}
						
						Log.d("thumurl", urler);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						try {
							// The refetch answers through onUpdateUserInfo, which redraws the
							// header with the new picture.
							getUserProfile();

							LocalBroadcastManager.getInstance(getActivity())
									.sendBroadcast(new Intent("propic"));
						} catch (ParseException e) {
							Log.d("parse_error", e.getMessage());
							e.printStackTrace();
						} catch (JSONException e) {
							Log.d("json_error", e.getMessage());
							e.printStackTrace();
						}
					}
				}.execute();
			}
		});

		user_profile_thumb_sub_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog does not block, so ImageUpload is set before the user picks anything;
				// it tells the upload path whether the profile thumb or the banner is being
				// replaced.
				showImageDialog();
				GlobalVar.ImageUpload = "thumb";
			}
		});

		thumb_banner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same dialog as the profile thumb, but marks the banner as the upload target.
				showImageDialog();
				GlobalVar.ImageUpload = "thumb_banner";
			}
		});

		friends_num = (TextView) headerView
				.findViewById(R.id.user_profile_friends_num);
		// Each count is shown when present but enabled only when its number is above zero; "0" is
		// shown yet left disabled. Integer.valueOf throws NumberFormatException for non-numeric
		// text.
		if (actionAPI.friends_no != null) {
			friends_num.setText(actionAPI.friends_no);
			if (Integer.valueOf(actionAPI.friends_no) > 0) {
				friends_num.setEnabled(true);
			}
		}

		following_num = (TextView) headerView
				.findViewById(R.id.user_profile_following_num);
		if (actionAPI.following_no != null) {
			following_num.setText(actionAPI.following_no);

			if (Integer.valueOf(actionAPI.following_no) > 0) {
				following_num.setEnabled(true);
			}
		}

		follower_num = (TextView) headerView
				.findViewById(R.id.user_profile_follower_number);
		if (actionAPI.follower_no != null) {
			follower_num.setText(actionAPI.follower_no);

			if (Integer.valueOf(actionAPI.follower_no) > 0) {
				follower_num.setEnabled(true);
			}
		}

		mlstatus_num = (TextView) headerView
				.findViewById(R.id.user_profile_mlstatus_num);
		if (actionAPI.mlstatus_no != null) {
			mlstatus_num.setText(actionAPI.mlstatus_no);
		}

		points = (TextView) headerView.findViewById(R.id.profile_point);
		if (actionAPI.points != null) {

			points.setText(actionAPI.points);

		}

		profile_rank_layout = (LinearLayout) headerView
				.findViewById(R.id.profile_rank_layout);
		// Navigates to the ranking screen only when the operator matches one value exactly; this
		// comparison is case-sensitive, unlike the points layout above.
		profile_rank_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (prefs.getOperator().equals("celcom")){
					Fragment f = new RankingFragment();
					switchFragment(f);
				}

			}
		});

		rank_fren_text = (TextView) headerView
				.findViewById(R.id.rank_fren_text);

		user_rank = (ImageView) headerView
				.findViewById(R.id.user_profile_rank_image);

		// Rank "0" to "5" selects a matching drawable and a fixed label; any other value shows the
		// lowest-rank drawable with an empty label, and a null rank hides the whole rank row.
		// updateUI later replaces these labels with localized strings.
		if (actionAPI.rank != null) {

			if (actionAPI.rank.equalsIgnoreCase("5")) {

				user_rank.setImageResource(R.drawable.kolomaster_center);
				rank_fren_text.setText("Kolomaster");

			} else if (actionAPI.rank.equalsIgnoreCase("4")) {

				user_rank.setImageResource(R.drawable.kolonator_center);
				rank_fren_text.setText("Kolonator");

			} else if (actionAPI.rank.equalsIgnoreCase("3")) {

				user_rank.setImageResource(R.drawable.kolofreak_center);
				rank_fren_text.setText("Kolofreak");

			} else if (actionAPI.rank.equalsIgnoreCase("2")) {

				user_rank.setImageResource(R.drawable.kolozen_center);
				rank_fren_text.setText("Kolozen");

			} else if (actionAPI.rank.equalsIgnoreCase("1")) {

				user_rank.setImageResource(R.drawable.kolonist_center);
				rank_fren_text.setText("Kolonist");

			} else if (actionAPI.rank.equalsIgnoreCase("0")) {

				user_rank.setImageResource(R.drawable.kolonewbie_center);
				rank_fren_text.setText("Kolonewbie");

			} else {

				user_rank.setImageResource(R.drawable.kolonewbie_center);
				rank_fren_text.setText("");
			}

		} else {
			profile_rank_layout.setVisibility(View.GONE);
		}

		birthday = (TextView) headerView.findViewById(R.id.user_birthday);
		// A null birthday or the literal "null" leaves the view unchanged; anything else is
		// formatted by UserProfile.Birthday.
		if (actionAPI.birthday != null) {
			if (!actionAPI.birthday.equalsIgnoreCase("null")) {
				birthday.setText(userprofile.Birthday(actionAPI.birthday));
			}
		}

		birthdayLayout = (LinearLayout) headerView
				.findViewById(R.id.profile_birthday_layout);

		statusID = (TextView) headerView.findViewById(R.id.profile_statusid);
		statusID_img = (ImageView) headerView
				.findViewById(R.id.profile_statusid_icon);

		// StatusID maps the numeric id to a word, and the icon is chosen by comparing that word
		// with Online, Offline or Exclusive ignoring case; a word matching none leaves the icon as
		// laid out.
		if (actionAPI.statusid != null) {

			statusID.setText(userprofile.StatusID(Integer
					.valueOf(actionAPI.statusid)));

			if (userprofile.StatusID(Integer.valueOf(actionAPI.statusid))
					.equalsIgnoreCase("Online")) {
				statusID_img.setImageResource(R.drawable.online);
			}
			if (userprofile.StatusID(Integer.valueOf(actionAPI.statusid))
					.equalsIgnoreCase("Offline")) {
				statusID_img.setImageResource(R.drawable.offline);
			}
			if (userprofile.StatusID(Integer.valueOf(actionAPI.statusid))
					.equalsIgnoreCase("Exclusive")) {
				statusID_img.setImageResource(R.drawable.exclusive);
			}
		}

		gender = (TextView) headerView.findViewById(R.id.user_gender);
		if (actionAPI.gender != null) {
			gender.setText(actionAPI.gender);
		}
		// For every operator except one, the rank and status rows are hidden, overriding the
		// visibility set above.
		if (!prefs.getOperator().equalsIgnoreCase("celcom")){
			profile_rank_layout.setVisibility(View.GONE);
			statusidLayout.setVisibility(View.GONE);
		}

		// The header is added before the adapter is set, which older ListView versions require.
		listView.addHeaderView(headerView);

		listView.setAdapter(mlstatusAdapter);

		// Resets the upload target to the profile thumb after the view is built.
		GlobalVar.ImageUpload = "thumb";
		return primaryView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume, including the first one after onCreateView, schedules a refresh from the
		// server.
		new updateUITask().execute();
		listView.setAdapter(mlstatusAdapter);
	}

	/**
	 * Waits half a second on a background thread, then runs updateProfileUI on the UI thread; an
	 * interruption only shortens the wait.
	 */
	private class updateUITask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Thread.sleep(500);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			updateProfileUI();
		}

	}

	/**
	 * Called by UserApi after a server refresh; a false result leaves the current views as they
	 * are.
	 */
	@Override
	public void onUpdateUserInfo(Boolean result) {
		if (result) {
			Logger.d(THIS_FILE, "Update UI");
			updateUI();
		}
	}

	@Override
	public void onValidateUser(Boolean result) {

	}

	@Override
	public void onUpdateMLStatus(Boolean result) {

	}

	/**
	 * Starts two independent refreshes: getUserProfile updates the header through
	 * onUpdateUserInfo, and FollowApi updates status posts. Both the success and failure branches
	 * call drawKast, so the list is redrawn from whatever MlStatusApi holds at that point.
	 */
	public void updateProfileUI() {
		try {
			getUserProfile();
			FollowApi followApi = new FollowApi(MainApplication.getAccount().nickname);
			followApi.setListener(new OnUpdateUser() {

				@Override
				public void onUpdateUserInfo(Boolean Successful) {

				}

				@Override
				public void onValidateUser(Boolean Successful) {

				}

				@Override
				public void onUpdateMLStatus(Boolean Successful) {
					if (Successful) {

						try {
							Logger.d(THIS_FILE, "complete update mlstatus");
							drawKast();
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						try {
							Logger.d(THIS_FILE, "complete update mlstatus");
							drawKast();
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			followApi.updateUserMlStatus();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Offers Camera and Gallery. Camera runs a chain of permission checks before showCameraApp;
	 * Gallery opens the in-app picker with PICK_IMAGE_USER_PROFILE, whose result arrives in
	 * onActivityResult.
	 */
	private void showImageDialog() {

		AlertDialog alertImage = new AlertDialog(getActivity()) {
		};

		alertImage.setTitle("Select Your Photo");

		final DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int position) { //camera
               ((PermissionActivity)MainApplication.applicationActivity).setPermissionListener(new PermissionActivity.PermissionListener() {
				   @Override
				   public void onPermissionGranted(int reqCode) {
					   // camera granted -> ask for storage, storage granted -> open camera
					   if(reqCode == 2) {
						   ((PermissionActivity) MainApplication.applicationActivity).checkPermissions(
								   Manifest.permission.READ_EXTERNAL_STORAGE,9);
					   }else if(reqCode == 9){
						   showCameraApp();
					   }

					   }

				   @Override
				   public void onPermissionDenied(int reqCode) {

				   }

				   @Override
				   public void onPermissionPermanantDenied(int reqCode) {

				   }
			   });
               if(MainApplication.applicationActivity instanceof PermissionActivity)
					((PermissionActivity)MainApplication.applicationActivity).checkPermissions(
						  android.Manifest.permission.CAMERA,2);
			}
		};

		final DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int position) {
				Intent intent = new Intent(getActivity(), GellaryImageLoadActivity.class);
				intent.setType("android.intent.action.PICK");
				startActivityForResult(intent, UploadApi.PICK_IMAGE_USER_PROFILE);

			}
		};

		alertImage.setButton(AlertDialog.BUTTON_POSITIVE, "Camera",listener1);
		alertImage.setButton(AlertDialog.BUTTON_NEUTRAL, "Gallery",listener2);
		alertImage.show();
		
	}

	/**
	 * Builds a file name from a yyyyMMdd_HHmmss timestamp, so names differ for captures at least a
	 * second apart. From API 24 the file is shared through a FileProvider content URI with the
	 * app's authority; below that a file URI is used.
	 */
	private void showCameraApp() {

		try {

			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date(System.currentTimeMillis()));

			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(Environment.getExternalStorageDirectory(),"f_name"+timeStamp+".jpg");
			if(Build.VERSION.SDK_INT >= 24){
				fileUri = FileProvider.getUriForFile(getContext(), getResources().getString(R.string.file_provider_authority), file);
			} else {
				fileUri = Uri.fromFile(file);
			}
			// "output" is the key MediaStore.EXTRA_OUTPUT stands for, so the camera writes the
			// full image to fileUri, which UploadApi is also given.
			cameraIntent.putExtra("output", fileUri);
			uploadfile.setFileUri(fileUri);
			startActivityForResult(cameraIntent, UploadApi.CAMERA_CAPTURE);

		} catch (ActivityNotFoundException anfe) {
			// display an error message
			String errorMessage = "Whoops - your device doesn't support capturing images!";
			Toast toast = Toast.makeText(getActivity(), errorMessage,
					Toast.LENGTH_SHORT);
			toast.show();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("crush", String.valueOf(requestCode));
		// Every result goes to UploadApi and to the Facebook CallbackManager first, whatever its
		// request code; each of them picks out the codes it owns, and the branches below handle
		// PICK_IMAGE_USER_PROFILE, 203 and CAMERA_CAPTURE.
		uploadfile.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// A gallery pick marks the upload as cropped and passes the returned Intent straight to
		// uploadImage; a cancelled pick does nothing.
		if (requestCode == UploadApi.PICK_IMAGE_USER_PROFILE) {
			if (resultCode == Activity.RESULT_OK) {
				uploadfile.crop = true;
				PICK_IMAGE_Image = true;
				Log.d("result",data.getStringExtra("result"));
				uploadfile.uploadImage(data);

			}
		} else if(requestCode == 203){
			final CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				Uri resultUri = result.getUri();
				try {
					Log.d("resultUri",resultUri.toString());
					uploadfile.crop = true;
					PICK_IMAGE_Image = true;
					Intent intent=new Intent();
					intent.putExtra("result",resultUri.getPath());
					((Activity)getContext()).setResult(Activity.RESULT_OK,intent);
					uploadfile.uploadImage(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (requestCode == UploadApi.CAMERA_CAPTURE && resultCode == Activity.RESULT_OK && fileUri != null){
			Log.d("file_uri",fileUri.getPath());
			CropImage.activity(fileUri)
					.setFixAspectRatio(true)
					.setGuidelines(CropImageView.Guidelines.ON)
					.start(getContext(), this);
		}

	}

	/**
	 * Registers this fragment as the listener and asks the server for fresh user data; the answer
	 * arrives later in onUpdateUserInfo.
	 */
	private void getUserProfile() throws ParseException, JSONException {
		UserApi userApi = new UserApi();
		userApi.setListener(this);
		userApi.updateUserInfofromServer();
	}

	/**
	 * Redraws the header from MainApplication.account after reloading it, instead of from
	 * ActionApi. The profile image is refreshed past the cache and loaded through AQuery with a
	 * big default thumbnail as fallback.
	 */
	private void updateUI() {
			MainApplication.reloadAccount();
			userprofile = new UserProfile(getActivity());
			ImageApi imgapi = new ImageApi(MainApplication.applicationContext);
		MainApplication app = ((MainApplication)MainApplication.applicationActivity.getApplication());
			imgapi.url(app.getWebURLApi().image_url+MainApplication.account.nickname.toUpperCase());
			app = ((MainApplication)MainApplication.applicationActivity.getApplication());
		Log.d("user_pic",app.getWebURLApi().image_url+MainApplication.account.nickname.toUpperCase());
			imgapi.fallback(ImageApi.getBigThumbnail(MainApplication.account.msisdn.toString(),MainApplication.account.gender.toString()));	
		imgapi.refresh(true);
		aq.id(thumb).image(imgapi.getInstantBigImage(0));

		mlstatus_num.setText(MainApplication.account.mlstatus_no);

		// Only the literal "null" is replaced by the placeholder here; an empty name is shown as
		// empty.
		if (MainApplication.account.name.equalsIgnoreCase("null")) {

			name.setText(LocaleController.getString("user_noname", R.string.user_noname));
		} else {
			name.setText(MainApplication.account.name.toString());
		}

		if (!MainApplication.account.nickname.equalsIgnoreCase("null")) {
			nickname.setText(MainApplication.account.nickname);
		}
		follower_num.setText(MainApplication.account.follower_no);

		// Unlike onCreateView, the counts here also toggle whether each layout is clickable: above
		// zero enables the click, zero or less disables it. A count that was enabled earlier is
		// not disabled again.
		if (Integer.valueOf(MainApplication.account.follower_no) > 0) {
			follower_num.setEnabled(true);
			follower_layout.setClickable(true);
		} else {
			follower_layout.setClickable(false);
		}

		following_num.setText(MainApplication.account.following_no);

		if (Integer.valueOf(MainApplication.account.following_no) > 0) {
			following_num.setEnabled(true);
			following_layout.setClickable(true);
		} else {
			following_layout.setClickable(false);
		}
		friends_num.setText(MainApplication.account.friends_no);
		if (Integer.valueOf(MainApplication.account.friends_no) > 0) {
			friends_num.setEnabled(true);
			friends_layout.setClickable(true);
		} else {
			friends_layout.setClickable(false);
		}

		points.setText(MainApplication.account.points);
		if (MainApplication.account.rank != null) {

			if (MainApplication.account.rank.equalsIgnoreCase("5")) {

				user_rank.setImageResource(R.drawable.kolomaster_center);
				rank_fren_text.setText(LocaleController.getString("kolomaster",
						R.string.kolomaster));

			} else if (MainApplication.account.rank.equalsIgnoreCase("4")) {

				user_rank.setImageResource(R.drawable.kolonator_center);
				rank_fren_text.setText(LocaleController.getString("kolonator",
						R.string.kolonator));

			} else if (MainApplication.account.rank.equalsIgnoreCase("3")) {

				user_rank.setImageResource(R.drawable.kolofreak_center);
				rank_fren_text.setText(LocaleController.getString("kolofreak",
						R.string.kolofreak));

			} else if (MainApplication.account.rank.equalsIgnoreCase("2")) {

				user_rank.setImageResource(R.drawable.kolozen_center);
				rank_fren_text.setText(LocaleController.getString("kolozen",
						R.string.kolozen));

			} else if (MainApplication.account.rank.equalsIgnoreCase("1")) {

				user_rank.setImageResource(R.drawable.kolonist_center);
				rank_fren_text.setText(LocaleController.getString("kolonist",
						R.string.kolonist));

			} else if (MainApplication.account.rank.equalsIgnoreCase("0")) {

				user_rank.setImageResource(R.drawable.kolonewbie_center);
				rank_fren_text.setText(LocaleController.getString(
						"kolonewbie", R.string.kolonewbie));

			} else {

				user_rank.setImageResource(R.drawable.kolonewbie_center);
				rank_fren_text.setText("");
			}

		} else {
			profile_rank_layout.setVisibility(View.GONE);
		}

		// Any time part after the first space is dropped before formatting, and the view is left
		// unchanged when the formatted value is the literal "null".
		String[] birthday_1 = MainApplication.account.birthday.split(" ");
		if (!userprofile.Birthday(birthday_1[0]).equalsIgnoreCase("null")) {
			birthday.setText(userprofile.Birthday(birthday_1[0]));
		}

		if (account.statusid != null) {

			statusID.setText(userprofile.StatusID(Integer
					.valueOf(MainApplication.account.statusid)));
			if (userprofile.StatusID(
					Integer.valueOf(MainApplication.account.statusid))
					.equalsIgnoreCase("Online")) {
				statusID_img.setImageResource(R.drawable.online);
			}
			if (userprofile.StatusID(
					Integer.valueOf(MainApplication.account.statusid))
					.equalsIgnoreCase("Offline")) {
				statusID_img.setImageResource(R.drawable.offline);
			}
			if (userprofile.StatusID(
					Integer.valueOf(MainApplication.account.statusid))
					.equalsIgnoreCase("Exclusive")) {
				statusID_img.setImageResource(R.drawable.exclusive);
			}
		}

		gender.setText(MainApplication.account.gender);

		mlstatus.setText(MainApplication.account.mlstatus);
		user_kast_nickname.setText(MainApplication.account.nickname);

		// Parsed strictly as yyyy-MM-dd HH:mm:ss; a ParseException leaves the previous timestamp
		// text in place.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setLenient(false);
		Date lastdate = null;

		try {
			lastdate = sdf.parse(MainApplication.account.mlstatustime);
			user_kast_timestamp
					.setText(DateUtils.getTimeAgo(lastdate.getTime(), MainApplication.applicationContext));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	/**
	 * Delegates to the host activity's switchContent with tag "50"; it is a no-op when detached or
	 * when the host is neither home activity.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof HomeActivity) {
			HomeActivity ma = (HomeActivity) getActivity();
			ma.switchContent(fragment, "50");

		} else if (getActivity() instanceof HomeActivitywithoutTabLayout) {
			HomeActivitywithoutTabLayout tfactivity = (HomeActivitywithoutTabLayout) getActivity();
			tfactivity.switchContent(fragment, "50");
		}
	}

	/**
	 * Ignores the view argument and opens the custom date dialog.
	 */
	public void showDatePickerDialog(View v) {
		showDialog();
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through its button. The picker starts at
	 * today unless a stored birthday exists; that value is split at the first space and then at
	 * "-" into year, month and day, and each part that is not the literal "null" overrides today's
	 * value.
	 */
	public void showDialog() {
		final Dialog dialog = new Dialog(getActivity());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog);
		final DatePicker dpResult = (DatePicker) dialog
				.findViewById(R.id.DateOfBirth);

		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (actionAPI.birthday != null) {
			if (!actionAPI.birthday.equalsIgnoreCase("null") && !actionAPI.birthday.trim().equalsIgnoreCase("")) {

				String[] birthday1 = actionAPI.birthday.split(" ");

				String[] birthday2 = birthday1[0].split("-");
				if (!birthday2[0].equalsIgnoreCase("null")) {
					year = Integer.valueOf(birthday2[0]);
				}
				if (!birthday2[1].equalsIgnoreCase("null")) {
					// Calendar and DatePicker months are zero-based, so a stored month "03"
					// becomes 2.
					month = Integer.valueOf(birthday2[1]) - 1;
				}
				if (!birthday2[2].equalsIgnoreCase("null")) {
					day = Integer.valueOf(birthday2[2]);
				}

			}
		}
		dpResult.init(year, month, day, null);
		Button btn = (Button) dialog.findViewById(R.id.btn_dialog);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final int day = dpResult.getDayOfMonth();
				final int month = dpResult.getMonth();
				final int year = dpResult.getYear();

				UserProfile userProfile = new UserProfile();

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				// The deprecated Date constructor takes the year minus 1900 and adds it back, so
				// picker year Y and zero-based month M format as Y-(M+1)-day; the same string is
				// shown and sent to the server through a new ActionApi.
				birthday.setText(userProfile.Birthday(df.format(new Date(
						year - 1900, month, day))));
				new ActionApi(getActivity()).setBirthday(df.format(new Date(year - 1900, month,
						day)));
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	/**
	 * Standalone dialog version of the same birthday editor; it reads and writes the outer static
	 * actionAPI and birthday, so it works only after a UserProfileFragment view has been created.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Same parsing as showDialog: split at the first space, then at "-", skipping parts
			// equal to "null" and converting the month to zero-based.
			if (actionAPI.birthday != null) {
				if (!actionAPI.birthday.equalsIgnoreCase("null") && !actionAPI.birthday.trim().equalsIgnoreCase("")) {
					String[] birthday1 = actionAPI.birthday.split(" ");
					String[] birthday2 = birthday1[0].split("-");
					if (!birthday2[0].equalsIgnoreCase("null")) {
						year = Integer.valueOf(birthday2[0]);
					}

					if (!birthday2[1].equalsIgnoreCase("null")) {
						month = Integer.valueOf(birthday2[1]) - 1;
					}
					if (!birthday2[2].equalsIgnoreCase("null")) {
						day = Integer.valueOf(birthday2[2]);
					}

				}
			}

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			UserProfile userProfile = new UserProfile();

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

			// Same conversion as showDialog: year minus 1900 for Date, formatted as yyyy-MM-dd,
			// shown and sent through a new ActionApi.
			birthday.setText(userProfile.Birthday(df.format(new Date(year
					- 1900, month, day))));
			new ActionApi(getActivity()).setBirthday(df.format(new Date(year - 1900, month, day)));
		}
	}

	/**
	 * Prefers the status list MlStatusApi holds and copies it into mList in place, keeping the
	 * adapter's reference. Otherwise it builds one profile-type entry from json_data; when neither
	 * source is available the list keeps its old contents, but the adapter is still notified.
	 */
	private void drawKast() throws ParseException, JSONException {

		MlStatusApi mlstatus = new MlStatusApi(
				MainApplication.applicationContext);
		ArrayList<FollowDetails> userMlStatus = mlstatus.getUserMlStatus();

		if (userMlStatus != null) {

			mList.clear();
			mList.addAll(userMlStatus);

		} else {
			// JSONObject.getString throws JSONException for a missing key instead of returning
			// null, so a missing field propagates to the caller, which prints it.
			if (json_data != null && json_data.getString("mlstatus") != null) {

				FollowDetails fd = new FollowDetails();
				fd.setName(json_data.getString("nickname"));
				fd.setDesc(json_data.getString("mlstatus"));
				fd.setTime(json_data.getString("timestamp"));
				fd.setSub(json_data.getString("msisdn"));
				fd.setMimetype("mlstatus/profile");

				mList.clear();
				mList.add(fd);
			}

		}
		mlstatusAdapter.notifyDataSetChanged();
	}

	/**
	 * Downloads the login picture into a fixed file at the external storage root, overwriting any
	 * earlier one, then returns a URI for it by API level; an IOException returns null.
	 */
	class DownloadPhotoTask extends AsyncTask<URL, Void, Uri> {

		@Override
		protected Uri doInBackground(URL... urls) {
			URL url = urls[0];
			InputStream is = null;
			OutputStream outputStream = null;
			try {
				URLConnection ucon = url.openConnection();
				ucon.connect();
				is = new BufferedInputStream(url.openStream(),
						8192);
				outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+"/fb_pro.jpg");
				byte data[] = new byte[1024];
				int count;
				while((count=is.read(data))!=-1){
					outputStream.write(data,0,count);
				}
				outputStream.flush();
				outputStream.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Closes whichever stream was opened; closing again after the normal path is a
				// no-op for these stream types.
				try {
					if (outputStream != null) outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(Build.VERSION.SDK_INT>=24)
			return FileProvider.getUriForFile(getActivity(),
					getResources().
							getString(R.string.file_provider_authority),
					new File(Environment.getExternalStorageDirectory()+"/fb_pro.jpg"));
			else
				return Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/fb_pro.jpg"));
		}

		@Override
		protected void onPostExecute(Uri result) {

			// Opens the cropper on the downloaded file; it is started with the context only,
			// unlike the camera path, which passes this fragment.
			CropImage.activity(result)
						.setFixAspectRatio(true)
						.setGuidelines(CropImageView.Guidelines.ON)
						.start(getContext());
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Only request code 12 is handled, and only the first result (read storage) is checked; a
		// grant resumes the login click, a refusal shows a toast.
		if(requestCode == 12){
			if(grantResults.length >0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				loginButton.performClick();
			} else {

				Toast.makeText(getContext(), "User didn't give permissions", Toast.LENGTH_SHORT).show();

			}
		}
	}
	/**
	 * Holds the picture URL built in the Graph callback before it is passed to DownloadPhotoTask.
	 */
	URL url;

	/**
	 * Replaces the content frame directly with back-stack entry, without the host-activity checks
	 * switchFragment makes.
	 */
	private void switchFragent(Fragment fragment) {
		FragmentManager manager = getActivity().
				getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.content_frame, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
