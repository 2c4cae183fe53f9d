package jallavex.clientsmanagement;

import jallavex.tom.core.messages.TOMMessage;

import java.util.LinkedList;

/**
 * The requests taken from the clients' queues for one batch, in the order they were taken.
 */
public class RequestList extends LinkedList<TOMMessage> {

	private static final long serialVersionUID = -3639222602426147629L;
}
