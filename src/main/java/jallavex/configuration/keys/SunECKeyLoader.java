/*
 * Passes its settings to AbstractKeyLoader unchanged and supplies an EC KeyFactory bound to the
 * SunEC provider by name. A plain EC lookup would instead take the first provider that offers EC.
 */
package jallavex.configuration.keys;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

/**
 * Loads EC keys with the JDK's SunEC provider, by default for SHA256withECDSA signatures.
 */
public class SunECKeyLoader extends AbstractKeyLoader {

	public SunECKeyLoader(int id, String configurationDirectory, boolean useDefaultKeys) {
		this(id, configurationDirectory, useDefaultKeys, "SHA256withECDSA");
	}

	public SunECKeyLoader(int id, String configurationDirectory, boolean useDefaultKeys, String signatureAlgorithm) {
		super(id, configurationDirectory, useDefaultKeys, signatureAlgorithm);
	}

	@Override
	protected KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
		// Security.getProvider returns null when no provider named SunEC is installed.
		// KeyFactory.getInstance then throws IllegalArgumentException instead of
		// NoSuchAlgorithmException.
		return KeyFactory.getInstance("EC", Security.getProvider("SunEC"));
	}
}
