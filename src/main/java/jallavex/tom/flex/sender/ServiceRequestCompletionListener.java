/*
 * Callback interface through which a sender reports that a request completed, failed or had its
 * order characteristics reset; completion and failure each have an overload that also passes the
 * tracked inflight request.
 */
package jallavex.tom.flex.sender;

import jallavex.tom.core.messages.TOMMessage;

public interface ServiceRequestCompletionListener {

	void onRequestComplete(TOMMessage response);

	void onRequestComplete(TOMMessage response, InflightRequest inflightRequest);

	void onRequestFailed(TOMMessage request);

	void onRequestFailed(TOMMessage request, InflightRequest inflightRequest);

	void resetOrderCharacteristics(TOMMessage request);

}
