package jallavex.tom.flex.sender;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessageType;

import java.io.Closeable;
import java.util.List;

/**
 * Interface for asynchronous client proxies.
 */
public interface AsynchronousTotalOrderMulticastSender extends ServiceResponseHandler, Closeable {

    /**
     * Invokes a service and completes the request with an asynchronous listener which can handle the responses.
     *
     * @param request to invoke
     * @param completionListener that is called upon the result
     * @param msgType TO-broadcast message type to use
     */
    int invokeAsynchronously(byte[] request, ServiceRequestCompletionListener completionListener, TOMMessageType msgType);

    /**
     * Invokes a service and completes the request with an asynchronous listener which can handle the responses.
     *
     * @param request to invoke
     * @param targets to send to
     * @param completionListener that is called upon the result
     * @param msgType TO-broadcast message type to use
     */
    int invokeAsynchronously(byte[] request, List<? extends NodeIdentifier> targets, ServiceRequestCompletionListener completionListener, TOMMessageType msgType);
}
