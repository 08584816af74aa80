/*
 * Keeps per-tenant usage values in memory and periodically writes them to a measurement log; the
 * nested builder sets up that log, the timed flush, optional reporting to a server and a shutdown
 * hook. start and complete forward to every configured Measure, while complete and submit also
 * raise a per-tenant Count and merge values through compute calls on tenantMeasures under a read
 * lock. logAggregates takes the write lock to take and clear the whole map at once, then logs each
 * tenant's values with a time window. build checks the license data and measure names before it
 * opens the log file, and closes that file if the license key or measurement log setup fails.
 */
package com.zallador.metering.agent.impl;

import com.zallador.metering.agent.Measure;
import com.zallador.metering.agent.MeasurementException;
import com.zallador.metering.agent.UsageMeasurement;
import com.zallador.metering.agent.impl.http.HttpRequestFactory;
import com.zallador.metering.agent.impl.http.SSLManager;
import com.zallador.metering.agent.impl.license.LicenseDataExtractor;
import com.zallador.metering.agent.impl.log.JsonFileMeasurementLog;
import com.zallador.metering.agent.impl.log.Measurement;
import com.zallador.metering.agent.impl.log.MeasurementLog;
import com.zallador.metering.agent.impl.storage.RobustFile;
import com.zallador.metering.agent.impl.storage.RobustTextFile;
import com.zallador.metering.agent.impl.storage.StorageUtils;
import com.zallador.metering.agent.impl.storage.signer.ChecksumFileSigner;
import com.zallador.metering.agent.impl.util.AgentUtils;
import com.zallador.metering.agent.impl.util.HashUtils;
import com.zallador.metering.agent.impl.util.MapUtils;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.io.Writer;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;

public class UsageMeasurementImpl extends UsageMeasurement {

  private static final Logger LOG = new Logger(UsageMeasurementImpl.class);

  /**
   * Key of the per-tenant invocation counter; build rejects a measure with this name and
   * submitImpl drops a submitted entry with it.
   */
  public static final String COUNT = "Count";

  /**
   * Stored in each tenant map as the time of its first update since the last flush, and removed
   * again before the values are logged.
   */
  private static final String FROM_TIME = "fromTime";

  /**
   * Appended to the log name to name the scheduled flush task.
   */
  private static final String ACCUMULATOR_SCHEDULER_NAME = ".accumulator";

  /**
   * Appended to the log name to name the scheduled report task.
   */
  private static final String REPORTER_SCHEDULER_NAME = ".reporter";

  private final List<Measure> measures;

  private final MeasurementLog measuresLog;

  /**
   * Passed to every MeasurementLog.log call; build takes it from the configured maximum log size.
   */
  private final int rolloverThreshold;

  /**
   * Tenant to measure name to value, where each inner map also holds FROM_TIME and Count; inner
   * maps are created only in computeMeasureValue.
   */
  private final ConcurrentHashMap<String, Map<String, Long>> tenantMeasures = new ConcurrentHashMap<>();

  /**
   * Each update holds the read lock, so updates run together and ConcurrentHashMap.compute orders
   * those on one tenant; logAggregates holds the write lock while copying and clearing. Without it
   * a tenant first updated between the copy and the clear would be cleared unlogged.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock(true);

  /**
   * The list is copied, so later calls to measure on the builder do not change this instance;
   * logFile must not be null, since its client and product are read here.
   */
  public UsageMeasurementImpl(List<Measure> measures, MeasurementLog logFile, int rolloverThreshold) {
    this.measures = new ArrayList<>(measures);
    this.measuresLog = logFile;
    this.rolloverThreshold = rolloverThreshold;
    LOG.info(String.format("Initializing usage measurement for client info: '%s' for product: '%s' with measures: '%s'", logFile.getClient(), logFile.getProduct(), measures));
  }

  @Override
  public void start(String tenant, String... context) {
    LOG.debug("Starting usage measurement for tenant: " + tenant + " .Using object instance: " + this);
    final String resolvedTenant = resolveTenant(tenant);
    measures.stream().forEach(m -> m.start(resolvedTenant, context));
    LOG.debug("Started usage measurement for tenant: " + tenant);
  }

