/*
 * Stores messages in the shared MainApplication database and retries one pending outgoing message
 * per call. retryPendingMessage reads rows from nickname "SELF" with status 4, takes only the
 * first, and, if the device is online, sets its status to 1 before handing the row id to
 * ActionApi. The row's type and its parsed body choose the sender: a destruct value or a sticker
 * mimetype goes through sendJSON, and anything else goes through the type's own sender.
 */
package com.belvafen.circle.app.api;

import android.content.Context;
import android.database.Cursor;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Comment;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.db.Poke;
import com.belvafen.circle.app.utils.ConnectionDetector;
import com.belvafen.circle.app.utils.Logger;

public class MessageApi {
	private static final String THIS_FILE = "Message API";

	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_MSISDN = "msisdn";
	public static final String KEY_MIMETYPE = "json";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_MLSTATUS = "mlstatus";

	private Account account;
	
	public MessageApi(Context ctx) {
		account = new Account();
		account.LoadProfileFromDB(ctx);
	}
	
	public void insertMessage(Message message) {
		MainApplication.database.insertMessage(message);
	}
	
	/**
	 * When no row matches or the device is offline, nothing changes and only the completion line
	 * is logged.
	 */
	public void retryPendingMessage(){
		Cursor cursor = MainApplication.database.getMessageFromNicknameByStatus("SELF", 4);
		try {
			if(cursor.getCount()>0){
	    		cursor.moveToFirst();
	    		ActionApi action = new ActionApi(MainApplication.applicationContext);
	    		ConnectionDetector cd = new ConnectionDetector(MainApplication.applicationContext);
	    		MessageApi message = new MessageApi(MainApplication.applicationContext);
				String rowID = cursor.getString(cursor.getColumnIndex("_id"));
				Logger.d(THIS_FILE, "retry sending id : " + rowID);
				// All three type checks read the same column, so at most one branch runs for the
				// row.
				if(cursor.getInt(cursor.getColumnIndex(Message.FIELD_TYPE)) == Message.MESSAGE_TYPE_COMMENT) {
					Logger.d(THIS_FILE, "retry sending comment : " + rowID);
					if(cd.isConnectingToInternet()){
						// The status is changed before sending, so the row no longer matches the
						// status 4 query on a later retry.
						message.updateMessageStatus(String.valueOf(rowID), 1);
						Comment comment = new Comment(cursor.getString(cursor.getColumnIndex(Message.FIELD_BODY)));
						if(comment.getDestruct()!=null){
							action.sendJSON(rowID);
						} else {
							if(comment.getMimetype()!=null){
								// The comparison ignores case, so "STICKER/PNG" is also sent as
								// JSON.
								if(comment.getMimetype().equalsIgnoreCase(MimeType.TEXT_STICKER)){
									action.sendJSON(rowID);
								} else {
									action.sendComment(rowID);
								}
							} else {
								action.sendComment(rowID);
							}
						}
					}
				}
				if(cursor.getInt(cursor.getColumnIndex(Message.FIELD_TYPE)) == Message.MESSAGE_TYPE_POKE) {
					Logger.d(THIS_FILE, "retry sending poke : " + rowID);
					if(cd.isConnectingToInternet()){
						message.updateMessageStatus(String.valueOf(rowID), 1);
						Poke poke = new Poke(cursor.getString(cursor.getColumnIndex(Message.FIELD_BODY)));
						if(poke.getDestruct()!=null){
							action.sendJSON(rowID);
						} else {
							if(poke.getMimetype()!=null){
								if(poke.getMimetype().equalsIgnoreCase(MimeType.TEXT_STICKER)){
									action.sendJSON(rowID);
								} else {
									action.sendPoke(rowID);
								}
							} else {
								action.sendPoke(rowID);
							}
						}
					}
				}
				if(cursor.getInt(cursor.getColumnIndex(Message.FIELD_TYPE)) == Message.MESSAGE_TYPE_MLSTATUS) {
					Logger.d(THIS_FILE, "retry sending status : " + rowID);
					if(cd.isConnectingToInternet()){
						message.updateMessageStatus(String.valueOf(rowID), 1);
						Kast kast = new Kast(cursor.getString(cursor.getColumnIndex(Message.FIELD_BODY)));
						if(kast.getDestruct()!=null){
							action.sendJSON(rowID);
						} else {
							if(kast.getMimetype()!=null){
								if(kast.getMimetype().equalsIgnoreCase(MimeType.TEXT_STICKER)){
									action.sendJSON(rowID);
								} else {
									action.sendStatuswithId(rowID);
								}
							} else {
								action.sendStatuswithId(rowID);
							}
						}
					}
				}
			}			
		} finally {
			// The cursor is closed even when a send call throws.
			if(cursor != null)
				cursor.close();
		}
		Logger.d(THIS_FILE, "complete new thread to retry send pending messages");
	}
	
	public void updateMessageStatus(String id, int status) {
		// The boolean result from the database is only logged, not returned.
		boolean result = MainApplication.database.updateMessageStatus(id, status);
		Logger.d("Comment", "Update status result "+result);
	}
}
