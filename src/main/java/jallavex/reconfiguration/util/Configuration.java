/*
 * Defines the system configuration a process reads: algorithm names and providers for secret keys,
 * signatures and hashes; addresses and ports by process id; access to keys; and nested host and
 * location settings. The constants give the defaults used when a setting is absent.
 */
package jallavex.reconfiguration.util;

import jallavex.location.LocationConfiguration;
import jallavex.location.LocationOptimizationConfiguration;

import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

public interface Configuration {

    // default system configuration file
    String DEFAULT_CONFIGURATION_FILE = "system.config";

    // algorithm for secret key generation
    String DEFAULT_SECRETKEY = "PBKDF2WithHmacSHA1";
    /**
     * Provider names are handed to TOMUtil.init together with the algorithm names; each default
     * provider pairs with the algorithm constant above it.
     */
    String DEFAULT_SECRETKEY_PROVIDER = "SunJCE";

    // signature algorithm
    String DEFAULT_SIGNATURE = "SHA256withECDSA";
    String DEFAULT_SIGNATURE_PROVIDER = "BC";
    /**
     * The key loader name used when none is configured; LegacyConfiguration matches it against
     * RSA, ECDSA and SunEC.
     */
    String DEFAULT_KEYLOADER = "ECDSA";

    // hash algorithm
    String DEFAULT_HASH = "SHA-256";
    String DEFAULT_HASH_PROVIDER = "SUN";

    String getConfigHome();
    boolean useDefaultKeys();
    boolean useBlockingChannels();
    int getAutoConnectLimit();
    String getSecretKeyAlgorithm();
    String getSignatureAlgorithm();
    String getHashAlgorithm();
    String getSecretKeyAlgorithmProvider();
    String getSignatureAlgorithmProvider();
    String getHashAlgorithmProvider();
    String getProperty(String key);
    Map<String, String> getProperties();
    InetSocketAddress getRemoteAddress(int id);
    InetSocketAddress getServerToServerRemoteAddress(int id);
    InetSocketAddress getLocalAddress(int id);
    String getHost(int id);
    int getPort(int id);
    int getServerToServerPort(int id);
    int getProcessId();
    void addHostInfo(int id, String host, int port, int portRR);
    PublicKey getPublicKey();
    PublicKey getPublicKey(int id);
    PrivateKey getPrivateKey();
    LegacyHostsConfiguration getHostsConfigs();
    LocationConfiguration getLocationConfiguration();
    LocationOptimizationConfiguration getLocationOptimizationConfiguration();
}
