package com.zallador.metering.agent.impl.http;

import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * This is a basic implementation for HTTP requests that the agent needs.
 *
 * <p>It allows to configure request host and path, connect and read timeout, proxy, headers and content
 */
public class HttpRequest {

	/**
	 * Every connection setting, including headers and streaming mode, must be applied before
	 * getOutputStream or getResponseCode opens the connection, because HttpURLConnection rejects
	 * them after that.
	 */
	private static final Logger LOG = new Logger(HttpRequest.class);

	private final String method;
	private final URL url;
	private int connectTimeout;
	private int readTimeout;

	/**
	 * Stays 0 until withWriteChunkSize is called, and is only used when contentLen is not
	 * positive.
	 */
	private int writeChunkSize;

	private SSLSocketFactory sslFactory;
	private HostnameVerifier sslHostnameVerifier;
	private final Map<String, String> headers;
	private Proxy proxy;
	/**
	 * A positive value selects fixed-length streaming. Zero or negative selects chunked streaming.
	 */
	private long contentLen;
	private ContentProvider content;

	/**
	 * Constructor
	 *
	 * @param method The HTTP method
	 * @param url    The request URL
	 */
	protected HttpRequest(String method, URL url) {
		this.method = method;
		this.url = url;
		this.headers = new HashMap<>();
	}

	/**
	 * Set connection timeout for the request
	 *
	 * @param connectTimeout The connect timeout in of 0 if it should use the global timeout or a value in msec
	 * @return The builder instance
	 */
	public HttpRequest withConnectTimeout(int connectTimeout) {
		if (connectTimeout < 0) {
			throw new IllegalArgumentException("Connect timeout must be a non-negative number");
		}
		this.connectTimeout = connectTimeout;
		return this;
	}

	/**
	 * Set a read timeout for the request
	 *
	 * @param readTimeout The read timeout of 0 if it should use the global timeout or a value in msec
	 * @return The builder instance
	 */
	public HttpRequest withReadTimeout(int readTimeout) {
		if (readTimeout < 0) {
			throw new IllegalArgumentException("Read timeout must be a non-negative number");
		}
		this.readTimeout = readTimeout;
		return this;
	}

	/**
	 * The size of the chunk of streamed data between agent and the collector for an HTTP request
	 *
	 * @param writeChunkSize - the HTTP POST write chunk size in bytes.
	 * @return The builder instance
	 */
	public HttpRequest withWriteChunkSize(int writeChunkSize) {
		if (writeChunkSize <= 0) {
			throw new IllegalArgumentException("Write content chunk size must be a positive number");
		}
		this.writeChunkSize = writeChunkSize;
		return this;
	}

	/**
	 * Set SSL certificate verification
	 *
	 * @param ssl The {@link SSLSocketFactory} that should be used for verification
	 * @param hostnameVerifier The {@link HostnameVerifier} that should be used to validate the host name
	 * @return The builder instance
	 */
	public HttpRequest withSSL(SSLSocketFactory ssl, HostnameVerifier hostnameVerifier) {
		this.sslFactory = ssl;
		this.sslHostnameVerifier = hostnameVerifier;
		return this;
	}

	/**
	 * Set proxy
	 *
	 * @param proxy The {@link Proxy} to use, {@link Proxy#NO_PROXY} to not use any proxy
	 * @return The builder instance
	 */
	public HttpRequest withProxy(Proxy proxy) {
		if (proxy == null) {
			throw new IllegalArgumentException("Proxy can't be set to null, use Proxy.NO_PROXY if needed");
		}
		this.proxy = proxy;
		return this;
	}

	/**
	 * Set header on the request
	 *
	 * @param header The header name
	 * @param val    The header value
	 * @return The builder instance
	 */
	public HttpRequest withHeader(String header, String val) {
		if (StringUtils.isNullOrEmpty(header)) {
			throw new IllegalArgumentException("Header name can't be empty");
		}
		this.headers.put(header, val);
		return this;
	}

	/**
	 * Set request content
	 *
	 * @param contentLen The content length in bytes or a non-positive value if it is unknown (content is sent chunked)
	 * @param content    The {@link ContentProvider} instance
	 * @return The builder instance
	 */
	public HttpRequest withContent(long contentLen, ContentProvider content) {
		if (content == null) {
			throw new IllegalArgumentException(ContentProvider.class.getSimpleName() + " is null");
		}
		this.contentLen = contentLen;
		this.content = content;
		return this;
	}

	/**
	 * Execute the request
	 *
	 * @return The {@link HttpResponse} instance
	 * @throws IOException on read/write error
	 */
	public HttpResponse execute() throws IOException {
		HttpURLConnection con = (HttpURLConnection) this.url.openConnection(this.proxy);
		con.setRequestMethod(this.method);
		con.setConnectTimeout(this.connectTimeout);
		con.setReadTimeout(this.readTimeout);

		// Only an https URL yields an HttpsURLConnection, so the casts below depend on this
		// protocol check. A null factory leaves the JVM default socket factory in place.
		if (sslFactory != null && HttpRequestFactory.HTTPS_PROTOCOL.equals(this.url.getProtocol())) {
			((HttpsURLConnection) con).setSSLSocketFactory(this.sslFactory);
			((HttpsURLConnection) con).setHostnameVerifier(this.sslHostnameVerifier);
		}

		// withHeader replaces an earlier value for the same name, so each name is sent once.
		this.headers.forEach(con::setRequestProperty);

		con.setDoInput(true);

		try {
			if (this.content != null) {
				con.setDoOutput(true);
				// Example: 1500 sends Content-Length 1500, and the provider must write exactly
				// 1500 bytes. 0 or -1 streams chunks of writeChunkSize bytes instead.
				if (this.contentLen > 0L) {
					con.setFixedLengthStreamingMode(this.contentLen);
				} else {
					con.setChunkedStreamingMode(this.writeChunkSize);
				}

				this.content.provide(con.getOutputStream());
				con.getOutputStream().flush();
			}

			if (LOG.isInfoEnabled()) {
				// proxy is never null for requests built by HttpRequestFactory, because it always
				// calls withProxy.
				String reqTarget = proxy.type() != Proxy.Type.DIRECT
					? con.getURL() + " (via proxy " + proxy.address() + ")" : con.getURL().toString();
				String reqContent;
				if (content == null) {
					reqContent = "no body";
				} else if (contentLen > 0L) {
					reqContent = "body " + this.contentLen + " bytes";
				} else {
					reqContent = "chunked body, chunk size " + this.writeChunkSize + " bytes";
				}
				LOG.info(String.format("Request: %s %s with %s", con.getRequestMethod(), reqTarget, reqContent));
			}
			// Sends the request and reads the status line. Connection failures surface here as
			// IOException inside the try, but HTTP error statuses do not throw.
			con.getResponseCode();
			LOG.info(String.format("Response: %s %s from %s",
								   con.getResponseCode(), con.getResponseMessage(), con.getURL()));
		} catch (IOException e) {
			// On failure the connection is released here. On success, ownership passes to
			// HttpResponse, which disconnects once the body is consumed or when there is no body.
			con.disconnect();
			throw e;
		}

		return new HttpResponse(con);
	}

	/**
	 * Functional interface to write body content
	 */
	@FunctionalInterface
	public interface ContentProvider {
		/**
		 * Write whole body content
		 *
		 * @param out The {@link OutputStream} where to write
		 * @throws IOException on write error
		 */
		void provide(OutputStream out) throws IOException;
	}
}
