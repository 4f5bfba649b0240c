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
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.GroupApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Groups;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.host.AppHarness;
import com.belvafen.circle.server.CircleServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * The group chat jobs (create, group info, list sync and incoming group messages), from the launcher with a
 * signed-up user, against the server replacement; the other members act through the server's HTTP ops and what
 * the server sends the user reaches the app as the operator's SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

	private CircleServer server;
	private String[] me, bob;

	@Before
	public void setUp() throws Exception {
		server = AppHarness.server();
		me = AppHarness.user("gm");
		bob = AppHarness.user("gb");
	}

	// ------------------------------------------------------------------ 1. create a group chat

	@Test
	public void createGroupFromConversationList() throws Exception {
		FragmentActivity home = signedInHome(me);
		// groups fetched before: the new group comes from the creation alone
		new PreferencesWrapper(home).setGroupSynced();
		AppHarness.menu(home, R.string.menu_messages).getView().findViewById(R.id.others_contact_createnewkomgoup_button).performClick();
		AppHarness.settle(300);
		View name = content(home).getView();
		((EditText) name.findViewById(R.id.group_create_subject_input)).setText("my pals");
		name.findViewById(R.id.group_create_subject_next).performClick();
		assertEquals(string(R.string.group_general_group_name_invalid), ShadowToast.getTextOfLatestToast());
		((EditText) name.findViewById(R.id.group_create_subject_input)).setText("Pals");
		name.findViewById(R.id.group_create_subject_next).performClick();
		AppHarness.settle(300);
		View users = content(home).getView();
		for (int i = 0; i < 2; i++) {
			((EditText) users.findViewById(R.id.group_users_to)).setText(bob[1]);
			users.findViewById(R.id.group_users_add).performClick();
		}
		assertEquals(1, ((ListView) users.findViewById(R.id.group_users_list)).getAdapter().getCount());
		users.findViewById(R.id.group_users_done).performClick();
		final GroupApi group = new GroupApi(home);
		waitFor(() -> {
			group.getGroupInfoByName("Pals");
			return !group.groupId.equals("0");
		});
		AppHarness.settle(100);

		String bobGot = server.takeMessages(bob[0]).toString();
		assertTrue(bobGot, bobGot.contains("\"name\":\"Pals\"") && bobGot.contains("\"type\":\"open\""));
		assertEquals(me[1] + ":1 " + bob[1] + ":0", rows(group.groupId));
		// the new group is listed with its opening, and a tap opens its chat
		listRow(home, "Pals").performClick();
		waitFor(() -> content(home) instanceof CoreCommentReceivedFragment);
		assertEquals(group.groupId, home.getIntent().getStringExtra("groupchat"));
		assertTrue(AppHarness.texts(home), AppHarness.texts(home).contains(string(R.string.group_event_open, me[1])));
	}

	// ------------------------------------------------------------------ 2. group info

	@Test
	public void adminRenamesAddsRemovesChangesPhotoAndCloses() throws Exception {
		String[] carol = AppHarness.user("gc"), dave = AppHarness.user("gd");
		String id = openGroup(me, "Pals", bob, carol);
		FragmentActivity home = signedInHome(me);
		openInfo(home, "Pals");

		// rename: a name in use is refused, a new one goes to the server and the local rows
		content(home).getView().findViewById(R.id.group_info_name_edit).performClick();
		AppHarness.settle(300);
		View rename = content(home).getView();
		((EditText) rename.findViewById(R.id.group_create_subject_input)).setText("Pals");
		rename.findViewById(R.id.group_create_subject_next).performClick();
		assertEquals(string(R.string.group_general_group_name_exist), ShadowToast.getTextOfLatestToast());
		((EditText) rename.findViewById(R.id.group_create_subject_input)).setText("Mates");
		rename.findViewById(R.id.group_create_subject_next).performClick();
		waitFor(() -> serverGroup(bob, id).getString("group_name").equals("Mates"));
		assertEquals("Mates", serverGroup(bob, id).getString("group_name"));
		assertEquals("Mates", ((TextView) content(home).getView().findViewById(R.id.group_info_name)).getText().toString());

		// add a member through the "*Add*" row
		infoRow(home, "*Add*").performClick();
		AppHarness.settle(300);
		View users = content(home).getView();
		((EditText) users.findViewById(R.id.group_users_to)).setText(dave[1]);
		users.findViewById(R.id.group_users_add).performClick();
		users.findViewById(R.id.group_users_done).performClick();
		waitFor(() -> serverGroup(bob, id).toString().contains(dave[1]));
		assertTrue(serverGroup(bob, id).toString().contains(dave[1]));
		assertTrue(rows(id), rows(id).contains(dave[1] + ":0"));

		// remove a member with its delete button
		infoRow(home, carol[1]).findViewById(R.id.delete_member_btn).performClick();
		waitFor(() -> !serverGroup(bob, id).toString().contains(carol[1]));
		assertFalse(serverGroup(bob, id).toString().contains(carol[1]));
		assertFalse(rows(id), rows(id).contains(carol[1]));

		// the group picture: picked, cropped, uploaded
		content(home).getView().findViewById(R.id.group_info_image).performClick();
		File picked = File.createTempFile("pick", ".jpg");
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				new FileOutputStream(picked));
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertTrue(pick.getComponent().getClassName().endsWith("GellaryImageLoadActivity"));
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", picked.getAbsolutePath()));
		Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
		waitFor(() -> "image/jpeg".equals(groupPictureType(id)));
		assertEquals("image/jpeg", groupPictureType(id));

		// close: the admin's exit option closes the group on the server and drops it here
		infoRow(home, "*Delete*").findViewById(R.id.group_delete_button).performClick();
		AlertDialog close = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.group_info_close_confirmation, "Mates"), shadowOf(close).getTitle().toString());
		close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(id).isEmpty());
		assertEquals("-5", AppHarness.post("op", "getChatGroup", "msisdn", bob[0], "lkey", bob[2] + bob[0], "chat_id", id)
				.getString("rcode"));
		assertEquals("", rows(id));
		assertEquals(0, MainApplication.database.getCommentByGroupID(id).getCount());
		assertTrue(content(home) instanceof KomConversationListFragment);
	}

	@Test
	public void memberLeavesAndAdminClosesBySms() throws Exception {
		String theirs = openGroup(bob, "Theirs", me);
		String mine = openGroup(me, "Mine", bob);
		FragmentActivity home = signedInHome(me);

		// a member's exit option leaves the group
		openInfo(home, "Theirs");
		infoRow(home, "*Delete*").findViewById(R.id.group_leave_button).performClick();
		AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.group_info_exit_confirmation, "Theirs"), shadowOf(leave).getTitle().toString());
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !serverGroup(bob, theirs).toString().contains(me[1]));
		assertFalse(serverGroup(bob, theirs).toString().contains(me[1]));
		assertEquals(bob[1] + ":1", rows(theirs));

		// with the server out of reach the close goes by SMS; once the SMS is sent the group is dropped here
		openInfo(home, "Mine");
		AppHarness.offline();
		infoRow(home, "*Delete*").findViewById(R.id.group_delete_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams() != null);
		ShadowSmsManager.DataMessageParams sms = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
		String text = new String(sms.getData());
		assertTrue(text, text.startsWith(".K# ") && text.contains("closeChatGroup") && text.contains(mine));
		assertTrue(rows(mine).length() > 0);
		sms.getSentIntent().send(Activity.RESULT_OK);
		AppHarness.settle(100);
		assertEquals("", rows(mine));
	}

	// ------------------------------------------------------------------ 3. group list sync, incoming group messages

	@Test
	public void groupsSyncAndIncomingGroupMessagesUpdateThem() throws Exception {
		String id = openGroup(bob, "Pals", me);
		server.takeMessages(me[0]);
		FragmentActivity home = signedInHome(me);
		AppHarness.menu(home, R.string.menu_messages);
		waitFor(() -> rows(id).length() > 0);
		AppHarness.settle(100);
		// the group list was fetched with each group's members, the owner as admin
		assertEquals(bob[1] + ":1 " + me[1] + ":0", rows(id));
		assertTrue(new PreferencesWrapper(home).isGroupSynced());

		// a text, as the server sends it to the members, while the home page shows: notified
		AppHarness.menu(home, R.string.menu_home);
		AppHarness.post("op", "sendChatGroup", "msisdn", bob[0], "lkey", bob[2] + bob[0], "chat_id", id, "message",
				"hello pals");
		AppHarness.deliver(me);
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() > 0);
		Notification text = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Pals", text.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(1, shadowOf(nm).size());
		// a rename while the conversations show: the list follows it, the event is no unread message
		AppHarness.menu(home, R.string.menu_messages);
		AppHarness.post("op", "setChatGroupName", "msisdn", bob[0], "lkey", bob[2] + bob[0], "chat_id", id, "name",
				"Mates");
		AppHarness.deliver(me);
		View row = listRow(home, "Mates");
		assertEquals("1", ((TextView) row.findViewById(R.id.kom_contact_unread)).getText().toString());

		// the closing drops the group and its messages
		AppHarness.post("op", "closeChatGroup", "msisdn", bob[0], "lkey", bob[2] + bob[0], "chat_id", id);
		AppHarness.deliver(me);
		assertEquals("", rows(id));
		assertEquals(0, MainApplication.database.getCommentByGroupID(id).getCount());
	}

	// ------------------------------------------------------------------ helpers

	private static FragmentActivity signedInHome(String[] user) throws Exception {
		AppHarness.signIn(user);
		Activity reached = AppHarness.launch();
		assertTrue(reached.getClass().getName(), reached instanceof HomeActivity);
		// the device's crop app, which the group picture goes through
		ComponentName cropper = new ComponentName("com.android.gallery", "com.android.gallery.Crop");
		IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
		crop.addDataType("image/*");
		shadowOf(reached.getPackageManager()).addActivityIfNotPresent(cropper);
		shadowOf(reached.getPackageManager()).addIntentFilterForActivity(cropper, crop);
		return (FragmentActivity) reached;
	}

	/** A group opened on the server by owner with these members; its chat id. */
	private static String openGroup(String[] owner, String name, String[]... members) throws Exception {
		String[] kv = new String[8 + 2 * members.length];
		String[] base = { "op", "openChatGroup", "msisdn", owner[0], "lkey", owner[2] + owner[0], "name", name };
		System.arraycopy(base, 0, kv, 0, base.length);
		for (int i = 0; i < members.length; i++) {
			kv[8 + 2 * i] = "nickname[" + i + "]";
			kv[9 + 2 * i] = members[i][1];
		}
		return AppHarness.post(kv).getJSONObject("data").getString("chat_id");
	}

	/** The group as the server tells it to a member. */
	private static JSONObject serverGroup(String[] member, String id) throws Exception {
		return AppHarness.post("op", "getChatGroup", "msisdn", member[0], "lkey", member[2] + member[0], "chat_id", id)
				.getJSONObject("data");
	}

	/** Opens the group's chat from the conversation list, then its info from the chat's menu. */
	private static void openInfo(FragmentActivity home, String name) throws Exception {
		AppHarness.menu(home, R.string.menu_messages);
		waitFor(() -> AppHarness.texts(home).contains(name));
		listRow(home, name).performClick();
		waitFor(() -> content(home) instanceof CoreCommentReceivedFragment);
		shadowOf(home).clickMenuItem(R.id.menu_groupinfo);
		waitFor(() -> content(home) instanceof CreateGroupInfoFragment);
	}

	/** The conversation list's row with this name. */
	private static View listRow(FragmentActivity home, String name) {
		ListView list = (ListView) content(home).getView().findViewById(R.id.others_contact_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.kom_contact_name)).getText().toString().equals(name)) {
				return row;
			}
		}
		throw new AssertionError("no conversation " + name + " in " + AppHarness.texts(home));
	}

	/**
	 * The group info's row of this member (or "*Add*", "*Delete*"), once shown: the screen shows the local rows,
	 * then those refreshed from the server ("*Add*" for the admin).
	 */
	private static View infoRow(FragmentActivity home, String nickname) throws Exception {
		final int[] at = { -1 };
		waitFor(() -> {
			ListAdapter rows = ((ListView) content(home).getView().findViewById(R.id.group_info_participant_list)).getAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				if (((com.belvafen.circle.app.db.Subscriber) rows.getItem(i)).getNickname().equalsIgnoreCase(nickname)) {
					at[0] = i;
					return true;
				}
			}
			return false;
		});
		assertTrue("no member " + nickname, at[0] >= 0);
		ListView list = (ListView) content(home).getView().findViewById(R.id.group_info_participant_list);
		return list.getAdapter().getView(at[0], null, list);
	}

	/** Runs the main looper until the condition holds, for 5 s at most. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		do {
			AppHarness.settle(30);
		} while (!condition.call() && System.currentTimeMillis() < end);
	}

	/** The type of the group's picture as the server gives it. */
	private static String groupPictureType(String id) throws Exception {
		return new URL("http://127.0.0.1:" + AppHarness.server().getPort() + "/appapi/image.php?chat_id=" + id)
				.openConnection().getContentType();
	}


	private static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** The group's local member rows, "user:admin" each. */
	private static String rows(String groupId) {
		StringBuilder out = new StringBuilder();
		Cursor c = MainApplication.database.getGroupChatInfo(groupId);
		try {
			while (c.moveToNext()) {
				out.append(c.getString(c.getColumnIndex(Groups.FIELD_USER))).append(':')
						.append(c.getString(c.getColumnIndex(Groups.FIELD_ADMIN))).append(' ');
			}
		} finally {
			c.close();
		}
		return out.toString().trim();
	}
}
