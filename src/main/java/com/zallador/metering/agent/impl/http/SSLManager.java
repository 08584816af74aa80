/*
 * Builds the TLS socket factory and hostname verifier that HttpRequestFactory attaches to each
 * request it creates. getSslSocketFactory gathers trust managers in order: the user-configured
 * store (or the embedded classpath store when the user store is absent or unusable), then a store
 * under the configured root folder, then the javax.net.ssl.trustStore store if set, and finally
 * the runtime default store. It copies every accepted issuer from those managers into one
 * in-memory key store and builds a TLSv1.2 context from it. A store that is missing or fails to
 * load adds nothing. Any failure in the final step yields null, and HttpRequest then leaves the
 * connection's TLS settings at their defaults.
 */
package com.zallador.metering.agent.impl.http;

import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A manager for SSL Sockets.
 */
public final class SSLManager {
	private static final Logger LOG = new Logger(SSLManager.class);
	public static final String EMBEDDED_TRUST_STORE = "/agentTruststore.jks";
	private static final String ZALLADOR_JRE_HOSTED_STORE = "jvm/jvm/jre/lib/security/cacerts";

	private final Configuration config;

	public SSLManager(Configuration config) {
		this.config = config;
	}

	/**
	 * Returns an SSLSocketFactory trusting the certificates of the configured, embedded and runtime stores.
	 *
	 * @return the SSLSocketFactory or null if it could not be created
	 */
	public SSLSocketFactory getSslSocketFactory() {
		List<TrustManager> trustManagers = new ArrayList<>();

		Path userProvidedTruststore = config.getUserProvidedTrustStore();
		// The user store is used only when it is a regular file and its password is non-null;
		// otherwise the embedded store replaces it rather than being added beside it.
		if (userProvidedTruststore == null ||
			!canLoadKeyStore(userProvidedTruststore, config.getUserProvidedTrustStorePassword())) {
			URL embeddedTruststore = this.getClass().getResource(EMBEDDED_TRUST_STORE);
			// The embedded store is loaded with an empty password
			char[] embeddedTruststorePass = new char[0];
			trustManagers.addAll(getTrustManagers(embeddedTruststore, embeddedTruststorePass));
		} else {
			trustManagers.addAll(getTrustManagers(userProvidedTruststore, config.getUserProvidedTrustStorePassword()));
		}

		// The path is resolved against the configured root folder; if no regular file exists
		// there, canLoadKeyStore makes this step contribute an empty list.
		Path sagJreTruststore = config.getSagRootFolder().resolve(ZALLADOR_JRE_HOSTED_STORE);
		// Default standard password for store distributed with the JRE
		char[] sagJreTruststorePass = {'c', 'h', 'a', 'n', 'g', 'e', 'i', 't'};
		LOG.debug("Try load store distributed with the JRE: " + sagJreTruststore);
		trustManagers.addAll(getTrustManagers(sagJreTruststore, sagJreTruststorePass));

		Path jreDefaultTruststore = config.getJavaDefaultTrustStore();
		if (jreDefaultTruststore != null) {
			LOG.debug("Try load store configured with javax.net.ssl.trustStore: " + jreDefaultTruststore);
			trustManagers.addAll(getTrustManagers(jreDefaultTruststore, config.getJavaDefaultTrustStorePassword()));
		}

		LOG.debug("Try to load default runtime store");
		// Passing a null key store makes the trust manager factory fall back to the runtime's own
		// default trust store.
		trustManagers.addAll(getTrustManagers((KeyStore) null));

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty store into which all collected issuers
			// are merged.
			trustStore.load(null, null);
			for (TrustManager tm : trustManagers) {
				if (tm instanceof X509TrustManager) {
					for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
						// Entries are keyed by subject name, so a certificate whose subject
						// matches an earlier one overwrites it, and the store loaded later in the
						// order wins.
						trustStore.setCertificateEntry(ca.getSubjectDN().getName(), ca);
					}
				}
			}

			TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmFactory.init(trustStore);

			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			// Only trust material is set; null key managers mean no client certificate is offered,
			// and null randomness selects the default source.
			sslContext.init(null, tmFactory.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			LOG.warn("There was an issue getting the SSL socket factory", e);
			return null;
		}
	}

	/**
	 * Returns the HostNameVerifier.
	 *
	 * @return the HostNameVerifier
	 */
	public HostnameVerifier getHostnameVerifier() {
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

	/**
	 * Only checks that the path names a regular file and that a password is present; the store is
	 * not opened or parsed here.
	 */
	private static boolean canLoadKeyStore(Path keyStore, char[] keyStorePass) {
		return keyStore != null && Files.isRegularFile(keyStore) && keyStorePass != null;
	}

	private static List<TrustManager> getTrustManagers(Path keyStoreFile, char[] keyStorePass) {
		try {
			// Converting the path to a URL lets file stores share the same loader as the embedded
			// classpath resource.
			return canLoadKeyStore(keyStoreFile, keyStorePass) ? getTrustManagers(keyStoreFile.toUri().toURL(), keyStorePass) : Collections.emptyList();
		} catch (MalformedURLException e) {
			LOG.debug("Unexpected file path error", e);
			return Collections.emptyList();
		}
	}

	private static List<TrustManager> getTrustManagers(URL keyStoreFile, char[] keyStorePass) {
		try (InputStream keyStoreIn = keyStoreFile.openStream()) {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(keyStoreIn, keyStorePass);
			return getTrustManagers(keyStore);
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			LOG.debug("Loading of keystore failed: " + keyStoreFile, e);
			return Collections.emptyList();
		} finally {
			// Runs whether loading succeeded or failed and zeroes the caller's password array, so
			// that array holds only zeros afterwards.
			Arrays.fill(keyStorePass, (char) 0);
		}
	}

	private static List<TrustManager> getTrustManagers(KeyStore keyStore) {
		try {
			TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmFactory.init(keyStore);
			List<TrustManager> tmList = Arrays.asList(tmFactory.getTrustManagers());
			LOG.debug("Obtained " + tmList.size() + " trust store managers from " + keyStore);
			return tmList;
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			LOG.debug("Initialization of " + TrustManagerFactory.class + " failed", e);
			return Collections.emptyList();
		}
	}
}
