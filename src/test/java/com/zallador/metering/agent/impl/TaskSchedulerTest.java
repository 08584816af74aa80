/*
 * Checks that a task whose timestamp file records a run ten minutes ago and that is scheduled with
 * a one-hour period first waits only for what is left of that hour.
 */
package com.zallador.metering.agent.impl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TaskSchedulerTest {

    @TempDir
    Path storage;

    @Test
    void delaysTheFirstRunByWhatIsLeftOfThePeriodSinceTheLastRun() throws Exception {
        Instant lastRun = Instant.now().minus(Duration.ofMinutes(10));
        Files.writeString(storage.resolve("task" + TaskScheduler.TIMESTAMP_FILE_EXT), lastRun.toString());
        try (TaskScheduler scheduler = new TaskScheduler(storage)) {
            ScheduledFuture<?> future = scheduler.schedule("task", () -> { }, 1, TimeUnit.HOURS);
            // Sixty minus ten is 50 minutes, less the moments that passed since lastRun was taken;
            // getDelay truncates, so it reports 49.
            assertEquals(49, future.getDelay(TimeUnit.MINUTES));
        }
    }
}
