/*
 * Builds SSL contexts and hostname verifiers for HTTPS connections. The trust manager in
 * trustAllCerts passes every check to the platform's default X509 trust manager, which is loaded
 * once when the class loads. Whatever fails there is rethrown as CertificateException.
 * allHostsValid defers to the platform hostname verifier, while localhostValid matches hostnames
 * against two loopback strings. getInstance builds contexts using this trust manager and no key
 * managers.
 */
package com.ih.app.btsdlsvc.rest;

import com.ih.app.btsdlsvc.util.LogDebug;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RelaxedSSLContext
{
	/**
	 * Stays null when no default algorithm or X509 manager is available.
	 */
	private static X509TrustManager origTrustmanager = defaultTrustManager();
	
	private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	
	private static X509TrustManager defaultTrustManager()
	{
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the system's default trusted certificates.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		}
		catch (GeneralSecurityException e) {
			LogDebug.logi("REST", e.toString());
		}
		return null;
	}
	
	public static TrustManager[] trustAllCerts = new TrustManager[]{
		new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				try {
					// Only CertificateException is caught and reworded here.
					origTrustmanager.checkClientTrusted(chain, authType);
				}
				catch (java.security.cert.CertificateException e) {
					throw new CertificateException("Certificate not valid or trusted.");
				}
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				try {
					if (chain != null)
					{
						LogDebug.logd("REST","Server certificate chain:");
						for (int ii = 0; ii < chain.length; ii++) {
						}
					}

					// the chain is checked against the platform's trusted certificates
					origTrustmanager.checkServerTrusted(chain, authType);
				}
				catch (Exception e) {
					// Every failure, including one from a missing default manager, becomes the
					// same CertificateException.
					throw new CertificateException("Certificate not valid or trusted.");
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// With no default manager, no issuers are reported.
				if (origTrustmanager != null)
					return origTrustmanager.getAcceptedIssuers();
				return new X509Certificate[0];
			}
		}
	};
	
	
	public static HostnameVerifier allHostsValid = new HostnameVerifier()
	{
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Empty hostnames are rejected before the platform check runs.
			return (hostname.length() > 0) && platformHostnameVerifier.verify(hostname, session);
		}
	};
	

	public static HostnameVerifier localhostValid = new HostnameVerifier()
	{
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return ("localhost".equals(hostname) || "127.0.0.1".equals(hostname));
		}
	};
	
	public static SSLContext getInstance() throws KeyManagementException, NoSuchAlgorithmException
	{
		// The no-argument form asks for the "SSL" protocol name.
		return getInstance("SSL");
	}
	
	public static SSLContext getInstance(String protocol) throws KeyManagementException, NoSuchAlgorithmException
	{
		SSLContext scontext = SSLContext.getInstance( protocol );
		// The null key managers mean no client certificate is offered.
		scontext.init(null, trustAllCerts, new SecureRandom());
		return scontext;
	}
}
