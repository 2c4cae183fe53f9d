package jallavex.configuration.keys;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;

/**
 * Loads EC keys from the first provider that has them, by default for SHA256withECDSA signatures.
 */
public class ECDSAKeyLoader extends AbstractKeyLoader {

	public ECDSAKeyLoader(int id, String configurationDirectory, boolean useDefaultKeys) {
		this(id, configurationDirectory, useDefaultKeys, "SHA256withECDSA");
	}

	public ECDSAKeyLoader(int id, String configurationDirectory, boolean useDefaultKeys, String signatureAlgorithm) {
		super(id, configurationDirectory, useDefaultKeys, signatureAlgorithm);
	}

	@Override
	protected KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
		return KeyFactory.getInstance("EC");
	}
}
