package jallavex.tom.flex.sender;

import jallavex.common.EqualValueSynchronization;
import jallavex.common.UnequalValuesCollection;
import jallavex.communication.client.ReplyListener;
import jallavex.group.GroupViewIndex;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.view.LocatedView;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.RequestContext;
import jallavex.tom.core.messages.TOMMessage;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a in-flight request message and its completion.
 */
public class InflightRequest {

    /** Logger for this class. */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /** Node that sent this request. */
    protected final NodeIdentifier self;

    /** Request that was issued. */
    protected final TOMMessage request;

    /** View that was active when sending this request. */
    protected final LocatedView view;

    /** Group view that was passive when this request was sent out. */
    protected final LocatedView passiveView;

    /** Time at which request was send. */
    protected final long sendingTime;

    /** Time elapsed until the first matching reply was received or -1 if no matching response received. */
    protected long receptionTime;

    /** Difference between sending time and reception time of response. */
    protected long durationMs;

    /** Responses received to this request. */
    protected final UnequalValuesCollection<TOMMessage> responseCollection;

    /** Collects received responses up to byzantine fault tolerant quorum. */
    protected final EqualValueSynchronization<ReplyContent> valueSynchronization;

    /** Collects received view indexes up to byzantine fault tolerant quorum. */
    protected final EqualValueSynchronization<GroupViewIndex> viewIndexSynchronization;

    /** Collects received views up to byzantine fault tolerant quorum. */
    protected final EqualValueSynchronization<ReconfigurableStandbyGroupView> viewSynchronization;

    /** Response, i.e., the first message result plus reconfiguration information received from a replica that matches the value synchronization quorum. */
    protected TOMMessage verifiedResponse;
    /** Content of the verified response. */
    protected byte[] verifiedResponseContent;

    public InflightRequest(NodeIdentifier self, TOMMessage request, LocatedView view) {
        this(self, request, view, null, null);
    }

    public InflightRequest(NodeIdentifier self, TOMMessage request, LocatedView view, LocatedView passiveView) {
        this(self, request, view, passiveView, null);
    }

    public InflightRequest(NodeIdentifier self, TOMMessage request, LocatedView view, ReplyListener replyListener) {
        this(self, request, view, null, replyListener);
    }

    public InflightRequest(NodeIdentifier self, TOMMessage request, LocatedView view, LocatedView passiveView, ReplyListener replyListener) {
        this.self = self;
        this.request = request;
        this.view = view;
        this.passiveView = passiveView;
        this.sendingTime = System.currentTimeMillis();
        this.receptionTime = -1;
        this.durationMs = -1;
        this.valueSynchronization = new EqualValueSynchronization<>(self, view.getFaultTolerance().getEqualityQuorum());
        this.viewIndexSynchronization = new EqualValueSynchronization<>(self, view.getFaultTolerance().getMajorityQuorum());
        this.viewSynchronization = new EqualValueSynchronization<>(self, view.getFaultTolerance().getEqualityQuorum());
        // initialize response collection for non-collection values
        this.responseCollection = new UnequalValuesCollection<>(self, view.getFaultTolerance().getMajorityQuorum());
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return debug();
    }

