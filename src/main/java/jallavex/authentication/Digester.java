/*
 * Computes hashes of byte arrays with one MessageDigest, which is either passed in ready-made or
 * looked up by algorithm and provider name. The DEFAULT_ constants are names a caller can pass to
 * the second constructor.
 */
package jallavex.authentication;

import de.evrevo.util.arguments.ObjectArguments;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

/**
 * 
 * This class is used to compute hashes of byte arrays in a central location.
 *
 */
public class Digester extends Authenticator {

	public static final String DEFAULT_HASH = "SHA-256";
	public static final String DEFAULT_HASH_PROVIDER = "SUN";

	protected final MessageDigest messageDigest;

	public Digester(MessageDigest messageDigest) {
		this.messageDigest = ObjectArguments.objectNotNull(messageDigest);
	}

	public Digester(String hashAlgorithm, String hashAlgorithmProvider) throws NoSuchAlgorithmException {
		// Security.getProvider returns null when no provider of that name is installed, and
		// getInstance then throws IllegalArgumentException rather than NoSuchAlgorithmException.
		messageDigest = MessageDigest.getInstance(hashAlgorithm, Security.getProvider(hashAlgorithmProvider));
	}

	public byte[] computeDigest(byte[] msgBytes) {
		return messageDigest.digest(msgBytes);
	}
}
