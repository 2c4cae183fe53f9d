/*
 * Passes the id, configuration directory, default-key flag and signature algorithm to
 * AbstractKeyLoader unchanged. It supplies an RSA KeyFactory from whichever installed provider
 * first offers RSA, so the keys get decoded by that provider.
 */
package jallavex.configuration.keys;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;

/**
 * Loads RSA keys, by default for SHA256withRSA signatures.
 */
public class RSAKeyLoader extends AbstractKeyLoader {

	public RSAKeyLoader(int id, String configurationDirectory, boolean useDefaultKeys) {
		this(id, configurationDirectory, useDefaultKeys, "SHA256withRSA");
	}

	public RSAKeyLoader(int id, String configurationDirectory, boolean useDefaultKeys, String signatureAlgorithm) {
		super(id, configurationDirectory, useDefaultKeys, signatureAlgorithm);
	}

	@Override
	protected KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
		return KeyFactory.getInstance("RSA");
	}
}
