/*
 * Tests UsageMeasurement as built through its builder. They cover per-tenant aggregation in
 * memory, writing aggregates to a measurement log that the diagnostic validator accepts, resolving
 * a null tenant from the license, per-measure merge rules on submit, and builder checks of the
 * product, license fields and measure names. Each test starts from a fresh TestInstallation.
 * Logging is triggered by calling logAggregates directly instead of waiting for a schedule.
 */
package com.zallador.metering.agent;

import com.zallador.metering.agent.diagnostic.validator.MeasurementLogValidator;
import com.zallador.metering.agent.impl.UsageMeasurementImpl;
import com.zallador.metering.agent.measures.CountMeasure;
import com.zallador.metering.agent.measures.MaxMeasure;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UsageMeasurementTest {

    @TempDir
    Path root;

    /**
     * A MaxMeasure that always yields 10 and remembers the tenant it was last asked about, so that
     * tests can see which tenant the library resolved.
     */
    static class PeakMeasure extends MaxMeasure {
        String lastTenant;

        PeakMeasure() {
            super("Peak");
        }

        @Override
        protected long getValue(String tenant, String... context) {
            lastTenant = tenant;
            return 10;
        }
    }

    private static UsageMeasurement build(String product, Measure... measures) throws MeasurementException {
        return UsageMeasurement.builder().forProduct(product).measure(measures).licenseFileInfo(TestInstallation.LICENSE).build();
    }

    @Test
    void measuresPerTenantAndAccumulatesLinesTheDiagnosticAccepts() throws Exception {
        // One-hour periods are set here; the log is written by the explicit logAggregates call
        // further down.
        Path storage = TestInstallation.create(root, "metering.accumulation.period", "3600", "metering.report.period", "3600");
        UsageMeasurement meter = build("Shop", new CountMeasure("Requests"), new PeakMeasure());

        // For t1 there is one start and two completes; the assertions below expect Count and
        // Requests to be 2, so both follow the completes, not the start.
        meter.start("t1");
        meter.complete("t1");
        meter.complete("t1");
        // A submitted Count of 100 is not taken: t2's Count is expected to be 1, one per submit,
        // while the undeclared Items keeps its value 4.
        meter.submit("t2", Map.of("Items", 4L, "Count", 100L));

        assertEquals(2L, meter.getMeasures("t1").get("Count"));
        assertEquals(2L, meter.getMeasures("t1").get("Requests"));
        assertEquals(10L, meter.getMeasures("t1").get("Peak"));
        assertEquals(1L, meter.getAllMeasures().get("t2").get("Count"));
        assertEquals(4L, meter.getAllMeasures().get("t2").get("Items"));

        ((UsageMeasurementImpl) meter).logAggregates();
        // Logging the aggregates empties the in-memory measures.
        assertTrue(meter.getAllMeasures().isEmpty());

        List<Path> logs;
        try (Stream<Path> files = Files.list(storage)) {
            logs = files.filter(p -> p.toString().endsWith(".mlog")).collect(Collectors.toList());
        }
        // Exactly one .mlog file is expected, named client_product_runtimeUID_serial, so the
        // middle runtime UID part is not checked.
        assertEquals(1, logs.size());
        String name = logs.get(0).getFileName().toString();
        assertTrue(name.startsWith("CUST1_Shop_") && name.endsWith("_0000123.mlog"), name);
        List<String> lines = Files.readAllLines(logs.get(0));
        // Three lines for two tenants, consistent with one header line plus one line per tenant,
        // as in the submitter's body.
        assertEquals(3, lines.size());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("{tenantId: \"t2\"") && l.contains("Items: 4") && l.contains("Count: 1")), lines.toString());
        // An accumulator timestamp file is expected beside the log, named after it.
        assertTrue(Files.exists(storage.resolve(name + ".accumulator.timestamp")));
        // The validator works on the configured storage and must accept the log just written.
        assertTrue(new MeasurementLogValidator().validate().getStatus());
    }

    @Test
    void completesTheResolvedTenantAndSubmitsWithEachMeasuresAggregation() throws Exception {
        TestInstallation.create(root);
        PeakMeasure peak = new PeakMeasure();
        UsageMeasurement meter = build("Shop", peak);

        // A null tenant is replaced by the license's CustomerID, CUST1, both for the measure's
        // getValue call and as the key of the stored measures.
        meter.start(null);
        meter.complete(null);
        assertEquals("CUST1", peak.lastTenant);
        assertEquals(10L, meter.getMeasures("CUST1").get("Peak"));

        // With a null or omitted aggregation each measure keeps its own rule: Peak is a max, so 5
        // then 2 stays 5; the undeclared Other sums 3 + 4 = 7; passing Long::sum for c overrides
        // the max, giving 5 + 2 = 7.
        meter.submit("a", Map.of("Peak", 5L), null);
        meter.submit("a", Map.of("Peak", 2L), null);
        meter.submit("b", Map.of("Peak", 5L, "Other", 3L));
        meter.submit("b", Map.of("Peak", 2L, "Other", 4L));
        meter.submit("c", Map.of("Peak", 5L));
        meter.submit("c", Map.of("Peak", 2L), Long::sum);

        assertEquals(5L, meter.getMeasures("a").get("Peak"));
        assertEquals(5L, meter.getMeasures("b").get("Peak"));
        assertEquals(7L, meter.getMeasures("b").get("Other"));
        assertEquals(7L, meter.getMeasures("c").get("Peak"));
    }

    @Test
    void builderRefusesInvalidProductLicenseAndMeasures() throws Exception {
        TestInstallation.create(root);
        // An empty product fails with IllegalArgumentException, unlike the license errors below.
        assertThrows(IllegalArgumentException.class, () -> build(""));
        // Each license lacks one of CustomerID, SerialNumber and LicenseKey, and every one of them
        // must make build throw MeasurementException.
        for (String fields : List.of("<SerialNumber>1</SerialNumber><LicenseKey>K</LicenseKey>",
                "<CustomerID>C</CustomerID><LicenseKey>K</LicenseKey>",
                "<CustomerID>C</CustomerID><SerialNumber>1</SerialNumber>")) {
            assertThrows(MeasurementException.class, () -> UsageMeasurement.builder().forProduct("Shop")
                    .licenseFileInfo(TestInstallation.license(fields)).build(), fields);
        }
        // Count is refused as a measure name because the meter already keeps a Count of its own,
        // as the t1 assertions in the first test show.
        assertThrows(IllegalArgumentException.class, () -> build("Shop", new CountMeasure("Count")));
        // Two measures with the same name are refused even when both are of the same type.
        assertThrows(IllegalArgumentException.class, () -> build("Shop", new CountMeasure("A"), new CountMeasure("A")));
    }
}
