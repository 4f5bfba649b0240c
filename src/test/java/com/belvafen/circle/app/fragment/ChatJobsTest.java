/*
 * Robolectric tests run the app's chat screens from a signed-in home activity while a local
 * CircleServer plays the peer. Each test posts ops to the server as bob through kom, app or
 * upload. It then calls deliver so the device receives what the server queued for me, and inspects
 * views, dialogs, notifications and the local database. What me sends is checked by draining the
 * server's queue for bob into the shared queued list through sent. Time moves only through settle
 * and the waiting helpers, which idle the main looper in small steps while real time passes, so
 * posted callbacks and background work both get to finish.
 */
package com.belvafen.circle.app.fragment;

import static com.belvafen.circle.host.AppHarness.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.FullImageViewActivity;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.host.AppHarness;
import com.belvafen.circle.server.CircleServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat (kom) jobs, from the launcher with a signed-up user, against the server replacement; the peer's side is
 * driven through the server's HTTP ops, and what the server sends to the user reaches the app as the operator's SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChatJobsTest {

	/**
	 * The local server behind every peer-side op; upload needs its port, and sent drains its queue
	 * for bob.
	 */
	private CircleServer server;
	/**
	 * Arrays from AppHarness.user: the code posts index 0 as the msisdn and index 1 as the
	 * nickname, and builds the lkey as index 2 followed by index 0.
	 */
	private String[] me, bob;

	/**
	 * JUnit builds a new instance for each test, so queued starts empty and each test gets the
	 * server and both users afresh from AppHarness.
	 */
	@Before
	public void setUp() throws Exception {
		server = AppHarness.server();
		bob = AppHarness.user("bo");
		me = AppHarness.user("me");
	}

	// ------------------------------------------------------------------ 1. conversation list

	@Test
	public void conversationListOpensThreadsAndStartsNewKom() throws Exception {
		// The home reached from the launcher after me signs in; every test starts from it.
		FragmentActivity home = signedInHome();
		// The kom only reaches the server here; deliver then hands it to the phone and lets what
		// it starts run.
		kom(bob, me, "hi there");
		deliver(me);
		AppHarness.menu(home, R.string.menu_messages);
		ListView list = (ListView) content(home).getView().findViewById(R.id.others_contact_listview);
		// Bob's thread is the only one, so the list holds exactly one row.
		assertEquals(1, list.getAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh row, so its texts can be read
		// without the list being laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("hi there", ((TextView) row.findViewById(R.id.kom_contact_message)).getText().toString());
		// The one delivered kom has not been opened yet, so the unread badge reads "1".
		assertEquals("1", ((TextView) row.findViewById(R.id.kom_contact_unread)).getText().toString());
		row.performClick();
		// Gives the fragment transaction started by the click time to commit before content is
		// read.
		settle(500);
		assertTrue(content(home) instanceof CoreCommentReceivedFragment);
		assertTrue(AppHarness.texts(home), AppHarness.texts(home).contains("hi there"));
		// a reply from the thread opened there reaches the peer
		CoreCommentReceivedFragment chat = (CoreCommentReceivedFragment) content(home);
		type(chat, "hello");
		chat.getView().findViewById(R.id.comment_received_send_button).performClick();
		// The queued text begins with the sender's nickname, here me[1], before the message body.
		assertTrue(sent("POPP: " + me[1] + ": hello"));
		// Back returns to the conversation list, whose new-kom button opens the search screen.
		home.onBackPressed();
		settle(300);
		content(home).getView().findViewById(R.id.others_contact_createnewkom_button).performClick();
		settle(300);
		assertTrue(content(home) instanceof SearchNStartKomFragment);
	}

	// ------------------------------------------------------------------ 2. chat screen: history, read marks, send

	@Test
	public void chatShowsHistoryWithDateRowsMarksReadAndSendsText() throws Exception {
		FragmentActivity home = signedInHome();
		// Dates are epoch milliseconds relative to now: two hours back, 60000 ms after that, and
		// 1000 ms before now.
		long now = System.currentTimeMillis();
		stored(bob[1], "two hours ago", now - 2 * 3600000L);
		stored(bob[1], "a minute later", now - 2 * 3600000L + 60000L);
		stored(bob[1], "just now", now - 1000L);
		// Stored incoming rows start unread, so all three count.
		assertEquals(3, unread());
		// A null group opens the one-to-one chat with bob by nickname.
		CoreCommentReceivedFragment chat = openChat(home, bob[1], null);
		ListView list = (ListView) chat.getView().findViewById(R.id.comment_received_list);
		// a date row before the first kom and after the gap of two hours, none between koms a minute apart
		assertEquals(5, list.getAdapter().getCount());
		// View type 0 is the date row: position 0 sits before the first kom, and position 3 sits
		// before "just now" after the two-hour gap. Positions 1 and 2 are the koms a minute apart.
		assertEquals(0, list.getAdapter().getItemViewType(0));
		assertEquals(0, list.getAdapter().getItemViewType(3));
		// Opening the chat marked all three stored koms read.
		assertEquals(0, unread());
		type(chat, "hello bob");
		chat.getView().findViewById(R.id.comment_received_send_button).performClick();
		assertTrue(sent("POPP: " + me[1] + ": hello bob"));
		// The sent kom adds one row, 5 + 1 = 6, and no date row, since it follows "just now" by
		// seconds.
		assertEquals(6, list.getAdapter().getCount());
		assertTrue(AppHarness.texts(home), AppHarness.texts(home).contains("hello bob"));
	}

	@Test
	public void composeToNewNicknameChecksItThenSends() throws Exception {
		FragmentActivity home = signedInHome();
		// the home page's kom button opens the chat screen with no addressee
		home.findViewById(R.id.home_kom_button_layout).performClick();
		settle(500);
		CoreCommentReceivedFragment chat = (CoreCommentReceivedFragment) content(home);
		View to = chat.getView().findViewById(R.id.comment_received_to);
		// With no addressee the chat shows its addressee field.
		assertEquals(View.VISIBLE, to.getVisibility());
		// a kom arriving meanwhile only reloads: no confirm dialog pops up unasked
		kom(bob, me, "are you there");
		deliver(me);
		// Passes when either no dialog exists or the latest one is not showing.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		EditText nick = (EditText) chat.getView().findViewById(R.id.comment_received_to_input);
		// A nickname with a space is refused at once with the invalid-nickname toast, before any
		// confirm dialog.
		nick.setText("two words");
		type(chat, "hi");
		chat.getView().findViewById(R.id.comment_received_send_button).performClick();
		assertEquals(string(R.string.invalid_nickname), ShadowToast.getTextOfLatestToast());
		// An unknown but well-formed nickname raises the confirm; after Yes the lookup fails, the
		// same toast shows and the field stays open.
		nick.setText("nosuchuser1");
		chat.getView().findViewById(R.id.comment_received_send_button).performClick();
		yes();
		// Gives the nickname lookup time to come back.
		settle(1000);
		assertEquals(string(R.string.invalid_nickname), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, to.getVisibility());
		// The lower-cased nickname checks that the confirm title echoes the name as typed.
		nick.setText(bob[1].toLowerCase());
		chat.getView().findViewById(R.id.comment_received_send_button).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The title resource's %1$s placeholder is filled by hand to build the expected title.
		assertEquals(string(R.string.comment_alertdialog_title).replace("%1$s", bob[1].toLowerCase()),
				shadowOf(confirm).getTitle().toString());
		yes();
		assertTrue(sent("POPP: " + me[1] + ": hi"));
		// Once a known user is addressed and the kom sent, the addressee field hides.
		assertEquals(View.GONE, to.getVisibility());
	}

	@Test
	public void groupChatShowsEventsAndSendsToMembers() throws Exception {
		FragmentActivity home = signedInHome();
		// Bob opens a group named Pals with me as nickname[0]; the reply's data.chat_id is the
		// group id that the chat is opened with.
		JSONObject group = AppHarness.post("op", "openChatGroup", "msisdn", bob[0], "lkey", bob[2] + bob[0], "name", "Pals",
				"nickname[0]", me[1]);
		String id = group.getJSONObject("data").getString("chat_id");
		// The delivery and a longer settle let the group's open event be stored before the chat
		// loads.
		deliver(me);
		settle(1000);
		CoreCommentReceivedFragment chat = openChat(home, "Pals", id);
		String texts = AppHarness.texts(home);
		// The open event's resource text, with bob's nickname in %1$s, must show in the chat.
		assertTrue(texts, texts.contains(string(R.string.group_event_open).replace("%1$s", bob[1])));
		type(chat, "hello pals");
		chat.getView().findViewById(R.id.comment_received_send_button).performClick();
		// Group koms go out as JSON, with the body under bd and the group id under id, so both
		// fragments are looked for in the queue.
		assertTrue(sent("\"bd\":\"hello pals\""));
		assertTrue(sent("\"id\":\"" + id + "\""));
		// deleting the kom removes that row only
		option(row(home, "hello pals"), 1);
		yes();
		texts = AppHarness.texts(home);
		assertTrue(texts, !texts.contains("hello pals") && texts.contains(string(R.string.group_event_open).replace("%1$s", bob[1])));
		// the group's menu item opens its info, and no picture picker with it
		shadowOf(home).clickMenuItem(R.id.menu_groupinfo);
		settle(300);
		assertTrue(content(home) instanceof CreateGroupInfoFragment);
		ShadowActivity.IntentForResult started;
		// Drains every activity started for result and fails if any of them is a chooser.
		while ((started = shadowOf(home).getNextStartedActivityForResult()) != null) {
			assertFalse(Intent.ACTION_CHOOSER.equals(started.intent.getAction()));
		}
	}

	// ------------------------------------------------------------------ 3. self-destruct text

	@Test
	public void selfDestructTextIsSentAndReadOnce() throws Exception {
		FragmentActivity home = signedInHome();
		CoreCommentReceivedFragment chat = openChat(home, bob[1], null);
		type(chat, "secret");
		// The timer button shows once the text box holds text.
		View timer = chat.getView().findViewById(R.id.comment_received_timer);
		assertEquals(View.VISIBLE, timer.getVisibility());
		// Tapping the timer sends the typed text as a self-destruct kom, whose queued form carries
		// a dt key.
		timer.performClick();
		assertTrue(sent("secret"));
		assertTrue(sent("dt"));

		// The escaped JSON nests a text kom with dt 10 and body "burn me" inside the app message's
		// text field.
		app(bob, me, "{\"text\":\"{\\\"dt\\\":\\\"10\\\",\\\"bd\\\":\\\"burn me\\\",\\\"type\\\":\\\"text\\\"}\"}");
		deliver(me);
		String texts = AppHarness.texts(home);
		// The body stays hidden behind the new-message notice until the kom is opened.
		assertTrue(texts, texts.contains(string(R.string.comment_sd_new_msg)) && !texts.contains("burn me"));
		visible(home, R.id.list_who_desc_text_button).performClick();
		settle(300);
		// The private countdown view starts from the kom's dt value, 10.
		TextView countdown = ReflectionHelpers.getField(chat, "sdNotice");
		assertEquals("10", countdown.getText().toString());
		View shown = ReflectionHelpers.getField(chat, "sdMessage");
		assertTrue(collect(shown).contains("burn me"));
		((View) ReflectionHelpers.getField(chat, "sdClose")).performClick();
		settle(500);
		texts = AppHarness.texts(home);
		assertTrue(texts, texts.contains("self-destructed") && !texts.contains("burn me"));
	}

	// ------------------------------------------------------------------ 4. stickers and emoji

	@Test
	public void stickersAreSentAndShownAndEmojiTyped() throws Exception {
		FragmentActivity home = signedInHome();
		// Waits up to five seconds for the content rows of cp "1" and package "dandy", which the
		// picker needs before it opens.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return rows("1", "dandy") > 0;
			}
		});
		CoreCommentReceivedFragment chat = openChat(home, bob[1], null);
		// the chat draws its background
		assertFalse(chat.getView().findViewById(R.id.chat_layout).willNotDraw());
		chat.getView().findViewById(R.id.comment_received_sticker_button).performClick();
		settle(300);
		Object picker = ReflectionHelpers.getField(chat, "stickerView");
		// The picker's private views list holds one grid per page; the test takes page 1 as the
		// dandy grid.
		java.util.List<android.widget.GridView> pages = ReflectionHelpers.getField(picker, "views");
		android.widget.GridView dandy = pages.get(1);
		dandy.getAdapter().getView(0, null, dandy).findViewById(R.id.sticker_details_image).performClick();
		settle(300);
		// the pick is in the recents, which no longer say there are none
		assertEquals(View.GONE, ((android.view.ViewGroup) ReflectionHelpers.getField(picker, "recentsWrap")).getChildAt(1).getVisibility());
		((View) ReflectionHelpers.getField(chat, "bigStickerSend")).performClick();
		assertTrue(sent("s_1_dandy_"));

		// received: one of an owned package is drawn from it, one of another package opens its purchase
		app(bob, me, "{\"content\":\"{\\\"cp\\\":\\\"1\\\",\\\"pkg\\\":\\\"dandy\\\",\\\"id\\\":\\\"2\\\",\\\"typ\\\":\\\"sticker/png\\\"}\"}");
		app(bob, me, "{\"content\":\"{\\\"cp\\\":\\\"1\\\",\\\"pkg\\\":\\\"kolo\\\",\\\"id\\\":\\\"3\\\",\\\"typ\\\":\\\"sticker/png\\\"}\"}");
		deliver(me);
		settle(800);
		List<View> stickers = views(home.getWindow().getDecorView(), R.id.list_who_desc_sticker);
		// Three sticker views: the one sent plus the two received.
		assertEquals(3, stickers.size());
		assertNotNull(((android.widget.ImageView) stickers.get(1)).getDrawable());
		stickers.get(2).performClick();
		settle(500);
		// The purchase screen takes its package from the pkgId extra on the home's intent.
		assertTrue(content(home) instanceof BuyStickerDetailsFragment);
		assertEquals("kolo", home.getIntent().getStringExtra("pkgId"));

		// The chat is reopened because the purchase screen replaced it.
		chat = openChat(home, bob[1], null);
		chat.getView().findViewById(R.id.comment_received_plus_button).performClick();
		settle(300);
		// the keyboard's pick (its pages hold the emoji the font draws: none under Robolectric's legacy graphics)
		com.belvafen.circle.view.EmojiView keyboard = ReflectionHelpers.getField(chat, "emojiView");
		((com.belvafen.circle.view.EmojiView.Listener) ReflectionHelpers.getField(keyboard, "listener"))
				.onEmojiSelected(new String(Character.toChars(0x1F600)));
		assertEquals(new String(Character.toChars(0x1F600)),
				((EditText) chat.getView().findViewById(R.id.comment_received_text)).getText().toString());
	}

	// ------------------------------------------------------------------ 5. attachments

	@Test
	public void attachmentsGoOutAndReceivedOnesOpen() throws Exception {
		FragmentActivity home = signedInHome();
		openChat(home, bob[1], null);
		// The attach item starts a chooser for result.
		shadowOf(home).clickMenuItem(R.id.menu_attach);
		settle(300);
		ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		// A real 40x30 JPEG in the cache dir is handed back as the picked file, so the upload has
		// an image to read.
		java.io.File photo = new java.io.File(home.getCacheDir(), "photo.jpg");
		java.io.FileOutputStream out = new java.io.FileOutputStream(photo);
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Returning the file's Uri as the chooser result makes the app upload it; the queued kom
		// carries image/jpeg.
		shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
		assertTrue(sent("image/jpeg"));

		// a photo from the peer opens full screen
		upload(bob, me, "image/jpeg", new java.io.FileInputStream(photo));
		// the peer asks for a camera picture: the card's Yes opens the camera
		app(bob, me, "{\"request\":\"{\\\"rqst\\\":\\\"camera\\\",\\\"type\\\":\\\"request/rqst\\\"}\"}");
		// and sends a contact card
		app(bob, me, "{\"contact\":\"{\\\"name\\\":\\\"Ann\\\",\\\"phone\\\":\\\"0123456\\\"}\"}");
		deliver(me);
		settle(500);
		String texts = AppHarness.texts(home);
		// The request card and the contact card render their texts, the contact as name and phone
		// lines.
		assertTrue(texts, texts.contains("requested camera") && texts.contains("Name : Ann\nPhone number : 0123456"));
		visible(home, R.id.list_who_desc_image).performClick();
		// The tapped image starts FullImageViewActivity with the tapped photo's thumb_image_oid.
		Intent full = shadowOf(home).getNextStartedActivity();
		assertEquals(FullImageViewActivity.class.getName(), full.getComponent().getClassName());
		assertNotNull(full.getStringExtra("thumb_image_oid"));
		// the photos, the peer's not downloaded yet, are shown: the peer's is fetched
		for (java.io.File cached : com.androidquery.util.AQUtility.getCacheDir(home).listFiles()) {
			// Emptying the AQuery cache means the viewer must download the peer's photo again.
			cached.delete();
		}
		// The viewer is built from the very intent the tap produced.
		Activity viewer = Robolectric.buildActivity(FullImageViewActivity.class, full).setup().get();
		// Waits up to 5000 ms for both PhotoView pages, me's photo and the peer's, to hold
		// drawables.
		AppHarness.until(() -> {
			List<View> pages = views(viewer.getWindow().getDecorView(), View.NO_ID, uk.co.senab.photoview.PhotoView.class);
			return pages.size() == 2 && ((android.widget.ImageView) pages.get(0)).getDrawable() != null
					&& ((android.widget.ImageView) pages.get(1)).getDrawable() != null;
		}, 5000);
		// a tapped image that is not listed opens on the first one; a chat with no photo shows nothing
		Activity other = Robolectric.buildActivity(FullImageViewActivity.class,
				new Intent(full).putExtra("thumb_image_oid", "none")).setup().get();
		// An oid that is not listed opens on the first page, so the counter reads "1".
		assertEquals("1", ((TextView) other.findViewById(R.id.curr_page)).getText().toString());
		// A chat with no photo makes the viewer finish at once.
		assertTrue(Robolectric.buildActivity(FullImageViewActivity.class,
				new Intent(full).putExtra("nickname_image", "CARL")).setup().get().isFinishing());
		// With both permissions granted, the card's Yes goes straight to the camera with no
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
				android.Manifest.permission.READ_EXTERNAL_STORAGE);
		visible(home, R.id.kom_request_yes).performClick();
		settle(300);
		Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera's photo goes out as an image kom (its upload reads the file that the device's camera wrote)
		int rows = count(MainApplication.database.getCommentByNickname(bob[1]));
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		settle(300);
		assertEquals(rows + 1, count(MainApplication.database.getCommentByNickname(bob[1])));
	}

	// ------------------------------------------------------------------ 6. voice notes

	@Test
	public void voiceNotesGoToTheGroupAndReceivedOnesPlay() throws Exception {
		FragmentActivity home = signedInHome();
		// Recording and reading storage are granted up front so the press starts recording with no
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
				android.Manifest.permission.READ_EXTERNAL_STORAGE);
		String id = AppHarness.post("op", "openChatGroup", "msisdn", bob[0], "lkey", bob[2] + bob[0], "name", "Pals", "nickname[0]",
				me[1]).getJSONObject("data").getString("chat_id");
		deliver(me);
		settle(800);
		CoreCommentReceivedFragment chat = openChat(home, "Pals", id);
		View voice = chat.getView().findViewById(R.id.comment_received_voice_button);
		assertEquals(View.VISIBLE, voice.getVisibility());
		// ACTION_DOWN on the voice button starts the recording into the Record's file.
		voice.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		// the microphone's recording
		com.belvafen.circle.app.api.Record record = ReflectionHelpers.getField(chat, "record");
		// Writes an AMR header plus three bytes, nine bytes in all, so the upload has content to
		// send.
		java.io.FileOutputStream rec = new java.io.FileOutputStream(record.getmFileName());
		rec.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
		rec.close();
		// Holds the press for 1100 ms of real time before the release.
		Thread.sleep(1100);
		voice.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		// The note goes out as sound/3gp, carrying the group's id.
		assertTrue(sent("sound/3gp"));
		assertTrue(sent("\"id\":\"" + id + "\""));

		// The peer's note is a six-byte AMR header.
		upload(bob, me, "sound/3gp", new java.io.ByteArrayInputStream(new byte[] { '#', '!', 'A', 'M', 'R', '\n' }));
		deliver(me);
		openChat(home, bob[1], null);
		// Tapping the audio row downloads it into klyqme/temp on external storage; the wait passes
		// when exactly one file of six bytes, the uploaded size, is there.
		visible(home, R.id.list_who_desc_audio).performClick();
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				java.io.File[] got = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "klyqme/temp").listFiles();
				return got != null && got.length == 1 && got[0].length() == 6;
			}
		});
	}

	// ------------------------------------------------------------------ 7. server forms and games

	@Test
	public void formInBubbleSubmitsItsOpAndGameOpens() throws Exception {
		FragmentActivity home = signedInHome();
		// The form holds one performAction op whose params send a kom to bob with "count me in",
		// plus a submit button labelled Join.
		String form = "[{\"op\":\"performAction\",\"obj\":[{\"type\":\"param\",\"name\":\"action\",\"value\":\"kom\"},"
				+ "{\"type\":\"param\",\"name\":\"nickname\",\"value\":\"" + bob[1] + "\"},"
				+ "{\"type\":\"param\",\"name\":\"message\",\"value\":\"count me in\"},{\"type\":\"submit\",\"value\":\"Join\"}]}]";
		// The form array rides under fm beside the kom's body and type.
		JSONObject kom = new JSONObject().put("bd", "Join the quiz?").put("type", "text").put("fm", new org.json.JSONArray(form));
		app(bob, me, new JSONObject().put("text", kom.toString()).toString());
		// The game kom carries its app as a JSON string with url, name and img.
		JSONObject game = new JSONObject().put("type", "game").put("app",
				new JSONObject().put("url", "http://127.0.0.1/game.html").put("name", "quiz").put("img", "").toString());
		app(bob, me, new JSONObject().put("text", game.toString()).toString());
		deliver(me);
		CoreCommentReceivedFragment chat = openChat(home, bob[1], null);
		assertTrue(AppHarness.texts(home), AppHarness.texts(home).contains("Join the quiz?"));
		// Clicks every visible Button labelled Join.
		for (View v : views(home.getWindow().getDecorView(), View.NO_ID, android.widget.Button.class)) {
			if ("Join".equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		// Submitting the form posts its op as me, so the message reaches bob's queue.
		assertTrue(sent("POPP: " + me[1] + ": count me in"));
		visible(home, R.id.list_who_desc_app_button).performClick();
		settle(300);
		// The shadow WebView records the last URL loaded, which must be the game's url.
		android.webkit.WebView web = ReflectionHelpers.getField(chat, "appWebView");
		assertEquals("http://127.0.0.1/game.html", shadowOf(web).getLastLoadedUrl());
	}

	// ------------------------------------------------------------------ 8. copy, delete, avatar, compose screen

	@Test
	public void longPressCopiesForwardsAndDeletesAndAvatarPokes() throws Exception {
		// Bob's sendFren names me, so me has bob as a follower; the loop waits up to 50 × 100 ms
		// for the follower table to fill.
		AppHarness.post("op", "sendFren", "msisdn", bob[0], "lkey", bob[2] + bob[0], "nickname", me[1]);
		FragmentActivity home = signedInHome();
		new FollowApi(me[1]).updateFollower();
		for (int i = 0; i < 50 && MainApplication.database.getAllFollower().getCount() == 0; i++) {
			settle(100);
		}
		long now = System.currentTimeMillis();
		// A row in another chat checks that delete-all touches bob's chat only.
		stored("CARL", "not this chat", now - 4000);
		stored(bob[1], "first", now - 3000);
		stored(bob[1], "second", now - 2000);
		stored(bob[1], "third", now - 1000);
		openChat(home, bob[1], null);
		View second = row(home, "second");
		// Option 0 copies the row's text to the clipboard.
		option(second, 0);
		android.content.ClipboardManager clip = (android.content.ClipboardManager) home.getSystemService(
				android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("second", clip.getPrimaryClip().getItemAt(0).getText().toString());
		option(second, 1);
		yes();
		String texts = AppHarness.texts(home);
		assertTrue(texts, texts.contains("first") && !texts.contains("second") && texts.contains("third"));
		// Tapping a row's avatar shows a dialog, dismissed before the next step.
		row(home, "third").findViewById(R.id.list_who_image).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// forward: the followers to pick from, then Next sends the text to each picked
		option(row(home, "third"), 3);
		SelectFrenFragment forward = (SelectFrenFragment) AppHarness.content(home);
		ListView followers = (ListView) forward.getView().findViewById(R.id.pull_refresh_list_kwho);
		// Bob is the only follower, so the list holds one row.
		assertEquals(1, followers.getAdapter().getCount());
		followers.getAdapter().getView(0, null, followers).findViewById(R.id.r_others_kom_list_content).performClick();
		// Next returns at once: the main thread does not wait on each recipient
		long clicked = System.nanoTime();
		forward.getView().findViewById(R.id.next).performClick();
		// nanoTime measures the click; it must return in under one second (1000000000 ns).
		assertTrue(System.nanoTime() - clicked < 1000000000L);
		settle(300);
		assertTrue(sent("POPP: " + me[1] + ": third"));
		openChat(home, bob[1], null);
		// Option 2 deletes all of bob's koms; the CARL row must survive.
		option(row(home, "third"), 2);
		yes();
		texts = AppHarness.texts(home);
		assertFalse(texts, texts.contains("first") || texts.contains("third"));
		android.database.Cursor carl = MainApplication.database.getCommentByNickname("CARL");
		assertEquals(1, carl.getCount());
		carl.close();

		// the compose screen that kast replies open
		home.getIntent().putExtra("nickname", bob[1]);
		MainApplication.switchFragment(new CoreCommentFragment());
		settle(600);
		((EditText) home.findViewById(R.id.comment_text)).setText("nice kast");
		home.findViewById(R.id.comment_button).performClick();
		assertTrue(sent("POPP: " + me[1] + ": nice kast"));
	}

	// ------------------------------------------------------------------ 9. incoming koms

	@Test
	public void incomingKomIsNotifiedAndReachesTheOpenChat() throws Exception {
		FragmentActivity home = signedInHome();
		kom(bob, me, "knock knock");
		deliver(me);
		android.app.NotificationManager nm = (android.app.NotificationManager) home.getSystemService(
				android.content.Context.NOTIFICATION_SERVICE);
		// One notification for the one kom.
		List<android.app.Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		// the notification opens the chat
		shown.get(0).contentIntent.send();
		Activity opened = AppHarness.follow(home, 500);
		assertTrue(opened instanceof com.belvafen.circle.app.activity.MainActivity);
		assertTrue(content((FragmentActivity) opened) instanceof CoreCommentReceivedFragment);
		assertTrue(AppHarness.texts(opened), AppHarness.texts(opened).contains("knock knock"));
		// a kom that comes while its chat is open shows there at once, its notification cleared
		kom(bob, me, "who's there");
		deliver(me);
		assertTrue(AppHarness.texts(opened), AppHarness.texts(opened).contains("who's there"));
		// With the chat open, the new kom clears the notification and leaves nothing unread.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertEquals(0, unread());
	}

	// ------------------------------------------------------------------ helpers
	// ------------------------------------------------------------------ helpers

	/** The user signed up and signed in, then the app started from its launcher: the home. */
	private FragmentActivity signedInHome() throws Exception {
		// Signs me in before launch, so the splash forwards to the home rather than to sign-up.
		AppHarness.signIn(me);
		// the launcher, as AppHarness.launch starts it; the splash hands on at once
		Activity reached = AppHarness.follow(Robolectric.buildActivity(com.belvafen.circle.app.activity.SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get(), 300);
		assertTrue(reached.getClass().getName(), reached instanceof com.belvafen.circle.app.activity.HomeActivity);
		return (FragmentActivity) reached;
	}

	/** A kom from the peer as the phone stores an incoming one, dated at. */
	private static void stored(String from, String text, long at) {
		// The timestamp is stored as a string of epoch milliseconds.
		com.belvafen.circle.app.db.Comment c = new com.belvafen.circle.app.db.Comment(from, "SELF", text, null, null, "text");
		c.setTimestamp(String.valueOf(at));
		c.insertCommentintoDB();
	}

	/**
	 * Counts the content rows of this cp and package, closing the cursor even if getCount throws.
	 */
	private static int rows(String cp, String pkg) {
		android.database.Cursor c = MainApplication.database.getContents(cp, pkg);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static int unread() {
		return new com.belvafen.circle.app.db.Comment().getUnReadMsgCount();
	}

	/** The chat screen as the conversation list opens it (comment and groupchat on the intent). */
	private static CoreCommentReceivedFragment openChat(FragmentActivity home, String name, String group) throws Exception {
		// The home's intent is reused across opens, so groupchat is removed for a one-to-one chat;
		// otherwise an earlier group id would carry over.
		home.getIntent().putExtra("comment", name);
		if (group == null) {
			home.getIntent().removeExtra("groupchat");
		} else {
			home.getIntent().putExtra("groupchat", group);
		}
		// Settle lets the transaction commit before content is read.
		MainApplication.switchFragment(new CoreCommentReceivedFragment());
		settle(300);
		return (CoreCommentReceivedFragment) content(home);
	}

	private static void type(CoreCommentReceivedFragment chat, String text) {
		((EditText) chat.getView().findViewById(R.id.comment_received_text)).setText(text);
	}

	/**
	 * The latest dialog must be an AlertDialog, or the cast throws.
	 */
	private static void yes() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(200);
	}

	/** An app message (a kom's {key: data}) from one user to another, as the sender's app posts it. */
	private void app(String[] from, String[] to, String message) throws Exception {
		// Posts as the sender with its lkey; the message is the kom's JSON as a string.
		AppHarness.post("op", "sendAppMessage", "msisdn", from[0], "lkey", from[2] + from[0], "from", from[1], "to", to[1],
				"type", "2", "message", message);
	}

	/** A file sent as a kom, as the sender's app uploads it. */
	private void upload(String[] from, String[] to, String mime, InputStream data) throws Exception {
		// LinkedHashMap keeps the form fields in insertion order for the multipart post.
		java.util.Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
		fields.put("op", "uploadFile");
		fields.put("msisdn", from[0]);
		fields.put("lkey", from[2] + from[0]);
		fields.put("nickname", from[1]);
		fields.put("mime", mime);
		fields.put("to", to[1]);
		// Posts to appcall.php on the local server's port.
		com.belvafen.circle.app.api.HttpFileUploader.post("http://127.0.0.1:" + server.getPort() + "/appapi/appcall.php",
				fields, "file", "file", mime, data, null);
	}

	/** Whether the server has queued this for the peer, waiting a while for it. */
	private boolean sent(final String text) throws Exception {
		// Polls for up to 5000 ms, each pass settling 50 ms and adding what the server hands over
		// for bob's msisdn. The match is a substring of the whole list's text, so anything queued
		// earlier in the same test still matches later.
		long end = System.currentTimeMillis() + 5000;
		while (!queued.toString().contains(text) && System.currentTimeMillis() < end) {
			settle(50);
			queued.addAll(server.takeMessages(bob[0]));
		}
		return queued.toString().contains(text);
	}

	/**
	 * Accumulates every message taken from the server for bob within one test.
	 */
	private final List<String> queued = new ArrayList<String>();

	/**
	 * Polls every 100 ms for up to five seconds, then asserts one last call, so a timeout fails
	 * the test.
	 */
	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!done.call() && System.currentTimeMillis() < end) {
			settle(100);
		}
		assertTrue(done.call());
	}

	/** The views under root with this id (or, with NO_ID, of this class). */
	private static List<View> views(View root, int id, Class<?>... type) {
		List<View> found = new ArrayList<View>();
		if (root.getVisibility() == View.VISIBLE && (id == View.NO_ID ? type[0].isInstance(root) : root.getId() == id)) {
			found.add(root);
		}
		if (root instanceof android.view.ViewGroup && root.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((android.view.ViewGroup) root).getChildAt(i), id, type));
			}
		}
		return found;
	}

	/** Runs the main looper for about millis of real time, its clock moving along as a device's would. */
	private static void settle(long millis) throws InterruptedException {
		// Runs at least one pass even for 0. Each pass moves the looper's clock 20 ms and sleeps
		// 10 ms, so 300 ms gives at most about 30 passes and up to about 600 ms of looper time.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** The first shown view with this id. */
	private static View visible(Activity activity, int id) {
		// Fails with the missing id when no shown view has it.
		List<View> found = views(activity.getWindow().getDecorView(), id);
		assertFalse("no view " + id, found.isEmpty());
		return found.get(0);
	}

	private static String collect(View root) {
		// Joins the texts of the visible TextViews under root, one per line, EditTexts included.
		StringBuilder b = new StringBuilder();
		for (View v : views(root, View.NO_ID, TextView.class)) {
			b.append(((TextView) v).getText()).append('\n');
		}
		return b.toString();
	}

	/** The chat row showing this text. */
	private static View row(FragmentActivity home, String text) {
		// Only rows the list has laid out are searched; the class's h2000dp qualifier gives a
		// 2000dp-high screen, so more rows are laid out.
		ListView list = (ListView) home.findViewById(R.id.comment_received_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (collect(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Reads the count and closes the cursor it was given.
	 */
	private static int count(android.database.Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Long-presses the row's text and picks an option: 0 copy, 1 delete, 2 delete all, 3 forward. */
	private static void option(View row, int which) throws Exception {
		// The long press on the row's text opens the options dialog, which becomes the latest
		// dialog.
		row.findViewById(R.id.r_list_who_desc_text).performLongClick();
		android.app.Dialog options = ShadowDialog.getLatestDialog();
		ListView list = (ListView) options.findViewById(R.id.listView_option);
		// A null view is allowed here; position and id both get which.
		list.performItemClick(null, which, which);
		settle(300);
	}

	/** A kom from one user to another, as the sender's app posts it. */
	private void kom(String[] from, String[] to, String text) throws Exception {
		// Sends a kom to the named user as the sender's app would.
		AppHarness.post("op", "performAction", "action", "kom", "msisdn", from[0], "lkey", from[2] + from[0], "nickname", to[1],
				"message", text);
	}

	/** The server's MT messages for the user reach the phone (AppHarness.deliver), and what they start runs. */
	private static void deliver(String[] user) throws Exception {
		// After the delivery, settle lets what it started run.
		AppHarness.deliver(user);
		settle(300);
	}


	/**
	 * Resolves a string resource from the test application.
	 */
	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
