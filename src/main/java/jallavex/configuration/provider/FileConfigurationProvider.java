/*
 * Resolves a configuration file path the same way as ConfigurationProvider, but with no node
 * identity, no Serializable, and a logger named by class alone.
 */
package jallavex.configuration.provider;

import de.evrevo.util.arguments.ObjectArguments;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileConfigurationProvider {

    protected final Logger logger;

    protected final String configurationDirectory;
    protected final Path configurationFile;

    public FileConfigurationProvider(Path configurationDirectory, String defaultConfigurationFile, String configurationFile) {
        this.logger = LoggerFactory.getLogger(getClass());
        this.configurationDirectory = ObjectArguments.objectNotNull(configurationDirectory).toString();

        // A null or empty file name falls back to the default name. Either name is resolved
        // against the directory, which is also kept as a string.
        if (configurationFile == null || configurationFile.isEmpty())
            this.configurationFile = configurationDirectory.resolve(defaultConfigurationFile);
        else
            this.configurationFile = configurationDirectory.resolve(configurationFile);
    }

}
