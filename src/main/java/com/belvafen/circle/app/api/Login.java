/*
 * Holds four int constants, 0 to 3, named for registration steps. The constructor does nothing.
 */
package com.belvafen.circle.app.api;

public class Login {
	
	public static final int JUST_STARTED=0;
	public static final int VERIFY_MSISDN=1;
	public static final int ENTER_PROFILE=2;
	public static final int REGISTER=3;
	
	public Login(){
		
	}
}
