package jallavex.tom.flex.sender;

import jallavex.group.view.LocatedView;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

/**
 * Represents a in-flight request message and its completion that will handle the completion using a completion listener.
 */
public class AsynchronousInflightRequest extends InflightRequest {

    /** Optional method to listen for completion. */
    protected final ServiceRequestCompletionListener completionListener;

    public AsynchronousInflightRequest(NodeIdentifier self, TOMMessage request, LocatedView view, ServiceRequestCompletionListener completionListener) {
        this(self, request, view, null, completionListener);
    }

    public AsynchronousInflightRequest(NodeIdentifier self, TOMMessage request, LocatedView view, LocatedView passiveView, ServiceRequestCompletionListener completionListener) {
        super(self, request, view, passiveView);
        this.completionListener = completionListener;
    }

    /**
     * Returns the completion listener for this request.
     */
    public ServiceRequestCompletionListener getCompletionListener() {
        return completionListener;
    }
}
