package com.belvafen.circle.app.utils;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS socket factory for AQuery (AjaxCallback.setSSF). Server certificates are checked against
 * the given trust store when it holds any certificate, otherwise against the system's trusted
 * CAs; host names are verified.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(createContext(truststore), BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	private static SSLContext createContext(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(truststore != null && truststore.size() > 0 ? truststore : null);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}
}
