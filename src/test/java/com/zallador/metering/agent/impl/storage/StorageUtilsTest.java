/*
 * Checks that leftover logs are picked up only when their file names match the current log's
 * client, product and license serial number and end in .mlog. It also checks that a leftover takes
 * its runtime UID from its name while keeping the current log's license key.
 */
package com.zallador.metering.agent.impl.storage;

import com.zallador.metering.agent.TestInstallation;
import com.zallador.metering.agent.impl.log.JsonFileMeasurementLog;
import com.zallador.metering.agent.impl.log.MeasurementLog;
import com.zallador.metering.agent.impl.storage.signer.ChecksumFileSigner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StorageUtilsTest {

    @TempDir
    Path root;

    @Test
    void findsLeftoverLogsOfTheSameProductOnly() throws Exception {
        Path storage = TestInstallation.create(root);
        // Of these names, Q differs in product, 43 differs in serial number, and the page and
        // timestamp files differ in extension, which leaves only C_P_222_42.mlog.
        for (String leftover : new String[] {"C_P_222_42.mlog", "C_Q_333_42.mlog", "C_P_444_43.mlog", "C_P_222_42.mlog.page.1",
                "C_P_222_42.mlog.accumulator.timestamp"}) {
            Files.writeString(storage.resolve(leftover), "{product: \"P\"}\n");
        }
        Path logPath = StorageUtils.computeFilePath(storage, ".mlog", "C", "P", "111", "42");
        MeasurementLog log = JsonFileMeasurementLog.builder().withLogFile(new RobustTextFile(logPath, new ChecksumFileSigner()))
                .withProduct("P").withClient("C").withRuntimeUID("111").withLicenseSerialNumber("42").withLicenseKey("HASH")
                .build();

        Set<MeasurementLog> additional = StorageUtils.getAdditionalMeasurementLogs(log, logPath);

        assertEquals(1, additional.size());
        MeasurementLog leftover = additional.iterator().next();
        assertEquals("C_P_222_42.mlog", leftover.getName());
        // The file holds only a product field, so 222 can only come from the name segment.
        assertEquals("222", leftover.getRuntimeUID());
        assertEquals("HASH", leftover.getLicenseKey());
    }
}
