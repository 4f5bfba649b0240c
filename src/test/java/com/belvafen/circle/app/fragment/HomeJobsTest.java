/*
 * Each test creates fresh users with AppHarness.user and prepares the server through
 * AppHarness.post ops, signed with lkey(user). It then signs in, launches to HomeActivity and
 * drives the views by hand, calling AppHarness.settle between steps so the main looper runs the
 * queued work. Results are read in three places: the screens, the local tables behind
 * MainApplication.database, and either the server's queue for a user (takeMessages) or, after
 * AppHarness.offline(), the SMS caught by the SmsManager shadow. In every user array, element 0 is
 * sent as msisdn and element 1 as nickname, and lkey is element 2 followed by element 0.
 */
package com.belvafen.circle.app.fragment;

import static com.belvafen.circle.host.AppHarness.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.activity.MainActivity;
import com.belvafen.circle.app.adapter.StatusIDAdapter;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.intentfilter.KeepAliveMessageService;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.host.AppHarness;
import com.belvafen.circle.server.CircleServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * Home, kast (status posts) and poke, from the launcher with a signed-up user, against the server replacement. Other
 * users act on the server as their own phones would (its ops over HTTP).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Set before each test; read only through takeMessages, which returns what the server has
	 * queued for a given msisdn.
	 */
	private CircleServer server;

	@Before
	public void setUp() {
		server = AppHarness.server();
	}

	// ------------------------------------------------------------------ 1. dashboard

	@Test
	public void homeShowsOwnKastPresenceAndPoints() throws Exception {
		String[] me = AppHarness.user("hd");
		// The kast is posted before sign-in, so the home's first load already carries it as the
		// account's mlstatus.
		kast(me, "morning all");
		View home = homeView(signedInHome(me));
		assertEquals("Online", text(home, R.id.home_statusid));
		assertEquals("morning all", text(home, R.id.home_mlstatus));
		// A new account starts at 100 points; at that value the text stays black and point_alert
		// has no drawable.
		assertEquals("100", text(home, R.id.home_points));
		assertEquals(Color.BLACK, ((TextView) home.findViewById(R.id.home_points)).getCurrentTextColor());
		assertNull(((ImageView) home.findViewById(R.id.point_alert)).getDrawable());
	}

	@Test
	public void pointsUnderHundredShowRedWithTheAlert() throws Exception {
		String[] me = AppHarness.user("hp"), friend = AppHarness.user("hq");
		// Sharing 1 of the 100 starting points leaves 99, the first value under 100. An rcode of
		// "2" is the server's answer for success here, as in kast().
		assertEquals("2", AppHarness.post("op", "shareKoinz", "lkey", lkey(me), "msisdn", me[0], "nickname", friend[1], "amount", "1")
				.getString("rcode"));
		View home = homeView(signedInHome(me));
		assertEquals("99", text(home, R.id.home_points));
		assertEquals(Color.RED, ((TextView) home.findViewById(R.id.home_points)).getCurrentTextColor());
		assertNotNull(((ImageView) home.findViewById(R.id.point_alert)).getDrawable());
	}

	// ------------------------------------------------------------------ 2. feed

	@Test
	public void feedFetchesKastsReloadsRefreshesAndMarksThemRead() throws Exception {
		// friend's kast exists before launch, and sendFren makes me follow followed, so followed's
		// later kast reaches me as an incoming message.
		String[] me = AppHarness.user("hf"), friend = AppHarness.user("hg"), followed = AppHarness.user("hh");
		kast(friend, "hello from the feed");
		AppHarness.post("op", "sendFren", "lkey", lkey(me), "msisdn", me[0], "nickname", followed[1]);
		HomeActivity activity = signedInHome(me);
		ListView list = (ListView) homeView(activity).findViewById(R.id.pull_refresh_list);
		View row = row(list, "hello from the feed");
		// The feed keeps the nickname's first character and lowercases the rest, so a nickname
		// "ABC" shows as "Abc".
		assertEquals(friend[1].charAt(0) + friend[1].substring(1).toLowerCase(), text(row, R.id.mlstatus_from));
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_who_opt_mlstatus_butt).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_who_opt_kom_butt).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_who_opt_transfer_butt).getVisibility());

		// a kast of a followed user arrives (MT SMS) and the open list shows it
		kast(followed, "news for followers");
		// deliver hands the server's pending messages to me as incoming SMS; the 500 ms settle
		// lets the open list redraw before row() scans it.
		AppHarness.deliver(me);
		AppHarness.settle(500);
		assertNotNull(row(list, "news for followers"));
		// The kast that just arrived is stored with read 0, so at least one unread row exists.
		assertTrue(unreadKasts() > 0);

		// pull-to-refresh fetches the latest kasts again
		kast(friend, "a newer kast");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) homeView(activity).findViewById(R.id.pull_refresh_list_refresh_layout);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		AppHarness.settle(1000);
		assertNotNull(row(list, "a newer kast"));

		// Share points on a friend's row opens the share screen for the poster
		row(list, "a newer kast").findViewById(R.id.list_who_opt_transfer_butt).performClick();
		AppHarness.settle(300);
		assertTrue(content(activity) instanceof SharePointsFragment);
		// Compared ignoring case, because the share screen may hold the recased name shown in the
		// feed.
		assertTrue(friend[1].equalsIgnoreCase(text(content(activity).getView(), R.id.share_to)));

		// a new visit of Home marks the kasts read
		activity.switchContent(new HomeFragment(), "50");
		AppHarness.settle(500);
		assertEquals(0, unreadKasts());
	}

	@Test
	public void anEmptyServerFeedIsFetchedOnceNotInALoop() throws Exception {
		String[] me = AppHarness.user("he");
		// nobody this user can see has a kast
		JSONArray seen;
		// Every user whose kast getLatestBommList returns is blocked, and the loop repeats until
		// the answer is empty. This guarantees the server has nothing to show this user.
		do {
			seen = AppHarness.post("op", "getLatestBommList", "lkey", lkey(me), "msisdn", me[0]).getJSONObject("data")
					.getJSONArray("mlstatus_item");
			for (int i = 0; i < seen.length(); i++) {
				AppHarness.post("op", "blockUser", "lkey", lkey(me), "msisdn", me[0], "nickname",
						seen.getJSONObject(i).getString("nickname"));
			}
		} while (seen.length() > 0);
		View home = homeView(signedInHome(me));
		AppHarness.settle(1000);
		// An empty answer must end the loading: label and progress not visible, no refresh
		// spinner, zero rows. A fetch loop would leave one of these showing.
		assertNotEquals(View.VISIBLE, home.findViewById(R.id.homepage_loading_list_label).getVisibility());
		assertNotEquals(View.VISIBLE, home.findViewById(R.id.homepage_loading_list_progress).getVisibility());
		assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.pull_refresh_list_refresh_layout)).isRefreshing());
		assertEquals(0, ((ListView) home.findViewById(R.id.pull_refresh_list)).getAdapter().getCount());
	}

	// ------------------------------------------------------------------ 3. post a kast

	@Test
	public void postingAKastSendsItStoresItAndUpdatesTheAccount() throws Exception {
		String[] me = AppHarness.user("hk"), fan = AppHarness.user("hl");
		// fan follows me, which is where the "1 followers" in the sent toast comes from.
		AppHarness.post("op", "sendFren", "lkey", lkey(fan), "msisdn", fan[0], "nickname", me[1]);
		HomeActivity activity = signedInHome(me);
		Dialog dialog = kastDialog(activity);
		Button send = (Button) dialog.findViewById(R.id.mlstatus_button);
		// an empty text is refused
		assertFalse(send.isEnabled());
		// performClick calls the click listener even on a disabled button, so the empty-text check
		// inside the listener is reached and shows its toast.
		send.performClick();
		assertEquals("Please type a message", ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.status_text)).setText("my first kast");
		// "my first kast" is 13 characters against the 160 limit. Passing id 0 makes text() read
		// the count view itself.
		assertEquals("13/160", text(dialog.findViewById(R.id.status_text_count), 0));
		send.performClick();
		AppHarness.settle(500);
		assertFalse(dialog.isShowing());
		assertEquals("Kast sent 1 followers", ShadowToast.getTextOfLatestToast());
		// A follower receives the kast as "BOMM <nickname> <text>".
		assertTrue(server.takeMessages(fan[0]).contains("BOMM " + me[1] + " my first kast"));
		assertEquals(2, ownKastStatus("my first kast"));
		// Beyond the stored row, the account's own mlstatus now holds the sent text.
		assertEquals("my first kast", MainApplication.getAccount().getMlstatus());

		// the profile's kast screen, switched in as the profile does
		activity.switchContent(new MLStatusFragment(), "50");
		AppHarness.settle(300);
		View screen = content(activity).getView();
		((EditText) screen.findViewById(R.id.status_text)).setText("from my profile");
		// "from my profile" is 15 characters, so the counter reads 15/160.
		assertEquals("15/160", text(screen, R.id.status_text_count));
		screen.findViewById(R.id.mlstatus_button).performClick();
		AppHarness.settle(500);
		// Sending from the profile screen switches the content back to HomeFragment.
		assertTrue(content(activity) instanceof HomeFragment);
		assertTrue(server.takeMessages(fan[0]).contains("BOMM " + me[1] + " from my profile"));
	}

	@Test
	public void aKastGoesBySmsWhenTheServerIsUnreachable() throws Exception {
		HomeActivity activity = signedInHome(AppHarness.user("hs"));
		// Going offline after sign-in means only the send itself fails over; the launch has
		// already reached the server.
		AppHarness.offline();
		Dialog dialog = kastDialog(activity);
		((EditText) dialog.findViewById(R.id.status_text)).setText("by sms");
		dialog.findViewById(R.id.mlstatus_button).performClick();
		AppHarness.settle(1500);
		org.robolectric.shadows.ShadowSmsManager.DataMessageParams sms = shadowOf(SmsManager.getDefault())
				.getLastSentDataMessageParams();
		assertNotNull(sms);
		// With the server unreachable the kast goes as a data SMS to the short code kept in
		// preferences, with the shown text as its payload.
		assertEquals(".KAP MO kast by sms", new String(sms.getData()));
		assertEquals(new PreferencesWrapper(activity).getShortCode(), sms.getDestinationAddress());

		// the feed's refresh asks for the latest kasts by SMS
		activity.switchContent(new HomeFragment(), "50");
		AppHarness.settle(500);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) homeView(activity).findViewById(R.id.pull_refresh_list_refresh_layout);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		AppHarness.settle(1500);
		// A server request by SMS is ".K# " followed by the op's JSON, so substring(4) skips those
		// four characters and leaves the JSON.
		String request = new String(shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams().getData());
		assertTrue(request, request.startsWith(".K# "));
		assertEquals("getLatestBommList", new JSONObject(request.substring(4)).getString("op"));
	}

	// ------------------------------------------------------------------ 4. feed row actions

	@Test
	public void feedRowActionsOpenTheirScreens() throws Exception {
		String[] me = AppHarness.user("ha"), friend = AppHarness.user("hb");
		kast(friend, "see www.example.com");
		HomeActivity activity = signedInHome(me);
		ListView list = (ListView) homeView(activity).findViewById(R.id.pull_refresh_list);
		String shown = friend[1].charAt(0) + friend[1].substring(1).toLowerCase();

		// link: the address opens in the browser
		TextView body = (TextView) row(list, "see www.example.com").findViewById(R.id.mlstatus_description);
		Spanned spanned = (Spanned) body.getText();
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(body);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.example.com", browse.getDataString());

		// rekast: the dialog opens with the kast's text
		row(list, "see www.example.com").findViewById(R.id.list_who_opt_mlstatus_butt).performClick();
		AppHarness.settle(300);
		// The rekast dialog is a framework DialogFragment found by its tag. Its text is the kast's
		// text plus one trailing space, and cancel closes it so the next clicks reach the list
		// row.
		Dialog rekast = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("MLStatusFragmentDialog")).getDialog();
		assertEquals("see www.example.com ", text(rekast.findViewById(R.id.status_text), 0));
		rekast.findViewById(R.id.mlstatus_cancel).performClick();
		AppHarness.settle(300);

		// the poster's name opens their page
		row(list, "see www.example.com").findViewById(R.id.mlstatus_content_top).performClick();
		// This start is read from the application's shadow, not the activity's.
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HomeActivitywithoutTabLayout.class.getName(), page.getComponent().getClassName());
		assertEquals(shown, page.getStringExtra("nickname"));
		// The "message" extra is a serialized kast, and Kast parses it back so its body can be
		// compared.
		assertEquals("see www.example.com", new com.belvafen.circle.app.db.Kast(page.getStringExtra("message")).getBody());

		// the avatar pokes
		row(list, "see www.example.com").findViewById(R.id.mlstatus_profilepic).performClick();
		AppHarness.settle(300);
		// The avatar opens a poke dialog; a poke reaches the recipient as "DING: <sender>:
		// <text>".
		Dialog poke = ShadowDialog.getLatestDialog();
		((EditText) poke.findViewById(R.id.poppup_text)).setText("hi there");
		poke.findViewById(R.id.poppup_button).performClick();
		AppHarness.settle(500);
		assertTrue(server.takeMessages(friend[0]).contains("DING: " + me[1] + ": hi there"));

		// kom opens the chat with the poster
		row(list, "see www.example.com").findViewById(R.id.list_who_opt_kom_butt).performClick();
		AppHarness.settle(500);
		assertTrue(content(activity) instanceof CoreCommentReceivedFragment);
		// The chat is opened inside the same activity, and the intent's "comment" extra carries
		// the poster's shown name.
		assertEquals(shown, activity.getIntent().getStringExtra("comment"));
	}

	// ------------------------------------------------------------------ 5. poke

	@Test
	public void pokeWithASuggestedRecipientReachesTheServerAndIsStored() throws Exception {
		String[] me = AppHarness.user("hm"), friend = AppHarness.user("hn");
		kast(friend, "poke me");
		HomeActivity activity = signedInHome(me);
		homeView(activity).findViewById(R.id.home_poke_button_layout).performClick();
		AppHarness.settle(500);
		View poke = content(activity).getView();
		assertEquals("0/160", text(poke, R.id.status_text_count));
		((EditText) poke.findViewById(R.id.share_to)).setText(friend[1].substring(0, 3));
		AppHarness.settle(300);
		ListView suggestions = (ListView) poke.findViewById(R.id.poke_listview);
		row(suggestions, friend[1].toLowerCase()).findViewById(R.id.subscriber_layout).performClick();
		assertEquals(friend[1].toLowerCase(), text(poke, R.id.share_to));
		((EditText) poke.findViewById(R.id.poke_text)).setText("wake up");
		poke.findViewById(R.id.poke_button).performClick();
		AppHarness.settle(1000);
		assertTrue(server.takeMessages(friend[0]).contains("DING: " + me[1] + ": wake up"));
		assertTrue(content(activity) instanceof HomeFragment);
		// Sent pokes are stored from "SELF" with status 2, so this query finds the poke just sent.
		Cursor c = MainApplication.database.getMessageFromNicknameByStatus("SELF", 2);
		try {
			assertTrue(c.moveToFirst());
			assertEquals(Message.MESSAGE_TYPE_POKE, c.getInt(c.getColumnIndex(Message.FIELD_TYPE)));
			assertEquals("wake up", c.getString(c.getColumnIndex(Message.FIELD_BODY)));
		} finally {
			c.close();
		}
		// a poke the server refuses (no such user) is not marked as sent
		homeView(activity).findViewById(R.id.home_poke_button_layout).performClick();
		AppHarness.settle(500);
		poke = content(activity).getView();
		((EditText) poke.findViewById(R.id.share_to)).setText("nosuchuser");
		((EditText) poke.findViewById(R.id.poke_text)).setText("anyone");
		poke.findViewById(R.id.poke_button).performClick();
		AppHarness.settle(1000);
		c = MainApplication.database.getMessageFromNicknameByStatus("SELF", 2);
		try {
			// Still one row: the poke to "nosuchuser" is refused by the server, so no second row
			// reaches status 2.
			assertEquals(1, c.getCount());
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------ 6. received-kast viewer, presence picker

	@Test
	public void receivedKastViewerAndPresencePicker() throws Exception {
		String[] me = AppHarness.user("hr"), friend = AppHarness.user("ht");
		signedInHome(me);
		// the kast notification's intent (ResponseApi.setNotification, code 102)
		Intent notified = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("nickname", friend[1]).putExtra("message", "seen on the way").putExtra("fragment", 102);
		// The intent is built as the notification would build it. setup() runs the whole lifecycle
		// before the viewer is switched in.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, notified).setup().get();
		activity.switchContent(new MLStatusReceivedFragment(), "50");
		AppHarness.settle(300);
		View viewer = content(activity).getView();
		assertEquals("seen on the way", text(viewer, R.id.mlstatusR_text));
		assertEquals(friend[1], text(viewer, R.id.mlstatus_received_nickname));
		viewer.findViewById(R.id.mlstatusR_poke).performClick();
		AppHarness.settle(300);
		// Poke from the viewer opens the poke screen with the poster already in share_to.
		assertEquals(friend[1], text(content(activity).getView(), R.id.share_to));

		// the presence picker: Exclusive is set on the server and in the account
		ListView picker = new ListView(activity);
		// The adapter is built on its own, with a throwaway ListView as the parent. Position 2 is
		// the Exclusive row, and clicking its layout applies the choice.
		ListAdapter statuses = new StatusIDAdapter(activity);
		View exclusive = statuses.getView(2, null, picker);
		assertEquals("Exclusive", text(exclusive, R.id.statusid_label));
		exclusive.findViewById(R.id.statusid_layout).performClick();
		AppHarness.settle(1000);
		// After the pick, the server's getUserInfo reports "7" as status_id.
		assertEquals("7", AppHarness.post("op", "getUserInfo", "lkey", lkey(me), "msisdn", me[0]).getJSONObject("data")
				.getString("status_id"));
		activity.switchContent(new HomeFragment(), "50");
		AppHarness.settle(300);
		assertEquals("Exclusive", text(content(activity).getView(), R.id.home_statusid));
	}

	// ------------------------------------------------------------------ 7. retry of pending messages

	@Test
	public void aKastLeftPendingIsResentByTheKeepAliveAlarm() throws Exception {
		String[] me = AppHarness.user("hx"), fan = AppHarness.user("hy");
		AppHarness.post("op", "sendFren", "lkey", lkey(fan), "msisdn", fan[0], "nickname", me[1]);
		HomeActivity activity = signedInHome(me);
		AppHarness.offline();
		// too long for one SMS: kept for later
		String text = "a long kast " + new String(new char[120]).replace('\0', 'x');
		Dialog dialog = kastDialog(activity);
		((EditText) dialog.findViewById(R.id.status_text)).setText(text);
		dialog.findViewById(R.id.mlstatus_button).performClick();
		AppHarness.settle(1500);
		// The failed send leaves the own row at status 4, to be retried.
		assertEquals(4, ownKastStatus(text));

		// The server is asked for again before the alarm fires; the resend that follows is
		// expected to reach it.
		AppHarness.server();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm keepAlive = null;
		// Picks the alarm whose pending intent targets KeepAliveMessageService; if several match,
		// the last one wins. A null here would make fireAlarm fail.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
					.equals(KeepAliveMessageService.class.getName())) {
				keepAlive = a;
			}
		}
		alarms.fireAlarm(keepAlive);
		// Polls at most 30 times at 200 ms each, about 6 s, for the row to become sent.
		for (int i = 0; i < 30 && ownKastStatus(text) != 2; i++) {
			AppHarness.settle(200);
		}
		assertEquals(2, ownKastStatus(text));
		assertTrue(server.takeMessages(fan[0]).contains("BOMM " + me[1] + " " + text));
	}

	// ------------------------------------------------------------------ helpers

	private static String lkey(String[] user) {
		return user[2] + user[0];
	}

	private static void kast(String[] user, String text) throws Exception {
		// Posts a kast for the user straight on the server, failing the test unless rcode is "2".
		assertEquals("2", AppHarness.post("op", "performAction", "action", "kast", "lkey", lkey(user), "msisdn", user[0], "message", text)
				.getString("rcode"));
	}

	/** The user's account row as the sign-up stores it, then the app from its launcher: the home. */
	private static HomeActivity signedInHome(String[] user) throws Exception {
		// signIn stores the account row first, so the launcher ends on HomeActivity rather than on
		// sign-up; any other class fails here with its name.
		AppHarness.signIn(user);
		android.app.Activity reached = AppHarness.launch();
		assertTrue(reached.getClass().getName(), reached instanceof HomeActivity);
		return (HomeActivity) reached;
	}

	private static Dialog kastDialog(HomeActivity activity) throws Exception {
		// The kast button shows a DialogFragment through the framework fragment manager, not the
		// androidx one. It is looked up by tag and must be showing.
		homeView(activity).findViewById(R.id.home_kast_button_layout).performClick();
		AppHarness.settle(300);
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MLStatusFragmentDialog");
		assertTrue(f.getDialog().isShowing());
		return f.getDialog();
	}


	private static View homeView(HomeActivity activity) {
		// Throws ClassCastException if the current content is not the home fragment.
		return ((HomeFragment) content(activity)).getView();
	}

	private static String text(View parent, int id) {
		// An id of 0 means the given view is itself the TextView.
		return ((TextView) (id == 0 ? parent : parent.findViewById(id))).getText().toString();
	}

	/** The list's row showing this text (as the list draws it). */
	private static View row(ListView list, String shown) {
		// Each row is built fresh with a null convertView. The first row whose collected texts
		// contain the text is returned, and the AssertionError names the missing text.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (texts(row).contains(shown)) {
				return row;
			}
		}
		throw new AssertionError("no row with " + shown);
	}

	private static String texts(View v) {
		// Collects the texts depth-first, each TextView's text followed by a newline. Buttons and
		// EditTexts count as TextViews, and any other leaf view adds nothing.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder out = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** The status of the own kast row with this text (1 sending, 2 sent, 4 to retry). */
	private static int ownKastStatus(String text) {
		// Returns the status of the first "SELF" row whose body contains the text (not only equals
		// it), and -1 if there is none.
		Cursor c = MainApplication.database.getKastInbox();
		try {
			while (c.moveToNext()) {
				if ("SELF".equals(c.getString(c.getColumnIndex(Message.FIELD_FROM)))
						&& c.getString(c.getColumnIndex(Message.FIELD_BODY)).contains(text)) {
					return c.getInt(c.getColumnIndex(Message.FIELD_STATUS));
				}
			}
			return -1;
		} finally {
			c.close();
		}
	}

	private static int unreadKasts() {
		Cursor c = MainApplication.database.getKastInbox();
		int n = 0;
		try {
			while (c.moveToNext()) {
				// Counts every inbox row with read 0, own kasts included.
				n += c.getInt(c.getColumnIndex(Message.FIELD_READ)) == 0 ? 1 : 0;
			}
			return n;
		} finally {
			c.close();
		}
	}
}
