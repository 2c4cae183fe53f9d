/*
 * Hands out signer/verifier instances cached per thread and, in benchmark mode, signs a fixed
 * message once at construction so that verify() can repeat a real signature check without needing
 * a real request. The signing uses this node's private key and the check uses its public key. With
 * benchmark mode off, verify() succeeds without doing any work.
 */
package jallavex.clientsmanagement;

import jallavex.UncheckedJallaVexException;
import jallavex.authentication.SignerVerifier;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerVerifiers {

    protected final Logger logger;
    protected final NodeIdentifier self;
    protected final ReplicaGroupManager groupManager;
    protected final PublicKey publicKey; // Public key of this node
    protected final Map<String, SignerVerifier> signerVerifiers;

    protected final byte[] benchmarkMessage;
    protected final byte[] benchmarkSignature;
    protected final boolean useBenchmarkSignatures;

    public SignerVerifiers(ReplicaGroupManager groupManager) {
        this.logger = LoggerFactory.getLogger(getClass());
        this.self = groupManager.getNodeIdentifier();
        this.groupManager = groupManager;

        // Only a signature setting of exactly 2 enables benchmark mode; otherwise both arrays stay
        // null, and verify() returns before it reads them.
        if (groupManager.getConfiguration().getSecurityConfiguration().getUseSignatures() == 2) {
            this.useBenchmarkSignatures = true;
            this.benchmarkMessage = new byte[]{3,5,6,7,4,3,5,6,4,7,4,1,7,7,5,4,3,1,4,85,7,5,7,3};
            try {
                // A signing failure is rethrown unchecked, so no instance can exist in benchmark
                // mode without a signature.
                this.benchmarkSignature = groupManager.getConfiguration().getSecurityConfiguration().createSignerVerifier().signBytes(groupManager.getConfiguration().getPrivateKey(), this.benchmarkMessage);
            } catch (InvalidKeyException | SignatureException cause) {
                throw new UncheckedJallaVexException("Could not initialize signature!", cause);
            }
        } else {
            this.useBenchmarkSignatures = false;
            this.benchmarkMessage = null;
            this.benchmarkSignature = null;
        }

        // This is the node's own key, the pair of the private key used above, so verify() checks
        // this node's signature rather than a client's.
        this.publicKey = groupManager.getPublicKey(self);
        this.signerVerifiers = new HashMap<>();
    }

    /**
     * Synchronized because the HashMap is shared across threads. Entries are keyed by thread name
     * and never removed, so threads with the same name share one instance.
     */
    public synchronized SignerVerifier getVerifier() {
        String key = Thread.currentThread().getName();
        if (!signerVerifiers.containsKey(key)) {
            SignerVerifier signerVerifier = groupManager.getConfiguration().getSecurityConfiguration().createSignerVerifier();
            this.signerVerifiers.put(key, signerVerifier);
        }
        return this.signerVerifiers.get(key);
    }

    public boolean verify() {
        if (!this.useBenchmarkSignatures) {
            return true;
        }
        // Each calling thread reuses its own cached verifier instead of creating a new one for
        // every check.
        SignerVerifier verifier = getVerifier();
        try {
            return verifier.verifySignature(this.publicKey, this.benchmarkMessage, this.benchmarkSignature);
        } catch (InvalidKeyException | SignatureException cause) {
            logger.warn("Could not verify signature", cause);
            return false;
        }
    }

}
