package com.belvafen.circle.wallet.fragment;

import static com.belvafen.circle.host.AppHarness.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.fragment.MenuPostLoginFragment;
import com.belvafen.circle.host.AppHarness;
import com.belvafen.circle.wallet.activity.VerifyPinActivity;
import com.belvafen.circle.wallet.adapter.WalletAdapter;
import com.belvafen.circle.wallet.data.BankCardDetails;
import com.belvafen.circle.wallet.data.Wallet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * The wallet jobs, from the launcher with a signed-up user, against the server replacement: the drawer's Wallet entry,
 * balance, PIN, cards and pay/receive.
 */
@RunWith(RobolectricTestRunner.class)
// card.io's classes lack the stack map frames a desktop JVM's verifier wants: instrumenting them writes the frames
@Config(instrumentedPackages = "io.card.payment")
public class WalletJobsTest {

	private static final int[] BOXES = { R.id.wallet_add_pin_one, R.id.wallet_add_pin_two, R.id.wallet_add_pin_three,
			R.id.wallet_add_pin_four, R.id.wallet_add_pin_five, R.id.wallet_add_pin_six };

	// ------------------------------------------------------------------ 1. overview from the drawer

	@Test
	public void drawerOpensTheWalletWithItsEntries() throws Exception {
		FragmentActivity home = signedInHome(AppHarness.user("wo"));
		assertTrue(AppHarness.menu(home, R.string.menu_wallet) instanceof WalletOverviewFragment);
		assertEquals("Wallet", HomeActivity.whichpage);
		GridView grid = (GridView) content(home).getView().findViewById(R.id.wallet_gridView);
		assertEquals(8, grid.getAdapter().getCount());
		View pay = grid.getAdapter().getView(2, null, grid);
		assertEquals("Pay", ((TextView) pay.findViewById(R.id.card_label)).getText().toString());
	}

	// ------------------------------------------------------------------ 2. balance

	@Test
	public void balanceShowsThePointsTheServerHolds() throws Exception {
		String[] me = AppHarness.user("wb");
		FragmentActivity home = signedInHome(me);
		// spent on another device: the account row still says 100
		AppHarness.post("op", "buyAppContentPackage", "lkey", me[2] + me[0], "msisdn", me[0], "cp_id", "1", "pkg_id", "kolo");
		BalanceFragment balance = (BalanceFragment) entry(home, WalletAdapter.BALANCE);
		TextView amount = (TextView) balance.getView().findViewById(R.id.balance_amount);
		long end = System.currentTimeMillis() + 5000;
		while (!amount.getText().toString().equals("50.00") && System.currentTimeMillis() < end) {
			AppHarness.settle(100);
		}
		assertEquals("50.00", amount.getText().toString());
		assertEquals("50", MainApplication.account.getPoints());
	}

	// ------------------------------------------------------------------ 3. PIN

