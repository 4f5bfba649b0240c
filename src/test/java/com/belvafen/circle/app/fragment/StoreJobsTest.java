/*
 * Exercises the sticker store, package downloads, the sticker manager, buying points and sharing
 * points in Robolectric. Each test registers a fresh user, signs in and launches HomeActivity,
 * then works the views. Results are checked in three places: the server balance read through
 * getUserInfo, the local content rows in MainApplication.database, and package folders under the
 * app's files directory. The asserts show a new user holding 100 points and the kolo purchase
 * leaving 50. The helpers open the store's package page and the share page, click adapter items,
 * answer dialogs, and poll with settle loops that stop after ten seconds of wall time.
 */
package com.belvafen.circle.app.fragment;

import static com.belvafen.circle.host.AppHarness.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.ContentApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.ItemDetail;
import com.belvafen.circle.app.db.PackageDetail;
import com.belvafen.circle.app.db.StickerContentDetails;
import com.belvafen.circle.app.db.StoreContentDetails;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.host.AppHarness;
import com.belvafen.circle.view.Sticker;
import com.belvafen.circle.view.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The sticker store and points jobs, from the launcher with a signed-up user, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	// ------------------------------------------------------------------ 1. store and package details

	@Test
	public void storeListsPackagesAndOpensTheirDetails() throws Exception {
		FragmentActivity home = signedInHome(AppHarness.user("st"));
		BuyStoreFragment store = (BuyStoreFragment) AppHarness.menu(home, R.string.menu_store);
		GridView grid = (GridView) store.getView().findViewById(R.id.buy_category_grid_view);
		// the points entry, then the server's three packages
		assertEquals(4, grid.getAdapter().getCount());
		// Position 2 is a server package; clicking it swaps in its details page, whose visible
		// texts are then searched.
		click(grid, 2);
		BuyStickerDetailsFragment details = (BuyStickerDetailsFragment) content(home);
		String texts = AppHarness.texts(home);
		assertTrue(texts, texts.contains("Kolo Pals"));
		assertTrue(texts, texts.contains("Eight friendly faces"));
		// A package not yet bought shows the purchase label on its buy button.
		assertEquals(string(R.string.buy_sticker_details_purchase), button(details).getText().toString());
	}

	// ------------------------------------------------------------------ 2. buy with points, download, picker

	@Test
	public void buyingWithPointsDownloadsThePackageIntoThePicker() throws Exception {
		String[] me = AppHarness.user("sb");
		FragmentActivity home = signedInHome(me);
		// Opens package kolo of provider 1 by finding it in the store grid.
		BuyStickerDetailsFragment details = details(home, "1", "kolo");
		button(details).performClick();
		// The button reads "Remove" once the download is done. By then the server balance has gone
		// from 100 to 50.
		waitFor(home, "Remove");
		assertEquals(50, points(me));
		// The download unpacks into p_<cp>_<pkg> under the files directory and writes eight
		// content rows.
		File dir = new File(home.getFilesDir(), "p_1_kolo");
		assertTrue(new File(dir, "key_1.png").isFile());
		assertEquals(8, rows("1", "kolo"));
		// the chat's sticker picker now has a page for the package, with its eight stickers
		StickerView picker = new StickerView(home);
		boolean page = false;
		for (PackageDetail pkg : picker.packageList) {
			page |= pkg.getId().equals("kolo");
		}
		assertTrue(page);
		int stickers = 0;
		for (ItemDetail item : Sticker.stickerReference) {
			stickers += item != null && "kolo".equals(item.getPkgId()) ? 1 : 0;
		}
		assertEquals(8, stickers);
		// Lets the purchase progress dialog close before the button is used again.
		waitForProgressEnd();
		// removed from the details page, then fetched again without a second charge
		button(details).performClick();
		assertEquals(0, rows("1", "kolo"));
		assertEquals(string(R.string.buy_download), button(details).getText().toString());
		button(details).performClick();
		waitFor(home, "Remove");
		assertEquals(8, rows("1", "kolo"));
		assertEquals(50, points(me));
		waitForProgressEnd();
	}

	@Test
	public void shortOfPointsOffersTopUpAndDownloadsNothing() throws Exception {
		String[] me = AppHarness.user("si");
		FragmentActivity home = signedInHome(me);
		BuyStickerDetailsFragment details = details(home, "2", "emo");
		// The test's name says emo of provider 2 is more than the 100 points held, so the purchase
		// is refused.
		button(details).performClick();
		AppHarness.settle(600);
		// the top-up question comes 200 ms after the answer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		AlertDialog topUp = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(topUp.isShowing());
		// Yes on the top-up dialog switches to BuyPointsFragment; neither the balance nor the
		// local rows change.
		topUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle(200);
		assertTrue(content(home) instanceof BuyPointsFragment);
		assertEquals(100, points(me));
		assertEquals(0, rows("2", "emo"));
		// the purchase timeout asks for the package with no check of its own: the server hands none that was not bought
		new ContentApi(home).checkPurchasedContentfromServer("2", "emo");
		AppHarness.settle(500);
		// The error toast and zero rows show that a package not bought can't be fetched by calling
		// the check directly.
		assertEquals(string(R.string.buy_download_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows("2", "emo"));
		waitForProgressEnd();
	}

	// ------------------------------------------------------------------ 3. remove, manage, first-run sync

	@Test
	public void firstRunSyncAfterReinstallGetsTheDefaultPackageBack() throws Exception {
		String[] me = AppHarness.user("sy");
		// bought on an earlier install: the default package and another one
		String lkey = me[2] + me[0];
		// Both purchases are made on the server before the app starts, so the app's database does
		// not have them when Home opens.
		AppHarness.post("op", "buyAppContentPackage", "lkey", lkey, "msisdn", me[0], "cp_id", "1", "pkg_id", "dandy");
		AppHarness.post("op", "buyAppContentPackage", "lkey", lkey, "msisdn", me[0], "cp_id", "1", "pkg_id", "kolo");
		// Home's first resume runs SyncApi, which keeps the default package of the purchase list
		FragmentActivity home = signedInHome(me);
		// waitForRows polls until the sync writes dandy's rows. Only dandy comes back, with six
		// rows, and the preference records that stickers were synced.
		waitForRows("1", "dandy");
		assertEquals(6, rows("1", "dandy"));
		assertTrue(new PreferencesWrapper(home).hasAlreadySyncsStickers());
		assertEquals(50, points(me));
	}

	@Test
	public void managerHidesAndRemovesPackagesButKeepsTheDefault() throws Exception {
		String[] me = AppHarness.user("sm");
		// kolo is bought on the server. dandy arrives with the first-run sync, and kolo is then
		// downloaded through ContentApi.
		AppHarness.post("op", "buyAppContentPackage", "lkey", me[2] + me[0], "msisdn", me[0], "cp_id", "1", "pkg_id", "kolo");
		FragmentActivity home = signedInHome(me);
		waitForRows("1", "dandy");
		new ContentApi(home).DownloadPackage("1", "kolo", "sticker");
		waitForRows("1", "kolo");

		StickerManagerFragment manager = new StickerManagerFragment();
		((HomeActivity) home).switchContent(manager, "50");
		AppHarness.settle(200);
		GridView grid = (GridView) manager.getView().findViewById(R.id.manage_sticker_grid_view);
		// Two packages, dandy and kolo, are installed; their positions are looked up by id rather
		// than assumed.
		assertEquals(2, grid.getAdapter().getCount());
		int kolo = position(grid, "kolo"), dandy = position(grid, "dandy");
		// "show at tab" off: the picker has no tab for the package
		View row = grid.getAdapter().getView(dandy, null, grid);
		((CheckBox) row.findViewById(R.id.list_sticker_show_at_tab)).setChecked(false);
		assertEquals(1, StickerView.getStickerPackageList().size());
		assertEquals("kolo", StickerView.getStickerPackageList().get(0).getId());
		// the default package is protected
		longClick(grid, dandy);
		yes();
		assertEquals(6, rows("1", "dandy"));
		longClick(grid, kolo);
		yes();
		assertEquals(0, rows("1", "kolo"));
		assertFalse(new File(home.getFilesDir(), "p_1_kolo").exists());
		assertEquals(1, grid.getAdapter().getCount());
		// the menu leads to the store
		shadowOf(home).clickMenuItem(R.id.menu_sticker_store);
		AppHarness.settle(300);
		assertTrue(content(home) instanceof BuyStoreFragment);
	}

	// ------------------------------------------------------------------ 4. buy points

	@Test
	public void buyPointsListsTheOperatorsSmsPricesAndBuySendsThePurchase() throws Exception {
		String[] me = AppHarness.user("sp");
		FragmentActivity home = signedInHome(me);
		// ROBI is set after launch but before the store opens, so the points page lists that
		// operator's six SMS prices. Row 1 is the 50-point entry, and its price ends in " 2
		// (+VAT+SD+SC)".
		new PreferencesWrapper(home).setPreferenceStringValue(GlobalVar.OPERATOR, GlobalVar.ROBI);
		BuyStoreFragment store = (BuyStoreFragment) AppHarness.menu(home, R.string.menu_store);
		click((GridView) store.getView().findViewById(R.id.buy_category_grid_view), 0);
		ListView list = ((BuyPointsFragment) content(home)).getListView();
		assertEquals(6, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("50", ((TextView) row.findViewById(R.id.buypoints_label)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.buypoints_price)).getText().toString().endsWith(" 2 (+VAT+SD+SC)"));
		// Buy sends the purchase to the server, whose billing stand-in answers unpaid: the points stay
		ShadowLog.clear();
		buy(row);
		AppHarness.until(() -> ShadowLog.getLogsForTag("Action API").toString().contains("Purchase not completed"), 5000);
		assertEquals(100, points(me));
		// with the server out of reach the purchase goes by SMS to the short code
		AppHarness.offline();
		buy(row);
		AppHarness.until(() -> shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams() != null, 5000);
		assertEquals(".KAP MO points 50 " + string(R.string.point_label),
				new String(shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams().getData()));
	}

	/** Taps the 50 points row and the Buy button of the dialog it opens. */
	private static void buy(View row) throws Exception {
		// The row's border view opens a confirm dialog whose message ends with the SMS
		// instruction; the positive button starts the purchase.
		row.findViewById(R.id.koinz_list_content_border_base).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Send CPOINTS 50 to 28880"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void lowPointsNotificationOpensThePointsTable() throws Exception {
		String[] friend = AppHarness.user("sl");
		String[] me = AppHarness.user("sk");
		// 50 points left after a purchase made on an earlier install
		AppHarness.post("op", "buyAppContentPackage", "lkey", me[2] + me[0], "msisdn", me[0], "cp_id", "1", "pkg_id", "kolo");
		FragmentActivity home = signedInHome(me);
		SharePointsFragment share = share(home, friend[1]);
		((EditText) share.getView().findViewById(R.id.share_point_others_text)).setText("500");
		share.getView().findViewById(R.id.share_button).performClick();
		// the server refuses the share; the app reads the balance again and warns of it
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls for up to ten seconds of wall time. If no notification came, get(0) below fails
		// with an index error.
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
			AppHarness.settle(100);
		}
		Notification low = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(string(R.string.buy_low_points), low.extras.getString(Notification.EXTRA_TITLE));
		// Both balances are unchanged: me still 50, the friend still 100.
		assertEquals(50, points(me));
		assertEquals(100, points(friend));
		// a tap opens the points table
		Intent tap = shadowOf(low.contentIntent).getSavedIntent();
		FragmentActivity opened = (FragmentActivity) Robolectric
				.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get();
		AppHarness.settle(300);
		assertTrue(content(opened) instanceof BuyPointsFragment);
	}

	// ------------------------------------------------------------------ 5. share points

	@Test
	public void sharingPointsMovesThemOnceOnTheServer() throws Exception {
		String[] friend = AppHarness.user("sf");
		String[] me = AppHarness.user("ss");
		FragmentActivity home = signedInHome(me);
		SharePointsFragment share = share(home, friend[1]);
		((RadioGroup) share.getView().findViewById(R.id.share_radio_group)).check(R.id.share_points_1);
		ShadowLog.clear();
		share.getView().findViewById(R.id.share_button).performClick();
		long end = System.currentTimeMillis() + 10000;
		// Waits up to ten seconds for "OK 2" in the SHARE Fragment log, then settles 300 more so
		// the balances are read after the transfer.
		while (!ShadowLog.getLogsForTag("SHARE Fragment").toString().contains("OK 2")
				&& System.currentTimeMillis() < end) {
			AppHarness.settle(100);
		}
		AppHarness.settle(300);
		// the encrypted transfer was read by the server, and the tap moved 10 points once
		assertTrue(ShadowLog.getLogsForTag("SHARE Fragment").toString().contains("OK 2"));
		assertEquals(90, points(me));
		assertEquals(110, points(friend));
		// The friend's server queue holds the "10 points received from" message with my nickname.
		assertTrue(AppHarness.server().takeMessages(friend[0]).toString().contains("10 points received from " + me[1]));
	}

	@Test
	public void shareRefusesAMissingAmountOrNickname() throws Exception {
		String[] friend = AppHarness.user("sr");
		String[] me = AppHarness.user("sq");
		FragmentActivity home = signedInHome(me);
		SharePointsFragment share = share(home, friend[1]);
		Button send = (Button) share.getView().findViewById(R.id.share_button);
		// With no option chosen, the invalid-amount toast shows. With the others option and its
		// field empty, the exact-amount toast shows. With 5 typed and the recipient cleared, the
		// empty-nickname toast shows. Each toast is read right after its click, and the balance
		// stays 100.
		send.performClick();
		assertEquals(string(R.string.share_invalid_amount), ShadowToast.getTextOfLatestToast());
		((RadioGroup) share.getView().findViewById(R.id.share_radio_group)).check(R.id.share_points_others);
		send.performClick();
		assertEquals(string(R.string.enter_exact_amount), ShadowToast.getTextOfLatestToast());
		((EditText) share.getView().findViewById(R.id.share_point_others_text)).setText("5");
		((EditText) share.getView().findViewById(R.id.share_to)).setText("");
		send.performClick();
		assertEquals(string(R.string.empty_nickname_alert), ShadowToast.getTextOfLatestToast());
		AppHarness.settle(300);
		assertEquals(100, points(me));
	}

	// ------------------------------------------------------------------ helpers

	/** Signs the user in as the sign-up does, then starts the app from its launcher: the home. */
	private static FragmentActivity signedInHome(String[] user) throws Exception {
		AppHarness.signIn(user);
		Activity reached = AppHarness.launch();
		// The class name is the failure message, so a launch that stops on another screen names
		// that screen.
		assertTrue(reached.getClass().getName(), reached instanceof HomeActivity);
		return (FragmentActivity) reached;
	}

	/** The store's details page of a package, opened as the store opens it. */
	private BuyStickerDetailsFragment details(FragmentActivity home, String cp, String pkg) throws Exception {
		BuyStoreFragment store = (BuyStoreFragment) AppHarness.menu(home, R.string.menu_store);
		GridView grid = (GridView) store.getView().findViewById(R.id.buy_category_grid_view);
		// An item counts only when both the package id and the provider id match. Otherwise an
		// AssertionError names the pair.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			StoreContentDetails d = (StoreContentDetails) grid.getAdapter().getItem(i);
			if (pkg.equals(d.get_id()) && cp.equals(d.getContent_cp_id())) {
				click(grid, i);
				return (BuyStickerDetailsFragment) content(home);
			}
		}
		throw new AssertionError("no package " + cp + "/" + pkg);
	}

	/** The share page as a friend's profile opens it (the nickname in the intent). */
	private SharePointsFragment share(FragmentActivity home, String nickname) throws Exception {
		// The nickname is put in the home intent before the fragment is switched in, as a friend's
		// profile does before opening the share page.
		home.getIntent().putExtra("nickname", nickname);
		SharePointsFragment share = new SharePointsFragment();
		((HomeActivity) home).switchContent(share, "50");
		AppHarness.settle(300);
		return share;
	}


	private static Button button(BuyStickerDetailsFragment details) {
		// The details page's buy button. The tests above see its label change from purchase to
		// "Remove" to download.
		return (Button) details.getView().findViewById(R.id.buy_sticker_details_buy);
	}

	private static void click(AdapterView<?> view, int position) throws Exception {
		// Passes a null view and uses the position as the id, so the grid's item listener gets no
		// row view.
		view.performItemClick(null, position, position);
		AppHarness.settle(500);
	}

	private static void longClick(GridView grid, int position) throws Exception {
		// Calls the grid's long-click listener directly with a null view, then settles.
		AdapterView.OnItemLongClickListener l = grid.getOnItemLongClickListener();
		l.onItemLongClick(grid, null, position, position);
		AppHarness.settle(100);
	}

	private static void yes() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle(200);
	}

	private static int position(GridView grid, String pkg) {
		// Finds a package by id among the manager's StickerContentDetails items, and throws
		// AssertionError if it is absent.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((StickerContentDetails) grid.getAdapter().getItem(i)).get_id().equals(pkg)) {
				return i;
			}
		}
		throw new AssertionError("no package " + pkg);
	}

	private static void waitFor(Activity activity, String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Polls the activity's visible texts for up to ten seconds. The final assert prints all
		// texts if the text never appeared.
		while (!AppHarness.texts(activity).contains(text) && System.currentTimeMillis() < end) {
			AppHarness.settle(100);
		}
		assertTrue(AppHarness.texts(activity), AppHarness.texts(activity).contains(text));
	}

	private static void waitForRows(String cp, String pkg) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Unlike waitFor, a timeout here does not fail; callers check the row count themselves
		// after the extra 200 ms settle.
		while (rows(cp, pkg) == 0 && System.currentTimeMillis() < end) {
			AppHarness.settle(100);
		}
		AppHarness.settle(200);
	}

	/** The purchase progress dialog closes itself about two seconds after the download. */
	private static void waitForProgressEnd() throws Exception {
		AppHarness.settle(2500);
	}

	private static int rows(String cp, String pkg) {
		// Counts the local content rows for the provider and package, closing the cursor in
		// finally.
		Cursor c = MainApplication.database.getContents(cp, pkg);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private int points(String[] user) throws Exception {
		// Reads the balance from the server's getUserInfo "data" object, not from the app's own
		// state.
		return AppHarness.post("op", "getUserInfo", "lkey", user[2] + user[0], "msisdn", user[0]).getJSONObject("data").getInt("points");
	}

	private static String string(int id) {
		// Resolves a string resource through the test application's context.
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
