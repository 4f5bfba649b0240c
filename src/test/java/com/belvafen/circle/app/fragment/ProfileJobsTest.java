/*
 * Robolectric tests that drive the profile, follow, block and nickname-search screens from a
 * signed-in home and check both what the screens show and what the harness's server then holds.
 * Each test creates users with AppHarness.user, seeds server state through call, signs in and
 * launches, then clicks views and polls with waitFor until the asynchronous replies land. The user
 * arrays are read as msisdn at index 0 and nickname at index 1, and index 2 feeds the session key.
 * Shared state includes MainApplication's account and database, the default Realm and the latest
 * dialog or popup Robolectric recorded, so a click that opens a dialog must come before reading
 * it.
 */
package com.belvafen.circle.app.fragment;

import static com.belvafen.circle.host.AppHarness.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.adapter.FollowRealmAdapter;
import com.belvafen.circle.app.api.BlockUsersApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.imageCrop.CropImage;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.host.AppHarness;
import com.belvafen.circle.view.ActionView;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * The profile, follow, block and contacts jobs, from the launcher with signed-up users, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	// ------------------------------------------------------------------ 1. own profile

	@Test
	public void ownProfileShowsTheServerAccountAndSetsPresence() throws Exception {
		// The fan's sendFren makes them a follower of me, which is why the follower counter is
		// later expected to read "1".
		String[] me = AppHarness.user("pa"), fan = AppHarness.user("pf");
		call(me, "op", "setUserInfo", "name", "Ann Lee", "gender", "F", "birthday", "1990-05-17");
		call(me, "op", "performAction", "action", "kast", "message", "Hello circle");
		call(fan, "op", "sendFren", "nickname", me[1]);
		new PreferencesWrapper(RuntimeEnvironment.getApplication()).setPreferenceStringValue(GlobalVar.OPERATOR, "celcom");
		// Sign-in must happen before launch so the launcher routes straight to the home instead of
		// the sign-up flow.
		FragmentActivity home = signedInHome(me);
		UserProfileFragment profile = (UserProfileFragment) AppHarness.menu(home, R.string.menu_my_profile);
		// the server's account and status list, after the refresh on resume
		ListView statuses = (ListView) profile.getView().findViewById(R.id.profile_listview);
		// The list fills only after the refresh that runs on resume answers, so polling is needed
		// before reading the texts.
		waitFor(() -> statuses.getAdapter().getCount() == 2, 5000);
		String texts = AppHarness.texts(home);
		assertTrue(texts, texts.contains("Ann Lee") && texts.contains("Hello circle") && texts.contains(me[1]));
		assertEquals("1", text(profile, R.id.user_profile_follower_number));
		// presence: the status row's dialog sends the mode, with the session key
		profile.getView().findViewById(R.id.profile_statusid_layout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The status change is posted in the background, so the server is read only after the main
		// looper has run for a while.
		AppHarness.settle(800);
		// Pressing the negative button in the presence dialog stores status "0" on the server.
		assertEquals("0", info(me).getString("status_id"));
		// the links: followers, the store and the ranking
		View followers = profile.getView().findViewById(R.id.user_profile_follower_layout),
				points = profile.getView().findViewById(R.id.profile_point_layout),
				rank = profile.getView().findViewById(R.id.profile_rank_layout);
		// Each link replaces the home's content fragment, so the short settle lets the transaction
		// commit before content(home) is checked.
		followers.performClick();
		AppHarness.settle(300);
		assertTrue(content(home) instanceof OthersFollowerListFragment);
		points.performClick();
		AppHarness.settle(300);
		assertTrue(content(home) instanceof BuyPointsFragment);
		rank.performClick();
		AppHarness.settle(300);
		assertTrue(content(home) instanceof RankingFragment);
	}

	// ------------------------------------------------------------------ 2. edit profile, photo and banner

	@Test
	public void editProfileSavesTheFormThenUploadsTheCroppedCameraPhoto() throws Exception {
		// Only the form fields and the photo change here; the server starts with the account as
		// the harness created it.
		String[] me = AppHarness.user("pe");
		FragmentActivity home = signedInHome(me);
		UserProfileFragment profile = (UserProfileFragment) AppHarness.menu(home, R.string.menu_my_profile);
		profile.getView().findViewById(R.id.update_btn).performClick();
		AppHarness.settle(300);
		UpdateProfileFragment edit = (UpdateProfileFragment) content(home);
		((EditText) edit.getView().findViewById(R.id.full_name_edt)).setText("Bo Tan");
		((EditText) edit.getView().findViewById(R.id.birthday_edt)).setText("1991-02-03");
		// The male checkbox is what the server later reports as gender "M".
		edit.getView().findViewById(R.id.male_checkbox).performClick();
		// the photo menu's camera entry: the photo goes through the crop screen, and is uploaded once the form is saved
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		edit.getView().findViewById(R.id.edit_photo_layout).performClick();
		// The photo menu is a popup, so its entry is found by id in the popup's list rather than
		// by a view click.
		menuItem(R.id.take_photo);
		Intent camera = AppHarness.started(home, MediaStore.ACTION_IMAGE_CAPTURE);
		// the camera writes the photo where the app's FileProvider Uri points (external storage)
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The bytes go to the file named by the Uri's last path segment under external storage, so
		// that the app finds them at its output Uri after the camera returns.
		java.nio.file.Files.write(new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()).toPath(),
				bytes(jpeg(home, "camera.jpg")));
		// The camera result carries no data Intent because the photo was already written to
		// EXTRA_OUTPUT.
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = AppHarness.started(home, CropImage.class.getName());
		// The crop screen is built from the exact Intent the app started, then its OK button is
		// pressed and its result handed back to the home.
		Activity cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		button(cropper.getWindow().getDecorView(), string(R.string.ok)).performClick();
		Intent cropped = shadowOf(cropper).getResultIntent();
		shadowOf(home).receiveResult(crop, shadowOf(cropper).getResultCode(), cropped);
		// The cropped file, not the camera file, is what the app uploads, so the comparisons below
		// use its length and bytes.
		File photo = new File(CropImage.getActivityResult(cropped).getUri().getPath());
		edit.getView().findViewById(R.id.update_profile_btn).performClick();
		// Equal lengths are only the signal that the upload finished; the byte-for-byte check
		// follows once the form reply is also read.
		waitFor(() -> AppHarness.picture("size=L&nickname=" + me[1]).length == photo.length(), 5000);
		JSONObject info = info(me);
		assertEquals("Bo Tan", info.getString("name"));
		assertEquals("M", info.getString("gender"));
		assertEquals("1991-02-03", info.getString("birthday"));
		assertTrue(Arrays.equals(bytes(photo), AppHarness.picture("size=L&nickname=" + me[1])));
		AppHarness.settle(500);
		// After saving, the app returns to the profile and the cached account carries the new
		// name.
		assertTrue(content(home) instanceof UserProfileFragment);
		assertEquals("Bo Tan", MainApplication.getAccount().getName());
	}

	/**
	 * Checks that a gallery pick made from the banner dialog changes only the banner image on the
	 * server and leaves the large avatar untouched.
	 */
	@Test
	public void bannerPickIsUploadedAsTheBannerNotTheAvatar() throws Exception {
		String[] me = AppHarness.user("pb");
		FragmentActivity home = signedInHome(me);
		UserProfileFragment profile = (UserProfileFragment) AppHarness.menu(home, R.string.menu_my_profile);
		// The avatar is captured before anything changes so it can be compared at the end.
		byte[] avatar = AppHarness.picture("size=L&nickname=" + me[1]);
		// the Facebook photo button: its sign-in stand-in signs nobody in, so the profile stays as it is
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		profile.getView().findViewById(R.id.fb_btn).performClick();
		AppHarness.settle(100);
		// Identity comparison shows the button replaced no fragment.
		assertTrue(content(home) == profile);
		profile.getView().findViewById(R.id.user_profile_thumb_banner).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHarness.settle(100);
		File banner = jpeg(home, "banner.jpg");
		pick(home, banner);
		// The banner is fetched through its own path keyed by msisdn, while the avatar uses the
		// nickname query.
		waitFor(() -> Arrays.equals(bytes(banner), AppHarness.picture("../appapi/appbanner.php?msisdn=" + me[0])), 5000);
		assertTrue(Arrays.equals(avatar, AppHarness.picture("size=L&nickname=" + me[1])));
	}

	// ------------------------------------------------------------------ 3. friend profile

	@Test
	public void friendProfileFollowsAndUnfollows() throws Exception {
		// The friend needs a name on the server so the profile screen has text to wait for.
		String[] me = AppHarness.user("pm"), friend = AppHarness.user("pr");
		call(friend, "op", "setUserInfo", "name", "Cy Ong", "gender", "M");
		new PreferencesWrapper(RuntimeEnvironment.getApplication()).setPreferenceStringValue(GlobalVar.OPERATOR, "celcom");
		signedInHome(me);
		// The profile opens in its own host activity, as the lists open it, not inside the home.
		FragmentActivity profile = friendProfile(friend[1]);
		waitFor(profile, "Cy ong");
		Button follow = (Button) profile.findViewById(R.id.kfren_fren);
		assertEquals(string(R.string.follow), follow.getText().toString());
		follow.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The follow is confirmed by asking the server for my following list, not by reading the
		// button.
		waitFor(() -> following(me).contains(friend[1]), 10000);
		// opened again (the refetch sent along with the follow may be answered first), it offers to unfollow
		AppHarness.settle(500);
		// A fresh profile is built so its button reflects the server's new state; the earlier
		// settle lets any pending refetch finish first.
		profile = friendProfile(friend[1]);
		Button unfollow = (Button) profile.findViewById(R.id.kfren_fren);
		waitFor(() -> string(R.string.xfollow).equals(unfollow.getText().toString()), 10000);
		unfollow.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !following(me).contains(friend[1]), 10000);
		// the callback call, the quick poke on the picture, share points and kom
		profile.findViewById(R.id.call_icon).performClick();
		// The callback request is confirmed only through the toast the app shows once the server
		// replies.
		waitFor(() -> "Please answer the incoming call".equals(ShadowToast.getTextOfLatestToast()), 10000);
		profile.findViewById(R.id.thumbnail_fren).performClick();
		// Tapping the picture opens a dialog, which is dismissed so later getLatestDialog calls do
		// not pick it up.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		View share = profile.findViewById(R.id.kshare_fren), kom = profile.findViewById(R.id.kpopp_fren);
		share.performClick();
		AppHarness.settle(300);
		// Share points and kom replace the content of the profile host, so content is read from
		// that activity.
		assertTrue(content(profile) instanceof SharePointsFragment);
		kom.performClick();
		AppHarness.settle(300);
		assertTrue(content(profile) instanceof CoreCommentReceivedFragment);
	}

	// ------------------------------------------------------------------ 4. follower and following lists

	@Test
	public void ownListsShowTheSyncedFollowersAndFollowing() throws Exception {
		String[] me = AppHarness.user("pl"), fan = AppHarness.user("pn"), idol = AppHarness.user("pi");
		call(fan, "op", "sendFren", "nickname", me[1]);
		call(me, "op", "sendFren", "nickname", idol[1]);
		FragmentActivity home = signedInHome(me);
		UserProfileFragment profile = (UserProfileFragment) AppHarness.menu(home, R.string.menu_my_profile);
		View followers = profile.getView().findViewById(R.id.user_profile_follower_layout),
				following = profile.getView().findViewById(R.id.user_profile_following_layout);
		followers.performClick();
		AppHarness.settle(300);
		// List names are upper-cased before comparing with the harness nickname.
		assertEquals(fan[1], rows(home, 1).get(0).toUpperCase());
		// Opening a list also syncs it into the local database, which the row counts here confirm.
		assertEquals(1, MainApplication.database.getAllFollower().getCount());
		following.performClick();
		AppHarness.settle(300);
		assertEquals(idol[1], rows(home, 1).get(0).toUpperCase());
		assertEquals(1, MainApplication.database.getAllFollowing().getCount());
		// viewing their profiles stores them without taking them out of the lists (the forward picker reads these)
		loaded(friendProfile(fan[1]));
		FragmentActivity idolProfile = friendProfile(idol[1]);
		loaded(idolProfile);
		assertEquals(1, MainApplication.database.getAllFollower().getCount());
		assertEquals(1, MainApplication.database.getAllFollowing().getCount());
		// someone else's list comes straight from the server
		idolProfile.findViewById(R.id.others_profile_follower_layout).performClick();
		AppHarness.settle(300);
		assertEquals(me[1], rows(idolProfile, 1).get(0).toUpperCase());
	}

	/**
	 * Checks that the cached account never yields a wrong nickname to a reader while another
	 * thread keeps calling getAccount.
	 */
	@Test
	public void theAccountReadsWholeWhileAnotherThreadReloadsIt() throws Exception {
		String[] me = AppHarness.user("pw");
		AppHarness.signIn(me);
		// background tasks reload the account while the main thread reads it (the follower sync compares nicknames)
		Thread reloads = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				MainApplication.getAccount();
			}
		});
		reloads.start();
		try {
			// 2000 reads give the two threads many chances to overlap; every one must return my
			// nickname.
			for (int i = 0; i < 2000; i++) {
				assertTrue(me[1].equalsIgnoreCase(MainApplication.getAccount().getNickname()));
			}
		} finally {
			// Interrupting and joining in finally stops the thread even when an assertion fails,
			// so it cannot outlive the test.
			reloads.interrupt();
			reloads.join();
		}
	}

	/**
	 * Checks that an ActionView naming RandomFollowerList opens that screen, that a row's content
	 * area starts a profile host, and that tapping the row shows the profile in place.
	 */
	@Test
	public void serverFormOpensRandomUsersWhoseRowsOpenTheirProfile() throws Exception {
		String[] me = AppHarness.user("po");
		// A second user with the same prefix makes sure the server has someone other than me to
		// return.
		AppHarness.user("po");
		FragmentActivity home = signedInHome(me);
		// a server form (a kom with an action) opens a screen by its name, as ActionView does
		new ActionView("{\"lab\":\"Find people\",\"frg\":\"RandomFollowerList\",\"par\":\"{}\"}")
				.doPostAction(new JSONObject());
		AppHarness.settle(300);
		assertTrue(content(home) instanceof RandomFollowerListFragment);
		ListView list = (ListView) content(home).getView().findViewById(R.id.pull_refresh_list_kwho);
		waitFor(() -> list.getAdapter().getCount() > 0, 10000);
		String first = name(list, 0);
		// The random list must not offer the signed-in user.
		assertTrue(first, !first.equalsIgnoreCase(me[1]));
		list.getAdapter().getView(0, null, list).findViewById(R.id.mlstatus_content_top).performClick();
		// The content area starts a separate activity, read from the application's
		// started-activity queue.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HomeActivitywithoutTabLayout.class.getName(), opened.getComponent().getClassName());
		assertTrue(first.equalsIgnoreCase(opened.getStringExtra("nickname")));
		// a tap on the row itself opens the same profile in place
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHarness.settle(300);
		assertTrue(content(home) instanceof FrenProfileFragment);
		// The in-place profile reads its nickname from the home's Intent, which the row tap sets.
		assertTrue(first.equalsIgnoreCase(home.getIntent().getStringExtra("nickname")));
	}

	// ------------------------------------------------------------------ 5. nickname autocomplete

	@Test
	public void newKomSuggestsFollowedNicknamesAtOnceThenTheServersMatches() throws Exception {
		// Two users share the "pq" prefix but only the idol is followed, so the local and server
		// passes give different counts.
		String[] me = AppHarness.user("pu"), idol = AppHarness.user("pq"), other = AppHarness.user("pq");
		call(me, "op", "sendFren", "nickname", idol[1]);
		FragmentActivity home = signedInHome(me);
		// the following list stores the followed nicknames that the local pass reads
		UserProfileFragment profile = (UserProfileFragment) AppHarness.menu(home, R.string.menu_my_profile);
		profile.getView().findViewById(R.id.user_profile_following_layout).performClick();
		AppHarness.settle(300);
		// Waiting for the following list stores the followed nickname in the database that the
		// local suggestion pass reads.
		rows(home, 1);
		KomConversationListFragment inbox = (KomConversationListFragment) AppHarness.menu(home, R.string.menu_messages);
		inbox.getView().findViewById(R.id.others_contact_createnewkom_button).performClick();
		AppHarness.settle(300);
		SearchNStartKomFragment search = (SearchNStartKomFragment) content(home);
		ListView list = (ListView) search.getView().findViewById(R.id.who_nickname_listview);
		((EditText) search.getView().findViewById(R.id.insert_nickname)).setText("pq");
		// Right after typing, only the local pass has answered, giving one row: the followed idol.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(idol[1], name(list, 0).toUpperCase());
		waitFor(() -> list.getAdapter().getCount() == 2, 10000);
		// The server's reply adds the second match in an order not fixed here, so whichever row is
		// not the idol is compared with the other user.
		assertEquals(other[1], name(list, 0).equalsIgnoreCase(idol[1]) ? name(list, 1) : name(list, 0));
	}

	// ------------------------------------------------------------------ 6. block list over Realm

	/** No screen hosts the block list yet: the adapter and the API as a host would use them, in the home. */
	@Test
	public void blockListBlocksFiltersSelectsAndUnblocks() throws Exception {
		String[] me = AppHarness.user("pk"), one = AppHarness.user("pj"), two = AppHarness.user("ph");
		FragmentActivity home = signedInHome(me);
		// The API is used directly with the home as its context, as a host screen would.
		BlockUsersApi api = new BlockUsersApi(home);
		api.blockUser(one[1], null);
		api.blockUser(two[1], null);
		// Both blocks must reach the server before the list is refreshed, or the Realm rows would
		// be incomplete.
		waitFor(() -> blocked(me).contains(one[1]) && blocked(me).contains(two[1]), 10000);
		// A one-element array lets the listener change a flag that the anonymous class and lambda
		// can capture.
		boolean[] changed = new boolean[1];
		api.updateBlockList(new BlockUsersApi.OnListChangedListener() {
			public void onListChanged() {
				changed[0] = true;
			}

			public void networkError() {
			}
		});
		// updateBlockList writes the server's blocked users into Realm and then calls
		// onListChanged.
		waitFor(() -> changed[0], 10000);
		Realm realm = Realm.getDefaultInstance();
		ListView list = new ListView(home);
		// The adapter reads only Realm rows flagged as blocked, so it starts with the two blocked
		// users.
		FollowRealmAdapter adapter = new FollowRealmAdapter(realm.where(FollowDetails.class).equalTo("blocked", true)
				.findAll(), home, home, true, false);
		// With clickToUnBlock set, tapping a row's content asks to unblock instead of opening a
		// profile.
		adapter.clickToUnBlock = true;
		list.setAdapter(adapter);
		assertEquals(2, adapter.getCount());
		// The filter text lower-cases the first four characters and keeps the rest, and must still
		// narrow two rows to one.
		adapter.filter(two[1].substring(0, 4).toLowerCase() + two[1].substring(4));
		assertEquals(1, adapter.getCount());
		// multi-select keeps the choice on the Realm row
		adapter.getView(0, null, list).findViewById(R.id.mlstatus_checkBox).performClick();
		assertTrue(adapter.getItem(0).getSelection());
		boolean[] reloaded = new boolean[1];
		// The listener fires once the unblock finishes and the list reloads, which is what the
		// test waits on.
		adapter.setListViewChangedListener(() -> reloaded[0] = true);
		adapter.getView(0, null, list).findViewById(R.id.mlstatus_content_top).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> reloaded[0], 10000);
		assertTrue(!blocked(me).contains(two[1]) && blocked(me).contains(one[1]));
		// After the unblock, both the server list and Realm hold only the first user.
		assertEquals(1, realm.where(FollowDetails.class).equalTo("blocked", true).findAll().size());
	}

	// ------------------------------------------------------------------ helpers

	private static String blocked(String[] user) throws Exception {
		// The whole reply is turned into a string so callers can test for a nickname with
		// contains.
		return call(user, "op", "getBlockedUserInfoList").toString();
	}

	private static String name(ListView list, int i) {
		// Rows in these lists are FollowDetails, so the item is cast before reading the name.
		return ((com.belvafen.circle.app.db.FollowDetails) list.getAdapter().getItem(i)).getName();
	}

	/** Waits until the friend profile shows the details the server sent. */
	private static void loaded(FragmentActivity profile) throws Exception {
		// The details view becomes visible only after the server's answer is shown.
		waitFor(() -> profile.findViewById(R.id.profile_details).getVisibility() == View.VISIBLE, 10000);
	}

	/** The names in the list on screen, once it holds this many rows. */
	private static java.util.List<String> rows(FragmentActivity home, int count) throws Exception {
		// Both the own lists and the random list use this list id, so content(home) must be one of
		// those screens.
		ListView list = (ListView) content(home).getView().findViewById(R.id.pull_refresh_list_kwho);
		waitFor(() -> list.getAdapter().getCount() == count, 10000);
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < count; i++) {
			names.add(((com.belvafen.circle.app.db.FollowDetails) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/**
	 * Lets waitFor polls throw checked exceptions, which a plain BooleanSupplier could not.
	 */
	private interface Check {
		boolean ok() throws Exception;
	}

	private static String lkey(String[] user) {
		// The session key is user[2] followed by the msisdn.
		return user[2] + user[0];
	}

	private static JSONObject call(String[] user, String... kv) throws Exception {
		// Copies the pairs and appends lkey and msisdn, so "op","getUserInfo" becomes six entries
		// with the session key at index 3 and the msisdn at index 5.
		String[] all = Arrays.copyOf(kv, kv.length + 4);
		all[kv.length] = "lkey";
		all[kv.length + 1] = lkey(user);
		all[kv.length + 2] = "msisdn";
		all[kv.length + 3] = user[0];
		return AppHarness.post(all);
	}

	private static JSONObject info(String[] user) throws Exception {
		// Only the "data" object of the reply holds the account fields.
		return call(user, "op", "getUserInfo").getJSONObject("data");
	}

	private static String following(String[] user) throws Exception {
		// My following list, as a string, so a nickname can be found with contains.
		return call(user, "op", "getFollowingInfoList", "nickname", user[1]).toString();
	}

	private static FragmentActivity signedInHome(String[] user) throws Exception {
		AppHarness.signIn(user);
		Activity reached = AppHarness.launch();
		// The class name is the failure message, showing where the launcher stopped if it did not
		// reach the home.
		assertTrue(reached.getClass().getName(), reached instanceof com.belvafen.circle.app.activity.HomeActivity);
		return (FragmentActivity) reached;
	}

	/** The friend's profile as the lists open it: its own host with the nickname in the intent. */
	private static FragmentActivity friendProfile(String nickname) throws Exception {
		// The extras match what the lists put in: the nickname, an empty message and the following
		// flag.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivitywithoutTabLayout.class)
				.putExtra("nickname", nickname).putExtra("message", "").putExtra("following", true);
		// setup runs create, start and resume, so the profile starts loading before this returns.
		return Robolectric.buildActivity(HomeActivitywithoutTabLayout.class, intent).setup().get();
	}

	/** Answers the gallery picker the app started with the file's path, as GellaryImageLoadActivity does. */
	private static void pick(FragmentActivity home, File file) throws Exception {
		// The picker Intent is found by its class name, and the reply carries the absolute path
		// under "result".
		Intent started = AppHarness.started(home, "com.belvafen.circle.app.local_image_upload.GellaryImageLoadActivity");
		shadowOf(home).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result", file.getAbsolutePath()));
	}

	private static Button button(View v, String text) {
		// Depth-first search returning the first Button whose text matches exactly, or null if
		// none does.
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** Taps the entry with this id in the popup menu on screen. */
	private static void menuItem(int id) {
		// The popup's content view wraps its list, so the first ListView inside it is used.
		ListView list = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
				// No row view is passed; the click goes by position i with i as the id.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Reached only when no entry carries this id.
		throw new AssertionError("no menu item " + id);
	}

	private static ListView list(View v) {
		// Depth-first search returning the first ListView at or below v, or null.
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}


	private static String text(Fragment f, int id) {
		// The view with this id must be a TextView in the fragment's layout.
		return ((android.widget.TextView) f.getView().findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		// Resource strings come from the application so button texts compare with what the app
		// shows.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static File jpeg(Activity activity, String name) throws Exception {
		// Files go in the activity's cache dir, so each test writes its own images.
		File f = new File(activity.getCacheDir(), name);
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The fill colour comes from the name's hash, with the alpha byte forced to fully opaque
		// by the OR.
		b.eraseColor(name.hashCode() | 0xff000000);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A 40 by 30 bitmap saved as JPEG at quality 90 gives the upload real image bytes to
			// compare.
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static byte[] bytes(File f) throws Exception {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	private static void waitFor(Activity activity, String text) throws Exception {
		// Polls the activity's texts for up to five seconds, then asserts with the texts as the
		// message so a failure shows what was on screen.
		waitFor(() -> AppHarness.texts(activity).contains(text), 5000);
		assertTrue(AppHarness.texts(activity), AppHarness.texts(activity).contains(text));
	}

	private static void waitFor(Check check, long millis) throws Exception {
		// The deadline is wall-clock time, while settle advances the app's looper between checks.
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			// The check runs before the deadline test, so a condition already true passes even
			// with a zero timeout, while a false one fails once the deadline passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each 100 ms settle lets queued callbacks and replies run before the next check.
			AppHarness.settle(100);
		}
	}
}
