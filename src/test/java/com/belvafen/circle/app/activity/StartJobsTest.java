/*
 * Drives the app end to end under Robolectric, against an in-process server obtained from
 * AppHarness. It covers launching, phone verification, nickname sign-up, profile and friend setup,
 * menus, permission dialogs, notification links and the web start screen. Each test makes its own
 * random number and nickname, so tests do not collide on the shared server, and SMS codes are read
 * from the server's message queue. Screens are awaited by polling: waitFor and reach step the main
 * looper through AppHarness until a condition holds or an activity appears, and the assertions
 * after them report any timeout.
 */
package com.belvafen.circle.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.fragment.BuyPointsFragment;
import com.belvafen.circle.app.fragment.BuyStoreFragment;
import com.belvafen.circle.app.fragment.ColorGameDetailsFragment;
import com.belvafen.circle.app.fragment.DiscoverFragmentNew2;
import com.belvafen.circle.app.fragment.FeaturesFragment;
import com.belvafen.circle.app.fragment.FrenProfileFragment;
import com.belvafen.circle.app.fragment.HelpDetailFragment;
import com.belvafen.circle.app.fragment.HelpFragment;
import com.belvafen.circle.app.fragment.HomeFragment;
import com.belvafen.circle.app.fragment.KallMateFragment;
import com.belvafen.circle.app.fragment.KomConversationListFragment;
import com.belvafen.circle.app.fragment.MatchMateFragment;
import com.belvafen.circle.app.fragment.MenuPostLoginFragment;
import com.belvafen.circle.app.fragment.PromoListFragment;
import com.belvafen.circle.app.fragment.SettingsFragment;
import com.belvafen.circle.app.fragment.UserProfileFragment;
import com.belvafen.circle.app.fragment.WebFragment;
import com.belvafen.circle.app.fragment.WelcomeSetupFrenFragment;
import com.belvafen.circle.app.fragment.WelcomeSetupProfileFragment;
import com.belvafen.circle.app.fragment.WelcomeUserRegistrationFragment;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.local_image_upload.GellaryImageLoadActivity;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.host.AppHarness;
import com.belvafen.circle.server.CircleServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start, sign-up, setup and menus, from the launcher on a fresh install, against the server replacement; the
 * verification code the server sends by SMS is read from its queue in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	/**
	 * Random numbers and nicknames drawn from this keep each test's users apart on the shared
	 * server.
	 */
	private static final Random RANDOM = new Random();
	private CircleServer server;

	@Before
	public void setUp() {
		// Fetched before every test; code() reads the SMS messages queued on it.
		server = AppHarness.server();
	}

	// ------------------------------------------------------------------ 1-4. sign-up from a fresh install to the home

	@Test
	public void freshInstallSignsUpSetsUpTheProfileAndReachesHome() throws Exception {
		// Gives "603" followed by eight random digits, a number the server has not seen before.
		String msisdn = newNumber();
		// "su" plus eight base-36 characters of a random long, so the nickname is free on the
		// server.
		String nick = "su" + Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 8);
		// On a fresh install the launcher ends on VerifyPhoneActivity, while LoginActivity stays
		// as the app's current activity, having started verification for a result.
		Activity verify = AppHarness.launch();
		assertTrue(verify.getClass().getName(), verify instanceof VerifyPhoneActivity);
		LoginActivity login = (LoginActivity) MainApplication.applicationActivity;

		// number → getOTC; the code from the SMS → validateOTC → the result goes back to LoginActivity
		((EditText) verify.findViewById(R.id.edtNumber)).setText("+" + msisdn);
		// The first click sends the typed number; the same field then takes the code.
		verify.findViewById(R.id.btnVerify).performClick();
		// Waits until the server has queued an SMS for this number and extracts the code from it.
		String code = code(msisdn);
		((EditText) verify.findViewById(R.id.edtNumber)).setText(code);
		verify.findViewById(R.id.btnVerify).performClick();
		// The activity finishes once the server has accepted the code.
		waitFor(verify::isFinishing);
		// The test hands the verification result to LoginActivity itself, because under
		// Robolectric a finishing activity's result is not delivered to the activity that started
		// it.
		returnResult(login, verify);
		PreferencesWrapper prefs = new PreferencesWrapper(login);
		// LoginActivity stores the number and the code from the result intent in preferences.
		assertEquals(msisdn, prefs.getMsisdn());
		assertEquals(code, prefs.getOtp());

		// a new number: the pre-login menu, its first row the nickname form
		Activity reg = reach(login, RegistrationActivity.class);
		ListView menu = (ListView) reg.findViewById(android.R.id.list);
		// Row 0 of the pre-login menu opens the nickname form.
		menu.performItemClick(null, 0, 0);
		// Lets the fragment transaction and any posted work run on the main looper.
		AppHarness.settle(300);
		assertTrue(content(reg) instanceof WelcomeUserRegistrationFragment);
		View form = content(reg).getView();
		type(reg, (EditText) form.findViewById(R.id.preferred_username), nick);
		form.findViewById(R.id.next_button).performClick();

		// validateNickname, regUser; the app restarts: sign-in finds the account, pings and stores the row
		Activity setup = reach(reg, SetupActivity.class);
		// Compares the literal toast text rather than a string resource.
		assertEquals("Registration Success, Please login", ShadowToast.getTextOfLatestToast());
		assertEquals(msisdn, MainApplication.getAccount().getMsisdn());
		// The server keeps nicknames upper-cased, so the stored account shows the typed name in
		// capitals.
		assertEquals(nick.toUpperCase(), MainApplication.getAccount().getNickname());
		assertTrue(content(setup) instanceof WelcomeSetupProfileFragment);

		// profile: name, gender, birthday → setUserInfo → tutorial → home
		View profile = content(setup).getView();
		assertEquals(nick.toUpperCase(), text(profile, R.id.welcome_profile_nickname));
		// Next stays disabled until name, gender and birthday are all set.
		assertFalse(profile.findViewById(R.id.next_button).isEnabled());
		type(setup, (EditText) profile.findViewById(R.id.get_name), "Sue Person");
		profile.findViewById(R.id.F_gender_button).performClick();
		profile.findViewById(R.id.D_birthday_button).performClick();
		AppHarness.settle(200);
		// The birthday button opens a DialogFragment tagged "datePicker"; the test reaches its
		// DatePickerDialog to pick a date.
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) ((FragmentActivity) setup)
				.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		// DatePicker months are zero-based: 4 is May, shown as "05" and sent to the server as
		// 1990-05-07.
		picker.updateDate(1990, 4, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle(100);
		assertEquals("1990 05 07", text(profile, R.id.Y_birthday_button) + " " + text(profile, R.id.M_birthday_button)
				+ " " + text(profile, R.id.D_birthday_button));
		assertTrue(profile.findViewById(R.id.next_button).isEnabled());
		profile.findViewById(R.id.next_button).performClick();
		Activity tutorial = reach(setup, TutorialActivity.class);
		// Reads the profile straight from the server to prove setUserInfo stored it; lkey is the
		// decrypted session key followed by the number.
		JSONObject p = AppHarness.post("op", "getUserInfo", "lkey", lkey(msisdn), "msisdn", msisdn).getJSONObject("data");
		assertEquals("Sue Person", p.getString("name"));
		assertEquals("F", p.getString("gender"));
		assertEquals("1990-05-07", p.getString("birthday"));

		tutorial.findViewById(R.id.tutorial_next).performClick();
		assertTrue(reach(tutorial, HomeActivity.class) instanceof HomeActivity);
	}

	// ------------------------------------------------------------------ 2. phone verification

	@Test
	public void verificationRefusesShortAndWrongCodes() throws Exception {
		String msisdn = newNumber();
		Activity verify = AppHarness.launch();
		EditText field = (EditText) verify.findViewById(R.id.edtNumber);
		// The first click sends the number and triggers the SMS.
		field.setText("+" + msisdn);
		verify.findViewById(R.id.btnVerify).performClick();
		String code = code(msisdn);

		// An empty code and a five-digit one are refused on the device with a field error, before
		// any request is made.
		field.setText("");
		verify.findViewById(R.id.btnVerify).performClick();
		assertEquals("Enter correct code...", field.getError().toString());
		// A prefix one digit short of the real code.
		field.setText(code.substring(0, 5));
		verify.findViewById(R.id.btnVerify).performClick();
		assertEquals("Enter correct code...", field.getError().toString());
		// the spinner stops on each refusal
		View spinner = verify.findViewById(R.id.progressBar);
		assertEquals(View.GONE, spinner.getVisibility());

		// A code of the same length that surely differs from the real one, so the refusal must
		// come from the server.
		String wrong = code.equals("000000") ? "111111" : "000000";
		field.setText(wrong);
		verify.findViewById(R.id.btnVerify).performClick();
		// The server's refusal arrives as a toast; waitFor never fails by itself, so the assertion
		// below reports a timeout.
		waitFor(() -> string(R.string.verification_enter_invalid_pin).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(string(R.string.verification_enter_invalid_pin), ShadowToast.getTextOfLatestToast());
		// The activity stays open for another try.
		assertFalse(verify.isFinishing());
		assertEquals(View.GONE, spinner.getVisibility());

		// "Resend code" sends a new code to the number typed first, not to the field's text
		field.setText("");
		// The field is cleared first, so the resend can only be using the number typed earlier.
		verify.findViewById(R.id.resetPassword).performClick();
		// Waits for the new SMS; the code in it replaces the earlier one for the rest of the test.
		code = code(msisdn);
		// and the field still takes the new code
		assertTrue(field.isFocusable() && field.getKeyListener() != null);

		// the code still counts after the refusals
		field.setText(code);
		verify.findViewById(R.id.btnVerify).performClick();
		waitFor(verify::isFinishing);
		// The result carries the verified number and the last code under "phoneNumber" and "otp".
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		assertEquals(msisdn, shadowOf(verify).getResultIntent().getStringExtra("phoneNumber"));
		assertEquals(code, shadowOf(verify).getResultIntent().getStringExtra("otp"));
	}

	// ------------------------------------------------------------------ 3. nickname sign-up

	@Test
	public void nicknameFormSuggestsFreeNamesRefusesNumbersAndSendsTheDeviceIds() throws Exception {
		// AppHarness.user returns the number at index 0, the nickname at 1 and the session key at
		// 2; index 1 here is a name already taken on the server.
		String taken = AppHarness.user("tk")[1];
		// the phone's identifiers, readable once the user granted the phone permission
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Fixed device identifiers that the form must pick up into its imei and imsi fields.
		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(phone).setSubscriberId("502191234567890");
		Activity reg = verifiedNewNumber();
		WelcomeUserRegistrationFragment form = openForm(reg);
		assertEquals("356938035643809", form.imei);
		assertEquals("502191234567890", form.imsi);

		EditText field = (EditText) form.getView().findViewById(R.id.preferred_username);
		// The lower-cased spelling of a taken name must still be refused.
		type(reg, field, taken.toLowerCase());
		form.getView().findViewById(R.id.next_button).performClick();
		TextView error = (TextView) form.getView().findViewById(R.id.registration_error1);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		// The error names three suggestions, the taken name followed by 1, 2 and 3.
		assertEquals(string(R.string.registration_nickname_taken) + " " + taken + "1, " + taken + "2 or " + taken + "3",
				error.getText().toString());

		// A nickname made only of digits is refused with the numeric error.
		type(reg, field, "12345");
		form.getView().findViewById(R.id.next_button).performClick();
		waitFor(() -> error.getText().toString().equals(string(R.string.setup_nickname_numeric_error)));
		assertEquals(string(R.string.setup_nickname_numeric_error), error.getText().toString());
		// The form stays on screen after each refusal.
		assertTrue(content(reg) == form);
	}

	@Test
	public void aLostConnectionDuringSignUpShowsTheFailureInsteadOfHanging() throws Exception {
		Activity reg = verifiedNewNumber();
		WelcomeUserRegistrationFragment form = openForm(reg);
		EditText field = (EditText) form.getView().findViewById(R.id.preferred_username);
		// Reads the fragment's private WebURL field so its endpoint can be pointed at the proxy;
		// only this fragment's requests go through the proxy.
		WebURLApi url = ReflectionHelpers.getField(form, "WebURL");

		// validateNickname gets no answer: the check's progress dialog closes
		HttpServer proxy = refusing("validateNickname", url.webapi);
		url.webapi = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/appapi/appcall.php";
		type(reg, field, "lost" + RANDOM.nextInt(100000));
		form.getView().findViewById(R.id.next_button).performClick();
		Dialog checking = ShadowDialog.getLatestDialog();
		assertTrue(checking.isShowing());
		// The check's progress dialog must close rather than hang.
		waitFor(() -> !checking.isShowing());
		proxy.stop(0);
		assertFalse(checking.isShowing());
		assertTrue(content(reg) == form);

		// the name is free but regUser gets no answer: the failure is shown and the app starts over
		proxy = refusing("regUser", new WebURLApi(reg).webapi);
		url.webapi = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/appapi/appcall.php";
		// A fresh random name, so validateNickname (passed on this time) finds it free and the
		// flow reaches regUser.
		type(reg, field, "lost" + RANDOM.nextInt(100000));
		form.getView().findViewById(R.id.next_button).performClick();
		// A failed regUser finishes the activity and restarts the app at SplashActivity.
		waitFor(reg::isFinishing);
		proxy.stop(0);
		assertEquals(string(R.string.setup_nickname_timeout_exit), text(form.getView(), R.id.registration_error1));
		assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------ 4. friend pick (profile setup skipped)

	@Test
	public void skippingTheProfilePicksFeaturedUsersAndFollowsThem() throws Exception {
		// Creates at least one other user on the server for the picker to offer.
		AppHarness.user("fp");
		String[] me = AppHarness.user("fm");
		// storeAccount with an empty name makes the launcher open the setup.
		Activity setup = launchWithAccount(me);
		assertTrue(setup.getClass().getName(), setup instanceof SetupActivity);
		// button2 skips the profile form and moves to the friend picker.
		content(setup).getView().findViewById(R.id.button2).performClick();
		AppHarness.settle(300);
		assertTrue(content(setup) instanceof WelcomeSetupFrenFragment);
		View picker = content(setup).getView();
		ListView list = (ListView) picker.findViewById(R.id.pull_refresh_list_kwho);
		// Waits for the featured list to load from the server.
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(View.GONE, picker.findViewById(R.id.findfolower_loading_list_label).getVisibility());
		// Builds row 0 straight from the adapter to reach its nickname and checkbox.
		View row = list.getAdapter().getView(0, null, list);
		String picked = text(row, R.id.mlstatus_from);
		assertFalse(picker.findViewById(R.id.next).isEnabled());
		row.findViewById(R.id.mlstatus_checkBox).performClick();
		assertTrue(picker.findViewById(R.id.next).isEnabled());
		// Next returns at once; the follows go out a second apart
		long clicked = System.nanoTime();
		picker.findViewById(R.id.next).performClick();
		// Next must return within one second, even though the follow requests are spaced out.
		assertTrue(System.nanoTime() - clicked < 1000000000L);
		reach(setup, TutorialActivity.class);
		// Advances the main looper one second of virtual time, so the delayed follow requests go
		// out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Polls the server for up to 5000 until the picked nickname shows in the following list.
		AppHarness.until(() -> AppHarness.post("op", "getFollowingInfoList", "lkey", me[2] + me[0], "msisdn", me[0])
				.toString().contains(picked.toUpperCase()), 5000);
		JSONObject following = AppHarness.post("op", "getFollowingInfoList", "lkey", me[2] + me[0], "msisdn", me[0])
				.getJSONObject("data");
		// Exactly one follow was made, for the picked user.
		assertEquals("1", following.getString("total"));
		assertEquals(picked.toUpperCase(), following.getJSONArray("following").getJSONObject(0).getString("nickname"));
	}

	// ------------------------------------------------------------------ 5. menus and help

	@Test
	public void preLoginAndTutorialMenusOpenTheirScreensAndEveryHelpRowItsDetail() throws Exception {
		// RegistrationActivity is built directly, not reached through the launcher.
		FragmentActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		ListView menu = (ListView) reg.findViewById(android.R.id.list);
		// The pre-login menu has three rows; row 2 opens help.
		assertEquals(3, menu.getAdapter().getCount());
		menu.performItemClick(null, 2, 2);
		AppHarness.settle(200);
		assertTrue(content(reg) instanceof HelpFragment);
		String[] shown = { "Kast", "Join", "Kom", "Poke", "Points" };
		// Walks the help rows from last to first. Each detail is popped again, and the list is
		// looked up anew each time because it belongs to the restored help fragment's view.
		for (int i = 4; i >= 0; i--) {
			ListView help = (ListView) content(reg).getView().findViewById(R.id.helpListView);
			help.performItemClick(null, i, i);
			AppHarness.settle(200);
			assertTrue(content(reg) instanceof HelpDetailFragment);
			// Row i's detail shows the title shown[i] and a logo.
			assertEquals(shown[i], text(content(reg).getView(), R.id.label));
			assertNotNull(((ImageView) content(reg).getView().findViewById(R.id.logo)).getDrawable());
			reg.getSupportFragmentManager().popBackStackImmediate();
		}

		FragmentActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		menu = (ListView) tutorial.findViewById(android.R.id.list);
		// In the tutorial menu, row 1 opens promos and row 2 opens help; the menu is looked up
		// again after the pop.
		menu.performItemClick(null, 1, 1);
		AppHarness.settle(200);
		assertTrue(content(tutorial) instanceof PromoListFragment);
		tutorial.getSupportFragmentManager().popBackStackImmediate();
		menu = (ListView) tutorial.findViewById(android.R.id.list);
		menu.performItemClick(null, 2, 2);
		AppHarness.settle(200);
		assertTrue(content(tutorial) instanceof HelpFragment);
	}

	@Test
	public void everyDrawerEntryOpensItsScreenAndTheFeaturesCarouselCycles() throws Exception {
		// A stored name lets the launcher go straight to the home screen.
		storeAccount(AppHarness.user("dr"), "Drawer Tester");
		Activity home = AppHarness.launch();
		assertTrue(home.getClass().getName(), home instanceof HomeActivity);
		// Pairs each drawer title with the fragment class it must open. Help opens
		// FeaturesFragment and comes last, so the carousel check below runs on it.
		Object[][] entries = { { R.string.menu_discover, DiscoverFragmentNew2.class },
				{ R.string.menu_match, MatchMateFragment.class }, { R.string.menu_kall_match, KallMateFragment.class },
				{ R.string.menu_my_profile, UserProfileFragment.class },
				{ R.string.menu_messages, KomConversationListFragment.class }, { R.string.menu_store, BuyStoreFragment.class },
				{ R.string.menu_game, ColorGameDetailsFragment.class }, { R.string.menu_settings, SettingsFragment.class },
				{ R.string.menu_promo, PromoListFragment.class }, { R.string.menu_home, HomeFragment.class },
				{ R.string.menu_help, FeaturesFragment.class } };
		for (Object[] e : entries) {
			// AppHarness.menu picks the drawer entry with this title and returns the fragment it
			// shows.
			assertEquals(string((Integer) e[0]), e[1], AppHarness.menu((FragmentActivity) home, (Integer) e[0]).getClass());
		}
		// Help: the features carousel moves on every 5 s and starts over after its last page
		ViewPager pager = (ViewPager) content(home).getView().findViewById(R.id.pager);
		// Samples the page before each five seconds of looper time; 0 1 2 0 means the carousel
		// wraps to the start after its third page.
		int[] pages = new int[4];
		for (int i = 0; i < 4; i++) {
			pages[i] = pager.getCurrentItem();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		}
		assertEquals("0 1 2 0", pages[0] + " " + pages[1] + " " + pages[2] + " " + pages[3]);
	}

	@Test
	public void aLocationOperatorsDrawerPairsEachEntryWithItsIcon() throws Exception {
		PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication());
		// Operator "xl" with location support gives the drawer that includes the location entry.
		prefs.setPreferenceStringValue(GlobalVar.OPERATOR, "xl");
		prefs.setPreferenceBooleanValue(GlobalVar.IS_LOCATION_SUPPORTED, true);
		storeAccount(AppHarness.user("lc"), "Location Tester");
		FragmentActivity home = (FragmentActivity) AppHarness.launch();
		ListView drawer = ((MenuPostLoginFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_menu_frame))
				.getListView();
		// icon() finds entries by title, so this checks each title's icon wherever the entry sits
		// in the list.
		assertEquals(R.drawable.setting_white, icon(drawer, R.string.menu_settings));
		assertEquals(R.drawable.promo_white, icon(drawer, R.string.menu_promo));
		assertEquals(R.drawable.location_white, icon(drawer, R.string.menu_kchek));

		// celcom without location: the no-location list with its icons
		prefs.setPreferenceStringValue(GlobalVar.OPERATOR, "celcom");
		prefs.setPreferenceBooleanValue(GlobalVar.IS_LOCATION_SUPPORTED, false);
		// Relaunching makes the drawer read the changed preferences.
		home = (FragmentActivity) AppHarness.launch();
		drawer = ((MenuPostLoginFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_menu_frame))
				.getListView();
		assertEquals(R.drawable.setting_white, icon(drawer, R.string.menu_settings));
		assertEquals(R.drawable.help_white, icon(drawer, R.string.menu_help));
	}

	// ------------------------------------------------------------------ 6. permissions and deep links

	@Test
	public void theCameraOpensOnceCameraAndStorageAreGrantedAfterADenialAndItsPhotoIsCroppedAndUploaded() throws Exception {
		String[] me = AppHarness.user("pm");
		Activity setup = launchWithAccount(me);
		SetupActivity host = (SetupActivity) setup;
		// Tapping the profile picture opens a choice dialog; its positive button picks the camera.
		content(setup).getView().findViewById(R.id.welcome_profile_pic_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle(100);
		// The camera permission is requested with code 2.
		assertEquals(2, shadowOf(setup).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.CAMERA, shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);

		// denied once: the retry dialog asks again
		shadowOf(setup.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		host.onRequestPermissionsResult(2, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.permission_request_camera_explain), shadowOf(retry).getMessage().toString());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle(100);
		assertEquals(2, shadowOf(setup).getLastRequestedPermission().requestCode);
		// grant marks the permission granted and reports the result to the activity.
		grant(host, 2, Manifest.permission.CAMERA);

		// storage next (code 9); refused for good: the settings page is offered
		assertEquals(9, shadowOf(setup).getLastRequestedPermission().requestCode);
		// No rationale is set for storage, so this denial counts as permanent and the settings
		// page is offered.
		host.onRequestPermissionsResult(9, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.permission_request_storage_explain), shadowOf(settings).getMessage().toString());
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle(100);
		Intent page = shadowOf(setup).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
		// The settings intent opens this app's own details page.
		assertEquals("package:" + setup.getPackageName(), page.getDataString());

		// With storage granted, the camera capture starts.
		grant(host, 9, Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent camera = shadowOf(setup).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// the photo goes through the device's crop app, and the cropped picture becomes the user's picture
		ComponentName cropApp = new ComponentName("com.example.crop", "com.example.crop.CropActivity");
		shadowOf(setup.getPackageManager()).addActivityIfNotPresent(cropApp);
		IntentFilter crops = new IntentFilter("com.android.camera.action.CROP");
		crops.addDataType("image/*");
		shadowOf(setup.getPackageManager()).addIntentFilterForActivity(cropApp, crops);
		// The server's picture before the upload, compared below to detect the change.
		byte[] before = AppHarness.picture("size=L&nickname=" + me[1]);
		// The camera result comes back with no data, and the app passes the photo on to cropping.
		shadowOf(setup).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(setup).getNextStartedActivityForResult().intent;
		assertEquals(cropApp, crop.getComponent());
		Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		// The cropped picture is returned in the "data" extra, filled red so that it differs from
		// the previous picture.
		shadowOf(setup).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// Polls the server for up to five seconds until the stored picture changes.
		for (int i = 0; i < 50 && Arrays.equals(before, AppHarness.picture("size=L&nickname=" + me[1])); i++) {
			AppHarness.settle(100);
		}
		assertFalse(Arrays.equals(before, AppHarness.picture("size=L&nickname=" + me[1])));

		// the gallery's pick goes to the same crop
		content(setup).getView().findViewById(R.id.welcome_profile_pic_layout).performClick();
		// The neutral button opens the app's own gallery screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHarness.settle(100);
		Intent gallery = AppHarness.started(setup, GellaryImageLoadActivity.class.getName());
		shadowOf(setup).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("result", "/sdcard/DCIM/a.jpg"));
		crop = shadowOf(setup).getNextStartedActivityForResult().intent;
		assertEquals(cropApp, crop.getComponent());
		// The picked path reaches the crop intent as a file URI.
		assertEquals("file:///sdcard/DCIM/a.jpg", crop.getDataString());
	}

	@Test
	public void notificationDeepLinksOpenTheirScreens() throws Exception {
		String[] me = AppHarness.user("dl"), friend = AppHarness.user("dm");
		storeAccount(me, "Link Tester");
		// Pairs each notification "fragment" code with the screen it must open.
		Object[][] links = { { 112, KomConversationListFragment.class },
				{ 119, BuyPointsFragment.class }, { 104, FrenProfileFragment.class } };
		for (Object[] link : links) {
			Intent notified = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
					.putExtra("fragment", (Integer) link[0]).putExtra("nickname", friend[1]).putExtra("message", "hi");
			FragmentActivity main = Robolectric.buildActivity(MainActivity.class, notified).setup().get();
			AppHarness.settle(200);
			assertEquals(String.valueOf(link[0]), link[1], content(main).getClass());
			// MainActivity removes the extra once handled, so the deep link does not replay.
			assertFalse(main.getIntent().hasExtra("fragment"));
		}
	}

	@Test
	public void theWebFlavourOpensTheOperatorsWebServer() throws Exception {
		new PreferencesWrapper(RuntimeEnvironment.getApplication()).setPreferenceStringValue(GlobalVar.OPERATOR,
				GlobalVar.BELVAFEN_WEB);
		Activity web = AppHarness.launch();
		assertTrue(web.getClass().getName(), web instanceof WebActivity);
		Fragment start = content(web);
		assertTrue(start instanceof WebFragment);
		// The web fragment must load the operator's web server URL from WebURLApi.
		assertEquals(new WebURLApi(web).webserver, shadowOf((WebView) start.getView()).getLastLoadedUrl());
	}

	// ------------------------------------------------------------------ helpers

	private static String newNumber() {
		// Eight digits from 10000000 to 99999998, after "603".
		return "603" + (10000000 + RANDOM.nextInt(89999999));
	}

	/** The verification code the server sent to the number by SMS. */
	private String code(String msisdn) throws InterruptedException {
		StringBuilder sent = new StringBuilder();
		// Appends whatever the server returns on each poll until "code is" appears. waitFor gives
		// up quietly after five seconds, so the assertion below shows the text actually received.
		waitFor(() -> sent.append(server.takeMessages(msisdn)).indexOf("code is") >= 0);
		Matcher m = Pattern.compile("code is (\\d+)").matcher(sent);
		assertTrue(sent.toString(), m.find());
		return m.group(1);
	}

	private static String lkey(String msisdn) {
		// Rebuilds the request key the app uses: the decrypted, trimmed session key followed by
		// the number.
		return MainApplication.decryptText(MainApplication.getAccount().getSessionKey()).trim() + msisdn;
	}

	/** Hands VerifyPhoneActivity's result to LoginActivity, which started it for a result. */
	private static void returnResult(Activity login, Activity verify) {
		// receiveResult matches this intent against the activities LoginActivity started for a
		// result, and passes on verify's result code and intent.
		shadowOf(login).receiveResult(new Intent(login, VerifyPhoneActivity.class), shadowOf(verify).getResultCode(),
				shadowOf(verify).getResultIntent());
	}

	/** A number verified on the server and kept by the app, as LoginActivity keeps it: the launcher reaches sign-up. */
	private Activity verifiedNewNumber() throws Exception {
		String msisdn = newNumber();
		// Verifies the number with direct server calls instead of through the screens.
		AppHarness.post("op", "getOTC", "msisdn", msisdn);
		String code = code(msisdn);
		AppHarness.post("op", "validateOTC", "msisdn", msisdn, "otc", code);
		PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication());
		// Stores the number and code in preferences, as LoginActivity would, so the launcher moves
		// on to sign-up.
		prefs.setPreferenceStringValue(GlobalVar.MSISDN, msisdn);
		prefs.setPreferenceStringValue(GlobalVar.OTP, code);
		Activity launched = AppHarness.launch();
		// The launcher may already have reached RegistrationActivity.
		return launched instanceof RegistrationActivity ? launched : reach(launched, RegistrationActivity.class);
	}

	private static WelcomeUserRegistrationFragment openForm(Activity reg) throws Exception {
		((ListView) reg.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		AppHarness.settle(300);
		return (WelcomeUserRegistrationFragment) content(reg);
	}

	/** The user taps the field and types. */
	private static void type(Activity activity, EditText field, String text) {
		// Sets the current focus before the text, so code reading the focused view sees this
		// field.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	private static void grant(PermissionActivity host, int code, String permission) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		host.onRequestPermissionsResult(code, new String[] { permission }, new int[] { PackageManager.PERMISSION_GRANTED });
	}

	/** A loopback server passing requests on to the server replacement, except the given op: HTTP 503, no body. */
	private static HttpServer refusing(String op, String live) throws IOException {
		// Port 0 lets the system pick a free loopback port, read back through getAddress.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] answer = new byte[0];
			int code = 503;
			// Requests are matched by "op=" plus the op in the form body; all others are forwarded
			// with their content type, and the real answer is returned.
			if (!new String(body, StandardCharsets.UTF_8).contains("op=" + op)) {
				HttpURLConnection c = (HttpURLConnection) new URL(live).openConnection();
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				c.getOutputStream().write(body);
				code = c.getResponseCode();
				answer = c.getInputStream().readAllBytes();
			}
			// A length of -1 tells HttpExchange there is no body, which is what the refused op
			// gets.
			ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		proxy.start();
		return proxy;
	}

	/** Follows the activities the app starts until one of this class is up (at most 10 s). */
	private static Activity reach(Activity from, Class<? extends Activity> target) throws Exception {
		Activity current = from;
		// Fifty steps of 200 give at most ten seconds.
		for (int i = 0; i < 50 && !target.isInstance(current); i++) {
			current = AppHarness.follow(current, 200);
		}
		assertTrue(current.getClass().getName(), target.isInstance(current));
		return current;
	}

	/** Runs the main looper until the condition holds (at most 5 s). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fifty steps of 100 give at most five seconds; it does not fail on timeout.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			AppHarness.settle(100);
		}
	}

	/** Stores the account row of a user signed up on the server; without a name the launcher opens the setup. */
	private static void storeAccount(String[] user, String name) {
		Account a = new Account();
		a.setMsisdn(user[0]);
		a.setNickname(user[1]);
		// a new user's row has the server's empty name and gender
		a.setName(name);
		// Gender, mlstatus and the other fields get fixed values; the session key below is stored
		// encrypted.
		a.setGender("");
		a.setPoints("100");
		a.setStatusid("1");
		a.setMlstatus("");
		// lkey() decrypts the stored session key again.
		a.setSessionKey(MainApplication.encryptText(user[2]));
		MainApplication.database.insertAccount(a);
		// Reloads the account, so MainApplication.getAccount sees the new row.
		MainApplication.reloadAccount();
	}

	private static Activity launchWithAccount(String[] user) throws Exception {
		// An empty name sends the launcher to the setup.
		storeAccount(user, "");
		return AppHarness.launch();
	}

	private static int icon(ListView drawer, int title) {
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			MenuPostLoginFragment.MenuDetails d = (MenuPostLoginFragment.MenuDetails) drawer.getAdapter().getItem(i);
			if (d.getName().equals(string(title))) {
				return d.getIcon();
			}
		}
		// Fails when no drawer entry carries this title.
		throw new AssertionError("no menu entry " + string(title));
	}

	private static Fragment content(Activity activity) {
		// content_frame holds each activity's main screen fragment.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
