package jallavex.communication.client;

/**
 * Replica side of the client communication that follows changes of the group view, the
 * counterpart of {@link FlexibleCommunicationSystemClientSide}.
 */
public interface FlexibleCommunicationSystemServerSide {

}
