/*
 * Exercises a signed text file that takes a header writer on open and on each rollover. Appends
 * stay verifiable. A rollover past a size limit moves the content into a page named by the given
 * suffix and restarts the live file with the header. Pages can be listed, read and verified one by
 * one. A failed rollover must leave the live file and its data usable.
 */
package com.zallador.metering.agent.impl.storage;

import com.zallador.metering.agent.TestInstallation;
import com.zallador.metering.agent.impl.storage.signer.ChecksumFileSigner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RobustTextFileTest {

    @TempDir
    Path root;

    @Test
    void writesSignsAndRollsOverIntoPagesOldestFirst() throws Exception {
        TestInstallation.create(root);
        Path path = root.resolve("storage/a.mlog");
        StorageUtils.ExceptionalConsumer<BufferedWriter, IOException> header = w -> w.write("header\n");
        try (RobustTextFile file = new RobustTextFile(path, new ChecksumFileSigner())) {
            file.open(header);
            file.write(w -> w.write("line1\n"));
            assertTrue(file.verify());
            // The content "header\nline1\n" is 13 characters, under the limit of 1000, so nothing
            // rolls over and false comes back.
            assertFalse(file.rollover(1000, "1", header));

            // At a limit of 5 the same 13 characters do roll over, into a page with suffix 999.
            assertTrue(file.rollover(5, "999", header));
            file.write(w -> w.write("line2\n"));
            assertTrue(file.rollover(5, "1000", header));

            List<RobustFile<BufferedWriter>> pages = file.getRolledFiles();
            // A plain string sort would put page.1000 before page.999, so this order cannot come
            // from the names' text alone.
            assertEquals(List.of("a.mlog.page.999", "a.mlog.page.1000"),
                    pages.stream().map(p -> p.path().getFileName().toString()).collect(Collectors.toList()));
            assertEquals("header\nline1\n", pages.get(0).getContent());
            assertEquals("header\nline2\n", pages.get(1).getContent());
            assertEquals("header\n", file.getContent());
            assertTrue(pages.get(1).verify());

            // Appending behind the signer's back breaks only that page's signature, while the
            // other page keeps verifying.
            Files.write(pages.get(1).path(), "edited\n".getBytes(), StandardOpenOption.APPEND);
            assertFalse(pages.get(1).verify());
            assertTrue(pages.get(0).verify());
        }
    }

    @Test
    void keepsTheDataWhenReopeningAfterARolloverFailsAndSurvivesARepeatedDelete() throws Exception {
        TestInstallation.create(root);
        Path path = root.resolve("storage/b.mlog");
        try (RobustTextFile file = new RobustTextFile(path, new ChecksumFileSigner())) {
            file.open(w -> w.write("header\n"));
            file.write(w -> w.write("line1\n"));
            // The header writer throws during the rollover, so no page may be left behind, and the
            // live file must still verify and accept writes.
            assertThrows(IOException.class, () -> file.rollover(0, "1", w -> {
                throw new IOException("init failed");
            }));
            assertTrue(file.getRolledFiles().isEmpty());
            assertTrue(file.verify());
            file.write(w -> w.write("line2\n"));
            assertEquals("header\nline1\nline2\n", file.getContent());

            file.delete();
            // A second delete must not throw, and after it the content reads as null.
            file.delete();
            assertNull(file.getContent());
        }
    }
}
