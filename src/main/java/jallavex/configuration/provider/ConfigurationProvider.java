/*
 * Serializable base class that stores the node identity, a per-node logger and the resolved path
 * of one configuration file for subclasses to read.
 */
package jallavex.configuration.provider;

import jallavex.identity.NodeIdentifier;

import de.evrevo.util.arguments.ObjectArguments;

import java.io.Serializable;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigurationProvider implements Serializable {

    private static final long serialVersionUID = -7463832394023333199L;
    public static final String DEFAULT_CONFIGURATION_DIRECTORY = "config";

    protected final Logger logger;

    protected final NodeIdentifier self;
    protected final String configurationDirectory;
    protected final Path configurationFile;

    public ConfigurationProvider(NodeIdentifier self, Path configurationDirectory, String defaultConfigurationFile, String configurationFile) {
        this.self = self;
        // Appending the node identifier gives each node in one process its own logger name. self
        // must therefore be non-null here.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
        this.configurationDirectory = ObjectArguments.objectNotNull(configurationDirectory).toString();

        // Example: directory config with a null or empty name resolves to config/hosts.config for
        // HostConfiguration. A given name replaces the default.
        if (configurationFile == null || configurationFile.isEmpty())
            this.configurationFile = configurationDirectory.resolve(defaultConfigurationFile);
        else
            this.configurationFile = configurationDirectory.resolve(configurationFile);
    }

}
