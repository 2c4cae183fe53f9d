/*
 * Operations a replica exposes: receiving join messages, read-only and ordered requests, lifecycle
 * control through kill and restart, and access to its context, communication system and id.
 */
package jallavex.tom;

import jallavex.communication.ServerCommunicationSystem;
import jallavex.reconfiguration.VMMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.CertifiedDecision;

public interface ServiceReplica {

    void joinMsgReceived(VMMessage vm);

    void receiveReadonlyMessage(TOMMessage message, MessageContext msgCtx);

    void kill();

    void restart();

    void restart(long downTimeMs);

    void receiveMessages(int[] consId, int[] regencies, int[] leaders, CertifiedDecision[] cDecs, TOMMessage[][] requests);

    ReplicaContext getReplicaContext();

    ServerCommunicationSystem getServerCommunicationSystem();

    int getId();

}
