package com.callavik.web.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager and host name verifier that MBSUserGroupService installs: the trust manager
 * checks a certificate as the Java runtime's default one does, and the verifier accepts no host
 * name that the certificate does not name.
 */
public class SSLUtilities {

	public static class FakeX509TrustManager implements X509TrustManager {
		private final X509TrustManager standard;

		public FakeX509TrustManager() {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				standard = (X509TrustManager) factory.getTrustManagers()[0];
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			standard.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			standard.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return standard.getAcceptedIssuers();
		}
	}

	public static class FakeHostnameVerifier implements HostnameVerifier {
		/** HttpsURLConnection asks only when the certificate does not name the host. */
		public boolean verify(String hostname, SSLSession session) {
			return false;
		}
	}
}