    public String debug() {
        final StringBuilder sb = new StringBuilder(String.format("%s[%s]", getClass().getSimpleName(), self.getName()));
        sb.append(String.format("%n  - Request: %s", request.toString()));
        sb.append(String.format("%n  - Synchronization: Responses (%b - %d/%d), Values (%b - %d/%d), ViewIndexes (%b - %d/%d), Views (%b - %d/%d)",
                responseCollection.isQuorumReached(),
                responseCollection.getValueCount(),
                responseCollection.getRequiredQuorumSize(),

                valueSynchronization.isQuorumReached(),
                valueSynchronization.getValueCount(),
                valueSynchronization.getRequiredQuorumSize(),

                viewIndexSynchronization.isQuorumReached(),
                viewIndexSynchronization.getValueCount(),
                viewIndexSynchronization.getRequiredQuorumSize(),

                viewSynchronization.isQuorumReached(),
                viewSynchronization.getValueCount(),
                viewSynchronization.getRequiredQuorumSize()
        ));

        String delimiter = "";

        sb.append(String.format("%n  - Responses: ["));
        for (TOMMessage response : responseCollection.getValues()) {
            sb.append(String.format("%s%s", delimiter, response.toString()));
            delimiter = ", ";
        }
        sb.append(String.format("]"));

        delimiter = "";
        sb.append(String.format("%n  - ResponseValues: ["));
        for (ReplyContent contents : valueSynchronization.getValues()) {
            sb.append(String.format("%s%d", delimiter, contents.hashCode()));
            delimiter = ", ";
        }
        sb.append(String.format("]"));

        delimiter = "";
        sb.append(String.format("%n  - ViewIndexes: ["));
        for (GroupViewIndex index : viewIndexSynchronization.getValues()) {
            sb.append(String.format("%s%s", delimiter, index.toString()));
            delimiter = ", ";
        }
        sb.append(String.format("]"));

        delimiter = "";
        sb.append(String.format("%n  - Views: ["));
        for (ReconfigurableStandbyGroupView newView : viewSynchronization.getValues()) {
            sb.append(String.format("%s%s", delimiter, newView.getIndex().toString()));
            delimiter = ", ";
        }
        sb.append(String.format("]"));

        return sb.toString();
    }

    /**
     * Returns the request this object represents.
     */
    public TOMMessage getRequest() {
        return request;
    }

    @Deprecated
    public RequestContext getRequestContext() {
        return null;
    }

    /**
     * Returns the original send timestamp.
     */
    public long getSendingTime() {
        return sendingTime;
    }

    /**
     * Returns the latency until the reply to this request was received.
     */
    public long getReceptionTime() {
        return receptionTime;
    }

    /**
     * Returns the equality quorum size for collected responses.
     */
    public int getValueQuorumSize() {
        return valueSynchronization.getRequiredQuorumSize();
    }

    /**
     * Returns the quorum size for collected response values.
     */
    public int getResponseQuorumSize() {
        return responseCollection.getRequiredQuorumSize();
    }

    /**
     * Returns the number of received responses.
     */
    public int getCollectedReplyCount() {
        return responseCollection.getValueCount();
    }


    public boolean receivedAllResponses() {
        return responseCollection.getValueCount() >= view.getNodeCount();
    }

    /**
     * Has the equality quorum for {@link TOMMessage}s been reached?
     */
    public boolean isValueQuorumReached() {
        return valueSynchronization.isQuorumReached();
    }

    /**
     * Has the equality quorum for {@link GroupViewIndex}es been reached?
     */
    public boolean isViewIndexQuorumReached() {
        return viewIndexSynchronization.isQuorumReached();
    }

    /**
     * Has a quorum for {@link ReconfigurableStandbyGroupView}s been reached?
     */
    public boolean isViewQuorumReached() {
        return viewSynchronization.isQuorumReached();
    }

    /**
     * Returns if there are enough responses for this request.
     */
    public boolean receivedEnoughResponses() {
        return responseCollection.isQuorumReached();
    }

    /**
     * Returns a collection of received views.
     */
    public Collection<ReconfigurableStandbyGroupView> getReceivedViews() {
        return viewSynchronization.getValues();
    }

    /**
     * Shows the response data of this invocation.
     *
     * @throws IllegalStateException if {@link #isValueQuorumReached()} is false
     */
    public byte[] getResponseContent() {
        if (!isValueQuorumReached())
            throw new IllegalStateException("There is no quorum for a response!");
        return verifiedResponseContent;
    }

    public GroupViewIndex getViewIndex() {
        if (!isViewIndexQuorumReached())
            throw new IllegalStateException("There is no quorum for a new view!");
        return viewIndexSynchronization.getResult();
    }

    /**
     * Shows the new view result of this invocation.
     *
     * @throws IllegalStateException if {@link #isViewQuorumReached()} is false
     */
    public ReconfigurableStandbyGroupView getView() {
        if (!isViewQuorumReached())
            throw new IllegalStateException("There is no quorum for a new view!");
        return viewSynchronization.getResult();
    }

