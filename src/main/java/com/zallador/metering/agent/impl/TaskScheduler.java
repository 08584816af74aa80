package com.zallador.metering.agent.impl;

import com.zallador.metering.agent.impl.storage.RobustFile;
import com.zallador.metering.agent.impl.storage.RobustTextFile;
import com.zallador.metering.agent.impl.storage.signer.NoopFileSigner;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs periodic tasks and records the time of each run in a timestamp file.
 */
public class TaskScheduler implements AutoCloseable {
    private static final Logger LOG = new Logger(TaskScheduler.class);

    public static final String TIMESTAMP_FILE_EXT = ".timestamp";

    private final Path storage;
    private final ScheduledExecutorService timer;
    private static TaskScheduler instance;

    public TaskScheduler(Path storage) {
        this.storage = storage;
        // Daemon thread, so pending schedules never keep the JVM alive.
        timer = Executors.newSingleThreadScheduledExecutor(run -> {
            Thread th = new Thread(run);
            th.setDaemon(true);
            th.setName("metering agent scheduler");
            return th;
        });
    }

    public ScheduledFuture<?> schedule(String name, Runnable task, int period, TimeUnit unit) {
        Path timestampPath = storage.resolve(name + TIMESTAMP_FILE_EXT);
        RobustFile<? extends Writer> timestamp = new RobustTextFile(timestampPath, new NoopFileSigner());
        // A failed write is only logged; the task is still scheduled, and the delay then falls
        // back to Epoch.
        try { // initialize timestamp to Epoch
            timestamp.open(w -> w.write(Instant.EPOCH.toString()));
        } catch (IOException e) {
            LOG.error(String.format("Couldn't write Epoch timestamp in %s.", timestampPath), e);
        }

        LOG.debug("Scheduling " + name + " at " + period + " " + unit);

        long periodMillis = unit.toMillis(period);
        return timer.scheduleAtFixedRate(timestampedTask(timestamp, task), timestampedTaskDelay(timestamp, periodMillis), periodMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // Interrupts a running task and discards all pending runs.
        timer.shutdownNow();
    }

    /**
     * The timestamp is rewritten after every run, successful or not. Rethrowing makes
     * scheduleAtFixedRate suppress all later runs of this task.
     */
    private static Runnable timestampedTask(RobustFile<? extends Writer> timestamp, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Exception e) {
                LOG.error("Task run resulted with an error", e);
                throw e;
            }
            finally {
                try {
                    timestamp.reset(w -> w.write(Instant.now().toString()));
                } catch (IOException e) {
                    LOG.error("Couldn't write current timestamp in " + timestamp.path().getFileName(), e);
                }
            }
        };
    }

    /**
     * The initial delay is what is left of the period since the last run, both in milliseconds.
     * E.g. a timestamp 10 minutes old with a period of 1 hour gives 50 minutes; a timestamp that
     * is not within the last period, such as Epoch, gives the whole period.
     */
    private static long timestampedTaskDelay(RobustFile<? extends Writer> timestamp, long periodMillis) {
        long last = getTimestampInMillis(timestamp);
        long now = System.currentTimeMillis();
        long elapsed = now - last;
        return elapsed > 0 && elapsed < periodMillis ? periodMillis - elapsed : periodMillis;
    }

    /**
     * An empty or unparsable file yields 0 (Epoch), which makes the elapsed time large.
     */
    public static long getTimestampInMillis(RobustFile<? extends Writer> robustTimestamp) {
        String timestamp = robustTimestamp.getContent();
        try {
            if (!StringUtils.isNullOrEmpty(timestamp)) {
                return Instant.parse(timestamp).toEpochMilli();
            }
        } catch (DateTimeParseException e) {
            LOG.warn("There was an issue parsing the timestamp. We will fallback to a default one", e);
        }

        return Instant.EPOCH.toEpochMilli();
    }

    /**
     * Lazily built from the storage path in the current Configuration; synchronized so concurrent
     * callers share one instance.
     */
    public synchronized static TaskScheduler instance() {
        if (instance == null) {
            Configuration config = Configuration.instance();
            final Path storage = config.getCurrentStorage();
            instance = new TaskScheduler(storage);
        }

        return instance;
    }

    /**
     * Drops the current instance so that the next call to {@link #instance()} creates a new one
     * from the current configuration.
     */
    public synchronized static void reload() {
        instance = null;
    }
}
