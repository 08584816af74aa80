package com.zallador.metering.agent.impl.http;

import com.zallador.metering.agent.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A basic HTTP response container.
 */
public class HttpResponse {
	private static final Logger LOG = new Logger(HttpResponse.class);

	private final HttpURLConnection connection;

	/**
	 * Constructor
	 *
	 * @param connection The {@link HttpURLConnection} instance of the request
	 */
	protected HttpResponse(HttpURLConnection connection) {
		this.connection = connection;
		// Release the connection right away when there is no content
		if (connection.getContentLength() == 0) {
			connection.disconnect();
		}
	}

	/**
	 * Get all headers from the response
	 *
	 * @return The headers map
	 */
	public Map<String, List<String>> headers() {
		return this.connection.getHeaderFields();
	}

	/**
	 * Consume content from the response body
	 *
	 * @param consumer The content reader
	 * @param <T>      The consumed content type
	 * @return The consumed content or null if there is no content
	 * @throws IOException on read error
	 */
	public <T> T consume(final ContentConsumer<T> consumer) throws IOException {
		try {
			// getContentLength is -1 when the length is unknown, as with chunked responses, so
			// only an explicit zero length returns null here.
			if (this.connection.getContentLength() == 0) {
				return null;
			}
			// The consumer gets the raw stream plus the Content-Encoding value, so any decoding
			// such as gzip is its job.
			return consumer.consume(this.connection.getContentEncoding(), this.connection.getInputStream());
		} finally {
			// Runs even when the consumer throws. After this, the body cannot be consumed a second
			// time.
			this.connection.disconnect();
		}
	}

	/**
	 * Get the HTTP status code
	 *
	 * @return The status code
	 */
	public int status() {
		try {
			return this.connection.getResponseCode();
		} catch (IOException e) {
			// Wraps the checked exception so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get the response payload or null
	 *
	 * @return The payload string
	 */
	public String getPayloadFromResponse() {
		try {
			byte[] bytes = this.consume(new ByteContentConsumer());
			if (bytes == null) {
				return null;
			}
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A read error gives null, the same result as a zero-length body.
			LOG.debug("There is an error while getting payload from response.", e);
			return null;
		}
	}

	/**
	 * Simple content consumer reading the body into a byte array
	 */
	public static class ByteContentConsumer implements ContentConsumer<byte[]> {
		@Override
		public byte[] consume(String encoding, InputStream in) throws IOException {
			try (ByteArrayOutputStream body = new ByteArrayOutputStream()) {
				byte[] buff = new byte[1024];
				int read;
				// Reads until end of stream (-1) and ignores the encoding, so the bytes come back
				// as received. The stream is not closed here; consume disconnects afterwards.
				while ((read = in.read(buff)) >= 0) {
					body.write(buff, 0, read);
				}
				return body.toByteArray();
			}
		}
	}

	/**
	 * Functional interface to read response body
	 */
	@FunctionalInterface
	public interface ContentConsumer<T> {
		/**
		 * Read body
		 *
		 * @param encoding Body content encoding
		 * @param in       The body stream
		 * @return The consumer result
		 * @throws IOException on read error
		 */
		T consume(String encoding, InputStream in) throws IOException;
	}
}
