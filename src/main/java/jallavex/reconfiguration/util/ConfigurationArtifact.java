/*
 * Resolves configuration file locations from a directory and a file name, falling back to defaults
 * when either is null or empty. Subclasses pass both the defaults and the overrides through the
 * constructor. The final path helpers resolve the fallbacks again on each call.
 */
package jallavex.reconfiguration.util;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationArtifact {

    // default configuration directory
    public static final String DEFAULT_CONFIGURATION_DIRECTORY = "config";

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final String defaultConfigurationDirectory;
    protected final String defaultConfigurationFile;
    protected final String configurationDirectory;
    protected final String configurationFile;

    public ConfigurationArtifact(String defaultConfigurationDirectory,
                                 String defaultConfigurationFile,
                                 String configurationDirectory,
                                 String configurationFile) {
        this.defaultConfigurationDirectory = defaultConfigurationDirectory;
        this.defaultConfigurationFile = defaultConfigurationFile;
        this.configurationDirectory = configurationDirectory;
        this.configurationFile = configurationFile;
    }

    protected final Path getFilePath() {
        // Example: with directory "" and file null, and defaults config and system.config, this
        // yields config/system.config, using the platform's separator.
        return Paths.get(configurationDirectory == null || configurationDirectory.isEmpty()
                    ? defaultConfigurationDirectory : configurationDirectory,
                configurationFile == null || configurationFile.isEmpty()
                    ? defaultConfigurationFile : configurationFile);
    }

    protected final Path getConfigurationDirectoryPath() {
        return Paths.get(configurationDirectory == null || configurationDirectory.isEmpty()
                ? defaultConfigurationDirectory : configurationDirectory);
    }

    /**
     * Only the directory falls back to its default; the given file name is used as is, so callers
     * can reach sibling files in the same directory.
     */
    protected final Path getConfigurationFilePath(String configurationFile) {
        return Paths.get(configurationDirectory == null || configurationDirectory.isEmpty()
                ? defaultConfigurationDirectory : configurationDirectory, configurationFile);
    }
}
