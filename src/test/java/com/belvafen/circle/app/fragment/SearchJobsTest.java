/*
 * Drives the app's search and discovery screens in Robolectric. Each test registers users through
 * AppHarness, signs one in and launches the home. It then works the views and waits for the
 * server's answers to show up as list rows, toasts, notifications or started activities. In each
 * user array, index 0 is sent as the msisdn and index 1 is the nickname; index 2 followed by index
 * 0 is sent as the lkey. The helpers find a row by nickname, read the recent-suggestion queries
 * from the content provider, and replay a notification's tap as an activity start.
 */
package com.belvafen.circle.app.fragment;

import static com.belvafen.circle.host.AppHarness.content;
import static com.belvafen.circle.host.AppHarness.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.activity.MainActivity;
import com.belvafen.circle.app.activity.SearchableActivity;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.host.AppHarness;
import com.belvafen.circle.view.ActionView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * The search and discover jobs (nickname search, new kom by search, discover, nearby, shake to discover, operator
 * domains and recipient suggestions), from the launcher with a signed-up user, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	@Before
	public void setUp() {
		// Calls AppHarness.server() before every test, ahead of any AppHarness.user or post call
		// in the test bodies.
		AppHarness.server();
	}

	// ------------------------------------------------------------------ 1. search by nickname

	@Test
	public void searchBoxListsServerMatchesSavesTheQueryAndOpensAProfile() throws Exception {
		// Both "xs" users match the query. Setting away offline lets the test check that the
		// search drops offline users while other still appears.
		String[] other = AppHarness.user("xs"), away = AppHarness.user("xs"), me = AppHarness.user("xa");
		AppHarness.post("op", "setUserMode", "mode", "offline", "lkey", away[2] + away[0], "msisdn", away[0]);
		FragmentActivity home = signedInHome(me);
		String query = "xs";
		// The second argument true submits the query as well as setting it. settle lets the
		// resulting fragment switch run before content(home) reads it.
		MainApplication.searchView.setQuery(query, true);
		AppHarness.settle(300);
		SearchFragment search = (SearchFragment) content(home);
		ListView list = (ListView) search.getView().findViewById(R.id.who_nickname_listview);
		// Polls until the server's results fill the adapter; row returns -1 until the nickname is
		// present.
		AppHarness.until(() -> row(list, other[1]) >= 0, 5000);
		// a user who is offline is left out
		assertEquals(-1, row(list, away[1]));
		// the query is kept for the search box's recent suggestions
		AppHarness.until(() -> recentQueries().contains(query), 5000);

		// a result opens the user's profile
		list.getAdapter().getView(row(list, other[1]), null, list).findViewById(R.id.mlstatus_content_top).performClick();
		// getNextStartedActivity takes the intent the row click recorded, so the profile target
		// and its "nickname" extra are checked without running that activity.
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HomeActivitywithoutTabLayout.class.getName(), profile.getComponent().getClassName());
		assertTrue(other[1].equalsIgnoreCase(profile.getStringExtra("nickname")));

		// an emptied field empties the list and disables the search button
		EditText field = (EditText) search.getView().findViewById(R.id.insert_nickname);
		// No settle or wait follows, so the list must be emptied and the button disabled within
		// the setText call itself.
		field.setText("");
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(search.getView().findViewById(R.id.button_kwho_nick).isEnabled());

		// the system search's ACTION_SEARCH reaches the same screen through SearchableActivity
		Intent system = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		// A new SearchableActivity gets the query in SearchManager.QUERY. The field is compared
		// with startsWith, so any text after the query still passes.
		FragmentActivity searchable = Robolectric.buildActivity(SearchableActivity.class, system).setup().get();
		AppHarness.settle(300);
		SearchFragment again = (SearchFragment) content(searchable);
		assertTrue(((EditText) again.getView().findViewById(R.id.insert_nickname)).getText().toString().startsWith(query));
	}

	// ------------------------------------------------------------------ 2. start a kom by search

	@Test
	public void newKomSearchesTheServerOnNextAndARowStartsTheChat() throws Exception {
		String[] peer = AppHarness.user("kp"), me = AppHarness.user("kq");
		FragmentActivity home = signedInHome(me);
		KomConversationListFragment inbox = (KomConversationListFragment) menu(home, R.string.menu_messages);
		// The inbox's create button swaps in SearchNStartKomFragment; settle lets that switch
		// finish before the fields are looked up.
		inbox.getView().findViewById(R.id.others_contact_createnewkom_button).performClick();
		AppHarness.settle(300);
		SearchNStartKomFragment search = (SearchNStartKomFragment) content(home);
		View next = search.getView().findViewById(R.id.button_kwho_nick);
		EditText field = (EditText) search.getView().findViewById(R.id.insert_nickname);
		ListView list = (ListView) search.getView().findViewById(R.id.who_nickname_listview);

		// Next with nothing typed asks for a nickname
		next.performClick();
		// The empty field is caught without the server: the toast is read straight after the
		// click, with no wait.
		assertEquals(home.getString(R.string.insert_nickname_request), ShadowToast.getTextOfLatestToast());
		// a nickname nobody has: the server's answer is shown
		field.setText("zz" + Long.toString(System.nanoTime(), 36));
		next.performClick();
		AppHarness.until(() -> "nickname unknown".equals(ShadowToast.getTextOfLatestToast()), 5000);

		// The first eight characters of the peer's nickname are typed. This needs a nickname of at
		// least eight characters, or substring throws.
		field.setText(peer[1].substring(0, 8));
		next.performClick();
		AppHarness.until(() -> row(list, peer[1]) >= 0, 5000);
		list.getAdapter().getView(row(list, peer[1]), null, list).findViewById(R.id.mlstatus_content_top).performClick();
		AppHarness.settle(300);
		// The row click swaps in the chat fragment and stores the peer's nickname in the home
		// intent's "comment" extra, which is what the two asserts read.
		assertTrue(content(home) instanceof CoreCommentReceivedFragment);
		assertTrue(peer[1].equalsIgnoreCase(home.getIntent().getStringExtra("comment")));
	}

	// ------------------------------------------------------------------ 3. discover

	@Test
	public void discoverListsFeaturedUsersOfADomainToPokeOpenAndKom() throws Exception {
		// featured and me are on CELCOM while digi is on DIGI. The first list shows the signed-in
		// operator's domain, so it should hold featured and not digi.
		String[] featured = AppHarness.user("df", GlobalVar.CELCOM), digi = AppHarness.user("dj", GlobalVar.DIGI);
		String[] me = AppHarness.user("dg", GlobalVar.CELCOM);
		// The two-argument signedInHome writes the operator preference before launch.
		FragmentActivity home = signedInHome(me, GlobalVar.CELCOM);
		DiscoverFragmentNew2 discover = (DiscoverFragmentNew2) menu(home, R.string.menu_discover);
		ListView list = (ListView) discover.getView().findViewById(R.id.pull_refresh_list);
		// the own operator's domain first
		AppHarness.until(() -> row(list, featured[1]) >= 0, 5000);
		assertEquals(-1, row(list, digi[1]));

		// the avatar pokes the user
		View row = list.getAdapter().getView(row(list, featured[1]), null, list);
		row.findViewById(R.id.mlstatus_profilepic).performClick();
		// The avatar opens a dialog whose poppup_button sends the poke. Each poll appends what
		// takeMessages returns, so text taken on an earlier poll is still searched for "DING: "
		// plus my nickname.
		ShadowDialog.getLatestDialog().findViewById(R.id.poppup_button).performClick();
		StringBuilder sent = new StringBuilder();
		AppHarness.until(() -> sent.append(AppHarness.server().takeMessages(featured[0])).indexOf("DING: " + me[1]) >= 0, 5000);
		// the row opens the user's profile (follow is there)
		row.findViewById(R.id.mlstatus_content_top).performClick();
		// The same row's content area opens the profile activity; its intent carries the nickname.
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(featured[1].equalsIgnoreCase(profile.getStringExtra("nickname")));

		// the operators' domains: picking another fetches its users in place of the list
		Spinner domains = (Spinner) discover.getView().findViewById(R.id.homepage_choose_domain);
		// The spinner lists six domains. Position 1 is Digi, and its label, double space included,
		// is compared exactly.
		assertEquals(6, domains.getAdapter().getCount());
		View digiDomain = domains.getAdapter().getView(1, null, domains);
		assertEquals("Malaysia Digi  .dg", ((TextView) digiDomain.findViewById(R.id.domain_text)).getText().toString());
		// Selecting Digi triggers the fetch. The wait needs digi present and featured gone, which
		// shows the list was replaced rather than added to.
		domains.setSelection(1);
		AppHarness.until(() -> row(list, digi[1]) >= 0 && row(list, featured[1]) < 0, 5000);

		// kom opens the chat with the user
		list.getAdapter().getView(row(list, digi[1]), null, list).findViewById(R.id.list_who_opt_kom_butt).performClick();
		AppHarness.settle(300);
		assertTrue(content(home) instanceof CoreCommentReceivedFragment);
		assertTrue(digi[1].equalsIgnoreCase(home.getIntent().getStringExtra("comment")));

		// the deep link 110 opens Discover
		Intent link = new Intent(home, MainActivity.class).putExtra("fragment", 110);
		// A MainActivity started with the "fragment" extra 110 shows DiscoverFragmentNew2 as its
		// content.
		FragmentActivity opened = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		AppHarness.settle(300);
		assertTrue(content(opened) instanceof DiscoverFragmentNew2);
	}

	// ------------------------------------------------------------------ 4. nearby

	@Test
	public void nearbyListFromTheOperatorFindsAFriendAndFollows() throws Exception {
		String[] friend = AppHarness.user("nf"), me = AppHarness.user("nm");
		// the friend once shared a location in a kom: the server knows where the friend is
		AppHarness.post("op", "sendAppMessage", "lkey", friend[2] + friend[0], "msisdn", friend[0], "to", me[1], "type",
				"json", "message", "{\"latitude\":\"3.139\",\"longitude\":\"101.687\",\"UserLoc\":\"KLCC\"}");
		// The friend's JSON message with coordinates and a place label gives the server a location
		// for the friend. takeMessages then removes it from my queue, so it is not delivered into
		// the app later.
		AppHarness.server().takeMessages(me[0]);
		FragmentActivity home = signedInHome(me);
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first lets the wait below treat any notification as the one raised by the SMS.
		nm.cancelAll();

		// the operator's nearby list arrives by SMS; its notification opens the list
		AppHarness.sms(new PreferencesWrapper(home).getShortCode(), GlobalVar.MT_KCHEK_NEARBY + " " + friend[1]);
		// The SMS comes from the stored short code, and its body is MT_KCHEK_NEARBY plus the
		// friend's nickname; the notification it raises is then tapped.
		AppHarness.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000);
		FragmentActivity opened = tap(shadowOf(nm).getAllNotifications().get(0));
		NearbyFragment nearby = (NearbyFragment) content(opened);
		ListView list = (ListView) nearby.getView().findViewById(R.id.nearby_list);
		// Row 0 is the only nickname the SMS named.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(friend[1], ((TextView) row.findViewById(R.id.from)).getText().toString());

		// the avatar follows the friend once confirmed
		row.findViewById(R.id.list_followee_image).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The follow is checked on the server. getFollowingInfoList is polled until its JSON text
		// holds the friend's nickname as a "nickname" value.
		AppHarness.until(() -> AppHarness.post("op", "getFollowingInfoList", "lkey", me[2] + me[0], "msisdn", me[0]).toString()
				.contains("\"nickname\":\"" + friend[1] + "\""), 5000);

		// the row asks where the friend is: the screen closes and the answer comes by SMS
		nm.cancelAll();
		// The item click sends the where-is request and closes NearbyFragment; the first wait
		// checks that the content changed.
		list.performItemClick(row, 0, 0);
		AppHarness.until(() -> !(content(opened) instanceof NearbyFragment), 5000);
		// Each poll calls deliver(me) so my queued messages reach the app. The first notification
		// that appears has the friend's nickname at the start of its upper-cased title and the
		// earlier place label "KLCC" as its text.
		AppHarness.until(() -> {
			AppHarness.deliver(me);
			return !shadowOf(nm).getAllNotifications().isEmpty();
		}, 5000);
		Notification found = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(found.extras.getString(Notification.EXTRA_TITLE).toUpperCase().startsWith(friend[1]));
		assertEquals("KLCC", found.extras.getString(Notification.EXTRA_TEXT));
	}

	// ------------------------------------------------------------------ 5. shake to discover

	@Test
	public void shakeFindsAMatchAndShowsItsProfile() throws Exception {
		// Two other users exist, so the shake has someone besides me to match.
		AppHarness.user("sx");
		AppHarness.user("sy");
		String[] me = AppHarness.user("sz");
		FragmentActivity home = signedInHome(me);
		SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added to the shadow SensorManager before the shake screen opens, so
		// the fragment finds it when it registers.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// a server form names the screen
		new ActionView("{\"lab\":\"Shake\",\"frg\":\"ShakeToDiscover\",\"par\":\"{}\"}").doPostAction(new JSONObject());
		AppHarness.settle(300);
		ShakeToDiscoverFragment shake = (ShakeToDiscoverFragment) content(home);
		View profile = shake.getView().findViewById(R.id.mlstatus_container);
		// Before any shake, the profile card is hidden.
		assertEquals(View.GONE, profile.getVisibility());

		// One reading of 30 on the x axis, with 9.8 on z, is the shake. The card becomes visible
		// once a match arrives, and it must not be me.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 30f, 0f, 9.8f }).build());
		AppHarness.until(() -> profile.getVisibility() == View.VISIBLE, 5000);
		String nickname = ((TextView) shake.getView().findViewById(R.id.mlstatus_from)).getText().toString();
		assertFalse(nickname.isEmpty());
		assertFalse(nickname.equalsIgnoreCase(me[1]));
		// the cards are swiped away under the popup, which goes when one is left
		ListAdapter cards = ((ListView) shake.getView().findViewById(R.id.shake_discover_list_listview)).getAdapter();
		// popupWindow is a private field, so it is read by reflection. The wait ends when one card
		// is left and the popup no longer shows.
		PopupWindow popup = ReflectionHelpers.getField(shake, "popupWindow");
		AppHarness.until(() -> cards.getCount() == 1 && !popup.isShowing(), 5000);

		// the profile button opens the user's profile
		shake.getView().findViewById(R.id.profile_view_button).performClick();
		AppHarness.settle(300);
		// The profile button replaces the shake screen with FrenProfileFragment and puts the shown
		// nickname in the home intent.
		assertTrue(content(home) instanceof FrenProfileFragment);
		assertEquals(nickname, home.getIntent().getStringExtra("nickname"));
		// inside Home, its Share points and Kom open for that user
		View friend = content(home).getView();
		// friend keeps the profile's root view, so both buttons are clicked on that view even
		// after the content has changed.
		friend.findViewById(R.id.kshare_fren).performClick();
		AppHarness.settle(300);
		assertTrue(content(home) instanceof SharePointsFragment);
		assertEquals(nickname, ((TextView) content(home).getView().findViewById(R.id.share_to)).getText().toString());
		friend.findViewById(R.id.kpopp_fren).performClick();
		AppHarness.settle(300);
		assertTrue(content(home) instanceof CoreCommentReceivedFragment);
		// The chat for this user shows "You are connected with" plus the nickname as its
		// empty-list text.
		assertEquals("You are connected with " + nickname,
				((TextView) content(home).getView().findViewById(R.id.allconversation_nolist)).getText().toString());
	}


	// ------------------------------------------------------------------ 6. recipient suggestions

	@Test
	public void komRecipientSuggestionsFillTheFieldAndClose() throws Exception {
		String[] friend = AppHarness.user("rf"), me = AppHarness.user("rm");
		AppHarness.post("op", "performAction", "action", "kom", "nickname", me[1], "message", "hello",
				"lkey", friend[2] + friend[0], "msisdn", friend[0]);
		FragmentActivity home = signedInHome(me);
		AppHarness.deliver(me);
		DiscoverFragmentNew2 discover = (DiscoverFragmentNew2) menu(home, R.string.menu_discover);
		// The kom button on Discover opens the compose screen with its recipient field and
		// suggestion list.
		discover.getView().findViewById(R.id.home_kom_button_layout).performClick();
		AppHarness.settle(300);
		View kom = content(home).getView();
		EditText to = (EditText) kom.findViewById(R.id.comment_to);
		ListView suggestions = (ListView) kom.findViewById(R.id.comment_listview);
		// The first four characters narrow the suggestions to exactly one. The count is read
		// straight after setText, with no wait.
		to.setText(friend[1].substring(0, 4));
		assertEquals(1, suggestions.getAdapter().getCount());
		suggestions.getAdapter().getView(0, null, suggestions).findViewById(R.id.subscriber_layout).performClick();
		// Picking the row writes the nickname in lower case into the field and hides the
		// suggestion list.
		assertEquals(friend[1].toLowerCase(), to.getText().toString());
		assertEquals(View.GONE, suggestions.getVisibility());
	}

	// ------------------------------------------------------------------ helpers

	private static FragmentActivity signedInHome(String[] user) throws Exception {
		// Signs the user in through AppHarness and starts the app from its launcher; the result is
		// cast without checking which activity was reached.
		AppHarness.signIn(user);
		return (FragmentActivity) AppHarness.launch();
	}

	/** The home of a phone on this operator. */
	private static FragmentActivity signedInHome(String[] user, String operator) throws Exception {
		// The operator preference is written before launch, so the home and its screens start on
		// that operator.
		new PreferencesWrapper(RuntimeEnvironment.getApplication()).setPreferenceStringValue(GlobalVar.OPERATOR, operator);
		return signedInHome(user);
	}



	/** The position of the user's row in a list of FollowDetails, or -1. */
	private static int row(ListView list, String nickname) {
		// Scans every row, comparing nicknames without case. Each item is cast to FollowDetails,
		// so this suits only lists of that type.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (nickname.equalsIgnoreCase(((FollowDetails) list.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** The queries the recent-suggestions provider holds. */
	private static String recentQueries() {
		StringBuilder all = new StringBuilder();
		// Queries the suggestions path under the app's authority with no projection, filter or
		// sort. It joins the "query" column one value per line, and callers use contains on the
		// result.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + RuntimeEnvironment.getApplication().getString(R.string.authority) + "/suggestions"),
				null, null, null, null);
		try {
			while (c.moveToNext()) {
				all.append(c.getString(c.getColumnIndex("query"))).append('\n');
			}
		} finally {
			// The cursor is closed in finally even if a read throws.
			c.close();
		}
		return all.toString();
	}

	/** A tap on the notification: its activity started with its intent. */
	private static FragmentActivity tap(Notification n) throws Exception {
		// The notification's PendingIntent holds the intent it would fire. Building the activity
		// class that the intent names, with that intent, replays the tap without the system.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		FragmentActivity opened = (FragmentActivity) Robolectric
				.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get();
		AppHarness.settle(300);
		return opened;
	}
}
