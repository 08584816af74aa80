/*
 * Keeps the measurement log in memory. A StringWriter holds the current page, starting with a
 * header line, and each rollover turns its content into one or more page objects appended to
 * logTail, then starts a new writer with a fresh header. Access to the writer and the page list
 * mostly goes through one ReentrantLock. Rollover calls initializeWriter while already holding
 * that lock, which the lock's reentrancy allows. Page verification always succeeds, and a page's
 * name is also reported as its checksum.
 */
package com.zallador.metering.agent.impl.log;

import com.zallador.metering.agent.impl.storage.StorageUtils;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class JsonInMemoryMeasurementLog extends AbstractJsonMeasurementLog {

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Constants
    //
    // ---------------------------------------------------------------------------------------------------------------

    private final static Logger LOG = new Logger(JsonInMemoryMeasurementLog.class);

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Fields
    //
    // ---------------------------------------------------------------------------------------------------------------
    
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Replaced on every rollover; accessed under lock.
     */
    private StringWriter measurementWriter;
    private final String name;
    /**
     * Pages produced by rollovers, in creation order; getPages hands out copies of this list, and
     * dispose removes a page from it.
     */
    private final List<MeasurementLog.MeasurementLogPage> logTail;

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Ctor
    //
    // ---------------------------------------------------------------------------------------------------------------

    private JsonInMemoryMeasurementLog(Builder builder) throws IOException {
        super(builder);

        // Computed once from the identity values and used as the base of every page name.
        this.name = StorageUtils.computeLogName(client, product, runtimeUID, licenseSerialNumber);
        
        // Runs before logTail is assigned; initializeWriter does not use logTail.
        initializeWriter();
        logTail = new ArrayList<>();
    }

    // ---------------------------------------------------------------------------------------------------------------
    //
    // MeasurementLog
    //
    // ---------------------------------------------------------------------------------------------------------------
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void internalLog(Measurement measure) throws IOException {
        lock.lock();
        try {
            logMeasurementLine(measure, measurementWriter);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() throws Exception {
        lock.lock();
        try {
            measurementWriter.close();
            logTail.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        lock.lock();
        try {
            return measurementWriter.toString();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean rolloverPage(int threshold) throws IOException {
        lock.lock();
        try {
            // Size is counted in characters of the buffer, header included. Because the header is
            // always present after initializeWriter, rolloverPage() with threshold 0 always rolls,
            // even when the page holds only the header.
            final int measurementSize = measurementWriter.getBuffer().length();
            if (measurementSize <= threshold) {
                return false;
            } else {
                String payload = measurementWriter.toString();
                if (threshold > 0) {
                    LOG.info(String.format("The threshold is a positive number: '%d' performing chunking", threshold));
                    // The requested chunk count is the integer quotient; for example, 2500
                    // characters with threshold 1000 asks for 2 chunks. How lines are grouped is
                    // left to splitStringToChunksByDelimeter, which splits on the newline
                    // delimiter.
                    final int chunks = measurementSize / threshold;
                    List<String> splitLog = StringUtils.splitStringToChunksByDelimeter(payload, "\n", chunks);
                    for (int i = 0; i < splitLog.size(); i++) {
                        String logPage = splitLog.get(i);
                        // Only the first chunk already begins with the header, so each later chunk
                        // gets a freshly rendered header prepended, and every page has a header as
                        // its first line.
                        if (i > 0) {
                            logPage = getHeader() + logPage;
                        }
                        // Page numbers restart at 0 on each rollover, so pages from different
                        // rollovers can end up with the same name.
                        logTail.add(new MeasurementLogPageImpl(logPage, i));
                    }
                } else {
                    LOG.info(String.format("The threshold is a non-positive number: '%d'. The payload will not be chunked", threshold));
                    // A non-positive threshold makes the whole buffer one page.
                    logTail.add(new MeasurementLogPageImpl(payload, 0));
                }
                
                // Resetting the writer after the pages are taken means the next measurement starts
                // a new page with its own header.
                initializeWriter();
                return true;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<MeasurementLogPage> getPages() throws IOException {
        lock.lock();
        try {
            // A copy is returned under the lock so callers can iterate over it, and dispose pages,
            // without changing the list they are looping over.
            return new ArrayList<>(logTail);
        } finally {
            lock.unlock();
        }
    }

    public static BuilderImpl builder() {
        return new BuilderImpl();
    }

    private String getHeader() throws IOException {
        // Renders the header into a separate writer so it can be prepended to chunks without
        // touching the current page.
        try (StringWriter headerWriter = new StringWriter()) {
            logHeader(headerWriter);
            return headerWriter.toString();
        }
    }

    private void initializeWriter() throws IOException {
        lock.lock();
        try {
            // Closing a StringWriter has no effect, and the text of earlier pages was already
            // copied into page objects as strings.
            if (measurementWriter != null) {
                measurementWriter.close();
            }
            measurementWriter = new StringWriter();
            logHeader(measurementWriter);
        } finally {
            lock.unlock();
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Internal Types
    //
    // ---------------------------------------------------------------------------------------------------------------

    private final class MeasurementLogPageImpl implements MeasurementLogPage {

        private String page;
        private int pageNumber;

        private MeasurementLogPageImpl(String page, int pageNumber) {
            if (StringUtils.isNullOrEmpty(page)) {
                throw new IllegalArgumentException("The page should not be null or empty");
            }
            this.page = page;
            this.pageNumber = pageNumber;
        }

        @Override
        public void transferTo(OutputStream out) throws IOException {
            out.write(page.getBytes(Charset.forName("UTF-8")));
        }

        @Override
        public void dispose() {
            // Removal uses object identity, because this class does not override equals. The text
            // is dropped afterwards, so toString returns null for a disposed page.
            logTail.remove(this);
            page = null;
        }

        @Override
        public String toString() {
            return page;
        }

        @Override
        public long getMeasuresCount() {
            lock.lock();
            try {
                // Trims first and splits on any line ending; for example, a header plus two
                // measurement lines gives 3 elements and a count of 2.
                String[] lines = page.trim().split("\r\n|\r|\n");
                // first line is header line, not measures
                return lines.length - 1;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public boolean verify() {
            return true;
        }

        @Override
        public String getName() {
            // Page 0 uses the bare log name and later pages append their number, for example name,
            // name1, name2.
            return pageNumber == 0 ? name : name + pageNumber;
        }

        @Override
        public String getChecksum() {
            // No checksum of the content is computed; the page name is returned instead.
            return getName();
        }
    }

    /**
     * Needs no values beyond the common ones checked by AbstractBuilder.build.
     */
    public static class BuilderImpl extends AbstractBuilder {

        @Override
        public MeasurementLog internalBuild() throws IOException {
            return new JsonInMemoryMeasurementLog(this);
        }
    }
}
