/*
 * Adds a communication system to the logging multicast so a replica can check a client's view
 * against its own and answer with its current view. verifyClientView decides whether an ordered
 * request may proceed, and on a stale view it sends an INVALID_VIEW reply through the same helper
 * used for VIEW_RESPONSE replies.
 */
package jallavex.tom.flex;

import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

public class CommunicatingTotalOrderMulticast extends LoggingTotalOrderMulticast {

    protected final FlexibleServerCommunicationSystem communication;

    public CommunicatingTotalOrderMulticast(ReplicaGroupManager groupManager, FlexibleServerCommunicationSystem communication) {
        super(groupManager);
        this.communication = communication;
    }

    /**
     * Only ORDERED_REQUEST messages are checked; every other type, and any request whose view
     * matches per isClientServerEqual, returns true at once.
     */
    protected boolean verifyClientView(TOMMessage message) {
        // check client view
        if (message.getReqType() == TOMMessageType.ORDERED_REQUEST
                && !groupManager.getCurrentView().getIndex().isClientServerEqual(message.getViewID())) {
            // Only an exact -1, the replica's index ordering before the client's, lets a
            // mismatched request through; for example a replica at view 5 rejects a client at view
            // 3, while a replica at 3 accepts a client at 5.
            if (groupManager.getCurrentView().getIndex().compareTo(message.getViewID()) != -1) {
                logger.warn("Replica {} received client message {} from {} with an invalid view {}. Sending back current view {}.", self, message, message.getSender(), message.getViewID(), groupManager.getCurrentView().getIndex());
                replyInvalidView(message);
                // false tells the caller the request was answered with INVALID_VIEW and should not
                // be processed further.
                return false;
            } else {
                logger.warn("Replica {} received client message {} from {} with a fresher view {}. Handling message...", self, message, message.getSender(), message.getViewID(), groupManager.getCurrentView().getIndex());
            }
        }
        return true;
    }

    protected void replyInvalidView(TOMMessage request) {
        replyWithCurrentView(request, TOMMessageType.INVALID_VIEW);
    }

    protected void replyViewResponse(TOMMessage request) {
        replyWithCurrentView(request, TOMMessageType.VIEW_RESPONSE);
    }

    /**
     * The reply copies the request's session, sequence and operation id, carries this replica's
     * index and its whole current view, and goes straight to the requesting client node.
     */
    protected void replyWithCurrentView(TOMMessage request, TOMMessageType type) {
        // send the current view back to the client
        communication.send(NodeIdentifier.node(request.getSender()), new TOMMessage(groupManager.getSelf(),
                request.getSession(), request.getSequence(), request.getOperationId(), groupManager.getIndex(),
                groupManager.getCurrentView(), type));
    }
}
