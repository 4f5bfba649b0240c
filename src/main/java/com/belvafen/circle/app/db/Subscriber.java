/*
 * Holds one subscriber's profile fields and turns a nickname into picture URLs, using the
 * thumb_url and image_url values of a WebURLApi built from the given Context. The icon and image
 * getters return a stored value when one is set and otherwise fall back to a URL; the thumb getter
 * always builds one.
 */
package com.belvafen.circle.app.db;

import android.content.Context;

import com.belvafen.circle.app.api.WebURLApi;

public class Subscriber{
	String usermode;
	String domain;
	Boolean admin;
	String relationship;
	String name;
	String nickname;
	String msisdn;
	String icon;
	String thumb;
	String image;
	String mlstatus;
	String mltimestamp;
	String status_id;
	private Context context;
	private WebURLApi WebURL;
	
	public Subscriber(Context c){
		this.context = c;
		// Each Subscriber creates its own WebURLApi from the passed Context.
		WebURL = new WebURLApi(context);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getIcon() {
		// With icon null and nickname "Rafi", the result is thumb_url followed by "Rafi"; if
		// nickname is also null, the result is thumb_url followed by "null".
		return icon == null ? WebURL.thumb_url+nickname : icon;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getThumb() {
		// Lowercases the nickname, so "Rafi" gives thumb_url plus "rafi", and a null nickname
		// throws NullPointerException.
		return WebURL.thumb_url+nickname.toLowerCase();
	}
	
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getImage() {
		return image == null ? WebURL.image_url+nickname : image; 
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public String getMlstatus() {
		return mlstatus;
	}

	public void setMlstatus(String mlstatus) {
		this.mlstatus = mlstatus;
	}

	public String getMltimestamp() {
		return mltimestamp;
	}

	public void setMltimestamp(String mltimestamp) {
		this.mltimestamp = mltimestamp;
	}

	public String getUsermode() {
		return usermode;
	}
	
	public void setUsermode(String usermode) {
		this.usermode = usermode;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public Boolean getAdmin() {
		return admin;
	}

	public void setAdmin(Boolean admin) {
		this.admin = admin;
	}

	public String getStatus_id() {
		return status_id;
	}
	
	public void setStatus_id(String status_id) {
		this.status_id = status_id;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}
}
