/*
 * Holds the hash algorithm and its provider as static state for the whole process and builds
 * MessageDigest engines from them. init overwrites only this pair and ignores its other four
 * arguments, and every later getHashEngine call uses the new pair.
 */
package jallavex.tom.util;

import jallavex.configuration.system.SecurityConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The hash algorithm of this process. It stays the default one: only LegacyConfiguration, which
 * nothing constructs, calls init.
 */
public class TOMUtil {

	protected static String hashAlgorithm = SecurityConfiguration.DEFAULT_HASH;
	protected static String hashAlgorithmProvider = SecurityConfiguration.DEFAULT_HASH_PROVIDER;

	public static void init(String secretKeyAlgorithm, String signatureAlgorithm, String hashAlgorithm,
			String secretKeyAlgorithmProvider, String signatureAlgorithmProvider, String hashAlgorithmProvider) {
		TOMUtil.hashAlgorithm = hashAlgorithm;
		TOMUtil.hashAlgorithmProvider = hashAlgorithmProvider;
	}

	public static MessageDigest getHashEngine() throws NoSuchAlgorithmException {
		try {
			// A new engine is created on each call; an unknown provider is rethrown as
			// NoSuchAlgorithmException, so callers handle a single checked exception.
			return MessageDigest.getInstance(hashAlgorithm, hashAlgorithmProvider);
		} catch (NoSuchProviderException cause) {
			throw new NoSuchAlgorithmException("No provider " + hashAlgorithmProvider + " for " + hashAlgorithm, cause);
		}
	}
}
