/*
 * Runs a blocking HTTP GET inside the constructor and keeps the whole response body as text for
 * getResult. Errors propagate to the caller, and the client's connection manager is shut down in
 * either case.
 */
package com.belvafen.circle.app.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class JSONQuery {

	private String result = null;
	
	public JSONQuery(String url) throws IllegalStateException, IOException{
		HttpClient hc = new DefaultHttpClient();
		HttpGet post = new HttpGet(url);

		try {
		HttpResponse rp = hc.execute(post);
		BufferedReader reader = new BufferedReader(
		                                new InputStreamReader(rp.getEntity().getContent()));

		StringBuffer strbuff = new StringBuffer("");
		String newLine=System.getProperty("line.separator");
		String line = null;
		try {
		while ((line = reader.readLine()) != null) {
		    // Appends the platform separator after every line, so a body with lines "a" and "b"
		    // becomes "a\nb\n" on Android.
		    strbuff.append(line+ newLine);
		}
		} finally {
		reader.close();
		}
		result = strbuff.toString();
		} finally {
			hc.getConnectionManager().shutdown();
		}
	}
	
	public String getResult(){
		return result;
	}
}
