package com.belvafen.circle.app.intentfilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.GroupApi;
import com.belvafen.circle.app.api.ResponseApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.AppMessage;
import com.belvafen.circle.app.db.Buy;
import com.belvafen.circle.app.db.Comment;
import com.belvafen.circle.app.db.Follow;
import com.belvafen.circle.app.db.JSONMessage;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.db.Poke;
import com.belvafen.circle.app.db.Transfer;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's MT SMS (text SMS, or data SMS on the app's port, from the short code) and
 * turns them into message rows and notifications. A body may start with one of the GlobalVar
 * MT_PREFIX marks and may be gzip as hex (starting "1f8b"). Then the first word is the keyword:
 * <ul>
 * <li>"DING: nick: text" (or "DING nick: text") a poke; "DING! ..." a notice.</li>
 * <li>"POPP: nick: text" (or "POPP nick: text") a kom; "POPP! ..." a notice.</li>
 * <li>"BOMM nick text" a kast.</li>
 * <li>"FREN1".."FREN6 ..." follow news (notifications 104-109), see Follow; "FREN ..." a notice.</li>
 * <li>"SHARE ..." points received (see Transfer), "SHARE7 ..." a notice, "SHARE8 ..." a receipt.</li>
 * <li>"KOINZ1/KOINZ2/KOINZ ..." a points purchase (see Buy), "KOINZ3 ..." no balance.</li>
 * <li>"KCHEK4 lat lon", "KCHEK3 nick...", "KCHEK2 nick lat lon text" locations; "KCHEK ...",
 * "KCHEK6 ..." notices.</li>
 * <li>"REG1".."REG4" and "REG" registration results, broadcast; a body holding "*klyqme*"
 * verifies the number.</li>
 * <li>"JSON &lt;app message&gt;": an AppMessage (object {fn, fd, tn, td, typ, msg} or array
 * [from, to, typ, msg, {fm, fd, tm, td}]) whose msg is {key: data}. Key Message.MSG_CHAT_KEY is a
 * group message, data {id, name, bd, type, oid, source, msg} (type "open", "close", "join",
 * "leave", "name" or "image" for group events; msg an app message {key: data} as a kom's).
 * Otherwise typ says what data is, as JSONMessage JSON: Message.MESSAGE_TYPE_MLSTATUS a kast,
 * _FOLLOWING a follow, _SHARE a transfer, _BUY a purchase, _POKE a poke; any other typ is a kom
 * whose data is the kom's JSON (bd, type, oid...) or its text, its type following the key when
 * it has none.</li>
 * </ul>
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final String THIS_FILE = "SmsReceiver";
	private static final String DATA_SMS_RECEIVED = "android.intent.action.DATA_SMS_RECEIVED";
	private static final String[] GROUP_EVENTS = { "open", "close", "join", "leave", "name", "image" };

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0 || messages[0] == null) {
			return;
		}
		boolean dataSms = DATA_SMS_RECEIVED.equals(intent.getAction());
		String sender = messages[0].getOriginatingAddress();
		StringBuilder body = new StringBuilder();
		for (SmsMessage sms : messages) {
			if (dataSms) {
				if (sms.getUserData() != null) {
					body.append(new String(sms.getUserData()));
				}
			} else {
				body.append(sms.getMessageBody());
			}
		}
		String text = body.toString();
		String shortCode = new PreferencesWrapper(context).getShortCode();
		boolean fromServer = sender != null && shortCode != null && shortCode.length() > 0 && sender.endsWith(shortCode);
		if (!fromServer) {
			return;
		}
		Logger.d(THIS_FILE, "MT from " + sender + " : " + text);
		try {
			processMessage(context, sender, text);
		} catch (Exception e) {
			Logger.e(THIS_FILE, "Cannot read MT: " + text, e);
		}
	}

	private void processMessage(Context context, String sender, String text) throws JSONException, IOException {
		String prefix = mtPrefix(text);
		if (prefix != null) {
			text = text.substring(prefix.length());
		}
		text = text.trim();
		if (text.toLowerCase().startsWith(GlobalVar.MT_COMPRESSION_KEY)) {
			text = gunzipHex(text).trim();
		}
		if (text.length() == 0) {
			return;
		}
		String[] parts = text.split(" ");
		String keyword = parts[0].toUpperCase();
		String upper = text.toUpperCase();
		ResponseApi response = new ResponseApi(context);

		if (upper.startsWith(GlobalVar.MT_KEYWORD_POKE_BANG) || upper.startsWith(GlobalVar.MT_KEYWORD_COMMENT_BANG)) {
			response.displayToast(parts, 1);
		} else if (upper.startsWith(GlobalVar.MT_KEYWORD_POKE) || keyword.equals(GlobalVar.MT_KEYWORD_POKE_KEYWORD)) {
			Poke poke = new Poke(afterKeyword(text, GlobalVar.MT_KEYWORD_POKE_KEYWORD), sender);
			if (poke.getFrom() != null) {
				poke.insertPoketoDB();
				response.setNotification(R.drawable.ic_launcher, poke.getFrom(), poke.getBody(), GlobalVar.poke_fragment, parts);
			}
		} else if (upper.startsWith(GlobalVar.MT_KEYWORD_COMMENT) || keyword.equals(GlobalVar.MT_KEYWORD_COMMENT_KEYWORD)) {
			// the same "nick: text" line as a poke
			Poke line = new Poke(afterKeyword(text, GlobalVar.MT_KEYWORD_COMMENT_KEYWORD), sender);
			if (line.getFrom() != null) {
				new Comment(line.getFrom(), "SELF", line.getBody(), null, null, "text").insertCommentintoDB();
				response.setNotification(R.drawable.ic_launcher, line.getFrom(), line.getBody(), GlobalVar.comment_fragment, parts);
			}
		} else if (keyword.equals(GlobalVar.MT_KEYWORD_MLSTATUS)) {
			Kast kast = new Kast(text, "");
			if (kast.getFrom() != null) {
				kast.insertKasttoDB();
				kast.showNotification();
			}
		} else if (keyword.startsWith(GlobalVar.MT_KEYWORD_FREN)) {
			int type = followType(keyword);
			if (type == 0) {
				response.displayToast(parts, 1);
			} else {
				Follow follow = new Follow(parts, type);
				follow.insertFollowtoDB();
				response.setNotification(R.drawable.ic_launcher, follow.getFrom(), follow.getFrom(), type, parts);
			}
		} else if (keyword.equals(GlobalVar.MT_KEYWORD_SHARE_RECEIPT)) {
			Intent receipt = new Intent(GlobalVar.ACTION_SHARE_RECEIPT);
			receipt.putExtra("message", Utilities.parseString(parts, 1));
			context.sendBroadcast(receipt);
			response.displayToast(parts, 1);
		} else if (keyword.startsWith(GlobalVar.MT_KEYWORD_SHARE)) {
			if (keyword.equals(GlobalVar.MT_KEYWORD_SHARE) && parts.length > 6) {
				Transfer transfer = new Transfer(parts, sender);
				transfer.setTo("SELF");
				transfer.insertTransfertoDB();
			} else {
				response.displayToast(parts, 1);
			}
		} else if (keyword.equals(GlobalVar.MT_KEYWORD_KOINZ_NO_BALANCE)) {
			response.setNotification(R.drawable.ic_launcher, LocaleController.getString("buy", R.string.buy),
					Utilities.parseString(parts, 1), GlobalVar.buy_point_fragment_no_balance, parts);
		} else if (keyword.startsWith(GlobalVar.MT_KEYWORD_KOINZ)) {
			new Buy(parts, sender);
		} else if (keyword.startsWith(GlobalVar.MT_KCHEK)) {
			int fragment = keyword.equals(GlobalVar.MT_KCHEK_LATLONG) ? GlobalVar.kchek_fragment
					: keyword.equals(GlobalVar.MT_KCHEK_NEARBY) ? GlobalVar.kchek_fragment_list_fren
					: keyword.equals(GlobalVar.MT_KCHEK_FIND_FREN) ? GlobalVar.kchek_fragment_fren : 0;
			if (fragment == 0) {
				response.displayToast(parts, 1);
			} else {
				response.setNotification(R.drawable.ic_launcher, LocaleController.getString("kchek", R.string.kchek),
						Utilities.parseString(parts, 1), fragment, parts);
			}
		} else if (keyword.startsWith(GlobalVar.MT_KEYWORD_REG)) {
			String action = keyword.equals(GlobalVar.MT_KEYWORD_REG_SUCCESSFULL) ? GlobalVar.ACTION_REG_SUCCESSFULL
					: keyword.equals(GlobalVar.MT_KEYWORD_REG_REACTIVATE) ? GlobalVar.ACTION_REG_REACTIVATE
					: keyword.equals(GlobalVar.MT_KEYWORD_REG_STOP) ? GlobalVar.ACTION_REG_STOP
					: keyword.equals(GlobalVar.MT_KEYWORD_REG_ERROR) ? GlobalVar.ACTION_REG_FAILED
					: GlobalVar.ACTION_MSISDN_APP_REGISTERED;
			Intent reg = new Intent(action);
			reg.putExtra("message", Utilities.parseString(parts, 1));
			context.sendBroadcast(reg);
		} else if (keyword.equals(GlobalVar.MT_KEYWORD_JSON)) {
			processJSONMessage(context, parts);
		} else if (keyword.equals(GlobalVar.MT_KEYWORD_PING)) {
			// the server asks the app to ping back (pingApp: session key, update notice)
			new ActionApi(context).sendPing(Utilities.parseString(parts, 1), new HashMap<String, Object>());
		} else if (text.contains(GlobalVar.MT_KEYWORD_VERIFY_SUCCESSFULL)) {
			Intent verified = new Intent(GlobalVar.ACTION_MSISDN_VERIFIED);
			verified.putExtra("message", text);
			context.sendBroadcast(verified);
		} else {
			Logger.d(THIS_FILE, "Unknown MT keyword " + keyword);
		}
	}

	/**
	 * The MT mark a body starts with, the longest first; null when it has none.
	 */
	private static String mtPrefix(String text) {
		for (String prefix : new String[] { GlobalVar.MT_PREFIX_SPECIAL, GlobalVar.MT_PREFIX_MLSTATUS, GlobalVar.MT_PREFIX }) {
			if (text.startsWith(prefix)) {
				return prefix;
			}
		}
		return null;
	}

	/**
	 * A JSON MT (see the class comment): pdu_0 is the SMS split on spaces, pdu_0[0] = "JSON".
	 */
	private void processJSONMessage(Context context, String[] pdu_0) throws JSONException {
		AppMessage app = new AppMessage(Utilities.parseString(pdu_0, 1));
		String from = sender(app);
		if (from == null || app.getPayload_data() == null) {
			return;
		}
		if (Message.MSG_CHAT_KEY.equals(app.getPayload_type())) {
			String chatId = new JSONObject(app.getPayload_data()).getString("id");
			GroupApi groupApi = new GroupApi(context);
			groupApi.getGroupInfo(chatId);
			if ("0".equals(groupApi.groupId)) {
				// unknown group: its members are fetched first, then the message is stored
				groupApi.updateJoinChatGroup(chatId, pdu_0);
			} else {
				processGroupChatMessage(context, pdu_0);
				processChatNotification(context, pdu_0);
			}
			return;
		}

		ResponseApi response = new ResponseApi(context);
		JSONObject data = asJSONMessage(app.getPayload_data(), from);
		int type = app.getMessage_type();
		if (type == Message.MESSAGE_TYPE_MLSTATUS) {
			Kast kast = new Kast(data.toString());
			kast.insertKasttoDB();
			response.setNotification(R.drawable.ic_launcher, kast.getFrom(), kast.getBody(), GlobalVar.mlstatus_fragment, pdu_0);
		} else if (type == Message.MESSAGE_TYPE_FOLLOWING) {
			Follow follow = new Follow(data.toString());
			follow.insertFollowtoDB();
			if (follow.getFollowType() != 0) {
				response.setNotification(R.drawable.ic_launcher, follow.getFrom(), follow.getFrom(), follow.getFollowType(), pdu_0);
			}
		} else if (type == Message.MESSAGE_TYPE_SHARE) {
			new Transfer(data.toString()).insertTransfertoDB();
		} else if (type == Message.MESSAGE_TYPE_BUY) {
			new Buy(data.toString()).insertBuytoDB();
		} else if (type == Message.MESSAGE_TYPE_POKE) {
			Poke poke = new Poke(data.toString());
			poke.insertPoketoDB();
			response.setNotification(R.drawable.ic_launcher, poke.getFrom(), poke.getBody(), GlobalVar.poke_fragment, pdu_0);
		} else {
			if (data.isNull(JSONMessage.mimetype_key)) {
				data.put(JSONMessage.mimetype_key, mimeType(app.getPayload_type()));
			}
			String nick = from.toUpperCase();
			MainApplication.database.insertMessage(new Message(nick, "SELF", "", data.toString(), "json",
					System.currentTimeMillis(), Message.MESSAGE_TYPE_COMMENT, ""));
			response.setNotification(R.drawable.ic_launcher, nick, preview(data), GlobalVar.comment_fragment, pdu_0);
		}
	}

	/**
	 * Stores a group chat message (pdu_0 as in processJSONMessage) as an unread row of its group:
	 * text as is, an app message (msg) as a kom's JSON, a file as {from, to, oid, type}, an event
	 * as GroupApi stores its events; a "name" event (the new name as its oid) renames the group and
	 * "close" removes it.
	 */
	public void processGroupChatMessage(Context context, String[] pdu_0) throws JSONException {
		AppMessage app = new AppMessage(Utilities.parseString(pdu_0, 1));
		JSONObject chat = new JSONObject(app.getPayload_data());
		String chatId = chat.getString("id");
		String from = sender(app).toUpperCase();
		String type = chat.optString(JSONMessage.mimetype_key, "text");

		if (type.equalsIgnoreCase("close")) {
			new GroupApi(context).removeGroupFromDB(chatId);
			return;
		}
		Message row;
		if (!chat.isNull("msg")) {
			// an app message (sticker, contact, location...) to the group, {key: data} as a kom's
			JSONObject kom = new JSONObject(chat.getString("msg"));
			String key = kom.keys().next();
			JSONObject data = asJSONMessage(kom.getString(key), from);
			if (data.isNull(JSONMessage.mimetype_key)) {
				data.put(JSONMessage.mimetype_key, mimeType(key));
			}
			row = new Message(from, "SELF", "", data.toString(), "json", System.currentTimeMillis(),
					Message.MESSAGE_TYPE_COMMENT, "", false, chatId);
		} else if (isGroupEvent(type) || !chat.isNull("oid")) {
			JSONObject json = new JSONObject();
			json.put("to", "SELF");
			json.put("from", from);
			json.put("type", type);
			json.put("oid", chat.optString("oid", chatId));
			if (!chat.isNull(Message.GRP_CHAT_EVT_SOURCE)) {
				json.put(Message.GRP_CHAT_EVT_SOURCE, chat.getString(Message.GRP_CHAT_EVT_SOURCE));
			}
			if (type.equalsIgnoreCase("name")) {
				MainApplication.database.updateGroupName(chatId, json.getString("oid"));
			}
			row = new Message(from, "SELF", "", json.toString(), "json", System.currentTimeMillis(),
					Message.MESSAGE_TYPE_COMMENT, "", isGroupEvent(type), chatId);
		} else {
			row = new Message(from, "SELF", "", chat.optString(JSONMessage.body_key, ""), "sms", System.currentTimeMillis(),
					Message.MESSAGE_TYPE_COMMENT, "", false, chatId);
		}
		MainApplication.database.insertMessage(row);
		// an event raises no notification: the open screens reload here
		context.sendBroadcast(new Intent("com.belvafen.circle.app.action.reload.comment"));
	}

	/**
	 * Notifies a group chat message (not a group event) under its chat id (notification 111).
	 */
	public void processChatNotification(Context context, String[] pdu_0) throws JSONException {
		AppMessage app = new AppMessage(Utilities.parseString(pdu_0, 1));
		JSONObject chat = new JSONObject(app.getPayload_data());
		if (isGroupEvent(chat.optString(JSONMessage.mimetype_key, "text"))) {
			return;
		}
		String message = General.parseNickname(sender(app), true) + ": " + preview(chat);
		new ResponseApi(context).setNotification(R.drawable.ic_launcher, chat.getString("id"), message,
				GlobalVar.comment_group_fragment, pdu_0);
	}

	/**
	 * The sender's nickname, without the domain when it is the user's own.
	 */
	private static String sender(AppMessage app) {
		String from = app.getFrom_nickname();
		if (from == null || General.isForeignDomain(from)) {
			return from;
		}
		return General.parseNickname(from, false);
	}

	/**
	 * data as JSONMessage JSON (plain text becomes its body), from the sender to SELF: the sender
	 * wrote it from its own side (from SELF, to this user).
	 */
	private static JSONObject asJSONMessage(String data, String from) throws JSONException {
		JSONObject json;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			json = new JSONObject();
			json.put(JSONMessage.body_key, data);
		}
		json.put(JSONMessage.from_key, from);
		json.put(JSONMessage.to_key, "SELF");
		return json;
	}

	/**
	 * The mimetype of a kom by its payload key, as ActionApi sends them.
	 */
	private static String mimeType(String key) {
		if (Message.MSG_CONTACT_KEY.equals(key)) {
			return "text/contact";
		} else if (Message.MSG_CONTENT_KEY.equals(key)) {
			return "sticker/png";
		} else if (Message.MSG_LOCATION_KEY.equals(key)) {
			return "map/location";
		} else if (Message.MSG_REQUEST_KEY.equals(key)) {
			return "request/rqst";
		}
		return "text";
	}

	/**
	 * The text of a kom for a notification line, or its mimetype when it has no text.
	 */
	private static String preview(JSONObject json) {
		if (!json.isNull(JSONMessage.body_key)) {
			return json.optString(JSONMessage.body_key);
		}
		return json.optString(JSONMessage.mimetype_key, "");
	}

	private static boolean isGroupEvent(String type) {
		for (String event : GROUP_EVENTS) {
			if (event.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * FREN1..FREN6 give the follow notifications 104..109; 0 for any other keyword.
	 */
	private static int followType(String keyword) {
		String[] keys = { GlobalVar.MT_KEYWORD_FREN1, GlobalVar.MT_KEYWORD_FREN2, GlobalVar.MT_KEYWORD_FREN3,
				GlobalVar.MT_KEYWORD_FREN4, GlobalVar.MT_KEYWORD_FREN5, GlobalVar.MT_KEYWORD_FREN6 };
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equals(keyword)) {
				return GlobalVar.follower_profile_fragment1 + i;
			}
		}
		return 0;
	}

	/**
	 * The text after the keyword and its ":" if any, e.g. "DING: bob: hi" gives "bob: hi".
	 */
	private static String afterKeyword(String text, String keyword) {
		String rest = text.substring(keyword.length());
		if (rest.startsWith(":")) {
			rest = rest.substring(1);
		}
		return rest.trim();
	}

	/**
	 * A gzip body sent as hex (it starts "1f8b", the gzip magic).
	 */
	private static String gunzipHex(String hex) throws IOException {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
