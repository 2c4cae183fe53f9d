package jallavex.statemanagement;

import jallavex.reconfiguration.ServerViewController;
import jallavex.tom.leaderchange.CertifiedDecision;

import java.io.Serializable;

/**
 * State of the application transferred between replicas.
 */
public interface ApplicationState extends Serializable {

	/**
	 * @return The last consensus instance included in this state.
	 */
	int getLastCID();

	CertifiedDecision getCertifiedDecision(ServerViewController svController);

	boolean hasState();

	void setSerializedState(byte[] state);

	byte[] getSerializedState();

	byte[] getStateHash();

}
