/*
 * Starts a one-time sticker package sync when constructed: it loads the account profile, and if
 * preferences show no earlier sync it runs ContentApi.SyncPackages with itself as listener. When
 * ContentApi reports completion through setHasAlreadySyncStickers, the flag is saved so later
 * constructions skip the sync. The other listener callbacks do nothing.
 */
package com.belvafen.circle.app.api;

import android.content.Context;

import com.androidquery.AQuery;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

public class SyncApi implements ContentApi.ContentApiListener{

	private static final String THIS_FILE = "SYNC API";
	private Account account;
	private Context context;
	private AQuery aq;
	private PreferencesWrapper prefs;
	/**
	 * Constructor
	 */
	public SyncApi(Context context) {
		this.context=context;
		account=new Account();
		account.LoadProfileFromDB(context);
		prefs = new PreferencesWrapper(context);
		prefs.getOperator().equalsIgnoreCase("celcom");
		if(!prefs.hasAlreadySyncsStickers()){
			Logger.d(THIS_FILE, "Sync Package Begin");
			new ContentApi(SyncApi.this,context).SyncPackages();
		}
	}

	@Override
	public void removePackageCompleted() {
		
		
	}

	@Override
	public void downloadComplete(String message, String result) {
		
	}

	/**
	 * Persisting this flag is what stops the constructor from starting the package sync again.
	 */
	@Override
	public void setHasAlreadySyncStickers() {
		Logger.d(THIS_FILE, "Has already Sync Sticker");
		prefs.setHasAlreadySyncStickers();
	}

}
