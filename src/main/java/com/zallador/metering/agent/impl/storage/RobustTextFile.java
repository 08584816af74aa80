/*
 * Wraps one text file so many instances and threads can share it: static maps keyed by the
 * normalized path hold one fair lock and one open BufferedWriter per path. open must run before
 * write or reset, which otherwise fail with IllegalStateException. Each write runs the caller's
 * callback on the shared writer, flushes it and re-signs the file into a '.sig' sibling through
 * the FileSigner. rollover moves a file grown past a threshold, with its signature, to a
 * '.page.<suffix>' sibling and opens a fresh file in its place. Operations hit by
 * ClosedByInterruptException clear the interrupt flag, retry once and set the flag again.
 */
package com.zallador.metering.agent.impl.storage;

import com.zallador.metering.agent.impl.storage.signer.ChecksumFileSigner;
import com.zallador.metering.agent.impl.storage.signer.FileSigner;
import com.zallador.metering.agent.logger.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.DatatypeConverter;

/**
 * Handles file resources in a thread safe manner, using one lock and one writer per file path.
 */
public class RobustTextFile implements RobustFile<BufferedWriter> {
    private static final Logger LOG = new Logger(RobustTextFile.class);

    /**
     * One lock per path string, added by the constructor and never removed, so every instance for
     * a path, including ones created after delete, locks the same object.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> FILE_LOCKS = new ConcurrentHashMap<>();
    /**
     * A writer exists for a path only between open and close, delete or rollover; it is shared by
     * all instances of that path, so close on one instance closes it for all of them.
     */
    private static final Map</* Path of the log file */ String, /*The writer of the file*/ BufferedWriter> FILE_WRITERS = new ConcurrentHashMap<>();
    /**
     * Re-signs the file after each write and checks it in verify.
     */
    private final FileSigner signer;
    private final Path sigPath;
    private final Path path;

    public RobustTextFile(Path path, FileSigner signer) {
        if(path == null) {
            throw new IllegalArgumentException("The input path should not be null");
        }

        // Normalizing makes 'logs/./m.log' and 'logs/m.log' use the same lock and writer key.
        this.path = path.normalize();
        this.sigPath = getSignaturePathForFile(path);
        this.signer = signer;

        // Fair lock, so waiting threads get the file in arrival order. Every method later looks
        // this lock up by path.
        FILE_LOCKS.computeIfAbsent(this.path.toString(), k -> new ReentrantLock(true));
    }

    @Override
    public Path path() {
        return this.path;
    }

