/*
 * Single-method callback interface that receives response messages for a sender.
 */
package jallavex.tom.flex.sender;

import jallavex.tom.core.messages.TOMMessage;

public interface ServiceResponseHandler {

	void handleServiceResponse(TOMMessage response);

}
