package jallavex.tom.util;

import jallavex.configuration.system.SecurityConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The cryptographic algorithms of this process, set once from the configuration.
 */
public class TOMUtil {

	protected static String secretKeyAlgorithm = SecurityConfiguration.DEFAULT_SECRETKEY;
	protected static String signatureAlgorithm = SecurityConfiguration.DEFAULT_SIGNATURE;
	protected static String hashAlgorithm = SecurityConfiguration.DEFAULT_HASH;
	protected static String secretKeyAlgorithmProvider = SecurityConfiguration.DEFAULT_SECRETKEY_PROVIDER;
	protected static String signatureAlgorithmProvider = SecurityConfiguration.DEFAULT_SIGNATURE_PROVIDER;
	protected static String hashAlgorithmProvider = SecurityConfiguration.DEFAULT_HASH_PROVIDER;

	public static void init(String secretKeyAlgorithm, String signatureAlgorithm, String hashAlgorithm,
			String secretKeyAlgorithmProvider, String signatureAlgorithmProvider, String hashAlgorithmProvider) {
		TOMUtil.secretKeyAlgorithm = secretKeyAlgorithm;
		TOMUtil.signatureAlgorithm = signatureAlgorithm;
		TOMUtil.hashAlgorithm = hashAlgorithm;
		TOMUtil.secretKeyAlgorithmProvider = secretKeyAlgorithmProvider;
		TOMUtil.signatureAlgorithmProvider = signatureAlgorithmProvider;
		TOMUtil.hashAlgorithmProvider = hashAlgorithmProvider;
	}

	public static MessageDigest getHashEngine() throws NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance(hashAlgorithm, hashAlgorithmProvider);
		} catch (NoSuchProviderException cause) {
			throw new NoSuchAlgorithmException("No provider " + hashAlgorithmProvider + " for " + hashAlgorithm, cause);
		}
	}
}
