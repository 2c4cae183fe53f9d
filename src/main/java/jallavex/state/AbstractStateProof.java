/*
 * Base for state proofs that runs the subclass check once and caches its outcome.
 */
package jallavex.state;

public abstract class AbstractStateProof implements StateProof {

	private static final long serialVersionUID = 1016771789829988736L;

	protected Boolean verified;

	/**
	 * Later calls return the cached result, whatever verifier they pass.
	 */
	@Override
	public boolean verify(StateProofVerifier verifier) {
		if (verified == null)
			verified = new Boolean(doVerfiy(verifier));

		return verified;
	}

	protected abstract boolean doVerfiy(StateProofVerifier verifier);

}
