package jallavex.reconfiguration.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the hosts table from hosts.config, one process a line:
 * {@code id host servicePort groupCommunicationPort [externalId]}. The external id is not used
 * here. Lines starting with '#' and empty lines are skipped.
 */
public class HostsConfig extends ConfigurationArtifact implements LegacyHostsConfiguration {

    /**
     * Sorted by process id, so getHostsIds returns the ids in ascending order.
     */
    protected final Map<Integer, Host> hosts;

    public HostsConfig(String configurationDirectory, String configurationFile) {
        super(DEFAULT_CONFIGURATION_DIRECTORY,
                LegacyHostsConfiguration.DEFAULT_CONFIGURATION_FILE,
                configurationDirectory,
                configurationFile);
        this.hosts = loadConfig();
    }

    /**
     * A read failure is only logged; the hosts read before it are kept.
     */
    protected Map<Integer, Host> loadConfig() {
        Map<Integer, Host> result = new TreeMap<>();
        logger.info("Reading host configuration from {}.", getFilePath());

        try (FileReader fr = new FileReader(getFilePath().toString());
             BufferedReader rd = new BufferedReader(fr)) {
            String line = null;
            while ((line = rd.readLine()) != null) {
                if (line.startsWith("#") || line.isEmpty())
                    continue;

                String[] tokens = line.split("\\s+");
                if (tokens.length < 4 || tokens.length > 5) {
                    logger.warn("Cannot parse host from line: {}", line);
                    continue;
                }
                // A repeated id overwrites the earlier entry.
                try {
                    result.put(Integer.parseInt(tokens[0]),
                            new Host(tokens[1], Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3])));
                } catch (NumberFormatException cause) {
                    logger.warn("Cannot parse host from line: {}", line);
                }
            }
        } catch (IOException cause) {
            logger.error("Reading host configuration failed!", cause);
        }
        return result;
    }

    @Override
    public void add(int id, String host, int port, int portRR) {
        hosts.put(id, new Host(host, port, portRR));
    }

    @Override
    public int getNum() {
        return hosts.size();
    }

    @Override
    public InetSocketAddress getRemoteAddress(int id) {
        Host host = hosts.get(id);
        return new InetSocketAddress(host.host, host.port);
    }

    @Override
    public InetSocketAddress getServerToServerRemoteAddress(int id) {
        Host host = hosts.get(id);
        return new InetSocketAddress(host.host, host.portRR);
    }

    @Override
    public int getPort(int id) {
        return hosts.get(id).port;
    }

    @Override
    public int getServerToServerPort(int id) {
        return hosts.get(id).portRR;
    }

    @Override
    public int[] getHostsIds() {
        return hosts.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public void setPort(int id, int port) {
        hosts.get(id).port = port;
    }

    @Override
    public String getHost(int id) {
        return hosts.get(id).host;
    }

    /**
     * The address to bind to for listening on the process' client port, on all interfaces.
     */
    @Override
    public InetSocketAddress getLocalAddress(int id) {
        return new InetSocketAddress(hosts.get(id).port);
    }

    /**
     * Host name, client-to-server port and server-to-server port of one process.
     */
    protected static class Host {

        protected final String host;
        protected int port;
        protected final int portRR;

        protected Host(String host, int port, int portRR) {
            this.host = host;
            this.port = port;
            this.portRR = portRR;
        }
    }
}
