/*
 * Fixes the base group view to RemoteView and RemoteNodeIdentifier, narrowing
 * nextGroupCoordination to return this type.
 */
package jallavex.group;

import jallavex.group.view.RemoteView;
import jallavex.identity.RemoteNodeIdentifier;

public interface RemoteGroupView extends GenericGroupView<RemoteView, RemoteNodeIdentifier> {

	@Override
	public RemoteGroupView nextGroupCoordination(int nextCoordinationEpoch);
	
}
