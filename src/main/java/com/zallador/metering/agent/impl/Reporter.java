/*
 * Sends the pages of a MeasurementLog to one endpoint, one HTTP POST per page, and disposes a page
 * only after the server accepts it. reportAndThrowException() posts the pages already available,
 * rolls the current page over, then posts again so the page just closed goes out too. report()
 * wraps it and logs any exception instead of passing it on. The first failed page stops the run;
 * each request carries the page checksum and an integrity flag, and the body can be
 * gzip-compressed.
 */
package com.zallador.metering.agent.impl;

import com.zallador.metering.agent.impl.http.HttpRequest;
import com.zallador.metering.agent.impl.http.HttpRequestFactory;
import com.zallador.metering.agent.impl.http.HttpResponse;
import com.zallador.metering.agent.impl.log.MeasurementLog;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * A class that wraps the reporting logic
 */
public class Reporter {
    private static final Logger LOG = new Logger(Reporter.class);
    private final MeasurementLog measuresLog;
    private final HttpRequestFactory httpClient;
    private final URL reportEndpoint;
    private final boolean gzip;

    public Reporter(MeasurementLog measuresLog, HttpRequestFactory httpClient, URL reportEndpoint, boolean gzip) {
        this.measuresLog = measuresLog;
        this.httpClient = httpClient;
        this.reportEndpoint = reportEndpoint;
        this.gzip = gzip;
    }

    public void report() {
        try {
            // Every exception, unchecked ones included, is logged and swallowed; callers that need
            // the failure use reportAndThrowException().
            reportAndThrowException();
        } catch (Exception e) {
            LOG.error("An issue occurred while reporting", e);
        }
    }

    public void reportAndThrowException() throws IOException {
        // First the pages that are already available
        postLogPages();
        measuresLog.rolloverPage();
        // Then the pages made available by the rollover
        postLogPages();
    }

    private void postLogPages() throws IOException {
        for (MeasurementLog.MeasurementLogPage page : measuresLog.getPages()) {
            try {
                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("'%s' thread is trying to report the following log page: %s \n", Thread.currentThread().getId(), page));

                // The dispose below runs only if this returns normally; a thrown IOException skips
                // it, so the page is not disposed.
                postLogPage(measuresLog, page);

                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("'%s' thread has reported the following log page: %s \n", Thread.currentThread().getId(), page));

                // if successful, will dispose the page
                page.dispose();
            } catch (IOException e) {
                // The count is read before any dispose. A page with zero measures is disposed
                // despite the error, but the exception is rethrown in both cases, so the remaining
                // pages are not posted in this run.
                long measuresCount = page.getMeasuresCount();
                LOG.error(String.format(
                        "Failed to post log page '%s' with '%d' measures. Stopping transmission.", page, measuresCount), e);

                // if the page contains no measure then any transmission error can be OK
                if (measuresCount == 0) {
                    LOG.warn("The log page which failed to be sent does not contain measurement. Disposing it.");
                    page.dispose();
                }

                // stop further transmissions
                throw e;
            }
        }
    }

    private void postLogPage(MeasurementLog log, MeasurementLog.MeasurementLogPage page) throws IOException {
        boolean integralPage = true;
        String pageChecksum = page.getChecksum();
        // The checksum is read before verification and sent either way; a page that fails
        // verification is still posted, with the integral header set to false.
        if (!page.verify()) {
            integralPage = false;
            LOG.warn(String.format("The log page '%s' with checksum '%s' is not integral. ", page.getName(), pageChecksum));
        }

        HttpRequest req = httpClient
                .post(reportEndpoint)
                .withHeader(HttpRequestFactory.CONTENT_TYPE_HEADER, log.getTransferMimeType())
                .withHeader(HttpRequestFactory.SAG_CLIENT_HEADER, log.getClient())
                .withHeader(HttpRequestFactory.SAG_LICENSE_KEY_HEADER, log.getLicenseKey())
                .withHeader(HttpRequestFactory.SAG_CHECKSUM_HEADER, pageChecksum)
                .withHeader(HttpRequestFactory.SAG_INTEGRAL_HEADER, String.valueOf(integralPage));

        if (gzip) {
            req.withHeader(HttpRequestFactory.CONTENT_ENCODING_HEADER, HttpRequestFactory.GZIP_ENCODING)
                    .withContent(-1L, gzip(page::transferTo));
        } else {
            req.withContent(-1L, page::transferTo);
        }

        HttpResponse resp = req.execute();
        int status = resp.status();
        // 202 counts as success, so the caller disposes the page after logging the server's list
        // of rejected entries. Any other status, such as 500, throws IOException and keeps the
        // page.
        switch (status) {
            case 200:
                break;
            case 202:
                LOG.error(String.format("Some of the entries from the report are rejected. The payload from the server is: \n%s", resp.getPayloadFromResponse()));
                break;
            default:
                throw new IOException(String.format("Report rejected with status: '%s' and response: \n%s", status, resp.getPayloadFromResponse()));
        }
    }

    /**
     * finish() runs in finally, even when provide() throws. It writes the remaining compressed
     * data and the gzip trailer without closing the underlying stream, which the request still
     * owns.
     */
    private static HttpRequest.ContentProvider gzip(HttpRequest.ContentProvider content) {
        return out -> {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            try {
                content.provide(gzip);
            } finally {
                gzip.finish();
            }
        };
    }
}
