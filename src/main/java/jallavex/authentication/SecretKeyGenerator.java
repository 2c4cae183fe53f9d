/*
 * Derives symmetric keys from passwords in two steps: build a PBE key specification from the
 * password, a salt, an iteration count and a key length, then hand it to the SecretKeyFactory.
 * generateSecretKey(char[]) chains both steps, while the PBEKeySpec overload lets a caller build
 * or reuse its own specification.
 */
package jallavex.authentication;

import de.evrevo.util.arguments.ObjectArguments;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 
 * This class is used to generate symmetric keys derived from passwords.
 *
 */
public class SecretKeyGenerator extends Authenticator {
	public static final String DEFAULT_SECRETKEY = "PBKDF2WithHmacSHA1";
	public static final String DEFAULT_SECRETKEY_PROVIDER = "SunJCE";
	
	protected static final int SALT_SEED = 509;
	protected static final int SALT_SIZE_BYTES = 64;
	/**
	 * The key length is kept in bytes and converted to bits where it is used, so 64 * 8 = 512 bits
	 * are requested from the factory.
	 */
	protected static final int HASH_SIZE_BYTES = 64;
	protected static final int PBE_ITERATIONS = 1000;
	
	protected final SecretKeyFactory secretKeyFactory;

	public SecretKeyGenerator(SecretKeyFactory secretKeyFactory) {
		this.secretKeyFactory = ObjectArguments.objectNotNull(secretKeyFactory);
	}

	public SecretKeyGenerator(String secretKeyAlgorithm, String secretKeyAlgorithmProvider) throws NoSuchAlgorithmException {
		secretKeyFactory = SecretKeyFactory.getInstance(secretKeyAlgorithm, Security.getProvider(secretKeyAlgorithmProvider));
	}
	
	public PBEKeySpec generateKeySpecification(char[] password) throws NoSuchAlgorithmException {
		// fixed seed so that every node derives the same salt for the same password
		Random random = new Random(SALT_SEED);
		byte[] salt = new byte[SALT_SIZE_BYTES];
		random.nextBytes(salt);
		// The salt depends only on SALT_SEED and never on the password, so every password is
		// paired with the same 64 salt bytes.
		return new PBEKeySpec(password, salt, PBE_ITERATIONS, HASH_SIZE_BYTES * 8);
	}
	
	public SecretKey generateSecretKey(PBEKeySpec keySpecification) throws InvalidKeySpecException {
		return secretKeyFactory.generateSecret(keySpecification);
	}
	
	public SecretKey generateSecretKey(char[] password) throws InvalidKeySpecException, NoSuchAlgorithmException {
		return secretKeyFactory.generateSecret(generateKeySpecification(password));
	}
	
}
