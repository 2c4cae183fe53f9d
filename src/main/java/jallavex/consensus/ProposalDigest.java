/*
 * Carries only the digest bytes of a proposal value. Equality and hashing compare the array
 * contents rather than its identity, so separately built instances with equal bytes match, and
 * toString shows hash, length and Base64 form.
 */
package jallavex.consensus;

import jallavex.tom.util.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

public class ProposalDigest implements Serializable {

	private static final long serialVersionUID = -7336541763693927513L;

	protected final byte[] valueDigest;

	/**
	 * The array is kept as passed, so later changes made by the caller alter this digest.
	 */
	public ProposalDigest(byte[] valueDigest) {
		this.valueDigest = valueDigest;
	}

	public byte[] getValueDigest() {
		return valueDigest;
	}

	@Override
	public String toString() {
		return String.format("%s (%d, %d bytes) [%s]", getClass().getSimpleName(), hashCode(), valueDigest.length, ByteUtils.encodeBase64(valueDigest));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(valueDigest);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ProposalDigest)) {
			return false;
		}
		ProposalDigest other = (ProposalDigest) o;
		return Arrays.equals(valueDigest, other.valueDigest);
	}

}
