/*
 * Runs DiagnosticMain end to end, writing a report file per run. The tests check each diagnostic
 * section's success line and the final overall status. The first run has the local TestServer
 * reachable and the second comes after it is closed. A separate test checks argument parsing: a
 * pair without '=', a value with two '=', a .doc output file and a missing license file each throw
 * IllegalArgumentException.
 */
package com.zallador.metering.agent.diagnostic;

import com.zallador.metering.agent.TestInstallation;
import com.zallador.metering.agent.TestServer;
import com.zallador.metering.agent.UsageMeasurement;
import com.zallador.metering.agent.impl.UsageMeasurementImpl;
import com.zallador.metering.agent.measures.CountMeasure;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagnosticMainTest {

    @TempDir
    Path root;

    /**
     * Arguments are passed as key=value strings, and the report written to the output path is
     * returned as text.
     */
    private String diagnose(String output, Path license) throws Exception {
        Path report = root.resolve(output);
        DiagnosticMain.main(new String[] {"outputFilePath=" + report, "licenseKeyPath=" + license});
        return Files.readString(report);
    }

    private static boolean succeeded(String report, DiagnosticType type) {
        // Success is recognised by exact text: the section header line immediately followed by the
        // line "Success: true".
        return report.contains("=== Start diagnostic: " + type.getName() + " ===\nSuccess: true\n");
    }

    @Test
    void writesEachCheckAndTheOverallStatus() throws Exception {
        // The license is written to a file because DiagnosticMain takes a license path, not the
        // XML itself.
        Path license = Files.writeString(root.resolve("license.xml"), TestInstallation.LICENSE);
        try (TestServer server = new TestServer()) {
            TestInstallation.create(root, "metering.server.url", server.url(),
                    "metering.accumulation.period", "3600", "metering.report.period", "3600");
            // One completed unit plus an explicit logAggregates leaves a measurement log in
            // storage for the log check to find.
            UsageMeasurement meter = UsageMeasurement.builder().forProduct("Shop").measure(new CountMeasure("Orders"))
                    .licenseFileInfo(TestInstallation.LICENSE).build();
            meter.complete("t1");
            ((UsageMeasurementImpl) meter).logAggregates();

            String report = diagnose("up.txt", license);
            // The agent version section is only required to be present; its success is not
            // checked.
            assertTrue(report.contains("=== Start diagnostic: " + DiagnosticType.AGENT_VERSION.getName() + " ==="));
            for (DiagnosticType type : new DiagnosticType[] {DiagnosticType.SERVER_CONNECTIVITY, DiagnosticType.CONFIGURATION,
                    DiagnosticType.MEASUREMENT_LOG, DiagnosticType.DRY_RUN}) {
                assertTrue(succeeded(report, type), type + " in\n" + report);
            }
            assertTrue(report.endsWith("Finish diagnostic with overall status: SUCCESS"), report);
            // The first request to the server is an OPTIONS request, and the second is a posted
            // batch whose header names Shop and CUST1.
            assertEquals("OPTIONS", server.requests.get(0).method);
            assertTrue(server.requests.get(1).lines.get(0).startsWith("{product: \"Shop\", client: \"CUST1\""));
            // The tempDiagnosticStorage folder must not remain under the working directory after
            // the run.
            assertFalse(Files.exists(Paths.get(System.getProperty("user.dir"), "tempDiagnosticStorage")));
        }

        // With the server closed, connectivity and the dry run fail while the log check still
        // passes, and the overall status is FAILURE, so one failed section fails the whole report.
        String report = diagnose("down.txt", license);
        assertFalse(succeeded(report, DiagnosticType.SERVER_CONNECTIVITY));
        assertFalse(succeeded(report, DiagnosticType.DRY_RUN));
        assertTrue(succeeded(report, DiagnosticType.MEASUREMENT_LOG));
        assertTrue(report.endsWith("Finish diagnostic with overall status: FAILURE"), report);
    }

    @Test
    void refusesMalformedArguments() throws Exception {
        TestInstallation.create(root);
        // A key with no '=', a value with two '=', a .doc output and a missing license file.
        for (String argument : new String[] {"outputFilePath", "outputFilePath=a=b.txt", "outputFilePath=report.doc",
                "licenseKeyPath=" + root.resolve("missing.xml")}) {
            assertThrows(IllegalArgumentException.class, () -> DiagnosticMain.main(new String[] {argument}), argument);
        }
    }
}
