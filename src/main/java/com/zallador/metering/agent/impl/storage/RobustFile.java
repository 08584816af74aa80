package com.zallador.metering.agent.impl.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

/**
 * A file that one or more holders share by path, where O is the writer type handed to the init,
 * write and reset callbacks.
 */
public interface RobustFile<O> extends AutoCloseable {
    /**
     * @return The path of the file that is the target of this class
     */
    Path path();

    /**
     * Opens the resources, calls the initialization function ONLY if the file is new or empty
     * <br> This operation should be robust to the following situations:
     * <br> - The directory of the specified real path does not exist
     * <br> - The file does not exist
     * <br> - The file exists and has contents
     * <br> - The file exists and has no contents
     */
    void open(StorageUtils.ExceptionalConsumer<? super O, IOException> init) throws IOException;

    /**
     * Writes to the real path using the specified consumer
     */
    void write(StorageUtils.ExceptionalConsumer<? super O, IOException> writer) throws IOException;

    /**
     * Clears the contents of the file and calls the reset function on the clean file
     */
    void reset(StorageUtils.ExceptionalConsumer<? super O, IOException> reset) throws IOException;

    /**
     * Transfers the contents of this file through an {@link OutputStream}
     */
    void transferTo(OutputStream to) throws IOException;

    /**
     * @return The contents of the file as a {@link String}
     */
    String getContent();

    /**
     * Rolls over the contents of the real file if the threshold is exceeded
     * <br> The rolled file will have this file's name with ".page.$suffix" extension
     */
    boolean rollover(long threshold, String additionalSuffix, StorageUtils.ExceptionalConsumer<? super O, IOException> init) throws IOException;

    /**
     * @return The rolled files for this specific file based on the real path
     */
    List<RobustFile<O>> getRolledFiles() throws IOException;

    /**
     * Deletes this file
     */
    void delete() throws IOException;

    /**
     * Line count, signature check and checksum of the current contents, used to describe a file
     * before it is sent.
     */
    long getLineCount();
    boolean verify();
    String getChecksum();
}
