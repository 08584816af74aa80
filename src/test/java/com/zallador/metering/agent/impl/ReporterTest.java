/*
 * Tests Reporter. With one-second periods the scheduled agent must post an accumulated page by
 * itself. Calling reportAndThrowException directly shows how pages are handled: a rejected page
 * stays, an accepted page is deleted, and a page edited after it was signed is still sent but
 * flagged as not integral. Pages are the rolled-over ".mlog.page.<millis>" files in storage.
 */
package com.zallador.metering.agent.impl;

import com.zallador.metering.agent.TestInstallation;
import com.zallador.metering.agent.TestServer;
import com.zallador.metering.agent.UsageMeasurement;
import com.zallador.metering.agent.impl.http.HttpRequestFactory;
import com.zallador.metering.agent.impl.http.SSLManager;
import com.zallador.metering.agent.impl.log.JsonFileMeasurementLog;
import com.zallador.metering.agent.impl.log.Measurement;
import com.zallador.metering.agent.impl.log.MeasurementLog;
import com.zallador.metering.agent.impl.storage.RobustTextFile;
import com.zallador.metering.agent.impl.storage.signer.ChecksumFileSigner;
import com.zallador.metering.agent.measures.CountMeasure;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReporterTest {

    @TempDir
    Path root;

    /**
     * Counts files named in the page format that StorageUtils uses, "<log
     * name>.mlog.page.<digits>"; signature files and the live log do not match.
     */
    private static long countPages(Path storage) throws IOException {
        try (Stream<Path> files = Files.list(storage)) {
            return files.filter(p -> p.getFileName().toString().matches(".*\\.mlog\\.page\\.\\d+")).count();
        }
    }

    @Test
    void reportsTheAccumulatedPagesPeriodically() throws Exception {
        try (TestServer server = new TestServer()) {
            // One-second periods let the background schedule accumulate and report within the
            // test.
            TestInstallation.create(root, "metering.server.url", server.url(),
                    "metering.accumulation.period", "1", "metering.report.period", "1");
            UsageMeasurement meter = UsageMeasurement.builder().forProduct("Shop").measure(new CountMeasure("Orders"))
                    .licenseFileInfo(TestInstallation.LICENSE).build();
            meter.complete("t1");

            // Reporting runs on a background schedule, so the test polls every 100 ms for up to 15
            // s for a request with more than one line, that is a header plus at least one batch
            // line.
            long deadline = System.currentTimeMillis() + 15_000;
            while (server.requests.stream().noneMatch(r -> r.lines.size() > 1) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            TestServer.Request request = server.requests.stream().filter(r -> r.lines.size() > 1).findFirst().orElseThrow();
            assertEquals("gzip", request.headers.getFirst("Content-Encoding"));
            // The checksum header must hold 64 uppercase hex digits, the length of a SHA-256
            // digest written in hex.
            assertTrue(request.headers.getFirst("X-SAG-Checksum").matches("[0-9A-F]{64}"));
            assertTrue(request.lines.get(0).startsWith("{product: \"Shop\", client: \"CUST1\""), request.lines.get(0));
            // The batch line must have the shape tenantId, from, to, measurements, with numeric
            // timestamps.
            assertTrue(request.lines.get(1).matches("\\{tenantId: \"t1\", from: \\d+, to: \\d+, measurements: \\{.*\\}\\}"));
            assertTrue(request.lines.get(1).contains("Orders: 1"), request.lines.get(1));
        }
    }

    @Test
    void disposesAcceptedPagesKeepsRejectedOnesAndFlagsEditedOnes() throws Exception {
        try (TestServer server = new TestServer()) {
            Path storage = TestInstallation.create(root);
            // The log uses ChecksumFileSigner, so pages are checked against their SHA-256 checksum
            // when they are read.
            MeasurementLog log = JsonFileMeasurementLog.builder()
                    .withLogFile(new RobustTextFile(storage.resolve("C_P_1_42.mlog"), new ChecksumFileSigner()))
                    .withProduct("P").withClient("C").withRuntimeUID("1").withLicenseSerialNumber("42").withLicenseKey("HASH")
                    .build();
            Reporter reporter = new Reporter(log, new HttpRequestFactory(new SSLManager(Configuration.instance())),
                    new URL(server.url()), true);
            log.log(new Measurement(1, 2, "t", Map.of("Orders", 1L)), 1000);

            server.status = 500;
            // A 500 answer makes reporting throw IOException, and the page remains for a later
            // attempt.
            assertThrows(IOException.class, reporter::reportAndThrowException);
            assertEquals(1, countPages(storage));

            // 202 counts as accepted: the page is deleted, and the retried request is marked
            // integral.
            server.status = 202;
            reporter.reportAndThrowException();
            assertEquals(0, countPages(storage));
            assertEquals("true", server.requests.get(1).headers.getFirst("X-SAG-Integral"));

            server.status = 200;
            log.log(new Measurement(2, 3, "t", Map.of("Orders", 2L)), 1000);
            // A second measurement is logged and rolled over into a page, then a line is appended
            // to that page so that its contents no longer match its checksum.
            log.rolloverPage();
            try (Stream<Path> files = Files.list(storage)) {
                Path page = files.filter(p -> p.getFileName().toString().matches(".*\\.page\\.\\d+")).findFirst().orElseThrow();
                Files.write(page, "{tenantId: \"t\", from: 2, to: 3, measurements: {Orders: 9}}\n".getBytes(), StandardOpenOption.APPEND);
            }
            // The edited page is still sent and then deleted, but its request carries
            // X-SAG-Integral false.
            reporter.reportAndThrowException();
            assertEquals(0, countPages(storage));
            assertEquals("false", server.requests.get(server.requests.size() - 2).headers.getFirst("X-SAG-Integral"));
        }
    }
}