    /**
     * Shows the full first result of this request, including all reconfiguration information.
     *
     * @throws IllegalStateException if {@link #isValueQuorumReached()} is false
     */
    public TOMMessage getResponse() {
        if (!isValueQuorumReached())
            throw new IllegalStateException("There is no quorum for a response!");
        return verifiedResponse;
    }

    /**
     * Check whether the response is compatible with the sent request.
     *
     * @param response Response to verify.
     */
    protected boolean verifyResponse(TOMMessage response) {
        // check sequence numbers and operation ids
        if (response.getSequence() != request.getSequence()) {
            if (response.getSequence() < request.getSequence()) {
                logger.debug("WARN Reply sequence {} does not match request sequence {}! Ignoring response {} to requests {}.", response.getSequence(), request.getSequence(), response, request);
            } else {
                logger.warn("Reply sequence {} does not match request sequence {}! Ignoring response {} to requests {}.", response.getSequence(), request.getSequence(), response, request);
            }
            return false;
        }
        if (response.getOperationId() != request.getOperationId()) {
            logger.warn("Reply operation {} does not match request operation {}! Ignoring response {} to requests {}.", response.getOperationId(), request.getOperationId(), response, request);
            return false;
        }

        // check validity of the sender to the seen view
        NodeIdentifier sender = NodeIdentifier.node(response.getSender());
        if (!view.isMember(sender)) {

            if (request.getProbe() != null || request.getMeasuringTrigger() != null || (passiveView != null && passiveView.isMember(sender))) {
                logger.debug("Reply sender {} was not part of active view during sending {}! Ignoring response {} to requests {}.", sender, view, response, request);
            } else {
                logger.warn("Reply sender {} was not part of the view during sending {}! Ignoring response {} to requests {}.", sender, view, response, request);
            }

            return false;
        }
        return true;
    }

    /**
     * Add a response to this request.
     *
     * @return True if both the view index quorum and the value quorum are reached after trying to add the response, otherwise false
     */
    public boolean addResponse(TOMMessage response) {
        if (!verifyResponse(response)) {
            return false;
        }

        // Order:
        //   responseCollection, viewIndexCollection, viewCollection, valueCollection

        // step 0: retrieve replier sender
        NodeIdentifier sender = NodeIdentifier.node(response.getSender());

        // step 1: save response
        responseCollection.addValue(sender, response);

        // step 2: check view index match
        addViewIndex(sender, response);

        // step 3: add view if not matching
        if (response.getView() != null) {
            addView(sender, response);
        }

        // step 4: determine if correct
        addContent(sender, response);

        // step 5: receive initial quorums
        return viewIndexSynchronization.isQuorumReached() && valueSynchronization.isQuorumReached();
    }

    /**
     * Adds the view included in the response.
     */
    protected boolean addView(NodeIdentifier sender, TOMMessage response) {
        logger.debug("Response view {} from {} does not match request view {}. Response: {}",
                response.getViewID(), NodeIdentifier.node(response.getSender()).getName(), request.getViewID().toString(), response);
        if (response.getView() == null) {
            logger.error("No updated view provided, with response view {} from {} not matching request view {}. Response: {}",
                    response.getViewID(), NodeIdentifier.node(response.getSender()).getName(), request.getViewID().toString(), response);
            return false;
        }
        return viewSynchronization.addValue(sender, response.getView());
    }

    /**
     * Adds the view index in the response.
     */
    protected boolean addViewIndex(NodeIdentifier sender, TOMMessage response) {
        return viewIndexSynchronization.addValue(sender, response.getViewID());
    }

    /**
     * Adds the value of the response.
     */
    protected boolean addContent(NodeIdentifier sender, TOMMessage response) {
        if (valueSynchronization.addValue(sender, new ReplyContent(response.getContent()))) {

            // first matching response
            verifiedResponse = response;
            verifiedResponseContent = response.getContent();

            // reception happened for this message
            onReception();

            return true;
        }
        return false;
    }

    /**
     * Perform initial tasks after first response was received.
     */
    protected void onReception() {
        receptionTime = System.currentTimeMillis() - sendingTime;
        durationMs = receptionTime;
    }
}
