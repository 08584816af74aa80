package com.zallador.metering.agent.impl.storage.signer;

import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Signs a file with the SHA-256 checksum of its contents, so a file edited after its last write
 * no longer verifies.
 */
public class ChecksumFileSigner implements FileSigner {

    private static final Logger LOG = new Logger(ChecksumFileSigner.class);

    private static final String CHECKSUM_ALGORITHM = "SHA-256";

    /**
     * Fails early when the runtime offers no SHA-256 digest.
     */
    public ChecksumFileSigner() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The digest is discarded. The call only makes a missing algorithm fail here rather than
        // at the first sign or verify.
        MessageDigest.getInstance(CHECKSUM_ALGORITHM);
    }

    @Override
    public void sign(Path path, Path sigPath) throws IOException {
        Files.write(sigPath, getChecksumBytes(path));
    }

    @Override
    public boolean verify(Path path, Path sigPath) {
        try {
            // A missing signature file counts as unverified rather than as an error. Read failures
            // are logged and also give false.
            return Files.exists(sigPath) && Arrays.equals(Files.readAllBytes(sigPath), getChecksumBytes(path));
        } catch (IOException e) {
            LOG.warn(String.format("The file '%s' cannot be verified against its signature '%s'", path, sigPath), e);
            return false;
        }
    }

    /**
     * @return the SHA-256 checksum of the contents of the file at path
     */
    public static byte[] getChecksumBytes(Path path) throws IOException {
        try {
            // A new MessageDigest is created on each call, since one instance must not be shared
            // between threads. The whole file is read into memory.
            return MessageDigest.getInstance(CHECKSUM_ALGORITHM).digest(Files.readAllBytes(path));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("The checksum of " + path + " cannot be computed", e);
        }
    }
}
