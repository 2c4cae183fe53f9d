/*
 * Keeps a request count per node and can subtract another such set of counts from it. Counting
 * creates an entry on the first request for a node and adds to it afterwards, and a node with no
 * entry reports zero. revoke lowers the matching entries and drops any that reach exactly zero,
 * leaving the node as if never counted.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevokableNodeRequestCounts implements Serializable {

    private static final long serialVersionUID = 6182200222120222034L;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    protected final Map<NodeIdentifier, NodeRequestCount> counts;
    
    public RevokableNodeRequestCounts() {
        counts = new HashMap<>();
    }

    public void countRequest(final NodeIdentifier node) {
        countRequests(node, 1);
    }

    public int getCount(final NodeIdentifier node) {
        if(!counts.containsKey(node))
            return 0;
        // Nodes never counted, or removed by revoke, report zero.
        return counts.get(node).getRequestsCount();
    }
    
    public void countRequests(final NodeIdentifier node, final int count) {
        if(!counts.containsKey(node))
            counts.put(node, new NodeRequestCount(node, count));
        else
            counts.get(node).countRequests(count);
    }
    
    public Collection<NodeRequestCount> getCounts() {
        // Returns the map's live values view, so later counting or revoking shows through it.
        return counts.values();
    }
    
    public void revoke(final RevokableNodeRequestCounts counts) {
        for(final NodeRequestCount countToRemove : counts.getCounts()) {
            // Nodes missing from this set are skipped, so revoking counts never recorded here
            // changes nothing.
            if(this.counts.containsKey(countToRemove.node)) {
                final NodeRequestCount currentCount = this.counts.get(countToRemove.node);
                currentCount.revoke(countToRemove);
                if(currentCount.getRequestsCount() == 0)
                    this.counts.remove(currentCount.node);
            }
        }
    }
}
