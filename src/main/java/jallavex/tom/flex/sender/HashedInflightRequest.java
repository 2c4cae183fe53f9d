package jallavex.tom.flex.sender;

import jallavex.authentication.Digester;
import jallavex.communication.client.ReplyListener;
import jallavex.group.view.LocatedView;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a in-flight request message and its completion that will handle the completion at a later time point.
 * Only collects hashes of responses, waiting for a single full response to compare agains hashes received.
 */
public class HashedInflightRequest extends InflightRequest {

    /** Logger for this class. */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /** Replica that should deliver the full reply. */
    protected final NodeIdentifier replyReplica;

    /** Digester used to compare hashes. */
    protected final Digester digester;

    /** Digest of received value. */
    protected byte[] verifiedResponseContentDigest;

    public HashedInflightRequest(NodeIdentifier self, TOMMessage request, LocatedView view, NodeIdentifier replyReplica, Digester digester) {
        this(self, request, view, null, replyReplica, digester);
    }

    public HashedInflightRequest(NodeIdentifier self, TOMMessage request, LocatedView view, ReplyListener replyListener, NodeIdentifier replyReplica, Digester digester) {
        super(self, request, view, replyListener);
        this.replyReplica = replyReplica;
        this.digester = digester;
    }

    /**
     * Returns the request this object represents.
     */
    @Override
    public TOMMessage getRequest() {
        return request;
    }

    @Override
    public boolean isValueQuorumReached() {
        return wasReplyReceivedAndMatchesValueQuorum();
    }

    public boolean wasReplyReceivedAndMatchesValueQuorum() {
        if (verifiedResponse == null)
            return false;
        if (verifiedResponseContentDigest == null)
            return false;
        if (!valueSynchronization.isQuorumReached())
            return false;
        return matchesReceivedReplyTheDigests();
    }

    /**
     * Whether the digest agreed on by the quorum matches the digest of the full reply.
     */
    public boolean matchesReceivedReplyTheDigests() {
        return Arrays.equals(valueSynchronization.getResult().getContent(), verifiedResponseContentDigest);
    }

    /** {@inheritDoc} */
    @Override
    public boolean receivedEnoughResponses() {
        return responseCollection.isQuorumReached();
    }

    /** {@inheritDoc} */
    @Override
    public boolean addResponse(TOMMessage response) {
        if (!verifyResponse(response)) {
            return false;
        }
        NodeIdentifier sender = NodeIdentifier.node(response.getSender());

        // save response for matching
        responseCollection.addValue(sender, response);

        if (sender.equals(replyReplica)) {
            this.verifiedResponse = response;
            this.verifiedResponseContent = response.getContent();
            this.verifiedResponseContentDigest = digester.computeDigest(verifiedResponseContent);
            return valueSynchronization.addValue(sender, new ReplyContent(verifiedResponseContentDigest)) && matchesReceivedReplyTheDigests();
        } else {
            // only collect digests and compare to real response
            return valueSynchronization.addValue(sender, new ReplyContent(response.getContent())) && wasReplyReceivedAndMatchesValueQuorum();
        }
    }

}
