/*
 * Measures the CPU time the calling thread spends between start and complete, in nanoseconds, via
 * the JVM thread management bean. start saves the thread's current CPU time in a thread-local and
 * complete returns the difference, so both calls must run on the same thread. Without JVM support,
 * every reading and result is 0.
 */
package com.zallador.metering.agent.measures;

import com.zallador.metering.agent.Measure;
import com.zallador.metering.agent.logger.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Implementation of {@link Measure} about CPU time consumption. This measure is reported in nanoseconds and takes into
 * account only the measuring thread.
 * 
 * 
 */
public class CpuMeasure implements Measure {
    private static final Logger LOG = new Logger(CpuMeasure.class);
    private static final String NAME = "CpuTimeDuration";

    /**
     * Per-thread start value defaulting to 0, so complete without an earlier start on this thread
     * returns all CPU time the thread has used so far.
     */
    private final ThreadLocal<Long> startCpuTime = ThreadLocal.withInitial(() -> 0L);
    private final ThreadMXBean threadBean;

    /**
     * Constructs new CPU time measure instance.
     */
    public CpuMeasure() {
        // Support is checked once here; a null bean makes getCurrentThreadCpuTime return 0 rather
        // than query an unsupported feature.
        if (!ManagementFactory.getThreadMXBean().isCurrentThreadCpuTimeSupported()) {
            LOG.error("The '" + NAME + "' measurement will be 0: no JMX support for current thread CPU time.");
            threadBean = null;
        } else {
            threadBean = ManagementFactory.getThreadMXBean();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void start(String tenant, String... context) {
        LOG.debug("Starting '" + NAME + "' measurement for tenant: " + tenant);
        long currentCpuTime = getCurrentThreadCpuTime();
        startCpuTime.set(currentCpuTime);
        LOG.debug("Started '" + NAME + "' measurement with current value: '" + currentCpuTime + "' for tenant: " +
                  tenant);
    }

    @Override
    public long complete(String tenant, String... context) {
        LOG.debug("Completing '" + NAME + "' measurement for tenant: " + tenant);
        long currentCpuTime = getCurrentThreadCpuTime();
        // E.g. start read 2,000,000 ns and this call reads 5,500,000 ns, giving 3,500,000 ns.
        long finalCpuTime = currentCpuTime - startCpuTime.get();
        LOG.debug("Completed '" + NAME + "' measurement with final value: '" + finalCpuTime + "' for tenant: " +
                  tenant);
        return finalCpuTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": [" + getName() + "]";
    }

    /**
     * @return The currently running thread CPU time in nanoseconds
     */
    private long getCurrentThreadCpuTime() {
        return threadBean != null ? threadBean.getCurrentThreadCpuTime() : 0L;
    }
}
