package com.zallador.metering.agent.impl.config;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Configuration used by the Metering Agent to determine the SAG installation on the file system.
 *
 *
 */
public final class SAGInstallationConfiguration
{

    private SAGInstallationConfiguration()
    {
        // Empty constructor
    }

    public static final String PROP_SAG_ROOT_DIR = "sag.install.root";

    /**
     * Default SAG installation root. It is expected to specify proper one when it is not contained in the agent
     * component path.
     */
    public static final Path DEFAULT_SAG_ROOT_DIR = Paths.get("../../");

    public static final String DEFAULT_STORAGE_DIR = "common/metering/storage";

    public static Path getSagRoot()
    {
        Path sagRoot = PropertyExtractor.getFolderProp(PROP_SAG_ROOT_DIR, DEFAULT_SAG_ROOT_DIR);
        // Made absolute against the working directory, so the default ../../ points two levels
        // above where the process started.
        Path actualSagRoot = sagRoot.toAbsolutePath().normalize();
        if (!ConfigurationHelper.isSagRootValid(actualSagRoot))
        {
            ConfigurationHelper.logDebug("The given SAG installation root: '%s' with absolute path '%s' is not a valid one. Searching its "
                + "parents for install folder", sagRoot, actualSagRoot);
            // Fall back to searching the parents of the working directory
            Path foundSagRoot = findSagRoot(Paths.get(".").toAbsolutePath());
            if (foundSagRoot != null)
            {
                ConfigurationHelper.logDebug("Found a valid SAG installation root in directory with path '%s'",
                        foundSagRoot);
                actualSagRoot = foundSagRoot;
            }
        }

        // If nothing valid is found, the invalid absolute path is still returned, not null.
        return actualSagRoot;
    }

    // Walks up the parents of currentDir and returns the first valid SAG installation root, or null if none is found
    private static Path findSagRoot(Path currentDir)
    {
        // The directory itself is never checked; the walk starts at its parent.
        Path sagRootCandidate = currentDir.getParent();
        if (sagRootCandidate == null)
        {
            return null;
        }

        ConfigurationHelper.logDebug("Checking if the path '%s' is a valid SAG installation root ", sagRootCandidate);
        if (!ConfigurationHelper.isSagRootValid(sagRootCandidate))
        {
            // Recurses one level for each parent up to the file system root, where getParent gives
            // null.
            sagRootCandidate = findSagRoot(sagRootCandidate);
        }

        return sagRootCandidate;
    }
}
