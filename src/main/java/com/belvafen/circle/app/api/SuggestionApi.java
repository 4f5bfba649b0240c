/*
 * Builds nickname suggestions in two stages for one typed nickname. suggest first merges nicknames
 * from recent-message rows and followed users in the local database, wraps them as FollowDetails
 * and hands them to the listener at once. It then starts a background server search whose filtered
 * results reach the same listener later, in a second onSuggestionComplete call. setListener must
 * be called before suggest, since suggest calls the listener directly. Only one server search is
 * kept at a time, and a new suggest call cancels and replaces the previous one.
 */
package com.belvafen.circle.app.api;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.Encrypt.MCrypt;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.db.Subscriber;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionApi {
	private Context context;
	private static final String THIS_FILE = "Suggestion";
	private ArrayList<Subscriber> subscribers;
	private SuggestionListener suggestionListener;
	/**
	 * Reused across calls and cleared at the start of each suggest, so a list obtained earlier
	 * through getSuggestList changes on the next search.
	 */
	public ArrayList<FollowDetails> suggestList;
	/**
	 * Holds the latest server search; an AsyncTask can run only once, so suggest replaces it
	 * whenever it is no longer PENDING.
	 */
	private SearchNickNamefromServer searchNickNamefromServer;
	private ArrayList<String> followingNicknames;
	private ArrayList<String> recentOnlyNicknames;
	private ArrayList<String> recentNicknames;
	private ArrayList<String> seenNicknames;
	private ArrayList<String> diff;
	private WebURLApi WebURL;
	
	public SuggestionApi(Context context){
		this.context=context;
		suggestList = new ArrayList<FollowDetails>();
		searchNickNamefromServer = new SearchNickNamefromServer();
		
         WebURL = new WebURLApi(context);
	}
	public void setListener(SuggestionListener suggestionListener){
		this.suggestionListener=suggestionListener;
	}
	
	public ArrayList<FollowDetails> getSuggestList(){
		return suggestList;
	}
	
	/**
	 * Local results are delivered synchronously before the server request is even queued, so the
	 * listener sees local suggestions first and server results afterwards.
	 */
	public void suggest(String nickname){
		suggestList.clear();
		
		ArrayList<Subscriber> subs = suggest_nickname(nickname);
		
		for(int i=0;i<subs.size();i++){
			Subscriber s=subs.get(i);
			// Entries whose nickname is "MANY", in any letter case, are left out of the
			// suggestions.
			if(!s.getNickname().equalsIgnoreCase("MANY")){
				FollowDetails fd=new FollowDetails();
				fd.setName(s.getNickname());
				fd.setDesc(s.getMlstatus());
				fd.setTime(s.getMltimestamp());
				fd.setSub(s.getMsisdn());
				fd.setStatus_id(s.getStatus_id());
				fd.setIcon(s.getThumb());
				suggestList.add(fd);
			}
		}
		
		// When nothing local matches, including an empty nickname, the list still gets a single
		// entry holding the typed nickname with null description, time, subscriber, status and
		// icon.
		if(suggestList.size() == 0){
			FollowDetails fd=new FollowDetails();
			fd.setName(nickname);
			fd.setDesc(null);
			fd.setTime(null);
			fd.setSub(null);
			fd.setStatus_id(null);
			fd.setIcon(null);
			suggestList.add(fd);
		}
		
		suggestionListener.onSuggestionComplete(suggestList);

		// Executing an AsyncTask that is running or finished throws IllegalStateException, so only
		// a fresh PENDING task is executed directly.
		if(searchNickNamefromServer.getStatus() == AsyncTask.Status.PENDING){
			if(suggestionListener != null){
				searchNickNamefromServer.setListener(suggestionListener);
			}
			searchNickNamefromServer.execute(nickname);
		}else{
			// Cancelling the old task makes its late response fail the isCancelled check in the
			// callback, so only the newest search can report.
			searchNickNamefromServer.cancel(true);
			searchNickNamefromServer = new SearchNickNamefromServer();
			if(suggestionListener != null){
				searchNickNamefromServer.setListener(suggestionListener);
			}
			searchNickNamefromServer.execute(nickname);
		}
			
	}
	
	/**
	 * Returns nicknames only: followed users matching the input come first, then recent nicknames
	 * that are not already followed. An empty input returns an empty list without touching the
	 * database. All five working lists are recreated on each call.
	 */
	public ArrayList<Subscriber> suggest_nickname(String nickname) {
		subscribers = new ArrayList<Subscriber>();
					recentNicknames = new ArrayList<String>();
					followingNicknames = new ArrayList<String>();
					recentOnlyNicknames = new ArrayList<String>();
					seenNicknames = new ArrayList<String>();
					if (!nickname.equalsIgnoreCase("")) {
						Cursor s = MainApplication.database.getRecent(nickname);

	                    Logger.d("Suggest Nickname Recent ", nickname + " " + s.getCount());
	                    try {
	                        if (s.getCount() > 0) {
	                            s.moveToFirst();
	                            while (!s.isAfterLast()) {
	                                Subscriber sub = new Subscriber(context);
	                                // The message_ordering column supplies the nickname here,
	                                // lowercased so it can be compared with the lowercased
	                                // following list.
	                                sub.setNickname(s.getString(s.getColumnIndex("message_ordering")).toLowerCase());
	                                sub.setThumb(WebURL.thumb_url  + s.getString(s.getColumnIndex("message_ordering")).toLowerCase());

	                                subscribers.add(sub);
	                                recentNicknames.add(s.getString(s.getColumnIndex("message_ordering")).toLowerCase());
	                                s.moveToNext();
	                            }
	                        }
	                    } finally {
	                        if (s != null) {
	                            s.close();
	                        }
	                    }
	                    
	                    Cursor c = MainApplication.database.getSomefollowing(nickname);
	                    
	                    Logger.d("Suggest Nickname Fren ", nickname + " " + c.getCount());
	                    try {
	                        if (c.getCount() > 0) {
	                            c.moveToFirst();
	                            while (!c.isAfterLast()) {
	                                Subscriber sub = new Subscriber(context);
	                                sub.setNickname(c.getString(c.getColumnIndex(Follower.USER_NICKNAME)).toLowerCase());
	                                sub.setMlstatus(c.getString(c.getColumnIndex(Follower.USER_MLSTATUS)));
	                                sub.setMltimestamp(c.getString(c.getColumnIndex(Follower.USER_MLSTATUS_TIME)));
	                                sub.setMsisdn(c.getString(c.getColumnIndex(Follower.USER_MSISDN)));
	                                sub.setStatus_id(c.getString(c.getColumnIndex(Follower.USER_STATUSID)));
	                                sub.setThumb(c.getString(c.getColumnIndex(Follower.USER_THUMB)));

	                                subscribers.add(sub);
	                                // Only the lowercased nickname lists carry forward; the
	                                // Subscriber objects built in this loop are emptied out just
	                                // below and rebuilt from the merged names.
	                                followingNicknames.add(c.getString(c.getColumnIndex(Follower.USER_NICKNAME)).toLowerCase());
	                                c.moveToNext();
	                            }
	                        }
	                        subscribers.clear();


	                    } finally {
	                        if (c != null) {
	                            c.close();
	                        }
	                    }
	                    
	                    // Both names point to the same list object, so the removeAll below also
	                    // changes recentNicknames.
	                    recentOnlyNicknames = recentNicknames; // start from the recent nicknames
	                    
	                    recentOnlyNicknames.removeAll(followingNicknames); // remove nicknames already in the following list
	                    followingNicknames.addAll(recentOnlyNicknames);  // join both lists
	                
	                    subscribers.clear();
	                    
	                    Logger.d(THIS_FILE, followingNicknames.toString());
	                    
	                    // Rebuilds the result from the merged names; for example, recent [ann,
	                    // bob] and following [bob, cal] give bob, cal, ann, each Subscriber
	                    // carrying only its nickname.
	                    for(int i=0;i<followingNicknames.size();i++){
	                    	Subscriber sub = new Subscriber(context);
	                    	sub.setNickname(followingNicknames.get(i).toString());
	                    	subscribers.add(sub); // final result
	                    }
	                    
	                    
					} else {
						subscribers.clear();
					}
		
		return subscribers;
	}
	
	public interface SuggestionListener {
		public void onSuggestionComplete(ArrayList<FollowDetails> suggestionInfo);
	}

	
	/**
	 * Sends the search request from doInBackground and handles the reply in an AQuery callback,
	 * which parses it and calls its own listener copy.
	 */
	private class SearchNickNamefromServer extends AsyncTask<String, Void, Boolean>{

		AQuery aq; 
		JSONArray resultsArray = null;
		JSONObject resultObject = null;
		JSONObject json_data = null;
		AjaxStatus status;
		/**
		 * Recreated in each doInBackground and cleared again before each parsed response is
		 * filled.
		 */
		ArrayList<FollowDetails> details ;
		/**
		 * Set by suggest before execute; processSearchList calls it without a null check.
		 */
		SuggestionListener suggestionListener;
		
		public void setListener (SuggestionListener suggestionListener){
			this.suggestionListener = suggestionListener;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			aq = new AQuery(MainApplication.applicationContext);
			details = new ArrayList<FollowDetails>();
			Map<String,Object> map = new HashMap<String, Object>();
			
			// reload account
			MainApplication.reloadAccount();
			map.put("op", "searchNickname");
			map.put("lkey", MainApplication.account.getLKey());
			map.put("nickname", params[0]);
			map.put("display", "3");
			
			// The ajax call is asynchronous, so doInBackground returns true before any response
			// arrives; a callback arriving after this task was cancelled is ignored.
			aq.ajax( WebURL.webapi, map, JSONObject.class, new AjaxCallback<JSONObject>(){
					@Override
					public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
						
						// Responses that are not HTTP 200, or that belong to a cancelled search,
						// are dropped without calling the listener.
						if (status.getCode() == HttpURLConnection.HTTP_OK && !SearchNickNamefromServer.this.isCancelled()) {
							processSearchList(jsonObject);
						}
						
					}
				}.header("x-app-key","YOUR_APP_KEY").header("x-api-key",new PreferencesWrapper(context).getApiKey())
			);
			
			
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
		}
		
		/**
		 * Only a positive rcode is processed; each element of data.results becomes a
		 * FollowDetails, and entries whose status_id equals "0" are dropped. For example, two
		 * results with status_id "5" and "0" deliver just the first. The listener is called even
		 * when every entry was dropped, but any exception stops processing before it is called.
		 */
		private void processSearchList(JSONObject jObj) {
			int rcode;
			try {
				rcode = Integer.valueOf(jObj.get("rcode").toString());
				if(rcode > 0){
					JSONObject jObj2;
					jObj2 = (JSONObject) jObj.get("data");
					Logger.d(THIS_FILE, "Process Search List JSON Data : "+jObj2.toString());
					
					if(jObj2!=null){
						JSONArray arrays = null;
						arrays = jObj2.getJSONArray("results");
						details.clear();
						for(int h=0;h<arrays.length();h++){
			            	
							JSONObject jsonObj = arrays.getJSONObject(h);
			                FollowDetails fd = new FollowDetails();
			                fd.setName(jsonObj.getString("nickname"));
			                fd.setDesc(jsonObj.getString("mlstatus"));
			                fd.setTime(jsonObj.getString("timestamp"));
			                String decodeMsisdn = jsonObj.getString("msisdn");
			                MCrypt mcrypt = new MCrypt();
			                // Only the length of the decrypted value is logged; the listener still
			                // receives the msisdn as sent by the server.
			                byte[] obj = mcrypt.decrypt(decodeMsisdn);
			                String decryptMSISDN = MCrypt.bytesToHex(obj);;
			                Log.d("Suggestion", "msisdn length " + decryptMSISDN.length());
			                fd.setSub(jsonObj.getString("msisdn"));
			                fd.setStatus_id(jsonObj.getString("status_id"));
			                // The server nickname is appended to the thumbnail URL as sent, while
			                // local thumbnails use the lowercased nickname.
			                fd.setIcon(WebURL.thumb_url + jsonObj.getString("nickname"));
			                if(!jsonObj.getString("status_id").equalsIgnoreCase("0")){
			                	details.add(fd);
			                }
						}
						
						suggestionListener.onSuggestionComplete(details);
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
	}
}
