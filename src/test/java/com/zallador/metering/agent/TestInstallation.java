package com.zallador.metering.agent;

import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.impl.TaskScheduler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Points the agent at a temporary installation root, with the given settings as system properties.
 */
public final class TestInstallation {

    /**
     * This license has all three fields the builder requires. Tests expect "CUST1" as the client
     * and "0000123" in log names.
     */
    public static final String LICENSE = license("<LicenseKey>KEY-1</LicenseKey><SerialNumber>0000123</SerialNumber>"
            + "<CustomerID>CUST1</CustomerID>");

    private TestInstallation() {
    }

    public static String license(String fields) {
        return "<ZallaDor_License><Component>" + fields + "<CustomerName>Test Customer</CustomerName>"
                + "<ProductCode>PRD</ProductCode><PriceUnit>Transactions</PriceUnit></Component></ZallaDor_License>";
    }

    /**
     * Creates the root with an empty settings file unless it has one.
     *
     * @param settings property names and values, in pairs; the periods default to 0 (off), the server to a closed local port
     */
    public static Path create(Path root, String... settings) throws IOException {
        Path conf = Files.createDirectories(root.resolve("common/metering/conf")).resolve("metering.agent.properties");
        if (!Files.exists(conf)) {
            Files.createFile(conf);
        }
        Files.createDirectories(root.resolve("install"));
        // System properties last for the whole JVM, so metering settings left by an earlier test
        // are cleared first.
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("metering.")).forEach(System::clearProperty);
        System.setProperty("sag.install.root", root.toString());
        System.setProperty("metering.accumulation.period", "0");
        System.setProperty("metering.report.period", "0");
        // Loopback port 9 is expected to be closed, so sends in a test that sets no server fail
        // fast.
        System.setProperty("metering.server.url", "http://127.0.0.1:9/api/measurements");
        // Settings come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        // Both reloads run after the properties are set, so the configuration and the scheduler
        // see them.
        Configuration.instance().reload();
        TaskScheduler.reload();
        return Configuration.instance().getCurrentStorage();
    }
}
