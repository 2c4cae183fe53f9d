package provisioning.model;

/**
 * Interface for correlated provisioning message(s) which have
 * an correlation identifier value.
 */
public interface CorrelatedProvisioningMessage extends ProvisioningMessage {

	/**
	 * Get the correlation identifier value of the correlated provisioning message.
	 * 
	 * @return	The correlation identifier of this message.
	 */
	public long getCorrelationIdentifier();
}
