package com.zallador.metering.agent.impl.storage.signer;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Signs a file into a signature file beside it, and checks the file against that signature.
 */
public interface FileSigner {

    /**
     * Writes the signature of the file at path to sigPath.
     */
    void sign(Path path, Path sigPath) throws IOException;

    /**
     * @return true if the signature in sigPath matches the current contents of the file at path
     */
    boolean verify(Path path, Path sigPath);
}
