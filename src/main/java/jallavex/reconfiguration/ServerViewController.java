/*
 * Extends the view controller with server-side operations: binding a TomLayer, queuing and
 * executing TOMMessage updates for a cid, applying a ReconfigureReply, and reporting quorum sizes
 * and this process's id.
 */
package jallavex.reconfiguration;

import jallavex.tom.core.TomLayer;
import jallavex.tom.core.messages.TOMMessage;

public interface ServerViewController extends ViewController {

	void setTomLayer(TomLayer tomLayer);
	boolean isInCurrentView();
	int[] getCurrentViewOtherAcceptors();
	int[] getCurrentViewAcceptors();
	boolean hasUpdates();
	void enqueueUpdate(TOMMessage up);
	byte[] executeUpdates(int cid);
	TOMMessage[] clearUpdates();
	boolean isInLastJoinSet(int id);
	void processJoinResult(ReconfigureReply r);
    int getResponseQuorum();
    int getTotalQuorum();
    int getSelf();
}