    @Override
    public void open(final StorageUtils.ExceptionalConsumer<? super BufferedWriter, IOException> init) throws IOException {
        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
           internalOpen(init);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void write(final StorageUtils.ExceptionalConsumer<? super BufferedWriter, IOException> writer) throws IOException {
        if(writer == null) {
            throw new IllegalArgumentException("The writing consumer should not be null");
        }

        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
           internalWrite(writer);
        } catch (final ClosedByInterruptException e) {
            LOG.info("The write operation to '" + this.path + "' has failed. The thread interruption will be cleared, a new write will be tried and the thread will be interrupted again", e);
            internalWriteAfterInterruption(writer);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void reset(final StorageUtils.ExceptionalConsumer<? super BufferedWriter, IOException> reset) throws IOException {
        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
           LOG.debug("Resetting the file in: " + this.path);

            // The old writer is closed but stays in the map until internalReset puts the
            // truncating writer in its place.
            final BufferedWriter out = FILE_WRITERS.get(this.path.toString());
            assertOpen(out);

            out.close();

            internalReset(reset);
        } catch (final ClosedByInterruptException e) {
            LOG.info("The reset operation to '" + this.path + "' has failed. The thread interruption will be cleared, a new reset will be tried and the thread will be interrupted again", e);
            internalResetAfterInterruption(reset);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean rollover(final long threshold, final String additionalSuffix, final StorageUtils.ExceptionalConsumer<? super BufferedWriter, IOException> init) throws IOException {
        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
            final long size = Files.size(this.path);
            // Equal to the threshold does not roll: with threshold 1000 a 1000-byte file stays and
            // a 1001-byte file moves. Files.size throws if the live file is missing.
            if(size <= threshold) {
                LOG.debug(String.format("The current file size '%d' of file '%s' does not exceed the threshold '%d'. Skipping the roll over", size, this.path, threshold));
                return false;
            }

            // Close the writer of the file before moving it
            internalClose();

            // For 'm.log' and suffix '3' the page is 'm.log.page.3' and its signature
            // 'm.log.page.3.sig'.
            final Path rolled = this.path.resolveSibling(this.path.getFileName() + ".page." + additionalSuffix);
            Files.move(this.path, rolled, StandardCopyOption.ATOMIC_MOVE);
            LOG.debug(String.format("Rollover at threshold %s from '%s' to '%s'", threshold, this.path, rolled));

            final Path rolledSigPath = getSignaturePathForFile(rolled);

            // A missing signature is not an error; the page is then rolled without one.
            if(this.sigPath.toFile().exists()) {
                LOG.debug("Rolling over the signature file located in: " + this.sigPath);
                Files.move(this.sigPath, rolledSigPath, StandardCopyOption.ATOMIC_MOVE);
            } else {
                LOG.debug(String.format("There is no signature file located in: '%s'. Rollover will not be performed for it.", this.sigPath));
            }

            // Opens a fresh live file under the original path and runs init on it. If that fails,
            // the rolled page and its signature are moved back, reopened, and the error is rethrown.
            try {
                internalOpen(init);
            } catch (final IOException e) {
                LOG.error(String.format("The internal open for '%s' did not succeed. Moving back the rolled over file in '%s' and the rolled over signature file in '%s'",
                                this.path, rolled, rolledSigPath));
                // Drops any writer the failed open left in the map, so the following open creates
                // a new one on the restored file, which is non-empty and so opened for append with
                // no init.
                internalClose();
                Files.move(rolled, this.path, StandardCopyOption.ATOMIC_MOVE);             // On error, move back the rolled over file and its signature
                if(rolledSigPath.toFile().exists()) {
                    Files.move(rolledSigPath, this.sigPath, StandardCopyOption.ATOMIC_MOVE);
                }
                internalOpen(null);
                throw e;
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void transferTo(final OutputStream to) throws IOException {
        // Writes hold the same path lock and flush before releasing it, so the copy sees only
        // whole writes.
        lockAndTransferPathTo(this.path, to, FILE_LOCKS.get(this.path.toString()));
    }

    @Override
    public void close() {
        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
            internalClose();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getContent() {
        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
            if (!Files.exists(this.path)) {
                LOG.debug("The file in path '" + this.path + "' does not exist. Returning null as content");
                return null;
            }

            try {
                return readFullContent();
            } catch (final ClosedByInterruptException e) {
                LOG.info("The read operation from '" + this.path + "' has failed. The thread interruption will be cleared, a new read will be tried and the thread will be interrupted again", e);
                return readFullContentAfterInterruption();
            } catch (final IOException e) {
                LOG.error(String.format("The content of file in path '%s' could not be read", this.path), e);
                return null;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<RobustFile<BufferedWriter>> getRolledFiles() throws IOException {
        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
            // Each listed page gets a new instance that shares this signer; its constructor
            // registers a lock keyed by the page's own path, not this file's lock.
            return StorageUtils.getRolledMeasurementLogFilesFromPath(this.path)
                    .stream()
                    .map(p -> new RobustTextFile(p, this.signer))
                    .collect(Collectors.toList());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void delete() throws IOException {
        // The lock stays in the shared map, so later calls on any instance for this path still
        // share it.
        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
            internalDelete();
        } catch (final ClosedByInterruptException e) {
            LOG.info("The delete operation of '" + this.path + "' has failed. The thread interruption will be cleared, a new delete will be tried and the thread will be interrupted again", e);
            internalDeleteAfterInterruption();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long getLineCount() {
        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
            // Returns 0 both for an empty file and when counting fails.
            return internalGetLineCount();
        } catch (final ClosedByInterruptException e) {
            LOG.info("The delete operation of '" + this.path + "' has failed. The thread interruption will be cleared, a new delete will be tried and the thread will be interrupted again", e);
            return internalGetLineCountAfterInterruption();
        } catch (final IOException e) {
            LOG.error(String.format("The lines of file in path '%s' could not be counted", this.path), e);
            return 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean verify() {
        // Checks the file against its '.sig' sibling through the signer.
        return this.signer.verify(this.path, this.sigPath);
    }

    @Override
    public String getChecksum() {
        final ReentrantLock lock = FILE_LOCKS.get(this.path.toString());
        lock.lock();
        try {
            String id = null;
            try {
                // Hex-encodes the checksum bytes in upper case. If that throws, the ID falls back
                // to the file name followed by the last-modified milliseconds, e.g. 'm.log' at
                // 1234 gives 'm.log1234'.
                id = DatatypeConverter.printHexBinary(ChecksumFileSigner.getChecksumBytes(this.path)).toUpperCase(Locale.ENGLISH);
            } catch(final Exception e) {
                LOG.warn("The unique ID cannot be calculated. Using file name and last modified as ID", e);
                id = this.path.getFileName().toString() + this.path.toFile().lastModified();
            }

            return id;
        } finally {
            lock.unlock();
        }
    }


    private void internalOpen(final StorageUtils.ExceptionalConsumer<? super BufferedWriter, IOException> init) throws IOException {
        LOG.debug("Opening the file handler for: " + this.path);
        final StandardOpenOption openOption;
        final boolean callInit;

        // Three cases: a missing file is created with its directories and gets init; an empty file
        // is truncated and gets init; a non-empty file is opened for append and init is skipped.
        if(!Files.exists(this.path)) {
            Files.createDirectories(this.path.getParent());
            openOption = StandardOpenOption.CREATE;
            callInit = true;
        } else if(Files.size(this.path) == 0) {
            openOption = StandardOpenOption.TRUNCATE_EXISTING;
            callInit = true;
        } else {
            openOption = StandardOpenOption.APPEND;
            callInit = false;
        }

        // An existing writer for the path is reused, so the open option chosen above only matters
        // when a new writer is created.
        if(FILE_WRITERS.get(this.path.toString()) == null) {
            FILE_WRITERS.put(this.path.toString(), Files.newBufferedWriter(this.path,
                    openOption));
        }

        if(callInit && init != null) {
            // write takes the path lock again while the caller already holds it, which works
            // because ReentrantLock counts holds per thread; it also flushes and signs after init.
            write(init);
        }
    }

    private void internalReset(StorageUtils.ExceptionalConsumer<? super BufferedWriter, IOException> reset) throws IOException {
        // Truncate and try to open again
        FILE_WRITERS.put(this.path.toString(), Files.newBufferedWriter(this.path,
                    // Create if not exist
                    StandardOpenOption.CREATE,
                    // Force reset of file
                    StandardOpenOption.TRUNCATE_EXISTING));

        // Checked after the truncating open; this is an IllegalStateException, which the
        // IOException handlers of callers do not catch.
        if(Files.size(this.path) > 0) {
            throw new IllegalStateException("Failed to clear the file " + this.path);
        }

        // Calls internalWrite directly because the lock is already held; the reset content is
        // flushed and signed there.
        if(reset != null) {
            internalWrite(reset);
        }
    }

    private void internalResetAfterInterruption(StorageUtils.ExceptionalConsumer<? super BufferedWriter, IOException> reset) throws IOException {
        try {
            // Clears the interrupt flag so the retry's channel is not closed straight away. The
            // finally block sets the flag again, so the caller still sees the interrupt.
            Thread.interrupted();
            internalReset(reset);
        } finally {
            Thread.currentThread().interrupt();
        }
    }

    private void internalWrite(StorageUtils.ExceptionalConsumer<? super BufferedWriter, IOException> exceptionalConsumer) throws IOException {
        LOG.debug("Writing to path: " + this.path);

        final BufferedWriter out = FILE_WRITERS.get(this.path.toString());

        // Null means open was never called for this path or the writer was removed by close,
        // delete or rollover.
        assertOpen(out);

        exceptionalConsumer.accept(out);

        out.flush();

        // Signing follows the flush so the signature covers the bytes now on disk.
        this.signer.sign(this.path, this.sigPath);
    }

    private void internalWriteAfterInterruption(StorageUtils.ExceptionalConsumer<? super BufferedWriter, IOException> exceptionalConsumer) throws IOException {
        try {
            Thread.interrupted();
            // The interrupted channel is unusable, so its writer is dropped before reopening; a
            // second failure propagates after the flag is set again.
            internalClose();
            // The file is reopened without init, and the writer callback is replayed on it.
            internalOpen(null);
            internalWrite(exceptionalConsumer);
        } finally {
            Thread.currentThread().interrupt();
        }
    }

    private void internalClose() {
        final BufferedWriter out = FILE_WRITERS.remove(this.path.toString());

        if(out != null) {
            LOG.debug("Closing the file handler for: " + this.path);
            try {
                out.close();
            } catch (final IOException e) {
                LOG.error(String.format("The log file stream '%s' could not be closed", this.path));
            }
        }
    }

    private void internalDelete() throws IOException {
        // Close handler to this file
        internalClose();

        // Delete the log file
        LOG.debug("Deleting the file located in: " + this.path);
        // deleteIfExists makes a missing file a no-op rather than an error.
        boolean deleted = Files.deleteIfExists(this.path);
        LOG.debug(String.format("File located in: %s is deleted: %s", this.path, deleted));

        // The signature is removed even when the file itself was already gone.
        internalDeleteSignature();
    }

    private void internalDeleteSignature() throws IOException {
        // Delete the signature file
        LOG.debug(String.format("Deleting the signature file located in: %s", this.sigPath));
        boolean deleted = Files.deleteIfExists(this.sigPath);
        LOG.debug(String.format("Signature file located in: %s is deleted: %s", this.sigPath, deleted));
    }

    private void internalDeleteAfterInterruption() throws IOException {
        try {
            Thread.interrupted();
            internalDelete();
        } finally {
            Thread.currentThread().interrupt();
        }
    }

    private long internalGetLineCount() throws IOException {
        // try-with-resources closes the line stream so the file handle is released.
        try (final Stream<String> stream = Files.lines(this.path, StandardCharsets.UTF_8)) {
            return stream.count();
        }
    }

    private long internalGetLineCountAfterInterruption() {
        try {
            // Same clear, retry and restore sequence; here a second IOException is logged and
            // turned into 0.
            Thread.interrupted();
            return internalGetLineCount();
        } catch (final IOException e) {
            LOG.error(String.format("The lines of file in path '%s' could not be counted", this.path), e);
            return 0;
        } finally {
            Thread.currentThread().interrupt();
        }
    }

    private void lockAndTransferPathTo(final Path path, final OutputStream to, final ReentrantLock lock) throws IOException {
        // Arguments are checked before locking, so bad input fails without taking the lock.
        if(path == null) {
            throw new IllegalArgumentException("The input path should not be null");
        }

        if(to == null) {
            throw new IllegalArgumentException("The OutputStream should not be null");
        }

        lock.lock();
        try {
            transferPathTo(path, to);
        } catch(final ClosedByInterruptException e) {
            LOG.info("The transfer operation from '" + path + "' has failed. The thread interruption will be cleared, a new transfer will be tried and the thread will be interrupted again", e);
            transferPathToAfterInterruption(path, to);
        } finally {
            lock.unlock();
        }
    }

    private void assertOpen(final Writer out) {
        if(out == null) {
            throw new IllegalStateException(String.format("The writer for '%s' is not opened", this.path));
        }
    }

    private String readFullContent() throws IOException {
        // Do not get this function to be used from multiple source directly. Use getContent() for that
        final Path realPath = this.path.toFile().getCanonicalFile().toPath();
        LOG.debug("Reading content of " + realPath);
        return new String(Files.readAllBytes(realPath), StandardCharsets.UTF_8);
    }

    private String readFullContentAfterInterruption() {
        try {
            // Same clear, retry and restore sequence; a second IOException is logged and yields
            // null.
            Thread.interrupted();
            return readFullContent();
        } catch (final IOException e) {
            LOG.error(String.format("The content of file in path '%s' could not be read", this.path), e);
            return null;
        } finally {
            Thread.currentThread().interrupt();
        }
    }

    private void transferPathTo(Path path, OutputStream to) throws IOException {
        // A missing file writes nothing to the stream and raises no exception.
        if(Files.exists(path)) {
            LOG.debug(String.format("The input path '%s' exists, trying to transfer it to the output stream", path));
            Files.copy(path, to);   // The output stream is not flushed here
        } else {
            LOG.warn(String.format("The input path '%s' does not exist, skipping transfer", path));
        }
    }

    private void transferPathToAfterInterruption(Path path, OutputStream to) throws IOException {
        try {
            Thread.interrupted();
            transferPathTo(path, to);
        } finally {
            Thread.currentThread().interrupt();
        }
    }

    private static Path getSignaturePathForFile(final Path filePath) {
        // 'm.log' gets 'm.log.sig' in the same directory.
        return filePath.resolveSibling(filePath.getFileName() + ".sig");
    }
}
