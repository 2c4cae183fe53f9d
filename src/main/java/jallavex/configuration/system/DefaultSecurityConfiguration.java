/*
 * Builds the security settings from a key-value map: trusted-third-party id, nonce count,
 * signature mode, TLS key store, password, cipher suites and protocol, and the names and providers
 * of the secret-key, signature and hash algorithms. Each key is removed as it is read. A missing
 * key falls back to a literal written here or to a constant of SecurityConfiguration. A number
 * that fails to parse stops construction with UncheckedJallaVexException. The two factory methods
 * later combine the stored hash and signature names with their providers to build Digester and
 * SignerVerifier instances on demand.
 */
package jallavex.configuration.system;

import jallavex.UncheckedJallaVexException;
import jallavex.authentication.Digester;
import jallavex.authentication.SignerVerifier;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class DefaultSecurityConfiguration implements SecurityConfiguration {

	protected final int ttpId;

	protected final int numberOfNonces;
	
	protected final int useSignatures;
	
	protected final String tlsProtocolVersion;
	
	protected final boolean useDefaultKeys;
	
	protected final String keyStoreFile;

	protected final String keyStorePassword;
	
	protected final String[] enabledCiphers;

	protected final String secretKeyAlgorithm;
	
	protected final String signatureAlgorithm;
	
	protected final String hashAlgorithm;

	protected final String secretKeyAlgorithmProvider;

	protected final String signatureAlgorithmProvider;
	
	protected final String hashAlgorithmProvider;

	protected final String defaultKeyLoader;
	
	public DefaultSecurityConfiguration () {

		this (new HashMap<> (0));

	}

	public DefaultSecurityConfiguration (Map<String, String> configurations) {

		try {
			String config;

			// ttp id
			config = configurations.remove("system.ttp.id");
			// A missing key leaves the id at -1. isTheTTP below returns false whatever this value
			// is.
			if (config == null)
				ttpId = -1;
			else
				ttpId = Integer.parseInt (config);

			//numberOfNonces
			config = configurations.remove("system.totalordermulticast.nonces");

			// A missing key gives 10 nonces. There is no range check, so 0 or a negative number is
			// accepted.
			if (config == null)
				numberOfNonces = 10;
			else
				numberOfNonces = Integer.parseInt(config);


			//useSignatures
			config = configurations.remove("system.communication.useSignatures");

			// Kept as an int. Only the value 1 makes useSignatures() true, so 0, 2 or any other
			// number turns it off.
			if (config == null)
				this.useSignatures = 0;
			else
				this.useSignatures = Integer.parseInt(config);


			//key store file
			config = configurations.remove("system.ssltls.key_store_file");

			// A missing key uses a fixed file name. The value is stored as given and is not opened
			// or checked here.
			if (config == null)
				this.keyStoreFile = "EC_KeyPair_256.pkcs12";
			else
				this.keyStoreFile = config;

			//key store password
			config = configurations.remove("system.ssltls.key_store_password");

			if (config == null)
				this.keyStorePassword = DEFAULT_SSLTLS_KEY_STORE_PASSWORD;
			else
				this.keyStorePassword = config;

			//enabled ciphers
			config = configurations.remove("system.ssltls.enabled_ciphers");

			// split does not trim, so "A, B" stores " B" with a leading space. A trailing comma,
			// as in "A,B,", adds no empty entry.
			if (config == null)
				this.enabledCiphers = new String[] {"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256","TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};
			else
				this.enabledCiphers = config.split(",");

			//protocol version
			config = configurations.remove("system.ssltls.protocol_version");

			if (config == null)
				this.tlsProtocolVersion = "TLSv1.2";
			else {

				// Matching is exact and case-sensitive. Any other value, such as "tlsv1.2" or
				// "TLSv1.3", falls back to TLSv1.2.
				switch (config) {
					case "SSLv3":
						this.tlsProtocolVersion = "SSLv3";
						break;
					case "TLSv1":
						this.tlsProtocolVersion = "TLSv1";
						break;
					case "TLSv1.1":
						this.tlsProtocolVersion = "TLSv1.1";
						break;
					case "TLSv1.2":
						this.tlsProtocolVersion = "TLSv1.2";
						break;
					default:
						this.tlsProtocolVersion = "TLSv1.2";
						break;
				}

			}

			//defaultkeys
			config = configurations.remove("system.communication.defaultkeys");

			// Only "true" in any case enables default keys. Every other value, or none, disables
			// them.
			if (config == null)
				useDefaultKeys = false;
			else
				useDefaultKeys = config.equalsIgnoreCase("true");

			//secretKeyAlgorithm
			config = configurations.remove("system.communication.secretKeyAlgorithm");

			if (config == null)
				this.secretKeyAlgorithm = DEFAULT_SECRETKEY;
			else
				this.secretKeyAlgorithm = config;


			//signatureAlgorithm
			config = configurations.remove("system.communication.signatureAlgorithm");

			if (config == null)
				this.signatureAlgorithm = DEFAULT_SIGNATURE;
			else
				this.signatureAlgorithm = config;

			//hashAlgorithm
			config = configurations.remove("system.communication.hashAlgorithm");

			if (config == null)
				this.hashAlgorithm = DEFAULT_HASH;
			else
				this.hashAlgorithm = config;

			//secretKeyAlgorithmProvider
			config = configurations.remove("system.communication.secretKeyAlgorithmProvider");

			// Provider and key-loader names are stored only as strings. Nothing here checks that
			// they exist.
			if (config == null)
				this.secretKeyAlgorithmProvider = DEFAULT_SECRETKEY_PROVIDER;
			else
				this.secretKeyAlgorithmProvider = config;

			//signatureAlgorithmProvider
			config = configurations.remove("system.communication.signatureAlgorithmProvider");

			if (config == null)
				this.signatureAlgorithmProvider = DEFAULT_SIGNATURE_PROVIDER;
			else
				this.signatureAlgorithmProvider = config;

			//hashAlgorithmProvider
			config = configurations.remove("system.communication.hashAlgorithmProvider");

			if (config == null)
				this.hashAlgorithmProvider = DEFAULT_HASH_PROVIDER;
			else
				this.hashAlgorithmProvider = config;

			//defaultKeyLoader
			config = configurations.remove("system.communication.defaultKeyLoader");

			if (config == null)
				this.defaultKeyLoader = DEFAULT_KEYLOADER;
			else
				this.defaultKeyLoader = config;

		}catch (Exception cause) {
			throw new UncheckedJallaVexException ("Could not parse security configuration!", cause);
		}

		//Unknown parameters are ignored.

	}

	@Override
	public int getTTPId() {
		return ttpId;
	}

	@Override
	public int getNumberOfNonces() {
		return numberOfNonces;
	}

	@Override
	public int getUseSignatures() {
		return this.useSignatures;
	}

	@Override
	public boolean useSignatures() {
		// Compares the raw int with 1, so a configured 2 reports false here while getUseSignatures
		// still returns 2.
		return this.useSignatures == 1;
	}

	@Override
	public String getSSLTLSProtocolVersion() {
		return this.tlsProtocolVersion;
	}

	@Override
	public boolean useDefaultKeys() {
		return this.useDefaultKeys;
	}

	@Override
	public String getSSLTLSKeyStore() {
		return this.keyStoreFile;
	}

	@Override
	public char[] getSSLTLSKeyStorePassword() {
		// Builds a new char array on each call, so a caller may clear its copy without touching
		// the stored string.
		return this.keyStorePassword.toCharArray();
	}

	@Override
	public String[] getEnabledCiphers() {
		return this.enabledCiphers;
	}

	@Override
	public String getSecretKeyAlgorithm() {
		return this.secretKeyAlgorithm;
	}

	@Override
	public String getSignatureAlgorithm() {
		return this.signatureAlgorithm;
	}

	@Override
	public String getHashAlgorithm() {
		return this.hashAlgorithm;
	}

	@Override
	public String getSecretKeyAlgorithmProvider() {
		return this.secretKeyAlgorithmProvider;
	}

	@Override
	public String getSignatureAlgorithmProvider() {
		return this.signatureAlgorithmProvider;
	}

	@Override
	public String getHashAlgorithmProvider() {
		return this.hashAlgorithmProvider;
	}

	@Override
	public String getDefaultKeyLoader() {
		return this.defaultKeyLoader;
	}
	
	@Override
	public boolean isTheTTP() {
		// Returns false whatever the ttp id is, so this class never reports itself as the trusted
		// third party.
		return false;
	}
	
	/**
	 * Builds a new Digester on each call from the hash name and its provider. A
	 * NoSuchAlgorithmException from that constructor is rethrown unchecked.
	 */
	@Override
	public Digester createDigester() {
		try {
			return new Digester (hashAlgorithm, hashAlgorithmProvider);
		} catch (NoSuchAlgorithmException cause) {
			throw new UncheckedJallaVexException ("Could not create digester!", cause);
		}
	}
	
	/**
	 * Follows the same pattern for signing, using the signature name and its provider.
	 */
	@Override
	public SignerVerifier createSignerVerifier() {
		try {
			return new SignerVerifier (signatureAlgorithm, signatureAlgorithmProvider);
		} catch (NoSuchAlgorithmException cause) {
			throw new UncheckedJallaVexException ("Could not create signerVerifier!", cause);
		}
	}

}
