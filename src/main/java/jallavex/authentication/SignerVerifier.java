/*
 * Signs and verifies data with one shared java.security.Signature, either as raw byte arrays with
 * the signature returned separately, or as Serializable objects wrapped in a SignedObject. Each
 * throwing method has an OrNull or OrFalse twin that logs the failure through logger and returns
 * null or false. This lets a caller choose between handling exceptions and testing the result.
 * Every sign or verify call reinitializes the same Signature, so calls on one instance must not
 * overlap.
 */
package jallavex.authentication;

import de.evrevo.util.arguments.ObjectArguments;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignedObject;

/**
 * 
 * This class is used to sign objects in a central location.
 *
 */
public class SignerVerifier extends Authenticator {

	public static final String DEFAULT_SIGNATURE = "SHA256withECDSA";
	public static final String DEFAULT_SIGNATURE_PROVIDER = "BC";

	protected final Signature signature;

	public SignerVerifier(Signature signature) {
		this.signature = ObjectArguments.objectNotNull(signature);
	}

	public SignerVerifier(String signatureAlgorithm, String signatureAlgorithmProvider)
			throws NoSuchAlgorithmException {
		signature = Signature.getInstance(signatureAlgorithm, Security.getProvider(signatureAlgorithmProvider));
	}

	/**
	 * initSign, update and sign must run in this order, and sign resets the engine, so the next
	 * call starts from a fresh state.
	 */
	public byte[] signBytes(PrivateKey pk, byte[] msgBytes) throws InvalidKeyException, SignatureException {
		signature.initSign(pk);
		signature.update(msgBytes);
		byte[] signed = signature.sign();
		return signed;
	}

	public byte[] signBytesOrNull(PrivateKey pk, byte[] msgBytes) {
		try {
			return signBytes(pk, msgBytes);
		} catch (InvalidKeyException | SignatureException cause) {
			logger.error("Could not sign bytes!", cause);
			return null;
		}
	}

	public SignedObject signObject(PrivateKey pk, Serializable object) throws InvalidKeyException, SignatureException, IOException {
		// SignedObject serializes the object, signs those bytes with the given key and engine, and
		// keeps the serialized form, so later changes to the object do not alter what was signed.
		return new SignedObject(object, pk, this.signature);
	}

	public SignedObject signObjectOrNull(PrivateKey pk, Serializable object) {
		try {
			return new SignedObject(object, pk, this.signature);
		} catch (InvalidKeyException | SignatureException | IOException cause) {
			logger.error("Failed to sign object!", cause);
			return null;
		}
	}

	public boolean verifySignature(PublicKey pk, byte[] msgBytes, byte[] signedBytes)
			throws InvalidKeyException, SignatureException {
		signature.initVerify(pk);
		signature.update(msgBytes);
		// A well-formed signature that does not match yields false, while a malformed one makes
		// verify throw SignatureException, which verifySignatureOrFalse also turns into false.
		return signature.verify(signedBytes);
	}

	public boolean verifySignatureOrFalse(PublicKey pk, byte[] msgBytes, byte[] signedBytes) {
		try {
			return verifySignature(pk, msgBytes, signedBytes);
		} catch (InvalidKeyException | SignatureException cause) {
			logger.error("Could not verify signature", cause);
			return false;
		}
	}

	public boolean verifySignature(PublicKey pk, SignedObject signedObject) throws InvalidKeyException, SignatureException {
		return signedObject.verify(pk, this.signature);
	}

	public boolean verifySignatureOrFalse(PublicKey pk, SignedObject signedObject) {
		try {
			return verifySignature(pk, signedObject);
		} catch (InvalidKeyException | SignatureException cause) {
			logger.error("Could not verify signature", cause);
			return false;
		}
	}

}
