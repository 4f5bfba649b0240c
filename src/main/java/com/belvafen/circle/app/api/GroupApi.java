/*
 * Keeps the local group-chat tables in step with a web API and exposes the current group's details
 * to callers. Each network method builds a form map from the stored account (op, lkey, msisdn and
 * usually chat_id) and sends it with AQuery. Its callback then rewrites group rows and messages
 * through MainApplication.database and broadcasts a reload intent. When the HTTP status is not
 * 200, the join, close and leave paths fall back to SMS through ActionApi. getGroupInfo and
 * getGroupInfoByName fill the public group fields and groupUsers from the database, and
 * validGroupUser and the UI read them afterwards.
 */
package com.belvafen.circle.app.api;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Groups;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.fragment.KomConversationListFragment;
import com.belvafen.circle.app.intentfilter.SmsReceiver;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SmsReceiver so the inherited group-message and notification handlers can be run from an
 * HTTP callback in updateJoinChatGroup.
 */
public class GroupApi extends SmsReceiver {

	static private final String THIS_FILE = "GROUP API";

	static public final int max_user = 10;

	private Context context;
	private AQuery aq;
	private Account account;
	private PreferencesWrapper prefs;
	private WebURLApi WebURL;
	private GroupApiCallback groupApiCallback;

	private ActionApi actionAPI;

	/**
	 * The String form of 220, passed as the first argument of insertAppTx when the SMS fallback is
	 * built.
	 */
	private static final String FragmentID = String.valueOf(220);

	/**
	 * Set by getGroupInfo and getGroupInfoByName when a row for this account's nickname has the
	 * admin column equal to "1"; it also decides the admin flag of the "*Delete*" entry.
	 */
	public Boolean isGroupAdmin = false;

	/**
	 * updateJoinChatGroup never calls groupChatCallBack; only updateGroupInfoComplete is called in
	 * this class, from updateChatGroupDB.
	 */
	public interface GroupApiCallback {

		void groupChatCallBack(Context context, String[] pdu_0);

		void updateGroupInfoComplete();
	}

	/**
	 * Must be called before updateChatGroupDB gets rcode "1"; otherwise groupApiCallback is still
	 * null when that callback runs.
	 */
	public void registerCallback(GroupApiCallback mKomConversationFragment) {
		groupApiCallback = mKomConversationFragment;
	}

	/**
	 * These four fields describe the group last loaded from the database; they are overwritten by
	 * each getGroupInfo or getGroupInfoByName call that finds rows.
	 */
	public String groupId;
	public String groupName;
	public String groupImage;
	public String groupCreateDate;

	/**
	 * Scratch reference reused while building groupUsers; groupUsers stays null until one of the
	 * two getGroupInfo methods finds rows.
	 */
	private com.belvafen.circle.app.db.Subscriber groupUser;
	public ArrayList<com.belvafen.circle.app.db.Subscriber> groupUsers;

	/**
	 * Loads the profile once, so every later request uses the lkey, msisdn and nickname read here.
	 */
	public GroupApi(Context context) {
		this.context = context;
		this.prefs = new PreferencesWrapper(context);
		this.account = new Account();
		this.account.LoadProfileFromDB(context);
		WebURL = new WebURLApi(context);
	}

	/************************************************** Group Http/SMS-API Call **************************************************/

	public void getChatGroupList() {
		// A new AQuery replaces the shared aq field on every call, so an earlier request keeps
		// only its own callback.
		aq = new AQuery(context);
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("op", "getChatGroupList");
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.getMsisdn());

		aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (status.getCode() == 200) {
						if (json != null) {
							if (json.getString("rcode").equalsIgnoreCase("1")) {
								// A response of "data":"[]" means no groups; the check must come
								// first because getJSONObject throws on an array.
								if (!json.getString("data").trim().equalsIgnoreCase("[]")) {
									JSONObject jsonData = json.getJSONObject("data");
									JSONArray jsonCHATID = jsonData.getJSONArray("chat_id");
									for (int i = 0; i < jsonCHATID.length(); i++) {
										Logger.d(THIS_FILE, "Chat ID : " + jsonCHATID.get(i).toString());
										// Each chat id starts its own getChatGroup request, so N
										// ids give N more requests whose replies may arrive in any
										// order.
										queryGroup(jsonCHATID.get(i).toString());
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Records a local "open" comment with the group's id as oid, from nick to this account's
	 * nickname.
	 */
	public void openGroup(String chatID, String nick) {
		JSONObject openChatBody = new JSONObject();
		try {
			openChatBody.put("to", account.getNickname());
			openChatBody.put("from", nick);
			openChatBody.put("type", "open");
			openChatBody.put("oid", chatID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The message is stored at once under chatID and makes no network call.
		Message msgCmtReceive = new Message(nick, "SELF", "", openChatBody.toString(), "json",
				System.currentTimeMillis(), Message.MESSAGE_TYPE_COMMENT, "", true, chatID);
		MainApplication.database.insertMessage(msgCmtReceive);
	}

	/**
	 * Fetches one group's members and, on rcode "1", replaces its local rows and join messages
	 * through updateGetChatGroupintoDB.
	 */
	public void queryGroup(final String chatID) {
		aq = new AQuery(context);
		Map<String, Object> params = new HashMap<String, Object>();

		String op = "getChatGroup";

		params.put("op", op);
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.getMsisdn());
		params.put("chat_id", chatID);

		aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (status.getCode() == 200) {
						if (json != null) {
							if (json.getString("rcode").equalsIgnoreCase("1")) {
								updateGetChatGroupintoDB(json, params.get("chat_id").toString());
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same request as queryGroup; pdu_0 carries the incoming SMS parts that led to the join and
	 * may be null when there are none.
	 */
	public void updateJoinChatGroup(final String chatID, final String[] pdu_0) {
		aq = new AQuery(context);
		Map<String, Object> params = new HashMap<String, Object>();

		String op = "getChatGroup";

		params.put("op", op);
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.getMsisdn());
		params.put("chat_id", chatID);

		aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (status.getCode() == 200) {
						if (json != null) {
							if (json.getString("rcode").equalsIgnoreCase("1")) {

								// The message from pdu_0 is processed before the member rows are
								// replaced, and the notification after them, so the two handlers
								// see the group in different states.
								if(pdu_0 != null) {
									processGroupChatMessage(context, pdu_0);
								}

								updateGetChatGroupintoDB(json, params.get("chat_id").toString());

								if(pdu_0 != null) {
									processChatNotification(context, pdu_0);
								}
							}
						}
					}else {
						// Any status other than 200 falls back to SMS; a 200 with rcode other than
						// "1" does nothing.
						requestChatGroupInfoviaSMS(params, pdu_0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*************************************************** CHATGROUP DB **************************************************/

	public void updateGetChatGroupintoDB(JSONObject json, String chatID) throws JSONException {
		// Members whose nickname is the string "null" in any case are skipped here, while
		// updateChatGroupDB keeps them.
		ArrayList<com.belvafen.circle.app.db.Subscriber> chatGroupMember = new ArrayList<com.belvafen.circle.app.db.Subscriber>();
		JSONObject jsonData = json.getJSONObject("data");
		JSONArray jsonMembers = jsonData.getJSONArray("members");
		for (int j = 0; j < jsonMembers.length(); j++) {
			JSONObject jsonMember = jsonMembers.getJSONObject(j);
			Logger.d(THIS_FILE, "Update Messages : " + jsonMember.toString());
			if(!jsonMember.getString("nickname").equalsIgnoreCase("null")){
				com.belvafen.circle.app.db.Subscriber subscriber = new com.belvafen.circle.app.db.Subscriber(context);
				subscriber.setNickname(jsonMember.getString("nickname"));
				subscriber.setMsisdn(jsonMember.getString("msisdn"));
				subscriber.setUsermode(jsonMember.getString("status_id"));
				subscriber.setDomain(jsonMember.getString("domain"));

				Logger.d(THIS_FILE, "Owner Msisdn" + jsonData.getString("owner_msisdn"));
				// Admin is found by comparing msisdn with owner_msisdn, ignoring case; for
				// owner_msisdn "111", the member with msisdn "111" gets admin true and all others
				// get false.
				if(jsonMember.getString("msisdn").equalsIgnoreCase(jsonData.getString("owner_msisdn"))){
					subscriber.setAdmin(true);
				}else{
					subscriber.setAdmin(false);
				}
				chatGroupMember.add(subscriber);
			}
		}

		// Replaces all rows of this chat before the join messages are added, so the group holds
		// exactly the members kept above.
		updateGroupDB(chatGroupMember, chatID, jsonData.getString("group_name").toString());

		// Adds one join comment per kept member, so syncing a group again adds these messages
		// again.
		for(int i=0;i<chatGroupMember.size();i++) {
			com.belvafen.circle.app.db.Subscriber subscriber = chatGroupMember.get(i);
			JSONObject chatJoinJSON = new JSONObject();
			chatJoinJSON.put("to", "SELF");
			chatJoinJSON.put("from", subscriber.getNickname());
			chatJoinJSON.put("type", Message.GRP_CHAT_EVT_JOIN);
			chatJoinJSON.put("oid", chatID.toString());

			Message msgCmtReceive = new Message(subscriber.getNickname(), "SELF", "", chatJoinJSON.toString(), "json",
					System.currentTimeMillis(), Message.MESSAGE_TYPE_COMMENT, "", true, chatID);
			updateDB(msgCmtReceive);
		}

        /* Set Group gets Synced */
        this.prefs.setGroupSynced();

		// Sent after the sync flag is set, so listeners that reload comments see the new members
		// and messages.
		Intent local = new Intent();
		local.setAction("com.belvafen.circle.app.action.reload.comment");
		context.sendBroadcast(local);
	}

	/**
	 * Refreshes one group's members and reports through groupApiCallback, without adding join
	 * messages or marking the group synced.
	 */
	public void updateChatGroupDB(final String chatID) {
		aq = new AQuery(context);
		Map<String, Object> params = new HashMap<String, Object>();

		String op = "getChatGroup";

		params.put("op", op);
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.getMsisdn());
		params.put("chat_id", chatID);

		aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (status.getCode() == 200) {
						if (json != null) {
							Logger.d(THIS_FILE, "JSON : " + json.toString());
							if (json.getString("rcode").equalsIgnoreCase("1")) {
								ArrayList<com.belvafen.circle.app.db.Subscriber> chatGroupMember = new ArrayList<com.belvafen.circle.app.db.Subscriber>();
								JSONObject jsonData = json.getJSONObject("data");
								JSONArray jsonMembers = jsonData.getJSONArray("members");
								for (int j = 0; j < jsonMembers.length(); j++) {
									JSONObject jsonMember = jsonMembers.getJSONObject(j);

									com.belvafen.circle.app.db.Subscriber subscriber = new com.belvafen.circle.app.db.Subscriber(context);
									subscriber.setNickname(jsonMember.getString("nickname"));
									subscriber.setMsisdn(jsonMember.getString("msisdn"));
									subscriber.setUsermode(jsonMember.getString("status_id"));
									subscriber.setDomain(jsonMember.getString("domain"));

									if(jsonMember.getString("msisdn").equalsIgnoreCase(jsonData.getString("owner_msisdn"))){
										subscriber.setAdmin(true);
									}else{
										subscriber.setAdmin(false);
									}
									chatGroupMember.add(subscriber);
								}
								updateGroupDB(chatGroupMember, params.get("chat_id").toString(), jsonData.getString("group_name").toString());
								// Runs only after updateGroupDB returns, so the listener reads the
								// rewritten rows.
								groupApiCallback.updateGroupInfoComplete();
							}else if(json.getString("rcode").equalsIgnoreCase("-5")){
								closeGroupDB(params.get("chat_id").toString());
                                Toast.makeText(context, R.string.group_info_donot_exists, Toast.LENGTH_LONG).show();
                                // Any other context gets the toast and the local removal but no
                                // screen change.
                                if(context instanceof HomeActivity) {
                                    KomConversationListFragment komConversationListFragment = new KomConversationListFragment();
                                    ((HomeActivity) context).switchContent(komConversationListFragment, "50");
                                }
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/* This API-Call will get close group
	 *
	 */
	public void closeChatGroupDB(String chatID) {
		// A null chatID falls back to groupId from the last group load, which is "0" if that load
		// found no rows.
		final String id = (chatID == null) ? groupId : chatID;

		aq = new AQuery(context);
		Map<String, Object> params = new HashMap<String, Object>();

		String op = "closeChatGroup";

		params.put("op", op);
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.getMsisdn());
		params.put("chat_id", id);

        Logger.d(THIS_FILE, params.toString());

		aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (status.getCode() == 200) {
						if (json != null) {
							Logger.d(THIS_FILE, json.toString());
							// This call treats rcode "2" as success, while leaveChatGroupDB and
							// the fetch calls check "1".
							if(json.getString("rcode").equalsIgnoreCase("2")) {
								closeGroupDB(params.get("chat_id").toString());
								Intent local = new Intent();
								local.setAction("com.belvafen.circle.app.action.reload.comment");
								context.sendBroadcast(local);
							}
						}
					}else {
						// ActionApi is created on first need and reused; the SMS path broadcasts a
						// reload but keeps the local rows.
						if(actionAPI == null) {
							actionAPI = new ActionApi(context);
						}
						actionAPI.sendCloseChatGroup(params.get("chat_id").toString());
						Intent local = new Intent();
						local.setAction("com.belvafen.circle.app.action.reload.comment");
						context.sendBroadcast(local);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.header("x-app-key", "YOUR_APP_KEY")
                .header("x-api-key", prefs.getApiKey()));
	}

	/* This API-Call will to leave group
	 *
	 */
	public void leaveChatGroupDB(String chatID) {
		// Same null fallback as closeChatGroupDB; the account nickname is sent too, so the server
		// knows which member leaves.
		final String id = (chatID == null) ? groupId : chatID;

		aq = new AQuery(context);
		Map<String, Object> params = new HashMap<String, Object>();

		String op = "leaveChatGroup";

		params.put("op", op);
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.getMsisdn());
		params.put("nickname", account.getNickname());
		params.put("chat_id", id);

		aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (status.getCode() == 200) {
						if (json != null) {
							// Leaving deletes the whole group locally, the same way a close does.
							if(json.getString("rcode").equalsIgnoreCase("1")) {
								closeGroupDB(params.get("chat_id").toString());
								Intent local = new Intent();
								local.setAction("com.belvafen.circle.app.action.reload.comment");
								context.sendBroadcast(local);
							}
						}
					}else {
						// The SMS fallback sends the chat id and the nickname from params, then
						// asks the UI to reload while the local rows stay.
						if(actionAPI == null) {
							actionAPI = new ActionApi(context);
						}
						actionAPI.sendLeaveChatGroup(params.get("chat_id").toString(), params.get("nickname").toString());
						Intent local = new Intent();
						local.setAction("com.belvafen.circle.app.action.reload.comment");
						context.sendBroadcast(local);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*************************************************** GROUP DB **************************************************/

	/**
	 * Inserts the message into the local DB
	 * @param msgCmtReceive
	 */
	public void updateDB(final Message msgCmtReceive ) {
		// Thin wrapper so every join message goes through one insert call.
		MainApplication.database.insertMessage(msgCmtReceive);
	}

	/**
	 * This call will update the GROUP and MESSAGES-table
	 * Where message-table removes all message from group and
	 * group-table removes the group entries.
	 *
	 * @param chatID
	 */
	public void removeGroupFromDB(String chatID) {
		// The local rows are removed before both broadcasts, so their receivers see the group
		// already gone.
		closeGroupDB(chatID);

		Intent local = new Intent();
		local.setAction("com.belvafen.circle.app.action.remove.group");
		context.sendBroadcast(local);

		Intent local2 = new Intent();
		local2.setAction("com.belvafen.circle.app.action.reload.comment");
		context.sendBroadcast(local2);
	}

	/**
	 * Messages are deleted before the group rows; neither step checks that the chat exists.
	 */
	private void closeGroupDB(String chatID) {
		MainApplication.database.deleteGroupMessage(chatID);
		MainApplication.database.deleteGroup(chatID);
	}

	public void insertGroupDB(String nickname, String chatID) {
		// Reloads the group first so groupName is current; if the chat has no rows, groupName
		// becomes "Group Chat" and that is the name stored.
		getGroupInfo(chatID);
		Groups group;
		// The new row is never admin and has empty status and domain.
		group = new Groups(nickname, chatID, "", System.currentTimeMillis(), System.currentTimeMillis(),System.currentTimeMillis(), groupName, false, nickname, "", "");
		MainApplication.database.insertGroup(group);
	}

	/**
	 * getGroupInfo runs first, so the group fields and groupUsers show the members from before the
	 * delete.
	 */
	public void deleteParticipantsGroupDB(String nickname, String chatID) {
		getGroupInfo(chatID);
		Logger.d("GROUPUSER", "Deleted ? " + MainApplication.database.deleteGroupParticipants(chatID, nickname));
	}

	public void updateGroupDB(ArrayList<com.belvafen.circle.app.db.Subscriber> participants, String chatID, String groupName) {
		// Delete-then-insert: an empty participants list leaves the chat with no group rows.
		MainApplication.database.deleteGroup(chatID);
		Groups group;
		for(int i=0;i<participants.size();i++) {
			Logger.d(THIS_FILE, "Insert Participant , " + participants.get(i).getNickname());
			// The two branches differ only in the admin argument, which is taken from the
			// subscriber.
			if(participants.get(i).getAdmin()) {
				group = new Groups(participants.get(i).getNickname(), chatID, "", System.currentTimeMillis(), System.currentTimeMillis(),System.currentTimeMillis(), groupName, true, participants.get(i).getNickname(), participants.get(i).getUsermode(), participants.get(i).getDomain());
			}else {
				group = new Groups(participants.get(i).getNickname(), chatID, "", System.currentTimeMillis(), System.currentTimeMillis(),System.currentTimeMillis(), groupName, false, participants.get(i).getNickname(), participants.get(i).getUsermode(), participants.get(i).getDomain());
			}
			MainApplication.database.insertGroup(group);
		}
	}

	/**
	 * Reads all rows for chatID; group-level fields come from the first row, and each row becomes
	 * one Subscriber.
	 */
	public void getGroupInfo(String chatID) {
		Cursor c = MainApplication.database.getGroupChatInfo(chatID);
		try {
			// The cursor is closed in finally on both the found and the empty path.
			if (c.getCount() > 0) {
				c.moveToFirst();
				groupId = c.getString(c.getColumnIndex(Groups.FIELD_GROUP));
				groupName = c.getString(c.getColumnIndex(Groups.FIELD_NAME));
				groupImage = c.getString(c.getColumnIndex(Groups.FIELD_IMAGE));
				groupCreateDate = c.getString(c.getColumnIndex(Groups.FIELD_CREATE_DATE));

				groupUsers = new ArrayList<com.belvafen.circle.app.db.Subscriber>();

				// isGroupAdmin is recomputed from the rows of this group on every call.
				isGroupAdmin = false;

				// Each row adds one member; nickname comes from the user column and admin from the
				// admin column equal to "1".
				while (!c.isAfterLast()) {
					groupUser = new com.belvafen.circle.app.db.Subscriber(context);
					if(c.getString(c.getColumnIndex(Groups.FIELD_ADMIN)).equalsIgnoreCase("1")){
						groupUser.setAdmin(true);
						if(account.getNickname().equalsIgnoreCase(c.getString(c.getColumnIndex(Groups.FIELD_USER)))){
							isGroupAdmin = true;
						}
					}else{
						groupUser.setAdmin(false);
					}

					Logger.d(THIS_FILE, "Get Participants : nick : " + c.getString(c.getColumnIndex(Groups.FIELD_USER)));
					groupUser.setDomain(c.getString(c.getColumnIndex(Groups.fIELD_DOMAIN)));
					groupUser.setMlstatus(c.getString(c.getColumnIndex(Groups.FIELD_STATUS)));
					groupUser.setNickname(c.getString(c.getColumnIndex(Groups.FIELD_USER)));
					groupUser.setUsermode(c.getString(c.getColumnIndex(Groups.FIELD_STATUS_ID)));

					groupUsers.add(groupUser);
					c.moveToNext();
				}

				// The "*Add*" placeholder is put first only when this account is admin of the group.
				if(isGroupAdmin){
					groupUser = new com.belvafen.circle.app.db.Subscriber(context);
					groupUser.setNickname("*Add*");
					groupUser.setDomain("");
					groupUser.setMlstatus("");
					groupUser.setUsermode("");
					groupUsers.add(0, groupUser);
				}

				// The "*Delete*" entry is always last and carries isGroupAdmin, so a group of 3
				// members seen by its admin gives 5 entries: "*Add*", the 3 members, then
				// "*Delete*".
				com.belvafen.circle.app.db.Subscriber deleteEntry = new com.belvafen.circle.app.db.Subscriber(context);
				deleteEntry.setNickname("*Delete*");
				deleteEntry.setDomain("");
				deleteEntry.setMlstatus("");
				deleteEntry.setUsermode("");
				deleteEntry.setAdmin(isGroupAdmin);
				groupUsers.add(deleteEntry);

			}else {
				// With no rows, groupUsers keeps whatever list an earlier call left there.
				groupName = "Group Chat";
				groupId = "0";
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Looks a group up by its name together with this account's nickname and fills the same
	 * fields, except groupName.
	 */
	public void getGroupInfoByName(String group) {
		Cursor c = MainApplication.database.getGroupChatByName(group, account.nickname);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				groupId = c.getString(c.getColumnIndex(Groups.FIELD_GROUP));
				c.getString(c.getColumnIndex(Groups.FIELD_NAME));
				groupImage = c.getString(c.getColumnIndex(Groups.FIELD_IMAGE));
				groupCreateDate = c.getString(c.getColumnIndex(Groups.FIELD_CREATE_DATE));

				groupUsers = new ArrayList<com.belvafen.circle.app.db.Subscriber>();
				// Unlike getGroupInfo, isGroupAdmin is not reset before this loop; it is only ever
				// set to true here.
				while (!c.isAfterLast()) {
					groupUser = new com.belvafen.circle.app.db.Subscriber(context);
					if(c.getString(c.getColumnIndex(Groups.FIELD_ADMIN)).equalsIgnoreCase("1")){
						groupUser.setAdmin(true);
						if(account.getNickname().equalsIgnoreCase(c.getString(c.getColumnIndex(Groups.FIELD_USER)))){
							isGroupAdmin = true;
						}
					}else{
						groupUser.setAdmin(false);
					}

					Logger.d(THIS_FILE, "Get Participants : nick : "+c.getString(c.getColumnIndex(Groups.FIELD_USER)));
					groupUser.setDomain(c.getString(c.getColumnIndex(Groups.fIELD_DOMAIN)));
					groupUser.setMlstatus(c.getString(c.getColumnIndex(Groups.FIELD_STATUS)));
					groupUser.setNickname(c.getString(c.getColumnIndex(Groups.FIELD_USER)));
					groupUser.setUsermode(c.getString(c.getColumnIndex(Groups.FIELD_STATUS_ID)));

					groupUsers.add(groupUser);
					c.moveToNext();
				}

				// Here "*Add*" is always appended after the members, whatever the admin state,
				// before "*Delete*".
				groupUser = new com.belvafen.circle.app.db.Subscriber(context);
				groupUser.setNickname("*Add*");
				groupUser.setDomain("");
				groupUser.setMlstatus("");
				groupUser.setUsermode("");
				groupUsers.add(groupUser);

				com.belvafen.circle.app.db.Subscriber deleteEntry = new com.belvafen.circle.app.db.Subscriber(context);
				deleteEntry.setNickname("*Delete*");
				deleteEntry.setDomain("");
				deleteEntry.setMlstatus("");
				deleteEntry.setUsermode("");
				deleteEntry.setAdmin(isGroupAdmin);
				groupUsers.add(deleteEntry);

			}else {
				groupId = "0";
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Only the database is updated; the groupName field keeps the value loaded by getGroupInfo
	 * until the group is loaded again.
	 */
	public void editGroupName(String groupName, String chatID) {
		getGroupInfo(chatID);
		MainApplication.database.updateGroupName(chatID, groupName);
	}

	/**
	 * Compares nicknames without regard to case against groupUsers, which includes the "*Add*" and
	 * "*Delete*" entries; groupUsers must be filled by a successful group load first.
	 */
	public boolean validGroupUser(String toNickname) {
		for(int i=0;i<groupUsers.size();i++) {
			Logger.d(THIS_FILE, "Find Duplicate Group Users "+groupUsers.get(i).getNickname());
			if(groupUsers.get(i).getNickname().equalsIgnoreCase(toNickname)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These two overrides only pass the call to SmsReceiver.
	 */
	@Override
	public void processChatNotification(Context context, String[] pdu_0) throws JSONException {
		super.processChatNotification(context, pdu_0);
	}

	@Override
	public void processGroupChatMessage(Context context, String[] pdu_0) throws JSONException {
		super.processGroupChatMessage(context, pdu_0);
	}

	/*------------------------ SMS-API ------------------------------*/

	/* This Single-SMS-API will sent SMS directly
	 * To request the chat group information.
	 *
	 */
	private void requestChatGroupInfoviaSMS(Map<String,Object> params, String[] pdu_0) throws JSONException,
			UnsupportedEncodingException {
		// ActionApi is created on first need and shared with the close and leave fallbacks.
		if(actionAPI == null) {
			actionAPI = new ActionApi(context);
		}

		// Builds the SMS payload from the entries of the params map.
		JSONObject smsJSON = new JSONObject(params);
		new ResponseApi(context);

		/** Insert SMS-Call to Apptx **/
		JSONObject receiveSMS = new JSONObject(params);
		// Expects a non-null pdu_0 to hold at least one element; callers reach here only from the
		// non-200 branch, and a null pdu_0 adds no receive fields.
		if(pdu_0 != null) {
			// Element 0 is stored as it is, while the text from index 1 goes through
			// Utilities.parseString and is trimmed.
			receiveSMS.put("receiveSMS0", pdu_0[0]);
			receiveSMS.put("receiveSMS1", Utilities.parseString(pdu_0,1).trim());
		}

		Logger.d(THIS_FILE,"SMS JSON : "+smsJSON.toString());

		// The insertAppTx result is stored under "apptx" in the payload, so the database entry is
		// made before the SMS is sent.
		smsJSON.put("apptx", new AppTxApi(context).insertAppTx(FragmentID, receiveSMS.toString()));

		// The payload sent holds the original request params plus "apptx", not the receiveSMS
		// fields.
		actionAPI.sendJSONviaSMS(smsJSON);
	}


}
