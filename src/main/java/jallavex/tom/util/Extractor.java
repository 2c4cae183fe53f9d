package jallavex.tom.util;

import jallavex.tom.core.messages.TOMMessage;

/**
 * Picks the response handed to the client out of the replies received for a request.
 */
public interface Extractor {

	/**
	 * @param replies replies received, indexed by replica
	 * @param sameContent number of replies with the same content
	 * @param lastReceived index of the last reply received
	 */
	TOMMessage extractResponse(TOMMessage[] replies, int sameContent, int lastReceived);

}
