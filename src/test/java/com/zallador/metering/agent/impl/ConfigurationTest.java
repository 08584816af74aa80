/*
 * Tests Configuration. Values come from the installation's metering.agent.properties and are
 * overridden by system properties. Unusable values fall back to MeteringConfiguration defaults,
 * and inconsistent periods or a zero maximum log size make loading throw. TestInstallation.create
 * clears the metering.* system properties and reloads before each scenario.
 */
package com.zallador.metering.agent.impl;

import com.zallador.metering.agent.TestInstallation;
import com.zallador.metering.agent.impl.config.MeteringConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigurationTest {

    @TempDir
    Path root;

    @Test
    void readsTheSettingsFileOverriddenBySystemProperties() throws Exception {
        Path conf = root.resolve("common/metering/conf");
        Files.createDirectories(conf);
        // The file sets periods 30 and 60 and a read timeout of 99; create keeps this file because
        // one already exists.
        Files.writeString(conf.resolve("metering.agent.properties"), "metering.accumulation.period=30\n"
                + "metering.report.period=60\nmetering.server.read.timeout=99\n");
        TestInstallation.create(root, "metering.server.read.timeout", "1234", "metering.proxy.type", "SOCKS",
                "metering.proxy.address", "127.0.0.1:1080");
        // create sets both periods to 0 as system properties, so they are cleared and the
        // configuration reloaded, letting the file's 30 and 60 show through.
        System.clearProperty("metering.accumulation.period");
        System.clearProperty("metering.report.period");
        Configuration config = Configuration.instance();
        config.reload();

        assertEquals(30, config.getAccumulationPeriod());
        assertEquals(60, config.getReportPeriod());
        // 1234 from the system property wins over the file's 99.
        assertEquals(1234, config.getServerReadTimeout());
        assertEquals(MeteringConfiguration.DEFAULT_SERVER_CONNECT_TIMEOUT, config.getServerConnectTimeout());
        assertEquals(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)), config.getProxy());
        assertEquals(root.resolve("common/metering/storage"), config.getCurrentStorage());
    }

    @Test
    void fallsBackToDefaultsAndRejectsInconsistentPeriods() throws Exception {
        // A URL containing a space and a proxy address without a port are both unusable.
        TestInstallation.create(root, "metering.server.url", "http://127.0.0.1:18080/a b", "metering.proxy.type", "HTTP",
                "metering.proxy.address", "no-port");
        Configuration config = Configuration.instance();
        // Both unusable values fall back: the URL to the default server URL, the proxy to
        // NO_PROXY; the read timeout is the default because no source sets it.
        assertEquals(MeteringConfiguration.DEFAULT_SERVER_URL, config.getServerUrl());
        assertEquals(MeteringConfiguration.DEFAULT_SERVER_READ_TIMEOUT, config.getServerReadTimeout());
        assertEquals(Proxy.NO_PROXY, config.getProxy());

        // An accumulation period of 60 longer than a report period of 30 is rejected; the
        // exception leaves create through its reload.
        assertThrows(IllegalArgumentException.class,
                () -> TestInstallation.create(root, "metering.accumulation.period", "60", "metering.report.period", "30"));
        // A maximum measurement log size of 0 is rejected in the same way.
        assertThrows(IllegalArgumentException.class, () -> TestInstallation.create(root, "metering.max.measurementlog.size", "0"));
    }
}
