/*
 * Read-only access to security settings, plus factories for hashing and signing helpers. The
 * constants supply the values used when a key is missing.
 */
package jallavex.configuration.system;

import jallavex.authentication.Digester;
import jallavex.authentication.SignerVerifier;

public interface SecurityConfiguration {

	/**
	 * Default algorithm and provider names, which the security implementation uses when its map
	 * lacks the matching key.
	 */
	public static final String DEFAULT_SECRETKEY = "PBKDF2WithHmacSHA1";

    public static final String DEFAULT_SECRETKEY_PROVIDER = "SunJCE";

    public static final String DEFAULT_SIGNATURE = "SHA256withECDSA";

    public static final String DEFAULT_SIGNATURE_PROVIDER = "BC";

	public static final String DEFAULT_KEYLOADER = "ECDSA";
	
	public static final String DEFAULT_HASH = "SHA-256";
	
	public static final String DEFAULT_HASH_PROVIDER = "SUN";

	public static final String DEFAULT_SSLTLS_KEY_STORE_PASSWORD = "MySeCreT_2hMOygBwY";

	boolean isTheTTP ();

	int getTTPId ();

	int getNumberOfNonces();

	/**
	 * getUseSignatures gives the raw configured number, while useSignatures is its boolean view.
	 */
	int getUseSignatures ();

	boolean useSignatures ();

	boolean useDefaultKeys ();

	String getSSLTLSProtocolVersion ();

	String getSSLTLSKeyStore ();

	char[] getSSLTLSKeyStorePassword ();

	String [] getEnabledCiphers();

	String getSecretKeyAlgorithm ();

	String getSignatureAlgorithm ();

	String getHashAlgorithm ();

	String getSecretKeyAlgorithmProvider ();

	String getSignatureAlgorithmProvider ();
	
	String getHashAlgorithmProvider ();

	String getDefaultKeyLoader ();

	Digester createDigester ();
	
	SignerVerifier createSignerVerifier ();

}
