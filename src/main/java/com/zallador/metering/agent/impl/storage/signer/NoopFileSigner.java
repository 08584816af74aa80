package com.zallador.metering.agent.impl.storage.signer;

import java.nio.file.Path;

/**
 * Signs nothing and accepts every file, for files that need no integrity check.
 */
public class NoopFileSigner implements FileSigner {

    @Override
    public void sign(Path path, Path sigPath) {
        // nothing to sign
    }

    @Override
    public boolean verify(Path path, Path sigPath) {
        // Always true, so a file under this signer is never rejected as edited.
        return true;
    }
}
