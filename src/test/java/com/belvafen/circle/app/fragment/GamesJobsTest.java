package com.belvafen.circle.app.fragment;

import static com.belvafen.circle.host.AppHarness.content;
import static com.belvafen.circle.host.AppHarness.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.api.AppTxApi;
import com.belvafen.circle.app.api.MlStatusApi;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.TopPlayerDetails;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.host.AppHarness;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The games and calls jobs (colour game, match mate, kall mate, official account, AppTx ids), from the launcher with a
 * signed-up user, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesJobsTest {

	@Before
	public void setUp() {
		AppHarness.server();
	}

	// ------------------------------------------------------------------ 1. colour game

	@Test
	public void colourGameRanksPlayersByWinsOpensTheirProfileAndPlaysInChat() throws Exception {
		String[] two = player("gb", 2), one = player("gc", 1), me = AppHarness.user("ga");
		FragmentActivity home = signedInHome(me);
		// a player of another game's board, stored earlier
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		TopPlayerDetails other = realm.createObject(TopPlayerDetails.class);
		other.setMsisdn("other game");
		other.setWon(0);
		realm.commitTransaction();
		realm.close();
		ColorGameDetailsFragment game = (ColorGameDetailsFragment) menu(home, R.string.menu_game);
		waitFor(home, "Colour Game");
		assertTrue(AppHarness.texts(home).contains(home.getString(R.string.games_details_free)));
		List<String> board = leaderboard(game, one[0]);
		assertTrue(board.toString(), board.indexOf(two[0]) >= 0 && board.indexOf(two[0]) < board.indexOf(one[0]));
		assertFalse(board.contains("other game"));

		// a row shows the wins and opens the player's profile
		ListView list = (ListView) game.getView().findViewById(R.id.game_detail_leaderboard);
		View row = list.getAdapter().getView(board.indexOf(two[0]), null, list);
		assertEquals("Won: 2", ((TextView) row.findViewById(R.id.mlstatus_invited_label)).getText().toString());
		row.findViewById(R.id.mlstatus_content_top).performClick();
		AppHarness.settle(300);
		assertTrue(content(home) instanceof FrenProfileFragment);
		assertTrue(two[1].equalsIgnoreCase(home.getIntent().getStringExtra("nickname")));

		// opened again, the board is written over (a player's row once): the rows are keyed by msisdn
		game = (ColorGameDetailsFragment) menu(home, R.string.menu_game);
		waitFor(home, "Colour Game");
		assertEquals(board, leaderboard(game, one[0]));
		// recreated by the system from its saved state (no-argument constructor), it shows the same game
		ColorGameDetailsFragment again = new ColorGameDetailsFragment();
		again.setInitialSavedState(home.getSupportFragmentManager().saveFragmentInstanceState(game));
		((HomeActivity) home).switchContent(again, "50");
		AppHarness.settle(300);
		game = again;
		assertEquals(board, leaderboard(game, one[0]));

		// Play: the server records the play and the game goes on in the chat with Circle
		game.getView().findViewById(R.id.buy_sticker_details_buy).performClick();
		AppHarness.until(() -> content(home) instanceof CoreCommentReceivedFragment, 10000);
		assertEquals("Circle", home.getIntent().getStringExtra("comment"));
		assertTrue(topPlayers(me).toString().contains(me[0]));
	}

	// ------------------------------------------------------------------ 2. match mate

	@Test
	public void matchMateFindsAUserOnShakeToViewAndFollow() throws Exception {
		AppHarness.user("mb");
		String[] me = AppHarness.user("ma");
		FragmentActivity home = signedInHome(me);
		SensorManager sensors = (SensorManager) home.getSystemService(FragmentActivity.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MatchMateFragment match = (MatchMateFragment) menu(home, R.string.menu_match);

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 30f, 0f, 9.8f }).build());
		View profile = match.getView().findViewById(R.id.kall_mate_profile_layout);
		shown(home, profile);
		String nickname = ((TextView) match.getView().findViewById(R.id.profile_name)).getText().toString();

		// Follow, confirmed: the server has the user following the match
		match.getView().findViewById(R.id.join_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.until(() -> AppHarness.post("op", "getFollowingInfoList", "lkey", me[2] + me[0], "msisdn", me[0]).toString()
				.contains("\"nickname\":\"" + nickname + "\""), 10000);

		// View opens the user's profile screen
		match.getView().findViewById(R.id.view_button).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HomeActivitywithoutTabLayout.class.getName(), view.getComponent().getClassName());
		assertEquals(nickname, view.getStringExtra("nickname"));
	}

	// ------------------------------------------------------------------ 3. kall mate

	@Test
	public void kallMateSearchesOnOpenAndRequestsACallback() throws Exception {
		AppHarness.user("kb");
		FragmentActivity home = signedInHome(AppHarness.user("ka"));
		// the spinner's fade-out runs on the animation queue, which an earlier test may have left busy
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		KallMateFragment kall = (KallMateFragment) menu(home, R.string.menu_kall_match);
		shown(home, kall.getView().findViewById(R.id.kall_mate_profile_layout));
		// once the first search's spinner has faded out, searching again shows it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		kall.getView().findViewById(R.id.kall_mate_search_button).performClick();
		assertEquals(1f, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getAlpha(), 0f);
		shown(home, kall.getView().findViewById(R.id.kall_mate_profile_layout));

		kall.getView().findViewById(R.id.call_button).performClick();
		// the server has the call placed: the app asks the user to answer it
		AppHarness.until(() -> "Please answer the incoming call".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	// ------------------------------------------------------------------ 4. official account

	@Test
	public void officialAccountKeepsItsEarlierKastsOnRobiWhenItsProfileReloads() throws Exception {
		String[] b = AppHarness.user("ob");
		AppHarness.post("op", "performAction", "action", "kast", "message", "fresh from b", "lkey", b[2] + b[0], "msisdn", b[0]);
		FragmentActivity home = signedInHome(AppHarness.user("oa"));
		new PreferencesWrapper(home).setPreferenceStringValue(GlobalVar.OPERATOR, GlobalVar.ROBI);
		storedKast("CIRCLE", "earlier broadcast");
		storedKast(b[1], "earlier from b");

		// the profile reloads its kasts from the server: the official account's stored ones stay
		profile(home, "CIRCLE");
		waitFor(home, "earlier broadcast");
		// another user's stored kasts are replaced by the server's
		profile(home, b[1]);
		waitFor(home, "fresh from b");
		assertFalse(kasts(b[1]).contains("earlier from b"));
		assertTrue(kasts("CIRCLE").contains("earlier broadcast"));
	}

	// ------------------------------------------------------------------ 5. AppTx ids

	@Test
	public void appTxIdsAreTheIdsOfTheStoredRequests() throws Exception {
		// the app's database, as MainApplication opened it
		AppTxApi tx = new AppTxApi(RuntimeEnvironment.getApplication());
		String first = tx.insertAppTx("201", "{}"), second = tx.insertAppTx("210", "{\"nickname\":\"BOB\"}");
		assertNotEquals(first, second);
		assertEquals("210", tx.getAppTxInfo(second).getFragmentID());
		assertEquals("{\"nickname\":\"BOB\"}", tx.getAppTxInfo(second).getParams());
		tx.deleteAppTx(second);
		assertNull(tx.getAppTxInfo(second));
		assertEquals("201", tx.getAppTxInfo(first).getFragmentID());
	}

	// ------------------------------------------------------------------ helpers

	/** The user's account row stored as the sign-up stores it, then the app started from its launcher: the home. */
	private static FragmentActivity signedInHome(String[] user) throws Exception {
		AppHarness.signIn(user);
		return (FragmentActivity) AppHarness.launch();
	}



	/** Runs the main looper and its clock until the text shows, for up to 10 s. */
	private static void waitFor(FragmentActivity activity, String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!AppHarness.texts(activity).contains(text) && System.currentTimeMillis() < end) {
			AppHarness.settle(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(AppHarness.texts(activity), AppHarness.texts(activity).contains(text));
	}

	/** A kast of the user's profile stored by an earlier visit, as Subscriber stores it. */
	private static void storedKast(String nickname, String text) {
		Kast kast = new Kast(nickname.toUpperCase(), "SELF", text, null, null);
		kast.setMimetype("mlstatus/profile");
		kast.setTimestamp(String.valueOf(System.currentTimeMillis() - 60000));
		kast.insertKasttoDB();
	}

	private static String kasts(String nickname) throws Exception {
		StringBuilder all = new StringBuilder();
		for (FollowDetails k : new MlStatusApi(RuntimeEnvironment.getApplication()).getMlStatus(nickname)) {
			all.append(k.getDesc()).append('\n');
		}
		return all.toString();
	}

	/** The user's profile, opened as a deep link to it opens it (the nickname in the home's intent). */
	private static void profile(FragmentActivity home, String nickname) throws Exception {
		home.getIntent().putExtra("nickname", nickname);
		((HomeActivity) home).switchContent(new FrenProfileFragment(), "50");
		AppHarness.settle(300);
	}

	/** A new user who has played the colour game until winning this many times. */
	private static String[] player(String prefix, int wins) throws Exception {
		String[] u = AppHarness.user(prefix);
		int won = 0;
		while (won < wins) {
			won = AppHarness.post("op", "playColourGame", "cp_id", "1", "game_id", "1", "lkey", u[2] + u[0], "msisdn", u[0])
					.getJSONObject("data").getInt("won");
		}
		return u;
	}

	private static JSONObject topPlayers(String[] u) throws Exception {
		return AppHarness.post("op", "getColourGameTopPlayers", "cp_id", "1", "game_id", "1", "lkey", u[2] + u[0], "msisdn", u[0]);
	}

	/** The leaderboard's msisdns in list order, once the server's top players are stored; wins never go up. */
	private static List<String> leaderboard(ColorGameDetailsFragment game, String player) throws Exception {
		ListAdapter rows = ((ListView) game.getView().findViewById(R.id.game_detail_leaderboard)).getAdapter();
		AppHarness.until(() -> {
			for (int i = 0; i < rows.getCount(); i++) {
				if (player.equals(((TopPlayerDetails) rows.getItem(i)).getMsisdn())) {
					return true;
				}
			}
			return false;
		}, 10000);
		AppHarness.settle(500);
		List<String> msisdns = new ArrayList<String>();
		int last = Integer.MAX_VALUE;
		for (int i = 0; i < rows.getCount(); i++) {
			TopPlayerDetails p = (TopPlayerDetails) rows.getItem(i);
			assertTrue(p.getWon() <= last);
			last = p.getWon();
			msisdns.add(p.getMsisdn());
		}
		assertEquals(msisdns.toString(), new HashSet<String>(msisdns).size(), msisdns.size());
		return msisdns;
	}

	/** Runs the looper's clock until the view shows (the match result fades in 1.7 s after the reply). */
	private static void shown(FragmentActivity home, View view) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (view.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			AppHarness.settle(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertEquals(AppHarness.texts(home), View.VISIBLE, view.getVisibility());
	}
}
