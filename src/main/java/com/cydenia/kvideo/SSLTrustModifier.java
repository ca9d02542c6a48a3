package com.cydenia.kvideo;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets a connection to the camera accept its self-signed certificate: any certificate and any
 * host name are accepted. Plain http connections are left as they are.
 */
public class SSLTrustModifier
{
	public static void relaxHostChecking(HttpURLConnection c) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		if (c instanceof HttpsURLConnection)
		{
			HttpsURLConnection https = (HttpsURLConnection) c;

			https.setSSLSocketFactory(trustAllContext().getSocketFactory());
			https.setHostnameVerifier(new HostnameVerifier()
			{
				@Override
				public boolean verify(String hostname, SSLSession session)
				{
					return true;
				}
			});
		}
	}

	/** A TLS context that trusts any certificate. */
	static SSLContext trustAllContext() throws KeyManagementException, NoSuchAlgorithmException
	{
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager()
		{
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustAll, null);
		return context;
	}
}
