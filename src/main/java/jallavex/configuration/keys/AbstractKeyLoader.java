package jallavex.configuration.keys;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads Base64 key files from the keys folder of the configuration directory: keys/publickey
 * followed by the node id (X.509 encoding) and keys/privatekey followed by the id (PKCS#8 encoding). With default keys, every node uses
 * keys/publickey and keys/privatekey instead. Subclasses only choose the key factory.
 */
public abstract class AbstractKeyLoader implements KeyLoader {

	protected final int id;
	protected final Path keyDirectory;
	protected final boolean useDefaultKeys;
	protected final String signatureAlgorithm;

	protected AbstractKeyLoader(int id, String configurationDirectory, boolean useDefaultKeys, String signatureAlgorithm) {
		this.id = id;
		this.keyDirectory = Paths.get(configurationDirectory, "keys");
		this.useDefaultKeys = useDefaultKeys;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	protected abstract KeyFactory getKeyFactory() throws NoSuchAlgorithmException;

	@Override
	public PublicKey loadPublicKey(int id) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		return getKeyFactory().generatePublic(new X509EncodedKeySpec(readKey("publickey", id)));
	}

	@Override
	public PublicKey loadPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		return loadPublicKey(id);
	}

	@Override
	public PrivateKey loadPrivateKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		return getKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(readKey("privatekey", id)));
	}

	@Override
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	private byte[] readKey(String name, int id) throws IOException {
		// The MIME decoder skips line breaks, so wrapped and single-line files both work.
		return Base64.getMimeDecoder().decode(Files.readAllBytes(keyDirectory.resolve(useDefaultKeys ? name : name + id)));
	}
}
