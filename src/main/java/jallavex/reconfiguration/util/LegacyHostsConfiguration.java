/*
 * Declares a host table keyed by integer process id. It covers adding entries, counting them,
 * listing ids, and looking up host names, ports and socket addresses, with hosts.config as the
 * default file name.
 */
package jallavex.reconfiguration.util;

import java.net.InetSocketAddress;

public interface LegacyHostsConfiguration {

    // default hosts configuration file
    String DEFAULT_CONFIGURATION_FILE = "hosts.config";

    void add(int id, String host, int port, int portRR);
    int getNum();
    InetSocketAddress getRemoteAddress(int id);
    InetSocketAddress getServerToServerRemoteAddress(int id);
    int getPort(int id);
    int getServerToServerPort(int id);
    int[] getHostsIds();
    void setPort(int id, int port);
    String getHost(int id);
    InetSocketAddress getLocalAddress(int id);
}
