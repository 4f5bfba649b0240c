/*
 * Represents a points transfer message, built from JSON or from a split text line. Each
 * constructor sets the sender and a readable body and immediately posts a notification through
 * ResponseApi, and the message can then be saved with the share message type.
 */
package com.belvafen.circle.app.db;

import android.text.SpannableStringBuilder;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ResponseApi;
import com.belvafen.circle.app.api.SmileyParser;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Utilities;

import org.json.JSONException;

public class Transfer extends JSONMessage  {

	private static String THIS_FILE = "Transfer"; 
	private String amount;
	private String balance;

	public Transfer(String id, String from, String to, String timestamp, String body) {
		super(id, from, to, timestamp, body, "text");

		
	}

	public Transfer(String json) {
		super(json);

		try {
			// amount_key and balanace_key come from the parent; a missing or null key leaves that
			// field null.
			if( !getJson().isNull(amount_key)){
				setAmount(getJson().getString(amount_key));
			}
			if( !getJson().isNull(balanace_key)){
				setBalance(getJson().getString(balanace_key));
			}
			
			// The body is the localized share_received_notification text, filled in order with the
			// amount, the localized point label and the sender.
			setBody(LocaleController.formatString("share_received_notification", R.string.share_received_notification,getAmount(),LocaleController.getString("point_label", R.string.point_label),getFrom()));
			
			ResponseApi responseApi = new ResponseApi(MainApplication.applicationContext);
			SpannableStringBuilder buf=new SpannableStringBuilder();
			responseApi.buf = buf;
			// Posting happens during construction, so parsing a Transfer by itself shows a
			// notification; the line-based constructor uses the same id 114.
			responseApi.setNotification(R.drawable.ic_launcher, getFrom(),getBody(),114,new String[]{getFrom(),(getBody())});


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	

	public long insertTransfertoDB(){
		return super.insertintoDB(Message.MESSAGE_TYPE_SHARE);
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}


	public Transfer(String[] splitLine, String from) {

		SmileyParser.init(MainApplication.applicationContext);
		SmileyParser parser = SmileyParser.getInstance();

		SpannableStringBuilder buf=new SpannableStringBuilder();

		// Needs at least seven tokens; the sender is token 6 with its last character removed, so
		// "Ann:" becomes "Ann".
		setFrom(splitLine[6].substring(0, splitLine[6].length()-1));
		// The body comes from Utilities.parseString starting at token 2, trimmed, with smiley
		// spans removed by the SmileyParser initialised just above.
		buf.append(parser.removeSmileySpans(Utilities.parseString(splitLine, 2).trim()));
		setBody(buf.toString());
		
		
		ResponseApi responseApi = new ResponseApi(MainApplication.applicationContext);
		responseApi.buf = buf;
		responseApi.setNotification(R.drawable.ic_launcher, getFrom(),getBody(),114,splitLine);
	}
	
}
