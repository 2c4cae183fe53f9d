/*
 * Builds a table of named network locations from a whitespace-separated text file and answers
 * lookups against it. The constructor resolves the file path through the superclass and calls
 * loadConfig only if that file exists. Otherwise both maps stay empty, so getLocations returns an
 * empty list and both lookups return null. Each parsed line adds one location under its
 * identifier. A line with a fourth field also maps that replica number to the location.
 */
package jallavex.configuration.hosts;

import jallavex.configuration.provider.ConfigurationProvider;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteReplicaIdentifier;
import jallavex.location.DefaultLocation;
import jallavex.location.EndpointConnector;
import jallavex.location.Location;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.identity.TextualLocationIdentifier;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultLocationsConfiguration extends ConfigurationProvider implements LocationsConfiguration {

    private static final long serialVersionUID = 8877613457531627015L;

    /**
     * Insertion-ordered, so getLocations lists locations in file order. A repeated identifier
     * replaces the earlier location but keeps its original position.
     */
    protected final LinkedHashMap<LocationIdentifier, Location> locations = new LinkedHashMap<>();
    /**
     * Only lines with a fourth field add entries here. A replica number listed twice keeps the
     * location from its last line.
     */
    protected final Map<NodeIdentifier, LocationIdentifier> replicaMapping = new HashMap<>();

    public DefaultLocationsConfiguration(NodeIdentifier self, Path configurationDirectory) {
        this(self, configurationDirectory, "");
    }

    public DefaultLocationsConfiguration(NodeIdentifier self, Path configurationDirectory, String configurationFile) {
        super(self, configurationDirectory, LocationsConfiguration.DEFAULT_CONFIGURATION_FILE, configurationFile);

        final Path configurationFilePath = this.configurationFile;
        if (Files.exists(configurationFilePath)) {
            logger.info("Reading location configuration from {}.", configurationFilePath.toAbsolutePath());
            // Runs from the constructor, so an overriding loadConfig executes before any subclass
            // field initializers have run.
            loadConfig();
        } else {
            logger.info("There is no configuration file at {}. Assigning logical locations. " +
                    "System will not support dynamic view changes!", configurationFilePath.toAbsolutePath());
        }
    }

    protected Map<Integer, RemoteReplicaIdentifier> loadConfig() {
        final Map<Integer, RemoteReplicaIdentifier> result = new HashMap<>();
        try (final FileReader fr = new FileReader(configurationFile.toFile());
             final BufferedReader rd = new BufferedReader(fr)
        ) {
            String line = null;
            while ((line = rd.readLine()) != null) {
                // ignore comment lines and empty lines
                if (line.startsWith("#") || line.isEmpty())
                    continue;

                // Fields must start in the first column, because a leading blank makes split yield
                // an empty first token and shifts every field by one.
                final String[] tokens = line.split("\\s+");
                logger.trace("Parsing {} tokens from line: {}", tokens.length, line);
                // Example: 'east hostA 11000 2' gives location east at hostA port 11000, with
                // replica 2 mapped to it. A two-field or five-field line is skipped with a
                // warning.
                if (tokens.length < 3 || tokens.length > 4) {
                    logger.warn("Cannot parse location from line: {}", line);
                    continue;
                }

                final String identifier = tokens[0];
                final String address = tokens[1];
                // A non-numeric port or replica field throws NumberFormatException. The
                // IOException handler does not catch it, so it escapes the constructor.
                final int port = Integer.parseInt(tokens[2]);

                final Location location = new DefaultLocation(new TextualLocationIdentifier(identifier), new EndpointConnector(address, port));
                this.locations.put(location.getIdentifier(), location);

                if (tokens.length == 4) {
                    final NodeIdentifier node = NodeIdentifier.replica(Integer.parseInt(tokens[3]));
                    this.replicaMapping.put(node, location.getIdentifier());
                }

                logger.info("Added {}", location);
            }

        } catch (final IOException cause) {
            logger.error("Reading location configuration failed!", cause);
        }

        logger.info(">> Missing or misspelled values may be replaced with default values!");
        return result;
    }

    @Override
    public List<Location> getLocations() {
        // Returns a fresh copy, so callers can change the list without touching the map.
        return new ArrayList<>(locations.values());
    }

    @Override
    public LocationIdentifier getLocationOf(NodeIdentifier node) {
        // Returns null for any node that had no fourth field in the file.
        return this.replicaMapping.get(node);
    }

    @Override
    public Location getLocation(LocationIdentifier location) {
        return this.locations.get(location);
    }
}
