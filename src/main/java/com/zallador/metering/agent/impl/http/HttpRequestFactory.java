package com.zallador.metering.agent.impl.http;

import com.zallador.metering.agent.impl.util.StringUtils;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * A factory for the creation of HttpRequest instances.
 */
public final class HttpRequestFactory {

	public static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	public static final String SAG_CLIENT_HEADER = "X-SAG-Client";
	public static final String SAG_LICENSE_KEY_HEADER = "X-SAG-License-Key";
	public static final String SAG_INTEGRAL_HEADER = "X-SAG-Integral";
	public static final String SAG_CHECKSUM_HEADER = "X-SAG-Checksum";

	public static final String GZIP_ENCODING = "gzip";

	public static final String DELETE_METHOD = "DELETE";
	public static final String GET_METHOD = "GET";
	public static final String OPTIONS_METHOD = "OPTIONS";
	public static final String POST_METHOD = "POST";
	public static final String PUT_METHOD = "PUT";

	/**
	 * Compared with URL.getProtocol(), which is lower case.
	 */
	public static final String HTTP_PROTOCOL = "http";
	public static final String HTTPS_PROTOCOL = "https";

	private static final String EXCEPTION_MESSAGE = "URL request can not be null or empty";
	/**
	 * Used by the one-argument constructor, which also passes 0 for both timeouts straight to each
	 * request.
	 */
	private static final int DEFAULT_WRITE_CHUNCK_SIZE = 8192;

	private final SSLManager sslManager;
	private final Proxy proxy;
	private final int connectTimeout;
	private final int readTimeout;
	private final int writeChunkSize;

	/**
	 * Instantiates a new HttpRequest factory with default settings.
	 *
	 * @param sslManager the {@link SSLManager} instance
	 */
	public HttpRequestFactory(final SSLManager sslManager) {
		this(sslManager, Proxy.NO_PROXY, 0, 0, DEFAULT_WRITE_CHUNCK_SIZE);
	}

	/**
	 * Instantiates a new HttpRequest factory requests.
	 *
	 * @param sslManager       the {@link SSLManager} instance
	 * @param proxy            the {@link Proxy} to pass to HttpRequest instances or null
	 * @param connectTimeout   the HTTP connect timeout
	 * @param readTimeout      the HTTP read timeout
	 * @param writeChunkSize   the HTTP POST write chunk size in bytes.
	 */
	public HttpRequestFactory(final SSLManager sslManager, final Proxy proxy, final int connectTimeout,
							  final int readTimeout, final int writeChunkSize) {
		// Values are not checked here. A negative timeout or a non-positive chunk size instead
		// makes every request() call throw IllegalArgumentException.
		this.sslManager = sslManager;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.writeChunkSize = writeChunkSize;
		// A null proxy becomes NO_PROXY because HttpRequest.withProxy rejects null.
		this.proxy = proxy != null ? proxy : Proxy.NO_PROXY;
	}

	/**
	 * Creates a GET request.
	 *
	 * @param url the url to GET
	 * @return the {@link HttpRequest} instance
	 * @throws MalformedURLException on invalid URL
	 */
	public HttpRequest get(String url) throws MalformedURLException {
		// Null or empty text is rejected before parsing. Other malformed text, such as an unknown
		// protocol, fails in the URL constructor with MalformedURLException. The other String
		// overloads behave the same way.
		StringUtils.assertNotNullOrEmpty(url, EXCEPTION_MESSAGE);
		return get(new URL(url));
	}

	/**
	 * Creates a GET request.
	 *
	 * @param url the url to GET
	 * @return the {@link HttpRequest} instance
	 */
	public HttpRequest get(URL url) {
		return request(GET_METHOD, url);

	}

	/**
	 * Creates a PUT request.
	 *
	 * @param url the url to PUT
	 * @return the {@link HttpRequest} instance
	 * @throws MalformedURLException on invalid URL
	 */
	public HttpRequest put(String url) throws MalformedURLException {
		StringUtils.assertNotNullOrEmpty(url, EXCEPTION_MESSAGE);
		return put(new URL(url));
	}

	/**
	 * Creates a PUT request.
	 *
	 * @param url the url to PUT
	 * @return the {@link HttpRequest} instance
	 */
	public HttpRequest put(URL url) {
		return request(PUT_METHOD, url);
	}

	/**
	 * Creates a POST request.
	 *
	 * @param url the url to POST
	 * @return the {@link HttpRequest} instance
	 * @throws MalformedURLException on invalid URL
	 */
	public HttpRequest post(String url) throws MalformedURLException {
		StringUtils.assertNotNullOrEmpty(url, EXCEPTION_MESSAGE);
		return post(new URL(url));
	}

	/**
	 * Creates a POST request.
	 *
	 * @param url the url to POST
	 * @return the {@link HttpRequest} instance
	 */
	public HttpRequest post(URL url) {
		return request(POST_METHOD, url);
	}

	/**
	 * Creates a DELETE request.
	 *
	 * @param url the url to DELETE
	 * @return the {@link HttpRequest} instance
	 * @throws MalformedURLException on invalid URL
	 */
	public HttpRequest delete(String url) throws MalformedURLException {
		StringUtils.assertNotNullOrEmpty(url, EXCEPTION_MESSAGE);
		return delete(new URL(url));
	}

	/**
	 * Creates a DELETE request.
	 *
	 * @param url the url to DELETE
	 * @return the {@link HttpRequest} instance
	 */
	public HttpRequest delete(URL url) {
		return request(DELETE_METHOD, url);
	}

	/**
	 * Creates an OPTIONS request.
	 *
	 * @param url the url to OPTIONS
	 * @return the {@link HttpRequest} instance
	 * @throws MalformedURLException on invalid URL
	 */
	public HttpRequest options(String url) throws MalformedURLException {
		StringUtils.assertNotNullOrEmpty(url, EXCEPTION_MESSAGE);
		return options(new URL(url));
	}

	/**
	 * Creates an OPTIONS request.
	 *
	 * @param url the url to OPTIONS
	 * @return the {@link HttpRequest} instance
	 */
	public HttpRequest options(URL url) {
		return request(OPTIONS_METHOD, url);
	}

	/**
	 * Every request gets the factory's timeouts, chunk size and proxy. Callers can still override
	 * them on the returned builder before execute.
	 */
	private HttpRequest request(String method, URL url) {
		HttpRequest request = new HttpRequest(method, url)
			.withConnectTimeout(this.connectTimeout)
			.withReadTimeout(this.readTimeout)
			.withWriteChunkSize(this.writeChunkSize)
			.withProxy(this.proxy);
		// getSslSocketFactory reads all trust stores again on each call, so every request pays
		// that cost. If it returns null, the request keeps the JVM default socket factory, just as
		// it does without an SSLManager.
		if (this.sslManager != null) {
			request = request.withSSL(this.sslManager.getSslSocketFactory(), this.sslManager.getHostnameVerifier());
		}
		return request;
	}
}
