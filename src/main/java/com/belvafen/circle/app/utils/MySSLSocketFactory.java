package com.belvafen.circle.app.utils;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * HTTPS socket factory for AQuery (AjaxCallback.setSSF): server certificates are checked against
 * the given trust store and host names are verified. Only the KeyStore constructor is used, the one
 * that Android's own copy of the Apache classes and Apache HttpClient 4.5 both have.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
	}
}