	@Test
	public void pinIsSetOnceThenAskedForAndAWrongOneRefused() throws Exception {
		FragmentActivity home = signedInHome(AppHarness.user("wp"));
		CardOverviewFragment cards = (CardOverviewFragment) entry(home, WalletAdapter.CARD);
		Intent asked = addRow(home, cards);
		Activity pin = Robolectric.buildActivity(VerifyPinActivity.class, asked).setup().get();
		assertTrue(pinFragment(pin) instanceof AddPinFragment);
		enter(pin, "123456");
		ok(pin);
		assertTrue(pin.isFinishing());
		assertEquals("123456", new Wallet().getPin());
		answer(home, asked, pin);
		assertTrue(content(home) instanceof AddCardFragment);
		home.getSupportFragmentManager().popBackStack();
		AppHarness.settle(100);

		// from now on the PIN is asked for
		asked = addRow(home, (CardOverviewFragment) content(home));
		pin = Robolectric.buildActivity(VerifyPinActivity.class, asked).setup().get();
		assertTrue(pinFragment(pin) instanceof VerifyPinFragment);
		enter(pin, "654321");
		ok(pin);
		assertFalse(pin.isFinishing());
		assertEquals(string(R.string.card_add_pin_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) pin.findViewById(BOXES[5])).getText().toString());
		enter(pin, "123456");
		ok(pin);
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
	}

	@Test
	public void pinBoxesFourToSixMoveOnByTheirOwnDigitAndAllSixAreNeeded() throws Exception {
		// opened as the card list opens it, with no PIN set yet
		Activity pin = Robolectric.buildActivity(VerifyPinActivity.class).setup().get();
		// box three left empty: a digit in box four or five still moves on to the next box
		pin.findViewById(BOXES[3]).requestFocus();
		((EditText) pin.findViewById(BOXES[3])).setText("4");
		assertTrue(pin.findViewById(BOXES[4]).isFocused());
		((EditText) pin.findViewById(BOXES[4])).setText("5");
		assertTrue(pin.findViewById(BOXES[5]).isFocused());
		((EditText) pin.findViewById(BOXES[5])).setText("6");
		assertTrue(pin.findViewById(R.id.wallet_add_pin_button).isFocused());
		((EditText) pin.findViewById(BOXES[0])).setText("1");
		((EditText) pin.findViewById(BOXES[1])).setText("2");
		ok(pin);
		assertFalse(pin.isFinishing());
		assertEquals(string(R.string.card_add_pin_error), ShadowToast.getTextOfLatestToast());
		assertNull(new Wallet().getPin());
		((EditText) pin.findViewById(BOXES[2])).setText("3");
		ok(pin);
		assertTrue(pin.isFinishing());
		assertEquals("123456", new Wallet().getPin());
	}

	// ------------------------------------------------------------------ 4. cards

	@Test
	public void cardsAreAddedByScanOrByHandAfterTheScanIsCancelled() throws Exception {
		FragmentActivity home = signedInHome(AppHarness.user("wc"));
		Wallet wallet = new Wallet();
		wallet.setPin("123456");
		wallet.save_wallet();
		CardOverviewFragment cards = (CardOverviewFragment) entry(home, WalletAdapter.CARD);

		// scanned: the form fills itself and saves
		Intent scan = addCardForm(home, cards);
		assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
		assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false));
		shadowOf(home).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, new Intent()
				.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 7, 2029, "123", null, null)));
		AppHarness.settle(100);
		cards = (CardOverviewFragment) content(home);
		assertEquals(2, list(cards).getAdapter().getCount());
		assertCard(list(cards), 0, "1111", R.drawable.cc_visa);
		JSONObject saved = new JSONArray(MainApplication.getPrefs().getPreferenceStringValue(Wallet.CREDIT_CARD_WALLET))
				.getJSONObject(0);
		assertEquals("4111111111111111", saved.getString(BankCardDetails.key_card_number));
		assertEquals("07", saved.getString(BankCardDetails.key_expire_date_month));
		assertEquals("2029", saved.getString(BankCardDetails.key_expire_date_year));
		assertFalse(saved.has(BankCardDetails.key_cvv_number));

		// scan cancelled: the form stays for typing, and refuses what is missing
		scan = addCardForm(home, cards);
		shadowOf(home).receiveResult(scan, Activity.RESULT_CANCELED, null);
		AppHarness.settle(100);
		AddCardFragment form = (AddCardFragment) content(home);
		View v = form.getView();
		v.findViewById(R.id.wallet_add_card_button).performClick();
		assertEquals("Please enter card number", ShadowToast.getTextOfLatestToast());
		((EditText) v.findViewById(R.id.wallet_add_card_number)).setText("5500000000000004");
		v.findViewById(R.id.wallet_add_card_button).performClick();
		assertEquals("Please enter card expiry", ShadowToast.getTextOfLatestToast());
		EditText expiry = (EditText) v.findViewById(R.id.wallet_add_card_expire_month_year);
		expiry.setText("1329");
		assertEquals("", expiry.getText().toString());
		// a year of one digit is refused as missing
		expiry.setText("072");
		assertEquals("07/2", expiry.getText().toString());
		((EditText) v.findViewById(R.id.wallet_add_card_cvv)).setText("321");
		v.findViewById(R.id.wallet_add_card_button).performClick();
		assertEquals("Please enter card expiry", ShadowToast.getTextOfLatestToast());
		expiry.setText("0729");
		assertEquals("07/29", expiry.getText().toString());
		((EditText) v.findViewById(R.id.wallet_add_card_cvv)).setText("321");
		v.findViewById(R.id.wallet_add_card_button).performClick();
		AppHarness.settle(100);
		cards = (CardOverviewFragment) content(home);
		assertEquals(3, list(cards).getAdapter().getCount());
		assertCard(list(cards), 1, "0004", R.drawable.cc_mastercard);
	}

	// ------------------------------------------------------------------ 5. pay and receive

	@Test
	public void payShowsMyCodeAndReceiveReadsIt() throws Exception {
		String[] me = AppHarness.user("wq");
		FragmentActivity home = signedInHome(me);
		QrCodeShowFragment pay = (QrCodeShowFragment) entry(home, WalletAdapter.PAY);
		assertTrue(AppHarness.texts(home).contains(General.parseNickname(me[1], true)));
		Bitmap code = ((BitmapDrawable) ((ImageView) pay.getView().findViewById(R.id.qr_code_image)).getDrawable())
				.getBitmap();
		home.getSupportFragmentManager().popBackStack();
		AppHarness.settle(100);

		QrCodeReadFragment receive = (QrCodeReadFragment) entry(home, WalletAdapter.RECEIVE);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		TextView read = (TextView) receive.getView().findViewById(R.id.qr_code_text);
		assertEquals(me[1], picture(home, receive, code, read));
		// a picture with no code in it
		Bitmap blank = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		assertEquals("", picture(home, receive, blank, read));
		assertEquals(string(R.string.upload_image_pickup_error), ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ helpers

	private static FragmentActivity signedInHome(String[] user) throws Exception {
		AppHarness.signIn(user);
		Activity reached = AppHarness.launch();
		assertTrue(reached.getClass().getName(), reached instanceof HomeActivity);
		return (FragmentActivity) reached;
	}

	/** Opens the wallet from the drawer and taps its entry of this label. */
	private static Fragment entry(FragmentActivity home, String label) throws Exception {
		GridView grid = (GridView) AppHarness.menu(home, R.string.menu_wallet).getView().findViewById(R.id.wallet_gridView);
		for (int i = 0; i < WalletAdapter.category.length; i++) {
			if (WalletAdapter.category[i].equals(label)) {
				grid.performItemClick(null, i, i);
				AppHarness.settle(100);
				return content(home);
			}
		}
		throw new AssertionError("no wallet entry " + label);
	}


	private static ListView list(CardOverviewFragment cards) {
		return (ListView) cards.getView().findViewById(R.id.wallet_card_listView);
	}

	/** Taps the list's last row (add a card); returns the PIN screen's intent that it started. */
	private static Intent addRow(FragmentActivity home, CardOverviewFragment cards) throws Exception {
		ListView list = list(cards);
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(null, last, last);
		AppHarness.settle(100);
		return started(home, VerifyPinActivity.class.getName());
	}

	/** Passes the PIN screen (PIN 123456 already set) to reach the add-card form; returns the scan it started. */
	private static Intent addCardForm(FragmentActivity home, CardOverviewFragment cards) throws Exception {
		Intent asked = addRow(home, cards);
		Activity pin = Robolectric.buildActivity(VerifyPinActivity.class, asked).setup().get();
		enter(pin, "123456");
		ok(pin);
		answer(home, asked, pin);
		assertTrue(content(home) instanceof AddCardFragment);
		return started(home, CardIOActivity.class.getName());
	}

	private static Intent started(FragmentActivity home, String component) {
		ShadowActivity.IntentForResult found;
		while ((found = shadowOf(home).getNextStartedActivityForResult()) != null) {
			Intent next = found.intent;
			if (next.getComponent() != null && next.getComponent().getClassName().equals(component)
					|| component.equals(next.getAction())) {
				return next;
			}
		}
		throw new AssertionError("not started: " + component);
	}

	private static void answer(FragmentActivity home, Intent asked, Activity pin) throws Exception {
		shadowOf(home).receiveResult(asked, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		AppHarness.settle(100);
	}

	private static Fragment pinFragment(Activity pin) {
		return ((FragmentActivity) pin).getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void enter(Activity pin, String digits) {
		for (int i = 0; i < BOXES.length; i++) {
			((EditText) pin.findViewById(BOXES[i])).setText(digits.substring(i, i + 1));
		}
	}

	private static void ok(Activity pin) {
		pin.findViewById(R.id.wallet_add_pin_button).performClick();
	}

	private static void assertCard(ListView list, int position, String digits, int brand) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(digits, ((TextView) row.findViewById(R.id.wallet_card_number)).getText().toString());
		ImageView level = (ImageView) row.findViewById(R.id.wallet_card_number_level);
		assertEquals(brand, shadowOf(level.getDrawable()).getCreatedFromResId());
	}

	/** Taps "Scan code" and hands back this camera picture; returns what the screen read. */
	private static String picture(FragmentActivity home, QrCodeReadFragment receive, Bitmap bitmap, TextView read)
			throws Exception {
		receive.getView().findViewById(R.id.qr_code_button).performClick();
		Intent camera = started(home, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		AppHarness.settle(100);
		return read.getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
