/*
 * Group view backed by a single remote view, with no active, passive or transition split.
 * Coordination steps and occupying a node each wrap the updated view in a new instance.
 */
package jallavex.group;

import jallavex.group.view.RemoteView;
import jallavex.identity.RemoteNodeIdentifier;

public class DefaultRemoteGroupView extends AbstractGroupView<RemoteView, RemoteNodeIdentifier> implements RemoteGroupView {

    private static final long serialVersionUID=-5214916421700781642L;

    public DefaultRemoteGroupView(RemoteView view) {
        super(view);
    }

    @Override
    public RemoteGroupView nextGroupCoordination(int coordinationEpoch){
        return new DefaultRemoteGroupView(view.nextCoordination(coordinationEpoch));
    }

    @Override
    public RemoteGroupView occupy(RemoteNodeIdentifier self){
        return new DefaultRemoteGroupView(view.occupy(self));
    }

}
