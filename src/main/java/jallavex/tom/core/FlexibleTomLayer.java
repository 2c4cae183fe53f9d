/*
 * Joins TomLayer with the group and state synchronization triggers, client request receiving and
 * Runnable into one interface. Its overrides narrow the return types of inherited getters to the
 * flexible implementations. Callers therefore get the concrete execution manager, clients manager,
 * group manager, timers, communication, synchronizer and delivery manager without casting.
 */
package jallavex.tom.core;

import jallavex.clientsmanagement.FlexibleClientsManager;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.communication.client.RequestReceiver;
import jallavex.consensus.execution.DefaultConsensusExecutionManager;
import jallavex.consensus.roles.Acceptor;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.service.delivery.DefaultFlexibleDeliveryManager;
import jallavex.state.StateSynchronizationTrigger;
import jallavex.state.replica.ReplicaState;
import jallavex.synchronization.FlexibleRequestsTimer;
import jallavex.synchronization.FlexibleSynchronizer;
import jallavex.synchronization.GroupSynchronizationTrigger;
import jallavex.tom.util.BatchBuilder;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SignedObject;

public interface FlexibleTomLayer extends GroupSynchronizationTrigger, StateSynchronizationTrigger,
        RequestReceiver, TomLayer, Runnable {

    @Override
    ReplicaState getReplicaState();

    @Override
    DefaultConsensusExecutionManager getExecutionManager();

    @Override
    FlexibleClientsManager getClientsManager();

    /**
     * getViewController and getScenery are both narrowed to ReplicaGroupManager.
     */
    @Override
    ReplicaGroupManager getViewController();

    @Override
    ReplicaGroupManager getScenery();

    @Override
    FlexibleRequestsTimer getRequestsTimer();

    @Override
    FlexibleServerCommunicationSystem getCommunication();

    @Override
    FlexibleSynchronizer getSynchronizer();

    @Override
    DefaultFlexibleDeliveryManager getDeliveryThread();

    @Override
    @Deprecated
    BatchBuilder getBatchBuilder();

    @Override
    @Deprecated
    MessageDigest getHashAlgorithm();

    @Override
    @Deprecated
    Acceptor getAcceptor();

    @Override
    @Deprecated
    SignedObject sign(Serializable object);

    @Override
    @Deprecated
    boolean verifySignature(SignedObject signedObj, int sender);

}
