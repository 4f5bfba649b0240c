/*
 * Builds a poke message, either through JSONMessage's constructors or by parsing a text line, and
 * saves it through insertintoDB with the poke message type.
 */
package com.belvafen.circle.app.db;

import android.util.Log;

import com.belvafen.circle.app.utils.Logger;

public class Poke extends JSONMessage{
	private static String THIS_FILE = "Poke"; 
	public Poke(String id, String from, String to, String timestamp, String body) {
		super(id, from, to, timestamp, body, "text");
	}
	
	public Poke(String json ){
		super(json);
	}
	
	// Parses a "sender: body" line; a line ending in "." carries only the sender
	public Poke(String line,String fromServer ){
		try{			
			String smsBody = "";
			// A line ending in a dot, such as "Ann.", gives from "Ann" and an empty body.
			if(line.substring(line.length() -1).equalsIgnoreCase(".") ){
				String fromNumber = line.substring(0, line.length() -1).trim();
				setFrom(fromNumber);	
				
			} else{
				// For "Ann: hi there" the body is everything after the first colon, "hi there"; a
				// line with neither a colon nor a final dot throws, and the catch leaves from, to
				// and body unset.
				String[] fromName = line.split(":");
				
				smsBody = line.substring(fromName[0].length() +1).trim();
				Logger.d(THIS_FILE, fromName[0] + " Inan");
				Logger.d(THIS_FILE, smsBody + " ");
				String from = fromName[0];
				from = from.substring(from.length()-1,from.length()).equalsIgnoreCase(".") ?  from.substring(0,fromName[0].length()-1).trim() : from ; 
				setFrom(from);
			}
			
			setTo("SELF");
			setBody(smsBody);
					
		}catch(Exception e){
			Log.d(THIS_FILE, e.getMessage());
		}

	}
	
	public long insertPoketoDB(){
		return super.insertintoDB(Message.MESSAGE_TYPE_POKE);
	}
}
