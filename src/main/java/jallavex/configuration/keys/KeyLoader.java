/*
 * Loads the public and private keys used for signing and names the signature algorithm. Static
 * factories pick a concrete loader from a type string.
 */
package jallavex.configuration.keys;

import jallavex.configuration.SystemConfiguration;
import jallavex.identity.NodeIdentifier;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

public interface KeyLoader {

    public PublicKey loadPublicKey(int id) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, CertificateException;

    public PublicKey loadPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, CertificateException;

    public PrivateKey loadPrivateKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException;

    public String getSignatureAlgorithm();

    /**
     * Gathers the loader type, node, configuration directory and default-key flag from the system
     * configuration and delegates to the four-argument factory.
     */
    public static KeyLoader create(SystemConfiguration system) {
        return create(system.getSecurityConfiguration().getDefaultKeyLoader(),
            system.getStaticConfiguration().getIdentifier(),
            system.getStaticConfiguration().getConfigurationDirectory(),
            system.getSecurityConfiguration().useDefaultKeys());
    }

    public static KeyLoader create(String type, NodeIdentifier node, String configurationDirectory, boolean useDefaultKeys) {
        // Matching is exact and case-sensitive, so 'rsa' or any unknown name falls through to the
        // ECDSA loader. A null type throws NullPointerException from the string switch.
        switch (type) {
            case "RSA":
                // Each loader receives only the node's identifier, not the NodeIdentifier itself.
                return new RSAKeyLoader(node.getIdentifier(), configurationDirectory, useDefaultKeys);
            case "ECDSA":
                return new ECDSAKeyLoader(node.getIdentifier(), configurationDirectory, useDefaultKeys);
            case "SunEC":
                return new SunECKeyLoader(node.getIdentifier(), configurationDirectory, useDefaultKeys);
            default:
                return new ECDSAKeyLoader(node.getIdentifier(), configurationDirectory, useDefaultKeys);
        }
    }
}
