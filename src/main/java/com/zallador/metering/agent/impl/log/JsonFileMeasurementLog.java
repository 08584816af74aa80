/*
 * Stores the measurement log in a RobustFile. The constructor opens the file with logHeader as the
 * header callback, and each measurement is appended as one JSON line. Rollover passes the current
 * time in milliseconds and logHeader to RobustFile.rollover to start a new page. Rolled files are
 * exposed as pages that can be transferred, verified and deleted. Before each write the current
 * file is verified, and a failed check requests a rollover with threshold 0 before the new line is
 * appended.
 */
package com.zallador.metering.agent.impl.log;

import com.zallador.metering.agent.impl.storage.RobustFile;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class JsonFileMeasurementLog extends AbstractJsonMeasurementLog {

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Constants
    //
    // ---------------------------------------------------------------------------------------------------------------

    private final static Logger LOG = new Logger(JsonFileMeasurementLog.class);

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Fields
    //
    // ---------------------------------------------------------------------------------------------------------------

    private final RobustFile<? extends Writer> logFile;

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Ctor
    //
    // ---------------------------------------------------------------------------------------------------------------

    private JsonFileMeasurementLog(BuilderImpl builder) throws IOException {
        super(builder);

        this.logFile = builder.getLogFile();

        // logHeader is handed over as a callback so that the file itself can write the header line
        // of a page.
        logFile.open(this::logHeader);
    }

    // ---------------------------------------------------------------------------------------------------------------
    //
    // MeasurementLog
    //
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public String getName() {
        // Only the file name is returned, without its directory.
        return logFile.path().getFileName().toString();
    }

    @Override
    public void internalLog(Measurement measure) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Writing measure: " + measure);
        }

        // When the current file fails verification, a rollover with threshold 0 is requested so
        // the content that failed the check moves to a rolled page before new lines are appended.
        // The outcome is only logged, and the measurement is written either way.
        if (!logFile.verify()) {
            if (!rolloverPage()) {
                LOG.warn(String.format("The log page is not created for non-integral log '%s' with checksum '%s'.", logFile.path(), logFile.getChecksum()));
            } else {
                // Takes the last entry of getPages as the page just rolled; this relies on the
                // order in which RobustFile returns rolled files.
                MeasurementLogPage newestRolledPage = getNewestRolledPage();
                if (newestRolledPage == null) {
                    LOG.warn(String.format("The log page cannot be found for non-integral log '%s' with checksum '%s'.", logFile.path(), logFile.getChecksum()));
                } else {
                    LOG.warn(String.format("The log page '%s' with checksum '%s' is not integral.", newestRolledPage.getName(), newestRolledPage.getChecksum()));
                }
            }
        }

        logFile.write(out -> logMeasurementLine(measure, out));
    }

    @Override
    public void close() throws Exception {
        logFile.close();
    }

    @Override
    public String toString() {
        return logFile.getContent();
    }

    @Override
    public boolean rolloverPage(int threshold) throws IOException {
        // The current time in milliseconds, as a string, is passed to RobustFile.rollover, and
        // logHeader writes the header of the new page.
        return logFile.rollover(threshold, String.valueOf(System.currentTimeMillis()), this::logHeader);
    }

    @Override
    public List<MeasurementLogPage> getPages() throws IOException {
        // Each call wraps the rolled files anew, so page objects are not shared between calls.
        return logFile.getRolledFiles().stream().map(file -> new MeasurementLogPageImpl(file)).collect(Collectors.toList());
    }

    public static BuilderImpl builder() {
        return new BuilderImpl();
    }

    /**
     * Returns null when there are no rolled pages.
     */
    private MeasurementLogPage getNewestRolledPage() throws IOException {
        List<MeasurementLogPage> allPages = getPages();
        if (allPages == null || allPages.isEmpty()) {
            return null;
        }

        return allPages.get(allPages.size() - 1);
    }
    // ---------------------------------------------------------------------------------------------------------------
    //
    // Internal Types
    //
    // ---------------------------------------------------------------------------------------------------------------

    private static final class MeasurementLogPageImpl implements MeasurementLogPage {

        // ---------------------------------------------------------------------------------------------------------------
        //
        // Fields
        //
        // ---------------------------------------------------------------------------------------------------------------

        private final RobustFile<? extends Writer> pageFile;

        // ---------------------------------------------------------------------------------------------------------------
        //
        // Ctor
        //
        // ---------------------------------------------------------------------------------------------------------------

        private MeasurementLogPageImpl(RobustFile<? extends Writer> pageFile) {
            this.pageFile = pageFile;
        }

        @Override
        public void transferTo(OutputStream out) throws IOException {
            pageFile.transferTo(out);
        }

        @Override
        public void dispose() {
            // A failed delete is logged rather than thrown, together with whether the file still
            // exists, so a caller disposing several pages carries on past a failure.
            try {
                pageFile.delete();
            } catch (IOException e) {
                final Path pagePath = pageFile.path();
                if (pagePath.toFile().exists()) {
                    LOG.error("Log page " + pagePath + " exists");
                } else {
                    LOG.error("Log page " + pagePath + " doesn't exist");
                }
                LOG.error("Failed to dispose log page " + pagePath, e);
            }
        }

        @Override
        public String toString() {
            return pageFile.getContent();
        }

        @Override
        public long getMeasuresCount() {
            // Subtracts the header line; for example, a page with a header and three measurement
            // lines reports 3.
            long lineCount = pageFile.getLineCount();
            // first line is header line, not measures
            return lineCount - 1;
        }

        @Override
        public boolean verify() {
            return pageFile.verify();
        }

        @Override
        public String getName() {
            return pageFile.path().getFileName().toString();
        }

        @Override
        public String getChecksum() {
            return pageFile.getChecksum();
        }
    }

    /**
     * Adds the RobustFile to the common builder values. withLogFile must be called before build,
     * or internalBuild throws IllegalArgumentException once the common checks have passed.
     */
    public static class BuilderImpl extends AbstractBuilder {

        private RobustFile<? extends Writer> logFile;

        public Builder withLogFile(RobustFile<? extends Writer> logFile) {
            this.logFile = logFile;
            return this;
        }

        public RobustFile<? extends Writer> getLogFile() {
            return logFile;
        }

        @Override
        public MeasurementLog internalBuild() throws IOException {
            if (logFile == null) {
                throw new IllegalArgumentException("Value of 'logFile' is null");
            }
            return new JsonFileMeasurementLog(this);
        }
    }
}
