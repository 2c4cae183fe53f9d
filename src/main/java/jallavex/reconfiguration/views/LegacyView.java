/*
 * Declares a serializable view contract: its identifier, the getN and getF values, the member
 * process ids, an id's position, a membership test and a member's socket address.
 */
package jallavex.reconfiguration.views;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * Defines interface for View object.
 */
public interface LegacyView extends Serializable {

	int getId();

	int getN();

	int getF();

	int[] getProcesses();

	int getPos(int id);

	boolean isMember(int id);

	InetSocketAddress getAddress(int id);

}