  @Override
  public void complete(String tenant, String... context) {
    LOG.debug("Completing usage measurement for tenant: " + tenant + " .Using object instance: " + this);
    final String resolvedTenant = resolveTenant(tenant);

    addCount(resolvedTenant);

    // Each measure is completed inside the tenant's compute call, so its end value is aggregated
    // atomically with respect to other updates of the same tenant. Like start, Measure.complete
    // receives the resolved tenant.
    measures.stream().forEach(m -> computeMapEntry(resolvedTenant, (k, v) -> {
      long endValue = m.complete(resolvedTenant, context);
      return computeMeasureValue(m.getName(), endValue, v, m.getAggregationFunction());
    }));
    LOG.debug("Completed usage measurement for tenant: " + tenant);
  }

  @Override
  public void submit(String tenant, Map<String, Long> measures) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Submitting usage measurement for tenant: " + tenant + " for standard aggregation Using object instance: " + this);
    }
    submitImpl(tenant, measures, null);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Submitted usage measurement for tenant: " + tenant + " for standard aggregation");
    }
  }

  @Override
  public void submit(String tenant, Map<String, Long> measures, BinaryOperator<Long> aggregationFunction) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Submitting usage measurement for tenant: " + tenant + " for custom aggregation. Using object instance: " + this);
    }
    submitImpl(tenant, measures, aggregationFunction);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Submitted usage measurement for tenant: " + tenant + " for custom aggregation");
    }
  }

  /**
   * Count is raised even when the submitted map is empty, so each submit counts as one invocation.
   */
  private void submitImpl(String tenant, Map<String, Long> measures, BinaryOperator<Long> aggregationFunction) {
    final String resolvedTenant = resolveTenant(tenant);

    addCount(resolvedTenant);

    // A submitted entry named Count is dropped and logged, so callers cannot alter the invocation
    // counter. Entries are aggregated in parallel; each one goes through its own compute call on
    // the tenant, with the given function or, when it is null, the one of the measure of that name.
    measures.entrySet().parallelStream().filter(e -> {
      if (COUNT.equals(e.getKey())) {
        LOG.error("Ignoring a submitted measure named " + COUNT);
        return false;
      }
      return true;
    }).forEach(e -> computeMapEntry(resolvedTenant, (k, v) -> computeMeasureValue(e.getKey(), e.getValue(), v,
        aggregationFunction != null ? aggregationFunction : getAggregationFunction(e.getKey()))));
  }

  /**
   * build rejects duplicate names, so findFirst matches at most one measure.
   */
  private BinaryOperator<Long> getAggregationFunction(String measureName) {
    // A name that no measure has is aggregated with the default of Measure, the sum.
    return measures.stream().filter(m -> measureName.equals(m.getName())).findFirst()
      .map(Measure::getAggregationFunction).orElse(Long::sum);
  }

  /**
   * A null or empty tenant is booked under the log's client, the customer ID that build read from
   * the license.
   */
  private String resolveTenant(String tenant) {
    return StringUtils.isNullOrEmpty(tenant) ? measuresLog.getClient() : tenant;
  }

  @Override
  public Map<String, Long> getMeasures(String tenant) {
    final String finalTenant = resolveTenant(tenant);
    return tenantMeasures.get(finalTenant);
  }

  @Override
  public Map<String, Map<String, Long>> getAllMeasures() {
    return MapUtils.deepCopy(tenantMeasures);
  }

  /**
   * Adds 1 with Long::sum; the third call for a tenant since the last flush leaves Count at 3.
   */
  private void addCount(String tenant) {
    computeMapEntry(tenant, (k, v) -> computeMeasureValue(COUNT, 1l, v, Long::sum));
  }

  /**
   * Runs inside the outer compute; a null map means the tenant has no entry yet, so a new one is
   * stamped with FROM_TIME. A missing measure takes the value as is, otherwise the function merges
   * old and new: with Long::sum 5 then 3 gives 8, with Math::max it stays 5. The same map is
   * returned so compute stores it.
   */
  private static Map<String, Long> computeMeasureValue(String measureName, Long measureValue, Map<String, Long> measureValues, BinaryOperator<Long> aggregationFunction) {
    if (measureValues == null) {
      measureValues = new ConcurrentHashMap<>();
      measureValues.put(FROM_TIME, System.currentTimeMillis());
    }
    Long currentValue = measureValues.compute(measureName, (k, v) -> ((v == null) ? measureValue : aggregationFunction.apply(v, measureValue)));
    if (LOG.isDebugEnabled()) {
      LOG.debug("Current value of '" + measureName + "' is: " + currentValue);
    }
    return measureValues;
  }

  /**
   * The remapping function, including any Measure.complete it calls, runs inside
   * ConcurrentHashMap.compute while the read lock is held.
   */
  private void computeMapEntry(String key, BiFunction<String, Map<String, Long>, Map<String, Long>> remappingFunction) {
    lock.readLock().lock();
    try {
      tenantMeasures.compute(key, remappingFunction);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Run by the scheduled flush task and first by the shutdown hook; each flush covers what was
   * added since the last one.
   */
  public void logAggregates() {
    ConcurrentHashMap<String, Map<String, Long>> tenantMeasuresCopy = null;
    lock.writeLock().lock();
    try {
      // The copy keeps the same inner maps; after the clear, updates start new maps with a fresh
      // FROM_TIME.
      tenantMeasuresCopy = new ConcurrentHashMap<>(tenantMeasures);
      tenantMeasures.clear();
    } finally {
      lock.writeLock().unlock();
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("Aggregating the following measures in '%s': %s", measuresLog.getName(), tenantMeasuresCopy));
    }

    for (Map.Entry<String, Map<String, Long>> entry : tenantMeasuresCopy.entrySet()) {
      String tenant = entry.getKey();
      Map<String, Long> measureValues = entry.getValue();
      // Removing FROM_TIME from a copy leaves only the measure entries and Count to go into the
      // Measurement.
      Map<String, Long> measureValuesCopy = new ConcurrentHashMap<>(measureValues);
      // Every inner map is created with FROM_TIME, so the unboxing here finds a value; the window
      // runs from the tenant's first update to now.
      long fromTime = measureValuesCopy.remove(FROM_TIME);
      long toTime = System.currentTimeMillis();
      // A failed write is only logged; those values were already cleared from tenantMeasures and
      // are not logged again.
      try {
        measuresLog.log(new Measurement(fromTime, toTime, tenant, measureValuesCopy), rolloverThreshold);
      } catch (IOException e) {
        LOG.error("Failed to log measures", e);
      }
    }
  }

  /**
   * Collects the product, measures and license info; all checks and wiring happen in build.
   */
  public static class BuilderImpl implements Builder {

    private String product;

    private final List<Measure> measures = new ArrayList<>();

    private String licenseFileInfo;

    /**
     * Futures of the scheduled tasks are added to these lists.
     */
    private List<ScheduledFuture<?>> accumulations = new ArrayList<>();
    private List<ScheduledFuture<?>> reportings = new ArrayList<>();

    @Override
    public Builder forProduct(String product) {
      this.product = product;
      return this;
    }

    @Override
    public Builder measure(Measure... measures) {
      this.measures.addAll(Arrays.asList(measures));
      return this;
    }

    @Override
    public Builder licenseFileInfo(String licenseFileInfo) {
      this.licenseFileInfo = licenseFileInfo;
      return this;
    }

    @Override
    public UsageMeasurement build() throws MeasurementException {
      StringUtils.assertNotNullOrEmpty(product, "Value of 'product' is null or empty");
      if (StringUtils.isNullOrEmpty(licenseFileInfo)) {
        throw new MeasurementException("Value of 'licenseFileInfo' is null or empty");
      }

      LicenseDataExtractor licenseProvider = new LicenseDataExtractor(licenseFileInfo);
      final String meteringCustomerId = licenseProvider.getCustomerID();
      if (StringUtils.isNullOrEmpty(meteringCustomerId)) {
        throw new MeasurementException("The given license does not contain CustomerID");
      }

      if (measures.stream().anyMatch(m -> COUNT.equals(m.getName()))) {
        throw new IllegalArgumentException("The measure name " + COUNT + " is illegal");
      }
      // A duplicate shows as fewer distinct names than measures: names a, b, a give 2 distinct
      // against 3.
      if (measures.stream().map(Measure::getName).distinct().count() < measures.size()) {
        throw new IllegalArgumentException("There are some measures with the same name");
      }

      LOG.config(String.format("Metering agent version: %s", AgentUtils.getAgentVersion()));

      if (licenseProvider.isSaasDeployment()) {
        logNetworkInterfaces();
      }

      Configuration config = Configuration.instance();
      LOG.config(config.toDetailedString());
      final String instanceId = config.getInstanceIdentifier();
      // The runtime UID is the decimal hashCode of the instance identifier, so it can be negative,
      // for example "-12345".
      final String runtimeUID = Integer.toString(instanceId.hashCode());
      final String runtimeAlias = config.getRuntimeAlias();
      String initMessage = String.format("Initializing usage measurement for product '%s', for client '%s' with runtime UID '%s' ", product, meteringCustomerId, runtimeUID);
      if (!StringUtils.isNullOrEmpty(runtimeAlias)) {
        initMessage += "and runtime alias: " + runtimeAlias;
      }
      LOG.config(initMessage);

      Path logDir = config.getCurrentStorage();

      String licenseSerialNumber = licenseProvider.getSerialNumber();
      if (StringUtils.isNullOrEmpty(licenseSerialNumber)) {
        throw new MeasurementException("The given license does not contain SerialNumber");
      }
      // The file name is built from the customer ID, product, runtime UID and license serial
      // number, so each combination has its own log file.
      Path logPath = StorageUtils.computeFilePath(logDir, StorageUtils.MEASUREMENT_LOG_EXT, meteringCustomerId, product, runtimeUID, licenseSerialNumber);
      if (logPath == null) {
        throw new MeasurementException(String.format("Unable to compute a path for the '%s' file for client '%s', product '%s', runtime ID '%s' and license serial number '%s'", StorageUtils.MEASUREMENT_LOG_EXT, meteringCustomerId, product, runtimeUID, licenseSerialNumber));
      }
      RobustFile<? extends Writer> logFile;
      try {
        // From here on the file is open, so each later failure path closes it before throwing.
        logFile = new RobustTextFile(logPath, new ChecksumFileSigner());
      } catch (NoSuchAlgorithmException | InvalidKeySpecException e1) {
        throw new MeasurementException("The log file cannot be initialized", e1);
      }

      String licenseKey = licenseProvider.getLicenseKey();
      if (StringUtils.isNullOrEmpty(licenseKey)) {
        try {
          logFile.close();
        } catch (Exception e) {
          LOG.debug("Issue while closing opened log file stream", e);
        }
        throw new MeasurementException("The given license does not contain LicenseKey");
      }
      try {
        // Only the SHA-256 hash of the license key is given to the measurement log.
        licenseKey = HashUtils.hashStringWithSha256(licenseKey);
      } catch (NoSuchAlgorithmException e) {
        try {
          logFile.close();
        } catch (Exception ex) {
          LOG.debug("Issue while closing opened log file stream", ex);
        }
        throw new MeasurementException("There is an issue with processing LicenseKey.", e);
      }

      final String cloudID = config.getCloudID();
      final MeasurementLog measuresLog;
      try {
        measuresLog = JsonFileMeasurementLog.builder()
          .withLogFile(logFile).withProduct(product).withClient(meteringCustomerId).withRuntimeUID(runtimeUID)
          .withLicenseSerialNumber(licenseSerialNumber).withLicenseKey(licenseKey)
          .withCloudID(cloudID).withRuntimeAlias(runtimeAlias)
          .build();
      } catch (IOException e) {
        try {
          logFile.close();
        } catch (Exception ex) {
          LOG.debug("Issue while closing opened log file stream", ex);
        }
        throw new MeasurementException("There is an issue while initializing the measurement log", e);
      }

      int rolloverThreshold = config.getMaxLogSize();

      measures.stream().forEach(m -> StringUtils.assertNotNullOrEmpty(m.getName(), "Name of " + m + " is null or empty"));

      UsageMeasurementImpl um = new UsageMeasurementImpl(measures, measuresLog, rolloverThreshold);

      int accumulationPeriod = config.getAccumulationPeriod();
      // With a period of zero or less there is no timed flush, and values reach the log only
      // through the shutdown hook.
      if (accumulationPeriod > 0) {
        String name = measuresLog.getName() + ACCUMULATOR_SCHEDULER_NAME;
        ScheduledFuture<?> accumulation = TaskScheduler.instance()
          .schedule(name, um::logAggregates, accumulationPeriod, TimeUnit.SECONDS);
        accumulations.add(accumulation);
      }

      // Actions run in list order, so when reporting is on the final flush runs before the final
      // report.
      List<Runnable> shutdownActions = new ArrayList<>();
      shutdownActions.add(um::logAggregates);

      // Without a positive report period nothing is sent and data stays in the log file.
      if (config.getReportPeriod() > 0) {
        SSLManager ssl = new SSLManager(config);
        Proxy proxy = config.getProxy();
        int connectTimeout = config.getServerConnectTimeout();
        int readTimeout = config.getServerReadTimeout();
        int writeChunck = config.getServerWriteChunkSize();
        HttpRequestFactory http = new HttpRequestFactory(ssl, proxy, connectTimeout, readTimeout, writeChunck);
        URL serverUrl = config.getServerUrl();
        // Reports, including those for additional logs, are always sent compressed.
        boolean gzip = true;

        Reporter reporter = new Reporter(measuresLog, http, serverUrl, gzip);
        String name = measuresLog.getName() + REPORTER_SCHEDULER_NAME;
        ScheduledFuture<?> reporting = TaskScheduler.instance()
          .schedule(name, reporter::report, config.getReportPeriod(), TimeUnit.SECONDS);
        reportings.add(reporting);

        // Blocks build until the additional logs are reported or the server read timeout runs out.
        scheduleReportOfAdditionalLogs(measuresLog, logPath, http, serverUrl, gzip, readTimeout);

        shutdownActions.add(() -> {
          try {
            reporter.reportAndThrowException();
          } catch (IOException e1) {
            LOG.warn(String.format("The metering data for '%s' could not be reported during shutdown", product), e1);
          }
        });
      }

      //register shutdown hook
      Runtime.getRuntime().addShutdownHook(new Thread(new CompositeRunnable(shutdownActions), logFile.path().getFileName() + " save and send shutdown hook"));

      return um;
    }

    /**
     * Called only for SaaS deployments; writes each non-loopback interface with its display name,
     * up or down state and addresses with prefix lengths.
     */
    private static void logNetworkInterfaces() {
      try {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
          if (!nic.isLoopback()) {
            String nicDescr = nic.getName();
            if (nic.getDisplayName() != null) {
              nicDescr += " (" + nic.getDisplayName() + ")";
            }
            nicDescr += " (" + (nic.isUp() ? "up" : "down") + ")";
            LOG.config("Found network interface: " + nicDescr);
            for (InterfaceAddress addr : nic.getInterfaceAddresses()) {
              String addrStr = addr.getAddress() + "/" + addr.getNetworkPrefixLength();
              LOG.config("\tAddress: " + addrStr);
            }
          }
        }
      } catch (SocketException e) {
        LOG.error("Failed to list network interfaces and addresses", e);
      }
    }

    /**
     * Runs the actions in iteration order on the calling thread; a runtime exception from one ends
     * the loop, so later actions do not run.
     */
    private static class CompositeRunnable implements Runnable {
      private final Iterable<Runnable> runnables;

      public CompositeRunnable(Iterable<Runnable> runnables) {
        this.runnables = runnables;
      }

      @Override
      public void run() {
        for (Runnable runnable : runnables) {
          runnable.run();
        }
      }
    }

    /**
     * One task is submitted and the executor is shut down at once, then build waits up to timeout
     * milliseconds; shutdownNow in the finally block interrupts the task if it is still running.
     */
    private void scheduleReportOfAdditionalLogs(MeasurementLog measuresLog, Path logPath, HttpRequestFactory httpClient, URL reportEndpoint, boolean gzip, int timeout) {
      ExecutorService executor = Executors.newSingleThreadExecutor();
      try {
        executor.submit(() -> reportAdditionalLogsForCurrentProduct(measuresLog, logPath, httpClient, reportEndpoint, gzip));
        LOG.debug("Shutting down the executor");
        executor.shutdown();
        executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        LOG.error("The additional logs reporting has been interrupted", e);
      } finally {
        if (!executor.isTerminated()) {
          LOG.error(String.format("The additional logs reporting is not finished after '%d'ms. Shutting it down", timeout));
        }
        executor.shutdownNow();
        LOG.debug("Executor shutdown finished");
      }
    }

    /**
     * Each log found by StorageUtils for this log and path gets its own Reporter, and they report
     * in parallel; only a failure to gather the logs is caught and logged here.
     */
    private void reportAdditionalLogsForCurrentProduct(MeasurementLog measuresLog, Path logPath, HttpRequestFactory httpClient, URL reportEndpoint, boolean gzip) {
      try {
        Set<MeasurementLog> additionalLogs = StorageUtils.getAdditionalMeasurementLogs(measuresLog, logPath);
        additionalLogs.parallelStream().forEach(m -> {
          Reporter reporter = new Reporter(m, httpClient, reportEndpoint, gzip);
          reporter.report();
        });
      } catch (IOException e) {
        LOG.error("There is an issue while initializing the additional measurement logs", e);
      }
    }
  }
}
