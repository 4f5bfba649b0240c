/*
 * Adds nothing to Subscriber; both constructors defer to it.
 */
package com.belvafen.circle.app.api;

public class FollowApi extends Subscriber {

	public FollowApi() {
		
	}
	
	public FollowApi(String data_wrapper) {
		super(data_wrapper);
		
	}

}
