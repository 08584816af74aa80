/*
 * Tests whether the configured metering server can be reached by sending one OPTIONS request. The
 * request goes through an HttpRequestFactory built from the configuration's SSL settings, proxy,
 * timeouts and write chunk size. Only a 200 response status counts as connected; any other status,
 * or a runtime or IO exception while building or executing the request, leaves the result false.
 * The outcome is returned as a SERVER_CONNECTIVITY diagnostic status whose messages record the URL
 * and then either the response status and payload or the error message.
 */
package com.zallador.metering.agent.diagnostic.validator;

import com.zallador.metering.agent.diagnostic.DiagnosticStatus;
import com.zallador.metering.agent.diagnostic.DiagnosticType;
import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.impl.http.HttpRequest;
import com.zallador.metering.agent.impl.http.HttpRequestFactory;
import com.zallador.metering.agent.impl.http.HttpResponse;
import com.zallador.metering.agent.impl.http.SSLManager;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to perform connection test against metering server.
 *
 */
public class ServerConnectivityValidator implements Validator {

    private static final Logger LOG = new Logger(ServerConnectivityValidator.class);

    @Override
    public DiagnosticStatus validate() {
        return checkConnectivityToMeteringServer();
    }

    private DiagnosticStatus checkConnectivityToMeteringServer() {
        Configuration config = Configuration.instance();
        URL meteringServerUrl = config.getServerUrl();

        LOG.info(String.format("Start connectivity check for url: %s", meteringServerUrl));
        List<String> statusMessages = new ArrayList<>();
        boolean hasConnection = false;

        // With no URL no request is attempted, so the status is false and carries a single
        // message.
        if (meteringServerUrl == null) {
            statusMessages.add("Server url is 'null' or empty.");
        } else {
            statusMessages.add(String.format("Server url is '%s'. Sending OPTIONS request to server.", meteringServerUrl));

            try {
                SSLManager sslManager = new SSLManager(config);
                Proxy proxy = config.getProxy();
                int connectTimeout = config.getServerConnectTimeout();
                int readTimeout = config.getServerReadTimeout();
                int writeChunckSize = config.getServerWriteChunkSize();
                HttpRequestFactory httpClient = new HttpRequestFactory(sslManager, proxy, connectTimeout, readTimeout, writeChunckSize);
                HttpRequest request = httpClient.options(meteringServerUrl);
                HttpResponse response = request.execute();
                statusMessages.add(String.format("Request sent: OPTIONS %s", meteringServerUrl));

                int responseStatus = response.status();
                // The comparison is exact, so a 204 or a redirect leaves hasConnection false even
                // though the server answered.
                if (responseStatus == 200) {
                    hasConnection = true;
                }
                // The payload is read and recorded regardless of status, so the body of a non-200
                // response still appears in the messages.
                String responsePayload = response.getPayloadFromResponse();
                LOG.info(String.format("Returned response code: '%d', payload '%s'", responseStatus, responsePayload));
                statusMessages.add(String.format("Response status: %s", responseStatus));
                statusMessages.add(String.format("Response payload: %s", responsePayload));
            } catch (RuntimeException | IOException e) {
                LOG.info("Error occured while sending request to server", e);
                statusMessages.add(String.format("Connection to server not established. Error message: '%s'", e.getMessage()));
            } finally {
                // Placing this in finally appends the final connection line after either the
                // response details or the error message.
                statusMessages.add(String.format("Connection established: %b", hasConnection));
            }
        }
        LOG.info(String.format("End connectivity check for URL: %s. There is a successful connection: %s", meteringServerUrl,
                hasConnection));
        return new DiagnosticStatus(DiagnosticType.SERVER_CONNECTIVITY, hasConnection, statusMessages);
    }
}
