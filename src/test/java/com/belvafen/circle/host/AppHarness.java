package com.belvafen.circle.host;

import com.belvafen.circle.app.fragment.MenuPostLoginFragment;
import com.belvafen.circle.app.R;
import android.widget.ListView;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.server.CircleServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part, as a device would do it: the backend replacement on 127.0.0.1, the app's webserver preference
 * pointed at it, the launcher activity started from the manifest, the main looper run, and each activity that the
 * app starts brought up in turn.
 */
public final class AppHarness {
	private static CircleServer server;

	private AppHarness() {
	}

	/** Starts the server once per JVM and points this run's webserver preference at it. */
	public static CircleServer server() {
		if (server == null) {
			server = CircleServer.start(0);
		}
		new PreferencesWrapper(RuntimeEnvironment.getApplication())
				.setPreferenceStringValue(GlobalVar.WEBSERVER, "http://127.0.0.1:" + server.getPort());
		// MainApplication read the preference when it was created: let it read it again.
		ReflectionHelpers.setStaticField(MainApplication.class, "webURLApi", null);
		return server;
	}

	/** Starts the manifest's launcher activity, then follows the activities the app starts. */
	public static Activity launch() throws Exception {
		server();
		// the device's media player: every sound the app plays lasts half a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		return follow(Robolectric.buildActivity(launcher, main).setup().get(), 3000);
	}

	/** Runs the main looper for up to millis, bringing up each activity the app starts; returns the newest one. */
	public static Activity follow(Activity current, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			settle(50);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(current).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, next).setup();
				current = ctl.get();
				end = System.currentTimeMillis() + millis;
			}
		}
		return current;
	}

	/** Lets background work (HTTP calls) finish and their results reach the main thread. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts shown on the activity's screen, one a line. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static final Random RANDOM = new Random();

	/** Signs a new user up on the server as the app does (getOTC, the code from the MT queue, validateOTC, regUser). */
	public static String[] user(String prefix) throws Exception {
		return user(prefix, "");
	}

	/** As user(prefix), from a phone of this operator (the operator the sign-up form sends with regUser). */
	public static String[] user(String prefix, String operator) throws Exception {
		String msisdn = "601" + (10000000 + RANDOM.nextInt(89999999));
		String nick = (prefix + Long.toString(Math.abs(RANDOM.nextLong()), 36)).substring(0, 12);
		post("op", "getOTC", "msisdn", msisdn);
		Matcher m = Pattern.compile("code is (\\d+)").matcher(server().takeMessages(msisdn).toString());
		m.find();
		String mkey = post("op", "validateOTC", "msisdn", msisdn, "otc", m.group(1)).getJSONObject("data").getString("mkey");
		JSONObject reg = post("op", "regUser", "msisdn", msisdn, "otc", m.group(1), "nickname", nick, "operator", operator);
		server().takeMessages(msisdn);
		return new String[] { msisdn, reg.getJSONObject("data").getString("nickname"), mkey };
	}

	/**
	 * Stores a signed-up user's account row as the sign-up does, from the server's getUserInfo (with a name when the
	 * server has none, so the launcher opens the home).
	 */
	public static void signIn(String[] user) throws Exception {
		JSONObject d = post("op", "getUserInfo", "lkey", user[2] + user[0], "msisdn", user[0]).getJSONObject("data");
		Account a = new Account();
		a.setMsisdn(user[0]);
		a.setNickname(d.getString("nickname"));
		a.setName(d.getString("name").length() > 0 ? d.getString("name") : "Tester");
		a.setGender(d.getString("gender"));
		a.setBirthday(d.isNull("birthday") ? null : d.getString("birthday"));
		a.setMlstatus(d.getString("mlstatus"));
		a.setMlstatus_no(d.getString("mlstatus_id"));
		a.setFollowing_no(d.getString("following"));
		a.setFollower_no(d.getString("followers"));
		a.setPoints(d.getString("points"));
		a.setStatusid(d.getString("status_id"));
		a.setRank(d.getString("rank"));
		a.setSessionKey(MainApplication.encryptText(user[2]));
		MainApplication.database.insertAccount(a);
		MainApplication.reloadAccount();
	}

	/** POSTs a form to the server's appcall.php (op, lkey... as name/value pairs) and returns its JSON answer. */
	public static JSONObject post(String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getPort() + "/appapi/appcall.php")
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Hands the server's queued MT messages for the user to the phone, as the operator's SMS from the short code. */
	public static void deliver(String[] user) throws Exception {
		String shortCode = new PreferencesWrapper(RuntimeEnvironment.getApplication()).getShortCode();
		for (String text : server().takeMessages(user[0])) {
			sms(shortCode, text);
		}
	}

	/** An SMS from a number reaching the phone (the SMS_RECEIVED broadcast), as 60-character parts. */
	public static void sms(String from, String text) throws Exception {
		List<byte[]> pdus = new ArrayList<byte[]>();
		for (int i = 0; i < text.length(); i += 60) {
			pdus.add(pdu(from, text.substring(i, Math.min(text.length(), i + 60))));
		}
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", pdus.toArray(new Object[0]));
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		settle(300);
	}

	/** One GSM SMS-DELIVER PDU in UCS-2. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x00);
		b.write(0x04);
		b.write(from.length());
		b.write(0x81);
		for (int i = 0; i < from.length(); i += 2) {
			int lo = from.charAt(i) - '0';
			int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			b.write((hi << 4) | lo);
		}
		b.write(0x00);
		b.write(0x08);
		byte[] ts = { 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 };
		b.write(ts, 0, ts.length);
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		b.write(ud.length);
		b.write(ud, 0, ud.length);
		return b.toByteArray();
	}

	/** The fragment in the host's content frame. */
	public static Fragment content(FragmentActivity host) {
		return host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Opens the drawer entry with this title and returns the fragment it shows. */
	public static Fragment menu(FragmentActivity home, int title) throws Exception {
		ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_menu_frame)).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuPostLoginFragment.MenuDetails) list.getAdapter().getItem(i)).getName().equals(home.getString(title))) {
				list.performItemClick(null, i, i);
				settle(300);
				return content(home);
			}
		}
		throw new AssertionError("no menu entry " + home.getString(title));
	}

	/** A picture from the server's image.php (query) or another page relative to it. */
	public static byte[] picture(String query) throws Exception {
		String base = "http://127.0.0.1:" + server().getPort() + "/appapi/";
		URL url = new URL(query.startsWith("../") ? base + query.substring("../appapi/".length()) : base + "image.php?" + query);
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	/** Points the app at a loopback port where nothing listens. */
	public static void offline() throws Exception {
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		new PreferencesWrapper(RuntimeEnvironment.getApplication()).setPreferenceStringValue(GlobalVar.WEBSERVER,
				"http://127.0.0.1:" + port);
		ReflectionHelpers.setStaticField(MainApplication.class, "webURLApi", null);
	}

	/** Runs the main looper until the condition holds, for millis at most; fails if it never does. */
	public static void until(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.call() && System.currentTimeMillis() < end) {
			settle(50);
		}
		org.junit.Assert.assertTrue(done.call());
	}

	/** The activity the app started for a result, by its action or class name. */
	public static Intent started(Activity home, String actionOrClass) {
		Intent started;
		do {
			started = shadowOf(home).getNextStartedActivityForResult().intent;
		} while (!actionOrClass.equals(started.getAction())
				&& (started.getComponent() == null || !actionOrClass.equals(started.getComponent().getClassName())));
		return started;
	}
}
