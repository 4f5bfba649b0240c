/*
 * Drives the app's background paths end to end under Robolectric, on a fresh user signed up on the
 * local server replacement and launched to the home screen. Each test then fires alarms,
 * connectivity or phone-state broadcasts, results of sent SMS, or incoming SMS PDUs built by
 * AppHarness. It reads the effects back from the shadows (scheduled alarms, broadcasts, started
 * services, notifications) and from the app's SQLite message table. One server per JVM is shared
 * by all tests, so each test makes its own users and restores any server setting it changes. Every
 * step that starts background work is followed by AppHarness.settle or until, which pump the main
 * looper until the work's results land.
 */
package com.belvafen.circle.app.intentfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.DownloadUpdateActivity;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.MainActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.GroupApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.services.CallerIdService;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.host.AppHarness;
import com.belvafen.circle.server.CircleServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background work from the launcher with a signed-up user, against the server replacement: the alarms, the
 * connectivity and phone receivers, outgoing SMS (Robolectric's SmsManager) and the server's MT SMS, each delivered
 * as the network would, an SMS_RECEIVED broadcast from the short code.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * The JVM-wide server from AppHarness; its MT queues and app versions outlive a single test.
	 */
	private CircleServer server;
	private Application app;

	@Before
	public void setUp() {
		// Besides returning the server, this rewrites the webserver preference and clears
		// MainApplication's cached URL, so it runs before any app call in each test.
		server = AppHarness.server();
		app = RuntimeEnvironment.getApplication();
		// Every test starts with a SIM reported ready, as on a phone with a card.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
	}

	// ------------------------------------------------------------------ 1. alarms

	@Test
	public void alarmsKeepPushAliveAndResendTheDeferredKom() throws Exception {
		// AppHarness.user returns {msisdn, nickname, mkey}; mkey followed by msisdn is the lkey
		// that server posts use.
		String[] friend = AppHarness.user("af");
		String[] me = AppHarness.user("am");
		Activity home = signedInHome(me);
		// Keyed by the receiver class each alarm starts; the intervals below are one minute, half
		// an hour and one day in milliseconds.
		Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
		assertEquals(60000L, alarms.get(GcmKeepAliveBroadcastReceiver.class.getName()).interval);
		assertEquals(1800000L, alarms.get(KeepAliveMessageService.class.getName()).interval);
		assertEquals(86400000L, alarms.get(GCMRegisterService.class.getName()).interval);
		// Each alarm's saved intent must resolve to exactly one manifest receiver, or it would
		// fire into nothing on a device.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.values()) {
			Intent alarm = shadowOf(a.operation).getSavedIntent();
			assertEquals(1, app.getPackageManager().queryBroadcastReceivers(alarm, 0).size());
		}

		// Cleared so that actions() below sees only what the keep-alive alarm broadcasts.
		shadowOf(app).clearBroadcastIntents();
		// Fires the PendingIntent directly instead of advancing the clock to the alarm's time.
		alarms.get(GcmKeepAliveBroadcastReceiver.class.getName()).operation.send();
		AppHarness.settle(100);
		assertTrue(actions().contains("com.google.android.intent.action.MCS_HEARTBEAT"));

		// in SMS mode a kom too long for one SMS waits for a data network (status 4)
		moMode(GlobalVar.MO_MODE_SMS_ONLY);
		// Fourteen copies of "long news " trimmed: 14 × 10 − 1 = 139 characters.
		String text = repeat("long news ", 14);
		new ActionApi(home).sendComment(friend[1], text, "text", "text/html");
		AppHarness.settle(300);
		// Row format is type|sender|receiver|groupid|status: the kom is stored from SELF to the
		// friend, with no group, at status 4.
		assertTrue(messages().toString(), messages().contains("2|SELF|" + friend[1] + "|0|4"));
		// back on data, the half-hourly alarm sends it
		moMode(GlobalVar.MO_MODE_HYBRID_ONLY);
		alarms.get(KeepAliveMessageService.class.getName()).operation.send();
		// The same row reaching status 2 shows it went out once data was back.
		AppHarness.until(() -> messages().contains("2|SELF|" + friend[1] + "|0|2"), 5000);
		// takeMessages drains the friend's MT queue; exactly one message is expected, in the
		// "POPP: sender: text" form.
		assertEquals("[POPP: " + me[1] + ": " + text + "]", server.takeMessages(friend[0]).toString());
		// The daily alarm is fired only to run its path; nothing is asserted on it.
		alarms.get(GCMRegisterService.class.getName()).operation.send();
		AppHarness.settle(100);
	}

	// ------------------------------------------------------------------ 2. connectivity and calls

	@Test
	public void losingDataSwitchesToSmsModeAndItsReturnRestartsTheAlarms() throws Exception {
		signedInHome(AppHarness.user("cn"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// All alarms are cancelled first, so the count of three after data returns shows that the
		// receiver set them again.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().values()) {
			am.cancel(a.operation);
		}

		// A null active network is what the app sees as no connection; the broadcast delivers the
		// change to the manifest receiver.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHarness.settle(100);
		assertTrue(actions().contains(GlobalVar.ACTION_NO_DATA_NETWORK));
		assertTrue(prefs.getBoolean(GlobalVar.SMS_MODE, false));
		// Losing data leaves no alarm scheduled.
		assertEquals(0, alarms().size());

		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHarness.settle(100);
		assertTrue(actions().contains(GlobalVar.ACTION_GOT_DATA_NETWORK));
		assertTrue(!prefs.getBoolean(GlobalVar.SMS_MODE, false));
		assertEquals(3, alarms().size());
	}

	@Test
	public void aRingingCallbackNumberShowsTheCallersNickname() throws Exception {
		String[] caller = AppHarness.user("cl");
		String[] me = AppHarness.user("cm");
		// The operator is stored before sign-in; the test expects the ringing number (a fixed
		// prefix before the caller's msisdn) to resolve to the caller's nickname under this
		// operator.
		new PreferencesWrapper(app).setPreferenceStringValue(GlobalVar.OPERATOR, GlobalVar.CELCOM);
		signedInHome(me);
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "025333" + caller[0]);
		app.sendBroadcast(ringing);
		// The lookup finishes off the main thread, so the test polls for up to five seconds; if no
		// service starts, started stays null and the next line fails the test.
		Intent started = null;
		long end = System.currentTimeMillis() + 5000;
		while (started == null && System.currentTimeMillis() < end) {
			AppHarness.settle(50);
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(CallerIdService.class.getName(), started.getComponent().getClassName());
		assertEquals(caller[1], started.getStringExtra("nickname"));
		// Robolectric records a started service without running it, so the test builds and starts
		// it by hand.
		Robolectric.buildService(CallerIdService.class, started).create().startCommand(0, 1);
		// The toast ends with the nickname's first character as is and the rest lowercased, e.g.
		// "CLX9Q" shows as "Clx9q".
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(caller[1].charAt(0) + caller[1].substring(1).toLowerCase()));

		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		// a call made from the phone is no ringing (the receiver reads no call state from it)
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, caller[0]));
		// The idle state, then the outgoing call, must stop the caller-id service.
		AppHarness.settle(50);
		assertEquals(CallerIdService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	// ------------------------------------------------------------------ 3. outgoing SMS

	@Test
	public void anSmsKomTakesItsStatusFromTheSendResult() throws Exception {
		String[] me = AppHarness.user("mo");
		Activity home = signedInHome(me);
		moMode(GlobalVar.MO_MODE_SMS_ONLY);
		// The shadow of the default SmsManager records each data message the app sends instead of
		// sending it.
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

		new ActionApi(home).sendComment("BUDDY", "hi by sms", "text", "text/html");
		// The kom leaves as a binary data SMS to the operator's short code on port 8091, the
		// payload being a fixed prefix, "kom", the recipient's nickname and the text.
		ShadowSmsManager.DataMessageParams sent = sms.getLastSentDataMessageParams();
		assertEquals(new PreferencesWrapper(app).getShortCode(), sent.getDestinationAddress());
		assertEquals(8091, sent.getDestinationPort());
		assertEquals(".KAP MO kom BUDDY hi by sms", new String(sent.getData(), StandardCharsets.UTF_8));
		// Sending the stored sent-intent with RESULT_OK stands for the radio's report; the row
		// then moves to status 2.
		sent.getSentIntent().send(Activity.RESULT_OK);
		AppHarness.settle(100);
		assertTrue(messages().toString(), messages().contains("2|SELF|BUDDY|0|2"));

		new ActionApi(home).sendComment("BUDDY", "no signal", "text", "text/html");
		// A no-service result leaves the row at status 4, the same waiting status as the deferred
		// kom in the alarm test.
		sms.getLastSentDataMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
		AppHarness.settle(100);
		assertTrue(messages().toString(), messages().contains("2|SELF|BUDDY|0|4"));
	}

	// ------------------------------------------------------------------ 4. incoming SMS

	@Test
	public void mtFromAFriendBecomeRowsNotificationsAndAChatLink() throws Exception {
		String[] friend = AppHarness.user("mf");
		String[] me = AppHarness.user("mt");
		signedInHome(me);
		// The friend's lkey, used to post actions as the friend.
		String fk = friend[2] + friend[0];
		// Friend requests go both ways before the friend acts; every action below is posted as the
		// friend and queued to my number.
		AppHarness.post("op", "sendFren", "lkey", me[2] + me[0], "msisdn", me[0], "nickname", friend[1]);
		AppHarness.post("op", "sendFren", "lkey", fk, "msisdn", friend[0], "nickname", me[1]);
		AppHarness.post("op", "performAction", "action", "poke", "lkey", fk, "msisdn", friend[0], "nickname", me[1],
				"message", "ping");
		AppHarness.post("op", "performAction", "action", "kast", "lkey", fk, "msisdn", friend[0], "message", "sunny");
		AppHarness.post("op", "shareKoinz", "lkey", fk, "msisdn", friend[0], "nickname", me[1], "amount", "5");
		AppHarness.post("op", "performAction", "action", "kom", "lkey", fk, "msisdn", friend[0], "nickname", me[1],
				"message", "hello");
		// Drains my MT queue and broadcasts each message as an SMS from the short code, cut into
		// 60-character PDUs.
		AppHarness.deliver(me);

		String from = "|" + friend[1] + "|SELF|0|2";
		// Each of the five action types must yield a row from the friend's nickname to SELF, with
		// no group, at status 2.
		for (int type : new int[] { Message.MESSAGE_TYPE_POKE, Message.MESSAGE_TYPE_COMMENT, Message.MESSAGE_TYPE_MLSTATUS,
				Message.MESSAGE_TYPE_FOLLOWING, Message.MESSAGE_TYPE_SHARE }) {
			assertTrue(type + " " + messages(), messages().contains(type + from));
		}
		// A kom row's body is JSON with the text under "bd"; body() takes the newest such row.
		assertEquals("hello", new JSONObject(body(Message.MESSAGE_TYPE_COMMENT, friend[1])).getString("bd"));
		// poke, kom, follow and points notices (the kast's is dismissed by the home's open feed)
		AppHarness.until(() -> notified().keySet().containsAll(Arrays.asList(100, 101, 105, 114)), 5000);
		// notified() keys tap intents by their "fragment" extra, so this is the notice that opens
		// the chat.
		Intent tap = notified().get(GlobalVar.comment_fragment);
		assertEquals(friend[1], tap.getStringExtra("nickname"));
		// follow keeps bringing up started activities until none starts for 500 ms, and returns
		// the last one.
		Activity chat = AppHarness.follow(Robolectric.buildActivity(MainActivity.class, tap).setup().get(), 500);
		assertTrue(AppHarness.texts(chat), AppHarness.texts(chat).contains("hello"));
	}

	@Test
	public void groupAndAppMtKeepTheirSenderKindAndGroup() throws Exception {
		String[] friend = AppHarness.user("gf");
		String[] me = AppHarness.user("gm");
		signedInHome(me);
		String fk = friend[2] + friend[0];
		// The friend opens a group named "Trip" with me in it; the server's reply carries the new
		// chat id.
		String chat = AppHarness.post("op", "openChatGroup", "lkey", fk, "msisdn", friend[0], "name", "Trip",
				"nickname[0]", me[1]).getJSONObject("data").getString("chat_id");
		// the group is new here: the app fetches its members, then keeps the event
		AppHarness.deliver(me);
		// The group's first event is stored from the friend to SELF, under the chat id, at status
		// 2.
		AppHarness.until(() -> messages().contains("2|" + friend[1] + "|SELF|" + chat + "|2"), 5000);
		String sticker = "{\"cp\":\"1\",\"pkg\":\"dandy\",\"id\":\"1\",\"type\":\"sticker/png\"}";
		AppHarness.post("op", "sendChatGroup", "lkey", fk, "msisdn", friend[0], "chat_id", chat, "message", "see you");
		AppHarness.post("op", "sendAppMessage", "lkey", fk, "msisdn", friend[0], "from", friend[1], "chat_id", chat,
				"type", "2", "message", new JSONObject().put(Message.MSG_CONTENT_KEY, sticker).toString());
		AppHarness.post("op", "setChatGroupName", "lkey", fk, "msisdn", friend[0], "chat_id", chat, "name", "Trip two");
		// a self-destructing kom, written from the friend's side
		String burn = new JSONObject().put("from", "SELF").put("to", me[1]).put("bd", "burn").put("dt", "10").toString();
		AppHarness.post("op", "sendAppMessage", "lkey", fk, "msisdn", friend[0], "from", friend[1], "to", me[1],
				"type", "2", "message", new JSONObject().put(Message.MSG_TEXT_KEY, burn).toString());
		AppHarness.deliver(me);

		// Group rows as "mime|body", oldest first; a plain group text is stored with mime "sms".
		List<String> group = bodies("groupid=" + chat);
		assertTrue(group.toString(), group.contains("sms|see you"));
		JSONObject got = json(group, "sticker/png");
		assertEquals(friend[1], got.getString("from"));
		assertEquals("dandy", got.getString("pkg"));
		// The rename is kept as a JSON row of type "name" with the new name under "oid".
		assertEquals("Trip two", json(group, "name").getString("oid"));
		GroupApi info = new GroupApi(app);
		// getGroupInfo fills groupName from what the app has stored, which must already be the new
		// name.
		info.getGroupInfo(chat);
		assertEquals("Trip two", info.groupName);
		JSONObject kom = new JSONObject(body(Message.MESSAGE_TYPE_COMMENT, friend[1]));
		assertEquals(friend[1], kom.getString("from"));
		assertEquals("10", kom.getString("dt"));
		// For notice 111 the "nickname" extra carries the chat id, not a person's nickname.
		AppHarness.until(() -> chat.equals(notified().containsKey(111) ? notified().get(111).getStringExtra("nickname") : null), 5000);

		// an unknown keyword, and a text from a number that is not the server's, leave no trace
		int rows = messages().size();
		// The row count must stay as it was after an unknown keyword from the short code and a
		// text from another number.
		AppHarness.sms(new PreferencesWrapper(app).getShortCode(), "ZZZ 1 2 3");
		AppHarness.sms("60123456789", "POPP: " + friend[1] + ": not the server");
		assertEquals(rows, messages().size());
	}

	@Test
	public void theLowPointsNoticeGoesWhenPointsAreBack() throws Exception {
		String[] friend = AppHarness.user("lf");
		String[] me = AppHarness.user("lp");
		// My own lkey; the 70-point share below is posted before the app signs in.
		String mk = me[2] + me[0];
		AppHarness.post("op", "shareKoinz", "lkey", mk, "msisdn", me[0], "nickname", friend[1], "amount", "70");
		Activity home = signedInHome(me);
		// a refused share refreshes the account: 30 points left
		new ActionApi(home).sharePoints(friend[1], "1000");
		AppHarness.until(() -> notified().containsKey(GlobalVar.buy_point_fragment_low_balance), 5000);
		// The friend sends me 100 points; the next refused share refreshes the account again, and
		// with points back the notice must go.
		AppHarness.post("op", "shareKoinz", "lkey", friend[2] + friend[0], "msisdn", friend[0], "nickname", me[1], "amount", "100");
		new ActionApi(home).sharePoints(friend[1], "1000");
		AppHarness.until(() -> !notified().containsKey(GlobalVar.buy_point_fragment_low_balance), 5000);
	}

	// ------------------------------------------------------------------ 5. update notice

	@Test
	public void pingAnswersAskForAnUpdateOrRefuseThisVersion() throws Exception {
		Activity home = signedInHome(AppHarness.user("up"));
		try {
			// the server's PING (an MT SMS) makes the app ping back; a newer version asks for an update
			server.setAppVersions(52, 82);
			AppHarness.sms(new PreferencesWrapper(app).getShortCode(), GlobalVar.MT_KEYWORD_PING);
			AppHarness.until(() -> notified().containsKey(0), 5000);
			// The update notice's tap intent has no fragment extra, so it is found under 0, and it
			// opens this package's store page.
			assertEquals("market://details?id=" + app.getPackageName(), notified().get(0).getDataString());

			server.setAppVersions(82, 82);
			AppHarness.sms(new PreferencesWrapper(app).getShortCode(), GlobalVar.MT_KEYWORD_PING);
			// With the second version pair the app marks itself unsupported; follow then brings up
			// the update activity and its dialog.
			AppHarness.until(() -> !new PreferencesWrapper(app).isAppSupported(), 5000);
			Activity notice = AppHarness.follow(home, 500);
			assertTrue(notice.getClass().getName(), notice instanceof DownloadUpdateActivity);
			assertEquals(app.getString(R.string.update_avail_msg),
					shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		} finally {
			server.setAppVersions(52, 81);
		}
	}

	// ------------------------------------------------------------------ helpers

	/** The setting of how actions go out: SMS only, data only or data with SMS fallback. */
	private void moMode(int mode) {
		// commit writes before returning, so the very next send reads the new mode.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(GlobalVar.MO_MODE, mode).commit();
	}

	/** The message rows, "type|from|to|group|status" each, oldest first. */
	private static List<String> messages() {
		List<String> rows = new ArrayList<String>();
		// ORDER BY id returns rows in insertion order; each row becomes
		// "type|sender|receiver|groupid|status".
		Cursor c = db().rawQuery("SELECT type, sender, receiver, groupid, status FROM message ORDER BY id", null);
		while (c.moveToNext()) {
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|"
					+ c.getString(4));
		}
		c.close();
		return rows;
	}

	/** The "mime|body" of the message rows matching where, oldest first. */
	private static List<String> bodies(String where) {
		List<String> rows = new ArrayList<String>();
		// The where text is pasted into the SQL as is; the tests pass only strings they build
		// themselves.
		Cursor c = db().rawQuery("SELECT mime_type, body FROM message WHERE " + where + " ORDER BY id", null);
		while (c.moveToNext()) {
			rows.add(c.getString(0) + "|" + c.getString(1));
		}
		c.close();
		return rows;
	}

	/** The JSON body among rows whose "type" is type. */
	private static JSONObject json(List<String> rows, String type) throws Exception {
		for (String row : rows) {
			// Only rows with mime "json" are parsed, after the five-character "json|" prefix; the
			// first with a matching "type" is returned.
			if (row.startsWith("json|") && new JSONObject(row.substring(5)).optString("type").equals(type)) {
				return new JSONObject(row.substring(5));
			}
		}
		// Failing the test here names the missing type and lists the rows searched.
		throw new AssertionError("no " + type + " in " + rows);
	}

	/**
	 * The body of the newest row with this type and sender, or null if there is none.
	 */
	private static String body(int type, String from) {
		Cursor c = db().rawQuery("SELECT body FROM message WHERE type=? AND sender=? ORDER BY id DESC",
				new String[] { String.valueOf(type), from });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static SQLiteDatabase db() {
		// Reads the private "db" field of MainApplication.database by reflection to query the
		// app's tables directly.
		return ReflectionHelpers.getField(MainApplication.database, "db");
	}

	/** The alarms set, by the receiver class they start. */
	private Map<String, ShadowAlarmManager.ScheduledAlarm> alarms() {
		// Two alarms aimed at the same receiver class would collapse into one entry, the later one
		// kept.
		Map<String, ShadowAlarmManager.ScheduledAlarm> by = new HashMap<String, ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			by.put(shadowOf(a.operation).getSavedIntent().getComponent().getClassName(), a);
		}
		return by;
	}

	private List<String> actions() {
		List<String> out = new ArrayList<String>();
		// Every broadcast recorded since start or the last clearBroadcastIntents, in order sent.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			out.add(i.getAction());
		}
		return out;
	}

	/** The tap intents of the notifications shown, by their "fragment" extra (the screen they open). */
	private Map<Integer, Intent> notified() {
		Map<Integer, Intent> by = new HashMap<Integer, Intent>();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A tap intent without a "fragment" extra is stored under 0; a later notification with the
		// same key replaces the earlier.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			by.put(tap.getIntExtra("fragment", 0), tap);
		}
		return by;
	}

	private static String repeat(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		// trim drops the trailing separator: repeat("a ", 3) gives "a a a".
		return b.toString().trim();
	}

	/** The user's account row as the sign-up stores it, then the app from its launcher: the home. */
	private static Activity signedInHome(String[] user) throws Exception {
		// The account row is stored before launching, so the launcher goes straight to the home,
		// which is asserted.
		AppHarness.signIn(user);
		Activity reached = AppHarness.launch();
		assertTrue(reached.getClass().getName(), reached instanceof HomeActivity);
		return reached;
	}
}
