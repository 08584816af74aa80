/*
 * Tests UsageMeasurementSubmitter against TestServer. One submission must arrive as a single
 * gzip-compressed POST carrying license-derived headers and an ndjson body: a header line, then
 * the batch line. Invalid constructor or send arguments must raise MeasurementException. Each test
 * first points the agent at a fresh temporary installation.
 */
package com.zallador.metering.agent;

import com.zallador.metering.agent.impl.util.HashUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UsageMeasurementSubmitterTest {

    @TempDir
    Path root;

    @Test
    void sendsTheBatchGzippedWithTheLicenseHeaders() throws Exception {
        try (TestServer server = new TestServer()) {
            // Overrides the server URL so that the submitter posts to the local TestServer instead
            // of the default closed port.
            TestInstallation.create(root, "metering.server.url", server.url());
            new UsageMeasurementSubmitter("Shop", TestInstallation.LICENSE)
                    .sendCollectedMeasurements("t1", Map.of("Items", 3L), 1000, 2000);

            // The check runs right after the call with no waiting, so the send must complete
            // inside sendCollectedMeasurements.
            assertEquals(1, server.requests.size());
            TestServer.Request request = server.requests.get(0);
            assertEquals("POST", request.method);
            assertEquals("gzip", request.headers.getFirst("Content-Encoding"));
            assertEquals("application/x-ndjson", request.headers.getFirst("Content-Type"));
            assertEquals("CUST1", request.headers.getFirst("X-SAG-Client"));
            // The license key travels as its SHA-256 hash, as computed by HashUtils, and not as
            // the raw KEY-1.
            assertEquals(HashUtils.hashStringWithSha256("KEY-1"), request.headers.getFirst("X-SAG-License-Key"));
            assertEquals("true", request.headers.getFirst("X-SAG-Integral"));
            // The header line carries a runtime UID that differs per run, so only its fixed prefix
            // is compared.
            assertTrue(request.lines.get(0).startsWith("{product: \"Shop\", client: \"CUST1\", runtimeUId: \""), request.lines.get(0));
            // Every line after the header is a batch line; here there is exactly one, with tenant
            // t1, from 1000, to 2000 and Items: 3, written with unquoted keys.
            assertEquals(List.of("{tenantId: \"t1\", from: 1000, to: 2000, measurements: {Items: 3}}"),
                    request.lines.subList(1, request.lines.size()));
        }
    }

    @Test
    void refusesBadArguments() throws Exception {
        TestInstallation.create(root);
        // Construction rejects an empty product, an empty license, and a license that has a
        // CustomerID but lacks LicenseKey and SerialNumber.
        assertThrows(MeasurementException.class, () -> new UsageMeasurementSubmitter("", TestInstallation.LICENSE));
        assertThrows(MeasurementException.class, () -> new UsageMeasurementSubmitter("Shop", ""));
        assertThrows(MeasurementException.class, () -> new UsageMeasurementSubmitter("Shop", TestInstallation.license("<CustomerID>C</CustomerID>")));

        UsageMeasurementSubmitter submitter = new UsageMeasurementSubmitter("Shop", TestInstallation.LICENSE);
        Map<String, Long> measures = Map.of("Items", 1L);
        // The tenant form rejects an empty tenant, empty measures, a negative from (-1), and from
        // equal to to (2 and 2), so from must be non-negative and below to.
        assertThrows(MeasurementException.class, () -> submitter.sendCollectedMeasurements("", measures, 1, 2));
        assertThrows(MeasurementException.class, () -> submitter.sendCollectedMeasurements("t", Collections.emptyMap(), 1, 2));
        assertThrows(MeasurementException.class, () -> submitter.sendCollectedMeasurements("t", measures, -1, 2));
        assertThrows(MeasurementException.class, () -> submitter.sendCollectedMeasurements("t", measures, 2, 2));
        // The map form rejects an empty map, an empty tenant key and a null measures entry; a
        // HashMap is needed for the last case because Map.of refuses null values.
        assertThrows(MeasurementException.class, () -> submitter.sendCollectedMeasurements(Collections.emptyMap(), 1, 2));
        assertThrows(MeasurementException.class, () -> submitter.sendCollectedMeasurements(Map.of("", measures), 1, 2));
        Map<String, Map<String, Long>> withoutMeasures = new HashMap<>();
        withoutMeasures.put("t", null);
        assertThrows(MeasurementException.class, () -> submitter.sendCollectedMeasurements(withoutMeasures, 1, 2));
    }
}
