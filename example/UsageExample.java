/*
 * An example of the metering agent library, run against the built jar as a single-file program:
 *
 *   java -Dsag.install.root=stubs/install-root -cp target/metering-agent-1.0.0.jar example/UsageExample.java
 */

import com.zallador.metering.agent.UsageMeasurement;
import com.zallador.metering.agent.UsageMeasurementSubmitter;
import com.zallador.metering.agent.measures.CountMeasure;
import com.zallador.metering.agent.measures.MaxMeasure;
import com.zallador.metering.agent.measures.TimeMeasure;

import java.util.Map;

public class UsageExample {

    public static void main(String[] args) throws Exception {
        // The license path comes from the first argument, or else a stub file relative to the
        // working directory; the same path feeds both the builder and the standalone submitter
        // below.
        String license = args.length > 0 ? args[0] : "stubs/license.xml";

        UsageMeasurement meter = UsageMeasurement.builder()
                .forProduct("OrderService")
                .measure(new CountMeasure("Orders"), new TimeMeasure("ProcessingTime"), new MaxMeasure("PeakThreads") {
                    // Anonymous MaxMeasure: each time the library asks it for a value it returns
                    // the JVM's current active thread count, ignoring tenant and context.
                    @Override
                    protected long getValue(String tenant, String... context) {
                        return Thread.activeCount();
                    }
                })
                .licenseFileInfo(license)
                .build();

        // Each tenant gets one start/complete pair with the same context pair channel=web,
        // followed by one submit of ready-made values.
        for (String tenant : new String[] {"acme", "globex"}) {
            meter.start(tenant, "channel", "web");
            // Keeps about 100 ms between start and complete.
            Thread.sleep(100);
            meter.complete(tenant, "channel", "web");
            meter.submit(tenant, Map.of("Items", 3L, "PeakThreads", 2L));
        }
        System.out.println("Aggregates of this interval: " + meter.getAllMeasures());

        System.out.println("Waiting 8 seconds for an accumulation and a report...");
        // The main thread sleeps so that background work can run before the program exits.
        Thread.sleep(8000);

        long now = System.currentTimeMillis();
        // The batch spans from one hour (3,600,000 ms) before now up to now, for tenant acme only,
        // sent by a separate submitter that has its own product and license.
        new UsageMeasurementSubmitter("OrderService", license)
                .sendCollectedMeasurements("acme", Map.of("Orders", 42L, "Items", 120L), now - 3_600_000L, now);
        System.out.println("Sent one batch of the last hour with UsageMeasurementSubmitter");
    }
}
